package com.example.stubs.door;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the door's administrator HTTPS API: the app-admin session (challenge, then
 * authorize with an RFAPP-ADMIN-V1 signature by the credential's key, administrators only),
 * members, phones and pairing codes with the last-administrator rule, the supplementary review,
 * and the simulated reboot that the firmware update and the TLS rotation go through: health
 * (registered here in place of the core's) and the administrator endpoints answer 503
 * DOOR_REBOOTING for a moment, then bootSequence is one higher and all sessions are gone. The
 * admin web window, radar, firmware, TLS rotation and recovery endpoints live in their own files
 * and share this object.
 */
public final class AdminApi {
    static final long SESSION_SECONDS = 600L;
    final Door door;
    public final AdminWebApi web;
    public final RadarApi radar;
    public final FirmwareApi firmware;
    public final TlsRotationApi tls;
    /** Counts the door's boots; health reports it. */
    public int bootSequence = 1;
    private long downFrom;
    private long downUntil;
    private Runnable onBoot;
    private final Map<String, Door.Session> sessions = new HashMap<>();
    /** challengeId -> {credentialId, challenge hex} */
    private final Map<Long, String[]> challenges = new HashMap<>();
    /** memberId -> the device label given with its last pairing code */
    private final Map<String, String> labels = new HashMap<>();

    private AdminApi(Door door) throws Exception {
        this.door = door;
        web = new AdminWebApi(this);
        radar = new RadarApi(this);
        firmware = new FirmwareApi(this);
        tls = new TlsRotationApi(this);
    }

    public static AdminApi install(Door door) throws Exception {
        AdminApi api = new AdminApi(door);
        door.route("GET", "/v1/door/health", r -> api.health());
        door.route("POST", "/api/v1/app-admin/challenge", r -> api.challenge(r.json()));
        door.route("POST", "/api/v1/app-admin/authorize", r -> api.authorize(r.json()));
        door.route("GET", "/api/v1/users", r -> api.users(api.admin(r)));
        door.route("POST", "/api/v1/users", r -> api.upsert(api.admin(r), r.json()));
        door.route("DELETE", "/api/v1/users/*", r -> api.archive(api.admin(r), last(r.path)));
        door.route("GET", "/api/v1/devices", r -> api.devices(api.admin(r), r.query.get("memberId")));
        door.route("DELETE", "/api/v1/devices/*", r -> api.revoke(api.admin(r), last(r.path)));
        door.route("POST", "/api/v1/pairing-codes", r -> api.createCode(api.admin(r), r.json()));
        door.route("GET", "/api/v1/pairing-codes/current", r -> api.currentCode(api.admin(r)));
        door.route("DELETE", "/api/v1/pairing-codes/current", r -> api.cancelCode(api.admin(r)));
        String review = "/api/v1/app-admin/attendance/supplementary-requests";
        door.route("GET", review, r -> api.pendingRequests(api.admin(r)));
        door.route("POST", review, r -> api.decide(api.admin(r), r.json()));
        api.web.install();
        api.radar.install();
        api.firmware.install();
        api.tls.install();
        RecoveryApi.install(api);
        return api;
    }

    private static String last(String path) {
        return path.substring(path.lastIndexOf('/') + 1).toUpperCase(Locale.ROOT);
    }

    // ---- reboot ----

    /** The door goes down delayMs from now for downMs, then boots (onBoot runs, sessions are gone). */
    void reboot(long delayMs, long downMs, Runnable boot) {
        downFrom = System.currentTimeMillis() + delayMs;
        downUntil = downFrom + downMs;
        onBoot = boot;
    }

    /** Fails while the door is down; finishes a reboot whose down time is over. */
    void up() throws Door.Failure {
        long now = System.currentTimeMillis();
        if (onBoot == null || now < downFrom) return;
        if (now < downUntil) throw new Door.Failure(503, "DOOR_REBOOTING");
        Runnable boot = onBoot;
        onBoot = null;
        bootSequence++;
        sessions.clear();
        door.sessions.clear();
        boot.run();
    }

    private JSONObject health() throws Exception {
        up();
        return Door.Reply.ok().put("service", "refu-door").put("bootSequence", bootSequence);
    }

    // ---- app-admin session ----

    private JSONObject challenge(JSONObject in) throws Exception {
        up();
        Door.Credential c = door.activeCredential(in.optString("credentialId"));
        if (c == null) throw new Door.Failure(403, "ADMIN_REQUIRED");
        long id = Door.RANDOM.nextInt() & 0xFFFF_FFFFL;
        String challenge = Door.hex(16);
        challenges.put(id, new String[] {c.id, challenge});
        return Door.Reply.ok().put("challenge", challenge).put("challengeId", id);
    }

    private JSONObject authorize(JSONObject in) throws Exception {
        up();
        Door.Credential c = door.activeCredential(in.optString("credentialId"));
        long id = in.optLong("challengeId", -1L);
        String[] pending = challenges.remove(id);
        if (c == null || pending == null || !pending[0].equals(c.id)) throw new Door.Failure(403, "ADMIN_CHALLENGE_INVALID");
        // RFAPP-ADMIN-V1 | doorUuid | memberId | credentialId | challenge | challengeId LE32 | 4 zero bytes
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        t.write("RFAPP-ADMIN-V1".getBytes(StandardCharsets.US_ASCII));
        t.write(Door.unhex(door.uuid));
        t.write(Door.memberId16(c.memberId));
        t.write(Door.unhex(c.id));
        t.write(Door.unhex(pending[1]));
        for (int i = 0; i < 8; i++) t.write(i < 4 ? (int) (id >>> (8 * i)) : 0);
        if (!Door.verify(c.publicKey, t.toByteArray(), Door.unhex(in.optString("signature")))) {
            throw new Door.Failure(403, "ADMIN_REQUIRED");
        }
        if (administrator(c) == null) throw new Door.Failure(403, "ADMIN_REQUIRED");
        Door.Session s = new Door.Session(c.id, System.currentTimeMillis() + SESSION_SECONDS * 1000L);
        sessions.put(s.token, s);
        return Door.Reply.ok().put("administrator", true).put("session", s.token).put("expiresInSeconds", SESSION_SECONDS);
    }

    /** The administrator behind the request's X-Refu-Admin-Session, else the code the app re-authorizes on. */
    Door.Credential admin(Door.Request r) throws Door.Failure {
        up();
        String token = r.header("X-Refu-Admin-Session");
        Door.Session s = token == null ? null : sessions.get(token.toUpperCase(Locale.ROOT));
        if (s == null) throw new Door.Failure(401, "ADMIN_SESSION_REQUIRED");
        if (System.currentTimeMillis() >= s.expiresAtMillis) {
            sessions.remove(s.token);
            throw new Door.Failure(401, "ADMIN_SESSION_EXPIRED");
        }
        Door.Credential c = door.activeCredential(s.credentialId);
        if (administrator(c) == null) {
            sessions.remove(s.token);
            throw new Door.Failure(403, "ADMIN_REQUIRED");
        }
        return c;
    }

    /** The credential's member if it is an enabled, unarchived administrator, else null. */
    Door.Member administrator(Door.Credential c) {
        Door.Member m = c == null ? null : door.members.get(c.memberId);
        return m != null && m.administrator && m.enabled && !m.archived ? m : null;
    }

    /** Active credentials of enabled administrators: the phones that can administer the door. */
    int administratorPhones(String exceptMemberId, String exceptCredentialId) {
        int n = 0;
        for (Door.Credential c : door.credentials.values()) {
            if (administrator(door.activeCredential(c.id)) != null && !c.memberId.equals(exceptMemberId)
                    && !c.id.equals(exceptCredentialId)) n++;
        }
        return n;
    }

    // ---- members and phones ----

    private JSONObject users(Door.Credential admin) throws Exception {
        JSONArray out = new JSONArray();
        for (Door.Member m : door.members.values()) {
            out.put(new JSONObject().put("id", m.id).put("name", m.name).put("employeeNo", m.employeeNo)
                    .put("department", m.department).put("enabled", m.enabled).put("administrator", m.administrator)
                    .put("attendanceOfficer", m.attendanceOfficer).put("archived", m.archived));
        }
        return Door.Reply.ok().put("users", out);
    }

    private JSONObject upsert(Door.Credential admin, JSONObject in) throws Exception {
        String name = in.optString("name").trim();
        if (name.isEmpty() || name.length() > 64) throw new Door.Failure(400, "USER_NAME_INVALID");
        boolean administrator = in.optBoolean("administrator");
        boolean enabled = in.optBoolean("enabled", true);
        String id = in.optString("id").toUpperCase(Locale.ROOT);
        Door.Member m = id.isEmpty() ? null : door.members.get(id);
        if (!id.isEmpty() && (m == null || m.archived)) throw new Door.Failure(404, "USER_NOT_FOUND");
        if (administrator && enabled && (m == null || !m.administrator) && !hasActivePhone(m)) {
            throw new Door.Failure(409, "ADMIN_CREDENTIAL_REQUIRED");
        }
        if (m != null && m.administrator && (!administrator || !enabled) && administratorPhones(m.id, "") == 0) {
            throw new Door.Failure(409, "LAST_ADMINISTRATOR");
        }
        boolean created = m == null;
        if (created) m = door.addMember(name, "", "");
        m.name = name;
        m.employeeNo = in.optString("employeeNo").trim();
        m.department = in.optString("department").trim();
        m.enabled = enabled;
        m.administrator = administrator;
        m.attendanceOfficer = !administrator && in.optBoolean("attendanceOfficer", m.attendanceOfficer);
        JSONObject out = Door.Reply.ok();
        return created ? out.put("created", true).put("user", new JSONObject().put("id", m.id)) : out;
    }

    private boolean hasActivePhone(Door.Member m) {
        for (Door.Credential c : door.credentials.values()) {
            if (m != null && c.memberId.equals(m.id) && c.status.equals("active")) return true;
        }
        return false;
    }

    private JSONObject archive(Door.Credential admin, String memberId) throws Exception {
        Door.Member m = door.members.get(memberId);
        if (m == null || m.archived) throw new Door.Failure(404, "USER_NOT_FOUND");
        if (m.administrator && m.enabled && administratorPhones(m.id, "") == 0) throw new Door.Failure(409, "LAST_ADMINISTRATOR");
        m.archived = true;
        m.enabled = false;
        door.pairingCodes.removeIf(c -> c.memberId.equals(m.id));
        for (Door.Credential c : door.credentials.values()) {
            if (c.memberId.equals(m.id) && !c.status.equals("revoked")) door.revoke(c.id);
        }
        return Door.Reply.ok();
    }

    private JSONObject devices(Door.Credential admin, String memberId) throws Exception {
        JSONArray out = new JSONArray();
        for (Door.Credential c : door.credentials.values()) {
            if (c.memberId.equalsIgnoreCase(String.valueOf(memberId)) && !c.status.equals("revoked")) {
                out.put(new JSONObject().put("label", labels.getOrDefault(c.memberId, "手机")).put("credentialId", c.id)
                        .put("enabled", c.status.equals("active")).put("pending", false));
            }
        }
        return Door.Reply.ok().put("devices", out);
    }

    private JSONObject revoke(Door.Credential admin, String credentialId) throws Exception {
        Door.Credential c = door.credentials.get(credentialId);
        if (c == null || c.status.equals("revoked")) throw new Door.Failure(404, "DEVICE_NOT_FOUND");
        if (administrator(door.activeCredential(c.id)) != null && administratorPhones("", c.id) == 0) {
            throw new Door.Failure(409, "LAST_ADMINISTRATOR");
        }
        door.revoke(c.id);
        sessions.values().removeIf(s -> s.credentialId.equals(c.id));
        return Door.Reply.ok();
    }

    // ---- pairing codes (one at a time) ----

    private JSONObject createCode(Door.Credential admin, JSONObject in) throws Exception {
        Door.Member m = door.members.get(in.optString("memberId").toUpperCase(Locale.ROOT));
        if (m == null || m.archived) throw new Door.Failure(404, "USER_NOT_FOUND");
        if (pairingInProgress()) throw new Door.Failure(409, "PAIRING_ACTIVE");
        door.pairingCodes.clear();
        door.issuePairingCode(m.id);
        labels.put(m.id, in.optString("label", "手机").trim().isEmpty() ? "手机" : in.optString("label").trim());
        return currentCode(admin);
    }

    /** A code was exchanged and its phone has not finished pairing. */
    private boolean pairingInProgress() {
        Door.PairingCode c = door.pairingCodes.isEmpty() ? null : door.pairingCodes.get(door.pairingCodes.size() - 1);
        if (c == null || !c.used) return false;
        for (Door.Pairing p : door.pairings.values()) {
            if (p.memberId.equals(c.memberId) && !p.state.equals("approved")) return true;
        }
        return false;
    }

    private JSONObject currentCode(Door.Credential admin) throws Exception {
        Door.PairingCode c = door.pairingCodes.isEmpty() ? null : door.pairingCodes.get(door.pairingCodes.size() - 1);
        JSONObject out = Door.Reply.ok();
        if (c == null) return out.put("state", "none");
        out.put("memberId", c.memberId);
        long left = (c.expiresAtMillis - System.currentTimeMillis() + 999L) / 1000L;
        if (c.used) return out.put("state", pairingInProgress() ? "exchanged" : "none");
        if (left <= 0) return out.put("state", "expired");
        if (c.attemptsLeft <= 0) return out.put("state", "locked").put("lockedForSeconds", left);
        return out.put("state", "active").put("code", c.code).put("expiresInSeconds", left)
                .put("attemptsRemaining", c.attemptsLeft).put("invitation", new JSONObject().put("version", 1)
                        .put("doorUuid", door.uuid).put("https", "https://" + Door.ADDRESS)
                        .put("certificateSha256", door.pin).put("generation", c.generation)
                        .put("discoveryToken", c.discoveryToken).put("code", c.code).put("clockTrusted", true)
                        .put("expiresAtEpochSeconds", c.expiresAtMillis / 1000L));
    }

    private JSONObject cancelCode(Door.Credential admin) throws Exception {
        if (door.pairingCodes.isEmpty()) throw new Door.Failure(404, "PAIRING_CODE_NOT_FOUND");
        door.pairingCodes.clear();
        return Door.Reply.ok();
    }

    // ---- supplementary review ----

    private JSONObject pendingRequests(Door.Credential admin) throws Exception {
        JSONArray out = new JSONArray();
        for (Door.SupplementaryRequest s : door.supplementaryRequests) {
            Door.Member m = door.members.get(s.memberId);
            if (s.state.equals("pending") && m != null) {
                out.put(new JSONObject().put("requestId", s.requestId).put("name", m.name)
                        .put("localDate", s.localDate).put("windowId", s.windowId).put("reason", s.reason));
            }
        }
        return Door.Reply.ok().put("requests", out);
    }

    private JSONObject decide(Door.Credential admin, JSONObject in) throws Exception {
        String reason = in.optString("reason").trim();
        if (reason.isEmpty() || !(in.opt("approved") instanceof Boolean)) throw new Door.Failure(400, "SUPPLEMENTARY_DECISION_INVALID");
        for (Door.SupplementaryRequest s : door.supplementaryRequests) {
            if (s.requestId != in.optLong("requestId")) continue;
            if (!s.state.equals("pending")) throw new Door.Failure(409, "SUPPLEMENTARY_REQUEST_ALREADY_DECIDED");
            s.state = in.optBoolean("approved") ? "approved" : "rejected";
            s.decisionReason = reason;
            return Door.Reply.ok();
        }
        throw new Door.Failure(404, "SUPPLEMENTARY_DECISION_FAILED");
    }
}
