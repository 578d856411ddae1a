/*
 * Immutable snapshot of one BLE operation's identity and progress flags, read by diagnostics and
 * progress events. DoorBleOperationTracker creates a new instance for every change instead of
 * mutating an existing one.
 */
package com.example.myapplication;

/**
 * Identifies one BLE operation or passive progress session without exposing
 * credentials or hardware payloads.
 */
final class DoorBleOperationContext {
    final long sessionGeneration;
    final long operationGeneration;
    final int operation;
    final long cycleId;
    final String attemptId;
    final boolean anyFrameSubmitted;
    final boolean finalWriteAcknowledged;
    final boolean terminalDelivered;
    final Stage stage;

    DoorBleOperationContext(long sessionGeneration, long operationGeneration, int operation, long cycleId,
                            String attemptId, boolean anyFrameSubmitted, boolean finalWriteAcknowledged,
                            boolean terminalDelivered, Stage stage) {
        this.sessionGeneration = sessionGeneration;
        this.operationGeneration = operationGeneration;
        this.operation = operation;
        this.cycleId = cycleId;
        this.attemptId = attemptId;
        this.anyFrameSubmitted = anyFrameSubmitted;
        this.finalWriteAcknowledged = finalWriteAcknowledged;
        this.terminalDelivered = terminalDelivered;
        // A null stage is stored as IDLE, so stage is never null.
        this.stage = stage == null ? Stage.IDLE : stage;
    }

    static DoorBleOperationContext empty() {
        // Operation 0 and cycleId -1 mark the absence of an operation and of a cycle; generations
        // 0 belong to no session.
        return new DoorBleOperationContext(0L, 0L, 0, -1L, null, false, false, false, Stage.IDLE);
    }

    boolean isTerminal() {
        return stage == Stage.SUCCESS || stage == Stage.FAILURE || stage == Stage.UNCONFIRMED;
    }

    boolean isActive() {
        // Counts as active only with a nonzero operation code and a stage that is neither IDLE nor
        // terminal, for example operation 1 in WRITING; the empty context is never active.
        return operation != 0 && stage != Stage.IDLE && !isTerminal();
    }

    enum Stage {
        IDLE,
        SELECTING_CHALLENGE,
        READING_CHALLENGE,
        SIGNING,
        WRITING,
        AWAITING_RESULT,
        SUCCESS,
        FAILURE,
        UNCONFIRMED
    }
}
