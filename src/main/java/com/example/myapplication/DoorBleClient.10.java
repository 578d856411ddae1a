package com.example.myapplication;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.util.Log;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Drives one door operation over BLE: scan, connect, GATT exchange, then exactly one terminal
 * outcome. succeed, fail and completeLegacyAdminWebOperation each set completed first, so any
 * later terminal call does nothing. Callbacks are always posted to the main looper and run only if
 * the attempt generation is still current.
 */
final class DoorBleClient {
    private static final UUID SERVICE_UUID =
            UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private long activeAttemptGeneration;
    private BluetoothDevice activeDevice;
    private long activeGattGeneration;
    private Callback callback;
    private boolean challengeReadStarted;
    private boolean completed;
    private String deferredPersistentStatus;
    private BluetoothGatt gatt;
    private boolean initialStatusFlowPending;
    private boolean initialStatusReadCompleted;
    private LegacyAdminWebCallback legacyAdminWebCallback;
    private boolean linkAuthControlWritePending;
    private boolean linkAuthenticated;
    private boolean mtuRequestStarted;
    private BluetoothDevice pendingDevice;
    private PersistentCallback persistentCallback;
    private Callback persistentManualCallback;
    private boolean persistentSession;
    private boolean preauthenticationStarted;
    private long presentationGeneration;
    private boolean recoveringSubmittedOperation;
    private boolean requestWriteInFlight;
    private boolean retryRequiresScan;
    private boolean scanRunning;
    private BluetoothLeScanner scanner;
    private boolean serviceDiscoveryStarted;
    private int unlockFrameIndex;
    private boolean unlockTokenWritten;
    private int unlockWriteFrameCount;
    private long unlockWriteStartedAtElapsedRealtime;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final DoorBleWriteGate writeGate = new DoorBleWriteGate();
    private final DoorBleSessionGate sessionGate = new DoorBleSessionGate();
    private final DoorBleAttemptGate attemptGate = new DoorBleAttemptGate();
    private final DoorBleStatusGate statusGate = new DoorBleStatusGate();
    private final DoorBleGattOperationGate gattOperationGate = new DoorBleGattOperationGate();
    private final DoorBleOperationTracker operationTracker = new DoorBleOperationTracker();
    private final DoorBleIntentCycleGate intentCycleGate = new DoorBleIntentCycleGate();
    /**
     * 23 is the default BLE ATT MTU before any MTU exchange.
     */
    private int negotiatedMtu = 23;
    private List<byte[]> unlockFrames = Collections.emptyList();
    /**
     * -1 means no connection priority has been requested on the current GATT. Every path that
     * drops the GATT resets it.
     */
    private int requestedConnectionPriority = -1;
    private Progress reconnectProgress = Progress.CONNECTING;
    private final Context context;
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

    enum StatusReadPurpose {
        NONE,
        INITIAL,
        POST_WRITE,
        RECONCILE
    }

    static final class UnlockDiagnostic {
        final long writeToSuccessMillis;
        final int negotiatedMtu;
        final int frameCount;
        final UnlockSuccessSource successSource;

        UnlockDiagnostic(
                long writeToSuccessMillis,
                int negotiatedMtu,
                int frameCount,
                UnlockSuccessSource successSource
        ) {
            this.writeToSuccessMillis = writeToSuccessMillis;
            this.negotiatedMtu = negotiatedMtu;
            this.frameCount = frameCount;
            this.successSource = successSource;
        }
    }

    enum UnlockSuccessSource {
        NOTIFICATION,
        POST_WRITE_READ
    }

    interface Callback {
        void onProgress(Progress progress, DoorBleOperationContext operationContext);
        void onSuccess(DoorBleOperationContext operationContext, UnlockDiagnostic diagnostic);
        void onUnconfirmed(DoorBleOperationContext operationContext);
        void onFailure(Failure failure, DoorBleOperationContext operationContext);
    }

    interface PersistentCallback {
        void onLinkReady(DoorBleProgressEvent event);

        void onProgress(DoorBleProgressEvent event);

        default void onAttendanceResult(boolean success,
                                        String messageCode,
                                        DoorBleProgressEvent event) {
        }

        void onUnlockSuccess(
                DoorBleProgressEvent event,
                UnlockDiagnostic diagnostic
        );

        void onUnlockUnconfirmed(DoorBleProgressEvent event);

        void onUnlockFailure(
                Failure failure,
                String messageCode,
                DoorBleProgressEvent event
        );

        void onLinkLost(Failure failure, DoorBleProgressEvent event);
    }

    interface LegacyAdminWebCallback {
        void onProgress(Progress progress);
        void onResult(DoorAdminWebStatus status);
        void onFailure(Failure failure);
    }

    private static final class WriteEnqueueResult {
        final boolean accepted;
        final boolean retryable;
        final String detail;

        WriteEnqueueResult(boolean accepted, boolean retryable, String detail) {
            this.accepted = accepted;
            this.retryable = retryable;
            this.detail = detail;
        }
    }

    /**
     * Acts only when a GATT exists and a challenge read has started or is the gate's active
     * operation. Poisoning clears the pending challenge-read generations and the operation gate,
     * so the retry begins with no read still outstanding on that link.
     */
    private void retireChallengeReadBeforeRetry() {
        BluetoothGatt retirementGatt = gatt;
        if (retirementGatt == null
                || (!challengeReadStarted
                && gattOperationGate.activeOperation()
                != DoorBleGattOperationGate.Operation.CHALLENGE_READ)) {
            return;
        }
        recordDiagnostic(
                "challenge_gatt_retired",
                "challenge_read_abandoned",
                0,
                0,
                "gattGeneration=" + activeGattGeneration
        );
        poisonGatt(retirementGatt);
    }

    /**
     * Resets all pre-write progress so the retry starts from service discovery. It does nothing
     * once the attempt has completed.
     */
    private void restartPreWriteAttempt() {
        if (completed) {
            return;
        }
        serviceDiscoveryStarted = false;
        initialStatusReadCompleted = false;
        challengeReadStarted = false;
        unlockTokenWritten = false;
        unlockFrames = Collections.emptyList();
        unlockFrameIndex = 0;
        mtuRequestStarted = false;
        initialStatusFlowPending = false;
        statusGate.reset();
        writeGate.reset();
        // Rescans when a scan is required or no device is known. Clearing both devices and the
        // preauthentication flag lets the next scan result choose the device afresh.
        if (retryRequiresScan || activeDevice == null) {
            activeDevice = null;
            pendingDevice = null;
            preauthenticationStarted = false;
            BluetoothManager manager = context.getSystemService(BluetoothManager.class);
            BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
            scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
            // A missing manager, adapter or scanner all end the attempt as BLUETOOTH_UNAVAILABLE.
            if (scanner == null) {
                fail(Failure.BLUETOOTH_UNAVAILABLE);
                return;
            }
            List<ScanFilter> filters = doorScanFilters();
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            setGattStage("rescanning");
            scanRunning = true;
            scanner.startScan(filters, settings, scanCallback);
            armScanTimeout();
            // A 15 s overall operation timeout is armed alongside the scan timeout.
            armOperationTimeout(15000L);
            return;
        }
        connectGatt();
    }

    private enum WriteEnqueuePurpose {
        CHALLENGE_SELECTOR,
        LINK_AUTH_REQUEST,
        UNLOCK_FRAME
    }

    private int gattConnectionRetryCount;
    private String gattStage = "idle";
    private int lastScanRssi = Integer.MIN_VALUE;

    /**
     * The stage is kept so terminal failures can report where the attempt stopped.
     */
    private void setGattStage(String value) {
        gattStage = value;
        recordDiagnostic("stage", value, 0, 0, null);
        Log.d("DoorBleClient", "BLE stage=" + value + " rssi=" + lastScanRssi + " retry=" + gattConnectionRetryCount);
    }

    private void recordDiagnostic(
            String eventType,
            String stage,
            int expectedOperation,
            int actualOperation,
            String detail
    ) {
        DoorBleDiagnosticLog.record(
                eventType,
                stage,
                expectedOperation,
                actualOperation,
                gattOperationGate.activeOperation(),
                linkAuthenticated,
                requestWriteInFlight,
                negotiatedMtu,
                lastScanRssi,
                gattConnectionRetryCount,
                detail,
                operationTracker.snapshot()
        );
    }

    static String copyableDiagnostic() {
        return DoorBleDiagnosticLog.export();
    }

    // Matches advertisements carrying the door service data marker byte.
    private static List<ScanFilter> doorScanFilters() {
        return Collections.singletonList(new ScanFilter.Builder()
                .setServiceData(
                        new ParcelUuid(SERVICE_UUID),
                        new byte[]{3}
                )
                .build());
    }

    /**
     * Returns null when there is no success source. A start time of 0 means the unlock write was
     * never timed, and the duration is then 0. Otherwise elapsed time is clamped at 0. Example:
     * started at 10 000 ms, now 10 480 ms, gives 480.
     */
    private UnlockDiagnostic createUnlockDiagnostic(UnlockSuccessSource successSource) {
        if (successSource == null) {
            return null;
        }
        long writeToSuccessMillis = 0L;
        if (unlockWriteStartedAtElapsedRealtime > 0L) {
            writeToSuccessMillis = Math.max(
                    0L,
                    SystemClock.elapsedRealtime() - unlockWriteStartedAtElapsedRealtime
            );
        }
        return new UnlockDiagnostic(
                writeToSuccessMillis,
                negotiatedMtu,
                unlockWriteFrameCount,
                successSource
        );
    }

    private void succeed(UnlockDiagnostic diagnostic) {
        if (completed) {
            return;
        }
        // The generation is captured before teardown, so the posted callback can tell whether a
        // newer attempt has started since.
        final long attemptGeneration = activeAttemptGeneration;
        DoorBleOperationContext operationContext = operationTracker.complete(
                DoorBleOperationContext.Stage.SUCCESS
        );
        completed = true;
        // Every pending runnable on this handler is removed before closeGatt. The force-close
        // timer that retireGatt posts therefore survives. Swapping these two calls would cancel
        // it.
        mainHandler.removeCallbacksAndMessages(null);
        stopScan();
        Callback activeCallback = callback;
        // Clearing the callback makes progress runnables that are already posted skip, because
        // they compare the current callback with the one they captured.
        callback = null;
        activeDevice = null;
        closeGatt();
        if (activeCallback != null) {
            mainHandler.post(() -> {
                if (attemptGate.isCurrent(attemptGeneration)) {
                    activeCallback.onSuccess(operationContext, diagnostic);
                }
            });
        }
    }

    /**
     * A null status is ignored and leaves the attempt open. Only the legacy admin callback is
     * notified here.
     */
    private void completeLegacyAdminWebOperation(DoorAdminWebStatus terminalStatus) {
        if (completed || terminalStatus == null) {
            return;
        }
        final long attemptGeneration = activeAttemptGeneration;
        operationTracker.complete(DoorBleOperationContext.Stage.SUCCESS);
        completed = true;
        mainHandler.removeCallbacksAndMessages(null);
        stopScan();
        LegacyAdminWebCallback activeCallback = legacyAdminWebCallback;
        legacyAdminWebCallback = null;
        activeDevice = null;
        closeGatt();
        if (activeCallback != null) {
            mainHandler.post(() -> {
                if (attemptGate.isCurrent(attemptGeneration)) {
                    activeCallback.onResult(terminalStatus);
                }
            });
        }
    }

    private void fail(Failure failure) {
        if (completed) {
            return;
        }
        // Each registered callback kind is notified at most once, and only while this attempt is
        // still current.
        final long attemptGeneration = activeAttemptGeneration;
        DoorBleOperationContext operationContext = operationTracker.complete(
                DoorBleOperationContext.Stage.FAILURE
        );
        // Built before persistentSession is cleared, so the recovery state reflects the session as
        // it was when the failure happened. A null progress is passed through
        // DoorBlePersistentStatusPolicy.visibleProgress.
        DoorBleProgressEvent lostEvent = progressEvent(null, operationContext);
        completed = true;
        mainHandler.removeCallbacksAndMessages(null);
        stopScan();
        Callback activeCallback = callback;
        Callback activePersistentManualCallback = persistentManualCallback;
        PersistentCallback activePersistentCallback = persistentCallback;
        LegacyAdminWebCallback activeLegacyAdminWebCallback = legacyAdminWebCallback;
        callback = null;
        persistentManualCallback = null;
        persistentCallback = null;
        legacyAdminWebCallback = null;
        persistentSession = false;
        linkAuthenticated = false;
        linkAuthControlWritePending = false;
        requestWriteInFlight = false;
        cancelWriteEnqueueRetry();
        reconnectProgress = Progress.CONNECTING;
        activeDevice = null;
        recordDiagnostic("terminal_failure", "terminal_failure", 0, 0, failure + ":stage=" + gattStage);
        Log.e("DoorBleClient", "BLE terminal failure=" + failure + " stage=" + gattStage + " rssi=" + lastScanRssi + " retry=" + gattConnectionRetryCount);
        closeGatt();
        if (activeCallback != null) {
            mainHandler.post(() -> {
                if (attemptGate.isCurrent(attemptGeneration)) {
                    activeCallback.onFailure(failure, operationContext);
                }
            });
        }
        if (activePersistentManualCallback != null) {
            mainHandler.post(() -> {
                if (attemptGate.isCurrent(attemptGeneration)) {
                    activePersistentManualCallback.onFailure(failure, operationContext);
                }
            });
        }
        if (activePersistentCallback != null) {
            mainHandler.post(() -> {
                if (attemptGate.isCurrent(attemptGeneration)) {
                    activePersistentCallback.onLinkLost(failure, lostEvent);
                }
            });
        }
        if (activeLegacyAdminWebCallback != null) {
            mainHandler.post(() -> {
                if (attemptGate.isCurrent(attemptGeneration)) {
                    activeLegacyAdminWebCallback.onFailure(failure);
                }
            });
        }
    }

    /**
     * Callbacks are captured when progress is dispatched. Each posted runnable checks two things
     * again on the main thread: the attempt is still current, and the same callback is still
     * registered. Progress queued before a terminal outcome is therefore dropped.
     */
    private void dispatchProgress(Progress progress) {
        DoorBleProgressEvent event = progressEvent(progress, operationTracker.snapshot());
        Callback activeCallback = callback;
        Callback activePersistentManualCallback = persistentManualCallback;
        PersistentCallback activePersistentCallback = persistentCallback;
        LegacyAdminWebCallback activeLegacyAdminWebCallback = legacyAdminWebCallback;
        final long attemptGeneration = activeAttemptGeneration;
        DoorBleOperationContext operationContext = event.operationContext;
        if (activeCallback != null) {
            mainHandler.post(() -> {
                if (isCurrentAttempt(attemptGeneration)
                        && callback == activeCallback) {
                    activeCallback.onProgress(event.progress, operationContext);
                }
            });
        }
        if (activePersistentManualCallback != null) {
            mainHandler.post(() -> {
                if (isCurrentAttempt(attemptGeneration)
                        && persistentManualCallback
                        == activePersistentManualCallback) {
                    activePersistentManualCallback.onProgress(
                            event.progress,
                            operationContext
                    );
                }
            });
        }
        if (activePersistentCallback != null) {
            mainHandler.post(() -> {
                if (isCurrentAttempt(attemptGeneration)
                        && persistentCallback == activePersistentCallback) {
                    activePersistentCallback.onProgress(event);
                }
            });
        }
        if (activeLegacyAdminWebCallback != null) {
            mainHandler.post(() -> {
                if (isCurrentAttempt(attemptGeneration)
                        && legacyAdminWebCallback == activeLegacyAdminWebCallback) {
                    // The legacy callback receives the raw progress. The others receive the
                    // policy-adjusted progress from the event.
                    activeLegacyAdminWebCallback.onProgress(progress);
                }
            });
        }
    }

    private static boolean isLegacyAdminWebOperation(int operation) {
        return operation == 4
                || operation == 5
                || operation == 6;
    }

    /**
     * SUBMITTED_UNCONFIRMED is reported only while a persistent session is recovering a submitted
     * operation. The GATT generation is 0 when no GATT is active.
     */
    private DoorBleProgressEvent progressEvent(
            Progress progress,
            DoorBleOperationContext operationContext
    ) {
        DoorBleProgressEvent.RecoveryState recoveryState =
                persistentSession && recoveringSubmittedOperation
                        ? DoorBleProgressEvent.RecoveryState.SUBMITTED_UNCONFIRMED
                        : DoorBleProgressEvent.RecoveryState.NORMAL;
        Progress visibleProgress = DoorBlePersistentStatusPolicy.visibleProgress(
                recoveryState,
                progress
        );
        return new DoorBleProgressEvent(
                visibleProgress,
                operationContext,
                presentationGeneration,
                recoveryState,
                intentCycleGate.quarantinedCycleId(),
                intentCycleGate.quarantinedContextId(),
                activeGattGeneration
        );
    }

    /**
     * Stamped into every later progress event, so receivers can tell events from different
     * presentations apart.
     */
    private void advancePresentationGeneration() {
        presentationGeneration++;
    }

    /**
     * Pending writes, prewarm and deferred requests are cancelled before the GATT reference is
     * dropped, so none of them runs against a link that is closing. Generation 0 marks that no
     * GATT is active.
     */
    private void closeGatt() {
        cancelWriteEnqueueRetry();
        cancelIntentTrackingPrewarm();
        clearPendingWriteCallback();
        clearDeferredSignedRequest();
        BluetoothGatt activeGatt = gatt;
        gatt = null;
        activeGattGeneration = 0L;
        sessionGate.clear(activeGatt);
        retireGatt(activeGatt, "local_session_close");
        requestedConnectionPriority = -1;
    }

    // Drops all pending reads and writes bound to this GATT and retires it.
    private void poisonGatt(BluetoothGatt poisonedGatt) {
        if (poisonedGatt == null) {
            return;
        }
        // Session fields are cleared only if the poisoned GATT is the active one. Pending read
        // state and queued work are cleared in every case.
        if (poisonedGatt == gatt) {
            gatt = null;
            gattConnected = false;
            activeGattGeneration = 0L;
        }
        sessionGate.clear(poisonedGatt);
        pendingStatusReadPurpose = StatusReadPurpose.NONE;
        pendingStatusReadSessionGeneration = 0L;
        pendingStatusReadGeneration = 0L;
        pendingStatusReadRequestGeneration = 0L;
        pendingChallengeReadGeneration = 0L;
        pendingChallengeReadGattGeneration = 0L;
        deferredPersistentStatus = null;
        cancelStatusReadWatchdog();
        cancelWriteEnqueueRetry();
        cancelIntentTrackingPrewarm();
        clearPendingWriteCallback();
        clearDeferredSignedRequest();
        gattOperationGate.reset();
        requestedConnectionPriority = -1;
        retireGatt(poisonedGatt, "local_protocol_poison");
    }

    private void retireGatt(BluetoothGatt activeGatt) {
        retireGatt(activeGatt, "local_generation_replaced");
    }

    // Requests a disconnect and forces close() if no disconnect callback arrives in time.
    private void retireGatt(BluetoothGatt activeGatt, String initiator) {
        // A GATT already waiting for disconnect is closed at once instead of being asked to
        // disconnect a second time.
        if (activeGatt == pendingGattClose) {
            closePendingGattImmediately();
            return;
        }
        // At most one GATT waits for its disconnect callback at a time. Any earlier one is closed
        // now.
        closePendingGattImmediately();
        if (activeGatt == null) {
            return;
        }
        pendingGattClose = activeGatt;
        recordDiagnostic(
                "gatt_disconnect_requested",
                "local_gatt_retire",
                0,
                0,
                "initiator=" + (initiator == null ? "local_generation_replaced" : initiator)
        );
        activeGatt.disconnect();
        // If no disconnect callback arrives within 750 ms, the close is forced.
        // closeDisconnectedGatt cancels this when the callback arrives.
        mainHandler.postDelayed(forceGattCloseRunnable, 750L);
    }

    /**
     * close() is always called on the disconnected GATT, even when it is neither the active GATT
     * nor the pending one.
     */
    private void closeDisconnectedGatt(BluetoothGatt disconnectedGatt) {
        sessionGate.clear(disconnectedGatt);
        if (disconnectedGatt == gatt) {
            cancelIntentTrackingPrewarm();
            gatt = null;
            gattConnected = false;
            activeGattGeneration = 0L;
            requestedConnectionPriority = -1;
        }
        if (disconnectedGatt == pendingGattClose) {
            mainHandler.removeCallbacks(forceGattCloseRunnable);
            pendingGattClose = null;
        }
        disconnectedGatt.close();
        completeCancellation();
    }

    private void closePendingGattImmediately() {
        BluetoothGatt closingGatt = pendingGattClose;
        pendingGattClose = null;
        if (closingGatt != null) {
            closingGatt.close();
        }
    }

    // Runs the pending cancellation completion once no GATT remains open.
    private void completeCancellation() {
        // Cancellation completes only after both the active GATT and the pending close are gone.
        // Otherwise the later disconnect or the force-close calls this again.
        if (gatt != null || pendingGattClose != null) {
            return;
        }
        // The completion is cleared before it runs, so a re-entrant call cannot run it twice.
        Runnable completion = cancellationCompletion;
        cancellationCompletion = null;
        if (completion != null) {
            completion.run();
        }
    }
}
