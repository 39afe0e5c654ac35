/* Stand-in for the Firebase Realtime Database client: the error a read or write can raise. */
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }
}
