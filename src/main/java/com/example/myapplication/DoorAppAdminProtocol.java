/*
 * Builds the exact byte strings the app signs for administrator authorization and for
 * acknowledging a TLS certificate rotation. Each transcript starts with its own ASCII domain
 * label, then the door, member and credential ids at 16 bytes each, followed by fields specific to
 * its purpose. Every input length and numeric range is checked first, and any violation throws
 * IllegalArgumentException with a fixed code.
 */
package com.example.myapplication;

import java.nio.charset.StandardCharsets;

final class DoorAppAdminProtocol {
    /**
     * 14 ASCII bytes, placed at the start of the authorization transcript.
     */
    private static final byte[] AUTH_DOMAIN =
            "RFAPP-ADMIN-V1".getBytes(StandardCharsets.US_ASCII);
    /**
     * 16 ASCII bytes and a different label from AUTH_DOMAIN, so the two transcript kinds never
     * begin with the same label.
     */
    private static final byte[] TLS_ACK_DOMAIN =
            "RFAPP-TLS-ACK-V1".getBytes(StandardCharsets.US_ASCII);

    private DoorAppAdminProtocol() {}

    /**
     * Total size is 14 + 4 × 16 + 8 = 86 bytes; the challenge id must be 0 to 4294967295, and each
     * byte array exactly 16 bytes.
     */
    static byte[] buildSigningTranscript(
            byte[] doorUuid,
            byte[] memberId,
            byte[] credentialId,
            byte[] challenge,
            long challengeId
    ) {
        if (doorUuid == null || doorUuid.length != 16
                || memberId == null || memberId.length != 16
                || credentialId == null || credentialId.length != 16
                || challenge == null || challenge.length != 16
                || challengeId < 0L
                || challengeId > 0xffff_ffffL) {
            throw new IllegalArgumentException("APP_ADMIN_TRANSCRIPT_INVALID");
        }
        // The challenge id occupies an 8-byte slot; only its low 4 bytes are written, the rest stay zero.
        byte[] output = new byte[AUTH_DOMAIN.length + 16 + 16 + 16 + 16 + 8];
        int offset = 0;
        System.arraycopy(AUTH_DOMAIN, 0, output, offset, AUTH_DOMAIN.length);
        offset += AUTH_DOMAIN.length;
        System.arraycopy(doorUuid, 0, output, offset, doorUuid.length);
        offset += doorUuid.length;
        System.arraycopy(memberId, 0, output, offset, memberId.length);
        offset += memberId.length;
        System.arraycopy(credentialId, 0, output, offset, credentialId.length);
        offset += credentialId.length;
        System.arraycopy(challenge, 0, output, offset, challenge.length);
        offset += challenge.length;
        // Low byte first: 0x01020304 is written as 04 03 02 01.
        for (int index = 0; index < 4; index++)
            output[offset++] = (byte) (challengeId >>> (8 * index));
        return output;
    }

    /**
     * Total size is 16 + 3 × 16 + 4 + 16 + 32 = 116 bytes. generation must be 1 to 4294967295, so
     * zero is rejected, and the certificate hash must be exactly 32 bytes.
     */
    static byte[] buildTlsRotationAcknowledgementTranscript(
            byte[] doorUuid,
            byte[] memberId,
            byte[] credentialId,
            long generation,
            byte[] rotationId,
            byte[] certificateSha256
    ) {
        if (doorUuid == null || doorUuid.length != 16
                || memberId == null || memberId.length != 16
                || credentialId == null || credentialId.length != 16
                || generation <= 0L
                || generation > 0xffff_ffffL
                || rotationId == null || rotationId.length != 16
                || certificateSha256 == null || certificateSha256.length != 32) {
            throw new IllegalArgumentException(
                    "TLS_ROTATION_ACK_TRANSCRIPT_INVALID");
        }
        byte[] output = new byte[TLS_ACK_DOMAIN.length + 16 + 16 + 16 + 4 + 16 + 32];
        int offset = 0;
        System.arraycopy(TLS_ACK_DOMAIN, 0, output, offset, TLS_ACK_DOMAIN.length);
        offset += TLS_ACK_DOMAIN.length;
        System.arraycopy(doorUuid, 0, output, offset, doorUuid.length);
        offset += doorUuid.length;
        System.arraycopy(memberId, 0, output, offset, memberId.length);
        offset += memberId.length;
        System.arraycopy(credentialId, 0, output, offset, credentialId.length);
        offset += credentialId.length;
        // generation takes exactly 4 bytes, low byte first, so generation 1 becomes 01 00 00 00;
        // it sits between the credential id and the rotation id.
        for (int index = 0; index < 4; index++)
            output[offset++] = (byte) (generation >>> (8 * index));
        System.arraycopy(rotationId, 0, output, offset, rotationId.length);
        offset += rotationId.length;
        System.arraycopy(
                certificateSha256, 0, output, offset, certificateSha256.length);
        return output;
    }
}
