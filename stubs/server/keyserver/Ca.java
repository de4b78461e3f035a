package keyserver;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the key server's certificate authority: an SM2 root made at start that issues
 * X.509 signing certificates from the app's PKCS#10 requests, the server's own TLS certificate
 * (self-signed, made at start), and the checks of the users' signatures.
 */
class Ca {
    static final BouncyCastleProvider BC = new BouncyCastleProvider();
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final KeyPair caKeys;
    final X509Certificate caCert;
    private final SecureRandom random = new SecureRandom();

    Ca() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("EC", BC);
        gen.initialize(new ECGenParameterSpec("sm2p256v1"), random);
        caKeys = gen.generateKeyPair();
        X500Name name = new X500Name("CN=Key Server Stand-in CA,O=Stand-in,C=CN");
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                new Date(now - DAY), new Date(now + 3650 * DAY), name, caKeys.getPublic())
                .addExtension(Extension.basicConstraints, true, new BasicConstraints(true))
                .addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        caCert = new JcaX509CertificateConverter().setProvider(BC).getCertificate(
                builder.build(new JcaContentSignerBuilder("SM3WITHSM2").setProvider(BC).build(caKeys.getPrivate())));
    }

    /**
     * Issues a one-year signing certificate for the user's registered key, with the request's
     * subject, when the request's signature verifies against that key; null when it does not.
     */
    X509Certificate issue(byte[] p10, PublicKey userKey) throws Exception {
        PKCS10CertificationRequest request = new PKCS10CertificationRequest(p10);
        if (!request.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC).build(userKey))) {
            return null;
        }
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(
                X500Name.getInstance(caCert.getSubjectX500Principal().getEncoded()),
                new BigInteger(64, random).add(BigInteger.ONE),
                new Date(now - 60_000), new Date(now + 365 * DAY),
                request.getSubject(), SubjectPublicKeyInfo.getInstance(userKey.getEncoded()))
                .addExtension(Extension.basicConstraints, true, new BasicConstraints(false))
                .addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
        return new JcaX509CertificateConverter().setProvider(BC).getCertificate(
                builder.build(new JcaContentSignerBuilder("SM3WITHSM2").setProvider(BC).build(caKeys.getPrivate())));
    }

    static String pem(Object object) throws Exception {
        StringWriter text = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(text)) {
            writer.writeObject(object);
        }
        return text.toString();
    }

    /**
     * Checks a user's signature over content: SM2 keys with SM3withSM2 (ID 1234567812345678), or,
     * with prehashed, the content taken as the value e itself; RSA keys with SHA1withRSA.
     */
    static boolean verify(PublicKey key, byte[] content, byte[] signature, boolean prehashed) {
        try {
            if ("RSA".equals(key.getAlgorithm())) {
                Signature rsa = Signature.getInstance("SHA1withRSA", BC);
                rsa.initVerify(key);
                rsa.update(content);
                return rsa.verify(signature);
            }
            if (!prehashed) {
                Signature sm2 = Signature.getInstance("SM3withSM2", BC);
                sm2.initVerify(key);
                sm2.update(content);
                return sm2.verify(signature);
            }
            // r = (e + x1) mod n where (x1, y1) = s*G + (r + s)*Q
            X9ECParameters curve = GMNamedCurves.getByName("sm2p256v1");
            BigInteger n = curve.getN();
            ASN1Sequence seq = ASN1Sequence.getInstance(signature);
            BigInteger r = ASN1Integer.getInstance(seq.getObjectAt(0)).getValue();
            BigInteger s = ASN1Integer.getInstance(seq.getObjectAt(1)).getValue();
            BigInteger t = r.add(s).mod(n);
            if (r.signum() <= 0 || r.compareTo(n) >= 0 || s.signum() <= 0 || s.compareTo(n) >= 0 || t.signum() == 0) {
                return false;
            }
            java.security.spec.ECPoint w = ((ECPublicKey) key).getW();
            ECPoint q = curve.getCurve().createPoint(w.getAffineX(), w.getAffineY());
            ECPoint x1 = ECAlgorithms.sumOfTwoMultiplies(curve.getG(), s, q, t).normalize();
            return new BigInteger(1, content).add(x1.getAffineXCoord().toBigInteger()).mod(n).equals(r);
        } catch (Exception e) {
            return false;
        }
    }

    /** the TLS context: an EC P-256 key and a self-signed certificate for 127.0.0.1, made now */
    static SSLContext tlsContext() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("EC", BC);
        gen.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair keys = gen.generateKeyPair();
        X500Name name = new X500Name("CN=127.0.0.1,O=Key Server Stand-in");
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name,
                BigInteger.valueOf(now), new Date(now - DAY), new Date(now + 365 * DAY), name, keys.getPublic())
                .addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[]{
                        new GeneralName(GeneralName.iPAddress, "127.0.0.1"),
                        new GeneralName(GeneralName.dNSName, "localhost")}));
        X509Certificate cert = new JcaX509CertificateConverter().setProvider(BC).getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withECDSA").setProvider(BC).build(keys.getPrivate())));
        char[] pass = "keyserver".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("tls", keys.getPrivate(), pass, new X509Certificate[]{cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, pass);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }
}
