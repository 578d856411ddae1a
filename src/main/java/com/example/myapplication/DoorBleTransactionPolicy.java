/*
 * Chooses what to do on a disconnect or an incoming status. The choice depends on how far the
 * operation context has progressed, mainly whether any unlock frame was submitted and whether the
 * final write was acknowledged.
 */
package com.example.myapplication;

final class DoorBleTransactionPolicy {
    enum DisconnectAction {
        RETRY_WITH_FRESH_CONNECTION,
        REPORT_UNCONFIRMED,
        IGNORE_TERMINAL
    }

    private DoorBleTransactionPolicy() {
    }

    /**
     * Before any frame is submitted, a fresh connection can repeat the operation; after one, the
     * outcome is unknown and is reported as unconfirmed.
     */
    static DisconnectAction disconnectAction(DoorBleOperationContext context) {
        if (context == null || context.terminalDelivered) {
            return DisconnectAction.IGNORE_TERMINAL;
        }
        return context.anyFrameSubmitted
                ? DisconnectAction.REPORT_UNCONFIRMED
                : DisconnectAction.RETRY_WITH_FRESH_CONNECTION;
    }

    static boolean acceptsConfirmedTerminal(
            DoorBleOperationContext context,
            long readOperationGeneration,
            boolean postWriteRead) {
        // Requires a post-write read for the same operation generation, in AWAITING_RESULT after
        // the final write was acknowledged, and no terminal result delivered yet.
        return context != null
                && postWriteRead
                && context.operationGeneration == readOperationGeneration
                && context.anyFrameSubmitted
                && context.finalWriteAcknowledged
                && context.stage == DoorBleOperationContext.Stage.AWAITING_RESULT
                && !context.terminalDelivered;
    }

    /**
     * Radar-auto intent is rearmed only when no frame was sent.
     */
    static boolean shouldRearmAutomaticIntent(DoorBleOperationContext context) {
        return context != null
                && context.operation == DoorBleProtocol.OPERATION_RADAR_AUTO
                && !context.anyFrameSubmitted;
    }

    static boolean shouldDeferStatusReconciliation(DoorBleOperationContext context) {
        if (context == null || context.finalWriteAcknowledged || !context.isActive()) {
            return false;
        }
        // Defers while an active operation has not yet submitted a frame; once WRITING has
        // submitted one, or the final write is acknowledged, it stops deferring.
        return context.stage == DoorBleOperationContext.Stage.SELECTING_CHALLENGE
                || context.stage == DoorBleOperationContext.Stage.READING_CHALLENGE
                || context.stage == DoorBleOperationContext.Stage.SIGNING
                || (context.stage == DoorBleOperationContext.Stage.WRITING
                        && !context.anyFrameSubmitted);
    }
}
