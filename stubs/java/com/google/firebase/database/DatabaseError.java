/*
 * Stand-in for the Firebase Realtime Database client (not served here): see FirebaseDatabase.
 * The in-process tree never fails, so no error is ever handed to a listener.
 */
package com.google.firebase.database;

public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public DatabaseException toException() {
        return new DatabaseException(message);
    }
}
