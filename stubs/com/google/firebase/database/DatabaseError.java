package com.google.firebase.database;

/**
 * Stand-in for the Firebase Realtime Database client, which can't be had here. The in-process
 * database never cancels a listener, so no error is ever made.
 */
public class DatabaseError {
}
