/*
 * Builds the byte transcript an administrator signs for a web-admin action, and validates the
 * numeric challenge identifier the door hands out. The transcript has a fixed 73-byte layout: an
 * 8-byte ASCII label, one action byte, four 16-byte fields, then an 8-byte little-endian challenge
 * id. parseChallengeId and authorizeChallengeIdValue both hold challenge ids to the unsigned
 * 32-bit range, 0 to 4294967295.
 */
package com.example.myapplication;

import java.nio.charset.StandardCharsets;

final class DoorAdminWebProtocol {
    private DoorAdminWebProtocol() {}

    static byte[] buildSigningTranscript(
            DoorAdminWebClient.Action action,
            byte[] doorUuid,
            byte[] memberId,
            byte[] credentialId,
            byte[] challenge,
            long challengeId
    ) {
        if (action == null || challenge == null || challenge.length != 16) {
            throw new IllegalArgumentException("Invalid admin authorization fields");
        }
        if (doorUuid == null || doorUuid.length != 16
                || memberId == null || memberId.length != 16
                || credentialId == null || credentialId.length != 16) {
            throw new IllegalArgumentException("Invalid administrator identity fields");
        }
        // The size is 8 label bytes + 1 action byte + 4 × 16 + 8 = 73 bytes, and the label written
        // next fills exactly the first 8.
        byte[] transcript = new byte[8 + 1 + 16 + 16 + 16 + 16 + 8];
        byte[] signature = "RFWEB-V1".getBytes(StandardCharsets.US_ASCII);
        int offset = 0;
        System.arraycopy(signature, 0, transcript, offset, signature.length);
        offset += signature.length;
        transcript[offset++] = (byte) action.wireValue;
        System.arraycopy(doorUuid, 0, transcript, offset, doorUuid.length);
        offset += doorUuid.length;
        System.arraycopy(memberId, 0, transcript, offset, memberId.length);
        offset += memberId.length;
        System.arraycopy(credentialId, 0, transcript, offset, credentialId.length);
        offset += credentialId.length;
        System.arraycopy(challenge, 0, transcript, offset, challenge.length);
        offset += challenge.length;
        // Writes challengeId low byte first across all 8 bytes, so 0x01020304 becomes 04 03 02 01
        // 00 00 00 00.
        for (int i = 0; i < Long.BYTES; i++) {
            transcript[offset++] = (byte) (challengeId >>> (8 * i));
        }
        return transcript;
    }

    /**
     * Accepts a JSON number, or anything whose string form is 1 to 10 digits; null turns into
     * "null" and fails the pattern. A number must be finite, whole and in range, so 3.5 or -1
     * throw. A 10-digit string such as "4294967296" passes the pattern and parses, and is then
     * rejected by the final range check.
     */
    static long parseChallengeId(Object value) {
        final long challengeId;
        if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            if (Double.isNaN(number)
                    || Double.isInfinite(number)
                    || number < 0.0d
                    || number > 4294967295.0d
                    || Math.floor(number) != number) {
                throw new IllegalStateException("ADMIN_CHALLENGE_INVALID");
            }
            challengeId = (long) number;
        } else {
            String token = String.valueOf(value).trim();
            if (!token.matches("[0-9]{1,10}")) {
                throw new IllegalStateException("ADMIN_CHALLENGE_INVALID");
            }
            try {
                challengeId = Long.parseLong(token);
            } catch (NumberFormatException exception) {
                throw new IllegalStateException("ADMIN_CHALLENGE_INVALID");
            }
        }
        if (challengeId > 0xffff_ffffL) {
            throw new IllegalStateException("ADMIN_CHALLENGE_INVALID");
        }
        return challengeId;
    }

    /**
     * Repeats the range check before returning the value boxed as a Long, so an out-of-range id
     * cannot reach a request payload.
     */
    static Number authorizeChallengeIdValue(long challengeId) {
        if (challengeId < 0L || challengeId > 0xffff_ffffL) {
            throw new IllegalStateException("ADMIN_CHALLENGE_INVALID");
        }
        return challengeId;
    }
}
