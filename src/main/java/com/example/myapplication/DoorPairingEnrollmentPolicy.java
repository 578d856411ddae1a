package com.example.myapplication;

import androidx.annotation.Nullable;

/** Pure client policy for the direct local pairing state machine. */
final class DoorPairingEnrollmentPolicy {
    /**
     * The declaration order matches the order advance runs the stages.
     */
    enum Stage {
        HEALTH,
        EXCHANGE,
        CLAIM,
        COMPLETE,
        RESULT
    }

    private DoorPairingEnrollmentPolicy() {
    }

    /**
     * Only these three codes mark a Failure as retryable.
     */
    static boolean isRecoverableTransport(@Nullable String code) {
        return "LOCAL_WIFI_REQUIRED".equals(code)
                || "DOOR_LAN_UNREACHABLE".equals(code)
                || "LOCAL_HTTPS_FAILED".equals(code);
    }

    /**
     * A claim rejected as not available may still have been accepted by the door, so the
     * completion endpoint is probed with the same pairing.
     */
    static boolean shouldProbeCompletionAfterClaim(@Nullable String code) {
        return "PAIRING_NOT_AVAILABLE".equals(code);
    }

    /**
     * A completion probe that finds the pairing not pending approval falls back to the claim.
     */
    static boolean shouldRetryClaimAfterCompletionProbe(@Nullable String code) {
        return "PAIRING_NOT_PENDING_APPROVAL".equals(code);
    }

    /**
     * Recoverable transport failures are never terminal; otherwise only a claim failure that
     * still permits the completion probe is not terminal.
     */
    static boolean isTerminal(Stage stage, @Nullable String code) {
        if (isRecoverableTransport(code)) {
            return false;
        }
        // For example, CLAIM with PAIRING_NOT_AVAILABLE is not terminal, but EXCHANGE with the
        // same code is. LOCAL_HTTPS_FAILED is never terminal at any stage.
        return stage != Stage.CLAIM || !shouldProbeCompletionAfterClaim(code);
    }
}
