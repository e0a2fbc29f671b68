package com.google.firebase.database;

import java.util.Map;

/**
 * Stand-in for the Firebase Realtime Database client, which can't be had here: the value at a path
 * as it was when the snapshot was taken. Stored nodes are never changed in place, so holding one is
 * enough.
 */
public class DataSnapshot {

    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(FirebaseDatabase.get(value, path));
    }

    /**
     * Builds a node's object with its no-arg constructor and fills the public fields named by the
     * node's keys; a leaf is returned as it is.
     */
    public <T> T getValue(Class<T> type) {
        if (!(value instanceof Map)) {
            return type.cast(value);
        }
        try {
            T object = type.getConstructor().newInstance();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // A key without a public field throws here, while Firebase logs a warning and
                // skips it.
                type.getField((String) entry.getKey()).set(object, entry.getValue());
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Can't convert to " + type.getName(), e);
        }
    }
}
