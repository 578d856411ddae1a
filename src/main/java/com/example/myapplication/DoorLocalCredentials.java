/*
 * Keeps the phone's door credential state (door UUID, member ID, credential ID, active keystore
 * alias, pinned HTTPS endpoint and a staged TLS pin) in one private SharedPreferences file, while
 * key material is created, used and deleted through DoorCredentialCrypto by alias. Readers such as
 * isConfigured, sign and endpointScope re-read and re-validate the stored entries on every call,
 * so each result reflects the latest written state. Staged recovery keys are journaled under one
 * preferences entry before the key is generated, which lets cleanupAbandonedRecovery find keys
 * left behind by a crash. Writes that change the credential, endpoint or pins are followed by
 * clearing in-memory HTTPS sessions and, depending on the change, cached attendance data.
 */
package com.example.myapplication;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;

/**
 * Stores local door credential metadata in SharedPreferences. Private keys
 * stay in AndroidKeyStore and are only referenced by alias.
 */
final class DoorLocalCredentials {
    /**
     * Private preferences file holding every entry below; clear wipes the whole file at once.
     */
    private static final String PREFS = "local_door_credentials";
    private static final String KEY_DOOR_UUID = "door_uuid";
    private static final String KEY_MEMBER_ID = "member_id";
    private static final String KEY_CREDENTIAL_ID = "credential_id";
    private static final String KEY_KEY_ALIAS = "key_alias";
    private static final String KEY_HTTPS_BASE_URL = "https_base_url";
    private static final String KEY_HTTPS_CERTIFICATE_SHA256 =
            "https_certificate_sha256";
    private static final String KEY_HTTPS_STAGED_CERTIFICATE_SHA256 =
            "https_staged_certificate_sha256";
    private static final String KEY_HTTPS_STAGED_ROTATION_ID =
            "https_staged_rotation_id";
    /**
     * Journal slot naming the one staged recovery key that may exist without being active; it is
     * written before that key is generated and removed only once the key is deleted or promoted.
     */
    private static final String KEY_STAGED_RECOVERY_ALIAS =
            "staged_recovery_alias";

    /**
     * Never instantiated; all state lives in SharedPreferences and the keystore.
     */
    private DoorLocalCredentials() {
    }

    /**
     * Configured means door UUID and credential ID are 32 hex characters, the member ID is 16 or
     * 32 hex characters, the alias is non-empty and the keystore still holds a key under it; a
     * missing key alone makes this false even when all IDs are stored.
     */
    static boolean isConfigured(Context context) {
        SharedPreferences preferences = preferences(context);
        String alias = preferences.getString(KEY_KEY_ALIAS, "");
        return isHex(preferences.getString(KEY_DOOR_UUID, ""), 16)
                && isMemberId(preferences.getString(KEY_MEMBER_ID, ""))
                && isHex(preferences.getString(KEY_CREDENTIAL_ID, ""), 16)
                && !alias.isEmpty()
                && DoorCredentialCrypto.hasKey(alias);
    }

    /** Creates or retrieves the pairing-scoped key and returns its public key. */
    static byte[] createPairingPublicKey(Context context, String pairingId) throws Exception {
        if (!isHex(pairingId, 16)) {
            throw new IllegalArgumentException("Invalid pairing ID");
        }
        // Upper-casing the pairing ID maps lower- and upper-case spellings of one ID to one alias,
        // the same alias configure and signPairing derive.
        return DoorCredentialCrypto.createOrGetPublicKey(
                DoorCredentialCrypto.keyAlias(pairingId.toUpperCase()));
    }

    /**
     * Validates the same stored IDs as isConfigured, but key presence is checked by
     * existingPublicKey, which throws KEY_UNAVAILABLE instead of returning false. The signer
     * lambda captures the alias read here, so a later configure or recovery promotion does not
     * redirect signatures made through this snapshot.
     */
    static ActiveCredentialSnapshot snapshotActive(Context context)
            throws Exception {
        SharedPreferences preferences = preferences(context);
        String doorUuid = preferences.getString(KEY_DOOR_UUID, "");
        String memberId = preferences.getString(KEY_MEMBER_ID, "");
        String credentialId = preferences.getString(KEY_CREDENTIAL_ID, "");
        String keyAlias = preferences.getString(KEY_KEY_ALIAS, "");
        if (!isHex(doorUuid, 16) || !isMemberId(memberId)
                || !isHex(credentialId, 16) || keyAlias.isEmpty()) {
            throw new IllegalStateException("CREDENTIAL_NOT_CONFIGURED");
        }
        byte[] publicKey = existingPublicKey(keyAlias);
        return new ActiveCredentialSnapshot(
                fromHex(doorUuid),
                memberIdBytes(memberId),
                fromHex(credentialId),
                publicKey,
                transcript -> DoorCredentialCrypto.sign(keyAlias, transcript));
    }

    /**
     * Order matters: any earlier journaled key is cleaned up first so the single journal slot is
     * free, then the new alias is committed, and only then is the key generated, so a crash
     * between steps leaves a journaled alias that cleanupAbandonedRecovery can delete. The alias
     * comes from the upper-cased pairing ID and the enrollment generation, which must be positive.
     */
    static StagedRecoveryCredential stageRecovery(
            Context context, String doorUuid, String memberId, String pairingId,
            String baseUrl, String certificateSha256, long enrollmentGeneration)
            throws Exception {
        if (!isHex(doorUuid, 16) || !isMemberId(memberId)
                || !isHex(pairingId, 16) || !isPinnedEndpoint(
                baseUrl, certificateSha256) || enrollmentGeneration <= 0) {
            throw new IllegalArgumentException("RECOVERY_CREDENTIAL_INVALID");
        }
        if (!cleanupAbandonedRecovery(context)) {
            throw new IllegalStateException("RECOVERY_STAGED_KEY_CLEANUP_FAILED");
        }
        String normalizedPairingId = pairingId.toUpperCase();
        String recoveryAlias = DoorCredentialCrypto
                .stagedRecoveryKeyAlias(
                        normalizedPairingId, enrollmentGeneration);
        // commit, not apply, so the journal entry is on disk before key generation starts.
        if (!preferences(context).edit()
                .putString(KEY_STAGED_RECOVERY_ALIAS, recoveryAlias).commit()) {
            throw new IllegalStateException("RECOVERY_STAGE_STORE_FAILED");
        }
        try {
            byte[] publicKey =
                    DoorCredentialCrypto.createOrGetPublicKey(recoveryAlias);
            // The pin is stored without colons and upper-cased, so 'ab:cd:...' becomes 'ABCD...';
            // the base URL is kept exactly as passed.
            return new StagedRecoveryCredential(
                    doorUuid.toUpperCase(), memberId.toUpperCase(), baseUrl,
                    certificateSha256.replace(":", "").toUpperCase(),
                    recoveryAlias, publicKey);
        } catch (Exception exception) {
            // The journal entry is removed only when the key deletion succeeds; if deletion fails
            // the alias stays recorded so a later cleanupAbandonedRecovery retries it. The
            // original exception is rethrown either way.
            if (DoorCredentialCrypto.deleteKey(recoveryAlias)) {
                preferences(context).edit()
                        .remove(KEY_STAGED_RECOVERY_ALIAS).commit();
            }
            throw exception;
        }
    }

    /**
     * Creates a staged recovery key under a random alias. The alias is
     * recorded before the key is generated so an abandoned key can be found
     * and deleted later.
     */
    static BootstrapRecoveryKey createBootstrapRecoveryKey(Context context)
            throws Exception {
        // Frees the journal slot of any earlier staged key before this one is recorded in it.
        if (!cleanupAbandonedRecovery(context)) {
            throw new IllegalStateException("BOOTSTRAP_STAGED_KEY_CLEANUP_FAILED");
        }
        // 16 random bytes become a 32-character hex string, giving each call a distinct alias
        // without any pairing ID; the current time in milliseconds fills the generation argument.
        byte[] entropy = new byte[16];
        new SecureRandom().nextBytes(entropy);
        String keyAlias = DoorCredentialCrypto.stagedRecoveryKeyAlias(
                DoorLocalCredentials.toHex(entropy), System.currentTimeMillis());
        if (!preferences(context).edit()
                .putString(KEY_STAGED_RECOVERY_ALIAS, keyAlias).commit()) {
            throw new IllegalStateException("BOOTSTRAP_STAGE_STORE_FAILED");
        }
        try {
            return new BootstrapRecoveryKey(
                    keyAlias, DoorCredentialCrypto.createOrGetPublicKey(keyAlias));
        } catch (Exception exception) {
            // As in stageRecovery, the journal entry survives a failed deletion so the key can
            // still be found and removed later.
            if (DoorCredentialCrypto.deleteKey(keyAlias)) {
                preferences(context).edit()
                        .remove(KEY_STAGED_RECOVERY_ALIAS).commit();
            }
            throw exception;
        }
    }

    /**
     * Reconstructs a bootstrap recovery enrollment object only after both the
     * exact AndroidKeyStore alias and its durable staging journal match.
     */
    static StagedRecoveryCredential stageBootstrapRecovery(
            Context context, String doorUuid, String memberId, String pairingId,
            String baseUrl, String certificateSha256,
            long enrollmentGeneration, BootstrapRecoveryKey key) {
        // Creates no key: the BootstrapRecoveryKey is accepted only if the journal still names its
        // alias and the keystore still holds it, so a key already discarded or replaced by a newer
        // staged key is rejected.
        if (!isHex(doorUuid, 16) || !isMemberId(memberId)
                || !isHex(pairingId, 16) || !isPinnedEndpoint(
                baseUrl, certificateSha256) || enrollmentGeneration <= 0
                || key == null || !key.isAvailable(context)) {
            throw new IllegalArgumentException("BOOTSTRAP_RECOVERY_CREDENTIAL_INVALID");
        }
        // Normalizes IDs and pin exactly as stageRecovery does, so promote stores identical forms
        // whichever path staged the credential.
        return new StagedRecoveryCredential(
                doorUuid.toUpperCase(), memberId.toUpperCase(), baseUrl,
                certificateSha256.replace(":", "").toUpperCase(),
                key.keyAlias, key.publicKey);
    }

    /**
     * A null key is a no-op. The journal is cleared only after the key is gone and only if it
     * still names this alias, so discarding an old bootstrap key never erases the entry of a newer
     * staged key.
     */
    static void discardBootstrapRecoveryKey(Context context, BootstrapRecoveryKey key) {
        if (key == null) {
            return;
        }
        if (DoorCredentialCrypto.deleteKey(key.keyAlias)
                && key.keyAlias.equals(preferences(context)
                .getString(KEY_STAGED_RECOVERY_ALIAS, ""))) {
            preferences(context).edit()
                    .remove(KEY_STAGED_RECOVERY_ALIAS).commit();
        }
    }

    /**
     * Deletes a leftover staged recovery key unless it is the active key, then
     * clears its journal entry.
     */
    static boolean cleanupAbandonedRecovery(Context context) {
        SharedPreferences preferences = preferences(context);
        // An empty journal means no staged key is pending, so there is nothing to clean and the
        // slot is already free.
        String staged = preferences.getString(KEY_STAGED_RECOVERY_ALIAS, "");
        if (staged.isEmpty()) {
            return true;
        }
        String active = preferences.getString(KEY_KEY_ALIAS, "");
        // A journaled alias equal to the active alias was promoted and must survive, so only its
        // journal entry is dropped; otherwise a failed deletion returns false and keeps the entry
        // for a retry.
        if (!staged.equals(active)
                && !DoorCredentialCrypto.deleteKey(staged)) {
            return false;
        }
        // Returns the commit result, so callers that need a free journal slot fail when the entry
        // could not be cleared.
        return preferences.edit()
                .remove(KEY_STAGED_RECOVERY_ALIAS).commit();
    }

    /** Deletes pairing keys other than the active one. */
    static boolean cleanupAbandonedPairingKeys(Context context) {
        // The active alias is read at call time, so a key adopted by configure just before this
        // call is the one kept.
        return DoorCredentialCrypto.cleanupOrphanedPairingKeys(
                preferences(context).getString(KEY_KEY_ALIAS, ""));
    }

    /** Removes a pairing key that was not adopted. The active key is never deleted. */
    static boolean discardUnadoptedPairingKey(Context context, String pairingId) {
        // An ID that is not 32 hex characters cannot name a pairing key, so nothing is deleted and
        // success is reported.
        if (!isHex(pairingId, 16)) {
            return true;
        }
        String alias = DoorCredentialCrypto.keyAlias(pairingId.toUpperCase());
        // Protects a key already adopted by configure: discarding the pairing that was just
        // configured returns true and keeps its key.
        if (alias.equals(preferences(context).getString(KEY_KEY_ALIAS, ""))) {
            return true;
        }
        return DoorCredentialCrypto.deleteKey(alias);
    }

    /**
     * Null endpoint arguments fail isPinnedEndpoint, so this form leaves any stored endpoint and
     * staged pin entries as they were.
     */
    static void configure(Context context, String doorUuid, String memberId,
                          String credentialId, String pairingId) {
        configure(context, doorUuid, memberId, credentialId, pairingId, null, null);
    }

    /** Stores the credential and, when valid, the pinned HTTPS endpoint. */
    static void configure(Context context, String doorUuid, String memberId,
                          String credentialId, String pairingId,
                          String httpsBaseUrl, String httpsCertificateSha256) {
        if (!isHex(doorUuid, 16) || !isMemberId(memberId)
                || !isHex(credentialId, 16)) {
            throw new IllegalArgumentException("Invalid local door credentials");
        }
        if (!isHex(pairingId, 16)) {
            throw new IllegalArgumentException("Invalid pairing ID");
        }
        String normalizedCredentialId = credentialId.toUpperCase();
        String keyAlias = DoorCredentialCrypto.keyAlias(pairingId.toUpperCase());
        // The pairing key must already exist, as created by createPairingPublicKey for the same
        // ID; otherwise nothing is written.
        if (!DoorCredentialCrypto.hasKey(keyAlias)) {
            throw new IllegalStateException("KEY_UNAVAILABLE");
        }
        SharedPreferences.Editor editor = preferences(context).edit()
                .putString(KEY_DOOR_UUID, doorUuid.toUpperCase())
                .putString(KEY_MEMBER_ID, memberId.toUpperCase())
                .putString(KEY_CREDENTIAL_ID, normalizedCredentialId)
                .putString(KEY_KEY_ALIAS, keyAlias);
        // The endpoint is written only when URL and pin both pass isPinnedEndpoint; an invalid
        // pair is skipped without an error, and any staged rotation is dropped together with the
        // replaced pin.
        if (isPinnedEndpoint(httpsBaseUrl, httpsCertificateSha256)) {
            editor.putString(KEY_HTTPS_BASE_URL, httpsBaseUrl)
                    .putString(KEY_HTTPS_CERTIFICATE_SHA256,
                            DoorTlsPinSet.normalize(httpsCertificateSha256))
                    .remove(KEY_HTTPS_STAGED_CERTIFICATE_SHA256)
                    .remove(KEY_HTTPS_STAGED_ROTATION_ID);
        }
        // apply updates the in-memory preferences at once and writes to disk asynchronously, so
        // isConfigured sees the new credential immediately; unlike the commit calls elsewhere, no
        // write result is reported here.
        editor.apply();
        // Attendance data, report caches and HTTPS sessions tied to the previous credential are
        // dropped after the new values are visible.
        DoorAttendanceStore.clear(context);
        AttendanceReportCache.clearAll(context);
        clearInMemoryLocalHttpsSessions();
    }

    /** Re-checks the committed configuration before signing with the active key. */
    static byte[] sign(Context context, byte[] transcript) throws Exception {
        // Re-checking means signing fails once the key is gone from the keystore even though its
        // alias is still stored.
        if (!isConfigured(context)) {
            throw new IllegalStateException("CREDENTIAL_NOT_CONFIGURED");
        }
        return DoorCredentialCrypto.sign(
                preferences(context).getString(KEY_KEY_ALIAS, ""), transcript);
    }

    /** Signs with the key of the given pairing ID. */
    static byte[] signPairing(Context context, String pairingId,
                              byte[] transcript) throws Exception {
        // Needs no committed configuration, so a pairing key can sign before configure adopts it.
        if (!isHex(pairingId, 16)) {
            throw new IllegalArgumentException("Invalid pairing ID");
        }
        return DoorCredentialCrypto.sign(
                DoorCredentialCrypto.keyAlias(pairingId.toUpperCase()),
                transcript);
    }

    /**
     * bytes throws IllegalArgumentException when nothing or malformed text is stored, because
     * fromHex accepts only a non-empty even-length hex string.
     */
    static byte[] doorUuid(Context context) {
        return bytes(context, KEY_DOOR_UUID);
    }

    /**
     * An 8-byte stored member ID is widened to 16 bytes, so the result is always 16 bytes long.
     */
    static byte[] memberId(Context context) {
        return memberIdBytes(
                preferences(context).getString(KEY_MEMBER_ID, ""));
    }

    static byte[] credentialId(Context context) {
        return bytes(context, KEY_CREDENTIAL_ID);
    }

    /**
     * Returns the stored hex text rather than bytes; configure and promote store it upper-cased.
     */
    static String credentialKey(Context context) {
        return preferences(context).getString(KEY_CREDENTIAL_ID, "");
    }

    static String activeKeyAlias(Context context) {
        return preferences(context).getString(KEY_KEY_ALIAS, "");
    }

    static String httpsBaseUrl(Context context) {
        return preferences(context).getString(KEY_HTTPS_BASE_URL, "");
    }

    static String httpsCertificateSha256(Context context) {
        return preferences(context).getString(KEY_HTTPS_CERTIFICATE_SHA256, "");
    }

    /** Active certificate pin plus the staged one, if any. */
    static String[] httpsCertificateSha256Pins(Context context) {
        // Returns both pins together so a connection can accept the current or the incoming
        // certificate while a rotation is pending.
        SharedPreferences preferences = preferences(context);
        return DoorTlsPinSet.activeAndStaged(
                preferences.getString(KEY_HTTPS_CERTIFICATE_SHA256, ""),
                preferences.getString(
                        KEY_HTTPS_STAGED_CERTIFICATE_SHA256, ""));
    }

    /** Returns the staged TLS rotation ID, or an empty string if none is valid. */
    static String stagedRotationId(Context context) {
        String value = preferences(context).getString(
                KEY_HTTPS_STAGED_ROTATION_ID, "");
        // A stored value that is not 32 hex characters counts as no rotation; a valid one is
        // upper-cased with Locale.ROOT so the result does not depend on the device locale.
        return isHex(value, 16) ? value.toUpperCase(Locale.ROOT) : "";
    }

    static String stagedCertificateSha256(Context context) {
        return DoorTlsPinSet.normalize(preferences(context).getString(
                KEY_HTTPS_STAGED_CERTIFICATE_SHA256, ""));
    }

    /**
     * Validates the stored pair on each call rather than relying on it having been checked when
     * written.
     */
    static boolean hasPinnedEndpoint(Context context) {
        return isPinnedEndpoint(httpsBaseUrl(context),
                httpsCertificateSha256(context));
    }

    /** Snapshot of the configured credential together with its pinned endpoint. */
    static EndpointScope endpointScope(Context context) {
        SharedPreferences preferences = preferences(context);
        // The scope records the state a recovery attempt starts from;
        // updatePinnedEndpointIfCurrent later compares the stored values against it before
        // writing.
        if (!isConfigured(context) || !hasPinnedEndpoint(context)) {
            throw new IllegalStateException("LOCAL_HTTPS_NOT_CONFIGURED");
        }
        return new EndpointScope(
                preferences.getString(KEY_DOOR_UUID, ""),
                preferences.getString(KEY_CREDENTIAL_ID, ""),
                preferences.getString(KEY_KEY_ALIAS, ""),
                httpsBaseUrl(context),
                httpsCertificateSha256Pins(context));
    }

    /**
     * Replaces the base URL with a private LAN address only while the door,
     * credential, key alias and base URL still match the given scope.
     */
    static boolean updatePinnedEndpointIfCurrent(Context context,
                                                 EndpointScope scope,
                                                 String recoveredBaseUrl) {
        // The recovered URL must name a private LAN host; hostOf gives null when the URI has no
        // host and an empty string when it cannot be parsed.
        if (scope == null || !DoorEndpointRecoveryPolicy
                .isPrivateLanAddress(hostOf(recoveredBaseUrl))) {
            return false;
        }
        final String normalized;
        try {
            // A URL that cannot be normalized is reported as false rather than thrown, like every
            // other rejection here.
            normalized = DoorEndpointRecoveryPolicy
                    .normalizePrivateHttpsBaseUrl(recoveredBaseUrl);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
        SharedPreferences preferences = preferences(context);
        // Compare-and-set: if any write changed the door, credential, key or base URL since the
        // scope was taken, the recovered URL is discarded. IDs compare without regard to case,
        // while alias and URL must match exactly.
        if (!isConfigured(context)
                || !scope.doorUuid.equalsIgnoreCase(
                preferences.getString(KEY_DOOR_UUID, ""))
                || !scope.credentialId.equalsIgnoreCase(
                preferences.getString(KEY_CREDENTIAL_ID, ""))
                || !scope.keyAlias.equals(
                preferences.getString(KEY_KEY_ALIAS, ""))
                || !scope.baseUrl.equals(
                preferences.getString(KEY_HTTPS_BASE_URL, ""))) {
            return false;
        }
        // Only the base URL changes; the stored pins are left untouched.
        boolean updated = preferences.edit()
                .putString(KEY_HTTPS_BASE_URL, normalized)
                .commit();
        // Sessions are dropped only after a successful commit, so a failed write keeps sessions
        // for the URL still stored.
        if (updated) {
            clearInMemoryLocalHttpsSessions();
        }
        return updated;
    }

    /**
     * Extracts the host for the private-address check; parse errors map to an empty string, and
     * getHost yields null for a URI without a host.
     */
    private static String hostOf(String baseUrl) {
        try {
            java.net.URI uri = new java.net.URI(baseUrl == null ? "" : baseUrl);
            return uri.getHost();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Same precondition as endpointScope, but the scope carries only identity values, read from
     * the same preferences just before the check.
     */
    static DoorCredentialReconciliationClient.Scope reconciliationScope(
            Context context) {
        SharedPreferences preferences = preferences(context);
        String doorUuid = preferences.getString(KEY_DOOR_UUID, "");
        String credentialId = preferences.getString(KEY_CREDENTIAL_ID, "");
        String keyAlias = preferences.getString(KEY_KEY_ALIAS, "");
        if (!isConfigured(context) || !hasPinnedEndpoint(context)) {
            throw new IllegalStateException("LOCAL_HTTPS_NOT_CONFIGURED");
        }
        return new DoorCredentialReconciliationClient.Scope(
                doorUuid, credentialId, keyAlias);
    }

    /** Compares only the door UUID, credential ID and key alias; endpoint data is ignored. */
    static boolean matchesCurrentCredential(
            Context context, String doorUuid, String credentialId,
            String keyAlias) {
        SharedPreferences preferences = preferences(context);
        // Null arguments return false instead of throwing; door UUID and credential ID compare
        // without regard to case, the alias exactly.
        return isConfigured(context)
                && doorUuid != null
                && doorUuid.equalsIgnoreCase(
                preferences.getString(KEY_DOOR_UUID, ""))
                && credentialId != null
                && credentialId.equalsIgnoreCase(
                preferences.getString(KEY_CREDENTIAL_ID, ""))
                && keyAlias != null
                && keyAlias.equals(preferences.getString(KEY_KEY_ALIAS, ""));
    }

    /** Replaces the pinned endpoint of the active credential and drops any staged pin. */
    static void configurePinnedEndpoint(Context context, String baseUrl,
                                        String certificateSha256) {
        // The endpoint is stored for an existing credential only.
        if (!isConfigured(context)) {
            throw new IllegalStateException("CREDENTIAL_NOT_CONFIGURED");
        }
        if (!isPinnedEndpoint(baseUrl, certificateSha256)) {
            throw new IllegalArgumentException("INVALID_PINNED_ENDPOINT");
        }
        // Both pin sets, before and after the write, are normalized with DoorTlsPinSet so they can
        // be compared element by element.
        String[] previous = DoorTlsPinSet.normalizeAll(
                httpsCertificateSha256Pins(context));
        boolean stored = preferences(context).edit()
                .putString(KEY_HTTPS_BASE_URL, baseUrl)
                .putString(KEY_HTTPS_CERTIFICATE_SHA256,
                        DoorTlsPinSet.normalize(certificateSha256))
                .remove(KEY_HTTPS_STAGED_CERTIFICATE_SHA256)
                .remove(KEY_HTTPS_STAGED_ROTATION_ID)
                .commit();
        if (!stored) {
            throw new IllegalStateException("LOCAL_ENDPOINT_STORE_FAILED");
        }
        String[] current = DoorTlsPinSet.normalizeAll(
                httpsCertificateSha256Pins(context));
        // Cached reports are dropped only when the accepted pins change: a new URL with the same
        // pin keeps them, while dropping a staged pin counts as a change because that pin leaves
        // the set. Sessions are cleared in every case, since the URL may differ.
        if (!Arrays.equals(previous, current)) {
            AttendanceReportCache.clearAll(context);
        }
        clearInMemoryLocalHttpsSessions();
    }

    /** Stages a new certificate pin under the given rotation ID. */
    static void stagePinnedCertificate(Context context, String rotationId,
                                       String certificateSha256) {
        // Rotation needs a configured credential with a pinned endpoint and a 32-hex-character
        // rotation ID; each of these failures is reported as one invalid-argument error.
        if (!isConfigured(context) || !hasPinnedEndpoint(context)
                || !isHex(rotationId, 16)) {
            throw new IllegalArgumentException("TLS_ROTATION_STAGE_INVALID");
        }
        String normalized = DoorTlsPinSet.normalize(certificateSha256);
        // An empty normalized value means the input could not be used as a pin.
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("TLS_ROTATION_PIN_INVALID");
        }
        SharedPreferences preferences = preferences(context);
        String active = DoorTlsPinSet.normalize(preferences.getString(
                KEY_HTTPS_CERTIFICATE_SHA256, ""));
        // Staging the pin that is already active would leave nothing to rotate to, so it is
        // rejected.
        if (normalized.equals(active)) {
            throw new IllegalArgumentException("TLS_ROTATION_PIN_UNCHANGED");
        }
        // Overwrites any earlier staged rotation; only one can be pending at a time.
        boolean stored = preferences.edit()
                .putString(KEY_HTTPS_STAGED_ROTATION_ID,
                        rotationId.toUpperCase())
                .putString(KEY_HTTPS_STAGED_CERTIFICATE_SHA256, normalized)
                .commit();
        if (!stored) {
            throw new IllegalStateException("TLS_ROTATION_STAGE_STORE_FAILED");
        }
        AttendanceReportCache.clearAll(context);
        clearInMemoryLocalHttpsSessions();
    }

    /** Makes the staged pin of the given rotation the active pin. */
    static void promoteStagedPinnedCertificate(Context context,
                                               String rotationId) {
        if (!isHex(rotationId, 16)) {
            throw new IllegalArgumentException("TLS_ROTATION_ID_INVALID");
        }
        SharedPreferences preferences = preferences(context);
        String stagedId = preferences.getString(
                KEY_HTTPS_STAGED_ROTATION_ID, "");
        String stagedPin = DoorTlsPinSet.normalize(preferences.getString(
                KEY_HTTPS_STAGED_CERTIFICATE_SHA256, ""));
        // The rotation ID must match the staged one, ignoring case, so an outdated promotion
        // request cannot activate a pin staged by a later rotation.
        if (!rotationId.equalsIgnoreCase(stagedId) || stagedPin.isEmpty()) {
            throw new IllegalStateException("TLS_ROTATION_STAGE_UNAVAILABLE");
        }
        // The active pin is replaced and the staged entries removed in one commit, so no stored
        // state has the same pin both active and still staged.
        boolean stored = preferences.edit()
                .putString(KEY_HTTPS_CERTIFICATE_SHA256, stagedPin)
                .remove(KEY_HTTPS_STAGED_CERTIFICATE_SHA256)
                .remove(KEY_HTTPS_STAGED_ROTATION_ID)
                .commit();
        if (!stored) {
            throw new IllegalStateException("TLS_ROTATION_PROMOTE_FAILED");
        }
        AttendanceReportCache.clearAll(context);
        clearInMemoryLocalHttpsSessions();
    }

    static void discardStagedPinnedCertificate(Context context,
                                               String rotationId) {
        if (!isHex(rotationId, 16)) {
            throw new IllegalArgumentException("TLS_ROTATION_ID_INVALID");
        }
        SharedPreferences preferences = preferences(context);
        String stagedId = preferences.getString(
                KEY_HTTPS_STAGED_ROTATION_ID, "");
        // A mismatched ID returns quietly, so discarding a stale rotation leaves a newer staged
        // pin in place.
        if (!rotationId.equalsIgnoreCase(stagedId)) {
            return;
        }
        boolean stored = preferences.edit()
                .remove(KEY_HTTPS_STAGED_CERTIFICATE_SHA256)
                .remove(KEY_HTTPS_STAGED_ROTATION_ID)
                .commit();
        if (!stored) {
            throw new IllegalStateException("TLS_ROTATION_DISCARD_FAILED");
        }
        AttendanceReportCache.clearAll(context);
        clearInMemoryLocalHttpsSessions();
    }

    /** Deletes the active pairing key before forgetting its alias. */
    static void clear(Context context) {
        // Deletion order is other pairing keys, then a distinct staged key, then the active key,
        // and the preferences last; any failure throws before the file is wiped, so the aliases
        // stay recorded and a retry can still find the keys.
        SharedPreferences preferences = preferences(context);
        String active = preferences.getString(KEY_KEY_ALIAS, "");
        String staged = preferences.getString(KEY_STAGED_RECOVERY_ALIAS, "");
        // The active alias is kept here and deleted explicitly below.
        if (!DoorCredentialCrypto.cleanupOrphanedPairingKeys(active)) {
            throw new IllegalStateException("PAIRING_KEY_CLEANUP_FAILED");
        }
        // A staged alias equal to the active one is skipped because that key is deleted in the
        // next step.
        if (!staged.isEmpty() && !staged.equals(active)
                && !DoorCredentialCrypto.deleteKey(staged)) {
            throw new IllegalStateException("STAGED_RECOVERY_KEY_DELETE_FAILED");
        }
        if (!DoorCredentialCrypto.deleteKey(active)) {
            throw new IllegalStateException("ACTIVE_KEY_DELETE_FAILED");
        }
        // Removing every entry also drops the endpoint, the staged pin and the recovery journal.
        if (!preferences.edit().clear().commit()) {
            throw new IllegalStateException("CREDENTIAL_CLEAR_FAILED");
        }
        DoorAttendanceStore.clear(context);
        AttendanceReportCache.clearAll(context);
        clearInMemoryLocalHttpsSessions();
    }

    /**
     * Called after credential, endpoint or pin changes so no session or pinned TLS context built
     * for old values is reused.
     */
    private static void clearInMemoryLocalHttpsSessions() {
        DoorAttendanceClient.clearAllInMemorySessions();
        DoorAppAdminClient.clearAllInMemorySessions();
        DoorLocalHttpsClient.clearPinnedContextCache();
    }

    /**
     * Captures the credential and endpoint a recovery began from; the pins array is copied on the
     * way in and out, so the scope cannot be changed through any array reference.
     */
    static final class EndpointScope {
        private final String doorUuid;
        private final String credentialId;
        private final String keyAlias;
        private final String baseUrl;
        private final String[] certificatePins;

        EndpointScope(String doorUuid, String credentialId, String keyAlias,
                      String baseUrl, String[] certificatePins) {
            this.doorUuid = doorUuid;
            this.credentialId = credentialId;
            this.keyAlias = keyAlias;
            this.baseUrl = baseUrl;
            this.certificatePins = certificatePins == null
                    ? new String[0]
                    : Arrays.copyOf(certificatePins, certificatePins.length);
        }

        String baseUrl() {
            return baseUrl;
        }

        String[] certificatePins() {
            return Arrays.copyOf(certificatePins, certificatePins.length);
        }

        String recoveryCoordinatorKey() {
            return doorUuid + ":" + credentialId + ":" + keyAlias + ":"
                    + baseUrl + ":" + String.join(",", certificatePins);
        }
    }

    /** Staged recovery key alias together with its public key. */
    static final class BootstrapRecoveryKey {
        private final String keyAlias;
        private final byte[] publicKey;

        /**
         * Private, so only code in the enclosing class creates instances, and
         * createBootstrapRecoveryKey is the one place that does.
         */
        private BootstrapRecoveryKey(String keyAlias, byte[] publicKey) {
            this.keyAlias = keyAlias;
            this.publicKey = Arrays.copyOf(publicKey, publicKey.length);
        }

        byte[] publicKeySha256() {
            return DoorAdminTakeoverProtocol.publicKeySha256(publicKey);
        }

        /**
         * The journal entry and the keystore must both still hold this alias; either one alone is
         * not enough.
         */
        private boolean isAvailable(Context context) {
            return keyAlias.equals(preferences(context)
                    .getString(KEY_STAGED_RECOVERY_ALIAS, ""))
                    && DoorCredentialCrypto.hasKey(keyAlias);
        }
    }

    /**
     * Immutable copy of the active credential IDs and public key. The signer
     * stays bound to the key alias read when the snapshot was taken.
     */
    static final class ActiveCredentialSnapshot {
        private final byte[] doorUuid;
        private final byte[] memberId;
        private final byte[] credentialId;
        private final byte[] publicKey;
        private final ActiveCredentialSigner signer;

        /**
         * Each ID must be exactly 16 bytes, as produced by fromHex on 32 hex characters or by
         * memberIdBytes.
         */
        ActiveCredentialSnapshot(byte[] doorUuid, byte[] memberId,
                                 byte[] credentialId, byte[] publicKey,
                                 ActiveCredentialSigner signer) {
            this.doorUuid = copyExact(doorUuid, 16, "TAKEOVER_DOOR_UUID_INVALID");
            this.memberId = copyExact(memberId, 16, "TAKEOVER_MEMBER_ID_INVALID");
            this.credentialId = copyExact(
                    credentialId, 16, "TAKEOVER_CREDENTIAL_ID_INVALID");
            // The result is discarded; the call runs first so any exception it throws for this key
            // aborts construction before the key is stored.
            DoorAdminTakeoverProtocol.publicKeySha256(publicKey);
            this.publicKey = Arrays.copyOf(publicKey, publicKey.length);
            if (signer == null) {
                throw new IllegalArgumentException("TAKEOVER_SIGNER_INVALID");
            }
            this.signer = signer;
        }

        byte[] doorUuid() {
            return Arrays.copyOf(doorUuid, doorUuid.length);
        }

        byte[] memberId() {
            return Arrays.copyOf(memberId, memberId.length);
        }

        byte[] credentialId() {
            return Arrays.copyOf(credentialId, credentialId.length);
        }

        byte[] publicKey() {
            return Arrays.copyOf(publicKey, publicKey.length);
        }

        byte[] publicKeySha256() {
            return DoorAdminTakeoverProtocol.publicKeySha256(publicKey);
        }

        String exportTakeoverRequestJson() {
            return DoorAdminTakeoverProtocol.exportRequestJson(this);
        }

        byte[] buildTakeoverProofCanonical(byte[] takeoverId, long adminGeneration,
                                           byte[] proofChallengeId,
                                           byte[] proofChallenge) {
            return DoorAdminTakeoverProtocol.buildProofCanonical(
                    this, takeoverId, adminGeneration, proofChallengeId, proofChallenge);
        }

        /**
         * Signs exactly the bytes buildTakeoverProofCanonical returns for the same inputs.
         */
        byte[] signTakeoverProof(byte[] takeoverId, long adminGeneration,
                                 byte[] proofChallengeId, byte[] proofChallenge)
                throws Exception {
            return sign(buildTakeoverProofCanonical(
                    takeoverId, adminGeneration, proofChallengeId, proofChallenge));
        }

        /**
         * An empty transcript is refused, the signer gets a copy so it cannot alter the caller's
         * array, and any result other than 64 bytes is rejected, so callers only ever receive a
         * 64-byte signature.
         */
        byte[] sign(byte[] transcript) throws Exception {
            if (transcript == null || transcript.length == 0) {
                throw new IllegalArgumentException("TAKEOVER_TRANSCRIPT_INVALID");
            }
            byte[] signature = signer.sign(
                    Arrays.copyOf(transcript, transcript.length));
            if (signature == null || signature.length != 64) {
                throw new IllegalStateException("TAKEOVER_SIGNATURE_INVALID");
            }
            return Arrays.copyOf(signature, signature.length);
        }
    }

    /**
     * Signing hook of a snapshot; snapshotActive supplies one bound to the alias it read.
     */
    interface ActiveCredentialSigner {
        byte[] sign(byte[] transcript) throws Exception;
    }

    /** Recovery credential kept under its own staged key until it is promoted. */
    static final class StagedRecoveryCredential {
        private final String doorUuid;
        private final String memberId;
        private final String baseUrl;
        private final String certificateSha256;
        private final String keyAlias;
        private final byte[] publicKey;
        /**
         * Each StagedRecoveryCredential tracks its phases in its own policy instance, starting
         * fresh on construction.
         */
        private final DoorRecoveryEnrollmentPolicy policy =
                new DoorRecoveryEnrollmentPolicy();

        private StagedRecoveryCredential(String doorUuid, String memberId,
                                         String baseUrl,
                                         String certificateSha256,
                                         String keyAlias, byte[] publicKey) {
            this.doorUuid = doorUuid;
            this.memberId = memberId;
            this.baseUrl = baseUrl;
            this.certificateSha256 = certificateSha256;
            this.keyAlias = keyAlias;
            this.publicKey = Arrays.copyOf(publicKey, publicKey.length);
        }

        byte[] publicKey() {
            return Arrays.copyOf(publicKey, publicKey.length);
        }

        byte[] signClaim(byte[] transcript) throws Exception {
            // Signing is allowed only while the policy reports STAGED, and always with the staged
            // key rather than the active one.
            if (policy.phase() != DoorRecoveryEnrollmentPolicy.Phase.STAGED) {
                throw new IllegalStateException("RECOVERY_SIGNATURE_STATE_INVALID");
            }
            return DoorCredentialCrypto.sign(keyAlias, transcript);
        }

        void markSignatureVerified() {
            policy.markSignatureVerified();
        }

        void promote(Context context, String approvedMemberId,
                     String credentialId) {
            // memberId was stored upper-cased and is compared with equals, so approvedMemberId
            // must be in upper case to match.
            if (!memberId.equals(approvedMemberId)
                    || !isHex(credentialId, 16)) {
                throw new IllegalStateException("RECOVERY_APPROVAL_INVALID");
            }
            // Approval is recorded before canPromote is asked, leaving the policy to decide
            // whether all required steps are done.
            policy.markApproved();
            if (!policy.canPromote() || !DoorCredentialCrypto.hasKey(keyAlias)) {
                throw new IllegalStateException("RECOVERY_KEY_UNAVAILABLE");
            }
            SharedPreferences preferences = preferences(context);
            String previousAlias = preferences.getString(KEY_KEY_ALIAS, "");
            // One commit writes the whole credential and endpoint, drops any staged TLS rotation
            // and clears the recovery journal, so the stored state switches to the recovered key
            // at once.
            boolean stored = preferences.edit()
                    .putString(KEY_DOOR_UUID, doorUuid)
                    .putString(KEY_MEMBER_ID, memberId)
                    .putString(KEY_CREDENTIAL_ID,
                            credentialId.toUpperCase())
                    .putString(KEY_KEY_ALIAS, keyAlias)
                    .putString(KEY_HTTPS_BASE_URL, baseUrl)
                    .putString(KEY_HTTPS_CERTIFICATE_SHA256,
                            certificateSha256)
                    .remove(KEY_HTTPS_STAGED_CERTIFICATE_SHA256)
                    .remove(KEY_HTTPS_STAGED_ROTATION_ID)
                    .remove(KEY_STAGED_RECOVERY_ALIAS)
                    .commit();
            if (!stored) {
                // A failed write leaves the old credential in place; discard then tries to delete
                // the staged key before the error is thrown.
                discard(context);
                throw new IllegalStateException("RECOVERY_CREDENTIAL_STORE_FAILED");
            }
            policy.markPromoted();
            // The previous key is deleted only after the new alias is committed, and the deletion
            // result is ignored.
            if (!previousAlias.isEmpty()
                    && !previousAlias.equals(keyAlias)) {
                DoorCredentialCrypto.deleteKey(previousAlias);
            }
            DoorAttendanceStore.clear(context);
            AttendanceReportCache.clearAll(context);
            clearInMemoryLocalHttpsSessions();
        }

        void discard(Context context) {
            // policy.fail runs first; when the policy still reports PROMOTED afterwards, the key
            // is the active one and is kept.
            policy.fail();
            SharedPreferences preferences = preferences(context);
            boolean keyDeleted =
                    policy.phase() == DoorRecoveryEnrollmentPolicy.Phase.PROMOTED
                            || DoorCredentialCrypto.deleteKey(keyAlias);
            // The journal entry is removed only when the key is gone or promoted and the journal
            // still names this alias.
            if (keyDeleted && keyAlias.equals(preferences.getString(
                    KEY_STAGED_RECOVERY_ALIAS, ""))) {
                preferences.edit().remove(KEY_STAGED_RECOVERY_ALIAS).commit();
            }
        }
    }

    /**
     * Each byte becomes two upper-case digits, negative bytes included: {0x0A, (byte) 0xFF} gives
     * 0AFF.
     */
    static String toHex(byte[] value) {
        StringBuilder output = new StringBuilder(value.length * 2);
        for (byte item : value) {
            output.append(String.format(Locale.ROOT, "%02X", item));
        }
        return output.toString();
    }

    static byte[] fromHex(String value) {
        // Requires an even length: for 'ABC' the byte count is 1, which demands 2 characters, so
        // it is rejected; null and empty strings fail as well.
        if (!isHex(value, value == null ? 0 : value.length() / 2)) {
            throw new IllegalArgumentException("Invalid hex");
        }
        byte[] output = new byte[value.length() / 2];
        for (int index = 0; index < output.length; index++) {
            // Each pair parses as 0 to 255 and the cast keeps the low 8 bits, so 'FF' becomes -1.
            output[index] = (byte) Integer.parseInt(
                    value.substring(index * 2, index * 2 + 2), 16);
        }
        return output;
    }

    /** Accepts an 8- or 16-byte member ID and left-pads it with zeros to 16 bytes. */
    static byte[] memberIdBytes(String value) {
        if (!isMemberId(value)) {
            throw new IllegalArgumentException("Invalid member ID");
        }
        // For '0123456789ABCDEF' raw has 8 bytes, copied to indexes 8 through 15 after 8 leading
        // zeros.
        byte[] raw = fromHex(value);
        if (raw.length == 16) {
            return raw;
        }
        byte[] padded = new byte[16];
        System.arraycopy(raw, 0, padded, padded.length - raw.length, raw.length);
        return padded;
    }

    static boolean isMemberId(String value) {
        return isHex(value, 8) || isHex(value, 16);
    }

    private static byte[] bytes(Context context, String key) {
        return fromHex(preferences(context).getString(key, ""));
    }

    /**
     * Reads an existing key only and never generates one: the alias must hold a private key whose
     * certificate carries an EC public key, returned in the encoding produced by
     * DoorCredentialCrypto.sec1.
     */
    private static byte[] existingPublicKey(String keyAlias) throws Exception {
        java.security.KeyStore keyStore =
                java.security.KeyStore.getInstance("AndroidKeyStore");
        // The Android keystore provider is opened with a null parameter; it takes no stream or
        // password.
        keyStore.load(null);
        java.security.Key key = keyStore.getKey(keyAlias, null);
        java.security.cert.Certificate certificate =
                keyStore.getCertificate(keyAlias);
        if (!(key instanceof java.security.PrivateKey)
                || certificate == null
                || !(certificate.getPublicKey()
                instanceof java.security.interfaces.ECPublicKey)) {
            throw new IllegalStateException("KEY_UNAVAILABLE");
        }
        return DoorCredentialCrypto.sec1((java.security.interfaces.ECPublicKey) certificate.getPublicKey());
    }

    /**
     * Null or wrong-length input throws with the caller's error code; otherwise a private copy is
     * kept.
     */
    private static byte[] copyExact(byte[] value, int length, String error) {
        if (value == null || value.length != length) {
            throw new IllegalArgumentException(error);
        }
        return Arrays.copyOf(value, value.length);
    }

    /**
     * byteCount counts bytes, so 16 means 32 characters; hex digits of either case pass, null
     * never does.
     */
    static boolean isHex(String value, int byteCount) {
        return value != null
                && value.length() == byteCount * 2
                && value.matches("[0-9A-Fa-f]+");
    }

    static boolean isPinnedEndpoint(String baseUrl,
                                    String certificateSha256) {
        // The pin must be 64 hex digits once colons are removed, so both 'AB:CD:...' and 'abcd...'
        // forms pass.
        if (certificateSha256 == null
                || !certificateSha256.replace(":", "")
                .matches("(?i)[0-9a-f]{64}")) {
            return false;
        }
        try {
            java.net.URI uri = new java.net.URI(baseUrl == null ? "" : baseUrl);
            String host = uri.getHost();
            int port = uri.getPort();
            if (!"https".equalsIgnoreCase(uri.getScheme())
                    || host == null || host.isEmpty()
                    || uri.getRawUserInfo() != null
                    || uri.getRawQuery() != null
                    || uri.getRawFragment() != null
                    || (uri.getRawPath() != null
                    && !uri.getRawPath().isEmpty())
                    || (port != -1 && (port < 1 || port > 65535))) {
                return false;
            }
            // A host containing ':' is an IPv6 literal and must be a private LAN address; other
            // hosts need only letters, digits, dots and hyphens.
            return host.indexOf(':') < 0
                    ? host.matches("[A-Za-z0-9.-]+")
                    : DoorEndpointRecoveryPolicy.isPrivateLanAddress(host);
        } catch (Exception ignored) {
            return false;
        }
    }

    private static SharedPreferences preferences(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
