/*
 * Tracks the single GATT operation in flight, so a new one can start only after the previous one
 * completes; callers begin an operation, complete it with the same value, or reset to drop it.
 */
package com.example.myapplication;

/**
 * Serializes Android GATT operations and makes completions explicit.
 * Only the operation that started an action may complete it.
 */
final class DoorBleGattOperationGate {
    enum Operation {
        NONE,
        STATUS_READ,
        CHALLENGE_SELECTOR_WRITE,
        CHALLENGE_READ,
        AUTH_REQUEST_WRITE
    }

    private Operation activeOperation = Operation.NONE;

    boolean begin(Operation operation) {
        // NONE cannot be begun, and a busy gate refuses: begin(CHALLENGE_READ) while STATUS_READ
        // is active returns false.
        if (operation == null || operation == Operation.NONE || activeOperation != Operation.NONE) {
            return false;
        }
        activeOperation = operation;
        return true;
    }

    boolean complete(Operation operation) {
        // A completion naming a different operation is rejected and leaves the active one in
        // place.
        if (operation == null || operation != activeOperation) {
            return false;
        }
        activeOperation = Operation.NONE;
        return true;
    }

    boolean isIdle() {
        return activeOperation == Operation.NONE;
    }

    Operation activeOperation() {
        return activeOperation;
    }

    void reset() {
        activeOperation = Operation.NONE;
    }
}
