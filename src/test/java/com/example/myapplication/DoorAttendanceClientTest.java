/*
 * Checks callWithSessionRebuild, which gets a session from a SessionSource and runs a call with
 * it, retrying once with a rebuilt session when the call fails with a member-session code. The
 * SessionSource lambda records each rebuild flag it is asked for, so the list shows how many
 * sessions were built and in what order.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DoorAttendanceClientTest {

    @Test
    public void memberSessionIsRebuiltOnceAfterExpiryNotTwice() throws Exception {
        List<Boolean> builds = new ArrayList<>();
        // Returns a null session; the calls here never read it, and only the recorded flags
        // matter.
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
        // Expiry on both tries gives one plain build and then one rebuild, and the second failure
        // is thrown as is, with no third try.
        assertEquals(Arrays.asList(false, true), builds);

        builds.clear();
        int[] calls = {0};
        assertEquals("ok", DoorAttendanceClient.callWithSessionRebuild(sessions, session -> {
            // Only the first call fails, so the call on the rebuilt session returns ok.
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
        // A code that is not a session failure is thrown at once, with no rebuild.
        assertEquals(Arrays.asList(false), builds);
    }

    /**
     * Wraps a code as an HTTP_BUSINESS RequestFailure whose getMessage, as the asserts show,
     * returns the code.
     */
    private static DoorLocalHttpsClient.RequestFailure failure(String code) {
        return new DoorLocalHttpsClient.RequestFailure(
                DoorLocalHttpsClient.RequestFailure.Kind.HTTP_BUSINESS, code, null);
    }
}
