/*
 * Performs an administrator takeover of a door over local HTTPS, off the main thread, and reports
 * the result on the main thread. complete queues execute on a single shared background thread and
 * returns an Operation the caller can cancel. execute validates the target and grant, opens a
 * Wi-Fi session, and posts a session request that is retried once. It then takes the recovery
 * cookie and proof challenge from the response, consumes the grant, and signs the challenge with
 * the expected credential. Finally it posts the completion with the cookie, parses the
 * administrator status, and stores the pinned endpoint. Each stage boundary checks the cancel
 * flag, and the terminal flag lets exactly one callback reach the caller.
 */
package com.example.myapplication;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class DoorAdminTakeoverClient {
    /**
     * A single thread runs takeovers one at a time, in submission order.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final String SESSION_COOKIE_PREFIX = "refu_admin_recovery_session=";

    private DoorAdminTakeoverClient() {
    }

    interface Callback {
        void onSuccess(DoorAdminWebStatus recoveryStatus);
        void onFailure(String failureCode);
    }

    /**
     * Decoded challenge bytes from the session response; the arrays are stored as given.
     */
    static final class ProofChallenge {
        final byte[] challengeId;
        final byte[] challenge;

        ProofChallenge(byte[] challengeId, byte[] challenge) {
            this.challengeId = challengeId;
            this.challenge = challenge;
        }
    }

    /**
     * Shared between the caller and the worker thread. cancelled is polled between steps and does
     * not interrupt a request already in flight. terminal is claimed once, so success and failure
     * cannot both be delivered.
     */
    static final class Operation {
        private final AtomicBoolean cancelled = new AtomicBoolean();
        private final AtomicBoolean terminal = new AtomicBoolean();

        void cancel() {
            cancelled.set(true);
        }

        boolean isCancelled() {
            return cancelled.get();
        }

        boolean claimTerminal() {
            return terminal.compareAndSet(false, true);
        }
    }

    /**
     * With a null callback nothing is queued, and the returned operation is already cancelled and
     * terminal. Only the application context is handed to the worker, or null if context is null.
     */
    static Operation complete(Context context, DoorBootstrapInfo target,
            DoorLocalCredentials.ActiveCredentialSnapshot expectedCredential,
            Callback callback) {
        Operation operation = new Operation();
        if (callback == null) {
            operation.cancel();
            operation.claimTerminal();
            return operation;
        }
        Context applicationContext = context == null ? null : context.getApplicationContext();
        EXECUTOR.execute(() -> execute(applicationContext, target, expectedCredential,
                operation, callback));
        return operation;
    }

    private static void execute(Context context, DoorBootstrapInfo target,
            DoorLocalCredentials.ActiveCredentialSnapshot expectedCredential,
            Operation operation, Callback callback) {
        try {
            requireActive(operation);
            validateTarget(target, expectedCredential);
            String grant = target.grantForRequest();
            // The grant must be exactly 32 hex characters in either case before any network work
            // starts; buildSessionRequest repeats the check and upper-cases it.
            if (!grant.matches("(?i)[0-9a-f]{32}")) {
                throw new IllegalStateException("TAKEOVER_GRANT_REJECTED");
            }
            DoorLocalHttpsClient.WifiSession wifi =
                    DoorLocalHttpsClient.openWifiSession(context);
            requireActive(operation);
            JSONObject sessionRequest = buildSessionRequest(
                    target, expectedCredential, grant);
            DoorLocalHttpsClient.JsonResponse sessionResponse = null;
            Exception lastFailure = null;
            // The session request is tried at most twice before giving up.
            for (int attempt = 0; attempt < 2 && sessionResponse == null; attempt++) {
                requireActive(operation);
                try {
                    sessionResponse = DoorLocalHttpsClient.post(wifi,
                            target.httpsBaseUrl(), target.certificateSha256(),
                            "/api/v1/admin-recovery/session", sessionRequest, null,
                            true, 6000, 8000);
                } catch (Exception expected) {
                    lastFailure = expected;
                }
            }
            if (sessionResponse == null) {
                throw lastFailure == null
                        ? new IllegalStateException("TAKEOVER_SESSION_INVALID")
                        : lastFailure;
            }
            requireActive(operation);
            // A reply without ok=true fails with the server's own code when it sends one.
            if (!sessionResponse.json.optBoolean("ok", false)) {
                throw new IllegalStateException(sessionResponse.json.optString(
                        "code", "TAKEOVER_GRANT_REJECTED"));
            }
            String cookie = adminRecoveryCookie(sessionResponse.setCookie);
            if (cookie.isEmpty()) {
                throw new IllegalStateException("TAKEOVER_SESSION_INVALID");
            }
            ProofChallenge proof = parseProofChallenge(sessionResponse.json);
            // The grant is consumed only after the session reply yields a valid cookie and
            // challenge. Failures before this point, including both session attempts, leave it
            // unconsumed.
            target.consumeGrant();
            byte[] takeoverId = DoorLocalCredentials.fromHex(target.takeoverId());
            // The signature binds the takeover id, the generation and both challenge values, so
            // the completion request must echo the same challengeId.
            byte[] signature = expectedCredential.signTakeoverProof(
                    takeoverId, target.generation(), proof.challengeId, proof.challenge);
            requireActive(operation);
            JSONObject completeRequest = buildCompleteRequest(
                    target, expectedCredential, proof.challengeId, signature);
            // The completion is sent once, with no retry, and carries the recovery session cookie
            // taken from the first reply.
            DoorLocalHttpsClient.JsonResponse completion =
                    DoorLocalHttpsClient.post(wifi, target.httpsBaseUrl(),
                            target.certificateSha256(), "/api/v1/admin-recovery/complete",
                            completeRequest, cookie, true, 6000, 8000);
            requireActive(operation);
            DoorAdminWebStatus status = parseCompletion(completion.json);
            // The pinned endpoint is stored only after the completion has parsed as an
            // administrator grant. A storage error is reported as TAKEOVER_ENDPOINT_STORE_FAILED
            // rather than as the underlying exception.
            try {
                DoorLocalCredentials.configurePinnedEndpoint(context,
                        target.httpsBaseUrl(), target.certificateSha256());
            } catch (Exception expected) {
                throw new IllegalStateException("TAKEOVER_ENDPOINT_STORE_FAILED", expected);
            }
            deliverSuccess(operation, callback, status);
        } catch (Exception failure) {
            // Once cancel has been called, any failure is reported as TAKEOVER_CANCELLED, whatever
            // the underlying exception was.
            String code = operation.isCancelled()
                    ? "TAKEOVER_CANCELLED"
                    : DoorLocalNetworkPolicy.failureCode(failure);
            deliverFailure(operation, callback, code);
        }
    }

    /**
     * Checks run in order, so a wrong mode or version is reported before a missing credential, a
     * door mismatch or a malformed takeover id or generation. Door ids are compared as hex without
     * regard to case.
     */
    static void validateTarget(DoorBootstrapInfo target,
            DoorLocalCredentials.ActiveCredentialSnapshot expectedCredential) {
        if (target == null || target.mode() != DoorBootstrapInfo.Mode.SIGNED_TAKEOVER
                || target.version() != 2) {
            throw new IllegalStateException("TAKEOVER_MODE_INVALID");
        }
        if (expectedCredential == null) {
            throw new IllegalStateException("CREDENTIAL_NOT_CONFIGURED");
        }
        String credentialDoor = DoorLocalCredentials.toHex(expectedCredential.doorUuid());
        if (!credentialDoor.equalsIgnoreCase(target.expectedDoorUuid())) {
            throw new IllegalStateException("TAKEOVER_DOOR_MISMATCH");
        }
        if (!target.takeoverId().matches("(?i)[0-9a-f]{32}") || target.generation() <= 0L) {
            throw new IllegalStateException("TAKEOVER_PROTOCOL_ERROR");
        }
    }

    static JSONObject buildSessionRequest(DoorBootstrapInfo target,
            DoorLocalCredentials.ActiveCredentialSnapshot expectedCredential,
            String bootstrapGrant) throws Exception {
        // Repeated here and in buildCompleteRequest, because both builders are package-visible and
        // can be called without execute's checks.
        validateTarget(target, expectedCredential);
        if (bootstrapGrant == null || !bootstrapGrant.matches("(?i)[0-9a-f]{32}")) {
            throw new IllegalArgumentException("TAKEOVER_GRANT_REJECTED");
        }
        return new JSONObject()
                .put("bootstrapGrant", bootstrapGrant.toUpperCase())
                .put("generation", target.generation())
                .put("takeoverId", target.takeoverId())
                .put("targetMemberId",
                        DoorLocalCredentials.toHex(expectedCredential.memberId()))
                .put("targetCredentialId",
                        DoorLocalCredentials.toHex(expectedCredential.credentialId()))
                .put("targetPublicKeySha256",
                        DoorLocalCredentials.toHex(
                                expectedCredential.publicKeySha256()));
    }

    static JSONObject buildCompleteRequest(DoorBootstrapInfo target,
            DoorLocalCredentials.ActiveCredentialSnapshot expectedCredential,
            byte[] challengeId, byte[] signature) throws Exception {
        validateTarget(target, expectedCredential);
        // 16 bytes matches the 32 hex characters that parseProofChallenge accepts for challengeId.
        // The signature must be exactly 64 bytes.
        if (challengeId == null || challengeId.length != 16) {
            throw new IllegalArgumentException("TAKEOVER_PROOF_CHALLENGE_ID_INVALID");
        }
        if (signature == null || signature.length != 64) {
            throw new IllegalArgumentException("TAKEOVER_SIGNATURE_INVALID");
        }
        return new JSONObject()
                .put("takeoverId", target.takeoverId())
                .put("generation", target.generation())
                .put("targetMemberId",
                        DoorLocalCredentials.toHex(expectedCredential.memberId()))
                .put("targetCredentialId",
                        DoorLocalCredentials.toHex(expectedCredential.credentialId()))
                .put("targetPublicKeySha256",
                        DoorLocalCredentials.toHex(
                                expectedCredential.publicKeySha256()))
                .put("challengeId", DoorLocalCredentials.toHex(challengeId))
                .put("signature", DoorLocalCredentials.toHex(signature));
    }

    /**
     * Example: "x=1; refu_admin_recovery_session=<32 hex>; HttpOnly" yields
     * "refu_admin_recovery_session=<32 hex>", ready to send as a Cookie value. A missing header, a
     * missing name, or a value that is not 32 hex characters yields "", which execute treats as an
     * invalid session.
     */
    static String adminRecoveryCookie(String setCookieHeader) {
        if (setCookieHeader == null) {
            return "";
        }
        int start = setCookieHeader.indexOf(SESSION_COOKIE_PREFIX);
        if (start < 0) {
            return "";
        }
        int valueStart = start + SESSION_COOKIE_PREFIX.length();
        int valueEnd = setCookieHeader.indexOf(';', valueStart);
        String value = setCookieHeader.substring(valueStart,
                valueEnd < 0 ? setCookieHeader.length() : valueEnd);
        return value.matches("(?i)[0-9a-f]{32}")
                ? SESSION_COOKIE_PREFIX + value
                : "";
    }

    static ProofChallenge parseProofChallenge(JSONObject response) {
        String challengeId = response == null ? "" : response.optString("challengeId", "");
        String challenge = response == null ? "" : response.optString("challenge", "");
        long expiresInMs = response == null ? 0L : response.optLong("expiresInMs", 0L);
        // expiresInMs must be positive to pass, but it is not kept. The challenge decodes to 32
        // bytes and the id to 16.
        if (!challengeId.matches("(?i)[0-9a-f]{32}")
                || !challenge.matches("(?i)[0-9a-f]{64}") || expiresInMs <= 0L) {
            throw new IllegalStateException("TAKEOVER_SESSION_INVALID");
        }
        return new ProofChallenge(DoorLocalCredentials.fromHex(challengeId),
                DoorLocalCredentials.fromHex(challenge));
    }

    static DoorAdminWebStatus parseCompletion(JSONObject response) {
        // Both ok and administrator must be true. Otherwise the server's code is used, or
        // TAKEOVER_NOT_AUTHORIZED when the body is null or has no code.
        if (response == null || !response.optBoolean("ok", false)
                || !response.optBoolean("administrator", false)) {
            throw new IllegalStateException(response == null ? "TAKEOVER_NOT_AUTHORIZED"
                    : response.optString("code", "TAKEOVER_NOT_AUTHORIZED"));
        }
        String channel = response.optString("channel", "recovery");
        // Missing fields default to closed, 0 remaining seconds and the "recovery" channel.
        return new DoorAdminWebStatus(true, response.optBoolean("open", false),
                response.optInt("remainingSeconds", 0), channel);
    }

    private static void requireActive(Operation operation) {
        if (operation.isCancelled()) {
            throw new IllegalStateException("TAKEOVER_CANCELLED");
        }
    }

    private static void deliverSuccess(Operation operation, Callback callback,
            DoorAdminWebStatus status) {
        // Only the first claim posts; a success after a delivered failure, or the reverse, is
        // dropped.
        if (operation.claimTerminal()) {
            post(() -> callback.onSuccess(status));
        }
    }

    private static void deliverFailure(Operation operation, Callback callback,
            String code) {
        if (operation.claimTerminal()) {
            post(() -> callback.onFailure(code));
        }
    }

    /**
     * Callbacks run on the main looper, so callers may touch UI state from them.
     */
    private static void post(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }
}
