/*
 * Records the phase timings and outcome of one account-snapshot refresh and renders the most
 * recent failure as a JSON diagnostic. A caller obtains an Operation from begin, calls beginPhase
 * as work moves between the challenge, authorize, snapshot, parse and cache_commit steps, and ends
 * with success or failure. Each phase change closes the previous phase's timer into the
 * Operation's duration array. begin and success discard any stored failure, and failure freezes
 * the Operation into a Snapshot held in shared static state. export reads that Snapshot, or a
 * zeroed one if none is stored, under the class lock.
 */
package com.example.myapplication;

import android.os.SystemClock;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class DoorAccountSnapshotDiagnosticLog {
    private static final String FORMAT = "REFU_APP_ACCOUNT_SNAPSHOT_DIAGNOSTIC_V1";
    private static final int SCHEMA_VERSION = 1;
    private static final long MAX_PHASE_DURATION_MS = 30_000L;
    /**
     * The only failure kept; it is replaced by each failure call and cleared by begin and success,
     * so export reflects at most the latest failed refresh.
     */
    private static Snapshot failedSnapshot;

    private DoorAccountSnapshotDiagnosticLog() {
    }

    /**
     * Clears the previous failure up front, so a new refresh that has not failed yet exports the
     * empty snapshot rather than stale data.
     */
    static synchronized Operation begin(long generation, String refreshMode) {
        failedSnapshot = null;
        return new Operation(generation, refreshMode);
    }

    /**
     * A null operation is ignored, so callers can pass through an operation they never started. An
     * unknown phase name is recorded as "snapshot", so its time accrues in that slot.
     */
    static void beginPhase(Operation operation, String phase) {
        if (operation == null) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        finishCurrentPhase(operation, now);
        operation.phase = allowedPhase(phase);
        operation.phaseStartedAtMs = now;
    }

    /**
     * The flag only ever goes from false to true; passing false never clears an earlier true.
     */
    static void setMemorySessionUsed(Operation operation, boolean used) {
        if (operation != null && used) {
            operation.memorySessionUsed = true;
        }
    }

    static void setEndpointRecoveryUsed(Operation operation) {
        if (operation != null) {
            operation.endpointRecoveryUsed = true;
        }
    }

    static synchronized void success(Operation operation) {
        if (operation != null) {
            finishCurrentPhase(operation, SystemClock.elapsedRealtime());
        }
        failedSnapshot = null;
    }

    static synchronized void failure(Operation operation, Throwable failure) {
        if (operation == null) {
            return;
        }
        finishCurrentPhase(operation, SystemClock.elapsedRealtime());
        // Both the category and the code are reduced to fixed vocabularies here, so the exported
        // JSON carries no free-form exception text.
        failedSnapshot = new Snapshot(operation, category(failure), safeCode(failure));
    }

    static synchronized boolean hasFailure() {
        return failedSnapshot != null;
    }

    /**
     * The JSON is built by concatenation without escaping; every interpolated string comes from a
     * fixed set (allowed refresh modes, allowed phases, category names, listed codes) or from the
     * formatted timestamp, so no quoting is needed. Duration slots 0 to 4 follow the order of
     * phaseIndex.
     */
    static synchronized String export() {
        Snapshot snapshot = failedSnapshot == null ? Snapshot.empty() : failedSnapshot;
        return "{\n"
                + "  \"format\": \"" + FORMAT + "\",\n"
                + "  \"schemaVersion\": " + SCHEMA_VERSION + ",\n"
                + "  \"capturedAt\": \"" + timestamp() + "\",\n"
                + "  \"app\": {\n"
                + "    \"versionName\": \"2.55\",\n"
                + "    \"versionCode\": 155,\n"
                + "    \"gitShortHash\": \"0b896844371e-dirty\"\n"
                + "  },\n"
                + "  \"refreshMode\": \"" + snapshot.refreshMode + "\",\n"
                + "  \"operationGeneration\": " + snapshot.generation + ",\n"
                + "  \"failurePhase\": \"" + snapshot.phase + "\",\n"
                + "  \"challengeDurationMs\": " + snapshot.phaseDurationsMs[0] + ",\n"
                + "  \"authorizeDurationMs\": " + snapshot.phaseDurationsMs[1] + ",\n"
                + "  \"snapshotDurationMs\": " + snapshot.phaseDurationsMs[2] + ",\n"
                + "  \"parseDurationMs\": " + snapshot.phaseDurationsMs[3] + ",\n"
                + "  \"cacheCommitDurationMs\": " + snapshot.phaseDurationsMs[4] + ",\n"
                + "  \"httpCategory\": \"" + snapshot.httpCategory + "\",\n"
                + "  \"memorySessionUsed\": " + snapshot.memorySessionUsed + ",\n"
                + "  \"endpointRecoveryUsed\": " + snapshot.endpointRecoveryUsed + ",\n"
                + "  \"errorCode\": \"" + snapshot.errorCode + "\"\n"
                + "}";
    }

    /**
     * Example: a phase started at 1000 ms and closed at 41000 ms gives 40000, which is clamped to
     * 30000. A start time of zero or less, or a phase name outside the five known ones, records
     * nothing.
     */
    private static void finishCurrentPhase(Operation operation, long nowMs) {
        int index = phaseIndex(operation.phase);
        if (index < 0 || operation.phaseStartedAtMs <= 0L) {
            return;
        }
        // Clamp to [0, MAX_PHASE_DURATION_MS] and keep the longest duration seen for the phase.
        long duration = Math.max(0L, Math.min(MAX_PHASE_DURATION_MS, nowMs - operation.phaseStartedAtMs));
        operation.phaseDurationsMs[index] = Math.max(operation.phaseDurationsMs[index], duration);
    }

    private static int phaseIndex(String phase) {
        if ("challenge".equals(phase)) {
            return 0;
        }
        if ("authorize".equals(phase)) {
            return 1;
        }
        if ("snapshot".equals(phase)) {
            return 2;
        }
        if ("parse".equals(phase)) {
            return 3;
        }
        if ("cache_commit".equals(phase)) {
            return 4;
        }
        return -1;
    }

    private static String allowedPhase(String phase) {
        // Unknown or null names fall back to "snapshot", which keeps every stored phase inside the
        // five-name set used by export.
        return phaseIndex(phase) >= 0 ? phase : "snapshot";
    }

    /**
     * Anything outside the three listed modes, including null, becomes "passive".
     */
    private static String allowedRefreshMode(String mode) {
        if ("passive".equals(mode)
                || "foreground_bootstrap".equals(mode)
                || "explicit".equals(mode)) {
            return mode;
        }
        return "passive";
    }

    /**
     * Only RequestFailure carries a kind; any other throwable, and any kind not listed, reports
     * "local_internal".
     */
    private static String category(Throwable failure) {
        if (failure instanceof DoorLocalHttpsClient.RequestFailure) {
            switch (((DoorLocalHttpsClient.RequestFailure) failure).kind) {
                case ENDPOINT_TRANSPORT:
                    return "endpoint_transport";
                case RESPONSE_TRANSPORT:
                    return "response_transport";
                case RESPONSE_INVALID:
                    return "response_invalid";
                case TLS_PIN_MISMATCH:
                    return "pin_mismatch";
                case HTTP_BUSINESS:
                    return "http_business";
                default:
                    return "local_internal";
            }
        }
        return "local_internal";
    }

    /**
     * Codes not in this list, including whatever failureCode returns for unrecognised errors, are
     * reported as "OTHER".
     */
    private static String safeCode(Throwable failure) {
        String code = DoorLocalNetworkPolicy.failureCode(failure);
        if ("LOCAL_HTTPS_RESPONSE_INTERRUPTED".equals(code)
                || "LOCAL_HTTPS_RESPONSE_INVALID".equals(code)
                || "MEMBER_CHALLENGE_BUSY".equals(code)
                || "MEMBER_CHALLENGE_INVALID".equals(code)
                || "MEMBER_SESSION_BUSY".equals(code)
                || "MEMBER_REQUIRED".equals(code)
                || "MEMBER_SESSION_REQUIRED".equals(code)
                || "STORE_UNAVAILABLE".equals(code)
                || "ATTENDANCE_SNAPSHOT_UNAVAILABLE".equals(code)
                || "MEMBER_PROFILE_INVALID".equals(code)) {
            return code;
        }
        return "OTHER";
    }

    private static String timestamp() {
        // A new formatter is built on each call, with Locale.ROOT for ASCII digits and Z for a
        // numeric offset such as +0000.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ROOT).format(new Date());
    }

    /**
     * Mutable per-refresh state written by the static methods. It starts in the "challenge" phase
     * with its timer already running from construction.
     */
    static final class Operation {
        final long generation;
        final String refreshMode;
        final long[] phaseDurationsMs = new long[5];
        String phase = "challenge";
        long phaseStartedAtMs = SystemClock.elapsedRealtime();
        boolean memorySessionUsed;
        boolean endpointRecoveryUsed;

        Operation(long generation, String refreshMode) {
            // Negative generations are clamped, so -5 is stored as 0.
            this.generation = Math.max(0L, generation);
            this.refreshMode = allowedRefreshMode(refreshMode);
        }
    }

    private static final class Snapshot {
        final long generation;
        final String refreshMode;
        final String phase;
        final long[] phaseDurationsMs;
        final String httpCategory;
        final boolean memorySessionUsed;
        final boolean endpointRecoveryUsed;
        final String errorCode;

        Snapshot(Operation operation, String httpCategory, String errorCode) {
            this.generation = operation.generation;
            this.refreshMode = operation.refreshMode;
            this.phase = allowedPhase(operation.phase);
            // The durations are cloned so that later beginPhase calls on the same Operation do not
            // alter the frozen failure.
            this.phaseDurationsMs = operation.phaseDurationsMs.clone();
            this.httpCategory = httpCategory;
            this.memorySessionUsed = operation.memorySessionUsed;
            this.endpointRecoveryUsed = operation.endpointRecoveryUsed;
            this.errorCode = errorCode;
        }

        /**
         * A fresh Operation has never had a phase closed, so every duration exports as 0,
         * alongside generation 0, "passive", phase "challenge", category "none" and code "NONE".
         */
        static Snapshot empty() {
            return new Snapshot(new Operation(0L, "passive"), "none", "NONE");
        }
    }
}
