/*
 * Validates and holds what a client needs to start talking to a door. A small JSON reader accepts
 * only one flat object of strings and unsigned integers. parse then picks one of three validators
 * by version and mode, and each validator checks for an exact key set and each field's format
 * before building an instance. forPairingInvitation builds the same pairing-code shape from
 * in-memory values through the same checks. Every field is fixed except the grant, which can be
 * read many times or consumed once under the instance lock.
 */
package com.example.myapplication;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

final class DoorBootstrapInfo {
    /**
     * Largest unsigned 32-bit value, 4294967295, and the upper bound strictGeneration allows.
     */
    private static final long MAX_GENERATION = 0xffff_ffffL;

    /**
     * PAIRING_CODE and SIGNED_TAKEOVER wire values are compared case-sensitively with the JSON
     * mode field. BOOTSTRAP is assigned to version 1 documents that have no mode field.
     */
    enum Mode {
        BOOTSTRAP("bootstrap"),
        SIGNED_TAKEOVER("signed_takeover"),
        PAIRING_CODE("pairing_code");

        private final String wireValue;

        Mode(String wireValue) {
            this.wireValue = wireValue;
        }

        String wireValue() {
            return wireValue;
        }
    }

    private final int version;
    private final Mode mode;
    private final String doorUuid;
    /**
     * Holds the takeover id for version 2 and the doorId text for parsed pairing codes. It is
     * empty otherwise.
     */
    private final String takeoverId;
    private final String httpsBaseUrl;
    private final String certificateSha256;
    /**
     * Not final because consumeGrant resets it to the empty string. Pairing-code instances start
     * empty.
     */
    private String grant;
    private final long generation;
    private final String discoveryToken;
    private final long expiresInSeconds;

    private DoorBootstrapInfo(int version, Mode mode, String doorUuid, String takeoverId,
                               String httpsBaseUrl, String certificateSha256, String grant,
                               long generation, String discoveryToken, long expiresInSeconds) {
        this.version = version;
        this.mode = mode;
        this.doorUuid = doorUuid;
        this.takeoverId = takeoverId;
        this.httpsBaseUrl = httpsBaseUrl;
        this.certificateSha256 = certificateSha256;
        this.grant = grant;
        this.generation = generation;
        this.discoveryToken = discoveryToken;
        this.expiresInSeconds = expiresInSeconds;
    }

    /**
     * Input over 512 characters is rejected. Version 1 with mode pairing_code goes to
     * parsePairingCode, and any other version 1 document goes to parseV1, whose exact key check
     * rejects a mode field. Version 2 goes to parseV2. A missing version, or one given as a
     * string, fails with BOOTSTRAP_VERSION_INVALID.
     */
    static DoorBootstrapInfo parse(String rawJson) {
        try {
            Map<String, Object> root = parseObject(rawJson);
            Object version = root.get("version");
            if (!(version instanceof Long)) {
                throw new IllegalArgumentException("BOOTSTRAP_VERSION_INVALID");
            }
            long parsedVersion = (Long) version;
            if (parsedVersion == 1L
                    && Mode.PAIRING_CODE.wireValue().equals(root.get("mode"))) {
                return parsePairingCode(root);
            }
            if (parsedVersion == 1L) return parseV1(root);
            if (parsedVersion == 2L) return parseV2(root);
            throw new IllegalArgumentException("BOOTSTRAP_VERSION_INVALID");
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("BOOTSTRAP_JSON_INVALID", e);
        }
    }

    /**
     * Version 1 carries no takeover id, discovery token or expiry, so these are stored as empty or
     * zero.
     */
    private static DoorBootstrapInfo parseV1(Map<String, Object> root) {
        requireExactKeys(root, "version", "doorUuid", "https", "certificateSha256",
                "bootstrapGrant", "generation");
        return new DoorBootstrapInfo(1, Mode.BOOTSTRAP,
                strictHex(root.get("doorUuid"), 32, "BOOTSTRAP_DOOR_UUID_INVALID"),
                "",
                normalizeHttps(root.get("https")),
                strictHex(root.get("certificateSha256"), 64, "BOOTSTRAP_CERTIFICATE_INVALID"),
                strictHex(root.get("bootstrapGrant"), 32, "BOOTSTRAP_GRANT_INVALID"),
                strictGeneration(root.get("generation")), "", 0L);
    }

    private static DoorBootstrapInfo parseV2(Map<String, Object> root) {
        requireExactKeys(root, "version", "mode", "doorUuid", "takeoverId", "generation",
                "bootstrapGrant", "https", "certificateSha256", "expiresInMs");
        if (!(root.get("mode") instanceof String)
                || !Mode.SIGNED_TAKEOVER.wireValue().equals(root.get("mode"))) {
            throw new IllegalArgumentException("BOOTSTRAP_MODE_INVALID");
        }
        // The millisecond expiry must be a positive integer, but its value is not kept;
        // expiresInSeconds stays 0.
        strictPositiveLong(root.get("expiresInMs"), "BOOTSTRAP_EXPIRY_INVALID");
        return new DoorBootstrapInfo(2, Mode.SIGNED_TAKEOVER,
                strictHex(root.get("doorUuid"), 32, "BOOTSTRAP_DOOR_UUID_INVALID"),
                strictHex(root.get("takeoverId"), 32, "BOOTSTRAP_TAKEOVER_ID_INVALID"),
                normalizeHttps(root.get("https")),
                strictHex(root.get("certificateSha256"), 64, "BOOTSTRAP_CERTIFICATE_INVALID"),
                strictHex(root.get("bootstrapGrant"), 32, "BOOTSTRAP_GRANT_INVALID"),
                strictGeneration(root.get("generation")), "", 0L);
    }

    /**
     * doorId must be non-blank text of at most 64 characters and goes into the takeoverId slot.
     * The grant is empty, so hasBootstrapGrant is false.
     */
    private static DoorBootstrapInfo parsePairingCode(Map<String, Object> root) {
        requireExactKeys(root, "version", "mode", "doorUuid", "doorId", "https",
                "certificateSha256", "generation", "discoveryToken", "expiresInSeconds");
        if (!Mode.PAIRING_CODE.wireValue().equals(root.get("mode"))) {
            throw new IllegalArgumentException("PAIRING_MODE_INVALID");
        }
        return new DoorBootstrapInfo(1, Mode.PAIRING_CODE,
                strictHex(root.get("doorUuid"), 32, "PAIRING_DOOR_UUID_INVALID"),
                strictText(root.get("doorId"), "PAIRING_DOOR_ID_INVALID"),
                normalizeHttps(root.get("https")),
                strictHex(root.get("certificateSha256"), 64,
                        "PAIRING_CERTIFICATE_INVALID"),
                "", strictGeneration(root.get("generation")),
                strictHex(root.get("discoveryToken"), 64,
                        "PAIRING_DISCOVERY_TOKEN_INVALID"),
                strictPositiveLong(root.get("expiresInSeconds"),
                        "PAIRING_EXPIRY_INVALID"));
    }

    /**
     * The long arguments are boxed to Long, so the range checks used for parsed JSON apply
     * unchanged. Unlike parsed pairing codes, this leaves the takeoverId slot empty.
     */
    static DoorBootstrapInfo forPairingInvitation(String doorUuid, String httpsBaseUrl,
            String certificateSha256, long generation,
            String discoveryToken, long expiresInSeconds) {
        return new DoorBootstrapInfo(1, Mode.PAIRING_CODE,
                strictHex(doorUuid, 32, "PAIRING_DOOR_UUID_INVALID"), "",
                normalizeHttps(httpsBaseUrl),
                strictHex(certificateSha256, 64, "PAIRING_CERTIFICATE_INVALID"), "",
                strictGeneration(generation),
                strictHex(discoveryToken, 64,
                        "PAIRING_DISCOVERY_TOKEN_INVALID"),
                strictPositiveLong(expiresInSeconds, "PAIRING_EXPIRY_INVALID"));
    }

    int version() { return version; }
    Mode mode() { return mode; }
    String doorUuid() { return doorUuid; }
    String expectedDoorUuid() { return doorUuid; }
    String takeoverId() { return takeoverId; }
    String httpsBaseUrl() { return httpsBaseUrl; }
    String certificateSha256() { return certificateSha256; }
    long generation() { return generation; }
    String discoveryToken() { return discoveryToken; }
    long expiresInSeconds() { return expiresInSeconds; }

    synchronized String consumeBootstrapGrant() {
        return consumeGrant();
    }

    /**
     * Does not clear the grant, so repeated calls return the same value until a consume call runs.
     */
    synchronized String grantForRequest() {
        return grant;
    }

    /**
     * Reading and clearing happen under one lock, so if two threads consume at once only one gets
     * the grant and the other gets the empty string.
     */
    synchronized String consumeGrant() {
        String currentGrant = grant;
        grant = "";
        return currentGrant;
    }

    synchronized boolean hasBootstrapGrant() {
        return !grant.isEmpty();
    }

    @Override
    public String toString() {
        // The grant is always masked. takeoverId is masked only when it is non-empty.
        return "DoorBootstrapInfo{version=" + version + ", mode=" + mode.wireValue()
                + ", doorUuid=" + doorUuid
                + ", takeoverId=" + (takeoverId.isEmpty() ? "" : "<redacted>")
                + ", httpsBaseUrl=" + httpsBaseUrl
                + ", certificateSha256=" + certificateSha256
                + ", generation=" + generation + ", grant=<redacted>}";
    }

    /**
     * parseObject's only reader. index starts at 0, each read moves past what it consumed, and any
     * mismatch throws the generic JSON code.
     */
    private static final class JsonCursor {
        private final String input;
        private int index;

        JsonCursor(String input) {
            this.input = input;
        }

        void skipWhitespace() {
            while (index < input.length() && Character.isWhitespace(input.charAt(index))) index++;
        }

        boolean peek(char expected) {
            return index < input.length() && input.charAt(index) == expected;
        }

        void expect(char expected) {
            if (!peek(expected)) throw new IllegalArgumentException("BOOTSTRAP_JSON_INVALID");
            index++;
        }

        /**
         * No escapes are supported: a backslash or a character below 0x20 fails, as do empty and
         * unterminated strings.
         */
        String readString() {
            expect('"');
            int start = index;
            while (index < input.length()) {
                char value = input.charAt(index);
                if (value == '"') {
                    if (index == start) throw new IllegalArgumentException("BOOTSTRAP_JSON_INVALID");
                    String output = input.substring(start, index);
                    index++;
                    return output;
                }
                if (value < 0x20 || value == '\\') throw new IllegalArgumentException("BOOTSTRAP_JSON_INVALID");
                index++;
            }
            throw new IllegalArgumentException("BOOTSTRAP_JSON_INVALID");
        }

        /**
         * Reads unsigned digits only, so a minus sign fails at once, and a decimal point or
         * exponent fails at the next separator. Zero and leading zeros pass, so 007 reads as 7. A
         * value too large for a long becomes the generic JSON code.
         */
        long readPositiveLong() {
            int start = index;
            while (index < input.length() && Character.isDigit(input.charAt(index))) index++;
            if (index == start) throw new IllegalArgumentException("BOOTSTRAP_JSON_INVALID");
            try {
                return Long.parseLong(input.substring(start, index));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("BOOTSTRAP_JSON_INVALID", e);
            }
        }

        boolean atEnd() {
            return index == input.length();
        }
    }

    /**
     * Map keys are unique, so a matching size plus every required name present means the key set
     * is exactly the required set. An extra or misspelled key therefore fails.
     */
    private static void requireExactKeys(Map<String, Object> root, String... required) {
        if (root.size() != required.length) {
            throw new IllegalArgumentException("BOOTSTRAP_FIELDS_INVALID");
        }
        for (String key : required) {
            if (!root.containsKey(key) || root.get(key) == null) {
                throw new IllegalArgumentException("BOOTSTRAP_FIELDS_INVALID");
            }
        }
    }

    /**
     * Allows 1 through 4294967295, so 4294967296 passes strictPositiveLong but fails here.
     */
    private static long strictGeneration(Object value) {
        long generation = strictPositiveLong(value, "BOOTSTRAP_GENERATION_INVALID");
        if (generation <= 0L || generation > MAX_GENERATION) {
            throw new IllegalArgumentException("BOOTSTRAP_GENERATION_INVALID");
        }
        return generation;
    }

    /**
     * Only a boxed Long passes, so a numeric string such as "5" fails.
     */
    private static long strictPositiveLong(Object value, String error) {
        if (!(value instanceof Long) || (Long) value <= 0L) {
            throw new IllegalArgumentException(error);
        }
        return (Long) value;
    }

    /**
     * A value that is not a quoted string must be a digit run, so nested objects, arrays, booleans
     * and null are rejected. Whitespace may follow the closing brace, but any other trailing text
     * fails.
     */
    private static Map<String, Object> parseObject(String input) {
        if (input == null || input.length() > 512) {
            throw new IllegalArgumentException("BOOTSTRAP_JSON_INVALID");
        }
        JsonCursor cursor = new JsonCursor(input);
        cursor.skipWhitespace();
        cursor.expect('{');
        Map<String, Object> fields = new LinkedHashMap<>();
        cursor.skipWhitespace();
        while (!cursor.peek('}')) {
            String key = cursor.readString();
            cursor.skipWhitespace();
            cursor.expect(':');
            cursor.skipWhitespace();
            Object value = cursor.peek('"')
                    ? cursor.readString()
                    : cursor.readPositiveLong();
            // Values are never null, so a non-null previous value means the key repeated.
            if (fields.put(key, value) != null) {
                throw new IllegalArgumentException("BOOTSTRAP_JSON_DUPLICATE_FIELD");
            }
            cursor.skipWhitespace();
            if (cursor.peek('}')) break;
            cursor.expect(',');
            cursor.skipWhitespace();
        }
        cursor.expect('}');
        cursor.skipWhitespace();
        if (!cursor.atEnd()) {
            throw new IllegalArgumentException("BOOTSTRAP_JSON_INVALID");
        }
        return fields;
    }

    /**
     * Uppercases with Locale.ROOT, then requires exactly length hex digits. A 32-character
     * lowercase uuid comes back uppercased, while 31 characters or a non-hex letter throw the
     * given code.
     */
    private static String strictHex(Object value, int length, String error) {
        if (!(value instanceof String)) {
            throw new IllegalArgumentException(error);
        }
        String normalized = ((String) value).toUpperCase(Locale.ROOT);
        if (!normalized.matches("[0-9A-F]{" + length + "}")) {
            throw new IllegalArgumentException(error);
        }
        return normalized;
    }

    private static String strictText(Object value, String error) {
        if (!(value instanceof String)
                || ((String) value).trim().isEmpty()
                || ((String) value).length() > 64) {
            throw new IllegalArgumentException(error);
        }
        return (String) value;
    }

    /**
     * Any exception from the policy becomes BOOTSTRAP_HTTPS_INVALID, including for pairing-code
     * input.
     */
    private static String normalizeHttps(Object value) {
        if (!(value instanceof String)) {
            throw new IllegalArgumentException("BOOTSTRAP_HTTPS_INVALID");
        }
        try {
            return DoorEndpointRecoveryPolicy.normalizePrivateHttpsBaseUrl((String) value);
        } catch (Exception e) {
            throw new IllegalArgumentException("BOOTSTRAP_HTTPS_INVALID", e);
        }
    }
}
