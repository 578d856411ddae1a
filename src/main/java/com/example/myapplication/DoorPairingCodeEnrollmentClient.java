/*
 * Drives one manual pairing-code enrollment through the stages HEALTH, EXCHANGE, CLAIM, COMPLETE
 * and RESULT on a single background thread, and reports the outcome on the main thread. An
 * EnrollmentAttempt carries the current stage and the session between calls, so calling enroll
 * again with the same attempt resumes where the last one failed. It does not start over.
 * claimOrResume and approveAutomatically use DoorPairingEnrollmentPolicy to decide when a failed
 * claim or approval may still have succeeded on the door, and which request to try next.
 * Cancellation via discard is checked between steps, and adopt stores the credential only if the
 * attempt is still live.
 */
package com.example.myapplication;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Android-side orchestration for the manual pairing-code local API.
 *
 * <p>Runs health check, code exchange, claim, approval and result retrieval in order,
 * and stores the local credential once the result is approved.</p>
 */
final class DoorPairingCodeEnrollmentClient {
    /**
     * Invoked on the main thread through MAIN, exactly once per enroll call.
     */
    interface Callback {
        void onSuccess();

        void onFailure(@NonNull Failure failure);
    }

    /**
     * stage is the stage the attempt was in when it failed; retryable is true only for the
     * transport codes isRecoverableTransport lists.
     */
    static final class Failure {
        final DoorPairingEnrollmentPolicy.Stage stage;
        final String code;
        final boolean retryable;

        Failure(
                DoorPairingEnrollmentPolicy.Stage stage,
                String code,
                boolean retryable
        ) {
            this.stage = stage;
            this.code = code;
            this.retryable = retryable;
        }
    }

    /** In-memory state of one enrollment attempt. */
    static final class EnrollmentAttempt {
        private final DoorBootstrapInfo discovery;
        private final String code;
        private final String clientRequestId;
        private DoorPairingEnrollmentPolicy.Stage stage;
        private DoorPairingClient.Session session;
        /**
         * Set just before a claim is sent, so after a failure the next run probes completion first
         * rather than claiming blindly a second time.
         */
        private boolean claimMayHaveReachedDoor;
        private volatile boolean discarded;
        private boolean adopted;

        private EnrollmentAttempt(
                DoorBootstrapInfo discovery,
                String code,
                String clientRequestId
        ) {
            // The code must be six digits and the request id 32 hex characters, as
            // newClientRequestId produces. Anything else fails before any network call.
            if (discovery == null
                    || discovery.mode()
                    != DoorBootstrapInfo.Mode.PAIRING_CODE
                    || !code.matches("[0-9]{6}")
                    || !clientRequestId.matches("(?i)[0-9a-f]{32}")) {
                throw new IllegalArgumentException("INVALID_PAIRING_CODE");
            }
            this.discovery = discovery;
            this.code = code;
            this.clientRequestId = clientRequestId;
            stage = DoorPairingEnrollmentPolicy.Stage.HEALTH;
        }

        String clientRequestId() {
            return clientRequestId;
        }

        DoorPairingEnrollmentPolicy.Stage stage() {
            return stage;
        }

        boolean hasSession() {
            return session != null;
        }

        boolean isActive() {
            return !discarded;
        }

        /**
         * Synchronized with discard so a cancellation cannot interleave with storing the
         * credential. A discarded attempt removes its pairing key and throws instead of
         * configuring.
         */
        synchronized void adopt(
                @NonNull Context context,
                @NonNull String credentialId
        ) {
            if (discarded || session == null) {
                if (session != null) {
                    DoorLocalCredentials.discardUnadoptedPairingKey(
                            context,
                            session.pairingId
                    );
                }
                throw new IllegalStateException("PAIRING_CANCELLED");
            }
            DoorLocalCredentials.configure(
                    context,
                    session.doorUuid,
                    session.memberId,
                    credentialId,
                    session.pairingId,
                    session.baseUrl,
                    session.certificateSha256
            );
            adopted = true;
        }

        /**
         * After adopt the pairing key belongs to the stored credential, so it is only removed
         * while the attempt is still unadopted.
         */
        synchronized void discard(@NonNull Context context) {
            discarded = true;
            if (!adopted && session != null) {
                DoorLocalCredentials.discardUnadoptedPairingKey(
                        context,
                        session.pairingId
                );
            }
        }

        private void requireActive() {
            if (discarded) {
                throw new IllegalStateException("PAIRING_CANCELLED");
            }
        }
    }

    /**
     * A single thread means two attempts never run their requests at once; a second enroll waits
     * behind the first.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private DoorPairingCodeEnrollmentClient() {
    }

    @NonNull
    static EnrollmentAttempt newAttempt(
            @NonNull DoorBootstrapInfo discovery,
            @NonNull String code,
            @NonNull String clientRequestId
    ) {
        return new EnrollmentAttempt(discovery, code, clientRequestId);
    }

    static void enroll(
            @NonNull Context context,
            @NonNull EnrollmentAttempt attempt,
            @NonNull Callback callback
    ) {
        // Opens a Wi-Fi session per run; advance then continues from whatever stage the attempt
        // already reached.
        EXECUTOR.execute(() -> {
            try {
                DoorLocalHttpsClient.WifiSession wifiSession =
                        DoorLocalHttpsClient.openWifiSession(context);
                advance(context, wifiSession, attempt);
                MAIN.post(callback::onSuccess);
            } catch (Exception exception) {
                // Discards again after a cancellation, so a pairing key created by a claim that
                // finished after discard was first called is also removed.
                if (attempt != null && !attempt.isActive()) {
                    attempt.discard(context);
                }
                String code = code(exception);
                // The stage is read after the failure, so it names the step that threw. For
                // example, a claim failure is logged under pairing_https_claim.
                DoorPairingEnrollmentPolicy.Stage stage =
                        attempt == null
                                ? DoorPairingEnrollmentPolicy.Stage.HEALTH
                                : attempt.stage;
                record(
                        "pairing_https_failed",
                        "pairing_https_" + stage.name().toLowerCase(Locale.ROOT),
                        diagnosticCode(code)
                );
                MAIN.post(() -> callback.onFailure(new Failure(
                        stage,
                        code,
                        DoorPairingEnrollmentPolicy.isRecoverableTransport(code)
                )));
            }
        });
    }

    /**
     * 16 random bytes become 32 hex characters, the form the EnrollmentAttempt constructor
     * requires. The attempt keeps this id so a retried exchange sends the same one.
     */
    @NonNull
    static String newClientRequestId() {
        byte[] random = new byte[16];
        new SecureRandom().nextBytes(random);
        return DoorLocalCredentials.toHex(random);
    }

    private static void advance(
            @NonNull Context context,
            @NonNull DoorLocalHttpsClient.WifiSession wifiSession,
            @NonNull EnrollmentAttempt attempt
    ) throws Exception {
        // Stages are checked in order with separate if blocks, so one call falls through every
        // remaining stage once the previous block moves the stage on.
        if (attempt == null) {
            throw new IllegalArgumentException("INVALID_PAIRING_CODE");
        }
        attempt.requireActive();
        if (attempt.stage == DoorPairingEnrollmentPolicy.Stage.HEALTH) {
            record("pairing_https_health_started", "pairing_https_health", "mutation_header=off");
            JSONObject health = DoorLocalHttpsClient.request(
                    wifiSession,
                    attempt.discovery.httpsBaseUrl(),
                    attempt.discovery.certificateSha256(),
                    "GET",
                    "/v1/door/health",
                    null,
                    null,
                    false,
                    null,
                    3_500,
                    8_000
            ).json;
            // The reply must report ok and the expected service name before any pairing code is
            // sent to this endpoint.
            if (!health.optBoolean("ok", false)
                    || !"refu-door".equals(health.optString("service"))) {
                throw new IllegalStateException("PAIRING_DISCOVERY_ENDPOINT_INVALID");
            }
            record("pairing_https_health_succeeded", "pairing_https_health", "");
            attempt.stage = DoorPairingEnrollmentPolicy.Stage.EXCHANGE;
        }

        if (attempt.stage == DoorPairingEnrollmentPolicy.Stage.EXCHANGE) {
            record("pairing_https_exchange_started", "pairing_https_exchange", "mutation_header=on,retry=same_request");
            JSONObject exchange = DoorLocalHttpsClient.post(
                    wifiSession,
                    attempt.discovery.httpsBaseUrl(),
                    attempt.discovery.certificateSha256(),
                    "/api/v1/pairing-codes/exchange",
                    new JSONObject()
                            .put("generation", attempt.discovery.generation())
                            .put("discoveryToken", attempt.discovery.discoveryToken())
                            .put("code", attempt.code)
                            .put("clientRequestId", attempt.clientRequestId),
                    null,
                    true,
                    3_500,
                    8_000
            ).json;
            if (!exchange.optBoolean("ok", false)) {
                throw new IllegalStateException(
                        exchange.optString("code", "PAIRING_FAILED")
                );
            }
            // Rechecked after the round trip, so a cancellation during the exchange drops the
            // reply before a session is stored.
            attempt.requireActive();
            DoorPairingClient.Session session =
                    new DoorPairingClient.Session(
                            attempt.discovery.httpsBaseUrl(),
                            attempt.discovery.certificateSha256(),
                            requiredHex(exchange, "pairingId", 32),
                            requiredHex(exchange, "pairingSecret", 64),
                            requiredHex(exchange, "serverNonce", 32),
                            requiredHex(exchange, "doorUuid", 32),
                            requiredMember(exchange, "memberId")
                    );
            // requiredHex upper-cases the door UUID, so this case-sensitive match needs the
            // expected UUID in upper case. On a mismatch, the session is never stored and the
            // stage stays EXCHANGE.
            if (!attempt.discovery.expectedDoorUuid().equals(session.doorUuid)) {
                throw new IllegalStateException("PAIRING_DOOR_UUID_MISMATCH");
            }
            attempt.session = session;
            attempt.stage = DoorPairingEnrollmentPolicy.Stage.CLAIM;
            record("pairing_https_exchange_succeeded", "pairing_https_exchange", "");
        }

        if (attempt.stage == DoorPairingEnrollmentPolicy.Stage.CLAIM) {
            attempt.requireActive();
            claimOrResume(context, wifiSession, attempt);
        }
        // Reached after a successful claim. If claimOrResume already approved, the stage is RESULT
        // and this block is skipped.
        if (attempt.stage == DoorPairingEnrollmentPolicy.Stage.COMPLETE) {
            attempt.requireActive();
            approveAutomatically(wifiSession, attempt);
        }
        if (attempt.stage == DoorPairingEnrollmentPolicy.Stage.RESULT) {
            attempt.requireActive();
            record("pairing_https_result_started", "pairing_https_result", "mutation_header=on,retry=idempotent");
            String credentialId =
                    DoorPairingClient.resultCredentialIdSynchronously(
                            wifiSession,
                            attempt.session
                    );
            // adopt may still throw PAIRING_CANCELLED here, so a cancellation at the last moment
            // leaves no stored credential.
            attempt.adopt(context, credentialId);
            record("pairing_https_result_succeeded", "pairing_https_result", "");
        }
    }

    /**
     * Claims the pairing. If an earlier claim may already have reached the door, the
     * completion endpoint is probed first and the claim is only repeated when the door
     * reports that the pairing is not pending approval.
     */
    private static void claimOrResume(
            @NonNull Context context,
            @NonNull DoorLocalHttpsClient.WifiSession wifiSession,
            @NonNull EnrollmentAttempt attempt
    ) throws Exception {
        if (attempt.session == null) {
            throw new IllegalStateException("PAIRING_RESPONSE_INVALID");
        }
        attempt.requireActive();
        // Example: a claim timed out with LOCAL_HTTPS_FAILED and enroll is called again.
        // Completion is tried first. Only PAIRING_NOT_PENDING_APPROVAL falls through to a new
        // claim, and any other failure is rethrown.
        if (attempt.claimMayHaveReachedDoor) {
            try {
                approveAutomatically(wifiSession, attempt);
                return;
            } catch (Exception exception) {
                if (!DoorPairingEnrollmentPolicy.shouldRetryClaimAfterCompletionProbe(
                        code(exception)
                )) {
                    throw exception;
                }
                // approveAutomatically has already moved the stage to COMPLETE, so it is reset for
                // the claim that follows.
                attempt.stage = DoorPairingEnrollmentPolicy.Stage.CLAIM;
            }
        }

        attempt.claimMayHaveReachedDoor = true;
        record("pairing_https_claim_started", "pairing_https_claim", "mutation_header=on,retry=complete_then_claim");
        try {
            DoorPairingClient.claimSynchronously(context, wifiSession, attempt.session);
            attempt.requireActive();
            attempt.stage = DoorPairingEnrollmentPolicy.Stage.COMPLETE;
            record("pairing_https_claim_succeeded", "pairing_https_claim", "");
        } catch (Exception exception) {
            String code = code(exception);
            // Only PAIRING_NOT_AVAILABLE leads to the completion probe; every other claim failure
            // keeps the stage at CLAIM and propagates.
            if (!DoorPairingEnrollmentPolicy.shouldProbeCompletionAfterClaim(code)) {
                throw exception;
            }

            // The claim may already have been accepted; try the complete request instead.
            attempt.stage = DoorPairingEnrollmentPolicy.Stage.COMPLETE;
            approveAutomatically(wifiSession, attempt);
        }
    }

    private static void approveAutomatically(
            @NonNull DoorLocalHttpsClient.WifiSession wifiSession,
            @NonNull EnrollmentAttempt attempt
    ) throws Exception {
        if (attempt.session == null) {
            throw new IllegalStateException("PAIRING_RESPONSE_INVALID");
        }
        attempt.requireActive();
        // Moving to COMPLETE before the request makes a failure report the approval stage. The
        // next enroll then resumes with approval, not another claim.
        attempt.stage = DoorPairingEnrollmentPolicy.Stage.COMPLETE;
        record("pairing_https_approval_started", "pairing_https_approval", "mutation_header=on,retry=idempotent");
        JSONObject complete = DoorLocalHttpsClient.post(
                wifiSession,
                attempt.session.baseUrl,
                attempt.session.certificateSha256,
                "/api/v1/pairing-codes/complete",
                new JSONObject()
                        .put("pairingId", attempt.session.pairingId)
                        .put("pairingSecret", attempt.session.pairingSecret),
                null,
                true,
                3_500,
                8_000
        ).json;
        // A missing door code falls back to PAIRING_APPROVAL_FAILED. The door's own code, such as
        // PAIRING_NOT_PENDING_APPROVAL, is passed through for claimOrResume to inspect.
        if (!complete.optBoolean("ok", false)
                || !"approved".equals(complete.optString("state"))) {
            throw new IllegalStateException(
                    complete.optString("code", "PAIRING_APPROVAL_FAILED")
            );
        }
        attempt.requireActive();
        attempt.stage = DoorPairingEnrollmentPolicy.Stage.RESULT;
        record("pairing_https_approval_succeeded", "pairing_https_approval", "");
    }

    /**
     * Returns the value in upper case so later comparisons and stored values share one casing; a
     * missing key reads as empty and fails the match.
     */
    @NonNull
    private static String requiredHex(
            @NonNull JSONObject response,
            @NonNull String key,
            int length
    ) {
        String value = response.optString(key, "");
        if (!value.matches("(?i)[0-9a-f]{" + length + "}")) {
            throw new IllegalStateException("PAIRING_RESPONSE_INVALID");
        }
        return value.toUpperCase(Locale.ROOT);
    }

    @NonNull
    private static String requiredMember(
            @NonNull JSONObject response,
            @NonNull String key
    ) {
        String value = response.optString(key, "");
        if (!DoorLocalCredentials.isMemberId(value)) {
            throw new IllegalStateException("PAIRING_RESPONSE_INVALID");
        }
        return value.toUpperCase(Locale.ROOT);
    }

    @NonNull
    private static String code(@NonNull Exception exception) {
        return exception.getMessage() == null
                ? "PAIRING_FAILED"
                : exception.getMessage();
    }

    /**
     * Writes pairing events into the BLE diagnostic log with fixed placeholder values for the
     * GATT-specific fields; only event, operation and error vary.
     */
    private static void record(String event, String operation, String error) {
        DoorBleDiagnosticLog.record(
                event,
                operation,
                8,
                0,
                DoorBleGattOperationGate.Operation.NONE,
                false,
                false,
                0,
                0,
                0,
                error,
                null
        );
    }

    @NonNull
    private static String diagnosticCode(@Nullable String code) {
        return code != null && code.matches("[A-Z][A-Z0-9_]{2,63}")
                ? code
                : "PAIRING_FAILED";
    }
}
