/* Stand-in for the Firebase Realtime Database client: the value of a location at the time it was read. */
package com.google.firebase.database;

import java.util.HashMap;
import java.util.Map;

public class DataSnapshot {
    private final FirebaseDatabase database;
    private final String path;
    private final Object value;

    DataSnapshot(FirebaseDatabase database, String path, Object value) {
        this.database = database;
        this.path = path;
        this.value = value;
    }

    public DataSnapshot child(String pathString) {
        Object node = value;
        for (String key : DatabaseReference.keys(DatabaseReference.clean(pathString))) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        String sub = DatabaseReference.clean(pathString);
        return new DataSnapshot(database, path.isEmpty() || sub.isEmpty() ? path + sub : path + "/" + sub, node);
    }

    public boolean hasChild(String pathString) {
        return child(pathString).exists();
    }

    public boolean exists() {
        return value != null;
    }

    /** The value: String, Long, Double, Boolean, or a HashMap of the children; null where nothing is stored. */
    public Object getValue() {
        return value instanceof Map ? new HashMap<>((Map<String, Object>) value) : value;
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(database, path);
    }
}
