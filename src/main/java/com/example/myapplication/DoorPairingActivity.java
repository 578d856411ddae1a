/*
 * Pairs this phone with a door by six-digit code, administers it once paired, and unbinds it.
 * Pairing goes through LAN discovery plus a password-authenticated exchange, an imported
 * invitation, or a chosen nearby BLE fallback; administrator rights can be recovered or taken over
 * with on-site confirmation. Once paired, the screen drives the administrator web window, one-time
 * links, TLS certificate rotation and self-unbinding. Each long flow holds a PageOperation whose
 * generation and BLE pause lease come from beginOperation and end through finishOperation or
 * cancelOperation. Every async callback compares its captured generation first, so stale results
 * are dropped. Timed work shares one Handler; onResume enables admin web requests, onPause cancels
 * them, and onStop cancels pairing flows.
 */
package com.example.myapplication;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.nsd.NsdManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.example.myapplication.databinding.ActivityDoorPairingBinding;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The screen has two modes. The pairing panels collect a code or invitation; the
 * configured-account panel shows role, admin web and maintenance controls. showPairingForm and
 * showConfiguredAccount switch between them, and onCreate picks the second when a credential is
 * already stored.
 */
public class DoorPairingActivity extends AppCompatActivity {

    /**
     * Records which flow asked for Bluetooth permissions. The one shared permission launcher uses
     * it to resume that flow after the system dialog; BOOTSTRAP resumes physical recovery,
     * ADMIN_TAKEOVER resumes the takeover prompt, and PAIRING_CODE resumes the nearby BLE
     * fallback.
     */
    private enum PendingBluetoothAction {
        NONE,
        BOOTSTRAP,
        ADMIN_TAKEOVER,
        PAIRING_CODE
    }

    /**
     * Says what to do with the browser grant once an ENABLE request returns a status.
     * applyAdminWebStatus reads it exactly once and resets it to NONE. It then either launches the
     * phone browser screen or copies a desktop link.
     */
    private enum PendingAdminWebAction {
        NONE,
        OPEN_MOBILE_WEB,
        COPY_DESKTOP_LINK
    }

    /**
     * Groups one page-level operation: a fixed owner tag, the generation of its current run and an
     * optional BLE pause lease.
     * An operation is active exactly while lease is non-null. Generation tells a current callback
     * apart from one belonging to an earlier or cancelled run.
     */
    private static final class PageOperation {
        /**
         * Passed as the tag to acquireInteractiveBlePause, so the service can tell which page
         * operation holds each pause.
         */
        final String owner;
        /**
         * Drawn from the shared nextOperationGeneration counter. finishOperation resets it to 0,
         * and cancelOperation moves it to a fresh number, so a callback holding an older value
         * fails every isCurrent… check.
         */
        long generation;
        AutoDoorUnlockService.InteractiveBlePauseLease lease;

        PageOperation(String owner) {
            this.owner = owner;
        }
    }

    /**
     * Keeps a normalized record of the last failed LAN exchange for copying to support. The
     * constructor clamps each field to a small fixed set, except errorCategory, which passes
     * through any non-empty code. The exported text therefore carries no pairing code, address or
     * key material.
     */
    private static final class LanPakeDiagnostic {
        private final long operationGeneration;
        private final int candidateCount;
        private final String addressFamily;
        private final String phase;
        private final String errorCategory;
        private final int httpStatus;
        private final boolean rateRetryUsed;

        LanPakeDiagnostic(long operationGeneration, int candidateCount, String addressFamily,
                String phase, String errorCategory, int httpStatus, boolean rateRetryUsed) {
            // A negative generation is recorded as 0.
            this.operationGeneration = Math.max(0L, operationGeneration);
            this.candidateCount = Math.max(0, candidateCount);
            // Any value other than "ipv6", including null, is recorded as "ipv4".
            this.addressFamily = "ipv6".equals(addressFamily) ? "ipv6" : "ipv4";
            // Only "confirm" and "round2" are kept; any other phase, null included, is reported as
            // "start".
            this.phase = "confirm".equals(phase)
                    ? "confirm"
                    : "round2".equals(phase) ? "round2" : "start";
            // A null or empty category falls back to the generic LAN_PAIRING_FAILED, so the export
            // never shows an empty category.
            this.errorCategory = errorCategory == null || errorCategory.isEmpty()
                    ? "LAN_PAIRING_FAILED" : errorCategory;
            // Values outside 100..599 are stored as 0, which export renders as "none". For
            // example, 429 is kept but 42 becomes 0.
            this.httpStatus = httpStatus >= 100 && httpStatus <= 599 ? httpStatus : 0;
            this.rateRetryUsed = rateRetryUsed;
        }

        String export() {
            // Only the status class is exported: 429 becomes "4xx" by integer division, and 0
            // becomes "none".
            String httpClass = httpStatus == 0 ? "none" : (httpStatus / 100) + "xx";
            // The JSON is built by plain string concatenation. The field order and the format
            // marker are what consumers of the copied text see.
            return "{\n"
                    + "  \"format\": \"REFU_APP_LAN_PAIRING_DIAGNOSTIC_V1\",\n"
                    + "  \"appVersionName\": \"2.55\",\n"
                    + "  \"appVersionCode\": 155,\n"
                    + "  \"protocol\": \"ecjpake-p256-sha256-v2\",\n"
                    + "  \"operationGeneration\": " + operationGeneration + ",\n"
                    + "  \"candidateCount\": " + candidateCount + ",\n"
                    + "  \"addressFamily\": \"" + addressFamily + "\",\n"
                    + "  \"phase\": \"" + phase + "\",\n"
                    + "  \"errorCategory\": \"" + errorCategory + "\",\n"
                    + "  \"httpStatusClass\": \"" + httpClass + "\",\n"
                    + "  \"rateRetryUsed\": " + rateRetryUsed + "\n"
                    + "}";
        }
    }

    /**
     * Delay between background administrator-role refreshes while the account panel is visible and
     * the activity is resumed.
     */
    private static final long ADMIN_ROLE_REFRESH_INTERVAL_MS = 5_000L;
    /**
     * Limit on how long an administrator takeover waits for background auto-unlock BLE to go idle
     * before it fails with TAKEOVER_BLE_QUIESCENCE_TIMEOUT.
     */
    private static final long ADMIN_TAKEOVER_BLE_QUIESCENCE_TIMEOUT_MS = 2_500L;
    /**
     * Passed to awaitScannerStopped. If the background scanner has not stopped within this time,
     * the admin web request fails before any HTTPS call is sent.
     */
    private static final long ADMIN_WEB_BLE_QUIESCENCE_TIMEOUT_MS = 2_000L;
    private static final long PAIRING_CODE_BLE_QUIESCENCE_TIMEOUT_MS = 2_500L;
    /**
     * Used as the owner tag of adminWebRequestOperation, so that lease is identified under this
     * key.
     */
    private static final String ADMIN_WEB_OPERATION_KEY = "admin_web_request";

    private ActivityDoorPairingBinding binding;
    private DoorBootstrapBleReceiver bootstrapBleReceiver;
    private DoorBootstrapEnrollmentClient.Enrollment bootstrapEnrollment;
    private DoorLocalCredentials.BootstrapRecoveryKey bootstrapRecoveryKey;
    private DoorPairingCodeEnrollmentClient.EnrollmentAttempt pairingEnrollmentAttempt;
    private DoorAdminTakeoverClient.Operation adminTakeoverHttpOperation;
    private DoorAdminWebClient.Operation adminWebHttpOperation;
    private DoorPairingInvitation pairingInvitation;
    /**
     * Six-digit confirmation code delivered by the recovery claim's onSas.
     * completePhysicalAdministratorRecovery refuses to approve unless it matches exactly six
     * digits, and invalidateBootstrapEnrollment resets it to empty.
     */
    private String bootstrapSas = "";
    /**
     * One Handler serves the admin web countdown, the role refresh, the LAN rate-limit retry and
     * the desktop link expiry. removeCallbacksAndMessages(null) therefore cancels all of them
     * together. The no-argument constructor binds to the looper of the thread that builds the
     * activity.
     */
    private final Handler countdownHandler = new Handler();
    /**
     * A single thread runs TLS rotation steps in submission order, so stage, activate, confirm and
     * cancel calls never overlap. onDestroy shuts it down.
     */
    private final ExecutorService tlsRotationExecutor = Executors.newSingleThreadExecutor();
    /**
     * Held from onStart to onStop so background auto-unlock BLE stays paused while the screen is
     * visible. It is independent of the per-operation leases.
     */
    private AutoDoorUnlockService.InteractiveBlePauseLease screenBlePauseLease;
    private AutoDoorUnlockService.InteractiveBlePauseLease wifiSettingsBlePauseLease;
    private AutoDoorUnlockService.InteractiveBlePauseLease scannerBlePauseLease;
    /**
     * Lease that pauses background BLE scanning for one admin web request. requestAdminWeb stores
     * it, and it is closed on success, failure, cancellation or when a stale wait completes.
     */
    private AutoDoorUnlockService.ScanOnlyNetworkLease adminWebScanLease;
    /**
     * True only between onResume and onPause. requestAdminWeb and isCurrentAdminWebRequest refuse
     * to act while it is false, so no admin web traffic runs while the activity is paused.
     */
    private boolean adminWebInteractionActive;
    /**
     * Blocks overlapping admin web requests. It is set at the start of requestAdminWeb and cleared
     * by failure, pause, early exits, or applyAdminWebStatus once the operation lease is released.
     */
    private boolean adminWebRequestInFlight;
    /**
     * Bumped by showPairingForm, onStop and finishLocallyRevokedCredential. A reconciliation
     * thread that finishes after a bump is ignored by finishCredentialReconciliation.
     */
    private long credentialReconciliationGeneration;
    private boolean credentialReconciliationInFlight;
    /**
     * One counter feeds all four PageOperations, so no two runs of any operation share a
     * generation number.
     */
    private long nextOperationGeneration;
    private final PageOperation pairingRequestOperation = new PageOperation("pairing_request");
    private final PageOperation bootstrapRecoveryOperation = new PageOperation("bootstrap_recovery");
    private final PageOperation adminTakeoverOperation = new PageOperation("admin_takeover");
    private final PageOperation adminWebRequestOperation = new PageOperation(ADMIN_WEB_OPERATION_KEY);
    /**
     * One-time browser grant received from an ENABLE status. It is valid only while
     * hasActiveAdminWebBrowserGrant accepts it, and it is emptied as soon as it is used or becomes
     * stale.
     */
    private String adminWebBrowserGrant = "";
    private long adminWebBrowserGrantDeadlineElapsedRealtime;
    private int adminWebBrowserGrantLifetimeSeconds;
    /**
     * Elapsed-realtime moment when the admin web window closes. It is 0 when the window is closed
     * or the activity is paused, which stops countdownRunnable from rescheduling.
     */
    private long adminWebDeadlineElapsedRealtime;
    private DoorAdminWebStatus currentAdminWebStatus;
    private PendingAdminWebAction pendingAdminWebAction = PendingAdminWebAction.NONE;
    private final DoorDesktopAdminWebLinkState desktopAdminWebLinkState =
            new DoorDesktopAdminWebLinkState();
    /**
     * Handle of the manual-copy sheet shown when the clipboard write fails. Keeping it lets only
     * one such sheet exist and lets clearing the link close it.
     */
    private RefuDialogs.TextInputHandle desktopAdminWebClipboardFailureDialog;
    private AutoDoorUnlockService.InteractiveBleQuiescenceWait adminTakeoverQuiescenceWait;
    private PendingBluetoothAction pendingBluetoothAction = PendingBluetoothAction.NONE;
    private AutoDoorUnlockService.InteractiveBleQuiescenceWait pairingCodeQuiescenceWait;
    /**
     * Client request id created for each new pairing attempt and passed into
     * DoorPairingCodeEnrollmentClient.newAttempt. The LAN, invitation and BLE paths each create
     * one, and it is reset to empty on cancel, discard or success.
     */
    private String pairingCodeRequestId = "";
    /**
     * True while the nearby BLE fallback is waiting for quiescence or scanning. It makes the close
     * button cancel that search instead of finishing.
     */
    private boolean pairingCodeBleFallbackActive;
    /**
     * True from LAN discovery start until the exchange succeeds, fails or is cancelled. Every LAN
     * callback checks it through isCurrentLanPairing.
     */
    private boolean lanPairingActive;
    private int lanPairingCandidateCount;
    private DoorLanPairingDiscovery.Session lanPairingDiscovery;
    private DoorLocalHttpsClient.WifiSession lanPairingWifiSession;
    private DoorLanPakeClient.Attempt lanPakeAttempt;
    private LanPakeDiagnostic lanPakeDiagnostic;
    /**
     * Pending retry after a rate-limited LAN exchange. It is kept so cancelLanPakeRateRetry can
     * remove it from the handler.
     */
    private Runnable lanPakeRateRetryRunnable;
    /**
     * Number of rate-limit retries in the current LAN run. Only the first rate-limited failure is
     * retried, and the value also feeds the diagnostic's rateRetryUsed flag.
     */
    private int lanPakeRateRetryCount;
    /**
     * Blocks a second unbind while the revocation thread runs. It is cleared on failure or after
     * local cleanup.
     */
    private boolean selfRevocationInFlight;
    /**
     * Set while code changes the switch, so the change listener does not turn that programmatic
     * change into an ENABLE or DISABLE request.
     */
    private boolean updatingAdminWebSwitch;
    /**
     * Updates the countdown once per second and reschedules itself only while the deadline is
     * still in the future. The final tick at or after the deadline lets updateAdminWebCountdown
     * show the expiry.
     */
    private final Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            updateAdminWebCountdown();
            if (adminWebDeadlineElapsedRealtime > SystemClock.elapsedRealtime()) {
                countdownHandler.postDelayed(this, 1_000L);
            }
        }
    };
    private final Runnable desktopAdminWebLinkExpiryRunnable =
            this::expireDesktopAdminWebLink;
    /**
     * All conditions are checked again when the runnable fires, because the activity may have
     * paused, unbound or switched panels during the 5 s delay.
     */
    private final Runnable adminRoleRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (!adminWebInteractionActive || !DoorLocalCredentials.isConfigured(
                    DoorPairingActivity.this) || binding.configuredAccountPanel.getVisibility() != View.VISIBLE) {
                return;
            }
            refreshAdminWebStatus();
        }
    };

    /**
     * Shared result handler for every Bluetooth permission request. Access counts as granted only
     * if the result map is non-empty and every entry is TRUE, so an empty result from a dismissed
     * request counts as denied.
     */
    private final ActivityResultLauncher<String[]> bootstrapBluetoothPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            result -> {
                boolean granted = !result.isEmpty();
                for (Boolean value : result.values()) {
                    granted &= Boolean.TRUE.equals(value);
                }
                // The pending action is read and reset before dispatch, so a later unrelated
                // permission result cannot resume the same flow twice.
                PendingBluetoothAction action = pendingBluetoothAction;
                pendingBluetoothAction = PendingBluetoothAction.NONE;
                if (granted) {
                    if (action == PendingBluetoothAction.ADMIN_TAKEOVER) {
                        promptAdministratorTakeover();
                    } else if (action == PendingBluetoothAction.BOOTSTRAP) {
                        promptPhysicalAdministratorRecovery();
                    } else if (action == PendingBluetoothAction.PAIRING_CODE) {
                        // The code is re-read from the input field because the pending action does
                        // not carry it. The fallback then validates it again.
                        startNearbyBleFallbackAfterPermission(binding.inputPairingCode.getText()
                                .toString().trim());
                    }
                } else {
                    String code = action == PendingBluetoothAction.ADMIN_TAKEOVER
                            ? "TAKEOVER_PERMISSION_DENIED" : "BOOTSTRAP_PERMISSION_DENIED";
                    if (action == PendingBluetoothAction.ADMIN_TAKEOVER) {
                        showAdministratorTakeoverFailure(code);
                    } else if (action == PendingBluetoothAction.PAIRING_CODE) {
                        showError("需要蓝牙扫描与连接权限才能发现附近的门禁。");
                    } else {
                        showError("需要蓝牙扫描与连接权限才能领取 GPIO9 BOOT 恢复信息。");
                    }
                }
            });

    /**
     * The Wi-Fi settings pause is released in a post to the root view after the settings screen
     * returns. That pause was taken in openWifiSettings.
     */
    private final ActivityResultLauncher<Intent> wifiSettingsLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result ->
                    binding.getRoot().post(this::releaseWifiSettingsBlePause));

    private final ActivityResultLauncher<String> pairingCameraPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                if (Boolean.TRUE.equals(granted)) {
                    launchInvitationScanner();
                } else {
                    showError("需要相机权限才能扫描管理员提供的绑定邀请二维码。");
                }
            });

    private final ActivityResultLauncher<ScanOptions> pairingInvitationScannerLauncher =
            registerForActivityResult(new ScanContract(), result -> {
                // The QR scanner policy decides whether the scanner's BLE pause ends as soon as a
                // result arrives. A null result or null contents means the scan was abandoned and
                // nothing is imported.
                if (DoorPairingQrScanPolicy.shouldReleaseScannerLeaseAfterScannerResult()) {
                    releaseScannerBlePause();
                }
                if (result == null || result.getContents() == null) {
                    return;
                }
                importPairingInvitation(result.getContents());
            });

    private final ActivityResultLauncher<Intent> userManagementLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                // User management reports a lost administrator role through the boolean extra
                // "admin_access_lost". This screen then drops its admin controls immediately
                // instead of waiting for the next refresh.
                if (result.getResultCode() == RESULT_OK && result.getData() != null
                        && result.getData().getBooleanExtra("admin_access_lost", false)) {
                    showAdministratorAccessLost();
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        binding = ActivityDoorPairingBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        SystemBarInsets.apply(binding.getRoot());
        binding.textAppVersion.setText("App 2.55");
        // Leftover recovery material from an earlier interrupted run is cleaned up before any flow
        // can start.
        DoorLocalCredentials.cleanupAbandonedRecovery(this);
        // A server-confirmed self-unbind from an earlier run is resumed here; the cleanup itself
        // runs in a posted step.
        recoverConfirmedSelfRevocation();

        // A single BLE receiver is shared by the pairing-code fallback, physical recovery and
        // administrator takeover. Each flow cancels the others before using it.
        bootstrapBleReceiver = new DoorBootstrapBleReceiver(this);

        binding.btnPairClaim.setOnClickListener(v -> claim());
        binding.btnPairScanInvitation.setOnClickListener(v -> startInvitationScan());
        binding.btnPairPasteInvitation.setOnClickListener(v -> pastePairingInvitation());
        binding.btnPairBootstrap.setOnClickListener(v -> beginPhysicalAdministratorRecovery());
        binding.btnPairCheck.setOnClickListener(v -> checkApproval());
        binding.btnCopyBleDiagnostics.setOnClickListener(v -> copyConfiguredAccountDiagnostics());
        binding.btnCopyRadioNetworkDiagnostics.setOnClickListener(v -> copyRadioNetworkDiagnostics());
        binding.btnPairCopyBleDiagnostics.setOnClickListener(v -> copyPairingDiagnostics());
        // The close button has three jobs: it cancels an active LAN pairing, else cancels an
        // active BLE fallback, else finishes the activity. Its label is changed to match in the
        // respective start methods.
        binding.btnPairClose.setOnClickListener(v -> {
            if (lanPairingActive) {
                cancelLanPairing();
            } else if (pairingCodeBleFallbackActive) {
                cancelPairingCodeBleFallback();
            } else {
                finish();
            }
        });
        binding.btnPairRebind.setOnClickListener(v -> showPairingForm());
        binding.btnLocalUnbind.setOnClickListener(v -> confirmLocalUnbind());
        binding.btnPairWifiSettings.setOnClickListener(v -> openWifiSettings());
        binding.btnOpenAdminWeb.setOnClickListener(v -> openAdminWeb());
        binding.btnCopyDesktopAdminWebLink.setOnClickListener(v ->
                copyDesktopAdminWebLink());
        binding.btnDisableAdminWeb.setOnClickListener(v ->
                requestAdminWebAction(DoorAdminWebClient.Action.DISABLE));
        binding.btnRefreshAdminWebStatus.setOnClickListener(v -> refreshAdminWebStatus(true));
        binding.btnAdminWifiSettings.setOnClickListener(v -> openWifiSettings());
        binding.btnRecoverLanEndpoint.setOnClickListener(v -> showEndpointRecoveryDialog());
        binding.btnUserManagement.setOnClickListener(v -> userManagementLauncher.launch(
                new Intent(this, DoorUserManagementActivity.class)));
        binding.btnFirmwareUpdate.setOnClickListener(v -> startActivity(
                new Intent(this, DoorFirmwareUpdateActivity.class)));
        binding.btnTlsCertificateRotation.setOnClickListener(v -> inspectTlsRotation());
        binding.btnCopyAdminTakeoverRequest.setOnClickListener(v -> copyAdministratorTakeoverRequest());
        binding.btnCompleteAdminTakeover.setOnClickListener(v -> beginAdministratorTakeover());
        binding.btnReturnToDoorHome.setOnClickListener(v -> finish());
        // User toggles map to ENABLE or DISABLE. Changes made by code are suppressed by
        // updatingAdminWebSwitch.
        binding.switchAdminWeb.setOnCheckedChangeListener((button, checked) -> {
            if (!updatingAdminWebSwitch) {
                requestAdminWebAction(checked ? DoorAdminWebClient.Action.ENABLE : DoorAdminWebClient.Action.DISABLE);
            }
        });
        binding.btnPairCheck.setVisibility(View.GONE);
        binding.textPairSas.setVisibility(View.GONE);

        // Without a stored credential the pairing panels stay as inflated; otherwise the account
        // panel replaces them.
        if (DoorLocalCredentials.isConfigured(this)) {
            showConfiguredAccount();
        }
    }

    /**
     * Resolves the user's "start" click. A stored enrollment attempt is resumed; an imported
     * invitation goes straight to certificate-pinned enrollment; a bare code starts LAN discovery.
     * Every path first requires exactly six digits, Wi-Fi and a clean slate of temporary pairing
     * keys.
     */
    private void claim() {
        // Claiming ends any running physical recovery first, releasing its operation lease,
        // receiver use and recovery key.
        cancelPhysicalAdministratorRecovery();
        if (pairingEnrollmentAttempt != null) {
            continuePairingEnrollment();
            return;
        }
        DoorPairingInvitation invitation = pairingInvitation;
        // Expiry is only enforced when the invitation says its clock is trusted. An invitation
        // expiring at second 1000 counts as expired at second 1000, because the test is <=.
        if (invitation != null && invitation.clockTrusted()
                && invitation.expiresAtEpochSeconds()
                <= System.currentTimeMillis() / 1000L) {
            pairingInvitation = null;
            showError("绑定邀请已过期，请让管理员重新生成六位配对码。");
            return;
        }
        // An imported invitation's code takes priority over whatever is typed in the field.
        String code = invitation == null
                ? binding.inputPairingCode.getText().toString().trim() : invitation.code();
        // Exactly six ASCII digits after trimming: "123456" passes, "12345" and "12 3456" fail.
        if (!code.matches("[0-9]{6}")) {
            showError("请输入管理员提供的 6 位配对码。");
            return;
        }
        if (!DoorLocalHttpsClient.hasWifiNetwork(this)) {
            showPairingNetworkFailure("LOCAL_WIFI_REQUIRED");
            return;
        }
        if (invitation != null) {
            // Temporary keys left by an unfinished earlier attempt must be removed before new ones
            // are made. If removal fails, the claim stops.
            if (!DoorLocalCredentials.cleanupAbandonedPairingKeys(this)) {
                showError("无法安全清理上次未完成绑定留下的临时凭据。请重启 App 后重试。");
                return;
            }
            binding.btnPairClaim.setEnabled(false);
            binding.textPairStatus.setText("正在固定证书并兑换配对码…");
            binding.textPairError.setText("");
            // Takes the pairing operation's BLE pause and a fresh generation. The enrollment
            // callbacks compare against this generation.
            long operationGeneration = beginOperation(pairingRequestOperation);
            pairingCodeRequestId = DoorPairingCodeEnrollmentClient.newClientRequestId();
            try {
                pairingEnrollmentAttempt = DoorPairingCodeEnrollmentClient.newAttempt(
                        invitation.discovery(), code, pairingCodeRequestId);
                beginPairingEnrollment(operationGeneration, pairingEnrollmentAttempt);
            } catch (IllegalArgumentException exception) {
                // An invalid invitation ends the operation; if the operation was already replaced,
                // the UI is left to the newer run.
                if (!finishOperation(pairingRequestOperation, operationGeneration)) {
                    return;
                }
                binding.btnPairClaim.setEnabled(true);
                showError("绑定邀请内容无效，请让管理员重新生成。");
            }
            return;
        }

        if (!DoorLocalCredentials.cleanupAbandonedPairingKeys(this)) {
            showError("无法安全清理上次未完成绑定留下的临时凭据。请重启 App 后重试。");
            return;
        }
        startLanPairingDiscovery(code);
    }

    /**
     * Starts the code-only path. It opens a Wi-Fi session, then runs mDNS discovery for compatible
     * doors, then either proceeds with the single candidate or asks the user to choose. Every
     * failure funnels through finishLanPairing, which releases the operation and offers fallbacks.
     */
    private void startLanPairingDiscovery(String code) {
        binding.btnPairClaim.setEnabled(false);
        binding.btnPairClose.setText("取消局域网绑定");
        binding.textPairStatus.setText("正在当前 Wi-Fi 搜索支持安全六码绑定的门禁…");
        binding.textPairError.setText("");
        long operationGeneration = beginOperation(pairingRequestOperation);
        pairingCodeRequestId = DoorPairingCodeEnrollmentClient.newClientRequestId();
        lanPairingActive = true;
        lanPairingCandidateCount = 0;
        lanPakeDiagnostic = null;
        lanPakeRateRetryCount = 0;
        // Drops any retry left queued from an earlier run, so it cannot fire into this one.
        cancelLanPakeRateRetry();
        try {
            // Session opening failures are mapped to a failure code; for example, Wi-Fi loss
            // becomes a code that shouldOfferWifiSettings may accept.
            lanPairingWifiSession = DoorLocalHttpsClient.openWifiSession(this);
        } catch (Exception exception) {
            finishLanPairing(operationGeneration, code,
                    DoorLocalNetworkPolicy.failureCode(exception));
            return;
        }
        NsdManager manager = getSystemService(NsdManager.class);
        if (manager == null) {
            finishLanPairing(operationGeneration, code, "LAN_PAIRING_DISCOVERY_FAILED");
            return;
        }
        try {
            lanPairingDiscovery = DoorLanPairingDiscovery.start(manager,
                    new DoorLanPairingDiscovery.Callback() {
                        @Override
                        public void onCandidates(List<DoorLanPairingCandidate> candidates) {
                            // Discovery results that arrive after a cancel or a newer run are
                            // ignored.
                            if (!isCurrentLanPairing(operationGeneration)) {
                                return;
                            }
                            // Discovery has finished, so there is nothing left to cancel on it.
                            lanPairingDiscovery = null;
                            lanPairingCandidateCount = candidates.size();
                            // Exactly one candidate is used without asking; any other count goes
                            // to the chooser dialog.
                            if (candidates.size() == 1) {
                                startLanPake(operationGeneration, code, candidates.get(0));
                            } else {
                                chooseLanPairingCandidate(operationGeneration, code, candidates);
                            }
                        }

                        @Override
                        public void onFailure(String failure) {
                            if (!isCurrentLanPairing(operationGeneration)) {
                                return;
                            }
                            lanPairingDiscovery = null;
                            finishLanPairing(operationGeneration, code, failure);
                        }
                    });
        } catch (RuntimeException exception) {
            finishLanPairing(operationGeneration, code, "LAN_PAIRING_DISCOVERY_FAILED");
        }
    }

    /**
     * Builds one label per candidate as "service name（door id）" on one line and the host address
     * on the next. The door id is omitted when it is empty. The chosen index maps back into the
     * same list, and dismissing with the cancel action calls cancelLanPairing.
     */
    private void chooseLanPairingCandidate(long operationGeneration, String code,
                                           List<DoorLanPairingCandidate> candidates) {
        if (!isCurrentLanPairing(operationGeneration)) {
            return;
        }
        String[] labels = new String[candidates.size()];
        for (int index = 0; index < candidates.size(); index++) {
            DoorLanPairingCandidate candidate = candidates.get(index);
            String identity = candidate.doorId().isEmpty() ? candidate.serviceName()
                    : candidate.serviceName() + "（" + candidate.doorId() + "）";
            labels[index] = identity + "\n" + candidate.address().getHostAddress();
        }
        List<DoorLanPairingCandidate> choices = candidates;
        RefuDialogs.showChoice(this, "选择要绑定的门禁",
                "当前 Wi-Fi 发现多台兼容门禁。mDNS 名称只用于选择，不会作为身份或证书信任依据。",
                labels, 0, (dialog, selected, ignored) -> {
                    dialog.dismiss();
                    if (isCurrentLanPairing(operationGeneration)) {
                        startLanPake(operationGeneration, code, choices.get(selected));
                    }
                }, "继续", this::cancelLanPairing);
    }

    /**
     * Runs one password-authenticated exchange with a candidate using the six-digit code. A new
     * attempt object is made for every try, including the rate-limit retry. Callbacks accept a
     * result only if both the generation and that exact attempt object are still current.
     */
    private void startLanPake(long operationGeneration, String code, DoorLanPairingCandidate candidate) {
        if (!isCurrentLanPairing(operationGeneration)) return;
        cancelLanPakeRateRetry();
        binding.textPairStatus.setText("已选择门禁；正在用六码执行双向安全验证…");
        try {
            // An input the client rejects ends the pairing with LAN_PAIRING_INPUT_INVALID before
            // anything is sent.
            lanPakeAttempt = DoorLanPakeClient.newAttempt(code);
        } catch (IllegalArgumentException ignored) {
            finishLanPairing(operationGeneration, code, "LAN_PAIRING_INPUT_INVALID");
            return;
        }
        DoorLanPakeClient.Attempt attempt = lanPakeAttempt;
        DoorLocalHttpsClient.WifiSession wifi = lanPairingWifiSession;
        try {
            // The Wi-Fi session is checked again right before sending, because the network may
            // have changed since discovery.
            wifi.requireAvailable();
        } catch (Exception networkFailure) {
            finishLanPairing(operationGeneration, code,
                    DoorLocalNetworkPolicy.failureCode(networkFailure));
            return;
        }
        DoorLanPairingCandidate candidate1 = candidate;
        DoorLanPakeClient.enroll(wifi, candidate1, attempt,
                new DoorLanPakeClient.Callback() {
                    @Override
                    public void onSuccess(DoorBootstrapInfo discovery) {
                        // On success the LAN phase ends, but the pairing operation keeps its lease
                        // and generation. Certificate pinning and code redemption then continue
                        // under the same generation.
                        if (!isCurrentLanPairing(operationGeneration) || lanPakeAttempt != attempt) return;
                        lanPakeAttempt = null;
                        lanPairingWifiSession = null;
                        lanPairingActive = false;
                        restoreLanPairingCancelButton();
                        binding.textPairStatus.setText("安全验证完成；正在固定证书并兑换配对码…");
                        try {
                            pairingEnrollmentAttempt = DoorPairingCodeEnrollmentClient.newAttempt(
                                    discovery, code, pairingCodeRequestId);
                            beginPairingEnrollment(operationGeneration, pairingEnrollmentAttempt);
                        } catch (IllegalArgumentException invalidCandidate) {
                            if (!finishOperation(pairingRequestOperation, operationGeneration)) return;
                            binding.btnPairClaim.setEnabled(true);
                            showError("门禁返回的安全绑定信息无效，未保存任何凭据。");
                        }
                    }

                    @Override
                    public void onFailure(DoorLanPakeClient.Failure failure) {
                        if (!isCurrentLanPairing(operationGeneration) || lanPakeAttempt != attempt) return;
                        lanPakeAttempt = null;
                        // Only the first rate-limited failure of a run is retried, and only when
                        // the failure itself allows it; a second one falls through to normal
                        // failure handling.
                        if (failure.canRetryAfterRateLimit() && lanPakeRateRetryCount == 0) {
                            scheduleLanPakeRateRetry(operationGeneration, code, candidate1,
                                    failure.retryAfterMs);
                            return;
                        }
                        // The failure is recorded before finishLanPairing, because
                        // recordLanPakeFailure requires isCurrentLanPairing, which
                        // finishLanPairing turns false.
                        recordLanPakeFailure(operationGeneration, candidate1, failure);
                        finishLanPairing(operationGeneration, code, failure.code);
                    }
                });
    }

    /**
     * Retries the same candidate once after a short, cancellable delay; a delay outside
     * (0, 2000] ms ends the pairing as rate limited.
     */
    private void scheduleLanPakeRateRetry(long operationGeneration, String code,
            DoorLanPairingCandidate candidate, long delayMs) {
        // Out-of-range delays end the run: for example, 0 ms or 3000 ms both finish with
        // PAIRING_RATE_LIMITED. An already stale run is left alone, because finishLanPairing
        // checks the generation first.
        if (!isCurrentLanPairing(operationGeneration) || delayMs <= 0
                || delayMs > 2000L) {
            finishLanPairing(operationGeneration, code, "PAIRING_RATE_LIMITED");
            return;
        }
        // Counting the retry here stops a second rate limit from scheduling another one.
        lanPakeRateRetryCount++;
        final long displayDelayMs = Math.max(1L, delayMs);
        // Seconds are rounded up for display: 1500 ms shows as (1500 + 999) / 1000 = 2 seconds.
        binding.textPairStatus.setText("门禁正在短暂保护本次绑定；将在 "
                + ((displayDelayMs + 999L) / 1000L) + " 秒后安全重试一次…");
        // The runnable clears its own reference first, so a later cancelLanPakeRateRetry does not
        // try to remove a retry that already ran.
        lanPakeRateRetryRunnable = () -> {
            lanPakeRateRetryRunnable = null;
            if (isCurrentLanPairing(operationGeneration)) {
                startLanPake(operationGeneration, code, candidate);
            }
        };
        countdownHandler.postDelayed(lanPakeRateRetryRunnable, displayDelayMs);
    }

    /**
     * No-op when no retry is queued.
     */
    private void cancelLanPakeRateRetry() {
        if (lanPakeRateRetryRunnable != null) {
            countdownHandler.removeCallbacks(lanPakeRateRetryRunnable);
            lanPakeRateRetryRunnable = null;
        }
    }

    /**
     * Requires both the LAN phase flag and a current pairing generation, so results that arrive
     * after the LAN phase ended or after a cancel are dropped.
     */
    private boolean isCurrentLanPairing(long generation) {
        return lanPairingActive && isCurrentPairingRequest(generation);
    }

    /**
     * Shuts the LAN run down in a fixed order: the pending retry, then discovery, then the
     * in-flight exchange, then the Wi-Fi session reference. The operation is released only
     * afterwards. If the operation no longer matches, the fallback dialog is not shown.
     */
    private void finishLanPairing(long generation, String code, String reason) {
        if (!isCurrentLanPairing(generation)) return;
        lanPairingActive = false;
        cancelLanPakeRateRetry();
        if (lanPairingDiscovery != null) {
            lanPairingDiscovery.cancel();
            lanPairingDiscovery = null;
        }
        if (lanPakeAttempt != null) {
            lanPakeAttempt.cancel();
            lanPakeAttempt = null;
        }
        lanPairingWifiSession = null;
        lanPakeRateRetryCount = 0;
        if (!finishOperation(pairingRequestOperation, generation)) return;
        restoreLanPairingCancelButton();
        binding.btnPairClaim.setEnabled(true);
        // Discovery or exchange failure hands the same code to the fallback chooser, so the user
        // decides how to continue.
        showLanPairingFallbacks(code, reason);
    }

    /**
     * Turns a LAN failure code into a user message; any unlisted code falls back to a generic
     * message. It then shows the LAN diagnostic button and offers Wi-Fi settings when the policy
     * allows. BLE is never started automatically: the choice dialog starts the BLE fallback for
     * item 0 and the invitation scan for item 1.
     */
    private void showLanPairingFallbacks(String code, String reason) {
        String diagnostic;
        if ("LAN_PAIRING_FIRMWARE_UPGRADE_REQUIRED".equals(reason)) {
            diagnostic = "已发现门禁，但它的安全六码局域网绑定协议版本过旧。请先升级门禁固件，再重新输入当前六码。";
        } else if ("LAN_PAIRING_NOT_FOUND".equals(reason)) {
            diagnostic = "当前 Wi-Fi 未发现支持安全六码局域网绑定的门禁。它可能是旧固件，路由器也可能屏蔽了 mDNS。";
        } else if ("LAN_PAIRING_DISCOVERY_FAILED".equals(reason)) {
            diagnostic = "系统未能完成门禁 mDNS 搜索。请确认手机与门禁处于同一允许相互访问的 Wi-Fi，且路由器未屏蔽 mDNS。";
        } else if ("LOCAL_WIFI_REQUIRED".equals(reason)) {
            diagnostic = "局域网已切换或不可用；已取消本次安全绑定，未信任任何发现信息。";
        } else if ("DOOR_LAN_UNREACHABLE".equals(reason)) {
            diagnostic = "已发现门禁但当前 Wi-Fi 无法到达它。请检查客户端隔离、门禁电源和局域网连通性。";
        } else if ("HTTP_404".equals(reason)) {
            diagnostic = "所选门禁不支持安全六码局域网绑定（旧固件）。";
        } else if ("PAIRING_CODE_INVALID".equals(reason) || "PAIRING_CODE_LOCKED".equals(reason)
                || "PAIRING_CODE_EXPIRED".equals(reason) || "PAIRING_CODE_SUPERSEDED".equals(reason)
                || "PAIRING_ACTIVE".equals(reason)) {
            diagnostic = DoorLocalNetworkPolicy.pairingFailureMessage(reason);
        } else if ("PAIRING_BUSY".equals(reason)) {
            diagnostic = "门禁正在处理另一台手机的安全绑定，请稍后重新输入六码再试。";
        } else if ("PAIRING_UNAVAILABLE".equals(reason)) {
            diagnostic = "门禁暂时无法建立局域网安全绑定，请稍后重试。";
        } else if ("PAIRING_CRYPTO_UNAVAILABLE".equals(reason)) {
            diagnostic = "门禁安全绑定组件暂时不可用，请稍后重试。";
        } else if ("PAIRING_SESSION_EXPIRED".equals(reason)) {
            diagnostic = "安全绑定会话已失效，请重新输入当前六码。";
        } else if ("PAIRING_RATE_LIMITED".equals(reason)) {
            diagnostic = "门禁短时间内已收到多次绑定开始请求；受控重试未完成，请稍后重新输入六码。";
        } else if ("INVALID_LAN_PAKE".equals(reason)) {
            diagnostic = "门禁未接受本次安全绑定数据。请重新打开绑定页并输入当前六码后重试。";
        } else if ("PAIRING_PROOF_REJECTED".equals(reason)) {
            diagnostic = "局域网安全绑定证明校验失败，请确认 App 与门禁版本后重新尝试。";
        } else {
            diagnostic = "局域网安全验证未完成。未信任门禁证书、地址或任何返回数据。";
        }
        binding.textPairStatus.setText("绑定未完成");
        // The same message is shown in the error text and in the dialog, with a reminder of the
        // two alternative paths.
        binding.textPairError.setText(diagnostic + " 可改用完整邀请，或在门禁附近手动使用 BLE。\n");
        showLanPakeDiagnosticButton();
        binding.btnPairWifiSettings.setVisibility(
                DoorLocalNetworkPolicy.shouldOfferWifiSettings(reason) ? View.VISIBLE : View.GONE);
        RefuDialogs.showChoice(this, "选择兼容绑定方式", diagnostic
                        + "\n\n不会自动改用 BLE，避免把同一六码发送到未选择的门禁。",
                new String[]{"使用附近 BLE", "扫描/粘贴完整邀请"}, 0,
                (dialog, which, checked) -> {
                    dialog.dismiss();
                    if (which == 0) {
                        startNearbyBleFallback(code);
                    } else {
                        startInvitationScan();
                    }
                }, "继续");
    }

    private void restoreLanPairingCancelButton() {
        binding.btnPairClose.setText("返回");
    }

    /**
     * User-initiated cancel of the LAN run. Unlike finishLanPairing, it moves the operation to a
     * fresh generation through cancelOperation, clears the request id and candidate count, and
     * shows no fallback dialog. It does nothing when no LAN run is active.
     */
    private void cancelLanPairing() {
        if (!lanPairingActive) return;
        lanPairingActive = false;
        cancelLanPakeRateRetry();
        if (lanPairingDiscovery != null) {
            lanPairingDiscovery.cancel();
            lanPairingDiscovery = null;
        }
        if (lanPakeAttempt != null) {
            lanPakeAttempt.cancel();
            lanPakeAttempt = null;
        }
        lanPairingWifiSession = null;
        lanPairingCandidateCount = 0;
        lanPakeRateRetryCount = 0;
        // cancelOperation bumps the generation even before closing the lease, so any in-flight
        // discovery or exchange callback becomes stale.
        cancelOperation(pairingRequestOperation);
        pairingCodeRequestId = "";
        restoreLanPairingCancelButton();
        binding.btnPairClaim.setEnabled(true);
        binding.textPairStatus.setText("已取消局域网绑定");
        binding.textPairError.setText("");
    }

    /**
     * Entry point for the nearby BLE path. The code is checked here; if Bluetooth permissions are
     * missing, PAIRING_CODE is recorded and the permission callback later calls
     * startNearbyBleFallbackAfterPermission.
     */
    private void startNearbyBleFallback(String code) {
        if (!code.matches("[0-9]{6}")) {
            showError("请输入管理员提供的 6 位配对码。");
            return;
        }
        if (!hasBootstrapBluetoothPermissions()) {
            pendingBluetoothAction = PendingBluetoothAction.PAIRING_CODE;
            bootstrapBluetoothPermissionLauncher.launch(requiredBootstrapBluetoothPermissions());
            return;
        }
        startNearbyBleFallbackAfterPermission(code);
    }

    /**
     * Starts the BLE fallback once permissions are present. It cleans old temporary keys, takes
     * the pairing operation, then waits for background BLE to go idle before any scan.
     */
    private void startNearbyBleFallbackAfterPermission(String code) {
        if (!DoorLocalCredentials.cleanupAbandonedPairingKeys(this)) {
            showError("无法安全清理上次未完成绑定留下的临时凭据。请重启 App 后重试。");
            return;
        }
        binding.btnPairClaim.setEnabled(false);
        lanPakeDiagnostic = null;
        showBleDiagnosticButton();
        binding.btnPairClose.setText("取消附近 BLE 查找");
        binding.textPairStatus.setText("正在等待后台自动 BLE 完全断开，再搜索附近门禁…");
        binding.textPairError.setText("");
        // The generation captured here guards the quiescence callbacks and the later BLE receiver
        // callbacks.
        final long operationGeneration = beginOperation(pairingRequestOperation);
        pairingCodeRequestId = DoorPairingCodeEnrollmentClient.newClientRequestId();
        pairingCodeBleFallbackActive = true;
        // Wait up to 2.5 s for background auto-unlock BLE to go idle before scanning.
        pairingCodeQuiescenceWait = AutoDoorUnlockService.awaitInteractiveBleQuiescence(
                PAIRING_CODE_BLE_QUIESCENCE_TIMEOUT_MS,
                new AutoDoorUnlockService.InteractiveBleQuiescenceCallback() {
                    @Override
                    public void onQuiescent() {
                        if (!isCurrentPairingCodeBleFallback(operationGeneration)) return;
                        pairingCodeQuiescenceWait = null;
                        startPairingCodeBleFallback(operationGeneration, code);
                    }

                    @Override
                    public void onTimeout() {
                        if (!isCurrentPairingCodeBleFallback(operationGeneration)) return;
                        pairingCodeQuiescenceWait = null;
                        finishPairingCodeBleFallback(operationGeneration,
                                DoorBootstrapBleReceiver.Failure.TIMEOUT, true);
                    }
                });
    }

    /**
     * Asks the shared receiver for a door in pairing-code mode with an empty expected door id.
     * Administrator takeover, by contrast, passes the credential's door UUID.
     */
    private void startPairingCodeBleFallback(long operationGeneration, String code) {
        if (!isCurrentPairingCodeBleFallback(operationGeneration)) return;
        binding.textPairStatus.setText("正在搜索附近可使用该配对码的门禁…");
        bootstrapBleReceiver.request("",
                DoorBootstrapInfo.Mode.PAIRING_CODE,
                new DoorBootstrapBleReceiver.Callback() {
                    @Override
                    public void onProgress(DoorBootstrapBleReceiver.Progress progress) {}

                    @Override
                    public void onResult(DoorBootstrapInfo candidate) {
                        if (!isCurrentPairingCodeBleFallback(operationGeneration)) return;
                        // The BLE phase ends before enrollment starts, so the close button reverts
                        // and later BLE failures for this run are ignored.
                        pairingCodeBleFallbackActive = false;
                        restorePairingCodeBleFallbackCancelButton();
                        binding.textPairStatus.setText("正在固定证书并兑换配对码…");
                        try {
                            pairingEnrollmentAttempt = DoorPairingCodeEnrollmentClient.newAttempt(
                                    candidate, code, pairingCodeRequestId);
                            beginPairingEnrollment(operationGeneration, pairingEnrollmentAttempt);
                        } catch (IllegalArgumentException invalidCandidate) {
                            if (!finishOperation(pairingRequestOperation, operationGeneration)) return;
                            binding.btnPairClaim.setEnabled(true);
                            showError("门禁返回的邀请码信息无效。");
                        }
                    }

                    @Override
                    public void onFailure(DoorBootstrapBleReceiver.Failure failure) {
                        // No generation check is needed here, because finishPairingCodeBleFallback
                        // performs it.
                        finishPairingCodeBleFallback(operationGeneration, failure, false);
                    }
                });
    }

    private boolean isCurrentPairingCodeBleFallback(long operationGeneration) {
        return pairingCodeBleFallbackActive
            && isCurrentPairingRequest(operationGeneration);
    }

    /**
     * Ends the BLE fallback with a message. A quiescence timeout gets a fixed message; any other
     * failure is worded by the presentation policy. Stale calls return without touching the UI.
     */
    private void finishPairingCodeBleFallback(
        long operationGeneration, DoorBootstrapBleReceiver.Failure failure,
        boolean quiescenceTimeout
    ) {
        if (!isCurrentPairingCodeBleFallback(operationGeneration)) return;
        pairingCodeBleFallbackActive = false;
        cancelPairingCodeQuiescenceWait();
        if (!finishOperation(
            pairingRequestOperation, operationGeneration
        )) return;
        restorePairingCodeBleFallbackCancelButton();
        binding.btnPairClaim.setEnabled(true);
        showError(quiescenceTimeout
            ? "后台自动 BLE 未能在 2.5 秒内完全断开。请停留在本页后重试，"
            + "App 不会与旧连接并发读取配对信息。"
            : DoorPairingPresentationPolicy
                .pairingCodeBleFailureMessage(failure));
    }

    /**
     * User-initiated cancel: it stops the quiescence wait and the shared receiver, then moves the
     * operation to a fresh generation. It does nothing if the fallback is not active.
     */
    private void cancelPairingCodeBleFallback() {
        if (!pairingCodeBleFallbackActive) return;
        pairingCodeBleFallbackActive = false;
        cancelPairingCodeQuiescenceWait();
        bootstrapBleReceiver.cancel();
        cancelOperation(pairingRequestOperation);
        pairingCodeRequestId = "";
        restorePairingCodeBleFallbackCancelButton();
        binding.btnPairClaim.setEnabled(true);
        binding.textPairStatus.setText("已取消附近 BLE 查找");
        binding.textPairError.setText("");
    }

    private void restorePairingCodeBleFallbackCancelButton() {
        binding.btnPairClose.setText("返回");
    }

    /**
     * Closing the wait handle before nulling it stops any later onQuiescent or onTimeout from this
     * wait.
     */
    private void cancelPairingCodeQuiescenceWait() {
        if (pairingCodeQuiescenceWait != null) {
            pairingCodeQuiescenceWait.close();
            pairingCodeQuiescenceWait = null;
        }
    }

    /**
     * Resumes a stored attempt after a failure the policy marked as continuable. The code field
     * stays locked, the status names the attempt's stage, and a new generation is taken for the
     * retry.
     */
    private void continuePairingEnrollment() {
        if (!DoorLocalHttpsClient.hasWifiNetwork(this)) {
            showPairingNetworkFailure("LOCAL_WIFI_REQUIRED");
            return;
        }
        DoorPairingCodeEnrollmentClient.EnrollmentAttempt attempt =
            pairingEnrollmentAttempt;
        if (attempt == null) return;
        binding.btnPairClaim.setEnabled(false);
        binding.inputPairingCode.setEnabled(false);
        binding.textPairStatus.setText(
            DoorPairingPresentationPolicy
                .continuationStatus(attempt.stage()));
        binding.textPairError.setText("");
        long operationGeneration =
            beginOperation(pairingRequestOperation);
        beginPairingEnrollment(operationGeneration, attempt);
    }

    /**
     * Runs the pinned-certificate redemption for an attempt. In both callbacks finishOperation is
     * evaluated first, so the lease is released for a matching generation even when the stored
     * attempt has since been replaced. In that replaced case the result is then dropped.
     */
    private void beginPairingEnrollment(
        long operationGeneration,
        DoorPairingCodeEnrollmentClient.EnrollmentAttempt attempt
    ) {
        DoorPairingCodeEnrollmentClient.enroll(
            this, attempt,
            new DoorPairingCodeEnrollmentClient.Callback() {
                @Override
                public void onSuccess() {
                    if (!finishOperation(
                        pairingRequestOperation,
                        operationGeneration
                    ) || pairingEnrollmentAttempt != attempt) return;
                    // Success consumes the attempt and its request id before complete() switches
                    // to the account panel.
                    pairingEnrollmentAttempt = null;
                    pairingCodeRequestId = "";
                    complete();
                }

                @Override
                public void onFailure(
                    DoorPairingCodeEnrollmentClient.Failure failure
                ) {
                    if (!finishOperation(
                        pairingRequestOperation,
                        operationGeneration
                    ) || pairingEnrollmentAttempt != attempt) return;
                    binding.btnPairClaim.setEnabled(true);
                    showPairingEnrollmentFailure(attempt, failure);
                }
            });
    }

    /**
     * The policy decides whether the attempt may be resumed. If so, the code stays locked and the
     * button becomes "continue binding". If not, the attempt is discarded, the code field unlocks
     * and the button reverts to "start binding".
     */
    private void showPairingEnrollmentFailure(
        DoorPairingCodeEnrollmentClient.EnrollmentAttempt attempt,
        DoorPairingCodeEnrollmentClient.Failure failure
    ) {
        DoorPairingPresentationPolicy.EnrollmentFailurePresentation
            presentation =
            DoorPairingPresentationPolicy.enrollmentFailure(failure);
        binding.textPairStatus.setText(presentation.status);
        lanPakeDiagnostic = null;
        showBleDiagnosticButton();
        binding.btnPairWifiSettings.setVisibility(
            presentation.offerWifiSettings
                ? View.VISIBLE
                : View.GONE
        );
        if (presentation.canContinue) {
            binding.inputPairingCode.setEnabled(false);
            binding.btnPairClaim.setText("继续绑定");
            binding.textPairError.setText(presentation.error);
        } else {
            discardPairingEnrollment(attempt);
            binding.inputPairingCode.setEnabled(true);
            binding.btnPairClaim.setText("开始绑定");
            binding.textPairError.setText(presentation.error);
        }
    }

    /**
     * Discards only if the given attempt is still the stored one, so a late failure for an old
     * attempt cannot discard a newer one.
     */
    private void discardPairingEnrollment(
        DoorPairingCodeEnrollmentClient.EnrollmentAttempt expectedAttempt
    ) {
        if (pairingEnrollmentAttempt != expectedAttempt) return;
        expectedAttempt.discard(this);
        pairingEnrollmentAttempt = null;
        pairingCodeRequestId = "";
    }

    /**
     * The approve button is only acted on while a recovery enrollment exists; otherwise the click
     * is ignored.
     */
    private void checkApproval() {
        if (bootstrapEnrollment != null) {
            completePhysicalAdministratorRecovery();
        }
    }

    /**
     * The pairing diagnostic button copies the LAN report when the last failure came from the LAN
     * exchange, otherwise the BLE report.
     */
    private void copyPairingDiagnostics() {
        if (lanPakeDiagnostic != null) {
            copyLanPakeDiagnostics(lanPakeDiagnostic);
            return;
        }
        copyBleDiagnostics();
    }

    private void copyBleDiagnostics() {
        ClipboardManager clipboard =
            getSystemService(ClipboardManager.class);
        if (clipboard == null) {
            showError("当前设备无法访问剪贴板。");
            return;
        }
        clipboard.setPrimaryClip(ClipData.newPlainText(
            "REFU App BLE Diagnostic",
            DoorBleClient.copyableDiagnostic()
        ));
        binding.textPairStatus.setText(
            "BLE 诊断已复制，可直接提供给技术支持。\n"
            + "不包含私钥、签名或绑定包。"
        );
    }

    /**
     * Copies the first failing log in fixed priority: attendance export, account snapshot,
     * endpoint recovery, radio network, then BLE as the default.
     * updateConfiguredAccountDiagnosticButton labels the button in the same order.
     */
    private void copyConfiguredAccountDiagnostics() {
        if (DoorAttendanceExportDiagnosticLog.hasFailure()) {
            copyAttendanceExportDiagnostics();
            return;
        }
        if (DoorAccountSnapshotDiagnosticLog.hasFailure()) {
            copyAccountSnapshotDiagnostics();
            return;
        }
        if (DoorEndpointRecoveryDiagnosticLog.hasFailure()) {
            copyEndpointRecoveryDiagnostics();
            return;
        }
        if (DoorRadioNetworkDiagnosticLog.hasRelevantFailure()) {
            copyRadioNetworkDiagnostics();
            return;
        }
        copyBleDiagnostics();
    }

    /**
     * Each diagnostic copier follows the same pattern: it fails with a message when no clipboard
     * service exists, otherwise copies that log's export text and confirms in the admin status
     * text.
     */
    private void copyAttendanceExportDiagnostics() {
        ClipboardManager clipboard =
            getSystemService(ClipboardManager.class);
        if (clipboard == null) {
            showError("当前设备无法访问剪贴板。");
            return;
        }
        clipboard.setPrimaryClip(ClipData.newPlainText(
            "REFU App Attendance Export Diagnostic",
            DoorAttendanceExportDiagnosticLog.export()
        ));
        binding.textAdminWebStatus.setText(
            "考勤同步诊断已复制，可直接提供给技术支持。\n"
            + "不包含成员资料、地址、凭据、会话、证书或文件内容。"
        );
    }

    private void copyAccountSnapshotDiagnostics() {
        ClipboardManager clipboard =
            getSystemService(ClipboardManager.class);
        if (clipboard == null) {
            showError("当前设备无法访问剪贴板。");
            return;
        }
        clipboard.setPrimaryClip(ClipData.newPlainText(
            "REFU App Account Snapshot Diagnostic",
            DoorAccountSnapshotDiagnosticLog.export()
        ));
        binding.textAdminWebStatus.setText(
            "账户快照诊断已复制，可直接提供给技术支持。\n"
            + "不包含地址、Wi-Fi 名称、凭据、会话、签名或考勤内容。"
        );
    }

    private void copyRadioNetworkDiagnostics() {
        ClipboardManager clipboard =
            getSystemService(ClipboardManager.class);
        if (clipboard == null) {
            showError("当前设备无法访问剪贴板。");
            return;
        }
        clipboard.setPrimaryClip(ClipData.newPlainText(
            "REFU App Radio Network Diagnostic",
            DoorRadioNetworkDiagnosticLog.export()
        ));
        binding.textAdminWebStatus.setText(
            "局域网无线诊断已复制，可直接提供给技术支持。\n"
            + "不包含 Wi-Fi 名称、地址、证书、凭据、会话、签名或异常文本。"
        );
    }

    private void copyEndpointRecoveryDiagnostics() {
        ClipboardManager clipboard =
            getSystemService(ClipboardManager.class);
        if (clipboard == null) {
            showError("当前设备无法访问剪贴板。");
            return;
        }
        clipboard.setPrimaryClip(ClipData.newPlainText(
            "REFU App Endpoint Recovery Diagnostic",
            DoorEndpointRecoveryDiagnosticLog.export()
        ));
        binding.textAdminWebStatus.setText(
            "局域网地址恢复诊断已复制，可直接提供给技术支持。\n"
            + "不包含地址、证书、凭据、会话、签名或 Wi-Fi 名称。"
        );
    }

    /**
     * Keeps the button label in step with the priority order of copyConfiguredAccountDiagnostics.
     * Endpoint recovery and radio failures share the "LAN diagnostics" label because either one is
     * copied first.
     */
    private void updateConfiguredAccountDiagnosticButton() {
        if (
            DoorAttendanceExportDiagnosticLog
                .hasFailure()
        ) {
            binding.btnCopyBleDiagnostics.setText(
                "复制考勤同步诊断"
            );
        } else if (
            DoorAccountSnapshotDiagnosticLog
                .hasFailure()
        ) {
            binding.btnCopyBleDiagnostics.setText(
                "复制账户诊断"
            );
        } else if (
            DoorEndpointRecoveryDiagnosticLog
                .hasFailure()
            || DoorRadioNetworkDiagnosticLog
                .hasRelevantFailure()
        ) {
            binding.btnCopyBleDiagnostics.setText(
                "复制局域网诊断"
            );
        } else {
            binding.btnCopyBleDiagnostics.setText(
                "复制 BLE 诊断"
            );
        }
    }

    /**
     * Copies the normalized LAN report built by LanPakeDiagnostic.export and confirms in the
     * pairing status text.
     */
    private void copyLanPakeDiagnostics(LanPakeDiagnostic diagnostic) {
        ClipboardManager clipboard =
            getSystemService(ClipboardManager.class);
        if (clipboard == null) {
            showError("当前设备无法访问剪贴板。");
            return;
        }
        clipboard.setPrimaryClip(ClipData.newPlainText(
            "REFU App LAN Pairing Diagnostic",
            diagnostic.export()
        ));
        binding.textPairStatus.setText(
            "局域网绑定诊断已复制，可直接提供给技术支持。\n"
            + "不包含六码、地址、证书、会话或密码学材料。"
        );
    }

    /**
     * The same button is relabeled between LAN and BLE diagnostics. copyPairingDiagnostics decides
     * which one is copied from whether lanPakeDiagnostic is set.
     */
    private void showLanPakeDiagnosticButton() {
        binding.btnPairCopyBleDiagnostics.setText(
            "复制局域网绑定诊断"
        );
        binding.btnPairCopyBleDiagnostics.setVisibility(
            View.VISIBLE
        );
    }

    private void showBleDiagnosticButton() {
        binding.btnPairCopyBleDiagnostics.setText("复制 BLE 诊断");
        binding.btnPairCopyBleDiagnostics.setVisibility(
            View.VISIBLE
        );
    }

    /**
     * Builds the LAN diagnostic for a failed exchange. It is skipped for stale runs or missing
     * inputs, which leaves the previous value in place.
     */
    private void recordLanPakeFailure(
        long operationGeneration, DoorLanPairingCandidate candidate,
        DoorLanPakeClient.Failure failure
    ) {
        if (!isCurrentLanPairing(operationGeneration)
            || candidate == null || failure == null) {
            return;
        }
        byte[] address = candidate.address().getAddress();
        // The address family comes from the raw byte length: 16 bytes means "ipv6", while 4 bytes
        // or a null array means "ipv4".
        String family =
            (address != null && address.length == 16) ? "ipv6" : "ipv4";
        // rateRetryUsed is true when the failure happened on the retried attempt, because the
        // count was already incremented.
        lanPakeDiagnostic = new LanPakeDiagnostic(
            operationGeneration,
            lanPairingCandidateCount,
            family,
            failure.phase,
            failure.code,
            failure.httpStatus,
            lanPakeRateRetryCount > 0
        );
    }

    /**
     * Finishes a successful pairing or recovery. It clears recovery, invitation and diagnostic
     * state, resets the buttons, reports RESULT_OK to the caller and switches to the account
     * panel.
     */
    private void complete() {
        bootstrapEnrollment = null;
        bootstrapSas = "";
        pairingInvitation = null;
        lanPakeDiagnostic = null;
        binding.btnPairClaim.setText("开始绑定");
        binding.inputPairingCode.setEnabled(true);
        binding.textPairStatus.setText("此手机已完成绑定，现在可以使用近距离 BLE 开门。");
        binding.textPairError.setText("");
        binding.btnPairCheck.setVisibility(View.GONE);
        binding.btnPairClose.setText("完成");
        setResult(RESULT_OK, new Intent());
        showConfiguredAccount();
    }

    /**
     * Any generic error clears the LAN diagnostic, so the diagnostic button goes back to copying
     * the BLE report.
     */
    private void showError(String value) {
        lanPakeDiagnostic = null;
        binding.textPairStatus.setText("绑定未完成");
        binding.textPairError.setText(value);
        showBleDiagnosticButton();
        binding.btnPairWifiSettings.setVisibility(View.GONE);
    }

    /**
     * Like showError, but the message and the Wi-Fi settings offer both come from the network
     * policy for the given code.
     */
    private void showPairingNetworkFailure(String code) {
        lanPakeDiagnostic = null;
        binding.textPairStatus.setText("绑定未完成");
        binding.textPairError.setText(
            DoorLocalNetworkPolicy.pairingFailureMessage(code)
        );
        showBleDiagnosticButton();
        binding.btnPairWifiSettings.setVisibility(
            DoorLocalNetworkPolicy.shouldOfferWifiSettings(code)
                ? View.VISIBLE
                : View.GONE
        );
    }

    /**
     * Switches to the account panel and starts with an unknown role. A binding without a pinned
     * endpoint stops at the recovery prompt. Otherwise the status check is started only when the
     * activity is already resumed; before that, onResume performs it.
     */
    private void showConfiguredAccount() {
        // Endpoint recovery history from before this panel opened is cleared, so the diagnostic
        // button reflects only new failures.
        DoorEndpointRecoveryDiagnosticLog.clear();
        updateConfiguredAccountDiagnosticButton();
        binding.configuredAccountPanel.setVisibility(View.VISIBLE);
        binding.pairingIntro.setVisibility(View.GONE);
        binding.pairingPanel.setVisibility(View.GONE);
        binding.pairingStatusPanel.setVisibility(View.GONE);
        showRoleUnknown("正在确认账户权限…");
        boolean hasPinnedEndpoint = DoorLocalCredentials.hasPinnedEndpoint(this);
        binding.textAdminWebAddress.setText(hasPinnedEndpoint
                ? DoorLocalCredentials.httpsBaseUrl(this)
                : "此历史绑定缺少局域网门禁地址");
        binding.btnRecoverLanEndpoint.setVisibility(
            hasPinnedEndpoint ? View.GONE : View.VISIBLE
        );
        if (!hasPinnedEndpoint) {
            showEndpointRecoveryRequired();
            return;
        }
        showAdminWebChecking();
        if (adminWebInteractionActive) refreshAdminWebStatus();
    }

    /**
     * Asks the door whether this credential is still valid, at most once at a time. The scope is
     * captured on the UI thread and the network call runs on its own thread. The result comes back
     * through a generation check, so a result from before an unbind, pause or re-pair is ignored.
     */
    private void reconcileConfiguredCredential() {
        if (credentialReconciliationInFlight
            || !DoorLocalCredentials.isConfigured(this)
            || !DoorLocalCredentials.hasPinnedEndpoint(this)
            || !DoorLocalHttpsClient.hasWifiNetwork(this)
        ) {
            return;
        }
        final DoorCredentialReconciliationClient.Scope scope;
        try {
            scope = DoorCredentialReconciliationClient.capture(this);
        } catch (Exception ignored) {
            return;
        }
        credentialReconciliationInFlight = true;
        // A pre-increment, so this run's number differs from every earlier one.
        long generation = ++credentialReconciliationGeneration;
        new Thread(() -> {
            try {
                DoorCredentialReconciliationClient.Status status =
                    DoorCredentialReconciliationClient.reconcile(this, scope);
                runOnUiThread(() -> applyCredentialReconciliation(
                    generation, scope, status));
            } catch (Exception ignored) {
                // Failures only release the in-flight flag; no message is shown.
                runOnUiThread(() -> finishCredentialReconciliation(generation));
            }
        }, "credential-reconciliation").start();
    }

    /**
     * Only a REVOKED status acts. It clears local data for the captured scope and resets the
     * screen. If the clear returns false, nothing changes; if it throws, the user is told to
     * restart and retry.
     */
    private void applyCredentialReconciliation(
        long generation,
        DoorCredentialReconciliationClient.Scope scope,
        DoorCredentialReconciliationClient.Status status
    ) {
        if (!finishCredentialReconciliation(generation)) return;
        if (status != DoorCredentialReconciliationClient.Status.REVOKED) return;
        final boolean cleared;
        try {
            cleared =
                DoorCredentialReconciliationClient.clearVerifiedRevocation(this, scope);
        } catch (Exception exception) {
            Toast.makeText(this,
                    "门禁已撤销本机凭据，但本地安全清理未完成。"
                            + "请重启 App 后重试："
                            + message(exception),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (!cleared) return;
        finishLocallyRevokedCredential("此手机凭据已被管理员撤销，现已安全解绑。");
    }

    /**
     * Returns false for a superseded generation or a closing activity. The bump that superseded
     * the run has already reset the in-flight flag.
     */
    private boolean finishCredentialReconciliation(long generation) {
        if (generation != credentialReconciliationGeneration
            || isFinishing() || isDestroyed()) return false;
        credentialReconciliationInFlight = false;
        return true;
    }

    /**
     * Resets the screen to a fresh pairing form. It invalidates reconciliation, cancels every
     * pairing and recovery flow, stops the countdown and role refresh, drops admin web grants and
     * links, and restores each pairing control to its starting state.
     */
    private void showPairingForm() {
        credentialReconciliationGeneration += 1;
        credentialReconciliationInFlight = false;
        cancelLanPairing();
        cancelPairingCodeBleFallback();
        cancelPhysicalAdministratorRecovery();
        cancelIncompletePairingEnrollment();
        pairingInvitation = null;
        lanPakeDiagnostic = null;
        DoorEndpointRecoveryDiagnosticLog.clear();
        updateConfiguredAccountDiagnosticButton();
        countdownHandler.removeCallbacks(countdownRunnable);
        stopAdministratorRoleRefresh();
        clearAdminWebAuthorizationState();
        showAdministratorControls(false);
        binding.configuredAccountPanel.setVisibility(View.GONE);
        binding.pairingIntro.setVisibility(View.VISIBLE);
        binding.pairingPanel.setVisibility(View.VISIBLE);
        binding.pairingStatusPanel.setVisibility(View.VISIBLE);
        binding.textPairStatus.setText("扫描或粘贴完整绑定邀请，可在同一 Wi-Fi 下固定证书完成绑定；只输入六码时会先搜索支持安全验证的局域网门禁。未发现时可手动选择附近 BLE 兼容模式。");
        binding.textPairError.setText("");
        binding.btnPairCopyBleDiagnostics.setVisibility(View.GONE);
        binding.btnPairCopyBleDiagnostics.setText("复制 BLE 诊断");
        binding.btnPairWifiSettings.setVisibility(View.GONE);
        binding.btnPairBootstrap.setEnabled(true);
        binding.btnPairClaim.setEnabled(true);
        binding.btnPairClaim.setText("开始绑定");
        binding.inputPairingCode.setEnabled(true);
        binding.btnPairCheck.setVisibility(View.GONE);
    }

    /**
     * New invitations are refused while an enrollment attempt is still stored, so a resumable
     * attempt is not silently replaced. Camera permission is asked first when missing.
     */
    private void startInvitationScan() {
        if (pairingEnrollmentAttempt != null) {
            showError("当前绑定尚未结束，请继续或取消后再导入新的邀请。");
            return;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            pairingCameraPermissionLauncher.launch(Manifest.permission.CAMERA);
            return;
        }
        launchInvitationScanner();
    }

    /**
     * Background BLE is paused before the scanner opens and stays paused until the result callback
     * or a launch failure releases it.
     */
    private void launchInvitationScanner() {
        acquireScannerBlePause();
        ScanOptions options = new ScanOptions()
                .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                .setPrompt("扫描管理员提供的绑定邀请")
                .setBeepEnabled(false)
                .setOrientationLocked(false);
        try {
            pairingInvitationScannerLauncher.launch(options);
        } catch (RuntimeException exception) {
            releaseScannerBlePause();
            showError("无法打开二维码扫描器。");
        }
    }

    /**
     * Only the first clip item is read, coerced to text; an empty or missing clipboard shows an
     * error instead.
     */
    private void pastePairingInvitation() {
        if (pairingEnrollmentAttempt != null) {
            showError("当前绑定尚未结束，请继续或取消后再导入新的邀请。");
            return;
        }
        ClipboardManager clipboard = getSystemService(ClipboardManager.class);
        if (clipboard != null
                && clipboard.hasPrimaryClip()
                && clipboard.getPrimaryClip() != null
                && clipboard.getPrimaryClip().getItemCount() > 0) {
            CharSequence value = clipboard.getPrimaryClip()
                    .getItemAt(0)
                    .coerceToText(this);
            importPairingInvitation(value == null ? "" : value.toString());
        } else {
            showError("剪贴板中没有绑定邀请。");
        }
    }

    /**
     * A valid invitation is stored and fills the code field, so the next claim uses its pinned
     * discovery data instead of LAN discovery. An invalid one clears any earlier invitation.
     */
    private void importPairingInvitation(String value) {
        try {
            DoorPairingInvitation invitation =
                    DoorPairingInvitation.parse(value == null ? "" : value.trim());
            pairingInvitation = invitation;
            binding.inputPairingCode.setText(invitation.code());
            binding.textPairStatus.setText("绑定邀请已导入。点击“开始绑定”后会先校验固定证书，再兑换六位配对码。");
            binding.textPairError.setText("");
            lanPakeDiagnostic = null;
            binding.btnPairCopyBleDiagnostics.setVisibility(View.GONE);
            binding.btnPairCopyBleDiagnostics.setText("复制 BLE 诊断");
            binding.btnPairWifiSettings.setVisibility(View.GONE);
        } catch (IllegalArgumentException exception) {
            pairingInvitation = null;
            showError("绑定邀请无效、已过期或不属于局域网门禁。");
        }
    }

    /**
     * Physical recovery needs Wi-Fi for the later HTTPS steps and Bluetooth for the door search.
     * Missing permissions route through the shared launcher with BOOTSTRAP.
     */
    private void beginPhysicalAdministratorRecovery() {
        if (!DoorLocalHttpsClient.hasWifiNetwork(this)) {
            showPairingNetworkFailure("LOCAL_WIFI_REQUIRED");
            return;
        }
        if (hasBootstrapBluetoothPermissions()) {
            promptPhysicalAdministratorRecovery();
            return;
        }
        pendingBluetoothAction = PendingBluetoothAction.BOOTSTRAP;
        bootstrapBluetoothPermissionLauncher.launch(requiredBootstrapBluetoothPermissions());
    }

    /**
     * Copies a JSON takeover request built from the active credential snapshot. A missing
     * clipboard is thrown as an exception, so it takes the same failure-code path as a snapshot
     * error.
     */
    private void copyAdministratorTakeoverRequest() {
        try {
            DoorLocalCredentials.ActiveCredentialSnapshot snapshot =
                    DoorLocalCredentials.snapshotActive(this);
            ClipboardManager clipboard = getSystemService(ClipboardManager.class);
            if (clipboard == null) {
                throw new IllegalStateException("TAKEOVER_CLIPBOARD_UNAVAILABLE");
            }
            clipboard.setPrimaryClip(ClipData.newPlainText(
                    "REFU administrator takeover request",
                    snapshot.exportTakeoverRequestJson()));
            binding.textAdminWebStatus.setText(
                    "管理员接管请求已复制。它只包含门 UUID、成员 ID、credential ID 和公钥 SHA-256，"
                            + "不包含私钥、签名或局域网凭据。");
        } catch (Exception exception) {
            showAdministratorTakeoverFailure(
                    DoorLocalNetworkPolicy.failureCode(exception));
        }
    }

    /**
     * A held lease means a takeover is already running, so repeated clicks are ignored.
     * Credential, Wi-Fi and permission checks follow in that order.
     */
    private void beginAdministratorTakeover() {
        if (adminTakeoverOperation.lease != null) {
            return;
        }
        if (!DoorLocalCredentials.isConfigured(this)) {
            showAdministratorTakeoverFailure("CREDENTIAL_NOT_CONFIGURED");
            return;
        }
        if (!DoorLocalHttpsClient.hasWifiNetwork(this)) {
            showAdministratorTakeoverFailure("LOCAL_WIFI_REQUIRED");
            return;
        }
        if (hasBootstrapBluetoothPermissions()) {
            promptAdministratorTakeover();
            return;
        }
        pendingBluetoothAction = PendingBluetoothAction.ADMIN_TAKEOVER;
        bootstrapBluetoothPermissionLauncher
                .launch(requiredBootstrapBluetoothPermissions());
    }

    private void promptAdministratorTakeover() {
        RefuDialogs.showMessage(
                this,
                "完成电脑授权的管理员接管",
                "请先复制目标请求 JSON，并让电脑完成该门 UUID、成员、credential 和公钥指纹的签名授权。"
                        + "然后按电脑提示长按门禁 GPIO9/BOOT。App 只证明当前活动 Keystore 凭据，"
                        + "不创建、不替换任何手机凭据。",
                "开始现场接管",
                this::requestAdministratorTakeover,
                "取消",
                null);
    }

    /**
     * Starts the takeover. It snapshots the active credential, cancels the other flows that use
     * the shared BLE receiver, takes the takeover operation and locks the controls. The door
     * search waits for background BLE to go idle.
     */
    private void requestAdministratorTakeover() {
        // A second confirmation while a takeover already holds its lease is ignored.
        if (adminTakeoverOperation.lease != null) {
            return;
        }
        DoorLocalCredentials.ActiveCredentialSnapshot snapshot;
        try {
            snapshot = DoorLocalCredentials.snapshotActive(this);
        } catch (Exception exception) {
            showAdministratorTakeoverFailure(
                    DoorLocalNetworkPolicy.failureCode(exception));
            return;
        }
        if (!DoorLocalHttpsClient.hasWifiNetwork(this)) {
            showAdministratorTakeoverFailure("LOCAL_WIFI_REQUIRED");
            return;
        }
        cancelPairingCodeBleFallback();
        cancelPhysicalAdministratorRecovery();
        long operationGeneration = beginOperation(adminTakeoverOperation);
        setAdministratorTakeoverControls(false);
        binding.btnAdminWifiSettings.setVisibility(View.GONE);
        binding.textAdminWebStatus.setText("正在等待后台自动 BLE 完全断开，再读取管理员接管窗口…");
        // The expected door UUID is the snapshot's hex form, so the receiver only accepts the door
        // this credential belongs to.
        String expectedDoorUuid = DoorLocalCredentials.toHex(snapshot.doorUuid());
        // Wait until background auto-unlock BLE has fully disconnected before
        // searching for the takeover window.
        adminTakeoverQuiescenceWait = AutoDoorUnlockService.awaitInteractiveBleQuiescence(
                ADMIN_TAKEOVER_BLE_QUIESCENCE_TIMEOUT_MS,
                new AutoDoorUnlockService.InteractiveBleQuiescenceCallback() {
                    @Override
                    public void onQuiescent() {
                        if (!isCurrentAdministratorTakeover(operationGeneration)) {
                            return;
                        }
                        adminTakeoverQuiescenceWait = null;
                        startAdministratorTakeoverBle(
                                operationGeneration, expectedDoorUuid, snapshot);
                    }

                    @Override
                    public void onTimeout() {
                        if (!isCurrentAdministratorTakeover(operationGeneration)) {
                            return;
                        }
                        adminTakeoverQuiescenceWait = null;
                        finishAdministratorTakeover(
                                operationGeneration,
                                null,
                                "TAKEOVER_BLE_QUIESCENCE_TIMEOUT");
                    }
                });
    }

    /**
     * Searches in signed-takeover mode for the expected door, then submits the credential proof
     * over HTTPS. The HTTP handle is stored so onDestroy and the revocation path can cancel it.
     * All outcomes go through finishAdministratorTakeover.
     */
    private void startAdministratorTakeoverBle(
            long operationGeneration,
            String expectedDoorUuid,
            DoorLocalCredentials.ActiveCredentialSnapshot snapshot) {
        if (!isCurrentAdministratorTakeover(operationGeneration)) {
            return;
        }
        binding.textAdminWebStatus.setText("正在搜索电脑已授权的目标绑定接管窗口…");
        bootstrapBleReceiver.request(
                expectedDoorUuid,
                DoorBootstrapInfo.Mode.SIGNED_TAKEOVER,
                new DoorBootstrapBleReceiver.Callback() {
                    @Override
                    public void onProgress(DoorBootstrapBleReceiver.Progress progress) {
                        // Progress only updates the text while the run is current and the activity
                        // can still show it.
                        if (!isCurrentAdministratorTakeover(operationGeneration)
                                || !canUpdateTakeoverUi()) {
                            return;
                        }
                        if (progress == DoorBootstrapBleReceiver.Progress.SEARCHING) {
                            binding.textAdminWebStatus.setText("正在搜索电脑已授权的目标绑定接管窗口…");
                        } else if (progress == DoorBootstrapBleReceiver.Progress.CONNECTING) {
                            binding.textAdminWebStatus.setText("正在连接门禁并核对目标门 UUID…");
                        } else {
                            binding.textAdminWebStatus.setText("正在读取 signed_takeover V2 授权信息…");
                        }
                    }

                    @Override
                    public void onResult(DoorBootstrapInfo info) {
                        if (!isCurrentAdministratorTakeover(operationGeneration)) {
                            return;
                        }
                        // The HTTPS step is started even when the text cannot be updated, because
                        // the door window has already been confirmed.
                        if (canUpdateTakeoverUi()) {
                            binding.textAdminWebStatus.setText(
                                    "现场窗口已确认；正在通过同一 Wi-Fi 提交当前 Keystore 签名证明…");
                        }
                        adminTakeoverHttpOperation = DoorAdminTakeoverClient.complete(
                                DoorPairingActivity.this, info, snapshot,
                                new DoorAdminTakeoverClient.Callback() {
                                    @Override
                                    public void onSuccess(DoorAdminWebStatus status) {
                                        // These callbacks do no generation check of their own;
                                        // finishAdministratorTakeover does it.
                                        finishAdministratorTakeover(
                                                operationGeneration, status, "");
                                    }

                                    @Override
                                    public void onFailure(String code) {
                                        finishAdministratorTakeover(
                                                operationGeneration, null, code);
                                    }
                                });
                    }

                    @Override
                    public void onFailure(DoorBootstrapBleReceiver.Failure failure) {
                        finishAdministratorTakeover(
                                operationGeneration,
                                null,
                                DoorPairingPresentationPolicy
                                        .administratorTakeoverBleFailureCode(failure));
                    }
                });
    }

    /**
     * Always closes a pending quiescence wait first. Stale generations stop there. The current run
     * releases its lease, re-enables the controls, and either shows the failure or applies the
     * returned administrator status and starts a refresh.
     */
    private void finishAdministratorTakeover(
            long operationGeneration,
            DoorAdminWebStatus status,
            String failureCode) {
        cancelAdministratorTakeoverQuiescenceWait();
        if (!finishOperation(adminTakeoverOperation, operationGeneration)) {
            return;
        }
        adminTakeoverHttpOperation = null;
        if (!canUpdateTakeoverUi()) {
            return;
        }
        setAdministratorTakeoverControls(true);
        if (status == null) {
            showAdministratorTakeoverFailure(failureCode);
            return;
        }
        applyAdminWebStatus(status);
        binding.textAdminWebStatus.setText(
                "当前手机凭据已通过电脑授权和现场物理确认恢复管理员身份；"
                        + "验证过的局域网地址和证书已保存。正在刷新管理员状态…");
        refreshAdminWebStatus();
    }

    /**
     * Current only while this generation still holds the lease; finishOperation and
     * cancelOperation both break this.
     */
    private boolean isCurrentAdministratorTakeover(long operationGeneration) {
        return adminTakeoverOperation.generation == operationGeneration
                && adminTakeoverOperation.lease != null;
    }

    private boolean canUpdateTakeoverUi() {
        return binding != null && !isFinishing() && !isDestroyed();
    }

    /**
     * Recomputes each control from the present state instead of enabling all of them. Endpoint
     * recovery needs a missing endpoint, disable needs an open window, and open or copy follow the
     * admin web rules.
     */
    private void setAdministratorTakeoverControls(boolean enabled) {
        binding.btnCopyAdminTakeoverRequest.setEnabled(enabled);
        binding.btnCompleteAdminTakeover.setEnabled(enabled);
        binding.btnRecoverLanEndpoint.setEnabled(
                enabled && !DoorLocalCredentials.hasPinnedEndpoint(this));
        binding.btnDisableAdminWeb.setEnabled(
                enabled
                        && !adminWebRequestInFlight
                        && currentAdminWebStatus != null
                        && currentAdminWebStatus.open);
        binding.btnRefreshAdminWebStatus.setEnabled(enabled && !adminWebRequestInFlight);
        binding.btnOpenAdminWeb.setEnabled(enabled && canStartAdminWebDestination());
        binding.btnCopyDesktopAdminWebLink.setEnabled(
                enabled && canRequestDesktopAdminWebLink());
    }

    /**
     * Re-enables the takeover controls and shows a policy message, with the Wi-Fi settings button
     * when the policy allows. It is skipped once the activity is closing.
     */
    private void showAdministratorTakeoverFailure(String code) {
        if (!canUpdateTakeoverUi()) {
            return;
        }
        setAdministratorTakeoverControls(true);
        binding.adminWebPanel.setVisibility(View.VISIBLE);
        binding.textAdminWebStatus.setText(
                DoorLocalNetworkPolicy.administratorTakeoverFailureMessage(code));
        binding.btnAdminWifiSettings.setVisibility(
                DoorLocalNetworkPolicy.shouldOfferWifiSettings(code)
                        ? View.VISIBLE
                        : View.GONE);
    }

    private void cancelAdministratorTakeoverQuiescenceWait() {
        if (adminTakeoverQuiescenceWait != null) {
            adminTakeoverQuiescenceWait.close();
            adminTakeoverQuiescenceWait = null;
        }
    }

    /**
     * The validator returns null to accept a name of 1 to 64 characters after trimming, and
     * otherwise an error string. For example, 65 characters are rejected.
     */
    private void promptPhysicalAdministratorRecovery() {
        RefuDialogs.showTextInput(
                this,
                "GPIO9/BOOT 首次管理员授权",
                "点击开始后请保持手机靠近门禁。App 连接并绑定本机安全密钥后，短按一次 GPIO9/BOOT 完成实体确认；新管理员凭据批准前，原有本机绑定保持不变。",
                "恢复后的管理员姓名",
                "",
                "开始恢复",
                value -> {
                    String name = value == null ? "" : value.trim();
                    return !name.isEmpty() && name.length() <= 64
                            ? null
                            : "请输入不超过 64 个字符的管理员姓名。";
                },
                (dialog, value) -> {
                    dialog.dismiss();
                    requestPhysicalAdministratorRecovery(value);
                });
    }

    /**
     * Starts physical administrator recovery. The name is validated again, other BLE flows are
     * cancelled, and a recovery key is created before the operation begins, so a key failure takes
     * no lease. The door search binds to that key's public key hash.
     */
    private void requestPhysicalAdministratorRecovery(String administratorInput) {
        final String adminName = administratorInput == null ? "" : administratorInput.trim();
        if (adminName.isEmpty() || adminName.length() > 64) {
            showError("请输入不超过 64 个字符的管理员姓名。");
            return;
        }
        if (!DoorLocalHttpsClient.hasWifiNetwork(this)) {
            showPairingNetworkFailure("LOCAL_WIFI_REQUIRED");
            return;
        }
        cancelPairingCodeBleFallback();
        cancelPhysicalAdministratorRecovery();
        try {
            bootstrapRecoveryKey = DoorLocalCredentials.createBootstrapRecoveryKey(this);
        } catch (Exception ignored) {
            showError("无法创建用于首次管理员恢复的本机安全凭据。");
            return;
        }
        final long operationGeneration = beginOperation(bootstrapRecoveryOperation);
        setBootstrapControls(false);
        binding.textPairError.setText("");
        binding.textPairStatus.setText("正在搜索门禁并绑定本机安全密钥；收到提示后短按 GPIO9/BOOT…");
        bootstrapBleReceiver.requestBootstrap(bootstrapRecoveryKey.publicKeySha256(),
                new DoorBootstrapBleReceiver.Callback() {
            @Override
            public void onProgress(DoorBootstrapBleReceiver.Progress progress) {
                if (!isCurrentBootstrapRecovery(operationGeneration)) {
                    return;
                }
                if (progress == DoorBootstrapBleReceiver.Progress.SEARCHING) {
                    binding.textPairStatus.setText("正在搜索附近门禁…");
                } else if (progress == DoorBootstrapBleReceiver.Progress.CONNECTING) {
                    binding.textPairStatus.setText("正在连接门禁并等待 GPIO9/BOOT 实体确认…");
                } else {
                    binding.textPairStatus.setText("正在读取门身份、局域网地址和固定证书…");
                }
            }

            @Override
            public void onResult(DoorBootstrapInfo info) {
                if (!isCurrentBootstrapRecovery(operationGeneration)) {
                    return;
                }
                binding.textPairStatus.setText("正在通过同一 Wi-Fi 建立受限恢复会话…");
                // Prepares a restricted recovery session over Wi-Fi with the BLE result, the name
                // and the recovery key.
                DoorBootstrapEnrollmentClient.prepare(DoorPairingActivity.this,
                        info, adminName, bootstrapRecoveryKey,
                        new DoorBootstrapEnrollmentClient.PrepareCallback() {
                    @Override
                    public void onPrepared(DoorBootstrapEnrollmentClient.Enrollment enrollment) {
                        // A preparation that finishes after a cancel is invalidated at once, so no
                        // orphaned enrollment stays alive.
                        if (!isCurrentBootstrapRecovery(operationGeneration)) {
                            enrollment.invalidate(DoorPairingActivity.this);
                            return;
                        }
                        bootstrapEnrollment = enrollment;
                        claimPhysicalAdministratorRecovery(operationGeneration);
                    }

                    @Override
                    public void onFailure(String code) {
                        failPhysicalAdministratorRecovery(operationGeneration, code);
                    }
                });
            }

            @Override
            public void onFailure(DoorBootstrapBleReceiver.Failure reason) {
                failPhysicalAdministratorRecovery(operationGeneration,
                        DoorPairingPresentationPolicy.bootstrapBleFailureCode(reason));
            }
        });
    }

    /**
     * Submits the recovery claim. A matching onSas shows the six-digit code and the approve
     * button, which later calls completePhysicalAdministratorRecovery.
     */
    private void claimPhysicalAdministratorRecovery(long operationGeneration) {
        final DoorBootstrapEnrollmentClient.Enrollment enrollment = bootstrapEnrollment;
        if (enrollment == null || !isCurrentBootstrapRecovery(operationGeneration)) {
            return;
        }
        binding.textPairStatus.setText("正在生成临时 Keystore 凭据并提交签名验证…");
        DoorBootstrapEnrollmentClient.claim(this, enrollment,
                new DoorBootstrapEnrollmentClient.ClaimCallback() {
            @Override
            public void onSas(String sas) {
                if (!isCurrentBootstrapRecovery(operationGeneration)) {
                    return;
                }
                bootstrapSas = sas;
                binding.textPairStatus.setText("临时凭据签名已通过。请确认下方六码后完成批准。");
                binding.textPairSas.setText(sas);
                binding.textPairSas.setVisibility(View.VISIBLE);
                binding.btnPairCheck.setText("确认六码并完成管理员恢复");
                binding.btnPairCheck.setEnabled(true);
                binding.btnPairCheck.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(String code) {
                failPhysicalAdministratorRecovery(operationGeneration, code);
            }
        });
    }

    /**
     * Approves using the code shown on the phone. The generation is read from the current
     * operation, and nothing happens unless an enrollment exists and the code is six digits.
     * Success releases the operation before clearing recovery state and calling complete().
     */
    private void completePhysicalAdministratorRecovery() {
        final DoorBootstrapEnrollmentClient.Enrollment enrollment = bootstrapEnrollment;
        final long operationGeneration = bootstrapRecoveryOperation.generation;
        if (enrollment == null || !bootstrapSas.matches("[0-9]{6}")
                || !isCurrentBootstrapRecovery(operationGeneration)) {
            return;
        }
        binding.btnPairCheck.setEnabled(false);
        binding.textPairStatus.setText("正在批准并核对门禁返回的最终凭据…");
        DoorBootstrapEnrollmentClient.approveAndPromote(this, enrollment, bootstrapSas,
                new DoorBootstrapEnrollmentClient.CompletionCallback() {
            @Override
            public void onCompleted() {
                if (!finishOperation(bootstrapRecoveryOperation, operationGeneration)) {
                    return;
                }
                bootstrapEnrollment = null;
                bootstrapRecoveryKey = null;
                bootstrapSas = "";
                setBootstrapControls(true);
                binding.textPairStatus.setText("管理员恢复已完成；旧绑定已由新凭据原子替换。");
                complete();
            }

            @Override
            public void onFailure(String code) {
                failPhysicalAdministratorRecovery(operationGeneration, code);
            }
        });
    }

    /**
     * Stale failures are ignored. For the current run, finishOperation cannot fail after the check
     * above, so its result is not needed. The enrollment, receiver and key are then torn down.
     */
    private void failPhysicalAdministratorRecovery(long operationGeneration, String code) {
        if (!isCurrentBootstrapRecovery(operationGeneration)) {
            return;
        }
        finishOperation(bootstrapRecoveryOperation, operationGeneration);
        invalidateBootstrapEnrollment();
        setBootstrapControls(true);
        binding.textPairStatus.setText("管理员恢复未完成");
        binding.textPairError.setText(DoorLocalNetworkPolicy.physicalAdministratorRecoveryFailureMessage(code));
        showBleDiagnosticButton();
        binding.btnPairWifiSettings.setVisibility(
                DoorLocalNetworkPolicy.shouldOfferWifiSettings(code) ? View.VISIBLE : View.GONE);
    }

    /**
     * Moves recovery to a fresh generation and releases all its material. Controls are only reset
     * when the view binding exists.
     */
    private void cancelPhysicalAdministratorRecovery() {
        cancelOperation(bootstrapRecoveryOperation);
        invalidateBootstrapEnrollment();
        if (binding != null) {
            setBootstrapControls(true);
        }
    }

    /**
     * Cancels the shared receiver, invalidates any prepared enrollment, and discards the recovery
     * key, each only when present.
     */
    private void invalidateBootstrapEnrollment() {
        bootstrapSas = "";
        if (bootstrapBleReceiver != null) {
            bootstrapBleReceiver.cancel();
        }
        if (bootstrapEnrollment != null) {
            bootstrapEnrollment.invalidate(this);
            bootstrapEnrollment = null;
        }
        if (bootstrapRecoveryKey != null) {
            DoorLocalCredentials.discardBootstrapRecoveryKey(this, bootstrapRecoveryKey);
            bootstrapRecoveryKey = null;
        }
    }

    private boolean isCurrentBootstrapRecovery(long operationGeneration) {
        return bootstrapRecoveryOperation.generation == operationGeneration
                && bootstrapRecoveryOperation.lease != null
                && !isFinishing() && !isDestroyed();
    }

    /**
     * Enabling with no enrollment also hides the code and approve button and restores the button's
     * default label. During an active enrollment they stay visible.
     */
    private void setBootstrapControls(boolean enabled) {
        binding.btnPairBootstrap.setEnabled(enabled);
        binding.btnPairClaim.setEnabled(enabled);
        if (enabled && bootstrapEnrollment == null) {
            binding.btnPairCheck.setText("我已在电脑端批准，检查结果");
            binding.btnPairCheck.setVisibility(View.GONE);
            binding.textPairSas.setText("");
            binding.textPairSas.setVisibility(View.GONE);
        }
    }

    private boolean hasBootstrapBluetoothPermissions() {
        for (String permission : requiredBootstrapBluetoothPermissions()) {
            if (ContextCompat.checkSelfPermission(this, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Android 12 (API S) and later needs scan and connect permissions; earlier versions need fine
     * location for BLE scanning.
     */
    private static String[] requiredBootstrapBluetoothPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[]{Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT};
        }
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }

    private void refreshAdminWebStatus() {
        refreshAdminWebStatus(false);
    }

    /**
     * Does nothing while another request runs. A missing endpoint shows the recovery prompt and
     * keeps the periodic refresh going; otherwise a STATUS request is sent.
     */
    private void refreshAdminWebStatus(boolean userInitiated) {
        if (adminWebRequestInFlight) {
            return;
        }
        if (!DoorLocalCredentials.hasPinnedEndpoint(this)) {
            showEndpointRecoveryRequired();
            scheduleAdministratorRoleRefresh();
            return;
        }
        showAdminWebChecking();
        requestCurrentAdministratorStatus(userInitiated);
    }

    private void requestCurrentAdministratorStatus(boolean userInitiated) {
        requestAdminWeb(DoorAdminWebClient.Action.STATUS,
                AdminWebTransactionPolicy.statusTrigger(userInitiated));
    }

    /**
     * A confirmed administrator keeps their controls while refreshing; anyone else is shown as
     * unknown until the reply arrives.
     */
    private void showAdminWebChecking() {
        if (currentAdminWebStatus != null && currentAdminWebStatus.administrator) {
            binding.textAdminWebStatus.setText("正在刷新管理员状态；保留上次确认的权限…");
        } else {
            showRoleUnknown("正在确认账户权限…");
        }
    }

    /**
     * Locks the switch and buttons right away so repeated taps cannot queue more requests. The
     * status text is chosen before the request runs.
     */
    private void requestAdminWebAction(DoorAdminWebClient.Action action) {
        binding.switchAdminWeb.setEnabled(false);
        binding.btnDisableAdminWeb.setEnabled(false);
        binding.btnOpenAdminWeb.setEnabled(false);
        binding.btnCopyDesktopAdminWebLink.setEnabled(canRequestDesktopAdminWebLink());
        binding.textAdminWebStatus.setText(adminWebActionText(action, false));
        requestAdminWeb(action, action == DoorAdminWebClient.Action.ENABLE
                ? AdminWebTransactionPolicy.Trigger.ENABLE
                : AdminWebTransactionPolicy.Trigger.DISABLE);
    }

    /**
     * Runs one admin web request. It marks the request in flight, checks the endpoint and Wi-Fi,
     * takes the operation and an HTTP operation handle, logs the start, takes a scan-only lease,
     * and waits off the UI thread for background scanning to stop. The HTTPS call starts only if
     * the wait succeeded and the run is still current.
     */
    private void requestAdminWeb(DoorAdminWebClient.Action action,
            AdminWebTransactionPolicy.Trigger trigger) {
        if (!adminWebInteractionActive || adminWebRequestInFlight) {
            return;
        }
        adminWebRequestInFlight = true;
        binding.btnRefreshAdminWebStatus.setEnabled(false);
        if (!DoorLocalCredentials.hasPinnedEndpoint(this)) {
            adminWebRequestInFlight = false;
            showEndpointRecoveryRequired();
            scheduleAdministratorRoleRefresh();
            return;
        }
        if (!DoorLocalHttpsClient.hasWifiNetwork(this)) {
            adminWebRequestInFlight = false;
            showAdminWebUnavailable("LOCAL_WIFI_REQUIRED");
            scheduleAdministratorRoleRefresh();
            return;
        }
        binding.textAdminWebStatus.setText(adminWebActionText(action, true));
        binding.btnAdminWifiSettings.setVisibility(View.GONE);
        final long operationGeneration = beginOperation(adminWebRequestOperation);
        // The HTTP operation handle lets onPause or onDestroy cancel the request through
        // cancelAdminWebTransaction.
        adminWebHttpOperation = DoorAdminWebClient.beginOperation(trigger);
        DoorEndpointRecoveryDiagnosticLog.begin(operationGeneration);
        DoorRadioNetworkDiagnosticLog.recordAdminWebTransaction(
                AdminWebTransactionPolicy.diagnosticTrigger(trigger),
                AdminWebTransactionPolicy.isMutation(trigger) ? "write" : "read",
                "scan_pause",
                false, false, false);
        binding.textAdminWebStatus.setText("正在等待后台 BLE 扫描停止，再通过局域网确认…");
        // The lease is tied to this generation and kept in a field, so a cancel elsewhere can
        // close it.
        final AutoDoorUnlockService.ScanOnlyNetworkLease lease =
                AutoDoorUnlockService.acquireOperationScanOnlyNetworkLease(
                this, "admin_web", operationGeneration);
        adminWebScanLease = lease;
        // Wait off the UI thread for the background BLE scanner to pause before the HTTPS request.
        new Thread(() -> {
            boolean scannerStopped = lease.awaitScannerStopped(ADMIN_WEB_BLE_QUIESCENCE_TIMEOUT_MS);
            binding.getRoot().post(() -> {
                // If the run went stale or a newer lease replaced this one, the wait's own lease
                // is closed here, because nothing else references it.
                if (!isCurrentAdminWebRequest(operationGeneration) || adminWebScanLease != lease) {
                    lease.close();
                    return;
                }
                if (!scannerStopped) {
                    finishAdminWebFailure(operationGeneration, "ADMIN_WEB_BLE_SCAN_PAUSE_TIMEOUT");
                    return;
                }
                startAdminWebHttpsRequest(operationGeneration, action, trigger);
            });
        }, "admin-web-scan-pause").start();
    }

    /**
     * Sends the authorized HTTPS request. The cancellation supplier lets the client stop as soon
     * as this run stops being current. Recovery progress is posted to the UI and checked again
     * there.
     */
    private void startAdminWebHttpsRequest(
        long operationGeneration, DoorAdminWebClient.Action action,
        AdminWebTransactionPolicy.Trigger trigger) {
        if (!isCurrentAdminWebRequest(operationGeneration) || adminWebHttpOperation == null) {
            return;
        }
        binding.textAdminWebStatus.setText(adminWebActionText(action, true));
        DoorRadioNetworkDiagnosticLog.recordAdminWebTransaction(
            AdminWebTransactionPolicy.diagnosticTrigger(trigger),
            AdminWebTransactionPolicy.isMutation(trigger) ? "write" : "read",
            "challenge",
            true,
            false,
            false);
        DoorAdminWebClient.authorize(this, action, trigger, adminWebHttpOperation,
            () -> !isCurrentAdminWebRequest(operationGeneration),
            new DoorAdminWebClient.RecoveryProgress() {
            @Override
            public void onRecoveringPinnedEndpoint() {
                binding.getRoot().post(() -> {
                    if (isCurrentAdminWebRequest(operationGeneration)) {
                    binding.textAdminWebStatus.setText(
                        "正在安全查找已固定证书的门禁…");
                    }
                });
            }

            @Override
            public void onReauthorizing() {
                // Diagnostic events are logged straight from the callback; only text changes go
                // through a post.
                DoorEndpointRecoveryDiagnosticLog.recordReauthorizing(
                    operationGeneration);
                binding.getRoot().post(() -> {
                    if (isCurrentAdminWebRequest(operationGeneration)) {
                    binding.textAdminWebStatus.setText(
                        "已核对门禁证书，正在重新确认管理员权限…");
                    }
                });
            }

            @Override
            public void onDiscovery(int round, int serviceCount, int candidateCount) {
                DoorEndpointRecoveryDiagnosticLog.recordDiscovery(
                    operationGeneration, round, serviceCount, candidateCount);
            }

            @Override
            public void onProbe(String addressFamily) {
                DoorEndpointRecoveryDiagnosticLog.recordProbe(
                    operationGeneration, addressFamily);
            }

            @Override
            public void onTransportRetry() {
                DoorEndpointRecoveryDiagnosticLog.recordTransportRetry(
                    operationGeneration);
            }
        },
            new DoorAdminWebClient.Callback() {
            @Override
            public void onSuccess(DoorAdminWebClient.Result result) {
                // finishOperation comes first so a stale success changes nothing.
                // applyAdminWebStatus later clears the in-flight flag, because the lease is gone
                // by then.
                if (!finishOperation(adminWebRequestOperation, operationGeneration)) {
                    return;
                }
                releaseAdminWebScanLease();
                adminWebHttpOperation = null;
                DoorRadioNetworkDiagnosticLog.finishAdminWebTransaction(
                    "completed", "finished");
                // A result arriving after a pause drops any pending action and grant instead of
                // acting on it.
                if (!adminWebInteractionActive) {
                    adminWebRequestInFlight = false;
                    clearPendingAdminWebAction();
                    clearAdminWebBrowserGrant();
                    return;
                }
                // After an uncertain write was settled by a read-only check, no fresh one-time
                // session exists, so the pending launch or copy is dropped. The message then tells
                // whether the window is open.
                if (result.reconciledAfterUncertainWrite) {
                    clearPendingAdminWebAction();
                    clearAdminWebBrowserGrant();
                }
                applyAdminWebStatus(result.status);
                if (result.reconciledAfterUncertainWrite) {
                    binding.textAdminWebStatus.setText(result.status.open
                            ? "管理窗口已开启，但本次一次性会话未取得；请重新点击以签发新会话。"
                            : "已通过只读核对确认管理窗口当前未开启。");
                }
                scheduleAdministratorRoleRefresh();
            }

            @Override
            public void onFailure(String code) {
                finishAdminWebFailure(operationGeneration, code);
            }
        });
    }

    /**
     * Handles a failed or timed-out request for the current run. It releases the scan lease and
     * HTTP handle, logs the outcome class (timeout, wifi_lost or failed), and either marks the
     * administrator role lost or shows an unavailability message. A refresh is always scheduled
     * afterwards.
     */
    private void finishAdminWebFailure(long operationGeneration, String code) {
        if (!finishOperation(adminWebRequestOperation, operationGeneration)) return;
        releaseAdminWebScanLease();
        adminWebHttpOperation = null;
        DoorRadioNetworkDiagnosticLog.finishAdminWebTransaction("failed",
                "LOCAL_HTTPS_OPERATION_TIMEOUT".equals(code) ? "timeout"
                        : "LOCAL_WIFI_REQUIRED".equals(code) ? "wifi_lost" : "failed");
        if (!adminWebInteractionActive) {
            adminWebRequestInFlight = false;
            clearPendingAdminWebAction();
            clearAdminWebBrowserGrant();
            return;
        }
        adminWebRequestInFlight = false;
        clearPendingAdminWebAction();
        if (DoorAccountRolePresentation.isAdministratorSessionFailure(code)) {
            showAdministratorAccessLost();
        } else {
            if (DoorEndpointRecoveryDiagnosticLog.isEndpointRecoveryFailure(code)) {
                DoorEndpointRecoveryDiagnosticLog.recordFailure(operationGeneration, code);
            }
            updateConfiguredAccountDiagnosticButton();
            showAdminWebUnavailable(code);
        }
        scheduleAdministratorRoleRefresh();
    }

    /**
     * Current only while resumed, matching the generation, holding the lease, and with the
     * activity still alive.
     */
    private boolean isCurrentAdminWebRequest(long operationGeneration) {
        return adminWebInteractionActive
                && adminWebRequestOperation.generation == operationGeneration
                && adminWebRequestOperation.lease != null
                && !isFinishing() && !isDestroyed();
    }

    /**
     * Applies a status from the door. A non-administrator loses all admin state. For an
     * administrator, a grant is stored with a deadline (120 s becomes now + 120000 ms) and dropped
     * again if the window is closed. The countdown deadline is set (1800 s becomes now + 1800000
     * ms), and the pending action is consumed once.
     */
    private void applyAdminWebStatus(DoorAdminWebStatus status) {
        // The lease is already released here on the success path, so this normally clears the
        // in-flight flag.
        adminWebRequestInFlight = adminWebRequestOperation.lease != null;
        if (!status.administrator) {
            clearAdminWebAuthorizationState();
            showAdministratorControls(false);
            setConfiguredCredentialText("普通成员");
            return;
        }
        if (status.hasBrowserGrant()) {
            adminWebBrowserGrant = status.browserGrant;
            adminWebBrowserGrantLifetimeSeconds = status.browserGrantExpiresInSeconds;
            adminWebBrowserGrantDeadlineElapsedRealtime =
                    SystemClock.elapsedRealtime() + status.browserGrantExpiresInSeconds * 1000L;
        }
        // A grant that arrives with a closed window is discarded along with any pending action and
        // desktop link.
        if (!status.open) {
            clearAdminWebAuthorizationState();
        }
        currentAdminWebStatus = status;
        showAdministratorControls(true);
        setConfiguredCredentialText("管理员");
        binding.btnAdminWifiSettings.setVisibility(android.view.View.GONE);
        binding.btnRecoverLanEndpoint.setVisibility(android.view.View.GONE);
        binding.textAdminWebAddress.setText(DoorLocalCredentials.httpsBaseUrl(this));
        binding.switchAdminWeb.setEnabled(status.administrator);
        binding.btnDisableAdminWeb.setVisibility(status.administrator && status.open ? android.view.View.VISIBLE : android.view.View.GONE);
        binding.btnDisableAdminWeb.setEnabled(status.administrator && status.open);
        binding.btnRefreshAdminWebStatus.setEnabled(true);
        binding.adminWebPanel.setVisibility(android.view.View.VISIBLE);
        // The switch is set with listener suppression, so reflecting the door's state does not
        // send a new request.
        updatingAdminWebSwitch = true;
        binding.switchAdminWeb.setChecked(status.open);
        updatingAdminWebSwitch = false;
        adminWebDeadlineElapsedRealtime = status.open
                ? SystemClock.elapsedRealtime() + status.remainingSeconds * 1000L : 0L;
        updateAdminWebDestinationControls();
        updateAdminWebCountdown();
        countdownHandler.removeCallbacks(countdownRunnable);
        if (status.open && status.remainingSeconds > 0) {
            countdownHandler.postDelayed(countdownRunnable, 1000L);
        }
        // The pending action is read and cleared before acting, so it runs at most once per
        // status.
        PendingAdminWebAction action = pendingAdminWebAction;
        clearPendingAdminWebAction();
        if (action == PendingAdminWebAction.OPEN_MOBILE_WEB) {
            if (hasActiveAdminWebBrowserGrant()) launchAdminWeb();
            else binding.textAdminWebStatus.setText(
                    "无法签发一次性本地管理会话，请重试。");
        } else if (action == PendingAdminWebAction.COPY_DESKTOP_LINK) {
            copyFreshDesktopAdminWebLink();
        }
    }

    /**
     * Shows the remaining time, rounded up: 1500 ms left shows as 2 s. When an open window reaches
     * 0, the status is replaced with a closed one for the same channel, grants and links are
     * dropped, and the switch is turned off without sending a request.
     */
    private void updateAdminWebCountdown() {
        if (currentAdminWebStatus == null || !currentAdminWebStatus.administrator) return;
        int remaining = (int) Math.max(0L, (adminWebDeadlineElapsedRealtime
                - SystemClock.elapsedRealtime() + 999L) / 1000L);
        if (currentAdminWebStatus.open && remaining == 0) {
            clearAdminWebAuthorizationState();
            currentAdminWebStatus = new DoorAdminWebStatus(
                    true, false, 0, currentAdminWebStatus.channel);
            updatingAdminWebSwitch = true;
            binding.switchAdminWeb.setChecked(false);
            updatingAdminWebSwitch = false;
            binding.btnDisableAdminWeb.setVisibility(android.view.View.GONE);
            binding.btnOpenAdminWeb.setEnabled(false);
            updateAdminWebDestinationControls();
            binding.textAdminWebStatus.setText("管理员网页授权已到期");
            return;
        }
        if (currentAdminWebStatus.open) {
            binding.textAdminWebStatus.setText(
                    "已开放 · 剩余 " + DoorAdminWebStatus.countdownText(remaining)
                            + " · 局域网");
        } else {
            binding.textAdminWebStatus.setText(
                    "当前未开放；打开后固定有效 30 分钟");
        }
    }

    /**
     * Runs a TLS rotation step on the executor thread and returns the door's new rotation status.
     */
    private interface TlsRotationWork {
        DoorTlsRotationClient.Status run() throws Exception;
    }

    /**
     * Receives the status back on the UI thread.
     */
    private interface TlsRotationSuccess {
        void accept(DoorTlsRotationClient.Status status);
    }

    private void inspectTlsRotation() {
        runTlsRotationWork("正在检查门禁证书轮换状态…",
                () -> DoorTlsRotationClient.synchronize(this),
                this::presentTlsRotationStatus);
    }

    /**
     * Drives the rotation steps from the returned phase. idle offers staging, staged offers
     * restart or refresh depending on quorum, activating asks the user to check later,
     * candidate_boot offers confirmation, and rolled_back offers clearing. A null status or an
     * unknown phase only shows a message.
     */
    private void presentTlsRotationStatus(DoorTlsRotationClient.Status status) {
        if (status == null) {
            Toast.makeText(this, "无法读取门禁证书轮换状态", Toast.LENGTH_SHORT).show();
            return;
        }
        if ("idle".equals(status.phase)) {
            RefuDialogs.showMessage(this, "安全轮换门禁证书",
                    "将由门禁本机生成一张新的专用 TLS 证书。本手机会先保存新的摘要，"
                            + "不会立即切换证书；所有有效管理员手机确认后才允许重启验证。",
                    "生成并确认", () -> runTlsRotationWork("正在生成候选门禁证书…",
                            () -> DoorTlsRotationClient.stageAndAcknowledge(this),
                            this::presentTlsRotationStatus), "取消", null);
            return;
        }
        if ("staged".equals(status.phase)) {
            // Shows the acknowledgement progress, for example "1 / 2" when one of two required
            // administrator phones has confirmed.
            String message = "候选证书已安全保存到本手机。管理员手机凭据确认："
                    + status.acknowledgedAdministrators + " / "
                    + status.requiredAcknowledgements + "。";
            if (status.quorumComplete()) {
                RefuDialogs.showChoice(this, "证书轮换等待确认", message,
                        new String[]{"重启并验证", "取消候选"}, 0,
                        (handle, selected, ignored) -> {
                            handle.dismiss();
                            if (selected == 0) {
                                RefuDialogs.showMessage(this, "确认重启门禁",
                                        "门禁将在 5 分钟确认窗口内使用候选证书启动。"
                                                + "未确认、重启或失败时会自动回滚到旧证书。"
                                                + "请保持当前手机在门禁同一 Wi-Fi。",
                                        "确认重启", () -> runTlsRotationWork("门禁正在重启到候选证书…",
                                                () -> DoorTlsRotationClient.activate(this),
                                                this::presentTlsRotationStatus), "返回", null);
                            } else confirmTlsCandidateCancellation();
                        }, "继续");
            } else {
                RefuDialogs.showChoice(this, "证书轮换等待确认", message,
                        new String[]{"刷新确认", "取消候选"}, 0,
                        (handle, selected, ignored) -> {
                            handle.dismiss();
                            if (selected == 0) inspectTlsRotation();
                            else confirmTlsCandidateCancellation();
                        }, "继续");
            }
            return;
        }
        if ("activating".equals(status.phase)) {
            Toast.makeText(this, "门禁正在重启；请稍候再次点击“安全轮换门禁证书”完成验证。",
                    Toast.LENGTH_LONG).show();
            return;
        }
        if ("candidate_boot".equals(status.phase)) {
            RefuDialogs.showMessage(this, "确认新的门禁证书",
                    "App 已通过候选证书重新建立管理员会话。确认后，新证书会成为唯一有效证书；"
                            + "取消或超时会自动回滚。", "确认新证书",
                    () -> runTlsRotationWork("正在确认新的门禁证书…",
                            () -> DoorTlsRotationClient.confirmCandidate(this),
                            this::presentTlsRotationStatus), "稍后", null);
            return;
        }
        if ("rolled_back".equals(status.phase)) {
            RefuDialogs.showDangerConfirmation(this, "候选证书已回滚",
                    "候选 HTTPS 身份未能完成启动验证，门禁已自动恢复原有证书。"
                            + "清除本次候选后，才能创建新的候选证书。",
                    "清除候选", () -> runTlsRotationWork("正在清除已回滚的候选证书…",
                            () -> DoorTlsRotationClient.cancel(this),
                            this::presentTlsRotationStatus));
            return;
        }
        Toast.makeText(this, "门禁证书轮换状态异常：" + status.phase,
                Toast.LENGTH_LONG).show();
    }

    private void confirmTlsCandidateCancellation() {
        RefuDialogs.showDangerConfirmation(this, "取消候选证书吗？",
                "取消后，本轮候选证书和已确认状态会被门禁清除。", "取消候选",
                () -> runTlsRotationWork("正在取消候选证书…",
                        () -> DoorTlsRotationClient.cancel(this),
                        this::presentTlsRotationStatus));
    }

    /**
     * Disables the rotation button and runs the work on the single rotation thread. The result is
     * posted back and ignored if the activity is closing. Administrator-required failure codes
     * drop the admin role; other codes are shown as text and as a toast.
     */
    private void runTlsRotationWork(String progress, TlsRotationWork work,
                                    TlsRotationSuccess success) {
        binding.btnTlsCertificateRotation.setEnabled(false);
        binding.textAdminWebStatus.setText(progress);
        tlsRotationExecutor.execute(() -> {
            try {
                DoorTlsRotationClient.Status status = work.run();
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    binding.btnTlsCertificateRotation.setEnabled(true);
                    success.accept(status);
                });
            } catch (Exception exception) {
                String code = DoorLocalNetworkPolicy.failureCode(exception);
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    binding.btnTlsCertificateRotation.setEnabled(true);
                    if ("ADMIN_REQUIRED".equals(code)
                            || "ADMIN_SESSION_REQUIRED".equals(code)) {
                        showAdministratorAccessLost();
                    } else {
                        binding.textAdminWebStatus.setText("门禁证书轮换失败：" + code);
                        Toast.makeText(this, "证书轮换失败：" + code, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    /**
     * Showing only changes visibility. Hiding also stops the countdown, drops grants, pending
     * actions and the stored status, resets the switch without sending a request, and disables
     * every admin web control.
     */
    private void showAdministratorControls(boolean visible) {
        binding.adminActionsGroup.setVisibility(visible
                ? android.view.View.VISIBLE : android.view.View.GONE);
        binding.btnUserManagement.setVisibility(visible
                ? android.view.View.VISIBLE : android.view.View.GONE);
        binding.btnFirmwareUpdate.setVisibility(visible
                ? android.view.View.VISIBLE : android.view.View.GONE);
        binding.btnTlsCertificateRotation.setVisibility(visible
                ? android.view.View.VISIBLE : android.view.View.GONE);
        if (visible) return;
        countdownHandler.removeCallbacks(countdownRunnable);
        adminWebDeadlineElapsedRealtime = 0L;
        clearPendingAdminWebAction();
        clearAdminWebBrowserGrant();
        currentAdminWebStatus = null;
        updatingAdminWebSwitch = true;
        binding.switchAdminWeb.setChecked(false);
        updatingAdminWebSwitch = false;
        binding.switchAdminWeb.setEnabled(false);
        binding.btnDisableAdminWeb.setVisibility(android.view.View.GONE);
        binding.btnOpenAdminWeb.setEnabled(false);
        binding.btnCopyDesktopAdminWebLink.setEnabled(false);
        binding.btnRefreshAdminWebStatus.setEnabled(false);
        binding.btnAdminWifiSettings.setVisibility(android.view.View.GONE);
        binding.btnRecoverLanEndpoint.setVisibility(android.view.View.GONE);
    }

    private void showRoleUnknown(String message) {
        showAdministratorControls(false);
        setConfiguredCredentialText(message);
    }

    private void showAdministratorAccessLost() {
        clearAdminWebAuthorizationState();
        showAdministratorControls(false);
        setConfiguredCredentialText("普通成员 · 管理员权限已取消");
    }

    /**
     * Builds the text "bound · role or status · credential", with the credential id abbreviated.
     */
    private void setConfiguredCredentialText(String roleOrStatus) {
        binding.textConfiguredCredential.setText("本机已绑定 · " + roleOrStatus
                + " · 凭据 " + abbreviatedCredentialId());
    }

    /**
     * Replaces any queued refresh, so at most one is pending. A new one is only queued while
     * resumed, configured and showing the account panel.
     */
    private void scheduleAdministratorRoleRefresh() {
        countdownHandler.removeCallbacks(adminRoleRefreshRunnable);
        if (adminWebInteractionActive && DoorLocalCredentials.isConfigured(this)
                && binding.configuredAccountPanel.getVisibility()
                == android.view.View.VISIBLE) {
            countdownHandler.postDelayed(adminRoleRefreshRunnable, ADMIN_ROLE_REFRESH_INTERVAL_MS);
        }
    }

    private void stopAdministratorRoleRefresh() {
        countdownHandler.removeCallbacks(adminRoleRefreshRunnable);
    }

    /**
     * ENABLE wording depends on whether a mobile or desktop session is pending. STATUS and any
     * other action use the default "confirming administrator" wording.
     */
    private String adminWebActionText(DoorAdminWebClient.Action action,
                                      boolean viaLan) {
        String prefix = viaLan ? "正在通过局域网" : "正在";
        switch (action) {
            case ENABLE:
                if (pendingAdminWebAction == PendingAdminWebAction.OPEN_MOBILE_WEB)
                    return prefix + "为手机管理网页签发一次性会话…";
                if (pendingAdminWebAction == PendingAdminWebAction.COPY_DESKTOP_LINK)
                    return prefix + "为电脑管理链接签发一次性会话…";
                return prefix + "请求管理员授权…";
            case DISABLE: return prefix + "关闭本地管理网页…";
            default: return prefix + "确认管理员权限…";
        }
    }

    /**
     * Picks a message for an admin web failure. Wi-Fi loss and timeouts also offer settings or
     * endpoint recovery. Known transport failures, or any failure for a confirmed administrator,
     * keep the last confirmed controls; otherwise the role is shown as unknown.
     */
    private void showAdminWebUnavailable(String code) {
        if ("LOCAL_WIFI_REQUIRED".equals(code)) {
            binding.btnAdminWifiSettings.setVisibility(View.VISIBLE);
            binding.textAdminWebStatus.setText(
                "系统 Wi-Fi 连接已发生变化；请确认仍连接门禁网络后重新检查。");
            restoreConfirmedAdministratorControls();
        } else if ("LOCAL_HTTPS_OPERATION_TIMEOUT".equals(code)) {
            binding.btnAdminWifiSettings.setVisibility(View.VISIBLE);
            binding.btnRecoverLanEndpoint.setVisibility(View.VISIBLE);
            binding.btnRecoverLanEndpoint.setEnabled(true);
            binding.textAdminWebStatus.setText(
                "Wi-Fi 仍已连接，但门禁 HTTPS 未在限定时间内响应；可重新检查或安全恢复已固定的门禁端点。");
            restoreConfirmedAdministratorControls();
        } else if ("ADMIN_WEB_WRITE_UNCONFIRMED".equals(code)) {
            binding.textAdminWebStatus.setText(
                "管理网页操作结果尚未确认；已停止自动重试，请重新检查管理员权限。");
            restoreConfirmedAdministratorControls();
        } else if ("ADMIN_WEB_BLE_SCAN_PAUSE_TIMEOUT".equals(code)) {
            binding.textAdminWebStatus.setText(
                "后台 BLE 扫描未能及时停止；未发送任何门禁请求。请稍后重新检查管理员权限。");
            restoreConfirmedAdministratorControls();
        } else if (currentAdminWebStatus != null && currentAdminWebStatus.administrator) {
            // Keep the last confirmed administrator role when a refresh fails.
            restoreConfirmedAdministratorControls();
            binding.textAdminWebStatus.setText(
                "暂时无法刷新管理员状态："
                    + DoorLocalNetworkPolicy.administratorFailureMessage(code)
                    + " 已保留上次确认的权限。 ");
        } else {
            showRoleUnknown("无法确认管理员身份："
                + DoorLocalNetworkPolicy.administratorFailureMessage(code));
        }
    }

    /**
     * Restores the controls from the last confirmed status and does nothing unless that status is
     * an administrator one.
     */
    private void restoreConfirmedAdministratorControls() {
        if (currentAdminWebStatus == null || !currentAdminWebStatus.administrator) {
            return;
        }
        showAdministratorControls(true);
        updatingAdminWebSwitch = true;
        binding.switchAdminWeb.setChecked(currentAdminWebStatus.open);
        updatingAdminWebSwitch = false;
        binding.switchAdminWeb.setEnabled(true);
        binding.btnDisableAdminWeb.setVisibility(
            currentAdminWebStatus.open ? View.VISIBLE : View.GONE);
        binding.btnDisableAdminWeb.setEnabled(currentAdminWebStatus.open);
        binding.btnRefreshAdminWebStatus.setEnabled(true);
        updateAdminWebDestinationControls();
    }

    /**
     * Clears the in-flight flag, shows the missing-endpoint explanation as the role text, and
     * exposes the recovery button.
     */
    private void showEndpointRecoveryRequired() {
        adminWebRequestInFlight = false;
        showRoleUnknown("此历史绑定缺少局域网地址和证书固定；为防止连接到伪造门禁，请重新绑定此手机，"
            + "或使用 GPIO9/BOOT 实体恢复管理员。");
        binding.btnRecoverLanEndpoint.setVisibility(View.VISIBLE);
        binding.btnRecoverLanEndpoint.setEnabled(true);
    }

    private void showEndpointRecoveryDialog() {
        RefuDialogs.showMessage(
            this,
            "安全恢复说明",
            "此历史绑定没有保存 TLS 证书固定。App 无法安全地仅凭 IP、公开健康状态或蓝牙响应重新信任服务器，"
                + "因此不会保存未知地址。请使用管理员生成的六码重新绑定此手机；"
                + "若没有可用管理员，请进入下一页使用 GPIO9/BOOT 实体恢复。",
            "重新绑定此手机",
            this::showPairingForm,
            "取消",
            null);
    }

    /**
     * Opens the phone browser session. It needs an endpoint, Wi-Fi, a confirmed administrator, no
     * request in flight and no outstanding desktop link. Any old grant is dropped, and ENABLE is
     * requested with OPEN_MOBILE_WEB pending; applyAdminWebStatus launches the browser screen when
     * the grant arrives.
     */
    private void openAdminWeb() {
        if (!DoorLocalCredentials.hasPinnedEndpoint(this)) {
            Toast.makeText(this, "请重新绑定后再打开本地管理网页", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!DoorLocalHttpsClient.hasWifiNetwork(this)) {
            showAdminWebUnavailable("LOCAL_WIFI_REQUIRED");
            return;
        }
        if (currentAdminWebStatus == null || !currentAdminWebStatus.administrator) {
            Toast.makeText(this, "正在确认管理员身份，请稍后重试。", Toast.LENGTH_SHORT).show();
            return;
        }
        if (adminWebRequestInFlight) {
            binding.textAdminWebStatus.setText("正在签发一次性本地管理会话，请勿重复操作。");
            return;
        }
        if (hasOutstandingDesktopAdminWebLink()) {
            binding.textAdminWebStatus.setText(
                "电脑管理链接仍在一次性有效期内，请先在电脑浏览器使用或等待到期。");
            return;
        }
        clearAdminWebBrowserGrant();
        pendingAdminWebAction = PendingAdminWebAction.OPEN_MOBILE_WEB;
        requestAdminWebAction(DoorAdminWebClient.Action.ENABLE);
    }

    /**
     * An outstanding desktop link is copied again without contacting the door, so that check comes
     * before the Wi-Fi check. A new link needs ENABLE with COPY_DESKTOP_LINK pending.
     */
    private void copyDesktopAdminWebLink() {
        if (!DoorLocalCredentials.hasPinnedEndpoint(this)) {
            Toast.makeText(this, "请重新绑定后再复制电脑管理链接", Toast.LENGTH_SHORT).show();
            return;
        }
        if (adminWebRequestInFlight) {
            binding.textAdminWebStatus.setText("正在签发一次性本地管理会话，请勿重复操作。");
            return;
        }
        if (hasOutstandingDesktopAdminWebLink()) {
            copyOutstandingDesktopAdminWebLink();
            return;
        }
        if (!DoorLocalHttpsClient.hasWifiNetwork(this)) {
            showAdminWebUnavailable("LOCAL_WIFI_REQUIRED");
            return;
        }
        clearAdminWebBrowserGrant();
        pendingAdminWebAction = PendingAdminWebAction.COPY_DESKTOP_LINK;
        requestAdminWebAction(DoorAdminWebClient.Action.ENABLE);
    }

    /**
     * A grant is usable only if it is exactly 32 hex digits, in either case, and its deadline is
     * still ahead. The empty string left after clearing always fails.
     */
    private boolean hasActiveAdminWebBrowserGrant() {
        return adminWebBrowserGrant.matches("(?i)[0-9a-f]{32}")
            && adminWebBrowserGrantDeadlineElapsedRealtime > SystemClock.elapsedRealtime();
    }

    /**
     * The grant is cleared before the browser screen starts, so it is handed over only once.
     */
    private void launchAdminWeb() {
        String grant = adminWebBrowserGrant;
        long deadline = adminWebBrowserGrantDeadlineElapsedRealtime;
        clearAdminWebBrowserGrant();
        startActivity(new Intent(this, AdminWebActivity.class)
            .putExtra("com.example.myapplication.ADMIN_WEB_BROWSER_GRANT", grant)
            .putExtra("com.example.myapplication.ADMIN_WEB_BROWSER_GRANT_DEADLINE_ELAPSED_REALTIME",
                deadline));
    }

    private void clearAdminWebBrowserGrant() {
        adminWebBrowserGrant = "";
        adminWebBrowserGrantLifetimeSeconds = 0;
        adminWebBrowserGrantDeadlineElapsedRealtime = 0L;
    }

    /**
     * Turns a fresh grant into a desktop link. The grant is read and cleared first, the link is
     * built, and a clipboard retention time is derived from the grant's remaining time. The link
     * is remembered with that deadline and an expiry is scheduled, so the clipboard is cleaned
     * even if the copy fails.
     */
    private void copyFreshDesktopAdminWebLink() {
        if (!hasActiveAdminWebBrowserGrant()) {
            binding.textAdminWebStatus.setText("无法签发一次性电脑管理链接，请重试。");
            return;
        }

        String grant = adminWebBrowserGrant;
        int grantLifetimeSeconds = adminWebBrowserGrantLifetimeSeconds;
        long grantRemainingMs =
            adminWebBrowserGrantDeadlineElapsedRealtime - SystemClock.elapsedRealtime();
        clearAdminWebBrowserGrant();
        String url;
        try {
            url = AdminWebNavigationPolicy.initialUrl(
                DoorLocalCredentials.httpsBaseUrl(this), grant);
        } catch (IllegalArgumentException expected) {
            binding.textAdminWebStatus.setText("无法生成一次性电脑管理链接，请重试。");
            return;
        }
        // Keep the link for a bounded interval; the expiry runnable clears it afterwards.
        long clipboardRetentionMs =
            DoorDesktopAdminWebLinkState.boundedRetentionMs(grantRemainingMs);
        String validityLabel =
            DoorDesktopAdminWebLinkState.lifetimeLabel(grantLifetimeSeconds);
        long deadline = SystemClock.elapsedRealtime() + clipboardRetentionMs;
        DoorDesktopAdminWebLinkState.LiveLink liveLink =
            desktopAdminWebLinkState.remember(url, deadline);
        scheduleDesktopAdminWebClipboardClear(clipboardRetentionMs);
        updateAdminWebDestinationControls();

        if (!copyDesktopAdminWebLinkToClipboard(liveLink)) {
            showDesktopAdminWebClipboardFailure(liveLink, validityLabel);
            return;
        }
        showDesktopAdminWebLinkCopied(validityLabel, false);
    }

    /**
     * Copies the link that is still live, with the label rounded up to whole seconds: 61001 ms
     * shows as 62 s. If the link has already lapsed, it is expired and copyDesktopAdminWebLink
     * starts over.
     */
    private void copyOutstandingDesktopAdminWebLink() {
        DoorDesktopAdminWebLinkState.LiveLink liveLink =
            desktopAdminWebLinkState.liveSnapshot(SystemClock.elapsedRealtime());
        if (liveLink == null) {
            expireDesktopAdminWebLink();
            copyDesktopAdminWebLink();
            return;
        }
        long remainingMs = desktopAdminWebLinkState.remainingMs(SystemClock.elapsedRealtime());
        long remainingSeconds = (remainingMs + 999) / 1000;
        String validityLabel =
            DoorDesktopAdminWebLinkState.lifetimeLabel((int) remainingSeconds);
        if (!copyDesktopAdminWebLinkToClipboard(liveLink)) {
            showDesktopAdminWebClipboardFailure(liveLink, validityLabel);
            return;
        }
        showDesktopAdminWebLinkCopied(validityLabel, true);
    }

    /**
     * Writes the clipboard only if the link is still the live one at this moment. Any runtime
     * failure reports false, so the caller falls back to the manual-copy sheet.
     */
    private boolean copyDesktopAdminWebLinkToClipboard(
            DoorDesktopAdminWebLinkState.LiveLink liveLink) {
        try {
            ClipboardManager clipboard = getSystemService(ClipboardManager.class);
            if (clipboard == null) return false;
            if (!desktopAdminWebLinkState.isCurrentLive(
                liveLink, SystemClock.elapsedRealtime())) {
                return false;
            }
            clipboard.setPrimaryClip(ClipData.newPlainText(
                "REFU desktop local administration", liveLink.value()));
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Confirms the copy in the status text and a dialog whose secondary action reissues a new
     * link.
     */
    private void showDesktopAdminWebLinkCopied(String validityLabel, boolean outstandingLink) {
        binding.textAdminWebStatus.setText(
            (outstandingLink ? "电脑管理链接已重新复制 · " : "电脑管理链接已复制 · ") + validityLabel
                + "内一次性有效" + (outstandingLink ? "。" : " · 请在同一局域网的电脑浏览器粘贴。"));
        RefuDialogs.showMessage(
            this,
            outstandingLink ? "电脑管理链接已重新复制" : "电脑管理链接已复制",
            "链接 " + validityLabel
                + "内有效且只能使用一次。请粘贴到连接同一局域网的电脑浏览器。"
                + "若浏览器提示证书风险，只能确认当前门禁的既有证书；不要关闭 HTTPS 或改用 HTTP。",
            "知道了",
            null,
            "重新签发",
            this::reissueDesktopAdminWebLink);
    }

    /**
     * When the clipboard cannot be written, the link is shown in a text sheet for manual copying,
     * unless it has already expired. In that case it is cleared and the user is asked to reissue.
     */
    private void showDesktopAdminWebClipboardFailure(
            DoorDesktopAdminWebLinkState.LiveLink liveLink, String validityLabel) {
        if (!desktopAdminWebLinkState.isCurrentLive(
            liveLink, SystemClock.elapsedRealtime())) {
            expireDesktopAdminWebLink();
            binding.textAdminWebStatus.setText("电脑管理链接已过期，请重新签发。 ");
            return;
        }
        binding.textAdminWebStatus.setText(
            "无法写入系统剪贴板；链接仍在内存中有效，请手动复制。");
        // Only one manual-copy sheet is shown at a time.
        dismissDesktopAdminWebClipboardFailureDialog();
        // The one-element array lets the dismiss callback compare against its own handle, which is
        // only known after showTextInput returns.
        RefuDialogs.TextInputHandle[] reference = new RefuDialogs.TextInputHandle[1];
        reference[0] = RefuDialogs.showTextInput(
            this,
            "请手动复制电脑管理链接",
            "系统剪贴板不可用。以下链接仍在 " + validityLabel + " 内一次性有效；请长按或全选后复制。",
            "一次性 HTTPS 管理链接",
            liveLink.value(),
            "知道了",
            ignored -> null,
            (sheet, value) -> sheet.dismiss(),
            () -> {
                // Only the sheet that is still current clears the link on dismiss, so closing an
                // older sheet leaves a newer link alone.
                if (desktopAdminWebClipboardFailureDialog == reference[0]) {
                    desktopAdminWebClipboardFailureDialog = null;
                    clearDesktopAdminWebClipboard();
                }
            });
        desktopAdminWebClipboardFailureDialog = reference[0];
    }

    /**
     * Drops the current desktop link and its clipboard copy before requesting a new ENABLE session
     * for the desktop.
     */
    private void reissueDesktopAdminWebLink() {
        if (!canRequestDesktopAdminWebLink()) {
            binding.textAdminWebStatus.setText("当前绑定无法签发电脑管理链接，请重新确认管理员权限。");
            return;
        }
        if (adminWebRequestInFlight) {
            binding.textAdminWebStatus.setText("正在签发一次性本地管理会话，请勿重复操作。");
            return;
        }
        clearDesktopAdminWebClipboard();
        clearAdminWebBrowserGrant();
        pendingAdminWebAction = PendingAdminWebAction.COPY_DESKTOP_LINK;
        requestAdminWebAction(DoorAdminWebClient.Action.ENABLE);
    }

    /**
     * Drops everything that grants browser access: the pending action, the one-time grant and the
     * remembered desktop link with its clipboard copy.
     */
    private void clearAdminWebAuthorizationState() {
        clearPendingAdminWebAction();
        clearAdminWebBrowserGrant();
        clearDesktopAdminWebClipboard();
    }

    private void clearPendingAdminWebAction() {
        pendingAdminWebAction = PendingAdminWebAction.NONE;
    }

    /**
     * Replaces any earlier scheduled expiry with the new delay.
     */
    private void scheduleDesktopAdminWebClipboardClear(long delayMs) {
        countdownHandler.removeCallbacks(desktopAdminWebLinkExpiryRunnable);
        countdownHandler.postDelayed(desktopAdminWebLinkExpiryRunnable, delayMs);
    }

    /**
     * Called when the link's retention time ends; it also refreshes the open and copy buttons.
     */
    private void expireDesktopAdminWebLink() {
        clearDesktopAdminWebClipboard();
        updateAdminWebDestinationControls();
    }

    /**
     * Clears the clipboard only if it still holds exactly the desktop link this
     * screen copied, so a newer unrelated clipboard value is never erased.
     */
    private void clearDesktopAdminWebClipboard() {
        // The expiry is unscheduled and the manual-copy sheet closed before the state is cleared.
        // clear() returns the link it held, and an empty value means nothing was remembered.
        countdownHandler.removeCallbacks(desktopAdminWebLinkExpiryRunnable);
        dismissDesktopAdminWebClipboardFailureDialog();
        String clearedLink = desktopAdminWebLinkState.clear();
        if (clearedLink.isEmpty()) {
            return;
        }
        ClipboardManager clipboard = getSystemService(ClipboardManager.class);
        if (clipboard == null || !clipboard.hasPrimaryClip()) {
            return;
        }
        ClipData clip = clipboard.getPrimaryClip();
        // Only a single-item clip whose text equals the remembered link is removed.
        if (clip == null || clip.getItemCount() != 1) {
            return;
        }
        CharSequence currentValue = clip.getItemAt(0).coerceToText(this);
        if (!clearedLink.contentEquals(currentValue)) {
            return;
        }
        // API 28 (P) and later can clear the clipboard; older versions overwrite it with an empty
        // text clip.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            clipboard.clearPrimaryClip();
        } else {
            clipboard.setPrimaryClip(ClipData.newPlainText("", ""));
        }
    }

    /**
     * The field is nulled before dismissing, so the sheet's dismiss callback no longer sees itself
     * as current and does not call back into the clipboard clear.
     */
    private void dismissDesktopAdminWebClipboardFailureDialog() {
        RefuDialogs.TextInputHandle dialog = desktopAdminWebClipboardFailureDialog;
        desktopAdminWebClipboardFailureDialog = null;
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private boolean hasOutstandingDesktopAdminWebLink() {
        return desktopAdminWebLinkState.hasOutstanding(SystemClock.elapsedRealtime());
    }

    private boolean canRequestDesktopAdminWebLink() {
        return DoorLocalCredentials.isConfigured(this)
                && DoorLocalCredentials.hasPinnedEndpoint(this);
    }

    /** Opening the phone browser requires an authenticated administrator profile. */
    private boolean canStartAdminWebDestination() {
        // The phone browser is also refused while a desktop link is outstanding, so two one-time
        // sessions are not active together.
        return !adminWebRequestInFlight
                && !hasOutstandingDesktopAdminWebLink()
                && currentAdminWebStatus != null
                && currentAdminWebStatus.administrator
                && currentAdminWebStatus.open
                && DoorLocalCredentials.hasPinnedEndpoint(this);
    }

    /**
     * Recomputes both destination buttons; it is skipped when the view binding does not exist.
     */
    private void updateAdminWebDestinationControls() {
        if (binding == null) {
            return;
        }
        boolean openAvailable = canStartAdminWebDestination();
        binding.btnOpenAdminWeb.setEnabled(openAvailable);
        binding.btnCopyDesktopAdminWebLink.setEnabled(canRequestDesktopAdminWebLink());
    }

    private void confirmLocalUnbind() {
        RefuDialogs.showDangerConfirmation(this,
                "安全解绑本机",
                "将先请求门禁撤销本手机凭据；门禁确认后才会删除 Android Keystore 私钥和本地数据。成员资料与历史记录不会删除。",
                "安全解绑", this::performLocalUnbind);
    }

    /**
     * Asks the door to revoke this phone's credential on a background thread;
     * local data is only cleared after the server confirms the revocation.
     */
    private void performLocalUnbind() {
        // prepare records the pending revocation before any network call, and markServerRevoked
        // records the server's confirmation before local cleanup. recoverConfirmedSelfRevocation
        // can then finish the cleanup in a later run if this one stops midway.
        if (selfRevocationInFlight) {
            return;
        }
        if (!DoorLocalHttpsClient.hasWifiNetwork(this)) {
            Toast.makeText(this, DoorLocalNetworkPolicy.selfUnbindFailureMessage("LOCAL_WIFI_REQUIRED"),
                    Toast.LENGTH_LONG).show();
            return;
        }
        try {
            DoorSelfRevocationState.prepare(this);
        } catch (Exception transactionException) {
            showSelfRevocationFailure(DoorLocalNetworkPolicy.failureCode(transactionException));
            return;
        }
        selfRevocationInFlight = true;
        binding.btnLocalUnbind.setEnabled(false);
        new Thread(() -> {
            try {
                DoorAttendanceClient.revokeCurrentCredential(DoorPairingActivity.this);
                DoorSelfRevocationState.markServerRevoked(DoorPairingActivity.this);
                runOnUiThread(DoorPairingActivity.this::completeConfirmedSelfRevocation);
            } catch (Exception revokeException) {
                String failureCode = DoorLocalNetworkPolicy.failureCode(revokeException);
                runOnUiThread(() -> showSelfRevocationFailure(failureCode));
            }
        }, "member-self-revoke").start();
    }

    /**
     * Resumes local cleanup when a server revocation was already confirmed.
     */
    private void recoverConfirmedSelfRevocation() {
        if (!DoorSelfRevocationState.confirmed(this)) {
            return;
        }
        // Deferred to a later UI pass; the confirmed state is checked again there.
        binding.getRoot().post(() -> {
            if (!DoorSelfRevocationState.confirmed(this)) {
                return;
            }
            completeConfirmedSelfRevocation();
        });
    }

    /**
     * Deletes the local credential, then the revocation marker. If either throws, the marker can
     * remain confirmed, so the next start of this screen tries the cleanup again.
     */
    private void completeConfirmedSelfRevocation() {
        try {
            DoorLocalCredentials.clear(this);
            DoorSelfRevocationState.clear(this);
        } catch (Exception clearException) {
            // The server revocation is confirmed but local cleanup failed; let the user retry.
            selfRevocationInFlight = false;
            binding.btnLocalUnbind.setEnabled(true);
            Toast.makeText(this, "门禁已撤销本机凭据，但本地安全清理未完成。请重启 App 后重试："
                    + message(clearException), Toast.LENGTH_LONG).show();
            return;
        }
        finishLocallyRevokedCredential("门禁与本机凭据均已安全解绑。");
    }

    /**
     * Stops the service, cancels every page operation and resets the screen to
     * the pairing form once the local credential is gone.
     */
    private void finishLocallyRevokedCredential(String successMessage) {
        // Resets everything after the credential is gone. It invalidates reconciliation, stops the
        // auto-unlock service, cancels all four page operations, the takeover wait and HTTP call,
        // recovery material and any pending enrollment, drops admin web state, and returns to the
        // pairing form.
        selfRevocationInFlight = false;
        credentialReconciliationGeneration += 1L;
        credentialReconciliationInFlight = false;
        AutoDoorUnlockService.stop(this);
        cancelOperation(pairingRequestOperation);
        cancelOperation(bootstrapRecoveryOperation);
        cancelOperation(adminTakeoverOperation);
        cancelOperation(adminWebRequestOperation);
        cancelAdministratorTakeoverQuiescenceWait();
        if (adminTakeoverHttpOperation != null) {
            adminTakeoverHttpOperation.cancel();
            adminTakeoverHttpOperation = null;
        }
        invalidateBootstrapEnrollment();
        if (pairingEnrollmentAttempt != null) {
            discardPairingEnrollment(pairingEnrollmentAttempt);
        }
        pairingEnrollmentAttempt = null;
        pairingCodeRequestId = "";
        adminWebRequestInFlight = false;
        currentAdminWebStatus = null;
        clearAdminWebAuthorizationState();
        // Removes every queued runnable on the shared handler, including a pending LAN retry and
        // the desktop link expiry.
        countdownHandler.removeCallbacksAndMessages(null);
        showPairingForm();
        Toast.makeText(this, successMessage, Toast.LENGTH_LONG).show();
    }

    /**
     * Clears the in-flight flag even when the activity is closing, so a later unbind is not
     * blocked.
     */
    private void showSelfRevocationFailure(String failureCode) {
        selfRevocationInFlight = false;
        if (isFinishing() || isDestroyed()) {
            return;
        }
        binding.btnLocalUnbind.setEnabled(true);
        Toast.makeText(this, DoorLocalNetworkPolicy.selfUnbindFailureMessage(failureCode),
                Toast.LENGTH_LONG).show();
    }

    private void openWifiSettings() {
        // BLE stays paused until the settings screen returns.
        acquireWifiSettingsBlePause();
        try {
            wifiSettingsLauncher.launch(new Intent(Settings.ACTION_WIFI_SETTINGS));
        } catch (RuntimeException settingsException) {
            releaseWifiSettingsBlePause();
            Toast.makeText(this, "无法打开 Wi-Fi 设置。", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Ids shorter than 8 characters are shown in full; longer ones keep the first and last four,
     * so "abcdef123456" becomes "abcd…3456".
     */
    private String abbreviatedCredentialId() {
        String credentialId = DoorLocalCredentials.credentialKey(this);
        return credentialId.length() < 8 ? credentialId
                : credentialId.substring(0, 4) + "…" + credentialId.substring(credentialId.length() - 4);
    }
    @Override
    protected void onStart() {
        super.onStart();
        // Background BLE stays paused for as long as the screen is started.
        acquireScreenBlePause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Admin web requests are only allowed while resumed. With a stored credential on the
        // account panel, reconciliation and a status refresh start here, or the endpoint recovery
        // prompt appears.
        adminWebInteractionActive = true;
        // When Wi-Fi is back, stale Wi-Fi settings buttons from earlier failures are hidden.
        if (DoorLocalHttpsClient.hasWifiNetwork(this)) {
            binding.btnPairWifiSettings.setVisibility(View.GONE);
            binding.btnAdminWifiSettings.setVisibility(View.GONE);
        }
        if (DoorLocalCredentials.isConfigured(this) &&
                binding.configuredAccountPanel.getVisibility() == View.VISIBLE) {
            reconcileConfiguredCredential();
            if (DoorLocalCredentials.hasPinnedEndpoint(this)) {
                refreshAdminWebStatus();
            } else {
                showEndpointRecoveryRequired();
            }
        }
    }
    @Override
    protected void onPause() {
        // Marking interaction inactive first makes every in-flight admin web callback stale before
        // the transaction and its operation are cancelled.
        adminWebInteractionActive = false;
        stopAdministratorRoleRefresh();
        cancelAdminWebTransaction("activity_stopped");
        cancelOperation(adminWebRequestOperation);
        adminWebRequestInFlight = false;
        countdownHandler.removeCallbacks(countdownRunnable);
        adminWebDeadlineElapsedRealtime = 0L;
        // A pending admin web action or browser grant is not kept across a pause.
        clearPendingAdminWebAction();
        clearAdminWebBrowserGrant();
        // A confirmed administrator keeps its controls; otherwise the role is shown as unknown.
        if (currentAdminWebStatus != null && currentAdminWebStatus.administrator) {
            restoreConfirmedAdministratorControls();
        } else {
            showRoleUnknown("正在确认账户权限…");
        }
        super.onPause();
    }
    @Override
    protected void onStop() {
        // Invalidates reconciliation and cancels LAN, BLE fallback and pending enrollment.
        // Physical recovery is cancelled only when no takeover holds its lease, and the screen's
        // BLE pause is then released.
        credentialReconciliationGeneration += 1L;
        credentialReconciliationInFlight = false;

        cancelLanPairing();
        cancelPairingCodeBleFallback();
        cancelIncompletePairingEnrollment();

        if (adminTakeoverOperation.lease == null) {
            cancelPhysicalAdministratorRecovery();
        }

        releaseScreenBlePause();

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Clears grants and links, then every timer, then stops the rotation thread before tearing
        // down the remaining flows.
        clearAdminWebAuthorizationState();
        countdownHandler.removeCallbacksAndMessages(null);
        tlsRotationExecutor.shutdownNow();

        cancelAdministratorTakeoverQuiescenceWait();
        cancelLanPairing();
        cancelPairingCodeBleFallback();
        cancelIncompletePairingEnrollment();

        // With no takeover running, any recovery is cancelled. With a takeover in its HTTP step,
        // only that call is cancelled. With a takeover still in its BLE step, the receiver and
        // operation are cancelled.
        if (adminTakeoverOperation.lease == null) {
            cancelPhysicalAdministratorRecovery();
        } else if (adminTakeoverHttpOperation != null) {
            adminTakeoverHttpOperation.cancel();
        } else {
            bootstrapBleReceiver.cancel();
            cancelOperation(adminTakeoverOperation);
        }
        cancelAdminWebTransaction("activity_destroyed");
        cancelOperation(adminWebRequestOperation);
        releaseWifiSettingsBlePause();
        releaseScannerBlePause();
        releaseScreenBlePause();
        super.onDestroy();
    }

    /**
     * Starting an operation that already holds a lease throws IllegalStateException naming the
     * owner. Otherwise it takes the next generation and a BLE pause tagged with the owner.
     */
    private long beginOperation(PageOperation operation) {
        if (operation.lease != null) {
            throw new IllegalStateException("Operation already active: " + operation.owner);
        }
        operation.generation = ++nextOperationGeneration;
        operation.lease = AutoDoorUnlockService.acquireInteractiveBlePause(
                this, operation.owner);
        return operation.generation;
    }

    /**
     * Succeeds only for the matching generation of an active operation. It resets the generation
     * to 0 and closes the lease, so a second finish for the same run returns false.
     */
    private boolean finishOperation(PageOperation operation, long generation) {
        if (operation.generation != generation || operation.lease == null) {
            return false;
        }
        operation.generation = 0L;
        operation.lease.close();
        operation.lease = null;
        return true;
    }

    /**
     * Always moves to a fresh generation, even when nothing is active, so callbacks from any
     * earlier run fail their checks. The lease is closed if one is held.
     */
    private void cancelOperation(PageOperation operation) {
        operation.generation = ++nextOperationGeneration;
        if (operation.lease != null) {
            operation.lease.close();
            operation.lease = null;
        }
    }

    /**
     * Closes the scan lease and cancels the HTTPS operation. A cancellation is logged with the
     * reason only when an HTTP operation existed.
     */
    private void cancelAdminWebTransaction(String reason) {
        releaseAdminWebScanLease();
        if (adminWebHttpOperation != null) {
            adminWebHttpOperation.cancel();
            adminWebHttpOperation = null;
            DoorRadioNetworkDiagnosticLog.finishAdminWebTransaction(
                    "cancelled", reason);
        }
    }

    private void releaseAdminWebScanLease() {
        if (adminWebScanLease != null) {
            adminWebScanLease.close();
            adminWebScanLease = null;
        }
    }

    /**
     * Discards a stored enrollment attempt and invalidates the pairing operation and its request
     * id.
     */
    private void cancelIncompletePairingEnrollment() {
        if (pairingEnrollmentAttempt != null) {
            discardPairingEnrollment(pairingEnrollmentAttempt);
        }
        cancelOperation(pairingRequestOperation);
        pairingCodeRequestId = "";
    }

    /**
     * Each acquire is idempotent and holds at most one lease of its kind; the matching release
     * closes it and clears the field.
     */
    private void acquireScreenBlePause() {
        if (screenBlePauseLease == null) {
            screenBlePauseLease = AutoDoorUnlockService.acquireInteractiveBlePause(
                    this, "pairing_screen");
        }
    }

    private void releaseScreenBlePause() {
        if (screenBlePauseLease != null) {
            screenBlePauseLease.close();
            screenBlePauseLease = null;
        }
    }

    /**
     * Current only for the matching generation while the lease is held and the activity is not
     * closing. The LAN and BLE checks build on this.
     */
    private boolean isCurrentPairingRequest(long generation) {
        return pairingRequestOperation.generation == generation
                && pairingRequestOperation.lease != null
                && !isFinishing() && !isDestroyed();
    }

    private void acquireWifiSettingsBlePause() {
        if (wifiSettingsBlePauseLease == null) {
            wifiSettingsBlePauseLease = AutoDoorUnlockService.acquireInteractiveBlePause(
                    this, "pairing_wifi_settings");
        }
    }

    private void releaseWifiSettingsBlePause() {
        if (wifiSettingsBlePauseLease != null) {
            wifiSettingsBlePauseLease.close();
            wifiSettingsBlePauseLease = null;
        }
    }

    private void acquireScannerBlePause() {
        if (scannerBlePauseLease == null) {
            scannerBlePauseLease = AutoDoorUnlockService.acquireInteractiveBlePause(
                    this, "pairing_qr_scanner");
        }
    }

    private void releaseScannerBlePause() {
        if (scannerBlePauseLease != null) {
            scannerBlePauseLease.close();
            scannerBlePauseLease = null;
        }
    }

    /**
     * Falls back to a fixed "unknown error" text when the exception has no message.
     */
    private static String message(Exception failure) {
        return failure.getMessage() == null ? "未知错误" : failure.getMessage();
    }

}
