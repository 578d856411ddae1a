/*
 * Sets the reconnect retry limits and back-off delays, and decides when a stable link clears the
 * recovery counters.
 */
package com.example.myapplication;

final class DoorBleReconnectPolicy {
    static final int MAX_RETRIES = 3;
    static final long STABLE_LINK_RESET_DELAY_MS = 5000L;
    static final int MIN_STABLE_STATUS_READS = 2;

    private DoorBleReconnectPolicy() {
    }

    /**
     * No retry once a credential write has started, whatever the count; otherwise counts 0, 1 and
     * 2 retry and 3 stops.
     */
    static boolean shouldRetry(boolean credentialWriteStarted, int retryCount) {
        return !credentialWriteStarted && retryCount < MAX_RETRIES;
    }

    /**
     * Counts 0 and 1 give 750 ms, 2 gives 1500 ms, and 3 or more gives 3000 ms.
     */
    static long retryDelayMillis(int retryCount) {
        if (retryCount <= 1) {
            return 750L;
        }
        if (retryCount == 2) {
            return 1500L;
        }
        return 3000L;
    }

    /**
     * Only attempts 1 to 3 have a delay (500, 1500 and 3000 ms); any other number throws.
     */
    static long persistentRecoveryDelayMillis(int attemptNumber) {
        if (attemptNumber < 1 || attemptNumber > MAX_RETRIES) {
            throw new IllegalArgumentException("Unsupported persistent recovery attempt: " + attemptNumber);
        }
        if (attemptNumber == 1) {
            return 500L;
        }
        if (attemptNumber == 2) {
            return 1500L;
        }
        return 3000L;
    }

    static boolean shouldRetryPersistentPreWrite(int failedAttemptCount) {
        return failedAttemptCount < MAX_RETRIES;
    }

    /**
     * Both conditions are needed: for example, 6000 ms of stable link with only one status read
     * does not reset.
     */
    static boolean shouldResetRecoveryCounters(
            long stableDurationMillis,
            int consecutiveStatusReadCount) {
        return stableDurationMillis >= STABLE_LINK_RESET_DELAY_MS
                && consecutiveStatusReadCount >= MIN_STABLE_STATUS_READS;
    }
}
