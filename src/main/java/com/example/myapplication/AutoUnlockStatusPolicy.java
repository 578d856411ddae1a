package com.example.myapplication;

final class AutoUnlockStatusPolicy {

    /**
     * The service's windows: a success is shown for SUCCESS_USER_RELEASE_DELAY_MS and a departure
     * wait expires after WAITING_FOR_DEPARTURE_EXPIRY_MS. A failure is shown until the normal scan
     * retries (RETRY_SCAN_DELAY_MS); a stored failure older than that is left over from a stopped
     * service.
     */
    static final long SUCCESS_DISPLAY_MS = AutoDoorUnlockService.SUCCESS_USER_RELEASE_DELAY_MS;
    static final long FAILURE_DISPLAY_MS = AutoDoorUnlockService.RETRY_SCAN_DELAY_MS;

    enum WaitingUpdate {
        START,
        DUPLICATE,
        ALREADY_COMPLETED
    }

    private AutoUnlockStatusPolicy() {
    }

    /**
     * DUPLICATE while already waiting for the same cycle, ALREADY_COMPLETED for a cycle whose wait
     * has ended, otherwise START. NO_CYCLE_ID never counts as completed.
     */
    static WaitingUpdate decideWaitingUpdate(long cycleId, boolean currentlyWaiting,
                                             long waitingCycleId,
                                             long lastCompletedWaitingCycleId) {
        if (currentlyWaiting && waitingCycleId == cycleId) {
            return WaitingUpdate.DUPLICATE;
        }
        if (cycleId != DoorBleProtocol.NO_CYCLE_ID && cycleId == lastCompletedWaitingCycleId) {
            return WaitingUpdate.ALREADY_COMPLETED;
        }
        return WaitingUpdate.START;
    }

    static boolean isStaleFailure(String phase, long publishedAtMillis, long nowMillis) {
        return AutoDoorUnlockService.PHASE_FAILURE.equals(phase)
                && elapsed(publishedAtMillis, nowMillis) >= FAILURE_DISPLAY_MS;
    }

    /**
     * A success without a stored success time (0) is always stale.
     */
    static boolean isStaleSuccess(String phase, long lastSuccessAtMillis, long nowMillis) {
        return AutoDoorUnlockService.PHASE_SUCCESS.equals(phase)
                && elapsed(lastSuccessAtMillis, nowMillis) >= SUCCESS_DISPLAY_MS;
    }

    static boolean isStaleWaitingForDeparture(String phase, long startedAtMillis, long nowMillis) {
        return AutoDoorUnlockService.PHASE_WAITING_FOR_DEPARTURE.equals(phase)
                && elapsed(startedAtMillis, nowMillis) >= AutoDoorUnlockService.WAITING_FOR_DEPARTURE_EXPIRY_MS;
    }

    /**
     * Only revisions older than the last applied one are rejected; the same revision applies
     * again, so a restored status can replace what it already shows.
     */
    static boolean shouldApplyStatusRevision(long revision, long lastAppliedRevision) {
        return revision >= lastAppliedRevision;
    }

    /**
     * A start time in the future counts as 0 s elapsed.
     */
    private static long elapsed(long sinceMillis, long nowMillis) {
        return Math.max(0L, nowMillis - sinceMillis);
    }
}
