/*
 * Tracks one inside-exit write from before its POST through reconciliation, so callers know
 * whether the request may still be sent and whether it must be checked afterwards. State moves
 * from PREWRITE to COMMITTED through commitPost, to RECONCILING through beginReconciliation, and
 * to TERMINAL through finish; stop before the POST gives STOPPED_PREWRITE.
 * requiresReadOnlyReconciliation sorts errors by whether the outcome is uncertain, and observe
 * compares a device snapshot with the operation to classify progress.
 */
package com.example.myapplication;

/** Write-ownership receipt for exactly one inside-exit POST. */
final class InsideExitOperation {
    enum Kind { CALIBRATE, MODE }
    enum State { PREWRITE, COMMITTED, RECONCILING, TERMINAL, STOPPED_PREWRITE }

    final Kind kind;
    final DoorInsideExitClient.Mode requestedMode;
    final long expectedGeneration;
    final String clientRequestId;

    private State state = State.PREWRITE;
    private boolean stopped;

    InsideExitOperation(Kind kind,
                        DoorInsideExitClient.Mode requestedMode,
                        long expectedGeneration,
                        String clientRequestId) {
        // The generation must fit in an unsigned 32-bit value, 0 to 4294967295.
        if (kind == null || expectedGeneration < 0L ||
                expectedGeneration > 0xFFFF_FFFFL) {
            throw new IllegalArgumentException(
                    "INSIDE_EXIT_OPERATION_INVALID");
        }
        // Only calibration needs a request id; MODE may pass null, stored as "".
        if (kind == Kind.CALIBRATE) {
            DoorInsideExitClient.validateClientRequestId(clientRequestId);
        }
        // MODE requires INTENT or LEGACY; requestedMode is not checked for CALIBRATE.
        if (kind == Kind.MODE &&
                requestedMode != DoorInsideExitClient.Mode.INTENT &&
                requestedMode != DoorInsideExitClient.Mode.LEGACY) {
            throw new IllegalArgumentException(
                    "INSIDE_EXIT_OPERATION_INVALID");
        }
        this.kind = kind;
        this.requestedMode = requestedMode;
        this.expectedGeneration = expectedGeneration;
        this.clientRequestId = clientRequestId == null ? "" : clientRequestId;
    }

    synchronized boolean commitPost() {
        // Only the first call in PREWRITE succeeds; after stop or a commit it returns false, so at
        // most one POST is allowed.
        if (stopped || state != State.PREWRITE) return false;
        state = State.COMMITTED;
        return true;
    }

    /**
     * Returns true when the POST may already have been sent, meaning the caller must reconcile;
     * stopping after commit leaves the state unchanged.
     */
    synchronized boolean stop() {
        stopped = true;
        if (state == State.PREWRITE) state = State.STOPPED_PREWRITE;
        return state == State.COMMITTED || state == State.RECONCILING;
    }

    synchronized void beginReconciliation() {
        if (state == State.COMMITTED) state = State.RECONCILING;
    }

    synchronized void finish() {
        // finish overwrites any state, including STOPPED_PREWRITE.
        state = State.TERMINAL;
    }

    synchronized boolean prewrite() {
        return state == State.PREWRITE && !stopped;
    }

    synchronized boolean committed() {
        return state == State.COMMITTED || state == State.RECONCILING;
    }

    synchronized State state() {
        return state;
    }

    static boolean requiresReadOnlyReconciliation(Throwable error) {
        if (error instanceof DoorLocalHttpsClient.RequestFailure) {
            DoorLocalHttpsClient.RequestFailure failure =
                    (DoorLocalHttpsClient.RequestFailure) error;
            return failure.kind ==
                    DoorLocalHttpsClient.RequestFailure.Kind.ENDPOINT_TRANSPORT ||
                    failure.kind ==
                            DoorLocalHttpsClient.RequestFailure.Kind.RESPONSE_TRANSPORT ||
                    failure.kind ==
                            DoorLocalHttpsClient.RequestFailure.Kind.RESPONSE_INVALID ||
                    (failure.kind ==
                            DoorLocalHttpsClient.RequestFailure.Kind.HTTP_BUSINESS &&
                            "INSIDE_EXIT_UNAVAILABLE".equals(failure.getMessage()));
        }
        // Among RequestFailure kinds, only transport errors, invalid responses and an
        // HTTP_BUSINESS failure with message "INSIDE_EXIT_UNAVAILABLE" require reconciliation; any
        // other throwable does too unless it is an IllegalArgumentException or SecurityException.
        return !(error instanceof IllegalArgumentException ||
                error instanceof SecurityException);
    }

    enum Observation { ACTIVE, SUCCESS, FAILED, WAIT, UNKNOWN }

    static Observation observe(InsideExitOperation operation,
                               DoorInsideExitClient.Snapshot snapshot) {
        if (operation == null || snapshot == null) return Observation.UNKNOWN;
        if (operation.kind == Kind.MODE) {
            // Example: expectedGeneration 7, requested INTENT; a snapshot showing INTENT at
            // generation 8 is SUCCESS, at generation 7 is WAIT. A mode change never yields FAILED.
            return snapshot.mode == operation.requestedMode &&
                    snapshot.generation > operation.expectedGeneration ?
                    Observation.SUCCESS : Observation.WAIT;
        }
        DoorInsideExitClient.Calibration calibration = snapshot.calibration;
        // A calibration belonging to another request id gives WAIT, not FAILED.
        if (!operation.clientRequestId.equals(calibration.clientRequestId)) {
            return Observation.WAIT;
        }
        if (calibration.active()) return Observation.ACTIVE;
        if (calibration.state == DoorInsideExitClient.CalibrationState.READY &&
                snapshot.configured &&
                snapshot.generation > operation.expectedGeneration) {
            return Observation.SUCCESS;
        }
        // FAILED requires an unchanged generation; a failed calibration at a newer generation
        // gives WAIT.
        if (calibration.state == DoorInsideExitClient.CalibrationState.FAILED &&
                snapshot.generation == operation.expectedGeneration) {
            return Observation.FAILED;
        }
        return Observation.WAIT;
    }
}
