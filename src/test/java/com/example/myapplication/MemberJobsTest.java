/*
 * Drives MainActivity against the simulated door for attendance, profile, team report, export and
 * supplementary-request jobs. Each test first pairs a phone for a door member through the rule,
 * then opens the activity. It clicks through the app's dialogs with the choose, dialogTitle and
 * export helpers. DoorTestSupport.waitFor holds each step until the screen shows the door's reply,
 * so a step never reads a view the app has not yet filled. The door's state and request log are
 * then checked directly, alongside what the screen shows.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.example.stubs.door.Door;
import com.example.stubs.host.DoorTestRunner;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J4–J8 on MainActivity against the door's member endpoints. */
@RunWith(DoorTestRunner.class)
public class MemberJobsTest {
    /**
     * The rule supplies the door, the app context, pairing and activity launch; JUnit builds it
     * anew for each test, so door state never leaks between tests.
     */
    @Rule public final DoorTestSupport t = new DoorTestSupport();

    /**
     * Set only by open; text() dereferences it, so every test must call open before reading any
     * view.
     */
    private MainActivity main;

    /**
     * Pairing comes before launch so the activity starts with a stored credential for m.
     */
    private MainActivity open(Door.Member m) {
        t.pair(m);
        main = t.open(MainActivity.class, null);
        return main;
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Picks item index in the latest choice sheet and confirms it. */
    static void choose(int index) {
        // Clicking an item only selects it; the separate confirm click applies the choice. Index 0
        // is the first row in the sheet's item container.
        Dialog d = ShadowDialog.getLatestDialog();
        ((ViewGroup) d.findViewById(R.id.refuChoiceItems)).getChildAt(index).performClick();
        d.findViewById(R.id.refuChoiceConfirm).performClick();
    }

    /** Opens the profile tab and waits for the live role. */
    private void confirmRole(String role) {
        main.findViewById(R.id.btnNavProfile).performClick();
        // The role label is filled from the door after the tab loads, so an immediate read would
        // see stale text.
        DoorTestSupport.waitFor(() -> text(R.id.textProfileRole).equals(role));
    }

    @Test
    public void attendanceTabShowsTheDoorsRecordsAndReport() {
        open(t.door.member);
        // The check-in is recorded after launch, so waiting for "ble_v3" proves the tab fetched a
        // fresh list rather than showing the three seeded records alone.
        t.door.recordCheckIn(t.door.member.id, System.currentTimeMillis(), "ble_v3");
        main.findViewById(R.id.btnNavAttendance).performClick();
        DoorTestSupport.waitFor(() -> text(R.id.textAttendanceRecords).contains("ble_v3"));
        String[] records = text(R.id.textAttendanceRecords).split("\n");
        assertEquals(4, records.length); // newest first: today's check-in, then the three seeded ones
        // Index 0 is the newest row, today's check-in; index 3 is the oldest, a seeded one.
        assertTrue(records[0].endsWith(" · ble_v3") && records[3].endsWith(" · seed"));
        assertTrue(text(R.id.textAttendanceReport).contains("已打卡 · ble_v3"));
    }

    @Test
    public void profileShowsTheLiveRole() {
        open(t.door.officer);
        confirmRole("考勤员");
        assertEquals("陈立", text(R.id.textCurrentMember));
        assertTrue(text(R.id.textProfileIdentity).contains("工号：E1002\n部门：行政部"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnTeamAttendanceReport).getVisibility());
    }

    @Test
    public void teamReportListsEveryMemberForTheReader() {
        open(t.door.officer);
        confirmRole("考勤员");
        main.findViewById(R.id.btnTeamAttendanceReport).performClick();
        // The null check keeps the wait from throwing while no dialog has appeared yet.
        DoorTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.refuDialogTitle)).getText().toString()
                .equals("团队考勤（只读）"));
        String report = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.refuDialogMessage)).getText().toString();
        assertTrue(report.contains("林晓") && report.contains("陈立"));
    }

    /** The title of the latest dialog while it shows (card or choice sheet), else "". */
    private static String dialogTitle() {
        Dialog d = ShadowDialog.getLatestDialog();
        // With no dialog, or a dismissed one, this yields null and so "". Otherwise it prefers the
        // card title and falls back to the choice-sheet title.
        TextView title = d == null || !d.isShowing() ? null : d.findViewById(R.id.refuDialogTitle) != null
                ? d.findViewById(R.id.refuDialogTitle) : d.findViewById(R.id.refuChoiceTitle);
        return title == null ? "" : title.getText().toString();
    }

    /** Export button → last 90 days → format; first sync from the door or reuse of the synced report; save as. */
    private byte[] export(int format, boolean synced) {
        // choose(3) picks the fourth range item, the last 90 days. choose(format) picks 0 for CSV
        // or 1 for XLSX. A first export must sync from the door through the card's primary button;
        // a later one picks item 0 to reuse the synced report.
        main.findViewById(R.id.btnAttendanceExport).performClick();
        DoorTestSupport.waitFor(() -> dialogTitle().equals("导出日期范围"));
        choose(3);
        choose(format);
        DoorTestSupport.waitFor(() -> dialogTitle().equals(synced ? "已同步考勤报告" : "报告尚未同步到手机"));
        if (synced) choose(0); else ShadowDialog.getLatestDialog().findViewById(R.id.refuDialogPrimary).performClick();
        DoorTestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent saveAs = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, saveAs.getAction());
        // The URI differs per format, so the CSV and XLSX saves do not share one registered
        // stream.
        Uri uri = Uri.parse("content://documents.test/export" + format);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // The output stream must be registered before the result is delivered; the app writes the
        // file once it receives the chosen URI.
        shadowOf(main.getContentResolver()).registerOutputStream(uri, file);
        shadowOf(main).receiveResult(saveAs, Activity.RESULT_OK, new Intent().setData(uri));
        // Waiting for the saved card ensures the bytes are fully written before the buffer is
        // read.
        DoorTestSupport.waitFor(() -> dialogTitle().equals("考勤报告已保存"));
        return file.toByteArray();
    }

    @Test
    public void exportCsvFromTheDoorThenXlsxFromTheSyncedReport() throws Exception {
        open(t.door.member);
        main.findViewById(R.id.btnNavAttendance).performClick();
        DoorTestSupport.waitFor(() -> text(R.id.textAttendanceRecords).contains("seed"));
        // Wait for the seeded rows first, so the export starts from a loaded attendance tab.
        String csv = new String(export(0, false), StandardCharsets.UTF_8);
        // The file must start with a UTF-8 byte-order mark, then the header, then a CRLF line end.
        assertTrue(csv.startsWith("\uFEFF" + DoorAttendanceExport.CSV_HEADER + "\r\n"));
        // split(x).length - 1 counts occurrences of x, so the sum minus 2 counts all present and
        // missing cells. For example, 7 present and 2 missing give 8 + 3 - 2 = 9.
        assertEquals(9, csv.split(",present,").length + csv.split(",missing,").length - 2); // 3 days x 3 windows
        // Each of the three seeded records must appear as a present row for the member's id and
        // name.
        assertEquals(3, csv.split("," + t.door.member.id + ",林晓,present,seed").length - 1);
        byte[] xlsx = export(1, true);
        StringBuilder sheets = new StringBuilder();
        // An XLSX file is a zip, so every entry's text is joined and the name can be found in
        // whichever sheet part holds it.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(xlsx))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                sheets.append(new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        assertTrue(sheets.toString().contains("林晓"));
        // A single export.csv request across both exports shows that the XLSX came from the synced
        // copy, not a second door call.
        assertEquals(1, Collections.frequency(t.door.requestLog, "GET /api/v1/member-attendance/export.csv"));
    }

    @Test
    public void supplementaryRequestReachesTheDoor() {
        open(t.door.member);
        main.findViewById(R.id.btnNavAttendance).performClick();
        main.findViewById(R.id.btnSupplementaryAttendance).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the date listener open the window sheet before choose reads it.
        shadowOf(Looper.getMainLooper()).idle();
        choose(1);
        Dialog reason = ShadowDialog.getLatestDialog();
        ((EditText) reason.findViewById(R.id.refuTextInputValue)).setText("  忘带手机 ");
        reason.findViewById(R.id.refuTextInputConfirm).performClick();
        DoorTestSupport.waitFor(() -> "补卡申请已提交，等待管理员审批".equals(ShadowToast.getTextOfLatestToast()));
        Door.SupplementaryRequest r = t.door.supplementaryRequests.get(0);
        assertEquals(t.door.member.id, r.memberId);
        assertEquals(Door.localDate(System.currentTimeMillis()), r.localDate);
        // Sheet item 1 maps to window id 2.
        assertEquals(2, r.windowId);
        assertEquals("忘带手机", r.reason);
    }
}
