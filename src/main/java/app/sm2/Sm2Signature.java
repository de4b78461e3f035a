/*
 * Holds a signature pair r and s as ASN.1 INTEGERs and converts it to and from a DER SEQUENCE of r
 * then s. Sm2Engine.computeSignature builds it from BigIntegers; verify parses received bytes with
 * the sequence constructor and reads r and s through getRBytes and getSBytes.
 */
package app.sm2;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Enumeration;

public class Sm2Signature implements ASN1Encodable {
    ASN1Integer rValue;
    ASN1Integer sValue;

    public Sm2Signature(BigInteger r, BigInteger s){
        // toByteArray keeps non-negative values positive in the INTEGER by adding a leading zero
        // byte when the top bit is set.
        this.rValue=new ASN1Integer(r.toByteArray());
        this.sValue=new ASN1Integer(s.toByteArray());
    }

    public byte[] encodeToBytes() throws IOException {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(rValue);
        v.add(sValue);

        return new DERSequence(v).getEncoded();
    }

    public byte[] getRBytes(){
        // The bytes may start with a zero byte; verify reads them as unsigned, so that byte leaves
        // the value unchanged.
        return rValue.getPositiveValue().toByteArray();
    }

    public byte[] getSBytes(){
        return sValue.getPositiveValue().toByteArray();
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(rValue);
        v.add(sValue);
        return new DERSequence(v);
    }


    public Sm2Signature(ASN1Sequence seq) {
        // Reads only the first two elements, r then s; extra elements are ignored, and fewer make
        // nextElement throw.
        Enumeration e = seq.getObjects();

        this.rValue=ASN1Integer.getInstance(e.nextElement());
        this.sValue=ASN1Integer.getInstance(e.nextElement());
    }
}
