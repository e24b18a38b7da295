// The data tree and listener registry behind the in-memory working replacement of the Firebase Realtime Database client.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * One tree for the process. A node is a TreeMap (children ordered by key), a leaf a String,
 * Long, Double or Boolean; an empty node does not exist. Every change runs under one lock and
 * the listener calls it causes are posted to the main looper.
 */
final class MemoryDatabase {
    private static final Object LOCK = new Object();
    private static final String KEY_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random RANDOM = new Random();

    private static Object root;
    private static long lastKeyStamp;
    private static final List<Registration> registrations = new ArrayList<>();

    /**
     * One added listener. A child listener keeps the children it was last told about, so the
     * next write can be compared against them.
     */
    private static class Registration {
        final Query query;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        final boolean single;
        volatile boolean active = true;
        LinkedHashMap<String, Object> children;

        Registration(Query query, ValueEventListener valueListener, ChildEventListener childListener, boolean single) {
            this.query = query;
            this.valueListener = valueListener;
            this.childListener = childListener;
            this.single = single;
        }
    }

    private MemoryDatabase() {
    }

    // ---- paths ----

    static String normalize(String path) {
        StringBuilder result = new StringBuilder();
        for (String segment : path.split("/")) {
            if (segment.isEmpty()) continue;
            if (result.length() > 0) result.append('/');
            result.append(segment);
        }
        return result.toString();
    }

    static String join(String parent, String child) {
        String normalized = normalize(child);
        if (parent.isEmpty()) return normalized;
        return normalized.isEmpty() ? parent : parent + "/" + normalized;
    }

    /**
     * True when one path is the other or lies beneath it.
     */
    private static boolean related(String a, String b) {
        return a.isEmpty() || b.isEmpty() || a.equals(b) || a.startsWith(b + "/") || b.startsWith(a + "/");
    }

    /**
     * 12 characters of a strictly rising stamp (milliseconds * 1000 plus a sequence) and 8
     * random ones, all from a set in ASCII order, so later keys sort after earlier ones.
     */
    static String newKey() {
        long stamp;
        synchronized (LOCK) {
            stamp = Math.max(System.currentTimeMillis() * 1000, lastKeyStamp + 1);
            lastKeyStamp = stamp;
        }
        // These keys hold 12 stamp and 8 random characters. Firebase push keys hold 8 time and 12
        // random ones.
        char[] key = new char[20];
        for (int i = 11; i >= 0; i--) {
            key[i] = KEY_CHARS.charAt((int) (stamp & 63));
            stamp >>>= 6;
        }
        for (int i = 12; i < 20; i++) {
            key[i] = KEY_CHARS.charAt(RANDOM.nextInt(64));
        }
        return new String(key);
    }

    // ---- values ----

    /**
     * The value at a normalized path below the given node, or null.
     */
    static Object get(Object node, String path) {
        if (path.isEmpty()) return node;
        for (String segment : path.split("/")) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(segment);
        }
        return node;
    }

    /**
     * A deep copy; nodes become TreeMaps (stored form) or HashMaps (as getValue hands them out).
     */
    static Object copy(Object value, boolean keepOrder) {
        if (!(value instanceof Map)) return value;
        Map<String, Object> result = keepOrder ? new TreeMap<>() : new HashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            result.put((String) entry.getKey(), copy(entry.getValue(), keepOrder));
        }
        return result;
    }

    /**
     * Turns a written value into the stored form: integral numbers become Long, others Double,
     * the timestamp placeholder the given time, a List a node keyed "0", "1", ...; null and
     * empty nodes become null.
     */
    private static Object convert(Object value, long now) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
                return ((Number) value).longValue();
            }
            return d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 9.0E18 ? (Object) (long) d : (Object) d;
        }
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            if (map.size() == 1 && "timestamp".equals(map.get(".sv"))) return now;
            // Keys sort as strings here, so "10" comes before "9". Firebase sorts keys that look
            // like integers numerically, and ahead of the others.
            TreeMap<String, Object> node = new TreeMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                Object child = convert(entry.getValue(), now);
                if (child != null) node.put(String.valueOf(entry.getKey()), child);
            }
            return node.isEmpty() ? null : node;
        }
        if (value instanceof List) {
            Map<String, Object> map = new LinkedHashMap<>();
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) map.put(String.valueOf(i), list.get(i));
            return convert(map, now);
        }
        // Firebase maps a bean's getters and fields to a node. Here any other class throws.
        throw new IllegalArgumentException("Cannot store a " + value.getClass().getName());
    }

    /**
     * Puts a stored-form value (null deletes) at segments[i..] below node; returns the new node,
     * null when it became empty.
     */
    private static Object put(Object node, String[] segments, int i, Object value) {
        if (i == segments.length) return value;
        TreeMap<String, Object> map;
        if (node instanceof Map) {
            @SuppressWarnings("unchecked")
            TreeMap<String, Object> existing = (TreeMap<String, Object>) node;
            map = existing;
        } else {
            if (value == null) return node;
            map = new TreeMap<>();
        }
        Object child = put(map.get(segments[i]), segments, i + 1, value);
        if (child == null) map.remove(segments[i]);
        else map.put(segments[i], child);
        return map.isEmpty() ? null : map;
    }

    private static void putPath(String path, Object value) {
        root = put(root, path.isEmpty() ? new String[0] : path.split("/"), 0, value);
    }

    // ---- writes ----

    static void write(String path, Object value) {
        Map<String, Object> update = new HashMap<>();
        update.put("", value);
        update(path, update);
    }

    /**
     * Applies all entries (keys relative to the base path) as one write, then tells the
     * listeners whose location it touched.
     */
    static void update(String basePath, Map<String, Object> update) {
        // This is the device clock; Firebase fills the timestamp placeholder with the server's
        // time.
        long now = System.currentTimeMillis();
        synchronized (LOCK) {
            List<String> written = new ArrayList<>();
            for (Map.Entry<String, Object> entry : update.entrySet()) {
                String path = join(basePath, entry.getKey());
                putPath(path, convert(entry.getValue(), now));
                written.add(path);
            }
            for (Registration registration : new ArrayList<>(registrations)) {
                if (registration.single) continue;
                for (String path : written) {
                    if (related(path, registration.query.path)) {
                        // Value listeners are told even when the write left their data unchanged.
                        // Firebase raises no event then.
                        notifyChange(registration);
                        break;
                    }
                }
            }
        }
    }

    // ---- listeners ----

    static void addListener(Query query, ValueEventListener valueListener, ChildEventListener childListener, boolean single) {
        final Registration registration = new Registration(query, valueListener, childListener, single);
        synchronized (LOCK) {
            registrations.add(registration);
            if (childListener != null) {
                registration.children = new LinkedHashMap<>();
                notifyChange(registration);
            } else {
                final DataSnapshot snapshot = snapshot(query);
                post(registration, new Runnable() {
                    @Override
                    public void run() {
                        if (registration.single) {
                            registration.active = false;
                            synchronized (LOCK) {
                                registrations.remove(registration);
                            }
                        }
                        registration.valueListener.onDataChange(snapshot);
                    }
                });
            }
        }
    }

    static void removeListener(String path, Object listener) {
        synchronized (LOCK) {
            for (Registration registration : new ArrayList<>(registrations)) {
                if ((registration.valueListener == listener || registration.childListener == listener)
                        && registration.query.path.equals(path)) {
                    registration.active = false;
                    registrations.remove(registration);
                }
            }
        }
    }

    /**
     * A value listener gets the current data; a child listener gets what changed among its
     * children since it was last told: removed ones, then added and changed ones in order.
     */
    private static void notifyChange(final Registration registration) {
        if (registration.valueListener != null) {
            final DataSnapshot snapshot = snapshot(registration.query);
            post(registration, new Runnable() {
                @Override
                public void run() {
                    registration.valueListener.onDataChange(snapshot);
                }
            });
            return;
        }
        final ChildEventListener listener = registration.childListener;
        LinkedHashMap<String, Object> before = registration.children;
        LinkedHashMap<String, Object> after = children(registration.query);
        for (Map.Entry<String, Object> entry : before.entrySet()) {
            if (!after.containsKey(entry.getKey())) {
                final DataSnapshot snapshot = new DataSnapshot(entry.getKey(), entry.getValue());
                post(registration, new Runnable() {
                    @Override
                    public void run() {
                        listener.onChildRemoved(snapshot);
                    }
                });
            }
        }
        // This stub never calls onChildMoved. Firebase calls it when a child's place in the order
        // changes.
        String previous = null;
        for (Map.Entry<String, Object> entry : after.entrySet()) {
            final DataSnapshot snapshot = new DataSnapshot(entry.getKey(), entry.getValue());
            final String previousKey = previous;
            Object old = before.get(entry.getKey());
            if (old == null) {
                post(registration, new Runnable() {
                    @Override
                    public void run() {
                        listener.onChildAdded(snapshot, previousKey);
                    }
                });
            } else if (!old.equals(entry.getValue())) {
                post(registration, new Runnable() {
                    @Override
                    public void run() {
                        listener.onChildChanged(snapshot, previousKey);
                    }
                });
            }
            previous = entry.getKey();
        }
        registration.children = after;
    }

    private static void post(final Registration registration, final Runnable event) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (registration.active) event.run();
            }
        });
    }

    // ---- queries ----

    private static DataSnapshot snapshot(Query query) {
        String key = query.path.isEmpty() ? null : query.path.substring(query.path.lastIndexOf('/') + 1);
        if (query.orderByChild == null) {
            return new DataSnapshot(key, copy(get(root, query.path), true));
        }
        LinkedHashMap<String, Object> children = children(query);
        return new DataSnapshot(key, children.isEmpty() ? null : children);
    }

    /**
     * Copies of the children the query selects, in its order.
     */
    private static LinkedHashMap<String, Object> children(final Query query) {
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        Object node = get(root, query.path);
        if (!(node instanceof Map)) return result;
        @SuppressWarnings("unchecked")
        List<Map.Entry<String, Object>> entries = new ArrayList<>(((Map<String, Object>) node).entrySet());
        if (query.orderByChild != null) {
            entries.sort((a, b) -> {
                int order = compare(get(a.getValue(), query.orderByChild), get(b.getValue(), query.orderByChild));
                return order != 0 ? order : a.getKey().compareTo(b.getKey());
            });
        }
        for (Map.Entry<String, Object> entry : entries) {
            if (query.orderByChild != null) {
                Object value = get(entry.getValue(), query.orderByChild);
                if (query.startAt != null && compare(value, query.startAt) < 0) continue;
                if (query.endAt != null && compare(value, query.endAt) > 0) continue;
            }
            result.put(entry.getKey(), copy(entry.getValue(), true));
        }
        return result;
    }

    /**
     * Nulls first, then false, true, numbers, strings and nodes.
     */
    private static int compare(Object a, Object b) {
        int rankA = rank(a), rankB = rank(b);
        if (rankA != rankB) return Integer.compare(rankA, rankB);
        if (a instanceof Boolean) return Boolean.compare((Boolean) a, (Boolean) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return 1;
        if (value instanceof Number) return 2;
        if (value instanceof String) return 3;
        return 4;
    }
}
