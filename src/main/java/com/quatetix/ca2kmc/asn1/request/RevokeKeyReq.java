/*
 * Holds a revocation request that carries only the user certificate number, encoded as a
 * one-element sequence. It can be built from a parsed sequence, an ASN1Integer or a BigInteger,
 * and toASN1Primitive writes the number back in that single position.
 */
package com.quatetix.ca2kmc.asn1.request;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERSequence;

import java.math.BigInteger;

public class RevokeKeyReq extends ASN1Object {
    private ASN1Integer userCertNo;

    public static RevokeKeyReq getInstance(ASN1TaggedObject obj) {
        return getInstance(ASN1Sequence.getInstance(obj));
    }

    public static RevokeKeyReq getInstance(Object obj) {
        if (obj instanceof RevokeKeyReq) {
            return (RevokeKeyReq) obj;
        } else if (obj != null) {
            return new RevokeKeyReq(ASN1Sequence.getInstance(obj));
        }
        throw new IllegalArgumentException("obj is null");
    }

    /**
     * A sequence with any size other than one is rejected, so both extra and missing fields fail
     * here.
     */
    public RevokeKeyReq(ASN1Sequence sequence) {
        if (sequence.size() != 1)
            throw new IllegalArgumentException("wrong size for CancelKeyReq");
        this.userCertNo = ASN1Integer.getInstance(sequence.getObjectAt(0));
    }

    public RevokeKeyReq(ASN1Integer userCertNo) {
        this.userCertNo = userCertNo;
    }

    /**
     * Wraps the plain number, so that for example 255 becomes the ASN.1 INTEGER 255.
     */
    public RevokeKeyReq(BigInteger userCertNo) {
        this.userCertNo = new ASN1Integer(userCertNo);
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(userCertNo);
        return new DERSequence(v);
    }
}
