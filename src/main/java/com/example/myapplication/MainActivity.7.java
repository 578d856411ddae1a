package com.example.myapplication;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.example.myapplication.databinding.ActivityMainBinding;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {
    private long activityGeneration;
    private long attendancePageGeneration;
    private AutoDoorUnlockService.ScanOnlyNetworkLease attendancePageScanLease;
    private boolean attendancePageScanReady;
    private long attendanceRefreshGeneration;
    private boolean attendanceRefreshInFlight;
    private boolean attendanceRefreshQueued;
    private PendingAttendanceExport pendingAttendanceExport;
    private boolean roleLiveConfirmed;
    private volatile boolean roleRefreshActive;
    private volatile long roleRefreshGeneration;
    private boolean roleRefreshInFlight;
    private long unlockPresentationGeneration;
    private int visiblePage;
    private ActivityMainBinding binding;
    private SharedPreferences prefs;
    private DoorBleClient doorBleClient;
    /**
     * This formats as a 24-hour time, for example "14:05:09".
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.CHINESE);
    private final Handler roleRefreshHandler = new Handler(Looper.getMainLooper());
    private final Runnable roleRefreshRunnable = this::refreshLiveRole;
    private DoorAccountRolePresentation.Role confirmedRole = DoorAccountRolePresentation.Role.UNKNOWN;
    private final DoorBleUiEventGate autoUiEventGate = new DoorBleUiEventGate();
    private final Handler unlockPresentationHandler = new Handler(Looper.getMainLooper());
    private boolean autoStatusReceiverRegistered;
    private long autoStatusRevision;

    private void showUnlockSuccess(DoorBleClient.UnlockDiagnostic diagnostic) {
        // The success presentation is tied to this generation and to the activity generation. Its
        // delayed re-enable is dropped if a newer unlock result or onStop arrives first.
        final long generation = ++unlockPresentationGeneration;
        final long currentActivity = activityGeneration;
        final String openedAt = timeFormat.format(new Date());
        // The open time is persisted before being shown, so the last-open label can show it again
        // later.
        prefs.edit().putString("last_open_time", openedAt).apply();
        showLastOpenTime(openedAt);
        binding.textOnline.setText(R.string.door_responded);
        binding.textLockState.setText(R.string.door_unlocked);
        binding.btnOpenDoor.setText(R.string.door_unlocked_short);
        // All four flags are cleared so the button cannot be triggered during the 2 s success
        // window. enableUnlockAction restores them.
        binding.btnOpenDoor.setActivated(false);
        binding.btnOpenDoor.setClickable(false);
        binding.btnOpenDoor.setFocusable(false);
        binding.btnOpenDoor.setEnabled(false);
        // 成功时隐藏结果条，保持卡片主状态清晰。
        binding.textOpenResult.setVisibility(View.GONE);
        Toast.makeText(this, R.string.door_opened, Toast.LENGTH_SHORT).show();
        unlockPresentationHandler.removeCallbacksAndMessages(null);
        unlockPresentationHandler.postDelayed(() -> {
            // Without this check, a late runnable could restore the idle button over a newer
            // failure, unconfirmed or success state.
            if (generation != unlockPresentationGeneration || !isCurrentActivity(currentActivity)) return;
            enableUnlockAction();
        }, 2_000L);
    }

    private void showUnlockFailure(DoorBleClient.Failure failure) {
        // Bumping and removing callbacks both ensure a pending 2 s re-enable from an earlier
        // success cannot run after this result.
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
        // A missing extra gives null, and valueOf then throws NullPointerException. An unknown
        // name throws IllegalArgumentException. Both fall back to CONNECTION_FAILED.
        String raw = intent.getStringExtra("manual_unlock_failure");
        try {
            return DoorBleClient.Failure.valueOf(raw);
        } catch (Exception ignored) {
            return DoorBleClient.Failure.CONNECTION_FAILED;
        }
    }

    /**
     * This resets the button to its idle text and makes it usable again after a success, failure
     * or unconfirmed result.
     */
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
        // Teardown of the old page runs before visiblePage changes, because
        // isCurrentAttendancePage and requireAttendancePageNetworkReady read visiblePage.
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
            // A new role check only starts when none is running and the role has not yet been
            // confirmed live.
            if (!roleRefreshInFlight && !roleLiveConfirmed) refreshLiveRole();
        }
    }

    private void cancelProfileRoleRefresh() {
        // Bumping the generation invalidates role results still in flight. Reads tagged
        // "profile_role_check" are cancelled and any scheduled retry is removed.
        roleRefreshGeneration++;
        roleRefreshInFlight = false;
        roleRefreshHandler.removeCallbacks(roleRefreshRunnable);
        DoorLocalHttpsClient.cancelCancellableNetworkReadsOwnedBy("profile_role_check");
    }

    /** 进入打卡页时申请仅扫描网络租约；扫描器确认停止后才刷新打卡记录与角色。 */
    private void enterAttendancePage() {
        // An existing lease means the page is already entered. onResume calls this again while
        // page 1 stays visible, so a second lease is never acquired.
        if (attendancePageScanLease != null) return;
        final long generation = ++attendancePageGeneration;
        attendancePageScanReady = false;
        AutoDoorUnlockService.ScanOnlyNetworkLease lease =
                AutoDoorUnlockService.acquireOperationScanOnlyNetworkLease(
                        this, "attendance_page", generation);
        attendancePageScanLease = lease;
        // Cancellable background reads are stopped before the lease starts pausing the scanner.
        DoorLocalHttpsClient.cancelCancellableBackgroundReads();
        binding.textAttendanceRadioProtection.setVisibility(View.VISIBLE);
        binding.textAttendanceRadioProtection.setText(R.string.attendance_radio_protection_starting);
        // 先显示本地缓存的记录。
        showAttendanceRecords(DoorAttendanceClient.cached(this),
                DoorAttendanceStore.syncedAt(this), false, false, false);
        // The wait for the scanner to stop can block for up to 2000 ms, so it runs on its own
        // thread and only the result is posted back to the UI thread.
        new Thread(() -> {
            boolean paused = lease.awaitScannerStopped(2000L);
            runOnUiThread(() -> {
                // The page may have been left, or the lease replaced, during the wait. This lease
                // is then no longer held in the field, so it is closed here and nothing is
                // refreshed.
                if (!isCurrentAttendancePage(generation, lease)) {
                    lease.close();
                    return;
                }
                // When the scanner did not stop in time, the field is cleared. The unavailable
                // message then stays, and requireAttendancePageNetworkReady keeps rejecting
                // network actions because the lease is null.
                if (!paused) {
                    attendancePageScanLease = null;
                    lease.close();
                    binding.textAttendanceRadioProtection.setText(R.string.attendance_radio_protection_unavailable);
                    return;
                }
                attendancePageScanReady = true;
                binding.textAttendanceRadioProtection.setText(R.string.attendance_radio_protection_active);
                refreshAttendanceRecords();
                if (!roleRefreshInFlight) refreshLiveRole();
            });
        }, "attendance-page-scan-pause").start();
    }

    /** 离开打卡页：作废在途回调并释放扫描租约。 */
    private void leaveAttendancePage() {
        // Bumping the generation makes any scan-pause callback still waiting fail
        // isCurrentAttendancePage, so it cannot mark the page ready after leaving.
        attendancePageGeneration += 1L;
        attendancePageScanReady = false;
        AutoDoorUnlockService.ScanOnlyNetworkLease lease = attendancePageScanLease;
        attendancePageScanLease = null;
        if (lease != null) lease.close();
        // binding is checked because this can run when the layout is not bound.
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
        // Only the attendance page is gated. On other pages this always returns true.
        if (visiblePage == 1 && !attendancePageScanReady) {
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
        // Revisions older than the last applied one are rejected first. The operation-context gate
        // runs next, and autoStatusRevision only advances after both pass.
        if (!AutoUnlockStatusPolicy.shouldApplyStatusRevision(revision, autoStatusRevision)) {
            return;
        }
        // 修改界面之前，先按操作上下文过滤过期的状态事件。
        if (!autoUiEventGate.shouldApply(operationContext)) {
            return;
        }
        autoStatusRevision = revision;
        // A null phase is treated as "off", and a null or empty message shows the auto_status_off
        // text.
        String safePhase = phase == null ? "off" : phase;
        String safeMessage = message == null || message.isEmpty()
                ? getString(R.string.auto_status_off) : message;
        binding.textAutoUnlockStatus.setText(
                autoUnlockStatusMessage(safePhase, safeMessage, confirmationMillis, negotiatedMtu,
                        frameCount, successSource));
        updateDoorCardForAutoUnlock(safePhase);
        // Progress is shown for these phases. "scanning" and "syncing" still leave the door card
        // on the generic online text.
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
        long confirmationMillis = intent.getLongExtra("unlock_confirmation_ms", -1L);
        int negotiatedMtu = intent.getIntExtra("unlock_negotiated_mtu", 0);
        int frameCount = intent.getIntExtra("unlock_frame_count", 0);
        String source = intent.getStringExtra("unlock_success_source");
        // The defaults -1 and 0 mean an extra was missing, and any missing value yields no
        // diagnostic. For example, 0 ms confirmation with MTU 185 and 1 frame is accepted, but MTU
        // 0 is not.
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
        // Any value other than POST_WRITE_READ, including null, is labelled as a notification.
        String source = DoorBleClient.UnlockSuccessSource.POST_WRITE_READ.name().equals(successSource)
                ? "写后读取" : "通知";
        return "调试 · 写入→确认 " + confirmationMillis + " ms · MTU " + negotiatedMtu
                + " · " + frameCount + " 帧 · " + source;
    }

    private void updateDoorCardForAutoUnlock(String phase) {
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
        super.onStart();
        // 可见期间注册前台 Wi-Fi 观察者。
        registerForegroundWifiObserver();
        // The flag prevents a second registration across repeated onStart calls.
        // RECEIVER_NOT_EXPORTED limits these actions to broadcasts from inside the app.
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
        // This is true only between onResume and onStop.
        roleRefreshActive = true;
        boolean enabled = AutoDoorUnlockService.isEnabled(this)
                && DoorLocalCredentials.isConfigured(this);
        setAutoUnlockSwitch(enabled);
        if (enabled && doorBleClient.hasRequiredPermissions()) {
            AutoDoorUnlockService.start(this);
        }
        renderProfile();
        applyLiveRole(confirmedRole);
        // onStop released the attendance lease through leaveAttendancePage, so returning to page 1
        // must acquire it again.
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
        // onStop bumps every generation so delayed or in-flight callbacks started while visible
        // are dropped. visiblePage is kept, so onResume re-enters the same page.
        activityGeneration += 1L;
        unlockPresentationGeneration += 1L;
        unlockPresentationHandler.removeCallbacksAndMessages(null);
        attendanceRefreshGeneration += 1L;
        roleRefreshActive = false;
        cancelProfileRoleRefresh();
        attendanceRefreshInFlight = false;
        attendanceRefreshQueued = false;
        cancelSupplementaryAdminReview("activity_stopped");
        leaveAttendancePage();
        unregisterForegroundWifiObserver();
        if (autoStatusReceiverRegistered) {
            unregisterReceiver(autoStatusReceiver);
            autoStatusReceiverRegistered = false;
        }
        super.onStop();
    }

    /** 前台 Wi-Fi 观察：回调只记录网络诊断事件。 */
    private ConnectivityManager foregroundConnectivityManager;
    private ConnectivityManager.NetworkCallback foregroundWifiObserver;
    private boolean foregroundWifiObserverRegistered;

    private void registerForegroundWifiObserver() {
        if (foregroundWifiObserverRegistered) return;
        foregroundConnectivityManager = getSystemService(ConnectivityManager.class);
        // Without a ConnectivityManager no observer is created, and the registered flag stays
        // false.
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
                        // A lost network is logged with band "unknown" rather than by querying it.
                        DoorRadioNetworkDiagnosticLog.recordNetworkEvent("lost", "unknown");
                    }

                    @Override
                    public void onCapabilitiesChanged(
                            Network network, NetworkCapabilities caps) {
                        // Only capability changes on Wi-Fi transport are logged.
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
        // Unregistering needs all three values set. A failed registration leaves the observer
        // null, so this returns early.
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
        // State is saved only while the export file still exists on disk. Otherwise nothing is
        // restored after recreation.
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
        return requestGeneration == activityGeneration && !isFinishing() && !isDestroyed();
    }

    private void restoreButton(View button) {
        if (!isFinishing() && !isDestroyed()) {
            button.setEnabled(true);
        }
    }

    @Override
    protected void onDestroy() {
        roleRefreshHandler.removeCallbacks(roleRefreshRunnable);
        cancelSupplementaryAdminReview("activity_destroyed");
        // The pending export file is only cleared on a real finish. On recreation it is kept so
        // onSaveInstanceState's paths can restore it.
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
        // Immersive flags are reapplied every time the window regains focus.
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
        // overrideActivityTransition exists from API 34. Older versions use
        // overridePendingTransition.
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
            // Both calendars are cloned so later changes to the caller's objects do not alter the
            // selection.
            this.from = (Calendar) from.clone();
            this.until = (Calendar) until.clone();
            this.xlsx = xlsx;
        }
    }

    /** 已生成、等待保存或分享的考勤导出文件及其范围指纹。 */
    private static final class PendingAttendanceExport {
        /** 关闭时执行的清理动作。 */
        final Runnable cleanup;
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
            // Without a cache scope, both fingerprints are empty and the export is never a team
            // report.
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
            // Null saved strings become "" so both constructors give the same empty-fingerprint
            // form.
            this.scopeFingerprint = scopeFingerprint == null ? "" : scopeFingerprint;
            this.teamIdentityFingerprint = teamIdentityFingerprint == null
                    ? "" : teamIdentityFingerprint;
            this.teamReport = teamReport;
            this.cleanup = cleanup;
        }

        /**
         * This only runs the cleanup action. With no cleanup it does nothing.
         */
        void close() {
            if (cleanup != null) cleanup.run();
        }
    }
}
