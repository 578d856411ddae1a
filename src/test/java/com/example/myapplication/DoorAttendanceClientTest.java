package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;

public class DoorAttendanceClientTest {

    @Test
    public void shanghaiDayTurnsAtSixteenHundredUtc() {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.ROOT);
        utc.clear();
        utc.set(2024, Calendar.FEBRUARY, 29, 15, 59, 59);
        assertEquals(20240229, DoorAttendanceClient.localDate(utc));
        assertEquals("2024-02-29", DoorAttendanceClient.formatShanghaiDate(utc));
        utc.add(Calendar.SECOND, 1);
        assertEquals(20240301, DoorAttendanceClient.localDate(utc));
        assertEquals("2024-03-01", DoorAttendanceClient.formatShanghaiDate(utc));

        // Callers clear a fresh calendar and set a Shanghai midnight on it.
        Calendar picked = DoorAttendanceClient.shanghaiCalendar();
        assertNotSame(picked, DoorAttendanceClient.shanghaiCalendar());
        picked.clear();
        picked.set(2024, Calendar.DECEMBER, 31, 0, 0, 0);
        assertEquals(20241231, DoorAttendanceClient.localDate(picked));
        assertEquals("2024-12-31", DoorAttendanceClient.formatShanghaiDate(picked));
    }

    @Test
    public void memberSessionIsRebuiltOnceAfterExpiryNotTwice() throws Exception {
        List<Boolean> builds = new ArrayList<>();
        DoorAttendanceClient.SessionSource sessions = rebuild -> {
            builds.add(rebuild);
            return null;
        };
        try {
            DoorAttendanceClient.callWithSessionRebuild(sessions, session -> {
                throw failure("MEMBER_SESSION_EXPIRED");
            });
            fail();
        } catch (DoorLocalHttpsClient.RequestFailure expected) {
            assertEquals("MEMBER_SESSION_EXPIRED", expected.getMessage());
        }
        assertEquals(Arrays.asList(false, true), builds);

        builds.clear();
        int[] calls = {0};
        assertEquals("ok", DoorAttendanceClient.callWithSessionRebuild(sessions, session -> {
            if (calls[0]++ == 0) throw failure("MEMBER_SESSION_REQUIRED");
            return "ok";
        }));
        assertEquals(Arrays.asList(false, true), builds);

        builds.clear();
        try {
            DoorAttendanceClient.callWithSessionRebuild(sessions, session -> {
                throw failure("ATTENDANCE_READER_REQUIRED");
            });
            fail();
        } catch (DoorLocalHttpsClient.RequestFailure expected) {
            assertEquals("ATTENDANCE_READER_REQUIRED", expected.getMessage());
        }
        assertEquals(Arrays.asList(false), builds);
    }

    private static DoorLocalHttpsClient.RequestFailure failure(String code) {
        return new DoorLocalHttpsClient.RequestFailure(
                DoorLocalHttpsClient.RequestFailure.Kind.HTTP_BUSINESS, code, null);
    }
}
