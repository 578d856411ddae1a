/*
 * Manages P-256 signing keys in the Android keystore under aliases built from ids.
 * createOrGetPublicKey creates a key on first use and exports its public point as 65-byte
 * uncompressed SEC1. sign signs a transcript with SHA256withECDSA and strictly converts the DER
 * result to 64-byte r followed by s. Each operation loads the keystore anew. Every method except
 * createOrGetPublicKey and sign reports failure as false rather than throwing.
 */
package com.example.myapplication;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Enumeration;

final class DoorCredentialCrypto {
    private DoorCredentialCrypto() {
    }

    static String keyAlias(String keyId) {
        return "rfacc_v3_" + keyId;
    }

    /**
     * The generation is written in lowercase hex, so generation 255 yields the suffix ff.
     */
    static String stagedRecoveryKeyAlias(String pairingId, long generation) {
        return "rfacc_v3_recovery_" + pairingId + "_" + Long.toHexString(generation);
    }

    /**
     * Matches the prefix followed by exactly 32 hex digits, in either case. Staged recovery
     * aliases have recovery_ after the prefix, so they never match.
     */
    static boolean isNormalPairingKeyAlias(String alias) {
        return alias != null && alias.matches("(?i)rfacc_v3_[0-9a-f]{32}");
    }

    /**
     * Deletes every matching alias except activeAlias, compared case-sensitively. Returns false on
     * any exception, and deletions made before the failure remain.
     */
    static boolean cleanupOrphanedPairingKeys(String activeAlias) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            for (Enumeration<String> aliases = keyStore.aliases();
                 aliases.hasMoreElements();) {
                String alias = aliases.nextElement();
                if (isNormalPairingKeyAlias(alias) && !alias.equals(activeAlias)) {
                    keyStore.deleteEntry(alias);
                }
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * True only when the alias exists and holds a private key.
     */
    static boolean hasKey(String alias) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            return keyStore.containsAlias(alias)
                    && keyStore.getKey(alias, null) instanceof PrivateKey;
        } catch (Exception ignored) {
            return false;
        }
    }

    static boolean deleteKey(String alias) {
        // An empty or absent alias counts as already deleted.
        if (alias == null || alias.isEmpty()) return true;
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (keyStore.containsAlias(alias)) keyStore.deleteEntry(alias);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * A key pair is generated only when the alias is absent. The public key is read from the
     * certificate the keystore keeps for that alias.
     */
    static byte[] createOrGetPublicKey(String alias) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (!keyStore.containsAlias(alias)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_EC,
                    "AndroidKeyStore");
            generator.initialize(new KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .build());
            generator.generateKeyPair();
            keyStore.load(null);
        }
        return sec1((ECPublicKey) keyStore.getCertificate(alias).getPublicKey());
    }

    /**
     * Throws IllegalStateException when the alias has no key, and returns 64 raw bytes rather than
     * DER.
     */
    static byte[] sign(String alias, byte[] transcript) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, null);
        if (privateKey == null) throw new IllegalStateException("KEY_UNAVAILABLE");
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(privateKey);
        signature.update(transcript);
        return derToRaw(signature.sign());
    }

    /**
     * Output is the 0x04 prefix, X in bytes 1 to 32 and Y in bytes 33 to 64.
     */
    static byte[] sec1(ECPublicKey publicKey) {
        byte[] output = new byte[65];
        output[0] = 0x04;
        copyUnsigned(publicKey.getW().getAffineX(), output, 1);
        copyUnsigned(publicKey.getW().getAffineY(), output, 33);
        return output;
    }

    /**
     * The expected layout is 0x30, a length, then two INTEGERs. The smallest valid case, 30 06 02
     * 01 r 02 01 s, is 8 bytes. cursor is a one-element array so the helpers share and advance one
     * position. r and s are right-aligned in their 32-byte halves, so a 31-byte r lands at offset
     * 1.
     */
    static byte[] derToRaw(byte[] der) {
        if (der == null || der.length < 8 || der[0] != 0x30) {
            throw new IllegalArgumentException("Invalid ECDSA DER signature");
        }
        int[] cursor = new int[] {1};
        int sequenceLength = readLength(der, cursor);
        if (sequenceLength != der.length - cursor[0]) {
            throw new IllegalArgumentException("Invalid ECDSA DER sequence length");
        }
        byte[] r = readPositiveInteger(der, cursor);
        byte[] s = readPositiveInteger(der, cursor);
        if (cursor[0] != der.length) {
            throw new IllegalArgumentException("Trailing DER data");
        }
        byte[] raw = new byte[64];
        System.arraycopy(r, 0, raw, 32 - r.length, r.length);
        System.arraycopy(s, 0, raw, 64 - s.length, s.length);
        return raw;
    }

    /**
     * Short form is one byte below 128. Long form allows only 0x81 or 0x82 followed by a non-zero
     * first byte and a value of at least 128. So 81 46 is rejected as non-minimal, while 81 80
     * gives 128.
     */
    private static int readLength(byte[] input, int[] cursor) {
        if (cursor[0] >= input.length) throw new IllegalArgumentException("Truncated DER");
        int first = input[cursor[0]++] & 0xff;
        if ((first & 0x80) == 0) return first;
        int count = first & 0x7f;
        if (count == 0 || count > 2 || cursor[0] + count > input.length) {
            throw new IllegalArgumentException("Invalid DER length");
        }
        if ((input[cursor[0]] & 0xff) == 0) {
            throw new IllegalArgumentException("Non-minimal DER length");
        }
        int length = 0;
        for (int index = 0; index < count; ++index) {
            length = (length << 8) | (input[cursor[0]++] & 0xff);
        }
        if (length < 128) throw new IllegalArgumentException("Non-minimal DER length");
        return length;
    }

    /**
     * A set top bit means negative and is rejected. A leading 00 is allowed only before a byte
     * with its top bit set and is then stripped, so a 33-byte 00 80… value becomes 32 bytes. A
     * lone 00, the value zero, strips to length 0 and is rejected.
     */
    private static byte[] readPositiveInteger(byte[] input, int[] cursor) {
        if (cursor[0] >= input.length || input[cursor[0]++] != 0x02) {
            throw new IllegalArgumentException("Missing DER integer");
        }
        int length = readLength(input, cursor);
        if (length == 0 || cursor[0] + length > input.length) {
            throw new IllegalArgumentException("Invalid DER integer");
        }
        int start = cursor[0];
        cursor[0] += length;
        if ((input[start] & 0x80) != 0) throw new IllegalArgumentException("Negative DER integer");
        if (length > 1 && input[start] == 0 && (input[start + 1] & 0x80) == 0) {
            throw new IllegalArgumentException("Non-minimal DER integer");
        }
        if (input[start] == 0) {
            ++start;
            --length;
        }
        if (length == 0 || length > 32) {
            throw new IllegalArgumentException("DER integer out of range");
        }
        byte[] value = new byte[length];
        System.arraycopy(input, start, value, 0, length);
        return value;
    }

    /**
     * toByteArray may add a leading sign byte, giving 33 bytes. Bytes beyond the last 32 are
     * dropped. Shorter values are right-aligned over the zero-filled array, so a value of 1 lands
     * at offset plus 31.
     */
    private static void copyUnsigned(BigInteger value, byte[] output, int offset) {
        byte[] encoded = value.toByteArray();
        int start = encoded.length > 32 ? encoded.length - 32 : 0;
        int length = encoded.length - start;
        if (length > 32) throw new IllegalArgumentException("Invalid P-256 coordinate");
        System.arraycopy(encoded, start, output, offset + 32 - length, length);
    }
}
