package com.example.myapplication;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;

import com.example.myapplication.databinding.ActivityMainBinding;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import java.util.Calendar;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    private ActivityMainBinding binding;
    private BottomSheetDialog administratorManagementSheet;
    private DoorAttendanceCapability.Level attendanceCapability = DoorAttendanceCapability.Level.UNKNOWN;
    private long supplementaryReviewGeneration;
    private AutoDoorUnlockService.ScanOnlyNetworkLease supplementaryReviewLease;
    private boolean supplementaryReviewWriteInFlight;

    /**
     * Several codes share one message. Any code not listed here falls through to the general
     * read-failure text, labelled with the export action.
     */
    private String attendanceExportFailureMessage(String code) {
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
        // Capability is checked before credentials, so an unsupported door never prompts for
        // credentials.
        if (!DoorAttendanceCapability.supportsAttendance(attendanceCapability)) {
            Toast.makeText(this, DoorAttendanceCapability.unavailableMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        if (!DoorLocalCredentials.isConfigured(this)) {
            showLocalCredentialDialog();
            return;
        }
        // The picker opens on the current date of this calendar.
        Calendar selectedDate = DoorAttendanceClient.shanghaiCalendar();
        createRefuDatePicker((view, year, monthOfYear, dayOfMonth) -> {
            // The picker reports a zero-based month, the same as Calendar.MONTH, so it can be set
            // directly. This mutates the calendar that the picker was opened with.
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
                    // selectedWindow is the zero-based choice index, and window ids start at 1, so
                    // index 0 becomes window 1.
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
        // A sheet that is already showing is reused, so repeated taps never stack sheets.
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
        // Clearing the field on dismiss lets the next call build a fresh sheet. Every button
        // dismisses first, so this also runs before the next screen opens.
        administratorManagementSheet.setOnDismissListener(dialog ->
                administratorManagementSheet = null);
        administratorManagementSheet.show();
    }

    private void startSupplementaryAdminReview() {
        if (!hasConfirmedAdministratorRole()
                || !DoorAttendanceCapability.supportsAttendance(attendanceCapability)) return;
        // A non-null lease means a review is still loading or awaiting a decision, so a second tap
        // is turned away rather than opening a competing review.
        if (supplementaryReviewLease != null) {
            Toast.makeText(this, "补卡审批正在确认中，请稍候", Toast.LENGTH_SHORT).show();
            return;
        }
        // Each review gets a new generation number. Callbacks from older loads compare it,
        // together with the lease, and do nothing once a newer review has started.
        long generation = ++supplementaryReviewGeneration;
        AutoDoorUnlockService.ScanOnlyNetworkLease lease =
                AutoDoorUnlockService.acquireOperationScanOnlyNetworkLease(this,
                        "supplementary_admin_review", generation);
        supplementaryReviewLease = lease;
        // The write flag is cleared because a new review starts with only the read pending.
        supplementaryReviewWriteInFlight = false;
        // The button stays disabled until the lease is released.
        binding.btnReviewSupplementaryAttendance.setEnabled(false);
        // Passive reads are cancelled before this foreground review requests the transaction
        // coordinator below.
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
                // Both resources close when the load ends, before the result goes to the UI
                // thread. The 20_000L values are 20-second limits. The supplier returns true once
                // this review is no longer current, which lets the acquire and the load give up
                // early.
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
                    // The retry count is recorded as 0 with "completed" after the load returns
                    // normally.
                    DoorRadioNetworkDiagnosticLog.recordSupplementaryReadRetry(0, "completed");
                }
                // The check is repeated on the UI thread because a newer review may have started
                // while the load ran.
                runOnUiThread(() -> {
                    if (isCurrentSupplementaryReview(generation, lease)) {
                        showPendingSupplementaryRequests(generation, lease, requests);
                    }
                });
            } catch (Exception exception) {
                // Any failure, including the scan-pause timeout thrown above, goes through one
                // path, and that path checks currency itself.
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
        // A stale failure must not release or report on a lease that a newer review now owns.
        if (!isCurrentSupplementaryReview(generation, lease)) return;
        Toast.makeText(this, attendanceReadFailureMessage(
                "待审批补卡", DoorLocalNetworkPolicy.failureCode(exception)), Toast.LENGTH_SHORT).show();
        // Releasing the lease is what makes startSupplementaryAdminReview accept a new start after
        // a failure.
        releaseSupplementaryReviewLease(lease, "load_failed");
    }

}
