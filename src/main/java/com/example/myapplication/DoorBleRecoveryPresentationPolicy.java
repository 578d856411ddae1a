/*
 * Holds the recovery view for any submitted-recovery event, and, while recovery is visible, for a
 * null event or one not newer than its generation.
 */
package com.example.myapplication;

final class DoorBleRecoveryPresentationPolicy {
    private DoorBleRecoveryPresentationPolicy() {
    }

    static boolean shouldHold(
            boolean recoveryVisible,
            long recoveryGeneration,
            DoorBleProgressEvent event) {
        return event != null && event.isSubmittedRecovery()
                || recoveryVisible && (event == null || event.presentationGeneration <= recoveryGeneration);
    }
}
