package com.example.myapplication;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

// Write-enqueue handling, challenge read flow and status dispatch for the door unlock protocol.
final class DoorBleClient {
    private static final UUID CHALLENGE_UUID =
            UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID UNLOCK_UUID =
            UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");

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

    enum UnlockSuccessSource {
        NOTIFICATION,
        POST_WRITE_READ
    }

    private enum WriteEnqueuePurpose {
        CHALLENGE_SELECTOR,
        LINK_AUTH_REQUEST,
        UNLOCK_FRAME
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

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final DoorBleWriteGate writeGate = new DoorBleWriteGate();
    private final DoorBleGattOperationGate gattOperationGate = new DoorBleGattOperationGate();
    private final DoorBleOperationTracker operationTracker = new DoorBleOperationTracker();
    private final DoorBleIntentCycleGate intentCycleGate = new DoorBleIntentCycleGate();
    private final Object gattWriteEnqueueLock = new Object();

    private int deferredChallengeOperation = 0;
    private int expectedChallengeOperation = 0;

    private long activeAttemptGeneration;
    private long activeGattGeneration;

    private boolean challengeOperationRetryUsed;
    private boolean challengeReadStarted;
    private boolean explicitChallengeSelectWritePending;
    private boolean initialStatusReadCompleted;
    private boolean linkAuthControlWritePending;
    private boolean linkAuthenticated;
    private long pendingChallengeReadGattGeneration;
    private long pendingChallengeReadGeneration;
    private long persistentOperationGeneration;
    private boolean requestWriteInFlight;
    private int unlockFrameIndex;
    private boolean unlockTokenWritten;
    private long writeEnqueueGeneration;
    private int writeEnqueueRetryCount;
    private List<byte[]> unlockFrames = Collections.emptyList();
    private DoorBleRecoverySnapshot pendingRecoverySnapshot = DoorBleRecoverySnapshot.empty();
    private Progress reconnectProgress = Progress.CONNECTING;

    private boolean persistentSession;

    private boolean persistentUnlockReported;
    private boolean recoveringSubmittedOperation;

    private Runnable writeEnqueueRetryRunnable;
    private String deferredPersistentStatus;

    private WriteEnqueuePurpose pendingWriteCallbackPurpose;
    private long pendingWriteAttemptGeneration;
    private long pendingWriteGattGeneration;
    private long pendingWriteOperationGeneration;
    private long pendingWriteEnqueueGeneration;
    private int pendingWriteFrameIndex = -1;

    /**
     * Rolls back state for a write the stack would not enqueue. Selector and link-auth writes
     * always retry the attempt. For unlock frames the policy decides from whether any frame was
     * already submitted, and REPORT_UNCONFIRMED goes to unconfirmed handling instead of a retry.
     */
    private void handleWriteEnqueueFailure(WriteEnqueuePurpose purpose) {
        // Set before branching so every path below reconnects with RECOVERING_WRITE progress.
        reconnectProgress = Progress.RECOVERING_WRITE;
        if (purpose == WriteEnqueuePurpose.CHALLENGE_SELECTOR) {
            explicitChallengeSelectWritePending = false;
            gattOperationGate.complete(DoorBleGattOperationGate.Operation.CHALLENGE_SELECTOR_WRITE);
            retryPreWriteFailure(-1, Failure.CONNECTION_FAILED);
            return;
        }
        if (purpose == WriteEnqueuePurpose.LINK_AUTH_REQUEST) {
            linkAuthControlWritePending = false;
            gattOperationGate.complete(DoorBleGattOperationGate.Operation.CHALLENGE_SELECTOR_WRITE);
            retryPreWriteFailure(-1, Failure.CONNECTION_FAILED);
            return;
        }
        requestWriteInFlight = false;
        gattOperationGate.complete(DoorBleGattOperationGate.Operation.AUTH_REQUEST_WRITE);
        DoorBleWriteEnqueuePolicy.FailureAction failureAction =
                DoorBleWriteEnqueuePolicy.failureAction(operationTracker.snapshot().anyFrameSubmitted);
        if (failureAction == DoorBleWriteEnqueuePolicy.FailureAction.REPORT_UNCONFIRMED) {
            handleSubmittedOperationUnconfirmed();
            return;
        }
        retryPreWriteFailure(-1, Failure.CONNECTION_FAILED);
    }

    /**
     * Bumping writeEnqueueGeneration makes any captured write callback fail
     * isExpectedWriteCallback. Removing the posted runnable and zeroing the count gives the next
     * write a fresh retry budget.
     */
    private void cancelWriteEnqueueRetry() {
        synchronized (gattWriteEnqueueLock) {
            ++writeEnqueueGeneration;
            if (writeEnqueueRetryRunnable != null) {
                mainHandler.removeCallbacks(writeEnqueueRetryRunnable);
                writeEnqueueRetryRunnable = null;
            }
            writeEnqueueRetryCount = 0;
        }
    }

    private void capturePendingWriteCallback(
            BluetoothGatt activeGatt,
            WriteEnqueuePurpose purpose) {
        DoorBleOperationContext operation = operationTracker.snapshot();
        pendingWriteCallbackPurpose = purpose;
        pendingWriteAttemptGeneration = activeAttemptGeneration;
        pendingWriteGattGeneration = activeGattGeneration;
        pendingWriteOperationGeneration = operation.operationGeneration;
        pendingWriteEnqueueGeneration = writeEnqueueGeneration;
        // Only unlock frames record an index; -1 otherwise. A late callback for frame n is
        // rejected once unlockFrameIndex has moved on.
        pendingWriteFrameIndex = purpose == WriteEnqueuePurpose.UNLOCK_FRAME ? unlockFrameIndex : -1;
    }

    /**
     * Accepts a write callback only if every value captured at enqueue time still holds: the
     * UNLOCK_UUID characteristic, the same attempt and GATT, no cancel since (enqueue generation),
     * the same operation, and for unlock frames the same frame index. A null characteristic or no
     * pending purpose never matches.
     */
    private boolean isExpectedWriteCallback(
            BluetoothGatt activeGatt,
            BluetoothGattCharacteristic characteristic) {
        return pendingWriteCallbackPurpose != null
                && characteristic != null
                && UNLOCK_UUID.equals(characteristic.getUuid())
                && isCurrentGatt(
                pendingWriteAttemptGeneration,
                activeGatt,
                pendingWriteGattGeneration)
                && pendingWriteEnqueueGeneration == writeEnqueueGeneration
                && pendingWriteOperationGeneration
                == operationTracker.snapshot().operationGeneration
                && (pendingWriteCallbackPurpose != WriteEnqueuePurpose.UNLOCK_FRAME
                || pendingWriteFrameIndex == unlockFrameIndex);
    }

    private String writeCallbackDetail(BluetoothGattCharacteristic characteristic) {
        return "purpose=" + pendingWriteCallbackPurpose
                + ",uuid=" + (characteristic == null ? "null" : characteristic.getUuid())
                + ",attempt=" + pendingWriteAttemptGeneration
                + ",gatt=" + pendingWriteGattGeneration
                + ",operation=" + pendingWriteOperationGeneration
                + ",enqueue=" + pendingWriteEnqueueGeneration
                + ",frame=" + pendingWriteFrameIndex;
    }

    private void clearPendingWriteCallback() {
        pendingWriteCallbackPurpose = null;
        pendingWriteAttemptGeneration = 0;
        pendingWriteGattGeneration = 0;
        pendingWriteOperationGeneration = 0;
        pendingWriteEnqueueGeneration = 0;
        pendingWriteFrameIndex = -1;
    }

    /**
     * Example: the third of four frames gives "UNLOCK_FRAME:frame=3/4:detail". The index is
     * zero-based, hence the +1.
     */
    private String writeEnqueueDetail(WriteEnqueuePurpose purpose, String detail) {
        String frameDetail = purpose == WriteEnqueuePurpose.UNLOCK_FRAME
                ? ":frame=" + (unlockFrameIndex + 1) + "/" + unlockFrames.size()
                : "";
        return purpose + frameDetail + ":" + detail;
    }

    /**
     * At most one challenge read per attempt. A second call, or the gate refusing CHALLENGE_READ,
     * fails with PROTOCOL_ERROR instead of queueing.
     */
    private void beginChallengeReadNow(BluetoothGatt activeGatt, int operation) {
        if (challengeReadStarted
                || !gattOperationGate.begin(DoorBleGattOperationGate.Operation.CHALLENGE_READ)) {
            failActiveOperation(Failure.PROTOCOL_ERROR);
            return;
        }
        challengeReadStarted = true;
        operationTracker.transition(DoorBleOperationContext.Stage.READING_CHALLENGE);
        // Generations are taken after the transition, so they equal the operation generation the
        // read result is checked against.
        persistentOperationGeneration = operationTracker.snapshot().operationGeneration;
        pendingChallengeReadGeneration = persistentOperationGeneration;
        pendingChallengeReadGattGeneration = activeGattGeneration;
        setGattStage("reading_challenge");
        // Armed before issuing the read so a read that never calls back still ends the attempt.
        armOperationTimeout(15000L);
        dispatchProgress(Progress.READING_CHALLENGE);
        BluetoothGattCharacteristic challengeCharacteristic =
                getCharacteristic(activeGatt, CHALLENGE_UUID);
        if (challengeCharacteristic == null
                || !activeGatt.readCharacteristic(challengeCharacteristic)) {
            poisonGatt(activeGatt);
            failActiveOperation(Failure.PROTOCOL_ERROR);
            return;
        }
        // Logged only once the stack has accepted the read.
        recordDiagnostic("challenge_read_started", "challenge_read", operation, 0, null);
    }

    /**
     * Runs only when an operation is deferred (0 means none), the gate is idle, no read has
     * started and the GATT is current. Otherwise the deferral stays for a later call.
     */
    private void runDeferredChallengeRead(BluetoothGatt activeGatt) {
        int operation = deferredChallengeOperation;
        if (operation == 0
                || !gattOperationGate.isIdle()
                || challengeReadStarted
                || !isCurrentGatt(activeGatt)) {
            return;
        }
        // Cleared before starting, so a re-entrant call cannot start the same read twice.
        deferredChallengeOperation = 0;
        beginChallengeRead(activeGatt, operation);
    }

    /**
     * One resync per attempt. The first mismatch re-reads after 100 ms with the expected
     * operation; a second mismatch falls back to retryPreWriteFailure.
     */
    private void recoverFromChallengeOperationMismatch(
            BluetoothGatt activeGatt,
            int actualOperation) {
        // Copied to a local because the delayed lambda must use the value from the mismatch, not
        // whatever the field holds 100 ms later.
        int expectedOperation = expectedChallengeOperation;
        recordDiagnostic(
                "challenge_operation_mismatch",
                "challenge_resync",
                expectedOperation,
                actualOperation,
                null);

        // Cleared so the started check in beginChallengeReadNow lets the re-read through.
        challengeReadStarted = false;
        if (!challengeOperationRetryUsed) {
            challengeOperationRetryUsed = true;
            setGattStage("resyncing_challenge_operation");
            dispatchProgress(Progress.SYNCHRONIZING);
            mainHandler.postDelayed(() -> {
                // The re-read is dropped if the GATT changed or the flow reached a write during
                // the delay.
                if (!isCurrentGatt(activeGatt)
                        || requestWriteInFlight
                        || unlockTokenWritten) {
                    return;
                }
                beginChallengeRead(activeGatt, expectedOperation);
            }, 100L);
            return;
        }

        setGattStage("challenge_operation_resync_failed");
        recordDiagnostic(
                "challenge_operation_resync_failed",
                "reconnecting",
                expectedOperation,
                actualOperation,
                null);
        retryPreWriteFailure(-1, Failure.CONNECTION_FAILED);
    }

    /**
     * Any IllegalStateException counts as a local credential error. Other exceptions count only if
     * their message contains one of the two markers; a null message never matches.
     */
    private static boolean isLocalCredentialException(Exception cause) {
        String message = cause.getMessage();
        return cause instanceof IllegalStateException
                || (message != null
                && (message.contains("KEY_UNAVAILABLE")
                || message.contains("CREDENTIAL_NOT_CONFIGURED")));
    }

    private void handleDoorStatus(
            BluetoothGatt activeGatt,
            String rawStatus,
            UnlockSuccessSource successSource,
            boolean confirmedTerminal,
            boolean reconcileReadSucceeded) {
        if (!isCurrentGatt(activeGatt)) {
            return;
        }
        if (persistentSession) {
            handlePersistentDoorStatus(
                    activeGatt,
                    rawStatus,
                    successSource,
                    confirmedTerminal,
                    reconcileReadSucceeded);
            return;
        }
        // Null is treated as empty so the comparisons below need no null checks.
        String status = rawStatus == null ? "" : rawStatus.trim();
        // The admin-web result is checked first and only after the token is written and confirmed.
        // A status it does not recognise falls through to normal handling.
        if (isLegacyAdminWebOperation(expectedChallengeOperation)
                && unlockTokenWritten
                && confirmedTerminal) {
            DoorAdminWebStatus adminWebStatus = DoorAdminWebStatus.fromLegacyBleStatus(status);
            if (adminWebStatus != null) {
                completeLegacyAdminWebOperation(adminWebStatus);
                return;
            }
        }
        // Ignored once the token is written. A read starts only after the initial status read. If
        // a read is already pending, only the timeout and progress are refreshed.
        if ("INTENT_READY".equals(status) && !unlockTokenWritten) {
            if (!writeGate.isProtocolInitialized()) {
                setGattStage("intent_ready_waiting_protocol");
                return;
            }
            if (initialStatusReadCompleted && !challengeReadStarted) {
                beginChallengeRead(activeGatt, 1);
            } else if (challengeReadStarted) {
                armOperationTimeout(15000L);
                dispatchProgress(Progress.AUTHENTICATING);
            }
            return;
        }
        if (("UNLOCK_ACCEPTED".equals(status)
                || "ALREADY_UNLOCKED_FOR_CYCLE".equals(status))
                && confirmedTerminal) {
            succeed(createUnlockDiagnostic(successSource));
            return;
        }
        // Attendance statuses end a non-persistent attempt only for operation 9.
        if ("ATTENDANCE_ACCEPTED".equals(status)
                && confirmedTerminal
                && expectedChallengeOperation == 9) {
            succeed(createUnlockDiagnostic(successSource));
            return;
        }
        if ("ATTENDANCE_REJECTED".equals(status)
                && confirmedTerminal
                && expectedChallengeOperation == 9) {
            fail(Failure.AUTHENTICATION_FAILED);
            return;
        }
        // Returns even after the token is written, so this status never fails the attempt. Waiting
        // gets 30 s against 15 s for a challenge read.
        if ("WAITING_FOR_DEPARTURE".equals(status)) {
            if (!unlockTokenWritten) {
                armOperationTimeout(30000L);
                dispatchProgress(Progress.WAITING_FOR_DEPARTURE);
            }
            return;
        }
        if ("CHALLENGE_ISSUED".equals(status)) {
            return;
        }
        // Every status below this point waits for protocol initialisation; the ones above are
        // handled either way.
        if (!writeGate.isProtocolInitialized()) {
            setGattStage("status_waiting_protocol_" + status);
            return;
        }
        if (!unlockTokenWritten && challengeReadStarted) {
            // A challenge read is pending and no token has been written yet: ignore
            // other status until the read result arrives.
            return;
        }
        if ("INTENT_WAITING".equals(status) && !unlockTokenWritten) {
            armOperationTimeout(30000L);
            dispatchProgress(Progress.WAITING_FOR_INTENT);
            if (initialStatusReadCompleted) {
                beginChallengeRead(activeGatt, 1);
            }
            return;
        }
        // Only confirmed terminal statuses fail the attempt; unconfirmed ones are dropped.
        Failure terminalFailure = terminalFailureForStatus(status);
        if (terminalFailure != null && confirmedTerminal) {
            fail(terminalFailure);
        }
    }

    private void handlePersistentDoorStatus(
            BluetoothGatt activeGatt,
            String rawStatus,
            UnlockSuccessSource successSource,
            boolean confirmedTerminal,
            boolean reconcileReadSucceeded) {
        String status = rawStatus == null ? "" : rawStatus.trim();
        if (!writeGate.isProtocolInitialized()) {
            setGattStage("persistent_status_waiting_protocol_" + status);
            return;
        }
        if ("LINK_AUTH_REQUESTED".equals(status)
                || "LINK_AUTH_CHALLENGE_ISSUED".equals(status)
                || "CHALLENGE_ISSUED".equals(status)) {
            return;
        }
        // Link authentication completes only for operation 3 with a confirmed status.
        if ("LINK_AUTH_ACCEPTED".equals(status)
                && expectedChallengeOperation == 3
                && confirmedTerminal) {
            completePersistentLinkAuthentication();
            return;
        }
        // Before link authentication, only confirmed failures act. INTENT_READY is kept in
        // deferredPersistentStatus and anything else is dropped.
        if (!linkAuthenticated) {
            Failure failure = terminalFailureForStatus(status);
            if (failure != null && confirmedTerminal) {
                fail(failure);
                return;
            }
            if ("INTENT_READY".equals(status)) {
                setGattStage("intent_ready_waiting_link_auth");
                deferredPersistentStatus = status;
            }
            return;
        }
        if ("INTENT_TRACKING".equals(status)) {
            beginPersistentIntentTrackingPrewarm(activeGatt);
            return;
        }
        if ("INTENT_READY".equals(status)) {
            recordDiagnostic("intent_ready_received", "intent_ready", 0, 0, null);
            takeOverIntentTrackingPrewarm(activeGatt, "intent_ready");
            // An automatic read starts only with no operation pending, no unlock reported yet and
            // the gate admitting a probe at the current monotonic time. Otherwise a quarantined
            // cycle keeps the client synchronising.
            if (expectedChallengeOperation == 0 && !persistentUnlockReported
                    && intentCycleGate.tryBeginIntentProbe(SystemClock.elapsedRealtime())) {
                requestHighConnectionPriority(activeGatt);
                beginChallengeRead(activeGatt, 1);
            } else if (intentCycleGate.hasQuarantinedCycle()) {
                setGattStage("cycle_quarantine_waiting_for_state_change");
                dispatchProgress(Progress.SYNCHRONIZING);
            }
            return;
        }
        if ("UNLOCK_ACCEPTED".equals(status)
                && expectedChallengeOperation == 1
                && confirmedTerminal) {
            intentCycleGate.markTerminalConfirmed();
            reportPersistentUnlockSuccess(createUnlockDiagnostic(successSource));
            return;
        }
        if (DoorBlePersistentStatusPolicy.shouldConfirmQuarantinedTerminal(
                status,
                expectedChallengeOperation,
                isPersistentManualUnlockInProgress(),
                intentCycleGate.canConfirmQuarantinedCycle())) {
            restoreQuarantinedOperationForConfirmation();
            intentCycleGate.markTerminalConfirmed();
            recordDiagnostic(
                    "cycle_quarantine_confirmed",
                    "quarantined_terminal_status",
                    0,
                    0,
                    status + ":cycleId=" + intentCycleGate.quarantinedCycleId());
            reportPersistentUnlockSuccess(createUnlockDiagnostic(successSource));
            return;
        }
        if ("ALREADY_UNLOCKED_FOR_CYCLE".equals(status)
                && expectedChallengeOperation == 1
                && confirmedTerminal) {
            intentCycleGate.markTerminalConfirmed();
            reportPersistentUnlockSuccess(createUnlockDiagnostic(successSource));
            return;
        }
        // A manual unlock success does not mark the intent cycle confirmed.
        if ("UNLOCK_ACCEPTED".equals(status)
                && expectedChallengeOperation == 2
                && confirmedTerminal) {
            reportPersistentManualUnlockSuccess(createUnlockDiagnostic(successSource));
            return;
        }
        // Both attendance results for operation 1 share one report, told apart by the boolean.
        if (("ATTENDANCE_ACCEPTED".equals(status)
                || "ATTENDANCE_REJECTED".equals(status))
                && expectedChallengeOperation == 1
                && confirmedTerminal) {
            reportPersistentAttendanceResult("ATTENDANCE_ACCEPTED".equals(status), status);
            return;
        }
        if ("ATTENDANCE_ACCEPTED".equals(status)
                && expectedChallengeOperation == 9
                && confirmedTerminal) {
            reportPersistentManualUnlockSuccess(createUnlockDiagnostic(successSource));
            return;
        }
        if ("ATTENDANCE_REJECTED".equals(status)
                && expectedChallengeOperation == 9
                && confirmedTerminal) {
            fail(Failure.AUTHENTICATION_FAILED);
            return;
        }
        // Checked before the reset branches below, so an idle status arriving during an automatic
        // unlock cannot reset the active operation.
        if (("WAITING_FOR_DEPARTURE".equals(status)
                || "INTENT_WAITING".equals(status))
                && DoorBlePersistentStatusPolicy.shouldIgnoreIdleStatusDuringAutomaticUnlock(
                expectedChallengeOperation,
                challengeReadStarted,
                requestWriteInFlight,
                unlockTokenWritten)) {
            setGattStage("automatic_unlock_waiting_status_ignored");
            return;
        }
        if ("WAITING_FOR_DEPARTURE".equals(status)) {
            restoreBalancedAfterIntentTrackingPrewarm(activeGatt, "waiting_for_departure");
            resetPersistentOperation();
            requestBalancedConnectionPriority(activeGatt);
            // While a submitted operation is being recovered under quarantine, polling continues
            // instead of showing the idle state.
            if (recoveringSubmittedOperation && intentCycleGate.hasQuarantinedCycle()) {
                dispatchProgress(Progress.SYNCHRONIZING);
                schedulePersistentStatusPoll();
            } else {
                dispatchProgress(Progress.WAITING_FOR_DEPARTURE);
            }
            return;
        }
        if ("INTENT_WAITING".equals(status)) {
            restoreBalancedAfterIntentTrackingPrewarm(activeGatt, "intent_waiting");
            // Release needs both a successful reconcile read and the gate's agreement; only then
            // is the recovery state cleared.
            boolean releasedIntentQuarantine =
                    reconcileReadSucceeded
                            && intentCycleGate.releaseAfterSuccessfulReconcileIntentWaiting();
            if (releasedIntentQuarantine) {
                recoveringSubmittedOperation = false;
                pendingRecoverySnapshot = DoorBleRecoverySnapshot.empty();
                advancePresentationGeneration();
                recordDiagnostic("cycle_quarantine_released", "intent_waiting", 0, 0, null);
            }
            if (recoveringSubmittedOperation && intentCycleGate.hasQuarantinedCycle()) {
                dispatchProgress(Progress.SYNCHRONIZING);
                schedulePersistentStatusPoll();
                return;
            }
            resetPersistentOperation();
            requestBalancedConnectionPriority(activeGatt);
            dispatchProgress(Progress.WAITING_FOR_INTENT);
            return;
        }
        // In a persistent session a confirmed failure goes to the manual-unlock failure path if
        // one is in progress, otherwise to the persistent failure report.
        Failure failure = terminalFailureForStatus(status);
        if (failure != null && confirmedTerminal) {
            if (isPersistentManualUnlockInProgress()) {
                completePersistentManualUnlockFailure(failure);
                return;
            }
            reportPersistentOperationFailure(failure, status);
        }
    }
}
