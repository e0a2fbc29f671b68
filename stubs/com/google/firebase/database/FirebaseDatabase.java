package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Stand-in for the Firebase Realtime Database client and its server, which can't be had here: one
 * tree per process, shared by every activity in it. A node is a map of keys to nodes or leaves
 * (strings, numbers, booleans); a node with no keys is no node. Writes make new nodes along their
 * path and change none in place, so a snapshot keeps the value it was taken with. Listeners hear
 * the value at their path later on the main thread: when added, and after each write that changes
 * that value.
 */
public class FirebaseDatabase {

    private static final FirebaseDatabase instance = new FirebaseDatabase();

    private Object root;
    private final List<Registration> registrations = new ArrayList<>();

    public static FirebaseDatabase getInstance() {
        // Always gives this one in-process instance; Firebase's getInstance throws when no default
        // FirebaseApp has been initialized.
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }

    void write(String path, Object value) {
        root = with(root, path.split("/"), 0, toNode(value));
        for (Registration registration : registrations) {
            if (!Objects.equals(get(root, registration.path), registration.heard)) {
                deliver(registration, false);
            }
        }
    }

    void listen(String path, ValueEventListener listener, boolean once) {
        Registration registration = new Registration(path, listener);
        if (!once) {
            registrations.add(registration);
        }
        deliver(registration, once);
    }

    void unlisten(String path, ValueEventListener listener) {
        registrations.removeIf(r -> r.path.equals(path) && r.listener == listener);
    }

    /** Posts the value at the registration's path now; a listener removed by then doesn't get it. */
    private void deliver(Registration registration, boolean once) {
        DataSnapshot snapshot = new DataSnapshot(registration.heard = get(root, registration.path));
        new Handler(Looper.getMainLooper()).post(() -> {
            if (once || registrations.contains(registration)) {
                registration.listener.onDataChange(snapshot);
            }
        });
    }

    static Object get(Object node, String path) {
        for (String key : path.split("/")) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    private static Object with(Object node, String[] keys, int i, Object value) {
        if (i == keys.length) {
            return value;
        }
        Map<String, Object> copy = new HashMap<>();
        if (node instanceof Map) {
            ((Map<?, ?>) node).forEach((key, child) -> copy.put((String) key, child));
        }
        Object child = with(copy.get(keys[i]), keys, i + 1, value);
        if (child == null) {
            copy.remove(keys[i]);
        } else {
            copy.put(keys[i], child);
        }
        return copy.isEmpty() ? null : copy;
    }

    /** A leaf stays as it is; an object becomes a node of its public fields that hold a value. */
    private static Object toNode(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Number) {
            return value;
        }
        Map<String, Object> node = new HashMap<>();
        try {
            // Only public fields are read here; Firebase also serializes through public getters.
            for (Field field : value.getClass().getFields()) {
                Object child = Modifier.isStatic(field.getModifiers()) ? null : toNode(field.get(value));
                if (child != null) {
                    node.put(field.getName(), child);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
        return node.isEmpty() ? null : node;
    }

    private static class Registration {
        final String path;
        final ValueEventListener listener;
        Object heard;

        Registration(String path, ValueEventListener listener) {
            this.path = path;
            this.listener = listener;
        }
    }
}
