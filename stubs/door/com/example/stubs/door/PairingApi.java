package com.example.stubs.door;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import org.json.JSONObject;

/**
 * Stands in for the door's pairing and credential endpoints: pairing-code exchange, claim (checks
 * the RFPAIR-V1 proof with the submitted key), completion, result, and credential reconcile.
 */
public final class PairingApi {
    private PairingApi() {}

    public static void install(Door door) {
        door.route("POST", "/api/v1/pairing-codes/exchange", r -> exchange(door, r.json()));
        door.route("POST", "/api/v1/pairings/claim", r -> claim(door, r.json()));
        door.route("POST", "/api/v1/pairing-codes/complete", r -> complete(door, r.json()));
        door.route("POST", "/api/v1/pairings/result", r -> result(door, r.json()));
        door.route("POST", "/api/v1/member-credentials/reconcile", false, r -> reconcile(door, r.json()));
    }

    private static JSONObject exchange(Door door, JSONObject in) throws Exception {
        Door.PairingCode code = null;
        for (Door.PairingCode c : door.pairingCodes) {
            if (c.generation == in.optLong("generation") && c.discoveryToken.equalsIgnoreCase(in.optString("discoveryToken"))) code = c;
        }
        // a code another one replaced, or one used or cancelled
        if (code == null || code.used) {
            throw new Door.Failure(410, code == null && !door.pairingCodes.isEmpty() ? "PAIRING_CODE_SUPERSEDED" : "PAIRING_CODE_EXPIRED");
        }
        if (System.currentTimeMillis() >= code.expiresAtMillis) throw new Door.Failure(410, "PAIRING_CODE_EXPIRED");
        if (code.attemptsLeft <= 0) throw new Door.Failure(423, "PAIRING_CODE_LOCKED");
        if (!code.code.equals(in.optString("code"))) {
            code.attemptsLeft--;
            throw new Door.Failure(403, code.attemptsLeft == 0 ? "PAIRING_CODE_LOCKED" : "PAIRING_CODE_INVALID");
        }
        code.used = true;
        Door.Pairing p = new Door.Pairing(code.memberId);
        door.pairings.put(p.id, p);
        return Door.Reply.ok().put("pairingId", p.id).put("pairingSecret", p.secret).put("serverNonce", p.serverNonce)
                .put("doorUuid", door.uuid).put("memberId", p.memberId);
    }

    /** The pairing named by pairingId whose secret matches, else PAIRING_NOT_AVAILABLE. */
    private static Door.Pairing pairing(Door door, JSONObject in) throws Door.Failure {
        Door.Pairing p = door.pairings.get(in.optString("pairingId").toUpperCase(Locale.ROOT));
        if (p == null || !p.secret.equalsIgnoreCase(in.optString("pairingSecret"))) {
            throw new Door.Failure(404, "PAIRING_NOT_AVAILABLE");
        }
        return p;
    }

    private static JSONObject claim(Door door, JSONObject in) throws Exception {
        Door.Pairing p = pairing(door, in);
        if (!p.state.equals("exchanged")) throw new Door.Failure(409, "PAIRING_ACTIVE");
        byte[] key = Door.unhex(in.optString("publicKey"));
        byte[] clientNonce = Door.unhex(in.optString("clientNonce"));
        if (clientNonce.length != 16) throw new Door.Failure(400, "PAIRING_PROOF_REJECTED");
        // RFPAIR-V1 | pairingId16 | pairingSecret32 | serverNonce16 | clientNonce16 | memberId (right-aligned in 16)
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        t.write("RFPAIR-V1".getBytes("US-ASCII"));
        t.write(Door.unhex(p.id));
        t.write(Door.unhex(p.secret));
        t.write(Door.unhex(p.serverNonce));
        t.write(clientNonce);
        t.write(Door.memberId16(p.memberId));
        p.publicKey = door.publicKey(key);
        if (!Door.verify(p.publicKey, t.toByteArray(), Door.unhex(in.optString("proof")))) {
            p.publicKey = null;
            throw new Door.Failure(403, "PAIRING_PROOF_REJECTED");
        }
        p.state = "claimed";
        // the short authentication string both sides could show: from the transcript and key
        byte[] h = java.security.MessageDigest.getInstance("SHA-256").digest(key);
        int sas = ((h[0] & 0xff) << 16 | (h[1] & 0xff) << 8 | (h[2] & 0xff)) % 1_000_000;
        return Door.Reply.ok().put("sas", String.format(Locale.ROOT, "%06d", sas));
    }

    /** A pairing-code pairing needs no administrator step: a claimed one becomes a credential. */
    private static JSONObject complete(Door door, JSONObject in) throws Exception {
        Door.Pairing p = pairing(door, in);
        if (p.state.equals("exchanged")) throw new Door.Failure(409, "PAIRING_NOT_PENDING_APPROVAL");
        if (p.state.equals("claimed")) {
            Door.Credential c = new Door.Credential(Door.hex(16), p.memberId, p.id, p.publicKey);
            door.credentials.put(c.id, c);
            p.credentialId = c.id;
            p.state = "approved";
        }
        return Door.Reply.ok().put("state", p.state);
    }

    private static JSONObject result(Door door, JSONObject in) throws Exception {
        Door.Pairing p = pairing(door, in);
        JSONObject out = Door.Reply.ok().put("state", p.state);
        return p.state.equals("approved") ? out.put("credentialId", p.credentialId).put("memberId", p.memberId) : out;
    }

    private static JSONObject reconcile(Door door, JSONObject in) throws Exception {
        if (!door.uuid.equalsIgnoreCase(in.optString("doorUuid"))) throw new Door.Failure(404, "CREDENTIAL_RECONCILIATION_SCOPE_INVALID");
        Door.Credential c = door.credentials.get(in.optString("credentialId").toUpperCase(Locale.ROOT));
        return Door.Reply.ok().put("doorUuid", door.uuid).put("credentialId", in.optString("credentialId"))
                .put("requestNonce", in.optString("requestNonce")).put("status", c == null ? "revoked"
                        : c.status.equals("active") && !door.members.get(c.memberId).enabled ? "suspended" : c.status);
    }
}
