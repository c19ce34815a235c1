/*
 * Stand-in for Firebase's DatabaseReference: a path in the in-memory tree of FirebaseDatabase.
 * setValue stores the value at the path at once (replacing the node); updateChildren stores each
 * entry of a map under the path and keeps the node's other children; push() makes a child with a
 * new ordered key.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, String path) {
        super(database, path);
    }

    static String normalize(String path) {
        return path == null ? "" : path.replaceAll("/+", "/").replaceAll("^/|/$", "");
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, normalize(path + "/" + pathString));
    }

    public DatabaseReference push() {
        return child(database.nextPushKey());
    }

    public String getKey() {
        int slash = path.lastIndexOf('/');
        return slash < 0 ? path : path.substring(slash + 1);
    }

    public Task<Void> setValue(Object value) {
        synchronized (database) {
            database.values.keySet().removeIf(key -> key.equals(path) || key.startsWith(path + "/"));
            if (value != null) {
                // Kept as the object given, not split into child nodes as the real setValue does
                // with maps and beans.
                database.values.put(path, value);
            }
        }
        return Tasks.forResult(null);
    }

    public Task<Void> updateChildren(Map<String, Object> update) {
        synchronized (database) {
            for (Map.Entry<String, Object> entry : update.entrySet()) {
                child(entry.getKey()).setValue(entry.getValue());
            }
        }
        return Tasks.forResult(null);
    }

    /** The value stored at this path, or the values of its children by key; null when none. */
    public Object getValue() {
        synchronized (database) {
            if (database.values.containsKey(path)) {
                return database.values.get(path);
            }
            // Returns every value below, at any depth, as a flat keyless list, unlike a real
            // DataSnapshot's map.
            List<Object> children = new ArrayList<>();
            for (Map.Entry<String, Object> entry : database.values.entrySet()) {
                if (entry.getKey().startsWith(path + "/")) {
                    children.add(entry.getValue());
                }
            }
            return children.isEmpty() ? null : children;
        }
    }
}
