/*
 * Registers six POST routes on the door that run two recovery flows, keeping their sessions in
 * in-memory maps keyed by random hex cookies. The bootstrap flow uses up the door's bootstrap
 * grant once its grant, generation and key hash match before expiry. The bootstrap cookie then
 * lets the caller add an administrator member, open a pairing for it and approve a claimed
 * pairing. Approval needs a six-digit SAS: the first three bytes of the SHA-256 of the key's
 * 65-byte SEC1 form, mod 1,000,000. A successful approval ends the bootstrap session. The takeover
 * flow checks the request's takeover id, generation, member, credential and key hash against the
 * door's open takeover, then hands out a challenge that is removed at completion. A valid
 * signature over the concatenated proof fields makes the credential's member an enabled
 * administrator and clears the takeover.
 */
package com.example.stubs.door;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.interfaces.ECPublicKey;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import org.json.JSONObject;

/**
 * Stands in for the door's recovery endpoints. Physical recovery: the grant the BLE face issued
 * (door.bootstrapGrant) opens a bootstrap session (cookie refu_bootstrap_session) that creates an
 * administrator, a pairing for it, and approves that pairing once its SAS matches. Computer-
 * authorised takeover: within the BOOT window of door.takeover, a session (cookie
 * refu_admin_recovery_session) hands out a challenge whose REFU-C6-ADMIN-TAKEOVER-PROOF-V1
 * signature by the target credential makes its member an administrator.
 */
final class RecoveryApi {
    private static final String BOOTSTRAP_COOKIE = "refu_bootstrap_session=";
    private static final String TAKEOVER_COOKIE = "refu_admin_recovery_session=";
    private final AdminApi admin;
    private final Door door;
    /** bootstrap cookie -> expiry */
    private final Map<String, Long> bootstrapSessions = new HashMap<>();
    /** takeover cookie -> {challengeId hex, challenge hex} */
    private final Map<String, String[]> takeoverSessions = new HashMap<>();

    private RecoveryApi(AdminApi admin) {
        this.admin = admin;
        this.door = admin.door;
    }

    static void install(AdminApi admin) {
        RecoveryApi api = new RecoveryApi(admin);
        Door door = admin.door;
        door.route("POST", "/api/v1/bootstrap/session", r -> api.bootstrapSession(r.json()));
        door.route("POST", "/api/v1/bootstrap/users", r -> api.bootstrapUser(api.bootstrap(r), r.json()));
        door.route("POST", "/api/v1/pairings", r -> api.pairing(api.bootstrap(r), r.json()));
        door.route("POST", "/api/v1/pairings/approve", r -> api.approve(api.bootstrap(r), r.json()));
        door.route("POST", "/api/v1/admin-recovery/session", r -> api.takeoverSession(r.json()));
        door.route("POST", "/api/v1/admin-recovery/complete", r -> api.takeoverComplete(r, r.json()));
    }

    private static String cookie(Door.Request r, String name) {
        String header = String.valueOf(r.header("Cookie"));
        int at = header.indexOf(name);
        return at < 0 ? "" : header.substring(at + name.length()).split(";")[0].trim().toUpperCase(Locale.ROOT);
    }

    private static Door.Reply withCookie(JSONObject body, String cookie) {
        Door.Reply reply = new Door.Reply(200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
        reply.headers.put("Set-Cookie", cookie + "; Path=/api/v1; Secure; HttpOnly");
        return reply;
    }

    // ---- physical recovery ----

    private Door.Reply bootstrapSession(JSONObject in) throws Exception {
        admin.up();
        Door.BootstrapGrant g = door.bootstrapGrant;
        if (g == null || !g.grant.equalsIgnoreCase(in.optString("grant")) || g.generation != in.optLong("generation")
                || !g.publicKeySha256.equalsIgnoreCase(in.optString("publicKeySha256"))
                || System.currentTimeMillis() >= g.expiresAtMillis) {
            throw new Door.Failure(403, "BOOTSTRAP_GRANT_REJECTED");
        }
        door.bootstrapGrant = null;
        String session = Door.hex(16);
        bootstrapSessions.put(session, g.expiresAtMillis);
        return withCookie(Door.Reply.ok(), BOOTSTRAP_COOKIE + session);
    }

    private String bootstrap(Door.Request r) throws Door.Failure {
        admin.up();
        String session = cookie(r, BOOTSTRAP_COOKIE);
        Long expires = bootstrapSessions.get(session);
        if (expires == null || System.currentTimeMillis() >= expires) throw new Door.Failure(401, "BOOTSTRAP_SESSION_REQUIRED");
        return session;
    }

    private JSONObject bootstrapUser(String session, JSONObject in) throws Exception {
        String name = in.optString("name").trim();
        if (name.isEmpty() || name.length() > 64) throw new Door.Failure(400, "BOOTSTRAP_MEMBER_INVALID");
        Door.Member m = door.addMember(name, "", "");
        m.administrator = true;
        return Door.Reply.ok().put("user", new JSONObject().put("id", m.id));
    }

    private JSONObject pairing(String session, JSONObject in) throws Exception {
        Door.Member m = door.members.get(in.optString("memberId").toUpperCase(Locale.ROOT));
        if (m == null || m.archived) throw new Door.Failure(404, "BOOTSTRAP_PAIRING_INVALID");
        Door.Pairing p = new Door.Pairing(m.id);
        door.pairings.put(p.id, p);
        return Door.Reply.ok().put("doorUuid", door.uuid).put("memberId", m.id).put("certificateSha256", door.pin)
                .put("pairingId", p.id).put("pairingSecret", p.secret).put("serverNonce", p.serverNonce);
    }

    /** Approves a claimed pairing whose SAS (as PairingApi.claim computes it) the administrator confirmed. */
    private JSONObject approve(String session, JSONObject in) throws Exception {
        Door.Pairing p = door.pairings.get(in.optString("pairingId").toUpperCase(Locale.ROOT));
        if (p == null || !p.state.equals("claimed")) throw new Door.Failure(409, "BOOTSTRAP_APPROVAL_FAILED");
        byte[] h = MessageDigest.getInstance("SHA-256").digest(sec1(p.publicKey));
        int sas = ((h[0] & 0xff) << 16 | (h[1] & 0xff) << 8 | (h[2] & 0xff)) % 1_000_000;
        if (!String.format(Locale.ROOT, "%06d", sas).equals(in.optString("sas"))) throw new Door.Failure(403, "BOOTSTRAP_APPROVAL_FAILED");
        Door.Credential c = new Door.Credential(Door.hex(16), p.memberId, p.id, p.publicKey);
        door.credentials.put(c.id, c);
        p.credentialId = c.id;
        p.state = "approved";
        bootstrapSessions.remove(session);
        return Door.Reply.ok().put("state", "approved").put("credentialId", c.id);
    }

    /** The 65-byte SEC1 form (04 | X | Y) of a P-256 key. */
    private static byte[] sec1(java.security.PublicKey key) {
        ECPublicKey ec = (ECPublicKey) key;
        byte[] out = new byte[65];
        out[0] = 4;
        copy32(ec.getW().getAffineX(), out, 1);
        copy32(ec.getW().getAffineY(), out, 33);
        return out;
    }

    private static void copy32(BigInteger v, byte[] out, int at) {
        byte[] b = v.toByteArray();
        int n = Math.min(32, b.length);
        System.arraycopy(b, b.length - n, out, at + 32 - n, n);
    }

    // ---- computer-authorised takeover ----

    /** The takeover's target credential if the request names it exactly and its BOOT window is open. */
    private Door.Credential target(JSONObject in) throws Exception {
        Door.Takeover t = door.takeover;
        Door.Credential c = t == null ? null : door.activeCredential(t.credentialId);
        if (t == null || t.windowExpiresAtMillis <= System.currentTimeMillis() || c == null
                || !t.id.equalsIgnoreCase(in.optString("takeoverId")) || t.generation != in.optLong("generation")
                || !t.memberId.equalsIgnoreCase(in.optString("targetMemberId"))
                || !Door.hexUpper(Door.memberId16(c.memberId)).equals(t.memberId)
                || !t.credentialId.equalsIgnoreCase(in.optString("targetCredentialId"))
                || !t.publicKeySha256.equalsIgnoreCase(in.optString("targetPublicKeySha256"))
                || !t.publicKeySha256.equals(Door.hexUpper(MessageDigest.getInstance("SHA-256").digest(sec1(c.publicKey))))) {
            throw new Door.Failure(403, "TAKEOVER_GRANT_REJECTED");
        }
        return c;
    }

    private Door.Reply takeoverSession(JSONObject in) throws Exception {
        admin.up();
        target(in);
        if (!door.takeover.grant.equalsIgnoreCase(in.optString("bootstrapGrant"))) throw new Door.Failure(403, "TAKEOVER_GRANT_REJECTED");
        String session = Door.hex(16);
        String[] challenge = {Door.hex(16), Door.hex(32)};
        takeoverSessions.put(session, challenge);
        long left = door.takeover.windowExpiresAtMillis - System.currentTimeMillis();
        return withCookie(Door.Reply.ok().put("challengeId", challenge[0]).put("challenge", challenge[1])
                .put("expiresInMs", left), TAKEOVER_COOKIE + session);
    }

    private JSONObject takeoverComplete(Door.Request r, JSONObject in) throws Exception {
        admin.up();
        Door.Credential c = target(in);
        String[] challenge = takeoverSessions.remove(cookie(r, TAKEOVER_COOKIE));
        if (challenge == null || !challenge[0].equalsIgnoreCase(in.optString("challengeId"))) {
            throw new Door.Failure(401, "TAKEOVER_SESSION_INVALID");
        }
        Door.Takeover t = door.takeover;
        // domain | doorUuid | takeoverId | generation BE32 | memberId | credentialId | key SHA-256 | challengeId | challenge
        ByteArrayOutputStream proof = new ByteArrayOutputStream();
        proof.write("REFU-C6-ADMIN-TAKEOVER-PROOF-V1".getBytes(StandardCharsets.US_ASCII));
        proof.write(Door.unhex(door.uuid));
        proof.write(Door.unhex(t.id));
        proof.write(new byte[] {(byte) (t.generation >>> 24), (byte) (t.generation >>> 16), (byte) (t.generation >>> 8), (byte) t.generation});
        proof.write(Door.unhex(t.memberId));
        proof.write(Door.unhex(c.id));
        proof.write(Door.unhex(t.publicKeySha256));
        proof.write(Door.unhex(challenge[0]));
        proof.write(Door.unhex(challenge[1]));
        if (!Door.verify(c.publicKey, proof.toByteArray(), Door.unhex(in.optString("signature")))) {
            throw new Door.Failure(403, "TAKEOVER_PROOF_REJECTED");
        }
        Door.Member m = door.members.get(c.memberId);
        m.administrator = true;
        m.enabled = true;
        door.takeover = null;
        return Door.Reply.ok().put("administrator", true).put("open", admin.web.open())
                .put("remainingSeconds", admin.web.open() ? (admin.web.openUntilMillis - System.currentTimeMillis()) / 1000L : 0)
                .put("channel", "recovery");
    }
}
