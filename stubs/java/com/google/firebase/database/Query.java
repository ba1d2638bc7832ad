// Stand-in for the Firebase Realtime Database client (see FirebaseDatabase): a location with an optional
// orderByChild; children sort as Firebase sorts them (missing, false, true, numbers, strings, objects; ties by key).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Query {
    final FirebaseDatabase db;
    final String path;
    final String orderBy;

    Query(FirebaseDatabase db, String path, String orderBy) {
        this.db = db;
        this.path = String.join("/", FirebaseDatabase.segments(path));
        this.orderBy = orderBy;
    }

    public Query orderByChild(String child) {
        // An earlier orderBy is silently replaced here, while the real client throws
        // IllegalArgumentException when a second one is added.
        return new Query(db, path, child);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(db, path);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.attach(this, listener, null, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.attach(this, listener, null, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        db.attach(this, null, listener, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        db.detach(path, listener, null);
    }

    public void removeEventListener(ChildEventListener listener) {
        db.detach(path, null, listener);
    }

    static List<String> sorted(Map<String, Object> children, String orderBy) {
        List<String> keys = new ArrayList<>(children.keySet());
        keys.sort((a, b) -> {
            int c = orderBy == null ? 0
                    : compare(FirebaseDatabase.at(children.get(a), orderBy), FirebaseDatabase.at(children.get(b), orderBy));
            // This is plain string order, while the real client puts keys that parse as 32-bit
            // integers first, in numeric order.
            return c != 0 ? c : a.compareTo(b);
        });
        return keys;
    }

    static int compare(Object a, Object b) {
        int c = Integer.compare(rank(a), rank(b));
        if (c != 0) return c;
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        if (v instanceof Number) return 3;
        return v instanceof String ? 4 : 5;
    }
}
