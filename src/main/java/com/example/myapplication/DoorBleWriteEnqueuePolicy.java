/*
 * Decides the outcome of handing a write to the Bluetooth stack: accept it, retry it, or fail it.
 * Retries are capped at MAX_RETRIES, and their delays double each time. Whether any frame was
 * already accepted decides two things after a failure: whether a writing state is published, and
 * whether the link is reconnected or the write is reported as unconfirmed.
 */
package com.example.myapplication;

final class DoorBleWriteEnqueuePolicy {
    enum Decision {ACCEPT, RETRY, FAIL}
    enum FailureAction {RECONNECT_PRE_SUBMISSION, REPORT_UNCONFIRMED}

    static final int MAX_RETRIES = 3;

    private DoorBleWriteEnqueuePolicy() {
    }

    /**
     * RETRY needs both a retryable pre-submission failure and spare budget, so retriesAlreadyUsed
     * 3 yields FAIL.
     */
    static Decision decide(boolean accepted, boolean retryablePreSubmissionFailure,
                           int retriesAlreadyUsed) {
        if (accepted) return Decision.ACCEPT;
        return retryablePreSubmissionFailure && retriesAlreadyUsed < MAX_RETRIES
                ? Decision.RETRY : Decision.FAIL;
    }

    /**
     * retryNumber is 1-based; 1, 2 and 3 give 60, 120 and 240 ms, and any other value throws.
     */
    static long retryDelayMillis(int retryNumber) {
        switch (retryNumber) {
            case 1:
                return 60L;
            case 2:
                return 120L;
            case 3:
                return 240L;
            default:
                throw new IllegalArgumentException("Unsupported retry number: " + retryNumber);
        }
    }

    static boolean shouldPublishWriting(boolean anyFrameAcceptedByBluetooth) {
        return !anyFrameAcceptedByBluetooth;
    }

    static FailureAction failureAction(boolean anyFrameAcceptedByBluetooth) {
        return anyFrameAcceptedByBluetooth
                ? FailureAction.REPORT_UNCONFIRMED : FailureAction.RECONNECT_PRE_SUBMISSION;
    }
}
