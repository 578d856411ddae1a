package com.example.myapplication;

/**
 * Centralizes success-path and recovery timing decisions for the BLE initializer.
 */
final class DoorBleInitializationPolicy {
    /**
     * Status read timeouts by purpose. The post-write read gets the shortest budget.
     */
    static final long INITIAL_STATUS_READ_TIMEOUT_MS = 2500L;
    static final long RECONCILE_STATUS_READ_TIMEOUT_MS = 1500L;
    static final long POST_WRITE_STATUS_READ_TIMEOUT_MS = 750L;

    enum InitialStatusAction {
        CONTINUE,
        READ
    }

    private DoorBleInitializationPolicy() {
    }

    /**
     * Returns whether initialization must read one-shot status.
     * A persistent session, a manual unlock or a received notification makes the read unnecessary.
     */
    static InitialStatusAction initialStatusAction(boolean persistentSession,
                                                   boolean manualUnlock,
                                                   boolean notificationReceived) {
        // Any one flag skips the read. READ is returned only when all three are false.
        return persistentSession || manualUnlock || notificationReceived
                ? InitialStatusAction.CONTINUE
                : InitialStatusAction.READ;
    }

    /** Returns the status read timeout for the given purpose, or 0 when none applies. */
    static long statusReadTimeoutMillis(DoorBleClient.StatusReadPurpose purpose) {
        // Null or any unlisted purpose yields 0, meaning no timeout applies.
        if (purpose == null) {
            return 0L;
        }
        switch (purpose) {
            case INITIAL:
                return INITIAL_STATUS_READ_TIMEOUT_MS;
            case RECONCILE:
                return RECONCILE_STATUS_READ_TIMEOUT_MS;
            case POST_WRITE:
                return POST_WRITE_STATUS_READ_TIMEOUT_MS;
            default:
                return 0L;
        }
    }

    /** Only pre-submission persistent-link faults count as recoverable. */
    static boolean isRecoverablePersistentLinkFailure(DoorBleClient.Failure failure,
                                                      DoorBleOperationContext context) {
        // A null context counts as nothing submitted. Once any frame has been submitted, no
        // failure type is ever classed as recoverable.
        if (failure == null || (context != null && context.anyFrameSubmitted)) {
            return false;
        }
        // REJECTED, authentication, cooldown and the other typed outcomes are never recoverable
        // here.
        return failure == DoorBleClient.Failure.CONNECTION_FAILED
                || failure == DoorBleClient.Failure.PROTOCOL_ERROR
                || failure == DoorBleClient.Failure.DEVICE_NOT_FOUND
                || failure == DoorBleClient.Failure.TIMEOUT;
    }
}
