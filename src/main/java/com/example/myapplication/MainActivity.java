/*
 * Runs the app's single main screen, which has three pages: a home page for Bluetooth door unlock,
 * an attendance page, and a profile page. Unlock and check-in go either straight through
 * DoorBleClient or, when auto unlock is on, through AutoDoorUnlockService, whose results come back
 * as local broadcasts. Attendance data, the live role check, supplementary-attendance review and
 * the report export each run on their own worker threads and post their results back with
 * runOnUiThread. Every worker captures a generation counter or lease first, and the UI-thread half
 * drops its result when that value has moved on. onStop and page switches advance those counters
 * and release the scan-only network leases that keep Bluetooth scanning paused while the door's
 * Wi-Fi is in use.
 */
package com.example.myapplication;
import android.Manifest;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.example.myapplication.databinding.ActivityMainBinding;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All fields are read and written on the main thread except the two volatile role-refresh fields,
 * which cancellation suppliers also read from worker threads. Each background flow follows the
 * same pattern: capture a generation, do the work off the main thread, then check the generation
 * again before touching views.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * SharedPreferences file that holds the time of the last successful unlock, read back by
     * restoreLastOpenTime.
     */
    private static final String PREF_NAME = "door_prefs";
    /**
     * Key for the last-open time. showUnlockSuccess writes it under the same literal text, so
     * restoreLastOpenTime finds the value written there.
     */
    private static final String KEY_LAST_OPEN = "last_open_time";
    private static final String TIME_PATTERN = "HH:mm:ss";
    /**
     * How long the button stays in its disabled "unlocked" state after a success before
     * showUnlockSuccess's delayed task calls enableUnlockAction.
     */
    private static final long UNLOCK_SUCCESS_DURATION_MS = 2000L;
    private static final long ROLE_REFRESH_INTERVAL_MS = 60_000L;
    private static final long ROLE_REFRESH_JITTER_MS = 10_000L;
    /**
     * Empty marker used to clear roleConfirmationFailureCode and attendanceExportReportStatus.
     * Readers test these fields with isEmpty(), so assigning this value means there is no failure
     * reason or status to show.
     */
    private static final String LIVE_ROLE_UNKNOWN = "";
    /**
     * Base delay between live role checks. scheduleLiveRoleRefresh adds a random jitter of up to
     * plus or minus ROLE_REFRESH_JITTER_MAX_MILLIS to it.
     */
    private static final long ROLE_REFRESH_INTERVAL_MILLIS = 60L * 1000L;
    private static final long ROLE_REFRESH_JITTER_MAX_MILLIS = 10L * 1000L;
    /**
     * A confirmed live profile stays "fresh" for 30 seconds of elapsed realtime. After that,
     * shouldUseForegroundBootstrap asks for the foreground bootstrap mode again.
     */
    private static final long TRUSTED_ACCOUNT_SNAPSHOT_MAX_AGE_MILLIS = 30L * 1000L;
    /**
     * Inclusive day limit for an export range. isValidAttendanceExportRange counts both end days,
     * so today minus 89 days through today is exactly 90.
     */
    private static final int ATTENDANCE_EXPORT_MAX_DAYS = 90;
    private static final String STATE_EXPORT_FILE = "attendance_export_file";
    private static final String STATE_EXPORT_NAME = "attendance_export_name";
    private static final String STATE_EXPORT_MIME = "attendance_export_mime";
    private static final String STATE_EXPORT_TEAM = "attendance_export_team";
    private static final String STATE_EXPORT_SCOPE_FINGERPRINT =
            "attendance_export_scope_fingerprint";
    private static final String STATE_EXPORT_TEAM_IDENTITY_FINGERPRINT =
            "attendance_export_team_identity_fingerprint";
    private static final String STATE_EXPORT_OPERATION =
            "attendance_export_operation";
    /**
     * Null-checked in applyAttendanceCapability, renderAttendanceExportReportStatus and
     * restoreAttendanceExportButton. Most other methods assume onCreate has already set it.
     */
    private ActivityMainBinding binding;
    /**
     * Formats the last-open time in showUnlockSuccess and is also handed to the attendance page
     * renderer, so both show times in the same pattern.
     */
    private final SimpleDateFormat timeFormat =
            new SimpleDateFormat("HH:mm:ss", Locale.CHINESE);
    private SharedPreferences prefs;
    private DoorBleClient doorBleClient;
    /**
     * The four pending flags record which action started a permission request. The launcher
     * callbacks read them, clear them and resume that action, so one permission result can
     * continue auto unlock, manual check-in, or both.
     */
    private boolean pendingAutoUnlockAfterBluetoothPermission;
    private boolean pendingAutoUnlockAfterNotificationPermission;
    private boolean pendingManualCheckinAfterBluetoothPermission;
    private boolean pendingManualCheckinAfterNotificationPermission;
    /**
     * Set only while setAutoUnlockSwitch changes the switch from code. The switch's change
     * listener returns early while it is true, so restoring state does not start or stop the
     * service.
     */
    private boolean updatingAutoUnlockSwitch;
    /**
     * Revision of the last auto-unlock status applied to the UI. AutoUnlockStatusPolicy compares
     * each incoming revision against it, and the local "off" and "starting" updates use this value
     * plus one.
     */
    private long autoStatusRevision;
    /**
     * Id of the manual unlock the UI is waiting on; 0 means none. Broadcast results carrying a
     * different non-zero id are ignored, and the 20-second watchdog and
     * completeManualUnlockPresentation reset it to 0.
     */
    private long manualUnlockRequestGeneration;
    /**
     * Page index used throughout: 0 home, 1 attendance, 2 profile. Several network paths behave
     * differently while it is 1.
     */
    private int visiblePage = 0;
    private DoorAttendancePageRenderer attendancePageRenderer;
    private final Handler roleRefreshHandler = new Handler(Looper.getMainLooper());
    /**
     * The periodic role check is posted and removed through this single Runnable instance, so
     * removeCallbacks in refreshLiveRole and scheduleLiveRoleRefresh keeps at most one check
     * pending.
     */
    private final Runnable roleRefreshRunnable = this::refreshLiveRole;
    /**
     * Starts UNKNOWN, is loaded in onCreate, and is replaced by each role refresh unless that
     * refresh reports UNKNOWN, which keeps the previous level. Check-in, supplementary attendance,
     * review and export are gated on it.
     */
    private DoorAttendanceCapability.Level attendanceCapability =
            DoorAttendanceCapability.Level.UNKNOWN;
    /**
     * The role shown on the profile page. It can be a live-confirmed role or one kept across
     * transient failures. Admin and team-report controls also require roleLiveConfirmed.
     */
    private DoorAccountRolePresentation.Role confirmedRole =
            DoorAccountRolePresentation.Role.UNKNOWN;
    private boolean roleLiveConfirmed;
    /**
     * True from the moment an approval or rejection is submitted until its worker finishes. While
     * it is set, cancelSupplementaryAdminReview leaves the lease and dialog in place for the
     * decision's finally block to release.
     */
    private boolean supplementaryReviewWriteInFlight;
    private BottomSheetDialog administratorManagementSheet;
    /**
     * attendanceExportInFlight, pendingAttendanceExport and attendanceExportOperation together
     * make the export flow single-flight. Each start method returns early if either of the first
     * two is set, and results whose operation number no longer matches the counter are discarded.
     */
    private boolean attendanceExportInFlight;
    private PendingAttendanceExport pendingAttendanceExport;
    private long attendanceExportOperation;
    private RefuDialogs.Handle supplementaryReviewDialog;
    /**
     * Advanced in onStop. Background results that captured an older value fail isCurrentActivity
     * and do not touch the UI.
     */
    private long activityGeneration;
    /**
     * supplementaryReviewGeneration is advanced when a review starts or is cancelled.
     * attendancePageGeneration is advanced each time the attendance page is entered or left.
     */
    private long supplementaryReviewGeneration;
    private long attendancePageGeneration;
    /**
     * Scan-only network leases from AutoDoorUnlockService. While one is held, the code waits for
     * the Bluetooth scanner to stop before using the door's Wi-Fi, and closing the lease ends that
     * hold. A non-null supplementaryReviewLease also means a review is running.
     */
    private AutoDoorUnlockService.ScanOnlyNetworkLease attendancePageScanLease;
    private AutoDoorUnlockService.ScanOnlyNetworkLease supplementaryReviewLease;
    /** 前台 Wi-Fi 观察：回调只记录网络诊断事件。 */
    private ConnectivityManager foregroundConnectivityManager;
    /**
     * Registered in onStart and unregistered in onStop. The registered flag tells
     * unregisterForegroundWifiObserver whether there is anything to undo.
     */
    private ConnectivityManager.NetworkCallback foregroundWifiObserver;
    private boolean foregroundWifiObserverRegistered;
    /**
     * Becomes true only after the attendance page's lease reports the scanner stopped. While the
     * page is shown and this is false, network reads are refused and only cached records are
     * shown.
     */
    private boolean attendancePageScanReady;
    /**
     * Coalesces attendance refreshes. A request arriving while one is running only sets the queued
     * flag and ORs in its endpoint-recovery flag, and the finishing refresh starts one follow-up.
     * The generation lets resets drop results from a refresh that is still running.
     */
    private boolean attendanceRefreshInFlight;
    private boolean attendanceRefreshQueued;
    private boolean attendanceRefreshQueuedAllowEndpointRecovery;
    private long attendanceRefreshGeneration;
    /**
     * Set while a manual check-in is running. It blocks a second check-in and stops
     * applyAttendanceCapability from re-enabling or relabelling the check-in button.
     */
    private boolean manualCheckinInProgress;
    /**
     * Volatile because the cancellation supplier passed to fetchLiveProfile calls
     * isCurrentRoleRefresh from the worker thread. onResume sets roleRefreshActive and onStop
     * clears it; the generation changes on every new check and on every cancel.
     */
    private volatile boolean roleRefreshActive;
    private volatile long roleRefreshGeneration;
    /**
     * Main-thread flag for a live role request in progress. It stops overlapping requests and
     * makes renderConfirmedRole show the "confirming" text.
     */
    private boolean roleRefreshInFlight;
    /**
     * Elapsed-realtime stamp of the last live profile that produced a known role; 0 until the
     * first one.
     */
    private long lastTrustedAccountSnapshotElapsedMs;
    /**
     * Failure code of the last live role check, cleared on a confirmed success.
     * renderConfirmedRole shows its message only when no role at all is known.
     */
    private String roleConfirmationFailureCode = "";
    private String attendanceExportReportStatus = "";
    /**
     * Two separate gates decide whether an event's operation context is still current, one for
     * auto-unlock status and one for manual unlock and check-in results, so each stream is
     * filtered independently.
     */
    private final DoorBleUiEventGate autoUiEventGate =
            new DoorBleUiEventGate();
    private final DoorBleUiEventGate manualUiEventGate =
            new DoorBleUiEventGate();
    /**
     * Runs the unlock watchdog and the success reset. Every new presentation advances the
     * generation and removes all pending messages, so an older delayed task either never runs or
     * sees a newer generation and returns.
     */
    private final Handler unlockPresentationHandler = new Handler(Looper.getMainLooper());
    private long unlockPresentationGeneration;
    private boolean autoStatusReceiverRegistered;
    /**
     * Handles the four app actions registered in onStart. Each branch returns after handling its
     * action, so a single intent is only ever processed as one kind.
     */
    private final BroadcastReceiver autoStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.example.myapplication.action.AUTO_UNLOCK_STATUS".equals(
                    intent.getAction())) {
                // Missing extras fall back to defaults (Integer.MIN_VALUE rssi, revision 0,
                // confirmation -1, MTU and frame count 0). updateAutoUnlockStatus's revision
                // policy and event gate then decide whether the status is applied.
                updateAutoUnlockStatus(
                        intent.getStringExtra("phase"),
                        intent.getStringExtra("message"),
                        intent.getIntExtra(
                                "rssi",
                                Integer.MIN_VALUE),
                        intent.getLongExtra(
                                "status_revision",
                                0L),
                        intent.getLongExtra(
                                "unlock_confirmation_ms",
                                -1L),
                        intent.getIntExtra(
                                "unlock_negotiated_mtu",
                                0),
                        intent.getIntExtra(
                                "unlock_frame_count",
                                0),
                        intent.getStringExtra(
                                "unlock_success_source"),
                        AutoDoorUnlockService.operationContextFrom(intent));
                return;
            }
            if ("com.example.myapplication.action.MANUAL_UNLOCK_RESULT".equals(
                    intent.getAction())) {
                // A non-zero generation must match the pending manual unlock: if the watchdog has
                // reset it to 0 or a newer unlock has started, for example pending id 3 against a
                // result for id 2, the result is dropped. A zero generation is instead filtered by
                // manualUiEventGate.
                long requestGeneration = intent.getLongExtra(
                        "manual_request_generation",
                        0L);
                if (requestGeneration != 0L
                        && requestGeneration != manualUnlockRequestGeneration) {
                    return;
                }
                DoorBleOperationContext operationContext =
                        AutoDoorUnlockService.operationContextFrom(intent);
                if (requestGeneration == 0L
                        && !manualUiEventGate.shouldApply(operationContext)) {
                    return;
                }
                // Clears the pending id and the watchdog before the result is shown, so a late
                // watchdog cannot overwrite it.
                completeManualUnlockPresentation(requestGeneration);
                if (intent.getBooleanExtra(
                        "manual_unlock_succeeded",
                        false)) {
                    showUnlockSuccess(
                            unlockDiagnosticFrom(intent));
                } else if (intent.getBooleanExtra(
                        "manual_unlock_unconfirmed",
                        false)) {
                    showUnlockUnconfirmed();
                } else {
                    showUnlockFailure(manualUnlockFailure(intent));
                }
                return;
            }
            if ("com.example.myapplication.action.MANUAL_CHECKIN_RESULT".equals(
                    intent.getAction())) {
                DoorBleOperationContext operationContext =
                        AutoDoorUnlockService.operationContextFrom(intent);
                if (!manualUiEventGate.shouldApply(operationContext)) {
                    return;
                }
                // The second argument is true only when the service reports that it did not post a
                // notification itself. That way the check-in result is notified once, by either
                // the service or this activity.
                finishManualCheckin(
                        intent.getBooleanExtra(
                                "manual_checkin_succeeded",
                                false),
                        !intent.getBooleanExtra(
                                "manual_checkin_notification_posted",
                                false));
                return;
            }
            // Only successful attendance broadcasts trigger a refresh; failures leave the shown
            // records unchanged.
            if ("com.example.myapplication.action.ATTENDANCE_RESULT".equals(
                    intent.getAction())
                    && intent.getBooleanExtra(
                    "attendance_succeeded",
                    false)) {
                refreshAttendanceRecords();
            }
        }
    };
    /**
     * The combined result is true only when every requested permission came back TRUE. It then
     * resumes whichever of auto unlock or manual check-in was waiting, and on denial turns the
     * switch back off or shows a toast.
     */
    private final ActivityResultLauncher<String[]> bluetoothPermissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestMultiplePermissions(),
                    result -> {
                        boolean granted = true;
                        for (Boolean item : result.values()) {
                            granted = granted && Boolean.TRUE.equals(item);
                        }
                        if (pendingAutoUnlockAfterBluetoothPermission) {
                            pendingAutoUnlockAfterBluetoothPermission = false;
                            if (granted) {
                                enableAutoUnlock();
                            } else {
                                setAutoUnlockSwitch(false);
                                Toast.makeText(
                                        this,
                                        R.string.bluetooth_permission_needed,
                                        Toast.LENGTH_SHORT
                                ).show();
                            }
                        }
                        if (pendingManualCheckinAfterBluetoothPermission) {
                            pendingManualCheckinAfterBluetoothPermission = false;
                            if (granted) {
                                checkIn();
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.bluetooth_permission_needed,
                                        Toast.LENGTH_SHORT
                                ).show();
                            }
                        }
                    }
            );

    /**
     * Auto unlock needs the notification permission, so denial turns the switch off. Manual
     * check-in starts whatever the answer, because the permission is only needed for its
     * notification.
     */
    private final ActivityResultLauncher<String> notificationPermissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestPermission(),
                    granted -> {
                        if (pendingAutoUnlockAfterNotificationPermission) {
                            pendingAutoUnlockAfterNotificationPermission = false;
                            if (granted) {
                                startAutoUnlockService();
                            } else {
                                setAutoUnlockSwitch(false);
                                Toast.makeText(
                                        this,
                                        R.string.notification_permission_needed,
                                        Toast.LENGTH_SHORT
                                ).show();
                            }
                        }
                        if (pendingManualCheckinAfterNotificationPermission) {
                            pendingManualCheckinAfterNotificationPermission = false;
                            startManualCheckin();
                        }
                    }
            );

    /**
     * Both launchers open the system create-document picker with the prepared display name and
     * send the chosen Uri, or null on cancel, to saveAttendanceExportTo. They differ only in the
     * MIME type offered.
     */
    private final ActivityResultLauncher<String> attendanceCsvSaveLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.CreateDocument("text/csv"),
                    this::saveAttendanceExportTo
            );

    private final ActivityResultLauncher<String> attendanceXlsxSaveLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.CreateDocument(
                            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"),
                    this::saveAttendanceExportTo
            );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The steps depend on each other. binding and the renderer must exist before any
        // rendering. Stale export files are deleted before restorePendingAttendanceExport, so a
        // restored path whose file is already gone fails its isFile check and is not reused.
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        SystemBarInsets.apply(binding.getRoot());
        attendancePageRenderer = new DoorAttendancePageRenderer(
                this,
                binding,
                timeFormat,
                this::renderProfile
        );
        prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        attendanceCapability = DoorAttendanceCapability.load(this);
        doorBleClient = new DoorBleClient(this);
        // Removes leftover export files in the private cache directory, judged against the current
        // wall-clock time by DoorAttendanceExport.
        DoorAttendanceExport.deleteStaleCacheFiles(
                new File(getCacheDir(), "attendance-export"),
                System.currentTimeMillis()
        );
        // Applies AttendanceReportCache's own cleanup rules, based on the current time, to the
        // encrypted report cache.
        new AttendanceReportCache(this)
                .cleanup(System.currentTimeMillis());
        // Runs only after a recreation. It restores a prepared export that was waiting for the
        // save picker, if its file and credential binding still check out.
        restorePendingAttendanceExport(savedInstanceState);
        restoreLastOpenTime();
        showInitialAttendanceState();
        renderProfile();
        // Applied after renderProfile so that capability-driven button states, such as "needs door
        // upgrade", override the defaults set by the first render.
        applyAttendanceCapability();
        setupClickListeners();
        // Called after setupClickListeners has attached the switch listener, so the
        // updatingAutoUnlockSwitch guard is what keeps this initial sync from calling
        // enableAutoUnlock.
        setAutoUnlockSwitch(AutoDoorUnlockService.isEnabled(this));
        restoreAutoUnlockStatus();
    }

    private void setupClickListeners() {
        binding.btnOpenDoor.setOnClickListener(v -> openDoor());
        binding.btnManualCheckin.setOnClickListener(v -> checkIn());
        binding.btnUser.setOnClickListener(v -> showPage(2));

        binding.btnNavHome.setOnClickListener(v -> showPage(0));
        binding.btnNavAttendance.setOnClickListener(v -> showPage(1));
        binding.btnNavProfile.setOnClickListener(v -> showPage(2));
        binding.btnProfileSettings.setOnClickListener(v -> openUserPage());
        binding.btnAdminManagement.setOnClickListener(v -> showAdministratorManagement());
        binding.btnSupplementaryAttendance.setOnClickListener(v -> showSupplementaryAttendanceDialog());
        binding.btnReviewSupplementaryAttendance.setOnClickListener(v -> startSupplementaryAdminReview());
        binding.btnTeamAttendanceReport.setOnClickListener(v ->
                showTeamAttendanceReport());
        binding.btnAttendanceExport.setOnClickListener(v ->
                showAttendanceExportDialog());

        // Turning the switch on goes through the same permission chain as the permission
        // callbacks. Turning it off stops the service and posts a local "off" status with revision
        // plus one, so the revision policy accepts it over the last applied status.
        binding.switchAutoUnlock.setOnCheckedChangeListener((button, enabled) -> {
            if (updatingAutoUnlockSwitch) {
                return;
            }
            if (enabled) {
                enableAutoUnlock();
            } else {
                AutoDoorUnlockService.stop(this);
                updateAutoUnlockStatus(
                        "off",
                        getString(R.string.auto_status_off),
                        Integer.MIN_VALUE,
                        autoStatusRevision + 1L
                );
            }
        });

        hideSystemBars();
    }

    private void restoreLastOpenTime() {
        // Shows nothing until a first successful unlock has stored a time.
        String lastOpen = prefs.getString(KEY_LAST_OPEN, null);
        if (lastOpen != null) {
            showLastOpenTime(lastOpen);
        }
    }

    /**
     * Without credentials the pairing screen opens instead. With the service enabled the unlock
     * goes through the running service; otherwise DoorBleClient makes a one-off connection.
     */
    private void openDoor() {
        if (!DoorLocalCredentials.isConfigured(this)) {
            showLocalCredentialDialog();
            return;
        }
        if (AutoDoorUnlockService.isEnabled(this)) {
            openDoorOverPersistentBle();
        } else {
            openDoorOverBle();
        }
    }

    private void checkIn() {
        // A check-in already in progress is ignored without any feedback. Only missing credentials
        // open the pairing screen.
        if (!DoorLocalCredentials.isConfigured(this) || manualCheckinInProgress) {
            if (!DoorLocalCredentials.isConfigured(this)) {
                showLocalCredentialDialog();
            }
            return;
        }
        // The checks run in a fixed order: capability, then Bluetooth permissions, then on Android
        // 13 and later the notification permission. Each permission step sets its pending flag,
        // and the launcher callback later re-enters checkIn or startManualCheckin.
        if (!DoorAttendanceCapability.supportsAttendance(attendanceCapability)) {
            Toast.makeText(
                    this,
                    DoorAttendanceCapability.unavailableMessage(),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }
        if (!doorBleClient.hasRequiredPermissions()) {
            pendingManualCheckinAfterBluetoothPermission = true;
            launchBluetoothPermissionRequest();
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            pendingManualCheckinAfterNotificationPermission = true;
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            return;
        }
        startManualCheckin();
    }

    private void startManualCheckin() {
        // The busy state is set before either path starts, and finishManualCheckin undoes it. With
        // the service enabled, the result arrives as a MANUAL_CHECKIN_RESULT broadcast rather than
        // through a callback.
        manualCheckinInProgress = true;
        binding.btnManualCheckin.setEnabled(false);
        binding.btnManualCheckin.setText(R.string.attendance_checking_in);
        if (AutoDoorUnlockService.isEnabled(this)) {
            AutoDoorUnlockService.requestManualCheckin(this);
            return;
        }
        // Every outcome passes through manualUiEventGate so a stale operation cannot finish the
        // current check-in. Unconfirmed counts as a failure, and notify is true because no service
        // is involved on this path.
        doorBleClient.checkIn(new DoorBleClient.Callback() {
            @Override
            public void onProgress(DoorBleClient.Progress progress,
                                   DoorBleOperationContext operationContext) {
            }

            @Override
            public void onSuccess(
                    DoorBleOperationContext operationContext,
                    DoorBleClient.UnlockDiagnostic diagnostic
            ) {
                if (manualUiEventGate.shouldApply(operationContext)) {
                    finishManualCheckin(true, true);
                }
            }

            @Override
            public void onFailure(
                    DoorBleClient.Failure failure,
                    DoorBleOperationContext operationContext
            ) {
                if (manualUiEventGate.shouldApply(operationContext)) {
                    finishManualCheckin(false, true);
                }
            }

            @Override
            public void onUnconfirmed(
                    DoorBleOperationContext operationContext
            ) {
                if (manualUiEventGate.shouldApply(operationContext)) {
                    finishManualCheckin(false, true);
                }
            }
        });
    }

    /**
     * Restores the button, shows the colored result strip and a toast, and optionally posts the
     * notification. Only a success triggers a records refresh to pick up the new entry.
     */
    private void finishManualCheckin(boolean succeeded, boolean notify) {
        manualCheckinInProgress = false;
        binding.btnManualCheckin.setEnabled(true);
        binding.btnManualCheckin.setText(R.string.manual_checkin);
        binding.textOpenResult.setVisibility(View.VISIBLE);
        binding.textOpenResult.setBackgroundResource(
                succeeded
                        ? R.drawable.bg_status_online
                        : R.drawable.bg_status_error
        );
        binding.textOpenResult.setTextColor(ContextCompat.getColor(
                this,
                succeeded ? R.color.primary : R.color.danger
        ));
        binding.textOpenResult.setText(
                succeeded
                        ? R.string.attendance_checkin_success
                        : R.string.attendance_checkin_failed
        );
        Toast.makeText(
                this,
                succeeded
                        ? R.string.attendance_checkin_success
                        : R.string.attendance_checkin_failed,
                Toast.LENGTH_SHORT
        ).show();
        if (notify) {
            DoorAttendanceNotifier.post(this, succeeded);
        }
        if (succeeded) {
            refreshAttendanceRecords();
        }
    }

    private void refreshAttendanceRecords() {
        refreshAttendanceRecords(true);
    }

    /**
     * Decides the refresh in order. On the attendance page before the scan pause is ready, only
     * the cache is shown. Without credentials, everything is reset and the generation is advanced.
     * While a refresh runs, the request is queued. Otherwise the cache is shown in a loading state
     * and a worker fetches fresh records.
     */
    private void refreshAttendanceRecords(boolean allowEndpointRecovery) {
        // When the scan pause becomes ready, enterAttendancePage calls this method again, so the
        // network read is only postponed here.
        if (visiblePage == 1 && !attendancePageScanReady) {
            showAttendanceRecords(
                    DoorAttendanceClient.cached(this),
                    DoorAttendanceStore.syncedAt(this),
                    false,
                    false,
                    false
            );
            return;
        }
        boolean hasCredentials = DoorLocalCredentials.isConfigured(this);
        if (!DoorAttendancePagePolicy.shouldRefresh(hasCredentials)) {
            attendanceRefreshInFlight = false;
            attendanceRefreshQueued = false;
            // Advancing the generation makes any refresh still running fail its check in
            // applyAttendanceRefresh, so records read under the old credentials are never shown.
            attendanceRefreshGeneration += 1L;
            showAttendanceRecords(
                    Collections.emptyList(),
                    0L,
                    false,
                    false
            );
            return;
        }
        if (attendanceRefreshInFlight) {
            attendanceRefreshQueued = true;
            // The OR means that if any queued caller asked for endpoint recovery, the single
            // follow-up refresh also allows it.
            attendanceRefreshQueuedAllowEndpointRecovery |=
                    allowEndpointRecovery;
            return;
        }
        attendanceRefreshInFlight = true;
        // Captured before the worker starts and compared against the field in
        // applyAttendanceRefresh, so only the newest refresh that has not been reset can apply its
        // result.
        final long generation = ++attendanceRefreshGeneration;
        showAttendanceRecords(
                DoorAttendanceClient.cached(this),
                DoorAttendanceStore.syncedAt(this),
                false,
                true
        );
        // On any exception the worker still reports back, with the cached records and a failure
        // code, so the in-flight flag is always cleared by applyAttendanceRefresh unless the
        // generation has moved on.
        new Thread(() -> {
            try {
                List<DoorAttendanceStore.Record> records =
                        DoorAttendanceClient.refresh(this, allowEndpointRecovery);
                runOnUiThread(() -> applyAttendanceRefresh(
                        generation,
                        records,
                        true,
                        "",
                        allowEndpointRecovery
                ));
            } catch (Exception e) {
                List<DoorAttendanceStore.Record> records =
                        DoorAttendanceClient.cached(this);
                String code = DoorLocalNetworkPolicy.failureCode(e);
                runOnUiThread(() -> applyAttendanceRefresh(
                        generation,
                        records,
                        false,
                        code,
                        allowEndpointRecovery
                ));
            }
        }, "attendance-refresh").start();
    }

    private void applyAttendanceRefresh(
            long generation,
            List<DoorAttendanceStore.Record> records,
            boolean online,
            String failureCode,
            boolean allowEndpointRecovery
    ) {
        // When the generation no longer matches, the code that advanced it (the unbound reset,
        // onStop, or revocation) has already cleared attendanceRefreshInFlight, so returning here
        // does not leave refreshes blocked.
        if (generation != attendanceRefreshGeneration
                || isFinishing()
                || isDestroyed()) {
            return;
        }
        attendanceRefreshInFlight = false;
        // The last argument marks offline results whose code is not one of the two transport
        // failures. For example LOCAL_WIFI_REQUIRED gives false, while a code such as
        // CLOCK_UNTRUSTED gives true.
        showAttendanceRecords(
                records,
                DoorAttendanceStore.syncedAt(this),
                online,
                false,
                !online && !isAttendanceTransportFailure(failureCode)
        );
        // Replaces the sync line set by the renderer with a message specific to the failure code.
        if (!online && failureCode != null && !failureCode.isEmpty()) {
            binding.textAttendanceSync.setText(
                    attendanceReadFailureMessage("考勤同步", failureCode)
            );
        }
        // Starts exactly one follow-up for all requests queued meanwhile. For example, if this run
        // had endpoint recovery off and a queued call asked for it, the follow-up runs with it on.
        if (attendanceRefreshQueued) {
            attendanceRefreshQueued = false;
            boolean queuedAllowEndpointRecovery =
                    attendanceRefreshQueuedAllowEndpointRecovery;
            attendanceRefreshQueuedAllowEndpointRecovery = false;
            refreshAttendanceRecords(
                    allowEndpointRecovery || queuedAllowEndpointRecovery
            );
        }
    }

    private void showAttendanceRecords(
            List<DoorAttendanceStore.Record> records,
            long syncedAt,
            boolean online,
            boolean loading
    ) {
        showAttendanceRecords(records, syncedAt, online, loading, false);
    }

    /**
     * The policy state combines credentials, loading, online, failure kind and sync time. In the
     * UNBOUND state the stored report is not read and an empty one is passed to the renderer.
     */
    private void showAttendanceRecords(
            List<DoorAttendanceStore.Record> records,
            long syncedAt,
            boolean online,
            boolean loading,
            boolean nonNetworkFailure
    ) {
        DoorAttendancePagePolicy.State state =
                DoorAttendancePagePolicy.stateFor(
                        DoorLocalCredentials.isConfigured(this),
                        loading,
                        online,
                        nonNetworkFailure,
                        syncedAt
                );
        List<DoorAttendanceStore.ReportRow> report =
                state == DoorAttendancePagePolicy.State.UNBOUND
                        ? Collections.emptyList()
                        : DoorAttendanceStore.report(this);
        renderAttendanceState(state, records, report, syncedAt);
    }

    /**
     * The two codes that mean the door could not be reached over the network. Every other offline
     * code counts as a non-network failure on the attendance page.
     */
    private static boolean isAttendanceTransportFailure(String code) {
        return "LOCAL_WIFI_REQUIRED".equals(code)
                || "DOOR_LAN_UNREACHABLE".equals(code);
    }

    private void showInitialAttendanceState() {
        boolean hasCredentials = DoorLocalCredentials.isConfigured(this);
        // Without credentials the page starts empty, without reading the cache.
        if (!DoorAttendancePagePolicy.shouldReadCache(hasCredentials)) {
            showAttendanceRecords(
                    Collections.emptyList(),
                    0L,
                    false,
                    false
            );
            return;
        }
        showAttendanceRecords(
                DoorAttendanceClient.cached(this),
                DoorAttendanceStore.syncedAt(this),
                false,
                false
        );
    }

    private void renderAttendanceState(
            DoorAttendancePagePolicy.State state,
            List<DoorAttendanceStore.Record> records,
            List<DoorAttendanceStore.ReportRow> report,
            long syncedAt
    ) {
        // The in-progress flag is passed along so the renderer can keep the check-in button's busy
        // state, and applyAttendanceCapability runs afterwards so capability rules win over the
        // renderer's defaults.
        attendancePageRenderer.render(
                state,
                records,
                report,
                syncedAt,
                manualCheckinInProgress
        );
        applyAttendanceCapability();
    }

    private void renderProfile() {
        DoorAttendanceStore.Profile profile =
                DoorAttendanceStore.profile(this);
        // With no stored profile, the identity text still shows the local member id in hex when
        // credentials exist. Both paths end in renderConfirmedRole so role and gated buttons stay
        // in step with the identity text.
        if (profile == null) {
            binding.textCurrentMember.setText(R.string.current_member_unknown);
            boolean hasCredentials =
                    DoorLocalCredentials.isConfigured(this);
            binding.textProfileIdentity.setText(
                    hasCredentials
                            ? "已绑定本机门禁凭证\n成员 ID：" + DoorLocalCredentials.toHex(
                            DoorLocalCredentials.memberId(this))
                            : getString(R.string.profile_identity_unavailable)
            );
            renderConfirmedRole();
            return;
        }
        binding.textCurrentMember.setText(profile.name);
        binding.textProfileIdentity.setText(profile.name
                + "\n工号：" + profile.employeeNo
                + "\n部门：" + profile.department);
        renderConfirmedRole();
    }

    private void renderConfirmedRole() {
        // The role text is chosen by precedence: a check in progress, then a failure reason when
        // no role is known, then a cached role marked as last confirmed, then the live role or
        // "confirming".
        if (roleRefreshInFlight) {
            binding.textProfileRole.setText("正在快速确认实时身份");
        } else if (!roleLiveConfirmed
                && confirmedRole == DoorAccountRolePresentation.Role.UNKNOWN
                && !roleConfirmationFailureCode.isEmpty()) {
            // Without any role to show, explain why confirmation failed.
            binding.textProfileRole.setText(roleConfirmationFailureMessage(roleConfirmationFailureCode));
        } else if (!roleLiveConfirmed
                && confirmedRole != DoorAccountRolePresentation.Role.UNKNOWN) {
            binding.textProfileRole.setText(cachedRoleMessage(confirmedRole));
        } else {
            binding.textProfileRole.setText(
                    confirmedRole == DoorAccountRolePresentation.Role.ADMINISTRATOR
                            ? R.string.profile_role_administrator
                            : confirmedRole == DoorAccountRolePresentation.Role.ATTENDANCE_OFFICER
                            ? R.string.profile_role_attendance_officer
                            : confirmedRole == DoorAccountRolePresentation.Role.MEMBER
                            ? R.string.profile_role_member
                            : R.string.profile_role_confirming);
        }
        // Admin management and the team report appear only for a live-confirmed role; a cached
        // role alone never shows them.
        binding.btnAdminManagement.setVisibility(
                DoorAccountRolePresentation.showAdministratorControls(confirmedRole)
                        && roleLiveConfirmed
                        ? View.VISIBLE : View.GONE);
        binding.btnTeamAttendanceReport.setVisibility(
                roleLiveConfirmed
                        && DoorAccountRolePresentation.showAttendanceReaderControls(confirmedRole)
                        ? View.VISIBLE : View.GONE);
        // Export does not depend on the confirmed role.
        boolean exportAvailable = DoorLocalCredentials.isConfigured(this)
                && DoorAttendanceCapability.supportsAttendance(attendanceCapability);
        binding.btnAttendanceExport.setVisibility(
                exportAvailable ? View.VISIBLE : View.GONE);
        binding.textAttendanceExportSync.setVisibility(
                exportAvailable ? View.VISIBLE : View.GONE);
        // Keep the button disabled while an export is running.
        if (!attendanceExportInFlight) binding.btnAttendanceExport.setEnabled(true);
        // Re-applies the stored export status text after the export button's visibility may have
        // changed.
        renderAttendanceExportReportStatus();
    }

    private void refreshLiveRole() {
        // Any pending scheduled check is removed first, so a manual call and a timer never leave
        // two checks queued.
        roleRefreshHandler.removeCallbacks(roleRefreshRunnable);
        // The attendance page waits for its scan pause; enterAttendancePage calls this again once
        // the scanner has stopped.
        if (!roleRefreshActive || roleRefreshInFlight) return;
        // On the attendance page, wait until it is ready to scan.
        if (visiblePage == 1 && !attendancePageScanReady) return;
        // Without credentials or a pinned endpoint there is nothing to check against. The role
        // becomes UNKNOWN and the timer keeps running so that pairing is picked up later.
        if (!DoorLocalCredentials.isConfigured(this)
                || !DoorLocalCredentials.hasPinnedEndpoint(this)) {
            applyLiveRole(DoorAccountRolePresentation.Role.UNKNOWN);
            scheduleLiveRoleRefresh();
            return;
        }
        // With no Wi-Fi network, the current role is kept. The single-argument applyLiveRole keeps
        // it confirmed only if it already was and is not UNKNOWN.
        if (!DoorLocalHttpsClient.hasWifiNetwork(this)) {
            applyLiveRole(preserveConfirmedRoleOnTransientFailure());
            scheduleLiveRoleRefresh();
            return;
        }
        roleRefreshInFlight = true;
        // The role counts as unconfirmed until the request returns.
        roleLiveConfirmed = false;
        renderConfirmedRole();
        // A fresh generation ties the worker's result and its cancellation supplier to this
        // request; cancelProfileRoleRefresh or a newer request invalidates it.
        long generation = ++roleRefreshGeneration;
        // Bootstrap mode is requested only while no live role is confirmed and the stored profile
        // is missing or the trusted snapshot is older than 30 seconds.
        requestLiveAttendanceRole(generation,
                shouldUseForegroundBootstrap()
                        ? DoorAttendanceClient.RefreshMode.FOREGROUND_BOOTSTRAP
                        : DoorAttendanceClient.RefreshMode.PASSIVE);
    }

    private void requestLiveAttendanceRole(long generation, DoorAttendanceClient.RefreshMode requestedRefreshMode) {
        // Success reloads the capability and reports a live confirmation. Failures whose code
        // DoorCredentialReconciliationClient says should be reconciled go to the reconciliation
        // flow. Any other failure records its code, passes UNKNOWN capability so the previous
        // level is kept, and applies the failure-role rule.
        new Thread(() -> {
            try {
                DoorAttendanceStore.Profile profile =
                        DoorAttendanceClient.fetchLiveProfile(this, requestedRefreshMode,
                                () -> !isCurrentRoleRefresh(generation));
                runOnUiThread(() -> finishLiveRoleRefresh(generation,
                        DoorAccountRolePresentation.roleForLiveProfile(profile),
                        DoorAttendanceCapability.load(this), true));
            } catch (Exception fetchFailure) {
                String failureCode = DoorLocalNetworkPolicy.failureCode(fetchFailure);
                if (DoorCredentialReconciliationClient.shouldReconcile(failureCode)) {
                    runOnUiThread(() -> reconcileCredentialAfterLiveRoleFailure(generation, failureCode));
                    return;
                }
                runOnUiThread(() -> {
                    roleConfirmationFailureCode = failureCode;
                    finishLiveRoleRefresh(
                            generation,
                            roleAfterLiveRoleRefreshFailure(failureCode),
                            DoorAttendanceCapability.Level.UNKNOWN);
                });
            }
        }, "live-attendance-role").start();
    }

    /**
     * The three overloads all lead to the four-argument form. The shorter ones report an
     * unconfirmed result, and the two-argument one reloads the stored capability.
     */
    private void finishLiveRoleRefresh(long generation,
                                       DoorAccountRolePresentation.Role role) {
        finishLiveRoleRefresh(generation, role, DoorAttendanceCapability.load(this), false);
    }

    private void finishLiveRoleRefresh(long generation,
                                       DoorAccountRolePresentation.Role role,
                                       DoorAttendanceCapability.Level capabilityOverride) {
        finishLiveRoleRefresh(generation, role, capabilityOverride, false);
    }

    private void finishLiveRoleRefresh(long generation,
                                       DoorAccountRolePresentation.Role role,
                                       DoorAttendanceCapability.Level capabilityOverride,
                                       boolean liveProfileConfirmed) {
        // Stale results are dropped whole, without clearing roleRefreshInFlight. Whoever made them
        // stale (cancelProfileRoleRefresh, revocation, or a newer request) owns that flag.
        if (!isCurrentRoleRefresh(generation)) return;
        roleRefreshInFlight = false;
        // An UNKNOWN capability keeps the previously known one.
        if (capabilityOverride != DoorAttendanceCapability.Level.UNKNOWN) {
            attendanceCapability = capabilityOverride;
        }
        if (liveProfileConfirmed
                && role != DoorAccountRolePresentation.Role.UNKNOWN) {
            // Only a confirmed live profile refreshes the trusted snapshot time.
            lastTrustedAccountSnapshotElapsedMs = SystemClock.elapsedRealtime();
            roleConfirmationFailureCode = LIVE_ROLE_UNKNOWN;
        }
        // A live profile always counts as confirmed. Any other result stays confirmed only if
        // roleLiveConfirmed is still true and the role is unchanged and known; applyLiveRole then
        // downgrades UNKNOWN to unconfirmed in every case.
        applyLiveRole(role,
                liveProfileConfirmed
                        || (!liveProfileConfirmed && roleLiveConfirmed
                        && role == confirmedRole
                        && role != DoorAccountRolePresentation.Role.UNKNOWN));
        applyAttendanceCapability();
        // Every completed check reschedules the next one, so the periodic loop continues after
        // both successes and failures while roleRefreshActive is true.
        scheduleLiveRoleRefresh();
    }

    /**
     * Keeps the current confirmation only for a known role. For example, a confirmed ADMINISTRATOR
     * passed again stays confirmed, while UNKNOWN becomes unconfirmed.
     */
    private void applyLiveRole(@Nullable DoorAccountRolePresentation.Role role) {
        applyLiveRole(role, roleLiveConfirmed
                && role != DoorAccountRolePresentation.Role.UNKNOWN);
    }

    private void applyLiveRole(@Nullable DoorAccountRolePresentation.Role role,
                               boolean confirmed) {
        // A null role is stored as UNKNOWN, and UNKNOWN can never be marked confirmed.
        confirmedRole = role != null ? role : DoorAccountRolePresentation.Role.UNKNOWN;
        roleLiveConfirmed = confirmed
                && confirmedRole != DoorAccountRolePresentation.Role.UNKNOWN;
        // Losing the confirmed administrator role at any point cancels a running supplementary
        // review with reason role_revoked, which also closes its dialog unless a decision write is
        // in flight.
        if (!hasConfirmedAdministratorRole()) {
            cancelSupplementaryAdminReview("role_revoked");
        }
        renderProfile();
    }

    private void applyCachedRole(@Nullable DoorAccountRolePresentation.Role role) {
        if (!roleLiveConfirmed) {
            confirmedRole = role != null
                    ? role : DoorAccountRolePresentation.Role.UNKNOWN;
        }
        renderConfirmedRole();
    }

    private boolean shouldUseForegroundBootstrap() {
        // Bootstrap while no live role is confirmed and there is either no stored
        // profile or no fresh trusted snapshot.
        return !roleLiveConfirmed
                && (DoorAttendanceStore.profile(this) == null
                || !isTrustedAccountSnapshotFresh());
    }

    /**
     * Any role other than ADMINISTRATOR or ATTENDANCE_OFFICER gets the member text.
     * renderConfirmedRole only calls this for roles other than UNKNOWN.
     */
    @NonNull
    private String cachedRoleMessage(@NonNull DoorAccountRolePresentation.Role role) {
        if (role == DoorAccountRolePresentation.Role.ADMINISTRATOR) {
            return "管理员（上次确认）";
        }
        if (role == DoorAccountRolePresentation.Role.ATTENDANCE_OFFICER) {
            return "考勤员（上次确认）";
        }
        return "普通成员（上次确认）";
    }

    /**
     * Maps a role-check failure code to profile text. Unknown codes get a generic "cannot confirm
     * live identity" message rather than showing the code.
     */
    @NonNull
    private String roleConfirmationFailureMessage(@NonNull String failureCode) {
        if ("LOCAL_WIFI_REQUIRED".equals(failureCode)) {
            return "未连接门禁所在局域网，暂时无法确认身份";
        }
        if ("TLS_PIN_MISMATCH".equals(failureCode)) {
            return "门禁证书校验失败，未确认身份";
        }
        if ("DOOR_LAN_UNREACHABLE".equals(failureCode)) {
            return "门禁连接波动，未改变本机凭据；正在稍后重新确认身份";
        }
        if ("LOCAL_HTTPS_RESPONSE_INTERRUPTED".equals(failureCode)) {
            return "门禁账户数据传输未完成，可稍后重新确认身份";
        }
        if ("LOCAL_HTTPS_RESPONSE_INVALID".equals(failureCode)) {
            return "门禁账户响应不完整或无效，未采用返回数据";
        }
        if ("MEMBER_CHALLENGE_BUSY".equals(failureCode)
                || "MEMBER_SESSION_BUSY".equals(failureCode)) {
            return "门禁正在处理其他本地认证，可稍后重新确认身份";
        }
        if ("STORE_UNAVAILABLE".equals(failureCode)
                || "ATTENDANCE_SNAPSHOT_UNAVAILABLE".equals(failureCode)) {
            return "门禁暂时无法读取成员档案，已保留本机凭据和上次可信数据";
        }
        if ("DOOR_ENDPOINT_NOT_FOUND".equals(failureCode)) {
            return "当前 Wi-Fi 未发现门禁或 mDNS 被屏蔽，请稍后重新进入个人页确认";
        }
        if ("DOOR_ENDPOINT_PINNED_CANDIDATE_UNREACHABLE".equals(failureCode)) {
            return "原证书确认的门禁暂时不可达，请确认同一 Wi-Fi 后重新进入个人页";
        }
        if ("DOOR_ENDPOINT_PIN_MISMATCH".equals(failureCode)) {
            return "发现的门禁证书不匹配，未接受未知证书";
        }
        if ("DOOR_ENDPOINT_HEALTH_INVALID".equals(failureCode)) {
            return "门禁健康响应无效，未更新本机保存的地址";
        }
        if ("LOCAL_HTTPS_OPERATION_TIMEOUT".equals(failureCode)) {
            return "门禁响应超时，未改变本机凭据；请稍后刷新确认身份";
        }
        if ("LOCAL_HTTPS_OPERATION_CANCELLED".equals(failureCode)
                || "BACKGROUND_READ_PREEMPTED".equals(failureCode)) {
            return "身份确认已为手动门禁操作让路，请稍后刷新";
        }
        if ("MEMBER_PROFILE_INVALID".equals(failureCode)) {
            return "门禁成员档案无效，暂时无法确认身份";
        }
        return "暂时无法确认实时身份";
    }

    private boolean isTrustedAccountSnapshotFresh() {
        // Uses elapsed realtime, so wall-clock changes do not affect freshness; a stamp of 0 means
        // no trusted snapshot yet.
        return lastTrustedAccountSnapshotElapsedMs > 0L
                && SystemClock.elapsedRealtime() - lastTrustedAccountSnapshotElapsedMs
                <= TRUSTED_ACCOUNT_SNAPSHOT_MAX_AGE_MILLIS;
    }

    private void applyAttendanceCapability() {
        // Sets the attendance buttons from the capability, credentials and confirmed role. Without
        // credentials, review is hidden and any running review is cancelled. Without capability,
        // check-in, supplementary attendance and export are disabled and labelled as needing an
        // upgrade.
        boolean live = DoorAttendanceCapability.supportsAttendance(attendanceCapability);
        if (binding == null) {
            // The view binding may already be released.
            return;
        }
        // Returns before touching the check-in and export buttons, so those keep whatever the
        // renderer last set.
        if (!DoorLocalCredentials.isConfigured(this)) {
            binding.btnReviewSupplementaryAttendance.setEnabled(false);
            binding.btnReviewSupplementaryAttendance.setVisibility(View.GONE);
            cancelSupplementaryAdminReview("role_revoked");
            return;
        }
        boolean reviewAvailable = live && hasConfirmedAdministratorRole();
        binding.btnReviewSupplementaryAttendance.setVisibility(reviewAvailable ? View.VISIBLE : View.GONE);
        // The review button stays disabled while a review lease is held, which is the only thing
        // preventing a second review from starting.
        binding.btnReviewSupplementaryAttendance.setEnabled(
                reviewAvailable && supplementaryReviewLease == null);
        // The upgrade labels are skipped while a check-in runs, so the busy label is not
        // overwritten; the finished check-in re-renders the page, which calls this again.
        if (!live && !manualCheckinInProgress) {
            binding.btnManualCheckin.setEnabled(false);
            binding.btnManualCheckin.setText("需升级门禁");
            binding.btnSupplementaryAttendance.setEnabled(false);
            binding.btnSupplementaryAttendance.setText("补卡需升级门禁");
            binding.btnReviewSupplementaryAttendance.setVisibility(View.GONE);
            binding.btnAttendanceExport.setVisibility(View.GONE);
            binding.textAttendanceExportSync.setVisibility(View.GONE);
            binding.textAttendanceSync.setText(
                    DoorAttendanceCapability.unavailableMessage());
            return;
        }
        if (!manualCheckinInProgress) {
            binding.btnManualCheckin.setEnabled(true);
            binding.btnManualCheckin.setText(R.string.manual_checkin);
        }
        binding.btnSupplementaryAttendance.setEnabled(true);
        binding.btnSupplementaryAttendance.setText(R.string.supplementary_attendance);
        binding.btnAttendanceExport.setVisibility(View.VISIBLE);
        binding.textAttendanceExportSync.setVisibility(View.VISIBLE);
        // The export button is enabled only when no export step is running;
        // restoreAttendanceExportButton re-enables it afterwards.
        if (!attendanceExportInFlight) binding.btnAttendanceExport.setEnabled(true);
        binding.btnAttendanceExport.setText(R.string.attendance_export);
        renderAttendanceExportReportStatus();
    }

    /**
     * A null status is stored as empty, which renderAttendanceExportReportStatus shows as "not
     * checked".
     */
    private void setAttendanceExportReportStatus(@Nullable String status) {
        attendanceExportReportStatus = status != null ? status : LIVE_ROLE_UNKNOWN;
        renderAttendanceExportReportStatus();
    }

    private void renderAttendanceExportReportStatus() {
        if (binding == null) return;
        String status = attendanceExportReportStatus.isEmpty()
                ? getString(R.string.attendance_export_report_not_checked)
                : attendanceExportReportStatus;
        binding.textAttendanceExportSync.setText(status);
    }

    @NonNull
    private DoorAccountRolePresentation.Role preserveConfirmedRoleOnTransientFailure() {
        return confirmedRole;
    }

    /**
     * Only failures that DoorAccountRolePresentation classifies as live session failures drop the
     * role to UNKNOWN. Network and transient failures keep whatever role was shown.
     */
    @NonNull
    private DoorAccountRolePresentation.Role roleAfterLiveRoleRefreshFailure(
            @NonNull String failureCode
    ) {
        return DoorAccountRolePresentation.isLiveRoleSessionFailure(failureCode)
                ? DoorAccountRolePresentation.Role.UNKNOWN
                : preserveConfirmedRoleOnTransientFailure();
    }

    private void reconcileCredentialAfterLiveRoleFailure(
            long generation,
            @NonNull String originalFailure
    ) {
        // The reconciliation scope is captured on the main thread before the worker starts. If
        // capturing it fails, the original failure is handled as an ordinary failed check.
        if (!isCurrentRoleRefresh(generation)) return;
        DoorCredentialReconciliationClient.Scope scope;
        try {
            scope = DoorCredentialReconciliationClient.capture(this);
        } catch (Exception ignored) {
            finishLiveRoleRefresh(generation, roleAfterLiveRoleRefreshFailure(originalFailure));
            return;
        }
        // Any exception while reconciling leads to the ordinary failure result. A status reaches
        // applyLiveCredentialReconciliation only when the call returned.
        new Thread(() -> {
            DoorCredentialReconciliationClient.Status status;
            try {
                status = DoorCredentialReconciliationClient.reconcile(this, scope);
            } catch (Exception ignored) {
                runOnUiThread(() -> finishLiveRoleRefresh(
                        generation, roleAfterLiveRoleRefreshFailure(originalFailure)));
                return;
            }
            runOnUiThread(() -> applyLiveCredentialReconciliation(
                    generation, scope, status, originalFailure));
        }, "live-credential-reconciliation").start();
    }

    private void applyLiveCredentialReconciliation(
            long generation,
            @NonNull DoorCredentialReconciliationClient.Scope scope,
            @NonNull DoorCredentialReconciliationClient.Status status,
            @NonNull String originalFailure
    ) {
        if (!isCurrentRoleRefresh(generation)) return;
        // Only a REVOKED status whose local clearing succeeds unbinds the phone. Any other status,
        // or a clear that returns false, falls back to the ordinary failure handling.
        if (status != DoorCredentialReconciliationClient.Status.REVOKED) {
            finishLiveRoleRefresh(generation, roleAfterLiveRoleRefreshFailure(originalFailure));
            return;
        }
        try {
            if (!DoorCredentialReconciliationClient.clearVerifiedRevocation(this, scope)) {
                finishLiveRoleRefresh(
                        generation, roleAfterLiveRoleRefreshFailure(originalFailure));
                return;
            }
        } catch (Exception clearFailure) {
            // If the revocation was confirmed but local clearing threw, the role is forced to
            // UNKNOWN and the user is told to restart, with the failure code shown.
            finishLiveRoleRefresh(generation, DoorAccountRolePresentation.Role.UNKNOWN);
            Toast.makeText(this,
                    "门禁已撤销本机凭据，但本地安全清理未完成。请重启 App 后重试："
                            + DoorLocalNetworkPolicy.failureCode(clearFailure),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Stops everything that could still use the old credential: periodic role checks,
        // attendance refreshes, a pending check-in, the auto-unlock service and any direct
        // Bluetooth operation.
        roleRefreshInFlight = false;
        // roleRefreshActive stays false until the next onResume, so no periodic role check runs in
        // the meantime.
        roleRefreshActive = false;
        roleRefreshHandler.removeCallbacks(roleRefreshRunnable);
        // Invalidate any pending or running attendance refresh.
        attendanceRefreshGeneration += 1L;
        attendanceRefreshInFlight = false;
        attendanceRefreshQueued = false;
        manualCheckinInProgress = false;
        AutoDoorUnlockService.stop(this);
        doorBleClient.cancel();
        setAutoUnlockSwitch(false);
        // Clearing the role also cancels a supplementary review. The final refresh goes through
        // the credential check in refreshAttendanceRecords with the credential already cleared.
        applyLiveRole(DoorAccountRolePresentation.Role.UNKNOWN);
        renderProfile();
        refreshAttendanceRecords();
        Toast.makeText(this, "此手机凭据已被管理员撤销，现已安全解绑。",
                Toast.LENGTH_LONG).show();
    }

    private boolean isCurrentRoleRefresh(long generation) {
        // A role result is current only while refreshes are active, its generation is the newest,
        // and the activity is still alive.
        return roleRefreshActive && generation == roleRefreshGeneration
                && !isFinishing() && !isDestroyed();
    }

    private void scheduleLiveRoleRefresh() {
        roleRefreshHandler.removeCallbacks(roleRefreshRunnable);
        if (roleRefreshActive) {
            // Spreads checks randomly around 60 seconds: jitter is drawn from -10 000 to 10 000 ms
            // inclusive, giving delays of 50 000 to 70 000 ms. The 1 000 ms floor never applies
            // with the current constants.
            long jitterMillis = ThreadLocalRandom.current()
                    .nextLong(-ROLE_REFRESH_JITTER_MAX_MILLIS,
                            ROLE_REFRESH_JITTER_MAX_MILLIS + 1L);
            roleRefreshHandler.postDelayed(roleRefreshRunnable,
                    Math.max(1_000L, ROLE_REFRESH_INTERVAL_MILLIS + jitterMillis));
        }
    }

    private boolean hasConfirmedAdministratorRole() {
        return roleLiveConfirmed
                && confirmedRole == DoorAccountRolePresentation.Role.ADMINISTRATOR;
    }

    /**
     * Attendance reader controls require both a live confirmation and a role that
     * DoorAccountRolePresentation allows to read team data.
     */
    private boolean hasConfirmedAttendanceReaderRole() {
        return roleLiveConfirmed
                && DoorAccountRolePresentation.showAttendanceReaderControls(confirmedRole);
    }

    private void showTeamAttendanceReport() {
        if (!hasConfirmedAttendanceReaderRole()) {
            return;
        }
        // On the attendance page this refuses to start until the scan pause is ready, and a toast
        // says why.
        if (!requireAttendancePageNetworkReady()) {
            return;
        }
        binding.btnTeamAttendanceReport.setEnabled(false);
        // The button is disabled for the request, and the finally block always posts a re-enable.
        // Results arriving after onStop are dropped by isCurrentActivity.
        long requestGeneration = activityGeneration;
        new Thread(() -> {
            try {
                JSONArray report = DoorAttendanceClient.teamReport(this);
                String message = formatTeamAttendanceReport(report);
                runOnUiThread(() -> {
                    if (!isCurrentActivity(requestGeneration)) {
                        return;
                    }
                    RefuDialogs.showMessage(this, "团队考勤（只读）", message, "关闭", null);
                });
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    if (!isCurrentActivity(requestGeneration)) {
                        return;
                    }
                    Toast.makeText(
                            this,
                            attendanceReadFailureMessage(
                                    "团队考勤",
                                    DoorLocalNetworkPolicy.failureCode(exception)),
                            Toast.LENGTH_SHORT).show();
                });
            } finally {
                runOnUiThread(() -> restoreButton(binding.btnTeamAttendanceReport));
            }
        }, "team-attendance-report").start();
    }

    private String formatTeamAttendanceReport(JSONArray report) {
        // A null or empty report still goes through the formatter, with zero rows and a total of
        // zero.
        if (report == null || report.length() == 0) {
            return DoorAttendanceTextFormatter.formatTeamReport(new ArrayList<>(), 0, 200);
        }
        List<DoorAttendanceTextFormatter.TeamRow> rows = new ArrayList<>();
        for (int index = 0; index < report.length(); index++) {
            // Entries that are not objects are skipped, but the total passed to the formatter is
            // the raw array length. Missing fields get defaults, and the name falls back to the
            // member id and then to a fixed label.
            JSONObject row = report.optJSONObject(index);
            if (row == null) {
                continue;
            }
            rows.add(new DoorAttendanceTextFormatter.TeamRow(
                    row.optInt("localDate", 0),
                    row.optInt("windowId", 0),
                    row.optString("name", row.optString("memberId", "成员")),
                    row.optString("status", "missing"),
                    row.optString("source", "none")));
        }
        return DoorAttendanceTextFormatter.formatTeamReport(rows, report.length(), 200);
    }

    private void showAttendanceExportDialog() {
        if (!DoorLocalCredentials.isConfigured(this)) {
            showLocalCredentialDialog();
            return;
        }
        if (!DoorAttendanceCapability.supportsAttendance(attendanceCapability)) {
            Toast.makeText(this, DoorAttendanceCapability.unavailableMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        // Only one export flow can exist at a time; a prepared file still waiting for its save
        // location also blocks a new one.
        if (attendanceExportInFlight || pendingAttendanceExport != null) {
            return;
        }
        // A live-confirmed attendance reader can choose the team scope directly. Otherwise the
        // encrypted cache is checked first for a team report that can be exported offline.
        if (hasConfirmedAttendanceReaderRole()) {
            showAttendanceExportScopeDialog(true, false);
            return;
        }
        inspectOfflineTeamAttendanceExportAccess();
    }

    private void showAttendanceExportScopeDialog(
            boolean teamAvailable, boolean offlineTeamCache) {
        // When team export is not offered, the scope dialog is skipped and the flow goes straight
        // to a personal range.
        if (!teamAvailable) {
            showAttendanceExportRangeDialog(false);
            return;
        }

        String teamLabel = offlineTeamCache
                ? "团队考勤（已同步报告，可离线导出）" : "团队考勤";
        RefuDialogs.showChoice(
                this,
                "导出考勤范围",
                null,
                new String[]{teamLabel, "我的考勤"},
                0,
                (dialog, selected, checkedItem) -> {
                    dialog.dismiss();
                    // Choice index 0 is the team entry and 1 is the personal entry.
                    showAttendanceExportRangeDialog(selected == 0);
                },
                "继续");
    }

    private void inspectOfflineTeamAttendanceExportAccess() {
        // Marks an export step in flight so that other export entry points return early while the
        // probe runs.
        attendanceExportInFlight = true;
        binding.btnAttendanceExport.setEnabled(false);
        binding.btnAttendanceExport.setText("正在检查已同步报告…");
        long requestGeneration = activityGeneration;
        // The probe asks about the last-90-days preset as a team CSV request. Team export is
        // offered offline only when a cached entry exists for that scope and its team identity
        // fingerprint is still allowed.
        Calendar[] coverage = attendanceExportPresetRange(3);
        DoorAttendanceExport.Request probe = DoorAttendanceExport.Request.team(
                DoorAttendanceExport.Format.CSV,
                DoorAttendanceClient.formatShanghaiDate(coverage[0]),
                DoorAttendanceClient.formatShanghaiDate(coverage[1]));
        new Thread(() -> {
            boolean offlineTeamReportAvailable = false;
            try {
                AttendanceReportCache.Scope scope = AttendanceReportCache.Scope.capture(this, probe);
                AttendanceReportCache.Entry cached = new AttendanceReportCache(this)
                        .lookup(scope, System.currentTimeMillis());
                offlineTeamReportAvailable = cached != null
                        && AttendanceReportCache.Scope.isTeamCacheAllowed(
                        scope.teamIdentityFingerprint());
            } catch (Exception ignored) {
                // Any failure while capturing the scope or looking up the cache simply means no
                // offline team option.
                offlineTeamReportAvailable = false;
            }
            boolean finalOfflineTeamReportAvailable = offlineTeamReportAvailable;
            runOnUiThread(() -> {
                // The in-flight flag is cleared and the button restored on both paths. A probe
                // that went stale after onStop shows no dialog.
                attendanceExportInFlight = false;
                if (!isCurrentActivity(requestGeneration)) {
                    restoreAttendanceExportButton();
                    return;
                }
                restoreAttendanceExportButton();
                showAttendanceExportScopeDialog(
                        finalOfflineTeamReportAvailable,
                        finalOfflineTeamReportAvailable);
            });
        }, "attendance-export-team-cache-check").start();
    }

    private void showAttendanceExportRangeDialog(boolean team) {
        // Index 1, this month, is preselected. Index 4 opens the two date pickers; the others map
        // to attendanceExportPresetRange.
        String[] labels = {"今天", "本月", "上月", "最近 90 天", "自定义日期"};
        RefuDialogs.showChoice(
                this,
                "导出日期范围",
                null,
                labels,
                1,
                (dialog, selected, checkedItem) -> {
                    dialog.dismiss();
                    if (selected == 4) {
                        showAttendanceExportCustomStart(team);
                    } else {
                        Calendar[] range = attendanceExportPresetRange(selected);
                        showAttendanceExportFormatDialog(team, range[0], range[1]);
                    }
                },
                "下一步");
    }

    private Calendar[] attendanceExportPresetRange(int selection) {
        // Every range starts and ends at the start of a day. Index 0 is today only; 1 runs from
        // the 1st of this month to today; 2 is the whole previous month; 3 is today minus 89 days
        // to today, 90 days inclusive.
        Calendar today = shanghaiStartOfDay();
        Calendar from = (Calendar) today.clone();
        Calendar until = (Calendar) today.clone();
        if (selection == 1) {
            from.set(Calendar.DAY_OF_MONTH, 1);
        } else if (selection == 2) {
            // Moving back one month and then setting day 1 avoids any problem with shorter months:
            // from lands on the first of last month whatever today's day is. until copies it and
            // jumps to that month's last day, 28 to 31.
            from.add(Calendar.MONTH, -1);
            from.set(Calendar.DAY_OF_MONTH, 1);
            until = (Calendar) from.clone();
            until.set(Calendar.DAY_OF_MONTH, until.getActualMaximum(Calendar.DAY_OF_MONTH));
        } else if (selection == 3) {
            from.add(Calendar.DAY_OF_YEAR, -89);
        }
        return new Calendar[]{from, until};
    }

    private void showAttendanceExportCustomStart(boolean team) {
        Calendar today = shanghaiStartOfDay();
        // The start date can be chosen from today minus 89 days up to today, so a start at the
        // minimum still allows a 90-day range ending today.
        Calendar minimum = (Calendar) today.clone();
        minimum.add(Calendar.DAY_OF_YEAR, -89);
        DatePickerDialog picker = createRefuDatePicker(
                (view, year, month, dayOfMonth) -> {
                    Calendar from = shanghaiDate(year, month, dayOfMonth);
                    showAttendanceExportCustomEnd(team, from);
                },
                today.get(Calendar.YEAR),
                today.get(Calendar.MONTH),
                today.get(Calendar.DAY_OF_MONTH));
        picker.getDatePicker().setMinDate(minimum.getTimeInMillis());
        picker.getDatePicker().setMaxDate(today.getTimeInMillis());
        picker.show();
    }

    /**
     * The end picker opens on the start date and only allows start through today. The range is
     * still rechecked, with a toast when it is invalid.
     */
    private void showAttendanceExportCustomEnd(boolean team, Calendar from) {
        Calendar today = shanghaiStartOfDay();
        DatePickerDialog picker = createRefuDatePicker(
                (view, year, month, dayOfMonth) -> {
                    Calendar until = shanghaiDate(year, month, dayOfMonth);
                    if (!isValidAttendanceExportRange(from, until)) {
                        Toast.makeText(
                                this,
                                "请选择门禁保留范围内、最多 90 天的日期",
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    showAttendanceExportFormatDialog(team, from, until);
                },
                from.get(Calendar.YEAR),
                from.get(Calendar.MONTH),
                from.get(Calendar.DAY_OF_MONTH));
        picker.getDatePicker().setMinDate(from.getTimeInMillis());
        picker.getDatePicker().setMaxDate(today.getTimeInMillis());
        picker.show();
    }

    private void showAttendanceExportFormatDialog(
            boolean team, Calendar from, Calendar until) {
        RefuDialogs.showChoice(
                this,
                "导出文件格式",
                null,
                new String[]{"CSV（兼容 Excel/WPS）", "Excel 工作簿（XLSX）"},
                0,
                (dialog, selected, checkedItem) -> {
                    dialog.dismiss();
                    // Choice index 1 selects XLSX; anything else exports CSV.
                    startAttendanceExport(new AttendanceExportSelection(
                            team, from, until, selected == 1));
                },
                "开始导出");
    }

    /**
     * Starts from DoorAttendanceClient's calendar and zeroes the time fields, so comparisons and
     * day counts in the export range code work on whole days.
     */
    private Calendar shanghaiStartOfDay() {
        Calendar calendar = DoorAttendanceClient.shanghaiCalendar();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    private Calendar shanghaiDate(int year, int month, int dayOfMonth) {
        Calendar calendar = DoorAttendanceClient.shanghaiCalendar();
        // clear() resets every field first, so nothing from the current time carries over. The
        // month is zero-based, as DatePickerDialog delivers it.
        calendar.clear();
        calendar.set(year, month, dayOfMonth, 0, 0, 0);
        return calendar;
    }

    private boolean isValidAttendanceExportRange(Calendar from, Calendar until) {
        Calendar today = shanghaiStartOfDay();
        // An end before the start, or an end after today, is rejected before any day counting.
        if (from.after(until) || until.after(today)) {
            return false;
        }
        // Counts whole days inclusively. For example from today minus 89 through today gives 89 ×
        // 86 400 000 ms, so 89 + 1 = 90, which passes; one day earlier gives 91 and fails.
        long days = ((until.getTimeInMillis() - from.getTimeInMillis()) / 86_400_000L) + 1L;
        return days >= 1L && days <= ATTENDANCE_EXPORT_MAX_DAYS;
    }

    private void startAttendanceExport(AttendanceExportSelection selection) {
        // The range is rechecked here because a dialog may have been open across midnight or a
        // state change; the single-flight guard also applies.
        if (!isValidAttendanceExportRange(selection.from, selection.until)
                || attendanceExportInFlight || pendingAttendanceExport != null) {
            return;
        }
        DoorAttendanceExport.Format format = selection.xlsx
                ? DoorAttendanceExport.Format.XLSX : DoorAttendanceExport.Format.CSV;
        String from = DoorAttendanceClient.formatShanghaiDate(selection.from);
        String until = DoorAttendanceClient.formatShanghaiDate(selection.until);
        DoorAttendanceExport.Request request = selection.team
                ? DoorAttendanceExport.Request.team(format, from, until)
                : DoorAttendanceExport.Request.personal(format, from, until);
        try {
            // The request is checked again against DoorAttendanceClient's calendar; any exception
            // is reported as an invalid date range.
            request.requireValid(DoorAttendanceClient.shanghaiCalendar());
        } catch (Exception exception) {
            Toast.makeText(this, "日期范围无效，请重新选择", Toast.LENGTH_LONG).show();
            return;
        }
        AttendanceReportCache.Scope cacheScope;
        try {
            // The cache scope is captured from the current credential on the main thread. Later
            // steps compare it with isCurrent to detect a credential change.
            cacheScope = AttendanceReportCache.Scope.capture(this, request);
        } catch (Exception exception) {
            Toast.makeText(
                    this,
                    attendanceExportFailureMessage(DoorLocalNetworkPolicy.failureCode(exception)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        inspectAttendanceExportCache(request, cacheScope);
    }

    private void inspectAttendanceExportCache(
            DoorAttendanceExport.Request request, AttendanceReportCache.Scope cacheScope) {
        if (attendanceExportInFlight || pendingAttendanceExport != null) {
            return;
        }
        // The lookup runs off the main thread. Any exception is treated as an "invalid" cache
        // outcome, which the not-synced dialog explains to the user.
        attendanceExportInFlight = true;
        binding.btnAttendanceExport.setEnabled(false);
        binding.btnAttendanceExport.setText("正在检查已同步报告…");
        long requestGeneration = activityGeneration;
        new Thread(() -> {
            AttendanceReportCache cache = new AttendanceReportCache(this);
            AttendanceReportCache.Entry cached = null;
            String cacheOutcome;
            try {
                cached = cache.lookup(cacheScope, System.currentTimeMillis());
                cacheOutcome = cache.lastLookupOutcome();
                cache.cleanup(System.currentTimeMillis());
            } catch (Exception exception) {
                cached = null;
                cacheOutcome = "invalid";
            }
            AttendanceReportCache.Entry finalCached = cached;
            String finalCacheOutcome = cacheOutcome;
            runOnUiThread(() -> {
                attendanceExportInFlight = false;
                // Results are dropped if the activity stopped or the credential changed during the
                // lookup, because the cache entry belongs to the captured scope.
                if (!isCurrentActivity(requestGeneration) || !cacheScope.isCurrent(this)) {
                    restoreAttendanceExportButton();
                    return;
                }
                // A cache hit offers offline export even for team scope. A miss for team scope
                // needs a live reader confirmation in this app session before a sync is offered.
                if (finalCached != null) {
                    restoreAttendanceExportButton();
                    showCachedAttendanceExportDialog(request, cache, cacheScope, finalCached);
                } else if (request.scope == DoorAttendanceExport.Scope.TEAM
                        && !hasConfirmedAttendanceReaderRole()) {
                    restoreAttendanceExportButton();
                    Toast.makeText(
                            this,
                            "请先在本次打开 App 时确认团队考勤读取权限",
                            Toast.LENGTH_LONG).show();
                } else {
                    restoreAttendanceExportButton();
                    showAttendanceReportNotSyncedDialog(request, cache, cacheScope, finalCacheOutcome);
                }
            });
        }, "attendance-export-cache-check").start();
    }

    private void showAttendanceReportNotSyncedDialog(
            DoorAttendanceExport.Request request, AttendanceReportCache cache,
            AttendanceReportCache.Scope cacheScope, String cacheOutcome) {
        String scope = request.scope == DoorAttendanceExport.Scope.TEAM ? "团队考勤" : "我的考勤";
        // Explains why an earlier report cannot be used. Outcomes other than the three listed add
        // no extra line.
        String notice = "expired".equals(cacheOutcome) ? "\n此前同步的报告已过期。" :
                "invalid".equals(cacheOutcome) ? "\n此前同步的报告不可用。" :
                        "evicted".equals(cacheOutcome) ? "\n此前同步的报告已被本地缓存回收。" :
                                "";
        setAttendanceExportReportStatus(scope + "导出报告：尚未同步");
        RefuDialogs.showMessage(
                this,
                "报告尚未同步到手机",
                scope + "（" + request.from + " 至 " + request.until + "）尚未同步。\n"
                        + "同步将连接门禁下载最近 90 天的权威考勤数据；完成后可离线导出。"
                        + notice,
                "连接门禁并同步报告",
                () -> explicitlySyncAttendanceReport(request, cache, cacheScope, cacheOutcome),
                "取消",
                null);
    }

    private void showCachedAttendanceExportDialog(
            DoorAttendanceExport.Request request, AttendanceReportCache cache,
            AttendanceReportCache.Scope cacheScope, AttendanceReportCache.Entry cached) {
        String scope = request.scope == DoorAttendanceExport.Scope.TEAM ? "团队考勤" : "我的考勤";
        String syncedAt = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(
                new Date(cached.syncedAtMillis()));
        // Also updates the status line under the export button, so the sync time stays visible
        // after the dialog closes.
        setAttendanceExportReportStatus(scope + "导出报告：已同步 " + syncedAt + "，可离线导出最近 90 天");
        RefuDialogs.showChoice(
                this,
                "已同步考勤报告",
                scope + "（" + request.from + " 至 " + request.until + "）\n"
                        + "最近同步：" + syncedAt + "\n"
                        + "可直接使用已同步报告保存，无需连接门禁。",
                new String[]{"使用已同步报告", "重新同步后导出"},
                0,
                (dialog, selected, checkedItem) -> {
                    dialog.dismiss();
                    // A re-sync needs a live team reader role for team scope, even though the
                    // offline path did not.
                    if (selected == 1) {
                        if (request.scope == DoorAttendanceExport.Scope.TEAM
                                && !hasConfirmedAttendanceReaderRole()) {
                            Toast.makeText(
                                    this,
                                    "请先在本次打开 App 时确认团队考勤读取权限",
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        explicitlySyncAttendanceReport(request, cache, cacheScope,
                                "hit");
                    } else {
                        prepareAttendanceExport(request, cache, cacheScope, cached, "hit");
                    }
                },
                "继续");
    }

    private void explicitlySyncAttendanceReport(
            DoorAttendanceExport.Request request, AttendanceReportCache cache,
            AttendanceReportCache.Scope cacheScope, String cacheOutcome) {
        // Checks the single-flight guard, team permission and the attendance page's scan pause
        // before any connection is made.
        if (attendanceExportInFlight || pendingAttendanceExport != null) {
            return;
        }
        if (request.scope == DoorAttendanceExport.Scope.TEAM && !hasConfirmedAttendanceReaderRole()) {
            Toast.makeText(
                    this,
                    "请先在本次打开 App 时确认团队考勤读取权限",
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (!requireAttendancePageNetworkReady()) {
            return;
        }
        attendanceExportInFlight = true;
        binding.btnAttendanceExport.setEnabled(false);
        binding.btnAttendanceExport.setText("正在同步权威考勤数据…");
        long requestGeneration = activityGeneration;
        // Each export step takes a new operation number. A result whose number is no longer the
        // counter's value is treated as stale.
        long operation = ++attendanceExportOperation;
        DoorAttendanceExportDiagnosticLog.Operation exportDiagnostic =
                DoorAttendanceExportDiagnosticLog.begin(operation, request);
        new Thread(() -> {
            AttendanceReportCache.Entry source = null;
            Exception failure = null;
            try {
                // Diagnostics are attached to this worker thread for the duration of the sync and
                // detached in finally, including on failure.
                DoorAttendanceExportDiagnosticLog.attach(exportDiagnostic);
                DoorAttendanceExportDiagnosticLog.source("door_sync");
                DoorAttendanceExportDiagnosticLog.cacheOutcome(cacheOutcome);
                if (!cacheScope.isCurrent(this)) {
                    throw new IllegalStateException("CREDENTIAL_CHANGED");
                }
                // 只有确保 cacheScope 仍是当前凭据/身份后，才发起门禁连接并更新同一缓存键。
                source = DoorAttendanceClient.syncRollingAttendanceCsvToCache(
                        this, cache, cacheScope);
                // A null cache entry after a sync is turned into an error code that
                // attendanceExportFailureMessage recognizes.
                if (source == null) {
                    throw new IllegalStateException("ATTENDANCE_EXPORT_CACHE_UNAVAILABLE");
                }
            } catch (Exception exception) {
                failure = exception;
                DoorAttendanceExportDiagnosticLog.failure(exportDiagnostic, exception);
            } finally {
                DoorAttendanceExportDiagnosticLog.detach(exportDiagnostic);
            }
            AttendanceReportCache.Entry finalSource = source;
            Exception finalFailure = failure;
            runOnUiThread(() -> {
                // Drops the result if the activity stopped, a newer export step started, or the
                // credential changed while syncing.
                if (!isCurrentActivity(requestGeneration) || operation != attendanceExportOperation
                        || !cacheScope.isCurrent(this)) {
                    attendanceExportInFlight = false;
                    restoreAttendanceExportButton();
                    return;
                }
                // Must be cleared before prepareAttendanceExport, which refuses to run while an
                // export step is in flight.
                attendanceExportInFlight = false;
                if (finalFailure != null) {
                    restoreAttendanceExportButton();
                    Toast.makeText(
                            this,
                            attendanceExportFailureMessage(
                                    DoorLocalNetworkPolicy.failureCode(finalFailure)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                setAttendanceExportReportStatus(
                        (request.scope == DoorAttendanceExport.Scope.TEAM ? "团队" : "个人")
                                + "导出报告：已同步，正在准备文件…");
                // Passes "miss" because this entry came from a fresh sync rather than an earlier
                // cache hit.
                prepareAttendanceExport(request, cache, cacheScope, finalSource, "miss");
            });
        }, "attendance-export-explicit-sync").start();
    }

    private void prepareAttendanceExport(
            DoorAttendanceExport.Request request,
            AttendanceReportCache cache,
            AttendanceReportCache.Scope cacheScope,
            AttendanceReportCache.Entry cached,
            String cacheOutcome) {
        // Runs off the main thread. It decrypts the cached report into a temporary CSV and, for
        // XLSX, converts that file. The result becomes a PendingAttendanceExport that owns the
        // temporary file until it is saved or discarded.
        if (cached == null || attendanceExportInFlight
                || pendingAttendanceExport != null) {
            return;
        }
        attendanceExportInFlight = true;
        binding.btnAttendanceExport.setEnabled(false);
        binding.btnAttendanceExport.setText("正在准备已同步报告…");
        long requestGeneration = activityGeneration;
        long operation = ++attendanceExportOperation;
        DoorAttendanceExportDiagnosticLog.Operation exportDiagnostic =
                DoorAttendanceExportDiagnosticLog.begin(operation, request);
        new Thread(() -> {
            try {
                DoorAttendanceExport.CsvArtifact artifact = null;
                PendingAttendanceExport prepared = null;
                try {
                    DoorAttendanceExportDiagnosticLog.attach(exportDiagnostic);
                    DoorAttendanceExportDiagnosticLog.source("encrypted_cache");
                    DoorAttendanceExportDiagnosticLog.cacheOutcome(cacheOutcome);
                    // Records in the diagnostics that the network is no longer held while the
                    // local file is prepared.
                    DoorAttendanceExportDiagnosticLog.networkReleasedBeforeLocalPrepare();
                    if (!cacheScope.isCurrent(this)) {
                        throw new IllegalStateException("CREDENTIAL_CHANGED");
                    }
                    // A team report is only prepared while its team identity fingerprint is still
                    // allowed by AttendanceReportCache.
                    if (request.scope == DoorAttendanceExport.Scope.TEAM
                            && !AttendanceReportCache.Scope.isTeamCacheAllowed(
                                    cacheScope.teamIdentityFingerprint())) {
                        throw new IllegalStateException("ATTENDANCE_READER_REQUIRED");
                    }
                    if (!cacheScope.isCurrent(this)) {
                        throw new IllegalStateException("CREDENTIAL_CHANGED");
                    }
                    DoorAttendanceExportDiagnosticLog.beginCurrentPhase("decrypt");
                    // From here until ownership passes to prepared, the artifact is held by this
                    // variable, and the catch block closes whichever of the two owns the file.
                    artifact = cache.materialize(cached, request, attendanceExportCacheDirectory());
                    if (request.format == DoorAttendanceExport.Format.XLSX) {
                        DoorAttendanceExportDiagnosticLog.beginCurrentPhase("convert");
                        // The prefix matches the one isPrivateExportCacheFile requires, so an XLSX
                        // path saved in instance state can be restored.
                        File xlsx = File.createTempFile(
                                "refu-attendance-export-", ".xlsx", attendanceExportCacheDirectory());
                        boolean completedWrite = false;
                        try {
                            DoorAttendanceExport.writeXlsx(artifact, xlsx);
                            completedWrite = true;
                        } finally {
                            artifact.close();
                            if (!completedWrite) {
                                deletePrivateExport(xlsx);
                            }
                        }
                        // Set to null so the catch block does not close the artifact again after
                        // it was closed in the finally above.
                        artifact = null;
                        prepared = new PendingAttendanceExport(
                                xlsx,
                                request.fileName(),
                                request.format.mimeType,
                                operation,
                                exportDiagnostic,
                                cacheScope,
                                () -> deletePrivateExport(xlsx));
                    } else {
                        // For CSV the decrypted artifact itself becomes the export file, and
                        // closing the pending export closes the artifact.
                        DoorAttendanceExport.CsvArtifact csv = artifact;
                        artifact = null;
                        prepared = new PendingAttendanceExport(
                                csv.file,
                                request.fileName(),
                                request.format.mimeType,
                                operation,
                                exportDiagnostic,
                                cacheScope,
                                csv::close);
                    }
                    PendingAttendanceExport completed = prepared;
                    runOnUiThread(() -> {
                        attendanceExportInFlight = false;
                        // If another step superseded this one or the activity stopped, the
                        // prepared file is closed at once instead of being stored.
                        if (isCurrentActivity(requestGeneration)
                                && completed.operation == attendanceExportOperation) {
                            String reportName = request.scope == DoorAttendanceExport.Scope.TEAM
                                    ? "团队" : "个人";
                            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
                                    .format(new Date(cached.syncedAtMillis()));
                            setAttendanceExportReportStatus(
                                    reportName + "导出报告：已同步 " + time + "，可离线导出最近 90 天");
                            // Stored before the picker launches, so saveAttendanceExportTo and
                            // onSaveInstanceState can find it while the picker is open.
                            pendingAttendanceExport = completed;
                            launchAttendanceExportSave(completed);
                        } else {
                            completed.close();
                        }
                    });
                } catch (Exception error) {
                    // At most one of prepared and artifact owns the file at this point, so exactly
                    // one cleanup runs.
                    if (prepared != null) {
                        prepared.close();
                    } else if (artifact != null) {
                        artifact.close();
                    }
                    DoorAttendanceExportDiagnosticLog.failure(exportDiagnostic, error);
                    String message = DoorLocalNetworkPolicy.failureCode(error);
                    runOnUiThread(() -> {
                        attendanceExportInFlight = false;
                        if (isCurrentActivity(requestGeneration)
                                && operation == attendanceExportOperation) {
                            restoreAttendanceExportButton();
                            Toast.makeText(this, attendanceExportFailureMessage(message),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                } finally {
                    DoorAttendanceExportDiagnosticLog.detach(exportDiagnostic);
                }
            } catch (Throwable undeclared) {
                throw undeclared;
            }
        }, "attendance-export").start();
    }

    private void updateAttendanceExportPhase(
            long requestGeneration,
            long operation,
            String phase) {
        if (isCurrentActivity(requestGeneration)
                && operation == attendanceExportOperation
                && attendanceExportInFlight
                && binding != null) {
            binding.btnAttendanceExport.setText(phase);
        }
    }

    private void launchAttendanceExportSave(PendingAttendanceExport prepared) {
        // A missing temporary file clears the pending export so the user can start again.
        if (prepared == null || prepared.file == null || !prepared.file.isFile()) {
            clearPendingAttendanceExport();
            restoreAttendanceExportButton();
            Toast.makeText(
                    this,
                    "考勤报告临时文件不可用，请重新导出",
                    Toast.LENGTH_LONG).show();
            return;
        }
        // If the credential or team permission changed after preparation, the file is discarded
        // rather than offered for saving.
        if (!isPendingAttendanceExportCurrent(prepared)) {
            prepared.close();
            if (pendingAttendanceExport == prepared) {
                pendingAttendanceExport = null;
            }
            restoreAttendanceExportButton();
            Toast.makeText(
                    this,
                    "门禁凭据已变化，请重新同步考勤报告",
                    Toast.LENGTH_LONG).show();
            return;
        }
        binding.btnAttendanceExport.setText("请选择保存位置");
        // The MIME type chooses which create-document launcher, and so which file type, the picker
        // offers.
        if ("text/csv".equals(prepared.mimeType)) {
            attendanceCsvSaveLauncher.launch(prepared.displayName);
        } else {
            attendanceXlsxSaveLauncher.launch(prepared.displayName);
        }
    }

    private boolean isPendingAttendanceExportCurrent(
            PendingAttendanceExport prepared) {
        if (prepared == null) {
            return false;
        }
        // A live cache scope is checked directly. An export restored from instance state has no
        // scope and is checked by its saved binding fingerprint. Team exports also need their team
        // identity to still be allowed.
        boolean bindingCurrent = prepared.cacheScope != null
                ? prepared.cacheScope.isCurrent(this)
                : AttendanceReportCache.Scope.isCurrentBinding(
                        this, prepared.scopeFingerprint);
        return bindingCurrent && (!prepared.teamReport
                || AttendanceReportCache.Scope.isTeamCacheAllowed(
                        prepared.teamIdentityFingerprint));
    }

    private void saveAttendanceExportTo(Uri uri) {
        PendingAttendanceExport prepared = pendingAttendanceExport;
        if (prepared == null) {
            return;
        }
        // The pending export is taken here, so a second callback finds null and returns. From now
        // on this method owns the file and closes it on every path.
        pendingAttendanceExport = null;
        if (uri == null) {
            prepared.close();
            // Cancelling the picker is recorded as a successful diagnostic outcome, after the
            // temporary file is deleted.
            DoorAttendanceExportDiagnosticLog.success(prepared.diagnostic);
            restoreAttendanceExportButton();
            Toast.makeText(this, "已取消保存考勤报告", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!isPendingAttendanceExportCurrent(prepared)) {
            prepared.close();
            restoreAttendanceExportButton();
            Toast.makeText(
                    this,
                    "门禁凭据已变化，请重新同步考勤报告",
                    Toast.LENGTH_LONG).show();
            return;
        }
        attendanceExportInFlight = true;
        binding.btnAttendanceExport.setEnabled(false);
        binding.btnAttendanceExport.setText("正在保存考勤报告…");
        long operation = prepared.operation;
        long saveGeneration = activityGeneration;
        new Thread(() -> {
            Exception failure = null;
            try {
                DoorAttendanceExportDiagnosticLog.attach(prepared.diagnostic);
                DoorAttendanceExportDiagnosticLog.beginCurrentPhase("save");
                copyAttendanceExportTo(
                        uri, prepared, saveGeneration, operation);
            } catch (Exception error) {
                failure = error;
            } finally {
                // The temporary file is released after copying whether or not the copy succeeded.
                prepared.close();
            }
            Exception completedFailure = failure;
            runOnUiThread(() -> {
                attendanceExportInFlight = false;
                // Stale results after onStop or a newer export leave the UI alone; onResume and
                // the next export re-render the button.
                if (!isCurrentActivity(saveGeneration)
                        || operation != attendanceExportOperation) {
                    return;
                }
                restoreAttendanceExportButton();
                if (completedFailure != null) {
                    DoorAttendanceExportDiagnosticLog.failure(
                            prepared.diagnostic, completedFailure);
                    Toast.makeText(
                            this,
                            "保存考勤报告失败，目标文件可能未完整写入，请重新导出",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                DoorAttendanceExportDiagnosticLog.success(prepared.diagnostic);
                showAttendanceExportSaved(
                        uri, prepared.displayName, prepared.mimeType);
            });
            // Detaches the diagnostics from the worker thread after the result has been posted to
            // the main thread.
            DoorAttendanceExportDiagnosticLog.detach(prepared.diagnostic);
        }, "attendance-export-save").start();
    }

    private void copyAttendanceExportTo(
            Uri uri, PendingAttendanceExport prepared,
            long activityScope, long operation) throws IOException {
        // The currency check runs before opening, after every 8192-byte chunk, and after the final
        // flush. A credential change or onStop mid-copy then stops the copy with an IOException
        // instead of finishing it.
        requirePendingAttendanceExportCurrent(prepared, activityScope, operation);
        try (InputStream input = new FileInputStream(prepared.file);
             OutputStream output = getContentResolver().openOutputStream(uri, "w")) {
            if (output == null) {
                throw new IOException("ATTENDANCE_EXPORT_SAVE_UNAVAILABLE");
            }
            // CSV output starts with the UTF-8 byte order mark (EF BB BF), which spreadsheet apps
            // use to detect UTF-8; XLSX is copied unchanged.
            if ("text/csv".equals(prepared.mimeType)) {
                output.write(0xEF);
                output.write(0xBB);
                output.write(0xBF);
            }
            byte[] buffer = new byte[8192];
            int length;
            while ((length = input.read(buffer)) != -1) {
                requirePendingAttendanceExportCurrent(
                        prepared, activityScope, operation);
                output.write(buffer, 0, length);
            }
            output.flush();
            requirePendingAttendanceExportCurrent(
                    prepared, activityScope, operation);
        }
    }

    private void requirePendingAttendanceExportCurrent(
            PendingAttendanceExport prepared,
            long activityScope,
            long operation) throws IOException {
        // This check is evaluated on the worker thread and reads main-thread fields, which is how
        // onStop or a new export stops a running copy.
        if (!isCurrentActivity(activityScope)
                || operation != attendanceExportOperation
                || !isPendingAttendanceExportCurrent(prepared)) {
            throw new IOException("ATTENDANCE_EXPORT_OPERATION_STALE");
        }
    }

    private void showAttendanceExportSaved(
            Uri uri, String name, String mimeType) {
        RefuDialogs.showChoice(
                this,
                "考勤报告已保存",
                name,
                new String[]{"打开", "分享"},
                0,
                (dialog, which, selected) -> {
                    dialog.dismiss();
                    if (which == 0) {
                        openAttendanceExport(uri, mimeType);
                    } else {
                        shareAttendanceExport(uri, mimeType);
                    }
                },
                "继续");
    }

    private void openAttendanceExport(Uri uri, String mimeType) {
        // The read grant lets the viewer open the content Uri returned by the document picker.
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, mimeType)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (Exception ignored) {
            Toast.makeText(this, "未找到可打开该考勤报告的应用", Toast.LENGTH_LONG).show();
        }
    }

    private void shareAttendanceExport(Uri uri, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType(mimeType)
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Setting ClipData as well as EXTRA_STREAM lets the read grant reach the app picked in the
        // chooser.
        intent.setClipData(ClipData.newRawUri("考勤报告", uri));
        try {
            startActivity(Intent.createChooser(intent, "分享考勤报告"));
        } catch (Exception ignored) {
            Toast.makeText(this, "暂时无法分享该考勤报告", Toast.LENGTH_LONG).show();
        }
    }

    private void restoreAttendanceExportButton() {
        // Recomputes the export button from scratch: visible only with attendance support and
        // credentials, and enabled only when no export step runs and no prepared file is waiting
        // to be saved.
        if (binding == null || isFinishing() || isDestroyed()) {
            return;
        }
        binding.btnAttendanceExport.setText(R.string.attendance_export);
        boolean supported =
                DoorAttendanceCapability.supportsAttendance(attendanceCapability)
                        && DoorLocalCredentials.isConfigured(this);
        binding.btnAttendanceExport.setVisibility(supported ? View.VISIBLE : View.GONE);
        binding.btnAttendanceExport.setEnabled(
                supported && !attendanceExportInFlight
                        && pendingAttendanceExport == null);
    }

    private void clearPendingAttendanceExport() {
        // The field is cleared before closing, so nothing can reach a file after it has been
        // deleted.
        PendingAttendanceExport prepared = pendingAttendanceExport;
        pendingAttendanceExport = null;
        if (prepared != null) {
            prepared.close();
        }
    }

    private void restorePendingAttendanceExport(Bundle state) {
        if (state == null) {
            return;
        }
        String path = state.getString("attendance_export_file", "");
        String displayName = state.getString("attendance_export_name", "");
        String mimeType = state.getString("attendance_export_mime", "");
        long operation = state.getLong("attendance_export_operation", 0L);
        // Every restored field is validated. An empty path or name, an operation number of zero or
        // less, or a MIME type other than the two export types is ignored.
        if (path.isEmpty() || displayName.isEmpty() || operation <= 0L
                || (!"text/csv".equals(mimeType)
                && !"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".equals(mimeType))) {
            return;
        }
        File file = new File(path);
        // Only a file that still exists, directly inside the private export directory and with the
        // export prefix, is accepted back from saved state.
        if (!file.isFile() || !isPrivateExportCacheFile(file)) {
            return;
        }
        // Raises the counter to at least the restored number, so the restored export counts as
        // current and later steps receive larger numbers.
        attendanceExportOperation = Math.max(attendanceExportOperation, operation);
        String scopeFingerprint =
                state.getString("attendance_export_scope_fingerprint", "");
        String teamFingerprint =
                state.getString("attendance_export_team_identity_fingerprint", "");
        boolean teamReport = state.getBoolean("attendance_export_team", false);
        // A file prepared under another credential binding is deleted instead of being restored.
        if (!AttendanceReportCache.Scope.isCurrentBinding(
                this, scopeFingerprint)) {
            deletePrivateExport(file);
            return;
        }
        pendingAttendanceExport = new PendingAttendanceExport(
                file, displayName, mimeType, operation,
                scopeFingerprint, teamFingerprint, teamReport,
                () -> deletePrivateExport(file));
    }

    private boolean isPrivateExportCacheFile(File file) {
        try {
            // Canonical paths resolve symbolic links and ".." segments, so the check compares the
            // file's real parent directory with the real export directory.
            File parent = file.getCanonicalFile().getParentFile();
            File expected = new File(
                    getCacheDir(), "attendance-export").getCanonicalFile();
            return parent != null
                    && parent.equals(expected)
                    && file.getName().startsWith("refu-attendance-export-");
        } catch (IOException error) {
            return false;
        }
    }

    private File attendanceExportCacheDirectory() {
        File directory = new File(getCacheDir(), "attendance-export");
        // Creates the directory on demand. If it neither exists nor can be created, the export
        // fails with a code that maps to a cache-unavailable message.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IllegalStateException("ATTENDANCE_EXPORT_CACHE_UNAVAILABLE");
        }
        return directory;
    }

    private static void deletePrivateExport(File file) {
        // The result of delete is ignored, so a failed deletion is never reported.
        if (file != null && file.isFile()) {
            // noinspection ResultOfMethodCallIgnored
            file.delete();
        }
    }

    private String attendanceExportFailureMessage(String code) {
        // Maps export-specific codes to user text; any code not listed falls through to the
        // general read-failure messages with an "export report" action label.
        if ("LOCAL_WIFI_REQUIRED".equals(code)) {
            return "手机当前未连接门禁所在 Wi-Fi，无法同步考勤报告";
        }
        if ("DOOR_LAN_UNREACHABLE".equals(code)) {
            return "当前 Wi-Fi 无法访问门禁，未使用或修改本地报告缓存";
        }
        if ("LOCAL_HTTPS_FAILED".equals(code)) {
            return "门禁 HTTPS 连接失败，未使用或修改本地报告缓存";
        }
        if ("ATTENDANCE_CACHE_EXPIRED".equals(code)) {
            return "已同步考勤报告已过期，请连接门禁后重新同步";
        }
        if ("ATTENDANCE_CACHE_KEY_UNAVAILABLE".equals(code)) {
            return "手机安全存储暂时无法保存考勤报告，请稍后重试";
        }
        if ("ATTENDANCE_CACHE_INVALID".equals(code)
                || "ATTENDANCE_CACHE_MATERIALIZE_FAILED".equals(code)) {
            return "本地加密考勤报告不可用，未导出任何数据，请重新同步";
        }
        if ("ATTENDANCE_CACHE_IV_UNAVAILABLE".equals(code)
                || "ATTENDANCE_CACHE_ENCRYPT_FAILED".equals(code)) {
            return "门禁考勤报告已完整下载，但手机无法加密保存报告缓存；未保存不完整数据";
        }
        if ("ATTENDANCE_CACHE_WRITE_FAILED".equals(code)
                || "ATTENDANCE_CACHE_COMMIT_FAILED".equals(code)) {
            return "门禁考勤报告已完整下载，但手机本地缓存写入失败，请检查可用存储空间";
        }
        if ("ATTENDANCE_EXPORT_CACHE_UNAVAILABLE".equals(code)
                || "ATTENDANCE_CACHE_UNAVAILABLE".equals(code)) {
            return "手机本地考勤报告缓存不可用，请清理存储空间后重新同步";
        }
        if ("CREDENTIAL_CHANGED".equals(code)) {
            return "门禁凭据已变化，请重新同步考勤报告";
        }
        if ("ATTENDANCE_MOBILE_EXPORT_UNSUPPORTED".equals(code)) {
            return "当前门禁固件不支持手机直接导出，请升级门禁后重试";
        }
        if ("ATTENDANCE_READER_REQUIRED".equals(code)) {
            return "当前身份没有读取团队考勤的权限";
        }
        if ("ATTENDANCE_EXPORT_DATE_INVALID".equals(code)
                || "ATTENDANCE_EXPORT_DATE_RANGE_TOO_LARGE".equals(code)) {
            return "日期范围无效，请选择最多 90 天且不晚于今天的范围";
        }
        if ("ATTENDANCE_EXPORT_UNAVAILABLE".equals(code)
                || "STORE_UNAVAILABLE".equals(code)) {
            return "门禁暂时无法生成考勤报告，请稍后重试";
        }
        if ("ATTENDANCE_EXPORT_TOO_LARGE".equals(code)
                || "ATTENDANCE_EXPORT_BODY_TOO_LARGE".equals(code)) {
            return "考勤报告超过手机安全导出上限，请缩短日期范围后重试";
        }
        if ("ATTENDANCE_EXPORT_HTTP_ERROR".equals(code)) {
            return "门禁拒绝了本次考勤同步，请稍后重新同步";
        }
        if ("ATTENDANCE_EXPORT_CONTENT_TYPE_INVALID".equals(code)) {
            return "门禁返回的考勤报告类型不正确，未保存任何数据";
        }
        if ("ATTENDANCE_EXPORT_DECLARED_LENGTH_INVALID".equals(code)
                || "ATTENDANCE_EXPORT_BODY_TRUNCATED".equals(code)
                || "LOCAL_HTTPS_RESPONSE_INTERRUPTED".equals(code)) {
            return "门禁考勤报告正文传输中断，未保存任何数据，可稍后重新同步";
        }
        if ("ATTENDANCE_EXPORT_IDLE_TIMEOUT".equals(code)) {
            return "门禁考勤报告长时间没有传输进度，可稍后重新同步";
        }
        if ("ATTENDANCE_EXPORT_TOTAL_TIMEOUT".equals(code)) {
            return "门禁考勤报告同步超过安全时限，未保存任何数据";
        }
        if ("ATTENDANCE_EXPORT_NETWORK_LOST".equals(code)) {
            return "同步期间 Wi-Fi 已断开或切换，未保存任何数据";
        }
        if ("ATTENDANCE_EXPORT_WIFI_NOT_AVAILABLE_AFTER_SCAN_PAUSE".equals(code)) {
            return "后台蓝牙扫描已暂停，但系统仍未恢复 Wi-Fi；未开始门禁同步";
        }
        if ("ATTENDANCE_EXPORT_BLE_SCAN_PAUSE_TIMEOUT".equals(code)) {
            return "后台蓝牙扫描未能及时暂停，未开始门禁同步；请稍后重试";
        }
        if ("ATTENDANCE_EXPORT_CANCELLED".equals(code)
                || "ATTENDANCE_EXPORT_SYNC_CANCELLED".equals(code)) {
            return "考勤报告同步已取消，请重新导出";
        }
        if ("ATTENDANCE_EXPORT_CSV_UTF8_INVALID".equals(code)
                || "ATTENDANCE_EXPORT_CSV_HEADER_INVALID".equals(code)
                || "ATTENDANCE_EXPORT_CSV_ROW_INVALID".equals(code)
                || "ATTENDANCE_EXPORT_CSV_UNTERMINATED_QUOTE".equals(code)
                || "ATTENDANCE_EXPORT_CSV_INVALID".equals(code)
                || "LOCAL_HTTPS_RESPONSE_INVALID".equals(code)) {
            return "门禁返回的考勤报告格式无效，未保存任何数据";
        }
        if ("ATTENDANCE_EXPORT_XLSX_INVALID".equals(code)
                || "ATTENDANCE_EXPORT_XLSX_WRITE_FAILED".equals(code)) {
            return "Excel 考勤报告转换失败，未保存任何数据";
        }
        if ("ATTENDANCE_EXPORT_SYNC_TIMEOUT".equals(code)) {
            return "考勤报告同步超时，请稍后重新导出";
        }
        return attendanceReadFailureMessage("导出考勤报告", code);
    }

    private void showSupplementaryAttendanceDialog() {
        // Checks capability before credentials, so a door without attendance support shows the
        // upgrade message even before pairing.
        if (!DoorAttendanceCapability.supportsAttendance(attendanceCapability)) {
            Toast.makeText(this, DoorAttendanceCapability.unavailableMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        if (!DoorLocalCredentials.isConfigured(this)) {
            showLocalCredentialDialog();
            return;
        }
        Calendar selectedDate = DoorAttendanceClient.shanghaiCalendar();
        createRefuDatePicker((view, year, monthOfYear, dayOfMonth) -> {
            // The picker's month is zero-based, as Calendar expects; the calendar keeps the
            // current time of day and only its date changes.
            selectedDate.set(year, monthOfYear, dayOfMonth);
            showSupplementaryAttendanceWindow(selectedDate);
        }, selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH),
                selectedDate.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Creates a date picker that uses the Refu date picker theme.
     */
    private DatePickerDialog createRefuDatePicker(
            DatePickerDialog.OnDateSetListener listener,
            int year,
            int monthOfYear,
            int dayOfMonth) {
        return new DatePickerDialog(this,
                R.style.ThemeOverlay_MyApplication_RefuDatePicker,
                listener,
                year,
                monthOfYear,
                dayOfMonth);
    }

    private void showSupplementaryAttendanceWindow(Calendar selectedDate) {
        RefuDialogs.showChoice(this, "申请补卡",
                "日期：" + formatSupplementaryDate(selectedDate) + "\n选择考勤时段后填写原因，管理员审批后生效。",
                new String[] {"时段 1", "时段 2", "时段 3"}, 0,
                (dialog, selectedWindow, ignoredText) -> {
                    dialog.dismiss();
                    // The window id sent to the door is the list index plus one, so the three
                    // choices map to windows 1 to 3.
                    showSupplementaryAttendanceReason(selectedDate, selectedWindow + 1);
                }, "下一步");
    }

    private void showSupplementaryAttendanceReason(Calendar selectedDate, int windowId) {
        RefuDialogs.showTextInput(this, "申请补卡",
                "日期：" + formatSupplementaryDate(selectedDate) + " · 时段 " + windowId,
                "请说明补卡原因", "", "提交",
                text -> text.trim().isEmpty() ? "请填写补卡原因。" : null,
                (dialog, reason) -> {
                    dialog.dismiss();
                    submitSupplementaryAttendance(selectedDate, windowId, reason.trim());
                });
    }

    private void showAdministratorManagement() {
        if (!hasConfirmedAdministratorRole()) return;
        // Only one management sheet is shown at a time. The dismiss listener clears the field so
        // the next tap builds a fresh sheet.
        if (administratorManagementSheet != null && administratorManagementSheet.isShowing()) return;
        administratorManagementSheet = new BottomSheetDialog(this);
        View sheet = getLayoutInflater().inflate(R.layout.sheet_administrator_management, null, false);
        sheet.findViewById(R.id.btnManagementMembers).setOnClickListener(view -> {
            administratorManagementSheet.dismiss();
            openUserPage();
        });
        sheet.findViewById(R.id.btnManagementApproachRoutes).setOnClickListener(view -> {
            administratorManagementSheet.dismiss();
            startActivity(new Intent(this, DoorApproachRoutesActivity.class));
        });
        sheet.findViewById(R.id.btnManagementInsideExit).setOnClickListener(view -> {
            administratorManagementSheet.dismiss();
            startActivity(new Intent(this, DoorInsideExitActivity.class));
        });
        sheet.findViewById(R.id.btnManagementClose).setOnClickListener(view ->
                administratorManagementSheet.dismiss());
        administratorManagementSheet.setContentView(sheet);
        administratorManagementSheet.setOnDismissListener(dialog ->
                administratorManagementSheet = null);
        administratorManagementSheet.show();
    }

    private void startSupplementaryAdminReview() {
        // Requires a live-confirmed administrator and attendance capability. A non-null lease
        // means a review is already running.
        if (!hasConfirmedAdministratorRole()
                || !DoorAttendanceCapability.supportsAttendance(attendanceCapability)) return;
        if (supplementaryReviewLease != null) {
            Toast.makeText(this, "补卡审批正在确认中，请稍候", Toast.LENGTH_SHORT).show();
            return;
        }
        // The new generation and lease together identify this review. Every later step checks both
        // through isCurrentSupplementaryReview.
        long generation = ++supplementaryReviewGeneration;
        AutoDoorUnlockService.ScanOnlyNetworkLease lease =
                AutoDoorUnlockService.acquireOperationScanOnlyNetworkLease(this,
                        "supplementary_admin_review", generation);
        supplementaryReviewLease = lease;
        // The button stays disabled while the lease is held; releaseSupplementaryReviewLease
        // re-applies the capability rules to enable it again.
        supplementaryReviewWriteInFlight = false;
        binding.btnReviewSupplementaryAttendance.setEnabled(false);
        // Passive background reads are cancelled so this foreground review does not compete with
        // them on the door's HTTPS connection.
        DoorLocalHttpsTransactionCoordinator.cancelPassiveReads();
        DoorRadioNetworkDiagnosticLog.beginForegroundOperation("supplementary_admin_review");
        DoorRadioNetworkDiagnosticLog.recordSupplementaryAdminReview(
                false, "scan_pause", true);
        new Thread(() -> {
            try {
                // Background BLE scanning has to pause before the door Wi-Fi is used.
                if (!lease.awaitScannerStopped(2_000L)) {
                    throw new IllegalStateException("SUPPLEMENTARY_REVIEW_SCAN_PAUSE_TIMEOUT");
                }
                DoorRadioNetworkDiagnosticLog.recordSupplementaryAdminReview(true, "authorize", true);
                DoorRadioNetworkDiagnosticLog.updateForegroundOperationPhase(
                        "supplementary_admin_review", "authorize");
                DoorLocalHttpsClient.WifiSession session = DoorLocalHttpsClient.openWifiSession(this);
                List<DoorSupplementaryAttendanceAdminClient.Request> requests;
                // Both resources close in reverse order when the block exits: the network read
                // first, then the transaction slot. The coordinator wait is capped at 20 seconds
                // and gives up early once the review is no longer current.
                try (DoorLocalHttpsTransactionCoordinator.Lease ignored = DoorLocalHttpsTransactionCoordinator.acquire(
                             this, DoorLocalHttpsTransactionCoordinator.Owner.SUPPLEMENTARY_REVIEW_READ,
                             20_000L, () ->
                                     !isCurrentSupplementaryReview(generation, lease));
                     DoorLocalHttpsClient.NetworkReadOperation operation =
                             DoorLocalHttpsClient.beginNetworkReadOperationWithHeldScanLease(
                                     session, "supplementary_admin_review", generation,
                                     20_000L, true)) {
                    requests =
                            DoorSupplementaryAttendanceAdminClient.loadPendingWithSingleInterruptedRetry(
                                    this, session, () -> !isCurrentSupplementaryReview(generation, lease));
                    DoorRadioNetworkDiagnosticLog.recordSupplementaryReadRetry(0, "completed");
                }
                // Only a still-current review shows the list. A stale one leaves its lease for
                // whatever made it stale to release.
                runOnUiThread(() -> {
                    if (isCurrentSupplementaryReview(generation, lease)) {
                        showPendingSupplementaryRequests(generation, lease, requests);
                    }
                });
            } catch (Exception exception) {
                runOnUiThread(() -> showSupplementaryReviewLoadFailure(generation, lease, exception));
            }
        }, "supplementary-admin-load").start();
    }

    /**
     * Reports a failed load of pending supplementary requests and releases the review lease,
     * unless a newer review has taken over.
     */
    private void showSupplementaryReviewLoadFailure(long generation,
                                                    AutoDoorUnlockService.ScanOnlyNetworkLease lease,
                                                    Exception exception) {
        if (!isCurrentSupplementaryReview(generation, lease)) return;
        Toast.makeText(this, attendanceReadFailureMessage(
                "待审批补卡", DoorLocalNetworkPolicy.failureCode(exception)), Toast.LENGTH_SHORT).show();
        // Releases with "load_failed", which supplementaryReviewTerminal reports as the failed
        // terminal state.
        releaseSupplementaryReviewLease(lease, "load_failed");
    }

    private void showPendingSupplementaryRequests(
            long reviewGeneration,
            AutoDoorUnlockService.ScanOnlyNetworkLease lease,
            List<DoorSupplementaryAttendanceAdminClient.Request> requests
    ) {
        // An empty list ends the review at once and counts as completed.
        if (requests == null || requests.isEmpty()) {
            Toast.makeText(this, "暂无待审批补卡", Toast.LENGTH_SHORT).show();
            releaseSupplementaryReviewLease(lease, "no_requests");
            return;
        }
        String[] labels = new String[requests.size()];
        for (int index = 0; index < requests.size(); index++) {
            DoorSupplementaryAttendanceAdminClient.Request request = requests.get(index);
            labels[index] = request.name + " · "
                    + DoorAttendanceTextFormatter.formatLocalDate(request.localDate)
                    + " · 时段 " + request.windowId + "\n" + request.reason;
        }
        DoorRadioNetworkDiagnosticLog.recordSupplementaryAdminReview(true, "list", true);
        // The dialog handle is kept so cancelSupplementaryAdminReview can close it. Cancelling the
        // dialog releases the lease.
        supplementaryReviewDialog = RefuDialogs.showChoice(
                this,
                "待审批补卡",
                "选择一项查看并处理。",
                labels,
                0,
                (handle, which, checked) -> {
                    if (!isCurrentSupplementaryReview(reviewGeneration, lease)) {
                        return;
                    }
                    DoorRadioNetworkDiagnosticLog.recordSupplementaryAdminReview(true, "view_request", true);
                    showSupplementaryDecision(handle, reviewGeneration, lease, requests.get(which));
                },
                "查看申请",
                () -> releaseSupplementaryReviewLease(lease, "cancelled")
        );
    }

    private void showSupplementaryDecision(
            RefuDialogs.ChoiceHandle choice,
            long reviewGeneration,
            AutoDoorUnlockService.ScanOnlyNetworkLease lease,
            DoorSupplementaryAttendanceAdminClient.Request request
    ) {
        String details = DoorAttendanceTextFormatter.formatLocalDate(request.localDate)
                + " · 时段 " + request.windowId + "\n申请原因：" + request.reason;
        // The decision replaces the list in the same dialog. The next step runs only after that
        // dialog has been dismissed, and only if the review is still current.
        choice.replaceChoice(
                request.name + "的补卡申请",
                details,
                new String[]{"通过", "驳回"},
                0,
                (decisionChoice, which, checked) -> decisionChoice.dismissThen(() -> {
                    if (!isCurrentSupplementaryReview(reviewGeneration, lease)) {
                        return;
                    }
                    DoorRadioNetworkDiagnosticLog.recordSupplementaryAdminReview(true, "decision", true);
                    showSupplementaryDecisionReason(reviewGeneration, lease, request, which == 0);
                }),
                "下一步"
        );
    }

    private void showSupplementaryDecisionReason(
            long reviewGeneration,
            AutoDoorUnlockService.ScanOnlyNetworkLease lease,
            DoorSupplementaryAttendanceAdminClient.Request request,
            boolean approved
    ) {
        supplementaryReviewDialog = RefuDialogs.showTextInput(
                this,
                approved ? "通过补卡申请" : "驳回补卡申请",
                "填写审批说明后提交。",
                "审批说明",
                "",
                approved ? "通过" : "驳回",
                value -> value.trim().isEmpty() ? "请填写审批说明。" : null,
                (handle, value) -> {
                    handle.dismiss();
                    if (!isCurrentSupplementaryReview(reviewGeneration, lease)) {
                        return;
                    }
                    // Set before the write starts, so a cancel arriving during the write does not
                    // release the lease from under it.
                    supplementaryReviewWriteInFlight = true;
                    decideSupplementaryRequest(
                            reviewGeneration, lease, request, approved, value.trim());
                },
                () -> releaseSupplementaryReviewLease(lease, "cancelled")
        );
    }

    private void decideSupplementaryRequest(
            long reviewGeneration,
            AutoDoorUnlockService.ScanOnlyNetworkLease lease,
            DoorSupplementaryAttendanceAdminClient.Request request,
            boolean approved,
            String reason
    ) {
        // Re-checks the trimmed reason even though the input validator already rejects blank text.
        String decisionReason = reason == null ? "" : reason.trim();
        if (decisionReason.isEmpty()) {
            Toast.makeText(this, "请填写审批说明", Toast.LENGTH_SHORT).show();
            return;
        }
        new Thread(() -> {
            // The write takes the coordinator's write slot, waiting at most 20 seconds and giving
            // up once the review is no longer current.
            try (DoorLocalHttpsTransactionCoordinator.Lease transaction =
                         DoorLocalHttpsTransactionCoordinator.acquire(
                                 this,
                                 DoorLocalHttpsTransactionCoordinator.Owner.SUPPLEMENTARY_REVIEW_WRITE,
                                 20_000L,
                                 () -> !isCurrentSupplementaryReview(reviewGeneration, lease)
                         )) {
                DoorSupplementaryAttendanceAdminClient.decide(
                        this, request.requestId, approved, decisionReason);
                runOnUiThread(() -> {
                    if (!isCurrentSupplementaryReview(reviewGeneration, lease)) {
                        return;
                    }
                    Toast.makeText(this, approved ? "补卡申请已通过" : "补卡申请已驳回",
                            Toast.LENGTH_SHORT).show();
                    // An approved or rejected request can change attendance data, so the page is
                    // refreshed after a current success.
                    refreshAttendanceRecords();
                });
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    if (!isCurrentSupplementaryReview(reviewGeneration, lease)) {
                        return;
                    }
                    Toast.makeText(this,
                            attendanceReadFailureMessage("补卡审批",
                                    DoorLocalNetworkPolicy.failureCode(exception)),
                            Toast.LENGTH_SHORT).show();
                });
            } finally {
                // Always posted, even for a stale review. The release only acts if this lease is
                // still the one in the field, so a newer review is left alone.
                runOnUiThread(() -> {
                    supplementaryReviewWriteInFlight = false;
                    releaseSupplementaryReviewLease(lease, "decision_finished");
                });
            }
        }, "supplementary-admin-decision").start();
    }

    private boolean isCurrentSupplementaryReview(
            long reviewGeneration,
            AutoDoorUnlockService.ScanOnlyNetworkLease lease
    ) {
        // A review is current only while both its generation and its lease identity still match
        // and the activity is alive.
        return reviewGeneration == supplementaryReviewGeneration
                && supplementaryReviewLease == lease
                && !isFinishing()
                && !isDestroyed();
    }

    private void cancelSupplementaryAdminReview(String reason) {
        // Advancing the generation makes every pending step of the review stale before anything
        // else happens, and the network read is cancelled.
        supplementaryReviewGeneration += 1L;
        DoorLocalHttpsClient.cancelCancellableNetworkReadsOwnedBy(
                "supplementary_admin_review");
        // During a decision write the dialog and lease are left for the decision's finally block,
        // which releases them when the write ends.
        if (supplementaryReviewWriteInFlight) {
            return;
        }
        dismissSupplementaryReviewDialog();
        releaseSupplementaryReviewLease(supplementaryReviewLease, reason);
    }

    private void dismissSupplementaryReviewDialog() {
        RefuDialogs.Handle dialog = supplementaryReviewDialog;
        supplementaryReviewDialog = null;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void releaseSupplementaryReviewLease(
            AutoDoorUnlockService.ScanOnlyNetworkLease lease,
            String reason
    ) {
        // Identity makes release idempotent: a second or stale release of the same lease does
        // nothing.
        if (lease == null || lease != supplementaryReviewLease) {
            return;
        }
        supplementaryReviewLease = null;
        supplementaryReviewWriteInFlight = false;
        // A dialog that is no longer showing is forgotten here; a dialog still showing is kept for
        // dismissSupplementaryReviewDialog.
        if (supplementaryReviewDialog != null && !supplementaryReviewDialog.isShowing()) {
            supplementaryReviewDialog = null;
        }
        lease.close();
        DoorRadioNetworkDiagnosticLog.finishSupplementaryAdminReview(reason);
        DoorRadioNetworkDiagnosticLog.finishForegroundOperation(
                "supplementary_admin_review", supplementaryReviewTerminal(reason));
        // Re-enables the review button through the capability rules, unless the activity is going
        // away.
        if (binding != null && !isFinishing() && !isDestroyed()) {
            applyAttendanceCapability();
        }
    }

    private static String supplementaryReviewTerminal(String reason) {
        // Maps release reasons to the diagnostic terminal state; any reason not listed counts as
        // cancelled.
        if ("load_failed".equals(reason)) return "failed";
        if ("decision_finished".equals(reason) || "no_requests".equals(reason)) {
            return "completed";
        }
        return "cancelled";
    }


    private String formatSupplementaryDate(Calendar date) {
        return DoorAttendanceClient.formatShanghaiDate(date);
    }

    private void submitSupplementaryAttendance(Calendar selectedDate, int windowId, String reason) {
        if (reason.isEmpty()) {
            Toast.makeText(this, "请填写补卡原因", Toast.LENGTH_SHORT).show();
            return;
        }
        // The button is disabled for the request and always re-enabled by the finally post, while
        // results after onStop are dropped.
        binding.btnSupplementaryAttendance.setEnabled(false);
        long requestGeneration = activityGeneration;
        new Thread(() -> {
            try {
                // The selected calendar is converted to the door's integer local date on the
                // worker thread before the request is sent.
                int localDate = DoorAttendanceClient.localDate(selectedDate);
                DoorAttendanceClient.submitSupplementaryRequest(this, localDate, windowId, reason);
                runOnUiThread(() -> {
                    if (!isCurrentActivity(requestGeneration)) {
                        return;
                    }
                    Toast.makeText(this, "补卡申请已提交，等待管理员审批", Toast.LENGTH_SHORT).show();
                });
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    if (!isCurrentActivity(requestGeneration)) {
                        return;
                    }
                    Toast.makeText(this, DoorSupplementaryAttendancePresentation.failureMessage(
                            DoorLocalNetworkPolicy.failureCode(exception)), Toast.LENGTH_SHORT).show();
                });
            } finally {
                runOnUiThread(() -> restoreButton(binding.btnSupplementaryAttendance));
            }
        }, "attendance-supplementary-request").start();
    }


    private void showLocalCredentialDialog() {
        startActivity(new Intent(this, DoorPairingActivity.class));
        applyOpenTransition();
    }

    static String attendanceReadFailureMessage(String action, String code) {
        // The checks run in order, so transport codes win first, then the certificate pin, then
        // role session failures. Any unlisted code is appended to the generic message so it stays
        // visible to the user.
        if ("LOCAL_WIFI_REQUIRED".equals(code)
                || "DOOR_LAN_UNREACHABLE".equals(code)
                || "LOCAL_HTTPS_FAILED".equals(code)) {
            return action + "失败，请连接门禁局域网后重试";
        }
        if ("TLS_PIN_MISMATCH".equals(code)) {
            return "门禁证书校验失败，请重新绑定此手机后重试";
        }
        if (DoorAccountRolePresentation.isLiveRoleSessionFailure(code)) {
            return "当前成员身份无权读取" + action + "，请重新确认身份或联系管理员";
        }
        if ("SUPPLEMENTARY_REQUEST_DUPLICATE".equals(code)) {
            return action + "失败：该日期和时段已有待审批补卡申请，请勿重复提交";
        }
        if ("SUPPLEMENTARY_DATE_NOT_ALLOWED".equals(code)) {
            return action + "失败：该补卡日期不在允许范围内，请检查日期或联系管理员";
        }
        if ("SUPPLEMENTARY_REQUEST_ALREADY_DECIDED".equals(code)) {
            return action + "失败：该补卡申请已处理，请刷新待审批列表后再试";
        }
        if ("ATTENDANCE_NOT_ALLOWED".equals(code)
                || "SUPPLEMENTARY_REQUEST_FAILED".equals(code)
                || "SUPPLEMENTARY_REQUEST_INVALID".equals(code)
                || "INVALID_SUPPLEMENTARY_REQUEST".equals(code)
                || "SUPPLEMENTARY_DECISION_INVALID".equals(code)
                || "SUPPLEMENTARY_DECISION_FAILED".equals(code)) {
            return action + "被门禁考勤规则拒绝，请检查当前考勤条件或联系管理员";
        }
        if ("CLOCK_UNTRUSTED".equals(code)) {
            return "门禁时间尚未可信，暂时无法读取" + action;
        }
        return action + "失败，请稍后重试（" + code + "）";
    }

    private void requestBluetoothPermissionsForAutoUnlock() {
        pendingAutoUnlockAfterBluetoothPermission = true;
        launchBluetoothPermissionRequest();
    }

    private void launchBluetoothPermissionRequest() {
        // Android 12 and later request the two Bluetooth runtime permissions; older versions
        // request fine location instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            bluetoothPermissionLauncher.launch(new String[]{
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT
            });
        } else {
            bluetoothPermissionLauncher.launch(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION
            });
        }
    }

    private void enableAutoUnlock() {
        // Every early exit that cannot continue sets the switch back off, so it never shows on
        // without the service running.
        if (!DoorLocalCredentials.isConfigured(this)) {
            setAutoUnlockSwitch(false);
            Toast.makeText(this, "请先绑定本机门禁凭证", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!doorBleClient.hasRequiredPermissions()) {
            requestBluetoothPermissionsForAutoUnlock();
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            pendingAutoUnlockAfterNotificationPermission = true;
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            return;
        }
        startAutoUnlockService();
    }

    private void startAutoUnlockService() {
            AutoDoorUnlockService.start(this);
            setAutoUnlockSwitch(true);
            updateAutoUnlockStatus("scanning",
                    getString(R.string.auto_status_starting), Integer.MIN_VALUE, autoStatusRevision + 1);
    }

    private void setAutoUnlockSwitch(boolean enabled) {
        // setChecked runs the change listener synchronously, so the flag is set only around this
        // call.
        updatingAutoUnlockSwitch = true;
        binding.switchAutoUnlock.setChecked(enabled);
        updatingAutoUnlockSwitch = false;
    }

    private void openDoorOverBle() {
        // Starts the busy presentation and watchdog, then routes every callback through
        // manualUiEventGate. Each outcome first clears the watchdog for this request's generation.
        long requestGeneration = beginBleUnlock();
        doorBleClient.unlock(
                "local",
                new DoorBleClient.Callback() {
            @Override
            public void onProgress(
                    DoorBleClient.Progress progress,
                    DoorBleOperationContext context
            ) {
            }

            @Override
            public void onSuccess(
                    DoorBleOperationContext context,
                    DoorBleClient.UnlockDiagnostic diagnostic
            ) {
                if (manualUiEventGate.shouldApply(context)) {
                    completeManualUnlockPresentation(requestGeneration);
                    showUnlockSuccess(diagnostic);
                }
            }

            @Override
            public void onFailure(
                    DoorBleClient.Failure failure,
                    DoorBleOperationContext context
            ) {
                if (manualUiEventGate.shouldApply(context)) {
                    completeManualUnlockPresentation(requestGeneration);
                    showUnlockFailure(failure);
                }
            }

            @Override
            public void onUnconfirmed(DoorBleOperationContext context) {
                if (manualUiEventGate.shouldApply(context)) {
                    completeManualUnlockPresentation(requestGeneration);
                    showUnlockUnconfirmed();
                }
            }
                });
    }

    private void openDoorOverPersistentBle() {
        long requestGeneration = beginBleUnlock();
        // The service replies with a MANUAL_UNLOCK_RESULT broadcast carrying this generation,
        // which the receiver matches against the pending id.
        AutoDoorUnlockService.requestManualUnlock(this, requestGeneration);
    }

    private long beginBleUnlock() {
        // Advancing the presentation generation and clearing the handler cancels any success reset
        // or older watchdog before this unlock begins.
        unlockPresentationGeneration += 1;
        unlockPresentationHandler.removeCallbacksAndMessages(null);
        long requestGeneration = manualUnlockRequestGeneration + 1;
        manualUnlockRequestGeneration = requestGeneration;
        binding.btnOpenDoor.setActivated(true);
        binding.btnOpenDoor.setClickable(false);
        binding.btnOpenDoor.setFocusable(false);
        binding.btnOpenDoor.setText("蓝牙开门中");
        binding.textLockState.setText("等待门禁认证窗口");
        // After 20 seconds without a result, the unlock is shown as a connection failure and the
        // pending id is reset to 0. A result that arrives later with the old id is then ignored by
        // the receiver.
        unlockPresentationHandler.postDelayed(() -> {
            if (requestGeneration != manualUnlockRequestGeneration
                    || isFinishing()
                    || isDestroyed()) {
                return;
            }
            DoorBleDiagnosticLog.recordManualMilestone(
                    "manual_ui_watchdog", requestGeneration);
            manualUnlockRequestGeneration = 0L;
            showUnlockFailure(DoorBleClient.Failure.CONNECTION_FAILED);
        }, 20_000L);
        return requestGeneration;
    }

    private void completeManualUnlockPresentation(long requestGeneration) {
        // A result for an older or already-finished unlock does not cancel the watchdog of the
        // current one.
        if (requestGeneration != 0L && requestGeneration == manualUnlockRequestGeneration) {
            manualUnlockRequestGeneration = 0L;
            unlockPresentationHandler.removeCallbacksAndMessages(null);
        }
    }

    private void showUnlockSuccess() {
        showUnlockSuccess(null);
    }

    private void showUnlockSuccess(DoorBleClient.UnlockDiagnostic diagnostic) {
        // The generation and activity stamp let the 2-second reset run only if nothing newer was
        // shown and the activity has not stopped.
        final long generation = ++unlockPresentationGeneration;
        final long currentActivity = activityGeneration;
        final String openedAt = timeFormat.format(new Date());
        // Uses the same key that restoreLastOpenTime reads.
        prefs.edit().putString("last_open_time", openedAt).apply();
        showLastOpenTime(openedAt);
        binding.textOnline.setText(R.string.door_responded);
        binding.textLockState.setText(R.string.door_unlocked);
        binding.btnOpenDoor.setText(R.string.door_unlocked_short);
        binding.btnOpenDoor.setActivated(false);
        binding.btnOpenDoor.setClickable(false);
        binding.btnOpenDoor.setFocusable(false);
        binding.btnOpenDoor.setEnabled(false);
        // 成功时隐藏结果条，保持卡片主状态清晰。
        binding.textOpenResult.setVisibility(View.GONE);
        Toast.makeText(this, R.string.door_opened, Toast.LENGTH_SHORT).show();
        unlockPresentationHandler.removeCallbacksAndMessages(null);
        unlockPresentationHandler.postDelayed(() -> {
            if (generation != unlockPresentationGeneration || !isCurrentActivity(currentActivity)) return;
            enableUnlockAction();
        }, UNLOCK_SUCCESS_DURATION_MS);
    }

    private void showUnlockFailure(DoorBleClient.Failure failure) {
        // Failure and unconfirmed both cancel pending presentation tasks and re-enable the button
        // at once, unlike success, which waits.
        unlockPresentationGeneration += 1L;
        unlockPresentationHandler.removeCallbacksAndMessages(null);
        binding.textOnline.setText(R.string.door_still_locked);
        binding.textLockState.setText(R.string.door_locked);
        enableUnlockAction();
        binding.textOpenResult.setBackgroundResource(R.drawable.bg_status_error);
        binding.textOpenResult.setTextColor(ContextCompat.getColor(this, R.color.danger));
        binding.textOpenResult.setText(getFailureMessage(failure));
        binding.textOpenResult.setVisibility(View.VISIBLE);
        Toast.makeText(this, getFailureMessage(failure), Toast.LENGTH_SHORT).show();
    }

    private void showUnlockUnconfirmed() {
        unlockPresentationGeneration += 1L;
        unlockPresentationHandler.removeCallbacksAndMessages(null);
        binding.textOnline.setText(R.string.door_connected);
        binding.textLockState.setText(R.string.door_locked);
        enableUnlockAction();
        binding.textOpenResult.setBackgroundResource(R.drawable.bg_surface_stroked);
        binding.textOpenResult.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
        binding.textOpenResult.setText(R.string.door_result_unconfirmed);
        binding.textOpenResult.setVisibility(View.VISIBLE);
        Toast.makeText(this, R.string.door_result_unconfirmed, Toast.LENGTH_SHORT).show();
    }

    private int getFailureMessage(DoorBleClient.Failure failure) {
        return DoorBleFailureMessages.resource(failure);
    }

    private DoorBleClient.Failure manualUnlockFailure(Intent intent) {
        // A missing or unrecognized failure name falls back to CONNECTION_FAILED. valueOf throws
        // for both null and unknown names, and both are caught here.
        String raw = intent.getStringExtra("manual_unlock_failure");
        try {
            return DoorBleClient.Failure.valueOf(raw);
        } catch (Exception ignored) {
            return DoorBleClient.Failure.CONNECTION_FAILED;
        }
    }

    private void enableUnlockAction() {
        binding.btnOpenDoor.setText(R.string.nearby_ble_open);
        binding.btnOpenDoor.setActivated(false);
        binding.btnOpenDoor.setClickable(true);
        binding.btnOpenDoor.setFocusable(true);
        binding.btnOpenDoor.setEnabled(true);
    }

    private void openUserPage() {
        startActivity(new Intent(this, DoorPairingActivity.class));
        applyOpenTransition();
    }

    /** 切换底部导航页面：0 首页、1 打卡页、2 我的页。 */
    private void showPage(int page) {
        // Leaving the attendance page cancels a review and releases its scan lease. Leaving the
        // profile page cancels a role check. Entering the attendance page starts its scan pause,
        // and entering the profile page starts a role check only if none is running or confirmed.
        if (visiblePage == 1 && page != 1) {
            cancelSupplementaryAdminReview("page_left");
            leaveAttendancePage();
        }
        if (visiblePage == 2 && page != 2) {
            cancelProfileRoleRefresh();
        }
        visiblePage = page;
        binding.homePage.setVisibility(page == 0 ? View.VISIBLE : View.GONE);
        binding.attendancePage.setVisibility(page == 1 ? View.VISIBLE : View.GONE);
        binding.profilePage.setVisibility(page == 2 ? View.VISIBLE : View.GONE);
        binding.btnNavHome.setSelected(page == 0);
        binding.btnNavAttendance.setSelected(page == 1);
        binding.btnNavProfile.setSelected(page == 2);
        if (page == 0) {
            cancelProfileRoleRefresh();
        }
        if (page == 1) {
            enterAttendancePage();
        }
        if (page == 2) {
            renderProfile();
            if (!roleRefreshInFlight && !roleLiveConfirmed) refreshLiveRole();
        }
    }

    private void cancelProfileRoleRefresh() {
        // Advancing the generation makes a running check's result stale, and its network read
        // owned by "profile_role_check" is cancelled. roleRefreshActive is left unchanged, so a
        // later refreshLiveRole can still run.
        roleRefreshGeneration++;
        roleRefreshInFlight = false;
        roleRefreshHandler.removeCallbacks(roleRefreshRunnable);
        DoorLocalHttpsClient.cancelCancellableNetworkReadsOwnedBy("profile_role_check");
    }

    /** 进入打卡页时申请仅扫描网络租约；扫描器确认停止后才刷新打卡记录与角色。 */
    private void enterAttendancePage() {
        // Entering is idempotent while a lease is held, so onResume and navigation do not stack
        // leases.
        if (attendancePageScanLease != null) return;
        final long generation = ++attendancePageGeneration;
        attendancePageScanReady = false;
        AutoDoorUnlockService.ScanOnlyNetworkLease lease =
                AutoDoorUnlockService.acquireOperationScanOnlyNetworkLease(
                        this, "attendance_page", generation);
        attendancePageScanLease = lease;
        // Cancels background reads so the page's own reads do not compete with them once the
        // scanner stops.
        DoorLocalHttpsClient.cancelCancellableBackgroundReads();
        binding.textAttendanceRadioProtection.setVisibility(View.VISIBLE);
        binding.textAttendanceRadioProtection.setText(R.string.attendance_radio_protection_starting);
        // 先显示本地缓存的记录。
        showAttendanceRecords(DoorAttendanceClient.cached(this),
                DoorAttendanceStore.syncedAt(this), false, false, false);
        new Thread(() -> {
            // Waits up to 2 seconds on a worker thread, because awaitScannerStopped blocks.
            boolean paused = lease.awaitScannerStopped(2000L);
            runOnUiThread(() -> {
                // A result for a page that was left or re-entered only closes its own lease and
                // changes nothing else.
                if (!isCurrentAttendancePage(generation, lease)) {
                    lease.close();
                    return;
                }
                // If the scanner did not stop, the lease is dropped and attendancePageScanReady
                // stays false, so the page keeps showing cached data and network actions report
                // protection as unavailable.
                if (!paused) {
                    attendancePageScanLease = null;
                    lease.close();
                    binding.textAttendanceRadioProtection.setText(R.string.attendance_radio_protection_unavailable);
                    return;
                }
                attendancePageScanReady = true;
                binding.textAttendanceRadioProtection.setText(R.string.attendance_radio_protection_active);
                // Now that the scanner has stopped, the postponed records refresh and role check
                // can run.
                refreshAttendanceRecords();
                if (!roleRefreshInFlight) refreshLiveRole();
            });
        }, "attendance-page-scan-pause").start();
    }

    /** 离开打卡页：作废在途回调并释放扫描租约。 */
    private void leaveAttendancePage() {
        // Advancing the generation makes the pending scan-pause result close its own lease.
        attendancePageGeneration += 1L;
        attendancePageScanReady = false;
        AutoDoorUnlockService.ScanOnlyNetworkLease lease = attendancePageScanLease;
        attendancePageScanLease = null;
        if (lease != null) lease.close();
        if (binding != null) {
            binding.textAttendanceRadioProtection.setVisibility(View.GONE);
        }
    }

    private boolean isCurrentAttendancePage(
            long generation, AutoDoorUnlockService.ScanOnlyNetworkLease lease) {
        return visiblePage == 1
                && generation == attendancePageGeneration
                && attendancePageScanLease == lease
                && !isFinishing() && !isDestroyed();
    }

    /** 打卡页的扫描暂停尚未就绪时提示用户，并拒绝发起网络操作。 */
    private boolean requireAttendancePageNetworkReady() {
        if (visiblePage == 1 && !attendancePageScanReady) {
            // The toast tells apart a scan pause that failed (no lease) from one still starting.
            Toast.makeText(this,
                    attendancePageScanLease == null
                            ? R.string.attendance_radio_protection_unavailable
                            : R.string.attendance_radio_protection_starting,
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private void showLastOpenTime(String value) {
        binding.textLastOpen.setText(getString(R.string.last_open_time, value));
    }

    private void restoreAutoUnlockStatus() {
        AutoDoorUnlockService.StatusSnapshot status = AutoDoorUnlockService.getLastStatus(this);
        updateAutoUnlockStatus(status.phase, status.message, status.rssi, status.revision,
                status.unlockConfirmationMillis, status.unlockNegotiatedMtu,
                status.unlockFrameCount, status.unlockSuccessSource, status.operationContext);
    }

    private void updateAutoUnlockStatus(String phase, String message, int rssi, long revision) {
        updateAutoUnlockStatus(phase, message, rssi, revision, -1L, 0, 0, null, DoorBleOperationContext.empty());
    }

    private void updateAutoUnlockStatus(String phase, String message, int rssi, long revision,
                                        long confirmationMillis, int negotiatedMtu, int frameCount,
                                        String successSource,
                                        DoorBleOperationContext operationContext) {
        // Two filters run before any view changes: the revision policy rejects older revisions,
        // then the auto gate rejects events from stale operations. Only then is the revision
        // recorded.
        if (!AutoUnlockStatusPolicy.shouldApplyStatusRevision(revision, autoStatusRevision)) {
            return;
        }
        // 修改界面之前，先按操作上下文过滤过期的状态事件。
        if (!autoUiEventGate.shouldApply(operationContext)) {
            return;
        }
        autoStatusRevision = revision;
        // A null phase becomes "off" and a null or empty message becomes the "off" text, so an
        // incomplete snapshot still renders.
        String safePhase = phase == null ? "off" : phase;
        String safeMessage = message == null || message.isEmpty()
                ? getString(R.string.auto_status_off) : message;
        binding.textAutoUnlockStatus.setText(
                autoUnlockStatusMessage(safePhase, safeMessage, confirmationMillis, negotiatedMtu,
                        frameCount, successSource));
        updateDoorCardForAutoUnlock(safePhase);
        // The progress indicator is shown for every active phase and hidden otherwise; it uses
        // INVISIBLE rather than GONE, so it keeps its layout space.
        boolean busy = "scanning".equals(safePhase) || "connecting".equals(safePhase)
                || "waiting_for_intent".equals(safePhase)
                || "waiting_for_departure".equals(safePhase)
                || "reading_challenge".equals(safePhase)
                || "authenticating".equals(safePhase) || "writing".equals(safePhase)
                || "syncing".equals(safePhase);
        binding.autoUnlockProgress.setVisibility(busy ? View.VISIBLE : View.INVISIBLE);
        int color = "success".equals(safePhase) ? R.color.primary
                : "failure".equals(safePhase) ? R.color.danger : R.color.text_secondary;
        binding.textAutoUnlockStatus.setTextColor(ContextCompat.getColor(this, color));
    }

    private String unlockSuccessMessage(DoorBleClient.UnlockDiagnostic diagnostic) {
        return getString(R.string.unlock_success);
    }

    private DoorBleClient.UnlockDiagnostic unlockDiagnosticFrom(Intent intent) {
        // Returns null unless every diagnostic field is present and in range and the source names
        // a known UnlockSuccessSource.
        long confirmationMillis = intent.getLongExtra("unlock_confirmation_ms", -1L);
        int negotiatedMtu = intent.getIntExtra("unlock_negotiated_mtu", 0);
        int frameCount = intent.getIntExtra("unlock_frame_count", 0);
        String source = intent.getStringExtra("unlock_success_source");
        if (confirmationMillis < 0L || negotiatedMtu <= 0 || frameCount <= 0 || source == null) {
            return null;
        }
        try {
            return new DoorBleClient.UnlockDiagnostic(confirmationMillis, negotiatedMtu, frameCount,
                    DoorBleClient.UnlockSuccessSource.valueOf(source));
        } catch (IllegalArgumentException error) {
            return null;
        }
    }

    private String autoUnlockStatusMessage(String phase, String message, long confirmationMillis,
                                           int negotiatedMtu, int frameCount, String successSource) {
        return message;
    }

    private String unlockDiagnosticText(long confirmationMillis, int negotiatedMtu,
                                        int frameCount, String successSource) {
        String source = DoorBleClient.UnlockSuccessSource.POST_WRITE_READ.name().equals(successSource)
                ? "写后读取" : "通知";
        return "调试 · 写入→确认 " + confirmationMillis + " ms · MTU " + negotiatedMtu
                + " · " + frameCount + " 帧 · " + source;
    }

    private void updateDoorCardForAutoUnlock(String phase) {
        // Only the card text follows the auto-unlock phase here; the main button's state is left
        // to the manual unlock methods.
        if ("success".equals(phase)) {
            binding.textOnline.setText(R.string.door_responded);
            binding.textLockState.setText(R.string.door_unlocked);
        } else if ("waiting_for_intent".equals(phase)
                || "waiting_for_departure".equals(phase)
                || "reading_challenge".equals(phase)
                || "authenticating".equals(phase) || "writing".equals(phase)) {
            binding.textOnline.setText(R.string.door_connected);
            binding.textLockState.setText(R.string.door_locked);
        } else if ("failure".equals(phase)) {
            binding.textOnline.setText(R.string.door_still_locked);
            binding.textLockState.setText(R.string.door_locked);
        } else {
            binding.textOnline.setText(R.string.online);
            binding.textLockState.setText(R.string.door_locked);
        }
    }

    @Override
    protected void onStart() {
        // The receiver is not exported, so only broadcasts from within the app reach it. It stays
        // registered from onStart to onStop, and the flag prevents a second registration.
        super.onStart();
        // 可见期间注册前台 Wi-Fi 观察者。
        registerForegroundWifiObserver();
        if (!autoStatusReceiverRegistered) {
            IntentFilter filter = new IntentFilter("com.example.myapplication.action.AUTO_UNLOCK_STATUS");
            filter.addAction("com.example.myapplication.action.MANUAL_UNLOCK_RESULT");
            filter.addAction("com.example.myapplication.action.MANUAL_CHECKIN_RESULT");
            filter.addAction("com.example.myapplication.action.ATTENDANCE_RESULT");
            ContextCompat.registerReceiver(this, autoStatusReceiver, filter,
                    ContextCompat.RECEIVER_NOT_EXPORTED);
            autoStatusReceiverRegistered = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before anything else, so the role checks started below can pass
        // isCurrentRoleRefresh.
        roleRefreshActive = true;
        // The switch shows on only when the service is enabled and credentials exist. The service
        // is restarted only if Bluetooth permissions are still granted.
        boolean enabled = AutoDoorUnlockService.isEnabled(this)
                && DoorLocalCredentials.isConfigured(this);
        setAutoUnlockSwitch(enabled);
        if (enabled && doorBleClient.hasRequiredPermissions()) {
            AutoDoorUnlockService.start(this);
        }
        showInitialAttendanceState();
        renderProfile();
        // Re-applies the current role, which re-evaluates the confirmation and cancels a
        // supplementary review if administrator rights are no longer confirmed.
        applyLiveRole(confirmedRole);
        if (visiblePage == 1) {
            enterAttendancePage();
        }
        if (visiblePage == 2) {
            refreshLiveRole();
        }
        restoreAutoUnlockStatus();
    }

    @Override
    protected void onStop() {
        // Invalidates every background flow that checks activityGeneration, and resets the manual
        // unlock UI so a result arriving while stopped cannot change it.
        activityGeneration += 1L;
        unlockPresentationGeneration += 1L;
        unlockPresentationHandler.removeCallbacksAndMessages(null);
        manualUnlockRequestGeneration = 0L;
        enableUnlockAction();
        attendanceRefreshGeneration += 1L;
        // Combined with the generation advance in cancelProfileRoleRefresh, this stops role
        // results and rescheduling until onResume.
        roleRefreshActive = false;
        cancelProfileRoleRefresh();
        attendanceRefreshInFlight = false;
        attendanceRefreshQueued = false;
        manualCheckinInProgress = false;
        cancelSupplementaryAdminReview("activity_stopped");
        // Releases the attendance scan lease. onResume takes a new one if the attendance page is
        // still visible.
        leaveAttendancePage();
        unregisterForegroundWifiObserver();
        if (autoStatusReceiverRegistered) {
            unregisterReceiver(autoStatusReceiver);
            autoStatusReceiverRegistered = false;
        }
        super.onStop();
    }

    private void registerForegroundWifiObserver() {
        if (foregroundWifiObserverRegistered) return;
        // If no ConnectivityManager is available, nothing is registered and the flag stays false.
        foregroundConnectivityManager = getSystemService(ConnectivityManager.class);
        if (foregroundConnectivityManager == null) return;
        foregroundWifiObserver =
                new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        DoorRadioNetworkDiagnosticLog.recordNetworkEvent("available",
                                DoorLocalHttpsClient.wifiBandCategory(
                                        foregroundConnectivityManager, network));
                    }

                    @Override
                    public void onLost(Network network) {
                        DoorRadioNetworkDiagnosticLog.recordNetworkEvent("lost", "unknown");
                    }

                    @Override
                    public void onCapabilitiesChanged(
                            Network network, NetworkCapabilities caps) {
                        // Capability changes are logged only for Wi-Fi transports.
                        if (caps == null || !caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return;
                        DoorRadioNetworkDiagnosticLog.recordNetworkEvent("changed",
                                DoorLocalHttpsClient.wifiBandCategory(
                                        foregroundConnectivityManager, network));
                    }
                };
        try {
            foregroundConnectivityManager.registerNetworkCallback(
                    new NetworkRequest.Builder()
                            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(),
                    foregroundWifiObserver);
            foregroundWifiObserverRegistered = true;
        } catch (RuntimeException ignored) {
            // 注册失败时丢弃回调，避免之后注销一个从未注册的观察者。
            foregroundWifiObserver = null;
        }
    }

    private void unregisterForegroundWifiObserver() {
        // Does nothing unless registration succeeded. The finally block clears all three fields
        // even if unregistering throws.
        if (!foregroundWifiObserverRegistered || foregroundConnectivityManager == null
                || foregroundWifiObserver == null) {
            return;
        }
        try {
            foregroundConnectivityManager.unregisterNetworkCallback(foregroundWifiObserver);
        } catch (RuntimeException ignored) {
        } finally {
            foregroundWifiObserverRegistered = false;
            foregroundWifiObserver = null;
            foregroundConnectivityManager = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // 只保存已生成文件的待导出记录，供重建后恢复。
        PendingAttendanceExport pending = pendingAttendanceExport;
        // Saved only while the file still exists; restorePendingAttendanceExport validates every
        // field again before using it.
        if (pending != null && pending.file != null && pending.file.isFile()) {
            outState.putString("attendance_export_file", pending.file.getAbsolutePath());
            outState.putString("attendance_export_name", pending.displayName);
            outState.putString("attendance_export_mime", pending.mimeType);
            outState.putLong("attendance_export_operation", pending.operation);
            outState.putString("attendance_export_scope_fingerprint", pending.scopeFingerprint);
            outState.putString(
                    "attendance_export_team_identity_fingerprint", pending.teamIdentityFingerprint);
            outState.putBoolean("attendance_export_team", pending.teamReport);
        }
        super.onSaveInstanceState(outState);
    }

    private boolean isCurrentActivity(long requestGeneration) {
        // Used by background results to tell whether the activity has stopped or finished since
        // they started.
        return requestGeneration == activityGeneration && !isFinishing() && !isDestroyed();
    }

    /**
     * Only the lifecycle state is checked, so this also re-enables a button after a stale request.
     */
    private void restoreButton(View button) {
        if (!isFinishing() && !isDestroyed()) {
            button.setEnabled(true);
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the pending role check. Cancelling the review releases its lease unless a
        // decision write is in flight.
        roleRefreshHandler.removeCallbacks(roleRefreshRunnable);
        cancelSupplementaryAdminReview("activity_destroyed");
        // Prepared export files are deleted only when the activity is really finishing, not during
        // a configuration change, so the recreated activity can restore them.
        if (isFinishing() && !isChangingConfigurations()) {
            clearPendingAttendanceExport();
        }
        if (doorBleClient != null) {
            doorBleClient.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive mode is re-applied whenever the window regains focus.
        if (hasFocus) {
            hideSystemBars();
        }
    }

    /** 沉浸式全屏：隐藏状态栏与导航栏。 */
    private void hideSystemBars() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    private void applyOpenTransition() {
        // API 34 and later use overrideActivityTransition; older versions use
        // overridePendingTransition with the same fade animations.
        if (Build.VERSION.SDK_INT >= 34) {
            overrideActivityTransition(OVERRIDE_TRANSITION_OPEN, android.R.anim.fade_in, android.R.anim.fade_out);
        } else {
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    private static final class AttendanceExportSelection {
        final boolean team;
        final Calendar from;
        final Calendar until;
        final boolean xlsx;

        AttendanceExportSelection(boolean team, Calendar from, Calendar until, boolean xlsx) {
            this.team = team;
            // Both calendars are cloned, so later changes to the caller's Calendar objects do not
            // alter the selection.
            this.from = (Calendar) from.clone();
            this.until = (Calendar) until.clone();
            this.xlsx = xlsx;
        }
    }

    /** 已生成、等待保存或分享的考勤导出文件及其范围指纹。 */
    private static final class PendingAttendanceExport {
        /** 关闭时执行的清理动作。 */
        final Runnable cleanup;
        /**
         * Operation number from prepareAttendanceExport, or the restored one; compared with
         * attendanceExportOperation to detect a newer export.
         */
        final long operation;
        final DoorAttendanceExportDiagnosticLog.Operation diagnostic;

        final File file;
        final String displayName;
        final String mimeType;
        final AttendanceReportCache.Scope cacheScope;
        final String scopeFingerprint;
        final String teamIdentityFingerprint;
        final boolean teamReport;

        PendingAttendanceExport(File file, String displayName, String mimeType, long operation,
                                DoorAttendanceExportDiagnosticLog.Operation diagnostic,
                                AttendanceReportCache.Scope cacheScope, Runnable cleanup) {
            this.file = file;
            this.displayName = displayName;
            this.mimeType = mimeType;
            this.operation = operation;
            this.diagnostic = diagnostic;
            this.cacheScope = cacheScope;
            // With a null scope, both fingerprints are empty and the export is not treated as a
            // team report.
            this.scopeFingerprint = cacheScope == null ? "" : cacheScope.bindingFingerprint();
            this.teamIdentityFingerprint = cacheScope == null
                    ? "" : cacheScope.teamIdentityFingerprint();
            this.teamReport = cacheScope != null
                    && cacheScope.reportScope == DoorAttendanceExport.Scope.TEAM;
            this.cleanup = cleanup;
        }

        /** 从保存的实例状态重建，不带诊断记录与缓存范围。 */
        PendingAttendanceExport(File file, String displayName, String mimeType,
                                long operation, String scopeFingerprint,
                                String teamIdentityFingerprint, boolean teamReport, Runnable cleanup) {
            this.file = file;
            this.displayName = displayName;
            this.mimeType = mimeType;
            this.operation = operation;
            this.diagnostic = null;
            this.cacheScope = null;
            // Null fingerprints from saved state become empty strings, so later checks never see
            // null.
            this.scopeFingerprint = scopeFingerprint == null ? "" : scopeFingerprint;
            this.teamIdentityFingerprint = teamIdentityFingerprint == null
                    ? "" : teamIdentityFingerprint;
            this.teamReport = teamReport;
            this.cleanup = cleanup;
        }

        /**
         * Runs the cleanup supplied at construction, which deletes the XLSX or restored file or
         * closes the CSV artifact.
         */
        void close() {
            if (cleanup != null) cleanup.run();
        }
    }
}
