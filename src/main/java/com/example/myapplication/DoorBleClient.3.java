package com.example.myapplication;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import java.util.Collections;
import java.util.List;

/**
 * Stateful BLE client for door unlock, check-in and legacy admin web recovery sessions.
 */
final class DoorBleClient {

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

    interface LegacyAdminWebCallback {
        void onResult(DoorAdminWebStatus status);

        void onFailure(Failure failure);

        void onProgress(Progress progress);
    }

    interface Callback {
        void onProgress(Progress progress, DoorBleOperationContext context);

        void onSuccess(DoorBleOperationContext context, UnlockDiagnostic diagnostic);

        void onUnconfirmed(DoorBleOperationContext context);

        void onFailure(Failure failure, DoorBleOperationContext context);
    }

    interface PersistentCallback {
        void onLinkReady(DoorBleProgressEvent event);

        void onProgress(DoorBleProgressEvent event);

        default void onAttendanceResult(boolean success, String message, DoorBleProgressEvent event) {}

        void onUnlockSuccess(DoorBleProgressEvent event, UnlockDiagnostic diagnostic);

        void onUnlockUnconfirmed(DoorBleProgressEvent event);

        void onUnlockFailure(Failure failure, String message, DoorBleProgressEvent event);

        void onLinkLost(Failure failure, DoorBleProgressEvent event);
    }

    private final Context context;
    private final DoorBleWriteGate writeGate = new DoorBleWriteGate();
    private final DoorBleAttemptGate attemptGate = new DoorBleAttemptGate();
    private final DoorBleStatusGate statusGate = new DoorBleStatusGate();
    private final DoorBleOperationTracker operationTracker = new DoorBleOperationTracker();

    private BluetoothLeScanner scanner;
    private BluetoothGatt gatt;
    private BluetoothDevice pendingDevice;
    private BluetoothDevice activeDevice;
    private boolean scanRunning;
    private boolean manualUnlock;
    private long activeAttemptGeneration;
    private boolean linkAuthenticated;
    private boolean linkAuthControlWritePending;
    private boolean explicitChallengeSelectWritePending;
    private int deferredChallengeOperation = 0;
    private boolean doorSupportsExplicitChallengeSelect;
    private boolean challengeOperationRetryUsed;
    private boolean persistentUnlockReported;
    private boolean persistentAttendanceReported;
    private long persistentOperationGeneration;
    private long pendingStatusReadSessionGeneration;
    private long pendingStatusReadGeneration;
    private long pendingStatusReadRequestGeneration;
    private long statusReadRequestGeneration;
    private long pendingChallengeReadGeneration;
    private long pendingChallengeReadGattGeneration;
    private long postWriteStatusDeadlineMillis;
    private long postWriteStatusNotBeforeMillis;
    private long submittedOperationNotificationBaseline;
    private String deferredPersistentStatus;
    private long unlockWriteStartedAtElapsedRealtime;
    private int unlockWriteFrameCount;
    private int writeEnqueueRetryCount;
    private long writeEnqueueGeneration;
    private int consecutiveReconcileStatusReadFailures;
    private int persistentRecoveryReconnectCount;
    private long lastCurrentGattActivityElapsedRealtime;
    private boolean recoveringSubmittedOperation;
    private long persistentReconnectGeneration;
    private int expectedChallengeOperation = 0;
    private int requestedStandaloneOperation = 0;
    private long linkAuthenticatedAtElapsedRealtime;
    private long presentationGeneration;
    private boolean serviceDiscoveryStarted;
    private boolean initialStatusReadCompleted;
    private boolean challengeReadStarted;
    private boolean unlockTokenWritten;
    private int unlockFrameIndex;
    private boolean preauthenticationStarted;
    private String unlockAttemptId;
    private boolean gattConnected;
    private boolean mtuRequestStarted;
    private boolean initialStatusFlowPending;
    private boolean requestWriteInFlight;
    private int gattConnectionRetryCount;
    private boolean retryRequiresScan;
    private int lastScanRssi = Integer.MIN_VALUE;
    private int consecutiveStableStatusReads;
    private boolean finalReconcileProbePending;
    private boolean completed;
    private Callback callback;
    private Callback persistentManualCallback;
    private PersistentCallback persistentCallback;
    private LegacyAdminWebCallback legacyAdminWebCallback;
    private boolean persistentSession;

    void recoverLegacyAdminWeb(int operation, LegacyAdminWebCallback callback) {
        // The operation is rejected before beginSession, so an invalid request leaves any current
        // session untouched.
        if (!isLegacyAdminWebOperation(operation)) {
            if (callback != null) {
                callback.onFailure(Failure.PROTOCOL_ERROR);
            }
            return;
        }
        BluetoothAdapter adapter = beginSession(null, null, callback);
        if (adapter == null) {
            return;
        }
        scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            fail(Failure.BLUETOOTH_UNAVAILABLE);
            return;
        }
        // beginSession defaults manualUnlock to true; recovery and persistent connections clear it
        // afterwards.
        manualUnlock = false;
        requestedStandaloneOperation = operation;
        List<ScanFilter> filters = doorScanFilters();
        ScanSettings settings = new ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build();
        dispatchProgress(Progress.SEARCHING);
        // The flag is set before startScan so that the scan timeout can tell a live scan from one
        // already stopped.
        scanRunning = true;
        scanner.startScan(filters, settings, scanCallback);
        // The scan gives up after 8 s, while the whole recovery is bounded at 15 s.
        armScanTimeout();
        armOperationTimeout(15000L);
    }

    void connectPersistently(ScanResult result, PersistentCallback callback) {
        // The result is validated before beginSession, so a bad scan result does not cancel a
        // session already running. The snapshot therefore still describes that earlier session.
        if (result == null || result.getDevice() == null || getAdvertisement(result) == null) {
            if (callback != null) {
                callback.onLinkLost(Failure.PROTOCOL_ERROR, progressEvent(null, operationTracker.snapshot()));
            }
            return;
        }
        BluetoothAdapter adapter = beginSession(null, callback);
        if (adapter == null) {
            return;
        }
        manualUnlock = false;
        activeDevice = result.getDevice();
        lastScanRssi = result.getRssi();
        // This is read from the same advertisement that was null-checked above. beginSession
        // resets the flag to false.
        doorSupportsExplicitChallengeSelect = getAdvertisement(result).explicitChallengeSelectSupported;
        connectGatt();
    }

    void unlockUsingPersistentLink(Callback callback) {
        // Operation code 2 is the unlock request on the persistent link.
        beginPersistentInteractiveOperation(2, callback);
    }

    void checkInUsingPersistentLink(Callback callback) {
        // Operation code 9 is the check-in request on the persistent link.
        beginPersistentInteractiveOperation(9, callback);
    }

    /**
     * These conditions must stay in step with the two guard blocks in
     * beginPersistentInteractiveOperation.
     */
    boolean isPersistentLinkReadyForInteractiveOperation() {
        return persistentSession
            && linkAuthenticated
            && gattConnected
            && gatt != null
            && writeGate.isProtocolInitialized()
            && persistentManualCallback == null
            && expectedChallengeOperation == 0
            && !challengeReadStarted
            && !requestWriteInFlight
            && !unlockTokenWritten;
    }

    private void beginPersistentInteractiveOperation(int operation, Callback callback) {
        // A null callback is ignored with no state change, since there is nothing to report to.
        if (callback == null) {
            return;
        }
        if (!persistentSession
            || !linkAuthenticated
            || !gattConnected
            || gatt == null
            || !writeGate.isProtocolInitialized()) {
            // A link that is not fully ready reports CONNECTION_FAILED.
            callback.onFailure(Failure.CONNECTION_FAILED, operationTracker.snapshot());
            return;
        }
        if (persistentManualCallback != null
            || expectedChallengeOperation != 0
            || challengeReadStarted
            || requestWriteInFlight
            || unlockTokenWritten) {
            // A ready link that is busy with another operation reports COOLDOWN instead.
            callback.onFailure(Failure.COOLDOWN, operationTracker.snapshot());
            return;
        }
        takeOverIntentTrackingPrewarm(gatt, "interactive_operation");
        requestHighConnectionPriority(gatt);
        // Storing the callback marks the link as busy for the readiness checks. It is set before
        // the challenge read begins so that progress from that read has a receiver.
        persistentManualCallback = callback;
        beginChallengeRead(gatt, operation);
    }

    private BluetoothAdapter beginSession(Callback callback, PersistentCallback persistentCallback) {
        return beginSession(callback, persistentCallback, null);
    }

    private BluetoothAdapter beginSession(
        Callback callback,
        PersistentCallback persistentCallback,
        LegacyAdminWebCallback legacyAdminWebCallback
    ) {
        // Cancelling first drops the previous session's GATT, scan and queued handler work before
        // a new attempt generation is issued, so stale callbacks from the old link fail the
        // isCurrentAttempt check.
        cancel();
        activeAttemptGeneration = attemptGate.begin();
        operationTracker.beginSession();
        intentCycleGate.reset();
        // Callbacks are stored before the adapter checks below, so failures reported there belong
        // to this new session.
        this.callback = callback;
        this.persistentManualCallback = null;
        this.persistentCallback = persistentCallback;
        this.legacyAdminWebCallback = legacyAdminWebCallback;
        // Sessions started with a PersistentCallback are treated as persistent; all other entry
        // points are one-shot.
        this.persistentSession = persistentCallback != null;
        manualUnlock = true;
        linkAuthenticated = false;
        linkAuthControlWritePending = false;
        explicitChallengeSelectWritePending = false;
        doorSupportsExplicitChallengeSelect = false;
        challengeOperationRetryUsed = false;
        deferredChallengeOperation = 0;
        requestWriteInFlight = false;
        persistentUnlockReported = false;
        persistentAttendanceReported = false;
        expectedChallengeOperation = 0;
        requestedStandaloneOperation = 0;
        expectedCycleId = -1;
        // 23 bytes is the default BLE ATT MTU before any MTU exchange.
        negotiatedMtu = 23;
        unlockAttemptId = null;
        pendingDevice = null;
        activeDevice = null;
        gattConnected = false;
        retryRequiresScan = false;
        lastScanRssi = Integer.MIN_VALUE;
        serviceDiscoveryStarted = false;
        initialStatusReadCompleted = false;
        challengeReadStarted = false;
        unlockTokenWritten = false;
        unlockFrames = Collections.emptyList();
        unlockFrameIndex = 0;
        preauthenticationStarted = false;
        completed = false;
        mtuRequestStarted = false;
        initialStatusFlowPending = false;
        gattConnectionRetryCount = 0;
        consecutiveStableStatusReads = 0;
        gattStage = "idle";
        persistentOperationGeneration = 0L;
        pendingStatusReadSessionGeneration = 0L;
        pendingStatusReadGeneration = 0L;
        pendingStatusReadRequestGeneration = 0L;
        statusReadRequestGeneration = 0L;
        pendingChallengeReadGeneration = 0L;
        pendingChallengeReadGattGeneration = 0L;
        pendingStatusReadPurpose = StatusReadPurpose.NONE;
        postWriteStatusDeadlineMillis = 0L;
        postWriteStatusNotBeforeMillis = 0L;
        submittedOperationNotificationBaseline = 0L;
        deferredPersistentStatus = null;
        unlockWriteStartedAtElapsedRealtime = 0L;
        unlockWriteFrameCount = 0;
        writeEnqueueRetryCount = 0;
        writeEnqueueGeneration = 0L;
        clearPendingWriteCallback();
        clearDeferredSignedRequest();
        consecutiveReconcileStatusReadFailures = 0;
        lastCurrentGattActivityElapsedRealtime = 0L;
        finalReconcileProbePending = false;
        persistentRecoveryReconnectCount = 0;
        linkAuthenticatedAtElapsedRealtime = 0L;
        persistentReconnectGeneration = 0L;
        presentationGeneration = 1L;
        recoveringSubmittedOperation = false;
        requestedConnectionPriority = -1;
        cancelIntentTrackingPrewarm();
        reconnectProgress = Progress.CONNECTING;
        writeGate.reset();
        statusGate.reset();
        gattOperationGate.reset();
        // This must run after persistentSession, presentationGeneration and reconnectProgress are
        // reset above, because it overwrites them. It only acts for persistent sessions with a
        // valid pending recovery snapshot.
        restorePendingSubmittedRecovery();
        BluetoothManager bluetoothManager = context.getSystemService(BluetoothManager.class);
        BluetoothAdapter adapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        if (adapter == null || !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            fail(Failure.BLUETOOTH_UNAVAILABLE);
            return null;
        }
        if (!adapter.isEnabled()) {
            fail(Failure.BLUETOOTH_OFF);
            return null;
        }
        if (!hasRequiredPermissions()) {
            fail(Failure.PERMISSION_DENIED);
            return null;
        }
        return adapter;
    }

    private void restorePendingSubmittedRecovery() {
        if (!persistentSession || !pendingRecoverySnapshot.isValid()) {
            return;
        }
        intentCycleGate.restoreQuarantine(
            pendingRecoverySnapshot.cycleId,
            pendingRecoverySnapshot.contextId
        );
        presentationGeneration = Math.max(
            1L,
            pendingRecoverySnapshot.presentationGeneration
        );
        recoveringSubmittedOperation = true;
        reconnectProgress = Progress.SYNCHRONIZING;
        recordDiagnostic(
            "cycle_quarantine_restored",
            "service_recovery_resume",
            0,
            0,
            "cycleId=" + pendingRecoverySnapshot.cycleId
                + ",contextId=" + pendingRecoverySnapshot.contextId
                + ",presentationGeneration=" + presentationGeneration
        );
    }

    void cancel() {
        cancel(null);
    }

    void cancel(Runnable completion) {
        // The completion is stored first because completeCancellation runs only after every piece
        // of state below has been cleared.
        cancellationCompletion = completion;
        attemptGate.invalidate();
        // Zeroing the generation makes every closure that captured an earlier generation return
        // without acting.
        activeAttemptGeneration = 0L;
        activeGattGeneration = 0L;
        // This removes every pending runnable on the handler, including the scan and operation
        // timeouts.
        mainHandler.removeCallbacksAndMessages(null);
        stopScan();
        closePendingGattImmediately();
        closeGatt();
        callback = null;
        persistentManualCallback = null;
        persistentCallback = null;
        legacyAdminWebCallback = null;
        persistentSession = false;
        linkAuthenticated = false;
        linkAuthControlWritePending = false;
        explicitChallengeSelectWritePending = false;
        deferredChallengeOperation = 0;
        gattOperationGate.reset();
        requestWriteInFlight = false;
        persistentUnlockReported = false;
        persistentAttendanceReported = false;
        expectedChallengeOperation = 0;
        cancelPersistentStatusReconciliation();
        cancelStatusReadWatchdog();
        cancelWriteEnqueueRetry();
        cancelPersistentReconnect();
        cancelStableLinkReset();
        cancelIntentTrackingPrewarm();
        pendingStatusReadPurpose = StatusReadPurpose.NONE;
        pendingStatusReadRequestGeneration = 0L;
        pendingChallengeReadGeneration = 0L;
        pendingChallengeReadGattGeneration = 0L;
        deferredPersistentStatus = null;
        clearPendingWriteCallback();
        clearDeferredSignedRequest();
        recoveringSubmittedOperation = false;
        requestedConnectionPriority = -1;
        reconnectProgress = Progress.CONNECTING;
        // completed stays true until the next beginSession clears it.
        completed = true;
        completeCancellation();
    }

    private void armScanTimeout() {
        if (scanTimeout != null) {
            mainHandler.removeCallbacks(scanTimeout);
        }
        long expectedAttemptGeneration = activeAttemptGeneration;
        scanTimeout = () -> {
            // The timeout only fails the session if the same attempt is still scanning; a scan
            // that already found a device ends quietly.
            if (!isCurrentAttempt(expectedAttemptGeneration) || !scanRunning) {
                return;
            }
            fail(Failure.DEVICE_NOT_FOUND);
        };
        mainHandler.postDelayed(scanTimeout, 8000L);
    }

    private void armOperationTimeout(long delayMillis) {
        if (operationTimeout != null) {
            mainHandler.removeCallbacks(operationTimeout);
        }
        long expectedAttemptGeneration = activeAttemptGeneration;
        // Each arming bumps the generation, so a runnable that was already dequeued before
        // removeCallbacks ran still returns without acting. Only the most recently armed timeout
        // can fire.
        long expectedTimeoutGeneration = operationTimeoutGeneration + 1L;
        operationTimeoutGeneration = expectedTimeoutGeneration;
        operationTimeout = () -> {
            if (!isCurrentAttempt(expectedAttemptGeneration)
                || operationTimeoutGeneration != expectedTimeoutGeneration) {
                return;
            }
            DoorBleOperationContext context = operationTracker.snapshot();
            // Once any frame has been submitted, the door may already have acted. A timeout is
            // then reported as unconfirmed rather than as a failure, and no retry is attempted.
            if (context.anyFrameSubmitted) {
                setGattStage("submitted_operation_timeout");
                handleSubmittedOperationUnconfirmed();
                return;
            }
            if (isPersistentManualUnlockInProgress()) {
                setGattStage("persistent_manual_timeout");
                completePersistentManualUnlockFailure(Failure.TIMEOUT);
                return;
            }
            // A timed-out challenge for operation 1 on an authenticated persistent link does not
            // fail the session. The operation is reset, the connection priority is lowered and
            // polling resumes while waiting for the next intent.
            if (persistentSession
                && linkAuthenticated
                && expectedChallengeOperation == 1
                && !requestWriteInFlight
                && !unlockTokenWritten) {
                setGattStage("persistent_challenge_timeout");
                if (com.example.myapplication.DoorBleTransactionPolicy.shouldRearmAutomaticIntent(
                    operationTracker.snapshot()
                )) {
                    intentCycleGate.abandonUnsubmittedAttempt();
                }
                resetPersistentOperation();
                requestBalancedConnectionPriority(gatt);
                dispatchProgress(Progress.WAITING_FOR_INTENT);
                schedulePersistentStatusPoll();
                return;
            }
            // Before any write, a timeout is retried when a device is known or a rescan is
            // required. Otherwise the session fails outright.
            if (activeDevice != null || retryRequiresScan) {
                retryPreWriteFailure(-1, Failure.TIMEOUT);
            } else {
                fail(Failure.TIMEOUT);
            }
        };
        mainHandler.postDelayed(operationTimeout, delayMillis);
    }

    private void handleStatusNotification(BluetoothGatt activeGatt, String rawStatus) {
        if (!isCurrentGatt(activeGatt)) {
            return;
        }
        markCurrentGattActivity("notification");
        // The notification is counted before the terminal check, because that check compares the
        // gate's sequence against submittedOperationNotificationBaseline.
        statusGate.recordNotification(rawStatus);
        recordDiagnostic(
            "status_notification",
            "status_wakeup",
            0,
            0,
            rawStatus == null ? null : rawStatus.trim()
        );
        // Terminal notifications are checked before the initialization buffer below, so they are
        // handled even while the protocol is not yet initialized.
        if (handleCurrentTerminalNotification(activeGatt, rawStatus)) {
            return;
        }
        if (persistentSession && linkAuthenticated) {
            // A null status is treated as an empty string.
            String status = rawStatus == null ? "" : rawStatus.trim();
            // INTENT_TRACKING on an authenticated persistent link bypasses the initialization and
            // pre-signature buffering below.
            if ("INTENT_TRACKING".equals(status)) {
                handlePersistentDoorStatus(activeGatt, rawStatus, null, false, false);
                return;
            }
        }
        // Buffer the notification until the protocol on this link is initialized.
        if (!writeGate.isProtocolInitialized()) {
            setGattStage("status_notification_buffered_during_initialization");
            return;
        }
        DoorBleOperationContext operation = operationTracker.snapshot();
        if (com.example.myapplication.DoorBleTransactionPolicy.shouldDeferStatusReconciliation(
            operation
        )) {
            setGattStage("status_notification_buffered_before_signature");
            recordDiagnostic(
                "status_reconcile_deferred_prewrite",
                "status_notification_buffered_before_signature",
                operation.operation,
                0,
                rawStatus != null ? rawStatus.trim() : null
            );
            return;
        }
        // Only start a status read when no other status read or GATT operation is pending.
        if (pendingStatusReadPurpose == StatusReadPurpose.NONE
            && gattOperationGate.isIdle()
        ) {
            StatusReadPurpose purpose = operation.finalWriteAcknowledged
                ? StatusReadPurpose.POST_WRITE
                : StatusReadPurpose.RECONCILE;
            // Post-write reads are held until postWriteStatusNotBeforeMillis. For example, if now
            // is 5000 ms and not-before is 5300 ms, the read is rescheduled 300 ms later. The 1 ms
            // floor covers the clock passing the deadline between the two reads.
            if (purpose == StatusReadPurpose.POST_WRITE
                && SystemClock.elapsedRealtime() < postWriteStatusNotBeforeMillis) {
                schedulePostWriteStatusRead(
                    activeGatt,
                    Math.max(1L, postWriteStatusNotBeforeMillis - SystemClock.elapsedRealtime()),
                    "notification_before_initial_delay"
                );
                return;
            }
            BluetoothGattCharacteristic status = getCharacteristic(activeGatt, STATUS_UUID);
            // If the read cannot be started, post-write reads use their own retry path, while
            // reconciliation reads fall back to the regular status poll.
            if (!readDoorStatus(activeGatt, status, purpose)) {
                if (purpose == StatusReadPurpose.POST_WRITE) {
                    schedulePostWriteStatusRetry(activeGatt);
                } else {
                    schedulePersistentStatusPoll();
                }
            }
        }
    }

    private boolean handleCurrentTerminalNotification(BluetoothGatt activeGatt, String rawStatus) {
        DoorBleOperationContext operation = operationTracker.snapshot();
        int activeOperation = expectedChallengeOperation;
        // Only operations 2 and 9 count as interactive. In a persistent session this also requires
        // the persistent manual unlock to be in progress; otherwise the standalone manualUnlock
        // flag decides.
        boolean activeInteractive = (activeOperation == 2 || activeOperation == 9)
            && (persistentSession ? isPersistentManualUnlockInProgress() : manualUnlock);
        if (!com.example.myapplication.DoorBleTerminalNotificationPolicy
            .acceptsCurrentTerminalNotification(
                rawStatus,
                operation,
                statusGate.notificationSequence(),
                submittedOperationNotificationBaseline,
                activeOperation,
                activeInteractive,
                intentCycleGate.quarantinedCycleId(),
                intentCycleGate.quarantinedContextId()
            )) {
            return false;
        }
        String status = rawStatus == null ? "" : rawStatus.trim();
        recordDiagnostic("terminal_received", "terminal_status", activeOperation, activeOperation,
            null);
        recordDiagnostic("terminal_notification_confirmed",
            "status_notification_terminal", activeOperation, activeOperation,
            "sequence=" + statusGate.notificationSequence() + ",status=" + status);
        // Returning true tells the caller that the notification was consumed, so no further status
        // read is started for it.
        handleDoorStatus(activeGatt, status, UnlockSuccessSource.NOTIFICATION, true, false);
        return true;
    }
}
