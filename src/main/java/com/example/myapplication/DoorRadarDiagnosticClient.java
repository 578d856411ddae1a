/*
 * Fetches a radar replay and a BLE unlock trace over an admin session and checks each against a
 * required field shape. It then wraps both in one timestamped JSON diagnostic package. capture
 * issues the replay GET first and the BLE GET second, validating each one before moving on. It
 * builds the package and rejects it if the serialized text exceeds the size cap. buildPackage and
 * the two require methods are static, so they can also check data not fetched here. Any shape
 * mismatch throws an IllegalStateException carrying one fixed code.
 */
package com.example.myapplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

final class DoorRadarDiagnosticClient {
    static final String FORMAT = "REFU_RADAR_DIAGNOSTIC_V1";
    /**
     * The cap is counted in characters of packageJson.toString(), not in encoded bytes: 512 * 1024
     * = 524288 characters.
     */
    static final int MAX_PACKAGE_CHARS = 512 * 1024;
    static final String REPLAY_PATH = "/api/v1/radar/replay";
    static final String BLE_PATH = "/api/v1/diagnostics/ble-unlock";

    /**
     * wireValue is both the side query parameter and the package's side field.
     */
    enum Side {
        INSIDE("inside"),
        OUTSIDE("outside");

        final String wireValue;

        Side(String wireValue) {
            this.wireValue = wireValue;
        }
    }

    static final class Capture {
        final Side side;
        final JSONObject replay;
        final JSONObject bleTrace;
        final JSONObject packageJson;

        Capture(Side side, JSONObject replay, JSONObject bleTrace, JSONObject packageJson) {
            this.side = side;
            this.replay = replay;
            this.bleTrace = bleTrace;
            this.packageJson = packageJson;
        }
    }

    /**
     * Used for both GETs in capture; the constructor rejects null, so capture never has to check
     * it.
     */
    private final DoorAppAdminClient.Session session;

    DoorRadarDiagnosticClient(DoorAppAdminClient.Session session) {
        if (session == null) throw new IllegalArgumentException("RADAR_DIAGNOSTIC_SESSION_INVALID");
        this.session = session;
    }

    Capture capture(Side side) throws Exception {
        if (side == null) throw new IllegalArgumentException("RADAR_DIAGNOSTIC_SIDE_INVALID");
        // The replay is validated before the BLE trace is requested, so an invalid replay throws
        // without making the second request.
        JSONObject replay = requireReplay(session.request(
                "GET", REPLAY_PATH + "?side=" + side.wireValue, null));
        JSONObject bleTrace = requireBleTrace(session.request("GET", BLE_PATH, null));
        JSONObject packageJson = buildPackage(side, replay, bleTrace);
        // The size check runs on the finished package, so the wrapper fields count toward the cap
        // as well. On overflow, nothing fetched is returned.
        if (packageJson.toString().length() > MAX_PACKAGE_CHARS) {
            throw new IllegalStateException("RADAR_DIAGNOSTIC_TOO_LARGE");
        }
        return new Capture(side, replay, bleTrace, packageJson);
    }

    /**
     * One utcNow() value fills capturedAt, lastSuccessAt and both fetchedAt fields, so they are
     * always identical. focusSequence and lastError are always JSON null, and paused and both
     * stale flags are always false. Both inputs are validated again here because callers may pass
     * data that did not come through capture.
     */
    static JSONObject buildPackage(Side side, JSONObject replay, JSONObject bleTrace)
            throws JSONException {
        if (side == null) throw new IllegalArgumentException("RADAR_DIAGNOSTIC_SIDE_INVALID");
        JSONObject checkedReplay = requireReplay(replay);
        JSONObject checkedTrace = requireBleTrace(bleTrace);
        String now = utcNow();
        return new JSONObject()
                .put("format", FORMAT)
                .put("capturedAt", now)
                .put("side", side.wireValue)
                .put("focusSequence", JSONObject.NULL)
                .put("paused", false)
                .put("lastSuccessAt", now)
                .put("lastError", JSONObject.NULL)
                .put("replay", checkedReplay)
                .put("bleTrace", checkedTrace)
                .put("capture", new JSONObject()
                        .put("radar", new JSONObject().put("stale", false).put("fetchedAt", now))
                        .put("ble", new JSONObject().put("stale", false).put("fetchedAt", now)));
    }

    /**
     * ok must be true, and every integer field must be a finite, whole, non-negative Number.
     * thresholds must be an object, samples and events must be arrays, and the four flags must be
     * real Booleans. The same object is returned, so the package embeds it rather than a copy.
     */
    static JSONObject requireReplay(JSONObject root) {
        if (root == null || !root.optBoolean("ok", false)
                || !isInteger(root, "bootId") || !isInteger(root, "nowMs")
                || !isInteger(root, "sampleIntervalMs") || !isInteger(root, "capacity")
                || root.optJSONObject("thresholds") == null
                || root.optJSONArray("samples") == null
                || root.optJSONArray("events") == null
                || !isBoolean(root, "reset") || !isBoolean(root, "truncated")
                || !isBoolean(root, "truncatedSamples") || !isBoolean(root, "truncatedEvents")
                || !isInteger(root, "earliestSampleSequence")
                || !isInteger(root, "earliestEventSequence")
                || !isInteger(root, "resyncAfterSample")
                || !isInteger(root, "resyncAfterEvent")) {
            throw invalid();
        }
        // lastCandidate may be absent, explicit JSON null or an object; a string, number or array
        // fails.
        Object lastCandidate = root.opt("lastCandidate");
        if (lastCandidate != null && lastCandidate != JSONObject.NULL
                && !(lastCandidate instanceof JSONObject)) {
            throw invalid();
        }
        return root;
    }

    /**
     * notificationResult is the only integer here allowed to be negative. terminalStatus and
     * disconnectReason must be String instances, so a number in either field fails.
     */
    static JSONObject requireBleTrace(JSONObject root) {
        if (root == null || !root.optBoolean("ok", false)
                || root.optJSONArray("samples") == null || root.optJSONArray("trace") == null
                || root.optJSONObject("advertising") == null
                || !isInteger(root, "bootId") || !isInteger(root, "relaySequence")
                || !isString(root, "terminalStatus") || !isInteger(root, "cooldownRemainingMs")
                || !isInteger(root, "freeHeap") || !isInteger(root, "minimumFreeHeap")
                || !isSignedInteger(root, "notificationResult")
                || !isString(root, "disconnectReason")) {
            throw invalid();
        }
        return root;
    }

    /**
     * Only Number instances qualify, so a numeric string such as "3" fails. 3 and 3.0 pass, while
     * 2.5, -1 and NaN fail.
     */
    private static boolean isInteger(JSONObject root, String name) {
        Object value = root.opt(name);
        if (!(value instanceof Number)) return false;
        double number = ((Number) value).doubleValue();
        return Double.isFinite(number) && number >= 0 && number == Math.floor(number);
    }

    private static boolean isBoolean(JSONObject root, String name) {
        return root.opt(name) instanceof Boolean;
    }

    /**
     * Same test without the lower bound: -5 passes, -5.5 does not.
     */
    private static boolean isSignedInteger(JSONObject root, String name) {
        Object value = root.opt(name);
        if (!(value instanceof Number)) return false;
        double number = ((Number) value).doubleValue();
        return Double.isFinite(number) && number == Math.floor(number);
    }

    private static boolean isString(JSONObject root, String name) {
        return root.opt(name) instanceof String;
    }

    /**
     * Every shape failure shares this code, so callers cannot tell which field was wrong.
     */
    private static IllegalStateException invalid() {
        return new IllegalStateException("RADAR_DIAGNOSTIC_RESPONSE_INVALID");
    }

    /**
     * A new formatter is built on each call because SimpleDateFormat is not thread-safe. Locale.US
     * keeps the digits ASCII, and the pattern gives UTC with millisecond precision and a literal
     * Z.
     */
    private static String utcNow() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(System.currentTimeMillis()));
    }
}
