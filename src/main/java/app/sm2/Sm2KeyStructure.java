/*
 * Holds one party's SM2 private key d and public point, plus a second point and second scalar set
 * after a key exchange, and an optional Sm2TransKeys package. It serializes to a DER SEQUENCE of
 * INTEGERs in the order d, public x, public y, then second x and y if the point is set, then the
 * second scalar if it is set. The ASN1Sequence constructor reads the same order back. The
 * transKeys package is never encoded. Sm2Engine fills the structure through the setters,
 * computeSecondPoint and setSecondScalar, and reads it back during encryption and signing.
 */
package app.sm2;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import cn.com.prinevia.crypto.params.SM2PublicKeyParameters;
import cn.com.prinevia.jcajce.provider.asymmetric.sm2.SM2PublicKey;
import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECMultiplier;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.math.ec.FixedPointCombMultiplier;

import java.io.IOException;
import java.math.BigInteger;
import java.security.PublicKey;
import java.util.Enumeration;

public class Sm2KeyStructure implements ASN1Encodable {
    /**
     * Each instance looks up its own curve parameters; they supply the curve for createPoint and
     * the generator subtracted in computeSecondPoint.
     */
    X9ECParameters curveParams = CustomNamedCurves.getByName("sm2p256v1");
    private BigInteger privateKey;
    private ECPoint publicPoint;
    private Sm2TransKeys transKeys;
    //若交换了密钥，则需保存第二个secondscalar及其pab
    private BigInteger secondScalar;
    private ECPoint secondPoint;


    /**
     * Returns an existing instance as it is, parses anything else as an ASN1Sequence, and returns
     * null for null.
     */
    public static Sm2KeyStructure getInstance(Object o) {
        if (o instanceof Sm2KeyStructure) {
            return (Sm2KeyStructure) o;
        }

        if (o != null) {
            return new Sm2KeyStructure(ASN1Sequence.getInstance(o));
        }

        return null;
    }

    public void computeSecondPoint(ECPoint p_A){
        ECMultiplier multiplier = new FixedPointCombMultiplier();
        // Multiplies the other party's point by this key's d, so privateKey must be set first.
        ECPoint p_XA_XVYA=multiplier.multiply(p_A, this.privateKey);
        this.secondPoint=ECAlgorithms.importPoint(this.curveParams.getCurve(), p_XA_XVYA).normalize();
        // Subtracting G gives d·P − G; the result is imported and normalized again because
        // subtraction can leave projective coordinates, and getAffineXCoord, used by the encoders
        // and computeZ, needs a normalized point.
        this.secondPoint = secondPoint.subtract(curveParams.getG());
        this.secondPoint=ECAlgorithms.importPoint(this.curveParams.getCurve(), this.secondPoint).normalize();
    }


    public BigInteger getSecondScalar() {
        return secondScalar;
    }

    public BigInteger getPrivateKey() {
        return privateKey;
    }

    public byte[] encodeToBytes() throws IOException {
        ASN1EncodableVector v = new ASN1EncodableVector();
        // toByteArray adds a leading zero byte when the top bit is set, so each INTEGER stays
        // non-negative; the parser reads them with getPositiveValue.
        ASN1Integer value=new ASN1Integer(this.privateKey.toByteArray());
        ASN1Integer x=new ASN1Integer(this.publicPoint.getAffineXCoord().toBigInteger().toByteArray());
        ASN1Integer y=new ASN1Integer(this.publicPoint.getAffineYCoord().toBigInteger().toByteArray());
        v.add(value);
        v.add(x);
        v.add(y);
        // The second point and scalar are written independently, but the parser reads them as one
        // group of three, so a round trip needs both set or neither.
        if(this.secondPoint!=null){
            ASN1Integer x_ab=new ASN1Integer(this.secondPoint.getAffineXCoord().toBigInteger().toByteArray());
            ASN1Integer y_ab=new ASN1Integer(this.secondPoint.getAffineYCoord().toBigInteger().toByteArray());
            v.add(x_ab);
            v.add(y_ab);
        }
        if(this.secondScalar!=null){
            ASN1Integer a=new ASN1Integer(this.secondScalar.toByteArray());
            v.add(a);
        }
        return new DERSequence(v).getEncoded();
    }

    public Sm2KeyStructure(ASN1Sequence seq) {
        Enumeration e = seq.getObjects();

        // Elements are read strictly by position; a sequence with fewer than three elements makes
        // nextElement throw.
        this.privateKey = ASN1Integer.getInstance(e.nextElement()).getPositiveValue();
        BigInteger pub_x=ASN1Integer.getInstance(e.nextElement()).getPositiveValue();
        BigInteger pub_y=ASN1Integer.getInstance(e.nextElement()).getPositiveValue();
        System.out.println("x:"+pub_x.toString(16));
        System.out.println("y:"+pub_y.toString(16));
        this.publicPoint= this.curveParams.getCurve().createPoint(pub_x, pub_y);
        // Any element after the third is taken as the whole exchanged group: second x, second y,
        // then second scalar.
        if (e.hasMoreElements()) {
            pub_x = ASN1Integer.getInstance(e.nextElement()).getPositiveValue();
            pub_y = ASN1Integer.getInstance(e.nextElement()).getPositiveValue();
            this.secondScalar = ASN1Integer.getInstance(e.nextElement()).getPositiveValue();
            this.secondPoint = this.curveParams.getCurve().createPoint(pub_x, pub_y);
        }
    }

    public ECPoint getSecondPoint() {
        return secondPoint;
    }
    // 返回secondPoint对应的公钥
    public PublicKey getPublicKey(){
        // Built from secondPoint, not publicPoint, so this returns null until computeSecondPoint
        // or parsing has set it.
        if(secondPoint!=null){
            SM2PublicKeyParameters publicKeyParameters=new SM2PublicKeyParameters(256, secondPoint.getAffineXCoord().toBigInteger(), secondPoint.getAffineYCoord().toBigInteger());
            return new SM2PublicKey(publicKeyParameters);
        }else {
            return null;
        }
    }


    public ECPoint getPublicPoint() {
        return publicPoint;
    }

    public Sm2TransKeys getTransKeys() {
        return transKeys;
    }

    public void setSecondScalar(BigInteger secondScalar) {
        this.secondScalar = secondScalar;
    }

    public void setPrivateKey(BigInteger privateKey) {
        this.privateKey = privateKey;
    }

    public void setPublicPoint(ECPoint publicPoint) {
        this.publicPoint = publicPoint;
    }


    public void setTransKeys(Sm2TransKeys transKeys) {
        this.transKeys = transKeys;
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        // Builds the same element sequence as encodeToBytes but returns the DER object rather than
        // its bytes, so the two must change together.
        ASN1EncodableVector v = new ASN1EncodableVector();
        ASN1Integer value=new ASN1Integer(this.privateKey.toByteArray());
        ASN1Integer x=new ASN1Integer(this.publicPoint.getAffineXCoord().toBigInteger().toByteArray());
        ASN1Integer y=new ASN1Integer(this.publicPoint.getAffineYCoord().toBigInteger().toByteArray());
        v.add(value);
        v.add(x);
        v.add(y);
        if(this.secondPoint!=null){
            ASN1Integer x_ab=new ASN1Integer(this.secondPoint.getAffineXCoord().toBigInteger().toByteArray());
            ASN1Integer y_ab=new ASN1Integer(this.secondPoint.getAffineYCoord().toBigInteger().toByteArray());
            v.add(x_ab);
            v.add(y_ab);
        }
        if(this.secondScalar!=null){
            ASN1Integer a=new ASN1Integer(this.secondScalar.toByteArray());
            v.add(a);
        }
        return new DERSequence(v);
    }

    @Override
    public String toString(){
        // Lists d, the public point, the second point and scalar when set, and the transKeys text,
        // each in hex.
        String s="SM2_KEY\n";
        s+="\td:"+this.privateKey.toString(16)+"\n";
        s+="\tq x:"+this.publicPoint.getAffineXCoord().toBigInteger().toString(16)+"\n";
        s+="\tq y:"+this.publicPoint.getAffineYCoord().toBigInteger().toString(16)+"\n";
        if(this.secondPoint!=null){
            s+="\tp_ab x:"+this.secondPoint.getAffineXCoord().toBigInteger().toString(16)+"\n";
            s+="\tp_ab y:"+this.secondPoint.getAffineYCoord().toBigInteger().toString(16)+"\n";
        }
        if(this.secondScalar!=null){
            s+="\ta0:"+this.secondScalar.toString(16)+"\n";
        }
        if(this.transKeys!=null){
            s+="TransKeys\n"+transKeys.toString()+"\n";
        }
        return s;
    }

    public Sm2KeyStructure() {
    }
}
