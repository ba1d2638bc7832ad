// Stand-in for the Firebase Realtime Database client (see FirebaseDatabase): the error type of onCancelled.
// The in-memory database never cancels a listener.
package com.google.firebase.database;

public class DatabaseError {
    private final int code;
    private final String message;

    DatabaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public DatabaseException toException() {
        return new DatabaseException(message);
    }
}
