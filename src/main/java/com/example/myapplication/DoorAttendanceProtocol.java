/*
 * Builds a fixed-layout 83-byte transcript for attendance signing. It checks every input first,
 * then writes 15 ASCII magic bytes, the door UUID, member id, credential id and challenge as four
 * 16-byte fields in that order, and the challenge id as 4 little-endian bytes: 15 + 4 × 16 + 4 =
 * 83.
 */
package com.example.myapplication;

import java.nio.charset.StandardCharsets;

final class DoorAttendanceProtocol {
    private static final String MAGIC = "RFAPP-ATTEND-V1";
    private static final int MAGIC_BYTES = 15;
    private static final int FIELD_BYTES = 16;
    private static final int OUTPUT_BYTES = 83;

    private DoorAttendanceProtocol() {
    }

    static byte[] buildSigningTranscript(byte[] doorUuid, byte[] memberId,
            byte[] credentialId, byte[] challenge, long challengeId) {
        // Each byte field must be exactly 16 bytes and challengeId must fit an unsigned 32-bit
        // value, so every offset below is fixed.
        if (doorUuid == null || doorUuid.length != FIELD_BYTES
                || memberId == null || memberId.length != FIELD_BYTES
                || credentialId == null
                || credentialId.length != FIELD_BYTES
                || challenge == null || challenge.length != FIELD_BYTES
                || challengeId < 0L || challengeId > 0xFFFF_FFFFL) {
            throw new IllegalArgumentException("MEMBER_ATTENDANCE_TRANSCRIPT_INVALID");
        }
        byte[] output = new byte[OUTPUT_BYTES];
        // MAGIC is 15 ASCII characters, exactly filling offsets 0 to 14.
        System.arraycopy(MAGIC.getBytes(StandardCharsets.US_ASCII), 0, output, 0, MAGIC_BYTES);
        int position = MAGIC_BYTES;
        System.arraycopy(doorUuid, 0, output, position, FIELD_BYTES);
        position += FIELD_BYTES;
        System.arraycopy(memberId, 0, output, position, FIELD_BYTES);
        position += FIELD_BYTES;
        System.arraycopy(credentialId, 0, output, position, FIELD_BYTES);
        position += FIELD_BYTES;
        System.arraycopy(challenge, 0, output, position, FIELD_BYTES);
        position += FIELD_BYTES;
        // Challenge id as little-endian 32-bit value.
        for (int i = 0; i < Integer.BYTES; i++) {
            // Low byte first: challengeId 0x01020304 becomes 04 03 02 01 at offsets 79 to 82.
            output[position + i] = (byte) (challengeId >>> (i * 8));
        }
        return output;
    }
}
