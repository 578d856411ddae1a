/*
 * Checks DoorAttendanceExport on local files: the date-range rules of a team export request, CSV
 * validation that counts rows and maps each malformed input to a failure code, filtering a
 * validated CSV to a narrower range, writing an XLSX zip from it, and deleting old cache files by
 * age. Files come from a TemporaryFolder, and failures are compared through
 * DoorLocalNetworkPolicy.failureCode, so each case fixes the code rather than the exception type.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DoorAttendanceExportTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Header plus three rows on consecutive days: a quoted name with a comma and doubled quotes,
     * mixed CRLF and LF endings, and a manual_correction source.
     */
    private static final String ROWS = DoorAttendanceExport.CSV_HEADER + "\n"
            + "2024-05-01,1,m1,\"Li, \"\"Ann\"\"\",present,door\r\n"
            + "2024-05-02,2,m2,Wang,missing,door\n"
            + "2024-05-03,1,m1,Li,corrected,manual_correction\n";

    private static DoorAttendanceExport.Request csv(String from, String until) {
        return DoorAttendanceExport.Request.team(DoorAttendanceExport.Format.CSV, from, until);
    }

    /**
     * Writes raw bytes so a case can hold invalid UTF-8.
     */
    private File file(byte[] bytes) throws Exception {
        File file = temp.newFile();
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(bytes);
        }
        return file;
    }

    /**
     * Catches any Exception and compares the code derived from it; the AssertionError from fail is
     * not an Exception, so it is not swallowed.
     */
    private static void assertCode(String code, ThrowingRunnable action) {
        try {
            action.run();
            fail("expected " + code);
        } catch (Exception exception) {
            assertEquals(code, DoorLocalNetworkPolicy.failureCode(exception));
        }
    }

    private interface ThrowingRunnable {
        void run() throws Exception;
    }

    @Test
    public void rangeRulesAllowNinetyDaysEndingTodayAtMost() {
        // Today is fixed mid-morning in Asia/Shanghai; clear() first drops every field of the
        // current time, milliseconds included.
        Calendar today = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
        today.clear();
        today.set(2024, Calendar.MAY, 31, 10, 0, 0);
        // Ninety days inclusive: 29 in March from the 3rd, 30 in April and 31 in May; starting a
        // day earlier gives 91 and is too large.
        csv("2024-03-03", "2024-05-31").requireValid(today);
        // A single day ending today is the smallest allowed range.
        csv("2024-05-31", "2024-05-31").requireValid(today);
        assertCode("ATTENDANCE_EXPORT_DATE_RANGE_TOO_LARGE",
                () -> csv("2024-03-02", "2024-05-31").requireValid(today));
        // A start after the end, an end after today and a day that does not exist in February all
        // give DATE_INVALID, not a range error.
        assertCode("ATTENDANCE_EXPORT_DATE_INVALID",
                () -> csv("2024-05-02", "2024-05-01").requireValid(today));
        assertCode("ATTENDANCE_EXPORT_DATE_INVALID",
                () -> csv("2024-05-30", "2024-06-01").requireValid(today));
        assertCode("ATTENDANCE_EXPORT_DATE_INVALID",
                () -> csv("2024-02-30", "2024-03-01").requireValid(today));
        // The file name carries both range ends and the extension of the format.
        assertEquals("refu-attendance-team-2024-05-01-to-2024-05-02.xlsx",
                DoorAttendanceExport.Request.team(DoorAttendanceExport.Format.XLSX,
                        "2024-05-01", "2024-05-02").fileName());
    }

    @Test
    public void validateCsvCountsRowsAndRejectsMalformedContent() throws Exception {
        File good = file(ROWS.getBytes(StandardCharsets.UTF_8));
        DoorAttendanceExport.CsvArtifact artifact =
                DoorAttendanceExport.validateCsv(csv("2024-05-01", "2024-05-03"), good);
        // Three data rows, the header not counted, and bytes equals the file length.
        assertEquals(3L, artifact.dataRows);
        assertEquals(good.length(), artifact.bytes);

        // Each case breaks one rule: a wrong header, a row with five fields, a date outside the
        // requested range, a bare quote inside an unquoted field, a quote still open at the end of
        // the file, and an empty file.
        String[][] cases = {
                {"ATTENDANCE_EXPORT_CSV_HEADER_INVALID", "date,window\n2024-05-01,1\n"},
                {"ATTENDANCE_EXPORT_CSV_ROW_INVALID", ROWS + "2024-05-02,1,m1,Li,present\n"},
                {"ATTENDANCE_EXPORT_CSV_ROW_INVALID", ROWS + "2024-05-09,1,m1,Li,present,door\n"},
                {"ATTENDANCE_EXPORT_CSV_ROW_INVALID", ROWS + "2024-05-02,1,m1,L\"i,present,door\n"},
                {"ATTENDANCE_EXPORT_CSV_UNTERMINATED_QUOTE", ROWS + "2024-05-02,1,m1,\"Li,x,y\n"},
                {"ATTENDANCE_EXPORT_CSV_INVALID", ""},
        };
        for (String[] c : cases) {
            File bad = file(c[1].getBytes(StandardCharsets.UTF_8));
            assertCode(c[0], () -> DoorAttendanceExport.validateCsv(
                    csv("2024-05-01", "2024-05-03"), bad));
        }
        // 0xC3 starts a two-byte UTF-8 sequence but is followed by a newline, so decoding fails.
        File notUtf8 = file(new byte[] {'a', (byte) 0xC3, '\n'});
        assertCode("ATTENDANCE_EXPORT_CSV_UTF8_INVALID",
                () -> DoorAttendanceExport.validateCsv(csv("2024-05-01", "2024-05-03"), notUtf8));
    }

    @Test
    public void filterKeepsHeaderAndRowsInsideRange() throws Exception {
        DoorAttendanceExport.CsvArtifact whole = DoorAttendanceExport.validateCsv(
                csv("2024-05-01", "2024-05-03"), file(ROWS.getBytes(StandardCharsets.UTF_8)));
        File destination = temp.newFile();
        // The narrower range drops the third row; kept rows are rewritten with CRLF endings, and
        // the quoted field is copied unchanged.
        DoorAttendanceExport.CsvArtifact part =
                DoorAttendanceExport.filterCsvToRange(whole, csv("2024-05-01", "2024-05-02"),
                        destination);
        assertEquals(2L, part.dataRows);
        assertEquals(DoorAttendanceExport.CSV_HEADER + "\r\n"
                        + "2024-05-01,1,m1,\"Li, \"\"Ann\"\"\",present,door\r\n"
                        + "2024-05-02,2,m2,Wang,missing,door\r\n",
                new String(Files.readAllBytes(destination.toPath()), StandardCharsets.UTF_8));
        // Closing the filtered artifact deletes its destination file.
        part.close();
        assertFalse(destination.exists());
    }

    @Test
    public void xlsxIsZipWithSheetHoldingCsvRows() throws Exception {
        DoorAttendanceExport.CsvArtifact artifact = DoorAttendanceExport.validateCsv(
                csv("2024-05-01", "2024-05-03"), file(ROWS.getBytes(StandardCharsets.UTF_8)));
        File xlsx = temp.newFile("out.xlsx");
        // The sheet is written from the validated artifact, not from the CSV text.
        DoorAttendanceExport.writeXlsx(artifact, xlsx);
        try (ZipFile zip = new ZipFile(xlsx)) {
            assertTrue(zip.getEntry("[Content_Types].xml") != null);
            assertTrue(zip.getEntry("xl/workbook.xml") != null);
            ZipEntry sheet = zip.getEntry("xl/worksheets/sheet1.xml");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream input = zip.getInputStream(sheet)) {
                input.transferTo(bytes);
            }
            String xml = bytes.toString("UTF-8");
            // Four rows, the header and three data rows; a limit of -1 keeps trailing empty parts,
            // so the split count minus one is the number of occurrences.
            assertEquals(4, xml.split("<row ", -1).length - 1);
            // Cell D2, the fourth column of the first data row, holds the name with its CSV
            // quoting removed, as an inline string that keeps whitespace.
            assertTrue(xml.contains("<c r=\"D2\" t=\"inlineStr\"><is><t xml:space=\"preserve\">"
                    + "Li, \"Ann\"</t></is></c>"));
            assertTrue(xml.contains(">manual_correction<"));
        }
    }

    @Test
    public void staleCleanupGoesByAgeOnly() throws Exception {
        File dir = temp.newFolder();
        File old = new File(dir, "refu-attendance-export-1.csv");
        File fresh = new File(dir, "refu-attendance-export-2.xlsx");
        assertTrue(old.createNewFile() && fresh.createNewFile());
        // Now is taken from the file system's own timestamp, so the fresh file's age is zero.
        long now = fresh.lastModified();
        assertTrue(old.setLastModified(now - 25L * 60L * 60L * 1000L));
        // Both names share the export prefix and differ only in number and extension, so age alone
        // separates them: 25 hours old is deleted, age zero is kept.
        DoorAttendanceExport.deleteStaleCacheFiles(dir, now);
        assertFalse(old.exists());
        assertTrue(fresh.exists());
    }
}
