package com.example.myapplication;

import android.app.DatePickerDialog;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;

import com.example.myapplication.databinding.ActivityMainBinding;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private ActivityMainBinding binding;
    private long activityGeneration;
    private boolean attendanceExportInFlight;
    private long attendanceExportOperation;
    private PendingAttendanceExport pendingAttendanceExport;

    private DoorAttendanceCapability.Level attendanceCapability = DoorAttendanceCapability.Level.UNKNOWN;

    private static final class AttendanceExportSelection {
        final boolean team;
        final Calendar from;
        final Calendar until;
        final boolean xlsx;

        AttendanceExportSelection(boolean team, Calendar from, Calendar until, boolean xlsx) {
            this.team = team;
            // Cloned so later changes to the caller's Calendar objects cannot alter a selection
            // already handed to the export.
            this.from = (Calendar) from.clone();
            this.until = (Calendar) until.clone();
            this.xlsx = xlsx;
        }
    }

    private void showTeamAttendanceReport() {
        if (!hasConfirmedAttendanceReaderRole()) {
            return;
        }
        if (!requireAttendancePageNetworkReady()) {
            return;
        }
        binding.btnTeamAttendanceReport.setEnabled(false);
        // Captured so results arriving after the activity generation changed are dropped instead
        // of shown.
        long requestGeneration = activityGeneration;
        new Thread(() -> {
            try {
                JSONArray report = DoorAttendanceClient.teamReport(this);
                String message = formatTeamAttendanceReport(report);
                runOnUiThread(() -> {
                    if (!isCurrentActivity(requestGeneration)) {
                        return;
                    }
                    RefuDialogs.showMessage(this, "团队考勤（只读）", message, "关闭", null);
                });
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    if (!isCurrentActivity(requestGeneration)) {
                        return;
                    }
                    Toast.makeText(
                            this,
                            attendanceReadFailureMessage(
                                    "团队考勤",
                                    DoorLocalNetworkPolicy.failureCode(exception)),
                            Toast.LENGTH_SHORT).show();
                });
            } finally {
                // Posted whether or not the result was dropped, so the button is always
                // re-enabled.
                runOnUiThread(() -> restoreButton(binding.btnTeamAttendanceReport));
            }
        }, "team-attendance-report").start();
    }

    private String formatTeamAttendanceReport(JSONArray report) {
        if (report == null || report.length() == 0) {
            // An empty or missing report is still formatted, with a total of 0 and the same 200
            // limit.
            return DoorAttendanceTextFormatter.formatTeamReport(new ArrayList<>(), 0, 200);
        }
        List<DoorAttendanceTextFormatter.TeamRow> rows = new ArrayList<>();
        for (int index = 0; index < report.length(); index++) {
            JSONObject row = report.optJSONObject(index);
            if (row == null) {
                continue;
            }
            rows.add(new DoorAttendanceTextFormatter.TeamRow(
                    row.optInt("localDate", 0),
                    row.optInt("windowId", 0),
                    row.optString("name", row.optString("memberId", "成员")),
                    row.optString("status", "missing"),
                    row.optString("source", "none")));
        }
        // The total passed is the raw array length, so it counts entries that were skipped as
        // non-objects.
        return DoorAttendanceTextFormatter.formatTeamReport(rows, report.length(), 200);
    }

    private void showAttendanceExportDialog() {
        if (!DoorLocalCredentials.isConfigured(this)) {
            showLocalCredentialDialog();
            return;
        }
        if (!DoorAttendanceCapability.supportsAttendance(attendanceCapability)) {
            Toast.makeText(this, DoorAttendanceCapability.unavailableMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        // Only one export or probe runs at a time, and nothing starts while an export is pending.
        if (attendanceExportInFlight || pendingAttendanceExport != null) {
            return;
        }
        // With the reader role confirmed, team export is offered directly without probing the
        // cache.
        if (hasConfirmedAttendanceReaderRole()) {
            showAttendanceExportScopeDialog(true, false);
            return;
        }
        // Without a confirmed role, team export is offered only if a synced team report can be
        // used offline.
        inspectOfflineTeamAttendanceExportAccess();
    }

    private void showAttendanceExportScopeDialog(
            boolean teamAvailable, boolean offlineTeamCache) {
        if (!teamAvailable) {
            showAttendanceExportRangeDialog(false);
            return;
        }

        String teamLabel = offlineTeamCache
                ? "团队考勤（已同步报告，可离线导出）" : "团队考勤";
        RefuDialogs.showChoice(
                this,
                "导出考勤范围",
                null,
                new String[]{teamLabel, "我的考勤"},
                0,
                (dialog, selected, checkedItem) -> {
                    dialog.dismiss();
                    showAttendanceExportRangeDialog(selected == 0);
                },
                "继续");
    }

    private void inspectOfflineTeamAttendanceExportAccess() {
        attendanceExportInFlight = true;
        binding.btnAttendanceExport.setEnabled(false);
        binding.btnAttendanceExport.setText("正在检查已同步报告…");
        long requestGeneration = activityGeneration;
        // The probe covers preset 3, the last 90 days, the same window a sync downloads.
        Calendar[] coverage = attendanceExportPresetRange(3);
        DoorAttendanceExport.Request probe = DoorAttendanceExport.Request.team(
                DoorAttendanceExport.Format.CSV,
                DoorAttendanceClient.formatShanghaiDate(coverage[0]),
                DoorAttendanceClient.formatShanghaiDate(coverage[1]));
        new Thread(() -> {
            boolean offlineTeamReportAvailable = false;
            try {
                AttendanceReportCache.Scope scope = AttendanceReportCache.Scope.capture(this, probe);
                AttendanceReportCache.Entry cached = new AttendanceReportCache(this)
                        .lookup(scope, System.currentTimeMillis());
                // A cached entry alone is not enough. The team identity fingerprint must also
                // permit team caching.
                offlineTeamReportAvailable = cached != null
                        && AttendanceReportCache.Scope.isTeamCacheAllowed(
                        scope.teamIdentityFingerprint());
            } catch (Exception ignored) {
                offlineTeamReportAvailable = false;
            }
            boolean finalOfflineTeamReportAvailable = offlineTeamReportAvailable;
            runOnUiThread(() -> {
                // Cleared before the generation check so a stale result cannot leave exports
                // blocked.
                attendanceExportInFlight = false;
                if (!isCurrentActivity(requestGeneration)) {
                    restoreAttendanceExportButton();
                    return;
                }
                restoreAttendanceExportButton();
                // Team is offered only when the offline cache is usable, and then it is labelled
                // as offline.
                showAttendanceExportScopeDialog(
                        finalOfflineTeamReportAvailable,
                        finalOfflineTeamReportAvailable);
            });
        }, "attendance-export-team-cache-check").start();
    }

    private void showAttendanceExportRangeDialog(boolean team) {
        String[] labels = {"今天", "本月", "上月", "最近 90 天", "自定义日期"};
        RefuDialogs.showChoice(
                this,
                "导出日期范围",
                null,
                labels,
                1,
                (dialog, selected, checkedItem) -> {
                    dialog.dismiss();
                    if (selected == 4) {
                        showAttendanceExportCustomStart(team);
                    } else {
                        Calendar[] range = attendanceExportPresetRange(selected);
                        showAttendanceExportFormatDialog(team, range[0], range[1]);
                    }
                },
                "下一步");
    }

    /**
     * Selection indexes follow the labels in showAttendanceExportRangeDialog: 0 today, 1 this
     * month, 2 last month, 3 last 90 days. Index 4 (custom) never reaches here, and any other
     * value yields today to today.
     */
    private Calendar[] attendanceExportPresetRange(int selection) {
        Calendar today = shanghaiStartOfDay();
        Calendar from = (Calendar) today.clone();
        Calendar until = (Calendar) today.clone();
        if (selection == 1) {
            from.set(Calendar.DAY_OF_MONTH, 1);
        } else if (selection == 2) {
            // The month is stepped back before the day is set to 1. For a 31-day previous month,
            // until then ends on day 31 via getActualMaximum on that month.
            from.add(Calendar.MONTH, -1);
            from.set(Calendar.DAY_OF_MONTH, 1);
            until = (Calendar) from.clone();
            until.set(Calendar.DAY_OF_MONTH, until.getActualMaximum(Calendar.DAY_OF_MONTH));
        } else if (selection == 3) {
            // Going back 89 days, not 90, makes the span today-inclusive exactly 90 days, the
            // limit isValidAttendanceExportRange accepts.
            from.add(Calendar.DAY_OF_YEAR, -89);
        }
        return new Calendar[]{from, until};
    }

    private void showAttendanceExportCustomStart(boolean team) {
        Calendar today = shanghaiStartOfDay();
        Calendar minimum = (Calendar) today.clone();
        // Same 90-day inclusive window as the "最近 90 天" preset, so the custom start picker cannot
        // offer a date the range check would reject.
        minimum.add(Calendar.DAY_OF_YEAR, -89);
        DatePickerDialog picker = createRefuDatePicker(
                (view, year, month, dayOfMonth) -> {
                    Calendar from = shanghaiDate(year, month, dayOfMonth);
                    showAttendanceExportCustomEnd(team, from);
                },
                today.get(Calendar.YEAR),
                today.get(Calendar.MONTH),
                today.get(Calendar.DAY_OF_MONTH));
        picker.getDatePicker().setMinDate(minimum.getTimeInMillis());
        picker.getDatePicker().setMaxDate(today.getTimeInMillis());
        picker.show();
    }

    private void showAttendanceExportCustomEnd(boolean team, Calendar from) {
        Calendar today = shanghaiStartOfDay();
        DatePickerDialog picker = createRefuDatePicker(
                (view, year, month, dayOfMonth) -> {
                    Calendar until = shanghaiDate(year, month, dayOfMonth);
                    // Rechecked on pick because the picker bounds were fixed when the dialog
                    // opened.
                    if (!isValidAttendanceExportRange(from, until)) {
                        Toast.makeText(
                                this,
                                "请选择门禁保留范围内、最多 90 天的日期",
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    showAttendanceExportFormatDialog(team, from, until);
                },
                from.get(Calendar.YEAR),
                from.get(Calendar.MONTH),
                from.get(Calendar.DAY_OF_MONTH));
        // The end picker cannot go before the chosen start, so until is never earlier than from
        // inside the picker.
        picker.getDatePicker().setMinDate(from.getTimeInMillis());
        picker.getDatePicker().setMaxDate(today.getTimeInMillis());
        picker.show();
    }

    private void showAttendanceExportFormatDialog(
            boolean team, Calendar from, Calendar until) {
        RefuDialogs.showChoice(
                this,
                "导出文件格式",
                null,
                new String[]{"CSV（兼容 Excel/WPS）", "Excel 工作簿（XLSX）"},
                0,
                (dialog, selected, checkedItem) -> {
                    dialog.dismiss();
                    startAttendanceExport(new AttendanceExportSelection(
                            team, from, until, selected == 1));
                },
                "开始导出");
    }

    private Calendar shanghaiStartOfDay() {
        Calendar calendar = DoorAttendanceClient.shanghaiCalendar();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    private Calendar shanghaiDate(int year, int month, int dayOfMonth) {
        Calendar calendar = DoorAttendanceClient.shanghaiCalendar();
        // clear() drops the current time fields, so the result is exactly midnight with zero
        // milliseconds and compares equal to shanghaiStartOfDay for the same day.
        calendar.clear();
        calendar.set(year, month, dayOfMonth, 0, 0, 0);
        return calendar;
    }

    private boolean isValidAttendanceExportRange(Calendar from, Calendar until) {
        Calendar today = shanghaiStartOfDay();
        // Compared against today as computed now, so a selection made before midnight can become
        // invalid if the day changes.
        if (from.after(until) || until.after(today)) {
            return false;
        }
        // Both ends are inclusive and integer division drops any part-day, so from == until gives
        // 1 day and from = today - 89 gives 89 + 1 = 90 days, the upper bound.
        long days = ((until.getTimeInMillis() - from.getTimeInMillis()) / 86_400_000L) + 1L;
        return days >= 1L && days <= 90L;
    }

    private void startAttendanceExport(AttendanceExportSelection selection) {
        // Revalidated because the date may have rolled over between dialogs, and another export
        // may have started.
        if (!isValidAttendanceExportRange(selection.from, selection.until)
                || attendanceExportInFlight || pendingAttendanceExport != null) {
            return;
        }
        DoorAttendanceExport.Format format = selection.xlsx
                ? DoorAttendanceExport.Format.XLSX : DoorAttendanceExport.Format.CSV;
        String from = DoorAttendanceClient.formatShanghaiDate(selection.from);
        String until = DoorAttendanceClient.formatShanghaiDate(selection.until);
        DoorAttendanceExport.Request request = selection.team
                ? DoorAttendanceExport.Request.team(format, from, until)
                : DoorAttendanceExport.Request.personal(format, from, until);
        try {
            // Any exception from requireValid is reported as an invalid range rather than
            // propagated.
            request.requireValid(DoorAttendanceClient.shanghaiCalendar());
        } catch (Exception exception) {
            Toast.makeText(this, "日期范围无效，请重新选择", Toast.LENGTH_LONG).show();
            return;
        }
        AttendanceReportCache.Scope cacheScope;
        try {
            cacheScope = AttendanceReportCache.Scope.capture(this, request);
        } catch (Exception exception) {
            Toast.makeText(
                    this,
                    attendanceExportFailureMessage(DoorLocalNetworkPolicy.failureCode(exception)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        inspectAttendanceExportCache(request, cacheScope);
    }

    private void inspectAttendanceExportCache(
            DoorAttendanceExport.Request request, AttendanceReportCache.Scope cacheScope) {
        // Guards again because this is reachable after the checks in startAttendanceExport.
        if (attendanceExportInFlight || pendingAttendanceExport != null) {
            return;
        }
        attendanceExportInFlight = true;
        binding.btnAttendanceExport.setEnabled(false);
        binding.btnAttendanceExport.setText("正在检查已同步报告…");
        long requestGeneration = activityGeneration;
        new Thread(() -> {
            AttendanceReportCache cache = new AttendanceReportCache(this);
            AttendanceReportCache.Entry cached = null;
            String cacheOutcome;
            try {
                cached = cache.lookup(cacheScope, System.currentTimeMillis());
                // The outcome is read straight after lookup, before cleanup runs.
                cacheOutcome = cache.lastLookupOutcome();
                cache.cleanup(System.currentTimeMillis());
            } catch (Exception exception) {
                cached = null;
                // A lookup failure is reported to the user as an unusable earlier report.
                cacheOutcome = "invalid";
            }
            AttendanceReportCache.Entry finalCached = cached;
            String finalCacheOutcome = cacheOutcome;
            runOnUiThread(() -> {
                attendanceExportInFlight = false;
                // Results are dropped if the activity was replaced or the credential behind
                // cacheScope changed while the lookup ran.
                if (!isCurrentActivity(requestGeneration) || !cacheScope.isCurrent(this)) {
                    restoreAttendanceExportButton();
                    return;
                }
                // A cached report is offered even for team scope without a confirmed role. Only a
                // fresh sync requires the role.
                if (finalCached != null) {
                    restoreAttendanceExportButton();
                    showCachedAttendanceExportDialog(request, cache, cacheScope, finalCached);
                } else if (request.scope == DoorAttendanceExport.Scope.TEAM
                        && !hasConfirmedAttendanceReaderRole()) {
                    restoreAttendanceExportButton();
                    Toast.makeText(
                            this,
                            "请先在本次打开 App 时确认团队考勤读取权限",
                            Toast.LENGTH_LONG).show();
                } else {
                    restoreAttendanceExportButton();
                    showAttendanceReportNotSyncedDialog(request, cache, cacheScope, finalCacheOutcome);
                }
            });
        }, "attendance-export-cache-check").start();
    }

    private void showAttendanceReportNotSyncedDialog(
            DoorAttendanceExport.Request request, AttendanceReportCache cache,
            AttendanceReportCache.Scope cacheScope, String cacheOutcome) {
        String scope = request.scope == DoorAttendanceExport.Scope.TEAM ? "团队考勤" : "我的考勤";
        // Outcomes other than these three, such as a plain miss, add no extra notice.
        String notice = "expired".equals(cacheOutcome) ? "\n此前同步的报告已过期。" :
                "invalid".equals(cacheOutcome) ? "\n此前同步的报告不可用。" :
                        "evicted".equals(cacheOutcome) ? "\n此前同步的报告已被本地缓存回收。" :
                                "";
        setAttendanceExportReportStatus(scope + "导出报告：尚未同步");
        RefuDialogs.showMessage(
                this,
                "报告尚未同步到手机",
                scope + "（" + request.from + " 至 " + request.until + "）尚未同步。\n"
                        + "同步将连接门禁下载最近 90 天的权威考勤数据；完成后可离线导出。"
                        + notice,
                "连接门禁并同步报告",
                () -> explicitlySyncAttendanceReport(request, cache, cacheScope, cacheOutcome),
                "取消",
                null);
    }

    private void showCachedAttendanceExportDialog(
            DoorAttendanceExport.Request request, AttendanceReportCache cache,
            AttendanceReportCache.Scope cacheScope, AttendanceReportCache.Entry cached) {
        String scope = request.scope == DoorAttendanceExport.Scope.TEAM ? "团队考勤" : "我的考勤";
        String syncedAt = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(
                new Date(cached.syncedAtMillis()));
        setAttendanceExportReportStatus(scope + "导出报告：已同步 " + syncedAt + "，可离线导出最近 90 天");
        RefuDialogs.showChoice(
                this,
                "已同步考勤报告",
                scope + "（" + request.from + " 至 " + request.until + "）\n"
                        + "最近同步：" + syncedAt + "\n"
                        + "可直接使用已同步报告保存，无需连接门禁。",
                new String[]{"使用已同步报告", "重新同步后导出"},
                0,
                (dialog, selected, checkedItem) -> {
                    dialog.dismiss();
                    if (selected == 1) {
                        if (request.scope == DoorAttendanceExport.Scope.TEAM
                                && !hasConfirmedAttendanceReaderRole()) {
                            Toast.makeText(
                                    this,
                                    "请先在本次打开 App 时确认团队考勤读取权限",
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        // "hit" records that a usable cache existed before this resync.
                        explicitlySyncAttendanceReport(request, cache, cacheScope,
                                "hit");
                    } else {
                        prepareAttendanceExport(request, cache, cacheScope, cached, "hit");
                    }
                },
                "继续");
    }

    private void explicitlySyncAttendanceReport(
            DoorAttendanceExport.Request request, AttendanceReportCache cache,
            AttendanceReportCache.Scope cacheScope, String cacheOutcome) {
        if (attendanceExportInFlight || pendingAttendanceExport != null) {
            return;
        }
        // Rechecked here because this is also reachable from the not-synced dialog, after the role
        // state may have changed.
        if (request.scope == DoorAttendanceExport.Scope.TEAM && !hasConfirmedAttendanceReaderRole()) {
            Toast.makeText(
                    this,
                    "请先在本次打开 App 时确认团队考勤读取权限",
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (!requireAttendancePageNetworkReady()) {
            return;
        }
        attendanceExportInFlight = true;
        binding.btnAttendanceExport.setEnabled(false);
        binding.btnAttendanceExport.setText("正在同步权威考勤数据…");
        long requestGeneration = activityGeneration;
        // Each sync gets a new number, so only the latest sync's result is applied on the UI
        // thread.
        long operation = ++attendanceExportOperation;
        DoorAttendanceExportDiagnosticLog.Operation exportDiagnostic =
                DoorAttendanceExportDiagnosticLog.begin(operation, request);
        new Thread(() -> {
            AttendanceReportCache.Entry source = null;
            Exception failure = null;
            try {
                DoorAttendanceExportDiagnosticLog.attach(exportDiagnostic);
                DoorAttendanceExportDiagnosticLog.source("door_sync");
                DoorAttendanceExportDiagnosticLog.cacheOutcome(cacheOutcome);
                // Fails before any door connection if the credential changed since the scope was
                // captured.
                if (!cacheScope.isCurrent(this)) {
                    throw new IllegalStateException("CREDENTIAL_CHANGED");
                }
                // 只有确保 cacheScope 仍是当前凭据/身份后，才发起门禁连接并更新同一缓存键。
                source = DoorAttendanceClient.syncRollingAttendanceCsvToCache(
                        this, cache, cacheScope);
                if (source == null) {
                    throw new IllegalStateException("ATTENDANCE_EXPORT_CACHE_UNAVAILABLE");
                }
            } catch (Exception exception) {
                failure = exception;
                DoorAttendanceExportDiagnosticLog.failure(exportDiagnostic, exception);
            } finally {
                // Detached in finally so the diagnostic never stays attached to this thread after
                // success or failure.
                DoorAttendanceExportDiagnosticLog.detach(exportDiagnostic);
            }
            AttendanceReportCache.Entry finalSource = source;
            Exception finalFailure = failure;
            runOnUiThread(() -> {
                // The activity, the operation number and the credential must all still match, or
                // the result is discarded.
                if (!isCurrentActivity(requestGeneration) || operation != attendanceExportOperation
                        || !cacheScope.isCurrent(this)) {
                    // Cleared on the discard path too, so later exports are not blocked.
                    attendanceExportInFlight = false;
                    restoreAttendanceExportButton();
                    return;
                }
                attendanceExportInFlight = false;
                if (finalFailure != null) {
                    restoreAttendanceExportButton();
                    Toast.makeText(
                            this,
                            attendanceExportFailureMessage(
                                    DoorLocalNetworkPolicy.failureCode(finalFailure)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                setAttendanceExportReportStatus(
                        (request.scope == DoorAttendanceExport.Scope.TEAM ? "团队" : "个人")
                                + "导出报告：已同步，正在准备文件…");
                // "miss" marks that the file comes from a fresh sync rather than an existing cache
                // entry.
                prepareAttendanceExport(request, cache, cacheScope, finalSource, "miss");
            });
        }, "attendance-export-explicit-sync").start();
    }
}
