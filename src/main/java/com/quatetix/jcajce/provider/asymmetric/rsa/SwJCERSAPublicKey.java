/*
 * RSA public key that can carry a device key index and type alongside the usual modulus and
 * exponent. Only the constructor taking RSAKeyParameters sets them. Keys built from a spec, a
 * java.security key or SubjectPublicKeyInfo keep index zero and act like the parent key. A nonzero
 * index changes equals and toString; the remaining methods pass straight through to the parent.
 */
package com.quatetix.jcajce.provider.asymmetric.rsa;

import com.quatetix.asn1.x509.SubjectPublicKeyInfo;
import com.quatetix.crypto.params.RSAKeyParameters;
import com.quatetix.crypto.params.SwKeyParams;

import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

public class SwJCERSAPublicKey    extends JCERSAPublicKey implements SwKeyParams
{
	static final long serialVersionUID = -8145849727580266753L;
	/**
	 * Zero marks a key with no device index, and it is the value every constructor except the
	 * RSAKeyParameters one leaves in place.
	 */
	private int keyIndex;
    private int keyType;
    
    @Override
    public int getKeyIndex() {
    		
    		return keyIndex;
    	}

    @Override
    public int getKeyType() {
    
    		return keyType;
    	}
    
    /**
     * Construct a public key from its RSAKeyParameters.
     */
    SwJCERSAPublicKey(
       RSAKeyParameters key)
    {
    	super(key);
    	this.keyIndex = key.getKeyIndex();
    	this.keyType =  key.getKeyType();
    	
    	
    }

    /**
     * Construct a public key from the public key spec.
     */
    SwJCERSAPublicKey(
       RSAPublicKeySpec key)
    {
    	super(key);
    }

    /**
     * Construct a public key from the java.security interface
     * for RSAPublicKeys.
     */
    SwJCERSAPublicKey(
        RSAPublicKey key)
    {
    	super(key);
    }

    SwJCERSAPublicKey(
       SubjectPublicKeyInfo info)
    {
    	super(info);
    }

    public BigInteger getModulus()
    {
        return super.getModulus();
    }

    /**
     * return the exponent.
     *
     * @return the exponent.
     */
    public BigInteger getPublicExponent()
    {
    	 return super.getPublicExponent();
    }

    public String getAlgorithm()
    {
        return super.getAlgorithm();
    }

    public String getFormat()
    {
        return super.getFormat();
    }

    public byte[] getEncoded()
    {   
        return  super.getEncoded(); 
    }

    /**
     * Uses the parent's hash whether or not an index is set.
     */
    public int hashCode()
    {
        return super.hashCode();
    }

    /**
     * With an index, equality needs the other object to be this class and to have the same
     * modulus, public exponent, index and type.
     */
    public boolean equals(
        Object o)
    {	if(keyIndex==0){
    	return  super.equals(o);
    	}else{
    		   if (o == this)
               {
                   return true;
               }

               if (!(o instanceof SwJCERSAPublicKey))
               {
                   return false;
               }

               SwJCERSAPublicKey key = (SwJCERSAPublicKey)o;
    		if(getModulus().equals(key.getModulus())&&
    		getPublicExponent().equals(key.getPublicExponent())&& 
    		getKeyIndex()==key.getKeyIndex() && getKeyType()==key.getKeyType() )
    	 {	
                	return true;
            }
    		return false;
    	}
    }

    public String toString()
    {
    	if(keyIndex==0){
    		return super.toString();
    	}else{
    		// Prints only the index and type, not the modulus or exponent.
    		return "Internal RSA PublicKey[ KeyIndex = " + keyIndex + ", KeyType = " + keyType + " ]" ;

    	}
    }
    
   
}
