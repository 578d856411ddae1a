/*
 * Persists a two-phase self-revocation record for the device's local credential in private
 * SharedPreferences. prepare writes the credential id, a fresh random request id and the phase
 * prepared. markServerRevoked rewrites the record as confirmed, and clear removes it. current
 * reads the three keys and treats the record as absent unless both ids are 32 hex characters and
 * the phase is known, so partial data reads as no request. Every write uses commit() and throws if
 * it reports failure.
 */
package com.example.myapplication;

import android.content.Context;

import java.security.SecureRandom;

final class DoorSelfRevocationState {
    private static final String PREFS = "door_self_revocation";
    private static final String KEY_CREDENTIAL_ID = "credential_id";
    private static final String KEY_REQUEST_ID = "request_id";
    private static final String KEY_PHASE = "phase";
    private static final String PHASE_PREPARED = "prepared";
    private static final String PHASE_CONFIRMED = "confirmed";

    static final class Request {
        final String credentialId;
        final String requestId;
        final boolean confirmed;

        Request(String credentialId, String requestId, boolean confirmed) {
            this.credentialId = credentialId;
            this.requestId = requestId;
            this.confirmed = confirmed;
        }
    }

    private DoorSelfRevocationState() {}

    /**
     * Idempotent: an existing record for the same credential, whether prepared or confirmed, is
     * returned unchanged, so a retry reuses the same requestId. A record for a different
     * credential throws a conflict.
     */
    static Request prepare(Context context) {
        String credentialId = DoorLocalCredentials.credentialKey(context);
        if (!credentialId.matches("(?i)[0-9a-f]{32}")) {
            throw new IllegalStateException("SELF_REVOKE_CREDENTIAL_INVALID");
        }
        Request existing = current(context);
        if (existing != null) {
            if (!existing.credentialId.equalsIgnoreCase(credentialId)) {
                throw new IllegalStateException("SELF_REVOKE_STATE_CONFLICT");
            }
            return existing;
        }
        // current() only accepts a 32-hex-character request id, so this value must encode to
        // exactly that length or the record will read as absent.
        byte[] raw = new byte[16];
        new SecureRandom().nextBytes(raw);
        String requestId = DoorLocalCredentials.toHex(raw);
        // commit() writes synchronously and returns false on failure, which is turned into an
        // exception. apply() would not report a failure.
        if (!context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_CREDENTIAL_ID, credentialId)
                .putString(KEY_REQUEST_ID, requestId)
                .putString(KEY_PHASE, PHASE_PREPARED)
                .commit()) {
            throw new IllegalStateException("SELF_REVOKE_STATE_WRITE_FAILED");
        }
        return new Request(credentialId, requestId, false);
    }

    /**
     * True for both prepared and confirmed records.
     */
    static boolean pending(Context context) {
        return current(context) != null;
    }

    static boolean confirmed(Context context) {
        Request request = current(context);
        return request != null && request.confirmed;
    }

    /**
     * A confirmed record counts as missing here. The stored credential must also still match the
     * current local key, compared case-insensitively.
     */
    static Request requirePrepared(Context context) {
        Request request = current(context);
        if (request == null || request.confirmed) {
            throw new IllegalStateException("SELF_REVOKE_STATE_MISSING");
        }
        String localCredential = DoorLocalCredentials.credentialKey(context);
        if (!request.credentialId.equalsIgnoreCase(localCredential)) {
            throw new IllegalStateException("SELF_REVOKE_STATE_CONFLICT");
        }
        return request;
    }

    /**
     * Both ids are rewritten unchanged and only the phase moves to confirmed. Because
     * requirePrepared rejects confirmed records, a second call throws.
     */
    static void markServerRevoked(Context context) {
        Request request = requirePrepared(context);
        if (!context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_CREDENTIAL_ID, request.credentialId)
                .putString(KEY_REQUEST_ID, request.requestId)
                .putString(KEY_PHASE, PHASE_CONFIRMED)
                .commit()) {
            throw new IllegalStateException("SELF_REVOKE_STATE_WRITE_FAILED");
        }
    }

    static void clear(Context context) {
        if (!context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .remove(KEY_CREDENTIAL_ID)
                .remove(KEY_REQUEST_ID)
                .remove(KEY_PHASE)
                .commit()) {
            throw new IllegalStateException("SELF_REVOKE_STATE_CLEAR_FAILED");
        }
    }

    /**
     * A null or different credential id leaves the record in place.
     */
    static void clearIfCredential(Context context, String credentialId) {
        Request request = current(context);
        if (request != null && credentialId != null
                && request.credentialId.equalsIgnoreCase(credentialId)) {
            clear(context);
        }
    }

    /**
     * A missing key yields the default value, which fails the hex pattern, so current() returns
     * null.
     */
    private static Request current(Context context) {
        String credentialId = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_CREDENTIAL_ID, "");
        String requestId = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_REQUEST_ID, "");
        String phase = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_PHASE, "");
        if (!credentialId.matches("(?i)[0-9a-f]{32}") || !requestId.matches("(?i)[0-9a-f]{32}")
                || (!PHASE_PREPARED.equals(phase) && !PHASE_CONFIRMED.equals(phase))) {
            return null;
        }
        return new Request(credentialId, requestId, PHASE_CONFIRMED.equals(phase));
    }
}
