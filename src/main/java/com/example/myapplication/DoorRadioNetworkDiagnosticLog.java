/*
 * Keeps one in-memory record of the latest radio and network state and renders it as JSON text on
 * request. That state covers HTTPS timing and outcome, BLE scan and persistent GATT state, Wi-Fi
 * events, foreground operations, route-capture polling, supplementary admin review and
 * administrator web transactions. Callers report events through static begin, record and finish
 * methods. Each method maps its string inputs to a fixed set of allowed words, clamps numbers and
 * writes them into a Snapshot guarded by the class lock. Several flags only ever turn on until
 * clear() replaces the Snapshot. export() copies that state, adds lease counts from
 * AutoDoorUnlockService and turns durations and ages into coarse ranges.
 */
package com.example.myapplication;

import android.os.SystemClock;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Process-local radio/network diagnostics without identifiers, URLs, PINs, or detailed responses. */
final class DoorRadioNetworkDiagnosticLog {
    /**
     * Every read and write goes through a static synchronized method, so the class lock guards
     * this reference and all of its fields. clear() swaps in a fresh instance rather than
     * resetting fields one by one.
     */
    private static Snapshot snapshot = new Snapshot();

    private DoorRadioNetworkDiagnosticLog() {
    }

    /**
     * Marks the start of one HTTPS request, which finishHttps later measures. Calling it again
     * before finishing restarts the clock and counts a second request. The request count stops at
     * 64 instead of growing, so 70 begins export as 64. An unknown phase is recorded as
     * "local_https", which is distinct from the initial "none" that means no request was ever
     * begun.
     */
    static synchronized void beginHttps(String phase) {
        snapshot.httpsPhase = allowedPhase(phase);
        snapshot.httpsStartedElapsedMs = SystemClock.elapsedRealtime();
        snapshot.httpsRequestCount = Math.min(64, snapshot.httpsRequestCount + 1);
    }

    static synchronized void finishHttps(String resultCategory) {
        // A start time of 0 means beginHttps has not run since the last clear(). In that case only
        // the result is recorded and both durations stay as they were.
        if (snapshot.httpsStartedElapsedMs > 0L) {
            long durationMs = SystemClock.elapsedRealtime() - snapshot.httpsStartedElapsedMs;
            // Clamps a single request to 0..30000 ms. For example, a start at 1000 and a finish at
            // 46000 gives 45000, which is stored as 30000 and added to the running total. That
            // total is itself capped at 120000 ms, so it saturates after four such requests.
            snapshot.httpsDurationMs = Math.max(0L, Math.min(30000L, durationMs));
            snapshot.httpsTotalDurationMs = Math.min(120000L,
                    snapshot.httpsTotalDurationMs + snapshot.httpsDurationMs);
        }
        // hasRelevantFailure reads this value, so any category outside the allowlist becomes
        // "other", which counts as a failure there.
        snapshot.httpsResult = allowedResult(resultCategory);
    }

    /**
     * Records the current scan state and derives a GATT word in which ready wins over connecting.
     * For example, true and true gives "ready", while false and false gives "none". The lease
     * count is read live from AutoDoorUnlockService and capped at 16.
     */
    static synchronized void recordBleScan(String state, boolean persistentReady,
                                           boolean persistentConnecting) {
        snapshot.bleScanState = allowedScanState(state);
        snapshot.persistentGatt = persistentReady
                ? "ready"
                : (persistentConnecting ? "connecting" : "none");
        snapshot.scanOnlyLeaseCount = Math.min(16,
                AutoDoorUnlockService.activeScanOnlyNetworkLeaseCount());
        // While at least one scan-only lease is held, each scan report overwrites the during-lease
        // GATT state. That state was first set at acquisition by recordLeasePersistentGattState.
        if (snapshot.scanOnlyLeaseCount > 0) {
            snapshot.persistentGattDuringLease = snapshot.persistentGatt;
        }
    }

    static synchronized void recordRecovery(String trigger) {
        snapshot.recoveryTrigger = allowedRecoveryTrigger(trigger);
    }

    /**
     * Both flags only move forward here; nothing but clear() sets manualBlePreempted back to
     * false.
     */
    static synchronized void recordManualBlePreemption(boolean httpsClosed) {
        snapshot.manualBlePreempted = true;
        snapshot.preemptedHttpsConnectionClosed = httpsClosed;
    }

    /**
     * Any event other than "lost" or "changed", null included, is stored as "available", and any
     * band other than the two known ones as "unknown". The scan state copied here is whatever the
     * most recent recordBleScan stored, so a scan report that arrives after the Wi-Fi event is not
     * reflected in the observation.
     */
    static synchronized void recordNetworkEvent(String event, String band) {
        snapshot.networkEvent = "lost".equals(event)
                ? "lost"
                : ("changed".equals(event) ? "changed" : "available");
        snapshot.wifiBand = "2.4ghz".equals(band)
                ? "2.4ghz"
                : ("5ghz".equals(band) ? "5ghz" : "unknown");
        snapshot.networkEventElapsedMs = SystemClock.elapsedRealtime();
        snapshot.networkEventBleScanState = snapshot.bleScanState;
        snapshot.networkEventLeaseCount = Math.min(16,
                AutoDoorUnlockService.activeScanOnlyNetworkLeaseCount());
        // The supplementary-review and admin-web loss flags are set only on "lost" and are never
        // cleared here. They therefore record whether the transport was lost at any point during
        // that operation, until clear().
        if ("lost".equals(event)) {
            snapshot.wifiTransportLost = true;
            if ("supplementary_admin_review".equals(snapshot.foregroundOperationOwner)) {
                snapshot.supplementaryReviewWifiTransportLost = true;
            }
            if (snapshot.adminWebActive) {
                snapshot.adminWebWifiTransportLost = true;
            }
        } else if ("available".equals(event)) {
            snapshot.wifiTransportLost = false;
        }
    }

    /**
     * Takes over the single foreground slot without checking the current owner, so a second begin
     * replaces the first owner and restarts the phase at "started". An unknown owner is stored as
     * "none".
     */
    static synchronized void beginForegroundOperation(String owner) {
        snapshot.foregroundOperationOwner = allowedForegroundOwner(owner);
        snapshot.foregroundOperationPhase = "started";
    }

    static synchronized void updateForegroundOperationPhase(String owner, String phase) {
        String allowedOwner = allowedForegroundOwner(owner);
        // Ignores updates from anyone but the current owner. Both sides are compared after
        // normalisation, so an unknown owner (normalised to "none") still matches when no
        // operation is running.
        if (!allowedOwner.equals(snapshot.foregroundOperationOwner)) {
            return;
        }
        snapshot.foregroundOperationPhase = allowedOperationPhase(phase);
    }

    /**
     * Only the current owner can end the operation. Its terminal word stays in the phase while the
     * owner returns to "none", so export shows how the last operation ended. An unknown terminal
     * is stored as "finished".
     */
    static synchronized void finishForegroundOperation(String owner, String terminal) {
        String allowedOwner = allowedForegroundOwner(owner);
        if (!allowedOwner.equals(snapshot.foregroundOperationOwner)) {
            return;
        }
        snapshot.foregroundOperationPhase = allowedTerminal(terminal);
        snapshot.foregroundOperationOwner = "none";
    }

    static synchronized void recordRouteCapturePoll(boolean active, String phase,
                                                    int consecutiveFailures) {
        snapshot.routeAttemptPresent = active;
        snapshot.routePollRecoveryPhase = allowedRouteRecoveryPhase(phase);
        // Clamps the failure count to 0..9, so 12 is stored as 9 and -1 as 0.
        snapshot.routePollConsecutiveFailures = Math.max(0, Math.min(9, consecutiveFailures));
        // Stamps the last successful poll time whenever the normalised phase is "polling". export
        // turns it into an age range, and it stays 0 ("none") until the first such report.
        if ("polling".equals(snapshot.routePollRecoveryPhase)) {
            snapshot.routePollLastSuccessElapsedMs = SystemClock.elapsedRealtime();
        }
    }

    static synchronized void recordProfileRoleCheckPhase(String phase) {
        snapshot.profileRoleCheckPhase = allowedProfilePhase(phase);
    }

    static synchronized void recordSupplementaryAdminReview(boolean scannerStopped,
                                                            String phase,
                                                            boolean leaseContinuous) {
        // The scanner-stopped flag and the phase are overwritten on every call.
        snapshot.supplementaryReviewScannerStopped = scannerStopped;
        snapshot.supplementaryReviewPhase = allowedSupplementaryReviewPhase(phase);
        // The &= makes continuity sticky: one report of false keeps it false for the rest of the
        // snapshot, even if later calls pass true. Only clear() restores the initial true.
        snapshot.supplementaryReviewLeaseContinuous &= leaseContinuous;
        // "scan_pause" starts a review, so the read-retry count and terminal from any earlier
        // review are reset before recordSupplementaryReadRetry adds to them.
        if ("scan_pause".equals(phase)) {
            snapshot.supplementaryReadRetryCount = 0;
            snapshot.supplementaryReadTerminal = "none";
        }
    }

    static synchronized void finishSupplementaryAdminReview(String releaseReason) {
        snapshot.supplementaryReviewReleaseReason =
                allowedSupplementaryReviewReleaseReason(releaseReason);
    }

    /**
     * Trigger, operation class and phase reflect the latest call. Any operation class other than
     * "write" is stored as "read". The scanner-stopped, write-started and reconciling flags are
     * OR-ed in and stay true once set until clear(). Each call marks the transaction active, which
     * makes recordNetworkEvent attribute a Wi-Fi loss to it.
     */
    static synchronized void recordAdminWebTransaction(String trigger, String operationClass,
                                                       String phase,
                                                       boolean scannerStopped,
                                                       boolean writeStarted,
                                                       boolean reconciling) {
        snapshot.adminWebTrigger = allowedAdminWebTrigger(trigger);
        snapshot.adminWebOperationClass = "write".equals(operationClass) ? "write" : "read";
        snapshot.adminWebPhase = allowedAdminWebPhase(phase);
        snapshot.adminWebScannerStopped |= scannerStopped;
        snapshot.adminWebWriteStarted |= writeStarted;
        snapshot.adminWebReconciling |= reconciling;
        snapshot.adminWebActive = true;
        // The start time is taken only on the first call after clear(). Later calls and later
        // transactions keep it, so every finish measures from that first call.
        if (snapshot.adminWebStartedElapsedMs == 0L) {
            snapshot.adminWebStartedElapsedMs = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Ends the transaction and stores its terminal and release reason, each defaulting to "none"
     * when unknown. Clearing adminWebActive stops recordNetworkEvent from setting the admin-web
     * loss flag.
     */
    static synchronized void finishAdminWebTransaction(String terminal, String releaseReason) {
        snapshot.adminWebTerminal = allowedAdminWebTerminal(terminal);
        snapshot.adminWebReleaseReason = allowedAdminWebReleaseReason(releaseReason);
        snapshot.adminWebActive = false;
        // Clamps the measured span to 0..60000 ms. For example, a span of 75 s is stored as 60000,
        // which export shows as "over_15s". Without a prior recordAdminWebTransaction the start is
        // 0 and the duration keeps its old value.
        if (snapshot.adminWebStartedElapsedMs > 0L) {
            snapshot.adminWebDurationMs = Math.max(0L, Math.min(60000L,
                    SystemClock.elapsedRealtime() - snapshot.adminWebStartedElapsedMs));
        }
    }

    /**
     * Derives the same ready-over-connecting word as recordBleScan. Acquisition sets both the
     * at-acquire and during-lease states, so later scan reports can overwrite only the latter. Any
     * boundary other than "acquired" or "released" is ignored.
     */
    static synchronized void recordLeasePersistentGattState(String boundary,
                                                            boolean persistentReady,
                                                            boolean persistentConnecting) {
        String state = persistentReady ? "ready"
                : (persistentConnecting ? "connecting" : "none");
        if ("acquired".equals(boundary)) {
            snapshot.persistentGattAtLeaseAcquire = state;
            snapshot.persistentGattDuringLease = state;
        } else if ("released".equals(boundary)) {
            snapshot.persistentGattAtLeaseRelease = state;
        }
    }

    /**
     * Copies the state that the last recordNetworkEvent stored into a new object, so the caller's
     * view does not change with later events. A time of 0 means no event has been recorded since
     * clear().
     */
    static synchronized WifiObservation wifiObservation() {
        return new WifiObservation(snapshot.networkEvent, snapshot.wifiBand,
                snapshot.networkEventElapsedMs, snapshot.networkEventBleScanState,
                snapshot.networkEventLeaseCount);
    }

    /**
     * Resets every field to its Snapshot default, including the flags that cannot otherwise be
     * turned off and the start times for HTTPS and admin-web durations.
     */
    static synchronized void clear() {
        snapshot = new Snapshot();
    }

    /**
     * Owner and queue time are overwritten on each call, with the queue time clamped to 0..60000
     * ms. The preempted flag is OR-ed in, so one preemption stays visible until clear().
     */
    static synchronized void recordHttpsCoordinator(String owner, long queueMs, boolean preempted) {
        snapshot.httpsCoordinatorOwner = allowedHttpsCoordinatorOwner(owner);
        snapshot.httpsCoordinatorQueueMs = Math.max(0L, Math.min(60000L, queueMs));
        snapshot.httpsCoordinatorPreempted |= preempted;
    }

    /**
     * The retry count is clamped to 0..1 and never decreases. For example, calls passing 1 and
     * then 0 leave it at 1 until a "scan_pause" review report or clear() resets it. Any terminal
     * other than "retrying" or "completed", null included, is stored as "failed".
     */
    static synchronized void recordSupplementaryReadRetry(int retryCount, String terminal) {
        snapshot.supplementaryReadRetryCount =
                Math.max(snapshot.supplementaryReadRetryCount,
                        Math.max(0, Math.min(1, retryCount)));
        snapshot.supplementaryReadTerminal = "retrying".equals(terminal)
                ? "retrying"
                : ("completed".equals(terminal) ? "completed" : "failed");
    }

    /**
     * Returns true for any recorded HTTPS result other than none or "ok". For example, "cancelled"
     * and "other" both count, while a snapshot with no finished request does not.
     */
    static synchronized boolean hasRelevantFailure() {
        return !"none".equals(snapshot.httpsResult)
                && !"ok".equals(snapshot.httpsResult);
    }

    /**
     * Holding the class lock keeps the copy consistent. The lease counts come from
     * AutoDoorUnlockService at export time rather than from the snapshot. Every snapshot string
     * field is only ever assigned a literal from this class, and these are inserted between quotes
     * without escaping. The single-request HTTPS duration is emitted in milliseconds, while total,
     * queue and admin-web durations pass through durationRange. The route poll time is emitted as
     * an age relative to now.
     */
    static synchronized String export() {
        Snapshot copy = snapshot.copy();
        ScanOnlyNetworkLeaseRegistry.DiagnosticSnapshot leaseSnapshot =
                AutoDoorUnlockService.scanOnlyNetworkLeaseDiagnostics();
        return "{\n"
                + "  \"format\": \"REFU_APP_RADIO_NETWORK_DIAGNOSTIC_V1\",\n"
                + "  \"schemaVersion\": 6,\n"
                + "  \"capturedAt\": \"" + timestamp() + "\",\n"
                + "  \"app\": {\n"
                + "    \"versionName\": \"2.55\",\n"
                + "    \"versionCode\": 155,\n"
                + "    \"gitShortHash\": \"0b896844371e-dirty\"\n"
                + "  },\n"
                + "  \"bleScanState\": \"" + copy.bleScanState + "\",\n"
                + "  \"persistentGatt\": \"" + copy.persistentGatt + "\",\n"
                + "  \"scanOnlyLeaseCount\": " + copy.scanOnlyLeaseCount + ",\n"
                + "  \"leaseOwners\": {\n"
                + "    \"cancellable\": " + leaseSnapshot.cancellable + ",\n"
                + "    \"nonCancellable\": " + leaseSnapshot.nonCancellable + ",\n"
                + "    \"backgroundReads\": " + leaseSnapshot.backgroundReads + ",\n"
                + "    \"endpointRecovery\": " + leaseSnapshot.endpointRecovery + ",\n"
                + "    \"attendance\": " + leaseSnapshot.attendance + ",\n"
                + "    \"foreground\": " + leaseSnapshot.foreground + ",\n"
                + "    \"routeCapturePoll\": " + leaseSnapshot.routeCapturePoll + ",\n"
                + "    \"profileRoleCheck\": " + leaseSnapshot.profileRoleCheck + ",\n"
                + "    \"supplementaryAdminReview\": " + leaseSnapshot.supplementaryAdminReview + ",\n"
                + "    \"oldestAgeRange\": \"" + leaseSnapshot.oldestAgeRange + "\"\n"
                + "  },\n"
                + "  \"manualBlePreempted\": " + copy.manualBlePreempted + ",\n"
                + "  \"preemptedHttpsConnectionClosed\": "
                + copy.preemptedHttpsConnectionClosed + ",\n"
                + "  \"httpsPhase\": \"" + copy.httpsPhase + "\",\n"
                + "  \"httpsDurationMs\": " + copy.httpsDurationMs + ",\n"
                + "  \"httpsRequestCount\": " + copy.httpsRequestCount + ",\n"
                + "  \"httpsTotalDurationRange\": \""
                + durationRange(copy.httpsTotalDurationMs) + "\",\n"
                + "  \"httpsResult\": \"" + copy.httpsResult + "\",\n"
                + "  \"recoveryTrigger\": \"" + copy.recoveryTrigger + "\",\n"
                + "  \"networkEvent\": \"" + copy.networkEvent + "\",\n"
                + "  \"wifiBand\": \"" + copy.wifiBand + "\",\n"
                + "  \"wifiTransportLost\": " + copy.wifiTransportLost + ",\n"
                + "  \"foregroundOperation\": {\n"
                + "    \"owner\": \"" + copy.foregroundOperationOwner + "\",\n"
                + "    \"phase\": \"" + copy.foregroundOperationPhase + "\"\n"
                + "  },\n"
                + "  \"httpsCoordinator\": {\n"
                + "    \"owner\": \"" + copy.httpsCoordinatorOwner + "\",\n"
                + "    \"queueDurationRange\": \""
                + durationRange(copy.httpsCoordinatorQueueMs) + "\",\n"
                + "    \"passiveReadPreempted\": " + copy.httpsCoordinatorPreempted + "\n"
                + "  },\n"
                + "  \"routeCapture\": {\n"
                + "    \"attemptPresent\": " + copy.routeAttemptPresent + ",\n"
                + "    \"lastSuccessfulPollAgeRange\": \""
                + ageRangeSince(copy.routePollLastSuccessElapsedMs) + "\",\n"
                + "    \"consecutiveFailures\": " + copy.routePollConsecutiveFailures + ",\n"
                + "    \"recoveryPhase\": \"" + copy.routePollRecoveryPhase + "\"\n"
                + "  },\n"
                + "  \"profileRoleCheckPhase\": \"" + copy.profileRoleCheckPhase + "\",\n"
                + "  \"supplementaryAdminReview\": {\n"
                + "    \"scannerStopAcknowledged\": "
                + copy.supplementaryReviewScannerStopped + ",\n"
                + "    \"leaseContinuous\": " + copy.supplementaryReviewLeaseContinuous + ",\n"
                + "    \"wifiTransportLost\": " + copy.supplementaryReviewWifiTransportLost + ",\n"
                + "    \"phase\": \"" + copy.supplementaryReviewPhase + "\",\n"
                + "    \"readRetryCount\": " + copy.supplementaryReadRetryCount + ",\n"
                + "    \"readTerminal\": \"" + copy.supplementaryReadTerminal + "\",\n"
                + "    \"releaseReason\": \"" + copy.supplementaryReviewReleaseReason + "\"\n"
                + "  },\n"
                + "  \"administratorWebTransaction\": {\n"
                + "    \"trigger\": \"" + copy.adminWebTrigger + "\",\n"
                + "    \"operationClass\": \"" + copy.adminWebOperationClass + "\",\n"
                + "    \"phase\": \"" + copy.adminWebPhase + "\",\n"
                + "    \"scannerStopAcknowledged\": " + copy.adminWebScannerStopped + ",\n"
                + "    \"wifiTransportLost\": " + copy.adminWebWifiTransportLost + ",\n"
                + "    \"writeStarted\": " + copy.adminWebWriteStarted + ",\n"
                + "    \"reconciling\": " + copy.adminWebReconciling + ",\n"
                + "    \"durationRange\": \""
                + durationRange(copy.adminWebDurationMs) + "\",\n"
                + "    \"terminal\": \"" + copy.adminWebTerminal + "\",\n"
                + "    \"releaseReason\": \"" + copy.adminWebReleaseReason + "\"\n"
                + "  },\n"
                + "  \"persistentGattLeaseStates\": {\n"
                + "    \"atAcquire\": \"" + copy.persistentGattAtLeaseAcquire + "\",\n"
                + "    \"duringLease\": \"" + copy.persistentGattDuringLease + "\",\n"
                + "    \"atRelease\": \"" + copy.persistentGattAtLeaseRelease + "\"\n"
                + "  }\n"
                + "}";
    }

    /**
     * Each allowlist method below returns its input only when it equals one of the listed
     * literals, comparing literal.equals(value) so that null simply falls through to the default.
     * Any other input is replaced by that method's default word.
     */
    private static String allowedPhase(String value) {
        if ("health_probe".equals(value)
                || "recovery".equals(value)
                || "authorization".equals(value)
                || "attendance_snapshot".equals(value)
                || "profile".equals(value)) {
            return value;
        }
        return "local_https";
    }

    private static String allowedResult(String value) {
        if ("ok".equals(value)
                || "transport".equals(value)
                || "pin_mismatch".equals(value)
                || "business".equals(value)
                || "response_transport".equals(value)
                || "response_invalid".equals(value)
                || "cancelled".equals(value)) {
            return value;
        }
        return "other";
    }

    private static String allowedScanState(String value) {
        if ("scanning".equals(value)
                || "paused_for_https".equals(value)
                || "persistent_recovery_scan".equals(value)) {
            return value;
        }
        return "idle";
    }

    private static String allowedForegroundOwner(String value) {
        if ("route_capture_poll".equals(value)
                || "profile_role_check".equals(value)
                || "attendance".equals(value)
                || "supplementary_admin_review".equals(value)) {
            return value;
        }
        return "none";
    }

    private static String allowedHttpsCoordinatorOwner(String value) {
        if ("passive_account_sync".equals(value)
                || "passive_role_check".equals(value)
                || "supplementary_review_read".equals(value)
                || "supplementary_review_write".equals(value)
                || "route_capture_write".equals(value)
                || "route_capture_reconcile".equals(value)) {
            return value;
        }
        return "none";
    }

    /**
     * Unknown phases become "active" rather than "none", so a running operation with an
     * unrecognised phase is still shown as running.
     */
    private static String allowedOperationPhase(String value) {
        if ("started".equals(value)
                || "polling".equals(value)
                || "backoff_500ms".equals(value)
                || "backoff_1s".equals(value)
                || "backoff_2s".equals(value)
                || "challenge".equals(value)
                || "authorize".equals(value)
                || "profile".equals(value)
                || "endpoint_recovery".equals(value)
                || "scan_pause".equals(value)
                || "list".equals(value)
                || "view_request".equals(value)
                || "decision".equals(value)) {
            return value;
        }
        return "active";
    }

    /**
     * The default "finished" still records that the operation ended when the terminal word is
     * unrecognised.
     */
    private static String allowedTerminal(String value) {
        if ("completed".equals(value)
                || "cancelled".equals(value)
                || "failed".equals(value)) {
            return value;
        }
        return "finished";
    }

    private static String allowedRouteRecoveryPhase(String value) {
        if ("none".equals(value)
                || "polling".equals(value)
                || "backoff_500ms".equals(value)
                || "backoff_1s".equals(value)
                || "backoff_2s".equals(value)
                || "reauthorizing".equals(value)
                || "final_reconcile".equals(value)
                || "cancelled".equals(value)) {
            return value;
        }
        return "none";
    }

    private static String allowedProfilePhase(String value) {
        if ("none".equals(value)
                || "cached_session".equals(value)
                || "challenge".equals(value)
                || "authorize".equals(value)
                || "profile".equals(value)
                || "endpoint_recovery".equals(value)
                || "cancelled".equals(value)) {
            return value;
        }
        return "none";
    }

    private static String allowedSupplementaryReviewPhase(String value) {
        if ("none".equals(value)
                || "scan_pause".equals(value)
                || "challenge".equals(value)
                || "authorize".equals(value)
                || "list".equals(value)
                || "view_request".equals(value)
                || "decision".equals(value)
                || "cancelled".equals(value)) {
            return value;
        }
        return "none";
    }

    private static String allowedSupplementaryReviewReleaseReason(String value) {
        if ("none".equals(value)
                || "cancelled".equals(value)
                || "no_requests".equals(value)
                || "load_failed".equals(value)
                || "decision_finished".equals(value)
                || "page_left".equals(value)
                || "activity_stopped".equals(value)
                || "activity_destroyed".equals(value)
                || "role_revoked".equals(value)) {
            return value;
        }
        return "none";
    }

    private static String allowedAdminWebTrigger(String value) {
        if ("passive_status".equals(value)
                || "explicit_status".equals(value)
                || "enable".equals(value)
                || "disable".equals(value)
                || "reconcile".equals(value)) {
            return value;
        }
        return "none";
    }

    private static String allowedAdminWebPhase(String value) {
        if ("scan_pause".equals(value)
                || "challenge".equals(value)
                || "authorize".equals(value)
                || "endpoint_recovery".equals(value)
                || "reconcile".equals(value)) {
            return value;
        }
        return "none";
    }

    private static String allowedAdminWebTerminal(String value) {
        if ("completed".equals(value)
                || "failed".equals(value)
                || "cancelled".equals(value)) {
            return value;
        }
        return "none";
    }

    private static String allowedAdminWebReleaseReason(String value) {
        if ("finished".equals(value)
                || "timeout".equals(value)
                || "wifi_lost".equals(value)
                || "failed".equals(value)
                || "activity_stopped".equals(value)
                || "activity_destroyed".equals(value)) {
            return value;
        }
        return "none";
    }

    /**
     * Sorts a duration into five buckets: zero or negative gives "0", and the boundaries at 1 s, 5
     * s and 15 s are exclusive on the upper side. For example, 999 gives "under_1s", 3200 gives
     * "1_to_5s" and 15000 gives "over_15s".
     */
    private static String durationRange(long durationMs) {
        if (durationMs <= 0L) {
            return "0";
        }
        if (durationMs < 1000L) {
            return "under_1s";
        }
        if (durationMs < 5000L) {
            return "1_to_5s";
        }
        if (durationMs < 15000L) {
            return "5_to_15s";
        }
        return "over_15s";
    }

    /**
     * A start of 0 or less means nothing was recorded and gives "none". Otherwise the age since
     * that elapsedRealtime stamp is bucketed, so a poll 3 s ago gives "1_to_5s". The elapsed clock
     * keeps counting through device sleep and is unaffected by wall-clock changes.
     */
    private static String ageRangeSince(long startedElapsedRealtimeMs) {
        if (startedElapsedRealtimeMs <= 0L) {
            return "none";
        }
        return durationRange(Math.max(0L,
                SystemClock.elapsedRealtime() - startedElapsedRealtimeMs));
    }

    private static String allowedRecoveryTrigger(String value) {
        if ("transport".equals(value)
                || "pin_mismatch".equals(value)
                || "explicit".equals(value)
                || "reconciliation".equals(value)) {
            return value;
        }
        return "none";
    }

    /**
     * Builds a new formatter on each call because SimpleDateFormat is not thread-safe. Locale.ROOT
     * keeps the digits ASCII, and Z appends the numeric UTC offset.
     */
    private static String timestamp() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ROOT)
                .format(new Date());
    }

    /**
     * Holds the fields of the most recent network event, filled once by wifiObservation. A time of
     * 0 means no event has been seen.
     */
    static final class WifiObservation {
        final String event;
        final String band;
        final long observedAtElapsedMs;
        final String bleScanState;
        final int leaseCount;

        WifiObservation(String event, String band, long observedAtElapsedMs,
                        String bleScanState, int leaseCount) {
            this.event = event;
            this.band = band;
            this.observedAtElapsedMs = observedAtElapsedMs;
            this.bleScanState = bleScanState;
            this.leaseCount = leaseCount;
        }
    }

    /**
     * Initial values describe a state in which nothing has happened. Elapsed-time fields at 0 mean
     * "not recorded", which finishHttps, finishAdminWebTransaction and ageRangeSince test for.
     * Lease continuity starts true so that the &= in recordSupplementaryAdminReview can only turn
     * it off.
     */
    private static final class Snapshot {
        String bleScanState = "idle";
        String persistentGatt = "none";
        int scanOnlyLeaseCount;
        String httpsPhase = "none";
        long httpsStartedElapsedMs;
        long httpsDurationMs;
        int httpsRequestCount;
        long httpsTotalDurationMs;
        String httpsResult = "none";
        String recoveryTrigger = "none";
        String networkEvent = "available";
        String wifiBand = "unknown";
        long networkEventElapsedMs;
        String networkEventBleScanState = "idle";
        int networkEventLeaseCount;
        boolean manualBlePreempted;
        boolean preemptedHttpsConnectionClosed;
        boolean wifiTransportLost;
        String foregroundOperationOwner = "none";
        String foregroundOperationPhase = "none";
        String httpsCoordinatorOwner = "none";
        long httpsCoordinatorQueueMs;
        boolean httpsCoordinatorPreempted;
        boolean routeAttemptPresent;
        long routePollLastSuccessElapsedMs;
        int routePollConsecutiveFailures;
        String routePollRecoveryPhase = "none";
        String profileRoleCheckPhase = "none";
        boolean supplementaryReviewScannerStopped;
        boolean supplementaryReviewLeaseContinuous = true;
        boolean supplementaryReviewWifiTransportLost;
        String supplementaryReviewPhase = "none";
        String supplementaryReviewReleaseReason = "none";
        int supplementaryReadRetryCount;
        String supplementaryReadTerminal = "none";
        String adminWebTrigger = "none";
        String adminWebOperationClass = "read";
        String adminWebPhase = "none";
        boolean adminWebScannerStopped;
        boolean adminWebWifiTransportLost;
        boolean adminWebWriteStarted;
        boolean adminWebReconciling;
        boolean adminWebActive;
        long adminWebStartedElapsedMs;
        long adminWebDurationMs;
        String adminWebTerminal = "none";
        String adminWebReleaseReason = "none";
        String persistentGattAtLeaseAcquire = "none";
        String persistentGattDuringLease = "none";
        String persistentGattAtLeaseRelease = "none";

        /**
         * Copies every field one by one; all are primitives or immutable strings, so the copy does
         * not change with later updates. Any new field must be added here as well, or export will
         * show its default instead of the recorded value.
         */
        Snapshot copy() {
            Snapshot copy = new Snapshot();
            copy.bleScanState = bleScanState;
            copy.persistentGatt = persistentGatt;
            copy.scanOnlyLeaseCount = scanOnlyLeaseCount;
            copy.httpsPhase = httpsPhase;
            copy.httpsStartedElapsedMs = httpsStartedElapsedMs;
            copy.httpsDurationMs = httpsDurationMs;
            copy.httpsRequestCount = httpsRequestCount;
            copy.httpsTotalDurationMs = httpsTotalDurationMs;
            copy.httpsResult = httpsResult;
            copy.recoveryTrigger = recoveryTrigger;
            copy.networkEvent = networkEvent;
            copy.wifiBand = wifiBand;
            copy.networkEventElapsedMs = networkEventElapsedMs;
            copy.networkEventBleScanState = networkEventBleScanState;
            copy.networkEventLeaseCount = networkEventLeaseCount;
            copy.manualBlePreempted = manualBlePreempted;
            copy.preemptedHttpsConnectionClosed = preemptedHttpsConnectionClosed;
            copy.wifiTransportLost = wifiTransportLost;
            copy.foregroundOperationOwner = foregroundOperationOwner;
            copy.foregroundOperationPhase = foregroundOperationPhase;
            copy.httpsCoordinatorOwner = httpsCoordinatorOwner;
            copy.httpsCoordinatorQueueMs = httpsCoordinatorQueueMs;
            copy.httpsCoordinatorPreempted = httpsCoordinatorPreempted;
            copy.routeAttemptPresent = routeAttemptPresent;
            copy.routePollLastSuccessElapsedMs = routePollLastSuccessElapsedMs;
            copy.routePollConsecutiveFailures = routePollConsecutiveFailures;
            copy.routePollRecoveryPhase = routePollRecoveryPhase;
            copy.profileRoleCheckPhase = profileRoleCheckPhase;
            copy.supplementaryReviewScannerStopped = supplementaryReviewScannerStopped;
            copy.supplementaryReviewLeaseContinuous = supplementaryReviewLeaseContinuous;
            copy.supplementaryReviewWifiTransportLost = supplementaryReviewWifiTransportLost;
            copy.supplementaryReviewPhase = supplementaryReviewPhase;
            copy.supplementaryReviewReleaseReason = supplementaryReviewReleaseReason;
            copy.supplementaryReadRetryCount = supplementaryReadRetryCount;
            copy.supplementaryReadTerminal = supplementaryReadTerminal;
            copy.adminWebTrigger = adminWebTrigger;
            copy.adminWebOperationClass = adminWebOperationClass;
            copy.adminWebPhase = adminWebPhase;
            copy.adminWebScannerStopped = adminWebScannerStopped;
            copy.adminWebWifiTransportLost = adminWebWifiTransportLost;
            copy.adminWebWriteStarted = adminWebWriteStarted;
            copy.adminWebReconciling = adminWebReconciling;
            copy.adminWebActive = adminWebActive;
            copy.adminWebStartedElapsedMs = adminWebStartedElapsedMs;
            copy.adminWebDurationMs = adminWebDurationMs;
            copy.adminWebTerminal = adminWebTerminal;
            copy.adminWebReleaseReason = adminWebReleaseReason;
            copy.persistentGattAtLeaseAcquire = persistentGattAtLeaseAcquire;
            copy.persistentGattDuringLease = persistentGattDuringLease;
            copy.persistentGattAtLeaseRelease = persistentGattAtLeaseRelease;
            return copy;
        }
    }
}
