/*
 * Tracks the current session by reference and counts activations, so a callback can check that its
 * session is still current and was not reactivated since.
 */
package com.example.myapplication;

final class DoorBleSessionGate {
    private Object currentSession;
    private long generation;

    long activate(Object session) {
        currentSession = session;
        generation++;
        return generation;
    }

    void clear(Object session) {
        // Clearing with a stale session leaves a newer current session in place.
        if (currentSession == session) {
            currentSession = null;
        }
    }

    boolean isCurrent(Object session) {
        return session != null && currentSession == session;
    }

    boolean isCurrent(Object session, long expectedGeneration) {
        return isCurrent(session) && generation == expectedGeneration;
    }
}
