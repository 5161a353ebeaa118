/*
 * Stand-in for the Firebase Realtime Database client (not served here): see FirebaseDatabase.
 */
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

public class DataSnapshot {

    private final DatabaseReference ref;
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public DataSnapshot child(String path) {
        Object node = value;
        for (String key : DatabaseReference.segments(path)) {
            node = node instanceof Map ? ((Map<String, Object>) node).get(key) : null;
        }
        return new DataSnapshot(ref.child(path), FirebaseDatabase.copy(node));
    }

    public boolean exists() {
        return value != null;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    /**
     * A Map for a node, a String, Long, Double or Boolean for a leaf, null where nothing is stored.
     */
    public Object getValue() {
        return FirebaseDatabase.copy(value);
    }

    /**
     * Builds a valueType with its no-argument constructor and sets each stored child through its
     * setter or, failing that, the field of the same name.
     */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        if (value == null) {
            return null;
        }
        if (valueType.isInstance(value)) {
            return valueType.cast(value);
        }
        if (!(value instanceof Map)) {
            throw new DatabaseException("Can't convert " + value + " to " + valueType.getName());
        }
        try {
            T object = valueType.getDeclaredConstructor().newInstance();
            for (Map.Entry<String, Object> child : ((Map<String, Object>) value).entrySet()) {
                setProperty(object, child.getKey(), child.getValue());
            }
            return object;
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            throw new DatabaseException("Can't convert " + getKey() + " to " + valueType.getName() + ": " + e);
        }
    }

    private static void setProperty(Object object, String name, Object value) throws ReflectiveOperationException {
        String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method method : object.getClass().getMethods()) {
            if (method.getName().equals(setter) && method.getParameterCount() == 1) {
                // A stored Long passed to an int setter makes invoke throw, which getValue reports
                // as a DatabaseException; the Firebase client converts numbers to the property's
                // type instead.
                method.invoke(object, value);
                return;
            }
        }
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                // Private fields are filled too, through setAccessible, whereas the Firebase
                // client maps only public fields and setters.
                field.setAccessible(true);
                field.set(object, value);
                return;
            } catch (NoSuchFieldException ignored) {
            }
        }
    }
}
