/*
 * Represents an SM2 public key for the JCA as the affine coordinates x and y of its point.
 * Constructors copy the point from Bouncy Castle parameters, key specs, another ECPublicKey or a
 * SubjectPublicKeyInfo. Only the ECPublicKey and SubjectPublicKeyInfo constructors also call
 * populateFromPubKeyInfo, which fills ecPublicKey for engineGetKeyParameters, the path
 * SM2CurveHelper.toKeyParameters uses; keys built any other way return null there. getEncoded
 * writes an X.509 SubjectPublicKeyInfo with the sm2p256v1 curve OID, and equality and hashing
 * depend on x and y only.
 */
package cn.com.prinevia.jcajce.provider.asymmetric.sm2;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import cn.com.prinevia.asn1.pkcs.SM2PublicKeyStructure;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.asn1.x9.X9ECPoint;
import org.bouncycastle.asn1.x9.X9IntegerConverter;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.crypto.params.ECNamedDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import cn.com.prinevia.crypto.params.SM2PublicKeyParameters;
import org.bouncycastle.jcajce.provider.config.ProviderConfiguration;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;

import java.io.IOException;
import java.math.BigInteger;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;

public class SM2PublicKey implements ECPublicKey
{
    private static final long serialVersionUID = 1L;
    private transient ECParameterSpec           ecSpec;
    private BigInteger                          x;
    private BigInteger                          y;
    private transient ECPublicKeyParameters     ecPublicKey;
    private transient ProviderConfiguration     configuration;

    public SM2PublicKey(SM2PublicKeyParameters params){
    	System.out.println("1111111116666666");
    	x = params.getX();
    	y = params.getY();
    }
    
    /**
     * Rebuilds the point on sm2p256v1 from x and y, always assuming that curve, and stores it with
     * named domain parameters in ecPublicKey.
     */
    private void populateFromPubKeyInfo()
	{

		X9ECParameters ecP = SM2CurveHelper.getX9ECParameters("sm2p256v1");

		ECNamedDomainParameters params = new ECNamedDomainParameters(
				GMObjectIdentifiers.sm2p256v1,
				ecP.getCurve(),
				ecP.getG(), ecP.getN(),
				ecP.getH(),
				ecP.getSeed());

		// uncompressed point: 0x04 || X (32 bytes) || Y (32 bytes)
		byte[] bx = BigIntegers.asUnsignedByteArray(32, x);
		byte[] by = BigIntegers.asUnsignedByteArray(32, y);
		byte[] data = new byte[65];
		data[0] = 0x04;
		// Each coordinate is exactly 32 bytes, without a sign byte and padded with leading zeros
		// when it is shorter.
		System.arraycopy(bx, bx.length-32, data, 1, 32);
		// Since each array is exactly 32 bytes long, both copies start at source offset 0.
		System.arraycopy(by, by.length-32, data, 1+32, 32);
		System.out.println("bx:" + bx.length);
		System.out.println("by:" + by.length);
		System.out.println("data1:" + Hex.toHexString(data));
		
		System.out.println("data:" + Hex.toHexString(data));
		ASN1OctetString key = new DEROctetString(data);

		// For sm2p256v1 the field is 256 bits, so getByteLength gives 32 and the qLength test
		// fails; with this curve, key stays the 65-byte point built above.
		if (data[0] == 0x04 && data[1]==0x3f) {
			if (data[2] == 0x02 || data[2] == 0x03) {
				int qLength = new X9IntegerConverter().getByteLength(ecP.getCurve());
				if (qLength >= 62) {
					try {
						key = (ASN1OctetString)ASN1Primitive.fromByteArray(data);
					} catch (IOException ex) {
						throw new IllegalArgumentException("error recovering public key");
					}
				}
			}
		}

		// X9ECPoint decodes the octet string into a point on the curve.
		X9ECPoint derQ = new X9ECPoint(ecP.getCurve(), key);

		this.ecPublicKey = new ECPublicKeyParameters(derQ.getPoint(), params);
	}

	ECPublicKeyParameters engineGetKeyParameters()
	{
		return ecPublicKey;
	}

    /**
     * Compares only the coordinates, through the other key's getW, so the curve plays no part in
     * equality.
     */
    public boolean equals(Object o)
    {
        if (o == this)
        {
            return true;
        }
        
        if (!(o instanceof SM2PublicKey))
        {
            return false;
        }

        SM2PublicKey other = (SM2PublicKey)o;

        ECPoint point = new ECPoint(this.x,this.y);
       return (other.getW().getAffineX().equals(point.getAffineX()))&&(other.getW().getAffineY().equals(point.getAffineY()));
    }

    public int hashCode()
    {
        // XOR of the two coordinate hashes, matching equals, which compares both coordinates.
        return x.hashCode() ^ y.hashCode();
    }

    public String getAlgorithm()
    {
        return "SM2";
    }

	public String getFormat()
	{
		return "X.509";
	}

	public byte[] getEncoded()
	{
		ECPoint point = new ECPoint(this.x,this.y);
		// The parameters are always the sm2p256v1 OID; the key bits come from an
		// SM2PublicKeyStructure built from the point.
		ASN1Object info =new SubjectPublicKeyInfo(new AlgorithmIdentifier(
						X9ObjectIdentifiers.id_ecPublicKey,
						GMObjectIdentifiers.sm2p256v1), new SM2PublicKeyStructure(point).getPublicKey());
    		
		try {
			  return info.getEncoded();
		  } catch (IOException e) {
			    // An encoding failure is printed and null is returned.
			    System.out.println(e.toString());
			}
		     return null;
	}

    /**
     * No curve parameters are kept, so this returns null.
     */
    public ECParameterSpec getParams()
    {
        return null;
    }

	/**
	 * A new ECPoint is built on each call from the stored coordinates.
	 */
	public ECPoint getW()
	{
    	return new ECPoint(x,y);
	}
    
    public String toString()
    {
        StringBuffer       buf = new StringBuffer();
        String          nl = System.getProperty("line.separator");
        
        buf.append("SM2 Public Key").append(nl);
        buf.append("            AffineX: ").append(this.x.toString(16)).append(nl);
        buf.append("            AffineY: ").append(this.y.toString(16)).append(nl);
  
        return buf.toString();
    }
    
    /**
     * Copies the affine coordinates of Q without filling ecPublicKey.
     */
    public SM2PublicKey(ECPublicKeyParameters params){
    	System.out.println("1111111115555555");
        this.x = params.getQ().getAffineXCoord().toBigInteger();
        this.y = params.getQ().getAffineYCoord().toBigInteger();
    }

    public SM2PublicKey(ECPublicKeySpec params){
    	System.out.println("11111111144444444");
        this.x = params.getQ().getAffineXCoord().toBigInteger();
        this.y = params.getQ().getAffineYCoord().toBigInteger();
    }

    public SM2PublicKey(java.security.spec.ECPublicKeySpec params){
    	System.out.println("11111111133333333333");
        this.x = params.getW().getAffineX();
        this.y = params.getW().getAffineY();
    }

    /**
     * Copies the point, then rebuilds ecPublicKey on sm2p256v1, whatever curve the source key
     * used.
     */
    public SM2PublicKey(ECPublicKey params){
    	System.out.println("111111111222222222");
        this.x = params.getW().getAffineX();
        this.y = params.getW().getAffineY();
        populateFromPubKeyInfo();
    }

    /**
     * Decodes the key bits to x and y and rebuilds ecPublicKey; any exception from either step
     * becomes IllegalArgumentException.
     */
    public SM2PublicKey(SubjectPublicKeyInfo info)
    {
    	System.out.println("111111111");
        try
        {
            SM2PublicKeyStructure enc = new SM2PublicKeyStructure(info.getPublicKeyData());
            this.x = enc.getQ().getAffineX();
            this.y = enc.getQ().getAffineY();
    		
                populateFromPubKeyInfo();
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException("invalid info structure in SM2 public key");
        }
    }


}
