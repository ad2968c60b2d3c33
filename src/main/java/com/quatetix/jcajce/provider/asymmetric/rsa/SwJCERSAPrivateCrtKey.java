/*
 * RSA CRT private key that may stand for a key held inside a device: when the private exponent is
 * a small number, it is read as an encoded key index and type. Every constructor delegates to the
 * parent and then runs isSW, so the check applies however the key was built. A nonzero keyIndex
 * switches hashCode, equals and toString to identity by modulus, public exponent and index.
 * Encoding still writes all CRT fields as PKCS#8.
 */
package com.quatetix.jcajce.provider.asymmetric.rsa;

import com.quatetix.asn1.DERNull;
import com.quatetix.asn1.pkcs.PKCSObjectIdentifiers;
import com.quatetix.asn1.pkcs.PrivateKeyInfo;
import com.quatetix.asn1.pkcs.RSAPrivateKeyStructure;
import com.quatetix.asn1.x509.AlgorithmIdentifier;
import com.quatetix.crypto.params.RSAPrivateCrtKeyParameters;
import com.quatetix.crypto.params.SwKeyParams;
import com.quatetix.util.KeyIndexUtil;

import java.io.IOException;
import java.math.BigInteger;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPrivateCrtKeySpec;

public class SwJCERSAPrivateCrtKey
    extends JCERSAPrivateCrtKey implements SwKeyParams
{
    private static final long    serialVersionUID        = 2883451835712788964L;
    /**
     * Zero means an ordinary key; the value is set from the parameters or decoded from the
     * exponent.
     */
    private int keyIndex;
    private int keyType;
	@Override
	public int getKeyIndex()
	{
		return keyIndex;
	}

	@Override
	public int getKeyType()
	{
		return keyType;
	}

    /**
     * Construct a private key from its CRT private key.
     */
    SwJCERSAPrivateCrtKey(RSAPrivateCrtKeyParameters key)
    {
    	super(key);
    	this.keyIndex = key.getKeyIndex();
    	this.keyType = key.getKeyType() ;
    	// Runs after the fields are copied from the parameters. A successful decode of the
    	// exponent overwrites them; a failed decode keeps the copied values.
    	isSW();
    }

    /**
     * Construct a private key from the CRT private key spec.
     */
    SwJCERSAPrivateCrtKey(RSAPrivateCrtKeySpec spec)
    {
    	super(spec);
    	isSW();
    }

    /**
     * Construct a private key from the java.security interface
     * for RSAPrivateCrtKeys.
     */
    SwJCERSAPrivateCrtKey(RSAPrivateCrtKey key)
    {
    	super(key);
    	isSW();
    }

    /**
     * Construct a private key from the private key info object.
     */
    SwJCERSAPrivateCrtKey(PrivateKeyInfo info)
        throws IOException
    {
    	super(info);
    	isSW();
       
    }
    /**
     * Example: exponent 5 has bit length 3 and passes, so parse2KeyIndex(5) supplies the index and
     * type. An exponent of hundreds of bits fails the bit length test, which also stops intValue,
     * which keeps only the low 32 bits, from making a large number look small. Decode exceptions
     * are printed and leave the fields unchanged.
     */
    private void isSW(){
		 BigInteger d = super.getPrivateExponent();
    	 int dint = d.intValue();
    	//判断私钥指数是否为内部密钥索引。
    	 if (dint > 0 && dint <=100 && d.bitLength()<32) {
    	 try {
			KeyIndexUtil.KeyIndexStruct struct = KeyIndexUtil.parse2KeyIndex(dint);
			this.keyIndex =  struct.keyIndex;
			this.keyType = struct.keyType;
		} catch (Exception e) {		
			e.printStackTrace();
		}
    	 }
    }

    SwJCERSAPrivateCrtKey(RSAPrivateKeyStructure key)
    {
    	super(key);
    	isSW();
    }

    public String getFormat()
    {
        return "PKCS#8";
    }

    public byte[] getEncoded()
    {	
        try
        {
            // Rebuilds the private key structure from all eight values and wraps it with the
            // rsaEncryption identifier and a null parameter. Any failure makes this return null
            // instead of throwing.
            PrivateKeyInfo info = new PrivateKeyInfo(
                new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
                new RSAPrivateKeyStructure(
                        getModulus(), getPublicExponent(), getPrivateExponent(), getPrimeP(), getPrimeQ(),
                        getPrimeExponentP(), getPrimeExponentQ(), getCrtCoefficient()).toASN1Primitive());

            return info.toASN1Primitive().getEncoded("DER");

        }
        catch (Exception e)
        {
            return null;
        }
    }
    public BigInteger getPublicExponent(){
    	 return super.getPublicExponent();
    }
    
   
    public BigInteger getPrimeP(){
   	 return super.getPrimeP();
    }
	
	 
	  public BigInteger getPrimeQ(){
	  	 return super.getPrimeQ();
	  }
		 
		 
	  public BigInteger getPrimeExponentP(){
	   	 return super.getPrimeExponentP();
	  }
	 	
	  public BigInteger getPrimeExponentQ(){
	   	 return super.getPrimeExponentQ();
	  }
	   
	  @Override
	  public BigInteger getCrtCoefficient(){
	   	 return super.getCrtCoefficient();
	  }

    
    public int hashCode(){
    	if(keyIndex == 0){
    		return super.hashCode();
    	}else{
    	// Index keys hash only the modulus and public exponent, both of which equal keys must
    	// share under equals below.
    	return getModulus().hashCode() ^ getPublicExponent().hashCode() ;
    	}
    }
    
    
    public boolean equals(Object o)
    {
    	if(keyIndex == 0){
    		return super.equals(o);
    	}else{
    		if (o == this)
            {
                return true;
            }

            if (!(o instanceof SwJCERSAPrivateCrtKey))
            {
                return false;
            }

            SwJCERSAPrivateCrtKey key = (SwJCERSAPrivateCrtKey)o;
            // Key type is not compared here, so two index keys with the same modulus, exponent and
            // index are equal even if their types differ.
            if(getModulus().equals(key.getModulus())&&
    			getPublicExponent().equals(key.getPublicExponent())&&
    			getKeyIndex()==key.getKeyIndex()){
            	return true;
    		}
            
            return false;
    	}
    	
    }
    
    public String toString(){
    	if(keyIndex == 0){
    		return super.toString();
    	}else{
    		return "Internal RSA PrivateKey[ KeyIndex = " + keyIndex + ", KeyType = " + keyType + " ]" ;
    	}
    }
}
