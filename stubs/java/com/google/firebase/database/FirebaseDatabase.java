/*
 * Stand-in for the Firebase Realtime Database client (com.google.firebase:firebase-database is not
 * served here). The database is an in-process tree of values, seeded from the data file
 * stubs/resources/firebase-database.json; nothing is sent anywhere and nothing outlives the
 * process. Listeners hear the data when they are added and every write after it, as the real client
 * calls them: later, on the main thread. Only the members that this app and FirebaseUI 1.2.0 call
 * are here.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static final String SEED = "/firebase-database.json";
    private static FirebaseDatabase instance;
    private final Map<String, Object> root;
    private final List<Registration> registrations = new ArrayList<>();
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    private FirebaseDatabase(Map<String, Object> root) {
        this.root = root;
    }

    /**
     * The real getInstance() throws an IllegalStateException until the default FirebaseApp is
     * initialized; this stub needs no app and builds its tree from the seed file on the first
     * call.
     */
    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase(readSeed());
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, DatabaseReference.normalize(path));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> readSeed() {
        try (InputStream in = FirebaseDatabase.class.getResourceAsStream(SEED)) {
            if (in == null) {
                return new TreeMap<>();
            }
            return (Map<String, Object>) fromJson(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (IOException | JSONException e) {
            throw new DatabaseException("Cannot read " + SEED + ": " + e.getMessage());
        }
    }

    private static Object fromJson(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            Map<String, Object> node = new TreeMap<>();
            Iterator<String> keys = ((JSONObject) json).keys();
            while (keys.hasNext()) {
                String key = keys.next();
                node.put(key, fromJson(((JSONObject) json).get(key)));
            }
            return node;
        }
        return json instanceof Integer ? Long.valueOf((Integer) json) : json;
    }

    /**
     * A copy of the value at path: a map for a node, a String, Long, Double or Boolean for a leaf,
     * null where nothing is stored.
     */
    synchronized Object get(String path) {
        return copy(find(path));
    }

    @SuppressWarnings("unchecked")
    private Object find(String path) {
        Object node = root;
        for (String key : DatabaseReference.segments(path)) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<String, Object>) node).get(key);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    static Object copy(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        Map<String, Object> copy = new TreeMap<>();
        for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
            copy.put(entry.getKey(), copy(entry.getValue()));
        }
        return copy;
    }

    /**
     * Replaces the value at path (null deletes it, and nodes left empty go with it), then tells
     * every listener whose data changed.
     */
    @SuppressWarnings("unchecked")
    void set(String path, Object value) {
        List<Registration> current;
        List<Object> before = new ArrayList<>();
        synchronized (this) {
            current = new ArrayList<>(registrations);
            for (Registration registration : current) {
                before.add(get(registration.path));
            }
            List<String> keys = DatabaseReference.segments(path);
            if (keys.isEmpty()) {
                root.clear();
                if (value instanceof Map) {
                    root.putAll((Map<String, Object>) copy(value));
                }
            } else {
                write(root, keys, copy(value));
            }
        }
        for (int i = 0; i < current.size(); i++) {
            final Registration registration = current.get(i);
            final Object old = before.get(i);
            final Object now = get(registration.path);
            deliver(new Runnable() {
                @Override
                public void run() {
                    registration.tell(old, now);
                }
            });
        }
    }

    /**
     * Runs a listener call later on the main thread.
     */
    void deliver(Runnable call) {
        mainThread.post(call);
    }

    @SuppressWarnings("unchecked")
    private static void write(Map<String, Object> node, List<String> keys, Object value) {
        String key = keys.get(0);
        if (keys.size() == 1) {
            if (value == null) {
                node.remove(key);
            } else {
                node.put(key, value);
            }
            return;
        }
        Object child = node.get(key);
        if (!(child instanceof Map)) {
            if (value == null) {
                return;
            }
            child = new TreeMap<String, Object>();
            node.put(key, child);
        }
        write((Map<String, Object>) child, keys.subList(1, keys.size()), value);
        if (((Map<String, Object>) child).isEmpty()) {
            node.remove(key);
        }
    }

    synchronized void addListener(String path, Object listener, boolean children) {
        registrations.add(new Registration(path, listener, children));
    }

    /**
     * Drops the listener from every path it was added at, whereas the real
     * Query.removeEventListener removes it only from that query's location.
     */
    synchronized void removeListener(Object listener) {
        for (Iterator<Registration> iterator = registrations.iterator(); iterator.hasNext(); ) {
            if (iterator.next().listener == listener) {
                iterator.remove();
            }
        }
    }

    private synchronized boolean isRegistered(Registration registration) {
        return registrations.contains(registration);
    }

    private class Registration {

        final String path;
        final Object listener;
        // A child listener hears each child's change, a value listener the whole value, even
        // where one object is both (FirebaseUI's list).
        final boolean children;

        Registration(String path, Object listener, boolean children) {
            this.path = path;
            this.listener = listener;
            this.children = children;
        }

        @SuppressWarnings("unchecked")
        void tell(Object before, Object after) {
            if (Objects.equals(before, after) || !isRegistered(this)) {
                return;
            }
            DatabaseReference ref = getReference(path);
            if (!children) {
                ((ValueEventListener) listener).onDataChange(new DataSnapshot(ref, after));
                return;
            }
            ChildEventListener childListener = (ChildEventListener) listener;
            TreeMap<String, Object> old = before instanceof Map ? new TreeMap<>((Map<String, Object>) before) : new TreeMap<String, Object>();
            TreeMap<String, Object> now = after instanceof Map ? new TreeMap<>((Map<String, Object>) after) : new TreeMap<String, Object>();
            for (Map.Entry<String, Object> entry : old.entrySet()) {
                if (!now.containsKey(entry.getKey())) {
                    childListener.onChildRemoved(new DataSnapshot(ref.child(entry.getKey()), entry.getValue()));
                }
            }
            for (Map.Entry<String, Object> entry : now.entrySet()) {
                DataSnapshot snapshot = new DataSnapshot(ref.child(entry.getKey()), entry.getValue());
                if (!old.containsKey(entry.getKey())) {
                    childListener.onChildAdded(snapshot, now.lowerKey(entry.getKey()));
                } else if (!Objects.equals(old.get(entry.getKey()), entry.getValue())) {
                    childListener.onChildChanged(snapshot, now.lowerKey(entry.getKey()));
                }
            }
        }
    }
}
