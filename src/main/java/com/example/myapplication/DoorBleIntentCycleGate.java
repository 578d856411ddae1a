package com.example.myapplication;

/**
 * Coordinates at most one non-mutating intent reconciliation probe and keeps
 * the previous cycle quarantined until that cycle is explicitly resolved.
 */
final class DoorBleIntentCycleGate {
    enum ContextDecision {
        ALLOW,
        ALLOW_NEW_CONTEXT,
        BLOCK_QUARANTINED_CONTEXT
    }

    /**
     * -1 marks an absent id. A quarantine exists while either id is set.
     */
    private long quarantinedCycleId = -1L;
    private long quarantinedContextId = -1L;
    private boolean intentProbeInFlight;
    private boolean quarantineCheckedForLink;
    private boolean terminalConfirmed;
    private long nextQuarantineProbeAtMillis;

    /**
     * Allows at most one probe in flight. After a quarantined context has been seen on this link,
     * further probes wait until 10 s after that check; a block at now=5000 defers until 15000.
     */
    boolean tryBeginIntentProbe(long now) {
        if (intentProbeInFlight) {
            return false;
        }
        if (hasQuarantinedCycle() && quarantineCheckedForLink && now < nextQuarantineProbeAtMillis) {
            return false;
        }
        intentProbeInFlight = true;
        return true;
    }

    ContextDecision observeContext(long cycleId, long contextId, long now) {
        // Any observed context ends the in-flight probe, whatever the decision.
        intentProbeInFlight = false;
        if (!hasQuarantinedCycle()) {
            return ContextDecision.ALLOW;
        }
        // Seeing the quarantined context again re-arms the 10 s deferral.
        if (matchesQuarantinedContext(cycleId, contextId)) {
            quarantineCheckedForLink = true;
            nextQuarantineProbeAtMillis = now + 10_000L;
            return ContextDecision.BLOCK_QUARANTINED_CONTEXT;
        }
        return ContextDecision.ALLOW_NEW_CONTEXT;
    }

    /**
     * Clears the quarantine when a known context different from the
     * quarantined one is committed.
     */
    boolean commitNewContext(long cycleId, long contextId) {
        // A context with both ids -1, or one matching the quarantine, never clears it.
        if (!hasQuarantinedCycle()
                || isMissingContext(cycleId, contextId)
                || matchesQuarantinedContext(cycleId, contextId)) {
            return false;
        }
        clearQuarantine();
        return true;
    }

    /**
     * Starts already checked, so the next probe waits 10 s. This differs from restoreQuarantine,
     * which allows an immediate probe.
     */
    void quarantine(long cycleId, long contextId, long now) {
        quarantinedCycleId = cycleId;
        quarantinedContextId = contextId;
        intentProbeInFlight = false;
        quarantineCheckedForLink = true;
        terminalConfirmed = false;
        nextQuarantineProbeAtMillis = now + 10_000L;
    }

    /**
     * Restores a quarantine without allowing the restored marker to suppress
     * the first reconciliation probe.
     */
    void restoreQuarantine(long cycleId, long contextId) {
        quarantinedCycleId = cycleId;
        quarantinedContextId = contextId;
        intentProbeInFlight = false;
        quarantineCheckedForLink = false;
        terminalConfirmed = false;
        // The first probe after a restore is not delayed.
        nextQuarantineProbeAtMillis = 0L;
    }

    /**
     * Releases the in-flight reconciliation probe. The quarantined cycle
     * remains intact.
     */
    void abandonUnsubmittedAttempt() {
        intentProbeInFlight = false;
    }

    /** Allows the first probe after reconnect before deferring identical retries. */
    void onLinkAuthenticated() {
        // Keeps the quarantined ids and only resets the throttle, so the first probe on a new link
        // runs at once.
        intentProbeInFlight = false;
        quarantineCheckedForLink = false;
        nextQuarantineProbeAtMillis = 0L;
    }

    /**
     * Call after a new reconciliation status read reports INTENT_WAITING.
     * Clears any local quarantine.
     *
     * @return true when a quarantine was actually released.
     */
    boolean releaseAfterSuccessfulReconcileIntentWaiting() {
        // Clears unconditionally. The return value only reports whether anything was held.
        final boolean released = hasQuarantinedCycle();
        clearQuarantine();
        return released;
    }

    /** Deprecated name for {@link #releaseAfterSuccessfulReconcileIntentWaiting()}. */
    @Deprecated
    boolean releaseOnIntentWaiting() {
        return releaseAfterSuccessfulReconcileIntentWaiting();
    }

    /** True while a quarantined cycle exists whose terminal has not been confirmed yet. */
    boolean canConfirmQuarantinedCycle() {
        return hasQuarantinedCycle() && !terminalConfirmed;
    }

    /** Marks the quarantined cycle's terminal as confirmed once, without releasing quarantine. */
    boolean markTerminalConfirmed() {
        if (!canConfirmQuarantinedCycle()) {
            return false;
        }
        terminalConfirmed = true;
        return true;
    }

    boolean hasQuarantinedCycle() {
        // Either id alone counts, matching how matchesQuarantinedContext falls back.
        return quarantinedCycleId != -1L || quarantinedContextId != -1L;
    }

    long quarantinedCycleId() {
        return quarantinedCycleId;
    }

    long quarantinedContextId() {
        return quarantinedContextId;
    }

    void reset() {
        clearQuarantine();
    }

    private boolean matchesQuarantinedContext(long cycleId, long contextId) {
        // When both context ids are known they decide alone. With quarantined context 7 and
        // observed context 8 there is no match even if the cycle ids are equal. Otherwise the
        // cycle id is compared.
        if (quarantinedContextId != -1L && contextId != -1L) {
            return quarantinedContextId == contextId;
        }
        return quarantinedCycleId != -1L && quarantinedCycleId == cycleId;
    }

    private boolean isMissingContext(long cycleId, long contextId) {
        return cycleId == -1L && contextId == -1L;
    }

    private void clearQuarantine() {
        quarantinedCycleId = -1L;
        quarantinedContextId = -1L;
        intentProbeInFlight = false;
        quarantineCheckedForLink = false;
        terminalConfirmed = false;
        nextQuarantineProbeAtMillis = 0L;
    }
}
