package com.example.myapplication;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.view.View;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.example.myapplication.databinding.ActivityDoorPairingBinding;
import com.journeyapps.barcodescanner.ScanOptions;

/**
 * Screen for pairing this phone with a door and for administrator recovery or takeover. Each
 * long-running flow checks that it is still current before touching the UI.
 */
public class DoorPairingActivity extends AppCompatActivity {
    /**
     * Records which flow to resume once the Bluetooth permission request returns. NONE means
     * nothing is waiting.
     */
    private enum PendingBluetoothAction {
        NONE,
        BOOTSTRAP,
        ADMIN_TAKEOVER,
        PAIRING_CODE
    }

    private final Handler countdownHandler = new Handler();
    private final PageOperation adminTakeoverOperation =
            new PageOperation("admin_takeover");
    private ActivityDoorPairingBinding binding;
    private DoorPairingInvitation pairingInvitation;
    /**
     * Non-null while a pairing-code enrollment is under way; importing a new invitation is refused
     * until it ends.
     */
    private DoorPairingCodeEnrollmentClient.EnrollmentAttempt pairingEnrollmentAttempt;
    private boolean credentialReconciliationInFlight;
    private long credentialReconciliationGeneration;
    private LanPakeDiagnostic lanPakeDiagnostic;
    private DoorBootstrapBleReceiver bootstrapBleReceiver;
    private DoorAdminWebStatus currentAdminWebStatus;
    private boolean adminWebRequestInFlight;
    private PendingBluetoothAction pendingBluetoothAction =
            PendingBluetoothAction.NONE;
    private DoorAdminTakeoverClient.Operation adminTakeoverHttpOperation;
    private AutoDoorUnlockService.InteractiveBleQuiescenceWait adminTakeoverQuiescenceWait;

    private void showPairingForm() {
        // Bumping the generation lets anything that captured the previous value recognize itself
        // as stale after the form is reset.
        credentialReconciliationGeneration += 1;
        credentialReconciliationInFlight = false;
        // Every pairing, recovery and enrollment flow is cancelled before its state is cleared, so
        // nothing from them can write into the fresh form.
        cancelLanPairing();
        cancelPairingCodeBleFallback();
        cancelPhysicalAdministratorRecovery();
        cancelIncompletePairingEnrollment();
        pairingInvitation = null;
        lanPakeDiagnostic = null;
        DoorEndpointRecoveryDiagnosticLog.clear();
        updateConfiguredAccountDiagnosticButton();
        // Stops any pending countdown tick so it cannot overwrite the reset status text.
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

    private void startInvitationScan() {
        // A half-finished enrollment is bound to the current invitation, so a second one cannot
        // replace it mid-flight.
        if (pairingEnrollmentAttempt != null) {
            showError("当前绑定尚未结束，请继续或取消后再导入新的邀请。");
            return;
        }
        // The scanner is launched only with camera permission; otherwise the permission is
        // requested and this call ends.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            pairingCameraPermissionLauncher.launch(Manifest.permission.CAMERA);
            return;
        }
        launchInvitationScanner();
    }

    private void launchInvitationScanner() {
        // The BLE pause is taken before launch. If launch throws, it is released at once so the
        // pause is not left held.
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

    private void pastePairingInvitation() {
        if (pairingEnrollmentAttempt != null) {
            showError("当前绑定尚未结束，请继续或取消后再导入新的邀请。");
            return;
        }
        ClipboardManager clipboard = getSystemService(ClipboardManager.class);
        // The clip is checked for presence, non-null and at least one item before the first item
        // is read.
        if (clipboard != null
                && clipboard.hasPrimaryClip()
                && clipboard.getPrimaryClip() != null
                && clipboard.getPrimaryClip().getItemCount() > 0) {
            CharSequence value = clipboard.getPrimaryClip()
                    .getItemAt(0)
                    .coerceToText(this);
            // Null text is passed on as an empty string, so the import always receives a non-null
            // value.
            importPairingInvitation(value == null ? "" : value.toString());
        } else {
            showError("剪贴板中没有绑定邀请。");
        }
    }

    private void importPairingInvitation(String value) {
        try {
            // Whitespace around pasted or scanned text is trimmed before parsing.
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
            // A failed import also drops any earlier invitation, so the code field cannot pair
            // against an invitation that was replaced.
            pairingInvitation = null;
            showError("绑定邀请无效、已过期或不属于局域网门禁。");
        }
    }

    private void beginPhysicalAdministratorRecovery() {
        if (!DoorLocalHttpsClient.hasWifiNetwork(this)) {
            showPairingNetworkFailure("LOCAL_WIFI_REQUIRED");
            return;
        }
        if (hasBootstrapBluetoothPermissions()) {
            promptPhysicalAdministratorRecovery();
            return;
        }
        // BOOTSTRAP tells the permission result which flow to resume once Bluetooth access is
        // granted.
        pendingBluetoothAction = PendingBluetoothAction.BOOTSTRAP;
        bootstrapBluetoothPermissionLauncher.launch(requiredBootstrapBluetoothPermissions());
    }

    private void copyAdministratorTakeoverRequest() {
        try {
            DoorLocalCredentials.ActiveCredentialSnapshot snapshot =
                    DoorLocalCredentials.snapshotActive(this);
            ClipboardManager clipboard = getSystemService(ClipboardManager.class);
            if (clipboard == null) {
                // Thrown so the catch below maps it to a takeover failure code like any other
                // error.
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

    private void beginAdministratorTakeover() {
        // A held lease means a takeover is already running; repeated taps are ignored.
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
        // ADMIN_TAKEOVER tells the permission result to resume this flow after the grant.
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

    private void requestAdministratorTakeover() {
        DoorLocalCredentials.ActiveCredentialSnapshot snapshot;
        try {
            // A failed snapshot is reported before any BLE or network work starts.
            snapshot = DoorLocalCredentials.snapshotActive(this);
        } catch (Exception exception) {
            showAdministratorTakeoverFailure(
                    DoorLocalNetworkPolicy.failureCode(exception));
            return;
        }
        // Wi-Fi is checked again because the network may change while the confirmation dialog is
        // open.
        if (!DoorLocalHttpsClient.hasWifiNetwork(this)) {
            showAdministratorTakeoverFailure("LOCAL_WIFI_REQUIRED");
            return;
        }
        // Other BLE flows are stopped first so they do not compete with the takeover for the door
        // connection.
        cancelPairingCodeBleFallback();
        cancelPhysicalAdministratorRecovery();
        // Every callback below compares against this generation and returns early once a newer or
        // finished operation has replaced it.
        long operationGeneration = beginOperation(adminTakeoverOperation);
        setAdministratorTakeoverControls(false);
        binding.btnAdminWifiSettings.setVisibility(View.GONE);
        binding.textAdminWebStatus.setText("正在等待后台自动 BLE 完全断开，再读取管理员接管窗口…");
        String expectedDoorUuid = DoorLocalCredentials.toHex(snapshot.doorUuid());
        // Wait until background auto-unlock BLE has fully disconnected before
        // searching for the takeover window.
        adminTakeoverQuiescenceWait = AutoDoorUnlockService.awaitInteractiveBleQuiescence(
                2_500L, new AutoDoorUnlockService.InteractiveBleQuiescenceCallback() {
                    @Override
                    public void onQuiescent() {
                        if (!isCurrentAdministratorTakeover(operationGeneration)) {
                            return;
                        }
                        // Cleared before BLE starts because this wait has already completed.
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
                        // Progress only updates text, so it is dropped when the operation is stale
                        // or the activity is going away.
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
                        // Only the status text depends on the UI; the HTTP submission still runs
                        // so the operation reaches finishAdministratorTakeover.
                        if (canUpdateTakeoverUi()) {
                            binding.textAdminWebStatus.setText(
                                    "现场窗口已确认；正在通过同一 Wi-Fi 提交当前 Keystore 签名证明…");
                        }
                        adminTakeoverHttpOperation = DoorAdminTakeoverClient.complete(
                                DoorPairingActivity.this, info, snapshot,
                                new DoorAdminTakeoverClient.Callback() {
                                    @Override
                                    public void onSuccess(DoorAdminWebStatus status) {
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
                        // No generation check is made here; finishAdministratorTakeover drops
                        // stale results through finishOperation.
                        finishAdministratorTakeover(
                                operationGeneration,
                                null,
                                DoorPairingPresentationPolicy
                                        .administratorTakeoverBleFailureCode(failure));
                    }
                });
    }

    private void finishAdministratorTakeover(
            long operationGeneration,
            DoorAdminWebStatus status,
            String failureCode) {
        cancelAdministratorTakeoverQuiescenceWait();
        // Returns early when finishOperation rejects this generation, so a late result cannot
        // overwrite a newer attempt.
        if (!finishOperation(adminTakeoverOperation, operationGeneration)) {
            return;
        }
        // Cleared before the UI check so the reference is released even when the activity is
        // finishing.
        adminTakeoverHttpOperation = null;
        if (!canUpdateTakeoverUi()) {
            return;
        }
        // Controls are re-enabled on both success and failure.
        setAdministratorTakeoverControls(true);
        if (status == null) {
            showAdministratorTakeoverFailure(failureCode);
            return;
        }
        applyAdminWebStatus(status);
        binding.textAdminWebStatus.setText(
                "当前手机凭据已通过电脑授权和现场物理确认恢复管理员身份；"
                        + "验证过的局域网地址和证书已保存。正在刷新管理员状态…");
        // The status from the takeover response is applied first, then refreshed to show the
        // current state.
        refreshAdminWebStatus();
    }

    private boolean isCurrentAdministratorTakeover(long operationGeneration) {
        // Both a matching generation and a held lease are required, so a finished operation with
        // the same generation no longer counts as current.
        return adminTakeoverOperation.generation == operationGeneration
                && adminTakeoverOperation.lease != null;
    }

    /**
     * Callbacks can arrive after the activity is finishing or destroyed, when the binding must not
     * be touched.
     */
    private boolean canUpdateTakeoverUi() {
        return binding != null && !isFinishing() && !isDestroyed();
    }

    private void setAdministratorTakeoverControls(boolean enabled) {
        binding.btnCopyAdminTakeoverRequest.setEnabled(enabled);
        binding.btnCompleteAdminTakeover.setEnabled(enabled);
        // Endpoint recovery is offered only while no pinned endpoint is stored.
        binding.btnRecoverLanEndpoint.setEnabled(
                enabled && !DoorLocalCredentials.hasPinnedEndpoint(this));
        // Disabling is possible only when the last known status says the admin web is open and no
        // request is pending.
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

    private void showAdministratorTakeoverFailure(String code) {
        if (!canUpdateTakeoverUi()) {
            return;
        }
        setAdministratorTakeoverControls(true);
        binding.adminWebPanel.setVisibility(View.VISIBLE);
        binding.textAdminWebStatus.setText(
                DoorLocalNetworkPolicy.administratorTakeoverFailureMessage(code));
        // The Wi-Fi settings shortcut is shown only for failure codes the policy flags as
        // network-related.
        binding.btnAdminWifiSettings.setVisibility(
                DoorLocalNetworkPolicy.shouldOfferWifiSettings(code)
                        ? View.VISIBLE
                        : View.GONE);
    }

    private void cancelAdministratorTakeoverQuiescenceWait() {
        // Safe to call repeatedly; the field is nulled after closing.
        if (adminTakeoverQuiescenceWait != null) {
            adminTakeoverQuiescenceWait.close();
            adminTakeoverQuiescenceWait = null;
        }
    }

    private void promptPhysicalAdministratorRecovery() {
        RefuDialogs.showTextInput(
                this,
                "GPIO9/BOOT 首次管理员授权",
                "点击开始后请保持手机靠近门禁。App 连接并绑定本机安全密钥后，短按一次 GPIO9/BOOT 完成实体确认；新管理员凭据批准前，原有本机绑定保持不变。",
                "恢复后的管理员姓名",
                "",
                "开始恢复",
                value -> {
                    // Accepts 1 to 64 chars after trimming. length() counts UTF-16 units, so
                    // characters outside the BMP count as two. Returning null means the input is
                    // valid.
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

}
