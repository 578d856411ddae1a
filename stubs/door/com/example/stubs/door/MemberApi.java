package com.example.stubs.door;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the door's member endpoints: the member session (challenge, then authorize with
 * an RFAPP-ATTEND-V1 signature by the credential's registered key), the attendance snapshot
 * (profile, records, daily report), the team report and rolling CSV (reader role for the team),
 * supplementary requests and self-revocation. Everything is computed from the door's records.
 */
public final class MemberApi {
    static final long SESSION_SECONDS = 1200L;
    private final Door door;
    /** challengeId -> {credentialId, challenge hex} */
    private final Map<Long, String[]> challenges = new HashMap<>();

    private MemberApi(Door door) {
        this.door = door;
    }

    public static void install(Door door) {
        MemberApi api = new MemberApi(door);
        door.route("POST", "/api/v1/member-attendance/challenge", r -> api.challenge(r.json()));
        door.route("POST", "/api/v1/member-attendance/authorize", r -> api.authorize(r.json()));
        door.route("GET", "/api/v1/member-attendance/snapshot", api::snapshot);
        door.route("GET", "/api/v1/member-attendance/team-report", api::teamReport);
        door.route("GET", "/api/v1/member-attendance/export.csv", api::csv);
        door.route("POST", "/api/v1/member-attendance/supplementary-requests", api::supplementary);
        door.route("POST", "/api/v1/member-credentials/revoke-self", api::revokeSelf);
    }

    private JSONObject challenge(JSONObject in) throws Exception {
        Door.Credential c = door.activeCredential(in.optString("credentialId"));
        if (c == null) throw new Door.Failure(403, "MEMBER_REQUIRED");
        long id = Door.RANDOM.nextInt() & 0xFFFF_FFFFL;
        String challenge = Door.hex(16);
        challenges.put(id, new String[] {c.id, challenge});
        return Door.Reply.ok().put("challenge", challenge).put("challengeId", id);
    }

    private JSONObject authorize(JSONObject in) throws Exception {
        Door.Credential c = door.activeCredential(in.optString("credentialId"));
        String[] pending = challenges.remove(in.optLong("challengeId", -1L));
        if (c == null) throw new Door.Failure(403, "MEMBER_REQUIRED");
        if (pending == null || !pending[0].equals(c.id)) throw new Door.Failure(403, "MEMBER_CHALLENGE_INVALID");
        // RFAPP-ATTEND-V1 | doorUuid | memberId | credentialId | challenge | challengeId LE32
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        t.write("RFAPP-ATTEND-V1".getBytes(StandardCharsets.US_ASCII));
        t.write(Door.unhex(door.uuid));
        t.write(Door.memberId16(c.memberId));
        t.write(Door.unhex(c.id));
        t.write(Door.unhex(pending[1]));
        long id = in.optLong("challengeId");
        for (int i = 0; i < 4; i++) t.write((int) (id >>> (8 * i)) & 0xff);
        if (!Door.verify(c.publicKey, t.toByteArray(), Door.unhex(in.optString("signature")))) {
            throw new Door.Failure(403, "MEMBER_CHALLENGE_INVALID");
        }
        Door.Session s = new Door.Session(c.id, System.currentTimeMillis() + SESSION_SECONDS * 1000L);
        door.sessions.put(s.token, s);
        return Door.Reply.ok().put("session", s.token).put("expiresInSeconds", SESSION_SECONDS);
    }

    /** The member behind the request's member session. */
    private Door.Member member(Door.Request r) throws Door.Failure {
        String token = r.header("X-Refu-Member-Session");
        Door.Session s = token == null ? null : door.sessions.get(token.toUpperCase(Locale.ROOT));
        if (s == null) throw new Door.Failure(401, "MEMBER_SESSION_REQUIRED");
        if (System.currentTimeMillis() >= s.expiresAtMillis) {
            door.sessions.remove(s.token);
            throw new Door.Failure(401, "MEMBER_SESSION_EXPIRED");
        }
        Door.Credential c = door.activeCredential(s.credentialId);
        Door.Member m = c == null ? null : door.members.get(c.memberId);
        if (m == null || !m.enabled) throw new Door.Failure(403, "MEMBER_REQUIRED");
        return m;
    }

    private static void reader(Door.Member m) throws Door.Failure {
        if (!m.administrator && !m.attendanceOfficer) throw new Door.Failure(403, "ATTENDANCE_READER_REQUIRED");
    }

    private static int[] range(Door.Request r) throws Door.Failure {
        try {
            int from = Integer.parseInt(r.query.get("from"));
            int until = Integer.parseInt(r.query.get("until"));
            if (from > until) throw new NumberFormatException();
            return new int[] {from, until};
        } catch (RuntimeException e) {
            throw new Door.Failure(400, "ATTENDANCE_EXPORT_DATE_INVALID");
        }
    }

    private JSONObject snapshot(Door.Request r) throws Exception {
        Door.Member m = member(r);
        int[] range = range(r);
        JSONArray records = new JSONArray();
        for (int i = door.records.size() - 1; i >= 0; i--) {
            Door.Record rec = door.records.get(i);
            int day = Door.localDate(rec.occurredAt * 1000L);
            if (rec.memberId.equals(m.id) && day >= range[0] && day <= range[1]) {
                records.put(new JSONObject().put("recordId", String.valueOf(rec.recordId))
                        .put("occurredAt", rec.occurredAt).put("windowId", rec.windowId).put("source", rec.source));
            }
        }
        JSONArray report = new JSONArray();
        for (JSONObject row : report(List.of(m), range)) report.put(row);
        JSONObject profile = new JSONObject().put("name", m.name).put("employeeNo", m.employeeNo)
                .put("department", m.department).put("administrator", m.administrator)
                .put("attendanceOfficer", m.attendanceOfficer);
        return Door.Reply.ok().put("profile", profile).put("records", records).put("report", report);
    }

    private JSONObject teamReport(Door.Request r) throws Exception {
        reader(member(r));
        JSONArray rows = new JSONArray();
        for (JSONObject row : report(new ArrayList<>(door.members.values()), range(r))) rows.put(row);
        return Door.Reply.ok().put("rows", rows).put("total", rows.length());
    }

    private Door.Reply csv(Door.Request r) throws Exception {
        Door.Member m = member(r);
        if (r.header("X-Refu-Request-Id") == null) throw new Door.Failure(400, "ATTENDANCE_EXPORT_REQUEST_INVALID");
        List<Door.Member> who = List.of(m);
        if ("team".equals(r.query.get("scope"))) {
            reader(m);
            who = new ArrayList<>(door.members.values());
        }
        StringBuilder out = new StringBuilder("local_date,window_id,member_id,member_name,status,source\r\n");
        for (JSONObject row : report(who, range(r))) {
            String d = String.valueOf(row.getInt("localDate"));
            out.append(d, 0, 4).append('-').append(d, 4, 6).append('-').append(d, 6, 8).append(',')
                    .append(row.getInt("windowId")).append(',').append(row.getString("memberId")).append(',')
                    .append(row.getString("name")).append(',').append(row.getString("status")).append(',')
                    .append(row.getString("source")).append("\r\n");
        }
        return new Door.Reply(200, "text/csv; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Daily report rows for the members: every day in range on which the door saw a check-in or
     * decided a supplementary request, windows 1..3, each present / corrected / missing.
     */
    private List<JSONObject> report(List<Door.Member> members, int[] range) throws Exception {
        TreeSet<Integer> days = new TreeSet<>();
        for (Door.Record rec : door.records) days.add(Door.localDate(rec.occurredAt * 1000L));
        for (Door.SupplementaryRequest s : door.supplementaryRequests) if (s.state.equals("approved")) days.add(s.localDate);
        List<JSONObject> rows = new ArrayList<>();
        for (int day : days.subSet(range[0], true, range[1], true)) {
            for (Door.Member m : members) {
                for (int window = 1; window <= 3; window++) {
                    String status = "missing";
                    String source = "none";
                    for (Door.Record rec : door.records) {
                        if (rec.memberId.equals(m.id) && rec.windowId == window && Door.localDate(rec.occurredAt * 1000L) == day) {
                            status = "present";
                            source = rec.source;
                        }
                    }
                    for (Door.SupplementaryRequest s : door.supplementaryRequests) {
                        if (s.memberId.equals(m.id) && s.localDate == day && s.windowId == window && s.state.equals("approved")) {
                            status = "corrected";
                            source = "manual_correction";
                        }
                    }
                    rows.add(new JSONObject().put("localDate", day).put("windowId", window).put("memberId", m.id)
                            .put("name", m.name).put("status", status).put("source", source));
                }
            }
        }
        return rows;
    }

    private JSONObject supplementary(Door.Request r) throws Exception {
        Door.Member m = member(r);
        JSONObject in = r.json();
        int day = in.optInt("localDate");
        int window = in.optInt("windowId");
        String reason = in.optString("reason").trim();
        if (window < 1 || window > 3 || reason.isEmpty()) throw new Door.Failure(400, "SUPPLEMENTARY_REQUEST_INVALID");
        long now = System.currentTimeMillis();
        if (day > Door.localDate(now) || day < Door.localDate(now - 89L * 86_400_000L)) {
            throw new Door.Failure(422, "SUPPLEMENTARY_DATE_NOT_ALLOWED");
        }
        for (Door.SupplementaryRequest s : door.supplementaryRequests) {
            if (s.memberId.equals(m.id) && s.localDate == day && s.windowId == window && !s.state.equals("rejected")) {
                throw new Door.Failure(409, "SUPPLEMENTARY_REQUEST_DUPLICATE");
            }
        }
        Door.SupplementaryRequest s = door.addSupplementaryRequest(m.id, day, window, reason);
        return Door.Reply.ok().put("requestId", s.requestId);
    }

    private JSONObject revokeSelf(Door.Request r) throws Exception {
        Door.Member m = member(r);
        Door.Session s = door.sessions.get(r.header("X-Refu-Member-Session").toUpperCase(Locale.ROOT));
        JSONObject in = r.json();
        if (!s.credentialId.equalsIgnoreCase(in.optString("credentialId"))) throw new Door.Failure(403, "SELF_REVOKE_CREDENTIAL_INVALID");
        // as AdminApi's device revoke: the last phone of an enabled administrator stays
        if (m.administrator && door.credentials.values().stream().noneMatch(c -> !c.id.equals(s.credentialId)
                && door.activeCredential(c.id) != null && door.members.get(c.memberId).administrator && door.members.get(c.memberId).enabled)) {
            throw new Door.Failure(409, "LAST_ADMINISTRATOR");
        }
        door.revoke(s.credentialId);
        return Door.Reply.ok().put("credentialId", s.credentialId).put("status", "revoked");
    }
}
