/*
 * Keeps the latest status text, and lets notifications win over an initial read that began before
 * them.
 */
package com.example.myapplication;

final class DoorBleStatusGate {
    private String latestStatus;
    private long notificationSequence;
    private long initialReadNotificationSequence;

    void reset() {
        latestStatus = null;
        notificationSequence = 0L;
        initialReadNotificationSequence = 0L;
    }

    /**
     * Example: the sequence is 3 at the start of the read; one notification makes it 4, so
     * recordInitial then ignores the read result.
     */
    void beginInitialRead() {
        initialReadNotificationSequence = notificationSequence;
    }

    void recordInitial(String status) {
        if (notificationSequence == initialReadNotificationSequence) {
            latestStatus = status;
        }
    }

    void recordNotification(String status) {
        notificationSequence++;
        latestStatus = status;
    }

    String latestStatus() {
        return latestStatus;
    }

    long notificationSequence() {
        return notificationSequence;
    }

    boolean hasStatus() {
        // A null, empty or whitespace-only status counts as no status.
        return latestStatus != null && !latestStatus.trim().isEmpty();
    }
}
