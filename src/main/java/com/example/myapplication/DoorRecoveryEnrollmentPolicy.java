/*
 * Tracks one recovery enrollment through a fixed order: staged, signature verified, approved, then
 * promoted, with FAILED reachable from any phase except PROMOTED. Each mark method throws unless
 * the current phase is exactly its predecessor. All methods lock the instance, so each check and
 * its transition happen as one step.
 */
package com.example.myapplication;

/** Synchronized recovery enrollment lifecycle; phases only advance, and a promoted enrollment cannot fail. */
final class DoorRecoveryEnrollmentPolicy {
    /**
     * FAILED and PROMOTED are terminal: no mark method accepts either as its starting phase.
     */
    enum Phase { STAGED, SIGNATURE_VERIFIED, APPROVED, PROMOTED, FAILED }

    private Phase phase = Phase.STAGED;

    synchronized Phase phase() { return phase; }

    synchronized void markSignatureVerified() {
        if (phase != Phase.STAGED) throw new IllegalStateException("RECOVERY_SIGNATURE_STATE_INVALID");
        phase = Phase.SIGNATURE_VERIFIED;
    }

    synchronized void markApproved() {
        if (phase != Phase.SIGNATURE_VERIFIED) throw new IllegalStateException("RECOVERY_APPROVAL_STATE_INVALID");
        phase = Phase.APPROVED;
    }

    /**
     * A true result can be out of date once the lock is released; markPromoted re-checks the phase
     * itself.
     */
    synchronized boolean canPromote() { return phase == Phase.APPROVED; }

    synchronized void markPromoted() {
        if (phase != Phase.APPROVED) throw new IllegalStateException("RECOVERY_PROMOTION_STATE_INVALID");
        phase = Phase.PROMOTED;
    }

    /**
     * Calling this in PROMOTED is a silent no-op rather than an exception, and calling it again in
     * FAILED changes nothing.
     */
    synchronized void fail() {
        if (phase != Phase.PROMOTED) phase = Phase.FAILED;
    }
}
