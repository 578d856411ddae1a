package com.example.myapplication;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.Collections;
import java.util.UUID;

/**
 * onCreate restores the saved status and recovery state and goes foreground; each start intent
 * then either applies a network pause change, queues a manual request, or (re)starts scanning;
 * onDestroy fails any outstanding manual request, stops scanning and cancels the BLE client before
 * the service counts as quiescent.
 */
public final class AutoDoorUnlockService extends Service {
    /**
     * onStartCommand only compares against ACTION_STOP, the private pause-changed action and the
     * two manual request actions, so ACTION_START, any other action and a null sticky-restart
     * intent all fall through to the scanning path.
     */
    static final String ACTION_START = "com.example.myapplication.action.START_AUTO_UNLOCK";
    static final String ACTION_STOP = "com.example.myapplication.action.STOP_AUTO_UNLOCK";
    static final String ACTION_REQUEST_MANUAL_UNLOCK = "com.example.myapplication.action.REQUEST_MANUAL_UNLOCK";
    static final String ACTION_REQUEST_MANUAL_CHECKIN = "com.example.myapplication.action.REQUEST_MANUAL_CHECKIN";
    static final String ACTION_MANUAL_CHECKIN_RESULT = "com.example.myapplication.action.MANUAL_CHECKIN_RESULT";
    /**
     * publishManualCheckinResult always sets this to true because it always posts the attendance
     * notification; the fallback broadcast sent when the service cannot start leaves it out.
     */
    static final String EXTRA_MANUAL_CHECKIN_SUCCEEDED = "manual_checkin_succeeded";
    static final String EXTRA_MANUAL_CHECKIN_NOTIFICATION_POSTED = "manual_checkin_notification_posted";
    /**
     * Carried on the manual unlock request and copied onto its result broadcast, so a requester
     * can match a result to the request that caused it.
     */
    static final String EXTRA_MANUAL_REQUEST_GENERATION = "manual_request_generation";
    static final String ACTION_MANUAL_UNLOCK_RESULT = "com.example.myapplication.action.MANUAL_UNLOCK_RESULT";
    static final String EXTRA_MANUAL_UNLOCK_SUCCEEDED = "manual_unlock_succeeded";
    static final String EXTRA_MANUAL_UNLOCK_UNCONFIRMED = "manual_unlock_unconfirmed";
    static final String EXTRA_MANUAL_UNLOCK_FAILURE = "manual_unlock_failure";
    /**
     * Every status broadcast is limited to this app's package via setPackage and carries the
     * phase, message, RSSI, revision and the operation context extras.
     */
    static final String ACTION_STATUS = "com.example.myapplication.action.AUTO_UNLOCK_STATUS";
    /**
     * Phase strings are saved under KEY_LAST_PHASE and sent as EXTRA_PHASE; getLastStatus may
     * report a different phase than the one saved when the saved one is stale or a recovery is
     * shown.
     */
    static final String PHASE_OFF = "off";
    static final String PHASE_SCANNING = "scanning";
    static final String PHASE_CONNECTING = "connecting";
    static final String PHASE_SYNCING = "syncing";
    static final String PHASE_READING_CHALLENGE = "reading_challenge";
    static final String PHASE_AUTHENTICATING = "authenticating";
    static final String PHASE_WRITING = "writing";
    static final String PHASE_WAITING_FOR_INTENT = "waiting_for_intent";
    static final String PHASE_WAITING_FOR_DEPARTURE = "waiting_for_departure";
    static final String PHASE_SUCCESS = "success";
    static final String PHASE_FAILURE = "failure";
    static final String EXTRA_PHASE = "phase";
    static final String EXTRA_MESSAGE = "message";
    static final String EXTRA_RSSI = "rssi";
    /**
     * Holds statusRevision, which grows by one on each published status, so a receiver can drop
     * broadcasts older than one it has already applied.
     */
    static final String EXTRA_STATUS_REVISION = "status_revision";
    /**
     * These operation context extras are written by putOperationContext(Intent, ...) and read back
     * by operationContextFrom with the same keys and defaults.
     */
    static final String EXTRA_SESSION_GENERATION = "session_generation";
    static final String EXTRA_OPERATION_GENERATION = "operation_generation";
    static final String EXTRA_OPERATION = "operation";
    static final String EXTRA_CYCLE_ID = "cycle_id";
    static final String EXTRA_ATTEMPT_ID = "attempt_id";
    static final String EXTRA_OPERATION_STAGE = "operation_stage";
    static final String EXTRA_ANY_FRAME_SUBMITTED = "any_frame_submitted";
    static final String EXTRA_FINAL_WRITE_ACKNOWLEDGED = "final_write_acknowledged";
    static final String EXTRA_TERMINAL_DELIVERED = "terminal_delivered";
    /**
     * The four unlock diagnostic extras are added only when an UnlockDiagnostic is passed, which
     * in the shown code happens for the success status and successful manual unlocks.
     */
    static final String EXTRA_UNLOCK_CONFIRMATION_MS = "unlock_confirmation_ms";
    static final String EXTRA_UNLOCK_NEGOTIATED_MTU = "unlock_negotiated_mtu";
    static final String EXTRA_UNLOCK_FRAME_COUNT = "unlock_frame_count";
    static final String EXTRA_UNLOCK_SUCCESS_SOURCE = "unlock_success_source";
    static final String ACTION_ATTENDANCE_RESULT = "com.example.myapplication.action.ATTENDANCE_RESULT";
    static final String EXTRA_ATTENDANCE_SUCCEEDED = "attendance_succeeded";

    private static final String TAG = "AutoDoorUnlock";
    /**
     * Used both as the scan filter's service-data key and to pull that service data out of each
     * scan record before parsing.
     */
    private static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final String PREF_NAME = "door_prefs";
    /**
     * The user's on/off switch for automatic unlock; it defaults to false, and most guards in the
     * scan, recovery and reschedule paths stop work when it is off.
     */
    private static final String KEY_AUTO_UNLOCK_ENABLED = "auto_unlock_enabled";
    /**
     * The last-status keys are written together by publishStatus and publishWaitingForDeparture
     * and read back by readStoredStatus.
     */
    private static final String KEY_LAST_PHASE = "auto_unlock_last_phase";
    private static final String KEY_LAST_MESSAGE = "auto_unlock_last_message";
    private static final String KEY_LAST_RSSI = "auto_unlock_last_rssi";
    private static final String KEY_LAST_STATUS_AT = "auto_unlock_last_status_at";
    private static final String KEY_LAST_STATUS_REVISION = "auto_unlock_last_status_revision";
    /**
     * No longer read anywhere in this class; clearLegacyInteractiveBleSuspension only removes it.
     */
    private static final String KEY_INTERACTIVE_BLE_SUSPENDED =
            "auto_unlock_interactive_ble_suspended";
    /**
     * Process-wide, so every caller shares it; while any owner holds a pause the service refuses
     * to start and the running one is stopped.
     */
    private static final InteractiveBlePauseRegistry INTERACTIVE_BLE_PAUSES =
            new InteractiveBlePauseRegistry();
    /**
     * The service marks its generation active in onCreate and quiescent once both onDestroy and
     * the GATT cancellation have finished; InteractiveBleQuiescenceWait polls it every
     * QUIESCENCE_POLL_MS.
     */
    private static final InteractiveBleQuiescenceRegistry INTERACTIVE_BLE_QUIESCENCE =
            new InteractiveBleQuiescenceRegistry();
    private static final long QUIESCENCE_POLL_MS = 25L;
    /**
     * Leases here stop only the radio scan; the service keeps running and an existing GATT link is
     * left alone.
     */
    private static final ScanOnlyNetworkLeaseRegistry NETWORK_SCAN_PAUSES =
            new ScanOnlyNetworkLeaseRegistry();
    /**
     * Guards the three static fields below and is also the monitor for the wait/notifyAll
     * handshake between lease holders and the service.
     */
    private static final Object NETWORK_SCAN_PAUSE_ACK_LOCK = new Object();
    /**
     * True from onCreate to onDestroy; when false a new pause request is acknowledged at once
     * because there is no scanner to stop.
     */
    private static boolean networkScanServiceActive;
    /**
     * The requested epoch rises by one each time the lease registry goes from unpaused to paused;
     * the acknowledged epoch catches up when the service stops its scanner. A waiter for epoch N
     * is released once acknowledged is at least N, e.g. requested 5 and acknowledged 4 keeps it
     * blocked until the service acknowledges.
     */
    private static long networkScanPauseRequestedEpoch;
    private static long networkScanPauseAcknowledgedEpoch;
    /**
     * A normal scan window lasts 8 s and the next starts 3 s after it ends, so an idle cycle
     * repeats every 11 s; failures wait 8 s instead.
     */
    private static final long SCAN_WINDOW_MS = 8_000L;
    private static final long NEXT_SCAN_DELAY_MS = 3_000L;
    static final long RETRY_SCAN_DELAY_MS = 8_000L;
    /**
     * A recovery scan gets 15 s to find the door before the normal cycle resumes.
     */
    private static final long RECOVERY_SCAN_WINDOW_MS = 15_000L;
    /**
     * Manual requests are re-polled every 250 ms, so a request that never finds a ready link is
     * polled about 60 times before its 15 s timeout fails it.
     */
    private static final long MANUAL_CHECKIN_TIMEOUT_MS = 15_000L;
    private static final long MANUAL_CHECKIN_RETRY_MS = 250L;
    private static final long MANUAL_UNLOCK_TIMEOUT_MS = 15_000L;
    private static final long MANUAL_UNLOCK_RETRY_MS = 250L;
    /**
     * Sent by notifyNetworkScanPauseChanged; the intent carries no payload because onStartCommand
     * re-reads the lease registry to decide between pausing and resuming.
     */
    private static final String ACTION_NETWORK_SCAN_PAUSE_CHANGED =
            "com.example.myapplication.action.NETWORK_SCAN_PAUSE_CHANGED";

    /**
     * Every timer in the service runs on this handler, so onDestroy can cancel them all with one
     * removeCallbacksAndMessages(null); it is built without an explicit Looper and so binds to the
     * thread that creates the service.
     */
    private final Handler handler = new Handler();
    /**
     * Runnables are held in fields so removeCallbacks can cancel the exact instance that was
     * posted.
     */
    private final Runnable stopScanRunnable = this::stopScan;
    private final Runnable nextScanRunnable = this::startScan;
    private final Runnable recoveryScanDeadlineRunnable = this::finishRecoveryScan;

    private BluetoothLeScanner scanner;
    private DoorBleClient doorBleClient;
    /**
     * True only between scanner.startScan and stopScanWithoutReschedule; it keeps startScan from
     * starting a second scan.
     */
    private boolean scanning;
    /**
     * Set while a connection or reconnection is under way; it blocks normal scans and makes scan
     * results be ignored unless a recovery scan is running.
     */
    private boolean persistentLinkConnecting;
    /**
     * Set once the client reports the link usable and cleared on link loss or an unconfirmed
     * unlock; manual requests start only while it is true.
     */
    private boolean persistentLinkReady;
    private boolean recoveryScanActive;
    /**
     * Remembers that a network pause interrupted a recovery scan, so the release resumes the
     * recovery scan rather than a normal one.
     */
    private boolean recoveryScanPausedForNetwork;
    /**
     * Pending means queued and waiting for a ready link; in flight means handed to the client. At
     * most one check-in and one unlock exist at a time because new requests are dropped while
     * either flag is set.
     */
    private boolean manualCheckinPending;
    private boolean manualCheckinInFlight;
    private boolean manualUnlockPending;
    private boolean manualUnlockInFlight;
    /**
     * While a submitted recovery is visible, progress events are shown as syncing according to
     * DoorBleRecoveryPresentationPolicy, compared against this generation.
     */
    private long recoveryPresentationGeneration;
    private boolean submittedRecoveryVisible;
    /**
     * Clamped to zero or more when a request arrives and reset to 0 after its result is broadcast.
     */
    private long manualUnlockRequestGeneration;
    /**
     * Restored from the saved revision at the end of onCreate so revisions keep rising across
     * service restarts.
     */
    private long statusRevision;
    /**
     * While true, scanning, connecting and waiting-for-departure progress does not replace the
     * success or waiting-for-departure status on screen.
     */
    private boolean keepSuccessUntilNextIntent;
    /**
     * Returned by markActive in onCreate and passed to markQuiescent, so quiescence is reported
     * for this service instance's generation.
     */
    private long serviceLifecycleGeneration;
    private boolean destroyed;
    /**
     * Quiescence needs both the end of onDestroy and the client's cancellation callback, which may
     * come in either order, so each sets its own flag.
     */
    private boolean destroyLifecycleFinished;
    private boolean gattCancellationFinished;

    /**
     * A success stays on screen for 3 s before the rearmed waiting-for-intent status replaces it.
     */
    static final long SUCCESS_USER_RELEASE_DELAY_MS = 3_000L;
    /**
     * A waiting-for-departure status is expired 12 s after it started.
     */
    static final long WAITING_FOR_DEPARTURE_EXPIRY_MS = 12_000L;
    /**
     * Written with the publish time when the phase is success and removed for every other phase,
     * so a value of 0 means no current success.
     */
    private static final String KEY_LAST_SUCCESS_AT = "auto_unlock_last_success_at";
    private static final String KEY_LAST_UNLOCK_CONFIRMATION_MS =
            "auto_unlock_last_confirmation_ms";
    private static final String KEY_LAST_UNLOCK_NEGOTIATED_MTU =
            "auto_unlock_last_negotiated_mtu";
    private static final String KEY_LAST_UNLOCK_FRAME_COUNT = "auto_unlock_last_frame_count";
    private static final String KEY_LAST_UNLOCK_SUCCESS_SOURCE =
            "auto_unlock_last_success_source";
    /**
     * Cycle id of the last waiting-for-departure period that was completed; it is passed to
     * decideWaitingUpdate along with the current waiting cycle.
     */
    private static final String KEY_LAST_COMPLETED_WAITING_CYCLE_ID =
            "auto_unlock_last_completed_waiting_cycle_id";
    /**
     * Start time and cycle of the current waiting-for-departure period; they are removed whenever
     * a different phase is published or the wait completes.
     */
    private static final String KEY_WAITING_FOR_DEPARTURE_STARTED_AT =
            "auto_unlock_waiting_for_departure_started_at";
    private static final String KEY_WAITING_FOR_DEPARTURE_CYCLE_ID =
            "auto_unlock_waiting_for_departure_cycle_id";
    /**
     * These keys mirror the DoorBleOperationContext fields so the last operation can be rebuilt by
     * storedOperationContext.
     */
    private static final String KEY_SESSION_GENERATION =
            "auto_unlock_session_generation";
    private static final String KEY_OPERATION_GENERATION =
            "auto_unlock_operation_generation";
    private static final String KEY_OPERATION = "auto_unlock_operation";
    private static final String KEY_CYCLE_ID = "auto_unlock_cycle_id";
    private static final String KEY_ATTEMPT_ID = "auto_unlock_attempt_id";
    private static final String KEY_OPERATION_STAGE = "auto_unlock_operation_stage";
    private static final String KEY_ANY_FRAME_SUBMITTED =
            "auto_unlock_any_frame_submitted";
    private static final String KEY_FINAL_WRITE_ACKNOWLEDGED =
            "auto_unlock_final_write_acknowledged";
    private static final String KEY_TERMINAL_DELIVERED =
            "auto_unlock_terminal_delivered";
    /**
     * Submitted-recovery state is saved so a restarted service can show syncing again and hand the
     * snapshot back to the client.
     */
    private static final String KEY_SUBMITTED_RECOVERY =
            "auto_unlock_submitted_recovery";
    private static final String KEY_RECOVERY_PRESENTATION_GENERATION =
            "auto_unlock_recovery_presentation_generation";
    private static final String KEY_RECOVERY_CYCLE_ID =
            "auto_unlock_recovery_cycle_id";
    private static final String KEY_RECOVERY_CONTEXT_ID =
            "auto_unlock_recovery_context_id";
    private static final int NOTIFICATION_ID = 101;
    private static final String CHANNEL_ID = "auto_door_unlock";

    /**
     * Both status publishers drop any status whose operation context the gate rejects, before
     * touching the revision or preferences.
     */
    private final DoorBleUiEventGate statusEventGate = new DoorBleUiEventGate();
    /**
     * Restored from preferences in onCreate and handed to the client before every persistent
     * connection; empty when no recovery is shown.
     */
    private DoorBleRecoverySnapshot recoverySnapshot = DoorBleRecoverySnapshot.empty();
    private long pendingWaitingCycleId = -1L;

    /**
     * Only the latest rearm is kept: each failure removes the previous one before posting a new
     * one.
     */
    private Runnable rearmAfterFailureRunnable;
    private final Runnable showWaitingForDepartureRunnable = this::showWaitingForDeparture;
    private final Runnable expireWaitingForDepartureRunnable = this::expireWaitingForDeparture;
    private final Runnable retryPendingManualCheckinRunnable =
            this::tryStartPendingManualCheckin;
    private final Runnable manualCheckinTimeoutRunnable = this::failPendingManualCheckin;
    private final Runnable retryPendingManualUnlockRunnable =
            this::tryStartPendingManualUnlock;
    private final Runnable manualUnlockTimeoutRunnable = this::failPendingManualUnlock;

    /**
     * Handed to unlockUsingPersistentLink; all three terminal outcomes go through
     * finishManualUnlock, which does nothing once the request was already finished by a timeout or
     * by onDestroy.
     */
    private final DoorBleClient.Callback persistentManualUnlockCallback =
            new DoorBleClient.Callback() {
                @Override
                public void onProgress(
                        DoorBleClient.Progress progress, DoorBleOperationContext operationContext) {
                    // Only the terminal outcome belongs to a manual request.
                }

                @Override
                public void onSuccess(
                        DoorBleOperationContext operationContext,
                        DoorBleClient.UnlockDiagnostic unlockDiagnostic) {
                    // After onDestroy has already failed the request, a late outcome from the
                    // client is dropped here.
                    if (!destroyed) {
                        finishManualUnlock(true, false, null, unlockDiagnostic, operationContext);
                    }
                }

                @Override
                public void onFailure(
                        DoorBleClient.Failure failure, DoorBleOperationContext operationContext) {
                    if (!destroyed) {
                        finishManualUnlock(false, false, failure, null, operationContext);
                    }
                }

                @Override
                public void onUnconfirmed(DoorBleOperationContext operationContext) {
                    if (!destroyed) {
                        finishManualUnlock(false, true, null, null, operationContext);
                    }
                }
            };

    /**
     * Handed to checkInUsingPersistentLink; success reports true, while failure and an unconfirmed
     * outcome both report false.
     */
    private final DoorBleClient.Callback persistentManualCheckinCallback =
            new DoorBleClient.Callback() {
                @Override
                public void onProgress(
                        DoorBleClient.Progress progress, DoorBleOperationContext operationContext) {
                    // Only the terminal outcome is published.
                }

                @Override
                public void onSuccess(
                        DoorBleOperationContext operationContext,
                        DoorBleClient.UnlockDiagnostic unlockDiagnostic) {
                    if (!destroyed) {
                        publishManualCheckinResult(true, operationContext);
                    }
                }

                @Override
                public void onFailure(
                        DoorBleClient.Failure failure, DoorBleOperationContext operationContext) {
                    if (!destroyed) {
                        publishManualCheckinResult(false, operationContext);
                    }
                }

                @Override
                public void onUnconfirmed(DoorBleOperationContext operationContext) {
                    if (!destroyed) {
                        publishManualCheckinResult(false, operationContext);
                    }
                }
            };

    /**
     * Receives every event of the persistent link; each method except onLinkLost returns at once
     * after the service is destroyed.
     */
    private final DoorBleClient.PersistentCallback persistentCallback =
            new DoorBleClient.PersistentCallback() {
                @Override
                public void onProgress(DoorBleProgressEvent progressEvent) {
                    if (!destroyed) {
                        publishBleProgress(progressEvent);
                    }
                }

                @Override
                public void onLinkReady(DoorBleProgressEvent progressEvent) {
                    if (destroyed) {
                        return;
                    }
                    // Marks the link usable before trying the queued requests, since both tryStart
                    // methods require persistentLinkReady.
                    persistentLinkConnecting = false;
                    persistentLinkReady = true;
                    if (manualUnlockPending) {
                        DoorBleDiagnosticLog.recordManualMilestone(
                                "persistent_gatt_ready", manualUnlockRequestGeneration);
                    }
                    // A queued manual unlock wins over a queued check-in, and either one skips the
                    // status publish below because the link is now busy with that request.
                    if (tryStartPendingManualUnlock()) {
                        return;
                    }
                    if (tryStartPendingManualCheckin()) {
                        return;
                    }
                    // While a submitted recovery is being shown, the ready link is reported as
                    // syncing instead of waiting for intent.
                    if (shouldHoldRecoveryPresentation(progressEvent)) {
                        publishStatus(
                                PHASE_SYNCING,
                                getString(R.string.auto_status_syncing),
                                Integer.MIN_VALUE,
                                null,
                                progressEvent.operationContext);
                        return;
                    }
                    // Ends any success hold first so the waiting-for-intent status is not
                    // suppressed later.
                    completeWaitingForDeparture();
                    publishStatus(
                            PHASE_WAITING_FOR_INTENT,
                            getString(R.string.auto_status_waiting_for_intent),
                            Integer.MIN_VALUE,
                            null,
                            progressEvent.operationContext);
                }

                @Override
                public void onUnlockSuccess(
                        DoorBleProgressEvent progressEvent, DoorBleClient.UnlockDiagnostic unlockDiagnostic) {
                    if (destroyed) {
                        return;
                    }
                    // Clears the recovery first so the statuses published below save
                    // submittedRecovery as false.
                    clearRecoveryPresentation();
                    persistentLinkConnecting = false;
                    persistentLinkReady = true;
                    if (manualUnlockPending) {
                        DoorBleDiagnosticLog.recordManualMilestone(
                                "persistent_gatt_ready", manualUnlockRequestGeneration);
                    }
                    if (tryStartPendingManualUnlock()) {
                        return;
                    }
                    if (tryStartPendingManualCheckin()) {
                        return;
                    }
                    // Holds the success on screen; after SUCCESS_USER_RELEASE_DELAY_MS
                    // showWaitingForDeparture replaces it with the rearmed status unless something
                    // ended the hold earlier.
                    keepSuccessUntilNextIntent = true;
                    publishStatus(
                            PHASE_SUCCESS,
                            getString(R.string.auto_status_success),
                            Integer.MIN_VALUE,
                            unlockDiagnostic,
                            progressEvent.operationContext);
                    scheduleWaitingForDeparture(
                            SUCCESS_USER_RELEASE_DELAY_MS,
                            progressEvent.operationContext.cycleId);
                    Toast.makeText(
                            AutoDoorUnlockService.this,
                            R.string.auto_unlock_success,
                            Toast.LENGTH_SHORT)
                            .show();
                }

                @Override
                public void onUnlockFailure(
                        DoorBleClient.Failure failure, String rawStatus, DoorBleProgressEvent progressEvent) {
                    if (destroyed) {
                        return;
                    }
                    // persistentLinkReady is left as it was, so the rearm runnable below can still
                    // fire when the link survived the failure.
                    clearRecoveryPresentation();
                    persistentLinkConnecting = false;
                    completeWaitingForDeparture();
                    if (manualUnlockPending) {
                        DoorBleDiagnosticLog.recordManualMilestone(
                                "persistent_gatt_ready", manualUnlockRequestGeneration);
                    }
                    if (tryStartPendingManualUnlock()) {
                        return;
                    }
                    if (tryStartPendingManualCheckin()) {
                        return;
                    }
                    publishStatus(
                            PHASE_FAILURE,
                            failureMessage(failure),
                            Integer.MIN_VALUE,
                            null,
                            progressEvent.operationContext);
                    // Captures the revision of the failure status just published; if any other
                    // status is published within the 1.5 s delay, e.g. revision 41 for the failure
                    // then 42 for progress, the rearm is skipped so it cannot overwrite newer
                    // state.
                    final long revision = statusRevision;
                    if (rearmAfterFailureRunnable != null) {
                        handler.removeCallbacks(rearmAfterFailureRunnable);
                    }
                    rearmAfterFailureRunnable = () -> {
                        // The rearm also needs the link to still be ready and auto unlock to still
                        // be enabled when it fires.
                        if (!destroyed && persistentLinkReady && isEnabled(AutoDoorUnlockService.this)) {
                            if (statusRevision != revision) {
                                return;
                            }
                            publishStatus(
                                    PHASE_WAITING_FOR_INTENT,
                                    getString(R.string.auto_status_rearmed),
                                    Integer.MIN_VALUE,
                                    null,
                                    currentOperationContext());
                        }
                    };
                    handler.postDelayed(
                            rearmAfterFailureRunnable,
                            1_500L);
                }

                @Override
                public void onUnlockUnconfirmed(DoorBleProgressEvent progressEvent) {
                    if (destroyed) {
                        return;
                    }
                    // An unconfirmed unlock is treated as a reconnect: connecting is set and ready
                    // cleared, so normal scans and manual starts wait while syncing is shown.
                    enterRecoveryPresentation(progressEvent);
                    persistentLinkConnecting = true;
                    persistentLinkReady = false;
                    completeWaitingForDeparture();
                    publishStatus(
                            PHASE_SYNCING,
                            getString(R.string.auto_status_syncing),
                            Integer.MIN_VALUE,
                            null,
                            progressEvent.operationContext);
                }

                @Override
                public void onAttendanceResult(
                        boolean succeeded, String rawStatus, DoorBleProgressEvent progressEvent) {
                    if (!destroyed) {
                        publishAutomaticAttendanceResult(succeeded, progressEvent.operationContext);
                    }
                }

                @Override
                public void onLinkLost(
                        DoorBleClient.Failure failure, DoorBleProgressEvent progressEvent) {
                    // Both link flags are cleared before the guard so they never stay set after
                    // the link is gone, even when the service is being torn down or auto unlock is
                    // off.
                    persistentLinkConnecting = false;
                    persistentLinkReady = false;
                    if (destroyed
                            || isSuspendedForInteractiveBle(AutoDoorUnlockService.this)
                            || !isEnabled(AutoDoorUnlockService.this)
                            || !DoorLocalCredentials.isConfigured(AutoDoorUnlockService.this)
                            || !hasBluetoothPermissions(AutoDoorUnlockService.this)) {
                        return;
                    }
                    completeWaitingForDeparture();
                    // A submitted recovery or an unconfirmed stage keeps the link in the
                    // connecting state and shows syncing; no scan is started in this branch.
                    if (progressEvent.isSubmittedRecovery()
                            || progressEvent.operationContext.stage
                                    == DoorBleOperationContext.Stage.UNCONFIRMED) {
                        enterRecoveryPresentation(progressEvent);
                        persistentLinkConnecting = true;
                        publishStatus(
                                PHASE_SYNCING,
                                getString(R.string.auto_status_syncing),
                                Integer.MIN_VALUE,
                                null,
                                progressEvent.operationContext);
                    } else if (DoorBleInitializationPolicy.isRecoverablePersistentLinkFailure(
                            failure, progressEvent.operationContext)) {
                        // Set before startRecoveryScan, which clears it again once the recovery
                        // scan is running or when the scan cannot start.
                        persistentLinkConnecting = true;
                        publishStatus(
                                PHASE_SYNCING,
                                getString(R.string.auto_status_reconnecting),
                                Integer.MIN_VALUE,
                                null,
                                progressEvent.operationContext);
                        startRecoveryScan();
                    } else {
                        publishStatus(
                                PHASE_FAILURE,
                                failureMessage(failure),
                                Integer.MIN_VALUE,
                                null,
                                progressEvent.operationContext);
                        scheduleNextScan(RETRY_SCAN_DELAY_MS);
                    }
                }
            };

    /**
     * Scan results are taken only when no link exists, no interactive pause holds, and the service
     * is not already connecting outside a recovery scan.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (result == null || result.getDevice() == null || destroyed) {
                return;
            }
            if (isSuspendedForInteractiveBle(AutoDoorUnlockService.this)
                    || (persistentLinkConnecting && !recoveryScanActive)
                    || persistentLinkReady) {
                return;
            }
            final byte[] bytes = getDoorServiceData(result);
            // Results whose door service data does not parse are ignored and the scan keeps
            // running.
            final DoorBleProtocol.Advertisement advertisement = DoorBleProtocol.parseAdvertisement(bytes);
            if (advertisement == null) {
                return;
            }
            completeWaitingForDeparture();
            // Connecting is set before stopping the scan so further results and scan restarts are
            // blocked; stopScanForPersistentConnection also cancels a pending next scan and the
            // recovery deadline.
            persistentLinkConnecting = true;
            stopScanForPersistentConnection();
            publishStatus(
                    PHASE_CONNECTING,
                    getString(R.string.auto_status_connecting),
                    result.getRssi());
            // The saved recovery snapshot, possibly empty, is given to the client before it
            // connects.
            doorBleClient.restoreSubmittedRecovery(recoverySnapshot);
            doorBleClient.connectPersistently(result, persistentCallback);
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Scan errors are ignored once a link exists or is being set up, since scanning is no
            // longer needed then.
            if (destroyed || isSuspendedForInteractiveBle(AutoDoorUnlockService.this)
                    || persistentLinkConnecting || persistentLinkReady) {
                return;
            }
            stopScanWithoutReschedule();
            publishStatus(
                    PHASE_FAILURE,
                    getString(R.string.auto_status_scan_error, errorCode),
                    Integer.MIN_VALUE);
            // After a scan error the scanner is stopped without the normal 3 s reschedule and
            // retried after 8 s.
            scheduleNextScan(RETRY_SCAN_DELAY_MS);
        }
    };

    /**
     * Enables auto unlock before starting, so the stored flag is set even when the start is
     * refused as ineligible.
     */
    public static void start(Context context) {
        clearLegacyInteractiveBleSuspension(context);
        setEnabled(context, true);
        startIfEligible(context);
    }

    private static void startIfEligible(Context context) {
        if (isSuspendedForInteractiveBle(context)
                || !isEnabled(context)
                || !DoorLocalCredentials.isConfigured(context)
                || !hasBluetoothPermissions(context)) {
            return;
        }
        Intent intent = new Intent(context, AutoDoorUnlockService.class).setAction(ACTION_START);
        // A refused foreground start is only logged; nothing here retries it later.
        if (!ForegroundServiceStartPolicy.start(
                () -> ContextCompat.startForegroundService(context, intent))) {
            Log.w(TAG, "Automatic BLE resume deferred because Android rejected the service start");
        }
    }

    public static void stop(Context context) {
        // Disabling first makes onDestroy publish the off status, because it checks isEnabled.
        setEnabled(context, false);
        clearLegacyInteractiveBleSuspension(context);
        context.stopService(new Intent(context, AutoDoorUnlockService.class));
    }

    /**
     * The service is stopped only when this acquisition moved the registry from unpaused to
     * paused; closing the returned lease restarts the service when its release reports that the
     * pause ended.
     */
    static InteractiveBlePauseLease acquireInteractiveBlePause(Context context, String owner) {
        Context appContext = context.getApplicationContext();
        clearLegacyInteractiveBleSuspension(appContext);
        InteractiveBlePauseRegistry.Acquisition acquisition =
                INTERACTIVE_BLE_PAUSES.acquire(owner);
        if (acquisition.becamePaused) {
            appContext.stopService(new Intent(appContext, AutoDoorUnlockService.class));
        }
        return new InteractiveBlePauseLease(appContext, acquisition.lease);
    }

    /**
     * Default scan-only leases release themselves after 10 s if not closed; the recovery and
     * operation variants pass 0, which sets no timer, so they hold until closed.
     */
    static ScanOnlyNetworkLease acquireScanOnlyNetworkLease(
            Context context, String owner, long generation) {
        return acquireScanOnlyNetworkLease(context, owner, generation, 10_000L);
    }

    static ScanOnlyNetworkLease acquireRecoveryScanOnlyNetworkLease(
            Context context, String owner, long generation) {
        return acquireScanOnlyNetworkLease(context, owner, generation, 0L);
    }

    static ScanOnlyNetworkLease acquireOperationScanOnlyNetworkLease(
            Context context, String owner, long generation) {
        return acquireScanOnlyNetworkLease(context, owner, generation, 0L);
    }

    static ScanOnlyNetworkLease acquireOperationScanOnlyNetworkLease(
            Context context, String owner, long generation, long maximumHoldMs) {
        // A negative maximum hold is clamped to 0 and therefore means no automatic release.
        return acquireScanOnlyNetworkLease(context, owner, generation,
                Math.max(0L, maximumHoldMs));
    }

    private static ScanOnlyNetworkLease acquireScanOnlyNetworkLease(
            Context context, String owner, long generation, long maximumLeaseMs) {
        Context appContext = context.getApplicationContext();
        // The registry owner key is "owner#generation" with a null owner replaced by "https" and a
        // negative generation clamped to 0, e.g. owner "background_read" and generation 7 give
        // "background_read#7", which preemptCancellableBackgroundNetworkReads can release by
        // prefix.
        ScanOnlyNetworkLeaseRegistry.Acquisition acquisition =
                NETWORK_SCAN_PAUSES.acquire(
                        (owner == null ? "https" : owner) + "#" + Math.max(0L, generation));
        long requiredEpoch;
        // Only the acquisition that starts a pause bumps the epoch and tells the service to stop
        // scanning; later holders reuse the current requested epoch and so wait for the same
        // acknowledgement.
        if (acquisition.becamePaused) {
            requiredEpoch = requestNetworkScanPauseAcknowledgement();
            notifyNetworkScanPauseChanged(appContext);
        } else {
            requiredEpoch = currentNetworkScanPauseEpoch();
        }
        return new ScanOnlyNetworkLease(
                appContext, acquisition.lease, Math.max(0L, maximumLeaseMs), requiredEpoch);
    }

    private static long requestNetworkScanPauseAcknowledgement() {
        synchronized (NETWORK_SCAN_PAUSE_ACK_LOCK) {
            // Each pause start gets a new epoch one higher than the last request, so older
            // acknowledgements never satisfy a newer wait.
            long requestedEpoch = networkScanPauseRequestedEpoch + 1L;
            networkScanPauseRequestedEpoch = requestedEpoch;
            if (!networkScanServiceActive) {
                // Without a running service there is no scanner to stop, so the pause counts as acknowledged.
                networkScanPauseAcknowledgedEpoch = requestedEpoch;
            }
            return requestedEpoch;
        }
    }

    private static long currentNetworkScanPauseEpoch() {
        synchronized (NETWORK_SCAN_PAUSE_ACK_LOCK) {
            return networkScanPauseRequestedEpoch;
        }
    }

    private static boolean awaitNetworkScanPauseAcknowledgement(
            long requestedEpoch, long timeoutMs) {
        // The deadline uses elapsedRealtime, and the remaining time is recomputed after each
        // wake-up so the total wait never exceeds timeoutMs.
        long deadline = SystemClock.elapsedRealtime() + timeoutMs;
        synchronized (NETWORK_SCAN_PAUSE_ACK_LOCK) {
            // Looping on the condition keeps spurious wake-ups and acknowledgements of older
            // epochs from releasing the waiter; with a timeout of 0 it returns true only if
            // already acknowledged.
            while (networkScanPauseAcknowledgedEpoch < requestedEpoch) {
                long remainingMs = deadline - SystemClock.elapsedRealtime();
                if (remainingMs <= 0L) {
                    return false;
                }
                try {
                    NETWORK_SCAN_PAUSE_ACK_LOCK.wait(remainingMs);
                } catch (InterruptedException ignored) {
                    // The interrupt flag is restored and the wait reports failure, as on a
                    // timeout.
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return true;
        }
    }

    /** Must be called on the service's main Looper after the radio scanner is stopped. */
    private static void acknowledgeNetworkScanPause() {
        synchronized (NETWORK_SCAN_PAUSE_ACK_LOCK) {
            // Jumps straight to the latest requested epoch, acknowledging every outstanding
            // request at once, and max keeps the value from ever moving backwards.
            networkScanPauseAcknowledgedEpoch =
                    Math.max(
                            networkScanPauseAcknowledgedEpoch,
                            networkScanPauseRequestedEpoch);
            // Wakes every thread blocked in awaitNetworkScanPauseAcknowledgement so each can
            // re-check its own epoch.
            NETWORK_SCAN_PAUSE_ACK_LOCK.notifyAll();
        }
    }

    static boolean isScanPausedForNetworkWork() {
        return NETWORK_SCAN_PAUSES.isPaused();
    }

    static int activeScanOnlyNetworkLeaseCount() {
        return NETWORK_SCAN_PAUSES.activeLeaseCount();
    }

    static ScanOnlyNetworkLeaseRegistry.DiagnosticSnapshot scanOnlyNetworkLeaseDiagnostics() {
        return NETWORK_SCAN_PAUSES.diagnosticSnapshot();
    }

    /**
     * Cancels passive background HTTPS reads before a manual door command and
     * releases the scan pauses held by background readers.
     */
    private static void preemptCancellableBackgroundNetworkReads(
            Context context, long manualRequestGeneration) {
        DoorBleDiagnosticLog.recordManualMilestone(
                "background_https_preempt_requested",
                manualRequestGeneration);
        // Closes passive HTTPS reads through the coordinator; whether a transport was closed is
        // only logged.
        boolean transportClosed =
                DoorLocalHttpsTransactionCoordinator.cancelPassiveReads();
        DoorRadioNetworkDiagnosticLog.recordManualBlePreemption(transportClosed);
        DoorBleDiagnosticLog.recordManualMilestone(
                "background_https_preempt_completed",
                manualRequestGeneration);
        // Background readers' scan pauses are dropped by owner prefix, and when the registry
        // reports a change the service is told to re-read the pause state so it can scan again.
        if (NETWORK_SCAN_PAUSES.releaseOwnersStartingWith("background_read#")) {
            notifyNetworkScanPauseChanged(context.getApplicationContext());
        }
    }

    private static void notifyNetworkScanPauseChanged(Context context) {
        // Does nothing when auto unlock is disabled or an interactive BLE pause holds the service
        // stopped; the service picks up the current pause state when it starts again.
        if (!isEnabled(context) || isSuspendedForInteractiveBle(context)) {
            return;
        }
        // Goes through startForegroundService, so a running service receives it in onStartCommand
        // and a stopped one is started to read the pause state.
        Intent intent = new Intent(
                context, AutoDoorUnlockService.class).setAction(ACTION_NETWORK_SCAN_PAUSE_CHANGED);
        try {
            ContextCompat.startForegroundService(context, intent);
        } catch (RuntimeException ignored) {
            // The service could not be started; there is no scanner to notify.
        }
    }

    /**
     * Polling starts right away on the main looper; the caller can close the returned wait to stop
     * it before either callback runs.
     */
    static InteractiveBleQuiescenceWait awaitInteractiveBleQuiescence(
            long timeoutMillis, InteractiveBleQuiescenceCallback callback) {
        InteractiveBleQuiescenceWait wait =
                new InteractiveBleQuiescenceWait(timeoutMillis, callback);
        wait.start();
        return wait;
    }

    public static void requestManualUnlock(Context context, long requestGeneration) {
        Intent intent = new Intent(context, AutoDoorUnlockService.class)
                .setAction(ACTION_REQUEST_MANUAL_UNLOCK)
                .putExtra(EXTRA_MANUAL_REQUEST_GENERATION, requestGeneration);
        try {
            ContextCompat.startForegroundService(context, intent);
        } catch (RuntimeException ignored) {
            // If the service cannot be started, a failed result carrying PERMISSION_DENIED and the
            // same request generation is broadcast directly, so the requester still gets an
            // answer.
            Intent result = new Intent(ACTION_MANUAL_UNLOCK_RESULT)
                    .setPackage(context.getPackageName())
                    .putExtra(EXTRA_MANUAL_UNLOCK_SUCCEEDED, false)
                    .putExtra(EXTRA_MANUAL_UNLOCK_UNCONFIRMED, false)
                    .putExtra(EXTRA_MANUAL_REQUEST_GENERATION, requestGeneration)
                    .putExtra(
                            EXTRA_MANUAL_UNLOCK_FAILURE,
                            DoorBleClient.Failure.PERMISSION_DENIED.name());
            context.sendBroadcast(result);
        }
    }

    public static void requestManualCheckin(Context context) {
        Intent intent = new Intent(context, AutoDoorUnlockService.class)
                .setAction(ACTION_REQUEST_MANUAL_CHECKIN);
        try {
            ContextCompat.startForegroundService(context, intent);
        } catch (RuntimeException ignored) {
            // The fallback check-in result reports failure only and carries no operation context.
            Intent result = new Intent(ACTION_MANUAL_CHECKIN_RESULT)
                    .setPackage(context.getPackageName())
                    .putExtra(EXTRA_MANUAL_CHECKIN_SUCCEEDED, false);
            context.sendBroadcast(result);
        }
    }

    public static boolean isEnabled(Context context) {
        // Auto unlock is off until start() has written the flag.
        return context.getSharedPreferences(PREF_NAME, MODE_PRIVATE)
                .getBoolean(KEY_AUTO_UNLOCK_ENABLED, false);
    }

    private static boolean isSuspendedForInteractiveBle(Context context) {
        // Reads only the in-memory pause registry; no stored flag is consulted.
        return INTERACTIVE_BLE_PAUSES.isPaused();
    }

    static StatusSnapshot getLastStatus(Context context) {
        // When auto unlock is off the saved status is ignored and a fixed off snapshot with empty
        // context and recovery is returned.
        if (!isEnabled(context)) {
            return new StatusSnapshot(
                    PHASE_OFF, context.getString(R.string.auto_status_off), Integer.MIN_VALUE,
                    0L, 0L, 0L, -1L, -1L, -1L, 0, 0, null,
                    DoorBleOperationContext.empty(), false, DoorBleRecoverySnapshot.empty());
        }
        StatusSnapshot status = readStoredStatus(context);
        long now = System.currentTimeMillis();
        // A waiting-for-departure status without its own start time is aged from the time it was
        // published.
        long waitingForDepartureStartedAtMillis =
                status.waitingForDepartureStartedAtMillis > 0L
                        ? status.waitingForDepartureStartedAtMillis
                        : status.publishedAtMillis;
        // The saved status is returned only if it is not a stale failure, stale success or stale
        // waiting-for-departure; any stale one falls to the scanning snapshot at the end, which
        // keeps the diagnostics and revision.
        if (!AutoUnlockStatusPolicy.isStaleFailure(status.phase, status.publishedAtMillis, now)
                && !AutoUnlockStatusPolicy.isStaleSuccess(status.phase, getLastSuccessAt(context), now)
                && !AutoUnlockStatusPolicy.isStaleWaitingForDeparture(
                        status.phase, waitingForDepartureStartedAtMillis, now)) {
            // A saved submitted-recovery flag without a valid snapshot is reported as plain
            // scanning with the waiting and operation state dropped.
            if (status.submittedRecovery && !status.recoverySnapshot.isValid()) {
                return new StatusSnapshot(
                        PHASE_SCANNING,
                        context.getString(R.string.auto_status_scanning),
                        Integer.MIN_VALUE,
                        status.publishedAtMillis,
                        status.revision,
                        0L,
                        -1L,
                        status.lastCompletedWaitingCycleId,
                        status.unlockConfirmationMillis,
                        status.unlockNegotiatedMtu,
                        status.unlockFrameCount,
                        status.unlockSuccessSource,
                        DoorBleOperationContext.empty(),
                        false,
                        DoorBleRecoverySnapshot.empty());
            }
            // A valid recovery snapshot is always shown as syncing, whatever phase was saved.
            if (status.recoverySnapshot.isValid()) {
                return new StatusSnapshot(
                        PHASE_SYNCING,
                        context.getString(R.string.auto_status_syncing),
                        Integer.MIN_VALUE,
                        status.publishedAtMillis,
                        status.revision,
                        status.waitingForDepartureStartedAtMillis,
                        status.waitingForDepartureCycleId,
                        status.lastCompletedWaitingCycleId,
                        status.unlockConfirmationMillis,
                        status.unlockNegotiatedMtu,
                        status.unlockFrameCount,
                        status.unlockSuccessSource,
                        status.operationContext,
                        true,
                        status.recoverySnapshot);
            }
            return status;
        }
        return new StatusSnapshot(
                PHASE_SCANNING, context.getString(R.string.auto_status_scanning),
                Integer.MIN_VALUE, status.publishedAtMillis, status.revision, 0L, -1L,
                status.lastCompletedWaitingCycleId,
                status.unlockConfirmationMillis, status.unlockNegotiatedMtu,
                status.unlockFrameCount, status.unlockSuccessSource,
                status.operationContext, status.submittedRecovery,
                status.recoverySnapshot);
    }

    static String getLastPhase(Context context) {
        return getLastStatus(context).phase;
    }

    static String getLastMessage(Context context) {
        return getLastStatus(context).message;
    }

    static int getLastRssi(Context context) {
        return getLastStatus(context).rssi;
    }

    private static void setEnabled(Context context, boolean enabled) {
        context.getSharedPreferences(PREF_NAME, MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_AUTO_UNLOCK_ENABLED, enabled)
                .apply();
    }

    /**
     * Removes the obsolete persisted suspension marker. Pause requests are
     * represented only by the in-memory multi-owner registry.
     */
    private static void clearLegacyInteractiveBleSuspension(Context context) {
        context.getSharedPreferences(PREF_NAME, MODE_PRIVATE)
                .edit()
                .remove(KEY_INTERACTIVE_BLE_SUSPENDED)
                .apply();
    }

    private static StatusSnapshot readStoredStatus(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        DoorBleOperationContext operationContext = storedOperationContext(prefs);
        boolean submittedRecovery = prefs.getBoolean(KEY_SUBMITTED_RECOVERY, false);
        DoorBleRecoverySnapshot recoverySnapshot = DoorBleRecoverySnapshot.fromStored(
                submittedRecovery,
                prefs.getLong(KEY_RECOVERY_CYCLE_ID, -1L),
                prefs.getLong(KEY_RECOVERY_CONTEXT_ID, -1L),
                prefs.getLong(KEY_RECOVERY_PRESENTATION_GENERATION, 0L),
                operationContext);
        return new StatusSnapshot(
                prefs.getString(KEY_LAST_PHASE, PHASE_SCANNING),
                prefs.getString(KEY_LAST_MESSAGE, context.getString(R.string.auto_status_starting)),
                prefs.getInt(KEY_LAST_RSSI, Integer.MIN_VALUE),
                prefs.getLong(KEY_LAST_STATUS_AT, 0L),
                prefs.getLong(KEY_LAST_STATUS_REVISION, 0L),
                prefs.getLong(KEY_WAITING_FOR_DEPARTURE_STARTED_AT, 0L),
                prefs.getLong(KEY_WAITING_FOR_DEPARTURE_CYCLE_ID, -1L),
                prefs.getLong(KEY_LAST_COMPLETED_WAITING_CYCLE_ID, -1L),
                prefs.getLong(KEY_LAST_UNLOCK_CONFIRMATION_MS, -1L),
                prefs.getInt(KEY_LAST_UNLOCK_NEGOTIATED_MTU, 0),
                prefs.getInt(KEY_LAST_UNLOCK_FRAME_COUNT, 0),
                prefs.getString(KEY_LAST_UNLOCK_SUCCESS_SOURCE, null),
                operationContext,
                submittedRecovery,
                recoverySnapshot);
    }

    private static DoorBleOperationContext storedOperationContext(SharedPreferences prefs) {
        DoorBleOperationContext.Stage stage;
        // An unknown or unreadable stage name falls back to IDLE instead of failing the whole
        // read.
        try {
            stage = DoorBleOperationContext.Stage.valueOf(
                    prefs.getString(KEY_OPERATION_STAGE, DoorBleOperationContext.Stage.IDLE.name()));
        } catch (Exception ignored) {
            stage = DoorBleOperationContext.Stage.IDLE;
        }
        return new DoorBleOperationContext(
                prefs.getLong(KEY_SESSION_GENERATION, 0L),
                prefs.getLong(KEY_OPERATION_GENERATION, 0L),
                prefs.getInt(KEY_OPERATION, 0),
                prefs.getLong(KEY_CYCLE_ID, -1L),
                prefs.getString(KEY_ATTEMPT_ID, null),
                prefs.getBoolean(KEY_ANY_FRAME_SUBMITTED, false),
                prefs.getBoolean(KEY_FINAL_WRITE_ACKNOWLEDGED, false),
                prefs.getBoolean(KEY_TERMINAL_DELIVERED, false),
                stage);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Marked active under the lock first, so pause requests made from now on wait for this
        // service to acknowledge them instead of being counted as acknowledged.
        synchronized (NETWORK_SCAN_PAUSE_ACK_LOCK) {
            networkScanServiceActive = true;
        }
        serviceLifecycleGeneration = INTERACTIVE_BLE_QUIESCENCE.markActive();
        StatusSnapshot storedStatus = readStoredStatus(this);
        // Restores the recovery presentation from preferences so a restarted service keeps showing
        // syncing for a still-valid recovery.
        recoverySnapshot = storedStatus.recoverySnapshot;
        submittedRecoveryVisible = recoverySnapshot.isValid();
        recoveryPresentationGeneration = recoverySnapshot.presentationGeneration;
        // A saved flag without a valid snapshot is wiped, together with the saved phase, message
        // and RSSI.
        if (storedStatus.submittedRecovery && !submittedRecoveryVisible) {
            clearStoredRecovery();
        }
        boolean expiredSuccess = AutoUnlockStatusPolicy.isStaleSuccess(
                storedStatus.phase, getLastSuccessAt(this), System.currentTimeMillis());
        long waitingForDepartureStartedAtMillis =
                storedStatus.waitingForDepartureStartedAtMillis > 0L
                        ? storedStatus.waitingForDepartureStartedAtMillis
                        : storedStatus.publishedAtMillis;
        // A waiting period that expired while the service was down is completed before the phase
        // is read below.
        if (AutoUnlockStatusPolicy.isStaleWaitingForDeparture(
                storedStatus.phase, waitingForDepartureStartedAtMillis,
                System.currentTimeMillis())) {
            completeWaitingForDeparture();
        }
        if (expiredSuccess) {
            getSharedPreferences(PREF_NAME, MODE_PRIVATE)
                    .edit()
                    .remove(KEY_LAST_SUCCESS_AT)
                    .apply();
        }
        // getLastPhase applies the same staleness rules, so the phase here is the one the UI would
        // show.
        String currentPhase = expiredSuccess ? PHASE_SCANNING : getLastPhase(this);
        // A success or waiting-for-departure that is still fresh keeps its hold, so the first
        // scans after restart do not overwrite it.
        keepSuccessUntilNextIntent = PHASE_SUCCESS.equals(currentPhase)
                || PHASE_WAITING_FOR_DEPARTURE.equals(currentPhase);
        if (PHASE_SUCCESS.equals(currentPhase)) {
            // Only the unexpired part of the success display time is waited, computed from the
            // saved success time; -1 means no cycle id is known.
            scheduleWaitingForDeparture(
                    AutoUnlockPolicy.getSuccessMessageRemainingMillis(
                            System.currentTimeMillis(), getLastSuccessAt(this)),
                    -1L);
        } else if (PHASE_WAITING_FOR_DEPARTURE.equals(currentPhase)) {
            scheduleWaitingForDepartureExpiry();
        }
        createNotificationChannel();
        // startForeground runs in onCreate, before any start intent is handled, as a
        // foreground-started service must do promptly.
        startForeground(NOTIFICATION_ID, buildNotification(getString(R.string.auto_status_starting)));
        doorBleClient = new DoorBleClient(this);
        // Read after every earlier step in onCreate, none of which published a status, so the next
        // revision follows the saved one.
        statusRevision = readStoredStatus(this).revision;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // The pause-changed action is handled whatever the other eligibility checks say, because
        // it only stops or resumes scanning.
        if (intent != null && ACTION_NETWORK_SCAN_PAUSE_CHANGED.equals(intent.getAction())) {
            if (isScanPausedForNetworkWork()) {
                // Whether a recovery scan was running is remembered before the flag is cleared, so
                // the release can resume it.
                boolean recoveryWasActive = recoveryScanActive;
                handler.removeCallbacks(nextScanRunnable);
                handler.removeCallbacks(recoveryScanDeadlineRunnable);
                recoveryScanActive = false;
                recoveryScanPausedForNetwork = recoveryWasActive;
                // The scanner is stopped before the acknowledgement so lease holders proceed only
                // once scanning has actually stopped.
                stopScanWithoutReschedule();
                acknowledgeNetworkScanPause();
                DoorRadioNetworkDiagnosticLog.recordLeasePersistentGattState(
                        "acquired",
                        persistentLinkReady,
                        persistentLinkConnecting);
                DoorRadioNetworkDiagnosticLog.recordBleScan(
                        "paused_for_https",
                        persistentLinkReady,
                        persistentLinkConnecting);
            } else {
                DoorRadioNetworkDiagnosticLog.recordLeasePersistentGattState(
                        "released",
                        persistentLinkReady,
                        persistentLinkConnecting);
                // Scanning resumes only when no link exists or is being set up; otherwise the link
                // keeps running without a scan.
                if (!destroyed && !persistentLinkReady && !persistentLinkConnecting) {
                    if (recoveryScanPausedForNetwork) {
                        recoveryScanPausedForNetwork = false;
                        startRecoveryScan();
                    } else {
                        startScan();
                    }
                }
            }
            return START_STICKY;
        }
        // A manual check-in may run while auto unlock is off; every other start needs it enabled.
        boolean checkinRequest = intent != null && ACTION_REQUEST_MANUAL_CHECKIN.equals(intent.getAction());
        if (isSuspendedForInteractiveBle(this)
                || (!isEnabled(this) && !checkinRequest)
                || !DoorLocalCredentials.isConfigured(this)
                || !hasBluetoothPermissions(this)) {
            if (intent != null && ACTION_REQUEST_MANUAL_UNLOCK.equals(intent.getAction())) {
                // The failure reported picks the first unmet condition in the order permissions,
                // credentials, then anything else, e.g. with permissions and credentials present
                // but an interactive pause held it reports CONNECTION_FAILED.
                DoorBleClient.Failure failure = !hasBluetoothPermissions(this)
                        ? DoorBleClient.Failure.PERMISSION_DENIED
                        : (!DoorLocalCredentials.isConfigured(this)
                                ? DoorBleClient.Failure.LOCAL_CREDENTIAL_ERROR
                                : DoorBleClient.Failure.CONNECTION_FAILED);
                publishManualUnlockResult(
                        false, false, failure, null, currentOperationContext(),
                        intent.getLongExtra(EXTRA_MANUAL_REQUEST_GENERATION, 0L));
            }
            if (checkinRequest) {
                publishManualCheckinResult(false, currentOperationContext());
            }
            // An ineligible start stops the service after answering any manual request it carried.
            stopSelf();
            return START_NOT_STICKY;
        }
        if (intent != null && ACTION_REQUEST_MANUAL_UNLOCK.equals(intent.getAction())) {
            requestManualUnlock(intent.getLongExtra(EXTRA_MANUAL_REQUEST_GENERATION, 0L));
            return START_STICKY;
        }
        if (checkinRequest) {
            requestManualCheckin();
            return START_STICKY;
        }
        // The scanning status is published only when no success is being held and no link exists,
        // so an active link's status is not replaced by a restart intent.
        if (!keepSuccessUntilNextIntent && !persistentLinkConnecting && !persistentLinkReady) {
            publishStatus(
                    PHASE_SCANNING,
                    getString(R.string.auto_status_scanning),
                    Integer.MIN_VALUE);
        }
        startScan();
        return START_STICKY;
    }

    private void requestManualUnlock(long requestGeneration) {
        // A second request while one is pending or in flight is dropped, and no result is
        // broadcast for its generation.
        if (manualUnlockPending || manualUnlockInFlight) {
            return;
        }
        manualUnlockRequestGeneration = Math.max(0L, requestGeneration);
        DoorBleDiagnosticLog.recordManualMilestone(
                "manual_request_received", manualUnlockRequestGeneration);
        // Cancel passive background reads before the manual unlock is queued.
        preemptCancellableBackgroundNetworkReads(this, manualUnlockRequestGeneration);
        manualUnlockPending = true;
        handler.removeCallbacks(manualUnlockTimeoutRunnable);
        // The 15 s timeout covers only the wait for a ready link; it is removed when the frame is
        // submitted, after which the result comes from the client callback or from onDestroy.
        handler.postDelayed(manualUnlockTimeoutRunnable, MANUAL_UNLOCK_TIMEOUT_MS);
        tryStartPendingManualUnlock();
    }

    private boolean tryStartPendingManualUnlock() {
        if (!manualUnlockPending || destroyed) {
            return false;
        }
        // Both the service's flag and the client's own check must agree before the unlock is
        // submitted.
        if (persistentLinkReady
                && doorBleClient != null
                && doorBleClient.isPersistentLinkReadyForInteractiveOperation()) {
            manualUnlockPending = false;
            manualUnlockInFlight = true;
            handler.removeCallbacks(manualUnlockTimeoutRunnable);
            handler.removeCallbacks(retryPendingManualUnlockRunnable);
            DoorBleDiagnosticLog.recordManualMilestone(
                    "manual_frame_submitted", manualUnlockRequestGeneration);
            doorBleClient.unlockUsingPersistentLink(persistentManualUnlockCallback);
            return true;
        }
        // With no link, no connection attempt and no recovery scan, and no network pause, a
        // recovery scan is started; during a network pause the request just keeps polling until
        // the lease ends.
        if (!isScanPausedForNetworkWork() && !persistentLinkConnecting && !persistentLinkReady
                && !recoveryScanActive) {
            persistentLinkConnecting = true;
            DoorBleDiagnosticLog.recordManualMilestone(
                    "manual_recovery_scan_started", manualUnlockRequestGeneration);
            startRecoveryScan();
        } else {
            DoorBleDiagnosticLog.recordManualMilestone(
                    "waiting_for_persistent_gatt", manualUnlockRequestGeneration);
        }
        // Reposted on every unsuccessful try, so a pending request is retried every 250 ms until
        // it starts or times out.
        handler.removeCallbacks(retryPendingManualUnlockRunnable);
        handler.postDelayed(retryPendingManualUnlockRunnable, MANUAL_UNLOCK_RETRY_MS);
        // Returns true only when the unlock was submitted, which is what lets the link callbacks
        // skip their own status publish.
        return false;
    }

    private void failPendingManualUnlock() {
        if (!manualUnlockPending && !manualUnlockInFlight) {
            return;
        }
        // A timeout or teardown reports CONNECTION_FAILED with the client's current operation
        // context.
        finishManualUnlock(
                false,
                false,
                DoorBleClient.Failure.CONNECTION_FAILED,
                null,
                currentOperationContext());
    }

    private void finishManualUnlock(
            boolean succeeded,
            boolean unconfirmed,
            DoorBleClient.Failure failure,
            DoorBleClient.UnlockDiagnostic unlockDiagnostic,
            DoorBleOperationContext operationContext) {
        // Whichever of callback, timeout or teardown arrives first delivers the result; the
        // cleared flags make later arrivals do nothing.
        if (!manualUnlockPending && !manualUnlockInFlight) {
            return;
        }
        manualUnlockPending = false;
        manualUnlockInFlight = false;
        handler.removeCallbacks(manualUnlockTimeoutRunnable);
        handler.removeCallbacks(retryPendingManualUnlockRunnable);
        publishManualUnlockResult(
                succeeded,
                unconfirmed,
                failure,
                unlockDiagnostic,
                operationContext,
                manualUnlockRequestGeneration);
        DoorBleDiagnosticLog.recordManualMilestone(
                "manual_terminal_delivered", manualUnlockRequestGeneration);
        manualUnlockRequestGeneration = 0L;
    }

    private void requestManualCheckin() {
        if (manualCheckinPending || manualCheckinInFlight) {
            return;
        }
        queueManualCheckin();
    }

    private void queueManualCheckin() {
        // Check-ins preempt background reads with request generation 0, since they carry no
        // generation of their own.
        preemptCancellableBackgroundNetworkReads(this, 0L);
        manualCheckinPending = true;
        handler.removeCallbacks(manualCheckinTimeoutRunnable);
        handler.postDelayed(manualCheckinTimeoutRunnable, MANUAL_CHECKIN_TIMEOUT_MS);
        tryStartPendingManualCheckin();
    }

    private boolean tryStartPendingManualCheckin() {
        if (!manualCheckinPending || destroyed) {
            return false;
        }
        if (persistentLinkReady
                && doorBleClient != null
                && doorBleClient.isPersistentLinkReadyForInteractiveOperation()) {
            manualCheckinPending = false;
            manualCheckinInFlight = true;
            handler.removeCallbacks(manualCheckinTimeoutRunnable);
            handler.removeCallbacks(retryPendingManualCheckinRunnable);
            doorBleClient.checkInUsingPersistentLink(persistentManualCheckinCallback);
            return true;
        }
        // Check-ins use the normal scan rather than a recovery scan; startScan allows this while
        // auto unlock is off because a check-in is pending.
        if (!persistentLinkConnecting && !persistentLinkReady) {
            startScan();
        }
        handler.removeCallbacks(retryPendingManualCheckinRunnable);
        handler.postDelayed(retryPendingManualCheckinRunnable, MANUAL_CHECKIN_RETRY_MS);
        return false;
    }

    private void failPendingManualCheckin() {
        if (!manualCheckinPending && !manualCheckinInFlight) {
            return;
        }
        // Reports failure through the same path as a finished check-in, which also clears the
        // flags and stops a disabled service.
        publishManualCheckinResult(false, currentOperationContext());
    }

    @Override
    public void onDestroy() {
        // Set first so callbacks and runnables that arrive during or after teardown are ignored.
        destroyed = true;
        synchronized (NETWORK_SCAN_PAUSE_ACK_LOCK) {
            // From now on new pause requests are acknowledged at once because this service no
            // longer scans.
            networkScanServiceActive = false;
        }
        // Outstanding manual requests are failed before the handler is cleared, so their
        // requesters still get a result broadcast.
        failPendingManualUnlock();
        failPendingManualCheckin();
        destroyLifecycleFinished = false;
        gattCancellationFinished = false;
        // Cancels every pending scan, retry, timeout, rearm and waiting-for-departure timer in one
        // call.
        handler.removeCallbacksAndMessages(null);
        recoveryScanActive = false;
        // stopScan returns before rescheduling because destroyed is already true.
        stopScan();
        if (isScanPausedForNetworkWork()) {
            // Acknowledges any outstanding pause so lease holders do not wait for a scanner that
            // is gone.
            acknowledgeNetworkScanPause();
        }
        Runnable markGattCancellationFinished = () -> {
            gattCancellationFinished = true;
            markInteractiveBleQuiescentIfDestroyed();
        };
        // Cancellation completion may come back later through the callback; without a client it is
        // marked finished right away.
        if (doorBleClient != null) {
            doorBleClient.cancel(markGattCancellationFinished);
        } else {
            markGattCancellationFinished.run();
        }
        // Only a disabled service publishes the off status; a stop caused by a pause or by
        // ineligibility leaves the last status saved.
        if (!isEnabled(this)) {
            clearRecoveryPresentation();
            publishStatus(PHASE_OFF, getString(R.string.auto_status_off), Integer.MIN_VALUE);
        }
        super.onDestroy();
        // Set after super.onDestroy, so quiescence is reported only once the whole teardown has
        // run.
        destroyLifecycleFinished = true;
        markInteractiveBleQuiescentIfDestroyed();
    }

    private void markInteractiveBleQuiescentIfDestroyed() {
        // Whichever of the two completions happens last reports quiescence for this instance's
        // generation.
        if (destroyLifecycleFinished && gattCancellationFinished) {
            INTERACTIVE_BLE_QUIESCENCE.markQuiescent(serviceLifecycleGeneration);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only by start intents.
        return null;
    }

    private static boolean hasBluetoothPermissions(Context context) {
        // Android 12 and later need both the scan and connect permissions; older versions need
        // fine location for BLE scanning.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN)
                            == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
                            == PackageManager.PERMISSION_GRANTED;
        }
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Refuses to start while a scan, a recovery scan or a link already exists, or when auto unlock
     * is disabled with no manual check-in waiting, paused for interactive BLE or network work,
     * unconfigured, or missing permissions. Each window lasts 8 s and stopScan schedules the next
     * one 3 s later, so a normal cycle is 11 s. Bluetooth being off or having no scanner retries
     * after 8 s instead.
     */
    private void startScan() {
        if (scanning || recoveryScanActive || persistentLinkConnecting || persistentLinkReady
                || (!isEnabled(this) && !manualCheckinPending)
                || isSuspendedForInteractiveBle(this) || isScanPausedForNetworkWork()
                || !DoorLocalCredentials.isConfigured(this)
                || !hasBluetoothPermissions(this)) {
            return;
        }

        final BluetoothManager bluetoothManager = getSystemService(BluetoothManager.class);
        final BluetoothAdapter adapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        // With Bluetooth missing or off a failure is shown and the scan is retried after 8 s.
        if (adapter == null || !adapter.isEnabled()) {
            publishStatus(
                    PHASE_FAILURE,
                    getString(R.string.auto_status_bluetooth_off),
                    Integer.MIN_VALUE);
            scheduleNextScan(RETRY_SCAN_DELAY_MS);
            return;
        }
        scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            publishStatus(
                    PHASE_FAILURE,
                    getString(R.string.auto_status_scan_failed),
                    Integer.MIN_VALUE);
            scheduleNextScan(RETRY_SCAN_DELAY_MS);
            return;
        }

        final ScanFilter filter = new ScanFilter.Builder()
                .setServiceData(new ParcelUuid(SERVICE_UUID), new byte[]{0x03})
                .build();
        final ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();

        // Marked as scanning before the scan starts so a re-entrant startScan returns early.
        scanning = true;
        DoorRadioNetworkDiagnosticLog.recordBleScan(
                "scanning",
                persistentLinkReady,
                persistentLinkConnecting);
        scanner.startScan(Collections.singletonList(filter), settings, scanCallback);
        // A held success or waiting-for-departure status is not replaced by scanning.
        if (!keepSuccessUntilNextIntent) {
            publishStatus(
                    PHASE_SCANNING,
                    getString(R.string.auto_status_scanning),
                    Integer.MIN_VALUE);
        }
        // Ends this scan window after 8 s through stopScan, which schedules the next window.
        handler.postDelayed(stopScanRunnable, SCAN_WINDOW_MS);
    }

    /**
     * Runs when a scan window ends and during onDestroy; it reschedules only when the service
     * still has no link, is enabled, not paused and not destroyed.
     */
    private void stopScan() {
        stopScanWithoutReschedule();
        if (destroyed || isSuspendedForInteractiveBle(this) || persistentLinkConnecting || persistentLinkReady || !isEnabled(this)) {
            return;
        }

        if (!keepSuccessUntilNextIntent) {
            publishStatus(
                    PHASE_SCANNING,
                    getString(R.string.auto_status_retrying),
                    Integer.MIN_VALUE);
        }
        // startScan re-checks credentials, permissions and pauses when the next window fires.
        scheduleNextScan(NEXT_SCAN_DELAY_MS);
    }

    private void stopScanWithoutReschedule() {
        // Removing the window timer keeps an early stop from being followed by a late stopScan
        // that would schedule another scan.
        handler.removeCallbacks(stopScanRunnable);
        if (scanning && scanner != null) {
            // The platform scanner is stopped only when a scan is running and a scanner was
            // obtained.
            scanner.stopScan(scanCallback);
        }
        scanning = false;
        DoorRadioNetworkDiagnosticLog.recordBleScan(
                "idle",
                persistentLinkReady,
                persistentLinkConnecting);
    }

    private void stopScanForPersistentConnection() {
        // Cancels the next scan and the recovery deadline so nothing restarts scanning while the
        // connection is being made.
        handler.removeCallbacks(nextScanRunnable);
        handler.removeCallbacks(recoveryScanDeadlineRunnable);
        recoveryScanActive = false;
        recoveryScanPausedForNetwork = false;
        stopScanWithoutReschedule();
    }

    private void startRecoveryScan() {
        // If recovery is not allowed, connecting is cleared and the normal scan cycle takes over
        // after 8 s.
        if (destroyed || persistentLinkReady || !isEnabled(this)
                || isSuspendedForInteractiveBle(this)
                || isScanPausedForNetworkWork()
                || !DoorLocalCredentials.isConfigured(this)
                || !hasBluetoothPermissions(this)) {
            persistentLinkConnecting = false;
            scheduleNextScan(RETRY_SCAN_DELAY_MS);
            return;
        }
        // A recovery scan already running keeps its original 15 s deadline.
        if (recoveryScanActive) {
            return;
        }
        recoveryScanPausedForNetwork = false;
        BluetoothManager bluetoothManager = getSystemService(BluetoothManager.class);
        BluetoothAdapter adapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            persistentLinkConnecting = false;
            publishStatus(
                    PHASE_FAILURE,
                    getString(R.string.auto_status_bluetooth_off),
                    Integer.MIN_VALUE);
            scheduleNextScan(RETRY_SCAN_DELAY_MS);
            return;
        }
        scanner = adapter.getBluetoothLeScanner();
        // A missing scanner falls back to the normal scan in 8 s without publishing a failure.
        if (scanner == null) {
            persistentLinkConnecting = false;
            scheduleNextScan(RETRY_SCAN_DELAY_MS);
            return;
        }
        handler.removeCallbacks(nextScanRunnable);
        // Any normal scan is stopped first because both use the same callback and the recovery
        // scan replaces it.
        stopScanWithoutReschedule();
        ScanFilter filter = new ScanFilter.Builder()
                .setServiceData(new ParcelUuid(SERVICE_UUID), new byte[]{0x03})
                .build();
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        recoveryScanActive = true;
        // Connecting is cleared while the recovery scan runs; scan results are still accepted
        // because recoveryScanActive is set.
        persistentLinkConnecting = false;
        scanning = true;
        DoorRadioNetworkDiagnosticLog.recordBleScan(
                "persistent_recovery_scan",
                persistentLinkReady,
                persistentLinkConnecting);
        scanner.startScan(Collections.singletonList(filter), settings, scanCallback);
        handler.removeCallbacks(recoveryScanDeadlineRunnable);
        handler.postDelayed(recoveryScanDeadlineRunnable, RECOVERY_SCAN_WINDOW_MS);
    }

    private void finishRecoveryScan() {
        // Does nothing if a found door already ended the recovery scan through
        // stopScanForPersistentConnection.
        if (!recoveryScanActive) {
            return;
        }
        recoveryScanActive = false;
        recoveryScanPausedForNetwork = false;
        persistentLinkConnecting = false;
        stopScanWithoutReschedule();
        // Nothing further is scheduled once the service is gone, disabled, paused or linked.
        if (destroyed || !isEnabled(this) || persistentLinkReady || isSuspendedForInteractiveBle(this)) {
            return;
        }
        publishStatus(
                PHASE_SCANNING,
                getString(R.string.auto_status_scanning),
                Integer.MIN_VALUE);
        // A recovery scan that found nothing hands over to the normal cycle after 3 s.
        scheduleNextScan(NEXT_SCAN_DELAY_MS);
    }

    private void scheduleNextScan(long delayMs) {
        // Replaces any pending scan, so only one next scan is ever queued; startScan re-checks
        // eligibility when it runs.
        if (destroyed || isSuspendedForInteractiveBle(this)) {
            return;
        }
        handler.removeCallbacks(nextScanRunnable);
        handler.postDelayed(nextScanRunnable, delayMs);
    }

    private byte[] getDoorServiceData(ScanResult result) {
        final ScanRecord record = result.getScanRecord();
        // Returns null when the result has no scan record or no data for the door service.
        return record == null ? null : record.getServiceData(new ParcelUuid(SERVICE_UUID));
    }

    private static long getLastSuccessAt(Context context) {
        return context.getSharedPreferences(PREF_NAME, MODE_PRIVATE)
                .getLong(KEY_LAST_SUCCESS_AT, 0L);
    }

    private void scheduleWaitingForDeparture(long delayMs, long cycleId) {
        pendingWaitingCycleId = cycleId;
        handler.removeCallbacks(showWaitingForDepartureRunnable);
        handler.postDelayed(showWaitingForDepartureRunnable, delayMs);
    }

    private void showWaitingForDeparture() {
        // Does nothing when the success hold has already ended, for example because a new intent
        // or failure cleared it.
        if (destroyed || !keepSuccessUntilNextIntent
                || !isEnabled(this)) {
            return;
        }
        completeWaitingForDeparture();
        publishStatus(
                PHASE_WAITING_FOR_INTENT,
                getString(R.string.auto_status_rearmed),
                Integer.MIN_VALUE);
    }

    private void scheduleWaitingForDepartureExpiry() {
        handler.removeCallbacks(expireWaitingForDepartureRunnable);
        StatusSnapshot status = readStoredStatus(this);
        // A missing start time falls back to the publish time, as in getLastStatus.
        long statusAt = status.waitingForDepartureStartedAtMillis > 0L
                ? status.waitingForDepartureStartedAtMillis
                : status.publishedAtMillis;
        // The timer fires when 12 s have passed since the wait began, e.g. 5 s elapsed gives a 7 s
        // delay and 20 s elapsed gives 0, running it at once; a clock set backwards is clamped to
        // 0 elapsed.
        long elapsed = Math.max(0L, System.currentTimeMillis() - statusAt);
        long remaining = Math.max(0L, WAITING_FOR_DEPARTURE_EXPIRY_MS - elapsed);
        handler.postDelayed(expireWaitingForDepartureRunnable, remaining);
    }

    private void expireWaitingForDeparture() {
        StatusSnapshot status = readStoredStatus(this);
        // Re-checks the saved phase and its age when it fires, since a newer status may already
        // have replaced the wait.
        if (destroyed || !isEnabled(this) || !PHASE_WAITING_FOR_DEPARTURE.equals(status.phase)
                || !AutoUnlockStatusPolicy.isStaleWaitingForDeparture(
                        status.phase,
                        status.waitingForDepartureStartedAtMillis > 0L
                                ? status.waitingForDepartureStartedAtMillis
                                : status.publishedAtMillis,
                        System.currentTimeMillis())) {
            return;
        }
        completeWaitingForDeparture();
        // After the wait ends, a ready link is shown as rearmed and anything else as scanning.
        boolean armed = persistentLinkReady;
        publishStatus(
                armed ? PHASE_WAITING_FOR_INTENT : PHASE_SCANNING,
                getString(armed ? R.string.auto_status_rearmed : R.string.auto_status_scanning),
                Integer.MIN_VALUE);
    }

    private void completeWaitingForDeparture() {
        // Ends the success hold and cancels both waiting timers even when no wait was saved.
        keepSuccessUntilNextIntent = false;
        pendingWaitingCycleId = -1L;
        handler.removeCallbacks(showWaitingForDepartureRunnable);
        handler.removeCallbacks(expireWaitingForDepartureRunnable);
        StatusSnapshot status = readStoredStatus(this);
        // Only a saved waiting-for-departure period is closed; the saved phase itself is left for
        // the next publish to replace.
        if (PHASE_WAITING_FOR_DEPARTURE.equals(status.phase)) {
            SharedPreferences.Editor editor = getSharedPreferences(PREF_NAME, MODE_PRIVATE)
                    .edit()
                    .remove(KEY_WAITING_FOR_DEPARTURE_STARTED_AT)
                    .remove(KEY_WAITING_FOR_DEPARTURE_CYCLE_ID);
            // The completed cycle id is kept so decideWaitingUpdate receives it as the last
            // completed cycle; -1 means no cycle was known.
            if (status.waitingForDepartureCycleId != -1L) {
                editor.putLong(
                        KEY_LAST_COMPLETED_WAITING_CYCLE_ID,
                        status.waitingForDepartureCycleId);
            }
            editor.apply();
        }
    }

    private void publishBleProgress(DoorBleProgressEvent progressEvent) {
        // A held recovery presentation turns every progress event into syncing.
        if (shouldHoldRecoveryPresentation(progressEvent)) {
            publishStatus(
                    PHASE_SYNCING,
                    getString(R.string.auto_status_syncing),
                    Integer.MIN_VALUE,
                    null,
                    progressEvent.operationContext);
            return;
        }
        DoorBleClient.Progress progress = progressEvent.progress;
        final DoorBleOperationContext operationContext = progressEvent.operationContext;
        if (keepSuccessUntilNextIntent) {
            // During a success hold, waiting-for-intent ends the hold and shows the rearmed
            // message instead of the plain waiting message.
            if (progress == DoorBleClient.Progress.WAITING_FOR_INTENT) {
                completeWaitingForDeparture();
                publishStatus(
                        PHASE_WAITING_FOR_INTENT,
                        getString(R.string.auto_status_rearmed),
                        Integer.MIN_VALUE,
                        null,
                        operationContext);
                return;
            }
            // These three are ignored while the hold lasts; any other progress falls through and
            // replaces the held status.
            if (progress == DoorBleClient.Progress.SEARCHING
                    || progress == DoorBleClient.Progress.CONNECTING
                    || progress == DoorBleClient.Progress.WAITING_FOR_DEPARTURE) {
                return;
            }
        }
        // A new challenge read means a new attempt, so any waiting period is completed before its
        // status is shown.
        if (progress == DoorBleClient.Progress.READING_CHALLENGE) {
            completeWaitingForDeparture();
        }

        // Progress values not listed here publish nothing.
        switch (progressEvent.progress) {
            case SEARCHING:
                publishStatus(
                        PHASE_SCANNING,
                        getString(R.string.auto_status_scanning),
                        Integer.MIN_VALUE,
                        null,
                        operationContext);
                break;
            case CONNECTING:
                publishStatus(
                        PHASE_CONNECTING,
                        getString(R.string.auto_status_connecting),
                        Integer.MIN_VALUE,
                        null,
                        operationContext);
                break;
            case WAITING_FOR_INTENT:
                publishStatus(
                        PHASE_WAITING_FOR_INTENT,
                        getString(R.string.auto_status_waiting_for_intent),
                        Integer.MIN_VALUE,
                        null,
                        operationContext);
                break;
            case WAITING_FOR_DEPARTURE:
                // -1 is passed as the cycle id because the progress event does not supply one.
                publishWaitingForDeparture(
                        getString(R.string.auto_status_waiting_for_departure),
                        Integer.MIN_VALUE,
                        -1L,
                        operationContext);
                break;
            case SYNCHRONIZING:
                publishStatus(
                        PHASE_SYNCING,
                        getString(R.string.auto_status_syncing),
                        Integer.MIN_VALUE,
                        null,
                        operationContext);
                break;
            case RECOVERING_WRITE:
                publishStatus(
                        PHASE_SYNCING,
                        getString(R.string.auto_status_write_recovering),
                        Integer.MIN_VALUE,
                        null,
                        operationContext);
                break;
            case READING_CHALLENGE:
                publishStatus(
                        PHASE_READING_CHALLENGE,
                        getString(R.string.auto_status_reading_challenge),
                        Integer.MIN_VALUE,
                        null,
                        operationContext);
                break;
            case AUTHENTICATING:
                publishStatus(
                        PHASE_AUTHENTICATING,
                        getString(R.string.auto_status_authenticating),
                        Integer.MIN_VALUE,
                        null,
                        operationContext);
                break;
            case WRITING:
                publishStatus(
                        PHASE_WRITING,
                        getString(R.string.auto_status_writing),
                        Integer.MIN_VALUE,
                        null,
                        operationContext);
                break;
        }
    }

    private boolean shouldHoldRecoveryPresentation(DoorBleProgressEvent progressEvent) {
        // An event that is itself a submitted recovery starts or refreshes the presentation and is
        // always held.
        if (progressEvent != null && progressEvent.isSubmittedRecovery()) {
            enterRecoveryPresentation(progressEvent);
            return true;
        }
        if (DoorBleRecoveryPresentationPolicy.shouldHold(
                submittedRecoveryVisible, recoveryPresentationGeneration, progressEvent)) {
            return true;
        }
        // An event with a newer presentation generation than the one shown ends the presentation,
        // e.g. generation 5 arriving while 4 is shown clears it when the policy does not hold it.
        if (submittedRecoveryVisible
                && progressEvent != null
                && progressEvent.presentationGeneration > recoveryPresentationGeneration) {
            clearRecoveryPresentation();
        }
        return false;
    }

    private void enterRecoveryPresentation(DoorBleProgressEvent progressEvent) {
        // The presentation is visible only when the snapshot built from the event is valid.
        recoverySnapshot = DoorBleRecoverySnapshot.fromEvent(progressEvent);
        submittedRecoveryVisible = recoverySnapshot.isValid();
        recoveryPresentationGeneration = recoverySnapshot.presentationGeneration;
    }

    private void clearRecoveryPresentation() {
        submittedRecoveryVisible = false;
        recoveryPresentationGeneration = 0L;
        recoverySnapshot = DoorBleRecoverySnapshot.empty();
    }

    private String failureMessage(DoorBleClient.Failure failure) {
        return getString(DoorBleFailureMessages.resource(failure));
    }

    /**
     * The shorter overloads use the client's current operation context.
     */
    private void publishStatus(String phase, String message, int rssi) {
        publishStatus(phase, message, rssi, null, currentOperationContext());
    }

    private void publishStatus(
            String phase,
            String message,
            int rssi,
            DoorBleClient.UnlockDiagnostic unlockDiagnostic) {
        publishStatus(phase, message, rssi, unlockDiagnostic, currentOperationContext());
    }

    private void publishStatus(
            String phase,
            String message,
            int rssi,
            DoorBleClient.UnlockDiagnostic unlockDiagnostic,
            DoorBleOperationContext operationContext) {
        // A rejected event changes nothing: no revision, preferences, broadcast or notification.
        if (!statusEventGate.shouldApply(operationContext)) {
            return;
        }
        final long timestamp = System.currentTimeMillis();
        // The revision is bumped before saving so preferences and the broadcast carry the same
        // number.
        final long revision = statusRevision + 1L;
        statusRevision = revision;
        SharedPreferences.Editor editor = getSharedPreferences(PREF_NAME, MODE_PRIVATE)
                .edit()
                .putString(KEY_LAST_PHASE, phase)
                .putString(KEY_LAST_MESSAGE, message)
                .putInt(KEY_LAST_RSSI, rssi)
                .putLong(KEY_LAST_STATUS_AT, timestamp)
                .putLong(KEY_LAST_STATUS_REVISION, revision)
                .putBoolean(KEY_SUBMITTED_RECOVERY, submittedRecoveryVisible)
                .putLong(
                        KEY_RECOVERY_PRESENTATION_GENERATION,
                        recoveryPresentationGeneration);
        putRecoverySnapshot(editor);
        putOperationContext(editor, operationContext);
        // Success stamps the success time and, when given, the unlock diagnostics; any other phase
        // drops the success time so a later read cannot treat an old success as current.
        if (PHASE_SUCCESS.equals(phase)) {
            editor.putLong(KEY_LAST_SUCCESS_AT, timestamp);
            if (unlockDiagnostic != null) {
                editor
                        .putLong(KEY_LAST_UNLOCK_CONFIRMATION_MS,
                                unlockDiagnostic.writeToSuccessMillis)
                        .putInt(KEY_LAST_UNLOCK_NEGOTIATED_MTU,
                                unlockDiagnostic.negotiatedMtu)
                        .putInt(KEY_LAST_UNLOCK_FRAME_COUNT,
                                unlockDiagnostic.frameCount)
                        .putString(KEY_LAST_UNLOCK_SUCCESS_SOURCE,
                                unlockDiagnostic.successSource.name());
            }
        } else {
            editor.remove(KEY_LAST_SUCCESS_AT);
        }
        // Any phase other than waiting-for-departure drops the waiting start time and cycle.
        if (!PHASE_WAITING_FOR_DEPARTURE.equals(phase)) {
            editor.remove(KEY_WAITING_FOR_DEPARTURE_STARTED_AT);
            editor.remove(KEY_WAITING_FOR_DEPARTURE_CYCLE_ID);
        }
        editor.apply();
        // Any new status also cancels a pending waiting-for-departure expiry.
        handler.removeCallbacks(expireWaitingForDepartureRunnable);

        final Intent statusIntent = new Intent(ACTION_STATUS)
                .setPackage(getPackageName())
                .putExtra(EXTRA_PHASE, phase)
                .putExtra(EXTRA_MESSAGE, message)
                .putExtra(EXTRA_RSSI, rssi)
                .putExtra(EXTRA_STATUS_REVISION, revision);
        putOperationContext(statusIntent, operationContext);
        if (unlockDiagnostic != null) {
            statusIntent
                    .putExtra(EXTRA_UNLOCK_CONFIRMATION_MS,
                            unlockDiagnostic.writeToSuccessMillis)
                    .putExtra(EXTRA_UNLOCK_NEGOTIATED_MTU,
                            unlockDiagnostic.negotiatedMtu)
                    .putExtra(EXTRA_UNLOCK_FRAME_COUNT,
                            unlockDiagnostic.frameCount)
                    .putExtra(EXTRA_UNLOCK_SUCCESS_SOURCE,
                            unlockDiagnostic.successSource.name());
        }
        sendBroadcast(statusIntent);
        final NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            // The ongoing notification always shows the message of the latest status.
            manager.notify(NOTIFICATION_ID, buildNotification(message));
        }
    }

    private void publishManualUnlockResult(
            boolean succeeded,
            boolean unconfirmed,
            DoorBleClient.Failure failure,
            DoorBleClient.UnlockDiagnostic unlockDiagnostic,
            DoorBleOperationContext operationContext,
            long requestGeneration) {
        Intent result = new Intent(ACTION_MANUAL_UNLOCK_RESULT)
                .setPackage(getPackageName())
                .putExtra(EXTRA_MANUAL_UNLOCK_SUCCEEDED, succeeded)
                .putExtra(EXTRA_MANUAL_UNLOCK_UNCONFIRMED, unconfirmed)
                .putExtra(EXTRA_MANUAL_REQUEST_GENERATION, requestGeneration);
        putOperationContext(result, operationContext);
        // The failure name is included only for unsuccessful results that have a failure value.
        if (!succeeded && failure != null) {
            result.putExtra(EXTRA_MANUAL_UNLOCK_FAILURE, failure.name());
        }
        if (unlockDiagnostic != null) {
            result.putExtra(EXTRA_UNLOCK_CONFIRMATION_MS,
                            unlockDiagnostic.writeToSuccessMillis)
                    .putExtra(EXTRA_UNLOCK_NEGOTIATED_MTU,
                            unlockDiagnostic.negotiatedMtu)
                    .putExtra(EXTRA_UNLOCK_FRAME_COUNT,
                            unlockDiagnostic.frameCount)
                    .putExtra(EXTRA_UNLOCK_SUCCESS_SOURCE,
                            unlockDiagnostic.successSource.name());
        }
        sendBroadcast(result);
    }

    private void publishManualCheckinResult(
            boolean succeeded, DoorBleOperationContext operationContext) {
        // Flags and timers are cleared first, so every path that reports a check-in leaves room
        // for the next request.
        manualCheckinPending = false;
        manualCheckinInFlight = false;
        handler.removeCallbacks(manualCheckinTimeoutRunnable);
        handler.removeCallbacks(retryPendingManualCheckinRunnable);
        Intent result = new Intent(ACTION_MANUAL_CHECKIN_RESULT)
                .setPackage(getPackageName())
                .putExtra(EXTRA_MANUAL_CHECKIN_SUCCEEDED, succeeded)
                .putExtra(EXTRA_MANUAL_CHECKIN_NOTIFICATION_POSTED, true);
        putOperationContext(result, operationContext);
        sendBroadcast(result);
        showAttendanceNotification(succeeded);
        // A service started only for a check-in while auto unlock is off stops itself afterwards;
        // during onDestroy this is skipped.
        if (!destroyed && !isEnabled(this)) {
            stopSelf();
        }
    }

    /**
     * Automatic attendance results are broadcast and notified but do not change the door status.
     */
    private void publishAutomaticAttendanceResult(
            boolean succeeded, DoorBleOperationContext operationContext) {
        Intent result = new Intent(ACTION_ATTENDANCE_RESULT)
                .setPackage(getPackageName())
                .putExtra(EXTRA_ATTENDANCE_SUCCEEDED, succeeded);
        putOperationContext(result, operationContext);
        sendBroadcast(result);
        showAttendanceNotification(succeeded);
    }

    private void showAttendanceNotification(boolean succeeded) {
        DoorAttendanceNotifier.post(this, succeeded);
    }

    private boolean publishWaitingForDeparture(
            String message,
            int rssi,
            long cycleId,
            DoorBleOperationContext operationContext) {
        // Returns false when the gate rejects the event; otherwise it returns true for START or
        // DUPLICATE decisions and false for any other decision.
        if (!statusEventGate.shouldApply(operationContext)) {
            return false;
        }
        // The saved state decides whether this starts a new waiting period, repeats the current
        // one, or is skipped.
        StatusSnapshot existing = readStoredStatus(this);
        AutoUnlockStatusPolicy.WaitingUpdate decision =
                AutoUnlockStatusPolicy.decideWaitingUpdate(
                        cycleId,
                        PHASE_WAITING_FOR_DEPARTURE.equals(existing.phase),
                        existing.waitingForDepartureCycleId,
                        existing.lastCompletedWaitingCycleId);
        if (decision != AutoUnlockStatusPolicy.WaitingUpdate.START) {
            return decision == AutoUnlockStatusPolicy.WaitingUpdate.DUPLICATE;
        }
        long timestamp = System.currentTimeMillis();
        long revision = statusRevision + 1L;
        statusRevision = revision;
        SharedPreferences.Editor editor = getSharedPreferences(PREF_NAME, MODE_PRIVATE)
                .edit()
                .putString(KEY_LAST_PHASE, PHASE_WAITING_FOR_DEPARTURE)
                .putString(KEY_LAST_MESSAGE, message)
                .putInt(KEY_LAST_RSSI, rssi)
                .putLong(KEY_LAST_STATUS_AT, timestamp)
                .putLong(KEY_LAST_STATUS_REVISION, revision)
                .putLong(KEY_WAITING_FOR_DEPARTURE_STARTED_AT, timestamp)
                .putLong(KEY_WAITING_FOR_DEPARTURE_CYCLE_ID, cycleId)
                .remove(KEY_LAST_SUCCESS_AT);
        putOperationContext(editor, operationContext);
        editor.apply();
        // Scheduled after the start time is saved, since the expiry delay is computed from the
        // saved value.
        scheduleWaitingForDepartureExpiry();
        Intent intent = new Intent(ACTION_STATUS)
                .setPackage(getPackageName())
                .putExtra(EXTRA_PHASE, PHASE_WAITING_FOR_DEPARTURE)
                .putExtra(EXTRA_MESSAGE, message)
                .putExtra(EXTRA_RSSI, rssi)
                .putExtra(EXTRA_STATUS_REVISION, revision);
        putOperationContext(intent, operationContext);
        sendBroadcast(intent);
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.notify(NOTIFICATION_ID, buildNotification(message));
        }
        return true;
    }

    private DoorBleOperationContext currentOperationContext() {
        // Before the client exists the empty context is used.
        return doorBleClient == null ? DoorBleOperationContext.empty() : doorBleClient.currentOperationContext();
    }

    private void putRecoverySnapshot(SharedPreferences.Editor editor) {
        // An invalid snapshot removes the saved recovery ids so a stale recovery cannot be
        // restored.
        if (recoverySnapshot.isValid()) {
            editor.putLong(KEY_RECOVERY_CYCLE_ID, recoverySnapshot.cycleId)
                    .putLong(KEY_RECOVERY_CONTEXT_ID, recoverySnapshot.contextId);
        } else {
            editor.remove(KEY_RECOVERY_CYCLE_ID).remove(KEY_RECOVERY_CONTEXT_ID);
        }
    }

    private void clearStoredRecovery() {
        // Also removes the saved phase, message and RSSI, so the next read falls back to the
        // scanning and starting defaults.
        getSharedPreferences(PREF_NAME, MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_SUBMITTED_RECOVERY, false)
                .remove(KEY_RECOVERY_PRESENTATION_GENERATION)
                .remove(KEY_RECOVERY_CYCLE_ID)
                .remove(KEY_RECOVERY_CONTEXT_ID)
                .remove(KEY_LAST_PHASE)
                .remove(KEY_LAST_MESSAGE)
                .remove(KEY_LAST_RSSI)
                .apply();
    }

    private static void putOperationContext(
            SharedPreferences.Editor editor, DoorBleOperationContext operationContext) {
        // A null context is saved as the empty context, so every key is always written.
        DoorBleOperationContext context = operationContext == null
                ? DoorBleOperationContext.empty() : operationContext;
        editor.putLong(KEY_SESSION_GENERATION, context.sessionGeneration)
                .putLong(KEY_OPERATION_GENERATION, context.operationGeneration)
                .putInt(KEY_OPERATION, context.operation)
                .putLong(KEY_CYCLE_ID, context.cycleId)
                .putString(KEY_ATTEMPT_ID, context.attemptId)
                .putString(KEY_OPERATION_STAGE, context.stage.name())
                .putBoolean(KEY_ANY_FRAME_SUBMITTED, context.anyFrameSubmitted)
                .putBoolean(KEY_FINAL_WRITE_ACKNOWLEDGED,
                        context.finalWriteAcknowledged)
                .putBoolean(KEY_TERMINAL_DELIVERED, context.terminalDelivered);
    }

    /**
     * Package-visible counterpart of operationContextFrom; both use the same extra keys.
     */
    static void putOperationContext(
            Intent intent, DoorBleOperationContext operationContext) {
        DoorBleOperationContext context = operationContext == null
                ? DoorBleOperationContext.empty() : operationContext;
        intent.putExtra(EXTRA_SESSION_GENERATION, context.sessionGeneration)
                .putExtra(EXTRA_OPERATION_GENERATION, context.operationGeneration)
                .putExtra(EXTRA_OPERATION, context.operation)
                .putExtra(EXTRA_CYCLE_ID, context.cycleId)
                .putExtra(EXTRA_ATTEMPT_ID, context.attemptId)
                .putExtra(EXTRA_OPERATION_STAGE, context.stage.name())
                .putExtra(EXTRA_ANY_FRAME_SUBMITTED, context.anyFrameSubmitted)
                .putExtra(EXTRA_FINAL_WRITE_ACKNOWLEDGED,
                        context.finalWriteAcknowledged)
                .putExtra(EXTRA_TERMINAL_DELIVERED, context.terminalDelivered);
    }

    static DoorBleOperationContext operationContextFrom(Intent intent) {
        // A null intent or a missing or unknown stage name yields IDLE, since Enum.valueOf throws
        // on a null or unknown name.
        if (intent == null) {
            return DoorBleOperationContext.empty();
        }
        DoorBleOperationContext.Stage stage;
        try {
            stage = DoorBleOperationContext.Stage.valueOf(
                    intent.getStringExtra(EXTRA_OPERATION_STAGE));
        } catch (Exception ignored) {
            stage = DoorBleOperationContext.Stage.IDLE;
        }
        return new DoorBleOperationContext(
                intent.getLongExtra(EXTRA_SESSION_GENERATION, 0L),
                intent.getLongExtra(EXTRA_OPERATION_GENERATION, 0L),
                intent.getIntExtra(EXTRA_OPERATION, 0),
                intent.getLongExtra(EXTRA_CYCLE_ID, -1L),
                intent.getStringExtra(EXTRA_ATTEMPT_ID),
                intent.getBooleanExtra(EXTRA_ANY_FRAME_SUBMITTED, false),
                intent.getBooleanExtra(EXTRA_FINAL_WRITE_ACKNOWLEDGED, false),
                intent.getBooleanExtra(EXTRA_TERMINAL_DELIVERED, false),
                stage);
    }

    /**
     * Ongoing, low-priority notification shared by the foreground start and every status update.
     */
    private NotificationCompat.Builder notificationBuilder(String message) {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_lock)
                .setContentTitle(getString(R.string.auto_unlock_notification_title))
                .setContentText(message)
                .setOngoing(true)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_LOW);
    }

    private Notification buildNotification(String message) {
        return notificationBuilder(message).build();
    }

    private void createNotificationChannel() {
        // Channels exist only on Android 8.0 and later, so older versions return before the
        // attendance channel is ensured too.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        final NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                getString(R.string.auto_unlock_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(getString(R.string.auto_unlock_notification_text));
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
        DoorAttendanceNotifier.ensureChannel(this);
    }

    /**
     * Immutable view of one saved status; null context and recovery snapshot are replaced with
     * empty ones so readers need no null checks.
     */
    static final class StatusSnapshot {
        final String phase;
        final String message;
        final int rssi;
        final long publishedAtMillis;
        final long revision;
        final long waitingForDepartureStartedAtMillis;
        final long waitingForDepartureCycleId;
        final long lastCompletedWaitingCycleId;
        final long unlockConfirmationMillis;
        final int unlockNegotiatedMtu;
        final int unlockFrameCount;
        final String unlockSuccessSource;
        final DoorBleOperationContext operationContext;
        final boolean submittedRecovery;
        final DoorBleRecoverySnapshot recoverySnapshot;

        StatusSnapshot(
                String phase,
                String message,
                int rssi,
                long publishedAtMillis,
                long revision,
                long waitingForDepartureStartedAtMillis,
                long waitingForDepartureCycleId,
                long lastCompletedWaitingCycleId,
                long unlockConfirmationMillis,
                int unlockNegotiatedMtu,
                int unlockFrameCount,
                String unlockSuccessSource,
                DoorBleOperationContext operationContext,
                boolean submittedRecovery,
                DoorBleRecoverySnapshot recoverySnapshot) {
            this.phase = phase;
            this.message = message;
            this.rssi = rssi;
            this.publishedAtMillis = publishedAtMillis;
            this.revision = revision;
            this.waitingForDepartureStartedAtMillis = waitingForDepartureStartedAtMillis;
            this.waitingForDepartureCycleId = waitingForDepartureCycleId;
            this.lastCompletedWaitingCycleId = lastCompletedWaitingCycleId;
            this.unlockConfirmationMillis = unlockConfirmationMillis;
            this.unlockNegotiatedMtu = unlockNegotiatedMtu;
            this.unlockFrameCount = unlockFrameCount;
            this.unlockSuccessSource = unlockSuccessSource;
            this.operationContext = operationContext == null
                    ? DoorBleOperationContext.empty() : operationContext;
            this.submittedRecovery = submittedRecovery;
            this.recoverySnapshot = recoverySnapshot == null
                    ? DoorBleRecoverySnapshot.empty() : recoverySnapshot;
        }
    }

    /**
     * Closing releases this holder's share of the scan pause; leases created with a positive
     * duration also release themselves on the main looper when it expires.
     */
    static final class ScanOnlyNetworkLease implements AutoCloseable {
        private final Context applicationContext;
        private final ScanOnlyNetworkLeaseRegistry.Lease lease;
        private final Handler timeoutHandler;
        private final Runnable timeoutRelease;
        private final long requestedPauseEpoch;
        private volatile boolean closed;

        ScanOnlyNetworkLease(
                Context applicationContext,
                ScanOnlyNetworkLeaseRegistry.Lease lease,
                long leaseMs,
                long requestedPauseEpoch) {
            this.applicationContext = applicationContext;
            this.lease = lease;
            // A duration of 0 or less creates no handler and no timeout, so the lease holds until
            // close.
            this.timeoutHandler = leaseMs > 0L ? new Handler(Looper.getMainLooper()) : null;
            this.timeoutRelease = leaseMs > 0L ? this::close : null;
            this.requestedPauseEpoch = requestedPauseEpoch;
            if (timeoutHandler != null) {
                timeoutHandler.postDelayed(timeoutRelease, leaseMs);
            }
        }

        /**
         * Waits until the service acknowledges that its scanner is stopped. Returns
         * false if this lease is already closed or the wait times out.
         */
        boolean awaitScannerStopped(long timeoutMs) {
            if (closed) {
                return false;
            }
            return awaitNetworkScanPauseAcknowledgement(
                    requestedPauseEpoch, Math.max(0L, timeoutMs));
        }

        @Override
        public void close() {
            // Closing twice, or after the timeout closed the lease, does nothing.
            if (closed) {
                return;
            }
            closed = true;
            if (timeoutHandler != null) {
                timeoutHandler.removeCallbacks(timeoutRelease);
            }
            // The service is told to re-read the pause state only when release() returns true.
            if (lease.release()) {
                notifyNetworkScanPauseChanged(applicationContext);
            }
        }
    }

    /**
     * A wait calls exactly one of these, on the main looper, unless it was closed first.
     */
    interface InteractiveBleQuiescenceCallback {
        void onQuiescent();
        void onTimeout();
    }

    static final class InteractiveBleQuiescenceWait implements AutoCloseable {
        private final long observedGeneration;
        private final long deadlineUptimeMillis;
        private final InteractiveBleQuiescenceCallback callback;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Runnable poll = this::poll;
        private boolean closed;

        InteractiveBleQuiescenceWait(
                long timeoutMillis, InteractiveBleQuiescenceCallback callback) {
            // Takes the generation current at construction; only quiescence after it satisfies
            // this wait.
            this.observedGeneration = INTERACTIVE_BLE_QUIESCENCE.snapshot().generation;
            this.deadlineUptimeMillis =
                    SystemClock.uptimeMillis() + Math.max(0L, timeoutMillis);
            this.callback = callback;
        }

        void start() {
            handler.post(poll);
        }

        private void poll() {
            if (closed) {
                return;
            }
            // Quiescence is checked before the deadline, so a service that became quiescent
            // exactly at the deadline still reports success.
            if (INTERACTIVE_BLE_QUIESCENCE.isQuiescentAfter(observedGeneration)) {
                closed = true;
                callback.onQuiescent();
                return;
            }
            if (SystemClock.uptimeMillis() >= deadlineUptimeMillis) {
                closed = true;
                callback.onTimeout();
                return;
            }
            // Polls again every 25 ms until quiescence or the deadline.
            handler.postDelayed(poll, QUIESCENCE_POLL_MS);
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            // Removing the pending poll means neither callback runs after close.
            handler.removeCallbacks(poll);
        }
    }

    /**
     * Closing releases this holder's interactive pause and restarts the service through
     * startIfEligible when release() returns true.
     */
    static final class InteractiveBlePauseLease implements AutoCloseable {
        private final Context applicationContext;
        private final InteractiveBlePauseRegistry.Lease lease;

        InteractiveBlePauseLease(
                Context applicationContext,
                InteractiveBlePauseRegistry.Lease lease) {
            this.applicationContext = applicationContext;
            this.lease = lease;
        }

        @Override
        public void close() {
            if (lease.release()) {
                startIfEligible(applicationContext);
            }
        }
    }
}
