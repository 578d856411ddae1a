package com.example.stubs.door;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONObject;

/**
 * Stands in for the door's firmware: one in-memory door (members, credentials with their public
 * keys, pairing codes, pairings, member sessions, attendance records) behind its local HTTPS API,
 * a JDK HttpsServer on Conscrypt TLS (the JDK's own TLS breaks under Robolectric) with a
 * self-signed P-256 certificate made at start. Endpoint groups live in their own files and
 * register through route(); every handler runs under the door's lock.
 */
public final class Door implements AutoCloseable {
    /** The door's private LAN address as the app sees it; the host delivers it to port(). */
    public static final String ADDRESS = "10.213.0.2";
    public static final int LAN_PORT = 443;
    public static final TimeZone SHANGHAI = TimeZone.getTimeZone("Asia/Shanghai");
    static final SecureRandom RANDOM = new SecureRandom();

    public final String uuid = hex(16);
    public final String id = "refu-door-" + uuid.substring(0, 6);
    /** The certificate the server presents; TlsRotationApi switches it (and pin) with keys.serve(). */
    public X509Certificate certificate;
    /** SHA-256 of the certificate's DER, uppercase hex: the pin the app gets at pairing. */
    public String pin;
    public int generation = 1;
    public final Map<String, Member> members = new LinkedHashMap<>();
    public final Map<String, Credential> credentials = new LinkedHashMap<>();
    public final List<PairingCode> pairingCodes = new ArrayList<>();
    public final Map<String, Pairing> pairings = new LinkedHashMap<>();
    public final Map<String, Session> sessions = new HashMap<>();
    public final List<Record> records = new ArrayList<>();
    public final List<SupplementaryRequest> supplementaryRequests = new ArrayList<>();
    /** Paths in the order requests arrived ("POST /api/v1/..."), for tests that check a call was made. */
    public final List<String> requestLog = new ArrayList<>();
    /** False while the HTTPS face hangs: requests are taken and never answered, so the app's reads time out. */
    public volatile boolean answering = true;

    /** Seeded: a plain member and an attendance officer (reader role), each with a few check-ins. */
    public final Member member;
    public final Member officer;

    private final Map<String, Handler> routes = new HashMap<>();
    private final HttpsServer server;
    final TlsRotationApi.Keys keys;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public Door() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair kp = g.generateKeyPair();
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name("CN=" + id),
                BigInteger.valueOf(now), new Date(now - 86_400_000L), new Date(now + 30L * 86_400_000L),
                new X500Name("CN=" + id), kp.getPublic());
        b.addExtension(Extension.subjectAlternativeName, false,
                new GeneralNames(new GeneralName(GeneralName.iPAddress, ADDRESS)));
        certificate = new JcaX509CertificateConverter().getCertificate(
                b.build(new JcaContentSignerBuilder("SHA256withECDSA").build(kp.getPrivate())));
        pin = hexUpper(MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded()));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("door", kp.getPrivate(), "door".toCharArray(), new Certificate[] {certificate});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "door".toCharArray());
        // the default provider, Conscrypt under Robolectric; SunJSSE dies there
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(new KeyManager[] {keys = new TlsRotationApi.Keys(kmf)}, null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::dispatch);
        server.setExecutor(executor);
        member = addMember("林晓", "E1001", "研发部");
        officer = addMember("陈立", "E1002", "行政部");
        officer.attendanceOfficer = true;
        // 09:00 in Shanghai today (no daylight saving there): each seeded pair stays on its own
        // local day, whatever the hour of the run
        long morning = Math.floorDiv(now + SHANGHAI.getRawOffset(), 86_400_000L) * 86_400_000L
                - SHANGHAI.getRawOffset() + 9 * 3_600_000L;
        for (int day = 3; day >= 1; day--) {
            recordCheckIn(member.id, morning - day * 86_400_000L, "seed");
            recordCheckIn(officer.id, morning - day * 86_400_000L + 600_000L, "seed");
        }
        route("GET", "/v1/door/health", r -> Reply.ok().put("service", "refu-door").put("bootSequence", 1));
        server.start();
    }

    /** The loopback port the server listens on. */
    public int port() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Adds an endpoint. POST and DELETE need the X-Refu-Request: 1 header unless mutation is false. */
    public synchronized void route(String method, String path, Handler handler) {
        route(method, path, true, handler);
    }

    public synchronized void route(String method, String path, boolean mutation, Handler handler) {
        routes.put(method + " " + path, mutation ? handler : new Unguarded(handler));
    }

    public interface Handler {
        /** Returns a JSONObject (200), a Reply, or throws Failure for {"ok":false,"code":…}. */
        Object handle(Request request) throws Exception;
    }

    private static final class Unguarded implements Handler {
        final Handler inner;
        Unguarded(Handler inner) { this.inner = inner; }
        @Override public Object handle(Request request) throws Exception { return inner.handle(request); }
    }

    private void dispatch(HttpExchange ex) throws IOException {
        if (!answering) return;
        Reply reply;
        try {
            Request request = new Request(ex);
            synchronized (this) {
                requestLog.add(request.method + " " + request.path);
                Handler h = routes.get(request.method + " " + request.path);
                // "/a/b/*" routes take any last segment (DELETE /api/v1/users/{id})
                if (h == null) h = routes.get(request.method + " " + request.path.substring(0, request.path.lastIndexOf('/') + 1) + "*");
                if (h == null) throw new Failure(404, "HTTP_404"); // the app's name for an endpoint the door lacks
                if (!(h instanceof Unguarded) && (request.method.equals("POST") || request.method.equals("DELETE"))
                        && !"1".equals(request.header("X-Refu-Request"))) {
                    throw new Failure(403, "REQUEST_HEADER_REQUIRED");
                }
                Object out = h.handle(request);
                reply = out instanceof Reply ? (Reply) out : new Reply(200, "application/json",
                        out.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Failure f) {
            reply = new Reply(f.status, "application/json", f.body().toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            reply = new Reply(500, "application/json",
                    "{\"ok\":false,\"code\":\"INTERNAL_ERROR\"}".getBytes(StandardCharsets.UTF_8));
            e.printStackTrace();
        }
        ex.getResponseHeaders().add("Content-Type", reply.contentType);
        reply.headers.forEach(ex.getResponseHeaders()::add);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(reply.body);
        }
    }

    /** One request: method, path, query, headers and body (JSON on demand). */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query = new HashMap<>();
        public final byte[] body;
        private final HttpExchange exchange;

        Request(HttpExchange ex) throws IOException {
            exchange = ex;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) {
                for (String kv : q.split("&")) {
                    int i = kv.indexOf('=');
                    if (i > 0) query.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
                }
            }
            body = ex.getRequestBody().readAllBytes();
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** The body as a JSON object; a body that is not one fails with 400 REQUEST_INVALID. */
        public JSONObject json() throws Failure {
            try {
                return new JSONObject(body.length == 0 ? "{}" : new String(body, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new Failure(400, "REQUEST_INVALID");
            }
        }
    }

    /** A reply other than plain 200 JSON. */
    public static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        /** Extra response headers (Set-Cookie). */
        public final Map<String, String> headers = new LinkedHashMap<>();

        public Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        /** {"ok":true}, to add fields to. */
        public static JSONObject ok() throws Exception {
            return new JSONObject().put("ok", true);
        }
    }

    /** Business or protocol rejection: {"ok":false,"code":…} with the given HTTP status (and extra fields). */
    public static final class Failure extends Exception {
        public final int status;
        public final JSONObject extra = new JSONObject();

        public Failure(int status, String code) {
            super(code);
            this.status = status;
        }

        public Failure with(String key, Object value) {
            try { extra.put(key, value); } catch (Exception ignored) { }
            return this;
        }

        JSONObject body() {
            try {
                return new JSONObject(extra.toString()).put("ok", false).put("code", getMessage());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class Member {
        public final String id;
        public String name;
        public String employeeNo;
        public String department;
        public boolean administrator;
        public boolean attendanceOfficer;
        public boolean enabled = true;
        public boolean archived;

        Member(String id, String name, String employeeNo, String department) {
            this.id = id;
            this.name = name;
            this.employeeNo = employeeNo;
            this.department = department;
        }
    }

    public static final class Credential {
        public final String id;
        public final String memberId;
        public final String pairingId;
        /** 65-byte SEC1 public key as registered at claim. */
        public final PublicKey publicKey;
        /** "active", "suspended" or "revoked". */
        public String status = "active";

        Credential(String id, String memberId, String pairingId, PublicKey publicKey) {
            this.id = id;
            this.memberId = memberId;
            this.pairingId = pairingId;
            this.publicKey = publicKey;
        }
    }

    /** A six-digit code an administrator issued for one member. */
    public static final class PairingCode {
        public final String memberId;
        public final String code;
        public final int generation;
        public final String discoveryToken = hex(32);
        public final long expiresAtMillis;
        public int attemptsLeft = 3;
        public boolean used;

        PairingCode(String memberId, String code, int generation, long expiresAtMillis) {
            this.memberId = memberId;
            this.code = code;
            this.generation = generation;
            this.expiresAtMillis = expiresAtMillis;
        }
    }

    /** One pairing started by exchanging a code; becomes a credential when claimed and completed. */
    public static final class Pairing {
        public final String id = hex(16);
        public final String secret = hex(32);
        public final String serverNonce = hex(16);
        public final String memberId;
        public PublicKey publicKey;
        /** "exchanged", "claimed", "approved". */
        public String state = "exchanged";
        public String credentialId;

        Pairing(String memberId) {
            this.memberId = memberId;
        }
    }

    public static final class Session {
        public final String token = hex(32);
        public final String credentialId;
        public final long expiresAtMillis;

        Session(String credentialId, long expiresAtMillis) {
            this.credentialId = credentialId;
            this.expiresAtMillis = expiresAtMillis;
        }
    }

    /** One attendance record: a check-in at occurredAt (epoch seconds) in time window 1..3. */
    public static final class Record {
        public final long recordId;
        public final String memberId;
        public final long occurredAt;
        public final int windowId;
        public final String source;

        Record(long recordId, String memberId, long occurredAt, int windowId, String source) {
            this.recordId = recordId;
            this.memberId = memberId;
            this.occurredAt = occurredAt;
            this.windowId = windowId;
            this.source = source;
        }
    }

    /** Physical recovery: issued by the BLE face when BOOT is pressed on an armed link; redeemed once over HTTPS. */
    public static final class BootstrapGrant {
        public final String grant = hex(16);
        public final int generation;
        /** SHA-256 of the recovery key the phone armed with, UPPER hex. */
        public final String publicKeySha256;
        public final long expiresAtMillis;

        BootstrapGrant(int generation, String publicKeySha256, long expiresAtMillis) {
            this.generation = generation;
            this.publicKeySha256 = publicKeySha256;
            this.expiresAtMillis = expiresAtMillis;
        }
    }

    /** A computer-authorised administrator takeover of one credential; its window opens when BOOT is pressed. */
    public static final class Takeover {
        public final String id = hex(16);
        public final String grant = hex(16);
        public final int generation;
        public final String memberId;
        public final String credentialId;
        public final String publicKeySha256;
        /** 0 until BOOT is pressed. */
        public long windowExpiresAtMillis;

        Takeover(int generation, String memberId, String credentialId, String publicKeySha256) {
            this.generation = generation;
            this.memberId = memberId;
            this.credentialId = credentialId;
            this.publicKeySha256 = publicKeySha256;
        }
    }

    public BootstrapGrant bootstrapGrant;
    public Takeover takeover;

    /** A member's request for a missed check-in (补卡); an administrator decides it. */
    public static final class SupplementaryRequest {
        public final long requestId;
        public final String memberId;
        /** yyyymmdd, Shanghai. */
        public final int localDate;
        public final int windowId;
        public final String reason;
        /** "pending", "approved" or "rejected". */
        public String state = "pending";
        public String decisionReason;

        SupplementaryRequest(long requestId, String memberId, int localDate, int windowId, String reason) {
            this.requestId = requestId;
            this.memberId = memberId;
            this.localDate = localDate;
            this.windowId = windowId;
            this.reason = reason;
        }
    }

    // ---- state changes other files use ----

    public synchronized Member addMember(String name, String employeeNo, String department) {
        Member m = new Member(hex(8), name, employeeNo, department);
        members.put(m.id, m);
        return m;
    }

    /** A fresh six-digit code for the member, valid for ten minutes, three wrong attempts. */
    public synchronized PairingCode issuePairingCode(String memberId) {
        PairingCode c = new PairingCode(memberId, String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1_000_000)),
                generation, System.currentTimeMillis() + 600_000L);
        pairingCodes.add(c);
        return c;
    }

    /** The RFPAIR-I1 invitation (QR text) for a code: base64url JSON with address, pin, generation, token. */
    public synchronized String invitation(PairingCode c) {
        // written by hand: the app takes only this key order and no escaped '/'
        String json = "{\"v\":1,\"u\":\"" + uuid + "\",\"h\":\"https://" + ADDRESS + "\",\"p\":\"" + pin
                + "\",\"g\":" + c.generation + ",\"t\":\"" + c.discoveryToken + "\",\"c\":\"" + c.code
                + "\",\"k\":1,\"e\":" + c.expiresAtMillis / 1000L + "}";
        return "RFPAIR-I1:" + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    /** Adds a check-in (BLE op 9, auto attendance); the window follows the Shanghai hour. */
    public synchronized Record recordCheckIn(String memberId, long occurredAtMillis, String source) {
        java.util.Calendar c = java.util.Calendar.getInstance(SHANGHAI, Locale.ROOT);
        c.setTimeInMillis(occurredAtMillis);
        int hour = c.get(java.util.Calendar.HOUR_OF_DAY);
        Record r = new Record(records.size() + 1L, memberId, occurredAtMillis / 1000L,
                hour < 12 ? 1 : hour < 18 ? 2 : 3, source);
        records.add(r);
        return r;
    }

    public synchronized SupplementaryRequest addSupplementaryRequest(String memberId, int localDate, int windowId, String reason) {
        SupplementaryRequest r = new SupplementaryRequest(supplementaryRequests.size() + 1L, memberId, localDate, windowId, reason);
        supplementaryRequests.add(r);
        return r;
    }

    /** yyyymmdd of an instant (epoch ms) in Shanghai. */
    public static int localDate(long millis) {
        java.util.Calendar c = java.util.Calendar.getInstance(SHANGHAI, Locale.ROOT);
        c.setTimeInMillis(millis);
        return c.get(java.util.Calendar.YEAR) * 10_000 + (c.get(java.util.Calendar.MONTH) + 1) * 100
                + c.get(java.util.Calendar.DAY_OF_MONTH);
    }

    /** The member's active credential with this id, else null. */
    public synchronized Credential activeCredential(String credentialId) {
        Credential c = credentialId == null ? null : credentials.get(credentialId.toUpperCase(Locale.ROOT));
        return c != null && c.status.equals("active") ? c : null;
    }

    public synchronized void revoke(String credentialId) {
        credentials.get(credentialId).status = "revoked";
        sessions.values().removeIf(s -> s.credentialId.equals(credentialId));
    }

    // ---- helpers ----

    /** n random bytes as uppercase hex (the app upper-cases every id it stores). */
    public static String hex(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return hexUpper(b);
    }

    /** A member id (8 or 16 bytes) right-aligned into the 16 bytes signed transcripts carry. */
    public static byte[] memberId16(String memberId) {
        byte[] raw = unhex(memberId);
        byte[] out = new byte[16];
        System.arraycopy(raw, 0, out, 16 - raw.length, raw.length);
        return out;
    }

    /** A P-256 public key from its 65-byte SEC1 form (04 | X | Y). */
    public PublicKey publicKey(byte[] sec1) throws Exception {
        if (sec1.length != 65 || sec1[0] != 4) throw new Failure(400, "PAIRING_PROOF_REJECTED");
        ECParameterSpec p256 = ((ECPublicKey) certificate.getPublicKey()).getParams();
        ECPoint w = new ECPoint(new BigInteger(1, Arrays.copyOfRange(sec1, 1, 33)),
                new BigInteger(1, Arrays.copyOfRange(sec1, 33, 65)));
        return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(w, p256));
    }

    /** Checks an ECDSA P-256/SHA-256 signature sent as 64 bytes r | s. */
    public static boolean verify(PublicKey key, byte[] message, byte[] rawSignature) throws Exception {
        if (rawSignature.length != 64) return false;
        byte[] der = new DERSequence(new ASN1Encodable[] {
                new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(rawSignature, 0, 32))),
                new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(rawSignature, 32, 64)))}).getEncoded();
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initVerify(key);
        s.update(message);
        return s.verify(der);
    }

    public static String hexUpper(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format(Locale.ROOT, "%02X", x & 0xff));
        return s.toString();
    }

    public static byte[] unhex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
