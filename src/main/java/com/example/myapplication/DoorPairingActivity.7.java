package com.example.myapplication;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;

import com.example.myapplication.databinding.ActivityDoorPairingBinding;

public class DoorPairingActivity extends AppCompatActivity {
    /**
     * Records which follow-up runs once the ENABLE request answers: both user actions send the
     * same request, and this field tells them apart.
     */
    private enum PendingAdminWebAction { NONE, OPEN_MOBILE_WEB, COPY_DESKTOP_LINK }

    private ActivityDoorPairingBinding binding;
    private DoorAdminWebStatus currentAdminWebStatus;
    private boolean adminWebRequestInFlight;
    private boolean updatingAdminWebSwitch;
    private final Handler countdownHandler = new Handler();
    private String adminWebBrowserGrant = "";
    private long adminWebBrowserGrantDeadlineElapsedRealtime;
    private int adminWebBrowserGrantLifetimeSeconds;
    private PendingAdminWebAction pendingAdminWebAction = PendingAdminWebAction.NONE;
    private final DoorDesktopAdminWebLinkState desktopAdminWebLinkState =
            new DoorDesktopAdminWebLinkState();
    private final Runnable desktopAdminWebLinkExpiryRunnable = this::expireDesktopAdminWebLink;
    private RefuDialogs.TextInputHandle desktopAdminWebClipboardFailureDialog;

    /**
     * The first four codes keep the last confirmed administrator controls with a code-specific
     * message. Other codes keep the role only if it was previously confirmed; otherwise the role
     * is shown as unknown.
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

    private void restoreConfirmedAdministratorControls() {
        // No-op unless an administrator role was confirmed earlier, so a failure never grants
        // controls that were not already confirmed.
        if (currentAdminWebStatus == null || !currentAdminWebStatus.administrator) {
            return;
        }
        showAdministratorControls(true);
        // The flag is raised only around setChecked, so a programmatic state change can be told
        // apart from a user toggle.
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

    private void showEndpointRecoveryRequired() {
        // Clears the in-flight guard; otherwise later open or copy requests would be refused as
        // duplicates.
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
        // Rejects a second request while one is pending, so one grant is never issued twice.
        if (adminWebRequestInFlight) {
            binding.textAdminWebStatus.setText("正在签发一次性本地管理会话，请勿重复操作。");
            return;
        }
        // The mobile page is refused while a desktop link is still within its one-time window.
        if (hasOutstandingDesktopAdminWebLink()) {
            binding.textAdminWebStatus.setText(
                "电脑管理链接仍在一次性有效期内，请先在电脑浏览器使用或等待到期。");
            return;
        }
        // Drops any earlier grant before requesting a new one, so a stale grant can never be
        // launched.
        clearAdminWebBrowserGrant();
        pendingAdminWebAction = PendingAdminWebAction.OPEN_MOBILE_WEB;
        requestAdminWebAction(DoorAdminWebClient.Action.ENABLE);
    }

    private void copyDesktopAdminWebLink() {
        if (!DoorLocalCredentials.hasPinnedEndpoint(this)) {
            Toast.makeText(this, "请重新绑定后再复制电脑管理链接", Toast.LENGTH_SHORT).show();
            return;
        }
        if (adminWebRequestInFlight) {
            binding.textAdminWebStatus.setText("正在签发一次性本地管理会话，请勿重复操作。");
            return;
        }
        // This check comes before the Wi-Fi check, so an existing link can be re-copied without a
        // new request.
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

    private boolean hasActiveAdminWebBrowserGrant() {
        // Requires exactly 32 hex digits in either case and a deadline strictly in the future. The
        // cleared state ("" and 0) is never active. elapsedRealtime is monotonic, so wall-clock
        // changes cannot extend a grant.
        return adminWebBrowserGrant.matches("(?i)[0-9a-f]{32}")
            && adminWebBrowserGrantDeadlineElapsedRealtime > SystemClock.elapsedRealtime();
    }

    private void launchAdminWeb() {
        // Grant and deadline are read into locals before clearing, so they are handed off exactly
        // once and the activity keeps no copy.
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

    private void copyFreshDesktopAdminWebLink() {
        if (!hasActiveAdminWebBrowserGrant()) {
            binding.textAdminWebStatus.setText("无法签发一次性电脑管理链接，请重试。");
            return;
        }

        String grant = adminWebBrowserGrant;
        int grantLifetimeSeconds = adminWebBrowserGrantLifetimeSeconds;
        // Must be computed before clearAdminWebBrowserGrant zeroes the deadline.
        long grantRemainingMs =
            adminWebBrowserGrantDeadlineElapsedRealtime - SystemClock.elapsedRealtime();
        clearAdminWebBrowserGrant();
        String url;
        try {
            // The grant is already cleared here, so a URL failure consumes it and the user must
            // request again.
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
        // The link's deadline comes from the bounded retention, not directly from the grant
        // deadline.
        long deadline = SystemClock.elapsedRealtime() + clipboardRetentionMs;
        DoorDesktopAdminWebLinkState.LiveLink liveLink =
            desktopAdminWebLinkState.remember(url, deadline);
        // The expiry is scheduled before the clipboard write, so the link is still cleared when
        // the write fails.
        scheduleDesktopAdminWebClipboardClear(clipboardRetentionMs);
        updateAdminWebDestinationControls();

        if (!copyDesktopAdminWebLinkToClipboard(liveLink)) {
            showDesktopAdminWebClipboardFailure(liveLink, validityLabel);
            return;
        }
        showDesktopAdminWebLinkCopied(validityLabel, false);
    }

    private void copyOutstandingDesktopAdminWebLink() {
        DoorDesktopAdminWebLinkState.LiveLink liveLink =
            desktopAdminWebLinkState.liveSnapshot(SystemClock.elapsedRealtime());
        // A stale snapshot is cleared first, then the normal copy path runs again.
        if (liveLink == null) {
            expireDesktopAdminWebLink();
            copyDesktopAdminWebLink();
            return;
        }
        long remainingMs = desktopAdminWebLinkState.remainingMs(SystemClock.elapsedRealtime());
        // Rounds up so a live link never shows zero seconds. For example, 1 ms and 1000 ms both
        // give 1 s, and 1001 ms gives 2 s.
        long remainingSeconds = (remainingMs + 999) / 1000;
        String validityLabel =
            DoorDesktopAdminWebLinkState.lifetimeLabel((int) remainingSeconds);
        if (!copyDesktopAdminWebLinkToClipboard(liveLink)) {
            showDesktopAdminWebClipboardFailure(liveLink, validityLabel);
            return;
        }
        showDesktopAdminWebLinkCopied(validityLabel, true);
    }

    private boolean copyDesktopAdminWebLinkToClipboard(
            DoorDesktopAdminWebLinkState.LiveLink liveLink) {
        try {
            ClipboardManager clipboard = getSystemService(ClipboardManager.class);
            if (clipboard == null) return false;
            // Re-checked just before writing, so a link that expired or was replaced is never put
            // on the clipboard.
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
        // A one-element holder lets the dismiss callback compare against its own handle, which is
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
                // Only the sheet that is still current clears the link. An older sheet dismissed
                // after being replaced leaves the newer link in place.
                if (desktopAdminWebClipboardFailureDialog == reference[0]) {
                    desktopAdminWebClipboardFailureDialog = null;
                    clearDesktopAdminWebClipboard();
                }
            });
        desktopAdminWebClipboardFailureDialog = reference[0];
    }

    private void reissueDesktopAdminWebLink() {
        if (!canRequestDesktopAdminWebLink()) {
            binding.textAdminWebStatus.setText("当前绑定无法签发电脑管理链接，请重新确认管理员权限。");
            return;
        }
        if (adminWebRequestInFlight) {
            binding.textAdminWebStatus.setText("正在签发一次性本地管理会话，请勿重复操作。");
            return;
        }
        // The outstanding link is dropped first, so the reissued link replaces it rather than
        // coexisting with it.
        clearDesktopAdminWebClipboard();
        clearAdminWebBrowserGrant();
        pendingAdminWebAction = PendingAdminWebAction.COPY_DESKTOP_LINK;
        requestAdminWebAction(DoorAdminWebClient.Action.ENABLE);
    }

    private void clearAdminWebAuthorizationState() {
        clearPendingAdminWebAction();
        clearAdminWebBrowserGrant();
        clearDesktopAdminWebClipboard();
    }

    private void clearPendingAdminWebAction() {
        pendingAdminWebAction = PendingAdminWebAction.NONE;
    }

    private void scheduleDesktopAdminWebClipboardClear(long delayMs) {
        // Removing first keeps at most one expiry pending; each new link restarts the timer.
        countdownHandler.removeCallbacks(desktopAdminWebLinkExpiryRunnable);
        countdownHandler.postDelayed(desktopAdminWebLinkExpiryRunnable, delayMs);
    }

    private void expireDesktopAdminWebLink() {
        clearDesktopAdminWebClipboard();
        updateAdminWebDestinationControls();
    }

}
