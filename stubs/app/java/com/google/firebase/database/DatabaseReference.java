/* Stand-in for the Firebase Realtime Database client: a location of the tree that can be written. */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DatabaseReference extends Query {
    DatabaseReference(FirebaseDatabase database, String path) {
        super(database, path);
    }

    public DatabaseReference child(String pathString) {
        String sub = clean(pathString);
        return new DatabaseReference(database, path.isEmpty() || sub.isEmpty() ? path + sub : path + "/" + sub);
    }

    public DatabaseReference push() {
        return child(database.nextPushKey());
    }

    /**
     * Writes at once and returns a completed task; the real client's task completes only after the
     * server confirms the write.
     */
    public Task<Void> setValue(Object value) {
        database.write(path, value);
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    static String clean(String path) {
        if (path == null) throw new NullPointerException("Can't pass null for argument 'pathString' in child()");
        return path.replaceAll("^/+|/+$", "").replaceAll("/+", "/");
    }

    static String[] keys(String path) {
        return path.isEmpty() ? new String[0] : path.split("/");
    }
}
