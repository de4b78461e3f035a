/*
 * Wraps Bouncy Castle's SEC 1 ECPrivateKey. It is either built from a key plus optional parts or
 * parsed from a sequence, and it hands back its fields and its encoding.
 */
package cn.com.prinevia.asn1.pkcs;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.sec.ECPrivateKey;

import java.math.BigInteger;

/**
 * SM2 private key as an SEC 1 ECPrivateKey: SEQUENCE { 1, OCTET STRING d (32 bytes),
 * [0] parameters OPTIONAL, [1] public key BIT STRING OPTIONAL }.
 */
public class SM2PrivateKeyStructure extends ASN1Object {
    private final ECPrivateKey structure;

    public SM2PrivateKeyStructure(BigInteger key, DERBitString publicKey, ASN1Encodable parameters) {
        // 256 is the order's bit length, so d is written as exactly 32 bytes, with leading zeros
        // where needed.
        structure = new ECPrivateKey(256, key, publicKey, parameters);
    }

    public SM2PrivateKeyStructure(ASN1Sequence seq) {
        structure = ECPrivateKey.getInstance(seq);
    }

    public BigInteger getKey() {
        return structure.getKey();
    }

    public DERBitString getPublicKey() {
        ASN1BitString bits = structure.getPublicKey();
        // Rewraps the bits as a DERBitString and keeps their pad-bit count; the result is null
        // when the optional public key is absent.
        return bits == null ? null : new DERBitString(bits.getBytes(), bits.getPadBits());
    }

    public ASN1Primitive toASN1Primitive() {
        return structure.toASN1Primitive();
    }
}
