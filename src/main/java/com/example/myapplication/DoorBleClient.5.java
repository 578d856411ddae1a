package com.example.myapplication;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.BluetoothLeScanner;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import java.util.UUID;

/**
 * BLE door client state machine. Timers run on the main looper, and attempt, gatt, operation,
 * request and prewarm generations let delayed callbacks detect that they are stale.
 */
final class DoorBleClient {
    private static final UUID SERVICE_UUID =
            UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID STATUS_UUID =
            UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
    /**
     * NONE means no status read is pending.
     */
    enum StatusReadPurpose { NONE, INITIAL, POST_WRITE, RECONCILE }

    enum Failure {
        BLUETOOTH_UNAVAILABLE, BLUETOOTH_OFF, PERMISSION_DENIED, DEVICE_NOT_FOUND,
        CONNECTION_FAILED, PROTOCOL_ERROR, LOCAL_CREDENTIAL_ERROR, AUTHENTICATION_FAILED, REJECTED, COOLDOWN,
        SENSOR_BLOCKED, INTENT_EXPIRED, ALREADY_UNLOCKED_FOR_CYCLE,
        OUTPUT_ERROR, TIMEOUT
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final DoorBleWriteGate writeGate = new DoorBleWriteGate();
    private final DoorBleSessionGate sessionGate = new DoorBleSessionGate();
    private final DoorBleAttemptGate attemptGate = new DoorBleAttemptGate();
    private final DoorBleStatusGate statusGate = new DoorBleStatusGate();
    private final DoorBleGattOperationGate gattOperationGate = new DoorBleGattOperationGate();
    private final DoorBleOperationTracker operationTracker = new DoorBleOperationTracker();
    private BluetoothGatt gatt;
    private BluetoothLeScanner scanner;
    private boolean scanRunning;
    private boolean completed;
    /**
     * 0 means no challenge response is expected.
     */
    private int expectedChallengeOperation = 0;
    private boolean challengeReadStarted;
    private boolean requestWriteInFlight;
    private boolean unlockTokenWritten;
    private boolean persistentSession;
    private boolean linkAuthenticated;
    private boolean recoveringSubmittedOperation;
    private boolean gattConnected;
    private boolean serviceDiscoveryStarted;
    private long persistentOperationGeneration;
    private long activeAttemptGeneration;
    private long activeGattGeneration;
    private long presentationGeneration;
    private Runnable scanTimeout;
    private Runnable persistentStatusPollRunnable;
    private Callback persistentManualCallback;
    private Runnable statusReadWatchdogRunnable;
    private Runnable mtuCallbackTimeout;
    private Runnable postWriteStatusRetryRunnable;
    private Runnable postWriteStatusDeadlineRunnable;
    private long postWriteStatusDeadlineMillis;
    private long postWriteStatusNotBeforeMillis;
    private long submittedOperationNotificationBaseline;
    private boolean initialStatusFlowPending;
    private boolean mtuRequestStarted;
    private long pendingStatusReadSessionGeneration;
    private long pendingStatusReadGeneration;
    private long pendingStatusReadRequestGeneration;
    private String deferredPersistentStatus;
    /**
     * -1 means no cycle id is expected.
     */
    private long expectedCycleId = -1L;
    private StatusReadPurpose pendingStatusReadPurpose = StatusReadPurpose.NONE;
    /**
     * -1 means no priority has been requested on this link yet.
     */
    private int requestedConnectionPriority = -1;
    private int consecutiveStableStatusReads;
    private int consecutiveReconcileStatusReadFailures;
    private boolean finalReconcileProbePending;
    private boolean intentTrackingPrewarmActive;
    private long intentTrackingPrewarmGeneration;
    private long intentTrackingPrewarmStartedElapsedMs;
    private Runnable intentTrackingPrewarmTimeoutRunnable;

    private void schedulePersistentStatusPoll(long delayMillis) {
        if (!persistentSession || !linkAuthenticated || !gattConnected || gatt == null) {
            return;
        }
        // At most one poll is pending; scheduling again replaces the previous one.
        if (persistentStatusPollRunnable != null) mainHandler.removeCallbacks(persistentStatusPollRunnable);
        long expectedAttemptGeneration = activeAttemptGeneration;
        long expectedGattGeneration = activeGattGeneration;
        BluetoothGatt expectedGatt = gatt;
        persistentStatusPollRunnable = () -> {
            // Generations and gatt were captured at scheduling time. A poll outlives a reconnect
            // or a new attempt only as a no-op.
            if (!isCurrentGatt(expectedAttemptGeneration, expectedGatt, expectedGattGeneration) || !linkAuthenticated) return;
            persistentStatusPollRunnable = null;
            String deferredStatus = deferredPersistentStatus;
            // A deferred status is applied only when no challenge is expected, no status read is
            // pending and the GATT operation gate is idle. Otherwise it stays deferred for a later
            // poll.
            if (deferredStatus != null
                    && expectedChallengeOperation == 0
                    && pendingStatusReadPurpose == StatusReadPurpose.NONE
                    && gattOperationGate.isIdle()) {
                deferredPersistentStatus = null;
                handlePersistentDoorStatus(
                        expectedGatt,
                        deferredStatus,
                        null,
                        false,
                        false
                );
                schedulePersistentStatusPoll();
                return;
            }
            // Busy with a challenge or a read, so the poll just reschedules instead of issuing a
            // read.
            if (expectedChallengeOperation != 0
                    || pendingStatusReadPurpose != StatusReadPurpose.NONE) {
                schedulePersistentStatusPoll();
                return;
            }
            if (!readDoorStatus(
                    expectedGatt,
                    getCharacteristic(expectedGatt, STATUS_UUID),
                    StatusReadPurpose.RECONCILE
            )) {
                // The read was not started, so polling continues rather than stopping.
                schedulePersistentStatusPoll();
            }
        };
        mainHandler.postDelayed(
                persistentStatusPollRunnable,
                delayMillis
        );
    }

    /**
     * Also resets the post-write deadline bookkeeping to 0 so a later write starts fresh.
     */
    private void cancelPersistentStatusReconciliation() {
        if (persistentStatusPollRunnable != null) {
            mainHandler.removeCallbacks(persistentStatusPollRunnable);
            persistentStatusPollRunnable = null;
        }
        if (postWriteStatusRetryRunnable != null) {
            mainHandler.removeCallbacks(postWriteStatusRetryRunnable);
            postWriteStatusRetryRunnable = null;
        }
        if (postWriteStatusDeadlineRunnable != null) {
            mainHandler.removeCallbacks(postWriteStatusDeadlineRunnable);
            postWriteStatusDeadlineRunnable = null;
        }
        postWriteStatusDeadlineMillis = 0L;
        postWriteStatusNotBeforeMillis = 0L;
        submittedOperationNotificationBaseline = 0L;
    }

    /**
     * Records the generations of the read being guarded so only that read can time out.
     */
    private void armStatusReadWatchdog(
            BluetoothGatt expectedGatt,
            StatusReadPurpose purpose,
            long expectedOperationGeneration,
            long expectedRequestGeneration
    ) {
        // At most one status-read watchdog is armed at a time.
        cancelStatusReadWatchdog();
        long timeoutMillis = DoorBleInitializationPolicy.statusReadTimeoutMillis(purpose);
        // A non-positive timeout for this purpose means no watchdog is armed.
        if (timeoutMillis <= 0L) return;
        long expectedAttemptGeneration = activeAttemptGeneration;
        long expectedGattGeneration = activeGattGeneration;
        recordDiagnostic(
                "status_read_watchdog_armed",
                "status_read_watchdog",
                0,
                0,
                purpose.name() + ":" + timeoutMillis + "ms"
        );
        statusReadWatchdogRunnable = () -> {
            // The watchdog acts only if the same read is still pending. Purpose, operation
            // generation and request generation must all match, so a newer read or a completed one
            // makes this timer a no-op.
            if (!isCurrentGatt(expectedAttemptGeneration, expectedGatt, expectedGattGeneration)
                    || pendingStatusReadPurpose != purpose
                    || pendingStatusReadGeneration != expectedOperationGeneration
                    || pendingStatusReadRequestGeneration != expectedRequestGeneration
            ) return;
            statusReadWatchdogRunnable = null;
            // The watchdog is already firing and its field was just nulled, so it is not cancelled
            // again. Completing STATUS_READ in the operation gate lets queued GATT work proceed.
            clearPendingStatusRead(false);
            // A signed request held back behind this read takes priority over timeout handling.
            if (resumeDeferredSignedRequest(expectedGatt)) return;
            setGattStage("status_read_callback_timeout_" + purpose);
            // An INITIAL read can still succeed if a status notification was buffered meanwhile.
            if (purpose == StatusReadPurpose.INITIAL
                    && continueInitializationFromBufferedStatus(expectedGatt)
            ) {
                recordDiagnostic(
                        "status_read_timeout_recovered",
                        "initial_status_notification_fallback",
                        0,
                        0,
                        "timeoutMs=" + timeoutMillis
                );
                return;
            }
            recordDiagnostic(
                    "status_read_timeout",
                    "status_read_timeout",
                    0,
                    0,
                    purpose.name() + ":" + timeoutMillis + "ms,notification="
                            + statusGate.hasStatus() + ",requestGeneration="
                            + expectedRequestGeneration
            );
            // POST_WRITE and RECONCILE timeouts are soft and retried. Any other purpose, INITIAL
            // included, fails the attempt as PROTOCOL_ERROR.
            if (purpose == StatusReadPurpose.POST_WRITE
                    || purpose == StatusReadPurpose.RECONCILE
            ) {
                handleStatusReadSoftFailure(
                        expectedGatt,
                        purpose,
                        "callback_timeout=" + timeoutMillis
                );
                return;
            }
            retryPreWriteFailure(
                    -1,
                    Failure.PROTOCOL_ERROR
            );
        };
        mainHandler.postDelayed(statusReadWatchdogRunnable, timeoutMillis);
    }

    private void handleStatusReadSoftFailure(
            BluetoothGatt expectedGatt,
            StatusReadPurpose purpose,
            String reason
    ) {
        // POST_WRITE failures are retried within the post-write deadline; the remaining time is
        // logged, floored at 0.
        if (purpose == StatusReadPurpose.POST_WRITE) {
            recordDiagnostic(
                    "status_read_soft_recovery",
                    "post_write_soft_retry",
                    0,
                    0,
                    reason
                            + ",deadlineRemainingMs="
                            + Math.max(
                                    0L,
                                    postWriteStatusDeadlineMillis - SystemClock.elapsedRealtime()
                            )
            );
            schedulePostWriteStatusRetry(expectedGatt);
            return;
        }

        if (purpose != StatusReadPurpose.RECONCILE) return;
        // Any reconcile failure breaks the streak of stable reads.
        consecutiveStableStatusReads = 0;
        int failureCount = consecutiveReconcileStatusReadFailures + 1;
        consecutiveReconcileStatusReadFailures = failureCount;
        recordDiagnostic(
                "status_read_soft_recovery",
                "reconcile_soft_retry",
                0,
                0,
                reason + ",failure=" + failureCount + "/3"
        );
        if (!DoorBleStatusRecoveryPolicy.shouldRebuildAfterReconcileFailure(failureCount)) {
            schedulePersistentStatusPoll(
                    DoorBleStatusRecoveryPolicy.reconcileRetryDelayMillis(failureCount)
            );
            return;
        }

        // Defer the rebuild while the link has seen recent activity.
        long activityAgeMillis = currentGattActivityAgeMillis();
        // Worked example: activity 4000 ms ago with a 2000 ms retry delay gives max(2000, 11000) =
        // 11000 ms. The next poll then lands no earlier than 15 s after the last activity.
        if (activityAgeMillis < 15000L) {
            long delayMillis = Math.max(
                    DoorBleStatusRecoveryPolicy.reconcileRetryDelayMillis(failureCount),
                    15000L - activityAgeMillis
            );
            recordDiagnostic(
                    "status_read_soft_recovery_deferred",
                    "reconcile_activity_recent",
                    0,
                    0,
                    "failures=" + failureCount
                            + ",activityAgeMs=" + activityAgeMillis
                            + ",delayMs=" + delayMillis
            );
            schedulePersistentStatusPoll(delayMillis);
            return;
        }

        // One extra probe is allowed before a rebuild. The flag is not cleared here, so the next
        // failure that reaches this point skips the probe.
        if (!finalReconcileProbePending) {
            finalReconcileProbePending = true;
            long delayMillis = DoorBleStatusRecoveryPolicy.reconcileRetryDelayMillis(failureCount);
            recordDiagnostic(
                    "status_read_final_probe_scheduled",
                    "reconcile_final_probe",
                    0,
                    0,
                    "failures=" + failureCount
                            + ",activityAgeMs=" + activityAgeMillis
                            + ",delayMs=" + delayMillis
            );
            schedulePersistentStatusPoll(delayMillis);
            return;
        }

        // If a frame was already submitted, its outcome is unknown, so the link is not rebuilt
        // silently.
        if (operationTracker.snapshot().anyFrameSubmitted) {
            handleSubmittedOperationUnconfirmed();
            return;
        }

        recordDiagnostic(
                "status_read_soft_recovery_exhausted",
                "reconcile_rebuild",
                0,
                0,
                reason + ",failures=" + failureCount + ",activityAgeMs=" + activityAgeMillis
        );
        rebuildPersistentLinkAfterOperationTimeout("local_health_rebuild");
    }

    /**
     * The default form also cancels the watchdog; only the watchdog itself passes false.
     */
    private void clearPendingStatusRead() {
        clearPendingStatusRead(true);
    }

    private void clearPendingStatusRead(boolean cancelWatchdog) {
        // Zeroed generations never match a watchdog armed for an earlier read.
        pendingStatusReadPurpose = StatusReadPurpose.NONE;
        pendingStatusReadSessionGeneration = 0L;
        pendingStatusReadGeneration = 0L;
        pendingStatusReadRequestGeneration = 0L;
        gattOperationGate.complete(DoorBleGattOperationGate.Operation.STATUS_READ);
        if (cancelWatchdog) cancelStatusReadWatchdog();
    }

    private void cancelStatusReadWatchdog() {
        if (statusReadWatchdogRunnable != null) {
            mainHandler.removeCallbacks(statusReadWatchdogRunnable);
            statusReadWatchdogRunnable = null;
        }
    }

    private void stopScan() {
        if (scanTimeout != null) mainHandler.removeCallbacks(scanTimeout);
        // stopScan is called only while a scan is running; the timeout is removed either way.
        if (scanRunning && scanner != null) scanner.stopScan(scanCallback);
        scanRunning = false;
    }

    private boolean isCurrentAttempt(long expectedAttemptGeneration) {
        // Once completed, every attempt generation counts as stale.
        return !completed && attemptGate.isCurrent(expectedAttemptGeneration);
    }

    /**
     * This checks against the current generations, so it only confirms the gatt object is the live
     * session. Deferred callbacks use the three-argument form with values captured when they were
     * posted.
     */
    private boolean isCurrentGatt(BluetoothGatt activeGatt) {
        return isCurrentAttempt(activeAttemptGeneration)
                && sessionGate.isCurrent(activeGatt, activeGattGeneration);
    }

    private boolean isCurrentGatt(
            long expectedAttemptGeneration,
            BluetoothGatt activeGatt,
            long expectedGattGeneration
    ) {
        return isCurrentAttempt(expectedAttemptGeneration)
                && sessionGate.isCurrent(activeGatt, expectedGattGeneration);
    }

    private void beginOperationContextIfNeeded(int operation) {
        DoorBleOperationContext current = operationTracker.snapshot();
        // An already active operation of the same code keeps its generation instead of starting a
        // new context.
        if (current.isActive() && current.operation == operation) {
            persistentOperationGeneration = current.operationGeneration;
            return;
        }
        DoorBleOperationContext started = operationTracker.beginOperation(
                operation,
                operation == 1
                        ? expectedCycleId
                        : -1L,
                DoorBleOperationContext.Stage.SELECTING_CHALLENGE
        );
        persistentOperationGeneration = started.operationGeneration;
    }

    private BluetoothGattCharacteristic getCharacteristic(BluetoothGatt activeGatt, UUID uuid) {
        // Returns null before discovery has found the service; the characteristic itself may also
        // be null.
        if (activeGatt.getService(SERVICE_UUID) == null) return null;
        return activeGatt.getService(SERVICE_UUID).getCharacteristic(uuid);
    }

    private void beginServiceDiscovery(BluetoothGatt activeGatt) {
        // Discovery is started at most once while serviceDiscoveryStarted stays set.
        if (completed || serviceDiscoveryStarted) return;
        serviceDiscoveryStarted = true;
        setGattStage("discovering_services");
        if (!activeGatt.discoverServices()) {
            retryPreWriteFailure(-1, Failure.PROTOCOL_ERROR);
        }
    }

    private boolean requestHighConnectionPriority(BluetoothGatt activeGatt) {
        return requestConnectionPriority(
                activeGatt,
                BluetoothGatt.CONNECTION_PRIORITY_HIGH,
                "high"
        );
    }

    private boolean requestBalancedConnectionPriority(BluetoothGatt activeGatt) {
        return requestConnectionPriority(
                activeGatt,
                BluetoothGatt.CONNECTION_PRIORITY_BALANCED,
                "balanced"
        );
    }

    private boolean requestConnectionPriority(
            BluetoothGatt activeGatt,
            int priority,
            String priorityName
    ) {
        if (!isCurrentGatt(activeGatt)) return false;
        // A repeat of the last accepted priority is not sent again. The -1 initial value ensures
        // the first request always goes out. A rejected request leaves the recorded value
        // unchanged.
        if (requestedConnectionPriority == priority) return true;
        boolean accepted = activeGatt.requestConnectionPriority(priority);
        recordDiagnostic(
                "connection_priority_request",
                accepted ? "connection_priority_" + priorityName : "connection_priority_rejected",
                0,
                0,
                "priority=" + priorityName + ",accepted=" + accepted
        );
        if (accepted) requestedConnectionPriority = priority;
        return accepted;
    }

    /**
     * Prewarm applies only to an authenticated persistent link with an initialized protocol. It
     * also needs no manual callback and no challenge, request, token or recovery in flight.
     */
    private boolean canPrewarmPersistentIntentTracking(BluetoothGatt activeGatt) {
        return persistentSession
                && linkAuthenticated
                && gattConnected
                && gatt == activeGatt
                && writeGate.isProtocolInitialized()
                && persistentManualCallback == null
                && expectedChallengeOperation == 0
                && !challengeReadStarted
                && !requestWriteInFlight
                && !unlockTokenWritten
                && !recoveringSubmittedOperation
                && isCurrentGatt(activeGatt);
    }

    private void beginPersistentIntentTrackingPrewarm(BluetoothGatt activeGatt) {
        recordDiagnostic(
                "intent_tracking_received",
                "intent_tracking",
                0,
                0,
                null
        );
        if (!canPrewarmPersistentIntentTracking(activeGatt)) {
            recordDiagnostic(
                    "intent_tracking_ignored",
                    "intent_tracking_ineligible",
                    0,
                    0,
                    null
            );
            return;
        }

        // Repeated tracking events keep the prewarm alive for at most 10000 ms from its start.
        // Each one re-arms the timer at min(3000, remaining). Example: started 8500 ms ago leaves
        // a 1500 ms timer.
        if (intentTrackingPrewarmActive) {
            long elapsed = Math.max(
                    0L,
                    SystemClock.elapsedRealtime() - intentTrackingPrewarmStartedElapsedMs
            );
            long remainingBudget = 10000L - elapsed;
            if (remainingBudget <= 0L) {
                recordDiagnostic(
                        "intent_tracking_ignored",
                        "intent_tracking_budget_exhausted",
                        0,
                        0,
                        "elapsedMs=" + elapsed
                );
                return;
            }
            if (intentTrackingPrewarmTimeoutRunnable != null) {
                mainHandler.removeCallbacks(intentTrackingPrewarmTimeoutRunnable);
            }
            schedulePersistentIntentTrackingPrewarmTimeout(
                    activeGatt,
                    Math.min(
                            3000L,
                            remainingBudget
                    ),
                    "intent_tracking_keepalive",
                    elapsed
            );
            return;
        }

        intentTrackingPrewarmActive = true;
        intentTrackingPrewarmStartedElapsedMs = SystemClock.elapsedRealtime();
        // High priority is requested once per prewarm; keepalives only move the timer.
        boolean priorityAccepted = requestHighConnectionPriority(activeGatt);
        recordDiagnostic(
                "connection_priority_high_requested",
                "intent_tracking_prewarm",
                0,
                0,
                "accepted=" + priorityAccepted
        );
        schedulePersistentIntentTrackingPrewarmTimeout(
                activeGatt,
                3000L,
                "intent_tracking_timeout",
                0L
        );
    }

    private void schedulePersistentIntentTrackingPrewarmTimeout(
            BluetoothGatt activeGatt,
            long delayMs,
            String reason,
            long elapsedMs
    ) {
        // Bumping the generation makes any earlier timeout runnable stale even if removal misses
        // it.
        long expectedPrewarmGeneration = intentTrackingPrewarmGeneration + 1L;
        intentTrackingPrewarmGeneration = expectedPrewarmGeneration;
        long expectedAttemptGeneration = activeAttemptGeneration;
        long expectedGattGeneration = activeGattGeneration;
        long expectedPresentationGeneration = presentationGeneration;
        intentTrackingPrewarmTimeoutRunnable = () -> {
            // Balanced priority is restored only if nothing changed since scheduling and the link
            // is still eligible.
            if (!intentTrackingPrewarmActive
                    || intentTrackingPrewarmGeneration != expectedPrewarmGeneration
                    || presentationGeneration != expectedPresentationGeneration
                    || !isCurrentGatt(
                            expectedAttemptGeneration,
                            activeGatt,
                            expectedGattGeneration
                    )
                    || !canPrewarmPersistentIntentTracking(activeGatt)
            ) {
                return;
            }
            intentTrackingPrewarmActive = false;
            intentTrackingPrewarmTimeoutRunnable = null;
            requestBalancedConnectionPriority(activeGatt);
            recordDiagnostic(
                    "connection_priority_balanced_restored",
                    reason,
                    0,
                    0,
                    "elapsedMs="
                            + Math.max(
                                    elapsedMs,
                                    SystemClock.elapsedRealtime()
                                            - intentTrackingPrewarmStartedElapsedMs
                            )
            );
        };
        mainHandler.postDelayed(intentTrackingPrewarmTimeoutRunnable, delayMs);
    }

    private void cancelIntentTrackingPrewarm() {
        // The generation bump invalidates a runnable already dequeued for execution.
        intentTrackingPrewarmGeneration += 1L;
        intentTrackingPrewarmActive = false;
        intentTrackingPrewarmStartedElapsedMs = 0L;
        if (intentTrackingPrewarmTimeoutRunnable != null) {
            mainHandler.removeCallbacks(intentTrackingPrewarmTimeoutRunnable);
            intentTrackingPrewarmTimeoutRunnable = null;
        }
    }

    private void takeOverIntentTrackingPrewarm(
            BluetoothGatt activeGatt,
            String reason
    ) {
        // Unlike the restore variant, this leaves the connection priority as it is.
        if (!intentTrackingPrewarmActive) return;
        cancelIntentTrackingPrewarm();
        if (isCurrentGatt(activeGatt)) {
            recordDiagnostic(
                    "intent_tracking_prewarm_taken_over",
                    "intent_ready",
                    0,
                    0,
                    reason
            );
        }
    }

    private void restoreBalancedAfterIntentTrackingPrewarm(
            BluetoothGatt activeGatt,
            String reason
    ) {
        if (!intentTrackingPrewarmActive) return;
        cancelIntentTrackingPrewarm();
        if (isCurrentGatt(activeGatt)) {
            requestBalancedConnectionPriority(activeGatt);
            recordDiagnostic(
                    "connection_priority_balanced_restored",
                    "intent_tracking_clear",
                    0,
                    0,
                    reason
            );
        }
    }

    private void requestMtuThenContinue(BluetoothGatt activeGatt) {
        // The MTU exchange runs once per initial status flow.
        if (!initialStatusFlowPending || !isCurrentGatt(activeGatt)) return;
        if (mtuRequestStarted) return;
        mtuRequestStarted = true;
        setGattStage("requesting_mtu");
        // 247 is the requested MTU. If the stack accepts the request, a 1500 ms timer covers a
        // missing onMtuChanged. If it rejects it, initialization continues at the current MTU.
        if (activeGatt.requestMtu(247)) {
            long expectedAttemptGeneration = activeAttemptGeneration;
            long expectedGattGeneration = activeGattGeneration;
            mtuCallbackTimeout = () -> handleMtuCallbackTimeout(
                    expectedAttemptGeneration,
                    activeGatt,
                    expectedGattGeneration
            );
            mainHandler.postDelayed(
                    mtuCallbackTimeout,
                    1500L
            );
        } else {
            setGattStage("mtu_request_rejected");
            continueAfterInitialStatusRead(activeGatt);
        }
    }
}
