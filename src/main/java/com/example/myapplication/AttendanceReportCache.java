/*
 * Keeps CSV attendance reports encrypted with AES-GCM under the app's no-backup files directory,
 * one file per SHA-256 digest of the door, credential, key alias, TLS pin set and report scope.
 * store re-validates a CSV artifact, writes a fixed 124-byte header and then the ciphertext
 * through AtomicFile, and runs cleanup; lookup checks that header, verifies the GCM tag and
 * returns an Entry; materialize decrypts an Entry into a temporary file and filters it to the
 * requested date range. Every header field except magic, version and IV is bound into the GCM
 * associated data, so a header edited on disk fails decryption. Instance methods synchronize on
 * the cache, while two static maps shared by every instance and guarded by the monitor of
 * RECENT_SCOPE_OUTCOMES hold recent expiry or eviction outcomes per scope and revoked team
 * identities.
 */
package com.example.myapplication;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Encrypted attendance report cache. Entries on disk are only ciphertext;
 * plaintext lives in temporary files created for callers. */
final class AttendanceReportCache {
    /**
     * 24 hours is 86,400,000 ms. store sets each entry's expiry to exactly its sync time plus this
     * value, and cleanup also uses it as the age after which leftover side files are deleted.
     */
    static final long TTL_MILLIS = 24L * 60L * 60L * 1000L;
    /**
     * Per-identity entry limit that cleanup applies. Header.isCurrent also divides MAX_TOTAL_BYTES
     * by it, which caps the recorded plaintext size of any entry at 16 MiB.
     */
    static final int MAX_ENTRIES = 2;
    /**
     * 32 MiB is 33,554,432 bytes. cleanup evicts the least recently used entry files until the
     * summed on-disk length is at or below this.
     */
    static final long MAX_TOTAL_BYTES = 32L * 1024L * 1024L;

    private static final String DIRECTORY_NAME = "attendance-report-cache";
    /**
     * Entry files are named entry-<64 hex chars of the scope digest>.cache. allManagedFiles
     * matches only this prefix, so side files with other suffixes are also covered by clear and
     * cleanup.
     */
    private static final String FILE_PREFIX = "entry-";
    private static final String FILE_SUFFIX = ".cache";
    private static final String TEMP_SUFFIX = ".tmp";
    /**
     * Alias of the keystore AES key. Under another alias a new key would be generated, so existing
     * entries would fail GCM verification on lookup and be deleted as invalid.
     */
    private static final String KEY_ALIAS = "refu_attendance_report_cache_v1";
    /**
     * Together with VERSION this starts every header. readHeader returns null for any other pair,
     * so after a VERSION change older files count as invalid and lookup deletes them.
     */
    private static final int MAGIC = 0x52415243;
    private static final short VERSION = 3;
    private static final int DIGEST_BYTES = 32;
    /**
     * The IV must be 12 bytes. prepareEncryption refuses a provider IV of any other length, and
     * readHeader rejects such a header.
     */
    private static final int GCM_IV_BYTES = 12;
    /**
     * doFinal appends a 128-bit tag to the ciphertext during encryption and checks it during
     * decryption.
     */
    private static final int GCM_TAG_BITS = 128;
    private static final int COPY_BUFFER_BYTES = 8192;
    private static final int RECENT_OUTCOME_LIMIT = 8;
    /**
     * Keyed by the hex scope digest and holding only "expired" or "evicted". It is static, so an
     * outcome that cleanup records on one instance is reported by the next lookup of that scope on
     * any instance. Its monitor also guards REVOKED_TEAM_IDENTITIES.
     */
    private static final Map<String, String> RECENT_SCOPE_OUTCOMES =
            new HashMap<>();
    /**
     * Hex identity digests whose team entries are refused. The map exists only in memory, so it
     * starts empty in each process.
     */
    private static final Map<String, Boolean> REVOKED_TEAM_IDENTITIES =
            new HashMap<>();

    /**
     * Supplies the AES key. It is called once for each cipher created, so it must return the same
     * key every time or existing entries no longer decrypt.
     */
    interface KeyProvider {
        SecretKey key() throws Exception;
    }

    /**
     * Immutable description of whose report, under which pins and of which kind. from and until
     * are kept but left out of every digest, so all date ranges of one kind share a single entry
     * file and Header.covers decides the range.
     */
    static final class Scope {
        final String doorUuid;
        final String credentialId;
        final String keyAlias;
        final String pinGeneration;
        final DoorAttendanceExport.Scope reportScope;
        final String from;
        final String until;
        /**
         * The five length-prefixed fields: door, credential, alias, pins and scope name. These
         * bytes also start the GCM associated data.
         */
        private final byte[] canonical;
        private final byte[] identityDigest;
        private final byte[] bindingDigest;
        private final byte[] scopeDigest;

        Scope(
                String doorUuid,
                String credentialId,
                String keyAlias,
                String pinGeneration,
                DoorAttendanceExport.Scope reportScope,
                String from,
                String until
        ) {
            // required throws IllegalArgumentException for null or blank input, with the field
            // name in the code, for example ATTENDANCE_CACHE_pinGeneration_INVALID.
            this.doorUuid = required("doorUuid", doorUuid);
            this.credentialId = required("credentialId", credentialId);
            this.keyAlias = required("keyAlias", keyAlias);
            this.pinGeneration = required("pinGeneration", pinGeneration);
            this.reportScope = reportScope;
            this.from = required("from", from);
            this.until = required("until", until);
            // Checked before the digests are built, since reportScope.name() below needs a
            // non-null scope.
            if (reportScope == null) {
                throw new IllegalArgumentException(
                        "ATTENDANCE_CACHE_SCOPE_INVALID");
            }
            canonical = AttendanceReportCache.canonical(
                    this.doorUuid,
                    this.credentialId,
                    this.keyAlias,
                    this.pinGeneration,
                    reportScope.name()
            );
            // Each digest extends the previous field list: identity covers door, credential and
            // alias; binding adds the pin set; scope adds the report scope name and names the
            // entry file.
            identityDigest = sha256(AttendanceReportCache.canonical(
                    this.doorUuid,
                    this.credentialId,
                    this.keyAlias
            ));
            bindingDigest = sha256(AttendanceReportCache.canonical(
                    this.doorUuid,
                    this.credentialId,
                    this.keyAlias,
                    this.pinGeneration
            ));
            scopeDigest = sha256(canonical);
        }

        /**
         * Builds a Scope from the currently stored local credentials. It throws if the credentials
         * are not configured or no HTTPS pin is present, so a scope always carries a non-empty pin
         * set.
         */
        static Scope capture(
                Context context,
                DoorAttendanceExport.Request request
        ) {
            if (context == null
                    || request == null
                    || request.scope == null) {
                throw new IllegalArgumentException(
                        "ATTENDANCE_CACHE_SCOPE_INVALID");
            }
            if (!DoorLocalCredentials.isConfigured(context)) {
                throw new IllegalStateException("CREDENTIAL_NOT_CONFIGURED");
            }
            final String[] pins = DoorTlsPinSet.normalizeAll(
                    DoorLocalCredentials.httpsCertificateSha256Pins(context)
            );
            if (pins.length == 0) {
                throw new IllegalStateException("LOCAL_HTTPS_NOT_CONFIGURED");
            }
            // The normalized pins are joined with commas. A different pin set gives a different
            // pinGeneration and scope digest, so it uses a new entry file and old entries stop
            // matching.
            return new Scope(
                    DoorLocalCredentials.toHex(
                            DoorLocalCredentials.doorUuid(context)
                    ),
                    DoorLocalCredentials.credentialKey(context),
                    DoorLocalCredentials.activeKeyAlias(context),
                    String.join(",", pins),
                    request.scope,
                    request.from,
                    request.until
            );
        }

        /**
         * Compares only the report kind. The date range is checked separately with Header.covers.
         */
        boolean matchesRequest(DoorAttendanceExport.Request request) {
            return request != null && reportScope == request.scope;
        }

        boolean matchesCredential(
                String doorUuid,
                String credentialId,
                String keyAlias
        ) {
            // Rebuilds the identity digest from the three strings and compares it with this
            // scope's digest. Any null argument gives false without hashing.
            return doorUuid != null
                    && credentialId != null
                    && keyAlias != null
                    && constantTimeEquals(
                    identityDigest,
                    sha256(AttendanceReportCache.canonical(doorUuid, credentialId, keyAlias))
            );
        }

        /**
         * Recaptures the scope from the credentials stored now and compares scope digests. Any
         * failure, for example credentials having been removed, gives false.
         */
        boolean isCurrent(Context context) {
            try {
                // The CSV format is used only to build a request that capture accepts; the format
                // is not part of any digest.
                final DoorAttendanceExport.Request request =
                        new DoorAttendanceExport.Request(
                                reportScope,
                                DoorAttendanceExport.Format.CSV,
                                from,
                                until
                        );
                final Scope current = capture(context, request);
                return constantTimeEquals(scopeDigest, current.scopeDigest);
            } catch (Exception ignored) {
                return false;
            }
        }

        /**
         * 64 lowercase hex chars of the door, credential, alias and pin-set digest, in the form
         * isCurrentBinding accepts.
         */
        String bindingFingerprint() {
            return hex(bindingDigest);
        }

        String teamIdentityFingerprint() {
            return hex(identityDigest);
        }

        static boolean isCurrentBinding(
                Context context,
                String expectedFingerprint
        ) {
            // Only the exact 64-char lowercase hex form that hex produces is accepted; uppercase
            // or shorter input returns false before any credential lookup.
            if (expectedFingerprint == null
                    || !expectedFingerprint.matches("[0-9a-f]{64}")) {
                return false;
            }
            try {
                final String[] pins = DoorTlsPinSet.normalizeAll(
                        DoorLocalCredentials.httpsCertificateSha256Pins(
                                context
                        )
                );
                if (pins.length == 0
                        || !DoorLocalCredentials.isConfigured(context)) {
                    return false;
                }
                // Uses the same four fields in the same order as bindingDigest in the constructor.
                // The two must stay in step or no fingerprint will ever match.
                final byte[] current = sha256(AttendanceReportCache.canonical(
                        DoorLocalCredentials.toHex(
                                DoorLocalCredentials.doorUuid(context)
                        ),
                        DoorLocalCredentials.credentialKey(context),
                        DoorLocalCredentials.activeKeyAlias(context),
                        String.join(",", pins)
                ));
                return constantTimeEquals(
                        current,
                        fromHex(expectedFingerprint)
                );
            } catch (Exception ignored) {
                return false;
            }
        }

        /**
         * Returns false for a malformed fingerprint, or for one that invalidateTeamForCredential
         * revoked and allowTeamForCredential has not restored in this process.
         */
        static boolean isTeamCacheAllowed(String identityFingerprint) {
            if (identityFingerprint == null
                    || !identityFingerprint.matches("[0-9a-f]{64}")) {
                return false;
            }
            // Takes the RECENT_SCOPE_OUTCOMES monitor, the same lock that revokeTeamIdentity and
            // allowTeamIdentity use for the revocation map.
            synchronized (RECENT_SCOPE_OUTCOMES) {
                return !REVOKED_TEAM_IDENTITIES.containsKey(
                        identityFingerprint
                );
            }
        }

        /**
         * These accessors return copies, so callers cannot change digests that name files and are
         * compared in binding checks.
         */
        byte[] identityDigest() {
            return Arrays.copyOf(identityDigest, identityDigest.length);
        }

        byte[] scopeDigest() {
            return Arrays.copyOf(scopeDigest, scopeDigest.length);
        }

        byte[] canonical() {
            return Arrays.copyOf(canonical, canonical.length);
        }

        /**
         * The same 64-char hex string that names the entry file, so two requests get the same key
         * exactly when they would share one cache file.
         */
        String syncFlightKey() {
            return hex(scopeDigest);
        }
    }

    /**
     * In-memory form of the fixed-size file header. Coverage dates are held as yyyyMMdd ints.
     */
    private static final class Header {
        final byte[] identityDigest;
        final byte[] scopeDigest;
        final byte scopeKind;
        final int coverageFrom;
        final int coverageUntil;
        final long syncedAtMillis;
        final long expiresAtMillis;
        final long bytes;
        final long dataRows;
        final byte[] iv;

        /**
         * Used by store with request date strings. dateValue throws IllegalArgumentException for
         * any date that is not a real calendar day in YYYY-MM-DD form.
         */
        Header(
                byte[] identityDigest,
                byte[] scopeDigest,
                byte scopeKind,
                String coverageFrom,
                String coverageUntil,
                long syncedAtMillis,
                long expiresAtMillis,
                long bytes,
                long dataRows,
                byte[] iv
        ) {
            this(
                    identityDigest,
                    scopeDigest,
                    scopeKind,
                    dateValue(coverageFrom),
                    dateValue(coverageUntil),
                    syncedAtMillis,
                    expiresAtMillis,
                    bytes,
                    dataRows,
                    iv
            );
        }

        /**
         * The three arrays are copied, so later changes to the caller's arrays do not alter the
         * header.
         */
        Header(
                byte[] identityDigest,
                byte[] scopeDigest,
                byte scopeKind,
                int coverageFrom,
                int coverageUntil,
                long syncedAtMillis,
                long expiresAtMillis,
                long bytes,
                long dataRows,
                byte[] iv
        ) {
            this.identityDigest = Arrays.copyOf(
                    identityDigest,
                    identityDigest.length
            );
            this.scopeDigest = Arrays.copyOf(
                    scopeDigest,
                    scopeDigest.length
            );
            this.scopeKind = scopeKind;
            this.coverageFrom = coverageFrom;
            this.coverageUntil = coverageUntil;
            this.syncedAtMillis = syncedAtMillis;
            this.expiresAtMillis = expiresAtMillis;
            this.bytes = bytes;
            this.dataRows = dataRows;
            this.iv = Arrays.copyOf(iv, iv.length);
        }

        boolean isCurrent(long nowMillis) {
            try {
                // Example: an entry synced at 1,000 must record an expiry of exactly 86,401,000
                // and is expired once now reaches that value. A sync time in the future, a changed
                // expiry, more than 16 MiB or more than 27000 rows also fail. expiresAt may throw
                // for huge sync times, which the catch turns into false.
                return syncedAtMillis > 0L
                        && syncedAtMillis <= nowMillis
                        && expiresAtMillis == expiresAt(syncedAtMillis)
                        && nowMillis < expiresAtMillis
                        && bytes <= MAX_TOTAL_BYTES / MAX_ENTRIES
                        && dataRows <= 27000L;
            } catch (Exception ignored) {
                return false;
            }
        }

        String coverageFrom() {
            return dateString(coverageFrom);
        }

        String coverageUntil() {
            return dateString(coverageUntil);
        }

        boolean covers(String from, String until) {
            try {
                final int first = dateValue(from);
                final int last = dateValue(until);
                // yyyyMMdd ints order the same way as dates, so containment reduces to two int
                // comparisons. A malformed requested date is caught and gives false.
                return coverageFrom <= first && last <= coverageUntil;
            } catch (Exception ignored) {
                return false;
            }
        }
    }

    /**
     * Root of all entry and side files, created lazily by ensureDirectory.
     */
    private final java.io.File directory;
    private final KeyProvider keyProvider;
    /**
     * Outcome of this instance's most recent lookup: "miss", "hit", "invalid", "expired" or
     * "evicted". It is guarded by the instance lock.
     */
    private String lastLookupOutcome = "miss";

    /**
     * Snapshot of a header plus its file, taken at lookup or store time. The constructor is
     * private, so only this class creates one; materialize rereads the header instead of trusting
     * these values.
     */
    static final class Entry {
        private final Scope scope;
        private final java.io.File file;
        private final long syncedAtMillis;
        private final long expiresAtMillis;
        private final long bytes;
        private final long dataRows;
        private final String coverageFrom;
        private final String coverageUntil;

        private Entry(
                Scope scope,
                java.io.File file,
                long syncedAtMillis,
                long expiresAtMillis,
                long bytes,
                long dataRows,
                String coverageFrom,
                String coverageUntil
        ) {
            this.scope = scope;
            this.file = file;
            this.syncedAtMillis = syncedAtMillis;
            this.expiresAtMillis = expiresAtMillis;
            this.bytes = bytes;
            this.dataRows = dataRows;
            this.coverageFrom = coverageFrom;
            this.coverageUntil = coverageUntil;
        }

        Scope scope() {
            return scope;
        }

        long syncedAtMillis() {
            return syncedAtMillis;
        }

        long expiresAtMillis() {
            return expiresAtMillis;
        }

        long bytes() {
            return bytes;
        }

        long dataRows() {
            return dataRows;
        }

        String coverageFrom() {
            return coverageFrom;
        }

        String coverageUntil() {
            return coverageUntil;
        }
    }

    /**
     * Stores under getNoBackupFilesDir, which Android excludes from automatic backup, and uses the
     * keystore key provider.
     */
    AttendanceReportCache(Context context) {
        this(
                new java.io.File(
                        requireContext(context).getNoBackupFilesDir(),
                        DIRECTORY_NAME
                ),
                new AndroidKeystoreKeyProvider()
        );
    }

    /**
     * Lets a caller supply any directory and key source. Both must be non-null.
     */
    AttendanceReportCache(
            java.io.File directory,
            KeyProvider keyProvider
    ) {
        if (directory == null || keyProvider == null) {
            throw new IllegalArgumentException(
                    "ATTENDANCE_CACHE_INVALID"
            );
        }
        this.directory = directory;
        this.keyProvider = keyProvider;
    }

    /**
     * Any exception, including a null context or storage error, is swallowed.
     */
    static void clearAll(Context context) {
        try {
            new AttendanceReportCache(context).clear();
        } catch (Exception ignored) {
            // Best effort; storage errors are ignored.
        }
    }

    synchronized Entry lookup(Scope scope, long nowMillis) {
        // Starts from any outcome cleanup recorded for this scope, so the first lookup after an
        // expiry or eviction reports that instead of "miss". The entry is consumed, so later
        // lookups fall back to "miss".
        lastLookupOutcome = consumeRecentOutcome(
                scope == null ? null : scope.scopeDigest()
        );
        if (scope == null || nowMillis < 0L) {
            return null;
        }
        final java.io.File file = entryFile(scope);
        final Header header = readHeader(file);
        if (header == null) {
            // A file that exists but has no readable header, for example an older version or a
            // truncated write, is marked invalid and removed.
            if (file.isFile()) {
                lastLookupOutcome = "invalid";
                delete(file);
            }
            return null;
        }
        if (!matchesBinding(scope, header)) {
            lastLookupOutcome = "invalid";
            delete(file);
            return null;
        }
        // A range miss keeps the file, since other ranges may still hit, and the outcome stays as
        // set at the start.
        if (!header.covers(scope.from, scope.until)) {
            return null;
        }
        if (!header.isCurrent(nowMillis)) {
            lastLookupOutcome = "expired";
            delete(file);
            return null;
        }
        try {
            // Decrypts the whole file only to check the GCM tag and associated data. The plaintext
            // is discarded.
            verifyCiphertext(file, scope, header);
            // cleanup ranks entries by lastModified, so a hit makes this entry the most recently
            // used.
            file.setLastModified(nowMillis);
            lastLookupOutcome = "hit";
            return new Entry(
                    scope,
                    file,
                    header.syncedAtMillis,
                    header.expiresAtMillis,
                    header.bytes,
                    header.dataRows,
                    header.coverageFrom(),
                    header.coverageUntil()
            );
        } catch (Exception ignored) {
            lastLookupOutcome = "invalid";
            delete(file);
            return null;
        }
    }

    synchronized String lastLookupOutcome() {
        return lastLookupOutcome;
    }

    /**
     * Encrypts a validated CSV artifact into the entry file for scope, replacing any previous
     * entry, and returns the new Entry.
     */
    synchronized Entry store(
            Scope scope,
            DoorAttendanceExport.CsvArtifact artifact,
            long nowMillis
    ) throws Exception {
        if (scope == null
                || artifact == null
                || artifact.file == null
                || nowMillis < 0L
                || !scope.matchesRequest(artifact.request)) {
            throw new IllegalArgumentException(
                    "ATTENDANCE_CACHE_STORE_INVALID"
            );
        }
        if (!ensureDirectory()) {
            throw new IllegalStateException("ATTENDANCE_CACHE_UNAVAILABLE");
        }
        // Re-validates the plaintext file itself. The caller's byte and row counts must match,
        // because they go into the header and materialize compares them again after decryption.
        final DoorAttendanceExport.CsvArtifact checked =
                DoorAttendanceExport.validateCsv(
                        artifact.request,
                        artifact.file
                );
        if (checked.bytes != artifact.bytes
                || checked.dataRows != artifact.dataRows) {
            throw new IllegalStateException("ATTENDANCE_CACHE_STORE_INVALID");
        }
        // Throws ATTENDANCE_CACHE_CLOCK_INVALID when nowMillis is within one TTL of
        // Long.MAX_VALUE.
        final long expires = expiresAt(nowMillis);
        final EncryptionState encryption = prepareEncryption();
        final Header header = new Header(
                scope.identityDigest(),
                scope.scopeDigest(),
                scopeKind(scope),
                artifact.request.from,
                artifact.request.until,
                nowMillis,
                expires,
                artifact.bytes,
                artifact.dataRows,
                encryption.iv
        );
        // AtomicFile commits the new content only on finishWrite, so a failed write leaves any
        // earlier entry intact.
        final AtomicFile atomicFile = new AtomicFile(entryFile(scope));
        FileOutputStream output = null;
        boolean completed = false;
        try {
            // Names the current stage, encrypt and then commit, for
            // DoorAttendanceExportDiagnosticLog.
            DoorAttendanceExportDiagnosticLog.beginCurrentPhase("encrypt");
            try {
                output = atomicFile.startWrite();
                writeHeader(output, header);
                encrypt(
                        artifact.file,
                        output,
                        scope,
                        header,
                        encryption.cipher
                );
                output.flush();
            } catch (Exception exception) {
                // cacheFailure keeps an already coded failure. An ATTENDANCE_CACHE_ENCRYPT_FAILED
                // thrown inside encrypt therefore stays as it is instead of becoming WRITE_FAILED.
                throw cacheFailure("ATTENDANCE_CACHE_WRITE_FAILED", exception);
            }
            DoorAttendanceExportDiagnosticLog.beginCurrentPhase("commit");
            try {
                atomicFile.finishWrite(output);
                // Set only once the commit succeeds. Otherwise the finally block calls failWrite,
                // which discards the partial output.
                completed = true;
            } catch (Exception exception) {
                throw cacheFailure("ATTENDANCE_CACHE_COMMIT_FAILED", exception);
            }
            final java.io.File stored = entryFile(scope);
            stored.setLastModified(nowMillis);
            // Runs after commit to apply the TTL and size limits, which may delete other entries.
            cleanup(nowMillis);
            return new Entry(
                    scope,
                    stored,
                    header.syncedAtMillis,
                    header.expiresAtMillis,
                    header.bytes,
                    header.dataRows,
                    header.coverageFrom(),
                    header.coverageUntil()
            );
        } finally {
            if (!completed && output != null) {
                atomicFile.failWrite(output);
            }
        }
    }

    /**
     * Decrypts an entry into a temporary directory and returns a CSV artifact limited to the
     * request's range. The returned file is the caller's; every other temporary file is removed
     * here.
     */
    synchronized DoorAttendanceExport.CsvArtifact materialize(
            Entry entry,
            DoorAttendanceExport.Request request,
            java.io.File temporaryDirectory
    ) throws Exception {
        if (entry == null
                || request == null
                || temporaryDirectory == null
                || !entry.scope.matchesRequest(request)
                || !entry.file.isFile()) {
            throw new IllegalArgumentException(
                    "ATTENDANCE_CACHE_MATERIALIZE_INVALID"
            );
        }
        // Fails if the directory is missing and cannot be created, or if it is still not a
        // directory after mkdirs.
        if (!temporaryDirectory.isDirectory()
                && !temporaryDirectory.mkdirs()
                || !temporaryDirectory.isDirectory()) {
            throw new IllegalStateException(
                    "ATTENDANCE_EXPORT_CACHE_UNAVAILABLE"
            );
        }
        // The header is read again from disk. A null header fails matchesBinding, so the file is
        // deleted as invalid.
        final Header header = readHeader(entry.file);
        if (!matchesBinding(entry.scope, header)) {
            delete(entry.file);
            throw new IllegalStateException("ATTENDANCE_CACHE_INVALID");
        }
        if (!header.covers(request.from, request.until)) {
            throw new IllegalStateException(
                    "ATTENDANCE_CACHE_RANGE_UNAVAILABLE"
            );
        }
        // Uses the wall clock rather than a caller-supplied time, so an entry can expire between
        // lookup and materialize.
        if (!header.isCurrent(System.currentTimeMillis())) {
            delete(entry.file);
            throw new IllegalStateException("ATTENDANCE_CACHE_EXPIRED");
        }
        // plain receives the whole decrypted coverage and is always deleted. filtered receives the
        // requested range and is returned on success.
        final java.io.File plain = java.io.File.createTempFile(
                "refu-attendance-export-",
                ".csv",
                temporaryDirectory
        );
        final java.io.File filtered = java.io.File.createTempFile(
                "refu-attendance-export-filtered-",
                ".csv",
                temporaryDirectory
        );
        boolean complete = false;
        try {
            decrypt(entry.file, plain, entry.scope, header);
            final DoorAttendanceExport.Request coverageRequest =
                    new DoorAttendanceExport.Request(
                            entry.scope.reportScope,
                            DoorAttendanceExport.Format.CSV,
                            header.coverageFrom(),
                            header.coverageUntil()
                    );
            // Validated against the stored coverage range, not the requested one. Size and row
            // count must equal what store recorded.
            final DoorAttendanceExport.CsvArtifact whole =
                    DoorAttendanceExport.validateCsv(coverageRequest, plain);
            if (whole.bytes != header.bytes
                    || whole.dataRows != header.dataRows) {
                whole.close();
                throw new IllegalStateException("ATTENDANCE_CACHE_INVALID");
            }
            final DoorAttendanceExport.CsvArtifact result;
            try {
                // Only filtered survives this method. whole is closed in either case before plain
                // is deleted below.
                result = DoorAttendanceExport.filterCsvToRange(
                        whole,
                        request,
                        filtered
                );
            } finally {
                whole.close();
            }
            complete = true;
            return result;
        } catch (IOException exception) {
            // An IOException is wrapped as MATERIALIZE_FAILED and the cache entry is kept.
            throw new IllegalStateException(
                    "ATTENDANCE_CACHE_MATERIALIZE_FAILED",
                    exception
            );
        } catch (Exception exception) {
            // Any other failure deletes the entry. This includes a GCM tag mismatch from doFinal
            // and the ATTENDANCE_CACHE_INVALID count mismatch thrown above.
            delete(entry.file);
            throw new IllegalStateException(
                    "ATTENDANCE_CACHE_INVALID",
                    exception
            );
        } finally {
            // filtered is removed unless it is being returned; plain is removed either way.
            if (!complete) {
                delete(filtered);
            }
            delete(plain);
        }
    }

    /**
     * Deletes every entry, personal or team, whose header identity digest equals that of the three
     * strings. Unreadable headers are skipped.
     */
    synchronized void invalidateCredential(
            String doorUuid,
            String credentialId,
            String keyAlias
    ) {
        if (!directory.isDirectory()
                || doorUuid == null
                || credentialId == null
                || keyAlias == null) {
            return;
        }
        final byte[] expected = sha256(
                canonical(doorUuid, credentialId, keyAlias)
        );
        for (final java.io.File file : entryFiles()) {
            final Header header = readHeader(file);
            if (header != null
                    && constantTimeEquals(expected, header.identityDigest)) {
                delete(file);
            }
        }
    }

    synchronized void invalidateTeamForCredential(
            String doorUuid,
            String credentialId,
            String keyAlias
    ) {
        if (!directory.isDirectory()
                || doorUuid == null
                || credentialId == null
                || keyAlias == null) {
            return;
        }
        final byte[] expected = sha256(
                canonical(doorUuid, credentialId, keyAlias)
        );
        // Records the revocation before deleting files, so isTeamCacheAllowed refuses this
        // identity even when no team entry is on disk. It is reached only after the directory and
        // argument checks pass.
        revokeTeamIdentity(expected);
        for (final java.io.File file : entryFiles()) {
            final Header header = readHeader(file);
            // Only team-kind entries are removed; personal entries of the same identity stay.
            if (header != null
                    && header.scopeKind
                    == scopeKind(DoorAttendanceExport.Scope.TEAM)
                    && constantTimeEquals(expected, header.identityDigest)) {
                delete(file);
            }
        }
    }

    synchronized void allowTeamForCredential(
            String doorUuid,
            String credentialId,
            String keyAlias
    ) {
        if (doorUuid == null || credentialId == null || keyAlias == null) {
            return;
        }
        // Lifts only the in-memory revocation. Deleted entries are not restored.
        allowTeamIdentity(
                sha256(canonical(doorUuid, credentialId, keyAlias))
        );
    }

    synchronized void invalidate(Scope scope) {
        if (scope != null) {
            delete(entryFile(scope));
        }
    }

    /**
     * Also removes side files with the entry prefix, whatever their suffix.
     */
    synchronized void clear() {
        for (final java.io.File file : allManagedFiles()) {
            delete(file);
        }
    }

    /**
     * Applies TTL, per-identity and total-size limits, and records "expired" or "evicted" for
     * scopes it removes so the next lookup can report it.
     */
    synchronized void cleanup(long nowMillis) {
        if (!directory.isDirectory()) return;
        // Side files last modified at or before this cutoff are deleted; newer ones are left alone
        // in case a write is in progress.
        final long temporaryCutoff = nowMillis - TTL_MILLIS;
        List<java.io.File> valid = new ArrayList<>();
        for (final java.io.File file : allManagedFiles()) {
            final String name = file.getName();
            // .new and .bak are the side-file suffixes that AtomicFile uses next to the entry
            // file.
            if (name.endsWith(TEMP_SUFFIX)
                    || name.endsWith(".new")
                    || name.endsWith(".bak")) {
                if (file.lastModified() <= temporaryCutoff) {
                    delete(file);
                }
                continue;
            }
            final Header header = readHeader(file);
            // Unreadable headers are deleted without an outcome, since their scope digest is
            // unknown.
            if (header == null || !header.isCurrent(nowMillis)) {
                if (header != null) {
                    rememberOutcome(
                            header.scopeDigest,
                            "expired"
                    );
                }
                delete(file);
            } else {
                valid.add(file);
            }
        }
        // Oldest use first; the loop below walks from the end, newest first.
        valid.sort(Comparator.comparingLong(java.io.File::lastModified));
        final java.util.Map<String, Integer> entriesPerIdentity =
                new HashMap<>();
        final List<java.io.File> withinIdentityLimit = new ArrayList<>();
        // Keep the most recently used entries of each identity.
        for (int index = valid.size() - 1; index >= 0; index--) {
            final java.io.File candidate = valid.get(index);
            final Header header = readHeader(candidate);
            if (header == null) {
                delete(candidate);
                continue;
            }
            final String identity = hex(header.identityDigest);
            // Example: identity A used at t1 < t2 < t3. The loop meets t3 (count 0) and t2 (count
            // 1) and keeps both; t1 sees count 2 and is evicted.
            final int count = entriesPerIdentity.containsKey(identity)
                    ? entriesPerIdentity.get(identity)
                    : 0;
            if (count >= MAX_ENTRIES) {
                rememberOutcome(
                        header.scopeDigest,
                        "evicted"
                );
                delete(candidate);
            } else {
                entriesPerIdentity.put(identity, count + 1);
                withinIdentityLimit.add(candidate);
            }
        }
        // Re-sorted because the kept list was filled newest first, and the size pass below removes
        // from the front.
        withinIdentityLimit.sort(
                Comparator.comparingLong(java.io.File::lastModified)
        );
        valid = withinIdentityLimit;
        long total = 0L;
        for (final java.io.File file : valid) {
            total += Math.max(0L, file.length());
        }
        // Example: three kept files of 12 MiB total 36 MiB. The oldest is removed, leaving 24 MiB,
        // which ends the loop.
        while (total > MAX_TOTAL_BYTES) {
            final java.io.File victim = valid.remove(0);
            total -= Math.max(0L, victim.length());
            final Header header = readHeader(victim);
            if (header != null) {
                rememberOutcome(
                        header.scopeDigest,
                        "evicted"
                );
            }
            delete(victim);
        }
    }

    /**
     * Exposes the storage directory to tests.
     */
    java.io.File directoryForTests() {
        return directory;
    }

    /**
     * Builds a fresh encryption cipher and its IV. A key failure is reported as KEY_UNAVAILABLE
     * and a cipher failure as ENCRYPT_FAILED.
     */
    private EncryptionState prepareEncryption() throws Exception {
        final SecretKey key;
        try {
            key = keyProvider.key();
        } catch (Exception exception) {
            throw cacheFailure("ATTENDANCE_CACHE_KEY_UNAVAILABLE", exception);
        }
        try {
            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the provider generates one. A keystore key that requires
            // randomized encryption rejects a caller-supplied IV for encryption.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            final byte[] iv = cipher.getIV();
            if (iv == null || iv.length != GCM_IV_BYTES) {
                throw new IllegalStateException(
                        "ATTENDANCE_CACHE_IV_UNAVAILABLE"
                );
            }
            return new EncryptionState(
                    cipher,
                    Arrays.copyOf(iv, iv.length)
            );
        } catch (IllegalStateException exception) {
            // The IV check's own exception passes through unchanged; every other
            // IllegalStateException is wrapped as ENCRYPT_FAILED.
            if ("ATTENDANCE_CACHE_IV_UNAVAILABLE"
                    .equals(exception.getMessage())) {
                throw exception;
            }
            throw cacheFailure("ATTENDANCE_CACHE_ENCRYPT_FAILED", exception);
        } catch (Exception exception) {
            throw cacheFailure("ATTENDANCE_CACHE_ENCRYPT_FAILED", exception);
        }
    }

    /**
     * Streams the plaintext file through the cipher into output, which already holds the header.
     */
    private void encrypt(
            java.io.File plaintext,
            FileOutputStream output,
            Scope scope,
            Header header,
            Cipher cipher
    ) throws Exception {
        try {
            // GCM requires all associated data before the first update. These are the same bytes
            // newDecryptCipher supplies.
            cipher.updateAAD(aad(scope, header));
        } catch (Exception exception) {
            throw cacheFailure("ATTENDANCE_CACHE_ENCRYPT_FAILED", exception);
        }
        final byte[] buffer = new byte[COPY_BUFFER_BYTES];
        try (InputStream input = new BufferedInputStream(
                new FileInputStream(plaintext)
        )) {
            int read;
            while ((read = input.read(buffer)) != -1) {
                final byte[] encrypted;
                try {
                    // update may return fewer bytes than it was given, or null, so only non-empty
                    // results are written.
                    encrypted = cipher.update(buffer, 0, read);
                } catch (Exception exception) {
                    throw cacheFailure(
                            "ATTENDANCE_CACHE_ENCRYPT_FAILED",
                            exception
                    );
                }
                if (encrypted != null && encrypted.length > 0) {
                    try {
                        output.write(encrypted);
                    } catch (Exception exception) {
                        throw cacheFailure(
                                "ATTENDANCE_CACHE_WRITE_FAILED",
                                exception
                        );
                    }
                }
            }
        } catch (IllegalStateException exception) {
            // Coded failures from the inner blocks pass through unchanged; other errors, such as
            // failing to open the input, become WRITE_FAILED.
            throw exception;
        } catch (Exception exception) {
            throw cacheFailure("ATTENDANCE_CACHE_WRITE_FAILED", exception);
        }
        final byte[] finalBytes;
        try {
            // doFinal emits the remaining bytes plus the 16-byte tag.
            finalBytes = cipher.doFinal();
        } catch (Exception exception) {
            throw cacheFailure("ATTENDANCE_CACHE_ENCRYPT_FAILED", exception);
        }
        if (finalBytes != null && finalBytes.length > 0) {
            try {
                output.write(finalBytes);
            } catch (Exception exception) {
                throw cacheFailure("ATTENDANCE_CACHE_WRITE_FAILED", exception);
            }
        }
    }

    /**
     * Decrypts the whole file with the header's IV and the scope's associated data and discards
     * the output. doFinal throws if the ciphertext, tag or any bound header field differs.
     */
    private void verifyCiphertext(
            java.io.File file,
            Scope scope,
            Header header
    ) throws Exception {
        final Cipher cipher = newDecryptCipher(scope, header);
        try (InputStream input = new BufferedInputStream(
                new FileInputStream(file)
        )) {
            // The ciphertext starts right after the fixed 124-byte header.
            skipHeader(input);
            final byte[] buffer = new byte[COPY_BUFFER_BYTES];
            int read;
            while ((read = input.read(buffer)) != -1) {
                cipher.update(buffer, 0, read);
            }
            cipher.doFinal();
        }
    }

    /**
     * Writes decrypted bytes to destination. The tag is checked only in doFinal, so the output is
     * usable only if this method returns normally; materialize deletes it in every other case.
     */
    private void decrypt(
            java.io.File source,
            java.io.File destination,
            Scope scope,
            Header header
    ) throws Exception {
        final Cipher cipher = newDecryptCipher(scope, header);
        try (InputStream input = new BufferedInputStream(
                new FileInputStream(source)
        ); BufferedOutputStream output = new BufferedOutputStream(
                new FileOutputStream(destination)
        )) {
            skipHeader(input);
            final byte[] buffer = new byte[COPY_BUFFER_BYTES];
            int read;
            while ((read = input.read(buffer)) != -1) {
                final byte[] plain = cipher.update(buffer, 0, read);
                if (plain != null && plain.length > 0) {
                    output.write(plain);
                }
            }
            final byte[] finalBytes = cipher.doFinal();
            if (finalBytes != null && finalBytes.length > 0) {
                output.write(finalBytes);
            }
            output.flush();
        }
    }

    /**
     * Each call asks keyProvider for the key and rebuilds the associated data from scope and
     * header. Decryption therefore fails if either differs from what store used.
     */
    private Cipher newDecryptCipher(
            Scope scope,
            Header header
    ) throws Exception {
        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(
                Cipher.DECRYPT_MODE,
                keyProvider.key(),
                new GCMParameterSpec(GCM_TAG_BITS, header.iv)
        );
        cipher.updateAAD(aad(scope, header));
        return cipher;
    }

    /**
     * Big-endian layout: magic, version, two 32-byte digests, kind byte, two int dates, four
     * longs, IV length byte, IV. The DataOutputStream is flushed but not closed, because closing
     * it would close the AtomicFile stream before finishWrite.
     */
    private void writeHeader(
            FileOutputStream output,
            Header header
    ) throws Exception {
        final DataOutputStream data = new DataOutputStream(output);
        data.writeInt(MAGIC);
        data.writeShort(VERSION);
        data.write(header.identityDigest);
        data.write(header.scopeDigest);
        data.writeByte(header.scopeKind);
        data.writeInt(header.coverageFrom);
        data.writeInt(header.coverageUntil);
        data.writeLong(header.syncedAtMillis);
        data.writeLong(header.expiresAtMillis);
        data.writeLong(header.bytes);
        data.writeLong(header.dataRows);
        data.writeByte(header.iv.length);
        data.write(header.iv);
        data.flush();
    }

    /**
     * Returns null for anything that is not a well-formed header of this version; it never throws.
     */
    private Header readHeader(java.io.File file) {
        // Files shorter than the 124-byte header cannot hold one and are rejected before being
        // opened.
        if (file == null
                || !file.isFile()
                || file.length() < headerBytes()) {
            return null;
        }
        try (DataInputStream data = new DataInputStream(
                new BufferedInputStream(new FileInputStream(file))
        )) {
            // A wrong magic number short-circuits before the version is read.
            if (data.readInt() != MAGIC
                    || data.readShort() != VERSION) {
                return null;
            }
            final byte[] identityDigest = readExactly(data, DIGEST_BYTES);
            final byte[] scopeDigest = readExactly(data, DIGEST_BYTES);
            if (identityDigest.length != DIGEST_BYTES
                    || scopeDigest.length != DIGEST_BYTES) {
                return null;
            }
            // Only kind 0 (personal) or 1 (team) is accepted.
            final byte scopeKind = data.readByte();
            if (scopeKind != scopeKind(
                    DoorAttendanceExport.Scope.PERSONAL
            ) && scopeKind != scopeKind(
                    DoorAttendanceExport.Scope.TEAM
            )) {
                return null;
            }
            final int coverageFrom = data.readInt();
            final int coverageUntil = data.readInt();
            // Both dates must be real calendar days in order; equal dates form a one-day coverage.
            if (!isCanonicalDate(coverageFrom)
                    || !isCanonicalDate(coverageUntil)
                    || coverageFrom > coverageUntil) {
                return null;
            }
            final long syncedAtMillis = data.readLong();
            final long expiresAtMillis = data.readLong();
            final long bytes = data.readLong();
            final long dataRows = data.readLong();
            // Read as unsigned, 0 to 255, so readExactly's bound holds. Any length other than 12
            // is then rejected.
            final int ivLength = data.readUnsignedByte();
            final byte[] iv = readExactly(data, ivLength);
            if (ivLength != GCM_IV_BYTES) return null;
            if (iv.length != GCM_IV_BYTES || bytes < 0L || dataRows < 0L) {
                return null;
            }
            return new Header(
                    identityDigest,
                    scopeDigest,
                    scopeKind,
                    coverageFrom,
                    coverageUntil,
                    syncedAtMillis,
                    expiresAtMillis,
                    bytes,
                    dataRows,
                    iv
            );
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * skip may return 0 before end of stream, so each such round reads one byte instead. Reaching
     * end of stream first means the file is shorter than a header.
     */
    private static void skipHeader(InputStream input) throws Exception {
        long remaining = headerBytes();
        while (remaining > 0L) {
            final long skipped = input.skip(remaining);
            if (skipped <= 0L) {
                if (input.read() == -1) {
                    throw new IllegalStateException(
                            "ATTENDANCE_CACHE_INVALID"
                    );
                }
                remaining--;
            } else {
                remaining -= skipped;
            }
        }
    }

    /**
     * 4+2+32+32+1+4+4+8+8+8+8+1+12 = 124 bytes. It must match writeHeader field for field.
     */
    private static int headerBytes() {
        return 4 + 2 + DIGEST_BYTES + DIGEST_BYTES + 1 + 4 + 4
                + 8 + 8 + 8 + 8 + 1 + GCM_IV_BYTES;
    }

    /**
     * Both digests and the kind byte must equal the scope's. Otherwise the file belongs to another
     * identity, pin set or scope.
     */
    private static boolean matchesBinding(Scope scope, Header header) {
        return scope != null
                && header != null
                && constantTimeEquals(
                scope.identityDigest,
                header.identityDigest
        )
                && constantTimeEquals(
                scope.scopeDigest,
                header.scopeDigest
        )
                && header.scopeKind == scopeKind(scope);
    }

    /**
     * Binds the scope's canonical bytes and every header field except magic, version and IV.
     * Changing, for example, the expiry or row count in the file makes doFinal fail.
     */
    private static byte[] aad(Scope scope, Header header) {
        return concat(
                scope.canonical(),
                longBytes(header.syncedAtMillis),
                longBytes(header.expiresAtMillis),
                intBytes(header.coverageFrom),
                intBytes(header.coverageUntil),
                longBytes(header.bytes),
                longBytes(header.dataRows),
                new byte[]{header.scopeKind},
                header.identityDigest,
                header.scopeDigest
        );
    }

    /**
     * Guards against overflow: nowMillis above Long.MAX_VALUE minus 86,400,000 throws instead of
     * wrapping to a negative expiry.
     */
    private static long expiresAt(long nowMillis) {
        if (nowMillis > Long.MAX_VALUE - TTL_MILLIS) {
            throw new IllegalArgumentException(
                    "ATTENDANCE_CACHE_CLOCK_INVALID"
            );
        }
        return nowMillis + TTL_MILLIS;
    }

    private static int dateValue(String value) {
        if (value == null
                || !value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) {
            throw new IllegalArgumentException(
                    "ATTENDANCE_CACHE_COVERAGE_INVALID"
            );
        }
        // The regex guarantees exactly eight digits once the dashes are removed, so YYYY-MM-DD
        // becomes the int YYYYMMDD and parseInt cannot fail.
        final int compact = Integer.parseInt(value.replace("-", ""));
        if (!isCanonicalDate(compact)) {
            throw new IllegalArgumentException(
                    "ATTENDANCE_CACHE_COVERAGE_INVALID"
            );
        }
        return compact;
    }

    /**
     * Zero-pads to eight digits and parses strictly as yyyyMMdd. A month of 13 or a day 30 in
     * February is rejected.
     */
    private static boolean isCanonicalDate(int compact) {
        final String value = String.format(
                java.util.Locale.ROOT,
                "%08d",
                compact
        );
        try {
            final SimpleDateFormat parser = new SimpleDateFormat(
                    "yyyyMMdd",
                    java.util.Locale.ROOT
            );
            parser.setLenient(false);
            // The round-trip equality also rejects values the strict parser would still read
            // differently from their text.
            return parser.parse(value) != null
                    && value.equals(parser.format(parser.parse(value)));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Inverse of dateValue: year = compact / 10000, month = (compact / 100) % 100, day = compact %
     * 100.
     */
    private static String dateString(int compact) {
        return String.format(
                java.util.Locale.ROOT,
                "%04d-%02d-%02d",
                compact / 10000,
                (compact / 100) % 100,
                compact % 100
        );
    }

    private boolean ensureDirectory() {
        return directory.isDirectory() || directory.mkdirs();
    }

    /**
     * The path depends only on the scope digest, so store overwrites and lookup reads the same
     * file for any date range.
     */
    private java.io.File entryFile(Scope scope) {
        return new java.io.File(
                directory,
                FILE_PREFIX + hex(scope.scopeDigest) + FILE_SUFFIX
        );
    }

    /**
     * Only completed entry files, name ending in .cache; side files are excluded.
     */
    private java.io.File[] entryFiles() {
        final java.io.File[] files = directory.listFiles(
                (dir, name) -> name != null
                        && name.startsWith(FILE_PREFIX)
                        && name.endsWith(FILE_SUFFIX)
        );
        return files == null ? new java.io.File[0] : files;
    }

    private java.io.File[] allManagedFiles() {
        final java.io.File[] files = directory.listFiles(
                (dir, name) -> name != null && name.startsWith(FILE_PREFIX)
        );
        return files == null ? new java.io.File[0] : files;
    }

    /**
     * The result of delete is ignored, so a file that cannot be removed stays without an error.
     */
    private static void delete(java.io.File file) {
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    /**
     * Example: an ATTENDANCE_CACHE_ENCRYPT_FAILED IllegalStateException passed with code
     * WRITE_FAILED is returned as it is. Any other cause, including codes with lowercase letters
     * such as those from required, is wrapped under code.
     */
    private static IllegalStateException cacheFailure(
            String code,
            Exception cause
    ) {
        if (cause instanceof IllegalStateException
                && cause.getMessage() != null
                && cause.getMessage().matches(
                "ATTENDANCE_CACHE_[A-Z_]+"
        )) {
            return (IllegalStateException) cause;
        }
        return new IllegalStateException(code, cause);
    }

    /**
     * Length-prefixes each value so field boundaries cannot shift: ("ab","c") gives "2:ab;1:c;"
     * while ("a","bc") gives "1:a;2:bc;". Blank or null values throw
     * ATTENDANCE_CACHE_scope_INVALID.
     */
    private static byte[] canonical(String... values) {
        final StringBuilder output = new StringBuilder();
        for (final String value : values) {
            final String required = required("scope", value);
            output.append(required.length()).append(':')
                    .append(required).append(';');
        }
        return output.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Blankness is tested on the trimmed value, but the untrimmed value is returned and hashed.
     */
    private static String required(String field, String value) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(
                    "ATTENDANCE_CACHE_" + field + "_INVALID"
            );
        }
        return value;
    }

    private static byte[] sha256(byte[] value) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(value);
        } catch (Exception exception) {
            throw new IllegalStateException(
                    "ATTENDANCE_CACHE_DIGEST_UNAVAILABLE",
                    exception
            );
        }
    }

    /**
     * A null array counts as not equal. MessageDigest.isEqual compares without returning early on
     * the first differing byte.
     */
    private static boolean constantTimeEquals(byte[] left, byte[] right) {
        return left != null
                && right != null
                && MessageDigest.isEqual(left, right);
    }

    /**
     * Removes and returns the remembered outcome, so each recorded expiry or eviction is reported
     * at most once.
     */
    private static String consumeRecentOutcome(byte[] scopeDigest) {
        if (scopeDigest == null) return "miss";
        synchronized (RECENT_SCOPE_OUTCOMES) {
            final String outcome = RECENT_SCOPE_OUTCOMES.remove(
                    hex(scopeDigest)
            );
            return outcome == null
                    ? "miss"
                    : outcome;
        }
    }

    /**
     * Only "expired" and "evicted" are stored. When 8 are already held, one is dropped first.
     */
    private static void rememberOutcome(byte[] scopeDigest, String outcome) {
        if (scopeDigest == null
                || !"expired".equals(outcome)
                && !"evicted".equals(outcome)) {
            return;
        }
        synchronized (RECENT_SCOPE_OUTCOMES) {
            // The key dropped is whichever the HashMap iterator yields first, which is not
            // necessarily the oldest.
            if (RECENT_SCOPE_OUTCOMES.size() >= RECENT_OUTCOME_LIMIT) {
                final String first = RECENT_SCOPE_OUTCOMES.keySet()
                        .iterator()
                        .next();
                RECENT_SCOPE_OUTCOMES.remove(first);
            }
            RECENT_SCOPE_OUTCOMES.put(hex(scopeDigest), outcome);
        }
    }

    private static void revokeTeamIdentity(byte[] identityDigest) {
        if (identityDigest == null) return;
        synchronized (RECENT_SCOPE_OUTCOMES) {
            REVOKED_TEAM_IDENTITIES.put(hex(identityDigest), Boolean.TRUE);
        }
    }

    private static void allowTeamIdentity(byte[] identityDigest) {
        if (identityDigest == null) return;
        synchronized (RECENT_SCOPE_OUTCOMES) {
            REVOKED_TEAM_IDENTITIES.remove(hex(identityDigest));
        }
    }

    /**
     * Big-endian, the same byte order DataOutputStream uses. For example, 258 gives six zero bytes
     * followed by 01 02.
     */
    private static byte[] longBytes(long value) {
        final byte[] output = new byte[Long.BYTES];
        for (int index = output.length - 1; index >= 0; index--) {
            output[index] = (byte) value;
            value >>>= 8;
        }
        return output;
    }

    private static byte[] intBytes(int value) {
        final byte[] output = new byte[Integer.BYTES];
        for (int index = output.length - 1; index >= 0; index--) {
            output[index] = (byte) value;
            value >>>= 8;
        }
        return output;
    }

    private static byte scopeKind(Scope scope) {
        return scopeKind(scope.reportScope);
    }

    /**
     * TEAM maps to 1; every other value, including PERSONAL, maps to 0.
     */
    private static byte scopeKind(DoorAttendanceExport.Scope scope) {
        return scope == DoorAttendanceExport.Scope.TEAM ? (byte) 1 : 0;
    }

    private static byte[] readExactly(
            DataInputStream input,
            int length
    ) throws Exception {
        // Rejects negative lengths and lengths above 64 KiB before allocating. readFully throws
        // EOFException if the stream ends early.
        if (length < 0 || length > 64 * 1024) {
            throw new IllegalArgumentException("ATTENDANCE_CACHE_INVALID");
        }
        final byte[] value = new byte[length];
        input.readFully(value);
        return value;
    }

    private static byte[] concat(byte[]... values) {
        int length = 0;
        for (final byte[] value : values) length += value.length;
        final byte[] output = new byte[length];
        int offset = 0;
        for (final byte[] value : values) {
            System.arraycopy(value, 0, output, offset, value.length);
            offset += value.length;
        }
        return output;
    }

    /**
     * Two lowercase hex chars per byte, so a 32-byte digest becomes 64 chars; byte -1 becomes "ff"
     * and 10 becomes "0a".
     */
    private static String hex(byte[] value) {
        final StringBuilder output = new StringBuilder(value.length * 2);
        for (final byte octet : value) {
            output.append(String.format(
                    java.util.Locale.ROOT,
                    "%02x",
                    octet
            ));
        }
        return output.toString();
    }

    /**
     * Inverse of hex: "0aff" gives {10, -1}. Odd length or a non-hex char throws.
     */
    private static byte[] fromHex(String value) {
        if (value == null || (value.length() & 1) != 0) {
            throw new IllegalArgumentException("ATTENDANCE_CACHE_INVALID");
        }
        final byte[] output = new byte[value.length() / 2];
        for (int index = 0; index < output.length; index++) {
            final int high = Character.digit(value.charAt(index * 2), 16);
            final int low = Character.digit(value.charAt(index * 2 + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException(
                        "ATTENDANCE_CACHE_INVALID"
                );
            }
            output[index] = (byte) ((high << 4) | low);
        }
        return output;
    }

    /**
     * Returns the application context when there is one, which is used only to find the no-backup
     * directory.
     */
    private static Context requireContext(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("ATTENDANCE_CACHE_INVALID");
        }
        return context.getApplicationContext() == null
                ? context
                : context.getApplicationContext();
    }

    /**
     * Pairs the initialized encryption cipher with a copy of its IV so the header can record the
     * IV actually used.
     */
    private static final class EncryptionState {
        final Cipher cipher;
        final byte[] iv;

        EncryptionState(Cipher cipher, byte[] iv) {
            this.cipher = cipher;
            this.iv = iv;
        }
    }

    private static final class AndroidKeystoreKeyProvider
            implements KeyProvider {
        @Override
        public SecretKey key() throws Exception {
            final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // An AndroidKeyStore instance must be loaded, with a null parameter, before keys can
            // be read.
            keyStore.load(null);
            final SecretKey existing =
                    (SecretKey) keyStore.getKey(KEY_ALIAS, null);
            if (existing != null) return existing;
            final KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES,
                    "AndroidKeyStore"
            );
            // AES-256 for GCM without padding, with randomized encryption required, so the
            // keystore chooses every encryption IV.
            generator.init(
                    new KeyGenParameterSpec.Builder(
                            KEY_ALIAS,
                            KeyProperties.PURPOSE_ENCRYPT
                                    | KeyProperties.PURPOSE_DECRYPT
                    )
                            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                            .setEncryptionPaddings(
                                    KeyProperties.ENCRYPTION_PADDING_NONE
                            )
                            .setKeySize(256)
                            .setRandomizedEncryptionRequired(true)
                            .build()
            );
            generator.generateKey();
            // Reloads and reads the key back under its alias; a missing key then gives
            // KEY_UNAVAILABLE.
            keyStore.load(null);
            final SecretKey created = (SecretKey) keyStore.getKey(KEY_ALIAS, null);
            if (created == null) {
                throw new IllegalStateException(
                        "ATTENDANCE_CACHE_KEY_UNAVAILABLE"
                );
            }
            return created;
        }
    }
}
