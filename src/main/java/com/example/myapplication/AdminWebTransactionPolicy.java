package com.example.myapplication;

import java.util.Locale;

/**
 * Time budgets and write-safety rules for one admin-web transaction: status reads, enabling or
 * disabling the local admin-web window, the reconciling STATUS read, and the browser preflight.
 */
final class AdminWebTransactionPolicy {
    enum Trigger {
        PASSIVE_STATUS,
        EXPLICIT_STATUS,
        ENABLE,
        DISABLE,
        RECONCILE,
        BROWSER_PREFLIGHT
    }

    private AdminWebTransactionPolicy() {
    }

    /**
     * Each budget leaves room for one authenticated endpoint recovery (at most 24 s) plus the
     * requests around it. The periodic refresh and the reconciling read get less than the actions
     * a user is waiting for.
     */
    static long timeoutMs(Trigger trigger) {
        switch (trigger) {
            case PASSIVE_STATUS:
            case RECONCILE:
                return 30_000L;
            default:
                return 40_000L;
        }
    }

    static Trigger statusTrigger(boolean userInitiated) {
        return userInitiated ? Trigger.EXPLICIT_STATUS : Trigger.PASSIVE_STATUS;
    }

    /**
     * Lower-case trigger name, e.g. "passive_status" or "enable". The diagnostic log records
     * "browser_preflight", which it does not list, as "none".
     */
    static String diagnosticTrigger(Trigger trigger) {
        return trigger.name().toLowerCase(Locale.ROOT);
    }

    static boolean isMutation(Trigger trigger) {
        return trigger == Trigger.ENABLE || trigger == Trigger.DISABLE;
    }

    /**
     * A mutation whose authorize request may have reached the door is reconciled with a STATUS
     * read, unless the door itself answered with a rejection.
     */
    static boolean shouldReconcileAfterFailure(
            Trigger trigger,
            boolean writeStarted,
            boolean trustedBusinessFailure
    ) {
        return isMutation(trigger) && writeStarted && !trustedBusinessFailure;
    }

    /**
     * Recovery ends in a retry at the recovered endpoint, so a mutation may take it only before
     * its write started; a retried write could act twice.
     */
    static boolean allowsEndpointRecovery(Trigger trigger, boolean writeStarted) {
        return !isMutation(trigger) || !writeStarted;
    }
}
