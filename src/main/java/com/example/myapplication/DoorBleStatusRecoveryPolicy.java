/*
 * Holds the timings for status reads after a write and for reconciliation, whose retry delays grow
 * with repeated soft failures.
 */
package com.example.myapplication;

final class DoorBleStatusRecoveryPolicy {
    static final long POST_WRITE_TOTAL_TIMEOUT_MS = 3_000L;
    static final long POST_WRITE_RETRY_DELAY_MS = 100L;
    static final long POST_WRITE_INITIAL_READ_DELAY_MS = 80L;
    static final long RECONCILE_STALE_ACTIVITY_MS = 15_000L;
    static final long RECONCILE_RETRY_FIRST_MS = 2_000L;
    static final long RECONCILE_RETRY_SECOND_MS = 5_000L;
    static final long RECONCILE_RETRY_THIRD_MS = 10_000L;
    static final int MAX_RECONCILE_SOFT_FAILURES = 3;
    static final long PERSISTENT_INITIAL_SYNC_DELAY_MS = 250L;
    static final long PERSISTENT_POLL_INTERVAL_MS = 10_000L;

    private DoorBleStatusRecoveryPolicy() {
    }

    /**
     * A deadline of zero or less means no deadline was set, so no retry; otherwise retries
     * continue until now reaches the deadline.
     */
    static boolean shouldRetryPostWrite(long nowMillis, long deadlineMillis) {
        return deadlineMillis > 0L && nowMillis < deadlineMillis;
    }

    /**
     * Three or more consecutive soft failures call for a rebuild instead of another retry.
     */
    static boolean shouldRebuildAfterReconcileFailure(int consecutiveSoftFailures) {
        return consecutiveSoftFailures >= MAX_RECONCILE_SOFT_FAILURES;
    }

    /**
     * 1 or fewer gives 2000 ms, 2 gives 5000 ms, and 3 or more gives 10000 ms.
     */
    static long reconcileRetryDelayMillis(int consecutiveSoftFailures) {
        if (consecutiveSoftFailures <= 1) {
            return RECONCILE_RETRY_FIRST_MS;
        }
        if (consecutiveSoftFailures == 2) {
            return RECONCILE_RETRY_SECOND_MS;
        }
        return RECONCILE_RETRY_THIRD_MS;
    }
}
