// Stand-in for the Firebase Realtime Database client, which no registry here serves. One in-memory tree per process
// plays the server (maps of Boolean / Long / Double / String leaves); each FirebaseApp gets its own client with its
// listeners, onDisconnect operations and .info/connected flag. Events are posted to the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FirebaseDatabase {
    static final Gson GSON = new Gson();
    private static Object root;
    private static FirebaseDatabase instance;

    private final FirebaseApp app;
    final String url;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<>();
    private final Map<String, Object> onDisconnect = new LinkedHashMap<>();
    private boolean connected = true;

    private FirebaseDatabase(FirebaseApp app) {
        this.app = app;
        String u = app.getOptions().getDatabaseUrl();
        url = u != null ? u : "https://" + app.getOptions().getProjectId() + ".firebaseio.com";
    }

    public static synchronized FirebaseDatabase getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        // The real client keeps one instance per FirebaseApp, but this stub holds only one at a
        // time and silences the old instance's listeners when the default app changes.
        if (instance == null || instance.app != app) {
            if (instance != null) {
                for (Registration r : instance.registrations) r.active = false;
            }
            instance = new FirebaseDatabase(app);
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }

    public synchronized void goOffline() {
        apply("", onDisconnect);
        onDisconnect.clear();
        connected = false;
        changed();
    }

    public synchronized void goOnline() {
        connected = true;
        changed();
    }

    synchronized Task<Void> write(String path, Map<String, Object> updates) {
        apply(path, updates);
        changed();
        // The task is already complete here, while the real client completes it only after the
        // server accepts the write and fails it when rules deny it.
        return Tasks.forResult(null);
    }

    synchronized void onDisconnect(String path, Object value) {
        onDisconnect.put(path, value);
    }

    private void apply(String path, Map<String, Object> updates) {
        for (Map.Entry<String, Object> e : updates.entrySet()) {
            root = put(root, segments(path + "/" + e.getKey()), 0, toTree(e.getValue()));
        }
    }

    private static Object put(Object node, String[] p, int i, Object value) {
        if (i == p.length) return value;
        Map<String, Object> m = node instanceof Map ? new HashMap<>(children(node)) : new HashMap<>();
        Object c = put(m.get(p[i]), p, i + 1, value);
        if (c == null) m.remove(p[i]);
        else m.put(p[i], c);
        return m.isEmpty() ? null : m;
    }

    private Object read(String path) {
        String[] p = segments(path);
        // Only .info/connected exists here, while the real client also serves
        // .info/serverTimeOffset.
        Object base = p.length > 0 && p[0].equals(".info")
                ? Collections.singletonMap(".info", Collections.singletonMap("connected", connected)) : root;
        return at(base, p);
    }

    // One of value / child is null: a listener object that is both kinds is registered once per kind.
    synchronized void attach(Query q, ValueEventListener value, ChildEventListener child, boolean single) {
        Registration r = new Registration(q, value, child, single);
        registrations.add(r);
        r.last = read(q.path);
        deliver(r, null, r.last, true);
    }

    synchronized void detach(String path, ValueEventListener value, ChildEventListener child) {
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration r = it.next();
            if (r.value == value && r.child == child && r.query.path.equals(path)) {
                r.active = false;
                it.remove();
            }
        }
    }

    private void changed() {
        for (Registration r : new ArrayList<>(registrations)) {
            Object old = r.last;
            r.last = read(r.query.path);
            deliver(r, old, r.last, false);
        }
    }

    // Child events come in Firebase's order: removed, added, moved, changed; each with the previous key in query order.
    private void deliver(Registration r, Object old, Object now, boolean initial) {
        Query q = r.query;
        DatabaseReference ref = q.getRef();
        if (r.value != null) {
            if (initial || !Objects.equals(old, now)) {
                DataSnapshot s = new DataSnapshot(ref, now, q.orderBy);
                post(r, () -> r.value.onDataChange(s));
                if (r.single) registrations.remove(r);
            }
            return;
        }
        ChildEventListener l = r.child;
        Map<String, Object> o = children(old), n = children(now);
        List<String> keys = Query.sorted(n, q.orderBy);
        for (String k : Query.sorted(o, q.orderBy)) {
            if (!n.containsKey(k)) {
                DataSnapshot s = new DataSnapshot(ref.child(k), o.get(k), null);
                post(r, () -> l.onChildRemoved(s));
            }
        }
        for (int pass = 0; pass < 3; pass++) {
            for (int i = 0; i < keys.size(); i++) {
                String k = keys.get(i), prev = i == 0 ? null : keys.get(i - 1);
                Object was = o.get(k);
                DataSnapshot s = new DataSnapshot(ref.child(k), n.get(k), null);
                if (pass == 0 && was == null) {
                    post(r, () -> l.onChildAdded(s, prev));
                } else if (pass == 1 && was != null && q.orderBy != null
                        && Query.compare(at(was, q.orderBy), at(n.get(k), q.orderBy)) != 0) {
                    post(r, () -> l.onChildMoved(s, prev));
                } else if (pass == 2 && was != null && !was.equals(n.get(k))) {
                    post(r, () -> l.onChildChanged(s, prev));
                }
            }
        }
    }

    private void post(Registration r, Runnable event) {
        handler.post(() -> {
            if (r.active) event.run();
        });
    }

    static String[] segments(String path) {
        List<String> list = new ArrayList<>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) list.add(s);
        }
        return list.toArray(new String[0]);
    }

    static Object at(Object node, String path) {
        return at(node, segments(path));
    }

    private static Object at(Object node, String[] p) {
        for (String s : p) node = children(node).get(s);
        return node;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> children(Object node) {
        return node instanceof Map ? (Map<String, Object>) node : Collections.emptyMap();
    }

    static Object copy(Object node) {
        if (!(node instanceof Map)) return node;
        HashMap<String, Object> m = new HashMap<>();
        for (Map.Entry<String, Object> e : children(node).entrySet()) m.put(e.getKey(), copy(e.getValue()));
        return m;
    }

    // Objects become trees the way Gson writes them; ServerValue.TIMESTAMP is resolved; empty maps and nulls vanish.
    private static Object toTree(Object value) {
        // The real client maps objects through public getters and public fields rather than
        // through Gson, so private fields without getters are written here but not by Firebase.
        return value == null ? null : toTree(GSON.toJsonTree(value));
    }

    private static Object toTree(JsonElement e) {
        if (e.isJsonNull()) return null;
        if (e.isJsonPrimitive()) {
            JsonPrimitive p = e.getAsJsonPrimitive();
            if (p.isBoolean()) return p.getAsBoolean();
            if (p.isString()) return p.getAsString();
            BigDecimal d = p.getAsBigDecimal();
            try {
                return d.longValueExact();
            } catch (ArithmeticException notIntegral) {
                return d.doubleValue();
            }
        }
        JsonObject o = new JsonObject();
        if (e.isJsonArray()) {
            for (int i = 0; i < e.getAsJsonArray().size(); i++) o.add(String.valueOf(i), e.getAsJsonArray().get(i));
        } else {
            o = e.getAsJsonObject();
        }
        if (o.size() == 1 && new JsonPrimitive("timestamp").equals(o.get(".sv"))) {
            return System.currentTimeMillis();
        }
        Map<String, Object> m = new HashMap<>();
        for (Map.Entry<String, JsonElement> c : o.entrySet()) {
            Object v = toTree(c.getValue());
            if (v != null) m.put(c.getKey(), v);
        }
        return m.isEmpty() ? null : m;
    }

    private static final class Registration {
        final Query query;
        final ValueEventListener value;
        final ChildEventListener child;
        final boolean single;
        Object last;
        boolean active = true;

        Registration(Query query, ValueEventListener value, ChildEventListener child, boolean single) {
            this.query = query;
            this.value = value;
            this.child = child;
            this.single = single;
        }
    }
}
