/*
 * Records whether an operation was submitted before its result was lost, with its cycle id,
 * context id and presentation generation. A snapshot is built from a live progress event or from
 * stored fields. A missing context id falls back to the resolved cycle id. isValid accepts a
 * snapshot only when it is submitted, has a positive generation and has at least one id.
 */
package com.example.myapplication;

final class DoorBleRecoverySnapshot {
    /**
     * Uses the same absent-id value, -1, as DoorBleProtocol.NO_CYCLE_ID.
     */
    private static final long NO_CYCLE_ID = -1L;

    final boolean submitted;
    final long cycleId;
    final long contextId;
    final long presentationGeneration;

    DoorBleRecoverySnapshot(
            boolean submitted,
            long cycleId,
            long contextId,
            long presentationGeneration) {
        this.submitted = submitted;
        this.cycleId = cycleId;
        this.contextId = contextId;
        this.presentationGeneration = presentationGeneration;
    }

    static DoorBleRecoverySnapshot empty() {
        return new DoorBleRecoverySnapshot(false, NO_CYCLE_ID, NO_CYCLE_ID, 0L);
    }

    /**
     * Only submitted-recovery events give a submitted snapshot; quarantined ids win over the
     * operation context's cycle id.
     */
    static DoorBleRecoverySnapshot fromEvent(DoorBleProgressEvent event) {
        if (event == null || !event.isSubmittedRecovery()) {
            return empty();
        }
        long cycleId = resolveCycleId(event.quarantinedCycleId, event.operationContext.cycleId);
        long contextId = resolveContextId(event.quarantinedContextId, cycleId);
        return new DoorBleRecoverySnapshot(
                true,
                cycleId,
                contextId,
                event.presentationGeneration);
    }

    static DoorBleRecoverySnapshot fromStored(
            boolean submitted,
            long storedCycleId,
            long storedContextId,
            long presentationGeneration,
            DoorBleOperationContext legacyContext) {
        // A null legacy context becomes the empty one, so the field reads below need no null
        // checks.
        DoorBleOperationContext context = legacyContext == null ? DoorBleOperationContext.empty() : legacyContext;
        long cycleId = resolveCycleId(storedCycleId, context.cycleId);
        long contextId = resolveContextId(storedContextId, cycleId);
        // The stored flag survives only with an explicit stored id or a radar-auto legacy context
        // that submitted a frame and has a cycle id. For example, stored ids -1/-1 with legacy
        // cycle 42 gives cycle 42, context 42.
        boolean explicitCycle = storedCycleId != NO_CYCLE_ID || storedContextId != NO_CYCLE_ID;
        boolean legacyAutomaticSubmission = context.operation == DoorBleProtocol.OPERATION_RADAR_AUTO
                && context.anyFrameSubmitted
                && cycleId != NO_CYCLE_ID;
        return new DoorBleRecoverySnapshot(
                submitted && (explicitCycle || legacyAutomaticSubmission),
                cycleId,
                contextId,
                presentationGeneration);
    }

    boolean isValid() {
        return submitted && presentationGeneration > 0L && (cycleId != NO_CYCLE_ID || contextId != NO_CYCLE_ID);
    }

    private static long resolveCycleId(long primary, long fallback) {
        return primary != NO_CYCLE_ID ? primary : fallback;
    }

    private static long resolveContextId(long primary, long fallback) {
        return primary != NO_CYCLE_ID ? primary : fallback;
    }
}
