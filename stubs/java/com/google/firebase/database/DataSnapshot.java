// Stand-in for the Firebase Realtime Database client (see FirebaseDatabase): an immutable view of a location.
// getValue() gives HashMap / Boolean / Long / Double / String / null; getValue(Class) maps the data through Gson.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object value;
    private final String orderBy;

    DataSnapshot(DatabaseReference ref, Object value, String orderBy) {
        this.ref = ref;
        this.value = value;
        this.orderBy = orderBy;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public boolean exists() {
        return value != null;
    }

    public Object getValue() {
        return FirebaseDatabase.copy(value);
    }

    public <T> T getValue(Class<T> valueType) {
        if (value == null) return null;
        if (valueType.isInstance(value)) return valueType.cast(FirebaseDatabase.copy(value));
        // Maps the value through Gson field reflection, unlike Firebase's own mapper, which uses
        // getters, setters and public fields.
        return FirebaseDatabase.GSON.fromJson(FirebaseDatabase.GSON.toJsonTree(value), valueType);
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(ref.child(path), FirebaseDatabase.at(value, path), null);
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public long getChildrenCount() {
        return FirebaseDatabase.children(value).size();
    }

    public Iterable<DataSnapshot> getChildren() {
        Map<String, Object> children = FirebaseDatabase.children(value);
        List<DataSnapshot> list = new ArrayList<>();
        for (String key : Query.sorted(children, orderBy)) list.add(new DataSnapshot(ref.child(key), children.get(key), null));
        return list;
    }
}
