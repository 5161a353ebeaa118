/*
 * Stand-in for the Firebase Realtime Database client (not served here): see FirebaseDatabase.
 */
package com.google.firebase.database;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, String path) {
        super(database, path);
    }

    /**
     * The real client throws a DatabaseException for a path holding '.', '#', '$', '[' or ']';
     * this stub accepts any string and only drops empty segments.
     */
    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, normalize(path + "/" + pathString));
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Stores value here: a String, number, Boolean or Map as it is, any other object under the
     * names of its getters (getThemeNameKey() as "themeNameKey"); null deletes.
     */
    public void setValue(Object value) {
        database.set(path, toTree(value));
    }

    @SuppressWarnings("unchecked")
    private static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            return value instanceof Float || value instanceof Double
                    ? (Object) ((Number) value).doubleValue() : (Object) ((Number) value).longValue();
        }
        Map<String, Object> node = new TreeMap<>();
        if (value instanceof Map) {
            for (Map.Entry<Object, Object> entry : ((Map<Object, Object>) value).entrySet()) {
                putIfPresent(node, String.valueOf(entry.getKey()), toTree(entry.getValue()));
            }
        } else {
            // Only public no-argument get-prefixed getters are read here, unlike the real client's
            // mapper, which also reads public fields and is-getters and honours @Exclude.
            for (Method getter : value.getClass().getMethods()) {
                String name = getter.getName();
                if (getter.getParameterCount() > 0 || Modifier.isStatic(getter.getModifiers())
                        || getter.getDeclaringClass() == Object.class || !name.startsWith("get") || name.length() < 4) {
                    continue;
                }
                try {
                    putIfPresent(node, Character.toLowerCase(name.charAt(3)) + name.substring(4), toTree(getter.invoke(value)));
                } catch (ReflectiveOperationException e) {
                    throw new DatabaseException("Cannot read " + name + " of " + value.getClass().getName());
                }
            }
        }
        return node.isEmpty() ? null : node;
    }

    private static void putIfPresent(Map<String, Object> node, String key, Object value) {
        if (value != null) {
            node.put(key, value);
        }
    }

    static List<String> segments(String path) {
        List<String> segments = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        return segments;
    }

    static String normalize(String path) {
        return String.join("/", segments(path));
    }
}
