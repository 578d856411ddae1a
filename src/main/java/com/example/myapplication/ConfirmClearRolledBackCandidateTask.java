/*
 * Binds a timeout, a polling interval and the TLS role mutation context into a Runnable that later
 * calls the activity's confirmClearRolledBackCandidate with exactly those values.
 */
package com.example.myapplication;

public final class ConfirmClearRolledBackCandidateTask implements Runnable {
public final DoorUserManagementActivity activity;
public final long timeoutMillis;
/**
 * Kept separate from timeoutMillis; both are long, so swapping the two constructor arguments at a
 * call site would still compile.
 */
public final long pollIntervalMillis;
public final DoorUserManagementClient client;
public final DoorUserManagementActivity.ThrowingAction action;
public final String message;
public final boolean cancelable;
public final boolean retryable;
public final boolean rollbackAllowed;
public final String detail;
public final DoorUserManagementActivity.TlsRoleMutationRecovery recovery;
public ConfirmClearRolledBackCandidateTask(DoorUserManagementActivity activity,
        long timeoutMillis, long pollIntervalMillis,
        DoorUserManagementClient client,
        DoorUserManagementActivity.ThrowingAction action,
        String message, boolean cancelable, boolean retryable, boolean rollbackAllowed,
        String detail, DoorUserManagementActivity.TlsRoleMutationRecovery recovery) {
    this.activity=activity; this.timeoutMillis=timeoutMillis;
    this.pollIntervalMillis=pollIntervalMillis; this.client=client; this.action=action;
    this.message=message; this.cancelable=cancelable; this.retryable=retryable;
    this.rollbackAllowed=rollbackAllowed; this.detail=detail; this.recovery=recovery;
}
@Override public final void run() {
    // Forwards all ten captured values in constructor order; any unchecked exception from the
    // activity method propagates to whoever runs the task.
    activity.confirmClearRolledBackCandidate(timeoutMillis, pollIntervalMillis, client, action, message, cancelable, retryable, rollbackAllowed, detail, recovery);
}
}
