package com.example.myapplication;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class DoorBleClient {
    private static final String TAG = "DoorBleClient";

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
        void onProgress(Progress progress, DoorBleOperationContext operation);
        void onSuccess(DoorBleOperationContext operation, UnlockDiagnostic diagnostic);
        void onFailure(Failure failure, DoorBleOperationContext operation);
        void onUnconfirmed(DoorBleOperationContext operation);
    }

    interface PersistentCallback {
        void onProgress(DoorBleProgressEvent event);
        void onLinkReady(DoorBleProgressEvent event);
        void onLinkLost(Failure failure, DoorBleProgressEvent event);
        void onUnlockSuccess(DoorBleProgressEvent event, UnlockDiagnostic diagnostic);
        void onUnlockFailure(
                Failure failure, String rawStatus, DoorBleProgressEvent event);
        void onUnlockUnconfirmed(DoorBleProgressEvent event);
        /**
         * The default does nothing, so implementers that don't track attendance need not override
         * it.
         */
        default void onAttendanceResult(
                boolean unlocked, String rawStatus, DoorBleProgressEvent event) {
        }
    }

    interface LegacyAdminWebCallback {
        void onProgress(Progress progress);
        void onResult(DoorAdminWebStatus status);
        void onFailure(Failure failure);
    }

    private static final long AUTHENTICATION_TIMEOUT_MS = 15_000L;
    /**
     * This is a sentinel for "no priority requested yet"; the platform's connection priority
     * constants are all non-negative, so -1 never collides with one.
     */
    private static final int CONNECTION_PRIORITY_UNKNOWN = -1;
    private static final long GATT_DISCONNECT_GRACE_MS = 750L;
    /**
     * The prewarm is capped at 10 s overall, while a single prewarm wait gives up after 3 s.
     */
    private static final long INTENT_TRACKING_PREWARM_MAX_MS = 10_000L;
    private static final long INTENT_TRACKING_PREWARM_TIMEOUT_MS = 3_000L;
    private static final long INTENT_WAIT_TIMEOUT_MS = 30_000L;
    private static final long MTU_CALLBACK_TIMEOUT_MS = 1_500L;
    private static final long GATT_CONNECTION_TIMEOUT_MS = 7_000L;
    /**
     * Operation fields hold this value while no operation is deferred, expected or requested. The
     * scan callback treats anything else as a standalone request.
     */
    private static final int NO_OPERATION = 0;
    private static final long SCAN_RELEASE_BEFORE_CONNECT_MS = 350L;
    private static final long SCAN_TIMEOUT_MS = 8_000L;
    /**
     * These are 16-bit IDs placed in the Bluetooth base UUID. The service and its three
     * characteristics must match what the door exposes.
     */
    private static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID CHALLENGE_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID UNLOCK_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    private static final UUID STATUS_UUID = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
    /**
     * 0x2902 is the standard Client Characteristic Configuration descriptor. Writing it switches
     * notifications or indications on or off for its characteristic.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIGURATION_UUID =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private enum WriteEnqueuePurpose {
        CHALLENGE_SELECTOR,
        LINK_AUTH_REQUEST,
        UNLOCK_FRAME
    }

    /**
     * Timeouts, retries and other runnables posted here run on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final DoorBleWriteGate writeGate = new DoorBleWriteGate();
    private final DoorBleSessionGate sessionGate = new DoorBleSessionGate();
    private final DoorBleAttemptGate attemptGate = new DoorBleAttemptGate();
    private final DoorBleStatusGate statusGate = new DoorBleStatusGate();
    private final DoorBleGattOperationGate gattOperationGate =
            new DoorBleGattOperationGate();
    private final DoorBleOperationTracker operationTracker =
            new DoorBleOperationTracker();
    private final DoorBleIntentCycleGate intentCycleGate =
            new DoorBleIntentCycleGate();
    /**
     * Signing runs off the main thread, one task at a time, in submission order.
     */
    private final ExecutorService credentialSigningExecutor =
            Executors.newSingleThreadExecutor();
    private final Object gattWriteEnqueueLock = new Object();
    /**
     * The pending GATT handle is closed before cancellation is completed, so anything the
     * completion starts runs with that handle already closed.
     */
    private final Runnable forceGattCloseRunnable = () -> {
        closePendingGattImmediately();
        completeCancellation();
    };
    private BluetoothDevice pendingDevice;
    private BluetoothGatt pendingGattClose;
    private BluetoothDevice activeDevice;
    private BluetoothGatt gatt;
    private BluetoothLeScanner scanner;
    private Callback callback;
    private PersistentCallback persistentCallback;
    private Runnable operationTimeout;
    private Runnable connectAfterScanReleaseRunnable;
    private Runnable cancellationCompletion;
    private boolean scanRunning;
    private boolean gattConnected;
    private boolean linkAuthenticated;
    private boolean linkAuthControlWritePending;
    private boolean preauthenticationStarted;
    private boolean initialStatusFlowPending;
    private boolean initialStatusReadCompleted;
    private boolean serviceDiscoveryStarted;
    private boolean explicitChallengeSelectWritePending;
    private boolean finalReconcileProbePending;
    private boolean manualUnlock;
    private boolean persistentSession;
    private int deferredChallengeOperation = NO_OPERATION;
    private int expectedChallengeOperation = NO_OPERATION;
    private int requestedStandaloneOperation = NO_OPERATION;
    private long persistentOperationGeneration;
    private boolean persistentAttendanceReported;
    private boolean persistentUnlockReported;
    private boolean retryRequiresScan;
    private boolean requestWriteInFlight;
    private long writeEnqueueGeneration;
    private int writeEnqueueRetryCount;
    private LegacyAdminWebCallback legacyAdminWebCallback;
    private boolean doorSupportsExplicitChallengeSelect;
    /**
     * -1 means no cycle is expected yet.
     */
    private long expectedCycleId = -1L;
    /**
     * 23 bytes is the Bluetooth LE default ATT MTU. After the 3-byte ATT header, that leaves 20
     * bytes of payload per write until a larger MTU is negotiated.
     */
    private int negotiatedMtu = 23;
    /**
     * The immutable empty list stands in for "no frames"; it must be replaced, never added to.
     */
    private List<byte[]> unlockFrames = Collections.emptyList();
    private int unlockFrameIndex;
    private int unlockWriteFrameCount;
    private boolean unlockTokenWritten;
    /**
     * MIN_VALUE marks "no RSSI reported yet", since a real reading is never that low.
     */
    private int lastScanRssi = Integer.MIN_VALUE;
    private String unlockAttemptId;
    private String gattStage = "idle";
    private StatusReadPurpose pendingStatusReadPurpose = StatusReadPurpose.NONE;
    private long pendingStatusReadGeneration;
    private int pendingWriteFrameIndex = -1;
    /**
     * An empty snapshot is used instead of null, so readers need no null check.
     */
    private DoorBleRecoverySnapshot pendingRecoverySnapshot = DoorBleRecoverySnapshot.empty();
    private Runnable scanTimeout;
    private long activeAttemptGeneration;
    private long activeGattGeneration;
    private boolean challengeOperationRetryUsed;
    private boolean challengeReadStarted;
    private boolean completed;
    private int consecutiveReconcileStatusReadFailures;
    private int consecutiveStableStatusReads;
    private String deferredPersistentStatus;
    private byte[] deferredSignedRequest;
    private long deferredSignedRequestAttemptGeneration;
    private long deferredSignedRequestGattGeneration;
    private long deferredSignedRequestOperationGeneration;
    private int gattConnectionRetryCount;
    private boolean intentTrackingPrewarmActive;
    private long intentTrackingPrewarmGeneration;
    private long intentTrackingPrewarmStartedElapsedMs;
    private Runnable intentTrackingPrewarmTimeoutRunnable;
    private long lastCurrentGattActivityElapsedRealtime;
    private long linkAuthenticatedAtElapsedRealtime;
    private Runnable mtuCallbackTimeout;
    private boolean mtuRequestStarted;
    private long operationTimeoutGeneration;
    private long pendingChallengeReadGattGeneration;
    private long pendingChallengeReadGeneration;
    private long pendingStatusReadRequestGeneration;
    private long pendingStatusReadSessionGeneration;
    private long pendingWriteAttemptGeneration;
    private WriteEnqueuePurpose pendingWriteCallbackPurpose;
    private long pendingWriteEnqueueGeneration;
    private long pendingWriteGattGeneration;
    private long pendingWriteOperationGeneration;
    private Callback persistentManualCallback;
    private long persistentReconnectGeneration;
    private Runnable persistentReconnectRunnable;
    private int persistentRecoveryReconnectCount;
    private Runnable persistentStatusPollRunnable;
    private long postWriteStatusDeadlineMillis;
    private Runnable postWriteStatusDeadlineRunnable;
    private long postWriteStatusNotBeforeMillis;
    private Runnable postWriteStatusRetryRunnable;
    private long presentationGeneration;
    private boolean recoveringSubmittedOperation;
    private Runnable stableLinkResetRunnable;
    private long statusReadRequestGeneration;
    private Runnable statusReadWatchdogRunnable;
    private long submittedOperationNotificationBaseline;
    private long unlockWriteStartedAtElapsedRealtime;
    private Runnable writeEnqueueRetryRunnable;
    private int requestedConnectionPriority = CONNECTION_PRIORITY_UNKNOWN;
    private Progress reconnectProgress = Progress.CONNECTING;

    // Connects for a qualifying advertisement, or for any door advertisement
    // while a standalone operation is requested.
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            DoorBleProtocol.Advertisement advertisement = getAdvertisement(result);
            // Because && binds tighter than ||, a null advertisement only blocks the
            // standalone-operation branch; shouldConnectForAdvertisement still receives it and
            // must handle null itself.
            if (shouldConnectForAdvertisement(manualUnlock, advertisement)
                    || requestedStandaloneOperation != NO_OPERATION
                    && advertisement != null) {
                startConnectionFromScan(result, advertisement);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Every scan error code is reported the same way, as a connection failure.
            fail(Failure.CONNECTION_FAILED);
        }
    };

}
