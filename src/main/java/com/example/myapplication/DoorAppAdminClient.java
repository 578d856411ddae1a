/*
 * Obtains and caches an administrator session with the door over pinned local HTTPS, and sends
 * admin requests through it. To authorize, it fetches a challenge, signs a transcript built from
 * stored credentials and the challenge, and trades the signature for a 64-hex session token. A
 * single static session is kept under ADMIN_AUTHORIZATION_LOCK and reused while its scope matches
 * the current one and its deadline has not passed. If the first attempt fails in a way the
 * recovery policy accepts, the endpoint is recovered and authorization runs once more on a fresh
 * Wi-Fi session. Session requests that fail with an admin-session code reauthorize and retry once.
 */
package com.example.myapplication;

import android.content.Context;
import android.os.SystemClock;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

final class DoorAppAdminClient {
    /**
     * Upper bound on a session's local lifetime, 28 × 60 000 = 1 680 000 ms; the firmware's
     * reported expiry can only shorten it.
     */
    private static final long ADMIN_SESSION_MAX_AGE_MS = 28L * 60_000L;
    /**
     * Guards cachedAdminSession; every read and write of it happens while this lock is held, so
     * concurrent callers authorize one at a time and share the result.
     */
    private static final Object ADMIN_AUTHORIZATION_LOCK = new Object();
    private static Session cachedAdminSession;

    /**
     * onConnectingSavedEndpoint fires before the first attempt; the other two are forwarded from
     * endpoint recovery and fire only when recovery runs.
     */
    interface AuthorizationProgress {
        void onConnectingSavedEndpoint();
        void onRecoveringPinnedEndpoint();
        void onReauthorizing();
    }

    private DoorAppAdminClient() {}

    /**
     * Cannot be cancelled, reports no progress and uses non-explicit recovery; Session.request
     * calls this to renew.
     */
    static Session authorize(Context context) throws Exception {
        return authorize(context, () -> false, null);
    }

    static Session authorize(
            Context context,
            BooleanSupplier cancelled,
            AuthorizationProgress progress
    ) throws Exception {
        return authorize(context, cancelled, progress, false);
    }

    /**
     * Same as authorize, but asks endpoint recovery for its explicit variant.
     */
    static Session authorizeExplicit(
            Context context,
            BooleanSupplier cancelled,
            AuthorizationProgress progress
    ) throws Exception {
        return authorize(context, cancelled, progress, true);
    }

    /**
     * Uses the caller's Wi-Fi session instead of opening one, with no progress reporting and
     * non-explicit recovery.
     */
    static Session authorizeForReadOperation(
            Context context,
            DoorLocalHttpsClient.WifiSession wifiSession,
            BooleanSupplier cancelled
    ) throws Exception {
        synchronized (ADMIN_AUTHORIZATION_LOCK) {
            return authorizeLocked(context, cancelled, null, false, wifiSession);
        }
    }

    private static Session authorize(
            Context context,
            BooleanSupplier cancelled,
            AuthorizationProgress progress,
            boolean explicitEndpointRecovery
    ) throws Exception {
        synchronized (ADMIN_AUTHORIZATION_LOCK) {
            return authorizeLocked(
                    context, cancelled, progress, explicitEndpointRecovery, null);
        }
    }

    private static Session authorizeLocked(
            Context context,
            BooleanSupplier cancelled,
            AuthorizationProgress progress,
            boolean explicitEndpointRecovery,
            DoorLocalHttpsClient.WifiSession suppliedWifiSession
    ) throws Exception {
        // Both checks run before any network work, so an unconfigured app fails at once with a
        // code string as the message.
        if (!DoorLocalCredentials.isConfigured(context)) {
            throw new IllegalStateException("CREDENTIAL_NOT_CONFIGURED");
        }
        if (!DoorLocalCredentials.hasPinnedEndpoint(context)) {
            throw new IllegalStateException("LOCAL_HTTPS_NOT_CONFIGURED");
        }
        DoorLocalHttpsClient.WifiSession wifiSession = suppliedWifiSession == null
                ? DoorLocalHttpsClient.openWifiSession(context)
                : suppliedWifiSession;
        wifiSession.requireAvailable();
        DoorLocalAuthSessionScope currentScope =
                DoorLocalAuthSessionScope.capture(context, wifiSession);
        // A cached session is returned only if its scope equals the one just captured, its
        // deadline has not passed and its scope is still current; otherwise it is dropped before a
        // new attempt.
        if (cachedAdminSession != null
                && cachedAdminSession.isReusable(context, currentScope)) {
            return cachedAdminSession;
        } else {
            cachedAdminSession = null;
        }
        // Captured before the first attempt, so recovery starts from the endpoint scope that was
        // in use when that attempt failed.
        DoorLocalCredentials.EndpointScope endpointScope =
                DoorLocalCredentials.endpointScope(context);
        if (progress != null) progress.onConnectingSavedEndpoint();
        try {
            Session session = authorizeAtCurrentEndpoint(context, wifiSession, cancelled);
            cachedAdminSession = session;
            return session;
        } catch (Exception first) {
            // Errors the policy does not accept propagate unchanged, and recovery runs at most
            // once per call.
            if (!DoorPinnedEndpointRecoveryPolicy.shouldRecover(first)) throw first;
            // Adapts the caller's optional progress to recovery's callbacks, and ignores them when
            // progress is null.
            DoorAuthenticatedEndpointRecovery.Progress recoveryProgress =
                    new DoorAuthenticatedEndpointRecovery.Progress() {
                @Override
                public void onRecovering() {
                    if (progress != null) progress.onRecoveringPinnedEndpoint();
                }

                @Override
                public void onReauthorizing() {
                    if (progress != null) progress.onReauthorizing();
                }
            };
            if (explicitEndpointRecovery) {
                DoorAuthenticatedEndpointRecovery.recoverExplicit(
                        context, wifiSession, endpointScope, cancelled, recoveryProgress);
            } else {
                DoorAuthenticatedEndpointRecovery.recover(
                        context, wifiSession, endpointScope, cancelled, recoveryProgress);
            }
            // Opens a new Wi-Fi session after recovery instead of reusing the earlier one; a
            // failure here or in the second authorization propagates with no further retry.
            DoorLocalHttpsClient.WifiSession recoveredWifi =
                    DoorLocalHttpsClient.openWifiSession(context);
            Session session = authorizeAtCurrentEndpoint(context, recoveredWifi, cancelled);
            cachedAdminSession = session;
            return session;
        }
    }

    private static Session authorizeAtCurrentEndpoint(
            Context context,
            DoorLocalHttpsClient.WifiSession wifiSession,
            BooleanSupplier cancelled
    ) throws Exception {
        // Cancellation is checked before and after each network call, so a cancel between the two
        // POSTs stops before anything is signed or a session is built.
        if (cancelled != null && cancelled.getAsBoolean()) {
            throw new IllegalStateException("DOOR_ENDPOINT_RECOVERY_CANCELLED");
        }
        String baseUrl = DoorLocalCredentials.httpsBaseUrl(context);
        String[] certificatePins =
                DoorLocalCredentials.httpsCertificateSha256Pins(context);
        String credentialKey = DoorLocalCredentials.credentialKey(context);
        DoorLocalHttpsClient.JsonResponse challengeResponse =
                DoorLocalHttpsClient.post(
                        wifiSession, baseUrl, certificatePins,
                        "/api/v1/app-admin/challenge",
                        new JSONObject().put("credentialId", credentialKey),
                        null, true, 3500, 7000);
        if (cancelled != null && cancelled.getAsBoolean()) {
            throw new IllegalStateException("DOOR_ENDPOINT_RECOVERY_CANCELLED");
        }
        JSONObject challenge = challengeResponse.json;
        String challengeHex = challenge.optString("challenge", "");
        // This is parsed before the ok flag is checked, so a reply without a valid challengeId
        // fails with ADMIN_CHALLENGE_INVALID rather than with the reply's own code.
        long challengeId =
                DoorAdminWebProtocol.parseChallengeId(challenge.opt("challengeId"));
        // The challenge must be 32 hex characters, which decode to the 16 bytes the transcript
        // builder requires.
        if (!challenge.optBoolean("ok", false)
                || !challengeHex.matches("(?i)[0-9a-f]{32}")) {
            throw new IllegalStateException(challenge.optString(
                    "code", "ADMIN_CHALLENGE_INVALID"));
        }
        // The door, member and credential ids come from stored credentials, and each must be 16
        // bytes or the builder throws.
        byte[] transcript = DoorAppAdminProtocol.buildSigningTranscript(
                DoorLocalCredentials.doorUuid(context),
                DoorLocalCredentials.memberId(context),
                DoorLocalCredentials.credentialId(context),
                DoorLocalCredentials.fromHex(challengeHex),
                challengeId);
        // challengeId goes out as a number after a second range check, beside the hex signature
        // over the transcript.
        JSONObject authorizePayload = new JSONObject()
                .put("credentialId", credentialKey)
                .put("challengeId",
                        DoorAdminWebProtocol.authorizeChallengeIdValue(challengeId))
                .put("signature", DoorLocalCredentials.toHex(
                        DoorLocalCredentials.sign(context, transcript)));
        DoorLocalHttpsClient.JsonResponse authorizedResponse =
                DoorLocalHttpsClient.post(
                        wifiSession, baseUrl, certificatePins,
                        "/api/v1/app-admin/authorize",
                        authorizePayload, null, true, 3500, 7000);
        if (cancelled != null && cancelled.getAsBoolean()) {
            throw new IllegalStateException("DOOR_ENDPOINT_RECOVERY_CANCELLED");
        }
        JSONObject authorized = authorizedResponse.json;
        String token = authorized.optString("session", "");
        // Success needs ok, administrator and a 64-hex token; otherwise the reply's code, or
        // ADMIN_REQUIRED, becomes the exception message.
        if (!authorized.optBoolean("ok", false)
                || !authorized.optBoolean("administrator", false)
                || !token.matches("(?i)[0-9a-f]{64}")) {
            throw new IllegalStateException(
                    authorized.optString("code", "ADMIN_REQUIRED"));
        }
        long firmwareReportedSeconds =
                authorized.optLong("expiresInSeconds", 0L);
        // A missing, zero or negative expiry is rejected instead of producing a session that has
        // already expired.
        if (firmwareReportedSeconds <= 0L) {
            throw new IllegalStateException("ADMIN_SESSION_EXPIRY_INVALID");
        }
        long firmwareReportedMs = 1000L * firmwareReportedSeconds;
        // Takes the shorter lifetime: 600 s from the firmware gives 600 000 ms, while 3600 s gives
        // 3 600 000 ms and is cut to 1 680 000 ms.
        long safeMaxAgeMs =
                Math.min(ADMIN_SESSION_MAX_AGE_MS, firmwareReportedMs);
        // The token is stored uppercased and the scope is captured again after authorization. The
        // deadline uses the elapsed-realtime clock, which keeps counting through deep sleep and is
        // unaffected by wall-clock changes.
        return new Session(
                wifiSession,
                baseUrl,
                certificatePins,
                token.toUpperCase(Locale.ROOT),
                context.getApplicationContext(),
                DoorLocalAuthSessionScope.capture(context, wifiSession),
                SystemClock.elapsedRealtime() + safeMaxAgeMs);
    }

    /**
     * Only business-level HTTP failures carrying ADMIN_SESSION_REQUIRED or ADMIN_SESSION_EXPIRED
     * qualify; null and any other failure kind never trigger a retry.
     */
    static boolean shouldRetryAfterAdminSessionFailure(
            DoorLocalHttpsClient.RequestFailure failure
    ) {
        return failure != null
                && failure.kind == DoorLocalHttpsClient.RequestFailure.Kind.HTTP_BUSINESS
                && isAdminSessionReauthorizationCode(
                        DoorLocalNetworkPolicy.failureCode(failure));
    }

    static boolean isAdminSessionReauthorizationCode(String code) {
        return "ADMIN_SESSION_REQUIRED".equals(code)
                || "ADMIN_SESSION_EXPIRED".equals(code);
    }

    /**
     * Clears the cache only if the cached session still belongs to expectedScope, so a newer
     * session for another scope survives an older session's failure.
     */
    private static void clearCachedSession(DoorLocalAuthSessionScope expectedScope) {
        synchronized (ADMIN_AUTHORIZATION_LOCK) {
            if (cachedAdminSession != null && cachedAdminSession.scope.equals(expectedScope)) {
                cachedAdminSession = null;
            }
        }
    }

    /**
     * Drops the cache when it matches the current scope. It also drops the cache when credentials
     * are not configured, or when opening the Wi-Fi session or capturing the scope throws.
     */
    static void clearInMemorySessionForCurrentScope(Context context) {
        synchronized (ADMIN_AUTHORIZATION_LOCK) {
            if (cachedAdminSession == null) {
                return;
            }
            if (!DoorLocalCredentials.isConfigured(context)) {
                cachedAdminSession = null;
                return;
            }
            try {
                DoorLocalHttpsClient.WifiSession wifiSession =
                        DoorLocalHttpsClient.openWifiSession(context);
                DoorLocalAuthSessionScope currentScope =
                        DoorLocalAuthSessionScope.capture(context, wifiSession);
                if (cachedAdminSession.scope.equals(currentScope)) {
                    cachedAdminSession = null;
                }
            } catch (Exception ignored) {
                cachedAdminSession = null;
            }
        }
    }

    static void clearAllInMemorySessions() {
        synchronized (ADMIN_AUTHORIZATION_LOCK) {
            cachedAdminSession = null;
        }
    }

    /**
     * Immutable handle for an authorized session. It holds the Wi-Fi session, endpoint, pins,
     * token and scope used by every request, and keeps an application context so it can
     * reauthorize by itself.
     */
    static final class Session {
        private final DoorLocalHttpsClient.WifiSession wifiSession;
        private final String baseUrl;
        private final String[] certificatePins;
        private final String token;
        private final Context applicationContext;
        private final DoorLocalAuthSessionScope scope;
        private final long expiresAtElapsedMs;

        Session(
                DoorLocalHttpsClient.WifiSession wifiSession,
                String baseUrl,
                String[] certificatePins,
                String token,
                Context applicationContext,
                DoorLocalAuthSessionScope scope,
                long expiresAtElapsedMs
        ) {
            this.wifiSession = wifiSession;
            this.baseUrl = baseUrl;
            // Copies the array so later changes to the caller's array do not reach this session;
            // null becomes an empty array.
            this.certificatePins = certificatePins == null
                    ? new String[0]
                    : Arrays.copyOf(certificatePins, certificatePins.length);
            this.token = token;
            this.applicationContext = applicationContext;
            this.scope = scope;
            this.expiresAtElapsedMs = expiresAtElapsedMs;
        }

        JSONObject request(
                String method,
                String path,
                JSONObject payload
        ) throws Exception {
            return request(method, path, payload, Collections.emptyMap());
        }

        /**
         * Skips the reauthorize-and-retry path, so an admin-session failure reaches the caller
         * directly.
         */
        JSONObject requestSingleAttempt(
                String method,
                String path,
                JSONObject payload
        ) throws Exception {
            return requestOnce(method, path, payload, Collections.emptyMap());
        }

        /**
         * On a qualifying session failure, clears the cache for this session's scope, authorizes
         * afresh and retries once on the new session; a second failure propagates, and other
         * failures are rethrown at once.
         */
        JSONObject request(
                String method,
                String path,
                JSONObject payload,
                Map<String, String> headers
        ) throws Exception {
            try {
                return requestOnce(method, path, payload, headers);
            } catch (DoorLocalHttpsClient.RequestFailure failure) {
                if (!shouldRetryAfterAdminSessionFailure(failure)) {
                    throw failure;
                }
                clearCachedSession(scope);
                Session renewed = authorize(applicationContext);
                return renewed.requestOnce(method, path, payload, headers);
            }
        }

        /**
         * Delegates to DoorLocalHttpsClient with this session's Wi-Fi session and application
         * context.
         */
        DoorLocalHttpsClient.NetworkReadOperation beginReadOperation(
                String owner,
                long operationGeneration,
                long totalTimeoutMs,
                boolean cancellable
        ) {
            return DoorLocalHttpsClient.beginNetworkReadOperation(
                    applicationContext, wifiSession, owner, operationGeneration,
                    totalTimeoutMs, cancellable);
        }

        DoorLocalHttpsClient.WifiSession wifiSession() {
            return wifiSession;
        }

        private JSONObject requestOnce(
                String method,
                String path,
                JSONObject payload,
                Map<String, String> headers
        ) throws Exception {
            // The session header is put first, so a caller header with the same name replaces it;
            // insertion order is kept.
            LinkedHashMap<String, String> sessionHeaders =
                    new LinkedHashMap<>();
            sessionHeaders.put("X-Refu-Admin-Session", token);
            if (headers != null) sessionHeaders.putAll(headers);
            return DoorLocalHttpsClient.request(
                    wifiSession, baseUrl, certificatePins, method, path,
                    payload, null, !"GET".equals(method), sessionHeaders,
                    3500, 7000).json;
        }

        /**
         * Streaming POST that carries the session header; the read timeout comes from the caller.
         */
        DoorLocalHttpsClient.JsonResponse upload(
                String path,
                DoorLocalHttpsClient.StreamingBody body,
                Map<String, String> headers,
                int readTimeoutMs
        ) throws Exception {
            LinkedHashMap<String, String> sessionHeaders =
                    new LinkedHashMap<>();
            sessionHeaders.put("X-Refu-Admin-Session", token);
            if (headers != null) sessionHeaders.putAll(headers);
            return DoorLocalHttpsClient.requestStreaming(
                    wifiSession, baseUrl, certificatePins, "POST",
                    path, body, true, sessionHeaders, 5000, readTimeoutMs);
        }

        /**
         * Health check that sends no session header.
         */
        JSONObject health() throws Exception {
            return DoorLocalHttpsClient.request(
                    wifiSession, baseUrl, certificatePins, "GET",
                    "/v1/door/health", null, null, false,
                    Collections.emptyMap(), 3500, 5000).json;
        }

        /**
         * All three must hold: same scope, deadline not yet reached on elapsed realtime, and the
         * scope still current for this Wi-Fi session.
         */
        private boolean isReusable(Context context, DoorLocalAuthSessionScope currentScope) {
            return scope.equals(currentScope)
                    && SystemClock.elapsedRealtime() < expiresAtElapsedMs
                    && scope.stillCurrent(context, wifiSession);
        }
    }
}
