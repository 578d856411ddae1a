/*
 * Enrolls a recovery credential with a door's local HTTPS API in three steps. prepare uses a grant
 * to get a session cookie, then creates a member and a pairing and stages a credential. claim
 * signs a pairing transcript and yields a six-digit SAS. approveAndPromote approves with that SAS,
 * confirms the result and promotes the staged credential. Network work runs on one shared
 * single-thread executor and each callback is posted to the main looper. The Enrollment flags
 * enforce the order prepare, claim, approve, and a failed claim or approval invalidates it.
 */
package com.example.myapplication;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class DoorBootstrapEnrollmentClient {
    interface PrepareCallback {
        void onPrepared(Enrollment enrollment);

        void onFailure(String code);
    }

    interface ClaimCallback {
        void onSas(String sas);

        void onFailure(String code);
    }

    interface CompletionCallback {
        void onCompleted();

        void onFailure(String code);
    }

    /**
     * Carries state between the three steps; its mutating methods are synchronized because they
     * are called from both the caller's thread and the executor thread.
     */
    static final class Enrollment {
        private final DoorLocalHttpsClient.WifiSession wifiSession;
        private final String baseUrl;
        private final String certificateSha256;
        private final DoorPairingClient.Session pairing;
        private DoorLocalCredentials.StagedRecoveryCredential stagedCredential;
        private String cookie;
        private boolean claimStarted;
        private boolean signatureVerified;
        private boolean approvalStarted;
        private boolean completed;

        private Enrollment(DoorLocalHttpsClient.WifiSession wifiSession, String baseUrl,
                           String certificateSha256, String cookie,
                           DoorPairingClient.Session pairing,
                           DoorLocalCredentials.StagedRecoveryCredential stagedCredential) {
            this.wifiSession = wifiSession;
            this.baseUrl = baseUrl;
            this.certificateSha256 = certificateSha256;
            this.cookie = cookie;
            this.pairing = pairing;
            this.stagedCredential = stagedCredential;
        }

        /**
         * Admits one claim only; it refuses after approval, completion or invalidation, since
         * invalidation nulls stagedCredential.
         */
        synchronized boolean beginClaim() {
            if (claimStarted || approvalStarted || completed || stagedCredential == null) return false;
            claimStarted = true;
            return true;
        }

        synchronized void markSignatureVerified() {
            stagedCredential.markSignatureVerified();
            signatureVerified = true;
        }

        /**
         * Returns the cookie only once and only after a server-accepted claim; the cookie is
         * cleared, so any repeat call gets an empty string.
         */
        synchronized String beginApproval() {
            if (!signatureVerified || approvalStarted || completed || cookie.isEmpty()) return "";
            approvalStarted = true;
            String current = cookie;
            cookie = "";
            return current;
        }

        /**
         * Promotion needs both approval and a verified signature. Afterwards the staged reference
         * is dropped, so a later invalidate cannot discard the promoted credential.
         */
        synchronized void promote(Context context, String memberId, String credentialId) {
            if (!approvalStarted || !signatureVerified || completed || stagedCredential == null) {
                throw new IllegalStateException("BOOTSTRAP_PROMOTION_INVALID");
            }
            stagedCredential.promote(context, memberId, credentialId);
            completed = true;
            stagedCredential = null;
        }

        /**
         * Marks the enrollment completed so that no later step can start. It discards the staged
         * credential only if it is still held, so a repeat call just clears again.
         */
        synchronized void invalidate(Context context) {
            cookie = "";
            completed = true;
            if (stagedCredential != null) {
                stagedCredential.discard(context);
                stagedCredential = null;
            }
        }
    }

    /**
     * One thread for all enrollments, so requests from different steps or enrollments never run
     * concurrently.
     */
    private static final ExecutorService EXECUTOR =
            Executors.newSingleThreadExecutor();

    private DoorBootstrapEnrollmentClient() {
    }

    static void prepare(Context context, DoorBootstrapInfo info, String administratorName,
                        DoorLocalCredentials.BootstrapRecoveryKey recoveryKey,
                        PrepareCallback callback) {
        // A null info or callback returns without any callback at all.
        if (info == null || callback == null) return;
        final String name = administratorName == null ? "" : administratorName.trim();
        final String grant = info.consumeBootstrapGrant();
        // After trimming, the name must be 1 to 64 characters.
        if (grant.isEmpty() || name.isEmpty() || name.length() > 64 || recoveryKey == null) {
            post(() -> callback.onFailure("BOOTSTRAP_INPUT_INVALID"));
            return;
        }
        // Read on the caller's thread before the background task starts.
        final String baseUrl = info.httpsBaseUrl();
        final String certificate = info.certificateSha256();
        final String expectedDoorUuid = info.doorUuid();
        final long generation = info.generation();
        EXECUTOR.execute(() -> {
            // Declared outside the try so the catch can tell whether to discard the staged
            // credential or only the raw recovery key.
            DoorLocalCredentials.StagedRecoveryCredential staged = null;
            try {
                DoorLocalHttpsClient.WifiSession session =
                        DoorLocalHttpsClient.openWifiSession(context);
                JSONObject consume = new JSONObject()
                        .put("grant", grant)
                        .put("generation", generation)
                        .put("publicKeySha256", DoorLocalCredentials.toHex(
                                recoveryKey.publicKeySha256()));
                // The first request has no cookie; the cookie for later calls is taken from this
                // response's Set-Cookie header.
                DoorLocalHttpsClient.JsonResponse consumed = request(session, baseUrl, certificate,
                        "/api/v1/bootstrap/session", null, consume);
                if (!consumed.json.optBoolean("ok", false)) {
                    throw new IllegalStateException("BOOTSTRAP_GRANT_REJECTED");
                }
                String requestCookie = bootstrapCookie(consumed.setCookie);
                if (requestCookie.isEmpty()) throw new IllegalStateException("BOOTSTRAP_SESSION_INVALID");
                DoorLocalHttpsClient.JsonResponse userResponse = request(session, baseUrl, certificate,
                        "/api/v1/bootstrap/users", requestCookie,
                        new JSONObject().put("name", name));
                JSONObject user = userResponse.json.optJSONObject("user");
                String memberId = user == null ? "" : user.optString("id", "");
                if (!userResponse.json.optBoolean("ok", false)
                        || !DoorLocalCredentials.isMemberId(memberId)) {
                    throw new IllegalStateException("BOOTSTRAP_MEMBER_INVALID");
                }
                DoorLocalHttpsClient.JsonResponse pairingResponse = request(session, baseUrl,
                        certificate, "/api/v1/pairings", requestCookie,
                        new JSONObject().put("memberId", memberId).put("label", "管理员手机恢复"));
                // Throws unless the pairing matches the expected door, member and certificate
                // fingerprint.
                DoorPairingClient.Session pairing = pairingSession(pairingResponse.json, baseUrl,
                        certificate, expectedDoorUuid, memberId);
                staged = DoorLocalCredentials.stageBootstrapRecovery(context,
                        expectedDoorUuid, memberId, pairing.pairingId, baseUrl, certificate,
                        generation, recoveryKey);
                Enrollment enrollment = new Enrollment(session, baseUrl, certificate,
                        requestCookie, pairing, staged);
                post(() -> callback.onPrepared(enrollment));
            } catch (Exception e) {
                // Only one of the two cleanups runs: once staging has succeeded, the staged
                // credential owns the key.
                if (staged != null) staged.discard(context);
                else DoorLocalCredentials.discardBootstrapRecoveryKey(context, recoveryKey);
                post(() -> callback.onFailure(code(e)));
            }
        });
    }

    static void claim(Context context, Enrollment enrollment, ClaimCallback callback) {
        // A repeat or late claim fails through the callback but leaves the enrollment untouched.
        if (enrollment == null || callback == null || !enrollment.beginClaim()) {
            if (callback != null) post(() -> callback.onFailure("BOOTSTRAP_CLAIM_INVALID"));
            return;
        }
        EXECUTOR.execute(() -> {
            try {
                DoorPairingClient.Session pairing = enrollment.pairing;
                byte[] pairingId = DoorLocalCredentials.fromHex(pairing.pairingId);
                byte[] secret = DoorLocalCredentials.fromHex(pairing.pairingSecret);
                byte[] serverNonce = DoorLocalCredentials.fromHex(pairing.serverNonce);
                byte[] memberId = DoorLocalCredentials.memberIdBytes(pairing.memberId);
                // A fresh random client nonce is used for each claim and sent alongside the
                // signature.
                byte[] clientNonce = new byte[16];
                new SecureRandom().nextBytes(clientNonce);
                byte[] credentialPublicKey = enrollment.stagedCredential.publicKey();
                // label | pairingId | secret | serverNonce | clientNonce | memberId
                byte[] transcript = new byte[105];
                byte[] label = "RFPAIR-V1".getBytes(StandardCharsets.US_ASCII);
                System.arraycopy(label, 0, transcript, 0, 9);
                System.arraycopy(pairingId, 0, transcript, 9, 16);
                System.arraycopy(secret, 0, transcript, 25, 32);
                System.arraycopy(serverNonce, 0, transcript, 57, 16);
                System.arraycopy(clientNonce, 0, transcript, 73, 16);
                System.arraycopy(memberId, 0, transcript, 89, 16);
                byte[] signature = enrollment.stagedCredential.signClaim(transcript);
                JSONObject claimRequest = new JSONObject()
                        .put("pairingId", pairing.pairingId)
                        .put("pairingSecret", pairing.pairingSecret)
                        .put("clientNonce", DoorLocalCredentials.toHex(clientNonce))
                        .put("publicKey", DoorLocalCredentials.toHex(credentialPublicKey))
                        .put("proof", DoorLocalCredentials.toHex(signature));
                // No cookie is sent; the request proves possession of the pairing secret and of
                // the staged key by its signature.
                DoorLocalHttpsClient.JsonResponse response = request(enrollment.wifiSession,
                        enrollment.baseUrl, enrollment.certificateSha256,
                        "/api/v1/pairings/claim", null, claimRequest);
                String sas = response.json.optString("sas", "");
                // The SAS must be exactly six ASCII digits, for example "042917"; anything else
                // counts as a rejected proof.
                if (!response.json.optBoolean("ok", false) || !sas.matches("[0-9]{6}")) {
                    throw new IllegalStateException("PAIRING_PROOF_REJECTED");
                }
                // This is set only after the server accepted the proof, which is what unlocks
                // beginApproval.
                enrollment.markSignatureVerified();
                post(() -> callback.onSas(sas));
            } catch (Exception e) {
                // Any failure, including a malformed hex field, ends the enrollment and discards
                // the staged credential.
                enrollment.invalidate(context);
                post(() -> callback.onFailure(code(e)));
            }
        });
    }

    static void approveAndPromote(Context context, Enrollment enrollment, String expectedSas,
                                  CompletionCallback callback) {
        // Null arguments return silently, without invalidating.
        if (enrollment == null || callback == null) return;
        final String sas = expectedSas == null ? "" : expectedSas.trim();
        // The cookie is taken before the SAS is checked, so even a malformed SAS uses up the
        // single approval attempt and then invalidates.
        final String requestCookie = enrollment.beginApproval();
        if (requestCookie.isEmpty() || !sas.matches("[0-9]{6}")) {
            enrollment.invalidate(context);
            post(() -> callback.onFailure("BOOTSTRAP_APPROVAL_INVALID"));
            return;
        }
        EXECUTOR.execute(() -> {
            try {
                DoorPairingClient.Session pairing = enrollment.pairing;
                DoorLocalHttpsClient.JsonResponse approval = request(enrollment.wifiSession,
                        enrollment.baseUrl, enrollment.certificateSha256,
                        "/api/v1/pairings/approve", requestCookie,
                        new JSONObject().put("pairingId", pairing.pairingId).put("sas", sas));
                String approvedCredentialId = approval.json.optString("credentialId", "");
                // Approval must report state "approved" with a 32-hex-digit credential id.
                if (!approval.json.optBoolean("ok", false)
                        || !"approved".equals(approval.json.optString("state", ""))
                        || !approvedCredentialId.matches("(?i)[0-9a-f]{32}")) {
                    throw new IllegalStateException("BOOTSTRAP_APPROVAL_FAILED");
                }
                // A second, cookie-less query authenticated by the pairing secret must agree with
                // the approval. Its credential id must match, ignoring case, and its member id
                // must equal the pairing's exactly.
                DoorLocalHttpsClient.JsonResponse result = request(enrollment.wifiSession,
                        enrollment.baseUrl, enrollment.certificateSha256,
                        "/api/v1/pairings/result", null,
                        new JSONObject().put("pairingId", pairing.pairingId)
                                .put("pairingSecret", pairing.pairingSecret));
                String credentialId = result.json.optString("credentialId", "");
                String memberId = result.json.optString("memberId", "");
                if (!result.json.optBoolean("ok", false)
                        || !"approved".equals(result.json.optString("state", ""))
                        || !approvedCredentialId.equalsIgnoreCase(credentialId)
                        || !pairing.memberId.equals(memberId)) {
                    throw new IllegalStateException("BOOTSTRAP_APPROVAL_NOT_CONFIRMED");
                }
                // promote throws if the enrollment was invalidated meanwhile; the catch below then
                // reports failure.
                enrollment.promote(context, memberId, credentialId);
                post(callback::onCompleted);
            } catch (Exception e) {
                enrollment.invalidate(context);
                post(() -> callback.onFailure(code(e)));
            }
        });
    }

    /**
     * For "refu_bootstrap_session=<32 hex>; Path=/", this returns "refu_bootstrap_session=<32
     * hex>", ready for a Cookie header. A missing header, a missing name, or a value that is not
     * exactly 32 hex digits gives "".
     */
    static String bootstrapCookie(String setCookieHeader) {
        final String prefix = "refu_bootstrap_session=";
        if (setCookieHeader == null) return "";
        int start = setCookieHeader.indexOf(prefix);
        if (start < 0) return "";
        int begin = start + prefix.length();
        int end = setCookieHeader.indexOf(';', begin);
        String value = setCookieHeader.substring(begin, end < 0 ? setCookieHeader.length() : end);
        return value.matches("(?i)[0-9a-f]{32}") ? prefix + value : "";
    }

    private static DoorPairingClient.Session pairingSession(
            JSONObject payload, String baseUrl, String fingerprint,
            String expectedDoorUuid, String expectedMemberId) {
        String doorUuid = payload.optString("doorUuid", "");
        String memberId = payload.optString("memberId", "");
        // Colons are removed and the result is upper-cased; this normalized form is what the
        // Session keeps.
        String announcedFingerprint = payload.optString("certificateSha256", "")
                .replace(":", "").toUpperCase(Locale.ROOT);
        String pairingId = payload.optString("pairingId", "");
        String pairingSecret = payload.optString("pairingSecret", "");
        String serverNonce = payload.optString("serverNonce", "");
        // Door UUID and fingerprint compare ignoring case, the member id compares exactly, and the
        // three hex fields must have the lengths the claim transcript relies on.
        if (!payload.optBoolean("ok", false) || !expectedDoorUuid.equalsIgnoreCase(doorUuid)
                || !expectedMemberId.equals(memberId)
                || !fingerprint.equalsIgnoreCase(announcedFingerprint)
                || !pairingId.matches("(?i)[0-9a-f]{32}")
                || !pairingSecret.matches("(?i)[0-9a-f]{64}")
                || !serverNonce.matches("(?i)[0-9a-f]{32}")) {
            throw new IllegalStateException("BOOTSTRAP_PAIRING_INVALID");
        }
        return new DoorPairingClient.Session(baseUrl, announcedFingerprint, pairingId, pairingSecret,
                serverNonce, doorUuid, memberId);
    }

    /**
     * Every call passes the same fixed flag and timeout values; a null cookie means the request
     * carries no session cookie.
     */
    private static DoorLocalHttpsClient.JsonResponse request(
            DoorLocalHttpsClient.WifiSession session, String baseUrl, String fingerprint,
            String path, String cookie, JSONObject body) throws Exception {
        return DoorLocalHttpsClient.post(session, baseUrl, fingerprint, path, body, cookie,
                true, 6000, 8000);
    }

    /**
     * Turns any exception into the string code handed to failure callbacks.
     */
    private static String code(Exception exception) {
        return DoorLocalNetworkPolicy.failureCode(exception);
    }

    /**
     * Callbacks run on the main thread even when they are triggered from the executor.
     */
    private static void post(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }
}
