/*
 * Builds the Chinese plain-text team attendance listing, one line per row with date, time window,
 * member name and status, plus a closing note when the server total exceeds the rows shown.
 */
package com.example.myapplication;

import java.util.List;

final class DoorAttendanceTextFormatter {
    static final class TeamRow {
        final int localDate;
        final int windowId;
        final String memberName;
        final String status;
        final String source;

        TeamRow(int localDate, int windowId, String memberName, String status, String source) {
            this.localDate = localDate;
            this.windowId = windowId;
            this.memberName = memberName;
            this.status = status;
            this.source = source;
        }
    }

    private DoorAttendanceTextFormatter() {}

    static String formatTeamReport(List<TeamRow> rows, int serverTotal, int maxDisplayRows) {
        if (rows == null || rows.isEmpty()) {
            return "当前范围内没有考勤数据。";
        }
        StringBuilder out = new StringBuilder();
        // A non-positive limit still shows one row; for example 50 rows with limit 20 print 20
        // lines, and a serverTotal of 50 then adds the export note.
        int max = Math.min(rows.size(), Math.max(1, maxDisplayRows));
        for (int i = 0; i < max; i++) {
            TeamRow row = rows.get(i);
            if (out.length() > 0) {
                out.append('\n');
            }
            out.append(formatLocalDate(row.localDate))
                    .append(" · 时段 ").append(row.windowId)
                    .append(" · ").append(row.memberName)
                    .append(" · ").append(statusText(row.status, row.source));
        }
        if (serverTotal > max) {
            out.append("\n\n仅显示前 ").append(max).append(" 条，请使用电脑端导出完整 CSV。");
        }
        return out.length() == 0 ? "当前范围内没有考勤数据。" : out.toString();
    }

    static String formatLocalDate(int localDate) {
        String value = String.valueOf(localDate);
        // Only eight-digit values are split into four, two and two digits joined by hyphens; any
        // other length is returned unchanged.
        if (value.length() == 8) {
            return value.substring(0, 4) + "-" + value.substring(4, 6) + "-" + value.substring(6);
        }
        return value;
    }

    static String statusText(String status, String source) {
        // A manual_correction source wins over any status, so a present row with that source shows
        // as corrected; any unrecognized or null status counts as missing.
        if ("manual_correction".equals(source) || "corrected".equals(status)) {
            return "已补卡";
        }
        if ("present".equals(status)) {
            return "已打卡";
        }
        return "缺卡";
    }
}
