package com.example.myapplication;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.util.Log;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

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

    private static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");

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

    enum StatusReadPurpose {
        NONE,
        INITIAL,
        POST_WRITE,
        RECONCILE
    }

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final DoorBleWriteGate writeGate = new DoorBleWriteGate();
    private final DoorBleSessionGate sessionGate = new DoorBleSessionGate();
    private final DoorBleStatusGate statusGate = new DoorBleStatusGate();
    private final DoorBleGattOperationGate gattOperationGate = new DoorBleGattOperationGate();
    private final DoorBleOperationTracker operationTracker = new DoorBleOperationTracker();
    private final DoorBleIntentCycleGate intentCycleGate = new DoorBleIntentCycleGate();
    private String unlockAttemptId;
    private int unlockWriteFrameCount;
    private long unlockWriteStartedAtElapsedRealtime;
    private long lastCurrentGattActivityElapsedRealtime;
    private long activeAttemptGeneration;
    private long activeGattGeneration;
    private boolean finalReconcileProbePending;

    private boolean manualUnlock;
    private boolean completed;
    private BluetoothDevice pendingDevice;
    private BluetoothDevice activeDevice;
    private BluetoothGatt gatt;

    private boolean gattConnected;
    private boolean serviceDiscoveryStarted;
    private int gattConnectionRetryCount;
    private int persistentRecoveryReconnectCount;
    private boolean persistentSession;
    private boolean initialStatusReadCompleted;
    private boolean challengeReadStarted;
    private boolean unlockTokenWritten;
    private boolean linkAuthenticated;
    private boolean linkAuthControlWritePending;
    private boolean explicitChallengeSelectWritePending;
    private long pendingChallengeReadGeneration;
    private long pendingChallengeReadGattGeneration;
    private boolean doorSupportsExplicitChallengeSelect;
    private boolean requestWriteInFlight;
    private boolean persistentUnlockReported;
    private boolean persistentAttendanceReported;
    private long persistentOperationGeneration;
    private int expectedChallengeOperation = 0;
    private long expectedCycleId = -1L;
    private int deferredChallengeOperation = 0;
    private int requestedStandaloneOperation = 0;
    private boolean challengeOperationRetryUsed;
    private boolean mtuRequestStarted;
    private boolean preauthenticationStarted;
    private boolean retryRequiresScan;
    private boolean initialStatusFlowPending;
    private List<byte[]> unlockFrames = Collections.emptyList();
    private int unlockFrameIndex;
    private int lastScanRssi = Integer.MIN_VALUE;
    private String gattStage = "idle";
    private StatusReadPurpose pendingStatusReadPurpose = StatusReadPurpose.NONE;
    private long pendingStatusReadSessionGeneration;
    private long pendingStatusReadGeneration;
    private long pendingStatusReadRequestGeneration;
    private String deferredPersistentStatus;
    private int consecutiveReconcileStatusReadFailures;
    private int consecutiveStableStatusReads;
    private Runnable mtuCallbackTimeout;
    private Runnable operationTimeout;
    private long operationTimeoutGeneration;
    private Runnable connectAfterScanReleaseRunnable;
    private Runnable stableLinkResetRunnable;
    private Runnable persistentReconnectRunnable;
    private long persistentReconnectGeneration;
    private long linkAuthenticatedAtElapsedRealtime;
    private int requestedConnectionPriority = -1;
    private Progress reconnectProgress = Progress.CONNECTING;

    /**
     * Null is treated as empty, and an empty status matches nothing, so it returns null, meaning
     * the status is not terminal. Matching is exact and case-sensitive after trimming. The
     * specific checks must stay above the suffix test: "OPEN_OUTPUT_ERROR" and "PROTOCOL_ERROR"
     * also end in "ERROR" and would otherwise map to REJECTED.
     */
    static Failure terminalFailureForStatus(String rawStatus) {
        String status = rawStatus == null ? "" : rawStatus.trim();
        if ("COOLDOWN".equals(status) || "RELAY_COOLDOWN".equals(status)) {
            return Failure.COOLDOWN;
        }
        if ("SENSOR_BLOCKED".equals(status)) {
            return Failure.SENSOR_BLOCKED;
        }
        if ("INTENT_EXPIRED".equals(status) || "AUTH_EXPIRED".equals(status)) {
            return Failure.INTENT_EXPIRED;
        }
        if ("ALREADY_UNLOCKED_FOR_CYCLE".equals(status)) {
            return Failure.ALREADY_UNLOCKED_FOR_CYCLE;
        }
        if ("OPEN_OUTPUT_ERROR".equals(status)) {
            return Failure.OUTPUT_ERROR;
        }
        if ("PROTOCOL_ERROR".equals(status) || "ACCESS_UNAVAILABLE".equals(status)) {
            return Failure.PROTOCOL_ERROR;
        }
        if ("ACCESS_DENIED".equals(status)) {
            return Failure.AUTHENTICATION_FAILED;
        }
        // Any status ending in ERROR, MISMATCH or REPLAY that was not matched above counts as a
        // rejection.
        if (status.endsWith("ERROR")
                || status.endsWith("MISMATCH")
                || status.endsWith("REPLAY")
                || "SIGNATURE_ERROR".equals(status)
                || "WRONG_DOOR".equals(status)
                || "INVALID_PREFIX".equals(status)
                || "TOKEN_TOO_LONG".equals(status)
                || "TOKEN_EXPIRED".equals(status)) {
            return Failure.REJECTED;
        }
        return null;
    }

    /**
     * A null advertisement never connects. A manual unlock ignores intentReady.
     */
    static boolean shouldConnectForAdvertisement(
            boolean manualUnlock,
            DoorBleProtocol.Advertisement advertisement) {
        return advertisement != null && (manualUnlock || advertisement.intentReady);
    }

    /**
     * Rearming the tracker gives a new operation generation. Challenge reads and callbacks tagged
     * with the old one then fail their generation checks.
     */
    private void resetPersistentOperation() {
        clearOperationTimeout();
        cancelPersistentStatusReconciliation();
        cancelWriteEnqueueRetry();
        clearPendingWriteCallback();
        clearDeferredSignedRequest();
        persistentOperationGeneration = operationTracker.rearm().operationGeneration;
        linkAuthControlWritePending = false;
        explicitChallengeSelectWritePending = false;
        deferredChallengeOperation = 0;
        challengeOperationRetryUsed = false;
        gattOperationGate.reset();
        requestWriteInFlight = false;
        persistentUnlockReported = false;
        persistentAttendanceReported = false;
        expectedChallengeOperation = 0;
        expectedCycleId = -1L;
        pendingChallengeReadGeneration = 0L;
        pendingChallengeReadGattGeneration = 0L;
        challengeReadStarted = false;
        unlockTokenWritten = false;
        unlockFrames = Collections.emptyList();
        unlockFrameIndex = 0;
        unlockAttemptId = null;
        unlockWriteStartedAtElapsedRealtime = 0L;
        unlockWriteFrameCount = 0;
        // markProtocolInitialized must follow reset so the mark survives the reset.
        writeGate.reset();
        writeGate.markProtocolInitialized();
    }

    /**
     * Does nothing if operation 1 is already active, so a live generation is never replaced.
     * Otherwise the quarantined cycle is rebuilt as already submitted and acknowledged, waiting
     * only for its result.
     */
    private void restoreQuarantinedOperationForConfirmation() {
        DoorBleOperationContext current = operationTracker.snapshot();
        if (current.isActive() && current.operation == 1) {
            return;
        }
        long cycleId = intentCycleGate.quarantinedCycleId();
        DoorBleOperationContext restored = operationTracker.beginOperation(
                1,
                cycleId,
                DoorBleOperationContext.Stage.AWAITING_RESULT);
        operationTracker.markFrameSubmitted();
        operationTracker.markFinalWriteAcknowledged();
        persistentOperationGeneration = restored.operationGeneration;
        expectedChallengeOperation = 1;
        expectedCycleId = cycleId;
    }

    /**
     * Logs only the first two consecutive stable reads, plus any read that ends a run of failures.
     * A long healthy link therefore does not log every read.
     */
    private void recordSuccessfulPersistentStatusRead() {
        int recoveredFailures = consecutiveReconcileStatusReadFailures;
        consecutiveReconcileStatusReadFailures = 0;
        finalReconcileProbePending = false;
        consecutiveStableStatusReads++;
        if (recoveredFailures > 0 || consecutiveStableStatusReads <= 2) {
            recordDiagnostic(
                    "status_read_stable",
                    "reconcile_success",
                    0,
                    0,
                    "consecutive=" + consecutiveStableStatusReads
                            + ",recoveredFailures=" + recoveredFailures
                            + ",stableMs=" + stableLinkDurationMillis());
        }
        maybeResetConnectionRecoveryCounters();
    }

    /**
     * Counts only on an authenticated persistent link with a live GATT. Any activity clears the
     * reconcile failure streak like a successful status read, but does not add a stable read.
     */
    private void markCurrentGattActivity(String source) {
        if (!persistentSession || !linkAuthenticated || gatt == null) {
            return;
        }
        lastCurrentGattActivityElapsedRealtime = SystemClock.elapsedRealtime();
        if (consecutiveReconcileStatusReadFailures > 0 || finalReconcileProbePending) {
            recordDiagnostic(
                    "persistent_gatt_activity",
                    "health_activity",
                    0,
                    0,
                    "source=" + source + ",failures=" + consecutiveReconcileStatusReadFailures);
        }
        consecutiveReconcileStatusReadFailures = 0;
        finalReconcileProbePending = false;
    }

    /**
     * Long.MAX_VALUE when no activity has been recorded since connecting, so the link reads as
     * stale. Clamped at zero.
     */
    private long currentGattActivityAgeMillis() {
        return lastCurrentGattActivityElapsedRealtime <= 0L
                ? Long.MAX_VALUE
                : Math.max(0L, SystemClock.elapsedRealtime() - lastCurrentGattActivityElapsedRealtime);
    }

    /**
     * Any earlier check is cancelled first, so at most one is pending. The runnable captures the
     * attempt, the GATT and its generation. If it fires after a reconnect or re-authentication
     * loss, it does nothing.
     */
    private void scheduleStableLinkResetCheck() {
        cancelStableLinkReset();
        if (!persistentSession || !linkAuthenticated || gatt == null) {
            return;
        }
        final long expectedAttemptGeneration = activeAttemptGeneration;
        final long expectedGattGeneration = activeGattGeneration;
        final BluetoothGatt expectedGatt = gatt;
        stableLinkResetRunnable = () -> {
            stableLinkResetRunnable = null;
            if (!isCurrentGatt(expectedAttemptGeneration, expectedGatt, expectedGattGeneration)
                    || !linkAuthenticated) {
                return;
            }
            maybeResetConnectionRecoveryCounters();
        };
        mainHandler.postDelayed(stableLinkResetRunnable, 5000L);
    }

    /**
     * After a reset the pending stable-link check has nothing left to do, so it is cancelled.
     */
    private void maybeResetConnectionRecoveryCounters() {
        long stableMs = stableLinkDurationMillis();
        if (!DoorBleReconnectPolicy.shouldResetRecoveryCounters(
                stableMs,
                consecutiveStableStatusReads)) {
            return;
        }
        int previousGattRetries = gattConnectionRetryCount;
        int previousPersistentRetries = persistentRecoveryReconnectCount;
        gattConnectionRetryCount = 0;
        persistentRecoveryReconnectCount = 0;
        recordDiagnostic(
                "recovery_counters_reset",
                "stable_link",
                0,
                0,
                "stableMs=" + stableMs
                        + ",statusReads=" + consecutiveStableStatusReads
                        + ",gattRetries=" + previousGattRetries
                        + ",persistentRetries=" + previousPersistentRetries);
        cancelStableLinkReset();
    }

    /**
     * Zero until the link is authenticated; connectGatt clears the start time.
     */
    private long stableLinkDurationMillis() {
        return linkAuthenticatedAtElapsedRealtime > 0L
                ? Math.max(0L, SystemClock.elapsedRealtime() - linkAuthenticatedAtElapsedRealtime)
                : 0L;
    }

    private void cancelStableLinkReset() {
        if (stableLinkResetRunnable != null) {
            mainHandler.removeCallbacks(stableLinkResetRunnable);
            stableLinkResetRunnable = null;
        }
    }

    /**
     * The generation is bumped even when nothing is posted, so any check against
     * persistentReconnectGeneration sees a change.
     */
    private void cancelPersistentReconnect() {
        persistentReconnectGeneration++;
        if (persistentReconnectRunnable != null) {
            mainHandler.removeCallbacks(persistentReconnectRunnable);
            persistentReconnectRunnable = null;
        }
    }

    /**
     * Bumped unconditionally so a timeout already captured with the old generation can be told
     * apart.
     */
    private void clearOperationTimeout() {
        if (operationTimeout != null) {
            mainHandler.removeCallbacks(operationTimeout);
            operationTimeout = null;
        }
        operationTimeoutGeneration++;
    }

    /**
     * Service data is looked up only under SERVICE_UUID. A missing scan record passes null to the
     * parser.
     */
    private DoorBleProtocol.Advertisement getAdvertisement(ScanResult result) {
        if (result == null) {
            return null;
        }
        ScanRecord record = result.getScanRecord();
        byte[] bytes = record == null ? null : record.getServiceData(new ParcelUuid(SERVICE_UUID));
        return DoorBleProtocol.parseAdvertisement(bytes);
    }

    /**
     * True only for the read started in the current operation on the current GATT. A read issued
     * before a reset, a new operation or a reconnect is rejected.
     */
    private boolean isExpectedChallengeRead(BluetoothGatt activeGatt) {
        DoorBleOperationContext operationContext = operationTracker.snapshot();
        return isCurrentGatt(activeGatt)
                && gattOperationGate.activeOperation() == DoorBleGattOperationGate.Operation.CHALLENGE_READ
                && !requestWriteInFlight
                && !unlockTokenWritten
                && challengeReadStarted
                && pendingChallengeReadGeneration == persistentOperationGeneration
                && pendingChallengeReadGeneration == operationContext.operationGeneration
                && pendingChallengeReadGattGeneration == activeGattGeneration;
    }

    /**
     * preauthenticationStarted makes only the first qualifying scan result start a connection.
     * Later results are ignored until it is cleared.
     */
    private void startConnectionFromScan(ScanResult result, DoorBleProtocol.Advertisement advertisement) {
        if (completed || preauthenticationStarted || result == null || result.getDevice() == null) {
            return;
        }
        if (!shouldConnectForAdvertisement(manualUnlock, advertisement)
                && requestedStandaloneOperation == 0) {
            return;
        }

        preauthenticationStarted = true;
        retryRequiresScan = true;
        lastScanRssi = result.getRssi();
        // A standalone operation may proceed without parsed service data.
        doorSupportsExplicitChallengeSelect = advertisement != null
                && advertisement.explicitChallengeSelectSupported;
        setGattStage("preauth_rssi_" + lastScanRssi);
        stopScan();
        pendingDevice = result.getDevice();
        dispatchProgress(Progress.AUTHENTICATING);
        // The 15000 ms timeout is armed before the 350 ms wait, so it also covers the delay.
        armOperationTimeout(15000L);

        setGattStage("scan_stopped_waiting_350ms");
        final long expectedAttemptGeneration = activeAttemptGeneration;
        // Captures the attempt generation so a connect posted by an abandoned attempt does
        // nothing.
        connectAfterScanReleaseRunnable = () -> {
            if (isCurrentAttempt(expectedAttemptGeneration)) {
                connectPendingDevice();
            }
        };
        mainHandler.postDelayed(connectAfterScanReleaseRunnable, 350L);
    }

    /**
     * Moving pendingDevice to activeDevice and clearing it makes a second call a no-op.
     */
    private void connectPendingDevice() {
        if (completed || pendingDevice == null) {
            return;
        }
        activeDevice = pendingDevice;
        pendingDevice = null;
        connectGatt();
    }

    /**
     * All per-link state and gates are reset before connecting. Reads, writes and challenge state
     * from the previous link cannot carry over.
     */
    private void connectGatt() {
        if (completed || activeDevice == null) {
            return;
        }
        if (mtuCallbackTimeout != null) {
            mainHandler.removeCallbacks(mtuCallbackTimeout);
            mtuCallbackTimeout = null;
        }

        cancelPersistentStatusReconciliation();
        cancelStatusReadWatchdog();
        cancelWriteEnqueueRetry();
        cancelStableLinkReset();
        cancelIntentTrackingPrewarm();
        pendingStatusReadPurpose = StatusReadPurpose.NONE;
        pendingStatusReadSessionGeneration = 0L;
        pendingStatusReadGeneration = 0L;
        pendingStatusReadRequestGeneration = 0L;
        pendingChallengeReadGeneration = 0L;
        pendingChallengeReadGattGeneration = 0L;
        deferredPersistentStatus = null;

        gattConnected = false;
        serviceDiscoveryStarted = false;
        initialStatusReadCompleted = false;
        challengeReadStarted = false;
        unlockTokenWritten = false;
        unlockFrames = Collections.emptyList();
        unlockFrameIndex = 0;
        linkAuthenticated = false;
        linkAuthControlWritePending = false;
        requestWriteInFlight = false;
        clearPendingWriteCallback();
        persistentUnlockReported = false;
        persistentAttendanceReported = false;
        expectedChallengeOperation = 0;
        expectedCycleId = -1L;
        explicitChallengeSelectWritePending = false;
        deferredChallengeOperation = 0;
        challengeOperationRetryUsed = false;
        mtuRequestStarted = false;
        initialStatusFlowPending = false;
        statusGate.reset();
        writeGate.reset();
        gattOperationGate.reset();
        consecutiveReconcileStatusReadFailures = 0;
        consecutiveStableStatusReads = 0;
        lastCurrentGattActivityElapsedRealtime = 0L;
        finalReconcileProbePending = false;
        linkAuthenticatedAtElapsedRealtime = 0L;
        requestedConnectionPriority = -1;
        setGattStage("connecting");
        Progress reconnectStatus = reconnectProgress;
        reconnectProgress = Progress.CONNECTING;
        dispatchProgress(reconnectStatus);

        // From API 26 the PHY mask and mainHandler are passed, so callbacks arrive on the main
        // looper like the other runnables here. autoConnect is false in both branches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            gatt = activeDevice.connectGatt(
                    context,
                    false,
                    gattCallback,
                    BluetoothDevice.TRANSPORT_LE,
                    BluetoothDevice.PHY_LE_1M_MASK,
                    mainHandler);
        } else {
            gatt = activeDevice.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        }

        // A null GATT is treated as a pre-write failure with status -1.
        if (gatt == null) {
            retryPreWriteFailure(-1, Failure.CONNECTION_FAILED);
            return;
        }
        // The session generation comes from the gate for this GATT. The shorter 7000 ms timeout is
        // armed only after the connect call returns.
        activeGattGeneration = sessionGate.activate(gatt);
        armOperationTimeout(7000L);
    }

    /**
     * Once any frame has been submitted, the failure is never retried. It goes to the unconfirmed
     * path, because a retry would send the request again.
     */
    private void retryPreWriteFailure(int status, Failure terminalFailure) {
        if (operationTracker.snapshot().anyFrameSubmitted) {
            handleSubmittedOperationUnconfirmed();
            return;
        }
        retireChallengeReadBeforeRetry();
        if (isPersistentManualUnlockInProgress()) {
            completePersistentManualUnlockFailure(terminalFailure);
            return;
        }
        DoorBleOperationContext failedOperation = operationTracker.snapshot();
        // Persistent links recover by rebuilding the link under the persistent budget rather than
        // by retiring the GATT here. An unsubmitted operation 1 is first abandoned in the intent
        // cycle gate.
        if (persistentSession && activeDevice != null && !failedOperation.anyFrameSubmitted) {
            if (failedOperation.operation == 1) {
                intentCycleGate.abandonUnsubmittedAttempt();
            }
            if (failedOperation.isActive()) {
                resetPersistentOperation();
            }
            if (!DoorBleReconnectPolicy.shouldRetryPersistentPreWrite(persistentRecoveryReconnectCount)) {
                recordDiagnostic(
                        "persistent_prewrite_exhausted",
                        "persistent_prewrite_terminal",
                        0,
                        0,
                        terminalFailure
                                + ":" + status
                                + ":retries=" + persistentRecoveryReconnectCount
                                + ":stage=" + gattStage);
                fail(terminalFailure);
                return;
            }
            // Only gattConnectionRetryCount is bumped here. persistentRecoveryReconnectCount is
            // read for the budget but left unchanged.
            gattConnectionRetryCount++;
            // Consumed by the next connectGatt, which dispatches it once and resets it to
            // CONNECTING.
            reconnectProgress = Progress.SYNCHRONIZING;
            recordDiagnostic(
                    "persistent_prewrite_recovery",
                    "persistent_prewrite_backoff",
                    0,
                    0,
                    terminalFailure
                            + ":" + status
                            + ":gattRetry=" + gattConnectionRetryCount
                            + ":stage=" + gattStage);
            dispatchProgress(Progress.SYNCHRONIZING);
            rebuildPersistentLinkAfterOperationTimeout();
            return;
        }
        if (completed || !DoorBleReconnectPolicy.shouldRetry(
                operationTracker.snapshot().anyFrameSubmitted, gattConnectionRetryCount)) {
            recordDiagnostic(
                    "prewrite_retry_exhausted",
                    "prewrite_retry_exhausted",
                    0,
                    0,
                    terminalFailure + ":" + status + ":stage=" + gattStage);
            fail(terminalFailure);
            return;
        }
        failedOperation = operationTracker.snapshot();
        if (persistentSession && failedOperation.isActive()) {
            if (failedOperation.operation == 1) {
                intentCycleGate.abandonUnsubmittedAttempt();
            }
            resetPersistentOperation();
        }
        cancelPersistentStatusReconciliation();
        cancelStatusReadWatchdog();
        cancelStableLinkReset();
        pendingStatusReadPurpose = StatusReadPurpose.NONE;
        pendingStatusReadSessionGeneration = 0L;
        pendingStatusReadGeneration = 0L;
        pendingStatusReadRequestGeneration = 0L;
        pendingChallengeReadGeneration = 0L;
        pendingChallengeReadGattGeneration = 0L;
        deferredPersistentStatus = null;
        gattOperationGate.reset();
        clearPendingWriteCallback();

        // The field and generation are cleared before the old GATT is retired. Late callbacks from
        // failedGatt then no longer match the current link.
        BluetoothGatt failedGatt = gatt;
        gatt = null;
        gattConnected = false;
        activeGattGeneration = 0L;
        sessionGate.clear(failedGatt);
        retireGatt(failedGatt);

        // Incremented before the delay lookup, so the first retry uses retryDelayMillis(1).
        gattConnectionRetryCount++;
        long retryDelay = DoorBleReconnectPolicy.retryDelayMillis(gattConnectionRetryCount);
        Log.w("DoorBleClient", "GATT pre-write failure stage=" + gattStage
                + " status=" + status
                + " rssi=" + lastScanRssi
                + "; retry " + gattConnectionRetryCount + "/3 in " + retryDelay + " ms");
        recordDiagnostic("prewrite_retry_scheduled", "prewrite_retry", 0, 0,
                terminalFailure + ":" + status + ":delayMs=" + retryDelay);
        // Stops the pending timeout from firing during the backoff delay.
        if (operationTimeout != null) {
            mainHandler.removeCallbacks(operationTimeout);
        }
        dispatchProgress(reconnectProgress);
        mainHandler.postDelayed(this::restartPreWriteAttempt, retryDelay);
    }

}
