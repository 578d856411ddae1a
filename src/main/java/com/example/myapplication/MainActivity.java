package com.example.myapplication;
import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.example.myapplication.databinding.ActivityMainBinding;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    private static final String PREF_NAME = "door_prefs";
    private static final String KEY_LAST_OPEN = "last_open_time";
    private static final String TIME_PATTERN = "HH:mm:ss";
    private static final long UNLOCK_SUCCESS_DURATION_MS = 2000L;
    private static final long ROLE_REFRESH_INTERVAL_MS = 60_000L;
    private static final long ROLE_REFRESH_JITTER_MS = 10_000L;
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
    private ActivityMainBinding binding;
    private final SimpleDateFormat timeFormat =
            new SimpleDateFormat("HH:mm:ss", Locale.CHINESE);
    private SharedPreferences prefs;
    private DoorBleClient doorBleClient;
    private boolean pendingAutoUnlockAfterBluetoothPermission;
    private boolean pendingAutoUnlockAfterNotificationPermission;
    private boolean pendingManualCheckinAfterBluetoothPermission;
    private boolean pendingManualCheckinAfterNotificationPermission;
    private boolean updatingAutoUnlockSwitch;
    private long autoStatusRevision;
    private long manualUnlockRequestGeneration;
    private int visiblePage = 0;
    private DoorAttendancePageRenderer attendancePageRenderer;
    private final Handler roleRefreshHandler = new Handler(Looper.getMainLooper());
    private final Runnable roleRefreshRunnable = this::refreshLiveRole;
    private DoorAttendanceCapability.Level attendanceCapability =
            DoorAttendanceCapability.Level.UNKNOWN;
    private DoorAccountRolePresentation.Role confirmedRole =
            DoorAccountRolePresentation.Role.UNKNOWN;
    private boolean roleLiveConfirmed;
    private boolean supplementaryReviewWriteInFlight;
    private BottomSheetDialog administratorManagementSheet;
    private boolean attendanceExportInFlight;
    private PendingAttendanceExport pendingAttendanceExport;
    private long attendanceExportOperation;
    private RefuDialogs.Handle supplementaryReviewDialog;
    private long activityGeneration;
    private long supplementaryReviewGeneration;
    private long attendancePageGeneration;
    private AutoDoorUnlockService.ScanOnlyNetworkLease attendancePageScanLease;
    private AutoDoorUnlockService.ScanOnlyNetworkLease supplementaryReviewLease;
    private ConnectivityManager foregroundConnectivityManager;
    private ConnectivityManager.NetworkCallback foregroundWifiObserver;
    private boolean foregroundWifiObserverRegistered;
    private boolean attendancePageScanReady;
    private boolean attendanceRefreshInFlight;
    private boolean attendanceRefreshQueued;
    private boolean attendanceRefreshQueuedAllowEndpointRecovery;
    private long attendanceRefreshGeneration;
    private boolean manualCheckinInProgress;
    private volatile boolean roleRefreshActive;
    private volatile long roleRefreshGeneration;
    private boolean roleRefreshInFlight;
    private long lastTrustedAccountSnapshotElapsedMs;
    private String roleConfirmationFailureCode = "";
    private String attendanceExportReportStatus = "";
    private final DoorBleUiEventGate autoUiEventGate =
            new DoorBleUiEventGate();
    private final DoorBleUiEventGate manualUiEventGate =
            new DoorBleUiEventGate();
    private final Handler unlockPresentationHandler = new Handler(Looper.getMainLooper());
    private long unlockPresentationGeneration;
    private boolean autoStatusReceiverRegistered;
    /**
     * Receives status and result broadcasts, all handled on the main thread. Each action is
     * matched and then returns, so one intent drives at most one update.
     */
    private final BroadcastReceiver autoStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.example.myapplication.action.AUTO_UNLOCK_STATUS".equals(
                    intent.getAction())) {
                // Missing extras fall back to sentinels: Integer.MIN_VALUE for rssi, 0 for
                // revision, MTU and frame count, and -1 for confirmation time. Integer.MIN_VALUE
                // is the same "no signal" value the switch-off path passes.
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
                long requestGeneration = intent.getLongExtra(
                        "manual_request_generation",
                        0L);
                // A nonzero generation must match the latest manual unlock request. Results for an
                // earlier tap are dropped, so they cannot overwrite the current presentation.
                if (requestGeneration != 0L
                        && requestGeneration != manualUnlockRequestGeneration) {
                    return;
                }
                DoorBleOperationContext operationContext =
                        AutoDoorUnlockService.operationContextFrom(intent);
                // A result with no request generation cannot be matched to a tap, so the
                // operation-context gate decides whether it is still current.
                if (requestGeneration == 0L
                        && !manualUiEventGate.shouldApply(operationContext)) {
                    return;
                }
                // Ends the in-progress presentation before the outcome is shown. Success,
                // unconfirmed and failure are mutually exclusive, checked in that order.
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
                // Check-in results from the service pass through the same manual gate as direct
                // client callbacks. A late result from an older operation is ignored.
                if (!manualUiEventGate.shouldApply(operationContext)) {
                    return;
                }
                // If the service already posted the check-in notification, notify is false so the
                // user is not notified twice.
                finishManualCheckin(
                        intent.getBooleanExtra(
                                "manual_checkin_succeeded",
                                false),
                        !intent.getBooleanExtra(
                                "manual_checkin_notification_posted",
                                false));
                return;
            }
            // Only a successful attendance broadcast triggers a reload; failures leave the shown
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
     * Launchers are created as field initializers because registerForActivityResult must be called
     * before the activity reaches STARTED.
     */
    private final ActivityResultLauncher<String[]> bluetoothPermissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestMultiplePermissions(),
                    result -> {
                        // Every requested permission must be granted. An empty result map leaves
                        // granted true.
                        boolean granted = true;
                        for (Boolean item : result.values()) {
                            granted = granted && Boolean.TRUE.equals(item);
                        }
                        // Each pending flag is cleared before acting, so one permission result
                        // resumes each deferred action at most once.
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
                        // Manual check-in proceeds whether or not notification permission was
                        // granted. Only auto-unlock needs it.
                        if (pendingManualCheckinAfterNotificationPermission) {
                            pendingManualCheckinAfterNotificationPermission = false;
                            startManualCheckin();
                        }
                    }
            );

    /**
     * The CSV and XLSX launchers differ only in MIME type and share one save callback.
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
        // Stale export cache files and old report cache entries are pruned on every launch against
        // the current wall clock.
        DoorAttendanceExport.deleteStaleCacheFiles(
                new File(getCacheDir(), "attendance-export"),
                System.currentTimeMillis()
        );
        new AttendanceReportCache(this)
                .cleanup(System.currentTimeMillis());
        // The pending export is restored from the saved state before any rendering, so a save-file
        // result that arrives after recreation still has its data.
        restorePendingAttendanceExport(savedInstanceState);
        restoreLastOpenTime();
        showInitialAttendanceState();
        renderProfile();
        applyAttendanceCapability();
        setupClickListeners();
        // The switch is set from the service's enabled state before the last status is restored.
        // The switch listener ignores this programmatic change through updatingAutoUnlockSwitch.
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

        binding.switchAutoUnlock.setOnCheckedChangeListener((button, enabled) -> {
            // Set while the switch is changed from code, so restoring or reverting the switch
            // never starts or stops the service.
            if (updatingAutoUnlockSwitch) {
                return;
            }
            if (enabled) {
                enableAutoUnlock();
            } else {
                AutoDoorUnlockService.stop(this);
                // The revision is one above the current one, so this "off" status ranks after the
                // last status already received.
                updateAutoUnlockStatus(
                        "off",
                        getString(R.string.auto_status_off),
                        Integer.MIN_VALUE,
                        autoStatusRevision + 1L
                );
            }
        });

        // Runs last in setup, after all listeners are attached.
        hideSystemBars();
    }

    private void restoreLastOpenTime() {
        String lastOpen = prefs.getString(KEY_LAST_OPEN, null);
        if (lastOpen != null) {
            showLastOpenTime(lastOpen);
        }
    }

    private void openDoor() {
        // Without local credentials no BLE attempt is made; the credential dialog is shown
        // instead.
        if (!DoorLocalCredentials.isConfigured(this)) {
            showLocalCredentialDialog();
            return;
        }
        // While auto-unlock is enabled, the door is opened over the service's persistent BLE path
        // instead of a separate client connection.
        if (AutoDoorUnlockService.isEnabled(this)) {
            openDoorOverPersistentBle();
        } else {
            openDoorOverBle();
        }
    }

    private void checkIn() {
        // A missing credential shows the dialog. A check-in already in progress is ignored
        // silently, so repeated taps start nothing.
        if (!DoorLocalCredentials.isConfigured(this) || manualCheckinInProgress) {
            if (!DoorLocalCredentials.isConfigured(this)) {
                showLocalCredentialDialog();
            }
            return;
        }
        // The capability check comes before any permission prompt, so the user is never asked for
        // permissions a door without attendance cannot use.
        if (!DoorAttendanceCapability.supportsAttendance(attendanceCapability)) {
            Toast.makeText(
                    this,
                    DoorAttendanceCapability.unavailableMessage(),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }
        // Bluetooth permission is requested before notification permission. Each request sets a
        // pending flag, and its launcher callback resumes the check-in.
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
        // The flag is set and the button disabled before dispatch. This blocks re-entry until
        // finishManualCheckin runs.
        manualCheckinInProgress = true;
        binding.btnManualCheckin.setEnabled(false);
        binding.btnManualCheckin.setText(R.string.attendance_checking_in);
        // With the service running, the check-in goes through it, and the result comes back as a
        // MANUAL_CHECKIN_RESULT broadcast.
        if (AutoDoorUnlockService.isEnabled(this)) {
            AutoDoorUnlockService.requestManualCheckin(this);
            return;
        }
        doorBleClient.checkIn(new DoorBleClient.Callback() {
            // Progress is not shown for manual check-in.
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

            // An unconfirmed check-in is reported to the user as a failure.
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

    private void finishManualCheckin(boolean succeeded, boolean notify) {
        // Always clears the in-progress state and restores the button, whatever the outcome.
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
        // Records are reloaded only after a successful check-in.
        if (succeeded) {
            refreshAttendanceRecords();
        }
    }

    private void refreshAttendanceRecords() {
        refreshAttendanceRecords(true);
    }

    private void refreshAttendanceRecords(boolean allowEndpointRecovery) {
        // On the attendance page, until a scan lease is ready, only cached records are shown and
        // no network fetch is started.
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
            // Without credentials, in-flight and queued state is cleared and the generation is
            // bumped. Any fetch still running is then discarded when it completes.
            attendanceRefreshInFlight = false;
            attendanceRefreshQueued = false;
            attendanceRefreshGeneration += 1L;
            showAttendanceRecords(
                    Collections.emptyList(),
                    0L,
                    false,
                    false
            );
            return;
        }
        // While a fetch runs, further requests collapse into one queued rerun. Endpoint recovery
        // is OR-ed, so the rerun allows it if any queued request did.
        if (attendanceRefreshInFlight) {
            attendanceRefreshQueued = true;
            attendanceRefreshQueuedAllowEndpointRecovery |=
                    allowEndpointRecovery;
            return;
        }
        attendanceRefreshInFlight = true;
        // Each fetch captures its generation, and only the result whose generation matches the
        // current one is applied.
        final long generation = ++attendanceRefreshGeneration;
        // Cached records are shown in the loading state while the network fetch runs.
        showAttendanceRecords(
                DoorAttendanceClient.cached(this),
                DoorAttendanceStore.syncedAt(this),
                false,
                true
        );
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
                // On any exception the cached records are shown, together with the failure code
                // taken from the exception.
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
        // Results from superseded fetches, or arriving after the activity is finishing or
        // destroyed, are dropped. In-flight is not cleared here, because a newer fetch owns it.
        if (generation != attendanceRefreshGeneration
                || isFinishing()
                || isDestroyed()) {
            return;
        }
        attendanceRefreshInFlight = false;
        showAttendanceRecords(
                records,
                DoorAttendanceStore.syncedAt(this),
                online,
                false,
                !online && !isAttendanceTransportFailure(failureCode)
        );
        // A nonempty failure code replaces the sync line with a specific read-failure message.
        if (!online && failureCode != null && !failureCode.isEmpty()) {
            binding.textAttendanceSync.setText(
                    attendanceReadFailureMessage("考勤同步", failureCode)
            );
        }
        // The queued rerun merges this fetch's recovery flag with the queued one, then resets the
        // queued flag for the next cycle.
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
        // The report is not read while unbound; an empty list is rendered instead.
        List<DoorAttendanceStore.ReportRow> report =
                state == DoorAttendancePagePolicy.State.UNBOUND
                        ? Collections.emptyList()
                        : DoorAttendanceStore.report(this);
        renderAttendanceState(state, records, report, syncedAt);
    }

    /**
     * Only these two codes count as transport failures. Every other code, including an empty one,
     * does not.
     */
    private static boolean isAttendanceTransportFailure(String code) {
        return "LOCAL_WIFI_REQUIRED".equals(code)
                || "DOOR_LAN_UNREACHABLE".equals(code);
    }

    private void showInitialAttendanceState() {
        boolean hasCredentials = DoorLocalCredentials.isConfigured(this);
        // Without credentials the cache is not read, and an empty, never-synced state (syncedAt 0)
        // is shown.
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
        attendancePageRenderer.render(
                state,
                records,
                report,
                syncedAt,
                manualCheckinInProgress
        );
        // Capability gating is applied after every render, so the renderer's output is always
        // followed by the current capability level.
        applyAttendanceCapability();
    }

    private void renderProfile() {
        DoorAttendanceStore.Profile profile =
                DoorAttendanceStore.profile(this);
        // With no stored profile, the member ID is shown in hex if credentials exist. Otherwise an
        // "unavailable" message is shown.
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
            // The confirmed role is rendered on both paths, so it shows even when no profile
            // exists.
            renderConfirmedRole();
            return;
        }
        binding.textCurrentMember.setText(profile.name);
        binding.textProfileIdentity.setText(profile.name
                + "\n工号：" + profile.employeeNo
                + "\n部门：" + profile.department);
        renderConfirmedRole();
    }

}
