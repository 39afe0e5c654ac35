/* Stand-in for the Firebase Realtime Database client: a failed read, as ValueEventListener.onCancelled gets it. */
package com.google.firebase.database;

public class DatabaseError {
    public DatabaseException toException() {
        return new DatabaseException("The read was cancelled");
    }
}
