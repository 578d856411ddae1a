package com.example.myapplication;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.example.myapplication.databinding.ActivityMainBinding;
import java.util.concurrent.ThreadLocalRandom;

public class MainActivity extends AppCompatActivity {

    /**
     * Also serves as the empty default for the failure code and the export report status.
     */
    private static final String LIVE_ROLE_UNKNOWN = "";
    private static final long ROLE_REFRESH_INTERVAL_MILLIS = 60L * 1000L;
    private static final long ROLE_REFRESH_JITTER_MAX_MILLIS = 10L * 1000L;
    private static final long TRUSTED_ACCOUNT_SNAPSHOT_MAX_AGE_MILLIS = 30L * 1000L;

    private ActivityMainBinding binding;
    /**
     * Bound to the main looper, so the refresh runnable always runs on the UI thread.
     */
    private final Handler roleRefreshHandler = new Handler(Looper.getMainLooper());
    private final Runnable roleRefreshRunnable = this::refreshLiveRole;
    /**
     * Volatile because the fetch thread reads it through the cancellation check.
     */
    private volatile boolean roleRefreshActive;
    /**
     * Volatile for the same reason: the background cancellation check compares against it.
     */
    private volatile long roleRefreshGeneration;
    /**
     * Only read and written on the UI thread.
     */
    private boolean roleRefreshInFlight;
    private boolean roleLiveConfirmed;
    private String roleConfirmationFailureCode = "";
    @Nullable
    private DoorAttendanceCapability.Level attendanceCapability = DoorAttendanceCapability.Level.UNKNOWN;
    @NonNull
    private DoorAccountRolePresentation.Role confirmedRole = DoorAccountRolePresentation.Role.UNKNOWN;
    private boolean attendancePageScanReady;
    private int visiblePage;
    private boolean manualCheckinInProgress;
    private boolean attendanceExportInFlight;
    private String attendanceExportReportStatus = LIVE_ROLE_UNKNOWN;
    private long lastTrustedAccountSnapshotElapsedMs;
    private long attendanceRefreshGeneration;
    private boolean attendanceRefreshInFlight;
    private boolean attendanceRefreshQueued;
    private AutoDoorUnlockService.ScanOnlyNetworkLease supplementaryReviewLease;
    private DoorBleClient doorBleClient;
    private void renderConfirmedRole() {
        // Order of precedence: in-flight text, then the failure message when no role is known,
        // then the cached role, then the role label.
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
        // Administrator and report controls need live confirmation. A cached role is not enough.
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
        // These visibility settings are applied again by applyAttendanceCapability, which can hide
        // the export controls when attendance is not supported.
        binding.btnAttendanceExport.setVisibility(
                exportAvailable ? View.VISIBLE : View.GONE);
        binding.textAttendanceExportSync.setVisibility(
                exportAvailable ? View.VISIBLE : View.GONE);
        // Keep the button disabled while an export is running.
        if (!attendanceExportInFlight) binding.btnAttendanceExport.setEnabled(true);
        renderAttendanceExportReportStatus();
    }

    private void refreshLiveRole() {
        // Clears any pending run so a direct call does not leave a second one queued.
        roleRefreshHandler.removeCallbacks(roleRefreshRunnable);
        // Returns without rescheduling. An in-flight request reschedules when it finishes.
        if (!roleRefreshActive || roleRefreshInFlight) return;
        // On the attendance page, wait until it is ready to scan.
        if (visiblePage == 1 && !attendancePageScanReady) return;
        if (!DoorLocalCredentials.isConfigured(this)
                || !DoorLocalCredentials.hasPinnedEndpoint(this)) {
            applyLiveRole(DoorAccountRolePresentation.Role.UNKNOWN);
            scheduleLiveRoleRefresh();
            return;
        }
        // Without Wi-Fi the current role is kept. It stays confirmed if it was confirmed and is
        // not UNKNOWN.
        if (!DoorLocalHttpsClient.hasWifiNetwork(this)) {
            applyLiveRole(preserveConfirmedRoleOnTransientFailure());
            scheduleLiveRoleRefresh();
            return;
        }
        roleRefreshInFlight = true;
        // The role counts as unconfirmed until the request returns.
        roleLiveConfirmed = false;
        renderConfirmedRole();
        // Each refresh takes a new generation; isCurrentRoleRefresh drops any result whose
        // generation has since been superseded.
        long generation = ++roleRefreshGeneration;
        requestLiveAttendanceRole(generation,
                shouldUseForegroundBootstrap()
                        ? DoorAttendanceClient.RefreshMode.FOREGROUND_BOOTSTRAP
                        : DoorAttendanceClient.RefreshMode.PASSIVE);
    }

    private void requestLiveAttendanceRole(long generation, DoorAttendanceClient.RefreshMode requestedRefreshMode) {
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
                // Failures that may mean a revoked credential go to reconciliation.
                // roleConfirmationFailureCode is left unchanged on that path.
                if (DoorCredentialReconciliationClient.shouldReconcile(failureCode)) {
                    runOnUiThread(() -> reconcileCredentialAfterLiveRoleFailure(generation, failureCode));
                    return;
                }
                runOnUiThread(() -> {
                    // Set before finishing so that renderConfirmedRole can show the failure
                    // message.
                    roleConfirmationFailureCode = failureCode;
                    finishLiveRoleRefresh(
                            generation,
                            roleAfterLiveRoleRefreshFailure(failureCode),
                            DoorAttendanceCapability.Level.UNKNOWN);
                });
            }
        }, "live-attendance-role").start();
    }

    private void finishLiveRoleRefresh(long generation,
                                       DoorAccountRolePresentation.Role role) {
        // The single-capability overload loads the stored capability and never confirms live.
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
        // A stale completion changes nothing, not even roleRefreshInFlight, which belongs to the
        // newer refresh.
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
        // A live profile always confirms. A fallback result stays confirmed only if
        // roleLiveConfirmed is still true and the role equals the one already confirmed.
        applyLiveRole(role,
                liveProfileConfirmed
                        || (!liveProfileConfirmed && roleLiveConfirmed
                        && role == confirmedRole
                        && role != DoorAccountRolePresentation.Role.UNKNOWN));
        applyAttendanceCapability();
        scheduleLiveRoleRefresh();
    }

    private void applyLiveRole(@Nullable DoorAccountRolePresentation.Role role) {
        // Keeps the current confirmation flag, but an UNKNOWN role always clears it.
        applyLiveRole(role, roleLiveConfirmed
                && role != DoorAccountRolePresentation.Role.UNKNOWN);
    }

    private void applyLiveRole(@Nullable DoorAccountRolePresentation.Role role,
                               boolean confirmed) {
        confirmedRole = role != null ? role : DoorAccountRolePresentation.Role.UNKNOWN;
        // UNKNOWN can never count as confirmed, whatever the caller passed.
        roleLiveConfirmed = confirmed
                && confirmedRole != DoorAccountRolePresentation.Role.UNKNOWN;
        // Losing confirmed administrator status, including becoming merely unconfirmed, cancels
        // any running supplementary review.
        if (!hasConfirmedAdministratorRole()) {
            cancelSupplementaryAdminReview("role_revoked");
        }
        renderConfirmedRole();
    }

    private void applyCachedRole(@Nullable DoorAccountRolePresentation.Role role) {
        // A cached role never overwrites a live-confirmed one. It only fills in while nothing is
        // confirmed.
        if (!roleLiveConfirmed) {
            confirmedRole = role != null
                    ? role : DoorAccountRolePresentation.Role.UNKNOWN;
        }
        renderConfirmedRole();
    }

    /**
     * Also false whenever a live role is confirmed, regardless of stored data.
     */
    private boolean shouldUseForegroundBootstrap() {
        // Bootstrap while no live role is confirmed and there is either no stored
        // profile or no fresh trusted snapshot.
        return !roleLiveConfirmed
                && (DoorAttendanceStore.profile(this) == null
                || !isTrustedAccountSnapshotFresh());
    }

    @NonNull
    private String cachedRoleMessage(@NonNull DoorAccountRolePresentation.Role role) {
        if (role == DoorAccountRolePresentation.Role.ADMINISTRATOR) {
            return "管理员（上次确认）";
        }
        if (role == DoorAccountRolePresentation.Role.ATTENDANCE_OFFICER) {
            return "考勤员（上次确认）";
        }
        // Every role other than the two above, including UNKNOWN, gets the member text.
        return "普通成员（上次确认）";
    }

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
        // Codes that are not listed fall back to the generic message.
        return "暂时无法确认实时身份";
    }

    private boolean isTrustedAccountSnapshotFresh() {
        // Zero means no trusted snapshot yet. elapsedRealtime keeps counting through sleep and is
        // not moved by wall-clock changes, so the 30 s window holds.
        return lastTrustedAccountSnapshotElapsedMs > 0L
                && SystemClock.elapsedRealtime() - lastTrustedAccountSnapshotElapsedMs
                <= TRUSTED_ACCOUNT_SNAPSHOT_MAX_AGE_MILLIS;
    }

    private void applyAttendanceCapability() {
        boolean live = DoorAttendanceCapability.supportsAttendance(attendanceCapability);
        // live is computed before this check but is only used after it.
        if (binding == null) {
            // The view binding may already be released.
            return;
        }
        if (!DoorLocalCredentials.isConfigured(this)) {
            binding.btnReviewSupplementaryAttendance.setEnabled(false);
            binding.btnReviewSupplementaryAttendance.setVisibility(View.GONE);
            cancelSupplementaryAdminReview("role_revoked");
            return;
        }
        boolean reviewAvailable = live && hasConfirmedAdministratorRole();
        binding.btnReviewSupplementaryAttendance.setVisibility(reviewAvailable ? View.VISIBLE : View.GONE);
        // Stays disabled while a supplementary review lease is held.
        binding.btnReviewSupplementaryAttendance.setEnabled(
                reviewAvailable && supplementaryReviewLease == null);
        // An ongoing manual check-in keeps its button state, so this early exit is skipped.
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
        if (!attendanceExportInFlight) binding.btnAttendanceExport.setEnabled(true);
        binding.btnAttendanceExport.setText(R.string.attendance_export);
        renderAttendanceExportReportStatus();
    }

    private void setAttendanceExportReportStatus(@Nullable String status) {
        // Null is stored as empty, which renders as the not-checked text.
        attendanceExportReportStatus = status != null ? status : LIVE_ROLE_UNKNOWN;
        renderAttendanceExportReportStatus();
    }

    private void renderAttendanceExportReportStatus() {
        if (binding == null) return;
        // An empty status shows the not-checked string rather than blank text.
        String status = attendanceExportReportStatus.isEmpty()
                ? getString(R.string.attendance_export_report_not_checked)
                : attendanceExportReportStatus;
        binding.textAttendanceExportSync.setText(status);
    }

    @NonNull
    private DoorAccountRolePresentation.Role preserveConfirmedRoleOnTransientFailure() {
        return confirmedRole;
    }

    @NonNull
    private DoorAccountRolePresentation.Role roleAfterLiveRoleRefreshFailure(
            @NonNull String failureCode
    ) {
        // Session failures drop the role to UNKNOWN. Every other failure keeps the current role.
        return DoorAccountRolePresentation.isLiveRoleSessionFailure(failureCode)
                ? DoorAccountRolePresentation.Role.UNKNOWN
                : preserveConfirmedRoleOnTransientFailure();
    }

    private void reconcileCredentialAfterLiveRoleFailure(
            long generation,
            @NonNull String originalFailure
    ) {
        // Checked again on the UI thread because the generation may have moved on while the
        // failure was being posted.
        if (!isCurrentRoleRefresh(generation)) return;
        DoorCredentialReconciliationClient.Scope scope;
        try {
            scope = DoorCredentialReconciliationClient.capture(this);
        } catch (Exception ignored) {
            // If the scope cannot be captured, this is handled like the original failure.
            finishLiveRoleRefresh(generation, roleAfterLiveRoleRefreshFailure(originalFailure));
            return;
        }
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
        // Reconciliation ran off the UI thread, so the generation is checked again.
        if (!isCurrentRoleRefresh(generation)) return;
        // Any status other than REVOKED falls back to the original failure handling.
        if (status != DoorCredentialReconciliationClient.Status.REVOKED) {
            finishLiveRoleRefresh(generation, roleAfterLiveRoleRefreshFailure(originalFailure));
            return;
        }
        try {
            // A false result means nothing was cleared, so this is handled like the original
            // failure.
            if (!DoorCredentialReconciliationClient.clearVerifiedRevocation(this, scope)) {
                finishLiveRoleRefresh(
                        generation, roleAfterLiveRoleRefreshFailure(originalFailure));
                return;
            }
        } catch (Exception clearFailure) {
            // Clearing threw after a verified revocation. The role is dropped to UNKNOWN instead
            // of being kept, and refresh stays scheduled.
            finishLiveRoleRefresh(generation, DoorAccountRolePresentation.Role.UNKNOWN);
            Toast.makeText(this,
                    "门禁已撤销本机凭据，但本地安全清理未完成。请重启 App 后重试："
                            + DoorLocalNetworkPolicy.failureCode(clearFailure),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Refresh is stopped before applyLiveRole. From here isCurrentRoleRefresh rejects late
        // results, and scheduleLiveRoleRefresh posts nothing.
        roleRefreshInFlight = false;
        roleRefreshActive = false;
        roleRefreshHandler.removeCallbacks(roleRefreshRunnable);
        // Invalidate any pending or running attendance refresh.
        attendanceRefreshGeneration += 1L;
        // Cleared together with the generation bump so that no queued refresh restarts.
        attendanceRefreshInFlight = false;
        attendanceRefreshQueued = false;
        manualCheckinInProgress = false;
        AutoDoorUnlockService.stop(this);
        doorBleClient.cancel();
        setAutoUnlockSwitch(false);
        applyLiveRole(DoorAccountRolePresentation.Role.UNKNOWN);
        renderProfile();
        refreshAttendanceRecords();
        Toast.makeText(this, "此手机凭据已被管理员撤销，现已安全解绑。",
                Toast.LENGTH_LONG).show();
    }

    /**
     * Also false once refresh is stopped or the activity is finishing or destroyed.
     */
    private boolean isCurrentRoleRefresh(long generation) {
        return roleRefreshActive && generation == roleRefreshGeneration
                && !isFinishing() && !isDestroyed();
    }

    private void scheduleLiveRoleRefresh() {
        roleRefreshHandler.removeCallbacks(roleRefreshRunnable);
        if (roleRefreshActive) {
            // nextLong's upper bound is exclusive, so the +1 makes the jitter span -10 s to +10 s
            // inclusive. The next run then comes 50 to 70 s later.
            long jitterMillis = ThreadLocalRandom.current()
                    .nextLong(-ROLE_REFRESH_JITTER_MAX_MILLIS,
                            ROLE_REFRESH_JITTER_MAX_MILLIS + 1L);
            // The 1 s floor matters only if the jitter could ever exceed the interval.
            roleRefreshHandler.postDelayed(roleRefreshRunnable,
                    Math.max(1_000L, ROLE_REFRESH_INTERVAL_MILLIS + jitterMillis));
        }
    }

    private boolean hasConfirmedAdministratorRole() {
        return roleLiveConfirmed
                && confirmedRole == DoorAccountRolePresentation.Role.ADMINISTRATOR;
    }

    private boolean hasConfirmedAttendanceReaderRole() {
        return roleLiveConfirmed
                && DoorAccountRolePresentation.showAttendanceReaderControls(confirmedRole);
    }
}
