/*
 * Validates an administrator takeover request's identifiers and the client's uncompressed P-256
 * public key. It then renders them either as a JSON request with uppercase-hex fields or as a
 * fixed-length canonical proof byte string. Both paths reduce the key to its SHA-256 digest
 * through publicKeySha256, which first checks that the key is a point on the curve. The public
 * buildProofCanonical overloads check identifier lengths and hash the key before
 * ProofCanonicalSpec.build checks the generation and challenge sizes and lays the fields out. The
 * snapshot overloads only unpack a credential snapshot into the byte-array forms.
 */
package com.example.myapplication;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;

/**
 * Administrator takeover request and proof canonical bytes.
 */
final class DoorAdminTakeoverProtocol {
    /**
     * Written as the format field of every JSON request that exportRequestJson produces.
     */
    static final String REQUEST_FORMAT = "REFU_ADMIN_TAKEOVER_REQUEST_V1";

    /**
     * Required length of every door UUID, takeover id, member id and credential id.
     */
    private static final int ID_BYTES = 16;
    /**
     * Uncompressed point encoding: one 0x04 prefix byte, then the 32-byte x and 32-byte y
     * coordinates.
     */
    private static final int PUBLIC_KEY_BYTES = 65;
    private static final int PUBLIC_KEY_SHA256_BYTES = 32;
    /**
     * Curve parameters for the on-curve check y^2 = x^3 + a*x + b mod p in validateP256PublicKey.
     */
    private static final BigInteger P256_PRIME = new BigInteger(
            "FFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFF",
            16
    );
    /**
     * The curve coefficient a is p - 3.
     */
    private static final BigInteger P256_A = P256_PRIME.subtract(BigInteger.valueOf(3L));
    private static final BigInteger P256_B = new BigInteger(
            "5AC635D8AA3A93E7B3EBBD55769886BC651D06B0CC53B0F63BCE3C3E27D2604B",
            16
    );

    private DoorAdminTakeoverProtocol() {}

    static final class ProofCanonicalSpec {
        static final String DOMAIN = "REFU-C6-ADMIN-TAKEOVER-PROOF-V1";
        static final int PROOF_CHALLENGE_ID_BYTES = 16;
        static final int PROOF_CHALLENGE_BYTES = 32;
        /**
         * Fixed total size: the 31-character ASCII domain, four 16-byte identifiers, the 4-byte
         * generation, the 16-byte challenge id and two 32-byte values, giving 31 + 148 = 179
         * bytes, which build fills exactly.
         */
        static final int CANONICAL_BYTES = DOMAIN.length()
                + ID_BYTES
                + ID_BYTES
                + 4
                + ID_BYTES
                + ID_BYTES
                + PUBLIC_KEY_SHA256_BYTES
                + PROOF_CHALLENGE_ID_BYTES
                + PROOF_CHALLENGE_BYTES;

        private ProofCanonicalSpec() {}

        /**
         * Lays fields out as domain, door UUID, takeover id, generation, member id, credential id,
         * key digest, challenge id, challenge; this differs from the parameter order, and
         * reordering changes every output. Identifier and digest lengths are checked by the
         * caller, not here.
         */
        private static byte[] build(
                byte[] doorUuid,
                byte[] takeoverId,
                long generation,
                byte[] proofChallengeId,
                byte[] proofChallenge,
                byte[] memberId,
                byte[] credentialId,
                byte[] publicKeySha256
        ) {
            // Generation is encoded as an unsigned 32-bit big-endian value.
            if (generation <= 0L || generation > 0xFFFFFFFFL) {
                // Zero is rejected too, so valid generations run from 1 to 4294967295.
                throw new IllegalArgumentException("TAKEOVER_GENERATION_INVALID");
            }
            requireLength(proofChallengeId, PROOF_CHALLENGE_ID_BYTES, "TAKEOVER_PROOF_CHALLENGE_ID_INVALID");
            requireLength(proofChallenge, PROOF_CHALLENGE_BYTES, "TAKEOVER_PROOF_CHALLENGE_INVALID");
            byte[] output = new byte[CANONICAL_BYTES];
            int offset = append(output, 0, DOMAIN.getBytes(StandardCharsets.US_ASCII));
            offset = append(output, offset, doorUuid);
            offset = append(output, offset, takeoverId);
            // Example: generation 258 is written as the bytes 00 00 01 02.
            output[offset++] = (byte) (generation >>> 24);
            output[offset++] = (byte) (generation >>> 16);
            output[offset++] = (byte) (generation >>> 8);
            output[offset++] = (byte) generation;
            offset = append(output, offset, memberId);
            offset = append(output, offset, credentialId);
            offset = append(output, offset, publicKeySha256);
            offset = append(output, offset, proofChallengeId);
            append(output, offset, proofChallenge);
            return output;
        }
    }

    /**
     * Every value is uppercase hex or a constant, so plain concatenation gives valid JSON with no
     * escaping. A null or non-16-byte id, or a key that fails validation, throws
     * IllegalArgumentException with a field-specific code.
     */
    static String exportRequestJson(byte[] doorUuid, byte[] memberId, byte[] credentialId, byte[] clientPublicKey) {
        requireLength(doorUuid, ID_BYTES, "TAKEOVER_DOOR_UUID_INVALID");
        requireLength(memberId, ID_BYTES, "TAKEOVER_MEMBER_ID_INVALID");
        requireLength(credentialId, ID_BYTES, "TAKEOVER_CREDENTIAL_ID_INVALID");
        byte[] digest = publicKeySha256(clientPublicKey);
        return "{"
                + "\"format\":\"" + REQUEST_FORMAT + "\","
                + "\"doorUuid\":\"" + toHex(doorUuid) + "\","
                + "\"memberId\":\"" + toHex(memberId) + "\","
                + "\"credentialId\":\"" + toHex(credentialId) + "\","
                + "\"publicKeySha256\":\"" + toHex(digest) + "\""
                + "}";
    }

    /**
     * A null snapshot is reported with its own code before any field is read.
     */
    static String exportRequestJson(DoorLocalCredentials.ActiveCredentialSnapshot snapshot) {
        if (snapshot == null) {
            throw new IllegalArgumentException("TAKEOVER_SNAPSHOT_INVALID");
        }
        return exportRequestJson(
                snapshot.doorUuid(),
                snapshot.memberId(),
                snapshot.credentialId(),
                snapshot.publicKey()
        );
    }

    /**
     * Checks run door UUID, takeover id, member id, credential id, then the key, then generation
     * and challenge sizes inside build, so the first failing input decides the error code.
     */
    static byte[] buildProofCanonical(
            byte[] doorUuid,
            byte[] takeoverId,
            long generation,
            byte[] proofChallengeId,
            byte[] proofChallenge,
            byte[] memberId,
            byte[] credentialId,
            byte[] clientPublicKey
    ) {
        requireLength(doorUuid, ID_BYTES, "TAKEOVER_DOOR_UUID_INVALID");
        requireLength(takeoverId, ID_BYTES, "TAKEOVER_ID_INVALID");
        requireLength(memberId, ID_BYTES, "TAKEOVER_MEMBER_ID_INVALID");
        requireLength(credentialId, ID_BYTES, "TAKEOVER_CREDENTIAL_ID_INVALID");
        byte[] publicKeyDigest = publicKeySha256(clientPublicKey);
        return ProofCanonicalSpec.build(
                doorUuid,
                takeoverId,
                generation,
                proofChallengeId,
                proofChallenge,
                memberId,
                credentialId,
                publicKeyDigest
        );
    }

    static byte[] buildProofCanonical(
            DoorLocalCredentials.ActiveCredentialSnapshot snapshot,
            byte[] takeoverId,
            long generation,
            byte[] proofChallengeId,
            byte[] proofChallenge
    ) {
        if (snapshot == null) {
            throw new IllegalArgumentException("TAKEOVER_SNAPSHOT_INVALID");
        }
        return buildProofCanonical(
                snapshot.doorUuid(),
                takeoverId,
                generation,
                proofChallengeId,
                proofChallenge,
                snapshot.memberId(),
                snapshot.credentialId(),
                snapshot.publicKey()
        );
    }

    /**
     * Validation runs before hashing, so only an on-curve key is digested; the digest covers all
     * 65 bytes including the 0x04 prefix.
     */
    static byte[] publicKeySha256(byte[] publicKey) {
        validateP256PublicKey(publicKey);
        try {
            return MessageDigest.getInstance("SHA-256").digest(publicKey);
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA256_UNAVAILABLE", exception);
        }
    }

    /**
     * Returns the offset just past the copied bytes so calls can be chained.
     */
    private static int append(byte[] destination, int offset, byte[] value) {
        System.arraycopy(value, 0, destination, offset, value.length);
        return offset + value.length;
    }

    private static void validateP256PublicKey(byte[] publicKey) {
        requireLength(publicKey, PUBLIC_KEY_BYTES, "TAKEOVER_PUBLIC_KEY_INVALID");
        // Any prefix other than 0x04 is rejected.
        if (publicKey[0] != 0x04) {
            throw new IllegalArgumentException("TAKEOVER_PUBLIC_KEY_INVALID");
        }
        BigInteger x = new BigInteger(1, Arrays.copyOfRange(publicKey, 1, 33));
        BigInteger y = new BigInteger(1, Arrays.copyOfRange(publicKey, 33, 65));
        // Each coordinate must be a field element below p before the curve equation is tested.
        if (x.compareTo(P256_PRIME) >= 0 || y.compareTo(P256_PRIME) >= 0) {
            throw new IllegalArgumentException("TAKEOVER_PUBLIC_KEY_INVALID");
        }
        // Both sides are reduced mod p so equal residues compare equal as BigInteger values.
        BigInteger lhs = y.multiply(y).mod(P256_PRIME);
        BigInteger rhs = x.multiply(x)
                .multiply(x)
                .add(P256_A.multiply(x))
                .add(P256_B)
                .mod(P256_PRIME);
        if (!lhs.equals(rhs)) {
            throw new IllegalArgumentException("TAKEOVER_PUBLIC_KEY_INVALID");
        }
    }

    private static void requireLength(byte[] value, int length, String error) {
        if (value == null || value.length != length) {
            throw new IllegalArgumentException(error);
        }
    }

    /**
     * Each byte becomes two uppercase hex characters; for example, byte 0x0A gives "0A" and byte
     * -1 gives "FF".
     */
    private static String toHex(byte[] value) {
        StringBuilder builder = new StringBuilder(value.length * 2);
        for (byte item : value) {
            builder.append(String.format(Locale.ROOT, "%02X", item));
        }
        return builder.toString();
    }
}
