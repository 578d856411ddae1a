package com.example.myapplication;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;

import com.example.myapplication.databinding.ActivityDoorPairingBinding;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DoorPairingActivity extends AppCompatActivity {

    private static final String ADMIN_WEB_OPERATION_KEY = "admin_web_request";

    private ActivityDoorPairingBinding binding;
    private boolean updatingAdminWebSwitch;
    private boolean adminWebRequestInFlight;
    private long adminWebDeadlineElapsedRealtime;
    private DoorAdminWebStatus currentAdminWebStatus;
    private final Handler countdownHandler = new Handler();
    /**
     * A single thread runs rotation steps one at a time, in the order they were submitted.
     */
    private final ExecutorService tlsRotationExecutor = Executors.newSingleThreadExecutor();
    private DoorAdminWebClient.Operation adminWebHttpOperation;
    private final PageOperation adminWebRequestOperation = new PageOperation(ADMIN_WEB_OPERATION_KEY);
    private String adminWebBrowserGrant = "";
    private long adminWebBrowserGrantDeadlineElapsedRealtime;
    private int adminWebBrowserGrantLifetimeSeconds;
    private PendingAdminWebAction pendingAdminWebAction = PendingAdminWebAction.NONE;
    private boolean adminWebInteractionActive;

    private enum PendingAdminWebAction { NONE, OPEN_MOBILE_WEB, COPY_DESKTOP_LINK }

    /**
     * Ends a failed admin web request for the given generation. It records the failure reason as
     * timeout, wifi_lost or failed, then shows access lost or the unavailable state.
     */
    private void finishAdminWebFailure(long operationGeneration, String code) {
        // When finishOperation returns false, this method changes nothing. A failure reported for
        // an older generation therefore cannot reset state that belongs to a newer request.
        if (!finishOperation(adminWebRequestOperation, operationGeneration)) return;
        releaseAdminWebScanLease();
        adminWebHttpOperation = null;
        DoorRadioNetworkDiagnosticLog.finishAdminWebTransaction("failed",
                "LOCAL_HTTPS_OPERATION_TIMEOUT".equals(code) ? "timeout"
                        : "LOCAL_WIFI_REQUIRED".equals(code) ? "wifi_lost" : "failed");
        // With no interaction active, the request state is reset silently. No failure UI is shown
        // and no role refresh is scheduled.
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
     * All four conditions must hold. The page is interactive, the generation matches, the
     * operation still holds a lease, and the activity is not finishing or destroyed.
     */
    private boolean isCurrentAdminWebRequest(long operationGeneration) {
        return adminWebInteractionActive
                && adminWebRequestOperation.generation == operationGeneration
                && adminWebRequestOperation.lease != null
                && !isFinishing() && !isDestroyed();
    }

    /**
     * Applies a fetched status to the UI. It stores any browser grant, sets the switch and
     * countdown, then runs a pending open or copy action once.
     */
    private void applyAdminWebStatus(DoorAdminWebStatus status) {
        adminWebRequestInFlight = false;
        // A non-administrator status returns before anything is stored.
        // showAdministratorControls(false) also sets currentAdminWebStatus to null.
        if (!status.administrator) {
            clearAdminWebAuthorizationState();
            showAdministratorControls(false);
            setConfiguredCredentialText("普通成员");
            return;
        }
        // The grant is replaced only when the status carries one. Otherwise the earlier grant and
        // its deadline are kept.
        if (status.hasBrowserGrant()) {
            adminWebBrowserGrant = status.browserGrant;
            adminWebBrowserGrantLifetimeSeconds = status.browserGrantExpiresInSeconds;
            // The deadline uses elapsedRealtime, so wall-clock changes do not move it. The 1000L
            // keeps the multiply in long arithmetic; a 120 s lifetime gives now + 120000 ms.
            adminWebBrowserGrantDeadlineElapsedRealtime =
                    SystemClock.elapsedRealtime() + status.browserGrantExpiresInSeconds * 1000L;
        }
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
        // The flag is raised only around this programmatic setChecked, so code that reads it can
        // tell this change from a user toggle. It must be lowered again right after.
        updatingAdminWebSwitch = true;
        binding.switchAdminWeb.setChecked(status.open);
        updatingAdminWebSwitch = false;
        // A closed status stores 0, which updateAdminWebCountdown turns into 0 remaining seconds.
        adminWebDeadlineElapsedRealtime = status.open
                ? SystemClock.elapsedRealtime() + status.remainingSeconds * 1000L : 0L;
        updateAdminWebDestinationControls();
        updateAdminWebCountdown();
        // The old tick is removed before a new one is posted, so at most one countdown callback is
        // pending.
        countdownHandler.removeCallbacks(countdownRunnable);
        if (status.open && status.remainingSeconds > 0) {
            countdownHandler.postDelayed(countdownRunnable, 1000L);
        }
        // The pending action is read and then cleared before it runs. It therefore fires once per
        // status, even if the launch or copy leads to another status update.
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

    private void updateAdminWebCountdown() {
        if (currentAdminWebStatus == null || !currentAdminWebStatus.administrator) return;
        // Rounds up to whole seconds, so 1 ms left still shows 1 s. For example, 1500 ms left
        // gives (1500 + 999) / 1000 = 2. A past deadline gives a negative value, which is clamped
        // to 0.
        int remaining = (int) Math.max(0L, (adminWebDeadlineElapsedRealtime
                - SystemClock.elapsedRealtime() + 999L) / 1000L);
        // Expiry is detected locally. The status is replaced with a closed one that keeps the
        // channel, and the switch and buttons are reset to match.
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

    private interface TlsRotationWork {
        DoorTlsRotationClient.Status run() throws Exception;
    }

    private interface TlsRotationSuccess {
        void accept(DoorTlsRotationClient.Status status);
    }

    private void inspectTlsRotation() {
        runTlsRotationWork("正在检查门禁证书轮换状态…",
                () -> DoorTlsRotationClient.synchronize(this),
                this::presentTlsRotationStatus);
    }

    /**
     * A null status shows only a toast, and no dialog opens.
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
            String message = "候选证书已安全保存到本手机。管理员手机凭据确认："
                    + status.acknowledgedAdministrators + " / "
                    + status.requiredAcknowledgements + "。";
            // The restart choice is offered only once quorumComplete() is true. Otherwise the user
            // can only refresh or cancel.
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
        // Any phase not handled above is shown raw in a toast.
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
     * Runs work off the UI thread. On success the result is handed to success; on failure a code
     * is shown, or access lost for session failures.
     */
    private void runTlsRotationWork(String progress, TlsRotationWork work,
                                    TlsRotationSuccess success) {
        // The button stays disabled while work runs. It is re-enabled on the UI thread after
        // success or failure, unless the activity is finishing or destroyed.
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
                // The failure code is derived on the worker thread. Only the string is passed to
                // the UI thread.
                String code = DoorLocalNetworkPolicy.failureCode(exception);
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    binding.btnTlsCertificateRotation.setEnabled(true);
                    // Either session code means administrator rights are gone, so the controls are
                    // hidden instead of showing an error.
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

    private void showAdministratorControls(boolean visible) {
        binding.adminActionsGroup.setVisibility(visible
                ? android.view.View.VISIBLE : android.view.View.GONE);
        binding.btnUserManagement.setVisibility(visible
                ? android.view.View.VISIBLE : android.view.View.GONE);
        binding.btnFirmwareUpdate.setVisibility(visible
                ? android.view.View.VISIBLE : android.view.View.GONE);
        binding.btnTlsCertificateRotation.setVisibility(visible
                ? android.view.View.VISIBLE : android.view.View.GONE);
        // Showing the controls only changes visibility. Hiding them also drops the countdown, the
        // pending action, the browser grant and the cached status, and disables every admin web
        // button.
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

    private void setConfiguredCredentialText(String roleOrStatus) {
        binding.textConfiguredCredential.setText("本机已绑定 · " + roleOrStatus
                + " · 凭据 " + abbreviatedCredentialId());
    }

    private void scheduleAdministratorRoleRefresh() {
        // Any earlier refresh is removed first. A new one is posted 5 s later, and only while
        // interaction is active, credentials are configured and the account panel is visible.
        countdownHandler.removeCallbacks(adminRoleRefreshRunnable);
        if (adminWebInteractionActive && DoorLocalCredentials.isConfigured(this)
                && binding.configuredAccountPanel.getVisibility()
                == android.view.View.VISIBLE) {
            countdownHandler.postDelayed(adminRoleRefreshRunnable, 5000L);
        }
    }

    private void stopAdministratorRoleRefresh() {
        countdownHandler.removeCallbacks(adminRoleRefreshRunnable);
    }

    private String adminWebActionText(DoorAdminWebClient.Action action,
                                      boolean viaLan) {
        String prefix = viaLan ? "正在通过局域网" : "正在";
        switch (action) {
            case ENABLE:
                // The ENABLE text depends on pendingAdminWebAction, so that field must already be
                // set when this is called.
                if (pendingAdminWebAction == PendingAdminWebAction.OPEN_MOBILE_WEB)
                    return prefix + "为手机管理网页签发一次性会话…";
                if (pendingAdminWebAction == PendingAdminWebAction.COPY_DESKTOP_LINK)
                    return prefix + "为电脑管理链接签发一次性会话…";
                return prefix + "请求管理员授权…";
            case DISABLE: return prefix + "关闭本地管理网页…";
            default: return prefix + "确认管理员权限…";
        }
    }

}
