/*
 * Signs data with a per-user SM2 or RSA key stored in app preferences, and verifies signatures
 * against base64 public keys. The sign methods read the key info under a shared lock. They then
 * either sign RSA locally or, for SM2, encrypt the content with the stored key and send it with a
 * token and hashed PIN to SignRtInfoApiImpl.requestSign, finishing the signature from the reply.
 * Results and numeric error codes go only through the listener, and each sign method returns null.
 * Verification uses either a JCE Signature or, for RSA, a direct PKCS#1 DigestInfo check built
 * from Bouncy Castle primitives.
 */
package app.device;

import android.content.Context;
import android.util.Log;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSABlindedEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.jcajce.provider.asymmetric.rsa.BCRSAPublicKey;

import com.prinevia.suremobilekey.SureResultVo;
import com.prinevia.suremobilekey.struct.KeyInfo;
import com.prinevia.suremobilekey.struct.RtInfo;

import app.callback.ResultCallback;
import app.rtinfo.SignRtInfoApiImpl;
import app.sm2.Sm2KeyStructure;
import app.sm2.Sm2Engine;
import app.sm2.Sm2Signature;
import app.sm2.Sm2TransKeys;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashMap;

public class CryptoUtils {
	/**
	 * The three signing methods hold this monitor while reading the user's key info from
	 * preferences, so those reads do not interleave.
	 */
	public static final Object lock=new Object();
	/**
	 * Builds the DER DigestInfo that PKCS#1 v1.5 signs: the algorithm OID with NULL parameters,
	 * then the hash. Names other than SHA1, SHA256 and MD5 fall back to the SHA-1 OID. For a
	 * 20-byte SHA-1 hash the result is 35 bytes, and for a 32-byte SHA-256 hash it is 51.
	 */
	public static byte[] encodeDigestInfo(String digest, byte[] hash) throws IOException
    {
        ASN1ObjectIdentifier digestOid = X509ObjectIdentifiers.id_SHA1;
        if ("SHA1".equals(digest))
            digestOid = X509ObjectIdentifiers.id_SHA1;
        else if ("SHA256".equals(digest))
            digestOid = NISTObjectIdentifiers.id_sha256;
        else if ("MD5".equals(digest))
            digestOid = PKCSObjectIdentifiers.md5;
 
        AlgorithmIdentifier digestAI = new AlgorithmIdentifier(digestOid, DERNull.INSTANCE);
 
        DigestInfo digestInfo = new DigestInfo(digestAI, hash);
        return digestInfo.getEncoded("DER");
    }
    /**
     * Produces a raw RSA PKCS#1 v1.5 signature over an already computed hash. The hash is wrapped
     * in a DigestInfo, padded as block type 1 and put through the private-key operation, giving a
     * result as long as the modulus (256 bytes for a 2048-bit key). Returns null if encoding or
     * the RSA step fails.
     */
    private static byte[] signRsaPkcs1(PrivateKey privKey, byte[] hash, String digestName) {
        // The blinded engine randomises each private-key operation.
        AsymmetricBlockCipher cipher = new PKCS1Encoding(new RSABlindedEngine()); 
        RSAKeyParameters kp=null;
        // CRT keys pass their primes and exponents so the engine can use the faster CRT form. Any
        // other key must be an RSAPrivateKey, or the cast throws before the try block.
        if(privKey instanceof RSAPrivateCrtKey)
        {
        	RSAPrivateCrtKey rsaKey=(RSAPrivateCrtKey) privKey;
        	kp=new RSAPrivateCrtKeyParameters(rsaKey.getModulus(), rsaKey.getPublicExponent(), 
        			rsaKey.getPrivateExponent(), rsaKey.getPrimeP(), rsaKey.getPrimeQ(), rsaKey.getPrimeExponentP(), 
        			rsaKey.getPrimeExponentQ(), rsaKey.getCrtCoefficient());
        	
        }else
        {
        	RSAPrivateKey rsaKey=(RSAPrivateKey)privKey;
        	kp=new RSAKeyParameters(true, rsaKey.getModulus(), rsaKey.getPrivateExponent());
        }
        cipher.init(true, kp);

        try {
            byte[] hashToEncrypt = encodeDigestInfo(digestName, hash);
            return cipher.processBlock(hashToEncrypt, 0, hashToEncrypt.length);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
	}
	
	/**
	 * Decodes a PKCS#8 private key with the given algorithm and provider. Returns null only when
	 * the provider is not installed; an unknown algorithm or malformed key bytes are thrown to the
	 * caller.
	 */
	public static PrivateKey loadPrivateKey(byte[] keyPairEncoded, String alg,  String provider) throws NoSuchAlgorithmException, InvalidKeySpecException {
        PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(keyPairEncoded);
        KeyFactory keyFactory = null;
			try {
				keyFactory = KeyFactory.getInstance(alg,provider);
			} catch (NoSuchProviderException e) {
				e.printStackTrace();
				return null;
			}
        return keyFactory.generatePrivate(privateKeySpec);
    }

    /**
     * Decodes an X.509 SubjectPublicKeyInfo public key with the given algorithm and provider.
     * Algorithm and key-spec errors are thrown to the caller.
     */
    public static PublicKey loadPublicKey(byte[] keyPairEncoded, String alg,  String provider) throws NoSuchAlgorithmException, InvalidKeySpecException {
        X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(keyPairEncoded);
        KeyFactory keyFactory = null;
			try {
				keyFactory = KeyFactory.getInstance(alg,provider);
			} catch (NoSuchProviderException e) {
				e.printStackTrace();
			}
        return keyFactory.generatePublic(publicKeySpec);
    }

	/**
	 * Delegates to signWithPinAndMode with padding 0, so an SM2 key takes the encrypt path rather
	 * than encryptSimple.
	 */
	public static byte[] signWithPin(Context context, String appName, String targetApp, String AppPkgName, String AppSignCertHash, byte[] content,
   	  	  	final String algorithm, String pin, final SureResultListener callback) {
		
		return signWithPinAndMode(context, appName, targetApp, AppPkgName, AppSignCertHash, content, algorithm,pin,0,callback);
	}
	
	/**
	 * Runs the signing flow without sending the app package name or certificate hash. A padding of
	 * 1 selects encryptSimple for SM2, and any other value selects encrypt.
	 */
	public static byte[] signPlain(Context context, String appName, String targetApp, byte[] content,
		final String algorithm, String pin,int padding,final SureResultListener callback) {
		KeyInfo kinfo=null;
		
		synchronized (lock) {
			kinfo=PrefsHelper.getKeyInfo(context,PrefsHelper.getUserId(context));
		} 
		// No stored key for the current user: report 1001 with a user-key-missing message and
		// stop.
		if(kinfo==null)//用户密钥不存在错误
		{
			SureResultVo sr=new SureResultVo(4,0,"用户密钥不存在",null);
    		sr.setErrorCode(1001);
    		callback.onResult(sr);
			return null;
		}
		final String token=PrefsHelper.getToken(context);
		Sm2Engine engine=new Sm2Engine();
		// Only SM2 and RSA are handled; any other key algorithm reaches the final return without a
		// callback.
		if("SM2".equals(kinfo.getAlg()))
		{
			HashMap<String, String> map=new HashMap<String, String>();	
			Sm2KeyStructure kst=null;
			String enc=null;
			try{
				// The stored private key is base64 and is parsed into the Sm2KeyStructure used
				// both here and when finishing the signature.
				kst=Sm2KeyStructure.getInstance(PrefsHelper.base64Decode(kinfo.getPrik()));
				// Any key parse or encryption failure reports 1002 and stops before the request is
				// made.
				if(padding==1)
					enc=PrefsHelper.base64Encode(engine.encryptSimple(content, kst).getEncoded());
				else
					enc=PrefsHelper.base64Encode(engine.encrypt(content, kst).getEncoded());
			} catch (Exception e) {
		   		SureResultVo sr=new SureResultVo(4,0,null,null);
		   		sr.setErrorCode(1002);
		   		callback.onResult(sr);
				enc=null;
				return null;
			}			
			if(enc!=null)
			{		
				// Copied into a final local because the anonymous callback can only capture
				// effectively final variables, and kst is reassigned above.
				final Sm2KeyStructure prik=kst;
				// Only the SHA-1 hex of the PIN goes into the request.
				String pinHash=PrefsHelper.sha1HexOfString(pin);
				map.put("CMD", "SM2_SIGN_B");
				map.put("Token",token);
				map.put("Alg",kinfo.getAlg());
				map.put("Sig_1",enc);
				map.put("SignType",algorithm);
				map.put("Pin",pinHash);
				SignRtInfoApiImpl api=new SignRtInfoApiImpl();
				// The outcome arrives in these callbacks, not through the return value; onFailure
				// reports 1001.
				api.requestSign(map,new ResultCallback<RtInfo>(){

					@Override
					public void onFailure() {
						SureResultVo sr=new SureResultVo(4,0,null,null);
						sr.setErrorCode(1001);
						callback.onResult(sr);
						
					}

					@Override
					public void onSuccess(RtInfo rtInfo) {
						// Code "0" means success. The data field is decoded into an Sm2TransKeys
						// value (1003 if that fails) and combined with the local private key by
						// the same engine into the final signature. A null signature reports 1004
						// and a null Sm2TransKeys reports 1005. Otherwise the encoded signature
						// bytes are delivered as the result data.
						if(rtInfo!=null && rtInfo.getCode().equals("0"))
						{
							Sm2TransKeys sks=null;
							try{
							sks=Sm2TransKeys.getInstance(PrefsHelper.base64Decode(rtInfo.getData()));
							}catch (Exception e) {
					    		SureResultVo sr=new SureResultVo(4,0,null,null);
					    		sr.setErrorCode(1003);
					    		callback.onResult(sr);
					    		return;
							}
							if(sks!=null)
							{
								Sm2Signature sig=engine.computeSignature(sks, prik);	
								if(sig!=null)
								{
									byte [] sigs=null;
									try {
										sigs=sig.encodeToBytes();
										PrefsHelper.base64Encode(sigs);
									} catch (IOException e) {
										e.printStackTrace();
									}
									SureResultVo sr=new SureResultVo(4,0,null,null);
									sr.setData(sigs);
									callback.onResult(sr);
								}
								else{
										SureResultVo sr=new SureResultVo(4,0,null,null);
										sr.setErrorCode(1004);
										callback.onResult(sr);
									}		
								}else
								{
									SureResultVo sr=new SureResultVo(4,0,null,null);
									sr.setErrorCode(1005);
									callback.onResult(sr);
								}
						}else
						{
							SureResultVo sr=new SureResultVo(4,0,null,null);
							// Any other code is parsed as an int and passed on with the reply's
							// message, so the code must be numeric; a null reply maps to 1001.
							sr.setErrorCode(rtInfo == null ? 1001 : Integer.parseInt(rtInfo.getCode()));
							sr.setErrorMsg(rtInfo == null ? null : rtInfo.getMsg());
							callback.onResult(sr);
							
						}
					}
					
				}
				);
				
			}else
			{
				
				// Reached only if the base64 encoding came back null; reports 1011.
				SureResultVo sr=new SureResultVo(4,0,null,null);
			    sr.setErrorCode(1011);
				callback.onResult(sr);
			}
		}else if("RSA".equals(kinfo.getAlg()))
		{
			// RSA keys are signed locally with SHA1withRSA over the whole content, and the
			// signature is delivered as data; any failure reports 1011.
			try {
				
				byte[] prik=PrefsHelper.base64Decode(kinfo.getPrik());
				PrivateKey pk=loadPrivateKey(prik,kinfo.getAlg(),"PrineviaJCE");
				Signature rsa =Signature.getInstance("SHA1withRSA", "PrineviaJCE"); 				
				rsa.initSign(pk);
				rsa.update(content);
				byte [] sig=rsa.sign();
				PrefsHelper.base64Encode(sig);
				SureResultVo sr=new SureResultVo(4,0,null,null);
				sr.setData(sig);
				callback.onResult(sr);
			} catch (Exception e) {
				e.printStackTrace();
				SureResultVo sr=new SureResultVo(4,0,null,null);
				sr.setErrorCode(1011);
				callback.onResult(sr);
				return null;
			}
		}
		// Every path returns null, so callers must rely on the callback.
		return null;
	}
	/**
	 * Like signPlain, but also sends the calling app's package name and signing-certificate hash,
	 * and always uses encryptSimple for SM2. RSA keys go through signRsaPkcs1, so the content must
	 * already be a SHA-1 digest. A missing key reports 1001 with no message.
	 */
	public static byte[] signWithAppInfo(Context context, String appName, String targetApp, String AppPkgName, String AppSignCertHash, byte[] content,
   	  	  	final String algorithm, String pin, final SureResultListener callback) {
		KeyInfo kinfo=null;
		synchronized (lock) {
			kinfo=PrefsHelper.getKeyInfo(context,PrefsHelper.getUserId(context));
		}   
		if(kinfo==null)//用户密钥不存在错误
		{
			SureResultVo sr=new SureResultVo(4,0,null,null);
    		sr.setErrorCode(1001);
    		callback.onResult(sr);
			return null;
		}
		final String token=PrefsHelper.getToken(context);
		Sm2Engine engine=new Sm2Engine();
		if("SM2".equals(kinfo.getAlg()))
		{
			HashMap<String, String> map=new HashMap<String, String>();	
			Sm2KeyStructure kst=null;
			String enc=null;
			try{
				kst=Sm2KeyStructure.getInstance(PrefsHelper.base64Decode(kinfo.getPrik()));
			    enc=PrefsHelper.base64Encode(engine.encryptSimple(content, kst).getEncoded());
			} catch (Exception e) {
		   		SureResultVo sr=new SureResultVo(4,0,null,null);
		   		sr.setErrorCode(1002);
		   		callback.onResult(sr);
				enc=null;
				return null;
			}			
			if(enc!=null)
			{		
				final Sm2KeyStructure prik=kst;
				String pinHash=PrefsHelper.sha1HexOfString(pin);
				map.put("CMD", "SM2_SIGN_B");
				map.put("Token",token);
				map.put("AppPkgName",AppPkgName);
				map.put("AppSignCertHash",AppSignCertHash);
				map.put("Alg",kinfo.getAlg());
				map.put("Sig_1",enc);
				map.put("SignType",algorithm);
				map.put("Pin",pinHash);
				SignRtInfoApiImpl api=new SignRtInfoApiImpl();
				api.requestSign(map,new ResultCallback<RtInfo>(){

					@Override
					public void onFailure() {
						SureResultVo sr=new SureResultVo(4,0,null,null);
						sr.setErrorCode(1001);
						callback.onResult(sr);
						
					}

					@Override
					public void onSuccess(RtInfo rtInfo) {
						// Reply handling matches signPlain: 1003, 1004 and 1005 cover decode,
						// signing and null-key failures; otherwise the reply code is used, or 1001
						// for a null reply.
						if(rtInfo!=null && rtInfo.getCode().equals("0"))
						{
							Sm2TransKeys sks=null;
							try{
							sks=Sm2TransKeys.getInstance(PrefsHelper.base64Decode(rtInfo.getData()));
							}catch (Exception e) {
					    		SureResultVo sr=new SureResultVo(4,0,null,null);
					    		sr.setErrorCode(1003);
					    		callback.onResult(sr);
					    		return;
							}
							if(sks!=null)
							{
								Sm2Signature sig=engine.computeSignature(sks, prik);	
								if(sig!=null)
								{
									byte [] sigs=null;
									try {
										sigs=sig.encodeToBytes();
										PrefsHelper.base64Encode(sigs);
									} catch (IOException e) {
										e.printStackTrace();
									}
									SureResultVo sr=new SureResultVo(4,0,null,null);
									sr.setData(sigs);
									callback.onResult(sr);
								}
								else{
										SureResultVo sr=new SureResultVo(4,0,null,null);
										sr.setErrorCode(1004);
										callback.onResult(sr);
									}		
								}else
								{
									SureResultVo sr=new SureResultVo(4,0,null,null);
									sr.setErrorCode(1005);
									callback.onResult(sr);
								}
						}else
						{
							SureResultVo sr=new SureResultVo(4,0,null,null);
							sr.setErrorCode(rtInfo == null ? 1001 : Integer.parseInt(rtInfo.getCode()));
							sr.setErrorMsg(rtInfo == null ? null : rtInfo.getMsg());
							callback.onResult(sr);
							
						}
					}
					
				}
				);
				
			}else
			{
				
				SureResultVo sr=new SureResultVo(4,0,null,null);
			    sr.setErrorCode(1011);
				callback.onResult(sr);
			}
		}else if("RSA".equals(kinfo.getAlg()))
		{
			try {
				// The content is treated as the SHA-1 digest itself and is not hashed again before
				// the PKCS#1 v1.5 block is built.
				PrivateKey pk=loadPrivateKey(PrefsHelper.base64Decode(kinfo.getPrik()),kinfo.getAlg(),"PrineviaJCE");			
				byte[] sign1 = signRsaPkcs1(pk, content, "SHA1");
				PrefsHelper.base64Encode(sign1);
				SureResultVo sr=new SureResultVo(4,0,null,null);
				sr.setData(sign1);
				callback.onResult(sr);
			} catch (Exception e) {
				e.printStackTrace();
				SureResultVo sr=new SureResultVo(4,0,null,null);
				sr.setErrorCode(1011);
				callback.onResult(sr);
				return null;
			}
		}
		return null;
	}
	/**
	 * Full form of the signing flow: it sends the app package and certificate hash like
	 * signWithAppInfo and lets padding choose the SM2 encryption like signPlain. Its codes differ:
	 * 10011 for a missing key, and 10015 for a failed or null reply.
	 */
	public static byte[] signWithPinAndMode(Context context, String appName, String targetApp, String AppPkgName, String AppSignCertHash, byte[] content,
	   	  	  	final String algorithm, String pin,final int padding,final SureResultListener callback) {
		KeyInfo kinfo=null;
		synchronized (lock) {
			kinfo=PrefsHelper.getKeyInfo(context,PrefsHelper.getUserId(context));
		}   
		if(kinfo==null)//用户密钥不存在错误
		{
			SureResultVo sr=new SureResultVo(4,0,"用户密钥不存在",null);
    		sr.setErrorCode(10011);
    		callback.onResult(sr);
			return null;
		}
		final String token=PrefsHelper.getToken(context);
		Sm2Engine engine=new Sm2Engine();
		if("SM2".equals(kinfo.getAlg())) {
			HashMap<String, String> map=new HashMap<String, String>();	
			Sm2KeyStructure kst=null;
			String enc=null;
			try{
				kst=Sm2KeyStructure.getInstance(PrefsHelper.base64Decode(kinfo.getPrik()));
					if(padding==1)
				    	enc=PrefsHelper.base64Encode(engine.encryptSimple(content, kst).getEncoded());
					else
					    enc=PrefsHelper.base64Encode(engine.encrypt(content, kst).getEncoded());

			} catch (Exception e) {
		   		SureResultVo sr=new SureResultVo(4,0,null,null);
		   		sr.setErrorCode(1002);
		   		callback.onResult(sr);
				enc=null;
				return null;
			}			
			if(enc!=null)
			{		
				final Sm2KeyStructure prik=kst;
				String pinHash=PrefsHelper.sha1HexOfString(pin);
				map.put("CMD", "SM2_SIGN_B");
				map.put("Token",token);
				map.put("AppPkgName",AppPkgName);
				map.put("AppSignCertHash",AppSignCertHash);
				map.put("Alg",kinfo.getAlg());
				map.put("Sig_1",enc);
				map.put("SignType",algorithm);
				map.put("Pin",pinHash);
				SignRtInfoApiImpl api=new SignRtInfoApiImpl();
				api.requestSign(map,new ResultCallback<RtInfo>(){

					@Override
					public void onFailure() {
						SureResultVo sr=new SureResultVo(4,0,null,null);
						sr.setErrorCode(10015);
						callback.onResult(sr);
						
					}

					@Override
					public void onSuccess(RtInfo rtInfo) {
						if(rtInfo!=null && rtInfo.getCode().equals("0"))
						{
							Sm2TransKeys sks=null;
							try{
							sks=Sm2TransKeys.getInstance(PrefsHelper.base64Decode(rtInfo.getData()));
							}catch (Exception e) {
					    		SureResultVo sr=new SureResultVo(4,0,null,null);
					    		sr.setErrorCode(1003);
					    		callback.onResult(sr);
					    		return;
							}
							if(sks!=null)
							{
								Sm2Signature sig=engine.computeSignature(sks, prik);	
								if(sig!=null)
								{
									byte [] sigs=null;
									try {
										sigs=sig.encodeToBytes();
										PrefsHelper.base64Encode(sigs);
									} catch (IOException e) {
										e.printStackTrace();
									}
									SureResultVo sr=new SureResultVo(4,0,null,null);
									sr.setData(sigs);
									callback.onResult(sr);
								}
								else{
										SureResultVo sr=new SureResultVo(4,0,null,null);
										sr.setErrorCode(1004);
										callback.onResult(sr);
									}		
								}else
								{
									SureResultVo sr=new SureResultVo(4,0,null,null);
									sr.setErrorCode(1005);
									callback.onResult(sr);
								}
						}else
						{
							SureResultVo sr=new SureResultVo(4,0,null,null);
							sr.setErrorCode(rtInfo == null ? 10015 : Integer.parseInt(rtInfo.getCode()));
							sr.setErrorMsg(rtInfo == null ? null : rtInfo.getMsg());
							callback.onResult(sr);
							
						}
					}
					
				}
				);
				
			}else
			{
				
				SureResultVo sr=new SureResultVo(4,0,null,null);
			    sr.setErrorCode(1011);
				callback.onResult(sr);
			}
		}else if("RSA".equals(kinfo.getAlg()))
		{
			// RSA here hashes content with SHA1withRSA, unlike signWithAppInfo, which expects a
			// ready digest.
			try {
				PrivateKey pk=loadPrivateKey(PrefsHelper.base64Decode(kinfo.getPrik()),kinfo.getAlg(),"PrineviaJCE");
				Signature rsa =Signature.getInstance("SHA1withRSA", "PrineviaJCE"); 				
				rsa.initSign(pk);
				rsa.update(content);
				byte [] sig=rsa.sign();
				PrefsHelper.base64Encode(sig);
				SureResultVo sr=new SureResultVo(4,0,null,null);
				sr.setData(sig);
				callback.onResult(sr);
			} catch (Exception e) {
				e.printStackTrace();
				SureResultVo sr=new SureResultVo(4,0,null,null);
				sr.setErrorCode(1011);
				callback.onResult(sr);
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Checks an RSA PKCS#1 v1.5 signature against an already computed digest. The public-key
	 * operation strips the type 1 padding, and the recovered DigestInfo is compared with one built
	 * by encodeDigestInfo. Keys that are neither RSAPublicKey nor BCRSAPublicKey throw
	 * InvalidKeyException; padding or decoding errors return false.
	 */
	private static boolean verifyPkcs1Digest(PublicKey pubKey, byte[] digest, byte[] signature, String digestName) throws InvalidKeyException {
        AsymmetricBlockCipher cipher = new PKCS1Encoding(new RSABlindedEngine());

        RSAKeyParameters pp;
        if (pubKey instanceof RSAPublicKey) {
            RSAPublicKey publicKey = (RSAPublicKey) pubKey;
            pp = new RSAKeyParameters(false, publicKey.getModulus(), publicKey.getPublicExponent());
        } else if(pubKey instanceof BCRSAPublicKey) {
			BCRSAPublicKey publicKey = (BCRSAPublicKey) pubKey;
			pp = new RSAKeyParameters(false, publicKey.getModulus(), publicKey.getPublicExponent());
        } else {
            throw new InvalidKeyException("Supplied key  is not a RSAPublicKey instance");
        }

        cipher.init(false, pp);
		try {
			byte[] decryptedSig = cipher.processBlock(signature, 0, signature.length);
			byte[] expected = encodeDigestInfo(digestName, digest);
			// Equal lengths are compared byte for byte.
			if(decryptedSig.length == expected.length)
				return Arrays.equals(decryptedSig, expected);
			else if(decryptedSig.length == expected.length-2) {
				// signature encoded without the two-byte NULL parameters of the digest algorithm
				expected[1] -= 2;
				// Both DER length bytes are shortened by the two missing bytes, then everything
				// except the NULL is compared. For SHA-1 the expected block is 35 bytes, with
				// outer length 33 and AlgorithmIdentifier length 9; these become 31 and 7, so
				// digestOffset is 11 and shiftedOffset is 13. That matches decryptedSig[0..10]
				// with expected[0..10] and decryptedSig[11..32] with expected[13..34], skipping
				// the NULL bytes. This relies on single-byte DER lengths.
				int digestOffset = (expected[3] -= 2) + 4;
				int shiftedOffset = digestOffset + 2;
				byte b1 = 0;
				// Differences are ORed into b1, so the comparison does not stop at the first
				// mismatch.
				for (int ii = 0; ii < expected.length - shiftedOffset; ++ ii) {
					b1 |= decryptedSig[digestOffset + ii] ^ expected[shiftedOffset + ii];
				}
				for(int i=0; i < digestOffset; ++i) {
					b1 |= decryptedSig[i] ^ expected[i];
				}
				if(b1 == 0)
					return true;
			} else {
				Arrays.equals(expected, expected);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return false;
    }
	
	/**
	 * Verifies with a base64 X.509 public key: an algorithm name containing SM2 loads an SM2 key,
	 * any other loads an RSA key. verifySignature then runs the full JCE algorithm name. Key load
	 * errors return false.
	 */
	public static boolean verifyWithKeyString(String keystr,
			String algorithm, byte[] content, byte[] signature) {
		PublicKey publicKey=null;
	    String keyAlg="SM2";
		try {
			if(algorithm.contains("SM2"))
				keyAlg="SM2";
			else
				keyAlg="RSA";
			publicKey=loadPublicKey(PrefsHelper.base64Decode(keystr),keyAlg,"PrineviaJCE");
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} 	
		return verifySignature(publicKey, algorithm, content,
				signature);
	}
	
	/**
	 * Loads the key the same way as verifyWithKeyString but returns a status code: 1011 when the
	 * key cannot be loaded, otherwise the code from verifyWithAlgorithm.
	 */
	public static int verifyWithKeyCode(String keystr,
			String algorithm, byte[] content, byte[] signature) {
		PublicKey publicKey=null;
	    String keyAlg="SM2";
		try {
			if(algorithm.contains("SM2"))
				keyAlg="SM2";
			else
				keyAlg="RSA";
			publicKey=loadPublicKey(PrefsHelper.base64Decode(keystr),keyAlg,"PrineviaJCE");
		} catch (Exception e) {
			e.printStackTrace();
			return 1011;
		} 	
		return verifyWithAlgorithm(publicKey, algorithm, content,
				signature);
	}	

	/**
	 * Verifies through a JCE Signature named by algorithm from the fixed provider, which hashes
	 * content itself; any exception yields false. The data, the signature and the result are
	 * logged at info level.
	 */
	public static boolean verifySignature(PublicKey key,
			String algorithm, byte[] content, byte[] signature) {
		boolean ret=false;
		try {
			Signature verifier =Signature.getInstance(algorithm, "PrineviaJCE"); 				
			verifier.initVerify(key);
			verifier.update(content);
			ret=verifier.verify(signature);
				Log.i("CryptoUtils", "@data:"+PrefsHelper.toHex(content));
				Log.i("CryptoUtils", "@signature:"+PrefsHelper.toHex(signature));
				Log.i("CryptoUtils","@ret:"+ret);
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} 	
	}

/**
 * Returns 0 for a valid signature, 1 for an invalid RSA one, 1012 for a name that does not split
 * into two parts on WITH, and whatever Sm2Engine.verify returns for SM3WITHSM2. For example,
 * SHA256withRSA becomes SHA256WITHRSA and splits into SHA256 and RSA, and SHA256 picks the
 * DigestInfo OID. The content must then be the 32-byte digest, since verifyPkcs1Digest does not
 * hash it.
 */
public static int verifyWithAlgorithm(PublicKey key,
		String algorithm, byte[] content, byte[] signature) {
	boolean ret=false;
	// Upper-casing makes the WITH split and the SM3WITHSM2 match case-insensitive, and yields
	// digest names such as SHA1 and SHA256 that encodeDigestInfo recognises.
	algorithm=algorithm.toUpperCase();
	String sig[]=algorithm.split("WITH");
	if(sig==null || sig.length!=2)
	{
		return 1012;
	}
	if("SM3WITHSM2".equals(algorithm))
	{
		return new Sm2Engine().verify(key, signature, content);
	}else
	{
		try {
			ret=verifyPkcs1Digest(key,content,signature,sig[0]);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			ret=false;
		} 
		return ret?0:1;
	}
}
	
}
