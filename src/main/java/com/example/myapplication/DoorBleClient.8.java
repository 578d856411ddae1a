package com.example.myapplication;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Drives one BLE door attempt, either standalone (finished once through completed) or as a
 * persistent session that keeps an authenticated link between unlocks. Results reach callbacks
 * only through mainHandler posts that recheck the attempt generation, so a result from a
 * superseded attempt is dropped.
 */
final class DoorBleClient {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Callback persistentManualCallback;
    private final DoorBleSessionGate sessionGate = new DoorBleSessionGate();
    private final DoorBleAttemptGate attemptGate = new DoorBleAttemptGate();
    private final DoorBleGattOperationGate gattOperationGate = new DoorBleGattOperationGate();
    private final DoorBleOperationTracker operationTracker = new DoorBleOperationTracker();
    private final DoorBleIntentCycleGate intentCycleGate = new DoorBleIntentCycleGate();
    private boolean persistentSession;
    private boolean linkAuthenticated;
    private boolean requestWriteInFlight;
    private boolean recoveringSubmittedOperation;
    private boolean finalReconcileProbePending;
    private boolean completed;
    private boolean gattConnected;
    private boolean persistentAttendanceReported;
    private boolean persistentUnlockReported;
    private boolean unlockTokenWritten;
    private int persistentRecoveryReconnectCount;
    private int consecutiveStableStatusReads;
    private int consecutiveReconcileStatusReadFailures;
    /**
     * Only values 2 and 9 mark a persistent manual unlock; see isPersistentManualUnlockInProgress.
     */
    private int expectedChallengeOperation = 0;
    private long persistentReconnectGeneration;
    private long pendingStatusReadSessionGeneration;
    private long pendingStatusReadGeneration;
    private long pendingStatusReadRequestGeneration;
    private long pendingChallengeReadGeneration;
    private long pendingChallengeReadGattGeneration;
    private long linkAuthenticatedAtElapsedRealtime;
    private long lastCurrentGattActivityElapsedRealtime;
    private long presentationGeneration;
    private long activeAttemptGeneration;
    private long activeGattGeneration;
    private BluetoothDevice activeDevice;
    private BluetoothGatt gatt;
    private Callback callback;
    private LegacyAdminWebCallback legacyAdminWebCallback;
    private PersistentCallback persistentCallback;
    private Runnable persistentReconnectRunnable;
    private StatusReadPurpose pendingStatusReadPurpose = StatusReadPurpose.NONE;
    private DoorBleRecoverySnapshot pendingRecoverySnapshot = DoorBleRecoverySnapshot.empty();
    private Progress reconnectProgress = Progress.CONNECTING;

    /**
     * Immutable timing and transport figures passed to onSuccess and onUnlockSuccess.
     */
    static final class UnlockDiagnostic {
        final long writeToSuccessMillis;
        final int negotiatedMtu;
        final int frameCount;
        final UnlockSuccessSource successSource;

        UnlockDiagnostic(long writeToSuccessMillis, int negotiatedMtu, int frameCount,
                         UnlockSuccessSource successSource) {
            this.writeToSuccessMillis = writeToSuccessMillis;
            this.negotiatedMtu = negotiatedMtu;
            this.frameCount = frameCount;
            this.successSource = successSource;
        }
    }

    enum StatusReadPurpose {
        NONE,
        INITIAL,
        POST_WRITE,
        RECONCILE
    }

    enum Progress {
        SEARCHING,
        CONNECTING,
        WAITING_FOR_INTENT,
        WAITING_FOR_DEPARTURE,
        SYNCHRONIZING,
        RECOVERING_WRITE,
        READING_CHALLENGE,
        AUTHENTICATING,
        WRITING
    }

    interface PersistentCallback {
        void onLinkReady(DoorBleProgressEvent event);
        default void onAttendanceResult(
                boolean succeeded,
                String rawStatus,
                DoorBleProgressEvent event
        ) {}
        void onProgress(DoorBleProgressEvent event);
        void onUnlockSuccess(
                DoorBleProgressEvent event,
                UnlockDiagnostic diagnostic
        );
        void onUnlockUnconfirmed(DoorBleProgressEvent event);
        void onUnlockFailure(
                Failure failure,
                String doorRawStatus,
                DoorBleProgressEvent event
        );
        void onLinkLost(
                Failure failure,
                DoorBleProgressEvent event
        );
    }

    interface LegacyAdminWebCallback {
        void onProgress(Progress progress);
        void onResult(DoorAdminWebStatus status);
        void onFailure(Failure failure);
    }

    enum Failure {
        BLUETOOTH_UNAVAILABLE,
        BLUETOOTH_OFF,
        PERMISSION_DENIED,
        DEVICE_NOT_FOUND,
        CONNECTION_FAILED,
        PROTOCOL_ERROR,
        LOCAL_CREDENTIAL_ERROR,
        AUTHENTICATION_FAILED,
        REJECTED,
        COOLDOWN,
        SENSOR_BLOCKED,
        INTENT_EXPIRED,
        ALREADY_UNLOCKED_FOR_CYCLE,
        OUTPUT_ERROR,
        TIMEOUT
    }

    interface Callback {
        void onProgress(Progress progress, DoorBleOperationContext operationContext);
        void onSuccess(
                DoorBleOperationContext operationContext,
                UnlockDiagnostic diagnostic
        );
        void onUnconfirmed(DoorBleOperationContext operationContext);
        void onFailure(Failure failure, DoorBleOperationContext operationContext);
    }

    /**
     * Runs once per authenticated link; linkAuthenticated guards it and the rebuild path clears
     * it.
     */
    private void completePersistentLinkAuthentication() {
        if (linkAuthenticated) {
            return;
        }

        // The terminal context is captured before resetPersistentOperation, and the link-ready
        // event below carries it.
        DoorBleOperationContext terminalContext =
                operationTracker.complete(DoorBleOperationContext.Stage.SUCCESS);
        linkAuthenticated = true;
        resetPersistentOperation();
        intentCycleGate.onLinkAuthenticated();
        linkAuthenticatedAtElapsedRealtime = SystemClock.elapsedRealtime();
        // The activity clock starts at the authentication time, so idle measurements begin from
        // this link and not an earlier one.
        lastCurrentGattActivityElapsedRealtime =
                linkAuthenticatedAtElapsedRealtime;
        finalReconcileProbePending = false;
        consecutiveStableStatusReads = 0;
        consecutiveReconcileStatusReadFailures = 0;
        scheduleStableLinkResetCheck();
        requestBalancedConnectionPriority(gatt);
        setGattStage("link_authenticated");

        // Callback and generation are captured now; the posted task drops the event if a newer
        // attempt started or the callback was replaced before it ran.
        PersistentCallback activeCallback = persistentCallback;
        long expectedAttemptGeneration = activeAttemptGeneration;
        DoorBleProgressEvent event = progressEvent(Progress.WAITING_FOR_INTENT, terminalContext);
        if (activeCallback != null) {
            mainHandler.post(() -> {
                if (isCurrentAttempt(expectedAttemptGeneration)
                        && persistentCallback == activeCallback) {
                    activeCallback.onLinkReady(event);
                }
            });
        }

        dispatchProgress(Progress.WAITING_FOR_INTENT);
        // The first status poll runs 250 ms after the link becomes ready.
        schedulePersistentStatusPoll(250L);
    }

    private void reportPersistentUnlockSuccess(UnlockDiagnostic diagnostic) {
        // Reports at most once while persistentUnlockReported stays set.
        if (persistentUnlockReported) {
            return;
        }
        persistentUnlockReported = true;
        restoreBalancedAfterIntentTrackingPrewarm(gatt, "unlock_success");
        // A successful Write Request response is authoritative even if an
        // earlier terminal status read had started unconfirmed reconciliation.
        recoveringSubmittedOperation = false;
        pendingRecoverySnapshot = DoorBleRecoverySnapshot.empty();
        advancePresentationGeneration();
        requestWriteInFlight = false;
        unlockTokenWritten = true;
        clearOperationTimeout();
        DoorBleOperationContext terminalContext =
                operationTracker.complete(DoorBleOperationContext.Stage.SUCCESS);
        PersistentCallback activeCallback = persistentCallback;
        long expectedAttemptGeneration = activeAttemptGeneration;
        DoorBleProgressEvent event = progressEvent(null, terminalContext);
        if (activeCallback != null) {
            mainHandler.post(() -> {
                if (isCurrentAttempt(expectedAttemptGeneration)
                        && persistentCallback == activeCallback) {
                    activeCallback.onUnlockSuccess(event, diagnostic);
                }
            });
        }

        // The reset follows the capture of the terminal context and event, so both still describe
        // the finished write.
        resetPersistentOperation();
        requestBalancedConnectionPriority(gatt);
        dispatchProgress(Progress.WAITING_FOR_DEPARTURE);
    }

    private void reportPersistentAttendanceResult(boolean succeeded, String rawStatus) {
        // With no callback nothing is recorded, so a later call with a callback set can still
        // report.
        if (persistentAttendanceReported || persistentCallback == null) {
            return;
        }

        persistentAttendanceReported = true;
        PersistentCallback activeCallback = persistentCallback;
        long expectedAttemptGeneration = activeAttemptGeneration;
        DoorBleProgressEvent event = progressEvent(null, operationTracker.snapshot());
        // Unlike the other persistent reports, the posted check also requires the session to still
        // be persistent.
        mainHandler.post(() -> {
            if (isCurrentAttempt(expectedAttemptGeneration)
                    && persistentSession
                    && persistentCallback == activeCallback) {
                activeCallback.onAttendanceResult(succeeded, rawStatus, event);
            }
        });
    }

    private void reportPersistentManualUnlockSuccess(UnlockDiagnostic diagnostic) {
        Callback activeCallback = persistentManualCallback;
        if (activeCallback == null) {
            return;
        }

        DoorBleOperationContext terminalContext =
                operationTracker.complete(DoorBleOperationContext.Stage.SUCCESS);
        long expectedAttemptGeneration = activeAttemptGeneration;
        // Cleared before posting, so a second success or failure for the same manual unlock
        // returns at the null check.
        persistentManualCallback = null;
        restoreBalancedAfterIntentTrackingPrewarm(gatt, "manual_success");
        resetPersistentOperation();
        requestBalancedConnectionPriority(gatt);
        mainHandler.post(() -> {
            // Manual callbacks are matched by attempt and session only, not by callback identity.
            if (isCurrentAttempt(expectedAttemptGeneration) && persistentSession) {
                activeCallback.onSuccess(terminalContext, diagnostic);
            }
        });
        dispatchProgress(Progress.WAITING_FOR_INTENT);
    }

    private void completePersistentManualUnlockFailure(Failure failure) {
        Callback activeCallback = persistentManualCallback;
        if (activeCallback == null) {
            return;
        }

        DoorBleOperationContext terminalContext =
                operationTracker.complete(DoorBleOperationContext.Stage.FAILURE);
        long expectedAttemptGeneration = activeAttemptGeneration;
        persistentManualCallback = null;
        restoreBalancedAfterIntentTrackingPrewarm(gatt, "manual_failure");
        resetPersistentOperation();
        requestBalancedConnectionPriority(gatt);
        mainHandler.post(() -> {
            if (isCurrentAttempt(expectedAttemptGeneration) && persistentSession) {
                activeCallback.onFailure(failure, terminalContext);
            }
        });
        dispatchProgress(Progress.WAITING_FOR_INTENT);
        // Unlike a manual success, a manual failure restarts the status poll.
        schedulePersistentStatusPoll();
    }

    private void reportPersistentOperationFailure(Failure failure, String rawStatus) {
        // Outside a persistent session, or before the link is authenticated, an operation failure
        // ends the whole attempt.
        if (!persistentSession || !linkAuthenticated) {
            fail(failure);
            return;
        }

        DoorBleOperationContext terminalContext =
                operationTracker.complete(DoorBleOperationContext.Stage.FAILURE);
        restoreBalancedAfterIntentTrackingPrewarm(
                gatt,
                "operation_failure"
        );
        // Terminal reporting removes the quarantine synchronously.
        recoveringSubmittedOperation = false;
        pendingRecoverySnapshot = DoorBleRecoverySnapshot.empty();
        advancePresentationGeneration();
        // Only an attempt that never submitted a frame abandons its intent cycle; once a frame was
        // sent the cycle is left as is.
        if (!terminalContext.anyFrameSubmitted) {
            intentCycleGate.abandonUnsubmittedAttempt();
        }
        long expectedAttemptGeneration = activeAttemptGeneration;
        PersistentCallback activeCallback = persistentCallback;
        DoorBleProgressEvent event = progressEvent(null, terminalContext);
        resetPersistentOperation();
        if (activeCallback != null) {
            mainHandler.post(() -> {
                if (isCurrentAttempt(expectedAttemptGeneration)
                        && persistentCallback == activeCallback) {
                    activeCallback.onUnlockFailure(failure, rawStatus, event);
                }
            });
        }
        requestBalancedConnectionPriority(gatt);
        dispatchProgress(Progress.WAITING_FOR_INTENT);
        schedulePersistentStatusPoll();
    }

    private void reportPersistentOperationUnconfirmed() {
        if (!persistentSession) {
            return;
        }

        DoorBleOperationContext terminalContext =
                operationTracker.complete(DoorBleOperationContext.Stage.UNCONFIRMED);
        long expectedAttemptGeneration = activeAttemptGeneration;
        PersistentCallback activeCallback = persistentCallback;

        // A submitted Write Request has an unknown BLE-layer result. Keep the
        // operation owner quarantined until the current link proves the actual
        // lock state or tears the link down.
        recoveringSubmittedOperation = true;
        advancePresentationGeneration();
        // A cycleId of -1 falls back to the cycle the gate holds in quarantine.
        long recoveryCycleId = terminalContext.cycleId != -1L
                ? terminalContext.cycleId
                : intentCycleGate.quarantinedCycleId();
        // The snapshot records the presentation generation advanced just above.
        pendingRecoverySnapshot = new DoorBleRecoverySnapshot(
                true,
                recoveryCycleId,
                intentCycleGate.quarantinedContextId(),
                presentationGeneration
        );
        reconnectProgress = Progress.SYNCHRONIZING;
        recordDiagnostic(
                "cycle_quarantine_preserved",
                "operation_unconfirmed",
                0,
                0,
                "cycleId=" + terminalContext.cycleId
                        + ",contextId=" + intentCycleGate.quarantinedContextId()
        );
        DoorBleProgressEvent event = progressEvent(Progress.SYNCHRONIZING, terminalContext);
        resetPersistentOperation();
        if (activeCallback != null) {
            mainHandler.post(() -> {
                if (isCurrentAttempt(expectedAttemptGeneration)
                        && persistentCallback == activeCallback) {
                    activeCallback.onUnlockUnconfirmed(event);
                }
            });
        }
        // The rebuild also counts toward the reconnect backoff.
        rebuildPersistentLinkAfterOperationTimeout();
    }

    private void completePersistentManualUnlockUnconfirmed() {
        Callback activeCallback = persistentManualCallback;
        if (activeCallback == null) {
            return;
        }

        DoorBleOperationContext terminalContext =
                operationTracker.complete(DoorBleOperationContext.Stage.UNCONFIRMED);
        long expectedAttemptGeneration = activeAttemptGeneration;
        persistentManualCallback = null;
        resetPersistentOperation();
        mainHandler.post(() -> {
            if (isCurrentAttempt(expectedAttemptGeneration) && persistentSession) {
                activeCallback.onUnconfirmed(terminalContext);
            }
        });
        rebuildPersistentLinkAfterOperationTimeout();
    }

    private void reportPersistentLinkUnconfirmed() {
        DoorBleOperationContext terminalContext =
                operationTracker.complete(DoorBleOperationContext.Stage.UNCONFIRMED);
        PersistentCallback activeCallback = persistentCallback;
        long expectedAttemptGeneration = activeAttemptGeneration;
        reconnectProgress = Progress.SYNCHRONIZING;
        DoorBleProgressEvent event = progressEvent(Progress.SYNCHRONIZING, terminalContext);
        resetPersistentOperation();
        if (activeCallback != null) {
            mainHandler.post(() -> {
                if (isCurrentAttempt(expectedAttemptGeneration)
                        && persistentCallback == activeCallback) {
                    activeCallback.onLinkLost(Failure.CONNECTION_FAILED, event);
                }
            });
        }
        rebuildPersistentLinkAfterOperationTimeout();
    }

    private void completeStandaloneUnconfirmed() {
        if (completed) {
            return;
        }

        DoorBleOperationContext terminalContext =
                operationTracker.complete(DoorBleOperationContext.Stage.UNCONFIRMED);
        long completedAttemptGeneration = activeAttemptGeneration;
        completed = true;
        // Pending handler work is removed before the result posts below, so those posts survive
        // while anything queued earlier for this attempt never runs.
        mainHandler.removeCallbacksAndMessages(null);
        stopScan();
        Callback activeCallback = callback;
        LegacyAdminWebCallback activeLegacyAdminWebCallback = legacyAdminWebCallback;
        // Callbacks are detached before closeGatt, so any completion path reached afterwards finds
        // none to call.
        callback = null;
        legacyAdminWebCallback = null;
        activeDevice = null;
        closeGatt();

        if (activeCallback != null) {
            mainHandler.post(() -> {
                // Standalone results are checked against the attempt gate only.
                if (attemptGate.isCurrent(completedAttemptGeneration)) {
                    activeCallback.onUnconfirmed(terminalContext);
                }
            });
        }
        if (activeLegacyAdminWebCallback != null) {
            mainHandler.post(() -> {
                if (attemptGate.isCurrent(completedAttemptGeneration)) {
                    activeLegacyAdminWebCallback.onFailure(Failure.CONNECTION_FAILED);
                }
            });
        }
    }

    private void handleSubmittedOperationUnconfirmed() {
        DoorBleOperationContext operationContext = operationTracker.snapshot();
        // Only an operation with a submitted frame and no terminal result yet is unconfirmed;
        // otherwise nothing is reported.
        if (!operationContext.anyFrameSubmitted || operationContext.terminalDelivered) {
            return;
        }
        if (!persistentSession) {
            BluetoothGatt activeGatt = gatt;
            if (activeGatt != null) {
                // The standalone GATT is poisoned before completion closes it.
                poisonGatt(activeGatt);
            }
            completeStandaloneUnconfirmed();
        } else if (isPersistentManualUnlockInProgress()) {
            completePersistentManualUnlockUnconfirmed();
        } else if (operationContext.operation == 1) {
            reportPersistentOperationUnconfirmed();
        } else {
            reportPersistentLinkUnconfirmed();
        }
    }

    private void handleGattDisconnect(
            int status,
            DoorBleOperationContext operationContext
    ) {
        DoorBleTransactionPolicy.DisconnectAction action =
                DoorBleTransactionPolicy.disconnectAction(operationContext);
        // The transaction policy decides first; a context that already delivered its terminal
        // result is ignored.
        if (action == DoorBleTransactionPolicy.DisconnectAction.IGNORE_TERMINAL) {
            return;
        }
        if (action == DoorBleTransactionPolicy.DisconnectAction.REPORT_UNCONFIRMED) {
            handleSubmittedOperationUnconfirmed();
            return;
        }
        // A submitted frame makes the outcome unconfirmed. With nothing submitted, the
        // authenticated persistent link is rebuilt without reporting to the caller.
        if (persistentSession && linkAuthenticated) {
            if (operationContext.anyFrameSubmitted) {
                reportPersistentLinkUnconfirmed();
            } else {
                resetPersistentOperation();
                // Tag the rebuild as remote-initiated so diagnostics tell
                // door-side link teardown apart from local timeouts.
                rebuildPersistentLinkAfterOperationTimeout(
                        "remote_disconnect_callback"
                );
            }
        } else {
            // Before authentication, or outside a persistent session, a disconnect is treated as a
            // pre-write connection failure and retried with the GATT status.
            retryPreWriteFailure(status, Failure.CONNECTION_FAILED);
        }
    }

    private void rebuildPersistentLinkAfterOperationTimeout() {
        rebuildPersistentLinkAfterOperationTimeout(
                "local_operation_timeout"
        );
    }

    private void rebuildPersistentLinkAfterOperationTimeout(String initiator) {
        // No rebuild once the attempt is completed, the session is standalone, or the device is
        // gone.
        if (!persistentSession || activeDevice == null || completed) {
            return;
        }
        // Any reconnect or stable-link reset already scheduled is cancelled, so only the reconnect
        // scheduled here runs.
        cancelPersistentReconnect();
        cancelStableLinkReset();
        setGattStage("rebuilding_persistent_link_after_timeout");
        recordDiagnostic(
                "persistent_link_rebuild",
                "persistent_link_rebuild",
                0,
                0,
                "initiator=" + initiator
        );
        BluetoothGatt failedGatt = gatt;
        // gatt is cleared before retireGatt, so the failed connection is no longer the active one
        // while it is torn down.
        gatt = null;
        gattConnected = false;
        activeGattGeneration = 0L;
        sessionGate.clear(failedGatt);
        retireGatt(failedGatt, initiator);
        linkAuthenticated = false;
        // Pending read and challenge state from the failed connection is cleared; the new
        // connection starts with none.
        pendingStatusReadPurpose = StatusReadPurpose.NONE;
        pendingStatusReadSessionGeneration = 0L;
        pendingStatusReadGeneration = 0L;
        pendingStatusReadRequestGeneration = 0L;
        pendingChallengeReadGeneration = 0L;
        pendingChallengeReadGattGeneration = 0L;
        gattOperationGate.reset();
        cancelStatusReadWatchdog();
        cancelWriteEnqueueRetry();
        clearPendingWriteCallback();
        consecutiveReconcileStatusReadFailures = 0;
        consecutiveStableStatusReads = 0;
        lastCurrentGattActivityElapsedRealtime = 0L;
        finalReconcileProbePending = false;
        linkAuthenticatedAtElapsedRealtime = 0L;
        // Each rebuild counts as another recovery attempt; the reconnect
        // delay grows with the count.
        int recoveryAttempt = ++persistentRecoveryReconnectCount;
        long delayMillis = DoorBleReconnectPolicy.persistentRecoveryDelayMillis(
                recoveryAttempt
        );
        long expectedAttemptGeneration = activeAttemptGeneration;
        // Bumping the reconnect generation invalidates any runnable scheduled by an earlier
        // rebuild; that runnable's generation check then fails.
        long expectedReconnectGeneration = ++persistentReconnectGeneration;
        reconnectProgress = Progress.SYNCHRONIZING;
        dispatchProgress(Progress.SYNCHRONIZING);
        recordDiagnostic(
                "persistent_reconnect_backoff",
                "persistent_reconnect_scheduled",
                0,
                0,
                "attempt=" + recoveryAttempt
                        + ",delayMs=" + delayMillis
                        + ",generation=" + expectedReconnectGeneration
        );
        persistentReconnectRunnable = () -> {
            // The field is cleared on entry, whether or not the reconnect goes ahead.
            persistentReconnectRunnable = null;
            if (!isCurrentAttempt(expectedAttemptGeneration)
                    || persistentReconnectGeneration
                    != expectedReconnectGeneration
                    || !persistentSession
                    || activeDevice == null) {
                return;
            }
            recordDiagnostic(
                    "persistent_reconnect_started",
                    "persistent_reconnect",
                    0,
                    0,
                    "attempt=" + recoveryAttempt
                            + ",generation=" + expectedReconnectGeneration
            );
            connectGatt();
        };
        mainHandler.postDelayed(
                persistentReconnectRunnable,
                delayMillis
        );
    }

    private boolean isPersistentManualUnlockInProgress() {
        // Only challenge operations 2 and 9 count; with any other value, a set manual callback is
        // not treated as in progress.
        return persistentSession
                && persistentManualCallback != null
                && (expectedChallengeOperation == 2
                || expectedChallengeOperation
                == 9);
    }

    /**
     * A manual unlock fails back to waiting for intent on the same link; anything else ends
     * through fail().
     */
    private void failActiveOperation(Failure failure) {
        if (isPersistentManualUnlockInProgress()) {
            completePersistentManualUnlockFailure(failure);
        } else {
            fail(failure);
        }
    }

}
