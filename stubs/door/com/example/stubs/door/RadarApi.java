package com.example.stubs.door;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the door's radar admin endpoints: the inside-exit rule (snapshot in the strict
 * schema, calibrate, set_mode), the radar replay and BLE-unlock diagnostics, and the approach
 * routes of the door zone (list, capture with progress, rename, delete). The radar sees nobody:
 * calibrations and captures run their phases on the door's clock, shortened so a test can watch
 * them (countdown, capture and each route phase take PHASE_MS).
 */
public final class RadarApi {
    static final long PHASE_MS = 400L;
    static final int ROUTE_CAPACITY = 8;
    private final AdminApi admin;
    private final Door door;
    private final long startedAt = System.currentTimeMillis();
    public String mode = "legacy";
    public boolean configured;
    public long generation = 1;
    private String calibrationState = "idle";
    private long calibrationStartedAt;
    private String calibrationRequestId = "";
    private int sampleCount;
    public final List<Route> routes = new ArrayList<>();
    private long attemptId;
    private boolean attemptRunning;
    private Route attemptReplaces;
    private String attemptName = "";
    private String attemptRequestId = "";
    private String attemptRouteId = "";
    private long attemptStartedAt;

    /** One recorded approach route. */
    public static final class Route {
        public final String id = Door.hex(4);
        public String name;
        public long generation;
        public int sampleCount;

        Route(String name) {
            this.name = name;
        }
    }

    RadarApi(AdminApi admin) {
        this.admin = admin;
        this.door = admin.door;
    }

    void install() {
        door.route("GET", "/api/v1/radar/inside-exit", r -> insideExit(admin.admin(r)));
        door.route("POST", "/api/v1/radar/inside-exit", r -> insideExitChange(admin.admin(r), r.json()));
        door.route("GET", "/api/v1/radar/replay", r -> replay(admin.admin(r), r.query.get("side")));
        door.route("GET", "/api/v1/diagnostics/ble-unlock", r -> bleTrace(admin.admin(r)));
        door.route("GET", "/api/v1/radar/door-zone", r -> doorZone(admin.admin(r)));
        door.route("POST", "/api/v1/radar/door-zone", r -> doorZoneChange(admin.admin(r), r.json()));
        door.route("DELETE", "/api/v1/radar/door-zone", r -> deleteRoute(admin.admin(r), r.json()));
    }

    private long uptimeMs() {
        return (System.currentTimeMillis() - startedAt) & 0xFFFF_FFFFL;
    }

    // ---- inside exit ----

    /** Moves a running calibration on: countdown, capturing, then ready (a new configuration). */
    private void advanceCalibration() {
        long elapsed = System.currentTimeMillis() - calibrationStartedAt;
        if (calibrationState.equals("countdown") && elapsed >= PHASE_MS) calibrationState = "capturing";
        if (calibrationState.equals("capturing")) sampleCount = (int) Math.min(50, (elapsed - PHASE_MS) / 10L);
        if (calibrationState.equals("capturing") && elapsed >= 2 * PHASE_MS) {
            calibrationState = "ready";
            sampleCount = 50;
            configured = true;
            generation++;
        }
    }

    private JSONObject insideExit(Door.Credential c) throws Exception {
        advanceCalibration();
        boolean active = calibrationState.equals("countdown") || calibrationState.equals("capturing");
        long remaining = active ? Math.max(0L, (calibrationState.equals("countdown") ? PHASE_MS : 2 * PHASE_MS)
                - (System.currentTimeMillis() - calibrationStartedAt)) : 0L;
        String diagnostic = !configured ? "uncalibrated" : active ? "blocked" : "observing";
        return Door.Reply.ok().put("schemaVersion", 1).put("mode", mode).put("configured", configured)
                .put("storageHealthy", true).put("generation", generation).put("confirmationMs", 1500)
                .put("previewAvailable", configured)
                .put("calibration", new JSONObject().put("state", calibrationState).put("remainingMs", remaining)
                        .put("sampleCount", sampleCount).put("spreadMm", calibrationState.equals("ready") ? 35 : 0)
                        .put("lastError", "").put("clientRequestId", calibrationRequestId))
                .put("diagnostic", new JSONObject().put("state", diagnostic).put("reason", active ? "calibration_active" : !configured ? "uncalibrated" : "target_lost")
                        .put("confirmedMs", 0).put("requiredMs", 1500).put("distanceToDoorMm", 0).put("netApproachMm", 0)
                        .put("forwardProgressMm", 0).put("forwardRatioPermille", 0).put("predictedClosestMm", 0)
                        .put("targetCount", 0).put("cycleId", 0).put("cooldownRemainingMs", 0)
                        .put("wouldOpen", false).put("observedAtMs", uptimeMs()));
    }

    private JSONObject insideExitChange(Door.Credential c, JSONObject in) throws Exception {
        advanceCalibration();
        if (in.optLong("expectedGeneration", -1L) != generation) throw new Door.Failure(409, "INSIDE_EXIT_STATE_CHANGED");
        if (calibrationState.equals("countdown") || calibrationState.equals("capturing")) {
            throw new Door.Failure(409, "INSIDE_EXIT_BUSY");
        }
        String action = in.optString("action");
        if (action.equals("calibrate")) {
            String requestId = in.optString("clientRequestId");
            if (!requestId.matches("[0-9a-f]{32}")) throw new Door.Failure(400, "INSIDE_EXIT_REQUEST_ID_INVALID");
            calibrationState = "countdown";
            calibrationStartedAt = System.currentTimeMillis();
            calibrationRequestId = requestId;
            sampleCount = 0;
        } else if (action.equals("set_mode")) {
            String wanted = in.optString("mode");
            String confirm = wanted.equals("intent") ? "ENABLE_INSIDE_EXIT_INTENT"
                    : wanted.equals("legacy") ? "RESTORE_LEGACY_INSIDE_PRESENCE" : null;
            if (confirm == null || !confirm.equals(in.optString("confirm"))) throw new Door.Failure(400, "INSIDE_EXIT_INVALID_REQUEST");
            if (wanted.equals("intent") && !configured) throw new Door.Failure(409, "INSIDE_EXIT_NOT_CALIBRATED");
            mode = wanted;
            generation++;
        } else {
            throw new Door.Failure(400, "INSIDE_EXIT_INVALID_REQUEST");
        }
        return insideExit(c);
    }

    private JSONObject replay(Door.Credential c, String side) throws Exception {
        if (!"inside".equals(side) && !"outside".equals(side)) throw new Door.Failure(400, "RADAR_DIAGNOSTIC_SIDE_INVALID");
        // one empty frame per 100 ms of the last second: the radar sees no target
        JSONArray samples = new JSONArray();
        long now = uptimeMs();
        for (int i = 0; i < 10; i++) {
            samples.put(new JSONObject().put("sequence", now / 100L - 9 + i).put("atMs", now - (9 - i) * 100L)
                    .put("side", side).put("targetCount", 0));
        }
        return Door.Reply.ok().put("bootId", admin.bootSequence).put("nowMs", now).put("sampleIntervalMs", 100)
                .put("capacity", 600).put("thresholds", new JSONObject().put("confirmationMs", 1500).put("mode", mode))
                .put("samples", samples).put("events", new JSONArray()).put("reset", false).put("truncated", false)
                .put("truncatedSamples", false).put("truncatedEvents", false)
                .put("earliestSampleSequence", now / 100L - 9).put("earliestEventSequence", 0)
                .put("resyncAfterSample", now / 100L).put("resyncAfterEvent", 0).put("lastCandidate", JSONObject.NULL);
    }

    private JSONObject bleTrace(Door.Credential c) throws Exception {
        // the door's BLE unlocks so far: its records that came over BLE
        JSONArray trace = new JSONArray();
        for (Door.Record r : door.records) {
            if (!r.source.equals("seed")) trace.put(new JSONObject().put("memberId", r.memberId).put("at", r.occurredAt).put("source", r.source));
        }
        return Door.Reply.ok().put("samples", new JSONArray()).put("trace", trace)
                .put("advertising", new JSONObject().put("version", 3).put("active", true)).put("bootId", admin.bootSequence)
                .put("relaySequence", trace.length()).put("terminalStatus", trace.length() == 0 ? "IDLE" : "UNLOCK_ACCEPTED")
                .put("cooldownRemainingMs", 0).put("freeHeap", 142_336).put("minimumFreeHeap", 118_784)
                .put("notificationResult", 0).put("disconnectReason", "none");
    }

    // ---- approach routes ----

    /** Moves a capture on: waiting for a target, capturing, validating, then ready (route saved). */
    private void advanceCapture() {
        if (!attemptRunning || System.currentTimeMillis() - attemptStartedAt < 3 * PHASE_MS) return;
        Route route = attemptReplaces != null ? attemptReplaces : new Route(attemptName);
        if (attemptReplaces == null) routes.add(route);
        route.generation++;
        route.sampleCount = 40;
        attemptRouteId = route.id;
        attemptRunning = false;
    }

    private String attemptState() {
        if (!attemptRunning) return attemptId == 0 ? "idle" : "ready";
        long elapsed = System.currentTimeMillis() - attemptStartedAt;
        return elapsed < PHASE_MS ? "waiting_for_target" : elapsed < 2 * PHASE_MS ? "capturing" : "validating";
    }

    private JSONObject doorZone(Door.Credential c) throws Exception {
        advanceCapture();
        JSONArray list = new JSONArray();
        for (Route r : routes) {
            list.put(new JSONObject().put("routeId", r.id).put("name", r.name).put("configured", true)
                    .put("needsRerecord", false).put("lengthMm", 2400).put("sampleCount", r.sampleCount)
                    .put("maxGapMs", 120).put("generation", r.generation).put("lastError", ""));
        }
        Object attempt = JSONObject.NULL;
        if (attemptId != 0) {
            String state = attemptState();
            long elapsed = Math.min(3 * PHASE_MS, System.currentTimeMillis() - attemptStartedAt);
            attempt = new JSONObject().put("id", attemptId).put("state", state).put("routeId", attemptRouteId)
                    .put("name", attemptName).put("clientRequestId", attemptRequestId)
                    .put("validSamples", (int) (elapsed / 10L)).put("activeDurationMs", elapsed).put("maxHeldGapMs", 0)
                    .put("recoveredGaps", 0).put("targetReacquiring", false).put("pathLengthMm", (int) elapsed * 2)
                    .put("netDisplacementMm", (int) elapsed * 2).put("distanceToDoorMm", (int) (3 * PHASE_MS - elapsed))
                    .put("endZonePermille", (int) (elapsed * 1000 / (3 * PHASE_MS)))
                    .put("captureRemainingMs", 3 * PHASE_MS - elapsed).put("lastError", "");
        }
        return Door.Reply.ok().put("routeCapacity", ROUTE_CAPACITY).put("routes", list).put("attempt", attempt);
    }

    private Route route(String id) throws Door.Failure {
        for (Route r : routes) if (r.id.equalsIgnoreCase(id)) return r;
        throw new Door.Failure(404, "ROUTE_ID_INVALID");
    }

    private static String name(JSONObject in) throws Door.Failure {
        String name = in.optString("name").trim();
        if (name.isEmpty() || name.getBytes(java.nio.charset.StandardCharsets.UTF_8).length > 48) {
            throw new Door.Failure(400, "ROUTE_NAME_INVALID");
        }
        return name;
    }

    private JSONObject doorZoneChange(Door.Credential c, JSONObject in) throws Exception {
        advanceCapture();
        String action = in.optString("action");
        if (action.equals("capture_route")) {
            if (attemptRunning) throw new Door.Failure(409, "ROUTE_CAPTURE_ACTIVE");
            Route replace = in.has("routeId") ? route(in.optString("routeId")) : null;
            if (replace == null && routes.size() >= ROUTE_CAPACITY) throw new Door.Failure(409, "ROUTE_CAPACITY_FULL");
            attemptRunning = true;
            attemptReplaces = replace;
            attemptName = replace == null ? name(in) : replace.name;
            attemptRequestId = in.optString("clientRequestId");
            attemptRouteId = replace == null ? "" : replace.id;
            attemptStartedAt = System.currentTimeMillis();
            attemptId++;
        } else if (action.equals("rename_route")) {
            route(in.optString("routeId")).name = name(in);
        } else {
            throw new Door.Failure(400, "ROUTE_ACTION_INVALID");
        }
        return doorZone(c);
    }

    private JSONObject deleteRoute(Door.Credential c, JSONObject in) throws Exception {
        advanceCapture();
        if (!"RESET_APPROACH_ROUTE".equals(in.optString("confirm"))) throw new Door.Failure(400, "ROUTE_CONFIRMATION_REQUIRED");
        Route route = route(in.optString("routeId"));
        if (attemptRunning && route == attemptReplaces) throw new Door.Failure(409, "ROUTE_CAPTURE_ACTIVE");
        routes.remove(route);
        return doorZone(c);
    }
}
