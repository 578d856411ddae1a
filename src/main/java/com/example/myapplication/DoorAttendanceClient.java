/*
 * Talks to the door over pinned local HTTPS on Wi-Fi as the enrolled member and writes the replies
 * into the local attendance stores and the encrypted report cache. Every network path goes through
 * withEndpointRecovery, which picks the Wi-Fi session and may recover the endpoint once, then
 * through callWithSessionRebuild, which takes a member session from session() and may rebuild it
 * once. session() keeps a single MemberSession in a static field under MEMBER_SESSION_LOCK and
 * builds new ones from a challenge, a signed authorize and an expiry check. Snapshot syncs run
 * under a transaction lease and commit only if the credential is unchanged. CSV syncs stream into
 * a temporary file, validate it and then store it.
 */
package com.example.myapplication;

import android.content.Context;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Member side of the door's local HTTPS API: the member session, the account snapshot (profile,
 * records and daily report), the team report, the rolling CSV export, supplementary requests and
 * self-revocation. At most one member session is cached for the whole process.
 */
final class DoorAttendanceClient {
    /**
     * authorize() posts to these two paths in this order: the challenge first, then the signed
     * answer.
     */
    private static final String CHALLENGE_PATH = "/api/v1/member-attendance/challenge";
    private static final String AUTHORIZE_PATH = "/api/v1/member-attendance/authorize";
    /**
     * Queried with from and until as yyyymmdd integers that cover the rolling window.
     */
    private static final String TEAM_REPORT_PATH = "/api/v1/member-attendance/team-report";
    /**
     * Uses the same window as the team report, plus a scope of team or personal; the query is
     * built in syncCsv.
     */
    private static final String CSV_PATH = "/api/v1/member-attendance/export.csv";
    private static final String SUPPLEMENTARY_PATH =
            "/api/v1/member-attendance/supplementary-requests";
    private static final String SELF_REVOKE_PATH = "/api/v1/member-credentials/revoke-self";
    /**
     * Same cap as the app-admin session. The firmware's expiry is used when it is shorter.
     */
    private static final long MEMBER_SESSION_MAX_AGE_MS = 28L * 60_000L;
    /**
     * The door keeps 90 days; snapshot, team report and CSV all ask for today and the 89 days
     * before it.
     */
    private static final int ROLLING_DAYS = 90;
    /**
     * Passed as the queue wait when syncSnapshot acquires its transaction lease.
     */
    private static final long TRANSACTION_QUEUE_TIMEOUT_MS = 10_000L;
    /**
     * Limit given to the snapshot's network read operation, which spans both the handshake and the
     * snapshot request made inside it.
     */
    private static final long SNAPSHOT_OPERATION_TIMEOUT_MS = 20_000L;
    /**
     * Only the first attempt of a CSV export waits this long for an existing Wi-Fi session; the
     * retry after endpoint recovery opens a new one.
     */
    private static final long EXPORT_WIFI_WAIT_MS = 8_000L;
    /**
     * Covers the export until its response headers arrive; receiveCsv then replaces it with
     * EXPORT_BODY_TIMEOUT_MS for the body.
     */
    private static final long EXPORT_HEADER_TIMEOUT_MS = 20_000L;
    private static final long EXPORT_BODY_TIMEOUT_MS = 60_000L;
    /**
     * Passed as the download's last timing argument. A SocketTimeoutException while reading the
     * body is reported as idle_timeout, unless the network was lost or the total deadline was
     * reached first.
     */
    private static final int EXPORT_IDLE_TIMEOUT_MS = 15_000;
    /**
     * The cache's per-entry cap (32 MiB / 2 entries).
     */
    private static final long MAX_CSV_BYTES = 16L * 1024L * 1024L;
    /**
     * Every day boundary in this class is computed in this zone, whatever zone the device is set
     * to.
     */
    private static final TimeZone SHANGHAI = TimeZone.getTimeZone("Asia/Shanghai");
    /**
     * Guards cachedSession and serialises handshakes, so concurrent callers never run parallel
     * challenges.
     */
    private static final Object MEMBER_SESSION_LOCK = new Object();
    /**
     * The single cached session, read and written only inside MEMBER_SESSION_LOCK. It is null
     * before the first handshake, after clearAllInMemorySessions, and while session() runs a
     * handshake.
     */
    private static MemberSession cachedSession;
    /**
     * Each snapshot sync and each CSV download takes the next value as the generation of its
     * network read operation, so the two kinds share one sequence of distinct numbers.
     */
    private static final AtomicLong OPERATION_GENERATION = new AtomicLong();
    /**
     * One lock per cache scope, so two syncs of the same report never download side by side.
     */
    private static final Map<String, Object> SYNC_FLIGHTS = new HashMap<>();

    /**
     * FOREGROUND_BOOTSTRAP makes fetchLiveProfile use the explicit role-check owner and foreground
     * endpoint recovery; PASSIVE uses the passive owner and passive recovery.
     */
    enum RefreshMode { PASSIVE, FOREGROUND_BOOTSTRAP }

    /**
     * Endpoint recovery flavour; null means the caller does not allow recovery.
     */
    private enum Recovery { PASSIVE, FOREGROUND_BOOTSTRAP, EXPLICIT }

    /**
     * get(false) may return the cached session; get(true) is the rebuild request, and
     * callWithSessionRebuild makes it at most once per call.
     */
    interface SessionSource {
        MemberSession get(boolean rebuild) throws Exception;
    }

    /**
     * Receives whichever session get returned. It may run a second time with a rebuilt session.
     */
    interface SessionCall<T> {
        T call(MemberSession session) throws Exception;
    }

    /**
     * Invoked once on the first Wi-Fi session and, after endpoint recovery, once more on a newly
     * opened one.
     */
    private interface WifiCall<T> {
        T call(DoorLocalHttpsClient.WifiSession wifi) throws Exception;
    }

    private DoorAttendanceClient() {}

    /**
     * Reads stored records only, with no network access and no credential checks.
     */
    static List<DoorAttendanceStore.Record> cached(Context context) {
        return DoorAttendanceStore.records(context);
    }

    /**
     * Syncs the snapshot, then returns the records read back from the store rather than the parsed
     * response. When recovery is allowed, the owner is the explicit account sync but endpoint
     * recovery uses the passive flavour. Without it, any transport failure is thrown as is. This
     * sync cannot be cancelled.
     */
    static List<DoorAttendanceStore.Record> refresh(Context context, boolean allowEndpointRecovery)
            throws Exception {
        syncSnapshot(context,
                allowEndpointRecovery
                        ? DoorLocalHttpsTransactionCoordinator.Owner.EXPLICIT_ACCOUNT_SYNC
                        : DoorLocalHttpsTransactionCoordinator.Owner.PASSIVE_ACCOUNT_SYNC,
                "attendance_snapshot",
                allowEndpointRecovery ? "explicit" : "passive",
                allowEndpointRecovery ? Recovery.PASSIVE : null,
                () -> false);
        return DoorAttendanceStore.records(context);
    }

    /**
     * Runs a full snapshot sync, which also commits it, and returns the profile parsed from the
     * same live response. cancelled is checked between the handshake and request steps. The sync
     * also stops when the transaction lease is preempted.
     */
    static DoorAttendanceStore.Profile fetchLiveProfile(
            Context context,
            RefreshMode mode,
            BooleanSupplier cancelled
    ) throws Exception {
        boolean bootstrap = mode == RefreshMode.FOREGROUND_BOOTSTRAP;
        JSONObject snapshot = syncSnapshot(context,
                bootstrap
                        ? DoorLocalHttpsTransactionCoordinator.Owner.EXPLICIT_ROLE_CHECK
                        : DoorLocalHttpsTransactionCoordinator.Owner.PASSIVE_ROLE_CHECK,
                "profile_role_check",
                bootstrap ? "foreground_bootstrap" : "passive",
                bootstrap ? Recovery.FOREGROUND_BOOTSTRAP : Recovery.PASSIVE,
                cancelled);
        // fetchSnapshot has already rejected any response whose profile does not parse.
        return DoorAttendanceStore.profileFromJson(snapshot.optJSONObject("profile"));
    }

    /**
     * Rows of the rolling window for every member, as the door orders them. Needs the reader
     * role; the door answers ATTENDANCE_READER_REQUIRED otherwise.
     */
    static JSONArray teamReport(Context context) throws Exception {
        // One calendar serves both ends, so from and until come from the same instant: until is
        // today and from is 89 days earlier, both in the Shanghai zone.
        Calendar today = shanghaiCalendar();
        JSONArray rows = memberRequest(context, "GET", TEAM_REPORT_PATH
                + "?from=" + localDate(rollingStart(today))
                + "&until=" + localDate(today), null).optJSONArray("rows");
        // A reply with ok=true but no rows array is treated as malformed, not as an empty team.
        if (rows == null) {
            throw new DoorLocalHttpsClient.RequestFailure(
                    DoorLocalHttpsClient.RequestFailure.Kind.RESPONSE_INVALID,
                    DoorLocalNetworkPolicy.LOCAL_HTTPS_RESPONSE_INVALID, null);
        }
        return rows;
    }

    /**
     * Builds a new formatter per call because SimpleDateFormat holds mutable state. It gives the
     * dashed form used by the export request; query strings use the integer form from localDate
     * instead.
     */
    static String formatShanghaiDate(Calendar calendar) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        format.setTimeZone(SHANGHAI);
        return format.format(calendar.getTime());
    }

    /**
     * A new calendar per call, because callers set and clear its fields.
     */
    static Calendar shanghaiCalendar() {
        return Calendar.getInstance(SHANGHAI, Locale.ROOT);
    }

    /**
     * The Shanghai day of the calendar's instant as yyyymmdd, e.g. 2024-03-01T16:00Z gives
     * 20240302.
     */
    static int localDate(Calendar calendar) {
        // Reading the instant again in a fresh Shanghai calendar gives the Shanghai day even when
        // the caller's calendar is in another zone. For year Y, zero-based month M and day D the
        // result is Y*10000 + (M+1)*100 + D, so month and day each take two digits.
        Calendar day = shanghaiCalendar();
        day.setTimeInMillis(calendar.getTimeInMillis());
        return day.get(Calendar.YEAR) * 10_000
                + (day.get(Calendar.MONTH) + 1) * 100
                + day.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Checks the arguments locally, then posts one supplementary request for localDate and
     * windowId under the member session. The reply is only checked for ok=true.
     */
    static void submitSupplementaryRequest(
            Context context,
            int localDate,
            int windowId,
            String reason
    ) throws Exception {
        // Rejected before any network call; the reason is sent trimmed.
        if (localDate < 20_000_101 || windowId < 1 || windowId > 3
                || reason == null || reason.trim().isEmpty()) {
            // windowId must be 1, 2 or 3. localDate must be at least 20000101, which also rules
            // out zero and negatives, but its day and month parts are not checked. A blank or
            // whitespace-only reason also fails.
            throw new IllegalArgumentException("SUPPLEMENTARY_REQUEST_INVALID");
        }
        // The returned JSON is discarded; requireOk inside memberRequest has already thrown on any
        // ok=false or non-2xx reply.
        memberRequest(context, "POST", SUPPLEMENTARY_PATH, new JSONObject()
                .put("localDate", localDate)
                .put("windowId", windowId)
                .put("reason", reason.trim()));
    }

    /**
     * Downloads the rolling 90-day CSV for scope.reportScope, validates it and stores it in the
     * encrypted cache. A second sync of the same scope waits for the first and reuses an entry
     * stored while it waited.
     */
    static AttendanceReportCache.Entry syncRollingAttendanceCsvToCache(
            Context context,
            AttendanceReportCache cache,
            AttendanceReportCache.Scope scope
    ) throws Exception {
        // Fetching the flight object and locking it are separate steps, so the map's monitor is
        // held only for the lookup and never during a download.
        Object flight;
        synchronized (SYNC_FLIGHTS) {
            flight = SYNC_FLIGHTS.computeIfAbsent(scope.syncFlightKey(), key -> new Object());
        }
        // Taken before waiting on the flight, so an entry stored by a sync that finished during
        // the wait counts as fresh. Example: this call starts at t=1000 while another sync stores
        // at t=1500; lookup returns syncedAt 1500 >= 1000 and no second download runs. An entry
        // synced at t=900 is older, so a new download starts.
        long requestedAt = System.currentTimeMillis();
        synchronized (flight) {
            AttendanceReportCache.Entry shared = cache.lookup(scope, System.currentTimeMillis());
            if (shared != null && shared.syncedAtMillis() >= requestedAt) {
                return shared;
            }
            // Runs with the flight still held, so a third caller for the same scope also waits for
            // this download.
            return syncCsv(context, cache, scope);
        }
    }

    /**
     * Revokes this phone's credential at the door under the prepared request id, so a retry after
     * a lost response repeats the same request. If the member session can no longer be built,
     * reconciliation decides: revoked means an earlier attempt already succeeded.
     */
    static void revokeCurrentCredential(Context context) throws Exception {
        // Fails before any network call unless a revocation was prepared; every attempt reuses the
        // same credential id and request id.
        DoorSelfRevocationState.Request request = DoorSelfRevocationState.requirePrepared(context);
        try {
            memberRequest(context, "POST", SELF_REVOKE_PATH, new JSONObject()
                    .put("credentialId", request.credentialId)
                    .put("requestId", request.requestId));
        } catch (Exception failure) {
            // Only failures whose code reconciliation accepts are reconciled; any other failure
            // propagates unchanged.
            if (!DoorCredentialReconciliationClient.shouldReconcile(
                    DoorLocalNetworkPolicy.failureCode(failure))) {
                throw failure;
            }
            DoorCredentialReconciliationClient.Status status =
                    DoorCredentialReconciliationClient.reconcile(context);
            if (status == DoorCredentialReconciliationClient.Status.REVOKED) return;
            // No cause is attached: failureCode would return the inner session code instead.
            throw new IllegalStateException(
                    status == DoorCredentialReconciliationClient.Status.SUSPENDED
                            ? "MEMBER_CREDENTIAL_SUSPENDED"
                            : "MEMBER_SESSION_REESTABLISH_REQUIRED");
        }
    }

    /**
     * Drops the cached member session, so the next session() call runs a full handshake. It waits
     * for any handshake in progress, because that handshake holds the same lock.
     */
    static void clearAllInMemorySessions() {
        synchronized (MEMBER_SESSION_LOCK) {
            cachedSession = null;
        }
    }

    /**
     * The session rule: one rebuild after MEMBER_SESSION_REQUIRED or _EXPIRED, never a second.
     * The first session is obtained outside the try, so a failing handshake is not retried here.
     */
    static <T> T callWithSessionRebuild(SessionSource sessions, SessionCall<T> call)
            throws Exception {
        MemberSession session = sessions.get(false);
        try {
            return call.call(session);
        } catch (DoorLocalHttpsClient.RequestFailure failure) {
            // Only HTTP_BUSINESS failures qualify, and requireOk produces those for non-2xx and
            // ok=false replies. Transport failures, RESPONSE_INVALID and other exception types
            // pass straight through. Example: a 401 with code MEMBER_SESSION_EXPIRED triggers one
            // rebuild, while a bare 401 becomes HTTP_401 and does not.
            if (failure.kind != DoorLocalHttpsClient.RequestFailure.Kind.HTTP_BUSINESS
                    || !isMemberSessionRebuildCode(DoorLocalNetworkPolicy.failureCode(failure))) {
                throw failure;
            }
            // Any failure of the retry propagates, including a second session code. In session(),
            // get(true) discards the cached session before building the new one.
            return call.call(sessions.get(true));
        }
    }

    /**
     * Only these two codes cause a rebuild; MEMBER_REQUIRED and every other refusal do not.
     */
    private static boolean isMemberSessionRebuildCode(String code) {
        return "MEMBER_SESSION_REQUIRED".equals(code) || "MEMBER_SESSION_EXPIRED".equals(code);
    }

    /**
     * Fetches the snapshot under a same-door transaction lease and commits profile, records,
     * report and capability together, only if the credential did not change meanwhile.
     */
    private static JSONObject syncSnapshot(
            Context context,
            DoorLocalHttpsTransactionCoordinator.Owner owner,
            String readOwner,
            String refreshMode,
            Recovery recovery,
            BooleanSupplier cancelled
    ) throws Exception {
        // Checked before the credential is captured and before queuing for the lease, so an
        // unconfigured phone fails without waiting.
        requireConfigured(context);
        // Captured before any network work. commitSnapshot compares it with the credential current
        // at commit time and discards the response if it changed.
        DoorCredentialReconciliationClient.Scope credential =
                DoorCredentialReconciliationClient.capture(context);
        // The same generation tags the diagnostic operation and is passed to the network read
        // operation.
        long generation = OPERATION_GENERATION.incrementAndGet();
        DoorAccountSnapshotDiagnosticLog.Operation diagnostic =
                DoorAccountSnapshotDiagnosticLog.begin(generation, refreshMode);
        // The lease is released when this block exits, after the commit or the failure, so the
        // commit happens while the lease is still held.
        try (DoorLocalHttpsTransactionCoordinator.Lease lease =
                     DoorLocalHttpsTransactionCoordinator.acquire(
                             context, owner, TRANSACTION_QUEUE_TIMEOUT_MS, cancelled)) {
            // A preempted lease stops the sync at its next check just as caller cancellation does;
            // both surface as LOCAL_HTTPS_OPERATION_CANCELLED.
            BooleanSupplier stopped = () -> cancelled.getAsBoolean() || lease.wasPreempted();
            // A wait of 0 opens a Wi-Fi session rather than waiting for one. The callback marks
            // the diagnostics only when endpoint recovery actually runs.
            JSONObject snapshot = withEndpointRecovery(context, recovery, stopped, 0L,
                    () -> {
                        DoorAccountSnapshotDiagnosticLog.setEndpointRecoveryUsed(diagnostic);
                        DoorRadioNetworkDiagnosticLog.recordProfileRoleCheckPhase(
                                "endpoint_recovery");
                    },
                    wifi -> fetchSnapshot(context, wifi, lease, readOwner, generation, stopped,
                            diagnostic));
            // Checked again after the network work, so a cancellation or preemption during the
            // last request prevents the commit.
            requireNotCancelled(stopped);
            phase(diagnostic, "cache_commit");
            commitSnapshot(context, credential, snapshot);
            DoorAccountSnapshotDiagnosticLog.success(diagnostic);
            return snapshot;
        } catch (Exception failure) {
            DoorAccountSnapshotDiagnosticLog.failure(diagnostic, failure);
            throw failure;
        }
    }

    private static JSONObject fetchSnapshot(
            Context context,
            DoorLocalHttpsClient.WifiSession wifi,
            DoorLocalHttpsTransactionCoordinator.Lease lease,
            String readOwner,
            long generation,
            BooleanSupplier stopped,
            DoorAccountSnapshotDiagnosticLog.Operation diagnostic
    ) throws Exception {
        // Today is fixed once per fetch, so a rebuild retry asks for the same window even if
        // midnight passes in between.
        Calendar today = shanghaiCalendar();
        // Cancellable, so manual BLE and leaving the page stop the read.
        try (DoorLocalHttpsClient.NetworkReadOperation operation =
                     DoorLocalHttpsClient.beginNetworkReadOperation(context, wifi, readOwner,
                             generation, SNAPSHOT_OPERATION_TIMEOUT_MS, true)) {
            // Only a passive lease accepts the read; an explicit one would cancel it at once.
            if (lease.owner().passive) lease.attachCancellableRead(operation);
            // The session supplier gets the stop check and the diagnostic, so the handshake can be
            // cancelled between its requests and its phases are logged.
            return callWithSessionRebuild(
                    rebuild -> session(context, wifi, rebuild, stopped, diagnostic),
                    session -> {
                        requireNotCancelled(stopped);
                        phase(diagnostic, "snapshot");
                        JSONObject snapshot = requireOk(
                                DoorLocalHttpsClient.requestMemberAttendanceSnapshot(
                                        session.wifiSession, session.baseUrl,
                                        session.certificatePins,
                                        localDate(rollingStart(today)), localDate(today),
                                        session.token, 3500, 7000));
                        requireNotCancelled(stopped);
                        phase(diagnostic, "parse");
                        // A response is accepted only if the profile parses and both records and
                        // report are arrays; empty arrays pass. A bad profile is reported as
                        // MEMBER_PROFILE_INVALID, any other gap with the generic invalid-response
                        // code.
                        if (DoorAttendanceStore.profileFromJson(
                                snapshot.optJSONObject("profile")) == null) {
                            throw new DoorLocalHttpsClient.RequestFailure(
                                    DoorLocalHttpsClient.RequestFailure.Kind.RESPONSE_INVALID,
                                    "MEMBER_PROFILE_INVALID", null);
                        }
                        if (snapshot.optJSONArray("records") == null
                                || snapshot.optJSONArray("report") == null) {
                            throw new DoorLocalHttpsClient.RequestFailure(
                                    DoorLocalHttpsClient.RequestFailure.Kind.RESPONSE_INVALID,
                                    DoorLocalNetworkPolicy.LOCAL_HTTPS_RESPONSE_INVALID, null);
                        }
                        return snapshot;
                    });
        }
    }

    /**
     * Any successful snapshot means the firmware serves attendance, so everything but
     * recovery.33 is stored as CURRENT. The live role also lifts or revokes team cache access.
     */
    private static void commitSnapshot(
            Context context,
            DoorCredentialReconciliationClient.Scope credential,
            JSONObject snapshot
    ) {
        // Checked before anything is written, so a response fetched for a credential that was
        // replaced meanwhile leaves every store untouched.
        if (!credential.stillCurrent(context)) {
            throw new IllegalStateException("CREDENTIAL_CHANGED");
        }
        JSONObject profileJson = snapshot.optJSONObject("profile");
        // Profile and report are saved first; if they are refused here, records and capability are
        // not written either.
        if (!DoorAttendanceStore.saveProfileAndReport(
                context, profileJson, snapshot.optJSONArray("report"))) {
            throw new IllegalStateException("MEMBER_PROFILE_INVALID");
        }
        // Records are stamped with the phone's wall-clock time at commit, not with any time from
        // the door.
        DoorAttendanceStore.save(
                context, snapshot.optJSONArray("records"), System.currentTimeMillis());
        // A missing runningVersion is looked up as an empty string, and the resulting level is
        // saved under the current door UUID.
        DoorAttendanceCapability.Level level = DoorAttendanceCapability.forRunningVersion(
                snapshot.optString("runningVersion", ""));
        DoorAttendanceCapability.save(context, DoorAttendanceCapability.currentDoorUuid(context),
                level == DoorAttendanceCapability.Level.UNKNOWN
                        ? DoorAttendanceCapability.Level.CURRENT : level);
        // Parsed again from the JSON that saveProfileAndReport accepted, and used only for its two
        // role flags.
        DoorAttendanceStore.Profile profile = DoorAttendanceStore.profileFromJson(profileJson);
        String doorUuid = DoorLocalCredentials.toHex(DoorLocalCredentials.doorUuid(context));
        String credentialId = DoorLocalCredentials.credentialKey(context);
        String keyAlias = DoorLocalCredentials.activeKeyAlias(context);
        AttendanceReportCache cache = new AttendanceReportCache(context);
        // Either role enables team reports for this door, credential and key alias. Having neither
        // withdraws them through invalidateTeamForCredential.
        if (profile.administrator || profile.attendanceOfficer) {
            cache.allowTeamForCredential(doorUuid, credentialId, keyAlias);
        } else {
            cache.invalidateTeamForCredential(doorUuid, credentialId, keyAlias);
        }
    }

    private static AttendanceReportCache.Entry syncCsv(
            Context context,
            AttendanceReportCache cache,
            AttendanceReportCache.Scope scope
    ) throws Exception {
        // Both ends come from one calendar. The request carries them as dashed strings for
        // validateCsv, and the path carries them as yyyymmdd integers. Example for the team scope:
        // ?scope=team&from=<start>&until=<today>, where start is today minus 89 days.
        Calendar today = shanghaiCalendar();
        Calendar first = rollingStart(today);
        DoorAttendanceExport.Request request = new DoorAttendanceExport.Request(
                scope.reportScope, DoorAttendanceExport.Format.CSV,
                formatShanghaiDate(first), formatShanghaiDate(today));
        String path = CSV_PATH
                + "?scope=" + (scope.reportScope == DoorAttendanceExport.Scope.TEAM
                ? "team" : "personal")
                + "&from=" + localDate(first) + "&until=" + localDate(today);
        DoorAttendanceExportDiagnosticLog.Operation diagnostic =
                DoorAttendanceExportDiagnosticLog.currentOperation();
        // The diagnostic's id is sent, so a door log line can be matched with the report.
        String requestId = DoorAttendanceExportDiagnosticLog.currentRequestId();
        // Without a current diagnostic id, 16 random bytes give a 32-character hex id.
        if (requestId == null) {
            byte[] raw = new byte[16];
            new SecureRandom().nextBytes(raw);
            requestId = DoorLocalCredentials.toHex(raw);
        }
        // Copied into an effectively final variable so the lambda below can use it.
        String finalRequestId = requestId;
        // Files go into a dedicated subdirectory of the app cache. If a non-directory already sits
        // at that path, or mkdirs fails, the sync aborts.
        File directory = new File(context.getCacheDir(), "attendance-export");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IllegalStateException("ATTENDANCE_EXPORT_CACHE_UNAVAILABLE");
        }
        // The prefix lets deleteStaleCacheFiles remove a file left behind by a killed process.
        File file = File.createTempFile("refu-attendance-export-", ".csv", directory);
        try {
            DoorAttendanceExportDiagnosticLog.beginCurrentPhase("wifi");
            // Whether Wi-Fi was present before the wait, and when the wait began, feed the
            // preflight record made once the call runs.
            boolean wifiBefore = DoorLocalHttpsClient.hasWifiNetwork(context);
            long wifiStarted = SystemClock.elapsedRealtime();
            // Explicit recovery with no cancellation: a transport or pin failure recovers the
            // endpoint once and repeats the whole download on a new Wi-Fi session, reusing the
            // same temporary file and request id.
            DoorAttendanceExport.CsvArtifact artifact = withEndpointRecovery(context,
                    Recovery.EXPLICIT, null, EXPORT_WIFI_WAIT_MS,
                    DoorAttendanceExportDiagnosticLog::endpointRecoveryUsed,
                    wifi -> {
                        DoorAttendanceExportDiagnosticLog.recordWifiPreflight(diagnostic,
                                wifiBefore, true,
                                SystemClock.elapsedRealtime() - wifiStarted);
                        return downloadCsv(context, wifi, request, path, finalRequestId, file,
                                diagnostic);
                    });
            // Checked after the download and before anything is stored, so a credential replaced
            // during the download does not get the report.
            if (!scope.isCurrent(context)) {
                throw new IllegalStateException("CREDENTIAL_CHANGED");
            }
            AttendanceReportCache.Entry entry =
                    cache.store(scope, artifact, System.currentTimeMillis());
            // A successful team download also enables team access for this credential.
            if (scope.reportScope == DoorAttendanceExport.Scope.TEAM) {
                cache.allowTeamForCredential(scope.doorUuid, scope.credentialId, scope.keyAlias);
            }
            return entry;
        } catch (Exception failure) {
            // Two door codes change cache access before the failure is rethrown.
            // ATTENDANCE_READER_REQUIRED withdraws only team access, and MEMBER_REQUIRED calls
            // invalidateCredential for the whole credential. Any other failure leaves the cache as
            // it was.
            String code = DoorLocalNetworkPolicy.failureCode(failure);
            if ("ATTENDANCE_READER_REQUIRED".equals(code)) {
                cache.invalidateTeamForCredential(
                        scope.doorUuid, scope.credentialId, scope.keyAlias);
            } else if ("MEMBER_REQUIRED".equals(code)) {
                cache.invalidateCredential(scope.doorUuid, scope.credentialId, scope.keyAlias);
            }
            throw failure;
        } finally {
            // Plaintext never outlives the sync; the cache holds only ciphertext.
            // noinspection ResultOfMethodCallIgnored
            file.delete();
        }
    }

    /**
     * Holds a scan-pausing export read operation for the handshake and the request, and streams
     * the body into file through receiveCsv. The file is validated only after that operation is
     * closed. The session callback's return value is ignored; the artifact comes from validateCsv.
     */
    private static DoorAttendanceExport.CsvArtifact downloadCsv(
            Context context,
            DoorLocalHttpsClient.WifiSession wifi,
            DoorAttendanceExport.Request request,
            String path,
            String requestId,
            File file,
            DoorAttendanceExportDiagnosticLog.Operation diagnostic
    ) throws Exception {
        // Measures how long opening the read operation takes, and logs that time as the scan
        // pause.
        long pauseStarted = SystemClock.elapsedRealtime();
        // Waits for the BLE scanner to stop; never cancellable by generation.
        try (DoorLocalHttpsClient.NetworkReadOperation operation =
                     DoorLocalHttpsClient.beginAttendanceExportNetworkReadOperation(context, wifi,
                             "attendance_export", OPERATION_GENERATION.incrementAndGet(),
                             EXPORT_HEADER_TIMEOUT_MS)) {
            DoorAttendanceExportDiagnosticLog.recordScanPause(diagnostic, true,
                    SystemClock.elapsedRealtime() - pauseStarted);
            DoorAttendanceExportDiagnosticLog.beginCurrentPhase("authorize");
            // session() gets no stop check and no snapshot diagnostic here, so the handshake can
            // neither be cancelled nor logged in the snapshot log; only a rebuild is noted in the
            // export log.
            callWithSessionRebuild(
                    rebuild -> {
                        if (rebuild) DoorAttendanceExportDiagnosticLog.sessionRebuilt();
                        return session(context, wifi, rebuild, null, null);
                    },
                    session -> {
                        DoorAttendanceExportDiagnosticLog.beginCurrentPhase("response_headers");
                        DoorAttendanceExportDiagnosticLog.httpsStarted(diagnostic);
                        // receiveCsv consumes the body stream, and the header callback records
                        // status, type, length and chunking for the diagnostic.
                        return DoorLocalHttpsClient.requestMemberAttendanceCsv(
                                session.wifiSession, session.baseUrl, session.certificatePins,
                                path, session.token, requestId,
                                (stream, response) -> receiveCsv(
                                        stream, response, file, operation, diagnostic),
                                (status, contentType, contentLength, chunked) ->
                                        DoorAttendanceExportDiagnosticLog.recordResponseHeaders(
                                                diagnostic, status, contentType,
                                                contentLength, chunked),
                                3500, EXPORT_IDLE_TIMEOUT_MS);
                    });
        }
        // Validation checks the file against the requested scope, format and dates. A failure
        // propagates to syncCsv, which still deletes the file.
        DoorAttendanceExportDiagnosticLog.beginCurrentPhase("csv_validate");
        DoorAttendanceExport.CsvArtifact artifact = DoorAttendanceExport.validateCsv(request, file);
        DoorAttendanceExportDiagnosticLog.downloaded(artifact.bytes, artifact.dataRows);
        return artifact;
    }

    /**
     * Streams the 2xx body into file. Interruptions are named after what the operation saw: Wi-Fi
     * loss, the total deadline, an idle read, else a truncated body.
     */
    private static void receiveCsv(
            InputStream stream,
            DoorLocalHttpsClient.DownloadResponse response,
            File file,
            DoorLocalHttpsClient.NetworkReadOperation operation,
            DoorAttendanceExportDiagnosticLog.Operation diagnostic
    ) throws Exception {
        // The type is trimmed, lower-cased and compared by prefix, so parameters such as a charset
        // are allowed.
        if (!response.contentType.trim().toLowerCase(Locale.ROOT).startsWith("text/csv")) {
            throw new IllegalStateException("ATTENDANCE_EXPORT_CONTENT_TYPE_INVALID");
        }
        // A declared length above 16 MiB (16,777,216 bytes) fails before any byte is read. An
        // unknown length is negative, passes here and is policed by the loop.
        if (response.contentLength > MAX_CSV_BYTES) {
            throw new IllegalStateException("ATTENDANCE_EXPORT_DECLARED_LENGTH_INVALID");
        }
        // The header deadline is replaced by a budget for the whole body.
        operation.beginResponseBodyBudget(EXPORT_BODY_TIMEOUT_MS);
        DoorAttendanceExportDiagnosticLog.beginCurrentPhase("response_body");
        DoorAttendanceExportDiagnosticLog.responseBodyStarted(diagnostic);
        // total counts the bytes received; firstByteAt stays 0 until the first chunk arrives.
        long total = 0L;
        long firstByteAt = 0L;
        byte[] buffer = new byte[8192];
        try (OutputStream output = new FileOutputStream(file)) {
            int read;
            while ((read = stream.read(buffer)) != -1) {
                total += read;
                // The limit is checked before writing, so at most 16 MiB ever reach the file:
                // exactly 16,777,216 bytes pass, and one more aborts.
                if (total > MAX_CSV_BYTES) {
                    DoorAttendanceExportDiagnosticLog.recordTransportTermination(
                            diagnostic, "body_too_large");
                    throw new IllegalStateException("ATTENDANCE_EXPORT_BODY_TOO_LARGE");
                }
                output.write(buffer, 0, read);
                long now = SystemClock.elapsedRealtime();
                if (firstByteAt == 0L) firstByteAt = now;
                DoorAttendanceExportDiagnosticLog.recordProgress(
                        diagnostic, total, 0L, firstByteAt, now);
            }
        } catch (IOException interrupted) {
            // The cause is chosen in a fixed order: a lost network first, then the operation's
            // total deadline, then a socket timeout as an idle stall. Anything else counts as the
            // body ending early. The IOException is kept as the cause.
            String termination;
            String code;
            if (operation.networkWasLost()) {
                DoorAttendanceExportDiagnosticLog.recordNetworkLost(diagnostic);
                termination = "network_lost";
                code = "ATTENDANCE_EXPORT_NETWORK_LOST";
            } else if (operation.deadlineReached()) {
                termination = "total_timeout";
                code = "ATTENDANCE_EXPORT_TOTAL_TIMEOUT";
            } else if (interrupted instanceof SocketTimeoutException) {
                termination = "idle_timeout";
                code = "ATTENDANCE_EXPORT_IDLE_TIMEOUT";
            } else {
                termination = "remote_eof";
                code = "ATTENDANCE_EXPORT_BODY_TRUNCATED";
            }
            DoorAttendanceExportDiagnosticLog.recordTransportTermination(diagnostic, termination);
            throw new IllegalStateException(code, interrupted);
        }
        // With a declared length, the body must match it exactly, so a shorter body that ended
        // cleanly is reported as truncated. Without one, a clean end of stream is accepted.
        if (response.contentLength >= 0L && total != response.contentLength) {
            DoorAttendanceExportDiagnosticLog.recordTransportTermination(diagnostic, "remote_eof");
            throw new IllegalStateException("ATTENDANCE_EXPORT_BODY_TRUNCATED");
        }
        DoorAttendanceExportDiagnosticLog.recordTransportTermination(diagnostic, "completed");
    }

    /**
     * One JSON call under the member session, with explicit endpoint recovery and the session
     * rule. A reply without ok=true fails.
     */
    private static JSONObject memberRequest(
            Context context,
            String method,
            String path,
            JSONObject payload
    ) throws Exception {
        // Uses no Wi-Fi wait, no cancellation check and no recovery callback. Up to two endpoint
        // attempts, each with up to one session rebuild, means the request itself is sent at most
        // four times.
        return withEndpointRecovery(context, Recovery.EXPLICIT, null, 0L, null,
                wifi -> callWithSessionRebuild(
                        rebuild -> session(context, wifi, rebuild, null, null),
                        session -> requireOk(session.request(method, path, payload))));
    }

    /**
     * Runs call on the current Wi-Fi. A transport or pin failure recovers the pinned endpoint once
     * (when recovery is allowed) and repeats call on a fresh Wi-Fi session.
     */
    private static <T> T withEndpointRecovery(
            Context context,
            Recovery recovery,
            BooleanSupplier cancelled,
            long wifiWaitMs,
            Runnable recovering,
            WifiCall<T> call
    ) throws Exception {
        // Checked here as well, because memberRequest reaches this point without the check that
        // syncSnapshot makes.
        requireConfigured(context);
        // Captured before the first attempt, so recovery starts from the endpoint that was in use
        // when it failed.
        DoorLocalCredentials.EndpointScope endpointScope =
                DoorLocalCredentials.endpointScope(context);
        // A positive wait means waiting up to that long for an existing Wi-Fi session, and only
        // the CSV export passes one. Zero opens a session directly.
        DoorLocalHttpsClient.WifiSession wifi = wifiWaitMs > 0L
                ? DoorLocalHttpsClient.awaitExistingWifiSession(context, wifiWaitMs)
                : DoorLocalHttpsClient.openWifiSession(context);
        try {
            return call.call(wifi);
        } catch (Exception first) {
            // When no recovery flavour is given, or the recovery policy rejects the failure, the
            // first failure is thrown as is.
            if (recovery == null || !DoorPinnedEndpointRecoveryPolicy.shouldRecover(first)) {
                throw first;
            }
            // The callback runs only once recovery actually begins, before the recovery itself.
            if (recovering != null) recovering.run();
            // Each flavour calls its own recovery entry point with the Wi-Fi session that failed
            // and the endpoint scope captured before the attempt.
            if (recovery == Recovery.FOREGROUND_BOOTSTRAP) {
                DoorAuthenticatedEndpointRecovery.recoverForegroundBootstrap(
                        context, wifi, endpointScope, cancelled, null);
            } else if (recovery == Recovery.EXPLICIT) {
                DoorAuthenticatedEndpointRecovery.recoverExplicit(
                        context, wifi, endpointScope, cancelled, null);
            } else {
                DoorAuthenticatedEndpointRecovery.recover(
                        context, wifi, endpointScope, cancelled, null);
            }
            // The retry always opens a new Wi-Fi session, even for callers that waited for the
            // first one. A second failure propagates without further recovery.
            return call.call(DoorLocalHttpsClient.openWifiSession(context));
        }
    }

    /**
     * Returns the cached session when its scope still matches and it has not expired; otherwise,
     * or when rebuild is asked for, runs a new challenge/authorize handshake.
     */
    private static MemberSession session(
            Context context,
            DoorLocalHttpsClient.WifiSession wifi,
            boolean rebuild,
            BooleanSupplier cancelled,
            DoorAccountSnapshotDiagnosticLog.Operation diagnostic
    ) throws Exception {
        // The lock is held across the whole handshake, so concurrent callers wait and then reuse
        // the session it produced, unless they asked for a rebuild.
        synchronized (MEMBER_SESSION_LOCK) {
            // Captured from the Wi-Fi session in use, so a session built on another network or
            // endpoint fails the equals check in isReusable.
            DoorLocalAuthSessionScope currentScope = DoorLocalAuthSessionScope.capture(context, wifi);
            if (!rebuild && cachedSession != null
                    && cachedSession.isReusable(context, currentScope)) {
                DoorAccountSnapshotDiagnosticLog.setMemorySessionUsed(diagnostic, true);
                // Only snapshot syncs pass a diagnostic, so only they record the cached-session
                // phase in the radio log.
                if (diagnostic != null) {
                    DoorRadioNetworkDiagnosticLog.recordProfileRoleCheckPhase("cached_session");
                }
                return cachedSession;
            }
            // Cleared before the handshake, so a failed authorize leaves no session cached and the
            // next caller starts a fresh handshake.
            cachedSession = null;
            cachedSession = authorize(context, wifi, cancelled, diagnostic);
            return cachedSession;
        }
    }

    private static MemberSession authorize(
            Context context,
            DoorLocalHttpsClient.WifiSession wifi,
            BooleanSupplier cancelled,
            DoorAccountSnapshotDiagnosticLog.Operation diagnostic
    ) throws Exception {
        // Cancellation is checked before the challenge, after it and after authorize, so a stop
        // takes effect between network steps but not during one.
        requireNotCancelled(cancelled);
        String baseUrl = DoorLocalCredentials.httpsBaseUrl(context);
        String[] certificatePins = DoorLocalCredentials.httpsCertificateSha256Pins(context);
        String credentialKey = DoorLocalCredentials.credentialKey(context);
        phase(diagnostic, "challenge");
        // The challenge request names the credential by credentialKey; the transcript below uses
        // credentialId, which is a separate accessor.
        JSONObject challenge = DoorLocalHttpsClient.post(wifi, baseUrl, certificatePins,
                CHALLENGE_PATH, new JSONObject().put("credentialId", credentialKey),
                null, true, 3500, 7000).json;
        requireNotCancelled(cancelled);
        String challengeHex = challenge.optString("challenge", "");
        // The challenge must be exactly 32 hex digits in either case, which is 16 bytes. The
        // door's code is reported if it sent one, otherwise MEMBER_CHALLENGE_INVALID.
        if (!challenge.optBoolean("ok", false) || !challengeHex.matches("(?i)[0-9a-f]{32}")) {
            throw new IllegalStateException(challenge.optString("code", "MEMBER_CHALLENGE_INVALID"));
        }
        long challengeId;
        // Any failure to parse challengeId is reported under the same code as a bad challenge.
        try {
            challengeId = DoorAdminWebProtocol.parseChallengeId(challenge.opt("challengeId"));
        } catch (IllegalStateException invalid) {
            throw new IllegalStateException("MEMBER_CHALLENGE_INVALID");
        }
        // The signed transcript combines the door UUID, member id, credential id, the challenge
        // bytes and the challenge id.
        byte[] transcript = DoorAttendanceProtocol.buildSigningTranscript(
                DoorLocalCredentials.doorUuid(context),
                DoorLocalCredentials.memberId(context),
                DoorLocalCredentials.credentialId(context),
                DoorLocalCredentials.fromHex(challengeHex),
                challengeId);
        phase(diagnostic, "authorize");
        // The signature over the transcript is sent as hex, together with the credential key and
        // the challenge id.
        JSONObject authorized = DoorLocalHttpsClient.post(wifi, baseUrl, certificatePins,
                AUTHORIZE_PATH, new JSONObject()
                        .put("credentialId", credentialKey)
                        .put("challengeId", challengeId)
                        .put("signature", DoorLocalCredentials.toHex(
                                DoorLocalCredentials.sign(context, transcript))),
                null, true, 3500, 7000).json;
        requireNotCancelled(cancelled);
        String token = authorized.optString("session", "");
        // The token must be 64 hex digits, which is 32 bytes. A refusal without a code is reported
        // as MEMBER_REQUIRED, which syncCsv treats as losing the credential's cache.
        if (!authorized.optBoolean("ok", false) || !token.matches("(?i)[0-9a-f]{64}")) {
            throw new IllegalStateException(authorized.optString("code", "MEMBER_REQUIRED"));
        }
        long firmwareReportedSeconds = authorized.optLong("expiresInSeconds", 0L);
        // A missing, zero or negative expiry is rejected rather than treated as unlimited.
        if (firmwareReportedSeconds <= 0L) {
            throw new IllegalStateException("MEMBER_SESSION_EXPIRY_INVALID");
        }
        // The expiry is the sooner of 28 minutes and the door's figure, measured on
        // elapsedRealtime. Example: 3600 s gives 3,600,000 ms, capped at 1,680,000; 600 s gives
        // 600,000 ms. The token is stored upper-cased, and the scope is captured after the
        // handshake.
        return new MemberSession(wifi, baseUrl, certificatePins, token.toUpperCase(Locale.ROOT),
                DoorLocalAuthSessionScope.capture(context, wifi),
                SystemClock.elapsedRealtime()
                        + Math.min(MEMBER_SESSION_MAX_AGE_MS, 1000L * firmwareReportedSeconds));
    }

    /**
     * Non-2xx and ok=false replies become HTTP_BUSINESS failures with the door's code (else
     * HTTP_<status>), so the session rule applies to them alike.
     */
    private static JSONObject requireOk(DoorLocalHttpsClient.JsonResponse response) {
        // Success needs both a 2xx status and ok=true. Examples: 200 with neither ok nor code
        // gives RESPONSE_INVALID; 200 with ok=false and code X gives HTTP_BUSINESS X; 500 with no
        // code gives HTTP_BUSINESS HTTP_500.
        boolean success = response.httpStatus >= 200 && response.httpStatus < 300;
        if (success && response.json.optBoolean("ok", false)) {
            return response.json;
        }
        String code = response.json.optString("code", "");
        if (code.isEmpty() && success) {
            throw new DoorLocalHttpsClient.RequestFailure(
                    DoorLocalHttpsClient.RequestFailure.Kind.RESPONSE_INVALID,
                    DoorLocalNetworkPolicy.LOCAL_HTTPS_RESPONSE_INVALID, null);
        }
        throw new DoorLocalHttpsClient.RequestFailure(
                DoorLocalHttpsClient.RequestFailure.Kind.HTTP_BUSINESS,
                code.isEmpty() ? "HTTP_" + response.httpStatus : code, null);
    }

    /**
     * The credential is checked first, then the pinned endpoint, and each has its own code.
     */
    private static void requireConfigured(Context context) {
        if (!DoorLocalCredentials.isConfigured(context)) {
            throw new IllegalStateException("CREDENTIAL_NOT_CONFIGURED");
        }
        if (!DoorLocalCredentials.hasPinnedEndpoint(context)) {
            throw new IllegalStateException("LOCAL_HTTPS_NOT_CONFIGURED");
        }
    }

    /**
     * A null supplier means the caller cannot be cancelled.
     */
    private static void requireNotCancelled(BooleanSupplier cancelled) {
        if (cancelled != null && cancelled.getAsBoolean()) {
            throw new IllegalStateException("LOCAL_HTTPS_OPERATION_CANCELLED");
        }
    }

    /**
     * Account snapshot phases; the radio log gets the coarser profile-check phase. A null
     * operation records nothing.
     */
    private static void phase(DoorAccountSnapshotDiagnosticLog.Operation diagnostic, String phase) {
        if (diagnostic == null) return;
        DoorAccountSnapshotDiagnosticLog.beginPhase(diagnostic, phase);
        // Only challenge and authorize pass through to the radio log unchanged; every other phase
        // is logged there as profile.
        DoorRadioNetworkDiagnosticLog.recordProfileRoleCheckPhase(
                "challenge".equals(phase) || "authorize".equals(phase) ? phase : "profile");
    }

    /**
     * Cloned so that today is not moved. Subtracting 89 days gives a window of 90 calendar days
     * with both ends included, and Calendar.add carries across month and year boundaries.
     */
    private static Calendar rollingStart(Calendar today) {
        Calendar first = (Calendar) today.clone();
        first.add(Calendar.DAY_OF_MONTH, -(ROLLING_DAYS - 1));
        return first;
    }

    /**
     * One authorised member session, bound to the Wi-Fi session, endpoint, pins and scope it was
     * created with.
     */
    static final class MemberSession {
        private final DoorLocalHttpsClient.WifiSession wifiSession;
        private final String baseUrl;
        private final String[] certificatePins;
        /**
         * Sent as X-Refu-Member-Session on every request, and stored in upper case.
         */
        private final String token;
        private final DoorLocalAuthSessionScope scope;
        /**
         * A deadline on elapsedRealtime, which keeps counting through sleep and ignores wall-clock
         * changes.
         */
        private final long expiresAtElapsedMs;

        private MemberSession(
                DoorLocalHttpsClient.WifiSession wifiSession,
                String baseUrl,
                String[] certificatePins,
                String token,
                DoorLocalAuthSessionScope scope,
                long expiresAtElapsedMs
        ) {
            this.wifiSession = wifiSession;
            this.baseUrl = baseUrl;
            // A null pin list becomes an empty array; otherwise the array is copied, so later
            // changes to the caller's array do not reach the session.
            this.certificatePins = certificatePins == null
                    ? new String[0]
                    : Arrays.copyOf(certificatePins, certificatePins.length);
            this.token = token;
            this.scope = scope;
            this.expiresAtElapsedMs = expiresAtElapsedMs;
        }

        private DoorLocalHttpsClient.JsonResponse request(
                String method,
                String path,
                JSONObject payload
        ) throws Exception {
            // The session header is the only extra header, and the flag passed before it is true
            // for every method except GET.
            Map<String, String> headers = new LinkedHashMap<>();
            headers.put("X-Refu-Member-Session", token);
            return DoorLocalHttpsClient.request(wifiSession, baseUrl, certificatePins, method,
                    path, payload, null, !"GET".equals(method), headers, 3500, 7000);
        }

        private boolean isReusable(Context context, DoorLocalAuthSessionScope currentScope) {
            // All three checks must hold: the stored scope equals the one captured now, the
            // deadline has not passed, and the stored scope is still current for the stored Wi-Fi
            // session.
            return scope.equals(currentScope)
                    && SystemClock.elapsedRealtime() < expiresAtElapsedMs
                    && scope.stillCurrent(context, wifiSession);
        }
    }
}
