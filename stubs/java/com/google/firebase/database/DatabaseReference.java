// Stand-in for the Firebase Realtime Database client (see FirebaseDatabase): a path in the in-memory tree.
// push() keys are 20 characters (8 of time, 4 of a per-millisecond sequence, 8 random) that sort in creation order.
package com.google.firebase.database;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.Map;
import java.util.Random;

public class DatabaseReference extends Query {
    private static final String CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random RANDOM = new Random();
    private static long lastTime;
    private static long sequence;

    DatabaseReference(FirebaseDatabase db, String path) {
        super(db, path, null);
    }

    public DatabaseReference child(String pathString) {
        // No path check here: the real client throws DatabaseException for a key containing '.',
        // '#', '$', '[' or ']', while this stub builds the reference anyway.
        return new DatabaseReference(db, path + "/" + pathString);
    }

    public DatabaseReference push() {
        return child(nextKey());
    }

    private static synchronized String nextKey() {
        long now = System.currentTimeMillis();
        if (now > lastTime) {
            lastTime = now;
            sequence = 0;
        } else {
            sequence++;
        }
        StringBuilder key = new StringBuilder();
        append(key, lastTime, 8);
        append(key, sequence, 4);
        append(key, RANDOM.nextLong(), 8);
        return key.toString();
    }

    private static void append(StringBuilder key, long value, int digits) {
        for (int i = digits - 1; i >= 0; i--) key.append(CHARS.charAt((int) (value >>> (6 * i)) & 63));
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public DatabaseReference getParent() {
        return path.isEmpty() ? null : new DatabaseReference(db, path.substring(0, Math.max(0, path.lastIndexOf('/'))));
    }

    public DatabaseReference getRoot() {
        return new DatabaseReference(db, "");
    }

    public Task<Void> setValue(Object value) {
        return db.write(path, Collections.singletonMap("", value));
    }

    public Task<Void> updateChildren(Map<String, Object> update) {
        return db.write(path, update);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public OnDisconnect onDisconnect() {
        return new OnDisconnect(db, path);
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(db.url);
        for (String segment : FirebaseDatabase.segments(path)) s.append('/').append(Uri.encode(segment));
        return s.toString();
    }
}
