/*
 * Writes attendance state, records and report into the main screen binding. render switches the
 * whole section to a bind prompt and disables door controls when unbound; otherwise it enables
 * them and fills records, sync line, profile through the supplied callback, and report, in that
 * order. Empty lists get a placeholder string chosen by state. Record and sync times are formatted
 * with the shared DateFormat.
 */
package com.example.myapplication;

import android.content.Context;
import android.view.View;

import com.example.myapplication.databinding.ActivityMainBinding;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/** Renders the attendance section of the main screen. */
final class DoorAttendancePageRenderer {
    private final Context context;
    private final ActivityMainBinding binding;
    private final DateFormat timeFormat;
    /**
     * Runs on each bound render, between the sync line and the report.
     */
    private final Runnable profileRenderer;

    DoorAttendancePageRenderer(Context context, ActivityMainBinding binding, DateFormat timeFormat,
                               Runnable profileRenderer) {
        this.context = context;
        this.binding = binding;
        this.timeFormat = timeFormat;
        this.profileRenderer = profileRenderer;
    }

    void render(DoorAttendancePagePolicy.State state, List<DoorAttendanceStore.Record> records,
                List<DoorAttendanceStore.ReportRow> report, long syncedAt, boolean manualCheckinInProgress) {
        // Unbound returns early, so the profile callback and the record, sync and report renderers
        // are skipped.
        if (state == DoorAttendancePagePolicy.State.UNBOUND) {
            binding.textAttendanceSync.setText(R.string.attendance_not_bound);
            binding.textAttendanceRecords.setText(R.string.attendance_not_bound_records);
            binding.textAttendanceReport.setText(R.string.attendance_not_bound_report);
            // The manual check-in button doubles as the bind action while unbound.
            binding.btnManualCheckin.setText(R.string.go_bind_door);
            binding.btnManualCheckin.setEnabled(true);
            binding.btnSupplementaryAttendance.setVisibility(View.GONE);
            binding.btnOpenDoor.setEnabled(false);
            binding.switchAutoUnlock.setEnabled(false);
            return;
        }
        binding.btnManualCheckin.setText(R.string.manual_checkin);
        // Disabled while a check-in is running, so another cannot be started from the button.
        binding.btnManualCheckin.setEnabled(!manualCheckinInProgress);
        binding.btnSupplementaryAttendance.setVisibility(View.VISIBLE);
        binding.btnOpenDoor.setEnabled(true);
        binding.switchAutoUnlock.setEnabled(true);

        renderRecords(state, records);
        renderSyncState(state, syncedAt);
        profileRenderer.run();
        renderReport(state, report);
    }

    private void renderRecords(DoorAttendancePagePolicy.State state,
                               List<DoorAttendanceStore.Record> records) {
        if (records == null || records.isEmpty()) {
            // LOADING and OFFLINE_EMPTY get their own placeholders; every other state uses the
            // generic empty text.
            binding.textAttendanceRecords.setText(state == DoorAttendancePagePolicy.State.LOADING
                    ? R.string.attendance_loading_records
                    : state == DoorAttendancePagePolicy.State.OFFLINE_EMPTY
                    ? R.string.attendance_offline_empty : R.string.attendance_empty);
            return;
        }
        StringBuilder recordsText = new StringBuilder();
        for (DoorAttendanceStore.Record record : records) {
            if (recordsText.length() > 0) recordsText.append('\n');
            // occurredAt is in seconds and Date wants milliseconds, so 60 becomes 60000; the long
            // literal keeps the product in long arithmetic.
            recordsText.append(timeFormat.format(new Date(record.occurredAt * 1000L)))
                    .append(" · ").append(record.source);
        }
        binding.textAttendanceRecords.setText(recordsText);
    }

    private void renderSyncState(DoorAttendancePagePolicy.State state, long syncedAt) {
        switch (state) {
            case LOADING:
                binding.textAttendanceSync.setText(R.string.attendance_refreshing);
                break;
            case READY:
                // syncedAt is already in milliseconds; zero or less shows a plain completion text
                // instead of a time.
                binding.textAttendanceSync.setText(syncedAt > 0L
                        ? context.getString(R.string.attendance_sync_time,
                                                    timeFormat.format(new Date(syncedAt)))
                        : context.getString(R.string.attendance_sync_complete));
                break;
            case OFFLINE_CACHE:
                // The policy picks OFFLINE_CACHE only when syncedAt is positive, so a real time is
                // shown.
                binding.textAttendanceSync.setText(context.getString(R.string.attendance_offline_time,
                        timeFormat.format(new Date(syncedAt))));
                break;
            case OFFLINE_EMPTY:
                binding.textAttendanceSync.setText(R.string.attendance_sync_failed);
                break;
            case ERROR_CACHE:
            // Both error states show the same failure line, whether or not cached data exists.
            case ERROR_EMPTY:
                binding.textAttendanceSync.setText(R.string.attendance_sync_failed);
                break;
            case UNBOUND:
            default:
                break;
        }
    }

    private void renderReport(DoorAttendancePagePolicy.State state,
                              List<DoorAttendanceStore.ReportRow> report) {
        if (report == null || report.isEmpty()) {
            binding.textAttendanceReport.setText(state == DoorAttendancePagePolicy.State.LOADING
                    ? R.string.attendance_loading_report
                    : state == DoorAttendancePagePolicy.State.OFFLINE_EMPTY
                    ? R.string.attendance_report_offline_empty
                    : R.string.attendance_report_empty);
            return;
        }
        StringBuilder reportText = new StringBuilder();
        // At most 90 rows are written, however long the report is.
        int rows = Math.min(report.size(), 90);
        for (int i = 0; i < rows; i++) {
            DoorAttendanceStore.ReportRow row = report.get(i);
            if (reportText.length() > 0) reportText.append('\n');
            reportText.append(DoorAttendanceTextFormatter.formatLocalDate(row.localDate))
                    .append(" · ")
                    .append("时段 ").append(row.windowId)
                    .append(" · ")
                    .append(DoorAttendanceTextFormatter.statusText(row.status, row.source));
            // Source is appended only when non-empty and not "none".
            if (row.source != null && !row.source.isEmpty() && !"none".equals(row.source)) {
                reportText.append(" · ").append(row.source);
            }
        }
        binding.textAttendanceReport.setText(reportText);
    }
}
