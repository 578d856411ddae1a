/*
 * Generation counter: begin hands out a token, and a later begin or invalidate makes earlier
 * tokens fail isCurrent.
 */
package com.example.myapplication;

final class DoorBleAttemptGate {
    private long generation;

    long begin() {
        generation++;
        return generation;
    }

    void invalidate() {
        generation++;
    }

    boolean isCurrent(long captured) {
        return captured == generation;
    }
}
