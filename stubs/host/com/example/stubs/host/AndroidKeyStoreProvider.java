/*
 * Both generators and every KeyStore instance from this provider share the static ENTRIES and
 * CREATED maps, so a key generated under an alias can be read back through
 * KeyStore.getInstance("AndroidKeyStore") until uninstall clears both maps.
 */
package com.example.stubs.host;

import android.security.keystore.KeyGenParameterSpec;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

/**
 * JVM test stand-in for the "AndroidKeyStore" JCA provider (Robolectric 4.18.1 ships none).
 * Software keys kept in memory under their alias:
 *   KeyStore "AndroidKeyStore", KeyPairGenerator "EC" and KeyGenerator "AES", both taking android's KeyGenParameterSpec.
 * Signature/Cipher are NOT provided: the keys are ordinary JCA keys, so Signature "SHA256withECDSA" and
 * Cipher "AES/GCM/NoPadding" come from Conscrypt/SunEC/SunJCE as usual.
 * Install with AndroidKeyStoreProvider.install() (added LAST, like on Android) and remove with uninstall().
 * Only dependency: bcprov (asn1 classes) for the self-signed certificate that Android also makes for each key pair.
 */
public final class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";
    /**
     * Entries live only in these static maps, and install or uninstall wipes them, unlike the
     * device keystore, which keeps keys across process restarts.
     */
    static final Map<String, KeyStore.Entry> ENTRIES = Collections.synchronizedMap(new LinkedHashMap<>());
    static final Map<String, Date> CREATED = Collections.synchronizedMap(new LinkedHashMap<>());

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "test stand-in for the Android Keystore (software keys, in memory)");
        putService(new Svc(this, "KeyStore", "AndroidKeyStore", Spi::new));
        putService(new Svc(this, "KeyPairGenerator", "EC", EcGen::new));
        putService(new Svc(this, "KeyGenerator", "AES", AesGen::new));
    }

    public static void install() {
        uninstall();
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    public static void uninstall() {
        Security.removeProvider(NAME);
        ENTRIES.clear();
        CREATED.clear();
    }

    static void put(String alias, KeyStore.Entry e) {
        ENTRIES.put(alias, e);
        CREATED.put(alias, new Date());
    }

    /** Service whose newInstance does not go through class-name reflection (safe with Robolectric's class loaders). */
    static final class Svc extends Provider.Service {
        final Supplier<Object> factory;
        Svc(Provider p, String type, String alg, Supplier<Object> factory) {
            super(p, type, alg, factory.getClass().getName(), null, null);
            this.factory = factory;
        }
        @Override public Object newInstance(Object ignored) { return factory.get(); }
    }

    static KeyGenParameterSpec spec(AlgorithmParameterSpec p) throws InvalidAlgorithmParameterException {
        if (!(p instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required, got " + p);
        return (KeyGenParameterSpec) p;
    }

    public static final class EcGen extends KeyPairGeneratorSpi {
        KeyGenParameterSpec spec;
        @Override public void initialize(int keysize, SecureRandom random) { throw new IllegalArgumentException("use KeyGenParameterSpec"); }
        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            // Only the alias, key size, curve and certificate fields of the spec are read here;
            // purposes, digests and user-authentication settings are ignored, whereas Android
            // refuses a key for an operation outside its declared purposes or without the required
            // authentication.
            spec = spec(params);
        }
        @Override public KeyPair generateKeyPair() {
            if (spec == null) throw new IllegalStateException("not initialized");
            try {
                String curve = spec.getAlgorithmParameterSpec() instanceof ECGenParameterSpec
                        ? ((ECGenParameterSpec) spec.getAlgorithmParameterSpec()).getName()
                        : spec.getKeySize() == 384 ? "secp384r1" : spec.getKeySize() == 521 ? "secp521r1" : "secp256r1";
                KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
                g.initialize(new ECGenParameterSpec(curve));
                KeyPair kp = g.generateKeyPair();
                X509Certificate cert = selfSigned(kp, spec);
                // The stored private key is an ordinary software key and the chain always holds
                // just one self-signed certificate; on a device the keystore's private key returns
                // null from getEncoded, and a spec with an attestation challenge yields a longer
                // attestation chain.
                put(spec.getKeystoreAlias(), new KeyStore.PrivateKeyEntry(kp.getPrivate(), new Certificate[] {cert}));
                return kp;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class AesGen extends KeyGeneratorSpi {
        KeyGenParameterSpec spec;
        @Override protected void engineInit(SecureRandom random) { throw new IllegalStateException("use KeyGenParameterSpec"); }
        @Override protected void engineInit(int keysize, SecureRandom random) { throw new IllegalStateException("use KeyGenParameterSpec"); }
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            spec = spec(params);
        }
        @Override protected SecretKey engineGenerateKey() {
            if (spec == null) throw new IllegalStateException("not initialized");
            int bits = spec.getKeySize() > 0 ? spec.getKeySize() : 128; // Android's AES default is 128
            byte[] k = new byte[bits / 8];
            new SecureRandom().nextBytes(k);
            SecretKey key = new SecretKeySpec(k, "AES");
            // This secret key is stored as plain key bytes in a SecretKeySpec, so its getEncoded
            // gives those bytes, whereas a device keystore AES key returns null from getEncoded.
            put(spec.getKeystoreAlias(), new KeyStore.SecretKeyEntry(key));
            return key;
        }
    }

    /** the same kind of self-signed certificate Android makes: subject/serial/dates from the spec (defaults CN=fake, 1, 1970..2048) */
    static X509Certificate selfSigned(KeyPair kp, KeyGenParameterSpec spec) throws Exception {
        X500Name name = X500Name.getInstance(spec.getCertificateSubject().getEncoded());
        AlgorithmIdentifier sigAlg = new AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256);
        V3TBSCertificateGenerator g = new V3TBSCertificateGenerator();
        g.setSerialNumber(new ASN1Integer(spec.getCertificateSerialNumber() != null ? spec.getCertificateSerialNumber() : BigInteger.ONE));
        g.setIssuer(name);
        g.setSubject(name);
        g.setStartDate(new Time(spec.getCertificateNotBefore()));
        g.setEndDate(new Time(spec.getCertificateNotAfter()));
        g.setSignature(sigAlg);
        g.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(kp.getPublic().getEncoded()));
        TBSCertificate tbs = g.generateTBSCertificate();
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initSign(kp.getPrivate());
        s.update(tbs.getEncoded(ASN1Encoding.DER));
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(tbs);
        v.add(sigAlg);
        v.add(new DERBitString(s.sign()));
        byte[] der = new DERSequence(v).getEncoded(ASN1Encoding.DER);
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    public static final class Spi extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            KeyStore.Entry e = ENTRIES.get(alias);
            if (e instanceof KeyStore.PrivateKeyEntry) return ((KeyStore.PrivateKeyEntry) e).getPrivateKey();
            if (e instanceof KeyStore.SecretKeyEntry) return ((KeyStore.SecretKeyEntry) e).getSecretKey();
            return null;
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            KeyStore.Entry e = ENTRIES.get(alias);
            return e instanceof KeyStore.PrivateKeyEntry ? ((KeyStore.PrivateKeyEntry) e).getCertificateChain() : null;
        }
        @Override public Certificate engineGetCertificate(String alias) {
            KeyStore.Entry e = ENTRIES.get(alias);
            if (e instanceof KeyStore.PrivateKeyEntry) return ((KeyStore.PrivateKeyEntry) e).getCertificate();
            if (e instanceof KeyStore.TrustedCertificateEntry) return ((KeyStore.TrustedCertificateEntry) e).getTrustedCertificate();
            return null;
        }
        @Override public Date engineGetCreationDate(String alias) { return CREATED.get(alias); }
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter p) { return ENTRIES.get(alias); }
        @Override public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter p) { put(alias, entry); }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            if (key instanceof PrivateKey) put(alias, new KeyStore.PrivateKeyEntry((PrivateKey) key, chain));
            else if (key instanceof SecretKey) put(alias, new KeyStore.SecretKeyEntry((SecretKey) key));
            else throw new IllegalArgumentException("unsupported key " + key);
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { put(alias, new KeyStore.TrustedCertificateEntry(cert)); }
        @Override public void engineDeleteEntry(String alias) { ENTRIES.remove(alias); CREATED.remove(alias); }
        @Override public Enumeration<String> engineAliases() { synchronized (ENTRIES) { return Collections.enumeration(new java.util.ArrayList<>(ENTRIES.keySet())); } }
        @Override public boolean engineContainsAlias(String alias) { return ENTRIES.containsKey(alias); }
        @Override public int engineSize() { return ENTRIES.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return ENTRIES.get(alias) instanceof KeyStore.PrivateKeyEntry || ENTRIES.get(alias) instanceof KeyStore.SecretKeyEntry; }
        @Override public boolean engineIsCertificateEntry(String alias) { return ENTRIES.get(alias) instanceof KeyStore.TrustedCertificateEntry; }
        @Override public String engineGetCertificateAlias(Certificate cert) {
            synchronized (ENTRIES) { for (String a : ENTRIES.keySet()) if (cert.equals(engineGetCertificate(a))) return a; }
            return null;
        }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
        @Override public void engineLoad(InputStream stream, char[] password) {
            if (stream != null) throw new IllegalArgumentException("AndroidKeyStore takes load(null)");
        }
    }
}
