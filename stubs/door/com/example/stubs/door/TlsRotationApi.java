/*
 * Holds one rotation in memory on this object, moved through the phase string: stage makes a P-256
 * self-signed certificate for the door's address, valid from one day before to 30 days after now,
 * plus a random rotation id, and clears earlier acknowledgements. Ack records a credential only
 * after its signature over the transcript verifies. Activate needs every current administrator
 * credential acknowledged, then swaps the certificate in Keys. Confirm drops the candidate and
 * raises the generation.
 */
package com.example.stubs.door;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONObject;

/**
 * Stands in for the door's TLS certificate rotation: stage (the door makes a candidate
 * certificate), ack (every administrator phone signs RFAPP-TLS-ACK-V1 over the candidate's
 * SHA-256), activate (the server switches to the candidate and reboots), confirm (the candidate
 * becomes the only certificate) and cancel.
 */
public final class TlsRotationApi {
    private static final String TLS = "/api/v1/app-admin/tls-rotation/";
    private final AdminApi admin;
    private final Door door;
    /** idle, staged, candidate_boot */
    public String phase = "idle";
    private String rotationId = "";
    private X509Certificate candidate;
    private PrivateKey candidateKey;
    private String candidatePin = "";
    private final Set<String> acknowledged = new HashSet<>();

    TlsRotationApi(AdminApi admin) {
        this.admin = admin;
        this.door = admin.door;
    }

    void install() {
        door.route("GET", TLS + "status", r -> status(admin.admin(r)));
        door.route("POST", TLS + "stage", r -> stage(admin.admin(r)));
        door.route("POST", TLS + "ack", r -> ack(admin.admin(r), r.json()));
        door.route("POST", TLS + "activate", r -> activate(admin.admin(r), r.json()));
        door.route("POST", TLS + "confirm", r -> confirm(admin.admin(r), r.json()));
        door.route("DELETE", TLS + "current", r -> cancel(admin.admin(r), r.json()));
    }

    /** The administrator phones that must acknowledge the candidate (all of them). */
    private Set<String> required() {
        Set<String> out = new HashSet<>();
        for (Door.Credential c : door.credentials.values()) {
            if (admin.administrator(door.activeCredential(c.id)) != null) out.add(c.id);
        }
        return out;
    }

    private JSONObject status(Door.Credential c) throws Exception {
        Set<String> required = required();
        required.retainAll(acknowledged);
        return Door.Reply.ok().put("phase", phase).put("generation", door.generation).put("activeCertificateSha256", door.pin)
                .put("stagedCertificateSha256", candidatePin).put("rotationId", rotationId)
                .put("requiredAcknowledgements", phase.equals("idle") ? 0 : required().size())
                .put("acknowledgedAdministrators", required.size()).put("storageHealthy", true)
                .put("candidateRuntime", phase.equals("candidate_boot"));
    }

    private void requireRotation(JSONObject in, String wanted) throws Door.Failure {
        if (!phase.equals(wanted) || !rotationId.equalsIgnoreCase(in.optString("rotationId"))) {
            throw new Door.Failure(409, "TLS_ROTATION_STAGE_INVALID");
        }
    }

    private JSONObject stage(Door.Credential c) throws Exception {
        if (!phase.equals("idle")) throw new Door.Failure(409, "TLS_ROTATION_STAGE_FAILED");
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair kp = g.generateKeyPair();
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name("CN=" + door.id),
                BigInteger.valueOf(now), new Date(now - 86_400_000L), new Date(now + 30L * 86_400_000L),
                new X500Name("CN=" + door.id), kp.getPublic());
        b.addExtension(Extension.subjectAlternativeName, false,
                new GeneralNames(new GeneralName(GeneralName.iPAddress, Door.ADDRESS)));
        candidate = new JcaX509CertificateConverter().getCertificate(
                b.build(new JcaContentSignerBuilder("SHA256withECDSA").build(kp.getPrivate())));
        candidateKey = kp.getPrivate();
        candidatePin = Door.hexUpper(MessageDigest.getInstance("SHA-256").digest(candidate.getEncoded()));
        rotationId = Door.hex(16);
        acknowledged.clear();
        phase = "staged";
        return Door.Reply.ok().put("rotationId", rotationId);
    }

    private JSONObject ack(Door.Credential c, JSONObject in) throws Exception {
        requireRotation(in, "staged");
        if (in.optLong("generation") != door.generation) throw new Door.Failure(409, "TLS_ROTATION_STAGE_INVALID");
        // RFAPP-TLS-ACK-V1 | doorUuid | memberId | credentialId | generation LE32 | rotationId | candidate SHA-256
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        t.write("RFAPP-TLS-ACK-V1".getBytes(StandardCharsets.US_ASCII));
        t.write(Door.unhex(door.uuid));
        t.write(Door.memberId16(c.memberId));
        t.write(Door.unhex(c.id));
        for (int i = 0; i < 4; i++) t.write(door.generation >>> (8 * i));
        t.write(Door.unhex(rotationId));
        t.write(Door.unhex(candidatePin));
        if (!Door.verify(c.publicKey, t.toByteArray(), Door.unhex(in.optString("signature")))) {
            throw new Door.Failure(403, "TLS_ROTATION_ACK_FAILED");
        }
        acknowledged.add(c.id);
        return Door.Reply.ok();
    }

    private JSONObject activate(Door.Credential c, JSONObject in) throws Exception {
        requireRotation(in, "staged");
        if (!acknowledged.containsAll(required())) throw new Door.Failure(409, "TLS_ROTATION_ACK_REQUIRED");
        // the door restarts with the candidate: new handshakes present it at once
        door.keys.serve(candidate, candidateKey);
        door.certificate = candidate;
        door.pin = candidatePin;
        phase = "candidate_boot";
        admin.reboot(0L, 800L, () -> { });
        return Door.Reply.ok();
    }

    private JSONObject confirm(Door.Credential c, JSONObject in) throws Exception {
        requireRotation(in, "candidate_boot");
        phase = "idle";
        rotationId = "";
        candidatePin = "";
        candidate = null;
        candidateKey = null;
        door.generation++;
        return Door.Reply.ok();
    }

    private JSONObject cancel(Door.Credential c, JSONObject in) throws Exception {
        if (phase.equals("candidate_boot")) throw new Door.Failure(409, "TLS_ROTATION_TOO_LATE_TO_CANCEL");
        requireRotation(in, "staged");
        phase = "idle";
        rotationId = "";
        candidatePin = "";
        return Door.Reply.ok();
    }

    /** The door's TLS key manager: serve() changes the certificate new handshakes present. */
    static final class Keys extends X509ExtendedKeyManager {
        private volatile X509ExtendedKeyManager current;

        Keys(KeyManagerFactory initial) {
            current = (X509ExtendedKeyManager) initial.getKeyManagers()[0];
        }

        void serve(X509Certificate certificate, PrivateKey key) throws Exception {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(null, null);
            ks.setKeyEntry("door", key, "door".toCharArray(), new Certificate[] {certificate});
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "door".toCharArray());
            current = (X509ExtendedKeyManager) kmf.getKeyManagers()[0];
        }

        @Override public String[] getClientAliases(String type, Principal[] issuers) { return current.getClientAliases(type, issuers); }
        @Override public String chooseClientAlias(String[] type, Principal[] issuers, Socket s) { return current.chooseClientAlias(type, issuers, s); }
        @Override public String[] getServerAliases(String type, Principal[] issuers) { return current.getServerAliases(type, issuers); }
        @Override public String chooseServerAlias(String type, Principal[] issuers, Socket s) { return current.chooseServerAlias(type, issuers, s); }
        @Override public String chooseEngineServerAlias(String type, Principal[] issuers, SSLEngine e) { return current.chooseEngineServerAlias(type, issuers, e); }
        @Override public X509Certificate[] getCertificateChain(String alias) { return current.getCertificateChain(alias); }
        @Override public PrivateKey getPrivateKey(String alias) { return current.getPrivateKey(alias); }
    }
}
