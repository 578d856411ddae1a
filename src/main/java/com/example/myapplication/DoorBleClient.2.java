package com.example.myapplication;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

final class DoorBleClient {
    /**
     * The three door characteristics share the standard Bluetooth base UUID. The code reads
     * challenges from fff1, writes unlock frames to fff2, and reads and subscribes to status on
     * fff3.
     */
    private static final UUID CHALLENGE_UUID =
            UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID UNLOCK_UUID =
            UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    private static final UUID STATUS_UUID =
            UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
    /**
     * This is the standard Client Characteristic Configuration descriptor. Writing it is what
     * makes the door send status notifications.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIGURATION_UUID =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothDevice activeDevice;
    private long activeGattGeneration;
    private boolean completed;
    private boolean doorSupportsExplicitChallengeSelect;
    private boolean explicitChallengeSelectWritePending;
    private boolean gattConnected;
    private boolean initialStatusFlowPending;
    private boolean initialStatusReadCompleted;
    private boolean linkAuthControlWritePending;
    private boolean manualUnlock;
    private Runnable mtuCallbackTimeout;
    private long pendingStatusReadRequestGeneration;
    private WriteEnqueuePurpose pendingWriteCallbackPurpose;
    private int persistentRecoveryReconnectCount;
    private boolean persistentSession;
    private boolean requestWriteInFlight;
    private boolean scanRunning;
    private BluetoothLeScanner scanner;
    private int unlockFrameIndex;
    private boolean unlockTokenWritten;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final DoorBleStatusGate statusGate = new DoorBleStatusGate();
    private final DoorBleGattOperationGate gattOperationGate = new DoorBleGattOperationGate();
    private final DoorBleOperationTracker operationTracker = new DoorBleOperationTracker();
    /**
     * This lock is held for the whole write callback, so checking and clearing the pending write
     * purpose cannot interleave with starting the next write.
     */
    private final Object gattWriteEnqueueLock = new Object();
    private int expectedChallengeOperation = 0;
    private int requestedStandaloneOperation = 0;
    /**
     * This stays -1 until a scan advertisement supplies the door's cycle id.
     */
    private long expectedCycleId = -1L;
    /**
     * 23 is the default BLE ATT MTU, so this holds until a larger MTU is negotiated.
     */
    private int negotiatedMtu = 23;
    private List<byte[]> unlockFrames = Collections.emptyList();
    private String gattStage = "idle";
    private StatusReadPurpose pendingStatusReadPurpose = StatusReadPurpose.NONE;
    private DoorBleRecoverySnapshot pendingRecoverySnapshot = DoorBleRecoverySnapshot.empty();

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

    interface Callback {
        void onProgress(Progress progress, DoorBleOperationContext context);

        void onSuccess(DoorBleOperationContext context, UnlockDiagnostic diagnostic);

        void onUnconfirmed(DoorBleOperationContext context);

        void onFailure(Failure failure, DoorBleOperationContext context);
    }

    private final Context context;

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt activeGatt, int status, int newState) {
            // The disconnected GATT is closed even when it is stale. Only the current one is
            // logged and, if the operation is not completed, reported.
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                boolean currentGatt = isCurrentGatt(activeGatt);
                // The operation context is taken before the GATT is closed, so the disconnect is
                // reported against the state the session was in.
                DoorBleOperationContext disconnectContext = operationTracker.snapshot();
                if (currentGatt) {
                    recordDiagnostic(
                            "gatt_disconnected",
                            "gatt_disconnected",
                            0,
                            0,
                            "status=" + status
                                    + ",stage=" + gattStage
                                    + ",gattGeneration=" + activeGattGeneration
                                    + ",pendingStatus=" + pendingStatusReadPurpose
                                    + ",statusRequestGeneration=" + pendingStatusReadRequestGeneration
                                    + ",persistentRecovery=" + persistentRecoveryReconnectCount
                    );
                }
                closeDisconnectedGatt(activeGatt);
                if (!completed && currentGatt) {
                    handleGattDisconnect(status, disconnectContext);
                }
                return;
            }
            if (!isCurrentGatt(activeGatt)) {
                return;
            }
            // A connected state with a non-success status is treated as a failed connection. The
            // GATT is closed and the pre-write retry path takes over.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                closeDisconnectedGatt(activeGatt);
                retryPreWriteFailure(status, Failure.CONNECTION_FAILED);
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gattConnected = true;
                requestHighConnectionPriority(activeGatt);
                setGattStage("connected");
                // A fresh 15 second deadline covers service discovery and the rest of setup from
                // here on.
                armOperationTimeout(15_000L);
                beginServiceDiscovery(activeGatt);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt activeGatt, int mtu, int status) {
            if (!isCurrentGatt(activeGatt)) {
                return;
            }
            // The MTU reply has arrived, so the pending timeout runnable is removed and cannot
            // also continue the flow.
            if (mtuCallbackTimeout != null) {
                mainHandler.removeCallbacks(mtuCallbackTimeout);
            }
            setGattStage(
                    status == BluetoothGatt.GATT_SUCCESS
                            ? "mtu_" + mtu
                            : "mtu_failed_" + status
            );
            // A failed or undersized MTU result keeps the previous value, and the flow continues
            // either way.
            if (status == BluetoothGatt.GATT_SUCCESS && mtu >= 23) {
                negotiatedMtu = mtu;
            }
            continueAfterInitialStatusRead(activeGatt);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt activeGatt, int status) {
            if (!isCurrentGatt(activeGatt)) {
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                retryPreWriteFailure(status, Failure.PROTOCOL_ERROR);
                return;
            }
            BluetoothGattCharacteristic challenge = getCharacteristic(activeGatt, CHALLENGE_UUID);
            BluetoothGattCharacteristic statusCharacteristic = getCharacteristic(activeGatt, STATUS_UUID);
            // All three door characteristics must exist before anything is written. Otherwise this
            // counts as a protocol error.
            if (challenge == null || statusCharacteristic == null
                    || getCharacteristic(activeGatt, UNLOCK_UUID) == null) {
                // Status is always GATT_SUCCESS in these branches, so the Failure value carries
                // the reason.
                retryPreWriteFailure(status, Failure.PROTOCOL_ERROR);
                return;
            }
            // This call only enables notifications locally on Android. The descriptor write below
            // turns them on at the door.
            if (!activeGatt.setCharacteristicNotification(statusCharacteristic, true)) {
                retryPreWriteFailure(status, Failure.PROTOCOL_ERROR);
                return;
            }
            BluetoothGattDescriptor descriptor = statusCharacteristic.getDescriptor(
                    CLIENT_CHARACTERISTIC_CONFIGURATION_UUID
            );
            if (descriptor == null) {
                retryPreWriteFailure(status, Failure.PROTOCOL_ERROR);
                return;
            }
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // The outcome of the descriptor write arrives in onDescriptorWrite, and the flow
            // continues from there.
            if (!activeGatt.writeDescriptor(descriptor)) {
                retryPreWriteFailure(status, Failure.PROTOCOL_ERROR);
            }
        }

        @Override
        public void onDescriptorWrite(
                BluetoothGatt activeGatt,
                BluetoothGattDescriptor descriptor,
                int status
        ) {
            if (!isCurrentGatt(activeGatt)) {
                return;
            }
            // Activity is recorded before filtering, so even unrelated descriptor writes count as
            // activity on the current GATT.
            markCurrentGattActivity("descriptor_write");
            if (descriptor == null
                    || !CLIENT_CHARACTERISTIC_CONFIGURATION_UUID.equals(descriptor.getUuid())
                    || descriptor.getCharacteristic() == null
                    || !STATUS_UUID.equals(descriptor.getCharacteristic().getUuid())) {
                setGattStage("unrelated_descriptor_write_ignored");
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                retryPreWriteFailure(status, Failure.PROTOCOL_ERROR);
                return;
            }

            DoorBleInitializationPolicy.InitialStatusAction action =
                    DoorBleInitializationPolicy.initialStatusAction(
                            persistentSession,
                            manualUnlock,
                            statusGate.hasStatus()
                    );
            // When the policy skips the initial read, initialStatusReadCompleted is true only if a
            // notification already delivered a status.
            if (action == DoorBleInitializationPolicy.InitialStatusAction.CONTINUE) {
                initialStatusReadCompleted = statusGate.hasStatus();
                initialStatusFlowPending = true;
                recordDiagnostic(
                        "initial_status_optional",
                        "initial_status_bypassed",
                        0,
                        0,
                        "persistent=" + persistentSession
                                + ",manual=" + manualUnlock
                                + ",notification=" + statusGate.hasStatus()
                );
                requestMtuThenContinue(activeGatt);
                return;
            }
            // The gate is put into its initial-read state before the read is issued, so the read
            // result finds it ready.
            statusGate.beginInitialRead();
            if (!readDoorStatus(
                    activeGatt,
                    getCharacteristic(activeGatt, STATUS_UUID),
                    StatusReadPurpose.INITIAL
            )) {
                retryPreWriteFailure(status, Failure.PROTOCOL_ERROR);
            }
        }

        @Override
        public void onCharacteristicRead(
                BluetoothGatt activeGatt,
                BluetoothGattCharacteristic characteristic,
                int status
        ) {
            if (!isCurrentGatt(activeGatt)) {
                return;
            }
            // This is the pre-API 33 read callback, which carries the value on the characteristic
            // itself.
            if (characteristic == null) {
                recordDiagnostic("stale_characteristic_read", "missing_characteristic", 0, 0, null);
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                handleCharacteristicReadFailure(characteristic.getUuid(), status);
                return;
            }
            if (STATUS_UUID.equals(characteristic.getUuid())) {
                handleStatusRead(activeGatt, characteristic.getValue());
            } else if (CHALLENGE_UUID.equals(characteristic.getUuid())) {
                handleChallengeRead(activeGatt, characteristic.getValue());
            } else {
                recordDiagnostic(
                        "stale_characteristic_read",
                        "unexpected_characteristic",
                        0,
                        0,
                        characteristic.getUuid().toString()
                );
            }
        }

        @Override
        public void onCharacteristicWrite(
                BluetoothGatt activeGatt,
                BluetoothGattCharacteristic characteristic,
                int status
        ) {
            // The whole write callback runs under the enqueue lock so it cannot race a new write.
            synchronized (gattWriteEnqueueLock) {
                // A stale or unexpected write callback is ignored without touching the pending
                // write purpose.
                if (!isExpectedWriteCallback(activeGatt, characteristic)) {
                    recordDiagnostic(
                            "stale_characteristic_write",
                            "write_callback_ignored",
                            0,
                            0,
                            writeCallbackDetail(characteristic)
                    );
                    return;
                }
                // The purpose is captured before clearPendingWriteCallback, which would otherwise
                // lose it.
                WriteEnqueuePurpose callbackPurpose = pendingWriteCallbackPurpose;
                markCurrentGattActivity("characteristic_write");
                clearPendingWriteCallback();
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    handleCharacteristicWriteFailure(status, callbackPurpose);
                    return;
                }
                if (callbackPurpose == WriteEnqueuePurpose.LINK_AUTH_REQUEST
                        || callbackPurpose == WriteEnqueuePurpose.CHALLENGE_SELECTOR) {
                    // A legacy link-auth request always reads the challenge for operation 3. A
                    // selector write reads it for the operation that was selected.
                    boolean legacyLinkRequest = callbackPurpose == WriteEnqueuePurpose.LINK_AUTH_REQUEST;
                    linkAuthControlWritePending = false;
                    explicitChallengeSelectWritePending = false;
                    gattOperationGate.complete(DoorBleGattOperationGate.Operation.CHALLENGE_SELECTOR_WRITE);
                    recordDiagnostic("challenge_selector_written", "selector_complete", 0, 0, null);
                    beginChallengeReadNow(
                            activeGatt,
                            legacyLinkRequest ? 3 : expectedChallengeOperation
                    );
                } else if (callbackPurpose == WriteEnqueuePurpose.UNLOCK_FRAME && requestWriteInFlight) {
                    if (unlockFrameIndex + 1 < unlockFrames.size()) {
                        unlockFrameIndex++;
                        writeCurrentUnlockFrame(activeGatt);
                    } else {
                        requestWriteInFlight = false;
                        gattOperationGate.complete(DoorBleGattOperationGate.Operation.AUTH_REQUEST_WRITE);
                        recordDiagnostic("auth_request_written", "signature_complete", 0, 0, null);
                        // The token counts as written only after the last frame is acknowledged.
                        // Status reconciliation follows from that point.
                        unlockTokenWritten = true;
                        operationTracker.markFinalWriteAcknowledged();
                        beginPostWriteStatusReconciliation(activeGatt);
                    }
                } else {
                    recordDiagnostic(
                            "stale_characteristic_write",
                            "write_purpose_mismatch",
                            0,
                            0,
                            String.valueOf(callbackPurpose)
                    );
                }
            }
        }

        // This is the API 33+ read callback. Overriding it replaces the default that forwards to
        // the older overload, so each read is handled once.
        @Override
        public void onCharacteristicRead(
                BluetoothGatt activeGatt,
                BluetoothGattCharacteristic characteristic,
                byte[] value,
                int status
        ) {
            if (!isCurrentGatt(activeGatt)) {
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                handleCharacteristicReadFailure(characteristic.getUuid(), status);
                return;
            }
            if (STATUS_UUID.equals(characteristic.getUuid())) {
                // The bytes are copied, so later changes to the callback's buffer do not affect
                // what is handled.
                handleStatusRead(activeGatt, Arrays.copyOf(value, value.length));
            } else if (CHALLENGE_UUID.equals(characteristic.getUuid())) {
                handleChallengeRead(activeGatt, Arrays.copyOf(value, value.length));
            } else {
                recordDiagnostic(
                        "stale_characteristic_read",
                        "unexpected_characteristic",
                        0,
                        0,
                        characteristic.getUuid().toString()
                );
            }
        }

        @Override
        public void onCharacteristicChanged(
                BluetoothGatt activeGatt,
                BluetoothGattCharacteristic characteristic
        ) {
            // Only status notifications from the current GATT are handled. Their bytes are decoded
            // as UTF-8 text.
            if (isCurrentGatt(activeGatt) && STATUS_UUID.equals(characteristic.getUuid())) {
                byte[] value = characteristic.getValue();
                // The older callback can deliver no value, and such a notification is dropped.
                if (value == null) {
                    recordDiagnostic(
                            "status_notification_missing_value",
                            "notification_ignored",
                            0,
                            0,
                            null
                    );
                    return;
                }
                handleStatusNotification(activeGatt, new String(value, StandardCharsets.UTF_8));
            }
        }

        // This is the API 33+ notification callback, which receives the value directly instead of
        // through getValue.
        @Override
        public void onCharacteristicChanged(
                BluetoothGatt activeGatt,
                BluetoothGattCharacteristic characteristic,
                byte[] value
        ) {
            if (isCurrentGatt(activeGatt) && STATUS_UUID.equals(characteristic.getUuid())) {
                handleStatusNotification(activeGatt, new String(value, StandardCharsets.UTF_8));
            }
        }
    };

    DoorBleClient(Context context) {
        // Only the application context is kept, so the client does not hold the caller's
        // shorter-lived context.
        this.context = context.getApplicationContext();
    }

    DoorBleOperationContext currentOperationContext() {
        return operationTracker.snapshot();
    }

    void restoreSubmittedRecovery(DoorBleRecoverySnapshot snapshot) {
        // A null or invalid snapshot resets to empty, so later recovery never sees a partial
        // snapshot.
        pendingRecoverySnapshot = snapshot != null && snapshot.isValid()
                ? snapshot
                : DoorBleRecoverySnapshot.empty();
    }

    boolean hasRequiredPermissions() {
        // Android 12+ needs both BLUETOOTH_SCAN and BLUETOOTH_CONNECT. Older versions need fine
        // location for BLE scanning.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return ContextCompat.checkSelfPermission(
                            context,
                            Manifest.permission.BLUETOOTH_SCAN
                    ) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(
                            context,
                            Manifest.permission.BLUETOOTH_CONNECT
                    ) == PackageManager.PERMISSION_GRANTED;
        }
        return ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Unlock runs as standalone operation 0 and check-in as 9. The overall deadline below depends
     * on 0.
     */
    void unlock(String accessToken, Callback callback) {
        beginStandaloneOperation(0, callback);
    }

    void checkIn(Callback callback) {
        beginStandaloneOperation(9, callback);
    }

    private void beginStandaloneOperation(int operation, Callback callback) {
        BluetoothAdapter adapter = beginSession(callback, null);
        // When beginSession returns no adapter, nothing more is started.
        if (adapter == null) {
            return;
        }
        scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            fail(Failure.BLUETOOTH_UNAVAILABLE);
            return;
        }
        // The operation is stored before scanning starts, so the scan callback already sees it.
        requestedStandaloneOperation = operation;
        List<ScanFilter> filters = doorScanFilters();
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        dispatchProgress(Progress.SEARCHING);
        // scanRunning is set before startScan, so a callback arriving during startScan sees the
        // scan as running.
        scanRunning = true;
        scanner.startScan(filters, settings, scanCallback);
        // The scan has its own timeout, separate from the overall operation deadline armed next.
        armScanTimeout();
        // Unlock gets a longer overall deadline than check-in.
        armOperationTimeout(operation == 0 ? 30_000L : 15_000L);
    }

    void unlock(BluetoothDevice device, String accessToken, Callback callback) {
        BluetoothAdapter adapter = beginSession(callback, null);
        if (adapter == null) {
            return;
        }
        if (device == null) {
            fail(Failure.DEVICE_NOT_FOUND);
            return;
        }
        activeDevice = device;
        connectGatt();
    }

    void unlock(ScanResult result, String accessToken, Callback callback) {
        DoorBleProtocol.Advertisement advertisement = getAdvertisement(result);
        // An advertisement that is missing or not intent-ready fails with PROTOCOL_ERROR before
        // any connection. beginSession still runs first, as in the other entry points.
        if (advertisement == null || !advertisement.intentReady) {
            beginSession(callback, null);
            fail(Failure.PROTOCOL_ERROR);
            return;
        }
        if (beginSession(callback, null) == null) {
            return;
        }
        // A scan-result unlock is never manual. The cycle id and selector support come from the
        // same advertisement that passed the check above.
        manualUnlock = false;
        expectedCycleId = advertisement.cycleId;
        doorSupportsExplicitChallengeSelect = advertisement.explicitChallengeSelectSupported;
        startConnectionFromScan(result, advertisement);
    }
}
