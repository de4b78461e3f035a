/*
 * Represents an SM2 private key for the JCA as the scalar s, keeping the public point's affine
 * coordinates x and y when the source supplies them. Constructors accept Bouncy Castle parameters,
 * JCA and Bouncy Castle key specs, another ECPrivateKey, or a decoded SM2PrivateKeyStructure or
 * PKCS#8 PrivateKeyInfo. getEncoded writes PKCS#8 with the sm2p256v1 curve OID and includes the
 * public point only when both coordinates are set. Equality and hashing depend on s alone, and
 * PKCS#12 bag attributes are delegated to a separate carrier.
 */
package cn.com.prinevia.jcajce.provider.asymmetric.sm2;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import cn.com.prinevia.asn1.pkcs.SM2PrivateKeyStructure;
import cn.com.prinevia.asn1.pkcs.SM2PublicKeyStructure;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x9.X962Parameters;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import cn.com.prinevia.crypto.params.SM2PrivateKeyParameters;
import cn.com.prinevia.crypto.params.SM2PublicKeyParameters;
import org.bouncycastle.jcajce.provider.asymmetric.util.PKCS12BagAttributeCarrierImpl;
import org.bouncycastle.jce.interfaces.PKCS12BagAttributeCarrier;
import org.bouncycastle.jce.spec.ECPrivateKeySpec;

import java.io.IOException;
import java.math.BigInteger;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.util.Enumeration;

public class SM2PrivateKey
    implements ECPrivateKey, PKCS12BagAttributeCarrier
{
    static final long serialVersionUID = -8145849727580266753L;

    private static BigInteger MAX_KEY_INDEX = new BigInteger("50");
    /**
     * Transient, so bag attributes are not part of the serialized key.
     */
    private transient PKCS12BagAttributeCarrierImpl  attrCarrier = new PKCS12BagAttributeCarrierImpl();

    private BigInteger       s;
    /**
     * x and y stay null for constructors whose source holds no public point; getEncoded and
     * toString check for that.
     */
    private BigInteger       x;
    private BigInteger       y;


    public SM2PrivateKey(SM2PrivateKeyParameters priKey, SM2PublicKeyParameters pubKey){
        this.s = priKey.getD();
        this.x = pubKey.getX();
        this.y = pubKey.getY();
    }

    private void setS(BigInteger s)
    {
        this.s = s;
    }

    /**
     * Only s is compared, so two keys with the same scalar but different or missing public
     * coordinates are equal; hashCode follows the same rule.
     */
    public boolean equals(Object o)
    {
        if (o == this)
        {
            return true;
        }

        if (!(o instanceof SM2PrivateKey))
        {
            return false;
        }
        
        SM2PrivateKey other = (SM2PrivateKey)o;

        return other.getS().equals(this.s);
    }
    
    public String getAlgorithm()
    {
        return "SM2";
    }

    /**
     * return the encoding format we produce in getEncoded().
     *
     * @return the string "PKCS#8"
     */
    public String getFormat()
    {
        return "PKCS#8";
    }
    
    public ASN1Encodable getBagAttribute(
        ASN1ObjectIdentifier    oid)
    {
        return attrCarrier.getBagAttribute(oid);
    }

    public Enumeration getBagAttributeKeys()
    {
        return attrCarrier.getBagAttributeKeys();
    }

    /**
     * Return a PKCS8 representation of the key. The sequence returned
     * represents a full PrivateKeyInfo object.
     *
     * @return a PKCS8 representation of the key.
     */
    public byte[] getEncoded()
    {
    	// The curve OID is fixed to sm2p256v1, whatever curve the key's values came from.
    	ASN1Object parameters = new X962Parameters(GMObjectIdentifiers.sm2p256v1);
    	
        DERBitString publicKey ;

        // Both coordinates are needed to form the point; if either is null, the structure is built
        // with no public key.
        if(this.x==null||this.y==null)
        {
        	publicKey = null;
        }
        else
        	publicKey =   new DERBitString(new SM2PublicKeyStructure(new java.security.spec.ECPoint(this.x, this.y)).getPublicKey());
    	
        ASN1Object  privateKeyStructure = new SM2PrivateKeyStructure(this.s,publicKey,null);

        try {
        	// The algorithm identifier is the generic EC public key OID, with the SM2 curve
        	// carried in its parameters.
        	return new PrivateKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey,parameters.toASN1Primitive())
            , privateKeyStructure.toASN1Primitive()).getEncoded();
        } catch (IOException e) {
			// An encoding failure is printed and the method returns null rather than throwing.
			e.printStackTrace();
			
		}
        return null;
    }

    /**
     * The key keeps no curve parameters, so this always returns null.
     */
    public ECParameterSpec getParams()
    {
    	return null;
    }

    public BigInteger getS()
    {
        return s;
    }
    
    public BigInteger getX() {
		return x;
	}

	public BigInteger getY() {
		return y;
	}

	public int hashCode()
    {
        return getS().hashCode();
    }
    
    public void setBagAttribute(
        ASN1ObjectIdentifier oid,
        ASN1Encodable attribute)
    {
        attrCarrier.setBagAttribute(oid, attribute);
    }

	/**
	 * s must be non-null; missing coordinates print as the word null.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		String nl  = System.getProperty("line.separator");
		buf.append("SM2 Private Key").append(nl)
		   .append("                  d: ").append(s.toString(16)).append(nl)
		   .append("            AffineX: ").append(x == null ? null : x.toString(16)).append(nl)
		   .append("            AffineY: ").append(y == null ? null : y.toString(16)).append(nl)
		   ;
		return buf.toString();
	}
    
    /**
     * This and the four following constructors that take a single argument copy only the scalar,
     * leaving x and y null, so their encoding omits the public key.
     */
    public SM2PrivateKey(BigInteger d){
        setS(d);
    }

    public SM2PrivateKey(ECPrivateKeyParameters params){
        this.setS(params.getD());
    }

    /**
     * Used by the key pair generator; takes the affine coordinates of the public point Q.
     */
    public SM2PrivateKey(ECPrivateKeyParameters params, ECPublicKeyParameters publicParams)
    {
        this.setS(params.getD());
        this.x = publicParams.getQ().getAffineXCoord().toBigInteger();
        this.y = publicParams.getQ().getAffineYCoord().toBigInteger();
    }

    public SM2PrivateKey(
            ECPrivateKeySpec    spec){

        this.setS(spec.getD());
    }

    public SM2PrivateKey(java.security.spec.ECPrivateKeySpec spec){
        this.setS(spec.getS());
    }

    public SM2PrivateKey(ECPrivateKey key){
        this.setS(key.getS());
    }

    /**
     * The public point is optional in the structure; when present it is decoded to set x and y.
     */
    public SM2PrivateKey(SM2PrivateKeyStructure key)
    {
        this.setS(key.getKey());
        DERBitString bits = key.getPublicKey();
        if (bits != null)
        {
            SM2PublicKeyStructure enc = new SM2PublicKeyStructure(bits);

            this.x = enc.getQ().getAffineX();
            this.y = enc.getQ().getAffineY();
        }
    }

    public SM2PrivateKey(PrivateKeyInfo  info)
    {
        try
        {
                // Any failure, including a private key that is not a sequence, is printed and
                // rethrown as IllegalArgumentException.
                SM2PrivateKeyStructure  pKey = new SM2PrivateKeyStructure((ASN1Sequence)info.parsePrivateKey());

                this.setS(pKey.getKey());
                DERBitString bits = pKey.getPublicKey();
                if (bits != null)
                {
                    SM2PublicKeyStructure enc = new SM2PublicKeyStructure(bits);

                    this.x = enc.getQ().getAffineX();
                    this.y = enc.getQ().getAffineY();
                }
        }
        catch (Exception e){
        	e.printStackTrace();
            throw new IllegalArgumentException("invalid info structure in SM2 public key");
        }
    }

}
