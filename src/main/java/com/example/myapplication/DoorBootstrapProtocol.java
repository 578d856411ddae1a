/*
 * Builds the fixed 50-byte arm request: two constant header bytes, the 16-byte nonce at offset 2,
 * then the 32-byte public key hash at offset 18. A null input or one of the wrong length is
 * rejected.
 */
package com.example.myapplication;

final class DoorBootstrapProtocol {
    private static final int NONCE_BYTES = 16;
    private static final int PUBLIC_KEY_HASH_BYTES = 32;

    private DoorBootstrapProtocol() {
    }

    static byte[] buildArmRequest(byte[] nonce, byte[] publicKeyHash) {
        if (nonce == null || nonce.length != NONCE_BYTES
                || publicKeyHash == null || publicKeyHash.length != PUBLIC_KEY_HASH_BYTES) {
            throw new IllegalArgumentException("BOOTSTRAP_ARM_INPUT_INVALID");
        }
        byte[] request = new byte[2 + NONCE_BYTES + PUBLIC_KEY_HASH_BYTES];
        request[0] = (byte) 0xA5;
        request[1] = 10;
        System.arraycopy(nonce, 0, request, 2, NONCE_BYTES);
        System.arraycopy(publicKeyHash, 0, request, 2 + NONCE_BYTES, PUBLIC_KEY_HASH_BYTES);
        return request;
    }
}
