/*
 * Keeps one in-memory diagnostic record of the latest endpoint recovery operation, tagged with its
 * operation generation, and renders it as a fixed JSON document. begin starts a fresh record. The
 * discovery, probe, retry and reauthorization recorders change it only when their generation
 * matches, so a stale operation cannot overwrite a newer one. recordFailure may also create a
 * record when none exists. Every value is clamped or mapped to a fixed category, so the export
 * holds counts and categories rather than addresses or raw codes. All access to the shared
 * snapshot goes through class-synchronized methods.
 */
package com.example.myapplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class DoorEndpointRecoveryDiagnosticLog {

    private static final int MAX_DISCOVERY_ROUNDS = 2;
    private static Snapshot snapshot;

    static synchronized void begin(long operationGeneration) {
        // Replaces any earlier record, so only the newest operation is kept.
        snapshot = new Snapshot(operationGeneration);
    }

    static synchronized void clear() {
        snapshot = null;
    }

    static synchronized void recordDiscovery(
            long operationGeneration,
            int round,
            int serviceCount,
            int candidateCount
    ) {
        Snapshot current = current(operationGeneration);
        if (current == null) return;
        current.stage = "discovery";
        // Clamps so a bad caller cannot inflate counts; for example, round 5 becomes 2, 100
        // services become 64, and -1 candidates become 0.
        current.discoveryRounds = clamp(round, 1, MAX_DISCOVERY_ROUNDS);
        current.serviceCount = clamp(serviceCount, 0, 64);
        current.candidateCount = clamp(candidateCount, 0, 8);
    }

    static synchronized void recordProbe(long operationGeneration, String addressFamily) {
        Snapshot current = current(operationGeneration);
        if (current == null) return;
        current.stage = "health_probe";
        // Counts attempts up to 16; any family other than "ipv6", including null, is recorded as
        // ipv4.
        current.probeAttempts = Math.min(16, current.probeAttempts + 1);
        current.addressFamily = "ipv6".equals(addressFamily) ? "ipv6" : "ipv4";
    }

    static synchronized void recordTransportRetry(long operationGeneration) {
        Snapshot current = current(operationGeneration);
        if (current == null) return;
        current.stage = "health_probe";
        current.transportRetryUsed = true;
    }

    static synchronized void recordReauthorizing(long operationGeneration) {
        Snapshot current = current(operationGeneration);
        if (current != null) current.stage = "reauthorizing";
    }

    static synchronized void recordFailure(long operationGeneration, String code) {
        Snapshot current = current(operationGeneration);
        // A snapshot from another generation is left untouched.
        if (current == null && snapshot != null) return;
        // A failure is recorded on a new snapshot only when no operation has begun, so failures
        // before begin are still exported.
        if (current == null) {
            current = new Snapshot(operationGeneration);
            snapshot = current;
        }
        current.stage = "failed";
        current.errorCategory = errorCategory(code);
    }

    static synchronized boolean hasFailure() {
        return snapshot != null && !"none".equals(snapshot.errorCategory);
    }

    static synchronized String export() {
        // Works on a copy taken under the lock; with no record it exports default values with
        // generation 0. Stage, address family and error category only ever hold literals set in
        // this class, so inserting them unescaped keeps the JSON valid.
        Snapshot current = snapshot == null ? new Snapshot(0L) : snapshot.copy();
        return "{\n" +
                "  \"format\": \"REFU_APP_ENDPOINT_RECOVERY_DIAGNOSTIC_V1\",\n" +
                "  \"schemaVersion\": 1,\n" +
                "  \"capturedAt\": \"" + timestamp() + "\",\n" +
                "  \"app\": {\n" +
                "    \"versionName\": \"2.55\",\n" +
                "    \"versionCode\": 155,\n" +
                "    \"gitShortHash\": \"0b896844371e-dirty\"\n" +
                "  },\n" +
                "  \"operationGeneration\": " + current.operationGeneration + ",\n" +
                "  \"stage\": \"" + current.stage + "\",\n" +
                "  \"discoveryRounds\": " + current.discoveryRounds + ",\n" +
                "  \"serviceCount\": " + current.serviceCount + ",\n" +
                "  \"candidateCount\": " + current.candidateCount + ",\n" +
                "  \"addressFamily\": \"" + current.addressFamily + "\",\n" +
                "  \"probeAttempts\": " + current.probeAttempts + ",\n" +
                "  \"transportRetryUsed\": " + current.transportRetryUsed + ",\n" +
                "  \"errorCategory\": \"" + current.errorCategory + "\"\n" +
                "}";
    }

    static boolean isEndpointRecoveryFailure(String code) {
        // The same six codes that errorCategory maps to specific categories; any other code is not
        // an endpoint recovery failure.
        return "DOOR_ENDPOINT_NOT_FOUND".equals(code) ||
                "DOOR_ENDPOINT_DISCOVERY_FAILED".equals(code) ||
                "DOOR_ENDPOINT_PIN_MISMATCH".equals(code) ||
                "DOOR_ENDPOINT_PINNED_CANDIDATE_UNREACHABLE".equals(code) ||
                "DOOR_ENDPOINT_HEALTH_INVALID".equals(code) ||
                "DOOR_ENDPOINT_WIFI_CHANGED".equals(code);
    }

    private static Snapshot current(long operationGeneration) {
        // Negative generations compare as 0, matching how Snapshot stores them.
        return snapshot != null &&
                snapshot.operationGeneration == Math.max(0L, operationGeneration) ?
                snapshot : null;
    }

    private static String errorCategory(String code) {
        // Null and unknown codes fall through to "other", so raw codes never reach the export.
        if ("DOOR_ENDPOINT_NOT_FOUND".equals(code)) return "not_found";
        if ("DOOR_ENDPOINT_DISCOVERY_FAILED".equals(code)) return "discovery_failed";
        if ("DOOR_ENDPOINT_PIN_MISMATCH".equals(code)) return "pin_mismatch";
        if ("DOOR_ENDPOINT_PINNED_CANDIDATE_UNREACHABLE".equals(code)) {
            return "candidate_unreachable";
        }
        if ("DOOR_ENDPOINT_HEALTH_INVALID".equals(code)) return "health_invalid";
        if ("DOOR_ENDPOINT_WIFI_CHANGED".equals(code)) return "wifi_changed";
        return "other";
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static String timestamp() {
        // Local time with milliseconds and a numeric zone offset, formatted with the root locale
        // so digits do not vary by device language.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ROOT)
                .format(new Date());
    }

    /**
     * Mutable fields start at the values an idle operation exports; only the generation is fixed.
     */
    private static final class Snapshot {
        final long operationGeneration;
        String stage = "idle";
        int discoveryRounds;
        int serviceCount;
        int candidateCount;
        String addressFamily = "none";
        int probeAttempts;
        boolean transportRetryUsed;
        String errorCategory = "none";

        Snapshot(long operationGeneration) {
            this.operationGeneration = Math.max(0L, operationGeneration);
        }

        Snapshot copy() {
            Snapshot copy = new Snapshot(operationGeneration);
            copy.stage = stage;
            copy.discoveryRounds = discoveryRounds;
            copy.serviceCount = serviceCount;
            copy.candidateCount = candidateCount;
            copy.addressFamily = addressFamily;
            copy.probeAttempts = probeAttempts;
            copy.transportRetryUsed = transportRetryUsed;
            copy.errorCategory = errorCategory;
            return copy;
        }
    }

    private DoorEndpointRecoveryDiagnosticLog() {
    }
}
