/*
 * Stand-in for the Firebase Realtime Database client (not served here): see FirebaseDatabase.
 */
package com.google.firebase.database;

import java.util.Map;

public class Query {

    final FirebaseDatabase database;
    final String path;

    Query(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(database, path);
    }

    /**
     * Hears every child that is here now, in key order, then the children added, changed and
     * removed later.
     */
    @SuppressWarnings("unchecked")
    public ChildEventListener addChildEventListener(final ChildEventListener listener) {
        database.addListener(path, listener, true);
        final Object value = database.get(path);
        database.deliver(new Runnable() {
            @Override
            public void run() {
                if (value instanceof Map) {
                    String previous = null;
                    for (Map.Entry<String, Object> child : ((Map<String, Object>) value).entrySet()) {
                        listener.onChildAdded(new DataSnapshot(getRef().child(child.getKey()), child.getValue()), previous);
                        previous = child.getKey();
                    }
                }
            }
        });
        return listener;
    }

    /**
     * Hears the data that is here now, then again after every change.
     */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(path, listener, false);
        addListenerForSingleValueEvent(listener);
        return listener;
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        final DataSnapshot snapshot = new DataSnapshot(getRef(), database.get(path));
        database.deliver(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    public void removeEventListener(ChildEventListener listener) {
        database.removeListener(listener);
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(listener);
    }
}
