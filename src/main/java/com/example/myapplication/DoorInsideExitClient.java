/*
 * Reads and changes the inside-exit radar feature through one admin API path, using the session it
 * is given. status sends a GET through session.request, while calibrate and setMode first build a
 * validated JSON body and then send it once through requestSingleAttempt. Every response is parsed
 * into a Snapshot, which builds a Calibration and a Diagnostic from nested objects. Any missing,
 * mistyped or out-of-range field throws IllegalStateException with INSIDE_EXIT_STATUS_INVALID, so
 * a caller gets either a fully populated snapshot or an exception. Write requests carry an
 * expectedGeneration checked against the same unsigned 32-bit range used to parse the snapshot's
 * generation.
 */
package com.example.myapplication;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/** Strict client for the inside-exit radar API. */
final class DoorInsideExitClient {
    static final String PATH = "/api/v1/radar/inside-exit";
    static final String ENABLE_INTENT_CONFIRM = "ENABLE_INSIDE_EXIT_INTENT";
    static final String RESTORE_LEGACY_CONFIRM = "RESTORE_LEGACY_INSIDE_PRESENCE";
    static final long POLL_INTERVAL_MS = 900L;
    static final long RECONCILE_WINDOW_MS = 15_000L;
    /**
     * The only value accepted for both the top-level confirmationMs and the diagnostic requiredMs;
     * a response reporting any other value is rejected as invalid.
     */
    private static final long CONFIRMATION_MS = 1_500L;

    enum Mode {
        LEGACY,
        INTENT,
        BLOCKED,
    }

    enum CalibrationState {
        IDLE,
        COUNTDOWN,
        CAPTURING,
        READY,
        FAILED,
    }

    enum DiagnosticState {
        UNCALIBRATED,
        OBSERVING,
        APPROACHING,
        WAITING_AT_DOOR,
        TRIGGERED,
        COOLDOWN,
        BLOCKED,
    }

    /**
     * The only state this client holds; all three calls go through it.
     */
    private final DoorAppAdminClient.Session session;

    DoorInsideExitClient(DoorAppAdminClient.Session session) {
        // Failing at construction means status, calibrate and setMode never have to check for a
        // missing session.
        if (session == null) throw new IllegalArgumentException("INSIDE_EXIT_SESSION_INVALID");
        this.session = session;
    }

    Snapshot status() throws Exception {
        // A GET with no body, sent through session.request rather than the requestSingleAttempt
        // used by the two POST calls.
        return new Snapshot(session.request("GET", PATH, null));
    }

    Snapshot calibrate(long expectedGeneration, String clientRequestId)
            throws Exception {
        // The body is built and validated before anything is sent, so a bad generation or request
        // id throws IllegalArgumentException without any network call.
        return new Snapshot(session.requestSingleAttempt(
                "POST", PATH, calibrationRequest(expectedGeneration, clientRequestId)));
    }

    Snapshot setMode(Mode mode, long expectedGeneration) throws Exception {
        return new Snapshot(session.requestSingleAttempt(
                "POST", PATH, modeRequest(mode, expectedGeneration)));
    }

    /**
     * The id is lowercased after validation, so upper-case and lower-case spellings of the same 32
     * hex digits produce identical bodies.
     */
    static JSONObject calibrationRequest(long expectedGeneration, String clientRequestId)
            throws JSONException {
        validateGeneration(expectedGeneration);
        validateClientRequestId(clientRequestId);
        return new JSONObject().put("action", "calibrate")
                .put("expectedGeneration", expectedGeneration)
                .put("clientRequestId", clientRequestId.toLowerCase(Locale.ROOT));
    }

    static JSONObject modeRequest(Mode mode, long expectedGeneration) throws JSONException {
        validateGeneration(expectedGeneration);
        final String wire; final String confirmation;
        // Only INTENT and LEGACY can be requested, each with its own fixed confirm phrase; BLOCKED
        // or a null mode falls through to the exception.
        if (mode == Mode.INTENT) { wire = "intent"; confirmation = ENABLE_INTENT_CONFIRM; }
        else if (mode == Mode.LEGACY) { wire = "legacy"; confirmation = RESTORE_LEGACY_CONFIRM; }
        else throw new IllegalArgumentException("INSIDE_EXIT_MODE_INVALID");
        return new JSONObject().put("action", "set_mode").put("mode", wire)
                .put("expectedGeneration", expectedGeneration).put("confirm", confirmation);
    }

    static void validateClientRequestId(String clientRequestId) {
        // Accepts exactly 32 hex digits in either case, such as a UUID with its dashes removed;
        // the 36-character dashed form fails the length check.
        if (clientRequestId == null || !clientRequestId.matches("(?i)[0-9a-f]{32}")) {
            throw new IllegalArgumentException("INSIDE_EXIT_REQUEST_ID_INVALID");
        }
    }

    private static void validateGeneration(long generation) {
        // Accepts 0 to 4294967295 (unsigned 32-bit); -1 and 4294967296 both throw.
        if (generation < 0L || generation > 0xFFFF_FFFFL) throw new IllegalArgumentException("INSIDE_EXIT_GENERATION_INVALID");
    }

    static final class Snapshot {
        final Mode mode; final boolean configured; final boolean storageHealthy;
        final long generation; final long confirmationMs; final boolean previewAvailable;
        final Calibration calibration; final Diagnostic diagnostic;

        Snapshot(JSONObject root) {
            requireObject(root, "INSIDE_EXIT_STATUS_INVALID");
            // ok must be a real Boolean true, so the string "true" fails; the maximum of 1 already
            // rejects 2, and the inequality then rejects 0.
            if (!Boolean.TRUE.equals(root.opt("ok")) || requireUint(root, "schemaVersion", 1L) != 1L) throw invalid();
            mode = mode(requireString(root, "mode"));
            configured = requireBoolean(root, "configured");
            storageHealthy = requireBoolean(root, "storageHealthy");
            generation = requireUint(root, "generation", 0xFFFF_FFFFL);
            confirmationMs = requireUint(root, "confirmationMs", 0xFFFF_FFFFL);
            previewAvailable = requireBoolean(root, "previewAvailable");
            // Checked after parsing, so a missing confirmationMs and a wrong value produce the
            // same error.
            if (confirmationMs != CONFIRMATION_MS) throw invalid();
            // optJSONObject yields null when the field is absent or is not an object;
            // requireObject in the nested constructor then throws.
            calibration = new Calibration(root.optJSONObject("calibration"));
            diagnostic = new Diagnostic(root.optJSONObject("diagnostic"));
        }

        /**
         * Looks only at the two flags; the current mode and calibration state do not affect the
         * result.
         */
        boolean canEnableIntent() { return configured && storageHealthy; }
    }

    static final class Calibration {
        final CalibrationState state; final long remainingMs; final int sampleCount;
        final int spreadMm; final String lastError; final String clientRequestId;

        Calibration(JSONObject root) {
            requireObject(root, "INSIDE_EXIT_STATUS_INVALID");
            state = calibrationState(requireString(root, "state"));
            remainingMs = requireUint(root, "remainingMs", 0xFFFF_FFFFL);
            // The cast cannot lose bits because the maximum is 0xFFFF.
            sampleCount = (int) requireUint(root, "sampleCount", 0xFFFFL);
            spreadMm = (int) requireUint(root, "spreadMm", 0xFFFFL);
            lastError = requireString(root, "lastError");
            clientRequestId = requireString(root, "clientRequestId");
            // An empty id is allowed; any other value must follow the same 32-hex-digit rule as
            // validateClientRequestId.
            if (!clientRequestId.isEmpty() && !clientRequestId.matches("(?i)[0-9a-f]{32}")) throw invalid();
        }

        /**
         * True only while a countdown or capture is in progress; IDLE, READY and FAILED all return
         * false.
         */
        boolean active() { return state == CalibrationState.COUNTDOWN || state == CalibrationState.CAPTURING; }
    }

    static final class Diagnostic {
        final DiagnosticState state; final String reason; final long confirmedMs;
        final long requiredMs; final int distanceToDoorMm; final int netApproachMm;
        final int forwardProgressMm; final int forwardRatioPermille;
        final int predictedClosestMm; final int targetCount; final long cycleId;
        final long cooldownRemainingMs; final boolean wouldOpen; final long observedAtMs;

        Diagnostic(JSONObject root) {
            requireObject(root, "INSIDE_EXIT_STATUS_INVALID");
            state = diagnosticState(requireString(root, "state"));
            reason = requireString(root, "reason");
            confirmedMs = requireUint(root, "confirmedMs", 0xFFFF_FFFFL);
            requiredMs = requireUint(root, "requiredMs", 0xFFFF_FFFFL);
            distanceToDoorMm = (int) requireUint(root, "distanceToDoorMm", 0xFFFF_FFFFL);
            netApproachMm = (int) requireUint(root, "netApproachMm", 0xFFFF_FFFFL);
            forwardProgressMm = (int) requireUint(root, "forwardProgressMm", 0xFFFF_FFFFL);
            // Capped at 1000, so the ratio runs from 0 to 1.0 in thousandths; 1001 is rejected.
            forwardRatioPermille = (int) requireUint(root, "forwardRatioPermille", 1_000L);
            predictedClosestMm = (int) requireUint(root, "predictedClosestMm", 0xFFFF_FFFFL);
            // Between 0 and 3 targets; a report of 4 is rejected.
            targetCount = (int) requireUint(root, "targetCount", 3L);
            cycleId = requireUint(root, "cycleId", 0xFFFF_FFFFL);
            cooldownRemainingMs = requireUint(root, "cooldownRemainingMs", 0xFFFF_FFFFL);
            wouldOpen = requireBoolean(root, "wouldOpen");
            observedAtMs = requireUint(root, "observedAtMs", 0xFFFF_FFFFL);
            // Must match CONFIRMATION_MS, the same rule applied to the snapshot's confirmationMs.
            if (requiredMs != CONFIRMATION_MS) throw invalid();
        }
    }

    private static Mode mode(String value) {
        // Matches the exact lowercase wire strings; "LEGACY" or any other spelling throws.
        switch (value) { case "legacy": return Mode.LEGACY; case "intent": return Mode.INTENT; case "blocked": return Mode.BLOCKED; default: throw invalid(); }
    }
    private static CalibrationState calibrationState(String value) {
        switch (value) { case "idle": return CalibrationState.IDLE; case "countdown": return CalibrationState.COUNTDOWN; case "capturing": return CalibrationState.CAPTURING; case "ready": return CalibrationState.READY; case "failed": return CalibrationState.FAILED; default: throw invalid(); }
    }
    private static DiagnosticState diagnosticState(String value) {
        switch (value) { case "uncalibrated": return DiagnosticState.UNCALIBRATED; case "observing": return DiagnosticState.OBSERVING; case "approaching": return DiagnosticState.APPROACHING; case "waiting_at_door": return DiagnosticState.WAITING_AT_DOOR; case "triggered": return DiagnosticState.TRIGGERED; case "cooldown": return DiagnosticState.COOLDOWN; case "blocked": return DiagnosticState.BLOCKED; default: throw invalid(); }
    }

    private static JSONObject requireObject(JSONObject root, String code) {
        // All callers in this class pass INSIDE_EXIT_STATUS_INVALID, so a missing nested object
        // reports the same error as a bad field.
        if (root == null) throw new IllegalStateException(code); return root;
    }
    private static String requireString(JSONObject root, String field) {
        // A number, null or missing value is rejected rather than converted to text.
        Object value = root.opt(field); if (!(value instanceof String)) throw invalid(); return (String) value;
    }
    private static boolean requireBoolean(JSONObject root, String field) {
        Object value = root.opt(field); if (!(value instanceof Boolean)) throw invalid(); return (Boolean) value;
    }
    private static long requireUint(JSONObject root, String field, long maximum) {
        Object value = root.opt(field); if (!(value instanceof Number)) throw invalid();
        double parsed = ((Number) value).doubleValue();
        // Checked through double: NaN, infinity, negative values, values above the maximum and
        // fractions all fail, so 2.5 is rejected while 2.0 passes and returns 2.
        if (!Double.isFinite(parsed) || parsed < 0 || parsed > maximum || parsed != Math.floor(parsed)) throw invalid();
        return ((Number) value).longValue();
    }
    /**
     * Returns the exception instead of throwing it, so callers write throw invalid() and the
     * compiler treats that branch as ending.
     */
    private static IllegalStateException invalid() { return new IllegalStateException("INSIDE_EXIT_STATUS_INVALID"); }
}
