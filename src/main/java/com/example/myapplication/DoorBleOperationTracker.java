/*
 * Holds the current DoorBleOperationContext and replaces it on each step of an operation. A
 * session gets a fresh generation, and each operation or rearm within it increments the operation
 * generation. Callbacks that captured both generations can check isCurrent to discard stale
 * results. Stage setters build new contexts through copy, so snapshots handed out earlier stay
 * unchanged.
 */
package com.example.myapplication;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Owns operation/session identity and stage transitions. Once the current
 * context is terminal, {@link #transition} and {@link #complete} leave it unchanged.
 */
final class DoorBleOperationTracker {
    /**
     * Static counter shared by every tracker, seeded from the start time shifted left by 8 bits,
     * so session generations from one process keep increasing.
     */
    private static final AtomicLong SESSION_SEQUENCE = new AtomicLong(System.currentTimeMillis() << 8);

    private long sessionGeneration;
    private long operationGeneration;
    private DoorBleOperationContext current = DoorBleOperationContext.empty();

    DoorBleOperationContext beginSession() {
        // A new session restarts operation numbering at 0 and discards any operation in progress.
        sessionGeneration = SESSION_SEQUENCE.incrementAndGet();
        operationGeneration = 0L;
        current = idleContext();
        return current;
    }

    DoorBleOperationContext beginOperation(int operation, long cycleId, DoorBleOperationContext.Stage stage) {
        // Starts a new operation even when the current one is not terminal; the attempt id and all
        // flags begin cleared.
        operationGeneration += 1L;
        current = new DoorBleOperationContext(
                sessionGeneration,
                operationGeneration,
                operation,
                cycleId,
                null,
                false,
                false,
                false,
                stage);
        return current;
    }

    DoorBleOperationContext transition(DoorBleOperationContext.Stage stage) {
        // Once SUCCESS, FAILURE or UNCONFIRMED is reached, later transitions return the terminal
        // context unchanged.
        if (current.isTerminal()) {
            return current;
        }
        // A non-terminal transition always leaves terminalDelivered false, while the other fields
        // carry over.
        current = copy(stage, current.cycleId, current.attemptId, current.anyFrameSubmitted,
                current.finalWriteAcknowledged, false);
        return current;
    }

    DoorBleOperationContext setCycleId(long cycleId) {
        // Unlike transition, this and the next two setters apply in any stage, including terminal
        // ones.
        current = copy(current.stage, cycleId, current.attemptId, current.anyFrameSubmitted,
                current.finalWriteAcknowledged, current.terminalDelivered);
        return current;
    }

    DoorBleOperationContext setAttemptId(String attemptId) {
        current = copy(current.stage, current.cycleId, attemptId, current.anyFrameSubmitted,
                current.finalWriteAcknowledged, current.terminalDelivered);
        return current;
    }

    DoorBleOperationContext markFrameSubmitted() {
        current = copy(current.stage, current.cycleId, current.attemptId, true,
                current.finalWriteAcknowledged, current.terminalDelivered);
        return current;
    }

    DoorBleOperationContext markFinalWriteAcknowledged() {
        // Moves straight to AWAITING_RESULT and sets the acknowledged flag, whatever the current
        // stage is.
        current = copy(DoorBleOperationContext.Stage.AWAITING_RESULT, current.cycleId, current.attemptId,
                current.anyFrameSubmitted, true, false);
        return current;
    }

    DoorBleOperationContext complete(DoorBleOperationContext.Stage stage) {
        // Only terminal stages are accepted; passing WRITING, for example, throws
        // IllegalArgumentException.
        if (stage != DoorBleOperationContext.Stage.SUCCESS
                && stage != DoorBleOperationContext.Stage.FAILURE
                && stage != DoorBleOperationContext.Stage.UNCONFIRMED) {
            throw new IllegalArgumentException("Terminal stage required");
        }
        // The first terminal stage wins: complete(FAILURE) after SUCCESS returns the SUCCESS
        // context, with terminalDelivered still true.
        if (!current.isTerminal()) {
            current = copy(stage, current.cycleId, current.attemptId, current.anyFrameSubmitted,
                    current.finalWriteAcknowledged, true);
        }
        return current;
    }

    DoorBleOperationContext rearm() {
        // Advancing the generation makes callbacks from the finished operation fail isCurrent,
        // then returns to an idle context.
        operationGeneration += 1L;
        current = idleContext();
        return current;
    }

    DoorBleOperationContext snapshot() {
        return current;
    }

    boolean isCurrent(long callbackSessionGeneration, long callbackOperationGeneration) {
        // Both generations must match, so a callback from an earlier session with the same
        // operation number is still rejected.
        return sessionGeneration == callbackSessionGeneration
                && operationGeneration == callbackOperationGeneration;
    }

    private DoorBleOperationContext idleContext() {
        return new DoorBleOperationContext(sessionGeneration, operationGeneration, 0, -1L, null,
                false, false, false, DoorBleOperationContext.Stage.IDLE);
    }

    private DoorBleOperationContext copy(DoorBleOperationContext.Stage stage, long cycleId, String attemptId,
                                         boolean frameSubmitted, boolean finalWriteAcknowledged,
                                         boolean terminalDelivered) {
        // The operation code is always taken from the current context, so copies cannot change
        // which operation is being tracked.
        return new DoorBleOperationContext(sessionGeneration, operationGeneration, current.operation,
                cycleId, attemptId, frameSubmitted, finalWriteAcknowledged,
                terminalDelivered, stage);
    }
}
