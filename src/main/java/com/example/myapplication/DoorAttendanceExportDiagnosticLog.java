/*
 * Records diagnostics for one attendance export at a time and keeps a frozen copy of the latest
 * generation's failure, which it renders as JSON text. begin creates an Operation, records its
 * generation as the latest and discards any stored failure; callers attach it as the static
 * current operation, and phase, transport, Wi-Fi and cache hooks then update its fields under the
 * class lock. Most hooks that take an Operation ignore it unless it is both attached and of the
 * latest generation, so an older export cannot overwrite newer data. success or failure closes the
 * running phase and detaches the operation; for the latest generation they clear the stored
 * failure or replace it with a Snapshot that export() prints, and export() prints an empty
 * snapshot when none is stored.
 */
package com.example.myapplication;

import android.os.SystemClock;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Retains only the newest failed export's sanitized in-memory diagnostics.
 */
final class DoorAttendanceExportDiagnosticLog {
    /**
     * Upper bound for every duration or age written into the log: a longer interval is reported as
     * 120000 ms and a negative one as 0.
     */
    private static final long MAX_DIAGNOSTIC_DURATION_MS = 120_000L;

    /**
     * Immutable copy of an Operation taken at failure time, so later changes to the live operation
     * cannot alter what export() prints. Derived ages and latencies are computed once here,
     * relative to the moment of capture.
     */
    private final static class Snapshot {
        final long generation;
        final String scope;
        final String format;
        final int dayCount;
        final String requestId;
        final String phase;
        final long[] phaseDurationsMs;
        final long bytes;
        final long rows;
        final int responseStatus;
        final String responseContentType;
        final long declaredContentLength;
        final boolean chunked;
        final long firstByteLatencyMs;
        final long lastProgressAgeMs;
        final String transportTermination;
        final boolean scanPauseAcknowledged;
        final long scanPauseWaitMs;
        final boolean capturedWifiLost;
        final boolean wifiAvailableBeforeScanPause;
        final boolean wifiAvailableAfterScanPause;
        final long wifiRecoveryWaitMs;
        final String latestWifiEvent;
        final long latestWifiEventAgeMs;
        final String latestWifiEventBleState;
        final int latestWifiEventLeaseCount;
        final String latestWifiBand;
        final boolean httpsStarted;
        final boolean sessionRebuilt;
        final boolean endpointRecoveryUsed;
        final String source;
        final String operation;
        final String cacheOutcome;
        final boolean networkReleasedBeforeLocalPrepare;
        final String httpCategory;
        final String errorCode;

        Snapshot(Operation operation, String httpCategory, String errorCode) {
            this.generation = operation.generation;
            this.scope = operation.scope;
            this.format = operation.format;
            this.dayCount = operation.dayCount;
            this.requestId = operation.requestId;
            // The phase is filtered again, so any name outside the known set is stored as
            // "response_body".
            this.phase = allowedPhase(operation.phase);
            // Cloned so that a later finishPhase on the same operation, for example from a second
            // success or failure call, cannot change the durations already captured.
            this.phaseDurationsMs = operation.phaseDurationsMs.clone();
            this.bytes = operation.bytes;
            this.rows = operation.rows;
            this.responseStatus = operation.responseStatus;
            this.responseContentType = operation.responseContentType;
            this.declaredContentLength = operation.declaredContentLength;
            this.chunked = operation.chunked;
            // One clock read serves as "now" for the progress age below.
            final long nowMs = SystemClock.elapsedRealtime();
            // Latency from body start to first byte, computed only when both timestamps were
            // recorded (0 means unset). Example: body start at 10000 and first byte at 10350 gives
            // 350; a first byte earlier than body start clamps to 0.
            this.firstByteLatencyMs = operation.firstByteAtElapsedMs > 0L
                    && operation.responseBodyStartedAtElapsedMs > 0L
                    ? boundedDuration(operation.firstByteAtElapsedMs
                    - operation.responseBodyStartedAtElapsedMs)
                    : 0L;
            // Age of the last progress at capture time. Example: last progress at 50000 and now
            // 53000 gives 3000; any gap above two minutes reports 120000.
            this.lastProgressAgeMs = operation.lastProgressAtElapsedMs > 0L
                    ? boundedDuration(nowMs - operation.lastProgressAtElapsedMs) : 0L;
            this.transportTermination = operation.transportTermination;
            this.scanPauseAcknowledged = operation.scanPauseAcknowledged;
            this.scanPauseWaitMs = operation.scanPauseWaitMs;
            this.capturedWifiLost = operation.capturedWifiLost;
            this.wifiAvailableBeforeScanPause = operation.wifiAvailableBeforeScanPause;
            this.wifiAvailableAfterScanPause = operation.wifiAvailableAfterScanPause;
            this.wifiRecoveryWaitMs = operation.wifiRecoveryWaitMs;
            this.latestWifiEvent = operation.latestWifiEvent;
            this.latestWifiEventAgeMs = operation.latestWifiEventAgeMs;
            this.latestWifiEventBleState = operation.latestWifiEventBleState;
            this.latestWifiEventLeaseCount = operation.latestWifiEventLeaseCount;
            this.latestWifiBand = operation.latestWifiBand;
            this.httpsStarted = operation.httpsStarted;
            this.sessionRebuilt = operation.sessionRebuilt;
            this.endpointRecoveryUsed = operation.endpointRecoveryUsed;
            this.source = operation.source;
            // The operation label follows the source: only "encrypted_cache" counts as a local
            // export, and every other source, including the default "door_sync", counts as a sync.
            this.operation = "encrypted_cache".equals(operation.source) ? "local_export" : "sync";
            this.cacheOutcome = operation.cacheOutcome;
            this.networkReleasedBeforeLocalPrepare =
                    operation.networkReleasedBeforeLocalPrepare;
            this.httpCategory = httpCategory;
            this.errorCode = errorCode;
        }

        /**
         * Placeholder for export() when no failure is stored: generation 0, personal CSV, zero
         * days, phase "authorize", category "none" and code "NONE". The Operation constructor
         * still gives it a fresh random request id on each call.
         */
        static Snapshot empty() {
            return new Snapshot(new Operation(0L, DoorAttendanceExport.Scope.PERSONAL,
                    DoorAttendanceExport.Format.CSV, 0), "none", "NONE");
        }

        /**
         * Clamps into 0..120000; for example -5 becomes 0 and 300000 becomes 120000.
         */
        private static long boundedDuration(long durationMs) {
            return Math.max(0L, Math.min(MAX_DIAGNOSTIC_DURATION_MS, durationMs));
        }
    }

    /**
     * Shared generator for request ids; each new Operation draws 16 bytes from it.
     */
    private static final SecureRandom REQUEST_ID_RANDOM =
            new SecureRandom();

    /**
     * Target of the hooks that take no Operation argument. It is set by attach and cleared by
     * detach, success or failure of that same instance.
     */
    private static Operation current;
    /**
     * Failure kept for export(); null means none. begin clears it, and so does success of the
     * latest generation.
     */
    private static Snapshot failedExport;
    /**
     * Generation passed to the most recent begin; operations with any other generation are treated
     * as stale by isCurrent, success and failure.
     */
    private static long latestGeneration;

    private DoorAttendanceExportDiagnosticLog() {
    }

    /**
     * Clears the stored failure before anything else, so hasFailure() reports false from the start
     * of a new export. The returned operation is not attached; callers must pass it to attach
     * before the hooks without an Operation argument reach it.
     */
    static synchronized Operation begin(long generation, DoorAttendanceExport.Request request) {
        latestGeneration = Math.max(0L, generation);
        failedExport = null;
        int dayCount = 0;
        try {
            // The day count is inclusive and computed from midnight to midnight in the
            // Asia/Shanghai zone. Example: the same date for from and until gives 0 / 86400000 + 1
            // = 1, and an until three days later gives 4.
            Calendar start = Calendar.getInstance(
                    TimeZone.getTimeZone("Asia/Shanghai"));
            Calendar end = (Calendar) start.clone();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
            // Non-lenient parsing rejects out-of-range fields such as a thirteenth month instead
            // of rolling them over.
            format.setLenient(false);
            format.setTimeZone(start.getTimeZone());
            start.setTime(format.parse(request.from));
            end.setTime(format.parse(request.until));
            // The result is clamped to 0..90, so an until before from gives 0 and a span longer
            // than 90 days reports 90.
            dayCount = (int) Math.max(0L,
                    Math.min(90L, (end.getTimeInMillis() - start.getTimeInMillis()) / 86400000L + 1L));
        } catch (Exception ignored) {
        }
        // Reached with dayCount 0 when either date fails to parse or the request is missing a
        // field, because the catch above swallows the exception.
        return new Operation(generation, request.scope, request.format, dayCount);
    }

    /**
     * Closes the running phase's duration before switching to the new one. Unlike the record
     * hooks, this works on any non-null operation, whether or not it is attached or of the latest
     * generation.
     */
    static synchronized void beginPhase(Operation operation, String phase) {
        if (operation == null) return;
        finishPhase(operation, SystemClock.elapsedRealtime());
        // Unknown phase names are stored as "response_body".
        operation.phase = allowedPhase(phase);
        operation.phaseStartedAtMs = SystemClock.elapsedRealtime();
    }

    /**
     * Same as beginPhase but aimed at the attached operation; does nothing when none is attached.
     */
    static synchronized void beginCurrentPhase(String phase) {
        if (current == null) return;
        finishPhase(current, SystemClock.elapsedRealtime());
        current.phase = allowedPhase(phase);
        current.phaseStartedAtMs = SystemClock.elapsedRealtime();
    }

    /**
     * Sets the flag on whatever operation is attached, without the generation check that the
     * record hooks apply.
     */
    static synchronized void sessionRebuilt() {
        if (current != null) current.sessionRebuilt = true;
    }

    static synchronized void endpointRecoveryUsed() {
        if (current != null) current.endpointRecoveryUsed = true;
    }

    /**
     * Replaces any attached operation without closing its phase or recording an outcome for it.
     */
    static synchronized void attach(Operation operation) {
        current = operation;
    }

    static synchronized Operation currentOperation() {
        return current;
    }

    static synchronized String currentRequestId() {
        return current == null ? null : current.requestId;
    }

    /**
     * Clears only if this instance is still attached, so a late detach from an older export cannot
     * drop a newer attached operation.
     */
    static synchronized void detach(Operation operation) {
        if (current == operation) current = null;
    }

    /**
     * Forwards counters with zero timestamps, so only bytes and rows advance; recordProgress still
     * ignores the call if the attached operation is of an older generation.
     */
    static synchronized void downloaded(long bytes, long rows) {
        if (current == null) return;
        recordProgress(current, bytes, rows, 0L, 0L);
    }

    /**
     * Stores header facts: status is clamped to 0..599, the content type is reduced to a category,
     * and any negative length becomes -1, meaning unknown.
     */
    static synchronized void recordResponseHeaders(Operation operation, int status,
                                                         String contentType,
                                                         long contentLength,
                                                         boolean chunked) {
        if (!isCurrent(operation)) return;
        operation.responseStatus = Math.max(0, Math.min(599, status));
        operation.responseContentType = contentTypeCategory(contentType);
        operation.declaredContentLength = contentLength < 0L ? -1L : contentLength;
        operation.chunked = chunked;
    }

    /**
     * Counters never go back: each stores the larger of its previous value and the new clamped
     * value. Example: a report of 20 MiB stores 16777216, and a later report of 1000 bytes leaves
     * it unchanged. Rows are capped at 27000.
     */
    static synchronized void recordProgress(Operation operation, long bytes,
                                                  long completedRows,
                                                  long firstByteAtElapsedMs,
                                                  long lastProgressAtElapsedMs) {
        if (!isCurrent(operation)) return;
        operation.bytes = Math.max(operation.bytes, Math.max(0L, Math.min(16L * 1024L * 1024L, bytes)));
        operation.rows = Math.max(operation.rows, Math.max(0L, Math.min(27_000L, completedRows)));
        // The first positive first-byte time wins; later values are ignored.
        if (firstByteAtElapsedMs > 0L && operation.firstByteAtElapsedMs == 0L) {
            operation.firstByteAtElapsedMs = firstByteAtElapsedMs;
        }
        // The last-progress time only moves forward, and zero means "no timestamp in this report".
        if (lastProgressAtElapsedMs > 0L) {
            operation.lastProgressAtElapsedMs = Math.max(
                    operation.lastProgressAtElapsedMs, lastProgressAtElapsedMs);
        }
    }

    /**
     * Stamps the body start once, from the clock at the first call.
     */
    static synchronized void responseBodyStarted(Operation operation) {
        if (isCurrent(operation) && operation.responseBodyStartedAtElapsedMs == 0L) {
            operation.responseBodyStartedAtElapsedMs =
                    SystemClock.elapsedRealtime();
        }
    }

    /**
     * Any termination outside the known set is stored as "none".
     */
    static synchronized void recordTransportTermination(Operation operation, String termination) {
        if (!isCurrent(operation)) return;
        operation.transportTermination = allowedTransportTermination(termination);
    }

    /**
     * The wait is clamped to 0..2000 ms.
     */
    static synchronized void recordScanPause(Operation operation,
                                                   boolean acknowledged,
                                                   long waitMs) {
        if (!isCurrent(operation)) return;
        operation.scanPauseAcknowledged = acknowledged;
        operation.scanPauseWaitMs = Math.max(0L, Math.min(2_000L, waitMs));
    }

    static synchronized void recordNetworkLost(Operation operation) {
        if (isCurrent(operation)) operation.capturedWifiLost = true;
    }

    /**
     * A null Boolean leaves the earlier value in place, so a caller can report the before and
     * after availability in separate calls.
     */
    static synchronized void recordWifiPreflight(Operation operation,
                                                       Boolean availableBeforeScanPause,
                                                       Boolean availableAfterScanPause,
                                                       long recoveryWaitMs) {
        if (!isCurrent(operation)) return;
        if (availableBeforeScanPause != null) {
            operation.wifiAvailableBeforeScanPause = availableBeforeScanPause;
        }
        if (availableAfterScanPause != null) {
            operation.wifiAvailableAfterScanPause = availableAfterScanPause;
        }
        // Keeps the longest recovery wait seen, each value clamped to 0..8000 ms.
        operation.wifiRecoveryWaitMs = Math.max(operation.wifiRecoveryWaitMs,
                Math.max(0L, Math.min(8_000L, recoveryWaitMs)));
        // Copies the newest observation from DoorRadioNetworkDiagnosticLog into the operation at
        // this moment; later radio events are not picked up unless this method runs again.
        DoorRadioNetworkDiagnosticLog.WifiObservation latest =
                DoorRadioNetworkDiagnosticLog.wifiObservation();
        operation.latestWifiEvent = latest.event;
        operation.latestWifiEventBleState = latest.bleScanState;
        // The lease count is clamped to 0..16.
        operation.latestWifiEventLeaseCount = Math.max(0, Math.min(16, latest.leaseCount));
        operation.latestWifiBand = latest.band;
        // The event age is relative to now and bounded like other durations; an observation time
        // of 0 yields age 0.
        operation.latestWifiEventAgeMs = latest.observedAtElapsedMs > 0L
                ? Math.max(0L, Math.min(MAX_DIAGNOSTIC_DURATION_MS,
                SystemClock.elapsedRealtime() - latest.observedAtElapsedMs))
                : 0L;
    }

    static synchronized void httpsStarted(Operation operation) {
        if (isCurrent(operation)) operation.httpsStarted = true;
    }

    /**
     * Unknown outcomes are stored as "miss".
     */
    static synchronized void cacheOutcome(String outcome) {
        if (current == null) return;
        current.cacheOutcome = allowedCacheOutcome(outcome);
    }

    /**
     * Any source other than "encrypted_cache" is stored as "door_sync".
     */
    static synchronized void source(String source) {
        if (current == null) return;
        current.source = "encrypted_cache".equals(source)
                ? "encrypted_cache" : "door_sync";
    }

    static synchronized void networkReleasedBeforeLocalPrepare() {
        if (current != null) current.networkReleasedBeforeLocalPrepare = true;
    }

    /**
     * Finishes the phase and detaches even for a stale operation, but clears the stored failure
     * only for the latest generation, so an older export's success cannot erase a newer export's
     * failure.
     */
    static synchronized void success(Operation operation) {
        if (operation == null) return;
        finishPhase(operation, SystemClock.elapsedRealtime());
        if (current == operation) current = null;
        if (operation.generation != latestGeneration) return;
        failedExport = null;
    }

    /**
     * The phase is closed before the Snapshot copies the durations, so the time spent in the
     * failing phase is included. A failure from an older generation is dropped.
     */
    static synchronized void failure(Operation operation, Throwable throwable) {
        if (operation == null) return;
        finishPhase(operation, SystemClock.elapsedRealtime());
        if (current == operation) current = null;
        if (operation.generation != latestGeneration) return;
        failedExport = new Snapshot(operation, category(throwable), safeCode(throwable));
    }

    static synchronized boolean hasFailure() {
        return failedExport != null;
    }

    /**
     * Builds the JSON by string concatenation. The duration slots are printed in phaseIndex order
     * (0 authorize ... 7 save), bytes and rows are printed only as buckets, and capturedAt is the
     * time of this call, not of the failure.
     */
    static synchronized String export() {
        Snapshot snapshot = failedExport;
        if (snapshot == null) snapshot = Snapshot.empty();
        return "{\n"
                + "  \"format\": \"REFU_APP_ATTENDANCE_EXPORT_DIAGNOSTIC_V1\",\n"
                + "  \"schemaVersion\": 4,\n"
                + "  \"capturedAt\": \"" + timestamp() + "\",\n"
                + "  \"app\": {\n"
                + "    \"versionName\": \"2.55\",\n"
                + "    \"versionCode\": 155,\n"
                + "    \"gitShortHash\": \"0b896844371e-dirty\"\n"
                + "  },\n"
                + "  \"scope\": \"" + snapshot.scope + "\",\n"
                + "  \"fileFormat\": \"" + snapshot.format + "\",\n"
                + "  \"operation\": \"" + snapshot.operation + "\",\n"
                + "  \"source\": \"" + snapshot.source + "\",\n"
                + "  \"cacheOutcome\": \"" + snapshot.cacheOutcome + "\",\n"
                + "  \"dayCount\": " + snapshot.dayCount + ",\n"
                + "  \"operationGeneration\": " + snapshot.generation + ",\n"
                + "  \"requestId\": \"" + snapshot.requestId + "\",\n"
                + "  \"failurePhase\": \"" + snapshot.phase + "\",\n"
                + "  \"authorizeDurationMs\": " + snapshot.phaseDurationsMs[0] + ",\n"
                + "  \"downloadDurationMs\": " + snapshot.phaseDurationsMs[1] + ",\n"
                + "  \"validateDurationMs\": " + snapshot.phaseDurationsMs[2] + ",\n"
                + "  \"encryptDurationMs\": " + snapshot.phaseDurationsMs[3] + ",\n"
                + "  \"commitDurationMs\": " + snapshot.phaseDurationsMs[4] + ",\n"
                + "  \"decryptDurationMs\": " + snapshot.phaseDurationsMs[5] + ",\n"
                + "  \"convertDurationMs\": " + snapshot.phaseDurationsMs[6] + ",\n"
                + "  \"saveDurationMs\": " + snapshot.phaseDurationsMs[7] + ",\n"
                + "  \"byteRange\": \"" + byteRange(snapshot.bytes) + "\",\n"
                + "  \"rowRange\": \"" + rowRange(snapshot.rows) + "\",\n"
                + "  \"httpStatus\": " + snapshot.responseStatus + ",\n"
                + "  \"contentTypeCategory\": \"" + snapshot.responseContentType + "\",\n"
                + "  \"declaredContentLength\": " + snapshot.declaredContentLength + ",\n"
                + "  \"chunked\": " + snapshot.chunked + ",\n"
                + "  \"firstByteLatencyMs\": " + snapshot.firstByteLatencyMs + ",\n"
                + "  \"lastProgressAgeMs\": " + snapshot.lastProgressAgeMs + ",\n"
                + "  \"transportTermination\": \"" + snapshot.transportTermination + "\",\n"
                + "  \"scanPauseAcknowledged\": " + snapshot.scanPauseAcknowledged + ",\n"
                + "  \"scanPauseWaitMs\": " + snapshot.scanPauseWaitMs + ",\n"
                + "  \"wifiAvailableBeforeScanPause\": " + snapshot.wifiAvailableBeforeScanPause + ",\n"
                + "  \"wifiAvailableAfterScanPause\": " + snapshot.wifiAvailableAfterScanPause + ",\n"
                + "  \"wifiRecoveryWaitMs\": " + snapshot.wifiRecoveryWaitMs + ",\n"
                + "  \"latestWifiEvent\": \"" + snapshot.latestWifiEvent + "\",\n"
                + "  \"latestWifiEventAgeMs\": " + snapshot.latestWifiEventAgeMs + ",\n"
                + "  \"latestWifiEventBleState\": \"" + snapshot.latestWifiEventBleState + "\",\n"
                + "  \"latestWifiEventLeaseCount\": " + snapshot.latestWifiEventLeaseCount + ",\n"
                + "  \"wifiBandCategory\": \"" + snapshot.latestWifiBand + "\",\n"
                + "  \"httpsStarted\": " + snapshot.httpsStarted + ",\n"
                + "  \"capturedWifiLost\": " + snapshot.capturedWifiLost + ",\n"
                + "  \"sessionRebuilt\": " + snapshot.sessionRebuilt + ",\n"
                + "  \"endpointRecoveryUsed\": " + snapshot.endpointRecoveryUsed + ",\n"
                + "  \"networkReleasedBeforeLocalPrepare\": "
                + snapshot.networkReleasedBeforeLocalPrepare + ",\n"
                + "  \"httpCategory\": \"" + snapshot.httpCategory + "\",\n"
                + "  \"errorCode\": \"" + snapshot.errorCode + "\"\n"
                + "}";
    }

    /**
     * Maps a RequestFailure kind to a label; null, any other throwable and any unlisted kind all
     * yield "local_internal".
     */
    private static String category(Throwable throwable) {
        if (throwable instanceof DoorLocalHttpsClient.RequestFailure) {
            switch (((DoorLocalHttpsClient.RequestFailure) throwable).kind) {
                case ENDPOINT_TRANSPORT: return "endpoint_transport";
                case RESPONSE_TRANSPORT: return "response_transport";
                case RESPONSE_INVALID: return "response_invalid";
                case TLS_PIN_MISMATCH: return "pin_mismatch";
                case HTTP_BUSINESS: return "http_business";
                default: return "local_internal";
            }
        }
        return "local_internal";
    }

    /**
     * First asks DoorLocalNetworkPolicy for a code. If that code is not on the allowlist, walks
     * the cause chain and takes the first trimmed message that is on it. Otherwise the result is
     * "OTHER", so message text off the list never reaches the output.
     */
    private static String safeCode(Throwable throwable) {
        String code = DoorLocalNetworkPolicy.failureCode(throwable);
        if (!isSafeCode(code)) {
            for (Throwable current = throwable; current != null; current = current.getCause()) {
                if (current.getMessage() != null && isSafeCode(current.getMessage().trim())) {
                    code = current.getMessage().trim();
                    break;
                }
            }
        }
        return isSafeCode(code) ? code : "OTHER";
    }

    /**
     * Exact, case-sensitive allowlist; null never matches.
     */
    private static boolean isSafeCode(String value) {
        return "ATTENDANCE_MOBILE_EXPORT_UNSUPPORTED".equals(value)
                || "ATTENDANCE_READER_REQUIRED".equals(value)
                || "MEMBER_SESSION_REQUIRED".equals(value)
                || "MEMBER_SESSION_EXPIRED".equals(value)
                || "MEMBER_REQUIRED".equals(value)
                || "ATTENDANCE_EXPORT_UNAVAILABLE".equals(value)
                || "ATTENDANCE_EXPORT_TOO_LARGE".equals(value)
                || "ATTENDANCE_EXPORT_CSV_INVALID".equals(value)
                || "ATTENDANCE_EXPORT_CSV_UTF8_INVALID".equals(value)
                || "ATTENDANCE_EXPORT_CSV_HEADER_INVALID".equals(value)
                || "ATTENDANCE_EXPORT_CSV_ROW_INVALID".equals(value)
                || "ATTENDANCE_EXPORT_CSV_UNTERMINATED_QUOTE".equals(value)
                || "ATTENDANCE_EXPORT_BODY_TOO_LARGE".equals(value)
                || "ATTENDANCE_EXPORT_HTTP_ERROR".equals(value)
                || "ATTENDANCE_EXPORT_CONTENT_TYPE_INVALID".equals(value)
                || "ATTENDANCE_EXPORT_DECLARED_LENGTH_INVALID".equals(value)
                || "ATTENDANCE_EXPORT_BODY_TRUNCATED".equals(value)
                || "ATTENDANCE_EXPORT_IDLE_TIMEOUT".equals(value)
                || "ATTENDANCE_EXPORT_TOTAL_TIMEOUT".equals(value)
                || "ATTENDANCE_EXPORT_NETWORK_LOST".equals(value)
                || "ATTENDANCE_EXPORT_WIFI_NOT_AVAILABLE_AFTER_SCAN_PAUSE".equals(value)
                || "ATTENDANCE_EXPORT_CANCELLED".equals(value)
                || "ATTENDANCE_EXPORT_BLE_SCAN_PAUSE_TIMEOUT".equals(value)
                || "ATTENDANCE_EXPORT_XLSX_WRITE_FAILED".equals(value)
                || "ATTENDANCE_EXPORT_CACHE_INVALID".equals(value)
                || "ATTENDANCE_EXPORT_CACHE_UNAVAILABLE".equals(value)
                || "ATTENDANCE_CACHE_EXPIRED".equals(value)
                || "ATTENDANCE_CACHE_INVALID".equals(value)
                || "ATTENDANCE_CACHE_MATERIALIZE_FAILED".equals(value)
                || "ATTENDANCE_CACHE_KEY_UNAVAILABLE".equals(value)
                || "ATTENDANCE_CACHE_IV_UNAVAILABLE".equals(value)
                || "ATTENDANCE_CACHE_ENCRYPT_FAILED".equals(value)
                || "ATTENDANCE_CACHE_WRITE_FAILED".equals(value)
                || "ATTENDANCE_CACHE_COMMIT_FAILED".equals(value)
                || "ATTENDANCE_EXPORT_SYNC_CANCELLED".equals(value)
                || "ATTENDANCE_EXPORT_SYNC_TIMEOUT".equals(value)
                || "ATTENDANCE_EXPORT_OPERATION_STALE".equals(value)
                || "LOCAL_WIFI_REQUIRED".equals(value)
                || "DOOR_LAN_UNREACHABLE".equals(value)
                || "LOCAL_HTTPS_FAILED".equals(value)
                || "LOCAL_HTTPS_RESPONSE_INTERRUPTED".equals(value)
                || "LOCAL_HTTPS_RESPONSE_INVALID".equals(value);
    }

    /**
     * An operation counts as current only when it is non-null, is the attached instance and
     * carries the latest generation.
     */
    private static boolean isCurrent(Operation operation) {
        return operation != null && current == operation
                && operation.generation == latestGeneration;
    }

    /**
     * Stores the larger of the slot's old value and the bounded elapsed time, rather than a sum.
     * Because the start time is not reset, a second call for the same phase only extends the
     * value. Aliases share a slot: response_headers lasting 300 ms and then response_body lasting
     * 900 ms both land in slot 1, which ends at 900.
     */
    private static void finishPhase(Operation operation, long nowMs) {
        int index = phaseIndex(operation.phase);
        if (index >= 0 && operation.phaseStartedAtMs > 0L) {
            operation.phaseDurationsMs[index] =
                    Math.max(operation.phaseDurationsMs[index],
                            Math.max(0L, Math.min(MAX_DIAGNOSTIC_DURATION_MS,
                                    nowMs - operation.phaseStartedAtMs)));
        }
    }

    /**
     * Groups phase aliases into the eight duration slots; -1 marks a name with no slot, which
     * finishPhase skips.
     */
    private static int phaseIndex(String phase) {
        if ("wifi".equals(phase) || "authorize".equals(phase)
                || "endpoint_recovery".equals(phase)) return 0;
        if ("download".equals(phase) || "response_headers".equals(phase)
                || "response_body".equals(phase)) return 1;
        if ("validate".equals(phase) || "csv_validate".equals(phase)) return 2;
        if ("encrypt".equals(phase)) return 3;
        if ("commit".equals(phase) || "cache_commit".equals(phase)) return 4;
        if ("decrypt".equals(phase)) return 5;
        if ("convert".equals(phase)) return 6;
        if ("save".equals(phase)) return 7;
        return -1;
    }

    /**
     * Keeps known phase names and maps everything else, including null, to "response_body".
     */
    private static String allowedPhase(String phase) {
        if ("wifi".equals(phase) || "authorize".equals(phase)
                || "endpoint_recovery".equals(phase)
                || "response_headers".equals(phase)
                || "response_body".equals(phase)
                || "download".equals(phase) || "csv_validate".equals(phase)
                || "validate".equals(phase) || "encrypt".equals(phase)
                || "cache_commit".equals(phase) || "commit".equals(phase)
                || "decrypt".equals(phase) || "convert".equals(phase)
                || "save".equals(phase)) return phase;
        return "response_body";
    }

    /**
     * Keeps the four known outcomes; anything else, including null, becomes "miss".
     */
    private static String allowedCacheOutcome(String outcome) {
        if ("hit".equals(outcome) || "expired".equals(outcome)
                || "invalid".equals(outcome) || "evicted".equals(outcome)) {
            return outcome;
        }
        return "miss";
    }

    /**
     * Trims, lowercases and matches by prefix, so parameters are allowed: "Text/CSV;
     * charset=utf-8" gives "csv", while a blank or null type gives "none".
     */
    private static String contentTypeCategory(String contentType) {
        if (contentType == null || contentType.trim().isEmpty()) return "none";
        final String value = contentType.trim().toLowerCase(Locale.ROOT);
        if (value.startsWith("text/csv")) return "csv";
        if (value.startsWith("application/json") || value.startsWith("text/json")) return "json";
        return "other";
    }

    /**
     * Keeps the eight known terminations; anything else becomes "none".
     */
    private static String allowedTransportTermination(String termination) {
        if ("completed".equals(termination) || "body_too_large".equals(termination)
                || "network_lost".equals(termination) || "cancelled".equals(termination)
                || "operation_closed".equals(termination) || "remote_eof".equals(termination)
                || "idle_timeout".equals(termination) || "total_timeout".equals(termination)) {
            return termination;
        }
        return "none";
    }

    /**
     * Produces 32 lowercase hex characters; masking with 0xff turns byte -1 into "ff" instead of a
     * sign-extended value.
     */
    private static String newRequestId() {
        byte[] bytes = new byte[16];
        REQUEST_ID_RANDOM.nextBytes(bytes);
        StringBuilder builder = new StringBuilder(32);
        for (byte value : bytes) builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return builder.toString();
    }

    /**
     * Bucket bounds are inclusive: 16384 bytes gives "1-16KiB", and 20000 bytes gives "17-256KiB".
     */
    private static String byteRange(long bytes) {
        if (bytes <= 0L) return "0";
        if (bytes <= 16L * 1024L) return "1-16KiB";
        if (bytes <= 256L * 1024L) return "17-256KiB";
        if (bytes <= 2L * 1024L * 1024L) return "257KiB-2MiB";
        return "2-16MiB";
    }

    /**
     * Row buckets with inclusive bounds; for example 2000 gives "101-2000" and 2001 gives
     * "2001-27000".
     */
    private static String rowRange(long rows) {
        if (rows <= 0L) return "0";
        if (rows <= 100L) return "1-100";
        if (rows <= 2_000L) return "101-2000";
        return "2001-27000";
    }

    /**
     * A new formatter on each call, using the device default time zone with a numeric offset such
     * as +0800.
     */
    private static String timestamp() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ROOT)
                .format(new Date());
    }

    /**
     * Live, mutable state of one export attempt. The log's synchronized methods update it, and a
     * Snapshot copies it when a failure is recorded.
     */
    static final class Operation {
        final long generation;
        final String scope;
        final String format;
        final int dayCount;
        final String requestId;
        /**
         * Starts in "authorize" with the clock read at construction, so the authorize slot counts
         * from creation until the first beginPhase.
         */
        String phase = "authorize";
        long phaseStartedAtMs = SystemClock.elapsedRealtime();
        /**
         * Eight slots, indexed by phaseIndex.
         */
        final long[] phaseDurationsMs = new long[8];
        long bytes;
        long rows;
        String source = "door_sync";
        String cacheOutcome = "miss";
        int responseStatus;
        String responseContentType = "none";
        /**
         * -1 means no declared length.
         */
        long declaredContentLength = -1L;
        boolean chunked;
        /**
         * For these three timestamps, 0 means not recorded yet.
         */
        long responseBodyStartedAtElapsedMs;
        long firstByteAtElapsedMs;
        long lastProgressAtElapsedMs;
        String transportTermination = "none";
        boolean scanPauseAcknowledged;
        long scanPauseWaitMs;
        boolean capturedWifiLost;
        boolean wifiAvailableBeforeScanPause;
        boolean wifiAvailableAfterScanPause;
        long wifiRecoveryWaitMs;
        /**
         * Defaults that are printed if recordWifiPreflight never runs.
         */
        String latestWifiEvent = "available";
        long latestWifiEventAgeMs;
        String latestWifiEventBleState = "idle";
        int latestWifiEventLeaseCount;
        String latestWifiBand = "unknown";
        boolean httpsStarted;
        boolean sessionRebuilt;
        boolean endpointRecoveryUsed;
        boolean networkReleasedBeforeLocalPrepare;

        /**
         * Normalizes inputs: the generation is floored at 0, any scope other than TEAM (null
         * included) becomes "personal", any format other than XLSX becomes "csv", dayCount is
         * clamped to 0..90, and a fresh request id is drawn.
         */
        Operation(long generation, DoorAttendanceExport.Scope scope,
                  DoorAttendanceExport.Format format, int dayCount) {
            this.generation = Math.max(0L, generation);
            this.scope = scope == DoorAttendanceExport.Scope.TEAM ? "team" : "personal";
            this.format = format == DoorAttendanceExport.Format.XLSX ? "xlsx" : "csv";
            this.dayCount = Math.max(0, Math.min(90, dayCount));
            this.requestId = newRequestId();
        }
    }
}
