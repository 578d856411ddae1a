package com.example.myapplication;

import android.content.Intent;
import android.net.nsd.NsdManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.example.myapplication.databinding.ActivityDoorPairingBinding;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DoorPairingActivity extends AppCompatActivity {

    private enum PendingBluetoothAction {
        NONE,
        BOOTSTRAP,
        ADMIN_TAKEOVER,
        PAIRING_CODE
    }

    private enum PendingAdminWebAction {
        NONE,
        OPEN_MOBILE_WEB,
        COPY_DESKTOP_LINK
    }

    /**
     * Groups one page-level operation: a fixed owner tag, the generation of its current run and an
     * optional BLE pause lease.
     */
    private static final class PageOperation {
        final String owner;
        long generation;
        AutoDoorUnlockService.InteractiveBlePauseLease lease;

        PageOperation(String owner) {
            this.owner = owner;
        }
    }

    private static final long ADMIN_ROLE_REFRESH_INTERVAL_MS = 5_000L;
    private static final long ADMIN_TAKEOVER_BLE_QUIESCENCE_TIMEOUT_MS = 2_500L;
    private static final long ADMIN_WEB_BLE_QUIESCENCE_TIMEOUT_MS = 2_000L;
    private static final long PAIRING_CODE_BLE_QUIESCENCE_TIMEOUT_MS = 2_500L;

    private ActivityDoorPairingBinding binding;
    private DoorBootstrapBleReceiver bootstrapBleReceiver;
    private DoorBootstrapEnrollmentClient.Enrollment bootstrapEnrollment;
    private DoorLocalCredentials.BootstrapRecoveryKey bootstrapRecoveryKey;
    private DoorPairingCodeEnrollmentClient.EnrollmentAttempt pairingEnrollmentAttempt;
    private DoorAdminTakeoverClient.Operation adminTakeoverHttpOperation;
    private DoorAdminWebClient.Operation adminWebHttpOperation;
    private DoorPairingInvitation pairingInvitation;
    private String bootstrapSas = "";
    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity.
     */
    private final Handler countdownHandler = new Handler();
    /**
     * A single thread runs TLS rotation tasks one at a time, in submission order.
     */
    private final ExecutorService tlsRotationExecutor = Executors.newSingleThreadExecutor();
    private AutoDoorUnlockService.InteractiveBlePauseLease screenBlePauseLease;
    private AutoDoorUnlockService.InteractiveBlePauseLease wifiSettingsBlePauseLease;
    private AutoDoorUnlockService.InteractiveBlePauseLease scannerBlePauseLease;
    private AutoDoorUnlockService.ScanOnlyNetworkLease adminWebScanLease;
    private boolean adminWebInteractionActive;
    private boolean adminWebRequestInFlight;
    private long credentialReconciliationGeneration;
    private boolean credentialReconciliationInFlight;
    private long nextOperationGeneration;
    private final PageOperation pairingRequestOperation = new PageOperation("pairing_request");
    private final PageOperation bootstrapRecoveryOperation = new PageOperation("bootstrap_recovery");
    private final PageOperation adminTakeoverOperation = new PageOperation("admin_takeover");
    private final PageOperation adminWebRequestOperation = new PageOperation("admin_web_request");
    private String adminWebBrowserGrant = "";
    private long adminWebBrowserGrantDeadlineElapsedRealtime;
    private int adminWebBrowserGrantLifetimeSeconds;
    private long adminWebDeadlineElapsedRealtime;
    private DoorAdminWebStatus currentAdminWebStatus;
    private PendingAdminWebAction pendingAdminWebAction = PendingAdminWebAction.NONE;
    private final DoorDesktopAdminWebLinkState desktopAdminWebLinkState =
            new DoorDesktopAdminWebLinkState();
    private RefuDialogs.TextInputHandle desktopAdminWebClipboardFailureDialog;
    private AutoDoorUnlockService.InteractiveBleQuiescenceWait adminTakeoverQuiescenceWait;
    private PendingBluetoothAction pendingBluetoothAction = PendingBluetoothAction.NONE;
    private AutoDoorUnlockService.InteractiveBleQuiescenceWait pairingCodeQuiescenceWait;
    private String pairingCodeRequestId = "";
    private boolean pairingCodeBleFallbackActive;
    private boolean lanPairingActive;
    private int lanPairingCandidateCount;
    private DoorLanPairingDiscovery.Session lanPairingDiscovery;
    private DoorLocalHttpsClient.WifiSession lanPairingWifiSession;
    private DoorLanPakeClient.Attempt lanPakeAttempt;
    private LanPakeDiagnostic lanPakeDiagnostic;
    private Runnable lanPakeRateRetryRunnable;
    private int lanPakeRateRetryCount;
    private boolean selfRevocationInFlight;
    private boolean updatingAdminWebSwitch;
    private final Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            updateAdminWebCountdown();
            // The countdown reschedules itself once a second until the elapsed-realtime deadline
            // passes. Wall-clock changes do not affect it.
            if (adminWebDeadlineElapsedRealtime > SystemClock.elapsedRealtime()) {
                countdownHandler.postDelayed(this, 1_000L);
            }
        }
    };
    private final Runnable desktopAdminWebLinkExpiryRunnable =
            this::expireDesktopAdminWebLink;
    private final Runnable adminRoleRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Refreshing stops unless admin web interaction is active, credentials are configured
            // and the configured-account panel is visible.
            if (!adminWebInteractionActive || !DoorLocalCredentials.isConfigured(
                    DoorPairingActivity.this) || binding.configuredAccountPanel.getVisibility() != View.VISIBLE) {
                return;
            }
            refreshAdminWebStatus();
        }
    };

    private final ActivityResultLauncher<String[]> bootstrapBluetoothPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            result -> {
                // An empty result map counts as a denial, so a cancelled or interrupted request
                // never starts a Bluetooth action. Every entry must be exactly TRUE; a null value
                // also denies.
                boolean granted = !result.isEmpty();
                for (Boolean value : result.values()) {
                    granted &= Boolean.TRUE.equals(value);
                }
                // The pending action is read and reset before dispatching, so a later permission
                // result cannot replay it. A grant with NONE pending does nothing.
                PendingBluetoothAction action = pendingBluetoothAction;
                pendingBluetoothAction = PendingBluetoothAction.NONE;
                if (granted) {
                    if (action == PendingBluetoothAction.ADMIN_TAKEOVER) {
                        promptAdministratorTakeover();
                    } else if (action == PendingBluetoothAction.BOOTSTRAP) {
                        promptPhysicalAdministratorRecovery();
                    } else if (action == PendingBluetoothAction.PAIRING_CODE) {
                        startNearbyBleFallbackAfterPermission(binding.inputPairingCode.getText()
                                .toString().trim());
                    }
                } else {
                    // The code is used only for admin takeover; other denials show a fixed
                    // message.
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
                if (DoorPairingQrScanPolicy.shouldReleaseScannerLeaseAfterScannerResult()) {
                    releaseScannerBlePause();
                }
                // A null result or null contents means the scan produced nothing, and no
                // invitation is imported.
                if (result == null || result.getContents() == null) {
                    return;
                }
                importPairingInvitation(result.getContents());
            });

    private final ActivityResultLauncher<Intent> userManagementLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                // Administrator access is treated as lost only on RESULT_OK with the
                // admin_access_lost extra set to true.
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
        // Both recovery steps run before the isConfigured check below, so the panel shown reflects
        // credentials after abandoned recovery and confirmed self-revocation are settled.
        DoorLocalCredentials.cleanupAbandonedRecovery(this);
        recoverConfirmedSelfRevocation();

        bootstrapBleReceiver = new DoorBootstrapBleReceiver(this);

        binding.btnPairClaim.setOnClickListener(v -> claim());
        binding.btnPairScanInvitation.setOnClickListener(v -> startInvitationScan());
        binding.btnPairPasteInvitation.setOnClickListener(v -> pastePairingInvitation());
        binding.btnPairBootstrap.setOnClickListener(v -> beginPhysicalAdministratorRecovery());
        binding.btnPairCheck.setOnClickListener(v -> checkApproval());
        binding.btnCopyBleDiagnostics.setOnClickListener(v -> copyConfiguredAccountDiagnostics());
        binding.btnCopyRadioNetworkDiagnostics.setOnClickListener(v -> copyRadioNetworkDiagnostics());
        binding.btnPairCopyBleDiagnostics.setOnClickListener(v -> copyPairingDiagnostics());
        // Close first cancels an active LAN pairing, then an active BLE fallback, and only
        // finishes the screen when neither is running.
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
        binding.switchAdminWeb.setOnCheckedChangeListener((button, checked) -> {
            // Switch changes made while updatingAdminWebSwitch is set are ignored, so setting the
            // switch from code never sends an enable or disable request.
            if (!updatingAdminWebSwitch) {
                requestAdminWebAction(checked ? DoorAdminWebClient.Action.ENABLE : DoorAdminWebClient.Action.DISABLE);
            }
        });
        binding.btnPairCheck.setVisibility(View.GONE);
        binding.textPairSas.setVisibility(View.GONE);

        if (DoorLocalCredentials.isConfigured(this)) {
            showConfiguredAccount();
        }
    }

    private void claim() {
        // Any physical administrator recovery in progress is cancelled before claiming.
        cancelPhysicalAdministratorRecovery();
        // An attempt already in progress is continued rather than replaced by a new one.
        if (pairingEnrollmentAttempt != null) {
            continuePairingEnrollment();
            return;
        }
        DoorPairingInvitation invitation = pairingInvitation;
        // Expiry is enforced only when the invitation says its clock is trusted. Seconds are
        // truncated, and equality counts as expired: expiresAt 1000 with now at 1000.9 s is
        // rejected.
        if (invitation != null && invitation.clockTrusted()
                && invitation.expiresAtEpochSeconds()
                <= System.currentTimeMillis() / 1000L) {
            pairingInvitation = null;
            showError("绑定邀请已过期，请让管理员重新生成六位配对码。");
            return;
        }
        // A loaded invitation's code takes precedence over whatever is typed in the input field.
        String code = invitation == null
                ? binding.inputPairingCode.getText().toString().trim() : invitation.code();
        // The whole string must be exactly six ASCII digits: "123456" passes, "12345" and "12a456"
        // do not.
        if (!code.matches("[0-9]{6}")) {
            showError("请输入管理员提供的 6 位配对码。");
            return;
        }
        // Both the invitation path and the LAN discovery path need a Wi-Fi network.
        if (!DoorLocalHttpsClient.hasWifiNetwork(this)) {
            showPairingNetworkFailure("LOCAL_WIFI_REQUIRED");
            return;
        }
        if (invitation != null) {
            // Leftover keys from an unfinished pairing must be cleared before a new attempt. If
            // that fails, nothing is started.
            if (!DoorLocalCredentials.cleanupAbandonedPairingKeys(this)) {
                showError("无法安全清理上次未完成绑定留下的临时凭据。请重启 App 后重试。");
                return;
            }
            binding.btnPairClaim.setEnabled(false);
            binding.textPairStatus.setText("正在固定证书并兑换配对码…");
            binding.textPairError.setText("");
            long operationGeneration = beginOperation(pairingRequestOperation);
            pairingCodeRequestId = DoorPairingCodeEnrollmentClient.newClientRequestId();
            try {
                pairingEnrollmentAttempt = DoorPairingCodeEnrollmentClient.newAttempt(
                        invitation.discovery(), code, pairingCodeRequestId);
                beginPairingEnrollment(operationGeneration, pairingEnrollmentAttempt);
            } catch (IllegalArgumentException exception) {
                // A false result means this generation is no longer current, so the UI now belongs
                // to another run and is left untouched.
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
        // Without an invitation, the typed code is paired over LAN discovery.
        startLanPairingDiscovery(code);
    }

    private void startLanPairingDiscovery(String code) {
        binding.btnPairClaim.setEnabled(false);
        binding.btnPairClose.setText("取消局域网绑定");
        binding.textPairStatus.setText("正在当前 Wi-Fi 搜索支持安全六码绑定的门禁…");
        binding.textPairError.setText("");
        // Per-attempt state is reset under a new generation before any network work, so counters
        // and diagnostics from an earlier attempt do not carry over.
        long operationGeneration = beginOperation(pairingRequestOperation);
        pairingCodeRequestId = DoorPairingCodeEnrollmentClient.newClientRequestId();
        lanPairingActive = true;
        lanPairingCandidateCount = 0;
        lanPakeDiagnostic = null;
        lanPakeRateRetryCount = 0;
        cancelLanPakeRateRetry();
        try {
            // The Wi-Fi session is opened before discovery starts. Its failure is reported through
            // the network policy's failure code.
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
                            // Callbacks from a run that is no longer current are dropped, so a
                            // late discovery result cannot start PAKE for a cancelled attempt.
                            if (!isCurrentLanPairing(operationGeneration)) {
                                return;
                            }
                            // Discovery has delivered its result, so the reference is cleared
                            // before moving on.
                            lanPairingDiscovery = null;
                            lanPairingCandidateCount = candidates.size();
                            // Only a single candidate is used without asking. Every other count
                            // goes to the chooser.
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
                    // The generation is checked again after the dialog, because the user may
                    // answer after this pairing run was cancelled or replaced.
                    if (isCurrentLanPairing(operationGeneration)) {
                        startLanPake(operationGeneration, code, choices.get(selected));
                    }
                }, "继续", this::cancelLanPairing);
    }

}
