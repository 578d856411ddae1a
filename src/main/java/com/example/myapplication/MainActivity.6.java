package com.example.myapplication;
import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.example.myapplication.databinding.ActivityMainBinding;
import java.util.Calendar;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    private long activityGeneration;
    private long autoStatusRevision;
    private ActivityMainBinding binding;
    private DoorBleClient doorBleClient;
    private boolean updatingAutoUnlockSwitch;
    private boolean pendingAutoUnlockAfterBluetoothPermission;
    private boolean pendingAutoUnlockAfterNotificationPermission;
    private final DoorBleUiEventGate manualUiEventGate = new DoorBleUiEventGate();
    private long manualUnlockRequestGeneration;
    private RefuDialogs.Handle supplementaryReviewDialog;
    private long supplementaryReviewGeneration;
    private AutoDoorUnlockService.ScanOnlyNetworkLease supplementaryReviewLease;
    private boolean supplementaryReviewWriteInFlight;
    private long unlockPresentationGeneration;
    private final Handler unlockPresentationHandler = new Handler(Looper.getMainLooper());

    private void showPendingSupplementaryRequests(
            long reviewGeneration,
            AutoDoorUnlockService.ScanOnlyNetworkLease lease,
            List<DoorSupplementaryAttendanceAdminClient.Request> requests
    ) {
        if (requests == null || requests.isEmpty()) {
            Toast.makeText(this, "暂无待审批补卡", Toast.LENGTH_SHORT).show();
            // An empty list still ends the review. "no_requests" maps to a completed terminal
            // state.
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
        supplementaryReviewDialog = RefuDialogs.showChoice(
                this,
                "待审批补卡",
                "选择一项查看并处理。",
                labels,
                0,
                (handle, which, checked) -> {
                    // Selections made after the review was cancelled or replaced are ignored.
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
                    // Dismissed before the currency check, so the dialog closes even when the
                    // review is stale.
                    handle.dismiss();
                    if (!isCurrentSupplementaryReview(reviewGeneration, lease)) {
                        return;
                    }
                    // Set before the worker starts, so a cancel arriving during the write skips
                    // the dialog dismissal and the lease release.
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
        // Checked again here even though the input dialog rejects blank text, because this method
        // receives the reason as a plain argument.
        String decisionReason = reason == null ? "" : reason.trim();
        if (decisionReason.isEmpty()) {
            Toast.makeText(this, "请填写审批说明", Toast.LENGTH_SHORT).show();
            return;
        }
        new Thread(() -> {
            // Waits up to 20 s for the shared local HTTPS transaction. The predicate lets
            // acquisition give up early once this review is no longer current.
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
                // Posted after any success or failure runnable, so those run first while the lease
                // is still current. The lease is then released on every outcome.
                runOnUiThread(() -> {
                    supplementaryReviewWriteInFlight = false;
                    releaseSupplementaryReviewLease(lease, "decision_finished");
                });
            }
        }, "supplementary-admin-decision").start();
    }

    /**
     * A review step stays live only while its generation and lease are both current and the
     * activity is alive. Any mismatch means the step was cancelled or replaced, and the step must
     * not touch UI or state.
     */
    private boolean isCurrentSupplementaryReview(
            long reviewGeneration,
            AutoDoorUnlockService.ScanOnlyNetworkLease lease
    ) {
        return reviewGeneration == supplementaryReviewGeneration
                && supplementaryReviewLease == lease
                && !isFinishing()
                && !isDestroyed();
    }

    /**
     * Bumping the generation first makes every pending callback of this review stale. If a write
     * is in flight, the lease is left alone and the worker's finally block releases it once the
     * decision call returns.
     */
    private void cancelSupplementaryAdminReview(String reason) {
        supplementaryReviewGeneration += 1L;
        DoorLocalHttpsClient.cancelCancellableNetworkReadsOwnedBy(
                "supplementary_admin_review");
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
        // Null or superseded leases are ignored, so repeated releases are no-ops. For example, a
        // dialog cancel after "decision_finished" changes nothing.
        if (lease == null || lease != supplementaryReviewLease) {
            return;
        }
        supplementaryReviewLease = null;
        supplementaryReviewWriteInFlight = false;
        // A dialog still on screen keeps its handle, so dismissSupplementaryReviewDialog can still
        // close it later.
        if (supplementaryReviewDialog != null && !supplementaryReviewDialog.isShowing()) {
            supplementaryReviewDialog = null;
        }
        lease.close();
        DoorRadioNetworkDiagnosticLog.finishSupplementaryAdminReview(reason);
        DoorRadioNetworkDiagnosticLog.finishForegroundOperation(
                "supplementary_admin_review", supplementaryReviewTerminal(reason));
        if (binding != null && !isFinishing() && !isDestroyed()) {
            applyAttendanceCapability();
        }
    }

    /**
     * Only "load_failed" counts as failed, and only "decision_finished" or "no_requests" count as
     * completed. Every other reason, including unknown ones, counts as cancelled.
     */
    private static String supplementaryReviewTerminal(String reason) {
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
        // Disabled during the request. The finally block restores the button on every outcome.
        binding.btnSupplementaryAttendance.setEnabled(false);
        // Snapshot of the activity generation, so results arriving after the activity was replaced
        // show no toast.
        long requestGeneration = activityGeneration;
        new Thread(() -> {
            try {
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

    /**
     * Codes are matched in this order, and unknown codes fall through to a generic retry message
     * that shows the raw code.
     */
    static String attendanceReadFailureMessage(String action, String code) {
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
        // Android 12+ grants BLE scanning and connecting through the dedicated Bluetooth
        // permissions. Older versions require fine location for BLE scans.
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

    /**
     * The checks run in order: credentials, then Bluetooth permissions, then notification
     * permission on Android 13+. Each missing prerequisite triggers a request and returns, and the
     * pending flags record that enabling should resume afterwards.
     */
    private void enableAutoUnlock() {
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

    /**
     * The flag is true only while setChecked runs. Code reacting to that change can then tell a
     * programmatic update from a user toggle.
     */
    private void setAutoUnlockSwitch(boolean enabled) {
        updatingAutoUnlockSwitch = true;
        binding.switchAutoUnlock.setChecked(enabled);
        updatingAutoUnlockSwitch = false;
    }

    private void openDoorOverBle() {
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
                // The gate drops events from operations whose context it no longer accepts, so
                // stale BLE results do not overwrite the current UI.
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
        AutoDoorUnlockService.requestManualUnlock(this, requestGeneration);
    }

    /**
     * Each manual unlock starts a new generation and clears every pending message on the shared
     * handler, which drops the previous watchdog. The 20 s watchdog then reports a connection
     * failure if no result has arrived.
     */
    private long beginBleUnlock() {
        unlockPresentationGeneration += 1;
        unlockPresentationHandler.removeCallbacksAndMessages(null);
        long requestGeneration = manualUnlockRequestGeneration + 1;
        manualUnlockRequestGeneration = requestGeneration;
        binding.btnOpenDoor.setActivated(true);
        binding.btnOpenDoor.setClickable(false);
        binding.btnOpenDoor.setFocusable(false);
        binding.btnOpenDoor.setText("蓝牙开门中");
        binding.textLockState.setText("等待门禁认证窗口");
        unlockPresentationHandler.postDelayed(() -> {
            if (requestGeneration != manualUnlockRequestGeneration
                    || isFinishing()
                    || isDestroyed()) {
                return;
            }
            DoorBleDiagnosticLog.recordManualMilestone(
                    "manual_ui_watchdog", requestGeneration);
            // Zeroing the generation makes completeManualUnlockPresentation a no-op for this
            // request afterwards.
            manualUnlockRequestGeneration = 0L;
            showUnlockFailure(DoorBleClient.Failure.CONNECTION_FAILED);
        }, 20_000L);
        return requestGeneration;
    }

    private void completeManualUnlockPresentation(long requestGeneration) {
        // Zero means no manual unlock is pending. Generations start at 1, so zero never matches a
        // real request.
        if (requestGeneration != 0L && requestGeneration == manualUnlockRequestGeneration) {
            manualUnlockRequestGeneration = 0L;
            unlockPresentationHandler.removeCallbacksAndMessages(null);
        }
    }

    private void showUnlockSuccess() {
        showUnlockSuccess(null);
    }

}
