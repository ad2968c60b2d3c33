/*
 * Models a four-element ASN.1 SEQUENCE holding a hash algorithm, a general name, an octet-string
 * public key hash and an integer serial number, built on Bouncy Castle types. Instances come from
 * parsed data through getInstance or the sequence constructor, or are built from Bouncy Castle
 * objects or plain Java values. toASN1Primitive writes the same fields back as a DER sequence in
 * the same order. Fields are set only in constructors and have no setters.
 */
package com.quatetix.ca2kmc.asn1.request;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;

import java.math.BigInteger;

public class EntName extends ASN1Object{
	
	private AlgorithmIdentifier hashAlgorithm;
	
	private GeneralName entName;
	
	private DEROctetString entPubKeyHash;
	
	private ASN1Integer serialNumber;
	
	public static EntName getInstance(ASN1TaggedObject obj){
        // Treats the tagged object's content as a sequence, then passes it to the Object overload
        // for parsing.
        return getInstance(ASN1Sequence.getInstance(obj));
    }
    
    public static EntName getInstance(Object obj){
        // An existing EntName is returned unchanged; any other non-null value must convert to a
        // sequence, or ASN1Sequence.getInstance throws.
        if(obj instanceof EntName)
            return(EntName)obj;
        else if(obj != null)
            return new EntName(ASN1Sequence.getInstance(obj));
        else
            throw new IllegalArgumentException("obj is null");
        
    }
    
    public EntName(AlgorithmIdentifier hashAlgorithm, GeneralName entName, DEROctetString entPubKeyHash, ASN1Integer serialNumber){
    	this.hashAlgorithm =hashAlgorithm;
    	this.entName = entName;
    	this.entPubKeyHash = entPubKeyHash;
    	this.serialNumber = serialNumber;
    }
    
    public EntName(String hashAlgorithmOID, String entName, byte[] entPubKeyHash, BigInteger serialNumber){
    	this.hashAlgorithm = new AlgorithmIdentifier(new ASN1ObjectIdentifier(hashAlgorithmOID));
    	// The string is parsed as an X.500 distinguished name such as "CN=Test,O=Org", so this
    	// constructor always produces a directoryName choice.
    	this.entName =new GeneralName(new X500Name(entName));
    	this.entPubKeyHash = new DEROctetString(entPubKeyHash);
    	this.serialNumber = new ASN1Integer(serialNumber);
    }
    
    public EntName(ASN1Sequence seq){
    	
    	// Exactly four elements are required; there are no optional fields.
    	if(seq.size() != 4){
            throw new IllegalArgumentException("wrong size for EntName");
        }
    	this.hashAlgorithm = AlgorithmIdentifier.getInstance(seq.getObjectAt(0));
    	this.entName = GeneralName.getInstance(seq.getObjectAt(1));
    	// The cast succeeds only if the element is a DEROctetString instance.
    	this.entPubKeyHash = (DEROctetString) DEROctetString.getInstance(seq.getObjectAt(2));
    	this.serialNumber = ASN1Integer.getInstance(seq.getObjectAt(3));
    }
    
    public AlgorithmIdentifier getHashAlgorithm(){
    	return this.hashAlgorithm;
    }
    
    public GeneralName getEntName(){
    	return this.entName;
    }
    
    public DEROctetString getEntPubKeyHash(){
    	return this.entPubKeyHash;
    }
    
    public ASN1Integer getSerialNumber(){
    	return this.serialNumber;
    }

	@Override
	public ASN1Primitive toASN1Primitive() {
		// Elements are added in the same order, 0 to 3, that the sequence constructor reads them,
		// so an encoded value parses back to the same fields.
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(hashAlgorithm);
		v.add(entName);
		v.add(entPubKeyHash);
		v.add(serialNumber);
		return new DERSequence(v);
	}
}
