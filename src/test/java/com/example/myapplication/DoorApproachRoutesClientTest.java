/*
 * Checks the input and response rules of the approach-routes client, the capture-tracking policy,
 * and the routes screen started with no pairing. Validate methods and RouteOperation constructors
 * report failure as a RuntimeException whose message is the error code, which assertRejected
 * compares. Snapshot is built from JSON assembled by status and route, so each schema rule is hit
 * by changing one field of an otherwise valid body. The screen test runs the real activity under
 * Robolectric and polls the main looper until its status text shows the read failure.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

/**
 * The client rules the approach-routes screen rests on, and the
 * screen starting without a pairing.
 */
@RunWith(RobolectricTestRunner.class)
public class DoorApproachRoutesClientTest {
    /**
     * 32 hex digits in mixed case, the form validateCaptureRequestId accepts.
     */
    private static final String REQUEST_ID = "0123456789abcdef0123456789ABCDEF";

    /**
     * Passes only if check throws a RuntimeException whose message is exactly code; the
     * AssertionError from fail is not a RuntimeException, so it escapes the catch and fails the
     * test.
     */
    private static void assertRejected(Runnable check, String code) {
        try {
            check.run();
            fail("accepted, expected " + code);
        } catch (RuntimeException error) {
            assertEquals(code, error.getMessage());
        }
    }

    /**
     * One configured route entry in the shape Snapshot reads.
     */
    private static JSONObject route(String id, String name, long generation) throws Exception {
        return new JSONObject().put("routeId", id).put("name", name).put("configured", true)
                .put("generation", generation);
    }

    /**
     * A valid body with capacity 8; a null attempt is written as JSONObject.NULL, so the key is
     * present but null, which Snapshot accepts, while a missing key is rejected further down.
     */
    private static JSONObject status(JSONObject attempt, JSONObject... routes) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject route : routes) list.put(route);
        return new JSONObject().put("ok", true).put("routeCapacity", 8).put("routes", list)
                .put("attempt", attempt == null ? JSONObject.NULL : attempt);
    }

    @Test
    public void argumentValidation() {
        // Names: 1..48 UTF-8 bytes after trimming, no control characters.
        assertNull(DoorApproachRoutesActivity.nameError("  正门靠近  "));
        // Sixteen CJK characters take 48 UTF-8 bytes at three each, exactly the upper limit;
        // seventeen (51 bytes) below is rejected.
        DoorApproachRoutesClient.validateName("一二三四五六七八九十一二三四五六");
        // Spaces alone trim to an empty name, below the 1-byte minimum.
        assertTrue(DoorApproachRoutesActivity.nameError("   ") != null);
        assertRejected(() -> DoorApproachRoutesClient.validateName(
                "一二三四五六七八九十一二三四五六七"), "ROUTE_NAME_INVALID");
        // A tab is a control character.
        assertRejected(() -> DoorApproachRoutesClient.validateName("a\tb"), "ROUTE_NAME_INVALID");
        // Route ids are 8 hex digits, request ids 32.
        DoorApproachRoutesClient.validateRouteId("00ABcd12");
        // Seven hex digits is one short of eight.
        assertRejected(() -> DoorApproachRoutesClient.validateRouteId("00abcd1"), "ROUTE_ID_INVALID");
        assertRejected(() -> DoorApproachRoutesClient.validateCaptureRequestId("xyz"),
                "ROUTE_CAPTURE_REQUEST_ID_INVALID");
        // A delete carries no name; a rename needs a valid one.
        assertRejected(() -> new RouteOperation.Directory(false, "00abcd12", ""),
                "ROUTE_NAME_INVALID");
        // A delete (true) drops the given name to an empty string, while a rename (false) with an
        // empty name is rejected on construction.
        assertEquals("", new RouteOperation.Directory(true, "00abcd12", "x").name);
    }

    @Test
    public void statusSchema() throws Exception {
        // A null attempt reads as attempt id 0, which counts as no capture in progress.
        DoorApproachRoutesClient.Snapshot loaded = new DoorApproachRoutesClient.Snapshot(
                status(null, route("00abcd12", "正门", 3)));
        assertEquals(1, loaded.routes.size());
        assertEquals(0L, loaded.attempt.id);
        assertTrue(RouteOperationPolicy.noActiveCapture(loaded));
        // Each body breaks one rule: a duplicate route id, a malformed id, capacity 9, ok as a
        // string rather than a boolean, and a capturing attempt with id 0.
        for (JSONObject invalid : new JSONObject[] {
                status(null, route("00abcd12", "a", 1), route("00abcd12", "b", 1)),
                status(null, route("bad", "a", 1)),
                status(null).put("routeCapacity", 9),
                status(null).put("ok", "true"),
                status(new JSONObject().put("id", 0).put("state", "capturing"))}) {
            assertRejected(() -> new DoorApproachRoutesClient.Snapshot(invalid),
                    "ROUTE_STATUS_INVALID");
        }
        // The attempt key must be present even when there is no attempt.
        JSONObject missingAttempt = status(null);
        missingAttempt.remove("attempt");
        assertRejected(() -> new DoorApproachRoutesClient.Snapshot(missingAttempt),
                "ROUTE_STATUS_INVALID");
    }

    @Test
    public void captureConfirmationAndRecovery() throws Exception {
        // The singleton set holds the route id already present, so a ready attempt naming that id
        // is not a new route.
        RouteOperation.Capture capture = new RouteOperation.Capture(1L, "侧门", "", REQUEST_ID,
                Collections.singleton("00abcd12"), 0L);
        // A capturing attempt carrying the capture's own client request id is what observe reports
        // as MATCH_ACTIVE.
        JSONObject attempt = new JSONObject().put("id", 7).put("state", "capturing")
                .put("clientRequestId", REQUEST_ID);
        DoorApproachRoutesClient.Snapshot active = new DoorApproachRoutesClient.Snapshot(
                status(attempt, route("00abcd12", "正门", 3)));
        assertEquals(RouteOperationPolicy.Observation.MATCH_ACTIVE,
                RouteOperationPolicy.observe(capture, active));
        assertFalse(RouteOperationPolicy.noActiveCapture(active));
        // Ready is confirmed only by a new configured route with the requested name.
        attempt.put("state", "ready").put("routeId", "11111111");
        // The ready attempt names 11111111 and the snapshot lists that route under the requested
        // name at generation 1, so the capture counts as committed.
        assertTrue(RouteOperationPolicy.readyRouteCommitted(capture,
                new DoorApproachRoutesClient.Snapshot(status(attempt,
                        route("00abcd12", "正门", 3), route("11111111", "侧门", 1)))));
        // Pointing the ready attempt at the route id that already existed fails the check, even
        // though that route now carries the requested name.
        attempt.put("routeId", "00abcd12");
        assertFalse(RouteOperationPolicy.readyRouteCommitted(capture,
                new DoorApproachRoutesClient.Snapshot(status(attempt,
                        route("00abcd12", "侧门", 4)))));
        // Poll failures back off 500 ms, 1 s, 2 s, then stop.
        assertEquals(500L, DoorApproachRoutesClient.pollRecoveryDelayMs(1));
        assertEquals(2_000L, DoorApproachRoutesClient.pollRecoveryDelayMs(3));
        // -1 is the stop signal once the third delay has been used.
        assertEquals(-1L, DoorApproachRoutesClient.pollRecoveryDelayMs(4));
        // A transport failure leaves a sent capture uncertain; a rejected argument does not.
        assertTrue(DoorApproachRoutesClient.isCaptureOutcomeUncertain(
                new IllegalStateException("LOCAL_WIFI_REQUIRED")));
        assertFalse(DoorApproachRoutesClient.isCaptureOutcomeUncertain(
                new IllegalArgumentException("ROUTE_NAME_INVALID")));
    }

    @Test
    public void startsWithoutPairing() throws Exception {
        // setup drives the activity through create, start and resume; with no pairing, its
        // background read must fail.
        ActivityController<DoorApproachRoutesActivity> controller =
                Robolectric.buildActivity(DoorApproachRoutesActivity.class).setup();
        DoorApproachRoutesActivity activity = controller.get();
        TextView status = activity.findViewById(R.id.textApproachRoutesStatus);
        // Polls up to 250 times at 20 ms, about 5 s: the sleep lets background work post back, and
        // idling the main looper runs the posted UI updates.
        for (int wait = 0; wait < 250
                && !status.getText().toString().startsWith("无法读取"); wait++) {
            Thread.sleep(20L);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(status.getText().toString(),
                status.getText().toString().startsWith("无法读取靠近路线："));
        // After the failed read the add button stays disabled and the summary shows the fixed
        // requirement text.
        assertFalse(activity.findViewById(R.id.btnApproachRoutesAdd).isEnabled());
        assertEquals("需要当前门禁 Wi-Fi 和管理员身份。", ((TextView) activity.findViewById(
                R.id.textApproachRoutesSummary)).getText().toString());
        // Stopping and destroying the activity ends it before the next test.
        controller.stop().destroy();
    }
}
