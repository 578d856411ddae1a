/*
 * Couples a progress value with the operation context that produced it, the presentation and GATT
 * generations, and the quarantine markers from the intent-cycle gate. Consumers can use these
 * fields to match or ignore events.
 */
package com.example.myapplication;

/** Progress wrapper carrying the operation context and generations of its source. */
final class DoorBleProgressEvent {
    enum RecoveryState {
        NORMAL,
        SUBMITTED_UNCONFIRMED
    }

    final DoorBleClient.Progress progress;
    final DoorBleOperationContext operationContext;
    final long presentationGeneration;
    final RecoveryState recoveryState;
    final long quarantinedCycleId;
    final long quarantinedContextId;
    final long gattGeneration;

    DoorBleProgressEvent(DoorBleClient.Progress progress, DoorBleOperationContext operationContext,
                         long presentationGeneration, RecoveryState recoveryState,
                         long quarantinedCycleId, long quarantinedContextId,
                         long gattGeneration) {
        this.progress = progress;
        // A null context becomes the empty context, so consumers never receive null here.
        this.operationContext = operationContext == null ? DoorBleOperationContext.empty() : operationContext;
        this.presentationGeneration = presentationGeneration;
        // A null recovery state is treated as NORMAL, so isSubmittedRecovery returns false for it.
        this.recoveryState = recoveryState == null ? RecoveryState.NORMAL : recoveryState;
        this.quarantinedCycleId = quarantinedCycleId;
        this.quarantinedContextId = quarantinedContextId;
        this.gattGeneration = gattGeneration;
    }

    boolean isSubmittedRecovery() {
        return recoveryState == RecoveryState.SUBMITTED_UNCONFIRMED;
    }
}
