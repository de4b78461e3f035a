/*
 * Carries a curve point and three integers between the parties and serializes them as a DER
 * SEQUENCE of five INTEGERs: point x, point y, valueA, valueB, valueC. What the three values mean
 * depends on which Sm2Engine method built the package. generateKeyWithTransKeys stores an
 * encrypted inverse key, the cipher's n and zero. encrypt stores an encrypted nonce product, the
 * digest e and the cipher's n. The ASN1Sequence constructor reads the five elements back in the
 * same order and rebuilds the point on sm2p256v1.
 */
package app.sm2;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.math.ec.ECPoint;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Enumeration;

public class Sm2TransKeys extends ASN1Object {
    /**
     * Used only to rebuild the point on this curve while parsing.
     */
    X9ECParameters curveParams = CustomNamedCurves.getByName("sm2p256v1");
    private ECPoint point;
    private BigInteger valueA;
    private BigInteger valueB;
    private BigInteger valueC;

    public Sm2TransKeys(ECPoint point, BigInteger valueA, BigInteger valueB, BigInteger valueC) {
        this.point =point;
        this.valueA=valueA;
        this.valueB=valueB;
        this.valueC=valueC;
    }


    /**
     * Returns an existing instance as it is, parses anything else as an ASN1Sequence, and returns
     * null for null.
     */
    public static Sm2TransKeys getInstance(Object o) {
        if (o instanceof Sm2TransKeys) {
            return (Sm2TransKeys) o;
        }

        if (o != null) {
            return new Sm2TransKeys(ASN1Sequence.getInstance(o));
        }

        return null;
    }

    public BigInteger getValueA() {
        return valueA;
    }

    public BigInteger getValueB() {
        return valueB;
    }

    public BigInteger getValueC() {
        return valueC;
    }

    public ECPoint getPoint() {
        return point;
    }

    public byte[] encodeToBytes() throws IOException {
        ASN1EncodableVector v = new ASN1EncodableVector();
        // Raw coordinates equal the affine ones only for a normalized point; every point Sm2Engine
        // stores here is normalized, and parsing passes the values to createPoint as affine
        // coordinates.
        ASN1Integer x=new ASN1Integer(this.point.getRawXCoord().toBigInteger().toByteArray());
        ASN1Integer y=new ASN1Integer(this.point.getRawYCoord().toBigInteger().toByteArray());
        // valueA, valueB and valueC must all be non-null; each is written in two's-complement form
        // and read back with getPositiveValue.
        ASN1Integer a=new ASN1Integer(this.valueA.toByteArray());
        ASN1Integer b=new ASN1Integer(this.valueB.toByteArray());
        ASN1Integer c=new ASN1Integer(this.valueC.toByteArray());
        v.add(x);
        v.add(y);
        v.add(a);
        v.add(b);
        v.add(c);
        return new DERSequence(v).getEncoded();
    }
    @Override
    public ASN1Primitive toASN1Primitive() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        // Same five-element layout as encodeToBytes, so the two must be kept in step.
        ASN1Integer x=new ASN1Integer(this.point.getRawXCoord().toBigInteger().toByteArray());
        ASN1Integer y=new ASN1Integer(this.point.getRawYCoord().toBigInteger().toByteArray());
        ASN1Integer a=new ASN1Integer(this.valueA.toByteArray());
        ASN1Integer b=new ASN1Integer(this.valueB.toByteArray());
        ASN1Integer c=new ASN1Integer(this.valueC.toByteArray());
        v.add(x);
        v.add(y);
        v.add(a);
        v.add(b);
        v.add(c);
        return new DERSequence(v);
    }

    @Override
    public String toString(){
        String s="TransKeys\n";
        s+="\tecPoint x:"+this.point.getRawXCoord().toBigInteger().toString(16)+"\n";
        s+="\tecPoint y:"+this.point.getRawYCoord().toBigInteger().toString(16)+"\n";
        s+="\ta:"+this.valueA.toString(16)+"\n";
        s+="\tb:"+this.valueB.toString(16)+"\n";
        s+="\tc:"+this.valueC.toString(16)+"\n";
        return s;
    }

    public Sm2TransKeys(ASN1Sequence seq) {
        Enumeration e = seq.getObjects();
        // Reads exactly five elements in fixed order, coordinates first; a shorter sequence makes
        // nextElement throw.
        BigInteger pub_x=ASN1Integer.getInstance(e.nextElement()).getPositiveValue();
        BigInteger pub_y=ASN1Integer.getInstance(e.nextElement()).getPositiveValue();
        this.valueA=ASN1Integer.getInstance(e.nextElement()).getPositiveValue();
        this.valueB=ASN1Integer.getInstance(e.nextElement()).getPositiveValue();
        this.valueC=ASN1Integer.getInstance(e.nextElement()).getPositiveValue();
        this.point=curveParams.getCurve().createPoint(pub_x,pub_y);
    }
}
