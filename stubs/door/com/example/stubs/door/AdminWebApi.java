package com.example.stubs.door;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.json.JSONObject;

/**
 * Stands in for the door's local admin-web window: challenge, then authorize with an RFWEB-V1
 * signature for status / enable / disable (open for a fixed 30 minutes, a one-time browser grant
 * with each enable), and the admin page at /admin that accepts a grant once (?grant=) and then
 * keeps the browser in by a cookie while the window is open.
 */
public final class AdminWebApi {
    static final long WINDOW_SECONDS = 30L * 60L;
    static final long GRANT_SECONDS = 120L;
    static final String COOKIE = "refu_admin_web=";
    private static final String[] ACTIONS = {"status", "enable", "disable"};
    private final AdminApi admin;
    private final Door door;
    /** When the window closes; 0 while closed. */
    public long openUntilMillis;
    /** grant -> expiry */
    private final Map<String, Long> grants = new HashMap<>();
    private final Set<String> browsers = new HashSet<>();
    /** challengeId -> {credentialId, action, challenge hex} */
    private final Map<Long, String[]> challenges = new HashMap<>();

    AdminWebApi(AdminApi admin) {
        this.admin = admin;
        this.door = admin.door;
    }

    void install() {
        door.route("POST", "/api/v1/admin-web/challenge", r -> challenge(r.json()));
        door.route("POST", "/api/v1/admin-web/authorize", r -> authorize(r.json()));
        door.route("GET", "/admin", this::page);
    }

    public boolean open() {
        if (openUntilMillis != 0 && System.currentTimeMillis() >= openUntilMillis) close();
        return openUntilMillis != 0;
    }

    private void close() {
        openUntilMillis = 0;
        grants.clear();
        browsers.clear();
    }

    private JSONObject challenge(JSONObject in) throws Exception {
        admin.up();
        Door.Credential c = door.activeCredential(in.optString("credentialId"));
        int action = java.util.Arrays.asList(ACTIONS).indexOf(in.optString("action"));
        if (c == null) throw new Door.Failure(403, "ADMIN_REQUIRED");
        if (action < 0) throw new Door.Failure(400, "ADMIN_CHALLENGE_INVALID");
        long id = Door.RANDOM.nextInt() & 0xFFFF_FFFFL;
        String challenge = Door.hex(16);
        challenges.put(id, new String[] {c.id, in.optString("action"), challenge});
        return Door.Reply.ok().put("challenge", challenge).put("challengeId", id);
    }

    private JSONObject authorize(JSONObject in) throws Exception {
        admin.up();
        Door.Credential c = door.activeCredential(in.optString("credentialId"));
        long id = in.optLong("challengeId", -1L);
        String[] pending = challenges.remove(id);
        if (c == null || pending == null || !pending[0].equals(c.id) || !pending[1].equals(in.optString("action"))) {
            throw new Door.Failure(403, "ADMIN_CHALLENGE_INVALID");
        }
        int action = java.util.Arrays.asList(ACTIONS).indexOf(pending[1]);
        // RFWEB-V1 | action | doorUuid | memberId | credentialId | challenge | challengeId LE64
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        t.write("RFWEB-V1".getBytes(StandardCharsets.US_ASCII));
        t.write(action);
        t.write(Door.unhex(door.uuid));
        t.write(Door.memberId16(c.memberId));
        t.write(Door.unhex(c.id));
        t.write(Door.unhex(pending[2]));
        for (int i = 0; i < 8; i++) t.write((int) (id >>> (8 * i)));
        if (!Door.verify(c.publicKey, t.toByteArray(), Door.unhex(in.optString("signature")))) {
            throw new Door.Failure(403, "ADMIN_AUTHORIZATION_REJECTED");
        }
        boolean administrator = admin.administrator(c) != null;
        if (action != 0 && !administrator) throw new Door.Failure(403, "ADMIN_REQUIRED");
        JSONObject out = Door.Reply.ok().put("administrator", administrator);
        if (action == 1) {
            if (!open()) openUntilMillis = System.currentTimeMillis() + WINDOW_SECONDS * 1000L;
            String grant = Door.hex(16);
            grants.put(grant, System.currentTimeMillis() + GRANT_SECONDS * 1000L);
            out.put("browserGrant", grant).put("browserGrantExpiresInSeconds", GRANT_SECONDS);
        } else if (action == 2) {
            close();
        }
        long left = open() ? (openUntilMillis - System.currentTimeMillis() + 999L) / 1000L : 0L;
        return out.put("open", left > 0).put("remainingSeconds", left);
    }

    /** The admin page: a grant is accepted once, then the browser's cookie lets it back in. */
    private Door.Reply page(Door.Request r) throws Exception {
        admin.up();
        String grant = String.valueOf(r.query.get("grant")).toUpperCase(java.util.Locale.ROOT);
        String cookie = String.valueOf(r.header("Cookie"));
        String browser = cookie.contains(COOKIE) ? cookie.substring(cookie.indexOf(COOKIE) + COOKIE.length()).split(";")[0] : "";
        Long expires = open() ? grants.remove(grant) : null;
        if (expires != null && expires > System.currentTimeMillis()) {
            browser = Door.hex(16);
            browsers.add(browser);
        } else if (!open() || !browsers.contains(browser)) {
            return html(403, "<h1>管理网页授权无效</h1><p>一次性授权已使用、已过期或管理窗口未开放，请在 App 中重新签发。</p>", null);
        }
        StringBuilder body = new StringBuilder("<h1>门禁 " + door.id + "</h1><p>UUID " + door.uuid
                + " · 管理窗口剩余 " + (openUntilMillis - System.currentTimeMillis()) / 1000L + " 秒</p><ul>");
        for (Door.Member m : door.members.values()) {
            if (!m.archived) body.append("<li>").append(m.name).append(m.administrator ? "（管理员）" : "").append("</li>");
        }
        return html(200, body.append("</ul>").toString(), COOKIE + browser + "; Path=/admin; Secure; HttpOnly");
    }

    private static Door.Reply html(int status, String body, String setCookie) {
        Door.Reply reply = new Door.Reply(status, "text/html; charset=utf-8", ("<!doctype html><meta charset=\"utf-8\">"
                + "<title>门禁管理</title>" + body).getBytes(StandardCharsets.UTF_8));
        if (setCookie != null) reply.headers.put("Set-Cookie", setCookie);
        return reply;
    }
}
