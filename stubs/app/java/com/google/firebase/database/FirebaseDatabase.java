/*
 * Stand-in for the Firebase Realtime Database client (not served by any registry): a small working tree
 * store kept in this process. Values are normalized as the real client returns them (whole numbers as
 * Long, other numbers as Double, nodes as HashMap). The setting -Dfirebase.database.seed=<file.json>
 * (a system property) names a JSON file whose content becomes the starting tree, e.g. issued promo codes
 * under PromoCode/<CODE> and Digi1300PromoCode/<CODE>.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FirebaseDatabase {
    public static final String SEED_PROPERTY = "firebase.database.seed";
    private static FirebaseDatabase instance;

    private final HashMap<String, Object> root = new HashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private long pushCount;

    private FirebaseDatabase() {
        String seed = System.getProperty(SEED_PROPERTY);
        if (seed != null && !seed.isEmpty()) {
            try {
                String json = new String(Files.readAllBytes(new File(seed).toPath()), StandardCharsets.UTF_8);
                Object tree = normalize(fromJson(new JSONObject(json)));
                if (tree != null) root.putAll((Map<String, Object>) tree);
            } catch (Exception e) {
                throw new DatabaseException("Cannot read the seed file " + seed + ": " + e.getMessage());
            }
        }
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, DatabaseReference.clean(path));
    }

    /** The value at a path, read at once (the sign-in stand-in keeps its accounts in this tree). */
    public Object readNow(String path) {
        return read(DatabaseReference.clean(path));
    }

    synchronized Object read(String path) {
        Object node = root;
        for (String key : DatabaseReference.keys(path)) {
            if (!(node instanceof Map)) return null;
            node = ((Map<String, Object>) node).get(key);
        }
        return copy(node);
    }

    synchronized void write(String path, Object value) {
        String[] keys = DatabaseReference.keys(path);
        Object normalized = normalize(value);
        if (keys.length == 0) {
            root.clear();
            if (normalized instanceof Map) root.putAll((Map<String, Object>) normalized);
            return;
        }
        HashMap<String, Object> node = root;
        HashMap<?, ?>[] parents = new HashMap<?, ?>[keys.length];
        for (int i = 0; i < keys.length - 1; i++) {
            parents[i] = node;
            Object next = node.get(keys[i]);
            if (!(next instanceof HashMap)) {
                if (normalized == null) return;
                next = new HashMap<String, Object>();
                node.put(keys[i], next);
            }
            node = (HashMap<String, Object>) next;
        }
        if (normalized == null) {
            node.remove(keys[keys.length - 1]);
            // A node left without children no longer exists.
            for (int i = keys.length - 2; i >= 0 && node.isEmpty(); i--) {
                ((HashMap<String, Object>) parents[i]).remove(keys[i]);
                node = (HashMap<String, Object>) parents[i];
            }
        } else {
            node.put(keys[keys.length - 1], normalized);
        }
    }

    synchronized String nextPushKey() {
        // Keys are a dash, 13 digits of time and a 6-digit counter; the real client's push keys
        // are 20 characters from its own 64-character alphabet, so the two formats differ.
        return String.format("-%013d%06d", System.currentTimeMillis(), pushCount++);
    }

    void post(Runnable r) {
        main.post(r);
    }

    private static Object normalize(Object value) {
        if (value == null) return null;
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float || value instanceof Double) {
            double d = ((Number) value).doubleValue();
            if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 9e15) return (long) d;
            return d;
        }
        if (value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Map) {
            HashMap<String, Object> out = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object v = normalize(e.getValue());
                if (v != null) out.put(String.valueOf(e.getKey()), v);
            }
            return out.isEmpty() ? null : out;
        }
        // Lists and plain Java objects end here with an exception; the real client stores a list
        // as children keyed 0, 1, 2 and so on, and maps an object's getters or public fields to
        // children.
        throw new DatabaseException("Unsupported value type: " + value.getClass().getName());
    }

    private static Object copy(Object value) {
        if (!(value instanceof Map)) return value;
        HashMap<String, Object> out = new HashMap<>();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) out.put(e.getKey(), copy(e.getValue()));
        return out;
    }

    private static Object fromJson(Object json) throws Exception {
        if (json instanceof JSONObject) {
            JSONObject o = (JSONObject) json;
            HashMap<String, Object> map = new HashMap<>();
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                map.put(k, fromJson(o.get(k)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray a = (JSONArray) json;
            HashMap<String, Object> map = new HashMap<>();
            for (int i = 0; i < a.length(); i++) map.put(String.valueOf(i), fromJson(a.get(i)));
            return map;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
