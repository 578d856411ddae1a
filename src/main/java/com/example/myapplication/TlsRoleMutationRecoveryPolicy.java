/*
 * Decides, from a failure code and the current rotation phase, whether a failed role change is
 * worth inspecting and which recovery step follows. It also supplies the fixed wait schedule for
 * polling during the activating phase.
 */
package com.example.myapplication;

/** Pure decision policy for recovering from TLS rotation role-change failures. */
final class TlsRoleMutationRecoveryPolicy {
    static final String ROLE_CHANGE_IN_PROGRESS =
            "TLS_ROTATION_ROLE_CHANGE_IN_PROGRESS";
    /**
     * Three delays that double from 2000 ms, so the activating poll budget is three waits
     * totalling 14000 ms.
     */
    private static final long[] ACTIVATING_DELAYS_MILLIS =
            new long[] { 2000L, 4000L, 8000L };

    private TlsRoleMutationRecoveryPolicy() {
    }

    enum Action {
        RETRY_ONCE,
        CONFIRM_CLEAR_ROLLED_BACK,
        WAIT_FOR_RESTART,
        OPEN_ROTATION_GUIDANCE,
        SHOW_RECOVERY_GUIDANCE
    }

    /**
     * True only when an existing member update fails with exactly ROLE_CHANGE_IN_PROGRESS and its
     * single retry is still unused. A null code gives false.
     */
    static boolean shouldInspect(
            final String failureCode,
            final boolean existingMemberUpdate,
            final boolean retryAlreadyUsed) {
        return existingMemberUpdate
                && !retryAlreadyUsed
                && ROLE_CHANGE_IN_PROGRESS.equals(failureCode);
    }

    /**
     * Matching is exact and case-sensitive. A null phase or any unlisted phase falls through to
     * SHOW_RECOVERY_GUIDANCE.
     */
    static Action actionForPhase(final String phase) {
        if ("idle".equals(phase) || "staged".equals(phase)) {
            return Action.RETRY_ONCE;
        }
        if ("rolled_back".equals(phase)) {
            return Action.CONFIRM_CLEAR_ROLLED_BACK;
        }
        if ("activating".equals(phase)) {
            return Action.WAIT_FOR_RESTART;
        }
        if ("candidate_boot".equals(phase)) {
            return Action.OPEN_ROTATION_GUIDANCE;
        }
        return Action.SHOW_RECOVERY_GUIDANCE;
    }

    static int activatingPollBudget() {
        return ACTIVATING_DELAYS_MILLIS.length;
    }

    /**
     * Indexed by the number of attempts already completed: 0 gives 2000 and 2 gives 8000, while 3
     * or a negative count throws.
     */
    static long activatingDelayMillis(final int completedAttempts) {
        if (completedAttempts < 0
                || completedAttempts >= ACTIVATING_DELAYS_MILLIS.length) {
            throw new IllegalArgumentException(
                    "TLS_ROTATION_POLL_ATTEMPT_INVALID");
        }
        return ACTIVATING_DELAYS_MILLIS[completedAttempts];
    }
}
