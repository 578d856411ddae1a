/*
 * Validates door pairing invitations and holds the validated result. Two inputs reach the same
 * checks: fromPairingCodeResponse renames the online JSON keys to the one-letter offline keys,
 * while parse strips the RFPAIR-I1: prefix, base64url-decodes the rest and reads it with the small
 * JsonFields/Cursor parser. Both then go through fromFields, which demands exactly nine keys and
 * checks each value, measuring expiry against a current time in epoch seconds. encode writes the
 * same one-letter schema back out, and toString masks the discovery token and the pairing code.
 */
package com.example.myapplication;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/** Strict parser for RFPAIR-I1 offline invitations. */
final class DoorPairingInvitation {
    /** Versioned text prefix for offline pairing invitations. */
    static final String PREFIX = "RFPAIR-I1:";

    /**
     * The limit covers the whole value, prefix included.
     */
    private static final int MAX_ENCODED_LENGTH = 768;
    /**
     * Generations must fall in 1 to 4294967295, the unsigned 32-bit range.
     */
    private static final long MAX_GENERATION = 0xffff_ffffL;
    /**
     * One day: a trusted expiry may lie at most this far past the current time, and
     * untrusted-clock invitations get this as their lifetime.
     */
    private static final long MAX_LIFETIME_SECONDS = 86400L;

    private final DoorBootstrapInfo discovery;
    private final String code;
    private final boolean clockTrusted;
    /**
     * Zero whenever clockTrusted is false; otherwise an epoch second strictly later than the parse
     * time and at most one day after it.
     */
    private final long expiresAtEpochSeconds;

    private DoorPairingInvitation(final DoorBootstrapInfo discovery, final String code,
                                  final boolean clockTrusted, final long expiresAtEpochSeconds) {
        this.discovery = discovery;
        this.code = code;
        this.clockTrusted = clockTrusted;
        this.expiresAtEpochSeconds = expiresAtEpochSeconds;
    }

    /** Validates the *online* pairing-code response shape. */
    static DoorPairingInvitation fromPairingCodeResponse(final JSONObject response) {
        // A missing response, or a missing or non-object "invitation" member, all end in the same
        // unavailable error.
        final JSONObject raw = response == null ? null : response.optJSONObject("invitation");
        if (raw == null) throw new IllegalArgumentException("PAIRING_INVITATION_UNAVAILABLE");
        final Map<String, Object> fields = new LinkedHashMap<>();
        final Iterator<String> keys = raw.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            Object value = raw.opt(key);
            // Every JSON number is narrowed to a long, so a fractional value such as 3.7 becomes
            // 3; booleans become 1 or 0 so clockTrusted matches the offline encoding.
            if (value instanceof Number) value = ((Number) value).longValue();
            if (value instanceof Boolean) value = ((Boolean) value).booleanValue() ? 1L : 0L;
            fields.put(key, value);
        }
        // The online names must match exactly, with no extra keys, before they are mapped one to
        // one onto the offline letters below.
        requireExactKeys(fields, "version", "doorUuid", "https", "certificateSha256",
                "generation", "discoveryToken", "code", "clockTrusted", "expiresAtEpochSeconds");
        final Map<String, Object> offline = new LinkedHashMap<>();
        offline.put("v", fields.get("version"));
        offline.put("u", fields.get("doorUuid"));
        offline.put("h", fields.get("https"));
        offline.put("p", fields.get("certificateSha256"));
        offline.put("g", fields.get("generation"));
        offline.put("t", fields.get("discoveryToken"));
        offline.put("c", fields.get("code"));
        offline.put("k", fields.get("clockTrusted"));
        offline.put("e", fields.get("expiresAtEpochSeconds"));
        // Once renamed, the online data gets the same checks as a scanned invitation, timed
        // against the device clock.
        return fromFields(offline, nowEpochSeconds());
    }

    /** Parses a complete RFPAIR-I1 value without trimming or accepting unknown fields. */
    static DoorPairingInvitation parse(final String value) {
        return parse(value, nowEpochSeconds());
    }

    /**
     * Takes now as a parameter so expiry checks can run against a fixed time; parse(String) passes
     * the device clock.
     */
    static DoorPairingInvitation parse(final String value, final long now) {
        // The prefix "RFPAIR-I1:" is 10 characters, so the encoded part may be at most 758
        // characters.
        if (value == null || !value.startsWith(PREFIX) || value.length() > MAX_ENCODED_LENGTH) {
            throw new IllegalArgumentException("PAIRING_INVITATION_INVALID");
        }
        final String encoded = value.substring(PREFIX.length());
        // Only unpadded base64url characters are allowed, at least 16 of them; padding, whitespace
        // and any trailing text fail here.
        if (!encoded.matches("[A-Za-z0-9_-]{16,}")) {
            throw new IllegalArgumentException("PAIRING_INVITATION_INVALID");
        }
        try {
            final byte[] decoded = DoorUrlBase64.decode(encoded);
            // Re-encoding the bytes must give back the input exactly, so a differently written
            // encoding of the same bytes is rejected.
            if (!encoded.equals(DoorUrlBase64.encode(decoded))) {
                throw new IllegalArgumentException("PAIRING_INVITATION_INVALID");
            }
            final JsonFields input = JsonFields.parse(new String(decoded, StandardCharsets.UTF_8));
            return fromFields(input.fields(), now);
        } catch (final IllegalArgumentException error) {
            throw error;
        } catch (final Exception error) {
            throw new IllegalArgumentException("PAIRING_INVITATION_INVALID", error);
        }
    }

    /** Encodes this invitation as an RFPAIR-I1 value. */
    String encode() {
        // Writes the fields in a fixed order, with v fixed to 1 and k as 1 or 0, and string values
        // placed between quotes as they are; parse reads this layout back.
        final String json = "{\"v\":1,\"u\":\"" + discovery.doorUuid()
                + "\",\"h\":\"" + discovery.httpsBaseUrl()
                + "\",\"p\":\"" + discovery.certificateSha256()
                + "\",\"g\":" + discovery.generation()
                + ",\"t\":\"" + discovery.discoveryToken()
                + "\",\"c\":\"" + code
                + "\",\"k\":" + (clockTrusted ? 1 : 0)
                + ",\"e\":" + expiresAtEpochSeconds + "}";
        return PREFIX + DoorUrlBase64.encode(json.getBytes(StandardCharsets.UTF_8));
    }

    DoorBootstrapInfo discovery() {
        return discovery;
    }

    String code() {
        return code;
    }

    long expiresAtEpochSeconds() {
        return expiresAtEpochSeconds;
    }

    boolean clockTrusted() {
        return clockTrusted;
    }

    /** Never reveals the discovery token or short pairing code through diagnostics. */
    @Override
    public String toString() {
        return "DoorPairingInvitation{doorUuid=" + discovery.doorUuid()
                + ", httpsBaseUrl=" + discovery.httpsBaseUrl()
                + ", certificateSha256=" + discovery.certificateSha256()
                + ", generation=" + discovery.generation()
                + ", discoveryToken=<redacted>, code=<redacted>"
                + ", clockTrusted=" + clockTrusted
                + ", expiresAtEpochSeconds=" + expiresAtEpochSeconds + "}";
    }

    /**
     * Checks run in this order, so input with several faults reports the first one: key set,
     * version, generation, clock flag, expiry, code, then door UUID, HTTPS URL, certificate and
     * token as the arguments are evaluated left to right.
     */
    private static DoorPairingInvitation fromFields(final Map<String, Object> fields,
                                                    final long now) {
        requireExactKeys(fields, "v", "u", "h", "p", "g", "t", "c", "k", "e");
        if (!Long.valueOf(1L).equals(fields.get("v"))) {
            throw new IllegalArgumentException("PAIRING_INVITATION_VERSION_INVALID");
        }
        final long generation = strictGeneration(fields.get("g"));
        final boolean clockTrusted = strictClockTrusted(fields.get("k"));
        final long expiry = strictExpiry(fields.get("e"), now, clockTrusted);
        final String code = strictCode(fields.get("c"));
        // The lifetime passed on is the seconds remaining, floored at 1; for example, now 1000 and
        // expiry 1600 give 600. An untrusted clock gets the full 86400.
        final DoorBootstrapInfo discovery = DoorBootstrapInfo.forPairingInvitation(
                strictHex(fields.get("u"), 32, "PAIRING_INVITATION_DOOR_UUID_INVALID"),
                strictHttps(fields.get("h")),
                strictHex(fields.get("p"), 64, "PAIRING_INVITATION_CERTIFICATE_INVALID"),
                generation,
                strictHex(fields.get("t"), 64, "PAIRING_INVITATION_DISCOVERY_TOKEN_INVALID"),
                clockTrusted ? Math.max(1L, expiry - now) : MAX_LIFETIME_SECONDS);
        return new DoorPairingInvitation(discovery, code, clockTrusted, expiry);
    }

    private static long nowEpochSeconds() {
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * Fails unless the map has exactly these names, each with a non-null value; equal size plus
     * the presence of every name rules out extra keys.
     */
    private static void requireExactKeys(final Map<String, Object> fields, final String... names) {
        if (fields.size() != names.length) {
            throw new IllegalArgumentException("PAIRING_INVITATION_FIELDS_INVALID");
        }
        for (final String name : names) {
            if (!fields.containsKey(name) || fields.get(name) == null) {
                throw new IllegalArgumentException("PAIRING_INVITATION_FIELDS_INVALID");
            }
        }
    }

    private static long strictGeneration(final Object value) {
        if (!(value instanceof Long) || (Long) value <= 0L || (Long) value > MAX_GENERATION) {
            throw new IllegalArgumentException("PAIRING_INVITATION_GENERATION_INVALID");
        }
        return (Long) value;
    }

    private static boolean strictClockTrusted(final Object value) {
        // Only the longs 0 and 1 are accepted; a string "1" or any other number fails.
        if (Long.valueOf(0L).equals(value)) return false;
        if (Long.valueOf(1L).equals(value)) return true;
        throw new IllegalArgumentException("PAIRING_INVITATION_CLOCK_INVALID");
    }

    private static long strictExpiry(final Object value, final long now,
                                     final boolean clockTrusted) {
        if (!(value instanceof Long)) {
            throw new IllegalArgumentException("PAIRING_INVITATION_EXPIRY_INVALID");
        }
        final long expiry = (Long) value;
        // With an untrusted clock, the expiry must be written as 0 and is not compared with now.
        if (!clockTrusted) {
            if (expiry != 0L) throw new IllegalArgumentException("PAIRING_INVITATION_EXPIRY_INVALID");
            return 0L;
        }
        // The valid window is now < expiry <= now + 86400: with now 1000, an expiry of 1000 fails
        // as expired, 87400 passes and 87401 fails.
        if (expiry <= now) throw new IllegalArgumentException("PAIRING_INVITATION_EXPIRED");
        if (expiry > now + MAX_LIFETIME_SECONDS) {
            throw new IllegalArgumentException("PAIRING_INVITATION_EXPIRY_INVALID");
        }
        return expiry;
    }

    private static String strictCode(final Object value) {
        // Requires exactly six ASCII digits, with leading zeros kept, e.g. "042917".
        if (!(value instanceof String) || !((String) value).matches("[0-9]{6}")) {
            throw new IllegalArgumentException("PAIRING_INVITATION_CODE_INVALID");
        }
        return (String) value;
    }

    private static String strictHex(final Object value, final int length, final String code) {
        if (!(value instanceof String)) throw new IllegalArgumentException(code);
        // Uppercasing comes first, so lowercase hex is accepted and returned in uppercase; code
        // here is the error to throw, not the pairing code. Lengths are in characters: 32 for the
        // door UUID, 64 for the certificate hash and discovery token.
        final String candidate = ((String) value).toUpperCase(Locale.ROOT);
        if (!candidate.matches("[0-9A-F]{" + length + "}")) {
            throw new IllegalArgumentException(code);
        }
        return candidate;
    }

    private static String strictHttps(final Object value) {
        if (!(value instanceof String)) {
            throw new IllegalArgumentException("PAIRING_INVITATION_HTTPS_INVALID");
        }
        try {
            // Any failure from the URL normalization, checked or unchecked, is reported under the
            // single HTTPS error code.
            return DoorEndpointRecoveryPolicy.normalizePrivateHttpsBaseUrl((String) value);
        } catch (final Exception error) {
            throw new IllegalArgumentException("PAIRING_INVITATION_HTTPS_INVALID", error);
        }
    }

    /** Minimal parser for the app's fixed invitation schemas; nested JSON is rejected. */
    static final class JsonFields {
        private final Map<String, Object> fields;

        private JsonFields(final Map<String, Object> fields) { this.fields = fields; }

        /** Accepts a small top-level JSON object with string/non-negative-integer values only. */
        static JsonFields parse(final String value) {
            // Caps the decoded JSON at 512 characters, separately from the 768-character limit on
            // the encoded value.
            if (value == null || value.length() > 512) {
                throw new IllegalArgumentException("PAIRING_INVITATION_INVALID");
            }
            final Cursor cursor = new Cursor(value);
            cursor.skipWhitespace();
            cursor.expect('{');
            final Map<String, Object> fields = new LinkedHashMap<>();
            cursor.skipWhitespace();
            // An empty object {} skips the loop and is accepted here; fromFields later rejects it
            // for missing keys.
            while (!cursor.peek('}')) {
                final String key = cursor.readString();
                cursor.skipWhitespace();
                cursor.expect(':');
                cursor.skipWhitespace();
                // The first character decides the value type: a quote means a string, and anything
                // else must be a run of digits, so true, null, negative numbers, fractions, arrays
                // and nested objects all fail.
                final Object parsedValue = cursor.peek('"') ? cursor.readString()
                        : cursor.readPositiveLong();
                // put returns the earlier value, so a repeated key is caught instead of silently
                // overwriting the first.
                if (fields.put(key, parsedValue) != null) {
                    throw new IllegalArgumentException("PAIRING_INVITATION_FIELDS_INVALID");
                }
                cursor.skipWhitespace();
                if (cursor.peek('}')) break;
                cursor.expect(',');
                cursor.skipWhitespace();
            }
            cursor.expect('}');
            cursor.skipWhitespace();
            // Only whitespace may follow the closing brace.
            if (!cursor.atEnd()) throw new IllegalArgumentException("PAIRING_INVITATION_INVALID");
            return new JsonFields(fields);
        }

        /** @return decoded top-level fields in input order. */
        public Map<String, Object> fields() { return fields; }
    }

    /**
     * Walks the string with one shared index; each read method starts at that index and leaves it
     * just past what it consumed, while peek looks ahead without moving.
     */
    private static final class Cursor {
        private final String value;
        private int index;

        Cursor(final String value) { this.value = value; }

        void skipWhitespace() {
            while (index < value.length() && Character.isWhitespace(value.charAt(index))) index += 1;
        }

        boolean peek(final char expected) {
            return index < value.length() && value.charAt(index) == expected;
        }

        void expect(final char expected) {
            if (!peek(expected)) throw new IllegalArgumentException("PAIRING_INVITATION_INVALID");
            index += 1;
        }

        String readString() {
            expect('"');
            final int start = index;
            while (index < value.length()) {
                final char current = value.charAt(index);
                if (current == '"') {
                    // Empty strings are rejected, and because backslashes fail below there are no
                    // escape sequences to decode.
                    if (index == start) throw new IllegalArgumentException("PAIRING_INVITATION_INVALID");
                    final String result = value.substring(start, index);
                    index += 1;
                    return result;
                }
                // Control characters below 0x20 and backslashes are refused, so the raw substring
                // is the value itself.
                if (current < 0x20 || current == '\\') {
                    throw new IllegalArgumentException("PAIRING_INVITATION_INVALID");
                }
                index += 1;
            }
            // Reaching the end without a closing quote is an error.
            throw new IllegalArgumentException("PAIRING_INVITATION_INVALID");
        }

        /**
         * Reads digits only, with no sign, so zero is accepted here and left to the field checks;
         * a run too long for a long fails in parseLong.
         */
        long readPositiveLong() {
            final int start = index;
            while (index < value.length() && Character.isDigit(value.charAt(index))) index += 1;
            if (index == start) throw new IllegalArgumentException("PAIRING_INVITATION_INVALID");
            try {
                return Long.parseLong(value.substring(start, index));
            } catch (final NumberFormatException error) {
                throw new IllegalArgumentException("PAIRING_INVITATION_INVALID", error);
            }
        }

        boolean atEnd() { return index == value.length(); }
    }
}
