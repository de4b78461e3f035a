/*
 * Runs a two-party SM2-style key setup and signing flow on the sm2p256v1 curve, with Paillier
 * encryption carrying scalars between the parties. generateKeyWithTransKeys makes a key pair and
 * packs its public point with a Paillier-encrypted inverse of the private key. applyTransKeys
 * takes the other side's package and stores a derived second point and second scalar in an
 * Sm2KeyStructure. encrypt or encryptSimple then build a package holding a nonce point and an
 * encrypted scalar, computeSignature turns that package into an (r, s) pair, and verify checks a
 * DER-encoded pair against a public key and a digest. Every step shares this engine's curve
 * parameters, comb multiplier and single Paillier instance, and all decryption here uses that
 * instance.
 */
package app.sm2;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import cn.com.prinevia.jcajce.provider.asymmetric.sm2.BCECPublicKey;
import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECMultiplier;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.math.ec.FixedPointCombMultiplier;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;

public class Sm2Engine {
    /**
     * Every point in this class is built on this curve, or imported into it, and uses its
     * generator G.
     */
    X9ECParameters curveParams = CustomNamedCurves.getByName("sm2p256v1");
    ECMultiplier multiplier=new FixedPointCombMultiplier();
    private final BigInteger curveOrder;
    /**
     * Created in the constructor; its public field n is copied into every package built here.
     */
    PaillierCipher paillierCipher=null;

    public Sm2Engine(){
        // Cached group order n; every scalar below is reduced or inverted modulo it.
        this.curveOrder = curveParams.getN();
        paillierCipher=new PaillierCipher(1024, 128);
    }

    public BigInteger digestWithZ(ECPoint sm2PublicKey, byte[] msg) {
        SecureRandom random = new SecureRandom();
        BigInteger k;
        while (true) {
            k = new BigInteger(curveOrder.bitLength(), random);
            if (k.compareTo(curveOrder) < 0) {
                break;
            }
        }

        // Z is the SM3 hash that Sm2Utils.computeZ builds from a fixed identity, the curve
        // constants and this point's affine coordinates, so the point must be non-null and
        // normalized.
        byte[] z = Sm2Utils.computeZ(sm2PublicKey.getAffineXCoord().toBigInteger(),
                sm2PublicKey.getAffineYCoord().toBigInteger());
        // e=H256(Z||M)
        BigInteger e = null;
        // Hashes Z then the message through a named JCA provider; if the provider or algorithm is
        // unavailable, the exception is printed and the method returns null.
        try {
            MessageDigest sm2Digest = MessageDigest.getInstance("SM3","PrineviaJCE");
            sm2Digest.update(z);
            sm2Digest.update(msg);
            byte[] hash = sm2Digest.digest();
            // Signum 1 keeps the 32-byte hash non-negative even when its top bit is set.
            e = new BigInteger(1, hash);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return e;
    }

    /**
     * 产生符合条件的随机数
     * @return 0~n
     */
    public BigInteger randomScalar(){
        SecureRandom random = new SecureRandom();
        BigInteger k;
        // Rejection sampling: draws bitLength(n) random bits and retries while the value exceeds
        // n, so results lie in [0, n] inclusive.
        while (true) {
            k = new BigInteger(curveOrder.bitLength(), random);
            if (k.compareTo(curveOrder) <= 0) {
                break;
            }
        }
        return k;
    }

    /**
     * 产生公私钥对
     */
    public Sm2KeyStructure generateKeyPair(){
        // The private key d comes from randomScalar, and the public point is d·G from the
        // fixed-base comb multiplier.
        BigInteger k = randomScalar();
        ECPoint q = multiplier.multiply(curveParams.getG(), k);
        // Importing and normalizing gives affine coordinates, which the Sm2KeyStructure encoders
        // and Sm2Utils.computeZ read through getAffineXCoord.
        ECPoint ecPoint = ECAlgorithms.importPoint(curveParams.getCurve(), q).normalize();
        // 保存密钥
        Sm2KeyStructure sm2KeyStructure = new Sm2KeyStructure();
        sm2KeyStructure.setPrivateKey(k);
        sm2KeyStructure.setPublicPoint(ecPoint);
        return sm2KeyStructure;
    }

    /**
     * 生成带有交换因子的公私钥
     */
    public Sm2KeyStructure generateKeyWithTransKeys(){
        Sm2KeyStructure sm2KeyStructure=generateKeyPair();
        System.out.println("hello");

        // d^-1 mod n; modInverse throws ArithmeticException when d has no inverse modulo n.
        BigInteger d_inverse=sm2KeyStructure.getPrivateKey().modInverse(curveOrder);
        BigInteger valueA=paillierCipher.encrypt(d_inverse);
        // Slot order is public point, encrypted d^-1, the cipher's n, then zero; encrypt fills the
        // same slots with other meanings, so readers must know which method built a package.
        sm2KeyStructure.setTransKeys(new Sm2TransKeys(sm2KeyStructure.getPublicPoint(), valueA, paillierCipher.n, BigInteger.ZERO));
        return sm2KeyStructure;
    }

    /**
     * 用对方密钥初始化
     */
    public Sm2KeyStructure applyTransKeys(Sm2KeyStructure keyStructure, Sm2TransKeys keys){
        // Derives secondPoint = d·P − G from the other side's point P.
        keyStructure.computeSecondPoint(keys.getPoint());
        // Decrypts with this engine's own Paillier instance, so valueA must have been encrypted
        // under it; the result reduced mod n becomes the second scalar that computeSignature uses.
        BigInteger a=paillierCipher.decrypt(keys.getValueA());
        keyStructure.setSecondScalar(a.mod(curveOrder));
        return keyStructure;
    }


    /**
     * 使用固有公钥对消息加密
     */
    public Sm2TransKeys encrypt(byte[] message, Sm2KeyStructure sm2KeyStructure){
        // Fresh nonce k and its point k·G, normalized so that Sm2TransKeys can encode its
        // coordinates.
        BigInteger k = randomScalar();
        ECPoint q = multiplier.multiply(curveParams.getG(), k);
        ECPoint ecPoint = ECAlgorithms.importPoint(curveParams.getCurve(), q).normalize();
        // Z comes from secondPoint, so applyTransKeys must already have run on this structure;
        // otherwise getSecondPoint returns null.
        BigInteger e=digestWithZ(sm2KeyStructure.getSecondPoint(), message);
        System.out.println("e:"+e.toString(16));
        // st = d^-1·k mod n; for example, with n = 11, d = 3 (inverse 4) and k = 5, st = 20 mod 11
        // = 9.
        BigInteger st=sm2KeyStructure.getPrivateKey().modInverse(curveOrder).multiply(k).mod(curveOrder);
        BigInteger value=paillierCipher.encrypt(st);
        // Slots here are nonce point, encrypted st, e, then the cipher's n; computeSignature reads
        // them in those roles.
        return new Sm2TransKeys(ecPoint, value, e, paillierCipher.n);
    }


    /**
     * Same as encrypt, but the message bytes are taken directly as e, an unsigned big-endian
     * integer, with no Z and no hashing, so secondPoint is not needed.
     */
    public Sm2TransKeys encryptSimple(byte[] message, Sm2KeyStructure sm2KeyStructure){
        BigInteger k = randomScalar();
        ECPoint q = multiplier.multiply(curveParams.getG(), k);
        ECPoint ecPoint = ECAlgorithms.importPoint(curveParams.getCurve(), q).normalize();
        BigInteger e=new BigInteger(1, message);
        BigInteger st=sm2KeyStructure.getPrivateKey().modInverse(curveOrder).multiply(k).mod(curveOrder);
        BigInteger value=paillierCipher.encrypt(st);
        return new Sm2TransKeys(ecPoint, value, e, paillierCipher.n);
    }


    /**
     * 计算签名
     */
    public Sm2Signature computeSignature(Sm2TransKeys keys, Sm2KeyStructure sm2KeyStructure){
        // Decrypts valueA with this engine's cipher to recover ST, the st made by encrypt, reduced
        // mod n.
        BigInteger ST=paillierCipher.decrypt(keys.getValueA()).mod(curveOrder);
        // s = (a·B + ST + C − B) mod n, with a the second scalar, B = valueB and C = valueC; mod
        // returns a value in [0, n) even when the subtraction goes negative. Example with n = 11,
        // a = 3, B = 5, ST = 7, C = 2: 15 + 7 + 2 − 5 = 19, so s = 8.
        BigInteger s=(sm2KeyStructure.getSecondScalar().multiply(keys.getValueB()).add(ST).add(keys.getValueC()).subtract(keys.getValueB())).mod(curveOrder);
        // valueB is returned unchanged as r.
        return new Sm2Signature(keys.getValueB(),s);
    }


    /**
     *
     * @param pub 使用普通公钥
     * @param signature 使用ASN1signature
     * @param digest 使用sm3摘要
     */
    public int verify(PublicKey pub, byte[] signature, byte[] digest){
        // pub must be a BCECPublicKey, or the cast throws ClassCastException.
        BCECPublicKey javaECPublicKey=(BCECPublicKey)pub;
        // digest is the already computed e, read as unsigned.
        BigInteger e=new BigInteger(1, digest);
        System.out.println("e:"+e.toString(16));
        ASN1InputStream aIn = new ASN1InputStream(signature);
        Sm2Signature signature1;
        // Return codes: 1001 when DER parsing throws IOException, 0 on a match, 1 on a mismatch.
        try {
            ASN1Sequence asn1 = (ASN1Sequence) aIn.readObject();
            signature1=new Sm2Signature(asn1);
        } catch (IOException ex) {
            ex.printStackTrace();
            return 1001;
        }
        BigInteger R=new BigInteger(1, signature1.getRBytes());
        BigInteger S=new BigInteger(1, signature1.getSBytes());
        // t = (r + s) mod n; the check rebuilds the point s·G + t·P from the public key's affine
        // coordinates.
        BigInteger t=R.add(S).mod(curveOrder);
        ECPoint publicPoint= curveParams.getCurve().createPoint(javaECPublicKey.getW().getAffineX(), javaECPublicKey.getW().getAffineY());
        ECPoint b1=multiplier.multiply(curveParams.getG(),S);
        ECPoint b1n=ECAlgorithms.importPoint(curveParams.getCurve(), b1).normalize();
        ECPoint b2=multiplier.multiply(publicPoint, t);
        ECPoint b=b1n.add(ECAlgorithms.importPoint(curveParams.getCurve(), b2).normalize());
        // R' = (x of that point + e) mod n; the result is 0 only when R' equals r exactly.
        BigInteger R_=(ECAlgorithms.importPoint(curveParams.getCurve(), b).normalize()).getAffineXCoord().toBigInteger().add(e).mod(curveOrder);
        System.out.println("R:"+R_.toString(16));
        System.out.println("r:"+R.toString(16));
        if(R_.equals(R)){
            return 0;
        }else {
            return 1;
        }
    }


}
