/* Stand-in for the Firebase Realtime Database client: a readable location of the tree. */
package com.google.firebase.database;

public class Query {
    final FirebaseDatabase database;
    final String path;

    Query(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    /** Reads the value once and hands it to the listener on the main thread, as the real client does. */
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        database.post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(new DataSnapshot(database, path, database.read(path)));
            }
        });
    }
}
