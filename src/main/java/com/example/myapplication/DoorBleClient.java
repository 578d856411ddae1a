/*
 * Runs an Android BLE central for a door: it finds the door by scan or by a given device,
 * connects, subscribes to status notifications, reads a challenge, signs it off the main thread
 * and writes the signed request in MTU-sized frames. Results come from terminal status
 * notifications or from post-write status reads, and a written request without such proof is
 * reported as unconfirmed. Standalone calls end after one outcome, while connectPersistently keeps
 * an authenticated link for automatic and interactive operations, polls its status and rebuilds it
 * with backoff. Delayed work rechecks the generations captured when it was scheduled, and
 * beginSession always cancels the previous attempt first.
 */
package com.example.myapplication;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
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
import android.os.SystemClock;
import android.util.Log;
import androidx.core.content.ContextCompat;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stateful BLE client for door unlock, check-in and legacy admin web recovery sessions.
 * BLE door client state machine. Timers run on the main looper, and attempt, gatt, operation,
 * request and prewarm generations let delayed callbacks detect that they are stale.
 *
 * Drives one BLE door attempt, either standalone (finished once through completed) or as a
 * persistent session that keeps an authenticated link between unlocks. Results reach callbacks
 * only through mainHandler posts that recheck the attempt generation, so a result from a
 * superseded attempt is dropped.
 *
 * Drives one door operation over BLE: scan, connect, GATT exchange, then exactly one terminal
 * outcome. succeed, fail and completeLegacyAdminWebOperation each set completed first, so any
 * later terminal call does nothing. Callbacks are always posted to the main looper and run only if
 * the attempt generation is still current.
 *
 * Write-enqueue handling, challenge read flow and status dispatch for the door unlock protocol.
 */
final class DoorBleClient {
    private static final String TAG = "DoorBleClient";

    /**
     * Tags the one status read that may be outstanding; NONE means none is, and readDoorStatus
     * refuses to start a second. The purpose also decides what a failed or timed-out read does:
     * INITIAL falls back to a buffered notification or a pre-write retry, while POST_WRITE and
     * RECONCILE go through handleStatusReadSoftFailure.
     */
    enum StatusReadPurpose {
        NONE,
        INITIAL,
        POST_WRITE,
        RECONCILE
    }

    /**
     * Progress steps reported through every callback type; in persistent sessions progressEvent
     * passes each one through DoorBlePersistentStatusPolicy.visibleProgress with the recovery
     * state, so listeners may see a different value than the one dispatched.
     */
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

    /**
     * Terminal failure reasons: some are mapped from door status strings by
     * terminalFailureForStatus, the rest are raised locally by adapter and permission checks,
     * missing characteristics, timeouts and exhausted retries.
     */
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

    /**
     * Receives results for standalone operations and for interactive operations on a persistent
     * link. onUnconfirmed is used only when at least one unlock frame was submitted but no
     * terminal status proved the outcome, so the door may or may not have acted.
     */
    interface Callback {
        void onProgress(Progress progress, DoorBleOperationContext operation);
        void onSuccess(DoorBleOperationContext operation, UnlockDiagnostic diagnostic);
        void onFailure(Failure failure, DoorBleOperationContext operation);
        void onUnconfirmed(DoorBleOperationContext operation);
    }

    /**
     * Listener for a persistent session. onLinkReady follows link authentication, the onUnlock
     * methods report automatic operations started by INTENT_READY, and onLinkLost reports either a
     * terminal failure of the whole session or a submitted non-intent operation whose result could
     * not be confirmed before the link is rebuilt.
     */
    interface PersistentCallback {
        void onProgress(DoorBleProgressEvent event);
        void onLinkReady(DoorBleProgressEvent event);
        void onLinkLost(Failure failure, DoorBleProgressEvent event);
        void onUnlockSuccess(DoorBleProgressEvent event, UnlockDiagnostic diagnostic);
        void onUnlockFailure(
                Failure failure, String rawStatus, DoorBleProgressEvent event);
        void onUnlockUnconfirmed(DoorBleProgressEvent event);
        /**
         * Called when an automatic operation-1 exchange ends in ATTENDANCE_ACCEPTED or
         * ATTENDANCE_REJECTED, guarded by persistentAttendanceReported so it fires once for that
         * operation; the empty default lets listeners ignore it.
         */
        default void onAttendanceResult(
                boolean unlocked, String rawStatus, DoorBleProgressEvent event) {
        }
    }

    /**
     * Listener for recoverLegacyAdminWeb. onResult receives the DoorAdminWebStatus parsed from a
     * confirmed terminal status, and a submitted request whose result is unconfirmed reaches
     * onFailure as CONNECTION_FAILED.
     */
    interface LegacyAdminWebCallback {
        void onProgress(Progress progress);
        void onResult(DoorAdminWebStatus status);
        void onFailure(Failure failure);
    }

    /**
     * Records which path confirmed the result; a null source makes createUnlockDiagnostic return
     * null, so confirmations that pass no source report no diagnostic.
     */
    enum UnlockSuccessSource {
        NOTIFICATION,
        POST_WRITE_READ
    }

    /**
     * Timing and transport details attached to a success. writeToSuccessMillis runs from the
     * moment WRITING was published to the success, or is 0 when no start was recorded; frameCount
     * is how many frames the signed request was split into.
     */
    static final class UnlockDiagnostic {
        final long writeToSuccessMillis;
        final int negotiatedMtu;
        final int frameCount;
        final UnlockSuccessSource successSource;

        UnlockDiagnostic(long writeToSuccessMillis, int negotiatedMtu, int frameCount,
                         UnlockSuccessSource successSource) {
            this.writeToSuccessMillis = writeToSuccessMillis;
            this.negotiatedMtu = negotiatedMtu;
            this.frameCount = frameCount;
            this.successSource = successSource;
        }
    }

    /**
     * Deadline for one challenge phase; re-armed by the selector write, the link-auth write, the
     * challenge read, the scan-to-connect handoff, and by INTENT_READY while a standalone
     * challenge read is already running.
     */
    private static final long AUTHENTICATION_TIMEOUT_MS = 15_000L;
    /**
     * Marks that no connection priority has been requested on the current GATT;
     * requestedConnectionPriority is set back to this value (written as -1) whenever a GATT is
     * closed, poisoned or replaced, so the next request is always sent.
     */
    private static final int CONNECTION_PRIORITY_UNKNOWN = -1;
    /**
     * After disconnect() a retiring GATT gets this long to report STATE_DISCONNECTED before
     * forceGattCloseRunnable closes it anyway.
     */
    private static final long GATT_DISCONNECT_GRACE_MS = 750L;
    /**
     * Caps a whole INTENT_TRACKING prewarm: repeated INTENT_TRACKING notifications extend the
     * high-priority window only while less than this much time has passed since the prewarm began.
     */
    private static final long INTENT_TRACKING_PREWARM_MAX_MS = 10_000L;
    /**
     * Length of each prewarm window. Example: a prewarm starting at 0 ms arms a 3000 ms timer; a
     * keepalive at 8000 ms has 2000 ms of budget left and arms min(3000, 2000) = 2000 ms, so
     * priority returns to balanced at 10000 ms.
     */
    private static final long INTENT_TRACKING_PREWARM_TIMEOUT_MS = 3_000L;
    /**
     * Standalone deadline while the door reports INTENT_WAITING before any token is written.
     */
    private static final long INTENT_WAIT_TIMEOUT_MS = 30_000L;
    /**
     * Used when requestMtu is accepted but onMtuChanged never arrives; initialization then
     * continues with negotiatedMtu unchanged.
     */
    private static final long MTU_CALLBACK_TIMEOUT_MS = 1_500L;
    /**
     * Armed right after connectGatt; onConnectionStateChange replaces it with a 15 s deadline once
     * the link is connected.
     */
    private static final long GATT_CONNECTION_TIMEOUT_MS = 7_000L;
    /**
     * Sentinel for the operation fields, equal to the 0 the code also writes directly. Because
     * unlock(String, Callback) requests operation 0, that request cannot be told apart from no
     * request and is carried out through the manualUnlock branch instead.
     */
    private static final int NO_OPERATION = 0;
    /**
     * Pause between stopping the scan and calling connectGatt in startConnectionFromScan.
     */
    private static final long SCAN_RELEASE_BEFORE_CONNECT_MS = 350L;
    /**
     * Scan window for armScanTimeout; if the scan is still running when it expires, the attempt
     * fails with DEVICE_NOT_FOUND.
     */
    private static final long SCAN_TIMEOUT_MS = 8_000L;
    /**
     * Service holding the three protocol characteristics; its service data in advertisements is
     * also what getAdvertisement parses and doorScanFilters matches.
     */
    private static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    /**
     * Read to obtain the challenge frame for the selected operation.
     */
    private static final UUID CHALLENGE_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    /**
     * Receives selector and link-auth control writes as well as the signed request frames;
     * isExpectedWriteCallback accepts write callbacks only for this characteristic.
     */
    private static final UUID UNLOCK_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    /**
     * Read for door status and subscribed to for status notifications.
     */
    private static final UUID STATUS_UUID = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
    /**
     * Client characteristic configuration descriptor; writing ENABLE_NOTIFICATION_VALUE to it on
     * the status characteristic is what asks the door to send status notifications.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIGURATION_UUID =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Tags the single write awaiting its callback, so onCharacteristicWrite knows whether to start
     * a challenge read, send the next frame or begin post-write confirmation.
     */
    private enum WriteEnqueuePurpose {
        CHALLENGE_SELECTOR,
        LINK_AUTH_REQUEST,
        UNLOCK_FRAME
    }

    /**
     * Outcome of one enqueue attempt. retryable lets DoorBleWriteEnqueuePolicy choose a delayed
     * retry instead of failing; detail only feeds diagnostics.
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

    /**
     * Main-looper handler for every timer and callback post; the terminal paths and cancel clear
     * it wholesale with removeCallbacksAndMessages(null). On API 26 and above it is also the GATT
     * callback handler, so those callbacks share the main thread with the timers.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Tracks whether the protocol is initialized on the current link and when an unlock write
     * starts; reset on every new connection and re-marked initialized after each persistent
     * operation.
     */
    private final DoorBleWriteGate writeGate = new DoorBleWriteGate();
    /**
     * Binds the current BluetoothGatt to the generation returned by activate; isCurrentGatt checks
     * both, so callbacks from a closed or replaced GATT object are rejected.
     */
    private final DoorBleSessionGate sessionGate = new DoorBleSessionGate();
    /**
     * Issues the attempt generation for each beginSession; cancel invalidates it, and posted
     * callbacks compare against it before calling out.
     */
    private final DoorBleAttemptGate attemptGate = new DoorBleAttemptGate();
    /**
     * Holds the latest door status seen by notification or initial read and a notification
     * sequence number, which serves as the baseline for accepting terminal notifications.
     */
    private final DoorBleStatusGate statusGate = new DoorBleStatusGate();
    /**
     * Lets one GATT operation run at a time (status read, challenge read, selector write or
     * request write); begin returning false is treated as busy, and several paths defer work until
     * it is idle.
     */
    private final DoorBleGattOperationGate gattOperationGate =
            new DoorBleGattOperationGate();
    /**
     * Owns the current DoorBleOperationContext: session and operation generations, stage, cycle id
     * and whether frames were submitted or acknowledged. Snapshots of it decide between retrying
     * and reporting unconfirmed.
     */
    private final DoorBleOperationTracker operationTracker =
            new DoorBleOperationTracker();
    /**
     * Tracks automatic operation-1 intent cycles: a cycle is quarantined once a frame for it is
     * submitted, and challenge contexts are then blocked or released against that quarantine.
     */
    private final DoorBleIntentCycleGate intentCycleGate =
            new DoorBleIntentCycleGate();
    /**
     * Runs credential signing off the main thread; with one worker, signatures are produced in
     * submission order, and each result is posted back to mainHandler and rechecked before use.
     */
    private final ExecutorService credentialSigningExecutor =
            Executors.newSingleThreadExecutor();
    /**
     * Serializes write enqueueing, enqueue retries and write-callback handling. Before API 26
     * connectGatt takes no handler, so onCharacteristicWrite can arrive on a Bluetooth binder
     * thread while the main thread is still recording the pending write.
     */
    private final Object gattWriteEnqueueLock = new Object();
    /**
     * Posted by retireGatt for the grace period: closes the retiring GATT if no disconnect
     * callback did so, then lets a waiting cancellation completion run.
     */
    private final Runnable forceGattCloseRunnable = () -> {
        closePendingGattImmediately();
        completeCancellation();
    };
    /**
     * Device picked from a scan result, held during the scan-release pause until
     * connectPendingDevice promotes it to activeDevice.
     */
    private BluetoothDevice pendingDevice;
    /**
     * The one GATT that was told to disconnect and still awaits close(); retiring another GATT
     * closes this one immediately first.
     */
    private BluetoothGatt pendingGattClose;
    /**
     * Device that connectGatt and persistent rebuilds connect to; null stops rebuilds and makes
     * pre-write retries rescan.
     */
    private BluetoothDevice activeDevice;
    /**
     * Current GATT object; set to null whenever it is retired, poisoned or disconnected, which
     * also stops polls that require gatt to be non-null.
     */
    private BluetoothGatt gatt;
    private BluetoothLeScanner scanner;
    private Callback callback;
    private PersistentCallback persistentCallback;
    private Runnable operationTimeout;
    private Runnable connectAfterScanReleaseRunnable;
    private Runnable cancellationCompletion;
    /**
     * True while a scan is active; stopScan only calls the scanner when set, and the scan timeout
     * does nothing once it is cleared.
     */
    private boolean scanRunning;
    /**
     * Set on STATE_CONNECTED and cleared on every teardown; persistent polling and the readiness
     * checks require it.
     */
    private boolean gattConnected;
    /**
     * Set when the door accepts link authentication (operation 3); cleared whenever the link is
     * rebuilt, reconnected or the session ends.
     */
    private boolean linkAuthenticated;
    private boolean linkAuthControlWritePending;
    /**
     * Set once a scan result starts a connection, so later results from the same scan are ignored
     * until a retry rescans.
     */
    private boolean preauthenticationStarted;
    /**
     * Set when MTU negotiation may run and cleared by continueAfterInitialStatusRead, so the MTU
     * callback and the MTU fallback can both call it but only the first one proceeds.
     */
    private boolean initialStatusFlowPending;
    /**
     * Whether an initial status is known for this connection; standalone INTENT_READY and
     * INTENT_WAITING start a challenge read only once it is true.
     */
    private boolean initialStatusReadCompleted;
    /**
     * Keeps discoverServices to one call per connection.
     */
    private boolean serviceDiscoveryStarted;
    private boolean explicitChallengeSelectWritePending;
    private boolean finalReconcileProbePending;
    /**
     * Defaults to true in beginSession; unlock(ScanResult), recoverLegacyAdminWeb and
     * connectPersistently clear it. While true, any parsed advertisement triggers a connection and
     * a standalone session without a requested operation reads a challenge for operation 2.
     */
    private boolean manualUnlock;
    private boolean persistentSession;
    /**
     * Operation waiting for the GATT operation gate to go idle; 0 means none.
     * runDeferredChallengeRead starts it after a status read completes.
     */
    private int deferredChallengeOperation = NO_OPERATION;
    /**
     * Operation whose challenge is being selected, read, signed or written; 0 means the link is
     * idle. Most persistent status handling branches on this value.
     */
    private int expectedChallengeOperation = NO_OPERATION;
    /**
     * Operation chosen by beginStandaloneOperation or recoverLegacyAdminWeb and read by
     * continueAfterInitialStatusRead; while nonzero, any parsed advertisement may start a
     * connection.
     */
    private int requestedStandaloneOperation = NO_OPERATION;
    /**
     * Generation of the operation the client currently expects; a challenge read result is
     * accepted only if it still matches both this value and the tracker.
     */
    private long persistentOperationGeneration;
    private boolean persistentAttendanceReported;
    private boolean persistentUnlockReported;
    /**
     * Set once a connection came from a scan; restartPreWriteAttempt then rescans instead of
     * reconnecting to the same device.
     */
    private boolean retryRequiresScan;
    /**
     * True from the first accepted unlock frame until the last frame is acknowledged or the write
     * fails; blocks new operations and challenge reads meanwhile.
     */
    private boolean requestWriteInFlight;
    /**
     * Advanced by cancelWriteEnqueueRetry; a retry runnable or pending write callback captured
     * under an older value is discarded.
     */
    private long writeEnqueueGeneration;
    /**
     * Enqueue retries used for the current write; reset whenever a write starts fresh or is
     * accepted.
     */
    private int writeEnqueueRetryCount;
    private LegacyAdminWebCallback legacyAdminWebCallback;
    /**
     * Whether the advertisement offered explicit challenge selection; chooses between the selector
     * write and either the legacy link-auth byte or a direct challenge read.
     */
    private boolean doorSupportsExplicitChallengeSelect;
    /**
     * Cycle or context id the operation must match; -1 means unknown. A standalone operation-1
     * challenge is rejected when its context id differs.
     */
    private long expectedCycleId = -1L;
    /**
     * Starts at 23, the default ATT MTU, and changes only when onMtuChanged reports success with
     * at least 23; buildUnlockFrames sizes frames from it.
     */
    private int negotiatedMtu = 23;
    /**
     * Frames of the signed request in write order; the frame at unlockFrameIndex is the one in
     * flight.
     */
    private List<byte[]> unlockFrames = Collections.emptyList();
    private int unlockFrameIndex;
    /**
     * Frame count kept for the success diagnostic.
     */
    private int unlockWriteFrameCount;
    /**
     * Set once the final frame is acknowledged, and by a persistent success; it enables post-write
     * reads and stops new challenge work.
     */
    private boolean unlockTokenWritten;
    /**
     * RSSI of the scan result that started the connection, used only in logs; Integer.MIN_VALUE
     * means no scan result.
     */
    private int lastScanRssi = Integer.MIN_VALUE;
    private String unlockAttemptId;
    /**
     * Label of the last recorded stage, included in logs and failure diagnostics.
     */
    private String gattStage = "idle";
    private StatusReadPurpose pendingStatusReadPurpose = StatusReadPurpose.NONE;
    /**
     * Operation generation captured when the pending status read started; its result is applied
     * only while the tracker still reports this generation.
     */
    private long pendingStatusReadGeneration;
    private int pendingWriteFrameIndex = -1;
    /**
     * Submitted-but-unconfirmed operation carried into the next persistent session;
     * restorePendingSubmittedRecovery reapplies its quarantine there.
     */
    private DoorBleRecoverySnapshot pendingRecoverySnapshot = DoorBleRecoverySnapshot.empty();
    private Runnable scanTimeout;
    /**
     * Attempt generation of the current session; 0 after cancel, so every captured generation
     * stops matching.
     */
    private long activeAttemptGeneration;
    /**
     * Generation of the current GATT from sessionGate.activate; 0 when no GATT is current.
     */
    private long activeGattGeneration;
    private boolean challengeOperationRetryUsed;
    private boolean challengeReadStarted;
    /**
     * Set by every terminal path and by cancel; isCurrentAttempt is false afterwards, so timers
     * and posted callbacks from this attempt do nothing.
     */
    private boolean completed;
    /**
     * Failed or timed-out RECONCILE reads in a row; any GATT activity or successful read clears
     * it.
     */
    private int consecutiveReconcileStatusReadFailures;
    /**
     * Successful RECONCILE reads in a row, used with link age to decide when recovery counters may
     * be reset.
     */
    private int consecutiveStableStatusReads;
    /**
     * An INTENT_READY seen before link authentication; the persistent poll replays it once the
     * link is authenticated and idle.
     */
    private String deferredPersistentStatus;
    /**
     * Signed request held because a status read owned the GATT when signing finished, together
     * with the generations below that it belongs to; resumed when that read ends.
     */
    private byte[] deferredSignedRequest;
    private long deferredSignedRequestAttemptGeneration;
    private long deferredSignedRequestGattGeneration;
    private long deferredSignedRequestOperationGeneration;
    /**
     * Pre-write retries used so far; DoorBleReconnectPolicy limits standalone retries by it, and a
     * stable link resets it.
     */
    private int gattConnectionRetryCount;
    /**
     * True while high connection priority is held for an INTENT_TRACKING prewarm.
     */
    private boolean intentTrackingPrewarmActive;
    /**
     * Advanced on each prewarm timer and on cancel, so only the latest prewarm timer acts.
     */
    private long intentTrackingPrewarmGeneration;
    private long intentTrackingPrewarmStartedElapsedMs;
    private Runnable intentTrackingPrewarmTimeoutRunnable;
    /**
     * Last time the authenticated persistent link produced a callback; 0 means never, which makes
     * the link count as stale.
     */
    private long lastCurrentGattActivityElapsedRealtime;
    /**
     * When link authentication completed; stableLinkDurationMillis measures from it.
     */
    private long linkAuthenticatedAtElapsedRealtime;
    /**
     * Fallback runnable for a missing onMtuChanged; removed when the callback arrives or a new
     * connection starts.
     */
    private Runnable mtuCallbackTimeout;
    private boolean mtuRequestStarted;
    /**
     * Advanced on every arm and clear; an operation timeout runs only if no later arm or clear
     * happened.
     */
    private long operationTimeoutGeneration;
    /**
     * Operation and GATT generations captured when the challenge read started;
     * isExpectedChallengeRead compares them with the current ones.
     */
    private long pendingChallengeReadGattGeneration;
    private long pendingChallengeReadGeneration;
    /**
     * Sequence number of the pending status read; a watchdog acts only on the read it was armed
     * for.
     */
    private long pendingStatusReadRequestGeneration;
    private long pendingStatusReadSessionGeneration;
    private long pendingWriteAttemptGeneration;
    /**
     * Purpose of the write awaiting its callback, with the generations and frame index that
     * follow; null when no write is pending.
     */
    private WriteEnqueuePurpose pendingWriteCallbackPurpose;
    private long pendingWriteEnqueueGeneration;
    private long pendingWriteGattGeneration;
    private long pendingWriteOperationGeneration;
    /**
     * Callback of an interactive operation on the persistent link; non-null marks the link as busy
     * for further interactive requests.
     */
    private Callback persistentManualCallback;
    /**
     * Advanced on each scheduled rebuild and on cancel; a reconnect runnable holding an older
     * value does nothing.
     */
    private long persistentReconnectGeneration;
    private Runnable persistentReconnectRunnable;
    /**
     * Persistent link rebuilds since the last stable period; drives the rebuild delay and whether
     * pre-write failures may still be retried.
     */
    private int persistentRecoveryReconnectCount;
    /**
     * Pending persistent status poll; a non-null value also keeps handleStatusRead from scheduling
     * another.
     */
    private Runnable persistentStatusPollRunnable;
    /**
     * elapsedRealtime after which post-write confirmation gives up and reports unconfirmed.
     */
    private long postWriteStatusDeadlineMillis;
    private Runnable postWriteStatusDeadlineRunnable;
    /**
     * elapsedRealtime before which no post-write status read is started.
     */
    private long postWriteStatusNotBeforeMillis;
    private Runnable postWriteStatusRetryRunnable;
    /**
     * Revision number given to listeners in progress events; it advances when a quarantine is
     * released or a persistent automatic operation succeeds, fails or ends unconfirmed, and starts
     * at 1 per session unless a recovery snapshot restores a higher value.
     */
    private long presentationGeneration;
    /**
     * True while a persistent session waits for proof of a submitted operation's result; progress
     * events then carry SUBMITTED_UNCONFIRMED.
     */
    private boolean recoveringSubmittedOperation;
    private Runnable stableLinkResetRunnable;
    private long statusReadRequestGeneration;
    private Runnable statusReadWatchdogRunnable;
    /**
     * Notification sequence when the first frame was submitted; only notifications after it may
     * confirm the operation's terminal status.
     */
    private long submittedOperationNotificationBaseline;
    /**
     * When WRITING was published for the first frame; basis of writeToSuccessMillis.
     */
    private long unlockWriteStartedAtElapsedRealtime;
    private Runnable writeEnqueueRetryRunnable;
    /**
     * Last priority the stack accepted on this GATT; requestConnectionPriority skips a request
     * equal to it.
     */
    private int requestedConnectionPriority = CONNECTION_PRIORITY_UNKNOWN;
    /**
     * Progress that the next connectGatt reports before resetting this field to CONNECTING;
     * recovery paths put SYNCHRONIZING or RECOVERING_WRITE here.
     */
    private Progress reconnectProgress = Progress.CONNECTING;
    private final Context context;

    // Connects for a qualifying advertisement, or for any door advertisement
    // while a standalone operation is requested.
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // getAdvertisement yields null for a result without door service data; because &&
            // binds tighter than ||, a requested standalone operation still needs a parsed
            // advertisement.
            DoorBleProtocol.Advertisement advertisement = getAdvertisement(result);
            if (shouldConnectForAdvertisement(manualUnlock, advertisement)
                    || requestedStandaloneOperation != NO_OPERATION
                    && advertisement != null) {
                // startConnectionFromScan ignores results once a connection was started, so a
                // burst of scan results opens one GATT.
                startConnectionFromScan(result, advertisement);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // A scan failure ends the attempt at once with CONNECTION_FAILED; no rescan is
            // attempted.
            fail(Failure.CONNECTION_FAILED);
        }
    };

    /**
     * Routes GATT events into the protocol flow: connected, service discovery, notification
     * descriptor, initial status or MTU, challenge, then writes. Every event except a disconnect
     * is dropped unless isCurrentGatt accepts the GATT object for the current attempt and
     * generation.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt activeGatt, int status, int newState) {
            // Disconnects are handled for any GATT object, current or stale, so each one is
            // eventually closed.
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Evaluated before closeDisconnectedGatt, which clears the current GATT and would
                // make this check false.
                boolean currentGatt = isCurrentGatt(activeGatt);
                // Snapshot taken before cleanup so the disconnect policy sees whether frames had
                // been submitted.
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
                // Closes this GATT object, clears current-GATT state when it matches, and may run
                // a pending cancellation completion.
                closeDisconnectedGatt(activeGatt);
                // Only a disconnect of the link in use, during a live attempt, leads to recovery
                // or reporting.
                if (!completed && currentGatt) {
                    handleGattDisconnect(status, disconnectContext);
                }
                return;
            }
            if (!isCurrentGatt(activeGatt)) {
                return;
            }
            // A failed state change on the current GATT is closed immediately and treated as a
            // pre-write connection failure, which retries or reports unconfirmed depending on
            // submitted frames.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                closeDisconnectedGatt(activeGatt);
                retryPreWriteFailure(status, Failure.CONNECTION_FAILED);
                return;
            }
            // Connection established: discovery runs under a fresh 15 s deadline that replaces the
            // 7 s connection timeout.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gattConnected = true;
                // High priority is requested for the setup exchange; requests are deduplicated per
                // GATT.
                requestHighConnectionPriority(activeGatt);
                setGattStage("connected");
                armOperationTimeout(15_000L);
                beginServiceDiscovery(activeGatt);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt activeGatt, int mtu, int status) {
            if (!isCurrentGatt(activeGatt)) {
                return;
            }
            // The callback arrived, so the MTU fallback timer is removed before it can fire.
            if (mtuCallbackTimeout != null) {
                mainHandler.removeCallbacks(mtuCallbackTimeout);
            }
            setGattStage(
                    status == BluetoothGatt.GATT_SUCCESS
                            ? "mtu_" + mtu
                            : "mtu_failed_" + status
            );
            // A failed negotiation or a value below 23 keeps the previous MTU, so frame sizing
            // never uses less than the default.
            if (status == BluetoothGatt.GATT_SUCCESS && mtu >= 23) {
                negotiatedMtu = mtu;
            }
            // Initialization continues whether or not the MTU changed.
            continueAfterInitialStatusRead(activeGatt);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt activeGatt, int status) {
            if (!isCurrentGatt(activeGatt)) {
                return;
            }
            // A discovery failure, a missing characteristic or a rejected notification setup all
            // become PROTOCOL_ERROR pre-write failures, which may retry.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                retryPreWriteFailure(status, Failure.PROTOCOL_ERROR);
                return;
            }
            BluetoothGattCharacteristic challenge = getCharacteristic(activeGatt, CHALLENGE_UUID);
            BluetoothGattCharacteristic statusCharacteristic = getCharacteristic(activeGatt, STATUS_UUID);
            // All three characteristics must exist before anything is subscribed or written.
            if (challenge == null || statusCharacteristic == null
                    || getCharacteristic(activeGatt, UNLOCK_UUID) == null) {
                retryPreWriteFailure(status, Failure.PROTOCOL_ERROR);
                return;
            }
            // Enables local delivery of status notifications; the descriptor write below asks the
            // door to send them.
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
            // The descriptor write result arrives in onDescriptorWrite, which continues
            // initialization; here only a refused enqueue is handled.
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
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
            // Counts as link activity for persistent health checks when the link is authenticated.
            markCurrentGattActivity("descriptor_write");
            // Only the configuration descriptor of the status characteristic drives
            // initialization; other descriptor writes are recorded and ignored.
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

            // The policy decides, from session type and whether a status notification already
            // arrived, whether an explicit initial status read is needed or initialization can
            // continue with what is buffered.
            DoorBleInitializationPolicy.InitialStatusAction action =
                    DoorBleInitializationPolicy.initialStatusAction(
                            persistentSession,
                            manualUnlock,
                            statusGate.hasStatus()
                    );
            if (action == DoorBleInitializationPolicy.InitialStatusAction.CONTINUE) {
                // Records whether a buffered notification already serves as the initial status;
                // standalone intent handling waits on this flag.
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
            // Otherwise the initial status is read explicitly; a read that cannot start becomes a
            // pre-write failure.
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
            // A read callback without a characteristic cannot be routed and is only logged.
            if (characteristic == null) {
                recordDiagnostic("stale_characteristic_read", "missing_characteristic", 0, 0, null);
                return;
            }
            // Non-success results are routed by characteristic UUID in
            // handleCharacteristicReadFailure.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                handleCharacteristicReadFailure(characteristic.getUuid(), status);
                return;
            }
            // On this callback the value comes from getValue; handleStatusRead decodes a null
            // value as the empty string.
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
                // Rejects callbacks whose purpose, GATT, attempt, enqueue generation, operation
                // generation or frame index no longer match what capturePendingWriteCallback
                // recorded.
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
                // Purpose is read before clearPendingWriteCallback resets it.
                WriteEnqueuePurpose callbackPurpose = pendingWriteCallbackPurpose;
                markCurrentGattActivity("characteristic_write");
                // Cleared before any follow-up write starts, because starting the next frame
                // records a new pending callback.
                clearPendingWriteCallback();
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    handleCharacteristicWriteFailure(status, callbackPurpose);
                    return;
                }
                // A control write finished, so the challenge read follows: the legacy link-auth
                // byte always reads operation 3, while an explicit selector reads the operation it
                // selected.
                if (callbackPurpose == WriteEnqueuePurpose.LINK_AUTH_REQUEST
                        || callbackPurpose == WriteEnqueuePurpose.CHALLENGE_SELECTOR) {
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
                        // The whole request is acknowledged: the write slot of the gate is
                        // released and the tracker records the final acknowledgment, which later
                        // decides between confirmed and unconfirmed outcomes.
                        requestWriteInFlight = false;
                        gattOperationGate.complete(DoorBleGattOperationGate.Operation.AUTH_REQUEST_WRITE);
                        recordDiagnostic("auth_request_written", "signature_complete", 0, 0, null);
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

        // Variant used on API 33 and above, where the value comes as a parameter; it is copied
        // before handling.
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
            // Only status notifications from the current GATT matter; they are decoded as UTF-8
            // text.
            if (isCurrentGatt(activeGatt) && STATUS_UUID.equals(characteristic.getUuid())) {
                byte[] value = characteristic.getValue();
                // A notification without a stored value is logged and dropped rather than decoded.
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

        @Override
        public void onCharacteristicChanged(
                BluetoothGatt activeGatt,
                BluetoothGattCharacteristic characteristic,
                byte[] value
        ) {
            // API 33+ variant that receives the value directly.
            if (isCurrentGatt(activeGatt) && STATUS_UUID.equals(characteristic.getUuid())) {
                handleStatusNotification(activeGatt, new String(value, StandardCharsets.UTF_8));
            }
        }
    };

    /**
     * Keeps the application context, so the client does not retain a shorter-lived context such as
     * an activity.
     */
    DoorBleClient(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Snapshot of the operation tracker for callers outside the BLE flow.
     */
    DoorBleOperationContext currentOperationContext() {
        return operationTracker.snapshot();
    }

    /**
     * Stores a recovery snapshot for the next persistent session; a null or invalid snapshot
     * clears it. It takes effect when beginSession runs restorePendingSubmittedRecovery for a
     * persistent callback.
     */
    void restoreSubmittedRecovery(DoorBleRecoverySnapshot snapshot) {
        pendingRecoverySnapshot = snapshot != null && snapshot.isValid()
                ? snapshot
                : DoorBleRecoverySnapshot.empty();
    }

    /**
     * On Android 12 and above both BLUETOOTH_SCAN and BLUETOOTH_CONNECT are required; earlier
     * versions require fine location for BLE scanning.
     */
    boolean hasRequiredPermissions() {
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
     * Requests operation 0, which equals NO_OPERATION: the scan connects because manualUnlock is
     * true, and continueAfterInitialStatusRead then reads a challenge for operation 2. Compared
     * with checkIn, the overall deadline is 30 s instead of 15 s.
     */
    void unlock(String accessToken, Callback callback) {
        beginStandaloneOperation(0, callback);
    }

    /**
     * Operation 9 is kept in requestedStandaloneOperation, so any parsed advertisement starts a
     * connection and the challenge read asks for operation 9; an ATTENDANCE_ status ends it.
     */
    void checkIn(Callback callback) {
        beginStandaloneOperation(9, callback);
    }

    /**
     * beginSession has already reported a failure when it returns null.
     */
    private void beginStandaloneOperation(int operation, Callback callback) {
        BluetoothAdapter adapter = beginSession(callback, null);
        if (adapter == null) {
            return;
        }
        scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            fail(Failure.BLUETOOTH_UNAVAILABLE);
            return;
        }
        // Set before startScan so the first scan result already sees the requested operation.
        requestedStandaloneOperation = operation;
        List<ScanFilter> filters = doorScanFilters();
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        dispatchProgress(Progress.SEARCHING);
        scanRunning = true;
        scanner.startScan(filters, settings, scanCallback);
        armScanTimeout();
        // Unlock gets a longer overall deadline than check-in.
        armOperationTimeout(operation == 0 ? 30_000L : 15_000L);
    }

    /**
     * Connects straight to a known device without scanning; manualUnlock stays true, so the flow
     * reads a challenge for operation 2, and retries reconnect to the same device because
     * retryRequiresScan stays false.
     */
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
        // Only an advertisement that parses and reports intentReady is accepted here.
        if (advertisement == null || !advertisement.intentReady) {
            // The session is opened first so that fail has a callback to deliver PROTOCOL_ERROR
            // to; if Bluetooth is unusable, beginSession has already failed and the second fail
            // does nothing.
            beginSession(callback, null);
            fail(Failure.PROTOCOL_ERROR);
            return;
        }
        if (beginSession(callback, null) == null) {
            return;
        }
        // Automatic flow: with manualUnlock false, continueAfterInitialStatusRead passes the
        // latest status to handleDoorStatus, which starts operation 1 on INTENT_READY or
        // INTENT_WAITING.
        manualUnlock = false;
        // The challenge context id must later equal this advertised cycle id, or the challenge is
        // treated as a mismatch.
        expectedCycleId = advertisement.cycleId;
        doorSupportsExplicitChallengeSelect = advertisement.explicitChallengeSelectSupported;
        startConnectionFromScan(result, advertisement);
    }

    void recoverLegacyAdminWeb(int operation, LegacyAdminWebCallback callback) {
        // Only operations 4, 5 and 6 are accepted; anything else is reported directly on the
        // caller's thread without opening a session.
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
        // Both fields are set after beginSession, which resets them; with manualUnlock false,
        // requestedStandaloneOperation alone lets advertisements start a connection.
        manualUnlock = false;
        requestedStandaloneOperation = operation;
        List<ScanFilter> filters = doorScanFilters();
        ScanSettings settings = new ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build();
        dispatchProgress(Progress.SEARCHING);
        scanRunning = true;
        scanner.startScan(filters, settings, scanCallback);
        armScanTimeout();
        armOperationTimeout(15000L);
    }

    /**
     * Opens a persistent session to the scanned device; invalid input is reported to onLinkLost
     * synchronously, without a session. After connecting, initialization leads to link
     * authentication (operation 3) instead of a door operation.
     */
    void connectPersistently(ScanResult result, PersistentCallback callback) {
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
        doorSupportsExplicitChallengeSelect = getAdvertisement(result).explicitChallengeSelectSupported;
        connectGatt();
    }

    /**
     * Interactive operation 2 on the authenticated link; fails at once when the link is not ready
     * or busy.
     */
    void unlockUsingPersistentLink(Callback callback) {
        beginPersistentInteractiveOperation(2, callback);
    }

    /**
     * Interactive operation 9 on the authenticated link, with the same readiness rules as
     * unlockUsingPersistentLink.
     */
    void checkInUsingPersistentLink(Callback callback) {
        beginPersistentInteractiveOperation(9, callback);
    }

    /**
     * Same conditions that beginPersistentInteractiveOperation checks, so true means the next
     * interactive request on this thread will be started rather than rejected.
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

    /**
     * A null callback is ignored. A link that is not authenticated and initialized fails with
     * CONNECTION_FAILED, a link busy with another operation fails with COOLDOWN; both are reported
     * directly, not posted.
     */
    private void beginPersistentInteractiveOperation(int operation, Callback callback) {
        if (callback == null) {
            return;
        }
        if (!persistentSession
            || !linkAuthenticated
            || !gattConnected
            || gatt == null
            || !writeGate.isProtocolInitialized()) {
            callback.onFailure(Failure.CONNECTION_FAILED, operationTracker.snapshot());
            return;
        }
        if (persistentManualCallback != null
            || expectedChallengeOperation != 0
            || challengeReadStarted
            || requestWriteInFlight
            || unlockTokenWritten) {
            callback.onFailure(Failure.COOLDOWN, operationTracker.snapshot());
            return;
        }
        // Takes over any INTENT_TRACKING prewarm so its timer cannot drop the link to balanced
        // priority mid-operation.
        takeOverIntentTrackingPrewarm(gatt, "interactive_operation");
        requestHighConnectionPriority(gatt);
        // Set before beginChallengeRead so failures inside it already route to this callback
        // through failActiveOperation.
        persistentManualCallback = callback;
        beginChallengeRead(gatt, operation);
    }

    private BluetoothAdapter beginSession(Callback callback, PersistentCallback persistentCallback) {
        return beginSession(callback, persistentCallback, null);
    }

    /**
     * Common start of every entry point: tears down the previous attempt, takes a new attempt
     * generation and resets all per-session state, then checks adapter, LE support, enabled state
     * and permissions. Returns null after reporting a failure through the callbacks just
     * installed.
     */
    private BluetoothAdapter beginSession(
        Callback callback,
        PersistentCallback persistentCallback,
        LegacyAdminWebCallback legacyAdminWebCallback
    ) {
        // cancel marks the old attempt completed and invalidates its generation; completed is
        // cleared again below.
        cancel();
        // Everything scheduled from here on captures this new generation.
        activeAttemptGeneration = attemptGate.begin();
        operationTracker.beginSession();
        intentCycleGate.reset();
        this.callback = callback;
        this.persistentManualCallback = null;
        this.persistentCallback = persistentCallback;
        this.legacyAdminWebCallback = legacyAdminWebCallback;
        // A persistent session is exactly one started with a PersistentCallback.
        this.persistentSession = persistentCallback != null;
        // Manual by default; entry points that want the automatic or legacy flow clear it after
        // this returns.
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
        // Re-opens the client for terminal calls after cancel set completed.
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
        // Starts at 1 and may be raised by restorePendingSubmittedRecovery below.
        presentationGeneration = 1L;
        recoveringSubmittedOperation = false;
        requestedConnectionPriority = -1;
        cancelIntentTrackingPrewarm();
        reconnectProgress = Progress.CONNECTING;
        writeGate.reset();
        statusGate.reset();
        gattOperationGate.reset();
        // Runs after the resets above so a restored quarantine and SYNCHRONIZING progress are not
        // wiped.
        restorePendingSubmittedRecovery();
        BluetoothManager bluetoothManager = context.getSystemService(BluetoothManager.class);
        BluetoothAdapter adapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        // Failures below go through fail, which posts to the callbacks installed above.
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

    /**
     * Reapplies a stored submitted-operation quarantine to a new persistent session, so that cycle
     * is not unlocked again before its outcome is known; standalone sessions ignore it.
     */
    private void restorePendingSubmittedRecovery() {
        if (!persistentSession || !pendingRecoverySnapshot.isValid()) {
            return;
        }
        intentCycleGate.restoreQuarantine(
            pendingRecoverySnapshot.cycleId,
            pendingRecoverySnapshot.contextId
        );
        // Never below 1, so event revisions continue from the restored value.
        presentationGeneration = Math.max(
            1L,
            pendingRecoverySnapshot.presentationGeneration
        );
        recoveringSubmittedOperation = true;
        // The first connection then reports SYNCHRONIZING instead of CONNECTING.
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

    /**
     * Stops all work of the current attempt: timers, scan, GATT objects and callbacks. completion
     * runs once no GATT remains open, which may be at once, on the disconnect callback or after
     * the close grace period.
     */
    void cancel(Runnable completion) {
        cancellationCompletion = completion;
        attemptGate.invalidate();
        activeAttemptGeneration = 0L;
        activeGattGeneration = 0L;
        // Removes every pending runnable, including the force-close timer, so the pending GATT is
        // closed directly on the next lines instead of waiting.
        mainHandler.removeCallbacksAndMessages(null);
        stopScan();
        closePendingGattImmediately();
        // closeGatt asks the current GATT to disconnect and schedules a forced close, which is why
        // completion may run later.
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
        // Marks the attempt finished so late GATT events and posted runnables are ignored.
        completed = true;
        // Runs the completion now when no GATT was open.
        completeCancellation();
    }

    /**
     * Replaces any earlier scan timeout; the runnable fails only while the same attempt is still
     * scanning.
     */
    private void armScanTimeout() {
        if (scanTimeout != null) {
            mainHandler.removeCallbacks(scanTimeout);
        }
        long expectedAttemptGeneration = activeAttemptGeneration;
        scanTimeout = () -> {
            if (!isCurrentAttempt(expectedAttemptGeneration) || !scanRunning) {
                return;
            }
            fail(Failure.DEVICE_NOT_FOUND);
        };
        mainHandler.postDelayed(scanTimeout, SCAN_TIMEOUT_MS);
    }

    /**
     * One overall deadline per phase; each call replaces the previous one. When it fires it
     * decides by state: submitted frames become unconfirmed, an interactive persistent operation
     * fails with TIMEOUT, a stalled automatic persistent operation returns to waiting for intent,
     * and otherwise the pre-write retry path runs when a device or rescan is available, else the
     * attempt fails with TIMEOUT.
     */
    private void armOperationTimeout(long delayMillis) {
        if (operationTimeout != null) {
            mainHandler.removeCallbacks(operationTimeout);
        }
        long expectedAttemptGeneration = activeAttemptGeneration;
        // The generation advances on every arm so a runnable already taken off the queue still
        // returns without acting.
        long expectedTimeoutGeneration = operationTimeoutGeneration + 1L;
        operationTimeoutGeneration = expectedTimeoutGeneration;
        operationTimeout = () -> {
            if (!isCurrentAttempt(expectedAttemptGeneration)
                || operationTimeoutGeneration != expectedTimeoutGeneration) {
                return;
            }
            DoorBleOperationContext context = operationTracker.snapshot();
            // Frames were submitted, so the door may have acted; the outcome is reported as
            // unconfirmed rather than failed.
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
            // An automatic operation-1 challenge that never reached a write is abandoned and the
            // link goes back to waiting for intent, without tearing it down.
            if (persistentSession
                && linkAuthenticated
                && expectedChallengeOperation == 1
                && !requestWriteInFlight
                && !unlockTokenWritten) {
                setGattStage("persistent_challenge_timeout");
                // When the policy allows, the unsubmitted cycle attempt is abandoned so a later
                // INTENT_READY may try again.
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
            // With a device or a rescan available the failure is retried; without either the
            // attempt fails outright.
            if (activeDevice != null || retryRequiresScan) {
                retryPreWriteFailure(-1, Failure.TIMEOUT);
            } else {
                fail(Failure.TIMEOUT);
            }
        };
        mainHandler.postDelayed(operationTimeout, delayMillis);
    }

    /**
     * Handles a status notification in priority order: a terminal status for the submitted
     * operation is applied at once, INTENT_TRACKING on an authenticated persistent link starts
     * prewarm, notifications before protocol initialization or before signature submission stay
     * buffered in statusGate, and otherwise a status read is started to confirm the value.
     */
    private void handleStatusNotification(BluetoothGatt activeGatt, String rawStatus) {
        if (!isCurrentGatt(activeGatt)) {
            return;
        }
        markCurrentGattActivity("notification");
        // Recorded before any filtering so later initial-status decisions and the terminal
        // baseline see it.
        statusGate.recordNotification(rawStatus);
        recordDiagnostic(
            "status_notification",
            "status_wakeup",
            0,
            0,
            rawStatus == null ? null : rawStatus.trim()
        );
        // Terminal statuses that the policy ties to the current submitted operation are applied
        // straight from the notification, without a confirming read.
        if (handleCurrentTerminalNotification(activeGatt, rawStatus)) {
            return;
        }
        // INTENT_TRACKING is acted on from the notification alone, because on the persistent path
        // it only changes connection priority.
        if (persistentSession && linkAuthenticated) {
            String status = rawStatus == null ? "" : rawStatus.trim();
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
        // While the policy says so, reconciliation is deferred so a status read does not occupy
        // the GATT when the signed request becomes ready.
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
            // After the final acknowledgment the read confirms the result; before it, the read
            // only reconciles state.
            StatusReadPurpose purpose = operation.finalWriteAcknowledged
                ? StatusReadPurpose.POST_WRITE
                : StatusReadPurpose.RECONCILE;
            // A post-write read is not started before the initial delay; it is rescheduled for the
            // remaining time, for example 30 ms when notBefore is 30 ms away, and never less than
            // 1 ms.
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
            // If the read could not start, post-write confirmation retries and reconciliation
            // falls back to the periodic poll.
            if (!readDoorStatus(activeGatt, status, purpose)) {
                if (purpose == StatusReadPurpose.POST_WRITE) {
                    schedulePostWriteStatusRetry(activeGatt);
                } else {
                    schedulePersistentStatusPoll();
                }
            }
        }
    }

    /**
     * Decides whether a notification is the terminal status of the current submitted operation,
     * judging by its sequence against the submission baseline, the active operation and any
     * quarantined cycle. Interactive operations 2 and 9 are flagged separately so the policy can
     * tell them from automatic work.
     */
    private boolean handleCurrentTerminalNotification(BluetoothGatt activeGatt, String rawStatus) {
        DoorBleOperationContext operation = operationTracker.snapshot();
        int activeOperation = expectedChallengeOperation;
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
        // Applied as a confirmed terminal, with the notification as the success source.
        handleDoorStatus(activeGatt, status, UnlockSuccessSource.NOTIFICATION, true, false);
        return true;
    }

    /**
     * Starts one status read and arms its watchdog. Returns false when the GATT is stale, the
     * characteristic is missing, a status read is pending, the gate is busy, or a post-write read
     * is still too early; returns true when the read was enqueued or a refused POST_WRITE or
     * RECONCILE read was handed to soft recovery, so callers then schedule no retry of their own.
     */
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
        if (purpose == StatusReadPurpose.POST_WRITE
                && SystemClock.elapsedRealtime() < postWriteStatusNotBeforeMillis) {
            // Releases the gate slot just taken, because no read is issued.
            gattOperationGate.complete(DoorBleGattOperationGate.Operation.STATUS_READ);
            return false;
        }
        DoorBleOperationContext operation = operationTracker.snapshot();
        // Generations are recorded before readCharacteristic so a callback that arrives
        // immediately finds them.
        pendingStatusReadPurpose = purpose;
        pendingStatusReadSessionGeneration = operation.sessionGeneration;
        pendingStatusReadGeneration = operation.operationGeneration;
        // Each read gets a new request number, so a watchdog armed for an earlier read cannot
        // clear this one.
        pendingStatusReadRequestGeneration = ++statusReadRequestGeneration;
        if (!activeGatt.readCharacteristic(statusCharacteristic)) {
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
            // An INITIAL read that cannot be enqueued is left to the caller, which treats it as a
            // pre-write failure.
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

    /**
     * Applies a status read result, ignored unless a status read is recorded as pending and owns
     * the gate. The INITIAL read continues initialization; other reads are dropped when the
     * operation changed since the read began, and otherwise feed handleDoorStatus, then a deferred
     * signed write, post-write retries, the persistent poll and a deferred challenge read, in that
     * order.
     */
    private void handleStatusRead(BluetoothGatt activeGatt, byte[] payload) {
        boolean unexpectedCallback = pendingStatusReadPurpose == StatusReadPurpose.NONE
                || gattOperationGate.activeOperation()
                != DoorBleGattOperationGate.Operation.STATUS_READ;
        if (unexpectedCallback) {
            recordDiagnostic("stale_status_read", "status_read_callback_ignored",
                    0, 0, "requestGeneration=" + pendingStatusReadRequestGeneration);
            return;
        }
        // Captured before clearPendingStatusRead frees the gate, so the follow-up steps can start
        // their own GATT operations.
        StatusReadPurpose purpose = pendingStatusReadPurpose;
        long readSessionGeneration = pendingStatusReadSessionGeneration;
        long readGeneration = pendingStatusReadGeneration;
        long completedRequestGeneration = pendingStatusReadRequestGeneration;
        clearPendingStatusRead();
        markCurrentGattActivity("status_read");
        recordDiagnostic("status_read_completed", "status_read_complete",
                0, 0, purpose + ":requestGeneration=" + completedRequestGeneration);
        // A null payload is decoded as the empty string, which matches no status rule and maps to
        // no failure.
        String status = new String(
                payload == null ? new byte[0] : payload, StandardCharsets.UTF_8);
        if (purpose == StatusReadPurpose.INITIAL) {
            initialStatusReadCompleted = true;
            statusGate.recordInitial(status);
            initialStatusFlowPending = true;
            requestMtuThenContinue(activeGatt);
            // A challenge read deferred while this read owned the GATT can start now.
            runDeferredChallengeRead(activeGatt);
            return;
        }
        if (purpose == StatusReadPurpose.NONE) {
            setGattStage("unexpected_status_read");
            return;
        }
        // The operation changed while the read was in flight, so its value may describe a
        // different operation; polling resumes instead.
        if (!operationTracker.isCurrent(readSessionGeneration, readGeneration)) {
            setGattStage("stale_status_read_ignored");
            schedulePersistentStatusPoll();
            return;
        }
        if (purpose == StatusReadPurpose.RECONCILE) {
            recordSuccessfulPersistentStatusRead();
        }

        // The policy decides, from the read generation and whether this was a POST_WRITE read,
        // whether the value may be treated as a confirmed terminal.
        boolean postWriteSuccess = DoorBleTransactionPolicy.acceptsConfirmedTerminal(
                operationTracker.snapshot(),
                readGeneration,
                purpose == StatusReadPurpose.POST_WRITE);
        handleDoorStatus(activeGatt,
                status,
                purpose == StatusReadPurpose.POST_WRITE ? UnlockSuccessSource.POST_WRITE_READ : null,
                postWriteSuccess,
                purpose == StatusReadPurpose.RECONCILE);
        // A signed request that waited for this read takes precedence; its write callbacks
        // continue the flow.
        if (resumeDeferredSignedRequest(activeGatt)) {
            return;
        }
        // No terminal result yet after a post-write read: another read is scheduled, and the
        // post-write deadline ends this loop.
        if (purpose == StatusReadPurpose.POST_WRITE
                && unlockTokenWritten
                && isCurrentGatt(activeGatt)) {
            schedulePostWriteStatusRetry(activeGatt);
        }
        if (persistentStatusPollRunnable == null) {
            schedulePersistentStatusPoll();
        }
        runDeferredChallengeRead(activeGatt);
    }

    /**
     * Routes read failures by characteristic. A status read failure is ignored unless a status
     * read is pending; a challenge read failure retires the GATT, because the exchange state on it
     * is unknown.
     */
    private void handleCharacteristicReadFailure(UUID uuid, int status) {
        recordDiagnostic("characteristic_read_failed", "read_failed", 0, 0,
                uuid + ":" + status);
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
            // The gate is idle now, so a waiting signed request resumes first.
            if (resumeDeferredSignedRequest(gatt)) {
                return;
            }
            // POST_WRITE and RECONCILE failures recover softly; an INITIAL failure continues from
            // a buffered notification when one exists, otherwise the connection is retried.
            if (purpose == StatusReadPurpose.POST_WRITE || purpose == StatusReadPurpose.RECONCILE) {
                handleStatusReadSoftFailure(gatt, purpose, "callback_status=" + status);
            } else if (purpose == StatusReadPurpose.INITIAL
                    && continueInitializationFromBufferedStatus(gatt)) {
                return;
            } else {
                retryPreWriteFailure(status, Failure.PROTOCOL_ERROR);
            }
        } else if (CHALLENGE_UUID.equals(uuid)) {
            if (!isExpectedChallengeRead(gatt)) {
                recordDiagnostic("stale_challenge_read_failure",
                        "read_failure_ignored",
                        0,
                        0,
                        "status=" + status);
                return;
            }
            // The GATT is poisoned before the retry so the stale read cannot complete on it, and
            // an unsubmitted cycle attempt is released.
            poisonGatt(gatt);
            intentCycleGate.abandonUnsubmittedAttempt();
            retryPreWriteFailure(status, Failure.PROTOCOL_ERROR);
        }
    }

    /**
     * Handles a write callback with error status. The whole operation gate is reset, not just the
     * write slot, and whether any frame was already submitted decides between unconfirmed and a
     * pre-write retry.
     */
    private void handleCharacteristicWriteFailure(int status, WriteEnqueuePurpose purpose) {
        DoorBleGattOperationGate.Operation activeOperation = gattOperationGate.activeOperation();
        if (purpose == WriteEnqueuePurpose.CHALLENGE_SELECTOR
                || purpose == WriteEnqueuePurpose.LINK_AUTH_REQUEST) {
            linkAuthControlWritePending = false;
            explicitChallengeSelectWritePending = false;
        }
        gattOperationGate.reset();
        requestWriteInFlight = false;
        recordDiagnostic("characteristic_write_failed", "write_failed", 0, 0,
                activeOperation + ":" + purpose + ":" + status);
        if (operationTracker.snapshot().anyFrameSubmitted) {
            handleSubmittedOperationUnconfirmed();
        } else {
            retryPreWriteFailure(status, Failure.CONNECTION_FAILED);
        }
    }

    /**
     * Validates a challenge frame and starts signing. The frame's operation must equal the
     * expected one, and a standalone operation-1 frame must carry the advertised cycle id;
     * otherwise a one-time resync is tried. A frame that fails to parse poisons the GATT.
     * Operation-1 challenges also pass the intent cycle gate, which may block a quarantined
     * context or release a quarantine for a new one.
     */
    private void handleChallengeRead(BluetoothGatt activeGatt, byte[] challenge) {
        if (!isExpectedChallengeRead(activeGatt)) {
            setGattStage("stale_challenge_read_ignored");
            return;
        }
        // Released before parsing so the resync or signing paths can start new GATT operations.
        gattOperationGate.complete(DoorBleGattOperationGate.Operation.CHALLENGE_READ);
        DoorBleProtocol.ChallengeFrame challengeFrame;
        try {
            challengeFrame = DoorBleProtocol.parseChallengeFrame(challenge);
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
            // Routed to the interactive callback when one is active, otherwise ends the attempt.
            failActiveOperation(Failure.PROTOCOL_ERROR);
            return;
        }
        recordDiagnostic("challenge_read", "challenge_valid",
                challengeFrame.operation, challengeFrame.operation,
                "contextId=" + challengeFrame.contextId);
        recordDiagnostic("challenge_received", "challenge_valid",
                challengeFrame.operation, challengeFrame.operation, null);
        if (challengeFrame.operation == 1) {
            // The context id becomes the operation's cycle id for quarantine and later
            // confirmation.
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
            // The door offers the same context that holds a submitted but unconfirmed operation:
            // no second request is signed, and the link waits for a state change.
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
                // Releasing means the earlier submitted operation is no longer pending, so
                // recovery state is cleared and listeners get a new presentation revision.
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
        // A fresh random attempt id for each signed request, stored in the operation context.
        unlockAttemptId = java.util.UUID.randomUUID().toString();
        operationTracker.setAttemptId(unlockAttemptId);
        operationTracker.transition(DoorBleOperationContext.Stage.SIGNING);
        setGattStage("signing");
        recordDiagnostic("signing_started", "signing",
                challengeFrame.operation, challengeFrame.operation, null);
        dispatchUnlockSignature(activeGatt, challengeFrame);
    }

    /**
     * Builds the signing transcript on the main thread from local credentials and the challenge,
     * then signs and builds the request on credentialSigningExecutor. Both outcomes are posted
     * back to mainHandler and dropped unless the attempt, GATT, operation, SIGNING stage and
     * expected operation are still the ones captured here.
     */
    private void dispatchUnlockSignature(
            BluetoothGatt activeGatt,
            DoorBleProtocol.ChallengeFrame challengeFrame) {
        // Captured before the handoff, because the fields may change while signing runs.
        long attemptGeneration = activeAttemptGeneration;
        long activeSessionGattGeneration = activeGattGeneration;
        DoorBleOperationContext startedOperation = operationTracker.snapshot();
        final byte[] credentialId;
        final byte[] transcript;
        try {
            // Credential lookup and transcript building happen on the main thread; an exception
            // here fails the operation immediately.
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
            // Failures that look like local credential problems are reported as
            // LOCAL_CREDENTIAL_ERROR, others as PROTOCOL_ERROR.
            failActiveOperation(isLocalCredentialException(error)
                    ? Failure.LOCAL_CREDENTIAL_ERROR
                    : Failure.PROTOCOL_ERROR);
            return;
        }

        credentialSigningExecutor.execute(() -> {
            // The worker uses only captured values and final fields; mutable client state is
            // touched only after the result is back on the main looper.
            try {
                byte[] signature = DoorLocalCredentials.sign(context, transcript);
                byte[] unlockRequest = DoorBleProtocol.buildUnlockRequest(
                        credentialId,
                        challengeFrame.challenge,
                        challengeFrame.contextId,
                        signature);
                mainHandler.post(() -> {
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
     * True only while nothing has moved on since signing began: the same attempt and GATT
     * generation, the same operation generation in SIGNING stage, the same expected operation and
     * no token written yet.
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
     * Starts confirmation after the final frame: no read before POST_WRITE_INITIAL_READ_DELAY_MS,
     * and at POST_WRITE_TOTAL_TIMEOUT_MS the deadline runnable reports unconfirmed.
     */
    private void beginPostWriteStatusReconciliation(BluetoothGatt activeGatt) {
        long now = SystemClock.elapsedRealtime();
        postWriteStatusNotBeforeMillis =
                now + DoorBleStatusRecoveryPolicy.POST_WRITE_INITIAL_READ_DELAY_MS;
        postWriteStatusDeadlineMillis =
                now + DoorBleStatusRecoveryPolicy.POST_WRITE_TOTAL_TIMEOUT_MS;
        recordDiagnostic("post_write_confirmation_scheduled", "post_write_delay",
                0, 0, "initialDelayMs=80,deadlineMs=3000");
        schedulePostWriteStatusRead(
                activeGatt,
                DoorBleStatusRecoveryPolicy.POST_WRITE_INITIAL_READ_DELAY_MS,
                "initial");
        armPostWriteStatusDeadline(activeGatt);
    }

    /**
     * Hard stop for post-write confirmation. It fires only for the same GATT and operation while
     * the token is still marked written; a pending post-write read is abandoned and the operation
     * reported unconfirmed.
     */
    private void armPostWriteStatusDeadline(BluetoothGatt expectedGatt) {
        if (postWriteStatusDeadlineRunnable != null) {
            mainHandler.removeCallbacks(postWriteStatusDeadlineRunnable);
        }
        long attemptGeneration = activeAttemptGeneration;
        long gattGeneration = activeGattGeneration;
        DoorBleOperationContext operation = operationTracker.snapshot();
        postWriteStatusDeadlineRunnable = () -> {
            postWriteStatusDeadlineRunnable = null;
            if (!isCurrentGatt(attemptGeneration, expectedGatt, gattGeneration)
                    || !operationTracker.isCurrent(
                    operation.sessionGeneration, operation.operationGeneration)
                    || !unlockTokenWritten) {
                return;
            }
            // Frees the gate slot held by the unanswered read before reporting.
            if (pendingStatusReadPurpose == StatusReadPurpose.POST_WRITE) {
                clearPendingStatusRead();
            }
            recordDiagnostic("post_write_confirmation_exhausted",
                    "post_write_deadline", 0, 0,
                    "deadlineMs=3000");
            handleSubmittedOperationUnconfirmed();
        };
        mainHandler.postDelayed(postWriteStatusDeadlineRunnable,
                DoorBleStatusRecoveryPolicy.POST_WRITE_TOTAL_TIMEOUT_MS);
    }

    private void schedulePostWriteStatusRetry(BluetoothGatt expectedGatt) {
        schedulePostWriteStatusRead(
                expectedGatt, DoorBleStatusRecoveryPolicy.POST_WRITE_RETRY_DELAY_MS, "retry");
    }

    /**
     * Schedules the next post-write read after delayMs, replacing any scheduled one; past the
     * deadline it reports unconfirmed instead. If the read cannot start when the timer fires, the
     * retry delay is used again, so the loop ends at the deadline.
     */
    private void schedulePostWriteStatusRead(
            BluetoothGatt expectedGatt, long delayMs, String reason) {
        if (!isCurrentGatt(expectedGatt) || !unlockTokenWritten) {
            return;
        }
        if (!DoorBleStatusRecoveryPolicy.shouldRetryPostWrite(
                SystemClock.elapsedRealtime(), postWriteStatusDeadlineMillis)) {
            recordDiagnostic("post_write_confirmation_exhausted",
                    "post_write_timeout", 0, 0, "reason=" + reason);
            handleSubmittedOperationUnconfirmed();
            return;
        }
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
            // The read did not start, so another retry is scheduled; it rechecks the deadline
            // first.
            if (!readDoorStatus(expectedGatt, status, StatusReadPurpose.POST_WRITE)) {
                schedulePostWriteStatusRetry(expectedGatt);
            }
        };
        recordDiagnostic("post_write_confirmation_retry",
                "post_write_retry_scheduled", 0, 0,
                "reason=" + reason + ",delayMs=" + delayMs);
        mainHandler.postDelayed(postWriteStatusRetryRunnable, delayMs);
    }

    private void schedulePersistentStatusPoll() {
        schedulePersistentStatusPoll(DoorBleStatusRecoveryPolicy.PERSISTENT_POLL_INTERVAL_MS);
    }

    /**
     * Schedules one status poll on an authenticated persistent link, replacing any earlier one.
     * When it fires it replays a deferred status if the link is idle, waits again while an
     * operation or status read is pending, and otherwise starts a RECONCILE read.
     */
    private void schedulePersistentStatusPoll(long delayMillis) {
        if (!persistentSession || !linkAuthenticated || !gattConnected || gatt == null) {
            return;
        }
        if (persistentStatusPollRunnable != null) mainHandler.removeCallbacks(persistentStatusPollRunnable);
        long expectedAttemptGeneration = activeAttemptGeneration;
        long expectedGattGeneration = activeGattGeneration;
        BluetoothGatt expectedGatt = gatt;
        persistentStatusPollRunnable = () -> {
            // A stale or deauthenticated link ends the polling chain here.
            if (!isCurrentGatt(expectedAttemptGeneration, expectedGatt, expectedGattGeneration) || !linkAuthenticated) return;
            persistentStatusPollRunnable = null;
            String deferredStatus = deferredPersistentStatus;
            // A deferred INTENT_READY is replayed only when nothing else uses the GATT, since it
            // may start a challenge read.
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
                // The read did not start, so the chain continues with another poll.
                schedulePersistentStatusPoll();
            }
        };
        mainHandler.postDelayed(
                persistentStatusPollRunnable,
                delayMillis
        );
    }

    /**
     * Stops both polling chains and forgets the post-write window and notification baseline, so
     * old confirmations cannot match a later operation.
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
     * Guards against a status read whose callback never comes; the delay depends on purpose, and
     * none is armed when the policy gives 0 or less. On expiry, if the same read is still pending,
     * it is abandoned and, by purpose, a deferred signed request resumes, an INITIAL read falls
     * back to a buffered notification, POST_WRITE and RECONCILE recover softly, or the connection
     * is retried.
     */
    private void armStatusReadWatchdog(
            BluetoothGatt expectedGatt,
            StatusReadPurpose purpose,
            long expectedOperationGeneration,
            long expectedRequestGeneration
    ) {
        cancelStatusReadWatchdog();
        long timeoutMillis = DoorBleInitializationPolicy.statusReadTimeoutMillis(purpose);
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
            // All three must match, so a watchdog from an earlier read cannot cancel a newer one.
            if (!isCurrentGatt(expectedAttemptGeneration, expectedGatt, expectedGattGeneration)
                    || pendingStatusReadPurpose != purpose
                    || pendingStatusReadGeneration != expectedOperationGeneration
                    || pendingStatusReadRequestGeneration != expectedRequestGeneration
            ) return;
            statusReadWatchdogRunnable = null;
            // The watchdog itself is running and its field was cleared above, so it is not
            // cancelled again.
            clearPendingStatusRead(false);
            if (resumeDeferredSignedRequest(expectedGatt)) return;
            setGattStage("status_read_callback_timeout_" + purpose);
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

    /**
     * Recovers from a failed or timed-out status read without dropping the link at first.
     * POST_WRITE retries within its deadline. RECONCILE counts consecutive failures: under the
     * policy threshold it backs off, with recent GATT activity it waits until the activity is
     * stale, then allows one final probe, and only after that reports a submitted operation
     * unconfirmed or rebuilds the link.
     */
    private void handleStatusReadSoftFailure(
            BluetoothGatt expectedGatt,
            StatusReadPurpose purpose,
            String reason
    ) {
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
        // Example: if activity was 1000 ms ago and the stale window were 4000 ms, the next poll
        // waits at least 3000 ms, or the backoff delay when that is longer.
        if (activityAgeMillis < DoorBleStatusRecoveryPolicy.RECONCILE_STALE_ACTIVITY_MS) {
            long delayMillis = Math.max(
                    DoorBleStatusRecoveryPolicy.reconcileRetryDelayMillis(failureCount),
                    DoorBleStatusRecoveryPolicy.RECONCILE_STALE_ACTIVITY_MS - activityAgeMillis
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

        // One last poll is scheduled before giving up; a successful read or any GATT activity
        // clears this flag and the failure count.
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

        // Submitted frames take the unconfirmed path, which rebuilds the link itself.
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
        // No frame is at stake, so the link is rebuilt and tagged as a local health decision.
        rebuildPersistentLinkAfterOperationTimeout("local_health_rebuild");
    }

    private void clearPendingStatusRead() {
        clearPendingStatusRead(true);
    }

    /**
     * Resets the pending-read bookkeeping and releases the status-read slot of the gate; the
     * watchdog is kept when it is the caller.
     */
    private void clearPendingStatusRead(boolean cancelWatchdog) {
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

    /**
     * Removes the scan timeout and stops the scanner only while a scan runs, so repeated calls
     * have no further effect.
     */
    private void stopScan() {
        if (scanTimeout != null) mainHandler.removeCallbacks(scanTimeout);
        if (scanRunning && scanner != null) scanner.stopScan(scanCallback);
        scanRunning = false;
    }

    /**
     * False once the attempt completed or its generation was replaced by cancel or a new session.
     */
    private boolean isCurrentAttempt(long expectedAttemptGeneration) {
        return !completed && attemptGate.isCurrent(expectedAttemptGeneration);
    }

    /**
     * Checks against the current generations, for callbacks that did not capture their own.
     */
    private boolean isCurrentGatt(BluetoothGatt activeGatt) {
        return isCurrentAttempt(activeAttemptGeneration)
                && sessionGate.isCurrent(activeGatt, activeGattGeneration);
    }

    /**
     * Checks against generations captured when the work was scheduled, for delayed runnables.
     */
    private boolean isCurrentGatt(
            long expectedAttemptGeneration,
            BluetoothGatt activeGatt,
            long expectedGattGeneration
    ) {
        return isCurrentAttempt(expectedAttemptGeneration)
                && sessionGate.isCurrent(activeGatt, expectedGattGeneration);
    }

    /**
     * Keeps the running operation context when the same operation is restarted, such as after a
     * resync or deferral, so its generation and submission flags survive; otherwise begins a new
     * context, with a cycle id only for operation 1.
     */
    private void beginOperationContextIfNeeded(int operation) {
        DoorBleOperationContext current = operationTracker.snapshot();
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

    /**
     * Null when the service or the characteristic is absent on this GATT.
     */
    private BluetoothGattCharacteristic getCharacteristic(BluetoothGatt activeGatt, UUID uuid) {
        if (activeGatt.getService(SERVICE_UUID) == null) return null;
        return activeGatt.getService(SERVICE_UUID).getCharacteristic(uuid);
    }

    /**
     * A false return from discoverServices is treated as a pre-write PROTOCOL_ERROR.
     */
    private void beginServiceDiscovery(BluetoothGatt activeGatt) {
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

    /**
     * Skips a request equal to the last accepted priority on this GATT; a refused request leaves
     * the remembered value unchanged, so the next call tries again.
     */
    private boolean requestConnectionPriority(
            BluetoothGatt activeGatt,
            int priority,
            String priorityName
    ) {
        if (!isCurrentGatt(activeGatt)) return false;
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
     * Prewarm is allowed only on an idle, authenticated, initialized persistent link that is not
     * recovering a submitted operation.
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

    /**
     * Reacts to INTENT_TRACKING by raising connection priority ahead of a likely INTENT_READY. The
     * first notification starts a window; later ones extend it within the total budget, and once
     * the budget is spent further notifications are ignored until the current window ends.
     */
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

        if (intentTrackingPrewarmActive) {
            long elapsed = Math.max(
                    0L,
                    SystemClock.elapsedRealtime() - intentTrackingPrewarmStartedElapsedMs
            );
            long remainingBudget = INTENT_TRACKING_PREWARM_MAX_MS - elapsed;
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
                            INTENT_TRACKING_PREWARM_TIMEOUT_MS,
                            remainingBudget
                    ),
                    "intent_tracking_keepalive",
                    elapsed
            );
            return;
        }

        intentTrackingPrewarmActive = true;
        intentTrackingPrewarmStartedElapsedMs = SystemClock.elapsedRealtime();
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
                INTENT_TRACKING_PREWARM_TIMEOUT_MS,
                "intent_tracking_timeout",
                0L
        );
    }

    /**
     * Arms the end of the current prewarm window. The runnable restores balanced priority only if
     * this is still the latest window, the presentation revision is unchanged and the link may
     * still prewarm; otherwise another flow owns the priority by then.
     */
    private void schedulePersistentIntentTrackingPrewarmTimeout(
            BluetoothGatt activeGatt,
            long delayMs,
            String reason,
            long elapsedMs
    ) {
        long expectedPrewarmGeneration = intentTrackingPrewarmGeneration + 1L;
        intentTrackingPrewarmGeneration = expectedPrewarmGeneration;
        long expectedAttemptGeneration = activeAttemptGeneration;
        long expectedGattGeneration = activeGattGeneration;
        long expectedPresentationGeneration = presentationGeneration;
        intentTrackingPrewarmTimeoutRunnable = () -> {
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

    /**
     * Ends prewarm bookkeeping without touching the priority; the generation bump disarms a timer
     * already taken off the queue.
     */
    private void cancelIntentTrackingPrewarm() {
        intentTrackingPrewarmGeneration += 1L;
        intentTrackingPrewarmActive = false;
        intentTrackingPrewarmStartedElapsedMs = 0L;
        if (intentTrackingPrewarmTimeoutRunnable != null) {
            mainHandler.removeCallbacks(intentTrackingPrewarmTimeoutRunnable);
            intentTrackingPrewarmTimeoutRunnable = null;
        }
    }

    /**
     * Used when real work starts: prewarm is cancelled but the high priority stays for that work.
     */
    private void takeOverIntentTrackingPrewarm(
            BluetoothGatt activeGatt,
            String reason
    ) {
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

    /**
     * Used when the door goes idle: prewarm is cancelled and priority returns to balanced.
     */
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

    /**
     * Requests a larger MTU once per connection and continues on the callback, on the fallback
     * timer, or at once if the request is refused.
     */
    private void requestMtuThenContinue(BluetoothGatt activeGatt) {
        if (!initialStatusFlowPending || !isCurrentGatt(activeGatt)) return;
        if (mtuRequestStarted) return;
        mtuRequestStarted = true;
        setGattStage("requesting_mtu");
        // 247 is only requested; the value used is the one onMtuChanged reports.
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
                    MTU_CALLBACK_TIMEOUT_MS
            );
        } else {
            setGattStage("mtu_request_rejected");
            // A refused request skips waiting and continues with the current MTU.
            continueAfterInitialStatusRead(activeGatt);
        }
    }

    /**
     * Fallback when onMtuChanged is missing: continues with the current MTU if initialization is
     * still pending on the same GATT.
     */
    private void handleMtuCallbackTimeout(long expectedAttemptGeneration, BluetoothGatt expectedGatt,
                                          long expectedGattGeneration) {
        if (!isCurrentGatt(expectedAttemptGeneration, expectedGatt, expectedGattGeneration)
                || !gattConnected || !initialStatusFlowPending) return;
        setGattStage("mtu_callback_timeout");
        continueAfterInitialStatusRead(expectedGatt);
    }

    /**
     * Marks the protocol initialized and picks the first exchange: link authentication for
     * persistent sessions, the requested standalone operation, operation 2 for manual unlock, or
     * otherwise whatever the latest status calls for.
     */
    private void continueAfterInitialStatusRead(BluetoothGatt activeGatt) {
        if (!initialStatusFlowPending || !isCurrentGatt(activeGatt)) return;
        initialStatusFlowPending = false;
        String status = statusGate.latestStatus();
        writeGate.markProtocolInitialized();
        setGattStage("protocol_initialized");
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

    /**
     * Uses a status already seen by notification in place of a failed or timed-out initial read;
     * returns false when none was seen.
     */
    private boolean continueInitializationFromBufferedStatus(BluetoothGatt activeGatt) {
        if (!isCurrentGatt(activeGatt) || !statusGate.hasStatus()) return false;
        initialStatusReadCompleted = true;
        initialStatusFlowPending = true;
        recordDiagnostic("initial_status_notification_fallback",
                "initial_status_notification_fallback", 0, 0, statusGate.latestStatus());
        requestMtuThenContinue(activeGatt);
        runDeferredChallengeRead(activeGatt);
        return true;
    }

    /**
     * Splits the signed request into frames for the negotiated MTU and writes the first. If
     * another GATT operation holds the gate, the request waits only when that operation is a
     * status read during SIGNING; any other conflict fails the operation.
     */
    private void writeUnlockRequest(BluetoothGatt activeGatt, byte[] request) {
        if (!isCurrentGatt(activeGatt)) return;
        BluetoothGattCharacteristic unlock = getCharacteristic(activeGatt, UNLOCK_UUID);
        if (unlock == null) {
            failActiveOperation(Failure.PROTOCOL_ERROR);
            return;
        }
        try {
            // The frame count depends on negotiatedMtu; a request that cannot be framed fails the
            // operation.
            unlockFrames = new ArrayList<>(DoorBleProtocol.buildUnlockFrames(request, negotiatedMtu));
        } catch (IllegalArgumentException ignored) {
            failActiveOperation(Failure.PROTOCOL_ERROR);
            return;
        }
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

    private boolean deferSignedRequestUntilGattIsIdle(BluetoothGatt activeGatt, byte[] request) {
        DoorBleOperationContext operationContext = operationTracker.snapshot();
        if (request == null
                || gattOperationGate.activeOperation() != DoorBleGattOperationGate.Operation.STATUS_READ
                || operationContext.stage != DoorBleOperationContext.Stage.SIGNING
                || operationContext.anyFrameSubmitted
                || unlockTokenWritten) {
            return false;
        }
        // A copy is kept so the stored request does not share the caller's array.
        deferredSignedRequest = Arrays.copyOf(request, request.length);
        deferredSignedRequestAttemptGeneration = activeAttemptGeneration;
        deferredSignedRequestGattGeneration = activeGattGeneration;
        deferredSignedRequestOperationGeneration = operationContext.operationGeneration;
        setGattStage("signature_write_waiting_for_status_read");
        recordDiagnostic("signature_write_deferred_for_gatt",
                "signature_write_waiting_for_status_read", operationContext.operation, 0, null);
        return true;
    }

    /**
     * Writes the stored request once the gate is idle, but only for the same attempt, GATT and
     * operation still in SIGNING; a request from an earlier context is dropped.
     */
    private boolean resumeDeferredSignedRequest(BluetoothGatt activeGatt) {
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

    /**
     * Writes the frame at unlockFrameIndex with the default acknowledged write type;
     * onCharacteristicWrite sends the next frame only after this one is acknowledged.
     */
    private void writeCurrentUnlockFrame(BluetoothGatt activeGatt) {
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
        int writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
        setGattStage(unlockFrames.size() == 1 ? "enqueueing_signature"
                : "enqueueing_signature_fragment_" + (unlockFrameIndex + 1) + "_of_" + unlockFrames.size());
        startCharacteristicWrite(activeGatt, unlock, frame, WriteEnqueuePurpose.UNLOCK_FRAME, writeType);
    }

    /**
     * Starts operation 3 once per link, after protocol initialization and only when no link auth
     * or challenge is already running.
     */
    private void beginLinkAuthentication(BluetoothGatt activeGatt) {
        if (!persistentSession || linkAuthenticated || linkAuthControlWritePending
                || challengeReadStarted || !writeGate.isProtocolInitialized()
                || !isCurrentGatt(activeGatt)) return;
        // operation 3: link authentication
        beginChallengeRead(activeGatt, 3);
    }

    /**
     * Entry to every challenge exchange. It raises priority, starts or reuses the operation
     * context and records the expected operation; a busy gate defers the start and reports
     * SYNCHRONIZING. Doors with explicit selection get a selector write first; others send the
     * single link-auth byte for operation 3 and read the challenge directly for anything else.
     */
    private void beginChallengeRead(BluetoothGatt activeGatt, int operation) {
        if (!writeGate.isProtocolInitialized()) return;
        if (challengeReadStarted || !isCurrentGatt(activeGatt)) return;
        requestHighConnectionPriority(activeGatt);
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
        if (doorSupportsExplicitChallengeSelect) {
            beginExplicitChallengeSelect(activeGatt, operation);
        } else if (operation == 3) {
            beginLegacyLinkAuthentication(activeGatt);
        } else {
            beginChallengeReadNow(activeGatt, operation);
        }
    }

    /**
     * Writes the selector for the operation to the unlock characteristic; its acknowledgment
     * starts the challenge read.
     */
    private void beginExplicitChallengeSelect(BluetoothGatt activeGatt, int operation) {
        BluetoothGattCharacteristic unlock = getCharacteristic(activeGatt, UNLOCK_UUID);
        if (unlock == null || !gattOperationGate.begin(DoorBleGattOperationGate.Operation.CHALLENGE_SELECTOR_WRITE)) {
            failActiveOperation(Failure.PROTOCOL_ERROR);
            return;
        }
        explicitChallengeSelectWritePending = true;
        operationTracker.transition(DoorBleOperationContext.Stage.SELECTING_CHALLENGE);
        setGattStage("selecting_challenge_" + operation);
        armOperationTimeout(AUTHENTICATION_TIMEOUT_MS);
        startCharacteristicWrite(activeGatt, unlock,
                DoorBleProtocol.buildExplicitChallengeSelectRequest(operation),
                WriteEnqueuePurpose.CHALLENGE_SELECTOR);
    }

    /**
     * Legacy link authentication: a single control byte whose acknowledgment starts a read for
     * operation 3. Unlike the selector path, a missing characteristic or busy gate here ends the
     * attempt through fail.
     */
    private void beginLegacyLinkAuthentication(BluetoothGatt activeGatt) {
        BluetoothGattCharacteristic unlock = getCharacteristic(activeGatt, UNLOCK_UUID);
        if (unlock == null || !gattOperationGate.begin(DoorBleGattOperationGate.Operation.CHALLENGE_SELECTOR_WRITE)) {
            fail(Failure.PROTOCOL_ERROR);
            return;
        }
        linkAuthControlWritePending = true;
        operationTracker.transition(DoorBleOperationContext.Stage.SELECTING_CHALLENGE);
        setGattStage("requesting_link_auth");
        armOperationTimeout(AUTHENTICATION_TIMEOUT_MS);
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

    /**
     * Starts a fresh write: clears any pending retry and its count, then copies the value so later
     * changes by the caller cannot alter what a retry sends.
     */
    private void startCharacteristicWrite(BluetoothGatt activeGatt,
                                          BluetoothGattCharacteristic characteristic,
                                          byte[] value,
                                          WriteEnqueuePurpose purpose,
                                          int writeType) {
        cancelWriteEnqueueRetry();
        attemptCharacteristicWrite(activeGatt, characteristic, Arrays.copyOf(value, value.length), purpose, writeType);
    }

    /**
     * Tries to enqueue one write under the enqueue lock and lets DoorBleWriteEnqueuePolicy choose
     * accept, retry or give up. Acceptance records the pending callback; giving up is routed by
     * purpose through handleWriteEnqueueFailure.
     */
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
                int retriesUsed = writeEnqueueRetryCount;
                cancelWriteEnqueueRetry();
                recordDiagnostic("write_enqueue_accepted", "write_enqueued", 0, 0,
                        enqueueDetail + ":writeType=" + writeType + ":retries=" + retriesUsed);
                handleWriteEnqueueAccepted(purpose);
                // Recorded while the lock is held, so a write callback on another thread waits
                // until this is in place.
                capturePendingWriteCallback(activeGatt, purpose);
            } else if (decision == DoorBleWriteEnqueuePolicy.Decision.RETRY) {
                scheduleWriteEnqueueRetry(activeGatt, characteristic, value, purpose, writeType, result.detail);
            } else {
                recordDiagnostic(writeEnqueueRetryCount >= 3
                                ? "write_enqueue_exhausted" : "write_enqueue_rejected",
                        "write_enqueue_failed", 0, 0,
                        enqueueDetail + ":retries=" + writeEnqueueRetryCount);
                cancelWriteEnqueueRetry();
                handleWriteEnqueueFailure(purpose);
            }
        }
    }

    /**
     * On API 33 and above the status-returning write is used and only status 201 counts as
     * retryable; older versions set type and value on the characteristic and treat any refusal as
     * retryable.
     */
    @SuppressWarnings("deprecation")
    private WriteEnqueueResult enqueueCharacteristicWrite(BluetoothGatt activeGatt,
                                                          BluetoothGattCharacteristic characteristic,
                                                          byte[] value,
                                                          int writeType) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int status = activeGatt.writeCharacteristic(characteristic, value, writeType);
            // 201 means the stack is busy and the write may be retried
            return new WriteEnqueueResult(status == BluetoothGatt.GATT_SUCCESS,
                    status == 201, "status=" + status);
        } else {
            characteristic.setWriteType(writeType);
            characteristic.setValue(value);
            boolean accepted = activeGatt.writeCharacteristic(characteristic);
            return new WriteEnqueueResult(accepted, !accepted, "legacyAccepted=" + accepted);
        }
    }

    /**
     * Schedules another enqueue attempt after a delay that depends on the retry number. The
     * runnable does nothing if a newer write started, the attempt, GATT or operation changed, or,
     * for frames, a different frame is current.
     */
    private void scheduleWriteEnqueueRetry(BluetoothGatt activeGatt,
                                           BluetoothGattCharacteristic characteristic,
                                           byte[] value,
                                           WriteEnqueuePurpose purpose,
                                           int writeType,
                                           String detail) {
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
                if (writeEnqueueGeneration != expectedEnqueueGeneration) return;
                writeEnqueueRetryRunnable = null;
                if (!isCurrentGatt(expectedAttemptGeneration, activeGatt, expectedGattGeneration)
                        || !operationTracker.isCurrent(operationContext.sessionGeneration,
                                operationContext.operationGeneration)) {
                    return;
                }
                if (purpose == WriteEnqueuePurpose.UNLOCK_FRAME
                        && unlockFrameIndex != expectedFrameIndex) {
                    return;
                }
                attemptCharacteristicWrite(activeGatt, characteristic, value, purpose, writeType);
            }
        };
        mainHandler.postDelayed(writeEnqueueRetryRunnable, delayMillis);
    }

    /**
     * Bookkeeping after the stack accepts a write; control writes are only logged. For an unlock
     * frame it marks the request in flight, and on the first frame it records the notification
     * baseline and quarantines an operation-1 cycle. Every accepted frame marks the operation
     * submitted, after which failures become unconfirmed instead of retried.
     */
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
        boolean anyFrameSubmitted = operationTracker.snapshot().anyFrameSubmitted;
        boolean publishWriting = DoorBleWriteEnqueuePolicy.shouldPublishWriting(anyFrameSubmitted);
        requestWriteInFlight = true;
        if (!anyFrameSubmitted) {
            // Only notifications after this sequence may confirm this operation's terminal status.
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
        // The policy decides, from whether a frame had been submitted before, whether WRITING is
        // published and the write timer started.
        if (publishWriting) {
            unlockWriteStartedAtElapsedRealtime = SystemClock.elapsedRealtime();
            operationTracker.transition(DoorBleOperationContext.Stage.WRITING);
            dispatchProgress(Progress.WRITING);
        }
        setGattStage(unlockFrames.size() == 1 ? "writing_signature"
                : "writing_signature_fragment_" + (unlockFrameIndex + 1) + "_of_" + unlockFrames.size());
    }

    /**
     * Handles a write the stack would not take: control writes release the gate and retry the
     * connection, while an unlock frame either reports unconfirmed when a frame was already
     * submitted or retries as a pre-write failure. RECOVERING_WRITE becomes the recovery progress
     * unless a later step replaces it.
     */
    private void handleWriteEnqueueFailure(WriteEnqueuePurpose purpose) {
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
     * Invalidates retry runnables and pending write callbacks by advancing the enqueue generation,
     * and resets the retry count.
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

    /**
     * Remembers which write the next onCharacteristicWrite must belong to: purpose, generations
     * and, for frames, the frame index.
     */
    private void capturePendingWriteCallback(
            BluetoothGatt activeGatt,
            WriteEnqueuePurpose purpose) {
        DoorBleOperationContext operation = operationTracker.snapshot();
        pendingWriteCallbackPurpose = purpose;
        pendingWriteAttemptGeneration = activeAttemptGeneration;
        pendingWriteGattGeneration = activeGattGeneration;
        pendingWriteOperationGeneration = operation.operationGeneration;
        pendingWriteEnqueueGeneration = writeEnqueueGeneration;
        pendingWriteFrameIndex = purpose == WriteEnqueuePurpose.UNLOCK_FRAME ? unlockFrameIndex : -1;
    }

    /**
     * A write callback is expected only for the unlock characteristic of the current GATT, from
     * the same enqueue and operation generation, and for frames from the same frame index.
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
     * Example: the second of three frames with API 33 status 0 gives
     * UNLOCK_FRAME:frame=2/3:status=0.
     */
    private String writeEnqueueDetail(WriteEnqueuePurpose purpose, String detail) {
        String frameDetail = purpose == WriteEnqueuePurpose.UNLOCK_FRAME
                ? ":frame=" + (unlockFrameIndex + 1) + "/" + unlockFrames.size()
                : "";
        return purpose + frameDetail + ":" + detail;
    }

    /**
     * Issues the challenge read. It fails the active operation if a read already started or the
     * gate is busy, and poisons the GATT if the read cannot be enqueued. The generations stored
     * here are what isExpectedChallengeRead matches the result against.
     */
    private void beginChallengeReadNow(BluetoothGatt activeGatt, int operation) {
        if (challengeReadStarted
                || !gattOperationGate.begin(DoorBleGattOperationGate.Operation.CHALLENGE_READ)) {
            failActiveOperation(Failure.PROTOCOL_ERROR);
            return;
        }
        challengeReadStarted = true;
        operationTracker.transition(DoorBleOperationContext.Stage.READING_CHALLENGE);
        persistentOperationGeneration = operationTracker.snapshot().operationGeneration;
        pendingChallengeReadGeneration = persistentOperationGeneration;
        pendingChallengeReadGattGeneration = activeGattGeneration;
        setGattStage("reading_challenge");
        armOperationTimeout(AUTHENTICATION_TIMEOUT_MS);
        dispatchProgress(Progress.READING_CHALLENGE);
        BluetoothGattCharacteristic challengeCharacteristic =
                getCharacteristic(activeGatt, CHALLENGE_UUID);
        if (challengeCharacteristic == null
                || !activeGatt.readCharacteristic(challengeCharacteristic)) {
            poisonGatt(activeGatt);
            failActiveOperation(Failure.PROTOCOL_ERROR);
            return;
        }
        recordDiagnostic("challenge_read_started", "challenge_read", operation, 0, null);
    }

    /**
     * Starts a deferred challenge only once the gate is idle on the current GATT and no challenge
     * read is running.
     */
    private void runDeferredChallengeRead(BluetoothGatt activeGatt) {
        int operation = deferredChallengeOperation;
        if (operation == 0
                || !gattOperationGate.isIdle()
                || challengeReadStarted
                || !isCurrentGatt(activeGatt)) {
            return;
        }
        deferredChallengeOperation = 0;
        beginChallengeRead(activeGatt, operation);
    }

    /**
     * A challenge for the wrong operation or cycle gets one retry after 100 ms per operation and
     * connection; a second mismatch retries the connection. The delayed retry is skipped if a
     * write began meanwhile.
     */
    private void recoverFromChallengeOperationMismatch(
            BluetoothGatt activeGatt,
            int actualOperation) {
        int expectedOperation = expectedChallengeOperation;
        recordDiagnostic(
                "challenge_operation_mismatch",
                "challenge_resync",
                expectedOperation,
                actualOperation,
                null);

        challengeReadStarted = false;
        if (!challengeOperationRetryUsed) {
            challengeOperationRetryUsed = true;
            setGattStage("resyncing_challenge_operation");
            dispatchProgress(Progress.SYNCHRONIZING);
            mainHandler.postDelayed(() -> {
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
     * Any IllegalStateException, or a message naming KEY_UNAVAILABLE or CREDENTIAL_NOT_CONFIGURED,
     * counts as a local credential problem.
     */
    private static boolean isLocalCredentialException(Exception cause) {
        String message = cause.getMessage();
        return cause instanceof IllegalStateException
                || (message != null
                && (message.contains("KEY_UNAVAILABLE")
                || message.contains("CREDENTIAL_NOT_CONFIGURED")));
    }

    /**
     * Applies a door status in a standalone session and forwards persistent ones. Success and
     * terminal failure require confirmedTerminal; intent and waiting statuses only drive challenge
     * starts, deadlines and progress.
     */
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
        String status = rawStatus == null ? "" : rawStatus.trim();
        // Legacy admin web operations end with a parsed admin status once the request is written
        // and the status confirmed; an unparsable status falls through to the rules below.
        if (isLegacyAdminWebOperation(expectedChallengeOperation)
                && unlockTokenWritten
                && confirmedTerminal) {
            DoorAdminWebStatus adminWebStatus = DoorAdminWebStatus.fromLegacyBleStatus(status);
            if (adminWebStatus != null) {
                completeLegacyAdminWebOperation(adminWebStatus);
                return;
            }
        }
        if ("INTENT_READY".equals(status) && !unlockTokenWritten) {
            if (!writeGate.isProtocolInitialized()) {
                setGattStage("intent_ready_waiting_protocol");
                return;
            }
            // INTENT_READY starts operation 1 once the initial status is known; while a challenge
            // read runs it only extends the deadline.
            if (initialStatusReadCompleted && !challengeReadStarted) {
                beginChallengeRead(activeGatt, 1);
            } else if (challengeReadStarted) {
                armOperationTimeout(AUTHENTICATION_TIMEOUT_MS);
                dispatchProgress(Progress.AUTHENTICATING);
            }
            return;
        }
        // ALREADY_UNLOCKED_FOR_CYCLE counts as success here although terminalFailureForStatus maps
        // it to a failure, because this check runs first.
        if (("UNLOCK_ACCEPTED".equals(status)
                || "ALREADY_UNLOCKED_FOR_CYCLE".equals(status))
                && confirmedTerminal) {
            succeed(createUnlockDiagnostic(successSource));
            return;
        }
        // Attendance results end a standalone session only for operation 9.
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
        // Waiting for departure extends the deadline to 30 s while nothing is written.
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
        if (!writeGate.isProtocolInitialized()) {
            setGattStage("status_waiting_protocol_" + status);
            return;
        }
        if (!unlockTokenWritten && challengeReadStarted) {
            // A challenge read is pending and no token has been written yet: ignore
            // other status until the read result arrives.
            return;
        }
        // INTENT_WAITING gives the door 30 s and starts operation 1 once the initial status is
        // known.
        if ("INTENT_WAITING".equals(status) && !unlockTokenWritten) {
            armOperationTimeout(INTENT_WAIT_TIMEOUT_MS);
            dispatchProgress(Progress.WAITING_FOR_INTENT);
            if (initialStatusReadCompleted) {
                beginChallengeRead(activeGatt, 1);
            }
            return;
        }
        // Anything else ends the attempt only when it is a recognized failure status and
        // confirmed.
        Failure terminalFailure = terminalFailureForStatus(status);
        if (terminalFailure != null && confirmedTerminal) {
            fail(terminalFailure);
        }
    }

    /**
     * Applies a door status on a persistent link. Before link authentication only
     * LINK_AUTH_ACCEPTED, terminal failures and a deferred INTENT_READY matter. Afterwards it
     * dispatches by status and expected operation: INTENT_TRACKING prewarms, INTENT_READY starts
     * operation 1 when allowed, terminal statuses report to the automatic or interactive callback,
     * and idle statuses reset the operation.
     */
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
        // Intermediate handshake statuses need no action.
        if ("LINK_AUTH_REQUESTED".equals(status)
                || "LINK_AUTH_CHALLENGE_ISSUED".equals(status)
                || "CHALLENGE_ISSUED".equals(status)) {
            return;
        }
        if ("LINK_AUTH_ACCEPTED".equals(status)
                && expectedChallengeOperation == 3
                && confirmedTerminal) {
            completePersistentLinkAuthentication();
            return;
        }
        if (!linkAuthenticated) {
            Failure failure = terminalFailureForStatus(status);
            if (failure != null && confirmedTerminal) {
                fail(failure);
                return;
            }
            if ("INTENT_READY".equals(status)) {
                setGattStage("intent_ready_waiting_link_auth");
                // Kept for the poll to replay once the link is authenticated.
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
            // The intent cycle gate decides whether a new probe may start; with a quarantined
            // cycle the link only shows SYNCHRONIZING.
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
        // A terminal status may confirm an earlier quarantined submission; the operation context
        // is rebuilt first so the success reports against that cycle.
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
        if ("UNLOCK_ACCEPTED".equals(status)
                && expectedChallengeOperation == 2
                && confirmedTerminal) {
            reportPersistentManualUnlockSuccess(createUnlockDiagnostic(successSource));
            return;
        }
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
        // During an automatic operation, idle statuses that the policy says to ignore do not reset
        // the running exchange.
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
            // While a submitted operation is still being recovered, the link keeps showing
            // SYNCHRONIZING and keeps polling.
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
            // Only an INTENT_WAITING from a successful reconcile read may release the quarantine.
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
        Failure failure = terminalFailureForStatus(status);
        if (failure != null && confirmedTerminal) {
            // A terminal failure goes to the interactive callback when one is active, otherwise to
            // the automatic listener.
            if (isPersistentManualUnlockInProgress()) {
                completePersistentManualUnlockFailure(failure);
                return;
            }
            reportPersistentOperationFailure(failure, status);
        }
    }

    /**
     * Runs once per link: marks it authenticated, rearms the operation context, starts the
     * stable-link check, drops to balanced priority, posts onLinkReady and begins status polling
     * after the initial sync delay.
     */
    private void completePersistentLinkAuthentication() {
        if (linkAuthenticated) {
            return;
        }

        DoorBleOperationContext terminalContext =
                operationTracker.complete(DoorBleOperationContext.Stage.SUCCESS);
        linkAuthenticated = true;
        resetPersistentOperation();
        intentCycleGate.onLinkAuthenticated();
        linkAuthenticatedAtElapsedRealtime = SystemClock.elapsedRealtime();
        lastCurrentGattActivityElapsedRealtime =
                linkAuthenticatedAtElapsedRealtime;
        finalReconcileProbePending = false;
        consecutiveStableStatusReads = 0;
        consecutiveReconcileStatusReadFailures = 0;
        scheduleStableLinkResetCheck();
        requestBalancedConnectionPriority(gatt);
        setGattStage("link_authenticated");

        PersistentCallback activeCallback = persistentCallback;
        long expectedAttemptGeneration = activeAttemptGeneration;
        DoorBleProgressEvent event = progressEvent(Progress.WAITING_FOR_INTENT, terminalContext);
        if (activeCallback != null) {
            mainHandler.post(() -> {
                if (isCurrentAttempt(expectedAttemptGeneration)
                        && persistentCallback == activeCallback) {
                    activeCallback.onLinkReady(event);
                }
            });
        }

        dispatchProgress(Progress.WAITING_FOR_INTENT);
        schedulePersistentStatusPoll(DoorBleStatusRecoveryPolicy.PERSISTENT_INITIAL_SYNC_DELAY_MS);
    }

    /**
     * Reports an automatic unlock success and clears any submitted-operation recovery; afterwards
     * the link waits for departure.
     */
    private void reportPersistentUnlockSuccess(UnlockDiagnostic diagnostic) {
        if (persistentUnlockReported) {
            return;
        }
        persistentUnlockReported = true;
        restoreBalancedAfterIntentTrackingPrewarm(gatt, "unlock_success");
        // A successful Write Request response is authoritative even if an
        // earlier terminal status read had started unconfirmed reconciliation.
        recoveringSubmittedOperation = false;
        pendingRecoverySnapshot = DoorBleRecoverySnapshot.empty();
        advancePresentationGeneration();
        requestWriteInFlight = false;
        // Marked written so status handling treats the operation as finished until the reset
        // below.
        unlockTokenWritten = true;
        clearOperationTimeout();
        DoorBleOperationContext terminalContext =
                operationTracker.complete(DoorBleOperationContext.Stage.SUCCESS);
        PersistentCallback activeCallback = persistentCallback;
        long expectedAttemptGeneration = activeAttemptGeneration;
        DoorBleProgressEvent event = progressEvent(null, terminalContext);
        if (activeCallback != null) {
            mainHandler.post(() -> {
                if (isCurrentAttempt(expectedAttemptGeneration)
                        && persistentCallback == activeCallback) {
                    activeCallback.onUnlockSuccess(event, diagnostic);
                }
            });
        }

        // The operation is rearmed after the callback was queued; the event already holds the
        // terminal context.
        resetPersistentOperation();
        requestBalancedConnectionPriority(gatt);
        dispatchProgress(Progress.WAITING_FOR_DEPARTURE);
    }

    /**
     * No progress change or reset; only the attendance result is reported.
     */
    private void reportPersistentAttendanceResult(boolean succeeded, String rawStatus) {
        if (persistentAttendanceReported || persistentCallback == null) {
            return;
        }

        persistentAttendanceReported = true;
        PersistentCallback activeCallback = persistentCallback;
        long expectedAttemptGeneration = activeAttemptGeneration;
        DoorBleProgressEvent event = progressEvent(null, operationTracker.snapshot());
        mainHandler.post(() -> {
            if (isCurrentAttempt(expectedAttemptGeneration)
                    && persistentSession
                    && persistentCallback == activeCallback) {
                activeCallback.onAttendanceResult(succeeded, rawStatus, event);
            }
        });
    }

    /**
     * Completes the interactive operation and returns the link to waiting; without an interactive
     * callback it does nothing.
     */
    private void reportPersistentManualUnlockSuccess(UnlockDiagnostic diagnostic) {
        Callback activeCallback = persistentManualCallback;
        if (activeCallback == null) {
            return;
        }

        DoorBleOperationContext terminalContext =
                operationTracker.complete(DoorBleOperationContext.Stage.SUCCESS);
        long expectedAttemptGeneration = activeAttemptGeneration;
        persistentManualCallback = null;
        restoreBalancedAfterIntentTrackingPrewarm(gatt, "manual_success");
        resetPersistentOperation();
        requestBalancedConnectionPriority(gatt);
        mainHandler.post(() -> {
            if (isCurrentAttempt(expectedAttemptGeneration) && persistentSession) {
                activeCallback.onSuccess(terminalContext, diagnostic);
            }
        });
        dispatchProgress(Progress.WAITING_FOR_INTENT);
    }

    /**
     * Same as the success path but with FAILURE, and polling restarts because the operation ended
     * early.
     */
    private void completePersistentManualUnlockFailure(Failure failure) {
        Callback activeCallback = persistentManualCallback;
        if (activeCallback == null) {
            return;
        }

        DoorBleOperationContext terminalContext =
                operationTracker.complete(DoorBleOperationContext.Stage.FAILURE);
        long expectedAttemptGeneration = activeAttemptGeneration;
        persistentManualCallback = null;
        restoreBalancedAfterIntentTrackingPrewarm(gatt, "manual_failure");
        resetPersistentOperation();
        requestBalancedConnectionPriority(gatt);
        mainHandler.post(() -> {
            if (isCurrentAttempt(expectedAttemptGeneration) && persistentSession) {
                activeCallback.onFailure(failure, terminalContext);
            }
        });
        dispatchProgress(Progress.WAITING_FOR_INTENT);
        schedulePersistentStatusPoll();
    }

    /**
     * Reports a terminal failure of an automatic operation without ending the session; on an
     * unauthenticated link the session ends instead. A cycle with nothing submitted is released so
     * it can be tried again.
     */
    private void reportPersistentOperationFailure(Failure failure, String rawStatus) {
        if (!persistentSession || !linkAuthenticated) {
            fail(failure);
            return;
        }

        DoorBleOperationContext terminalContext =
                operationTracker.complete(DoorBleOperationContext.Stage.FAILURE);
        restoreBalancedAfterIntentTrackingPrewarm(
                gatt,
                "operation_failure"
        );
        // Terminal reporting removes the quarantine synchronously.
        recoveringSubmittedOperation = false;
        pendingRecoverySnapshot = DoorBleRecoverySnapshot.empty();
        advancePresentationGeneration();
        if (!terminalContext.anyFrameSubmitted) {
            intentCycleGate.abandonUnsubmittedAttempt();
        }
        long expectedAttemptGeneration = activeAttemptGeneration;
        PersistentCallback activeCallback = persistentCallback;
        DoorBleProgressEvent event = progressEvent(null, terminalContext);
        resetPersistentOperation();
        if (activeCallback != null) {
            mainHandler.post(() -> {
                if (isCurrentAttempt(expectedAttemptGeneration)
                        && persistentCallback == activeCallback) {
                    activeCallback.onUnlockFailure(failure, rawStatus, event);
                }
            });
        }
        requestBalancedConnectionPriority(gatt);
        dispatchProgress(Progress.WAITING_FOR_INTENT);
        schedulePersistentStatusPoll();
    }

    /**
     * A submitted automatic operation without proof: the session stays, a recovery snapshot is
     * stored so a later session can keep the cycle quarantined, the listener gets
     * onUnlockUnconfirmed and the link is rebuilt.
     */
    private void reportPersistentOperationUnconfirmed() {
        if (!persistentSession) {
            return;
        }

        DoorBleOperationContext terminalContext =
                operationTracker.complete(DoorBleOperationContext.Stage.UNCONFIRMED);
        long expectedAttemptGeneration = activeAttemptGeneration;
        PersistentCallback activeCallback = persistentCallback;

        // A submitted Write Request has an unknown BLE-layer result. Keep the
        // operation owner quarantined until the current link proves the actual
        // lock state or tears the link down.
        recoveringSubmittedOperation = true;
        advancePresentationGeneration();
        // Uses the operation's cycle id, or the gate's quarantined one when the context has none.
        long recoveryCycleId = terminalContext.cycleId != -1L
                ? terminalContext.cycleId
                : intentCycleGate.quarantinedCycleId();
        pendingRecoverySnapshot = new DoorBleRecoverySnapshot(
                true,
                recoveryCycleId,
                intentCycleGate.quarantinedContextId(),
                presentationGeneration
        );
        reconnectProgress = Progress.SYNCHRONIZING;
        recordDiagnostic(
                "cycle_quarantine_preserved",
                "operation_unconfirmed",
                0,
                0,
                "cycleId=" + terminalContext.cycleId
                        + ",contextId=" + intentCycleGate.quarantinedContextId()
        );
        // Built while recovery state is set, so the event carries SUBMITTED_UNCONFIRMED.
        DoorBleProgressEvent event = progressEvent(Progress.SYNCHRONIZING, terminalContext);
        resetPersistentOperation();
        if (activeCallback != null) {
            mainHandler.post(() -> {
                if (isCurrentAttempt(expectedAttemptGeneration)
                        && persistentCallback == activeCallback) {
                    activeCallback.onUnlockUnconfirmed(event);
                }
            });
        }
        rebuildPersistentLinkAfterOperationTimeout();
    }

    /**
     * Interactive counterpart: posts onUnconfirmed and rebuilds the link.
     */
    private void completePersistentManualUnlockUnconfirmed() {
        Callback activeCallback = persistentManualCallback;
        if (activeCallback == null) {
            return;
        }

        DoorBleOperationContext terminalContext =
                operationTracker.complete(DoorBleOperationContext.Stage.UNCONFIRMED);
        long expectedAttemptGeneration = activeAttemptGeneration;
        persistentManualCallback = null;
        resetPersistentOperation();
        mainHandler.post(() -> {
            if (isCurrentAttempt(expectedAttemptGeneration) && persistentSession) {
                activeCallback.onUnconfirmed(terminalContext);
            }
        });
        rebuildPersistentLinkAfterOperationTimeout();
    }

    /**
     * Used for other submitted operations on a persistent link, such as link authentication; the
     * listener is told the link was lost while it is rebuilt.
     */
    private void reportPersistentLinkUnconfirmed() {
        DoorBleOperationContext terminalContext =
                operationTracker.complete(DoorBleOperationContext.Stage.UNCONFIRMED);
        PersistentCallback activeCallback = persistentCallback;
        long expectedAttemptGeneration = activeAttemptGeneration;
        reconnectProgress = Progress.SYNCHRONIZING;
        DoorBleProgressEvent event = progressEvent(Progress.SYNCHRONIZING, terminalContext);
        resetPersistentOperation();
        if (activeCallback != null) {
            mainHandler.post(() -> {
                if (isCurrentAttempt(expectedAttemptGeneration)
                        && persistentCallback == activeCallback) {
                    activeCallback.onLinkLost(Failure.CONNECTION_FAILED, event);
                }
            });
        }
        rebuildPersistentLinkAfterOperationTimeout();
    }

    /**
     * Ends a standalone attempt whose request was submitted but not confirmed. The legacy admin
     * web listener has no unconfirmed outcome and receives CONNECTION_FAILED.
     */
    private void completeStandaloneUnconfirmed() {
        if (completed) {
            return;
        }

        DoorBleOperationContext terminalContext =
                operationTracker.complete(DoorBleOperationContext.Stage.UNCONFIRMED);
        long completedAttemptGeneration = activeAttemptGeneration;
        completed = true;
        mainHandler.removeCallbacksAndMessages(null);
        stopScan();
        Callback activeCallback = callback;
        LegacyAdminWebCallback activeLegacyAdminWebCallback = legacyAdminWebCallback;
        callback = null;
        legacyAdminWebCallback = null;
        activeDevice = null;
        closeGatt();

        if (activeCallback != null) {
            mainHandler.post(() -> {
                if (attemptGate.isCurrent(completedAttemptGeneration)) {
                    activeCallback.onUnconfirmed(terminalContext);
                }
            });
        }
        if (activeLegacyAdminWebCallback != null) {
            mainHandler.post(() -> {
                if (attemptGate.isCurrent(completedAttemptGeneration)) {
                    activeLegacyAdminWebCallback.onFailure(Failure.CONNECTION_FAILED);
                }
            });
        }
    }

    /**
     * Single router for submitted-but-unconfirmed outcomes; it does nothing without submitted
     * frames or after a terminal result was delivered. Standalone sessions poison the GATT and
     * finish, while persistent sessions report to the interactive callback, the automatic
     * operation-1 path or the link-lost path.
     */
    private void handleSubmittedOperationUnconfirmed() {
        DoorBleOperationContext operationContext = operationTracker.snapshot();
        if (!operationContext.anyFrameSubmitted || operationContext.terminalDelivered) {
            return;
        }
        if (!persistentSession) {
            BluetoothGatt activeGatt = gatt;
            if (activeGatt != null) {
                poisonGatt(activeGatt);
            }
            completeStandaloneUnconfirmed();
        } else if (isPersistentManualUnlockInProgress()) {
            completePersistentManualUnlockUnconfirmed();
        } else if (operationContext.operation == 1) {
            reportPersistentOperationUnconfirmed();
        } else {
            reportPersistentLinkUnconfirmed();
        }
    }

    /**
     * The policy first decides whether the disconnect is irrelevant or means a submitted operation
     * is unconfirmed. Otherwise an authenticated persistent link is rebuilt, or reported lost when
     * frames were submitted, and any other session retries as a pre-write failure.
     */
    private void handleGattDisconnect(
            int status,
            DoorBleOperationContext operationContext
    ) {
        DoorBleTransactionPolicy.DisconnectAction action =
                DoorBleTransactionPolicy.disconnectAction(operationContext);
        if (action == DoorBleTransactionPolicy.DisconnectAction.IGNORE_TERMINAL) {
            return;
        }
        if (action == DoorBleTransactionPolicy.DisconnectAction.REPORT_UNCONFIRMED) {
            handleSubmittedOperationUnconfirmed();
            return;
        }
        if (persistentSession && linkAuthenticated) {
            if (operationContext.anyFrameSubmitted) {
                reportPersistentLinkUnconfirmed();
            } else {
                resetPersistentOperation();
                // Tag the rebuild as remote-initiated so diagnostics tell
                // door-side link teardown apart from local timeouts.
                rebuildPersistentLinkAfterOperationTimeout(
                        "remote_disconnect_callback"
                );
            }
        } else {
            retryPreWriteFailure(status, Failure.CONNECTION_FAILED);
        }
    }

    private void rebuildPersistentLinkAfterOperationTimeout() {
        rebuildPersistentLinkAfterOperationTimeout(
                "local_operation_timeout"
        );
    }

    /**
     * Retires the current GATT, clears all per-link state and schedules connectGatt after a
     * DoorBleReconnectPolicy backoff based on the rebuild count. Does nothing for standalone
     * sessions, after completion or without a device.
     */
    private void rebuildPersistentLinkAfterOperationTimeout(String initiator) {
        if (!persistentSession || activeDevice == null || completed) {
            return;
        }
        cancelPersistentReconnect();
        cancelStableLinkReset();
        setGattStage("rebuilding_persistent_link_after_timeout");
        recordDiagnostic(
                "persistent_link_rebuild",
                "persistent_link_rebuild",
                0,
                0,
                "initiator=" + initiator
        );
        BluetoothGatt failedGatt = gatt;
        gatt = null;
        gattConnected = false;
        activeGattGeneration = 0L;
        // Cleared before retirement so callbacks from the old GATT no longer pass isCurrentGatt.
        sessionGate.clear(failedGatt);
        retireGatt(failedGatt, initiator);
        linkAuthenticated = false;
        pendingStatusReadPurpose = StatusReadPurpose.NONE;
        pendingStatusReadSessionGeneration = 0L;
        pendingStatusReadGeneration = 0L;
        pendingStatusReadRequestGeneration = 0L;
        pendingChallengeReadGeneration = 0L;
        pendingChallengeReadGattGeneration = 0L;
        gattOperationGate.reset();
        cancelStatusReadWatchdog();
        cancelWriteEnqueueRetry();
        clearPendingWriteCallback();
        consecutiveReconcileStatusReadFailures = 0;
        consecutiveStableStatusReads = 0;
        lastCurrentGattActivityElapsedRealtime = 0L;
        finalReconcileProbePending = false;
        linkAuthenticatedAtElapsedRealtime = 0L;
        // Each rebuild counts as another recovery attempt; the reconnect
        // delay grows with the count.
        int recoveryAttempt = ++persistentRecoveryReconnectCount;
        long delayMillis = DoorBleReconnectPolicy.persistentRecoveryDelayMillis(
                recoveryAttempt
        );
        long expectedAttemptGeneration = activeAttemptGeneration;
        // The reconnect runs only if no newer rebuild or cancel changed this generation.
        long expectedReconnectGeneration = ++persistentReconnectGeneration;
        reconnectProgress = Progress.SYNCHRONIZING;
        dispatchProgress(Progress.SYNCHRONIZING);
        recordDiagnostic(
                "persistent_reconnect_backoff",
                "persistent_reconnect_scheduled",
                0,
                0,
                "attempt=" + recoveryAttempt
                        + ",delayMs=" + delayMillis
                        + ",generation=" + expectedReconnectGeneration
        );
        persistentReconnectRunnable = () -> {
            persistentReconnectRunnable = null;
            if (!isCurrentAttempt(expectedAttemptGeneration)
                    || persistentReconnectGeneration
                    != expectedReconnectGeneration
                    || !persistentSession
                    || activeDevice == null) {
                return;
            }
            recordDiagnostic(
                    "persistent_reconnect_started",
                    "persistent_reconnect",
                    0,
                    0,
                    "attempt=" + recoveryAttempt
                            + ",generation=" + expectedReconnectGeneration
            );
            connectGatt();
        };
        mainHandler.postDelayed(
                persistentReconnectRunnable,
                delayMillis
        );
    }

    /**
     * An interactive request is active when a persistent manual callback is set and the expected
     * operation is 2 or 9.
     */
    private boolean isPersistentManualUnlockInProgress() {
        return persistentSession
                && persistentManualCallback != null
                && (expectedChallengeOperation == 2
                || expectedChallengeOperation
                == 9);
    }

    /**
     * Interactive failures end only that request; anything else ends the attempt.
     */
    private void failActiveOperation(Failure failure) {
        if (isPersistentManualUnlockInProgress()) {
            completePersistentManualUnlockFailure(failure);
        } else {
            fail(failure);
        }
    }

    /**
     * Maps a door status to a terminal failure, or null for statuses that are not failures,
     * including the empty string. Specific names are checked first, so OPEN_OUTPUT_ERROR and
     * PROTOCOL_ERROR get their own failures before the generic rule sends any other status ending
     * in ERROR, MISMATCH or REPLAY, plus a few named ones, to REJECTED. Example: WRONG_DOOR gives
     * REJECTED, INTENT_READY gives null.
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
     * Manual sessions connect to any parsed advertisement; automatic ones need intentReady.
     */
    static boolean shouldConnectForAdvertisement(
            boolean manualUnlock,
            DoorBleProtocol.Advertisement advertisement) {
        return advertisement != null && (manualUnlock || advertisement.intentReady);
    }

    /**
     * Ends the current persistent operation but keeps the link: timers, pending writes and
     * challenge state are cleared and a new operation generation is armed. The write gate is reset
     * and marked initialized again at once because the link itself stays ready.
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
        writeGate.reset();
        writeGate.markProtocolInitialized();
    }

    /**
     * Recreates an operation-1 context awaiting its result for the quarantined cycle, marked as
     * submitted and acknowledged, so a late terminal status can be reported against it; an active
     * operation 1 is left as is.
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
     * A successful RECONCILE read clears the failure streak and counts toward resetting recovery
     * counters; diagnostics record only the first two stable reads or a recovery.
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
     * Any callback on the authenticated persistent link proves it alive and clears the reconcile
     * failure streak and the final probe.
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
     * Long.MAX_VALUE when no activity was recorded, so the activity check treats the link as
     * stale.
     */
    private long currentGattActivityAgeMillis() {
        return lastCurrentGattActivityElapsedRealtime <= 0L
                ? Long.MAX_VALUE
                : Math.max(0L, SystemClock.elapsedRealtime() - lastCurrentGattActivityElapsedRealtime);
    }

    /**
     * Checks 5 s after authentication whether recovery counters can be reset, in case few status
     * reads happened by then.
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
     * Resets connection and rebuild counters once DoorBleReconnectPolicy judges the link stable
     * from its age and stable reads.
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

    private void cancelPersistentReconnect() {
        persistentReconnectGeneration++;
        if (persistentReconnectRunnable != null) {
            mainHandler.removeCallbacks(persistentReconnectRunnable);
            persistentReconnectRunnable = null;
        }
    }

    /**
     * Removing the runnable alone would not stop one already taken off the queue; the generation
     * bump makes it return.
     */
    private void clearOperationTimeout() {
        if (operationTimeout != null) {
            mainHandler.removeCallbacks(operationTimeout);
            operationTimeout = null;
        }
        operationTimeoutGeneration++;
    }

    /**
     * Extracts the door service data from the scan record; parseAdvertisement receives null when
     * there is none.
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
     * A challenge read result is accepted only on the current GATT while the gate shows a
     * challenge read, no write is in flight or done, and the operation and GATT generations match
     * those stored when the read began.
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
     * Turns one scan result into a connection: stops the scan, remembers the device and connects
     * after SCAN_RELEASE_BEFORE_CONNECT_MS. Only the first qualifying result per scan is used.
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
        armOperationTimeout(AUTHENTICATION_TIMEOUT_MS);

        setGattStage("scan_stopped_waiting_350ms");
        final long expectedAttemptGeneration = activeAttemptGeneration;
        connectAfterScanReleaseRunnable = () -> {
            if (isCurrentAttempt(expectedAttemptGeneration)) {
                connectPendingDevice();
            }
        };
        mainHandler.postDelayed(connectAfterScanReleaseRunnable, SCAN_RELEASE_BEFORE_CONNECT_MS);
    }

    /**
     * Promotes the scanned device unless the attempt ended during the pause.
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
     * Opens a new GATT to activeDevice after clearing all per-connection state, timers and gates.
     * The new GATT is registered with sessionGate for a new generation and a connection timeout is
     * armed; a null GATT is retried as a pre-write failure.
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
        if (persistentSession) {
            expectedCycleId = -1L;
        }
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

        // On API 26 and above the LE transport, 1M PHY and mainHandler are passed, so callbacks
        // run on the main looper; older versions use the variant without a handler.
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

        if (gatt == null) {
            retryPreWriteFailure(-1, Failure.CONNECTION_FAILED);
            return;
        }
        // Registering the GATT yields the generation every later callback from it must match.
        activeGattGeneration = sessionGate.activate(gatt);
        armOperationTimeout(GATT_CONNECTION_TIMEOUT_MS);
    }

    /**
     * Central recovery for failures before any frame is submitted; with submitted frames it
     * reports unconfirmed instead. Persistent sessions with a known device rebuild the link while
     * DoorBleReconnectPolicy allows, else fail. Standalone sessions retire the GATT and restart
     * after a delay that depends on the retry count, rescanning when the device came from a scan.
     */
    private void retryPreWriteFailure(int status, Failure terminalFailure) {
        if (operationTracker.snapshot().anyFrameSubmitted) {
            handleSubmittedOperationUnconfirmed();
            return;
        }
        // A running challenge read is abandoned by poisoning its GATT, so its result cannot be
        // applied after the retry.
        retireChallengeReadBeforeRetry();
        if (isPersistentManualUnlockInProgress()) {
            completePersistentManualUnlockFailure(terminalFailure);
            return;
        }
        DoorBleOperationContext failedOperation = operationTracker.snapshot();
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
            gattConnectionRetryCount++;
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
        // The retry policy gets the submitted flag and the retry count; when it refuses, the
        // attempt fails with the given failure.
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

        BluetoothGatt failedGatt = gatt;
        gatt = null;
        gattConnected = false;
        activeGattGeneration = 0L;
        sessionGate.clear(failedGatt);
        retireGatt(failedGatt);

        gattConnectionRetryCount++;
        long retryDelay = DoorBleReconnectPolicy.retryDelayMillis(gattConnectionRetryCount);
        Log.w("DoorBleClient", "GATT pre-write failure stage=" + gattStage
                + " status=" + status
                + " rssi=" + lastScanRssi
                + "; retry " + gattConnectionRetryCount + "/3 in " + retryDelay + " ms");
        recordDiagnostic("prewrite_retry_scheduled", "prewrite_retry", 0, 0,
                terminalFailure + ":" + status + ":delayMs=" + retryDelay);
        // The old deadline is dropped; the restarted attempt arms its own.
        if (operationTimeout != null) {
            mainHandler.removeCallbacks(operationTimeout);
        }
        dispatchProgress(reconnectProgress);
        // restartPreWriteAttempt carries no generation, so it relies on the completed flag and on
        // cancel and terminal paths clearing mainHandler.
        mainHandler.postDelayed(this::restartPreWriteAttempt, retryDelay);
    }

    /**
     * Poisons the current GATT when a challenge read is running or owns the gate.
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
     * Delayed continuation of a standalone retry: resets per-connection flags and either rescans
     * under a 15 s deadline or reconnects to the known device.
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
        if (retryRequiresScan || activeDevice == null) {
            activeDevice = null;
            pendingDevice = null;
            preauthenticationStarted = false;
            BluetoothManager manager = context.getSystemService(BluetoothManager.class);
            BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
            scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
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
            armOperationTimeout(15000L);
            return;
        }
        connectGatt();
    }

    /**
     * Every stage change is both recorded in the diagnostic log and written to logcat.
     */
    private void setGattStage(String value) {
        gattStage = value;
        recordDiagnostic("stage", value, 0, 0, null);
        Log.d("DoorBleClient", "BLE stage=" + value + " rssi=" + lastScanRssi + " retry=" + gattConnectionRetryCount);
    }

    /**
     * Adds the active gate operation, auth and write flags, MTU, RSSI, retry count and operation
     * context to every diagnostic record.
     */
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

    /**
     * Exports the diagnostic log that recordDiagnostic fills.
     */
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
     * Returns null without a success source. Example: WRITING published at 1000 ms and success at
     * 1450 ms give writeToSuccessMillis 450.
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

    /**
     * Terminal success for a standalone attempt: marks it completed, clears every timer, closes
     * the GATT and posts onSuccess if the attempt generation is still current.
     */
    private void succeed(UnlockDiagnostic diagnostic) {
        if (completed) {
            return;
        }
        final long attemptGeneration = activeAttemptGeneration;
        DoorBleOperationContext operationContext = operationTracker.complete(
                DoorBleOperationContext.Stage.SUCCESS
        );
        completed = true;
        mainHandler.removeCallbacksAndMessages(null);
        stopScan();
        Callback activeCallback = callback;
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
     * Terminal result for a legacy admin web attempt, delivered through onResult with the same
     * teardown as succeed.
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

    /**
     * Ends the whole attempt, standalone or persistent: clears all timers and callbacks, closes
     * the GATT and posts the failure to each listener that was set. The persistent listener
     * receives it as onLinkLost.
     */
    private void fail(Failure failure) {
        if (completed) {
            return;
        }
        final long attemptGeneration = activeAttemptGeneration;
        DoorBleOperationContext operationContext = operationTracker.complete(
                DoorBleOperationContext.Stage.FAILURE
        );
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
     * Posts progress to every listener set now; each post is dropped if the attempt ended or that
     * listener was replaced meanwhile.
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
                    activeLegacyAdminWebCallback.onProgress(progress);
                }
            });
        }
    }

    /**
     * Operations 4 to 6 are the ones recoverLegacyAdminWeb accepts and
     * completeLegacyAdminWebOperation finishes.
     */
    private static boolean isLegacyAdminWebOperation(int operation) {
        return operation == 4
                || operation == 5
                || operation == 6;
    }

    /**
     * Builds an event with the visible progress for the current recovery state, the presentation
     * revision, any quarantined cycle and the GATT generation.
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

    private void advancePresentationGeneration() {
        presentationGeneration++;
    }

    /**
     * Retires the current GATT after clearing its pending writes, prewarm and deferred request;
     * the close happens on disconnect or after the grace period.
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
        // When the poisoned GATT is current it is detached so nothing else uses it.
        if (poisonedGatt == null) {
            return;
        }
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
        // A GATT already waiting to close is closed now instead of being retired twice.
        if (activeGatt == pendingGattClose) {
            closePendingGattImmediately();
            return;
        }
        // Only one GATT may wait for close; an older one is closed at once.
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
        mainHandler.postDelayed(forceGattCloseRunnable, GATT_DISCONNECT_GRACE_MS);
    }

    /**
     * Closes a GATT that reported disconnection, current or retiring, and cancels its force-close
     * timer.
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
        // A cancellation completion waits while any GATT is current or retiring.
        if (gatt != null || pendingGattClose != null) {
            return;
        }
        Runnable completion = cancellationCompletion;
        cancellationCompletion = null;
        if (completion != null) {
            completion.run();
        }
    }
}
