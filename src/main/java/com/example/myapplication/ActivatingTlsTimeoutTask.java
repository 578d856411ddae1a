/*
 * Packages the arguments of an activating-TLS timeout prompt into a Runnable, so the activity's
 * handler can run later with exactly those values.
 */
package com.example.myapplication;

// Deferred continuation of the activating-TLS timeout handling on the screen.
public final class ActivatingTlsTimeoutTask implements Runnable {
public final DoorUserManagementActivity activity;
public final long timeoutMillis; public final DoorUserManagementClient client;
public final DoorUserManagementActivity.ThrowingAction action;
public final String message;
public final boolean cancelable;
public final boolean retryable;
public final boolean rollbackAllowed;
public final String detail;
public final DoorUserManagementActivity.TlsRoleMutationRecovery recovery;
/**
 * Stores the references as given, and every field is final, so the handler later receives the
 * arguments as they were bound here.
 */
public ActivatingTlsTimeoutTask(DoorUserManagementActivity activity, long timeoutMillis,
        DoorUserManagementClient client,
        DoorUserManagementActivity.ThrowingAction action, String message,
        boolean cancelable, boolean retryable, boolean rollbackAllowed, String detail,
        DoorUserManagementActivity.TlsRoleMutationRecovery recovery) {
    this.activity=activity; this.timeoutMillis=timeoutMillis; this.client=client;
    this.action=action;
    this.message=message; this.cancelable=cancelable; this.retryable=retryable;
    this.rollbackAllowed=rollbackAllowed; this.detail=detail; this.recovery=recovery;
}
/**
 * Passes all nine captured values to the activity handler in constructor order; the task has no
 * logic or scheduling of its own and runs on whatever thread calls run.
 */
@Override public final void run() {
    activity._lambda$showActivatingTlsTimeout$65$com_example_myapplication_DoorUserManagementActivity(timeoutMillis, client, action, message, cancelable, retryable, rollbackAllowed, detail, recovery);
}
}
