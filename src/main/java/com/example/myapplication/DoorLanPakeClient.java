/*
 * Pairs with a door over the local network using a six-digit code, in a three-step exchange of
 * start, round2 and confirm requests sent to one HTTPS path on the door. A caller creates an
 * Attempt, whose ClientSession holds the protocol state, and passes it to enroll. A shared
 * background thread then posts each phase in order and feeds every response into the session
 * before the next request is built. The result, a DoorBootstrapInfo or a Failure, is posted to the
 * main thread, and only while the Attempt is still active. Every Failure is reduced to a fixed set
 * of codes, one of three phases and a plain HTTP status before callers see it.
 */
package com.example.myapplication;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

final class DoorLanPakeClient {
    static final int CONNECT_TIMEOUT_MS = 3500;
    static final int READ_TIMEOUT_MS = 8000;
    static final int MAX_RESPONSE_BYTES = 4096;
    /**
     * Server-supplied retry delays above this are dropped to 0, so a rate-limited failure asking
     * for more than two seconds is reported as not retryable.
     */
    static final long MAX_RATE_LIMIT_RETRY_MS = 2_000L;
    static final String PATH = "/api/v1/pairing-codes/lan-pake";
    static final String PHASE_START = "start";
    static final String PHASE_ROUND2 = "round2";
    static final String PHASE_CONFIRM = "confirm";

    /**
     * One thread serves every attempt, so concurrent enroll calls run one after another, never in
     * parallel.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Every callback call in this class goes through this handler, so callers are always notified
     * on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private DoorLanPakeClient() {}

    interface Callback {
        void onSuccess(DoorBootstrapInfo discovery);
        void onFailure(Failure failure);
    }

    /**
     * Each field is normalized in the constructor: the code must be on the whitelist, the phase
     * must be one of the three phases, and the status must lie in 100..599 or becomes 0.
     */
    static final class Failure {
        final String code;
        final String phase;
        final int httpStatus;
        final long retryAfterMs;

        private Failure(String code, String phase, int httpStatus, long retryAfterMs) {
            this.code = safeFailureCode(code);
            this.phase = safePhase(phase);
            this.httpStatus = httpStatus >= 100 && httpStatus <= 599 ? httpStatus : 0;
            // The delay is kept only for PAIRING_RATE_LIMITED and only when it is in (0, 2000].
            // For example, 1500 is kept and 5000 becomes 0. Any delay paired with HTTP_429 also
            // becomes 0.
            this.retryAfterMs = "PAIRING_RATE_LIMITED".equals(this.code)
                    && retryAfterMs > 0L
                    && retryAfterMs <= MAX_RATE_LIMIT_RETRY_MS ? retryAfterMs : 0L;
        }

        /**
         * True only when the constructor kept a positive delay, which tells the caller it may wait
         * retryAfterMs and try again.
         */
        boolean canRetryAfterRateLimit() {
            return "PAIRING_RATE_LIMITED".equals(code) && retryAfterMs > 0L;
        }
    }

    /**
     * A single pairing try. It owns a ClientSession built from the code and a fresh client request
     * id, and its active flag starts true and can only go false.
     */
    static final class Attempt {
        private final AtomicBoolean active = new AtomicBoolean(true);
        private final DoorLanPakeProtocol.ClientSession session;

        private Attempt(String sixDigitCode) {
            session = DoorLanPakeProtocol.begin(
                    sixDigitCode,
                    DoorLanPakeProtocol.newClientRequestId());
        }

        void cancel() {
            // compareAndSet lets only the first cancel destroy the session, even when two threads
            // cancel at once. The worker's failure path may also destroy the session on its own.
            if (active.compareAndSet(true, false)) session.destroy();
        }

        boolean isActive() {
            return active.get();
        }

        /**
         * Called after each network step so that a cancel made during a round trip stops the
         * exchange before the next response is fed into the session.
         */
        private void requireActive() {
            if (!active.get()) throw new IllegalStateException("LAN_PAIRING_CANCELLED");
        }
    }

    /**
     * A run that fails destroys its session, so each retry needs a new Attempt.
     */
    static Attempt newAttempt(String sixDigitCode) {
        return new Attempt(sixDigitCode);
    }

    static void enroll(Context context,
                       DoorLanPairingCandidate candidate,
                       Attempt attempt,
                       Callback callback) {
        // With bad input the failure is posted without checking isActive. With a null callback
        // nothing is reported at all.
        if (context == null || candidate == null || attempt == null || callback == null) {
            if (callback != null) {
                MAIN.post(() -> callback.onFailure(
                        new Failure("LAN_PAIRING_INPUT_INVALID", PHASE_START, 0, 0L)));
            }
            return;
        }
        try {
            // The Wi-Fi session is opened on the caller's thread. If that throws, the error is
            // reported as a start-phase failure, and only while the attempt is still active.
            enroll(DoorLocalHttpsClient.openWifiSession(context), candidate, attempt, callback);
        } catch (Exception exception) {
            Failure failure = failure(exception, PHASE_START);
            MAIN.post(() -> {
                if (attempt.isActive()) callback.onFailure(failure);
            });
        }
    }

    static void enroll(DoorLocalHttpsClient.WifiSession wifiSession,
                       DoorLanPairingCandidate candidate,
                       Attempt attempt,
                       Callback callback) {
        if (wifiSession == null || candidate == null || attempt == null || callback == null) {
            if (callback != null) {
                MAIN.post(() -> callback.onFailure(
                        new Failure("LAN_PAIRING_INPUT_INVALID", PHASE_START, 0, 0L)));
            }
            return;
        }
        EXECUTOR.execute(() -> {
            // Tracks the step in progress so that a failure is tagged with the phase in which it
            // happened.
            String phase = PHASE_START;
            try {
                attempt.requireActive();
                JSONObject start = post(wifiSession, candidate,
                        attempt.session.startRequest(), phase);
                attempt.requireActive();
                attempt.session.acceptStartResponse(start);

                // The phase is set before the post, so a network error during the round2 request
                // is reported as round2, not start.
                phase = PHASE_ROUND2;
                JSONObject round2 = post(wifiSession, candidate,
                        attempt.session.round2Request(), phase);
                attempt.requireActive();
                attempt.session.acceptRound2Response(round2);

                phase = PHASE_CONFIRM;
                JSONObject confirm = post(wifiSession, candidate,
                        attempt.session.confirmRequest(), phase);
                attempt.requireActive();
                DoorBootstrapInfo discovery = attempt.session.acceptConfirmResponse(confirm);
                // A second check after acceptConfirmResponse means a cancel that arrives during
                // the final verification still suppresses success.
                attempt.requireActive();
                // isActive is checked again on the main thread because cancel may run between
                // posting and delivery.
                MAIN.post(() -> {
                    if (attempt.isActive()) callback.onSuccess(discovery);
                });
            } catch (Exception exception) {
                // The session is destroyed on every failure, cancellation included. The callback
                // is skipped if the attempt was cancelled.
                attempt.session.destroy();
                Failure failure = failure(exception, phase);
                MAIN.post(() -> {
                    if (attempt.isActive()) callback.onFailure(failure);
                });
            }
        });
    }

    /**
     * Sends one JSON body and returns the parsed response for a 2xx status. Any other status is
     * turned into a PakeFailureException by readFailure.
     */
    private static JSONObject post(DoorLocalHttpsClient.WifiSession wifiSession,
                                   DoorLanPairingCandidate candidate,
                                   JSONObject requestBody,
                                   String phase) throws Exception {
        // Checked on every phase, so losing Wi-Fi between phases fails the next request.
        wifiSession.requireAvailable();
        // Only port 443 on a local unicast address is accepted.
        if (candidate.port() != 443
                || !DoorLanPairingCandidate.isLocalUnicast(candidate.address())) {
            throw new IllegalArgumentException("LAN_PAIRING_CANDIDATE_INVALID");
        }
        HttpsURLConnection connection = null;
        try {
            URL url = new URL(candidate.httpsBaseUrl() + PATH);
            // The built URL is parsed again and must name the same address and port, exactly PATH,
            // and no query. stripBrackets lets an IPv6 host such as "[fd00::5]" compare as
            // "fd00::5".
            if (!"https".equals(url.getProtocol())
                    || !candidate.address().getHostAddress().equals(stripBrackets(url.getHost()))
                    || url.getPort() != 443
                    || !PATH.equals(url.getPath())
                    || url.getQuery() != null) {
                throw new IllegalArgumentException("LAN_PAIRING_ROUTE_INVALID");
            }
            // The door's certificate is not known yet, so any server certificate is accepted here.
            connection = (HttpsURLConnection) wifiSession.openConnection(url);
            connection.setSSLSocketFactory(temporaryUnpinnedContext().getSocketFactory());
            // The host check compares the connection's host with the candidate's literal address
            // rather than with a certificate name.
            connection.setHostnameVerifier((host, session) ->
                    candidate.address().getHostAddress().equals(stripBrackets(host)));
            // With redirects off, a 3xx response cannot send the request elsewhere. It falls into
            // readFailure as a non-2xx status.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Connection", "close");
            connection.setDoOutput(true);
            byte[] body = requestBody.toString().getBytes(StandardCharsets.UTF_8);
            // Request bodies share the 4096 limit used for responses, and an empty body is
            // rejected.
            if (body.length == 0 || body.length > MAX_RESPONSE_BYTES) {
                throw new IllegalArgumentException("LAN_PAIRING_REQUEST_INVALID");
            }
            // Fixed-length mode sends a Content-Length header and streams the body without
            // buffering the whole output.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw readFailure(connection, status, phase);
            }
            return new JSONObject(readLimited(connection.getInputStream()));
        } finally {
            // The connection is disconnected after success and after failure alike, matching the
            // Connection: close header.
            if (connection != null) connection.disconnect();
        }
    }

    private static SSLContext temporaryUnpinnedContext() throws Exception {
        X509TrustManager trustManager = new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String authType) {}
            @Override public void checkServerTrusted(X509Certificate[] chain, String authType) {}
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{trustManager}, new SecureRandom());
        return context;
    }

    /**
     * Builds a PakeFailureException from the error body. For example, status 503 with the code
     * "OTHER" becomes "HTTP_503". A missing stream reads as "", which fails JSON parsing and falls
     * through to the catch.
     */
    private static Exception readFailure(HttpsURLConnection connection, int status, String phase) {
        try {
            JSONObject body = new JSONObject(readLimited(connection.getErrorStream()));
            String code = body.optString("code", "");
            if (!isSafeServerCode(code)) code = "HTTP_" + status;
            // The delay is read only for rate limiting. Failure clamps it later to the allowed
            // range.
            long retry = "PAIRING_RATE_LIMITED".equals(code)
                    ? body.optLong("retryAfterMs", 0L) : 0L;
            return new PakeFailureException(code, phase, status, retry);
        } catch (Exception ignored) {
            // Any read or parse error still yields the status-based code, with no retry delay.
            return new PakeFailureException("HTTP_" + status, phase, status, 0L);
        }
    }

    /**
     * A null stream gives "". The count is of decoded characters, so a 4096-character body passes
     * and the read fails once the total would reach 4097.
     */
    private static String readLimited(InputStream input) throws Exception {
        if (input == null) return "";
        StringBuilder output = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                input, StandardCharsets.UTF_8))) {
            char[] buffer = new char[512];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                if (output.length() + count > MAX_RESPONSE_BYTES) {
                    throw new IllegalArgumentException("LAN_PAIRING_RESPONSE_TOO_LARGE");
                }
                output.append(buffer, 0, count);
            }
        }
        return output.toString();
    }

    private static String stripBrackets(String host) {
        return host != null && host.startsWith("[") && host.endsWith("]")
                ? host.substring(1, host.length() - 1)
                : host;
    }

    /**
     * Carries the values taken from a response without filtering. Failure's constructor does the
     * sanitizing when failure() converts it.
     */
    private static final class PakeFailureException extends Exception {
        final String code;
        final String phase;
        final int httpStatus;
        final long retryAfterMs;

        PakeFailureException(String code, String phase, int httpStatus, long retryAfterMs) {
            super(code);
            this.code = code;
            this.phase = phase;
            this.httpStatus = httpStatus;
            this.retryAfterMs = retryAfterMs;
        }
    }

    /**
     * A PakeFailureException keeps the phase it was created with. Any other exception takes the
     * worker's current phase and status 0, with the code defaulting to LAN_PAIRING_FAILED when
     * failureCode returns null or empty.
     */
    private static Failure failure(Exception exception, String phase) {
        if (exception instanceof PakeFailureException) {
            PakeFailureException pakeFailure = (PakeFailureException) exception;
            return new Failure(pakeFailure.code, pakeFailure.phase,
                    pakeFailure.httpStatus, pakeFailure.retryAfterMs);
        }
        String code = DoorLocalNetworkPolicy.failureCode(exception);
        return new Failure(code == null || code.isEmpty() ? "LAN_PAIRING_FAILED" : code, phase, 0, 0L);
    }

    /**
     * A null or unknown phase maps to start.
     */
    private static String safePhase(String phase) {
        return PHASE_ROUND2.equals(phase) || PHASE_CONFIRM.equals(phase) ? phase : PHASE_START;
    }

    /**
     * Codes a door response is allowed to carry. readFailure replaces any other code with HTTP_
     * and the status.
     */
    private static boolean isSafeServerCode(String code) {
        return "PAIRING_RATE_LIMITED".equals(code)
                || "PAIRING_BUSY".equals(code)
                || "PAIRING_UNAVAILABLE".equals(code)
                || "PAIRING_CRYPTO_UNAVAILABLE".equals(code)
                || "PAIRING_SESSION_EXPIRED".equals(code)
                || "PAIRING_CODE_INVALID".equals(code)
                || "PAIRING_CODE_LOCKED".equals(code)
                || "PAIRING_CODE_EXPIRED".equals(code)
                || "PAIRING_CODE_SUPERSEDED".equals(code)
                || "PAIRING_ACTIVE".equals(code)
                || "PAIRING_PROOF_REJECTED".equals(code)
                || "INVALID_LAN_PAKE".equals(code);
    }

    /**
     * Widens the server list with local transport and input codes and with a fixed set of HTTP_
     * codes. For example, "HTTP_429" is kept, while "HTTP_418" and null become LAN_PAIRING_FAILED.
     */
    private static String safeFailureCode(String code) {
        if (isSafeServerCode(code)
                || "LOCAL_WIFI_REQUIRED".equals(code)
                || "DOOR_LAN_UNREACHABLE".equals(code)
                || "TLS_PIN_MISMATCH".equals(code)
                || "LAN_PAIRING_INPUT_INVALID".equals(code)
                || "LAN_PAIRING_CANCELLED".equals(code)
                || "LAN_PAIRING_FAILED".equals(code)
                || (code != null && code.matches("HTTP_(400|401|403|404|409|429|500|502|503)"))) {
            return code;
        }
        return "LAN_PAIRING_FAILED";
    }
}
