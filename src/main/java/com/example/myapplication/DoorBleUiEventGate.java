/*
 * Filters progress updates so the UI applies only the newest session and operation, and nothing
 * that changes a terminal stage already shown.
 */
package com.example.myapplication;

final class DoorBleUiEventGate {
    private long sessionGeneration;
    private long operationGeneration;
    private DoorBleOperationContext.Stage terminalStage;

    boolean shouldApply(DoorBleOperationContext context) {
        // Contexts without a session generation skip the filter and never change the stored state.
        if (context == null || context.sessionGeneration == 0L) {
            return true;
        }
        if (context.sessionGeneration < sessionGeneration) {
            return false;
        }
        // A newer session or operation replaces the stored generations and records this context's
        // terminal stage, or none.
        if (context.sessionGeneration > sessionGeneration) {
            sessionGeneration = context.sessionGeneration;
            operationGeneration = context.operationGeneration;
            terminalStage = context.isTerminal() ? context.stage : null;
            return true;
        }
        if (context.operationGeneration < operationGeneration) {
            return false;
        }
        if (context.operationGeneration > operationGeneration) {
            operationGeneration = context.operationGeneration;
            terminalStage = context.isTerminal() ? context.stage : null;
            return true;
        }
        // Within one operation, once a terminal stage is recorded only that same stage passes
        // again. For example, after SUCCESS, both a non-terminal update and FAILURE-like stages
        // are dropped.
        if (terminalStage == DoorBleOperationContext.Stage.SUCCESS
                && context.stage != DoorBleOperationContext.Stage.SUCCESS) {
            return false;
        }
        if (terminalStage != null && !context.isTerminal()) {
            return false;
        }
        if (context.isTerminal()) {
            if (terminalStage != null && terminalStage != context.stage) {
                return false;
            }
            terminalStage = context.stage;
        }
        return true;
    }

    void reset() {
        sessionGeneration = 0L;
        operationGeneration = 0L;
        terminalStage = null;
    }
}
