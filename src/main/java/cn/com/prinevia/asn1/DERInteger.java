package cn.com.prinevia.asn1;

import org.bouncycastle.asn1.ASN1Integer;

/**
 * DER INTEGER from its two's-complement bytes (the older name of Bouncy Castle's ASN1Integer).
 */
public class DERInteger extends ASN1Integer {
    public DERInteger(byte[] bytes) {
        super(bytes);
    }
}
