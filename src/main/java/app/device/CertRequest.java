/*
 * The request body is built once, in the constructor, so the bytes handed out for signing stay the
 * same while the signature is made elsewhere. getEncoded later joins that body with the algorithm
 * identifier looked up from the name and the supplied signature.
 */
package app.device;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;

/**
 * A PKCS#10 certificate request whose signature is made elsewhere: getSignData gives the DER
 * CertificationRequestInfo to be signed, setSignature puts the signature in, getEncoded gives the
 * DER CertificationRequest.
 */
public class CertRequest {
    /**
     * Written into the encoded request as its signature algorithm, so it has to match the
     * algorithm the outside signer actually uses.
     */
    private final AlgorithmIdentifier sigAlg;
    private final CertificationRequestInfo info;
    /**
     * Null until setSignature is called; getEncoded wraps whatever is held here.
     */
    private byte[] signature;

    /**
     * alg is the signature algorithm ("SM3withSM2", "SHA1withRSA"), dn the subject ("CN=..,C=CN"),
     * attributes the request's attributes (null for none).
     */
    public CertRequest(String alg, String dn, PublicKey key, ASN1Set attributes)
            throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, SignatureException {
        try {
            // Bouncy Castle's finder throws IllegalArgumentException for a name it does not know,
            // which is turned into NoSuchAlgorithmException here.
            sigAlg = new DefaultSignatureAlgorithmIdentifierFinder().find(alg);
        } catch (IllegalArgumentException e) {
            throw new NoSuchAlgorithmException("unknown signature algorithm: " + alg);
        }
        // A null key and a key without an encoding both end in InvalidKeyException.
        byte[] encodedKey = key == null ? null : key.getEncoded();
        if (encodedKey == null) {
            throw new InvalidKeyException("public key has no encoding");
        }
        // A null attribute set becomes an empty set, so the attributes field is always written.
        info = new CertificationRequestInfo(new X500Name(dn), SubjectPublicKeyInfo.getInstance(encodedKey),
                attributes != null ? attributes : new DERSet());
    }

    public byte[] getSignData() {
        try {
            // The signer must sign exactly these DER bytes; getEncoded embeds the same info, so
            // the signature covers what is sent.
            return info.getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }

    public byte[] getEncoded() throws IOException {
        // setSignature has to be called first; the signature bytes go into a bit string with no
        // pad bits.
        return new CertificationRequest(info, sigAlg, new DERBitString(signature)).getEncoded(ASN1Encoding.DER);
    }
}
