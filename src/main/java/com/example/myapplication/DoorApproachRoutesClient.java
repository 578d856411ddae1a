/*
 * Wraps a door admin session to read, capture, rename and delete approach routes on one REST path,
 * turning each JSON reply into a Snapshot that is checked strictly before use. Capture, rename and
 * delete validate their arguments locally first and then go through the session's single-attempt
 * request, while status uses the ordinary request. Snapshot parses the route list and an optional
 * capture attempt, and rejects the whole reply with ROUTE_STATUS_INVALID on any shape error.
 * Static helpers supply poll backoff delays, classify whether a failed capture may still have
 * taken effect, and hold the name and id rules shared by outgoing requests and reply parsing.
 */
package com.example.myapplication;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Typed client for the approach routes exposed by the v1 door-zone REST endpoint.
 */
final class DoorApproachRoutesClient {
    static final String PATH = "/api/v1/radar/door-zone";

    static final long POLL_INTERVAL_MS = 750L;
    /**
     * Indexed by consecutive failure count minus one; see pollRecoveryDelayMs.
     */
    private static final long[] POLL_RECOVERY_DELAYS_MS = {500L, 1_000L, 2_000L};
    /**
     * Upper limit both for the capacity the door reports and for the length of the routes array a
     * Snapshot will accept.
     */
    static final int CAPACITY_BOUND = 8;
    private static final Charset UTF8 = StandardCharsets.UTF_8;

    private final DoorAppAdminClient.Session session;

    DoorApproachRoutesClient(DoorAppAdminClient.Session session) {
        this.session = session;
    }

    /**
     * Instance form that takes the Wi-Fi session from the admin session and delegates to the
     * static overload below.
     */
    DoorLocalHttpsClient.NetworkReadOperation beginCaptureReadOperation(String owner,
            long operationGeneration, long totalTimeoutMs) {
        return beginCaptureReadOperation(session.wifiSession(), owner, operationGeneration,
                totalTimeoutMs);
    }

    /**
     * Starts a network read operation that holds the scan lease for the whole
     * operation.
     */
    static DoorLocalHttpsClient.NetworkReadOperation beginCaptureReadOperation(
            DoorLocalHttpsClient.WifiSession wifiSession, String owner, long operationGeneration,
            long totalTimeoutMs) {
        return DoorLocalHttpsClient.beginNetworkReadOperationWithHeldScanLease(wifiSession,
                owner, operationGeneration, totalTimeoutMs, true);
    }

    DoorLocalHttpsClient.WifiSession wifiSession() {
        return session.wifiSession();
    }

    Snapshot status() throws Exception {
        // A reply that fails Snapshot validation surfaces here as IllegalStateException rather
        // than as a partial result.
        return new Snapshot(session.request("GET", PATH, null));
    }

    Snapshot capture(String name, String routeId, String clientRequestId)
            throws Exception {
        // Name and request id are both checked even when a routeId is given, so capturing into an
        // existing route still needs a valid name of 1 to 48 UTF-8 bytes.
        validateName(name);
        validateCaptureRequestId(clientRequestId);
        JSONObject body = new JSONObject().put("action", "capture_route");
        if (clientRequestId != null && !clientRequestId.isEmpty()) {
            body.put("clientRequestId", clientRequestId);
        }
        // Without a routeId the trimmed name is sent; with one, only the validated routeId goes
        // into the body and the name is left out.
        if (routeId == null || routeId.isEmpty()) {
            body.put("name", normalizeName(name));
        } else {
            validateRouteId(routeId);
            body.put("routeId", routeId);
        }
        // Uses the single-attempt request, so a failure here is classified by
        // isCaptureOutcomeUncertain rather than retried.
        return new Snapshot(session.requestSingleAttempt("POST", PATH, body));
    }

    long bootSequence() throws Exception {
        return requireBootSequence(session.health());
    }

    /**
     * Returns bootSequence only when ok is Boolean true and the value is a nonzero whole number up
     * to 4294967295; for example 7 returns 7, while 0, 1.5, a string, a missing key or a null
     * health object all throw ROUTE_BOOT_SEQUENCE_UNAVAILABLE.
     */
    static long requireBootSequence(JSONObject health) {
        Object value = health == null ? null : health.opt("bootSequence");
        if (health == null || !Boolean.TRUE.equals(health.opt("ok"))
                || !Snapshot.unsignedInteger(value) || ((Number) value).longValue() == 0L) {
            throw new IllegalStateException("ROUTE_BOOT_SEQUENCE_UNAVAILABLE");
        }
        return ((Number) value).longValue();
    }

    Snapshot rename(String routeId, String name) throws Exception {
        // Both checks run before anything is sent, so bad input throws IllegalArgumentException
        // without contacting the door.
        validateRouteId(routeId);
        validateName(name);
        return new Snapshot(session.requestSingleAttempt("POST", PATH, new JSONObject()
                .put("action", "rename_route")
                .put("routeId", routeId)
                .put("name", normalizeName(name))));
    }

    Snapshot delete(String routeId) throws Exception {
        validateRouteId(routeId);
        // The fixed confirm token travels in the DELETE body next to the routeId.
        return new Snapshot(session.requestSingleAttempt("DELETE", PATH, new JSONObject()
                .put("routeId", routeId)
                .put("confirm", "RESET_APPROACH_ROUTE")));
    }

    /**
     * Reads fields with defaults, so a missing key yields an empty string, false or zero; Snapshot
     * has already type-checked routeId, configured, name and an optional generation before
     * building one.
     */
    static final class Route {
        final String id;
        final String name;
        final boolean configured;
        final boolean needsRerecord;
        final int lengthMm;
        final int sampleCount;
        final int maxGapMs;
        final long generation;
        final String error;

        Route(JSONObject value) {
            id = value.optString("routeId", "");
            name = value.optString("name", "未命名路线");
            configured = value.optBoolean("configured", false);
            needsRerecord = value.optBoolean("needsRerecord", false);
            lengthMm = value.optInt("lengthMm", 0);
            sampleCount = value.optInt("sampleCount", 0);
            maxGapMs = value.optInt("maxGapMs", 0);
            generation = value.optLong("generation", 0L);
            error = value.optString("lastError", "");
        }
    }

    /**
     * Built from the reply's attempt object, or from an empty object when the attempt is JSON
     * null, which yields id 0, state idle and inactive.
     */
    static final class Attempt {
        final long id;
        final String state;
        final String routeId;
        final String name;
        final int validSamples;
        final int activeDurationMs;
        final int maxHeldGapMs;
        final int recoveredGaps;
        final boolean targetReacquiring;
        final int pathLengthMm;
        final int netDisplacementMm;
        final int distanceToDoorMm;
        final int endZonePermille;
        final int remainingMs;
        final String error;
        final String clientRequestId;

        Attempt(JSONObject value) {
            // Prefers id and falls back to attemptId, the same key choice Snapshot used when it
            // checked the value.
            id = value.has("id")
                    ? value.optLong("id", 0L)
                    : value.optLong("attemptId", 0L);
            state = value.optString("state", "idle");
            routeId = value.optString("routeId", "");
            name = value.optString("name", "");
            validSamples = value.optInt("validSamples", 0);
            activeDurationMs = value.optInt("activeDurationMs", 0);
            maxHeldGapMs = value.optInt("maxHeldGapMs", 0);
            recoveredGaps = value.optInt("recoveredGaps", 0);
            targetReacquiring = value.optBoolean("targetReacquiring", false);
            pathLengthMm = value.optInt("pathLengthMm", 0);
            netDisplacementMm = value.optInt("netDisplacementMm", 0);
            distanceToDoorMm = value.optInt("distanceToDoorMm", 0);
            endZonePermille = value.optInt("endZonePermille", 0);
            remainingMs = value.optInt("captureRemainingMs", 0);
            error = value.optString("lastError", "");
            clientRequestId = value.optString("clientRequestId", "");
        }

        /**
         * Only these three states count as in progress; idle and any other string are inactive.
         */
        boolean active() {
            return "waiting_for_target".equals(state) || "capturing".equals(state)
                    || "validating".equals(state);
        }
    }

    static final class Snapshot {
        final int capacity;
        final List<Route> routes;
        final Attempt attempt;

        /**
         * Checks run in order: ok flag, capacity, routes array and attempt shape, each route, then
         * the attempt fields; any failure throws ROUTE_STATUS_INVALID.
         */
        Snapshot(JSONObject response) {
            if (!Boolean.TRUE.equals(response.opt("ok"))) {
                throw new IllegalStateException("ROUTE_STATUS_INVALID");
            }
            capacity = response.optInt("routeCapacity", 0);
            // Checks the raw value because optInt would coerce it; for example 3.5 or the string
            // "3" fail here, and 9 fails for exceeding CAPACITY_BOUND.
            if (!unsignedInteger(response.opt("routeCapacity"))
                    || capacity < 1 || capacity > CAPACITY_BOUND) {
                throw new IllegalStateException("ROUTE_STATUS_INVALID");
            }
            routes = new ArrayList<>();
            JSONArray values = response.optJSONArray("routes");
            // The attempt key must exist and hold either JSON null or an object; since && binds
            // tighter than ||, the last clause fails only a present, non-null, non-object value
            // such as a string.
            if (values == null || values.length() > CAPACITY_BOUND
                    || !response.has("attempt")
                    || !response.isNull("attempt")
                    && response.optJSONObject("attempt") == null) {
                throw new IllegalStateException("ROUTE_STATUS_INVALID");
            }
            // Rejects duplicate routeIds within one reply.
            HashSet<String> ids = new HashSet<>();
            for (int index = 0; index < values.length(); index++) {
                JSONObject value = values.optJSONObject(index);
                if (value == null) {
                    throw new IllegalStateException("ROUTE_STATUS_INVALID");
                }
                // generation may be absent, but when present it must be an unsigned integer.
                if (!(value.opt("routeId") instanceof String)
                        || !(value.opt("configured") instanceof Boolean)
                        || !(value.opt("name") instanceof String)
                        || value.has("generation") && !unsignedInteger(value.opt("generation"))) {
                    throw new IllegalStateException("ROUTE_STATUS_INVALID");
                }
                Route route = new Route(value);
                // A malformed id is reported as ROUTE_STATUS_INVALID so callers see one error code
                // for any bad reply, with the argument error kept as the cause.
                try {
                    validateRouteId(route.id);
                } catch (IllegalArgumentException e) {
                    throw new IllegalStateException("ROUTE_STATUS_INVALID", e);
                }
                if (!ids.add(route.id)) {
                    throw new IllegalStateException("ROUTE_STATUS_INVALID");
                }
                routes.add(route);
            }
            JSONObject raw = response.optJSONObject("attempt");
            if (raw != null) {
                // Validates whichever id key the Attempt constructor will read, and requires it to
                // be nonzero.
                Object present = raw.opt(raw.has("id") ? "id" : "attemptId");
                if (!unsignedInteger(present)
                        || ((Number) present).longValue() == 0L
                        || !(raw.opt("state") instanceof String)
                        || raw.has("clientRequestId")
                        && !(raw.opt("clientRequestId") instanceof String)
                        || raw.has("routeId") && !(raw.opt("routeId") instanceof String)) {
                    throw new IllegalStateException("ROUTE_STATUS_INVALID");
                }
            }
            attempt = new Attempt(raw == null ? new JSONObject() : raw);
        }

        /**
         * True for any JSON number holding a whole value from 0 to 4294967295; 3.0 passes, while
         * -1, 2.5, NaN and infinity fail.
         */
        private static boolean unsignedInteger(Object value) {
            if (!(value instanceof Number)) return false;
            double number = ((Number) value).doubleValue();
            return Double.isFinite(number) && number >= 0.0d
                    && number <= 4_294_967_295.0d && number == Math.floor(number);
        }
    }

    /**
     * Null becomes empty, which validateName then rejects as zero bytes.
     */
    static String normalizeName(String value) {
        return value == null ? "" : value.trim();
    }

    /** Bounded backoff for consecutive poll failures; -1 once the delays are exhausted. */
    static long pollRecoveryDelayMs(int failureCount) {
        // For example failure 1 gives 500, 3 gives 2000, and 0 or 4 give -1.
        return failureCount >= 1
                && failureCount <= POLL_RECOVERY_DELAYS_MS.length
                ? POLL_RECOVERY_DELAYS_MS[failureCount - 1] : -1L;
    }

    /**
     * A capture request is sent only once, so a transport or response failure
     * leaves its outcome unknown. Argument validation failures are not uncertain.
     */
    static boolean isCaptureOutcomeUncertain(Throwable failure) {
        // Network-level failure codes are uncertain whatever the exception type; a RequestFailure
        // is uncertain only for the listed kinds or the door-zone-unavailable code; any other
        // throwable is uncertain unless it is an IllegalArgumentException, such as those thrown by
        // the validators here.
        String code = DoorLocalNetworkPolicy.failureCode(failure);
        if ("LOCAL_WIFI_REQUIRED".equals(code)
                || "DOOR_LAN_UNREACHABLE".equals(code)
                || "LOCAL_HTTPS_RESPONSE_INTERRUPTED".equals(code)
                || "LOCAL_HTTPS_FAILED".equals(code)) {
            return true;
        }
        if (failure instanceof DoorLocalHttpsClient.RequestFailure) {
            DoorLocalHttpsClient.RequestFailure request =
                    (DoorLocalHttpsClient.RequestFailure) failure;
            // A RequestFailure of any other kind returns false, so its outcome is treated as
            // known.
            return request.kind == DoorLocalHttpsClient.RequestFailure.Kind.ENDPOINT_TRANSPORT
                    || request.kind == DoorLocalHttpsClient.RequestFailure.Kind.RESPONSE_TRANSPORT
                    || request.kind == DoorLocalHttpsClient.RequestFailure.Kind.RESPONSE_INVALID
                    || request.kind == DoorLocalHttpsClient.RequestFailure.Kind.LOCAL_INTERNAL
                    || "RADAR_DOOR_ZONE_UNAVAILABLE".equals(code);
        }
        return !(failure instanceof IllegalArgumentException);
    }

    static void validateName(String value) {
        String name = normalizeName(value);
        // Counted in UTF-8 bytes after trimming, so 48 ASCII letters pass but 17 three-byte
        // characters, at 51 bytes, fail.
        int size = name.getBytes(UTF8).length;
        if (size < 1 || size > 48) {
            throw new IllegalArgumentException("ROUTE_NAME_INVALID");
        }
        for (int index = 0; index < name.length(); index++) {
            // Control characters such as tab or newline make the name invalid.
            if (Character.isISOControl(name.charAt(index))) {
                throw new IllegalArgumentException("ROUTE_NAME_INVALID");
            }
        }
    }

    static void validateCaptureRequestId(String value) {
        // Exactly 32 hexadecimal digits in either case.
        if (value == null || !value.matches("(?i)[0-9a-f]{32}")) {
            throw new IllegalArgumentException("ROUTE_CAPTURE_REQUEST_ID_INVALID");
        }
    }

    static void validateRouteId(String value) {
        // Exactly 8 hexadecimal digits in either case; Snapshot applies the same rule to ids in
        // replies.
        if (value == null || !value.matches("(?i)[0-9a-f]{8}")) {
            throw new IllegalArgumentException("ROUTE_ID_INVALID");
        }
    }
}
