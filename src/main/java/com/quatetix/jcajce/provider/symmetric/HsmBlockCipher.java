/*
 * Implements a JCE symmetric cipher whose block operations run on a hardware security module
 * reached through SDSFactory.getInstance(), while padding, buffering and IV chaining are done here
 * in Java. engineInit records the key (raw bytes or a device key index), the IV and the operation
 * mode, and resets the buffers. engineUpdate appends to buf and process(false) sends only the part
 * that can go now, keeping the rest; engineDoFinal runs process(true), which pads or unpads, then
 * restores the starting IV from ivRemain. GCM instead holds all data, and the AAD in assoBuffer,
 * until the final call. Nested subclasses fix algorithm name, block size, padding and mode, and
 * Mappings registers them under names and OIDs.
 */
package com.quatetix.jcajce.provider.symmetric;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import com.quatetix.asn1.pkcs.GBObjectIdentifiers;
import com.quatetix.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.crypto.BlockCipher;
import com.quatetix.crypto.RuntimeCryptoException;
import org.bouncycastle.crypto.engines.DESedeEngine;
import com.quatetix.crypto.engines.HsmNoneEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import com.quatetix.device.SDSFactory;
import com.quatetix.device.crypto.ISDSCrypto;
import com.quatetix.jcajce.provider.config.ConfigurableProvider;
import org.bouncycastle.jcajce.provider.symmetric.util.BaseBlockCipher;
import org.bouncycastle.util.Strings;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

public class HsmBlockCipher extends BaseBlockCipher
{
	/**
	 * Zero means the key is held as raw bytes in key; any other value is a device key index sent
	 * to the HSM instead, and process chooses between the two by this value.
	 */
	private int keyIndex = 0;
	/**
	 * Raw key bytes from getEncoded(), sent with each device call while keyIndex is zero.
	 */
	private byte[] key = null;
	/**
	 * Compared case-insensitively against PKCS5Padding and PKCS7Padding by padding and Unpadding;
	 * both names take the same code path and give the same pad bytes.
	 */
	private String padd = "PKCS5Padding"; // NoPadding
	/**
	 * One of ECB, CBC, CTR or GCM; it selects the device algorithm id in getAlgId and decides how
	 * process chains the IV between calls.
	 */
	private String mode = "ECB"; // /CBC/CTR/GCM()
	/**
	 * Recorded only after every init check passes; the engine treats wrap like encrypt and unwrap
	 * like decrypt, padding on the first two and unpadding on the others.
	 */
	private int opmode; // 1(加密) 2(解密) 3(包装) 4(解包)
	/**
	 * Working IV: CBC replaces it with the last ciphertext block and CTR advances it as a counter
	 * after each device call, so that successive updates continue one stream.
	 */
	private byte[] iv = null;
	
	private byte[] ivRemain = null; // 保存初始IV，doFinal后恢复
	/**
	 * GCM tag length in bytes, used only to size encrypt output in engineGetOutputSize.
	 */
	private int macSize = 0;
	/**
	 * Returned by engineGetParameters; set only by the AlgorithmParameters form of engineInit, and
	 * cleared by every other init.
	 */
	private AlgorithmParameters ivParameters = null;
	private boolean wrapPadding = false; // NoPadding switched to PKCS7Padding for wrap or unwrap
	
	/**
	 * Padding unit; engineSetMode sets it to 1 for CTR so that any data length passes the block
	 * checks.
	 */
	private int blockSize; // 块大小
	/**
	 * Length of the IV and step of the CTR counter; it stays at the full cipher block when
	 * blockSize is 1.
	 */
	private int ivBlockSize; // IV长度
	/**
	 * Input not yet sent to the device, kept between updates until enough whole blocks are ready
	 * or doFinal runs.
	 */
	private ByteArrayOutputStream buf = new ByteArrayOutputStream();
	/**
	 * Additional authenticated data gathered by engineUpdateAAD; only the GCM path of process
	 * reads it.
	 */
	private ByteArrayOutputStream assoBuffer = new ByteArrayOutputStream();
	private BlockCipher blockCipher = null;
	/**
	 * Matched together with mode by getAlgId to pick the device algorithm id.
	 */
	private String algName;

	/**
	 * Starts with ECB and PKCS5Padding from the field defaults; ivBlockSize follows blockSize and
	 * the IV is a zeroed array of that length until init replaces it.
	 */
	public HsmBlockCipher(BlockCipher blockCipher, String algName, int blockSize)
	{
		super(blockCipher);
		this.blockCipher = blockCipher;
		this.algName = algName;
		this.blockSize = blockSize;
		this.ivBlockSize = blockSize;
		iv = new byte[blockSize];
	}

	/**
	 * Adds PKCS padding only when encrypting or wrapping with a PKCS padding name; the pad length
	 * is always 1 to blockSize, so with blockSize 16, 20 bytes get 12 bytes of value 12 (32 in
	 * all), 16 bytes get a whole extra block of 16s, and empty input becomes one block of 16s. Any
	 * other case passes input through but requires a whole number of blocks, which blockSize 1 in
	 * CTR always meets.
	 */
	private byte[] padding(byte[] input) throws IllegalBlockSizeException
	{
		int inputLen = input.length;
		byte[] outputData = null;
		if (("PKCS5Padding".equalsIgnoreCase(padd) || "PKCS7Padding".equalsIgnoreCase(padd))
		        && (this.opmode == Cipher.ENCRYPT_MODE || this.opmode == Cipher.WRAP_MODE))
		{
			int padData = ((inputLen / blockSize) + 1) * blockSize - inputLen;
			outputData = new byte[inputLen + padData];
			for (int i = inputLen; i < outputData.length; i++)
			{
				outputData[i] = (byte) padData;
			}
			System.arraycopy(input, 0, outputData, 0, inputLen);
			input=null;
		}
		else        //NoPadding
		{
			if ((inputLen % blockSize) != 0)
			{
				throw new IllegalBlockSizeException("Data length [" + inputLen + "] Block length[" + blockSize + "]");
			}
			outputData=input;
		}
		return outputData;
	}
	/**
	 * Strips PKCS padding after decrypt or unwrap and otherwise copies input unchanged; either way
	 * the passed array is zeroed afterwards. The last byte gives the pad length, which must be 1
	 * to blockSize, and every pad byte must equal it: 32 bytes ending in twelve 12s yield the
	 * first 20. The pad bytes are checked by OR-ing XOR differences, so the loop never stops early
	 * at the first mismatch.
	 */
	private byte[] Unpadding(byte[] input) throws BadPaddingException, IllegalBlockSizeException
	{
        int inputLen = input.length;
        byte[] output = null;
        int outputLen=0;          
        if (("PKCS5Padding".equalsIgnoreCase(padd) || "PKCS7Padding".equalsIgnoreCase(padd))
                && ( this.opmode == Cipher.DECRYPT_MODE || this.opmode == Cipher.UNWRAP_MODE))
        {            
            if ((inputLen % blockSize) != 0)
            {   
                throw new IllegalBlockSizeException("Data length[" + inputLen + "]Block length[" + blockSize + "]");
            }
            if (inputLen == 0)
            {
                throw new BadPaddingException("the cipher data size is 0");
            }
            int padData=input[inputLen-1];            
                if ((padData > blockSize) || (padData < 1))
                {
                    throw new BadPaddingException("Wrong padding format, the last one [" + padData + "]Block length[" + blockSize + "]");
                }
                int padDiff = 0;
                for (int i = inputLen - padData; i < inputLen; i++)
                {
                    padDiff |= (input[i] ^ padData);
                }
                if (padDiff != 0)
                {
                    throw new BadPaddingException("Wrong padding format, Block length[" + blockSize + "]");
                }
                outputLen=inputLen - padData;    // 获取去掉padding的正真数据
        }
        else       //nopadding
        {
            outputLen=inputLen;
        }
        output=new byte[outputLen];
        System.arraycopy(input, 0, output, 0, outputLen);
        Arrays.fill(input, (byte) 0); // 清空输入数据
        input = null;
        return output;
	}

	/**
	 * Fixes padding and mode for the nested subclasses; they are set after the delegated
	 * constructor, which only sizes the IV from blockSize.
	 */
	public HsmBlockCipher(BlockCipher blockCipher, String algName, int blockSize, String padd, String mode)
	{
		this(blockCipher, algName, blockSize);
		this.padd = padd;
		this.mode = mode;
	}

	/**
	 * Sizes a scratch buffer with engineGetOutputSize, runs the array-writing doFinal into it, and
	 * returns a copy trimmed to the bytes actually produced, since padding removal makes decrypt
	 * output shorter than the estimate.
	 */
	@Override
	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException,BadPaddingException
    {            
        byte[] buf = new byte[engineGetOutputSize(inputLen)];
        try
        {   
            int len=engineDoFinal(input, inputOffset, inputLen, buf,0);
            byte[] out=new byte[len];
            System.arraycopy(buf, 0, out, 0, len);
            return out;            
        }
        catch (ShortBufferException e)
        {
            return null;
        }
    }
	

	/**
	 * Adds the last input to buf, runs process(true) on everything buffered and copies the result
	 * to output at outputOffset. Decrypt or unwrap with padding fails at once on zero buffered
	 * bytes, since no pad length can be read from them.
	 */
	@Override
	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
	        throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
	{
	        int outputLen=0;
	        if(input!=null)
	        {
	            buf.write(input, inputOffset, inputLen);
	        }	        
	        if (buf.size()==0 && (this.opmode == Cipher.DECRYPT_MODE || this.opmode == Cipher.UNWRAP_MODE)
	                && !padd.equalsIgnoreCase("NoPadding"))
            {   
	            throw new BadPaddingException("the cipher data size is 0");
            }		            
            byte[] out= process(true);    
            System.arraycopy(out, 0, output, outputOffset, out.length);
            outputLen=out.length;
		// Puts the IV back to its value at init, undoing CBC and CTR chaining, so the same
		// instance can run another message with that IV without a new init.
		if (this.iv.length > 0)
		{
			System.arraycopy(ivRemain, 0, this.iv, 0, this.iv.length);
		}
		return outputLen;
	}

	@Override
	protected int engineGetBlockSize()
	{
		return blockSize;
	}

	@Override
	protected byte[] engineGetIV()
	{
		return this.iv;
	}

	/**
	 * An upper bound for the next output, counting what is already buffered. Encrypt with PKCS
	 * padding rounds up to the next whole block above: 25 bytes give (25/16+1)*16 = 32 and 32 give
	 * 48; GCM encrypt adds the tag length; NoPadding encrypt and all decrypt return the data
	 * length, as unpadding only shrinks it; any other mode, including wrap and unwrap, adds one
	 * block.
	 */
	@Override
	protected int engineGetOutputSize(int inputLen)
	{

		if (this.opmode == Cipher.ENCRYPT_MODE)
		{
			if(mode.equalsIgnoreCase("GCM"))
			{
				return buf.size() + inputLen + macSize;
			}
			else if(padd.equalsIgnoreCase("NoPadding"))
            {
                return buf.size() + inputLen;
            }
			
		    return ((buf.size() + inputLen) / (blockSize) + 1) * blockSize;
			
		}
		else if (this.opmode == Cipher.DECRYPT_MODE)
		{
		    if (padd.equalsIgnoreCase("NoPadding"))
            {
                return buf.size() + inputLen;
            }
            return buf.size() + inputLen;
		}
		else 
		{
		    return buf.size() + inputLen + (blockSize);
		}
		
		

	}

	@Override
	protected AlgorithmParameters engineGetParameters()
	{
	    return ivParameters;
	}

	/**
	 * Key length in bits from the encoded form, e.g. a 16-byte key gives 128.
	 */
	@Override
	protected int engineGetKeySize(Key key)
	{
		return key.getEncoded().length * 8;
	}

	/**
	 * Delegates with no parameters, so the IV is generated or zeroed by the spec form; a parameter
	 * error is reported as InvalidKeyException, the only checked exception this signature allows.
	 */
	@Override
	protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException
	{
            try
            {
                engineInit(opmode, key, (AlgorithmParameters)null, random);
            }
            catch (InvalidAlgorithmParameterException e)
            {
                throw new InvalidKeyException(e.getMessage(), e);
            }
	}

	/**
	 * Takes the key, IV and mode for a new operation and discards any buffered data and AAD.
	 * opmode, the buffers and the padding switch are only updated after the IV and GCM checks
	 * pass.
	 */
	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) 
	        throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		this.ivParameters = null;
		// An HsmSecretKeySpec with index 0 carries its bytes; any other index refers to a key
		// stored on the device, and only the index is kept.
		if (key instanceof HsmSecretKeySpec)
		{
			HsmSecretKeySpec sw = (HsmSecretKeySpec) key;
			if (sw.getKeyIndex() == 0)
			{
				this.key = key.getEncoded();
				this.keyIndex = 0;
			}
			else
			{
				this.keyIndex = sw.getKeyIndex();
			}
		}
		else
		{
			// Other keys must have a length that is a multiple of 8 bytes: 16 or 24 pass, 20 is
			// rejected.
			if ((key.getEncoded().length % 8) != 0)
			{
				throw new InvalidKeyException("key size invalid; key length: " + key.getEncoded().length);
			}
			this.key = key.getEncoded();
			this.keyIndex = 0;
		}
		// Without an IvParameterSpec the IV starts as ivBlockSize zero bytes; a later branch may
		// fill it with random bytes.
		if ((params != null) && (params instanceof IvParameterSpec))
		{
			this.iv = ((IvParameterSpec) params).getIV();
		}
		else
		{
			this.iv = new byte[this.ivBlockSize];
		}
		// Outside GCM the IV must be exactly ivBlockSize bytes, e.g. 16 for SM4CTR even though its
		// blockSize is 1.
		if (!mode.equalsIgnoreCase("GCM") && this.iv.length != this.ivBlockSize) // a GCM nonce need not fill a block
		{
		    throw new InvalidAlgorithmParameterException("IV size is not blockSize");
		}
		
		// GCM 参数处理
        if (mode.equalsIgnoreCase("GCM"))
        {
            boolean tryAEAD = false;
            // GCMParameterSpec is looked up by name, so this type check simply fails where the
            // runtime lacks it.
            if (gcmSpecClass != null && gcmSpecClass.isInstance(params))
            {
                tryAEAD = true;
            }
            
            if (tryAEAD)
            {
                try
                {
                    // The methods are called reflectively because the type is only known at run
                    // time.
                    Method tLenMethod = gcmSpecClass.getDeclaredMethod("getTLen");
                    Method ivMethod = gcmSpecClass.getDeclaredMethod("getIV");
                
                    int macSizeBits = (Integer)tLenMethod.invoke(params);           
                    // Tag lengths from 32 to 128 bits in steps of 8 are accepted, e.g. 128 bits
                    // gives macSize 16. The IllegalArgumentException for a bad length is caught
                    // below and reported as InvalidAlgorithmParameterException, like any
                    // reflection failure.
                    if (macSizeBits < 32
                            || macSizeBits > 128
                            || (macSizeBits % 8) != 0)
                    {
                        throw new IllegalArgumentException("Invalid value for MAC size: "
                            + macSizeBits);
                    }
                    this.macSize = macSizeBits / 8;
                    this.iv = (byte[])ivMethod.invoke(params);
                }
                catch (Exception e)
                {
                    throw new InvalidAlgorithmParameterException("Error: HsmBlockCipher...engineInit...Cannot process GCMParameterSpec.");
                }
            }
            else if (params instanceof IvParameterSpec)
            {
                // A plain IvParameterSpec gives a 16-byte tag.
                IvParameterSpec param = (IvParameterSpec)params;
                this.iv = param.getIV();
                macSize = 16;
            }
            else
            {
                // Any other parameters, including none, are rejected, so GCM never runs with a
                // generated IV.
                throw new IllegalArgumentException("invalid parameters passed to GCM");
            }
    
            if (this.iv == null || this.iv.length < 1)
            {
                throw new IllegalArgumentException("IV must be at least 1 byte");
            }
        }
        else if (params != null && params instanceof IvParameterSpec)
        {
            this.iv = ((IvParameterSpec)params).getIV();
        }
        else if (!mode.equalsIgnoreCase("ECB") && (opmode == Cipher.ENCRYPT_MODE || opmode == Cipher.WRAP_MODE))
        {
            random.nextBytes(this.iv); // a fresh IV for each encryption without one, read back by getIV()
        }
        else
        {
            // ECB, and decrypt or unwrap without a given IV, run with a zero IV.
            Arrays.fill(this.iv, (byte)0);
        }
		if (this.iv.length > 0)
		{
			// Copy of the starting IV restored after each doFinal; being a separate array, later
			// chaining of iv leaves it unchanged.
			ivRemain = new byte[this.iv.length];
			System.arraycopy(this.iv, 0, ivRemain, 0, this.iv.length);
		}
        // A new init drops any data or AAD left over from an unfinished operation.
        buf.reset();
        assoBuffer.reset();
		this.opmode = opmode;
		// Undoes the padding switch made by the previous wrap or unwrap init before deciding for
		// this one, so a later encrypt goes back to NoPadding.
		if (wrapPadding)
		{
			padd = "NoPadding"; // the padding taken for a wrap lasts until the next init
			wrapPadding = false;
		}
		// Wrap and unwrap with NoPadding use PKCS7 padding instead, which lets data that does not
		// fill whole blocks be wrapped; wrapPadding marks the switch for the next init.
		if (padd.equals("NoPadding")&&(opmode==Cipher.WRAP_MODE||opmode==Cipher.UNWRAP_MODE))
		{
			padd="PKCS7Padding";	
			wrapPadding = true;
		}
		
	}

	/**
	 * Reads an IvParameterSpec from the parameters, or none when params is null, and delegates to
	 * the spec form. ivParameters is stored only after the delegate returns, because that form
	 * clears it first.
	 */
	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
	        throws InvalidKeyException, InvalidAlgorithmParameterException
	{          
	    IvParameterSpec spec = null;
        if (params != null)
        {
            try
            {
                spec = params.getParameterSpec(IvParameterSpec.class);
            }
            catch (InvalidParameterSpecException e)
            {
                throw new InvalidAlgorithmParameterException("AlgorithmParameters get IvParameterSpec error:" + e.getMessage());
            }
        }
        engineInit(opmode, key, spec, random);
        this.ivParameters = params;
	}

	//mode 
	@Override
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException
	{
		// Modes are matched case-insensitively; anything other than ECB, CBC, CTR or GCM is
		// rejected with NoSuchAlgorithmException.
		String modeName = Strings.toUpperCase(mode);

		if (modeName.equalsIgnoreCase("ECB"))  //ecb
		{
			this.mode = "ECB";
		}
		else if (modeName.equalsIgnoreCase("CBC"))
		{
			this.mode = "CBC";
		}
		else if (modeName.equalsIgnoreCase("CTR"))
		{
		    // ivBlockSize is left as it is, so the counter keeps its full block length while
		    // padding checks see blocks of 1.
		    this.mode = "CTR";
		    this.blockSize = 1; // a stream of any length, as SM4CTR
		}
		else if (modeName.equalsIgnoreCase("GCM"))
        {
            this.mode = "GCM";
        }
		else
		{
			 throw new NoSuchAlgorithmException("can't support mode " + mode);
		}

	}

	@Override
	protected void engineSetPadding(String padding) throws NoSuchPaddingException
	{
		// Accepts NoPadding, PKCS5Padding and PKCS7Padding in any case and stores the canonical
		// spelling; any padding other than NoPadding is refused when the mode is already GCM.
		String paddingName = Strings.toUpperCase(padding);

		if (paddingName.equalsIgnoreCase("NOPADDING"))   //PaddingNONE
		{
			this.padd = "NoPadding";
		}
		else if (paddingName.equalsIgnoreCase("PKCS5Padding"))     //PKCS5
		{
			this.padd = "PKCS5Padding";
		}
		else if (paddingName.equalsIgnoreCase("PKCS7Padding"))  //PKCS7
		{			
			this.padd = "PKCS7Padding";
		}
		else
		{
			 throw new NoSuchPaddingException("Padding " + padding + " unknown.");
		}
		if (!paddingName.equals("NOPADDING"))
        {
            if("GCM".equals(mode))
            {
                throw new NoSuchPaddingException("Only NoPadding can be used with GCM modes.");
            }
        }
	}
	
	/**
	 * Appends AAD to assoBuffer; it is sent only at the final GCM call and cleared by init or
	 * after that call, and the other modes never read it.
	 */
	@Override
    protected void engineUpdateAAD(byte[] input, int offset, int length)
    {        
        assoBuffer.write(input, offset, length);        
    }

	@Override
	protected void engineUpdateAAD(ByteBuffer bytebuffer)
	{
        super.engineUpdateAAD(bytebuffer);
        // Reads the bytes from position to limit through the buffer's backing array;
        // ByteBuffer.array() throws for a buffer without an accessible array, such as a direct
        // one.
        int offset = bytebuffer.arrayOffset() + bytebuffer.position();
        int length = bytebuffer.limit() - bytebuffer.position();
        engineUpdateAAD(bytebuffer.array(), offset, length);
    }
    
	
	/**
	 * Buffers the input and returns whatever process(false) can send now, or null when nothing is
	 * ready, as with all GCM input before doFinal. Padding and block-size errors are wrapped in
	 * RuntimeCryptoException because this signature cannot throw them.
	 */
	@Override
	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
	{		
	    buf.write(input, inputOffset, inputLen);
		try
		{
		    return process(false);
		}
		catch (BadPaddingException e)
		{
			 throw new RuntimeCryptoException(e);
		}
		catch (IllegalBlockSizeException e)
		{
		    throw new RuntimeCryptoException(e);
		}
	}

	/**
	 * Writes the result of the array-returning update at outputOffset and returns its length, zero
	 * when nothing was ready.
	 */
	@Override
	protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
	        throws ShortBufferException
	{
		int bLen=0;
		byte [] b=engineUpdate(input, inputOffset, inputLen);
		if (b!=null)
		{
			bLen=b.length;
			System.arraycopy(b, 0, output, outputOffset, bLen);
		}
		return bLen;
	}

	/**
	 * Maps mode and algName to the device algorithm id; a pair not listed, such as 3DES with CTR
	 * or SM4 with GCM, gives 0, which process rejects. CTR is listed only for SM1 and SM4 and GCM
	 * only for AES.
	 */
	private int getAlgId()
	{
		int algId =0;
		if ("ECB".equalsIgnoreCase(mode))
		{
			if ("3DES".equalsIgnoreCase(algName)) 
			{
				algId = 0x0801;
			}
			else if ("AES".equalsIgnoreCase(algName)) 
			{
				algId = 0x0401;
			}
			else if ("SM1".equalsIgnoreCase(algName)) 
			{
				algId = 0x0101;
			}
			else if ("SM4".equalsIgnoreCase(algName)) 
			{
				algId = 0x2001;
			}
			else if ("SSF33".equalsIgnoreCase(algName)) 
			{
				algId = 0x0201;
			}	
		}
		else if ("CBC".equalsIgnoreCase(mode))
		{
			if ("3DES".equalsIgnoreCase(algName)) 
			{
				algId = 0x0802;
			}
			else if ("AES".equalsIgnoreCase(algName)) 
			{
				algId = 0x0402;
			}
			else if ("SM1".equalsIgnoreCase(algName)) 
			{
				algId = 0x0102;
			}
			else if ("SM4".equalsIgnoreCase(algName)) 
			{
				algId = 0x2002;
			}
			else if ("SSF33".equalsIgnoreCase(algName)) 
			{
				algId = 0x0202;
			}
		}
		else if ("CTR".equalsIgnoreCase(mode))
		{
			if ("SM1".equalsIgnoreCase(algName)) 
			{
				algId = 0x0120;
			}
			else if ("SM4".equalsIgnoreCase(algName)) 
			{
				algId = 0x2020;
			}
		}
		else if ("GCM".equalsIgnoreCase(mode))
		{
		    if ("AES".equalsIgnoreCase(algName)) 
            {
                algId = 0x0440;
            }
		}
		return algId;
	}

	/**
	 * Sends buffered data to the device and returns its output, or null when everything is kept
	 * for later. A final call uses all of buf; other calls send only a prefix and write the rest
	 * back into buf for the next call.
	 */
	private byte[] process(boolean isFinal) throws BadPaddingException, IllegalBlockSizeException
	{       	    
		byte[] input = buf.toByteArray();
		int algId = getAlgId();
		byte[] out =null;	
		
		// Checked on every call, so an unsupported pairing fails at the first update, not only at
		// doFinal.
		if (algId == 0)
		{
			throw new RuntimeCryptoException("Not support algName=" + algName);
		}
		
		// gcm标志值0x0440

        if (algId == 0x0440)
        {
            // GCM authenticates the whole message at once, so updates return nothing and all data
            // goes out in the final call.
            if (!isFinal)
            {
                return null;
            }

            // As in the other path, keyIndex picks raw key bytes or a device key index;
            // encrypt_add and decrypt_add also take the gathered AAD.
            byte[] addBuf = assoBuffer.toByteArray();
            ISDSCrypto crypto = null;
            try
            {
                crypto = SDSFactory.getInstance();
            }
            catch (Exception e)
            {
                throw new RuntimeCryptoException(e.getMessage());
            }
            out = null;
            if (this.opmode == Cipher.ENCRYPT_MODE || this.opmode == Cipher.WRAP_MODE)
            {
                try
                {
                    if (this.keyIndex == 0)
                    {
                        out = crypto.encrypt_add(algId, this.key, this.iv, input, addBuf);
                    }
                    else
                    {
                        out = crypto.encrypt_add(algId, this.keyIndex, this.iv, input, addBuf);
                    }
                }
                catch (Exception ex)
                {
                    throw new RuntimeCryptoException(ex.getMessage());
                }
            }
            else if (this.opmode == Cipher.DECRYPT_MODE || this.opmode == Cipher.UNWRAP_MODE)
            {
                try
                {
                    if (this.keyIndex == 0)
                    {
                        out = crypto.decrypt_add(algId, this.key, this.iv, input, addBuf);
                    }
                    else
                    {
                        out = crypto.decrypt_add(algId, this.keyIndex, this.iv, input, addBuf);
                    }
                }
                catch (Exception ex)
                {
                    throw new RuntimeCryptoException(ex.getMessage());
                }
            }
            // Both buffers are emptied after the final call so the next message starts empty.
            assoBuffer.reset();
            buf.reset();
            return out;
        }

        else
        {
            // On the final call encrypt and wrap get padding, or a whole-block check under
            // NoPadding, and buf is emptied since everything is sent now.
            if(isFinal)
            {
                if (this.opmode == Cipher.ENCRYPT_MODE || this.opmode == Cipher.WRAP_MODE)
                {
                    input = padding(input);
                }
                buf.reset();    
            }
            else if(padd.equalsIgnoreCase("NoPadding"))
            {
                // whole IV blocks, so that a CTR counter goes on at a block's start
                if(input.length < this.ivBlockSize)
                {
                    return null;
                }
                // Sends the largest whole number of IV blocks and puts the tail back in buf: with
                // ivBlockSize 16, 40 bytes send 32 and keep 8; under 16 bytes nothing is sent.
                int tmpLen = input.length / this.ivBlockSize * this.ivBlockSize;
                byte[] tmp = new byte[tmpLen];
                System.arraycopy(input, 0, tmp, 0, tmpLen);
                buf.reset();
                buf.write(input, tmpLen, input.length - tmpLen);
                input = tmp;
            }
            else 
            {
                // With padding, at least one full block is held back for doFinal, where decrypt
                // must find the pad bytes in the last block: with blockSize 16, 40 bytes send 16
                // and keep 24, 48 send 32 and keep 16, and 32 or fewer send nothing.
                if(input.length <= this.blockSize * 2)
                {
                    return null;
                }
                int tmpLen = (input.length / this.blockSize - 1) * this.blockSize;
                byte[] tmp = new byte[tmpLen];
                System.arraycopy(input, 0, tmp, 0, tmpLen);
                buf.reset();
                buf.write(input, tmpLen, input.length - tmpLen);
                input = tmp;
            }
            
            // A device handle is fetched for each call; failure to get one becomes
            // RuntimeCryptoException.
            ISDSCrypto crypto = null;
            try
            {
                crypto = SDSFactory.getInstance();
            }
            catch (Exception e)
            {
                throw new RuntimeCryptoException("Error getting device instance of HSM", e);
            }
            out = null;
            if (this.opmode == Cipher.ENCRYPT_MODE || this.opmode == Cipher.WRAP_MODE)
            {
                try
                {
                    // Zero keyIndex sends the raw key bytes, otherwise the device key index.
                    if (this.keyIndex == 0)
                    {
                        out = crypto.encrypt(algId, this.key, this.iv, input);
                    }
                    else
                    {
                        out = crypto.encrypt(algId, keyIndex, iv, input);
                    }
                    // In CBC the last ciphertext block becomes the IV for the next call, since
                    // each device call is given the IV to start from; without this, split updates
                    // would not continue the chain of one doFinal over the same data.
                    if(this.mode.equalsIgnoreCase("CBC"))
                    {                
                        System.arraycopy(out, out.length-this.iv.length, this.iv, 0, this.iv.length);
                    }
                }
                catch (Exception ex)
                {
                    throw new RuntimeCryptoException("Symmetric encryption error", ex);
                }
            }
            else if (this.opmode == Cipher.DECRYPT_MODE || this.opmode == Cipher.UNWRAP_MODE)
            {
                try
                {
                    if (this.keyIndex == 0)
                    {
                        out = crypto.decrypt(algId, this.key, this.iv, input);
                    }
                    else
                    {
                        out = crypto.decrypt(algId, keyIndex, iv, input);
                    }
                    // For decrypt the chaining value is the last ciphertext block of the input,
                    // not of the output.
                    if(this.mode.equalsIgnoreCase("CBC"))
                    {
                        System.arraycopy(input, input.length-this.iv.length, this.iv, 0, this.iv.length);
                    }
                }
                catch (Exception ex)
                {
                    throw new RuntimeCryptoException("Symmetric encryption error", ex);
                }
            }
            if(this.mode.equalsIgnoreCase("CTR"))
            {
                // the counter moves on by the blocks just processed, as the next update goes on from there
                for (int n = input.length / this.ivBlockSize; n > 0; n--)
                {
                    // Adds one to iv as a big-endian counter, carrying into the byte to its left
                    // when a byte wraps to zero, so ...00 FF becomes ...01 00; 32 bytes with
                    // ivBlockSize 16 step it twice.
                    for (int i = this.iv.length - 1; i >= 0; i--)
                    {
                        if (++this.iv[i] != 0)
                        {
                            break;
                        }
                    }
                }
            }
            // Padding is removed only after the final decrypt or unwrap, since only then is the
            // last block present.
            if(isFinal && (this.opmode == Cipher.DECRYPT_MODE || this.opmode == Cipher.UNWRAP_MODE))
            {
                out = Unpadding(out); 
            }
           
        } 
        return out;
	}
	/**
	 * AES with 16-byte blocks, in ECB with PKCS5Padding from the field defaults.
	 */
	public static class AES extends HsmBlockCipher
	{
		public AES()
		{
			super(new HsmNoneEngine(), "AES", 16);
		}

	}

	/**
	 * 3DES with 8-byte blocks, in ECB with PKCS5Padding.
	 */
	public static class DESede extends HsmBlockCipher
	{
		public DESede()
		{
			super(new DESedeEngine(), "3DES", 8);
		}
	}

	/**
	 * SM1 with 16-byte blocks, in ECB with PKCS5Padding.
	 */
	public static class SM1 extends HsmBlockCipher
	{
		public SM1()
		{
			super(new HsmNoneEngine(), "SM1", 16);
		}
	}

	/**
	 * SM4 with 16-byte blocks, in ECB with PKCS5Padding.
	 */
	public static class SM4 extends HsmBlockCipher
	{
		public SM4()
		{
			super(new HsmNoneEngine(), "SM4", 16);
		}
	}

	/**
	 * SSF33 with 16-byte blocks, in ECB with PKCS5Padding.
	 */
	public static class SSF33 extends HsmBlockCipher
	{
		public SSF33()
		{
			super(new HsmNoneEngine(), "SSF33", 16);
		}
	}

	/**
	 * AES in CBC with PKCS5Padding; process carries the IV from one device call to the next.
	 */
	public static class AESCBC extends HsmBlockCipher
	{
		public AESCBC()
		{
		    super(new CBCBlockCipher(new HsmNoneEngine()), "AES", 16, "PKCS5Padding", "CBC");
		}
	}

	/**
	 * AES in GCM; the GCM path of process neither pads nor unpads, so the PKCS5Padding given here
	 * does not change the data, and the tag length is set at init.
	 */
	public static class AESGCM extends HsmBlockCipher
	{
		public AESGCM()
		{
			super(new HsmNoneEngine(), "AES", 16, "PKCS5Padding", "GCM");
			this.setIvBlockSize(16);
		}
	}
	/**
	 * 3DES in CBC with PKCS5Padding and an 8-byte IV.
	 */
	public static class DESedeCBC extends HsmBlockCipher
	{
		public DESedeCBC()
		{
		    super(new CBCBlockCipher(new DESedeEngine()), "3DES", 8, "PKCS5Padding", "CBC");
		}
	}

	/**
	 * SM1 in CBC with PKCS5Padding and a 16-byte IV.
	 */
	public static class SM1CBC extends HsmBlockCipher
	{
		public SM1CBC()
		{
			super(new HsmNoneEngine(), "SM1", 16, "PKCS5Padding", "CBC");
		}
	}

	/**
	 * SM4 in CBC with PKCS5Padding and a 16-byte IV.
	 */
	public static class SM4CBC extends HsmBlockCipher
	{
		public SM4CBC()
		{
			super(new HsmNoneEngine(), "SM4", 16, "PKCS5Padding", "CBC");
		}
	}

	/**
	 * SSF33 in CBC with PKCS5Padding and a 16-byte IV.
	 */
	public static class SSF33CBC extends HsmBlockCipher
	{
		public SSF33CBC()
		{
			super(new HsmNoneEngine(), "SSF33", 16, "PKCS5Padding", "CBC");
		}
	}
	/**
	 * SM1 in CTR: blockSize 1 lets any data length through with NoPadding, while
	 * setIvBlockSize(16) keeps a 16-byte counter IV, checked at init and stepped once per 16
	 * bytes.
	 */
	public static class SM1CTR extends HsmBlockCipher
	{
		public SM1CTR()
		{
			super(new HsmNoneEngine(), "SM1", 1, "NoPadding", "CTR");
            this.setIvBlockSize(16);
		}
	}
	/**
	 * Same set-up as SM1CTR, for SM4.
	 */
	public static class SM4CTR extends HsmBlockCipher
	{
		public SM4CTR()
		{
			super(new HsmNoneEngine(), "SM4", 1, "NoPadding", "CTR");
			this.setIvBlockSize(16);
		}
	}   

    /**
     * Resolved once when the class loads; null where the runtime has no GCMParameterSpec, in which
     * case GCM accepts only IvParameterSpec.
     */
    private static final Class gcmSpecClass = lookup("javax.crypto.spec.GCMParameterSpec");

    /**
     * The class of that name, or null where the runtime has none.
     */
    private static Class lookup(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (Exception e)
        {
            return null;
        }
    }

	/**
	 * The length an IV must have outside GCM, and the CTR counter step.
	 */
	public int getIvBlockSize()
    {
        return ivBlockSize;
    }

    /**
     * Takes effect only if called before engineInit, which sizes a default IV and checks a given
     * one against this value; the CTR and GCM subclasses call it in their constructors.
     */
    public void setIvBlockSize(int ivBlockSize)
    {
        this.ivBlockSize = ivBlockSize;
    }
	 

	/**
	 * Registers the nested cipher classes, plus IV parameter and parameter-generator classes for
	 * SM1, SM4 and SSF33, with a ConfigurableProvider through addAlgorithmHsm.
	 */
	public static class Mappings extends SymmetricAlgorithmProvider
	{
		/**
		 * Binary class name; entries append $ and the nested class name, the form Class.forName
		 * needs for nested classes.
		 */
		private static final String PREFIX = HsmBlockCipher.class.getName();
		public Mappings()
		{
		}

		@Override
		public void configure(ConfigurableProvider provider)
		{

			// Plain names map to the ECB class, with AES128 as a second name for it.
			provider.addAlgorithmHsm("Cipher.AES", PREFIX + "$AES");
			provider.addAlgorithmHsm("Cipher.AES128", PREFIX + "$AES");
			provider.addAlgorithmHsm("Cipher.AESCBC", PREFIX + "$AESCBC");
			provider.addAlgorithmHsm("Cipher.AESGCM", PREFIX + "$AESGCM");
			//~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
			provider.addAlgorithmHsm("Cipher", NISTObjectIdentifiers.id_aes128_ECB, PREFIX + "$AES");
			// The three AES key-size OIDs for ECB share one class, which accepts any key whose
			// length is a multiple of 8 bytes.
			provider.addAlgorithmHsm("Cipher", NISTObjectIdentifiers.id_aes192_ECB, PREFIX + "$AES");
			provider.addAlgorithmHsm("Cipher", NISTObjectIdentifiers.id_aes256_ECB, PREFIX + "$AES");
			//~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~   AESCBC
			provider.addAlgorithmHsm("Cipher", NISTObjectIdentifiers.id_aes128_CBC, PREFIX + "$AESCBC");
			provider.addAlgorithmHsm("Cipher", NISTObjectIdentifiers.id_aes192_CBC, PREFIX + "$AESCBC");
			provider.addAlgorithmHsm("Cipher", NISTObjectIdentifiers.id_aes256_CBC, PREFIX + "$AESCBC");
			
			//~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
			provider.addAlgorithmHsm("Cipher.SM1", PREFIX + "$SM1");
			provider.addAlgorithmHsm("Cipher", GBObjectIdentifiers.sm1, PREFIX + "$SM1");
			//~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~   SM1CBC
			
			provider.addAlgorithmHsm("Cipher.SM1CBC", PREFIX + "$SM1CBC");
			//ctr
			provider.addAlgorithmHsm("Cipher.SM1CTR", PREFIX + "$SM1CTR");
			// SM1 IVs are encoded and generated by the classes named here, also reachable through
			// the SM1 OID by aliases.
			provider.addAlgorithmHsm("AlgorithmParameters.SM1", "com.quatetix.jcajce.provider.symmetric.HsmAlgorithmParameters$IVAlgorithmParameters");
			provider.addAlgorithmHsm("Alg.Alias.AlgorithmParameters." + GBObjectIdentifiers.sm1, "SM1");

			provider.addAlgorithmHsm("AlgorithmParameterGenerator.SM1", "com.quatetix.jcajce.provider.symmetric.HsmAlgorithmParameterGenerator$SM1");
			provider.addAlgorithmHsm("Alg.Alias.AlgorithmParameterGenerator." + GBObjectIdentifiers.sm1, "SM1");

			
			//~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~  sm4
			provider.addAlgorithmHsm("Cipher.SM4", PREFIX + "$SM4");
			provider.addAlgorithmHsm("Cipher", GBObjectIdentifiers.sm4, PREFIX + "$SM4");
			//~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~  sm4cbc
			provider.addAlgorithmHsm("Cipher.SM4CBC", PREFIX + "$SM4CBC");
			//~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ ctr
			provider.addAlgorithmHsm("Cipher.SM4CTR", PREFIX + "$SM4CTR");
			provider.addAlgorithmHsm("AlgorithmParameters.SM4", "com.quatetix.jcajce.provider.symmetric.HsmAlgorithmParameters$IVAlgorithmParameters");
			provider.addAlgorithmHsm("Alg.Alias.AlgorithmParameters." + GBObjectIdentifiers.sm4, "SM4");

			provider.addAlgorithmHsm("AlgorithmParameterGenerator.SM4", "com.quatetix.jcajce.provider.symmetric.HsmAlgorithmParameterGenerator$SM4");
			provider.addAlgorithmHsm("Alg.Alias.AlgorithmParameterGenerator." + GBObjectIdentifiers.sm4, "SM4");
			
			

			provider.addAlgorithmHsm("Cipher.SSF33", PREFIX + "$SSF33");
			provider.addAlgorithmHsm("Alg.Alias.Cipher." + GBObjectIdentifiers.ssf33, "SSF33.HSM");
			//~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~   SSF33CBC
			provider.addAlgorithmHsm("Cipher.SSF33CBC", PREFIX + "$SSF33CBC");
			provider.addAlgorithmHsm("AlgorithmParameters.SSF33", "com.quatetix.jcajce.provider.symmetric.HsmAlgorithmParameters$IVAlgorithmParameters");
			provider.addAlgorithmHsm("Alg.Alias.AlgorithmParameters." + GBObjectIdentifiers.ssf33, "SSF33");

			provider.addAlgorithmHsm("AlgorithmParameterGenerator.SSF33", "com.quatetix.jcajce.provider.symmetric.HsmAlgorithmParameterGenerator$SSF33");
			provider.addAlgorithmHsm("Alg.Alias.AlgorithmParameterGenerator." + GBObjectIdentifiers.ssf33, "SSF33");
			
			
			//~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~  DESede / 3DES
			provider.addAlgorithmHsm("Cipher.DESEDE3", PREFIX + "$DESede");
			provider.addAlgorithmHsm("Cipher.DES3", PREFIX + "$DESede");
			provider.addAlgorithmHsm("Cipher.3DES", PREFIX + "$DESede");
			provider.addAlgorithmHsm("Cipher."+PKCSObjectIdentifiers.des_EDE3_CBC,PREFIX + "$DESedeCBC");
			provider.addAlgorithmHsm("Cipher.3DES/CBC/", PREFIX + "$DESedeCBC");
			provider.addAlgorithmHsm("Cipher.3DESCBC", PREFIX + "$DESedeCBC");
		}
	}
	
}
