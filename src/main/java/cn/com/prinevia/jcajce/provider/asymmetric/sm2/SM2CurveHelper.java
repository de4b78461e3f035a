/*
 * Static helpers that turn EC keys and curve descriptions into Bouncy Castle forms. A PublicKey
 * becomes key parameters, a JCA parameter spec becomes X9.62 parameters, and a curve name or
 * dotted OID becomes X9ECParameters. KeyPairGeneratorSpi and SM2PublicKey resolve their curves
 * through getX9ECParameters.
 */
package cn.com.prinevia.jcajce.provider.asymmetric.sm2;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x9.X962Parameters;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.asn1.x9.X9ECPoint;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.jcajce.provider.asymmetric.util.EC5Util;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.jce.spec.ECNamedCurveSpec;
import org.bouncycastle.math.ec.ECCurve;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.spec.ECParameterSpec;

class SM2CurveHelper
{

    /**
     * The two local key classes hand over their own stored parameters; any other key is converted
     * by ECUtil.
     */
    static AsymmetricKeyParameter toKeyParameters(PublicKey pubKey) throws InvalidKeyException {

        if (pubKey instanceof SM2PublicKey) {
            return ((SM2PublicKey)pubKey).engineGetKeyParameters();
        } else if (pubKey instanceof BCECPublicKey) {
            return ((BCECPublicKey)pubKey).engineGetKeyParameters();
        }
        return ECUtil.generatePublicKeyParameter(pubKey);
    }

	/**
	 * Picks one of three X9.62 forms: a named curve as an OID, a null spec as DER NULL, or
	 * explicit curve, generator, order, cofactor and seed; withCompression affects only how the
	 * generator is encoded in the explicit form.
	 */
	static X962Parameters toX962Parameters(ECParameterSpec ecSpec,
			boolean withCompression) {
		X962Parameters params;
		if (ecSpec instanceof ECNamedCurveSpec) {
			ECNamedCurveSpec namedCurveSpec = (ECNamedCurveSpec) ecSpec;
			ASN1ObjectIdentifier id = ECUtil.getNamedCurveOid(namedCurveSpec.getName());
			if (id == null) {
				// A name with no registered OID is itself parsed as a dotted OID.
				id = new ASN1ObjectIdentifier(namedCurveSpec.getName());
			}
			params = new X962Parameters(id);

		} else if (ecSpec == null) {
			params = new X962Parameters(DERNull.INSTANCE);
		} else {
			ECCurve curve = EC5Util.convertCurve(ecSpec.getCurve());
			X9ECParameters ecP = new X9ECParameters(curve,
					new X9ECPoint(EC5Util.convertPoint(curve, ecSpec.getGenerator()),
							withCompression), ecSpec.getOrder(),
					BigInteger.valueOf(ecSpec.getCofactor()), ecSpec
							.getCurve().getSeed());

			params = new X962Parameters(ecP);
		}
		return params;
	}

    static X9ECParameters getX9ECParameters(String curveName){

    	X9ECParameters ecP;
    	try {
	    	// A first character from 0 to 2 is read as the first arc of a dotted OID. If that
	    	// parse throws IllegalArgumentException, the catch retries the whole string as a curve
	    	// name.
	    	if (curveName.charAt(0) >= '0' && curveName.charAt(0) <= '2')
	        {       
	                return ECUtil.getNamedCurveByOid(new ASN1ObjectIdentifier(curveName));
	        }
	    	else
	    	{
	    		// a name such as "prefix curveName" uses only the part after the space
	    		if (curveName.indexOf(' ') > 0)
	        {
	    		// For example "x sm2p256v1" is looked up as "sm2p256v1"; a leading space is not
	    		// stripped, since indexOf must return more than zero.
	    		curveName = curveName.substring(curveName.indexOf(' ')+1);
	    		ecP = ECUtil.getNamedCurveByName(curveName); 
	        }
	    		else {
	    			ecP = ECUtil.getNamedCurveByName(curveName); 
	    		}
	    	}

		} catch (IllegalArgumentException e) {
			ecP = ECUtil.getNamedCurveByName(curveName); 
		}
    	
    	return ecP;
    }
}
