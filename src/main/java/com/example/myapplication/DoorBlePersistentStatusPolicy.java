package com.example.myapplication;

/**
 * Pure persistent-GATT status rules, kept apart from Android Bluetooth callbacks.
 */
final class DoorBlePersistentStatusPolicy {
    private DoorBlePersistentStatusPolicy() {
    }

    /**
     * During an automatic unlock (operation 1) that has started reading the
     * challenge, writing the request or written the token, idle status is ignored.
     */
    static boolean shouldIgnoreIdleStatusDuringAutomaticUnlock(
            int expectedOperation,
            boolean challengeReadStarted,
            boolean unlockRequestWriteStarted,
            boolean unlockConfirmed) {
        // Applies only to operation 1. Any one of the three progress flags is enough.
        return expectedOperation == 1
                && (challengeReadStarted || unlockRequestWriteStarted || unlockConfirmed);
    }

    /** Same automatic-unlock check under a separate name. */
    static boolean hasActiveAutomaticUnlock(
            int expectedOperation,
            boolean challengeReadStarted,
            boolean unlockRequestWriteStarted,
            boolean unlockConfirmed) {
        return shouldIgnoreIdleStatusDuringAutomaticUnlock(
                expectedOperation,
                challengeReadStarted,
                unlockRequestWriteStarted,
                unlockConfirmed);
    }

    /**
     * Terminal status is reported for an active automatic unlock or a
     * persistent manual unlock in progress.
     */
    static boolean shouldReportPersistentTerminalStatus(
            int expectedOperation,
            boolean challengeReadStarted,
            boolean unlockRequestWriteStarted,
            boolean unlockConfirmed,
            boolean manualUnlockInProgress) {
        // A manual unlock in progress alone is enough, whatever the operation.
        return hasActiveAutomaticUnlock(
                expectedOperation,
                challengeReadStarted,
                unlockRequestWriteStarted,
                unlockConfirmed) || manualUnlockInProgress;
    }

    /**
     * An accepted or already-unlocked status confirms a quarantined cycle only
     * outside a manual unlock and when the expected operation is not 2.
     */
    static boolean shouldConfirmQuarantinedTerminal(
            String state,
            int expectedOperation,
            boolean manualUnlockInProgress,
            boolean cycleQuarantined) {
        // All conditions must hold. States are compared as exact, case-sensitive strings, and a
        // null state never matches.
        return cycleQuarantined
                && !manualUnlockInProgress
                && expectedOperation != 2
                && ("UNLOCK_ACCEPTED".equals(state) || "ALREADY_UNLOCKED_FOR_CYCLE".equals(state));
    }

    /**
     * While a submitted cycle awaits confirmation, any non-null progress is
     * shown as SYNCHRONIZING.
     */
    static DoorBleClient.Progress visibleProgress(
            boolean recovery,
            DoorBleClient.Progress progress) {
        // true maps to SUBMITTED_UNCONFIRMED and false to NORMAL.
        return visibleProgress(
                recovery
                        ? DoorBleProgressEvent.RecoveryState.SUBMITTED_UNCONFIRMED
                        : DoorBleProgressEvent.RecoveryState.NORMAL,
                progress);
    }

    static DoorBleClient.Progress visibleProgress(
            DoorBleProgressEvent.RecoveryState recoveryState,
            DoorBleClient.Progress progress) {
        // Only SUBMITTED_UNCONFIRMED rewrites progress. Null passes through as null, and NORMAL
        // returns progress unchanged.
        return recoveryState == DoorBleProgressEvent.RecoveryState.SUBMITTED_UNCONFIRMED
                && progress != null
                && progress != DoorBleClient.Progress.SYNCHRONIZING
                ? DoorBleClient.Progress.SYNCHRONIZING
                : progress;
    }
}
