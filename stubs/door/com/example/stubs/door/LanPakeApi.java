package com.example.stubs.door;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.crypto.agreement.ecjpake.ECJPAKECurve;
import org.bouncycastle.crypto.agreement.ecjpake.ECJPAKECurves;
import org.bouncycastle.crypto.agreement.ecjpake.ECJPAKEUtil;
import org.bouncycastle.math.ec.ECPoint;
import org.json.JSONObject;

/**
 * Stands in for the door's LAN pairing-code PAKE (POST /api/v1/pairing-codes/lan-pake, actions
 * start / round2 / confirm): EC J-PAKE over P-256 with BouncyCastle's curve and J-PAKE arithmetic,
 * ids "server"/"client". The Schnorr proofs hash length-prefixed uncompressed SEC1 points and the
 * id (BouncyCastle's own proof hash uses compressed points, so it is not used). Keys come from
 * HKDF-SHA256 of the shared x; the confirm step answers with the pairing_code discovery JSON under
 * AES-GCM. The password is the door's current pairing code; a failed confirmation costs it an attempt.
 */
public final class LanPakeApi {
    static final String PROTOCOL = "ecjpake-p256-sha256-v2";
    private static final ECJPAKECurve P256 = ECJPAKECurves.NIST_P256;
    private static final BigInteger N = P256.getN();
    private static final ECPoint G = P256.getG();
    private static final String LABEL = "refu-door-lan-pake-v2";

    private final Door door;
    private final Map<String, Session> sessions = new HashMap<>();

    private static final class Session {
        final byte[] requestId;
        final byte[] sessionId = Door.unhex(Door.hex(16));
        final Door.PairingCode code;
        final BigInteger s;
        final BigInteger x3 = ECJPAKEUtil.generateX1(N, Door.RANDOM);
        final BigInteger x4 = ECJPAKEUtil.generateX1(N, Door.RANDOM);
        ECPoint gx1;
        ECPoint gx2;
        byte[] confirmKey;
        byte[] discoveryKey;

        Session(byte[] requestId, Door.PairingCode code) throws Exception {
            this.requestId = requestId;
            this.code = code;
            s = ECJPAKEUtil.calculateS(N, code.code.getBytes(StandardCharsets.US_ASCII));
        }
    }

    private LanPakeApi(Door door) {
        this.door = door;
    }

    public static void install(Door door) {
        LanPakeApi api = new LanPakeApi(door);
        door.route("POST", "/api/v1/pairing-codes/lan-pake", false, r -> api.handle(r.json()));
    }

    private JSONObject handle(JSONObject in) throws Exception {
        if (!PROTOCOL.equals(in.optString("protocol"))) throw new Door.Failure(400, "INVALID_LAN_PAKE");
        String action = in.optString("action");
        if (action.equals("start")) return start(in);
        Session session = sessions.get(in.optString("sessionId").toUpperCase());
        if (session == null || !Arrays.equals(session.requestId, Door.unhex(in.optString("clientRequestId")))) {
            throw new Door.Failure(404, "PAIRING_SESSION_EXPIRED");
        }
        if (action.equals("round2")) return round2(session, in);
        if (action.equals("confirm")) return confirm(session, in);
        throw new Door.Failure(400, "INVALID_LAN_PAKE");
    }

    private JSONObject start(JSONObject in) throws Exception {
        Door.PairingCode current = null;
        for (Door.PairingCode c : door.pairingCodes) {
            if (!c.used && c.attemptsLeft > 0 && System.currentTimeMillis() < c.expiresAtMillis) current = c;
        }
        if (current == null) throw new Door.Failure(409, unusable());
        Session session = new Session(Door.unhex(in.optString("clientRequestId")), current);
        byte[] r1 = b64(in.optString("round1"), 324);
        session.gx1 = point(r1, 0);
        session.gx2 = point(r1, 65);
        verify(G, session.gx1, point(r1, 130), scalar(r1, 195), "client");
        verify(G, session.gx2, point(r1, 227), scalar(r1, 292), "client");
        ECPoint gx3 = ECJPAKEUtil.calculateGx(G, session.x3);
        ECPoint gx4 = ECJPAKEUtil.calculateGx(G, session.x4);
        sessions.put(Door.hexUpper(session.sessionId), session);
        return new JSONObject().put("ok", true).put("protocol", PROTOCOL)
                .put("sessionId", Door.hexUpper(session.sessionId))
                .put("round1", b64(join(enc(gx3), enc(gx4), proof(G, session.x3, gx3), proof(G, session.x4, gx4))));
    }

    /** Why no code can start a PAKE, told by the newest code in a code DoorLanPakeClient passes on. */
    private String unusable() {
        Door.PairingCode c = door.pairingCodes.isEmpty() ? null : door.pairingCodes.get(door.pairingCodes.size() - 1);
        if (c == null) return "PAIRING_UNAVAILABLE";
        return c.used || System.currentTimeMillis() >= c.expiresAtMillis ? "PAIRING_CODE_EXPIRED" : "PAIRING_CODE_LOCKED";
    }

    private JSONObject round2(Session session, JSONObject in) throws Exception {
        ECPoint gx3 = ECJPAKEUtil.calculateGx(G, session.x3);
        ECPoint gx4 = ECJPAKEUtil.calculateGx(G, session.x4);
        byte[] r2 = b64(in.optString("round2"), 162);
        ECPoint a = point(r2, 0);
        verify(ECJPAKEUtil.calculateGA(session.gx1, gx3, gx4), a, point(r2, 65), scalar(r2, 130), "client");
        ECPoint base = ECJPAKEUtil.calculateGA(gx3, session.gx1, session.gx2);
        BigInteger x4s = ECJPAKEUtil.calculateX2s(N, session.x4, session.s);
        ECPoint b = ECJPAKEUtil.calculateA(base, x4s);
        BigInteger sharedX = ECJPAKEUtil.calculateKeyingMaterial(N, session.gx2, session.x4, session.s, a);
        byte[] ikm = fixed(sharedX);
        byte[] prk = hmac(sha256(LABEL.getBytes(StandardCharsets.US_ASCII), new byte[1], session.sessionId, session.requestId), ikm);
        session.confirmKey = hmac(prk, join((LABEL + "/confirm").getBytes(StandardCharsets.US_ASCII), new byte[] {1}));
        session.discoveryKey = hmac(prk, join((LABEL + "/discovery").getBytes(StandardCharsets.US_ASCII), new byte[] {1}));
        return new JSONObject().put("ok", true).put("round2", b64(join(enc(b), proof(base, x4s, b))));
    }

    private JSONObject confirm(Session session, JSONObject in) throws Exception {
        sessions.remove(Door.hexUpper(session.sessionId));
        if (session.confirmKey == null) throw new Door.Failure(409, "INVALID_LAN_PAKE");
        byte[] expected = hmac(session.confirmKey, role("client-confirm", session));
        if (!MessageDigest.isEqual(expected, b64(in.optString("clientConfirm"), 32))) {
            session.code.attemptsLeft--;
            throw new Door.Failure(403, session.code.attemptsLeft == 0 ? "PAIRING_CODE_LOCKED" : "PAIRING_CODE_INVALID");
        }
        Door.PairingCode c = session.code;
        // the parser takes a flat object with unescaped strings, so it is written by hand
        String discovery = "{\"version\":1,\"mode\":\"pairing_code\",\"doorUuid\":\"" + door.uuid + "\",\"doorId\":\"" + door.id
                + "\",\"https\":\"https://" + Door.ADDRESS + "\",\"certificateSha256\":\"" + door.pin + "\",\"generation\":"
                + c.generation + ",\"discoveryToken\":\"" + c.discoveryToken + "\",\"expiresInSeconds\":"
                + Math.max(1L, (c.expiresAtMillis - System.currentTimeMillis()) / 1000L) + "}";
        byte[] nonce = Door.unhex(Door.hex(12));
        Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
        gcm.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(session.discoveryKey, "AES"), new GCMParameterSpec(128, nonce));
        gcm.updateAAD(join((LABEL + "/discovery").getBytes(StandardCharsets.US_ASCII), new byte[1], session.sessionId, session.requestId));
        return new JSONObject().put("ok", true)
                .put("serverConfirm", b64(hmac(session.confirmKey, role("server-confirm", session))))
                .put("discoveryNonce", b64(nonce))
                .put("discoveryCiphertext", b64(gcm.doFinal(discovery.getBytes(StandardCharsets.UTF_8))));
    }

    private static byte[] role(String label, Session s) {
        return join(label.getBytes(StandardCharsets.US_ASCII), new byte[1], s.sessionId, s.requestId);
    }

    /** Schnorr proof V | r with r = v - x·c, c = H(base, V, X, "server"). */
    private static byte[] proof(ECPoint base, BigInteger x, ECPoint big) throws Exception {
        BigInteger v = ECJPAKEUtil.generateX1(N, Door.RANDOM);
        ECPoint vPoint = base.multiply(v).normalize();
        BigInteger c = challenge(base, vPoint, big, "server");
        return join(enc(vPoint), fixed(v.subtract(x.multiply(c)).mod(N)));
    }

    private static void verify(ECPoint base, ECPoint big, ECPoint v, BigInteger r, String id) throws Exception {
        if (!big.multiply(challenge(base, v, big, id)).add(base.multiply(r)).normalize().equals(v)) {
            throw new Door.Failure(400, "INVALID_LAN_PAKE");
        }
    }

    private static BigInteger challenge(ECPoint base, ECPoint v, ECPoint big, String id) throws Exception {
        MessageDigest d = MessageDigest.getInstance("SHA-256");
        for (byte[] part : new byte[][] {enc(base), enc(v), enc(big), id.getBytes(StandardCharsets.US_ASCII)}) {
            d.update(ByteBuffer.allocate(4).putInt(part.length).array());
            d.update(part);
        }
        return new BigInteger(1, d.digest()).mod(N);
    }

    private static ECPoint point(byte[] raw, int offset) throws Door.Failure {
        try {
            ECPoint p = P256.getCurve().decodePoint(Arrays.copyOfRange(raw, offset, offset + 65)).normalize();
            if (p.isInfinity() || !p.isValid()) throw new IllegalArgumentException();
            return p;
        } catch (RuntimeException e) {
            throw new Door.Failure(400, "INVALID_LAN_PAKE");
        }
    }

    private static BigInteger scalar(byte[] raw, int offset) {
        return new BigInteger(1, Arrays.copyOfRange(raw, offset, offset + 32));
    }

    private static byte[] enc(ECPoint p) {
        return p.normalize().getEncoded(false);
    }

    private static byte[] fixed(BigInteger v) {
        byte[] raw = v.toByteArray();
        byte[] out = new byte[32];
        int n = Math.min(raw.length, 32);
        System.arraycopy(raw, raw.length - n, out, 32 - n, n);
        return out;
    }

    private static byte[] hmac(byte[] key, byte[] value) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(value);
    }

    private static byte[] sha256(byte[]... parts) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(join(parts));
    }

    private static byte[] join(byte[]... parts) {
        ByteBuffer b = ByteBuffer.allocate(Arrays.stream(parts).mapToInt(p -> p.length).sum());
        for (byte[] p : parts) b.put(p);
        return b.array();
    }

    private static String b64(byte[] b) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static byte[] b64(String s, int length) throws Door.Failure {
        try {
            byte[] b = Base64.getUrlDecoder().decode(s);
            if (b.length == length) return b;
        } catch (IllegalArgumentException ignored) {
            // falls through to the rejection
        }
        throw new Door.Failure(400, "INVALID_LAN_PAKE");
    }
}
