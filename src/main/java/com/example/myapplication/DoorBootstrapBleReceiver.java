package com.example.myapplication;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import androidx.core.content.ContextCompat;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Reads pairing, bootstrap and takeover info from a nearby door over BLE. One attempt runs at a
 * time: scan, connect, subscribe to status, write the select (or the bootstrap arm request) to the
 * unlock characteristic, then join the info fragments the door notifies on the status
 * characteristic. Everything runs on the main thread; callbacks are posted there and dropped once
 * the attempt is cancelled or replaced.
 */
final class DoorBootstrapBleReceiver {
    enum Progress {
        SEARCHING,
        CONNECTING,
        READING
    }

    enum Failure {
        DEVICE_NOT_FOUND,
        CONNECTION_FAILED,
        TIMEOUT,
        BLUETOOTH_OFF,
        PERMISSION_DENIED,
        BLUETOOTH_UNAVAILABLE,
        PROTOCOL_ERROR,
        BOOTSTRAP_NOT_AVAILABLE,
        PAIRING_INFO_NOT_AVAILABLE,
        PAIRING_INFO_BUSY
    }

    interface Callback {
        void onProgress(Progress progress);

        void onResult(DoorBootstrapInfo info);

        void onFailure(Failure failure);
    }

    /**
     * Info fragment on the status characteristic: magic | index | count | chunk. Status strings
     * are ASCII, so a first byte of 0xF4 never starts one.
     */
    static final int INFO_FRAGMENT_MAGIC = 0xF4;
    static final int INFO_FRAGMENT_HEADER_LENGTH = 3;

    // Same budgets as DoorBleClient; the arm request then waits for the GPIO9/BOOT press.
    private static final long SCAN_TIMEOUT_MS = 8_000L;
    private static final long SCAN_RELEASE_BEFORE_CONNECT_MS = 350L;
    private static final long GATT_CONNECTION_TIMEOUT_MS = 7_000L;
    private static final long OPERATION_TIMEOUT_MS = 15_000L;
    private static final long MTU_CALLBACK_TIMEOUT_MS = 1_500L;
    private static final long BOOTSTRAP_ARM_TIMEOUT_MS = 30_000L;

    private static final UUID SERVICE_UUID = UUID.fromString(DoorBleProtocol.SERVICE_UUID);
    private static final UUID UNLOCK_UUID = UUID.fromString(DoorBleProtocol.UNLOCK_UUID);
    private static final UUID STATUS_UUID = UUID.fromString(DoorBleProtocol.STATUS_UUID);
    private static final UUID CHALLENGE_UUID = UUID.fromString(DoorBleProtocol.CHALLENGE_UUID);
    private static final UUID CLIENT_CHARACTERISTIC_CONFIGURATION_UUID =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final SecureRandom random = new SecureRandom();
    /**
     * Bumped by every cancel, so a posted callback of an earlier attempt finds it changed.
     */
    private long attemptGeneration;
    // Non-null exactly while an attempt is running.
    private Callback callback;
    private String expectedDoorUuid = "";
    private DoorBootstrapInfo.Mode expectedMode;
    private byte[] request;
    private BluetoothLeScanner scanner;
    private boolean scanRunning;
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private int connectionRetryCount;
    // Set once the select or arm request is handed to the stack; from then on nothing is retried.
    private boolean requestWritten;
    private InfoFrames frames;
    private Runnable scanTimeout;
    private Runnable operationTimeout;
    private Runnable mtuCallbackTimeout;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // The door UUID is not advertised, so the first door is taken and checked after the
            // read.
            if (!scanRunning || result.getDevice() == null || advertisement(result) == null) {
                return;
            }
            stopScan();
            device = result.getDevice();
            dispatchProgress(Progress.CONNECTING);
            armOperationTimeout(OPERATION_TIMEOUT_MS);
            long expectedGeneration = attemptGeneration;
            mainHandler.postDelayed(() -> {
                if (expectedGeneration == attemptGeneration) connectGatt();
            }, SCAN_RELEASE_BEFORE_CONNECT_MS);
        }

        @Override
        public void onScanFailed(int errorCode) {
            if (scanRunning) fail(Failure.CONNECTION_FAILED);
        }
    };

    /**
     * From API 26 the callbacks already arrive on the main looper; before that they are posted
     * there, with notification values copied first.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt activeGatt, int status, int newState) {
            onMain(() -> handleConnectionStateChange(activeGatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt activeGatt, int status) {
            onMain(() -> handleServicesDiscovered(activeGatt, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt activeGatt, BluetoothGattDescriptor descriptor,
                                      int status) {
            onMain(() -> handleDescriptorWrite(activeGatt, descriptor, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt activeGatt, int mtu, int status) {
            onMain(() -> {
                if (isCurrentGatt(activeGatt)) writeRequest(activeGatt);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt activeGatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            onMain(() -> handleRequestWritten(activeGatt, characteristic, status));
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt activeGatt,
                                            BluetoothGattCharacteristic characteristic) {
            // The pre-API 33 callback carries the value on the characteristic, which may be null.
            byte[] value = characteristic.getValue();
            if (value == null) return;
            byte[] copy = Arrays.copyOf(value, value.length);
            onMain(() -> handleStatusValue(activeGatt, characteristic, copy));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt activeGatt,
                                            BluetoothGattCharacteristic characteristic,
                                            byte[] value) {
            byte[] copy = Arrays.copyOf(value, value.length);
            onMain(() -> handleStatusValue(activeGatt, characteristic, copy));
        }
    };

    DoorBootstrapBleReceiver(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Reads the pairing-code info (operation 8) or the takeover info (operation 7). An expected
     * door UUID of "" accepts any door.
     */
    void request(String expectedDoorUuid, DoorBootstrapInfo.Mode mode, Callback cb) {
        start(expectedDoorUuid, mode, DoorBleProtocol.buildExplicitChallengeSelectRequest(
                mode == DoorBootstrapInfo.Mode.PAIRING_CODE
                        ? DoorBleProtocol.OPERATION_PAIRING_INFO
                        : DoorBleProtocol.OPERATION_BOOTSTRAP_INFO), cb);
    }

    /**
     * Arms physical recovery (operation 10) for this key hash; the door sends the bootstrap info
     * on the same link once GPIO9/BOOT is pressed.
     */
    void requestBootstrap(byte[] publicKeySha256, Callback cb) {
        byte[] nonce = new byte[16];
        random.nextBytes(nonce);
        start("", DoorBootstrapInfo.Mode.BOOTSTRAP,
                DoorBootstrapProtocol.buildArmRequest(nonce, publicKeySha256), cb);
    }

    void cancel() {
        attemptGeneration++;
        finishAttempt();
    }

    private void start(String expectedDoorUuid, DoorBootstrapInfo.Mode mode, byte[] request,
                       Callback cb) {
        cancel();
        callback = cb;
        this.expectedDoorUuid = expectedDoorUuid;
        expectedMode = mode;
        this.request = request;
        device = null;
        connectionRetryCount = 0;
        requestWritten = false;
        BluetoothManager manager = context.getSystemService(BluetoothManager.class);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null
                || !context.getPackageManager()
                        .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            fail(Failure.BLUETOOTH_UNAVAILABLE);
            return;
        }
        if (!adapter.isEnabled()) {
            fail(Failure.BLUETOOTH_OFF);
            return;
        }
        if (!hasRequiredPermissions()) {
            fail(Failure.PERMISSION_DENIED);
            return;
        }
        scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            fail(Failure.BLUETOOTH_UNAVAILABLE);
            return;
        }
        dispatchProgress(Progress.SEARCHING);
        // Timers are armed before startScan, which may deliver a result before it returns.
        armScanTimeout();
        armOperationTimeout(OPERATION_TIMEOUT_MS);
        scanRunning = true;
        scanner.startScan(
                Collections.singletonList(new ScanFilter.Builder()
                        .setServiceData(new ParcelUuid(SERVICE_UUID), new byte[]{3})
                        .build()),
                new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                scanCallback);
    }

    // The same checks as DoorBleClient.hasRequiredPermissions.
    private boolean hasRequiredPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return ContextCompat.checkSelfPermission(
                            context, Manifest.permission.BLUETOOTH_SCAN)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(
                            context, Manifest.permission.BLUETOOTH_CONNECT)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private static DoorBleProtocol.Advertisement advertisement(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        return record == null ? null : DoorBleProtocol.parseAdvertisement(
                record.getServiceData(new ParcelUuid(SERVICE_UUID)));
    }

    private void connectGatt() {
        if (callback == null || device == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE,
                    BluetoothDevice.PHY_LE_1M_MASK, mainHandler);
        } else {
            gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        }
        if (gatt == null) {
            retryBeforeWrite(Failure.CONNECTION_FAILED);
            return;
        }
        armOperationTimeout(GATT_CONNECTION_TIMEOUT_MS);
    }

    private void handleConnectionStateChange(BluetoothGatt activeGatt, int status, int newState) {
        if (!isCurrentGatt(activeGatt)) return;
        if (status != BluetoothGatt.GATT_SUCCESS
                || newState == BluetoothProfile.STATE_DISCONNECTED) {
            retryBeforeWrite(Failure.CONNECTION_FAILED);
            return;
        }
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            activeGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
            armOperationTimeout(OPERATION_TIMEOUT_MS);
            if (!activeGatt.discoverServices()) retryBeforeWrite(Failure.PROTOCOL_ERROR);
        }
    }

    @SuppressWarnings("deprecation")
    private void handleServicesDiscovered(BluetoothGatt activeGatt, int status) {
        if (!isCurrentGatt(activeGatt)) return;
        BluetoothGattCharacteristic statusCharacteristic = characteristic(activeGatt, STATUS_UUID);
        // All three door characteristics must exist, as for DoorBleClient.
        if (status != BluetoothGatt.GATT_SUCCESS || statusCharacteristic == null
                || characteristic(activeGatt, CHALLENGE_UUID) == null
                || characteristic(activeGatt, UNLOCK_UUID) == null
                || !activeGatt.setCharacteristicNotification(statusCharacteristic, true)) {
            retryBeforeWrite(Failure.PROTOCOL_ERROR);
            return;
        }
        BluetoothGattDescriptor descriptor =
                statusCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION_UUID);
        if (descriptor == null) {
            retryBeforeWrite(Failure.PROTOCOL_ERROR);
            return;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!activeGatt.writeDescriptor(descriptor)) retryBeforeWrite(Failure.PROTOCOL_ERROR);
    }

    private void handleDescriptorWrite(BluetoothGatt activeGatt, BluetoothGattDescriptor descriptor,
                                       int status) {
        if (!isCurrentGatt(activeGatt)
                || !CLIENT_CHARACTERISTIC_CONFIGURATION_UUID.equals(descriptor.getUuid())) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            retryBeforeWrite(Failure.PROTOCOL_ERROR);
            return;
        }
        // The door sizes its fragments from the MTU. A missing MTU callback continues after 1.5 s,
        // a refused request at once.
        mtuCallbackTimeout = () -> {
            if (isCurrentGatt(activeGatt)) writeRequest(activeGatt);
        };
        mainHandler.postDelayed(mtuCallbackTimeout, MTU_CALLBACK_TIMEOUT_MS);
        if (!activeGatt.requestMtu(247)) writeRequest(activeGatt);
    }

    @SuppressWarnings("deprecation")
    private void writeRequest(BluetoothGatt activeGatt) {
        // Whichever of the MTU callback or its timeout comes second finds the request written.
        if (requestWritten) return;
        mainHandler.removeCallbacks(mtuCallbackTimeout);
        BluetoothGattCharacteristic unlock = characteristic(activeGatt, UNLOCK_UUID);
        // Set before the write, because the answer may be notified before the write callback.
        requestWritten = true;
        frames = new InfoFrames();
        boolean accepted;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            accepted = activeGatt.writeCharacteristic(unlock, request,
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothGatt.GATT_SUCCESS;
        } else {
            unlock.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            unlock.setValue(request);
            accepted = activeGatt.writeCharacteristic(unlock);
        }
        // A refused write never left the phone, so it is retried on a new connection.
        if (!accepted) {
            requestWritten = false;
            retryBeforeWrite(Failure.CONNECTION_FAILED);
        }
    }

    private void handleRequestWritten(BluetoothGatt activeGatt,
                                      BluetoothGattCharacteristic characteristic, int status) {
        if (!isCurrentGatt(activeGatt) || !UNLOCK_UUID.equals(characteristic.getUuid())) return;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            fail(Failure.CONNECTION_FAILED);
            return;
        }
        if ((request[1] & 0xFF) == DoorBleProtocol.OPERATION_BOOTSTRAP_ARM) {
            armOperationTimeout(BOOTSTRAP_ARM_TIMEOUT_MS);
        }
    }

    /**
     * Only values notified after the request count. An info fragment is joined; a known failure
     * string ends the attempt; any other status string is ignored.
     */
    private void handleStatusValue(BluetoothGatt activeGatt,
                                   BluetoothGattCharacteristic characteristic, byte[] value) {
        if (!isCurrentGatt(activeGatt) || !requestWritten
                || !STATUS_UUID.equals(characteristic.getUuid())) {
            return;
        }
        if (value.length == 0 || (value[0] & 0xFF) != INFO_FRAGMENT_MAGIC) {
            Failure failure = statusFailure(new String(value, StandardCharsets.UTF_8));
            if (failure != null) fail(failure);
            return;
        }
        if (frames.isEmpty()) dispatchProgress(Progress.READING);
        String json;
        try {
            json = frames.add(value);
        } catch (IllegalArgumentException e) {
            fail(Failure.PROTOCOL_ERROR);
            return;
        }
        if (json != null) complete(json);
    }

    private static Failure statusFailure(String status) {
        switch (status) {
            case "PAIRING_INFO_BUSY":
                return Failure.PAIRING_INFO_BUSY;
            case "PAIRING_INFO_NOT_AVAILABLE":
                return Failure.PAIRING_INFO_NOT_AVAILABLE;
            case "BOOTSTRAP_NOT_AVAILABLE":
                return Failure.BOOTSTRAP_NOT_AVAILABLE;
            case "PROTOCOL_ERROR":
                return Failure.PROTOCOL_ERROR;
            default:
                return null;
        }
    }

    /**
     * A window of another mode counts as not available; a door other than the expected one as not
     * found.
     */
    private void complete(String json) {
        final DoorBootstrapInfo info;
        try {
            info = DoorBootstrapInfo.parse(json);
        } catch (IllegalArgumentException e) {
            fail(Failure.PROTOCOL_ERROR);
            return;
        }
        if (!DoorBootstrapRequestPolicy.matches(info, "", expectedMode)) {
            fail((request[1] & 0xFF) == DoorBleProtocol.OPERATION_PAIRING_INFO
                    ? Failure.PAIRING_INFO_NOT_AVAILABLE
                    : Failure.BOOTSTRAP_NOT_AVAILABLE);
            return;
        }
        if (!DoorBootstrapRequestPolicy.matches(info, expectedDoorUuid, expectedMode)) {
            fail(Failure.DEVICE_NOT_FOUND);
            return;
        }
        Callback activeCallback = finishAttempt();
        long expectedGeneration = attemptGeneration;
        mainHandler.post(() -> {
            if (expectedGeneration == attemptGeneration) activeCallback.onResult(info);
        });
    }

    /**
     * Before the request is written a failed link is rebuilt with DoorBleClient's retry budget
     * and delays; afterwards the door may have acted, so the attempt fails.
     */
    private void retryBeforeWrite(Failure failure) {
        if (device == null
                || !DoorBleReconnectPolicy.shouldRetry(requestWritten, connectionRetryCount)) {
            fail(failure);
            return;
        }
        closeGatt();
        mainHandler.removeCallbacks(operationTimeout);
        mainHandler.removeCallbacks(mtuCallbackTimeout);
        connectionRetryCount++;
        long expectedGeneration = attemptGeneration;
        mainHandler.postDelayed(() -> {
            if (expectedGeneration == attemptGeneration) connectGatt();
        }, DoorBleReconnectPolicy.retryDelayMillis(connectionRetryCount));
    }

    private void armScanTimeout() {
        scanTimeout = () -> {
            if (scanRunning) fail(Failure.DEVICE_NOT_FOUND);
        };
        mainHandler.postDelayed(scanTimeout, SCAN_TIMEOUT_MS);
    }

    private void armOperationTimeout(long delayMillis) {
        mainHandler.removeCallbacks(operationTimeout);
        operationTimeout = () -> retryBeforeWrite(Failure.TIMEOUT);
        mainHandler.postDelayed(operationTimeout, delayMillis);
    }

    private void fail(Failure failure) {
        Callback activeCallback = finishAttempt();
        if (activeCallback == null) return;
        long expectedGeneration = attemptGeneration;
        mainHandler.post(() -> {
            if (expectedGeneration == attemptGeneration) activeCallback.onFailure(failure);
        });
    }

    /**
     * Progress is dropped once the attempt has ended, like DoorBleClient's.
     */
    private void dispatchProgress(Progress progress) {
        Callback activeCallback = callback;
        long expectedGeneration = attemptGeneration;
        mainHandler.post(() -> {
            if (expectedGeneration == attemptGeneration && callback == activeCallback) {
                activeCallback.onProgress(progress);
            }
        });
    }

    /**
     * Ends the running attempt, if any, and returns its callback. Every pending timer and posted
     * callback is removed.
     */
    private Callback finishAttempt() {
        Callback activeCallback = callback;
        callback = null;
        mainHandler.removeCallbacksAndMessages(null);
        stopScan();
        closeGatt();
        device = null;
        return activeCallback;
    }

    private void stopScan() {
        mainHandler.removeCallbacks(scanTimeout);
        if (scanRunning && scanner != null) scanner.stopScan(scanCallback);
        scanRunning = false;
    }

    private void closeGatt() {
        // Cleared first, so a disconnect callback raised inside disconnect() finds it stale.
        BluetoothGatt closingGatt = gatt;
        gatt = null;
        if (closingGatt != null) {
            closingGatt.disconnect();
            closingGatt.close();
        }
    }

    private boolean isCurrentGatt(BluetoothGatt activeGatt) {
        return callback != null && activeGatt != null && activeGatt == gatt;
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGatt activeGatt, UUID uuid) {
        BluetoothGattService service = activeGatt.getService(SERVICE_UUID);
        return service == null ? null : service.getCharacteristic(uuid);
    }

    private void onMain(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            mainHandler.post(action);
        }
    }

    /**
     * Joins info fragments that arrive in order 0..count-1 with one count (1..255). The joined
     * chunks are the UTF-8 JSON that DoorBootstrapInfo.parse reads.
     */
    static final class InfoFrames {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private int received;
        private int count;

        boolean isEmpty() {
            return received == 0;
        }

        /**
         * Returns the JSON once the last fragment is in, otherwise null. A malformed, repeated or
         * out-of-order fragment throws IllegalArgumentException.
         */
        String add(byte[] frame) {
            if (frame.length < INFO_FRAGMENT_HEADER_LENGTH
                    || (frame[0] & 0xFF) != INFO_FRAGMENT_MAGIC
                    || (frame[1] & 0xFF) != received
                    || (frame[2] & 0xFF) == 0
                    || (received > 0 && (frame[2] & 0xFF) != count)) {
                throw new IllegalArgumentException("BOOTSTRAP_INFO_FRAGMENT_INVALID");
            }
            count = frame[2] & 0xFF;
            bytes.write(frame, INFO_FRAGMENT_HEADER_LENGTH,
                    frame.length - INFO_FRAGMENT_HEADER_LENGTH);
            received++;
            return received == count
                    ? new String(bytes.toByteArray(), StandardCharsets.UTF_8)
                    : null;
        }
    }
}
