package com.example.myapplication;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class DoorBleClient {
    private static final UUID CHALLENGE_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID STATUS_UUID = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");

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

    enum UnlockSuccessSource {
        NOTIFICATION,
        POST_WRITE_READ
    }

    private enum WriteEnqueuePurpose {
        CHALLENGE_SELECTOR,
        LINK_AUTH_REQUEST,
        UNLOCK_FRAME
    }

    enum StatusReadPurpose {
        NONE,
        INITIAL,
        POST_WRITE,
        RECONCILE
    }

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final DoorBleStatusGate statusGate = new DoorBleStatusGate();
    private final DoorBleGattOperationGate gattOperationGate = new DoorBleGattOperationGate();
    private long activeAttemptGeneration;
    private long activeGattGeneration;
    private final DoorBleOperationTracker operationTracker = new DoorBleOperationTracker();

    private BluetoothGatt gatt;
    private boolean persistentSession;
    private boolean recoveringSubmittedOperation;
    private boolean unlockTokenWritten;

    private boolean requestWriteInFlight;
    private boolean linkAuthControlWritePending;
    private boolean explicitChallengeSelectWritePending;
    private boolean initialStatusFlowPending;
    private boolean initialStatusReadCompleted;
    private int expectedChallengeOperation;
    private long expectedCycleId = -1L;
    private long postWriteStatusNotBeforeMillis;
    private long postWriteStatusDeadlineMillis;
    private Runnable postWriteStatusRetryRunnable;
    private Runnable postWriteStatusDeadlineRunnable;
    private Runnable persistentStatusPollRunnable;
    private StatusReadPurpose pendingStatusReadPurpose = StatusReadPurpose.NONE;
    private long pendingStatusReadSessionGeneration;
    private long pendingStatusReadGeneration;
    private long statusReadRequestGeneration;
    private long pendingStatusReadRequestGeneration;

    private final DoorBleIntentCycleGate intentCycleGate = new DoorBleIntentCycleGate();
    private final ExecutorService credentialSigningExecutor = Executors.newSingleThreadExecutor();

    private String unlockAttemptId;
    private DoorBleRecoverySnapshot pendingRecoverySnapshot = DoorBleRecoverySnapshot.empty();

    private boolean readDoorStatus(
            BluetoothGatt activeGatt,
            BluetoothGattCharacteristic statusCharacteristic,
            StatusReadPurpose purpose) {
        if (!isCurrentGatt(activeGatt) || statusCharacteristic == null
                || pendingStatusReadPurpose != StatusReadPurpose.NONE) {
            return false;
        }
        if (!gattOperationGate.begin(DoorBleGattOperationGate.Operation.STATUS_READ)) {
            return false;
        }
        // The gate is taken before the not-before check, so a too-early POST_WRITE read must
        // release it again. Returning false lets the caller reschedule the read.
        if (purpose == StatusReadPurpose.POST_WRITE
                && SystemClock.elapsedRealtime() < postWriteStatusNotBeforeMillis) {
            gattOperationGate.complete(DoorBleGattOperationGate.Operation.STATUS_READ);
            return false;
        }
        DoorBleOperationContext operation = operationTracker.snapshot();
        pendingStatusReadPurpose = purpose;
        pendingStatusReadSessionGeneration = operation.sessionGeneration;
        pendingStatusReadGeneration = operation.operationGeneration;
        // Every read attempt gets a new request generation, even one that is rejected at enqueue,
        // so diagnostics can tell successive requests apart.
        pendingStatusReadRequestGeneration = ++statusReadRequestGeneration;
        if (!activeGatt.readCharacteristic(statusCharacteristic)) {
            // Copied before clearing so the diagnostic still names the rejected request.
            long failedRequestGeneration = pendingStatusReadRequestGeneration;
            clearPendingStatusRead();
            recordDiagnostic("status_read_enqueue_rejected",
                    "status_read_enqueue_rejected",
                    0,
                    0,
                    purpose + ":requestGeneration=" + failedRequestGeneration);
            if (purpose == StatusReadPurpose.POST_WRITE || purpose == StatusReadPurpose.RECONCILE) {
                // The soft-failure path takes over, so the read counts as handled.
                handleStatusReadSoftFailure(activeGatt, purpose, "enqueue_rejected");
                return true;
            }
            return false;
        }
        recordDiagnostic("status_read_started",
                "status_read",
                0,
                0,
                purpose.name());
        armStatusReadWatchdog(activeGatt, purpose, pendingStatusReadGeneration,
                pendingStatusReadRequestGeneration);
        return true;
    }

    private void handleStatusRead(BluetoothGatt activeGatt, byte[] payload) {
        // A read result is accepted only while a status read is pending and the gate still shows
        // STATUS_READ. Anything else is a late or duplicate callback and changes no state.
        boolean unexpectedCallback = pendingStatusReadPurpose == StatusReadPurpose.NONE
                || gattOperationGate.activeOperation()
                != DoorBleGattOperationGate.Operation.STATUS_READ;
        if (unexpectedCallback) {
            recordDiagnostic("stale_status_read", "status_read_callback_ignored",
                    0, 0, "requestGeneration=" + pendingStatusReadRequestGeneration);
            return;
        }
        // The pending fields are copied before they are cleared. The checks below use the copies.
        StatusReadPurpose purpose = pendingStatusReadPurpose;
        long readSessionGeneration = pendingStatusReadSessionGeneration;
        long readGeneration = pendingStatusReadGeneration;
        long completedRequestGeneration = pendingStatusReadRequestGeneration;
        clearPendingStatusRead();
        markCurrentGattActivity("status_read");
        recordDiagnostic("status_read_completed", "status_read_complete",
                0, 0, purpose + ":requestGeneration=" + completedRequestGeneration);
        // A null payload is decoded as an empty status string, not rejected.
        String status = new String(
                payload == null ? new byte[0] : payload, StandardCharsets.UTF_8);
        // The INITIAL read continues setup (MTU, then any deferred challenge read) without the
        // operation-generation check applied to later reads.
        if (purpose == StatusReadPurpose.INITIAL) {
            initialStatusReadCompleted = true;
            statusGate.recordInitial(status);
            initialStatusFlowPending = true;
            requestMtuThenContinue(activeGatt);
            runDeferredChallengeRead(activeGatt);
            return;
        }
        if (purpose == StatusReadPurpose.NONE) {
            setGattStage("unexpected_status_read");
            return;
        }
        // A result from an older operation is ignored, but polling is kept alive so the status is
        // still refreshed.
        if (!operationTracker.isCurrent(readSessionGeneration, readGeneration)) {
            setGattStage("stale_status_read_ignored");
            schedulePersistentStatusPoll();
            return;
        }
        if (purpose == StatusReadPurpose.RECONCILE) {
            recordSuccessfulPersistentStatusRead();
        }

        // Only a POST_WRITE read can confirm the unlock as terminal. RECONCILE and other reads
        // pass false and carry no success source.
        boolean postWriteSuccess = DoorBleTransactionPolicy.acceptsConfirmedTerminal(
                operationTracker.snapshot(),
                readGeneration,
                purpose == StatusReadPurpose.POST_WRITE);
        handleDoorStatus(activeGatt,
                status,
                purpose == StatusReadPurpose.POST_WRITE ? UnlockSuccessSource.POST_WRITE_READ : null,
                postWriteSuccess,
                purpose == StatusReadPurpose.RECONCILE);
        // A deferred signed request takes priority over further status reads on this link.
        if (resumeDeferredSignedRequest(activeGatt)) {
            return;
        }
        // If the token is still marked written after the status was handled, no terminal outcome
        // was reached yet, so another read is scheduled. The deadline check bounds how often this
        // repeats.
        if (purpose == StatusReadPurpose.POST_WRITE
                && unlockTokenWritten
                && isCurrentGatt(activeGatt)) {
            schedulePostWriteStatusRetry(activeGatt);
        }
        // The persistent poll is scheduled only if none is pending, so repeated reads do not stack
        // pollers.
        if (persistentStatusPollRunnable == null) {
            schedulePersistentStatusPoll();
        }
        runDeferredChallengeRead(activeGatt);
    }

    private void handleCharacteristicReadFailure(UUID uuid, int status) {
        recordDiagnostic("characteristic_read_failed", "read_failed", 0, 0,
                uuid + ":" + status);
        // This callback has no GATT argument, so recovery here uses the current gatt field.
        if (STATUS_UUID.equals(uuid)) {
            boolean statusReadActive = pendingStatusReadPurpose != StatusReadPurpose.NONE
                    && gattOperationGate.activeOperation()
                    == DoorBleGattOperationGate.Operation.STATUS_READ;
            if (!statusReadActive) {
                recordDiagnostic("stale_status_read_failure", "read_failure_ignored",
                        0, 0, "status=" + status);
                return;
            }
            StatusReadPurpose purpose = pendingStatusReadPurpose;
            clearPendingStatusRead();
            if (resumeDeferredSignedRequest(gatt)) {
                return;
            }
            if (purpose == StatusReadPurpose.POST_WRITE || purpose == StatusReadPurpose.RECONCILE) {
                handleStatusReadSoftFailure(gatt, purpose, "callback_status=" + status);
            } else if (purpose == StatusReadPurpose.INITIAL
                    && continueInitializationFromBufferedStatus(gatt)) {
                return;
            } else {
                retryPreWriteFailure(status, Failure.PROTOCOL_ERROR);
            }
        } else if (CHALLENGE_UUID.equals(uuid)) {
            // A challenge read failure discards the link and gives up the unsubmitted attempt in
            // the cycle gate before retrying, so the next challenge is judged afresh.
            if (!isExpectedChallengeRead(gatt)) {
                recordDiagnostic("stale_challenge_read_failure",
                        "read_failure_ignored",
                        0,
                        0,
                        "status=" + status);
                return;
            }
            poisonGatt(gatt);
            intentCycleGate.abandonUnsubmittedAttempt();
            retryPreWriteFailure(status, Failure.PROTOCOL_ERROR);
        }
    }

    private void handleCharacteristicWriteFailure(int status, WriteEnqueuePurpose purpose) {
        // Captured before reset so the diagnostic records which operation the failed write
        // interrupted.
        DoorBleGattOperationGate.Operation activeOperation = gattOperationGate.activeOperation();
        if (purpose == WriteEnqueuePurpose.CHALLENGE_SELECTOR
                || purpose == WriteEnqueuePurpose.LINK_AUTH_REQUEST) {
            // A failed control write clears both pending flags, so the next attempt starts without
            // a stale control step.
            linkAuthControlWritePending = false;
            explicitChallengeSelectWritePending = false;
        }
        gattOperationGate.reset();
        requestWriteInFlight = false;
        recordDiagnostic("characteristic_write_failed", "write_failed", 0, 0,
                activeOperation + ":" + purpose + ":" + status);
        // Once any frame has reached the door, a blind retry could repeat an operation the door
        // may already have acted on. From then on, a write failure goes through the unconfirmed
        // path and is never treated as a plain connection failure.
        if (operationTracker.snapshot().anyFrameSubmitted) {
            handleSubmittedOperationUnconfirmed();
        } else {
            retryPreWriteFailure(status, Failure.CONNECTION_FAILED);
        }
    }

    private void handleChallengeRead(BluetoothGatt activeGatt, byte[] challenge) {
        // A stale challenge read leaves the operation gate untouched; only the expected read
        // completes it.
        if (!isExpectedChallengeRead(activeGatt)) {
            setGattStage("stale_challenge_read_ignored");
            return;
        }
        gattOperationGate.complete(DoorBleGattOperationGate.Operation.CHALLENGE_READ);
        DoorBleProtocol.ChallengeFrame challengeFrame;
        try {
            challengeFrame = DoorBleProtocol.parseChallengeFrame(challenge);
            // A challenge is refused when none is expected or its operation differs. For operation
            // 1 outside a persistent session, its context must also equal the cycle id already
            // seen.
            if (expectedChallengeOperation == 0
                    || challengeFrame.operation != expectedChallengeOperation
                    || (expectedChallengeOperation == 1
                    && !persistentSession && challengeFrame.contextId != expectedCycleId)) {
                recoverFromChallengeOperationMismatch(activeGatt, challengeFrame.operation);
                return;
            }
        } catch (IllegalArgumentException error) {
            recordDiagnostic("challenge_parse_failed", "challenge_parse", 0, 0,
                    error.getClass().getSimpleName());
            poisonGatt(activeGatt);
            failActiveOperation(Failure.PROTOCOL_ERROR);
            return;
        }
        recordDiagnostic("challenge_read", "challenge_valid",
                challengeFrame.operation, challengeFrame.operation,
                "contextId=" + challengeFrame.contextId);
        recordDiagnostic("challenge_received", "challenge_valid",
                challengeFrame.operation, challengeFrame.operation, null);
        if (challengeFrame.operation == 1) {
            expectedCycleId = challengeFrame.contextId;
            operationTracker.setCycleId(challengeFrame.contextId);
            DoorBleIntentCycleGate.ContextDecision contextDecision = intentCycleGate.observeContext(
                    challengeFrame.contextId,
                    challengeFrame.contextId,
                    SystemClock.elapsedRealtime());
            recordDiagnostic("cycle_context_observed", "cycle_context_" + contextDecision,
                    challengeFrame.operation, challengeFrame.operation,
                    "cycleId=" + challengeFrame.contextId + ",quarantinedContextId="
                            + intentCycleGate.quarantinedContextId());
            // A quarantined context is never signed. The link drops to balanced priority, the
            // operation resets and only status polling continues.
            if (contextDecision == DoorBleIntentCycleGate.ContextDecision.BLOCK_QUARANTINED_CONTEXT) {
                setGattStage("cycle_quarantine_same_context");
                requestBalancedConnectionPriority(activeGatt);
                resetPersistentOperation();
                dispatchProgress(Progress.SYNCHRONIZING);
                schedulePersistentStatusPoll();
                return;
            }
            if (contextDecision == DoorBleIntentCycleGate.ContextDecision.ALLOW_NEW_CONTEXT) {
                boolean released = intentCycleGate.commitNewContext(
                        challengeFrame.contextId, challengeFrame.contextId);
                // A released quarantine clears recovery state from the earlier cycle, so it cannot
                // affect the new one.
                if (released) {
                    recoveringSubmittedOperation = false;
                    pendingRecoverySnapshot = DoorBleRecoverySnapshot.empty();
                    advancePresentationGeneration();
                    recordDiagnostic("cycle_quarantine_released", "new_cycle_context",
                            0, 0, "contextId=" + challengeFrame.contextId);
                }
            }
        }
        dispatchProgress(Progress.AUTHENTICATING);
        // Each accepted challenge gets a fresh attempt id before signing starts.
        unlockAttemptId = java.util.UUID.randomUUID().toString();
        operationTracker.setAttemptId(unlockAttemptId);
        operationTracker.transition(DoorBleOperationContext.Stage.SIGNING);
        setGattStage("signing");
        recordDiagnostic("signing_started", "signing",
                challengeFrame.operation, challengeFrame.operation, null);
        dispatchUnlockSignature(activeGatt, challengeFrame);
    }

    private void dispatchUnlockSignature(
            BluetoothGatt activeGatt,
            DoorBleProtocol.ChallengeFrame challengeFrame) {
        // Generations and the operation snapshot are captured now, because the signature arrives
        // later on another thread and must be checked against them.
        long attemptGeneration = activeAttemptGeneration;
        long activeSessionGattGeneration = activeGattGeneration;
        DoorBleOperationContext startedOperation = operationTracker.snapshot();
        final byte[] credentialId;
        final byte[] transcript;
        // Credential lookup and transcript building run on the calling thread, so their failures
        // are reported at once, before any background work.
        try {
            credentialId = DoorLocalCredentials.credentialId(context);
            transcript = DoorBleProtocol.buildSigningTranscript(
                    challengeFrame.operation,
                    DoorLocalCredentials.doorUuid(context),
                    DoorLocalCredentials.memberId(context),
                    credentialId,
                    challengeFrame.challenge,
                    challengeFrame.contextId);
        } catch (Exception error) {
            recordDiagnostic("credential_sign_failed", "credential_sign",
                    challengeFrame.operation, challengeFrame.operation,
                    error.getClass().getSimpleName());
            failActiveOperation(isLocalCredentialException(error)
                    ? Failure.LOCAL_CREDENTIAL_ERROR
                    : Failure.PROTOCOL_ERROR);
            return;
        }

        // Signing runs on the single-thread executor, one signature at a time and off the main
        // thread. Both outcomes are posted back to the main handler before touching client state.
        credentialSigningExecutor.execute(() -> {
            try {
                byte[] signature = DoorLocalCredentials.sign(context, transcript);
                byte[] unlockRequest = DoorBleProtocol.buildUnlockRequest(
                        credentialId,
                        challengeFrame.challenge,
                        challengeFrame.contextId,
                        signature);
                mainHandler.post(() -> {
                    // A signature for a replaced GATT, an older operation or a changed stage is
                    // discarded and nothing is written.
                    if (!isCurrentSigningOperation(attemptGeneration, activeGatt,
                            activeSessionGattGeneration, startedOperation,
                            challengeFrame.operation)) {
                        recordDiagnostic("stale_credential_signature",
                                "signature_ignored", challengeFrame.operation,
                                challengeFrame.operation, null);
                        return;
                    }
                    recordDiagnostic("signing_completed", "signing",
                            challengeFrame.operation, challengeFrame.operation, null);
                    writeUnlockRequest(activeGatt, unlockRequest);
                });
            } catch (Exception error) {
                // A signing error from a stale operation is dropped silently, so it cannot fail a
                // newer one.
                mainHandler.post(() -> {
                    if (!isCurrentSigningOperation(attemptGeneration, activeGatt,
                            activeSessionGattGeneration, startedOperation,
                            challengeFrame.operation)) {
                        return;
                    }
                    recordDiagnostic("credential_sign_failed", "credential_sign",
                            challengeFrame.operation, challengeFrame.operation,
                            error.getClass().getSimpleName());
                    failActiveOperation(isLocalCredentialException(error)
                            ? Failure.LOCAL_CREDENTIAL_ERROR
                            : Failure.PROTOCOL_ERROR);
                });
            }
        });
    }

    /**
     * All conditions must hold: same attempt and GATT generation, same operation generation, stage
     * still SIGNING, the same expected challenge operation, and no token written yet.
     */
    private boolean isCurrentSigningOperation(
            long attemptGeneration,
            BluetoothGatt expectedGatt,
            long expectedGattGeneration,
            DoorBleOperationContext startedOperation,
            int operation) {
        return isCurrentGatt(attemptGeneration, expectedGatt, expectedGattGeneration)
                && operationTracker.isCurrent(
                startedOperation.sessionGeneration, startedOperation.operationGeneration)
                && operationTracker.snapshot().stage == DoorBleOperationContext.Stage.SIGNING
                && expectedChallengeOperation == operation
                && !unlockTokenWritten;
    }

    /**
     * Example: a write finishing at 10000 ms elapsed allows the first read from 10080 ms and gives
     * up at 13000 ms. The first read is delayed by exactly the not-before gap.
     */
    private void beginPostWriteStatusReconciliation(BluetoothGatt activeGatt) {
        long now = SystemClock.elapsedRealtime();
        postWriteStatusNotBeforeMillis = now + 80L;
        postWriteStatusDeadlineMillis = now + 3000L;
        recordDiagnostic("post_write_confirmation_scheduled", "post_write_delay",
                0, 0, "initialDelayMs=80,deadlineMs=3000");
        schedulePostWriteStatusRead(
                activeGatt, 80L, "initial");
        armPostWriteStatusDeadline(activeGatt);
    }

    private void armPostWriteStatusDeadline(BluetoothGatt expectedGatt) {
        // Only one deadline is armed at a time; an older one is removed first.
        if (postWriteStatusDeadlineRunnable != null) {
            mainHandler.removeCallbacks(postWriteStatusDeadlineRunnable);
        }
        long attemptGeneration = activeAttemptGeneration;
        long gattGeneration = activeGattGeneration;
        DoorBleOperationContext operation = operationTracker.snapshot();
        postWriteStatusDeadlineRunnable = () -> {
            postWriteStatusDeadlineRunnable = null;
            // The deadline only acts while the same GATT, attempt and operation generation are
            // current and the token is still marked written. A deadline left over from an earlier
            // write therefore cannot end a newer operation.
            if (!isCurrentGatt(attemptGeneration, expectedGatt, gattGeneration)
                    || !operationTracker.isCurrent(
                    operation.sessionGeneration, operation.operationGeneration)
                    || !unlockTokenWritten) {
                return;
            }
            // Clearing the pending POST_WRITE read makes a late response look unexpected in
            // handleStatusRead, so it is dropped rather than handled after the outcome was already
            // declared unconfirmed.
            if (pendingStatusReadPurpose == StatusReadPurpose.POST_WRITE) {
                clearPendingStatusRead();
            }
            recordDiagnostic("post_write_confirmation_exhausted",
                    "post_write_deadline", 0, 0,
                    "deadlineMs=3000");
            handleSubmittedOperationUnconfirmed();
        };
        mainHandler.postDelayed(postWriteStatusDeadlineRunnable, 3000L);
    }

    private void schedulePostWriteStatusRetry(BluetoothGatt expectedGatt) {
        schedulePostWriteStatusRead(expectedGatt, 100L, "retry");
    }

    private void schedulePostWriteStatusRead(
            BluetoothGatt expectedGatt, long delayMs, String reason) {
        if (!isCurrentGatt(expectedGatt) || !unlockTokenWritten) {
            return;
        }
        // Once the deadline has passed, no further read is scheduled and the outcome is declared
        // unconfirmed.
        if (!DoorBleStatusRecoveryPolicy.shouldRetryPostWrite(
                SystemClock.elapsedRealtime(), postWriteStatusDeadlineMillis)) {
            recordDiagnostic("post_write_confirmation_exhausted",
                    "post_write_timeout", 0, 0, "reason=" + reason);
            handleSubmittedOperationUnconfirmed();
            return;
        }
        // Only one retry runnable is kept; a newer schedule replaces the older.
        if (postWriteStatusRetryRunnable != null) {
            mainHandler.removeCallbacks(postWriteStatusRetryRunnable);
        }
        long attemptGeneration = activeAttemptGeneration;
        long gattGeneration = activeGattGeneration;
        DoorBleOperationContext operation = operationTracker.snapshot();
        postWriteStatusRetryRunnable = () -> {
            postWriteStatusRetryRunnable = null;
            if (!isCurrentGatt(attemptGeneration, expectedGatt, gattGeneration)
                    || !operationTracker.isCurrent(
                    operation.sessionGeneration, operation.operationGeneration)
                    || !unlockTokenWritten) {
                return;
            }
            BluetoothGattCharacteristic status = getCharacteristic(expectedGatt, STATUS_UUID);
            // If the read could not start (gate busy, too early or another read pending), it is
            // tried again after 100 ms.
            if (!readDoorStatus(expectedGatt, status, StatusReadPurpose.POST_WRITE)) {
                schedulePostWriteStatusRetry(expectedGatt);
            }
        };
        recordDiagnostic("post_write_confirmation_retry",
                "post_write_retry_scheduled", 0, 0,
                "reason=" + reason + ",delayMs=" + delayMs);
        mainHandler.postDelayed(postWriteStatusRetryRunnable, delayMs);
    }

    /**
     * The default poll interval is 10000 ms.
     */
    private void schedulePersistentStatusPoll() {
        schedulePersistentStatusPoll(10000L);
    }

}
