package com.example.myapplication;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

final class DoorBleClient {
    enum Progress { SEARCHING, CONNECTING, WAITING_FOR_INTENT, WAITING_FOR_DEPARTURE, SYNCHRONIZING, RECOVERING_WRITE, READING_CHALLENGE, AUTHENTICATING, WRITING }
    enum Failure { BLUETOOTH_UNAVAILABLE, BLUETOOTH_OFF, PERMISSION_DENIED, DEVICE_NOT_FOUND, CONNECTION_FAILED, PROTOCOL_ERROR, LOCAL_CREDENTIAL_ERROR, AUTHENTICATION_FAILED, REJECTED, COOLDOWN, SENSOR_BLOCKED, INTENT_EXPIRED, ALREADY_UNLOCKED_FOR_CYCLE, OUTPUT_ERROR, TIMEOUT }

    private static final UUID UNLOCK_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    private enum WriteEnqueuePurpose {
        CHALLENGE_SELECTOR,
        LINK_AUTH_REQUEST,
        UNLOCK_FRAME
    }

    /**
     * accepted means the stack queued the write; retryable means a refused write may be tried
     * again under DoorBleWriteEnqueuePolicy.
     */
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

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final DoorBleWriteGate writeGate = new DoorBleWriteGate();
    private final DoorBleStatusGate statusGate = new DoorBleStatusGate();
    private final DoorBleGattOperationGate gattOperationGate = new DoorBleGattOperationGate();
    private final DoorBleOperationTracker operationTracker = new DoorBleOperationTracker();
    private final DoorBleIntentCycleGate intentCycleGate = new DoorBleIntentCycleGate();
    private final Object gattWriteEnqueueLock = new Object();
    private long activeAttemptGeneration;
    private long activeGattGeneration;
    private boolean challengeReadStarted;
    private byte[] deferredSignedRequest;
    private long deferredSignedRequestAttemptGeneration;
    private long deferredSignedRequestGattGeneration;
    private long deferredSignedRequestOperationGeneration;
    private boolean gattConnected;
    private boolean initialStatusFlowPending;
    private boolean initialStatusReadCompleted;
    private boolean linkAuthControlWritePending;
    private boolean linkAuthenticated;
    private boolean persistentSession;
    private boolean requestWriteInFlight;
    private long submittedOperationNotificationBaseline;
    private int unlockFrameIndex;
    private int unlockWriteFrameCount;
    private long unlockWriteStartedAtElapsedRealtime;
    private int writeEnqueueRetryCount;
    private boolean manualUnlock;
    private boolean unlockTokenWritten;
    private boolean doorSupportsExplicitChallengeSelect;
    private boolean explicitChallengeSelectWritePending;
    private Runnable writeEnqueueRetryRunnable;
    private long writeEnqueueGeneration;
    private int deferredChallengeOperation = 0;
    private int expectedChallengeOperation = 0;
    private int requestedStandaloneOperation = 0;
    private long expectedCycleId = -1L;
    /**
     * 23 is the default ATT MTU before any exchange, and unlock frames are sized from it until a
     * larger MTU is negotiated.
     */
    private int negotiatedMtu = 23;
    /**
     * Starts empty, so writeCurrentUnlockFrame fails the operation rather than writing before
     * frames are built.
     */
    private List<byte[]> unlockFrames = Collections.emptyList();

    private void handleMtuCallbackTimeout(long expectedAttemptGeneration, BluetoothGatt expectedGatt,
                                          long expectedGattGeneration) {
        // Continues without the MTU callback only if this is still the current, connected GATT and
        // the initial status flow has not already moved on.
        if (!isCurrentGatt(expectedAttemptGeneration, expectedGatt, expectedGattGeneration)
                || !gattConnected || !initialStatusFlowPending) return;
        setGattStage("mtu_callback_timeout");
        continueAfterInitialStatusRead(expectedGatt);
    }

    private void continueAfterInitialStatusRead(BluetoothGatt activeGatt) {
        if (!initialStatusFlowPending || !isCurrentGatt(activeGatt)) return;
        // Cleared first, so whichever of the MTU callback or its timeout arrives second returns at
        // the guard above.
        initialStatusFlowPending = false;
        String status = statusGate.latestStatus();
        // Must precede the branches below, because beginChallengeRead and beginLinkAuthentication
        // return early until the protocol is marked initialized.
        writeGate.markProtocolInitialized();
        setGattStage("protocol_initialized");
        // Precedence: persistent session, then a requested standalone operation (0 means none),
        // then manual unlock, then plain status handling.
        if (persistentSession) {
            beginLinkAuthentication(activeGatt);
            return;
        }
        if (requestedStandaloneOperation != 0) {
            beginChallengeRead(activeGatt, requestedStandaloneOperation);
        } else if (manualUnlock) {
            // operation 2: manual unlock
            beginChallengeRead(activeGatt, 2);
        } else {
            handleDoorStatus(activeGatt, status, null, false, false);
        }
    }

    private boolean continueInitializationFromBufferedStatus(BluetoothGatt activeGatt) {
        // Returns false when no status notification is buffered, leaving the caller to wait for
        // the status read.
        if (!isCurrentGatt(activeGatt) || !statusGate.hasStatus()) return false;
        initialStatusReadCompleted = true;
        initialStatusFlowPending = true;
        recordDiagnostic("initial_status_notification_fallback",
                "initial_status_notification_fallback", 0, 0, statusGate.latestStatus());
        requestMtuThenContinue(activeGatt);
        runDeferredChallengeRead(activeGatt);
        return true;
    }

    private void writeUnlockRequest(BluetoothGatt activeGatt, byte[] request) {
        if (!isCurrentGatt(activeGatt)) return;
        BluetoothGattCharacteristic unlock = getCharacteristic(activeGatt, UNLOCK_UUID);
        if (unlock == null) {
            failActiveOperation(Failure.PROTOCOL_ERROR);
            return;
        }
        try {
            // Frames are sized from negotiatedMtu and rebuilt on every call, including a resumed
            // deferred request. A request that cannot be framed is a protocol error.
            unlockFrames = new ArrayList<>(DoorBleProtocol.buildUnlockFrames(request, negotiatedMtu));
        } catch (IllegalArgumentException ignored) {
            failActiveOperation(Failure.PROTOCOL_ERROR);
            return;
        }
        // The index is reset before the gate check, so a deferred request starts again from frame
        // 0 when it resumes.
        unlockFrameIndex = 0;
        if (!gattOperationGate.begin(DoorBleGattOperationGate.Operation.AUTH_REQUEST_WRITE)) {
            if (deferSignedRequestUntilGattIsIdle(activeGatt, request)) {
                return;
            }
            failActiveOperation(Failure.PROTOCOL_ERROR);
            return;
        }
        clearDeferredSignedRequest();
        unlockWriteFrameCount = unlockFrames.size();
        writeGate.markUnlockWriteStarted();
        writeCurrentUnlockFrame(activeGatt);
    }

    /**
     * Deferral applies only while the GATT gate is busy with a STATUS_READ, the operation is still
     * SIGNING, no frame has gone out and no unlock token was written. Anything else returns false
     * and the caller fails the operation.
     */
    private boolean deferSignedRequestUntilGattIsIdle(BluetoothGatt activeGatt, byte[] request) {
        DoorBleOperationContext operationContext = operationTracker.snapshot();
        if (request == null
                || gattOperationGate.activeOperation() != DoorBleGattOperationGate.Operation.STATUS_READ
                || operationContext.stage != DoorBleOperationContext.Stage.SIGNING
                || operationContext.anyFrameSubmitted
                || unlockTokenWritten) {
            return false;
        }
        // The request is copied and tagged with the attempt, GATT and operation generations. A
        // later resume then writes it only on the same connection and operation.
        deferredSignedRequest = Arrays.copyOf(request, request.length);
        deferredSignedRequestAttemptGeneration = activeAttemptGeneration;
        deferredSignedRequestGattGeneration = activeGattGeneration;
        deferredSignedRequestOperationGeneration = operationContext.operationGeneration;
        setGattStage("signature_write_waiting_for_status_read");
        recordDiagnostic("signature_write_deferred_for_gatt",
                "signature_write_waiting_for_status_read", operationContext.operation, 0, null);
        return true;
    }

    private boolean resumeDeferredSignedRequest(BluetoothGatt activeGatt) {
        // While the gate is still busy, the deferred request is kept for a later try. It is
        // dropped only when the connection, operation or stage no longer match.
        if (deferredSignedRequest == null || !gattOperationGate.isIdle()) return false;
        DoorBleOperationContext operationContext = operationTracker.snapshot();
        if (!isCurrentGatt(deferredSignedRequestAttemptGeneration, activeGatt,
                deferredSignedRequestGattGeneration)
                || deferredSignedRequestOperationGeneration != operationContext.operationGeneration
                || operationContext.stage != DoorBleOperationContext.Stage.SIGNING
                || operationContext.anyFrameSubmitted
                || unlockTokenWritten) {
            clearDeferredSignedRequest();
            return false;
        }
        // The copy is taken and the slot cleared before calling writeUnlockRequest. If that call
        // defers again, it stores a fresh request that a later clear would otherwise wipe.
        byte[] request = Arrays.copyOf(deferredSignedRequest, deferredSignedRequest.length);
        clearDeferredSignedRequest();
        recordDiagnostic("signature_write_resumed", "signature_write_resumed",
                operationContext.operation, 0, null);
        writeUnlockRequest(activeGatt, request);
        return true;
    }

    private void clearDeferredSignedRequest() {
        deferredSignedRequest = null;
        deferredSignedRequestAttemptGeneration = 0;
        deferredSignedRequestGattGeneration = 0;
        deferredSignedRequestOperationGeneration = 0;
    }

    private void writeCurrentUnlockFrame(BluetoothGatt activeGatt) {
        // An empty frame list also lands here, since index 0 is not below size 0.
        if (unlockFrameIndex < 0 || unlockFrameIndex >= unlockFrames.size()) {
            failActiveOperation(Failure.PROTOCOL_ERROR);
            return;
        }
        BluetoothGattCharacteristic unlock = getCharacteristic(activeGatt, UNLOCK_UUID);
        if (unlock == null) {
            failActiveOperation(Failure.PROTOCOL_ERROR);
            return;
        }
        byte[] frame = unlockFrames.get(unlockFrameIndex);
        // Every frame is written with response, so each one produces a write callback before the
        // next is sent.
        int writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
        // For example, index 1 of 3 frames gives "enqueueing_signature_fragment_2_of_3".
        setGattStage(unlockFrames.size() == 1 ? "enqueueing_signature"
                : "enqueueing_signature_fragment_" + (unlockFrameIndex + 1) + "_of_" + unlockFrames.size());
        startCharacteristicWrite(activeGatt, unlock, frame, WriteEnqueuePurpose.UNLOCK_FRAME, writeType);
    }

    private void beginLinkAuthentication(BluetoothGatt activeGatt) {
        if (!persistentSession || linkAuthenticated || linkAuthControlWritePending
                || challengeReadStarted || !writeGate.isProtocolInitialized()
                || !isCurrentGatt(activeGatt)) return;
        // operation 3: link authentication
        beginChallengeRead(activeGatt, 3);
    }

    private void beginChallengeRead(BluetoothGatt activeGatt, int operation) {
        if (!writeGate.isProtocolInitialized()) return;
        if (challengeReadStarted || !isCurrentGatt(activeGatt)) return;
        requestHighConnectionPriority(activeGatt);
        // The operation context and expected operation are set before the idle check. A challenge
        // deferred behind a busy gate then keeps its operation.
        beginOperationContextIfNeeded(operation);
        expectedChallengeOperation = operation;
        if (!gattOperationGate.isIdle()) {
            deferredChallengeOperation = operation;
            setGattStage("challenge_deferred_" + gattOperationGate.activeOperation());
            dispatchProgress(Progress.SYNCHRONIZING);
            recordDiagnostic("challenge_deferred", "challenge_waiting_for_gatt",
                    operation, 0, gattOperationGate.activeOperation().name());
            return;
        }
        // Doors with explicit challenge select use it for every operation. Otherwise link
        // authentication (3) uses the single-byte request, and other operations read the challenge
        // directly.
        if (doorSupportsExplicitChallengeSelect) {
            beginExplicitChallengeSelect(activeGatt, operation);
        } else if (operation == 3) {
            beginLegacyLinkAuthentication(activeGatt);
        } else {
            beginChallengeReadNow(activeGatt, operation);
        }
    }

    private void beginExplicitChallengeSelect(BluetoothGatt activeGatt, int operation) {
        BluetoothGattCharacteristic unlock = getCharacteristic(activeGatt, UNLOCK_UUID);
        if (unlock == null || !gattOperationGate.begin(DoorBleGattOperationGate.Operation.CHALLENGE_SELECTOR_WRITE)) {
            failActiveOperation(Failure.PROTOCOL_ERROR);
            return;
        }
        explicitChallengeSelectWritePending = true;
        operationTracker.transition(DoorBleOperationContext.Stage.SELECTING_CHALLENGE);
        setGattStage("selecting_challenge_" + operation);
        // The 15 s timeout is armed before the write, so a write that is never confirmed still
        // ends the operation.
        armOperationTimeout(15_000L);
        startCharacteristicWrite(activeGatt, unlock,
                DoorBleProtocol.buildExplicitChallengeSelectRequest(operation),
                WriteEnqueuePurpose.CHALLENGE_SELECTOR);
    }

    private void beginLegacyLinkAuthentication(BluetoothGatt activeGatt) {
        BluetoothGattCharacteristic unlock = getCharacteristic(activeGatt, UNLOCK_UUID);
        if (unlock == null || !gattOperationGate.begin(DoorBleGattOperationGate.Operation.CHALLENGE_SELECTOR_WRITE)) {
            fail(Failure.PROTOCOL_ERROR);
            return;
        }
        linkAuthControlWritePending = true;
        operationTracker.transition(DoorBleOperationContext.Stage.SELECTING_CHALLENGE);
        setGattStage("requesting_link_auth");
        armOperationTimeout(15_000L);
        // single-byte link authentication request
        startCharacteristicWrite(activeGatt, unlock, new byte[]{(byte) 0xA4},
                WriteEnqueuePurpose.LINK_AUTH_REQUEST);
    }

    private void startCharacteristicWrite(BluetoothGatt activeGatt,
                                          BluetoothGattCharacteristic characteristic,
                                          byte[] value,
                                          WriteEnqueuePurpose purpose) {
        startCharacteristicWrite(activeGatt, characteristic, value, purpose,
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }

    private void startCharacteristicWrite(BluetoothGatt activeGatt,
                                          BluetoothGattCharacteristic characteristic,
                                          byte[] value,
                                          WriteEnqueuePurpose purpose,
                                          int writeType) {
        // Any pending retry is cancelled before a new write. The value is copied so retries resend
        // exactly these bytes even if the caller reuses the array.
        cancelWriteEnqueueRetry();
        attemptCharacteristicWrite(activeGatt, characteristic, Arrays.copyOf(value, value.length), purpose, writeType);
    }

    private void attemptCharacteristicWrite(BluetoothGatt activeGatt,
                                            BluetoothGattCharacteristic characteristic,
                                            byte[] value,
                                            WriteEnqueuePurpose purpose,
                                            int writeType) {
        synchronized (gattWriteEnqueueLock) {
            if (!isCurrentGatt(activeGatt)) return;
            WriteEnqueueResult result = enqueueCharacteristicWrite(activeGatt, characteristic, value, writeType);
            String enqueueDetail = writeEnqueueDetail(purpose, result.detail);
            if (!result.accepted && result.retryable) {
                recordDiagnostic("write_enqueue_busy", "write_enqueue_busy", 0, 0, enqueueDetail);
            }
            DoorBleWriteEnqueuePolicy.Decision decision = DoorBleWriteEnqueuePolicy.decide(
                    result.accepted, result.retryable, writeEnqueueRetryCount);
            if (decision == DoorBleWriteEnqueuePolicy.Decision.ACCEPT) {
                // Read before cancelWriteEnqueueRetry so the diagnostic reports the retries this
                // write actually used.
                int retriesUsed = writeEnqueueRetryCount;
                cancelWriteEnqueueRetry();
                recordDiagnostic("write_enqueue_accepted", "write_enqueued", 0, 0,
                        enqueueDetail + ":writeType=" + writeType + ":retries=" + retriesUsed);
                handleWriteEnqueueAccepted(purpose);
                capturePendingWriteCallback(activeGatt, purpose);
            } else if (decision == DoorBleWriteEnqueuePolicy.Decision.RETRY) {
                scheduleWriteEnqueueRetry(activeGatt, characteristic, value, purpose, writeType, result.detail);
            } else {
                // With 3 or more retries used, the write is labelled exhausted; otherwise it was
                // refused outright.
                recordDiagnostic(writeEnqueueRetryCount >= 3
                                ? "write_enqueue_exhausted" : "write_enqueue_rejected",
                        "write_enqueue_failed", 0, 0,
                        enqueueDetail + ":retries=" + writeEnqueueRetryCount);
                cancelWriteEnqueueRetry();
                handleWriteEnqueueFailure(purpose);
            }
        }
    }

    @SuppressWarnings("deprecation")
    private WriteEnqueueResult enqueueCharacteristicWrite(BluetoothGatt activeGatt,
                                                          BluetoothGattCharacteristic characteristic,
                                                          byte[] value,
                                                          int writeType) {
        // From API 33, writeCharacteristic returns a status code, and only status 201 is treated
        // as retryable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int status = activeGatt.writeCharacteristic(characteristic, value, writeType);
            // 201 means the stack is busy and the write may be retried
            return new WriteEnqueueResult(status == BluetoothGatt.GATT_SUCCESS,
                    status == 201, "status=" + status);
        } else {
            characteristic.setWriteType(writeType);
            characteristic.setValue(value);
            // Before API 33 the call returns only a boolean, so every refusal is treated as
            // retryable and the retry limit bounds it. setWriteType and setValue change the shared
            // characteristic object before the write.
            boolean accepted = activeGatt.writeCharacteristic(characteristic);
            return new WriteEnqueueResult(accepted, !accepted, "legacyAccepted=" + accepted);
        }
    }

    private void scheduleWriteEnqueueRetry(BluetoothGatt activeGatt,
                                           BluetoothGattCharacteristic characteristic,
                                           byte[] value,
                                           WriteEnqueuePurpose purpose,
                                           int writeType,
                                           String detail) {
        // Retry numbers start at 1, and the count is raised before the delay is looked up.
        int retryNumber = ++writeEnqueueRetryCount;
        long delayMillis = DoorBleWriteEnqueuePolicy.retryDelayMillis(retryNumber);
        long expectedAttemptGeneration = activeAttemptGeneration;
        long expectedGattGeneration = activeGattGeneration;
        DoorBleOperationContext operationContext = operationTracker.snapshot();
        int expectedFrameIndex = unlockFrameIndex;
        long expectedEnqueueGeneration = writeEnqueueGeneration;
        recordDiagnostic("write_enqueue_retry", "write_enqueue_busy", 0, 0,
                writeEnqueueDetail(purpose, detail) + ":retry=" + retryNumber
                        + ":delayMs=" + delayMillis);
        writeEnqueueRetryRunnable = () -> {
            synchronized (gattWriteEnqueueLock) {
                // The enqueue generation is checked before clearing writeEnqueueRetryRunnable. A
                // stale runnable therefore cannot null out the reference to a newer scheduled
                // retry.
                if (writeEnqueueGeneration != expectedEnqueueGeneration) return;
                writeEnqueueRetryRunnable = null;
                // These values were captured when the retry was scheduled. A reconnect, new
                // attempt or new operation in the meantime turns the retry into a no-op.
                if (!isCurrentGatt(expectedAttemptGeneration, activeGatt, expectedGattGeneration)
                        || !operationTracker.isCurrent(operationContext.sessionGeneration,
                                operationContext.operationGeneration)) {
                    return;
                }
                // For unlock frames, the retry also stops if the frame index has moved on, so an
                // old fragment is never resent after a later one.
                if (purpose == WriteEnqueuePurpose.UNLOCK_FRAME
                        && unlockFrameIndex != expectedFrameIndex) {
                    return;
                }
                // This runs while holding gattWriteEnqueueLock and re-enters it in
                // attemptCharacteristicWrite. Java monitors are reentrant, so this does not
                // deadlock.
                attemptCharacteristicWrite(activeGatt, characteristic, value, purpose, writeType);
            }
        };
        // Retries run on the main looper after the policy's delay.
        mainHandler.postDelayed(writeEnqueueRetryRunnable, delayMillis);
    }

    private void handleWriteEnqueueAccepted(WriteEnqueuePurpose purpose) {
        if (purpose == WriteEnqueuePurpose.CHALLENGE_SELECTOR) {
            recordDiagnostic("challenge_selector_started", "challenge_select", expectedChallengeOperation, 0, null);
            recordDiagnostic("challenge_selector_submitted", "challenge_select", expectedChallengeOperation, 0, null);
            return;
        }
        if (purpose == WriteEnqueuePurpose.LINK_AUTH_REQUEST) {
            recordDiagnostic("link_auth_request_started", "link_auth_request", 3, 0, null);
            return;
        }
        // Read before markFrameSubmitted below. The baseline, cycle quarantine and first-frame
        // diagnostic then happen once per operation, on the first accepted frame only.
        boolean anyFrameSubmitted = operationTracker.snapshot().anyFrameSubmitted;
        boolean publishWriting = DoorBleWriteEnqueuePolicy.shouldPublishWriting(anyFrameSubmitted);
        requestWriteInFlight = true;
        if (!anyFrameSubmitted) {
            // Notification sequence at the moment the first frame is accepted. Later notifications
            // can be compared against it to tell pre-write status from post-write status.
            submittedOperationNotificationBaseline = statusGate.notificationSequence();
        }
        // operation 1: the first submitted frame quarantines the current intent cycle
        if (!anyFrameSubmitted && operationTracker.snapshot().operation == 1) {
            DoorBleOperationContext operationContext = operationTracker.snapshot();
            intentCycleGate.quarantine(operationContext.cycleId, expectedCycleId, SystemClock.elapsedRealtime());
            recordDiagnostic("cycle_quarantined", "cycle_quarantine_started", 1,
                    0, "cycleId=" + operationContext.cycleId + ",contextId=" + expectedCycleId);
        }
        operationTracker.markFrameSubmitted();
        if (!anyFrameSubmitted) {
            recordDiagnostic("auth_frame_submitted", "auth_frame", expectedChallengeOperation, 0, null);
        }
        if (publishWriting) {
            // elapsedRealtime is monotonic and counts deep sleep, so the write duration is
            // unaffected by wall-clock changes.
            unlockWriteStartedAtElapsedRealtime = SystemClock.elapsedRealtime();
            operationTracker.transition(DoorBleOperationContext.Stage.WRITING);
            dispatchProgress(Progress.WRITING);
        }
        setGattStage(unlockFrames.size() == 1 ? "writing_signature"
                : "writing_signature_fragment_" + (unlockFrameIndex + 1) + "_of_" + unlockFrames.size());
    }
}
