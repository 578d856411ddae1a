/*
 * Runs the client side of an EC-JPAKE password-authenticated key exchange on the NIST P-256 curve,
 * keyed by a six-digit code, then turns the shared point into HKDF-SHA256 keys. The keys confirm
 * both sides and AES-GCM-decrypt a discovery payload. A ClientSession must be driven in order:
 * startRequest, acceptStartResponse, round2Request, acceptRound2Response, confirmRequest,
 * acceptConfirmResponse. Its flags reject any out-of-order call. Each round travels as base64url
 * of fixed-size uncompressed points and 32-byte scalars, and every public point carries a Schnorr
 * proof bound to its base, commitment and participant id. The static helpers are shared with
 * package-level hooks that rerun the math from fixed inputs.
 */
package com.example.myapplication;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.agreement.ecjpake.ECJPAKECurves;
import org.bouncycastle.math.ec.ECPoint;
import org.json.JSONObject;

final class DoorLanPakeProtocol {
    /**
     * Sent in every request, and the start response must echo exactly this string.
     */
    static final String PROTOCOL = "ecjpake-p256-sha256-v2";
    private static final String SERVER_ID = "server";
    private static final String CLIENT_ID = "client";
    /**
     * Prefix of the SHA-256 salt input for key derivation.
     */
    private static final byte[] LABEL = ascii("refu-door-lan-pake-v2");
    /**
     * HKDF info for the confirmation key. The next constant is the info for the discovery key.
     */
    private static final byte[] CONFIRM_INFO = ascii("refu-door-lan-pake-v2/confirm");
    private static final byte[] DISCOVERY_INFO = ascii("refu-door-lan-pake-v2/discovery");
    /**
     * Role labels put in front of the session and request ids before HMACing, so the client and
     * server confirmations always differ.
     */
    private static final byte[] CLIENT_CONFIRM = ascii("client-confirm");
    private static final byte[] SERVER_CONFIRM = ascii("server-confirm");
    /**
     * Prefix of the AES-GCM additional data that binds the discovery ciphertext to this session.
     */
    private static final byte[] DISCOVERY_AAD = ascii("refu-door-lan-pake-v2/discovery");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final BigInteger ORDER = ECJPAKECurves.NIST_P256.getN();
    private static final ECPoint GENERATOR = ECJPAKECurves.NIST_P256.getG().normalize();
    /**
     * Uncompressed P-256 point: one 0x04 byte, then 32-byte x and 32-byte y.
     */
    static final int POINT_BYTES = 65;
    static final int SCALAR_BYTES = 32;
    /**
     * 65*4 + 32*2 = 324 bytes: two public points, two proof commitments and two proof responses.
     */
    static final int ROUND1_BYTES = POINT_BYTES * 4 + SCALAR_BYTES * 2;
    /**
     * 65*2 + 32 = 162 bytes: one public point plus one proof.
     */
    static final int ROUND2_BYTES = POINT_BYTES * 2 + SCALAR_BYTES;
    /**
     * HMAC-SHA256 output length.
     */
    static final int CONFIRM_BYTES = 32;
    static final int REQUEST_ID_BYTES = 16;
    static final int SESSION_ID_BYTES = 16;
    static final int GCM_NONCE_BYTES = 12;

    private DoorLanPakeProtocol() {}

    /**
     * Produces 16 random bytes as 32 hex characters, the exact form that begin requires.
     */
    static String newClientRequestId() {
        byte[] requestId = new byte[REQUEST_ID_BYTES];
        RANDOM.nextBytes(requestId);
        return DoorLocalCredentials.toHex(requestId);
    }

    /**
     * Requires exactly six ASCII digits and a request id of exactly 32 hex characters. The digits'
     * UTF-8 bytes become the password as an unsigned big-endian integer, e.g. "123456" gives
     * 0x313233343536.
     */
    static ClientSession begin(String sixDigitCode, String clientRequestId) {
        if (sixDigitCode == null || !sixDigitCode.matches("[0-9]{6}")
                || !isHex(clientRequestId, REQUEST_ID_BYTES)) {
            throw new IllegalArgumentException("LAN_PAKE_INPUT_INVALID");
        }
        return new ClientSession(ascii(sixDigitCode), decodeHex(clientRequestId));
    }

    /**
     * Computes the client's shared x-coordinate from fixed client scalars and
     * the encoded server rounds.
     */
    static byte[] deriveMbedTlsVectorSharedX(
            String passwordText, byte[] clientX1, byte[] clientX2,
            String serverRound1, String serverRound2) throws Exception {
        // Both client scalars must be below the curve order. They are used directly instead of
        // being drawn at random.
        BigInteger x1 = scalar(clientX1);
        BigInteger x2 = scalar(clientX2);
        // Same password mapping as ClientSession. Zero is rejected because the exchange would then
        // not depend on the code.
        BigInteger password = new BigInteger(1, ascii(passwordText)).mod(ORDER);
        if (password.signum() == 0) throw new IllegalArgumentException("LAN_PAKE_INPUT_INVALID");
        ECPoint gx1 = GENERATOR.multiply(x1).normalize();
        ECPoint gx2 = GENERATOR.multiply(x2).normalize();
        Round1 server = decodeRound1(serverRound1);
        verify(GENERATOR, server.gx1, server.proof1, SERVER_ID);
        verify(GENERATOR, server.gx2, server.proof2, SERVER_ID);
        Round2 serverRound = decodeRound2(serverRound2);
        // The server's round-2 base is its first point plus both client points, the same sum
        // acceptRound2Response builds.
        ECPoint generator = server.gx1.add(gx1).add(gx2).normalize();
        verify(generator, serverRound.a, serverRound.proof, SERVER_ID);
        // Removes the server's second point times x2·password from A. This leaves only the terms
        // both sides can compute, then multiplies by x2.
        ECPoint adjustment = server.gx2.multiply(x2.multiply(password).mod(ORDER));
        ECPoint shared = serverRound.a.subtract(adjustment).multiply(x2).normalize();
        requireUsablePoint(shared);
        return xCoordinate(shared);
    }

    /**
     * Stateless check of both Schnorr proofs in a round-1 string under a caller-chosen participant
     * id.
     */
    static void verifyMbedTlsRound1(String encoded, String participantId) throws Exception {
        Round1 round = decodeRound1(encoded);
        verify(GENERATOR, round.gx1, round.proof1, participantId);
        verify(GENERATOR, round.gx2, round.proof2, participantId);
    }

    static byte[][] deriveV2KeysForTest(byte[] sharedX, byte[] sessionId, byte[] requestId)
            throws Exception {
        DerivedKeys keys = deriveKeys(sharedX, sessionId, requestId);
        try {
            // Returns copies in the order {confirm, discovery}. The finally block zeroes the
            // originals even if copying throws.
            return new byte[][] {Arrays.copyOf(keys.confirm, keys.confirm.length),
                    Arrays.copyOf(keys.discovery, keys.discovery.length)};
        } finally {
            keys.destroy();
        }
    }

    /**
     * Holds one exchange's secrets. The fields are x1/x2 and their public points gx1/gx2, the
     * server's round-1 points as gx3/gx4, the server's session id, the 32-byte shared x-coordinate
     * and the two derived keys.
     */
    static final class ClientSession {
        private final byte[] requestId;
        private final String encodedRound1;
        private BigInteger password;
        private BigInteger x1;
        private BigInteger x2;
        private ECPoint gx1;
        private ECPoint gx2;
        private ECPoint gx3;
        private ECPoint gx4;
        private byte[] sessionId;
        private byte[] keyingMaterial;
        private byte[] confirmKey;
        private byte[] discoveryKey;
        /**
         * Step flags. completed is also set by destroy, after which every step's state check
         * fails.
         */
        private boolean round1Accepted;
        private boolean round2Created;
        private boolean completed;

        private ClientSession(byte[] passwordBytes, byte[] requestId) {
            // The request id is copied, and the caller's password bytes are zeroed once converted.
            this.requestId = Arrays.copyOf(requestId, requestId.length);
            this.password = new BigInteger(1, passwordBytes).mod(ORDER);
            Arrays.fill(passwordBytes, (byte) 0);
            if (password.signum() == 0) throw new IllegalArgumentException("LAN_PAKE_INPUT_INVALID");
            x1 = randomScalar();
            x2 = randomScalar();
            gx1 = GENERATOR.multiply(x1).normalize();
            gx2 = GENERATOR.multiply(x2).normalize();
            // Round 1 is built once here, so repeated startRequest calls send identical points and
            // proofs. Any crypto failure surfaces as an IllegalStateException.
            try {
                encodedRound1 = encodeRound1(gx1, proof(GENERATOR, x1, gx1, CLIENT_ID),
                        gx2, proof(GENERATOR, x2, gx2, CLIENT_ID));
            } catch (Exception exception) {
                throw new IllegalStateException("LAN_PAKE_CRYPTO_UNAVAILABLE", exception);
            }
        }

        JSONObject startRequest() throws Exception {
            // May be repeated until a start response is accepted.
            ensure(!completed && !round1Accepted, "LAN_PAKE_STATE_INVALID");
            return new JSONObject().put("action", "start").put("protocol", PROTOCOL)
                    .put("clientRequestId", DoorLocalCredentials.toHex(requestId))
                    .put("round1", encodedRound1);
        }

        void acceptStartResponse(JSONObject response) throws Exception {
            // ok is checked first, so a server error code surfaces before the exact-field check.
            // That check rejects any response with keys beyond these four.
            requireOk(response); requireFields(response, "ok", "protocol", "sessionId", "round1");
            requireProtocol(response); ensure(!round1Accepted && !completed, "LAN_PAKE_STATE_INVALID");
            String sessionText = response.getString("sessionId");
            // The session id must be exactly 32 hex characters.
            if (!isHex(sessionText, SESSION_ID_BYTES)) throw new IllegalArgumentException("LAN_PAKE_SESSION_INVALID");
            Round1 server = decodeRound1(response.getString("round1"));
            // Both proofs are verified before any field is written, so a rejected response leaves
            // the session unchanged.
            verify(GENERATOR, server.gx1, server.proof1, SERVER_ID);
            verify(GENERATOR, server.gx2, server.proof2, SERVER_ID);
            gx3 = server.gx1; gx4 = server.gx2; sessionId = decodeHex(sessionText); round1Accepted = true;
        }

        JSONObject round2Request() throws Exception {
            ensure(round1Accepted && !round2Created && !completed, "LAN_PAKE_STATE_INVALID");
            // Client base is gx1 + gx3 + gx4, and the exponent is x2·password mod order. The proof
            // shows knowledge of that exponent over this base.
            ECPoint generator = gx1.add(gx3).add(gx4).normalize();
            requireUsablePoint(generator);
            BigInteger exponent = x2.multiply(password).mod(ORDER);
            ECPoint value = generator.multiply(exponent).normalize();
            // Set before the request is built, so round2Request cannot run twice.
            round2Created = true;
            return request("round2").put("round2", encodeRound2(value,
                    proof(generator, exponent, value, CLIENT_ID)));
        }

        void acceptRound2Response(JSONObject response) throws Exception {
            requireOk(response); requireFields(response, "ok", "round2");
            ensure(round2Created && keyingMaterial == null && !completed, "LAN_PAKE_STATE_INVALID");
            Round2 server = decodeRound2(response.getString("round2"));
            // Same base the server used for its A: its first point plus both client points.
            ECPoint generator = gx3.add(gx1).add(gx2).normalize();
            requireUsablePoint(generator);
            verify(generator, server.a, server.proof, SERVER_ID);
            ECPoint adjustment = gx4.multiply(x2.multiply(password).mod(ORDER));
            // Yields the base point times x2·x4·password·(x1+x3), the same point the server
            // derives from its side. Its x-coordinate becomes the keying material.
            ECPoint shared = server.a.subtract(adjustment).multiply(x2).normalize();
            requireUsablePoint(shared);
            keyingMaterial = xCoordinate(shared);
            // The password scalar is dropped once the shared point exists. The remaining secrets
            // are cleared by destroy.
            password = BigInteger.ZERO;
            DerivedKeys keys = deriveKeys(keyingMaterial, sessionId, requestId);
            // The DerivedKeys arrays are kept directly and zeroed later by destroy.
            confirmKey = keys.confirm;
            discoveryKey = keys.discovery;
        }

        JSONObject confirmRequest() throws Exception {
            ensure(keyingMaterial != null && !completed, "LAN_PAKE_STATE_INVALID");
            // HMAC of "client-confirm", 0, session id, request id under the confirm key, sent as
            // base64url.
            return request("confirm").put("clientConfirm",
                    b64(hmac(confirmKey, confirmation(CLIENT_CONFIRM))));
        }

        DoorBootstrapInfo acceptConfirmResponse(JSONObject response) throws Exception {
            // Exactly these four keys are allowed.
            requireOk(response); requireFields(response, "ok", "serverConfirm",
                    "discoveryNonce", "discoveryCiphertext");
            ensure(keyingMaterial != null && !completed, "LAN_PAKE_STATE_INVALID");
            // Must decode to exactly 32 bytes. MessageDigest.isEqual compares without stopping at
            // the first differing byte, and a mismatch throws before any decryption.
            byte[] confirm = b64decode(response.getString("serverConfirm"), CONFIRM_BYTES);
            if (!MessageDigest.isEqual(confirm, hmac(confirmKey, confirmation(SERVER_CONFIRM)))) {
                throw new IllegalArgumentException("LAN_PAKE_CONFIRM_REJECTED");
            }
            byte[] nonce = b64decode(response.getString("discoveryNonce"), GCM_NONCE_BYTES);
            // At least 17 bytes: the 16-byte GCM tag plus at least one byte of ciphertext.
            byte[] ciphertext = b64decodeAtLeast(response.getString("discoveryCiphertext"), 17);
            byte[] plaintext = decrypt(nonce, ciphertext);
            DoorBootstrapInfo info;
            // The finally block zeroes the plaintext and destroys the session whether parsing
            // succeeds or throws, so any failure here ends the session.
            try {
                info = DoorBootstrapInfo.parse(new String(plaintext, StandardCharsets.UTF_8));
                // Only the PAIRING_CODE mode is accepted from this exchange.
                if (info.mode() != DoorBootstrapInfo.Mode.PAIRING_CODE) {
                    throw new IllegalArgumentException("LAN_PAKE_DISCOVERY_INVALID");
                }
                completed = true;
            } finally {
                Arrays.fill(plaintext, (byte) 0); destroy();
            }
            return info;
        }

        /**
         * Zeroes key byte arrays in place. BigInteger is immutable, so the scalars can only be
         * replaced. Setting completed blocks every later step.
         */
        void destroy() {
            if (confirmKey != null) Arrays.fill(confirmKey, (byte) 0);
            if (discoveryKey != null) Arrays.fill(discoveryKey, (byte) 0);
            if (keyingMaterial != null) Arrays.fill(keyingMaterial, (byte) 0);
            password = BigInteger.ZERO; x1 = BigInteger.ZERO; x2 = BigInteger.ZERO;
            gx1 = gx2 = gx3 = gx4 = null; completed = true;
        }

        /**
         * Used only after a start response is accepted, since every caller's state check needs
         * round1Accepted or later.
         */
        private JSONObject request(String action) throws Exception {
            return new JSONObject().put("action", action).put("protocol", PROTOCOL)
                    .put("clientRequestId", DoorLocalCredentials.toHex(requestId))
                    .put("sessionId", DoorLocalCredentials.toHex(sessionId));
        }

        private byte[] confirmation(byte[] role) { return DoorLanPakeProtocol.confirmation(role, sessionId, requestId); }
        private byte[] decrypt(byte[] nonce, byte[] ciphertext) throws Exception {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // 128-bit tag. doFinal throws if the tag, nonce or additional data does not match.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(discoveryKey, "AES"),
                    new GCMParameterSpec(128, nonce)); cipher.updateAAD(aad()); return cipher.doFinal(ciphertext);
        }

        /**
         * Additional data is the discovery label, a zero byte, the session id and the request id.
         */
        private byte[] aad() { return discoveryAad(sessionId, requestId); }
    }

    /**
     * Non-interactive Schnorr proof. It picks a random v, commits V = base·v, hashes c and answers
     * r = v − secret·c mod order. Then public·c + base·r equals base·v.
     */
    private static Proof proof(ECPoint base, BigInteger secret, ECPoint public_, String participant)
            throws Exception {
        BigInteger nonce = randomScalar();
        ECPoint commitment = base.multiply(nonce).normalize();
        BigInteger challenge = proofChallenge(base, commitment, public_, participant);
        BigInteger response = nonce.subtract(secret.multiply(challenge)).mod(ORDER);
        return new Proof(commitment, response);
    }

    private static void verify(ECPoint base, ECPoint public_, Proof proof, String participant)
            throws Exception {
        // Rejects null, infinity or off-curve points, and any response outside [0, order).
        requireUsablePoint(base); requireUsablePoint(public_); requireUsablePoint(proof.v);
        if (proof.r.signum() < 0 || proof.r.compareTo(ORDER) >= 0) throw new IllegalArgumentException("LAN_PAKE_ROUND_INVALID");
        // The challenge is recomputed from the received commitment, so both sides must hash
        // identical encodings and participant ids.
        BigInteger challenge = proofChallenge(base, proof.v, public_, participant);
        ECPoint expected = public_.multiply(challenge).add(base.multiply(proof.r)).normalize();
        if (!expected.equals(proof.v)) throw new IllegalArgumentException("LAN_PAKE_ROUND_INVALID");
    }

    /**
     * Hashes base, commitment, public point and participant id, each length-prefixed so their
     * boundaries are unambiguous. The digest is reduced modulo the curve order.
     */
    private static BigInteger proofChallenge(
            ECPoint base, ECPoint commitment, ECPoint public_, String participant) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        updateLengthPrefixed(digest, point(base));
        updateLengthPrefixed(digest, point(commitment));
        updateLengthPrefixed(digest, point(public_));
        updateLengthPrefixed(digest, ascii(participant));
        return new BigInteger(1, digest.digest()).mod(ORDER);
    }

    private static void updateLengthPrefixed(MessageDigest digest, byte[] value) {
        // ByteBuffer is big-endian, so a 65-byte point gets the prefix 00 00 00 41.
        digest.update(ByteBuffer.allocate(4).putInt(value.length).array());
        digest.update(value);
    }

    private static String encodeRound1(ECPoint gx1, Proof p1, ECPoint gx2, Proof p2) {
        // Byte offsets 0, 65, 130, 195, 227 and 292, for a total of 324.
        return b64(join(point(gx1), point(gx2), point(p1.v), scalar(p1.r), point(p2.v), scalar(p2.r)));
    }

    private static Round1 decodeRound1(String encoded) {
        // Layout: gx1, gx2, proof1 V, proof1 r, proof2 V, proof2 r.
        byte[] raw = b64decode(encoded, ROUND1_BYTES);
        // Reads gx1 at 0 and gx2 at 65. Proof 1 is V at 130 and r at 195. Proof 2 is V at 227 and
        // r at 292.
        return new Round1(point(raw, 0),
                new Proof(point(raw, POINT_BYTES * 2), scalar(raw, POINT_BYTES * 3)),
                point(raw, POINT_BYTES),
                new Proof(point(raw, POINT_BYTES * 3 + SCALAR_BYTES), scalar(raw, POINT_BYTES * 4 + SCALAR_BYTES)));
    }

    private static String encodeRound2(ECPoint a, Proof p) {
        return b64(join(point(a), point(p.v), scalar(p.r)));
    }

    private static Round2 decodeRound2(String encoded) {
        byte[] raw = b64decode(encoded, ROUND2_BYTES);
        // A at 0, proof V at 65 and r at 130, for a total of 162 bytes.
        return new Round2(point(raw, 0), new Proof(point(raw, POINT_BYTES), scalar(raw, POINT_BYTES * 2)));
    }

    private static ECPoint point(byte[] raw, int offset) {
        byte[] encoded = Arrays.copyOfRange(raw, offset, offset + POINT_BYTES);
        // Only uncompressed encodings are accepted.
        if (encoded[0] != 0x04) throw new IllegalArgumentException("LAN_PAKE_ROUND_INVALID");
        try {
            ECPoint point = ECJPAKECurves.NIST_P256.getCurve().decodePoint(encoded).normalize();
            requireUsablePoint(point); return point;
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException("LAN_PAKE_ROUND_INVALID");
        }
    }

    private static byte[] point(ECPoint point) {
        // Encodes the normalized point uncompressed and checks its length and prefix before
        // returning.
        requireUsablePoint(point); byte[] y = point.normalize().getEncoded(false);
        if (y.length != POINT_BYTES || y[0] != 0x04) throw new IllegalStateException("LAN_PAKE_POINT_INVALID");
        return y;
    }

    private static void requireUsablePoint(ECPoint point) {
        if (point == null || point.isInfinity() || !point.isValid()) {
            throw new IllegalArgumentException("LAN_PAKE_ROUND_INVALID");
        }
    }

    /**
     * Rejection sampling over 32 random bytes until the value lies in [1, order). The P-256 order
     * is close to 2^256, so retries are rare.
     */
    private static BigInteger randomScalar() {
        byte[] bytes = new byte[SCALAR_BYTES]; BigInteger scalar;
        do { RANDOM.nextBytes(bytes); scalar = new BigInteger(1, bytes); }
        while (scalar.signum() == 0 || scalar.compareTo(ORDER) >= 0);
        Arrays.fill(bytes, (byte) 0); return scalar;
    }

    private static byte[] xCoordinate(ECPoint point) {
        // Bytes 1 to 32 of the uncompressed form, so leading zero bytes of x are kept.
        byte[] encoded = point(point); byte[] x = Arrays.copyOfRange(encoded, 1, 1 + SCALAR_BYTES);
        Arrays.fill(encoded, (byte) 0); return x;
    }

    private static BigInteger scalar(byte[] raw, int offset) {
        return scalar(Arrays.copyOfRange(raw, offset, offset + SCALAR_BYTES));
    }

    private static byte[] scalar(BigInteger value) { return fixed(value, SCALAR_BYTES); }

    /**
     * Left-pads to size. toByteArray is two's complement, so 2^255 comes back as 33 bytes with a
     * leading 0, which is stripped to 32.
     */
    private static byte[] fixed(BigInteger value, int size) {
        if (value == null || value.signum() < 0) throw new IllegalArgumentException("LAN_PAKE_SCALAR_INVALID");
        byte[] raw = value.toByteArray();
        if (raw.length == size + 1 && raw[0] == 0) raw = Arrays.copyOfRange(raw, 1, raw.length);
        if (raw.length > size) throw new IllegalArgumentException("LAN_PAKE_SCALAR_INVALID");
        byte[] output = new byte[size];
        System.arraycopy(raw, 0, output, size - raw.length, raw.length);
        return output;
    }

    private static BigInteger scalar(byte[] raw) {
        // Read as unsigned and rejected at or above the order. Zero passes this check.
        BigInteger scalar = new BigInteger(1, raw);
        if (scalar.compareTo(ORDER) >= 0) throw new IllegalArgumentException("LAN_PAKE_SCALAR_INVALID");
        return scalar;
    }

    private static byte[] join(byte[]... parts) {
        // Concatenates parts in argument order.
        int length = 0; for (byte[] part : parts) length += part.length;
        byte[] output = new byte[length]; int offset = 0;
        for (byte[] part : parts) { System.arraycopy(part, 0, output, offset, part.length); offset += part.length; }
        return output;
    }

    private static byte[] hmac(byte[] key, byte[] value) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(value);
    }

    private static byte[] hkdfExtract(byte[] salt, byte[] keyingMaterial) throws Exception {
        // HKDF extract: HMAC keyed by the salt over the shared x-coordinate.
        return hmac(salt, keyingMaterial);
    }

    private static DerivedKeys deriveKeys(
            byte[] keyingMaterial, byte[] sessionId, byte[] requestId) throws Exception {
        // Exact lengths are required: 32-byte keying material, 16-byte session id and 16-byte
        // request id.
        if (keyingMaterial == null || keyingMaterial.length != SCALAR_BYTES
                || sessionId == null || sessionId.length != SESSION_ID_BYTES
                || requestId == null || requestId.length != REQUEST_ID_BYTES) {
            throw new IllegalArgumentException("LAN_PAKE_KEY_INPUT_INVALID");
        }
        // The pseudorandom key is zeroed after both 32-byte keys are expanded from it.
        byte[] prk = hkdfExtract(salt(sessionId, requestId), keyingMaterial);
        try {
            return new DerivedKeys(hkdfExpand(prk, CONFIRM_INFO, 32),
                    hkdfExpand(prk, DISCOVERY_INFO, 32));
        } finally { Arrays.fill(prk, (byte) 0); }
    }

    private static byte[] salt(byte[] sessionId, byte[] requestId) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // Salt is SHA-256 of the label, a zero byte, the session id and the request id.
        digest.update(LABEL); digest.update((byte) 0); digest.update(sessionId); digest.update(requestId);
        return digest.digest();
    }

    private static byte[] confirmation(byte[] label, byte[] sessionId, byte[] requestId) {
        // Role label, zero byte, session id, request id. Both confirmations differ only in the
        // label.
        ByteBuffer value = ByteBuffer.allocate(label.length + 1 + sessionId.length + requestId.length);
        value.put(label).put((byte) 0).put(sessionId).put(requestId); return value.array();
    }

    private static byte[] discoveryAad(byte[] sessionId, byte[] requestId) {
        ByteBuffer value = ByteBuffer.allocate(DISCOVERY_AAD.length + 1 + sessionId.length + requestId.length);
        value.put(DISCOVERY_AAD).put((byte) 0).put(sessionId).put(requestId); return value.array();
    }

    /**
     * HKDF expand: each block is HMAC(prk, previous block, info, counter byte). For 32 bytes it
     * runs once, with an empty previous block and counter 1.
     */
    private static byte[] hkdfExpand(byte[] prk, byte[] info, int length) throws Exception {
        byte[] previous = new byte[0];
        byte[] output = new byte[length];
        int generated = 0;
        int counter = 1;
        while (generated < length) {
            ByteBuffer block = ByteBuffer.allocate(previous.length + info.length + 1);
            block.put(previous).put(info).put((byte) counter++);
            byte[] next = hmac(prk, block.array());
            // Each consumed block is zeroed before being replaced.
            Arrays.fill(previous, (byte) 0);
            previous = next;
            int copied = Math.min(previous.length, length - generated);
            System.arraycopy(previous, 0, output, generated, copied);
            generated += copied;
        }
        Arrays.fill(previous, (byte) 0);
        return output;
    }

    /**
     * Adds an exact-length requirement on top of the shared decoding checks.
     */
    private static byte[] b64decode(String value, int expectedLength) {
        byte[] decoded = b64decodeAtLeast(value, expectedLength);
        if (decoded.length != expectedLength) {
            throw new IllegalArgumentException("LAN_PAKE_ENCODING_INVALID");
        }
        return decoded;
    }

    private static byte[] b64decodeAtLeast(String value, int minimumLength) {
        // Accepts only unpadded base64url characters, at most 1024 of them.
        if (value == null || value.length() > 1024 || !value.matches("[A-Za-z0-9_-]+")) {
            throw new IllegalArgumentException("LAN_PAKE_ENCODING_INVALID");
        }
        try {
            byte[] decoded = DoorUrlBase64.decode(value);
            // Decoded output must be between minimumLength and 4096 bytes. Decoder errors and this
            // check both map to one encoding code.
            if (decoded.length < minimumLength || decoded.length > 4096) {
                throw new IllegalArgumentException("LAN_PAKE_ENCODING_INVALID");
            }
            return decoded;
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException("LAN_PAKE_ENCODING_INVALID");
        }
    }

    private static String b64(byte[] value) { return DoorUrlBase64.encode(value); }
    private static byte[] ascii(String value) { return value.getBytes(StandardCharsets.UTF_8); }
    private static boolean isHex(String value, int bytes) {
        // Case-insensitive. The string must have exactly bytes*2 characters, e.g. 32 for 16 bytes.
        return value != null && value.matches("(?i)[0-9a-f]{" + bytes * 2 + "}");
    }
    private static byte[] decodeHex(String value) { return DoorLocalCredentials.fromHex(value); }
    private static void ensure(boolean condition, String code) {
        // State violations use IllegalStateException, while bad peer input uses
        // IllegalArgumentException.
        if (!condition) throw new IllegalStateException(code);
    }
    private static void requireOk(JSONObject response) {
        // A missing or false ok reports the server's own "code" field, falling back to
        // LAN_PAKE_REJECTED.
        if (response == null || !response.optBoolean("ok", false)) {
            throw new IllegalArgumentException(response == null ? "LAN_PAKE_RESPONSE_INVALID"
                    : response.optString("code", "LAN_PAKE_REJECTED"));
        }
    }
    private static void requireProtocol(JSONObject response) {
        if (!PROTOCOL.equals(response.optString("protocol", ""))) {
            throw new IllegalArgumentException("LAN_PAKE_PROTOCOL_INVALID");
        }
    }
    private static void requireFields(JSONObject response, String... names) {
        // The key count must equal the number of names, and each named key must exist and be
        // non-null. So no extra or missing keys are allowed.
        if (response == null || response.length() != names.length) {
            throw new IllegalArgumentException("LAN_PAKE_RESPONSE_INVALID");
        }
        for (String name : names) if (!response.has(name) || response.isNull(name)) {
            throw new IllegalArgumentException("LAN_PAKE_RESPONSE_INVALID");
        }
    }

    /**
     * v is the commitment point and r the response scalar.
     */
    private static final class Proof { final ECPoint v; final BigInteger r; Proof(ECPoint v, BigInteger r) { this.v = v; this.r = r; } }
    private static final class Round1 {
        final ECPoint gx1; final Proof proof1; final ECPoint gx2; final Proof proof2;
        Round1(ECPoint gx1, Proof p1, ECPoint gx2, Proof p2) { this.gx1 = gx1; this.proof1 = p1; this.gx2 = gx2; this.proof2 = p2; }
    }
    private static final class Round2 {
        final ECPoint a; final Proof proof;
        Round2(ECPoint a, Proof proof) { this.a = a; this.proof = proof; }
    }
    /**
     * Destroy zeroes both key arrays in place, which also clears any holder sharing those arrays.
     */
    private static final class DerivedKeys {
        final byte[] confirm; final byte[] discovery;
        DerivedKeys(byte[] confirm, byte[] discovery) { this.confirm = confirm; this.discovery = discovery; }
        void destroy() { Arrays.fill(confirm, (byte) 0); Arrays.fill(discovery, (byte) 0); }
    }
}
