/*
 * Runs the pairing claim and result requests against a door's local HTTPS endpoint for one Session
 * produced by an earlier exchange step. claimSynchronously builds a fixed-layout transcript from
 * the session's pairing values, a fresh client nonce and the member id. It signs that transcript
 * with a per-pairing key and posts it with the new public key, returning the door's six-digit
 * code. resultCredentialIdSynchronously later posts the same pairing id and secret to fetch the
 * approved credential id. Both first pass the session through validate, and both send through
 * request, which pins the session's certificate hash.
 */
package com.example.myapplication;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Direct local HTTPS client for claiming a pairing and fetching its result.
 */
final class DoorPairingClient {
    /**
     * Leads every transcript so the signed bytes carry this fixed ASCII tag before any pairing
     * data.
     */
    private static final byte[] TRANSCRIPT_PREFIX = "RFPAIR-V1".getBytes(StandardCharsets.US_ASCII);

    private DoorPairingClient() {
    }

    /** Pairing material returned by the door's exchange step. */
    static final class Session {
        final String baseUrl;
        final String certificateSha256;
        final String pairingId;
        final String pairingSecret;
        final String serverNonce;
        final String doorUuid;
        final String memberId;

        Session(String baseUrl, String certificateSha256, String pairingId,
                String pairingSecret, String serverNonce, String doorUuid,
                String memberId) {
            this.baseUrl = baseUrl;
            this.certificateSha256 = certificateSha256;
            this.pairingId = pairingId;
            this.pairingSecret = pairingSecret;
            this.serverNonce = serverNonce;
            this.doorUuid = doorUuid;
            this.memberId = memberId;
        }
    }

    /**
     * Claims the pairing with a signed transcript and returns the six-digit SAS.
     */
    static String claimSynchronously(
            Context context,
            DoorLocalHttpsClient.WifiSession wifiSession,
            Session session
    ) throws Exception {
        // Shape checks run before any hex decoding, so a malformed session fails with INVALID_URL
        // or INVALID_PAIRING instead of a decode error.
        validate(session);
        byte[] pairingId = DoorLocalCredentials.fromHex(session.pairingId);
        byte[] pairingSecret = DoorLocalCredentials.fromHex(session.pairingSecret);
        byte[] serverNonce = DoorLocalCredentials.fromHex(session.serverNonce);
        byte[] memberId = DoorLocalCredentials.memberIdBytes(session.memberId);
        // A new 16-byte nonce per call means each claim signs a different transcript, even when
        // the same session is claimed again.
        byte[] clientNonce = new byte[16];
        new SecureRandom().nextBytes(clientNonce);
        // Creates the pairing key under the pairing id; the same id is later used to sign, to
        // adopt or to discard that key.
        byte[] publicKey = DoorLocalCredentials.createPairingPublicKey(
                context,
                session.pairingId
        );
        // The 96 bytes hold 16 for the pairing id, 32 for the secret, 16 for the server nonce, 16
        // for the client nonce and 16 for the member id. These are the sizes the validated hex
        // lengths give at two characters per byte. A longer decoded value makes arraycopy throw
        // instead of overrunning.
        byte[] transcript = new byte[TRANSCRIPT_PREFIX.length + 96];
        int offset = 0;
        System.arraycopy(
                TRANSCRIPT_PREFIX,
                0,
                transcript,
                offset,
                TRANSCRIPT_PREFIX.length
        );
        offset += TRANSCRIPT_PREFIX.length;
        System.arraycopy(pairingId, 0, transcript, offset, pairingId.length);
        offset += pairingId.length;
        System.arraycopy(
                pairingSecret,
                0,
                transcript,
                offset,
                pairingSecret.length
        );
        offset += pairingSecret.length;
        System.arraycopy(
                serverNonce,
                0,
                transcript,
                offset,
                serverNonce.length
        );
        offset += serverNonce.length;
        System.arraycopy(
                clientNonce,
                0,
                transcript,
                offset,
                clientNonce.length
        );
        offset += clientNonce.length;
        // Copies exactly 16 bytes, so a member id shorter than 16 bytes makes arraycopy throw.
        System.arraycopy(memberId, 0, transcript, offset, 16);
        byte[] proof = DoorLocalCredentials.signPairing(
                context,
                session.pairingId,
                transcript
        );
        // The door gets the client nonce and public key, but not the transcript, so it can rebuild
        // the same bytes from values it already holds plus these.
        JSONObject payload = new JSONObject()
                .put("pairingId", session.pairingId)
                .put("pairingSecret", session.pairingSecret)
                .put("clientNonce", DoorLocalCredentials.toHex(clientNonce))
                .put("publicKey", DoorLocalCredentials.toHex(publicKey))
                .put("proof", DoorLocalCredentials.toHex(proof));
        JSONObject response = request(
                wifiSession,
                session,
                "/api/v1/pairings/claim",
                payload
        );
        String sas = response.optString("sas");
        // optString yields an empty string for a missing field, which fails the six-digit match.
        // Both a false ok and any other code shape are reported as the same rejection.
        if (!response.optBoolean("ok") || !sas.matches("[0-9]{6}")) {
            throw new IllegalStateException("PAIRING_PROOF_REJECTED");
        }
        return sas;
    }

    /** Fetches the credential id of an approved pairing. */
    static String resultCredentialIdSynchronously(
            DoorLocalHttpsClient.WifiSession wifiSession,
            Session session
    ) throws Exception {
        validate(session);
        JSONObject payload = new JSONObject()
                .put("pairingId", session.pairingId)
                .put("pairingSecret", session.pairingSecret);
        JSONObject response = request(
                wifiSession,
                session,
                "/api/v1/pairings/result",
                payload
        );
        String state = response.optString("state");
        String credentialId = response.optString("credentialId");
        String memberId = response.optString("memberId");
        // The state is folded into the message. For example "pending_approval" becomes
        // PAIRING_PENDING_APPROVAL, and a missing state gives just PAIRING_.
        if (!response.optBoolean("ok", false) || !"approved".equals(state)) {
            throw new IllegalStateException(
                    "PAIRING_" + state.toUpperCase(
                            java.util.Locale.ROOT
                    )
            );
        }
        // The member id is compared without regard to case, because the session copy may be
        // upper-cased while the door may answer in lower case.
        if (!DoorLocalCredentials.isHex(credentialId, 16)
                || !session.memberId.equalsIgnoreCase(memberId)) {
            throw new IllegalStateException("PAIRING_RESPONSE_INVALID");
        }
        return credentialId;
    }

    /**
     * Uses the session's base URL and certificate hash for every call and returns only the parsed
     * JSON body of the reply.
     */
    static JSONObject request(
            DoorLocalHttpsClient.WifiSession wifiSession,
            Session session,
            String path,
            JSONObject payload
    ) throws Exception {
        return DoorLocalHttpsClient.post(
                wifiSession,
                session.baseUrl,
                session.certificateSha256,
                path,
                payload,
                null,
                true,
                6_000,
                8_000
        ).json;
    }

    /**
     * Only the session and base URL are null-checked. The URL must be https with a host and
     * optional port but no path, so request paths are appended straight after it.
     */
    private static void validate(Session session) {
        if (session == null || session.baseUrl == null
                || !session.baseUrl.matches(
                "https://[A-Za-z0-9.-]+(?::[0-9]{1,5})?"
        )) {
            throw new IllegalArgumentException("INVALID_URL");
        }
        // The (?i) flag accepts either hex case; lengths are counted in characters, not bytes.
        if (!session.certificateSha256.matches("(?i)[0-9a-f]{64}")
                || !session.pairingId.matches("(?i)[0-9a-f]{32}")
                || !session.pairingSecret.matches("(?i)[0-9a-f]{64}")
                || !session.serverNonce.matches("(?i)[0-9a-f]{32}")
                || !session.doorUuid.matches("(?i)[0-9a-f]{32}")
                || !DoorLocalCredentials.isMemberId(session.memberId)) {
            throw new IllegalArgumentException("INVALID_PAIRING");
        }
    }

}
