/*
 * Turns each cryptographic operation on a remote device into a single request/response exchange. A
 * method packs its arguments into a byte parameter block, pairs it with a command code in a
 * Request, sends it through a new NetCommunication, and decodes the Response. A nonzero error code
 * raises CryptoException; the one exception is sm2Verify, where the verify-error code returns
 * false instead. A successful payload is read as an integer length at offset 0, followed by that
 * many bytes from offset 4, extracted through getBytes. The static logger is the only state the
 * methods share, and each call opens its own connection, so the methods impose no call order on
 * each other.
 */
package com.quatetix.device.sds.cmd;

import com.quatetix.device.bean.ByteKeyPair;
import com.quatetix.device.bean.GlobalData;
import com.quatetix.device.bean.SM2refCipher;
import com.quatetix.device.bean.SM2refPrivateKey;
import com.quatetix.device.bean.SM2refPublicKey;
import com.quatetix.device.bean.SM2refSignature;
import com.quatetix.device.bean.SwError;
import com.quatetix.device.bean.inf.IRSArefPrivateKey;
import com.quatetix.device.bean.inf.IRSArefPublicKey;
import com.quatetix.device.crypto.CryptoException;
import com.quatetix.device.socket.NetCommunication;
import com.quatetix.device.socket.bean.Request;
import com.quatetix.device.socket.bean.Response;
import com.quatetix.util.Bytes;

import java.io.ByteArrayOutputStream;
import java.util.logging.Logger;

/**
 * SDS 命令封装类。
 * 
 */
public class SDSCmd {
	
	/**获取设备信息*/
    static final int SWC_GET_DEVICE_INFO       = 0x00020001;
    /**产生随机数*/
    static final int SWC_GEN_RANDOM            = 0x00020002;
    /**请求使用密钥访问权*/
    static final int SWC_GET_PRI_KEY_ACCESS    = 0x00020003;
    /**释放已申请的特定密码的密钥访问权*/
    static final int SWC_REL_PRI_KEY_ACCESS    = 0x00020004;
    /**获得密钥存储的使用状态*/
    static final int SWC_GET_KEY_STATUS        = 0x00020005;
    /**注销*/
    static final int SWC_LOG_OUT               = 0x00010000;
    
    /**导出公钥*/
    static final int SWC_EXP_PUB_KEY           = 0x00040001;
    /**生成RSA、SM2密钥对并以内部密钥保护方式输出*/
    static final int SWC_GEN_KEY_PAIR          = 0x00040002;
    /**生成会话密钥（SM1、SM4、SYCEDO、ZUCY）并用外部公钥加密输出*/
    static final int SWC_GEN_KEY_WITH_PUK      = 0x00040003;
    /**导入会话密钥（SM1、SM4、SYCEDO、ZUCY）并用内部RSA/SM2私钥解密*/
    static final int SWC_IMP_KEY_WITH_PRK      = 0x00040004;
    /**外部公钥系统数字信封转换*/
    static final int SWC_EXG_DIGIT_ENVELOP     = 0x00040005;
    /**DH协商生成会话密钥 产生协商数据并计算会话密钥*/
    static final int SWC_GEN_AGMT_DATA         = 0x00040006;
    /**DH协商生成会话密钥 计算会话密钥*/
    static final int SWC_GEN_AGMT_KEY          = 0x00040007;
    /**DH协商生成会话密钥 协商数据和密钥同时生成*/
    static final int SWC_GEN_AGMT_D_AND_K      = 0x00040008;
    /**导入明文会话密钥*/
    static final int SWC_IMPORT_KEY            = 0x00040009;
    /**销毁会话密钥*/
    static final int SWC_DESTROY_KEY           = 0x0004000A;
    /**使用KEK加密或产生密钥并输出（SM1、SM4、SYCEDO、ZUCY）*/
    static final int SWC_GEN_KEY_WITH_KEK      = 0x0004000B;
    /**使用KEK解密或导入密钥（SM1、SM4、SYCEDO、ZUCY）*/
    static final int SWC_IMP_KEY_WITH_KEK      = 0x0004000C;
    /**将二进制密钥转化为密钥句柄*/
    static final int SWC_GET_KEY_HANDLE        = 0x0004000D;
    /**生成内部存储的密钥对*/
    static final int SWC_GEN_INT_KEY_PAIR      = 0x0004000E;
    /**导入密钥对*/
    static final int SWC_IMP_KEY_PAIR          = 0x0004000F;
    /**设置内部密钥密码*/
    static final int SWC_SET_SK_PWD            = 0x00040010;
    /**生成保护密钥/用户密钥*/
    static final int SWC_GEN_KEK               = 0x00040011;
    /**导入保护密钥/用户密钥密钥*/
    static final int SWC_IMP_KEK               = 0x00040012;
    
    
    /**RSA公钥运算*/
    static final int SWC_RSA_PUB_KEY_OPT       = 0x00080001;
    /**RSA私钥运算*/
    static final int SWC_RSA_PRI_KEY_OPT       = 0x00080002;
    /**ECC（SM2）签名*/
    static final int SWC_ECC_SIGN              = 0x00080003;
    /**ECC（SM2）验签*/
    static final int SWC_ECC_VERIFY            = 0x00080004;
    /**ECC（SM2）加密*/
    static final int SWC_ECC_ENCRYPT           = 0x00080005;
    /**ECC（SM2）解密*/
    static final int SWC_ECC_DECRYPT           = 0x00080006;
    
    /**对称密钥加密*/
     static final int SWC_SYMM_ENCRYPT          = 0x00100001;
    /**对称密钥解密*/
     static final int SWC_SYMM_DECRYPT          = 0x00100002;
    
    /**HASH运算初始化(三步之一)*/
    static final int SWC_HASH_INIT             = 0x00200001;
    /**HASH运算计算中间结果(三步之二)*/
    static final int SWC_HASH_UPDATE           = 0x00200002;
    /**HASH运算获得最终结果(三步之三)*/
    static final int SWC_HASH_FINAL            = 0x00200003;
    static final int SWC_HASH_SIGNAL            = 0x00200004;
    
    
    /**
     * Shared by every method. Entry and exit are logged at info and arguments at finest. Private
     * keys and symmetric keys are logged only as "***", while public keys, IVs and data are logged
     * in hex; keep that masking when adding log lines.
     */
    static Logger logger=GlobalData.logger;
    /**
     * 获得设备基本信息
     * @return 返回设备信息
     * @throws CryptoException 加密机异常
     */
    public static byte[] getDeviceInfo() throws CryptoException {
        logger.info("-> getDeviceInfo()...");
        // This command carries only the code and no parameter block.
        Request request = new Request(SWC_GET_DEVICE_INFO);
        Response response = null;
        // Any exception from opening the connection or from the exchange is wrapped in
        // CryptoException, so this method surfaces only that type. The other methods let
        // exceptions from socketCommunication propagate unchanged.
        try {
		NetCommunication net = new NetCommunication();
		response = net.socketCommunication(request);
        } catch (Exception e) {
        	throw new CryptoException(e);
        }

        // Unlike most methods here, the message carries the raw error code in hex rather than
        // response.getErrorInfo().
        if (response.getErrorCode() != 0) {
            throw new CryptoException(
                    "获取设备信息错误: 0x" + Integer.toHexString(response.getErrorCode()));
        }
        // The first integer of the payload gives the length of the info block, and the block
        // itself is copied from offset 4.
        int infoLen = Bytes.bytes2int(response.getData());
        byte[] info = getBytes(response.getData(), 4, infoLen);
        logger.info("<- getDeviceInfo() end");
        return info;
    }

     /**
     * 生成指定长度的随机数
     * @param length 产生随机数长度
     * @return 随机数
     * @throws CryptoException 加密机异常
     */
    public static byte[] generateRandom(int length) throws CryptoException {
        logger.info("-> generateRandom()...");
        logger.finest("=> length=" + length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // The only parameter is the requested length. The try exists because
            // OutputStream.write(byte[]) declares IOException, which ByteArrayOutputStream never
            // actually throws.
            out.write(Bytes.int2bytes(length));
        } catch (Exception e) {
        }
        byte[] param = out.toByteArray();
        Request request = new Request(SWC_GEN_RANDOM, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
        if (response.getErrorCode() != 0) {
            throw new CryptoException(response.getErrorInfo());
        }
        // The returned array is sized by the length the device reports, not by the length
        // argument, so callers that need an exact count should compare the two.
        int rndLen = Bytes.bytes2int(response.getData());
        byte[] rnd = getBytes(response.getData(), 4, rndLen);
        logger.info("<- generateRandom() end");
        return rnd;
    }

    /**
     * 导出加密机内的公钥
     * @param keyIndex 密钥索引
     * @param kpTypeCode 密钥类型
     * @return 公钥数据
     * @throws CryptoException 加密机异常
     */
    public static byte[] exportPublicKey(int keyIndex, int kpTypeCode) throws CryptoException {
        logger.info("-> exportPublicKey()...");
        logger.finest("=> keyIndex=" + keyIndex);
        logger.finest("=> kpTypeCode=" + kpTypeCode);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // The key index is written before the type code; the device reads the fields in this
            // order.
            out.write(Bytes.int2bytes(keyIndex));
            out.write(Bytes.int2bytes(kpTypeCode));
        } catch (Exception e) {
        }
        byte[] param = out.toByteArray();
        Request request = new Request(SWC_EXP_PUB_KEY, param);
        NetCommunication net = new NetCommunication();
        Response response = net.socketCommunication(request);
        if (response.getErrorCode() != 0) {
            throw new CryptoException(response.getErrorInfo());
        }
        // The payload is a length prefix followed by the public key bytes, returned undecoded.
        int pubKeyLen = Bytes.bytes2int(response.getData());
        byte[] pubKeyData = getBytes(response.getData(), 4, pubKeyLen);
        logger.info("<- exportPublicKey() end");
        return pubKeyData;
    }

    /**
     * 生成密钥对
     * @param keyBits 密钥位数
     * @param kpTypeCode 密钥类型
     * @return 公私钥
     * @throws CryptoException 加密机异常
     */
    public static ByteKeyPair generateKeyPair(int keyBits, int kpTypeCode) throws CryptoException {
        logger.info("-> generateKeyPair()...");
        logger.finest("=> keyBits=" + keyBits);
        logger.finest("=> kpTypeCode=" + kpTypeCode);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // The type code goes first and the bit count second, which is the reverse of the
            // parameter order. The field order follows the command layout, not the Java signature.
            out.write(Bytes.int2bytes(kpTypeCode));
            out.write(Bytes.int2bytes(keyBits));
        } catch (Exception e) {
        }
        byte[] param = out.toByteArray();
        Request request = new Request(SWC_GEN_KEY_PAIR, param);
        NetCommunication net = new NetCommunication();
        Response response = net.socketCommunication(request);
        if (response.getErrorCode() != 0) {
            throw new CryptoException(response.getErrorInfo());
        }
        // The payload holds two length-prefixed blocks back to back. For example, with pubKeyLen =
        // 132, the public key occupies bytes 4..135, the private length is read at 136, and the
        // private key starts at 140.
        int pubKeyLen = Bytes.bytes2int(response.getData());
        byte[] pubKeyData = getBytes(response.getData(), 4, pubKeyLen);
        int priKeyLen = Bytes.bytes2int(response.getData(), 4 + pubKeyLen);
        byte[] priKeyData = getBytes(response.getData(), 4 + pubKeyLen + 4, priKeyLen);
        logger.info("<- generateKeyPair() end");
        return new ByteKeyPair(pubKeyData, priKeyData);
    }
    
    /**
     * 生成密钥对(将密钥对存储在内部存储空间)
     * @param keyBits 密钥位数
     * @param kpTypeCode 密钥类型
     * @param keyIndex 密钥索引
     * @throws CryptoException 加密机异常
     */
    public static void generateKeyPair(int keyBits, int kpTypeCode, int keyIndex)
            throws CryptoException {
        logger.info("-> generateKeyPair()...");
        logger.finest("=> keyBits=" + keyBits);
        logger.finest("=> kpTypeCode=" + kpTypeCode);
        logger.finest("=> keyIndex=" + keyIndex);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(Bytes.int2bytes(kpTypeCode));
            out.write(Bytes.int2bytes(keyBits));
            // Same layout as the returning overload, with the target index appended.
            out.write(Bytes.int2bytes(keyIndex));
        } catch (Exception e) {
        }
        byte[] param = out.toByteArray();
        // A different command from the other overload: the pair stays in the device's internal
        // storage at keyIndex, so no payload is parsed on success.
        Request request = new Request(SWC_GEN_INT_KEY_PAIR, param);
        NetCommunication net = new NetCommunication();
        Response response = net.socketCommunication(request);
        if (response.getErrorCode() != 0) {
            throw new CryptoException(response.getErrorInfo());
        }
        logger.info("<- generateKeyPair() end");
    }

    /**
     * 生成保护密钥/用户密钥
     * @param keyBits 密钥位数
     * @param keyIndex 密钥索引
     * @throws CryptoException 加密机异常
     */
    public static void generateKey(int keyBits, int keyIndex) throws CryptoException {
        logger.info("-> generateKey()...");
        logger.finest("=> keyBits=" + keyBits);
        logger.finest("=> keyIndex=" + keyIndex);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // The index comes first, then the key length, which is converted to bytes.
            out.write(Bytes.int2bytes(keyIndex));
            // Rounds bits up to whole bytes: 128 becomes (128+7)/8 = 16, and 129 becomes 136/8 =
            // 17.
            out.write(Bytes.int2bytes((keyBits + 7) / 8));
        } catch (Exception e) {
        }
        byte[] param = out.toByteArray();
        Request request = new Request(SWC_GEN_KEK, param);
        NetCommunication net = new NetCommunication();
        Response response = net.socketCommunication(request);
        if (response.getErrorCode() != 0) {
            throw new CryptoException(response.getErrorInfo());
        }
        logger.info("<- generateKey() end");
    }

 
    /**
     * RSA公钥运算
     * @param keyIndex 密钥索引号
     * @param keyUsage 密钥用法
     * @param publicKey 公钥(可选)
     * @param dataInput 输入数据
     * @return 运算结果
     * @throws CryptoException 加密机异常
     */
    public static byte[] rsaPublicKeyOperation(int keyIndex, int keyUsage,
            IRSArefPublicKey publicKey, byte[] dataInput) throws CryptoException {
        logger.info("-> rsaPublicKeyOperation()...");
        logger.finest("=> keyIndex=" + keyIndex);
        logger.finest("=> keyUsage=" + keyUsage);
        // The public key is logged in hex, whereas the private-key methods mask their key.
        logger.finest("=> publicKey="
                + (publicKey == null ? "null" : Bytes.hexEncode(publicKey.encode())));
        logger.finest("=> dataInput=" + Bytes.hexEncode(dataInput));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(Bytes.int2bytes(keyIndex));
            out.write(Bytes.int2bytes(keyUsage));
            // A constant zero field sits between the usage and the key length. Keep it, or every
            // later field shifts for the device.
            out.write(Bytes.int2bytes(0));
            // With a null key, only a zero length is written and no key bytes follow, so keyIndex
            // is the only key reference in the block. Otherwise size() is written as the prefix of
            // encode(), and the two must agree for the device to find the data length.
            if (publicKey == null) {
                out.write(Bytes.int2bytes(0));
            } else {
                out.write(Bytes.int2bytes(publicKey.size()));
                out.write(publicKey.encode());
            }
            // The input is sent length-prefixed after the key section.
            out.write(Bytes.int2bytes(dataInput.length));
            out.write(dataInput);
        } catch (Exception e) {
        }
        byte[] param = out.toByteArray();
        Request request = new Request(SWC_RSA_PUB_KEY_OPT, param);
        NetCommunication net = new NetCommunication();
        Response response = net.socketCommunication(request);
        if (response.getErrorCode() != 0) {
            // Like getDeviceInfo, the message reports the numeric error code in hex.
            throw new CryptoException(
                    "RSA公钥运算: 0x" + Integer.toHexString(response.getErrorCode()));
        }
        int dataLen =Bytes.bytes2int(response.getData());
        byte[] dataOutput = getBytes(response.getData(), 4, dataLen);
        logger.info("<- rsaPublicKeyOperation() end");
        return dataOutput;
    }
    /**
     * RSA私钥运算
     * @param keyIndex 密钥索引号
     * @param keyUsage 密钥用法
     * @param privateKey 私钥（可选）
     * @param input 输入数据
     * @return 运算结果
     * @throws CryptoException 加密机异常
     */
    public static byte[] rsaPrivateKeyOperation(int keyIndex, int keyUsage,
            IRSArefPrivateKey privateKey, byte[] input) throws CryptoException {
        logger.info("-> rsaPrivateKeyOperation()...");
        logger.finest("=> keyIndex=" + keyIndex);
        logger.finest("=> keyUsage=" + keyUsage);
        // The key content is never logged; only whether it is present.
        logger.finest("=> privateKey="
                + (privateKey == null ? "null" : "***"));
        logger.finest("=> input=" + Bytes.hexEncode(input));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(Bytes.int2bytes(keyIndex));
            out.write(Bytes.int2bytes(keyUsage));
            // Uses the same block layout as rsaPublicKeyOperation: index, usage, zero field,
            // optional length-prefixed key, then length-prefixed input. Only the command code
            // differs.
            out.write(Bytes.int2bytes(0));
            if (privateKey == null) {
                out.write(Bytes.int2bytes(0));
            } else {
                out.write(Bytes.int2bytes(privateKey.size()));
                out.write(privateKey.encode());
            }
            out.write(Bytes.int2bytes(input.length));
            out.write(input);
        } catch (Exception e) {
        }
        byte[] param = out.toByteArray();
        Request request = new Request(SWC_RSA_PRI_KEY_OPT, param);
        NetCommunication net = new NetCommunication();
        Response response = net.socketCommunication(request);
        // The message text is shared with the public-key operation, so logs cannot tell the two
        // apart by text alone; the hex code is the distinguishing part.
        if (response.getErrorCode() != 0) {
            throw new CryptoException(
                    "RSA公钥运算: 0x" + Integer.toHexString(response.getErrorCode()));
        }
        int dataLen = Bytes.bytes2int(response.getData());
        byte[] dataOutput = getBytes(response.getData(), 4, dataLen);
        logger.info("<- rsaPrivateKeyOperation() end");
        return dataOutput;
    }
  /**
     * 数据用SM2公钥加密
     * @param keyIndex 密钥索引号
     * @param keyUsage 密钥用法
     * @param publicKey 公钥
     * @param dataInput 待加密数据
     * @return 加密结果
     * @throws CryptoException
     */
    public static SM2refCipher sm2Encrypt(int keyUsage,
            int keyIndex, SM2refPublicKey publicKey, byte[] dataInput)
            throws CryptoException {
        logger.info("-> sm2Encrypt()...");
        logger.finest("=> keyIndex=" + keyIndex);
        logger.finest("=> keyUsage=" + keyUsage);
        logger.finest("=> publicKey="
                + (publicKey == null ? "null" : Bytes.hexEncode(publicKey.encode())));
        logger.finest("=> dataInput=" + Bytes.hexEncode(dataInput));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // keyIndex is written before keyUsage even though the signature takes keyUsage first.
            // Positional arguments must follow the signature; the wire order is fixed here.
            out.write(Bytes.int2bytes(keyIndex));
            out.write(Bytes.int2bytes(keyUsage));
            out.write(Bytes.int2bytes(0));
            if (publicKey == null) {
                out.write(Bytes.int2bytes(0));
            } else {
                out.write(Bytes.int2bytes(publicKey.size()));
                out.write(publicKey.encode());
            }
            out.write(Bytes.int2bytes(dataInput.length));
            out.write(dataInput);
        } catch (Exception e) {
        }
        byte[] param = out.toByteArray();
        Request request = new Request(SWC_ECC_ENCRYPT, param);
        NetCommunication net = new NetCommunication();
        Response response = net.socketCommunication(request);
        if (response.getErrorCode() != 0) {
            throw new CryptoException("SM2加密运算: " + response.getErrorInfo());
        }
        int dataLen =Bytes.bytes2int(response.getData());
        // The length-prefixed payload is decoded into the structured cipher by
        // SM2refCipher.decode.
        SM2refCipher refCipher = new SM2refCipher();
        byte[] bytes = getBytes(response.getData(), 4, dataLen);
        refCipher.decode(bytes);
        // The check compares the C-part length of the decoded cipher with the plaintext length. A
        // mismatch throws an unchecked RuntimeException, which a catch on CryptoException will not
        // intercept.
        if(refCipher.getCLength() != dataInput.length )
        {
        	//返回的密文长度与明文长度不一致时抛出异常
        	throw new RuntimeException();     	
        }
        logger.info("<- sm2Encrypt() end");
        return refCipher;
    }
    /**
     * 用SM2私钥解密数据
     * @param keyUsage 密钥用法
     * @param keyIndex 密钥索引号
     * @param privateKey 私钥
     * @param cipher 密文
     * @return 解密数据
     * @throws CryptoException 加密机异常
     */
    public static byte[] sm2Decrypt(int keyUsage,
            int keyIndex, SM2refPrivateKey privateKey, SM2refCipher cipher)
            throws CryptoException {
        logger.info("-> sm2Decrypt()...");
        logger.finest("=> keyIndex=" + keyIndex);
        logger.finest("=> keyUsage=" + keyUsage);
        logger.finest("=> privateKey="
                + (privateKey == null ? "null" : "***"));
        // The cipher is encoded just for this log line, so a null cipher fails here, before any
        // request is built.
        logger.finest("=> cipher=" + Bytes.hexEncode(cipher.encode()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(Bytes.int2bytes(keyIndex));
            out.write(Bytes.int2bytes(keyUsage));
            // Same layout as the other key-operation methods. The cipher is sent as size()
            // followed by encode() in place of plain input.
            out.write(Bytes.int2bytes(0));
            if (privateKey == null) {
                out.write(Bytes.int2bytes(0));
            } else {
                out.write(Bytes.int2bytes(privateKey.size()));
                out.write(privateKey.encode());
            }
            out.write(Bytes.int2bytes(cipher.size()));
            out.write(cipher.encode());
        } catch (Exception e) {
        }
        byte[] param = out.toByteArray();
        Request request = new Request(SWC_ECC_DECRYPT, param);
        NetCommunication net = new NetCommunication();
        Response response = net.socketCommunication(request);
        if (response.getErrorCode() != 0) {
            throw new CryptoException("SM2解密运算: " + response.getErrorInfo());
        }
        // The plaintext comes back as an ordinary length-prefixed block, not a structured object.
        int dataLength = Bytes.bytes2int(response.getData());
        byte[] dataOutput = getBytes(response.getData(), 4, dataLength);
        logger.info("<- sm2Decrypt() end");
        return dataOutput;
    }
    /**
     * 用SM2私钥对数据进行数字签名
     * @param keyUsage 密钥用法
     * @param keyIndex 密钥索引号
     * @param privateKey 私钥
     * @param hash 待签名的杂凑数据
     * @return 签名值
     * @throws CryptoException 加密机异常
     */
    public static SM2refSignature sm2Sign(int keyUsage,
            int keyIndex, SM2refPrivateKey privateKey, byte[] hash)
            throws CryptoException {
        logger.info("-> sm2Sign()...");
        logger.finest("=> keyIndex=" + keyIndex);
        logger.finest("=> keyUsage=" + keyUsage);
        logger.finest("=> privateKey="
                + (privateKey == null ? "null" : "***"));
        // Only the digest is logged, and the private key is masked.
        logger.finest("=> hash=" + Bytes.hexEncode(hash));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(Bytes.int2bytes(keyIndex));
            out.write(Bytes.int2bytes(keyUsage));
            out.write(Bytes.int2bytes(0));
            if (privateKey == null) {
                out.write(Bytes.int2bytes(0));
            } else {
                out.write(Bytes.int2bytes(privateKey.size()));
                out.write(privateKey.encode());
            }
            // The hash is sent as given. Any digest preparation has to happen before this call,
            // since nothing here hashes the data.
            out.write(Bytes.int2bytes(hash.length));
            out.write(hash);
        } catch (Exception e) {
        }
        byte[] param = out.toByteArray();
        Request request = new Request(SWC_ECC_SIGN, param);
        NetCommunication net = new NetCommunication();
        Response response = net.socketCommunication(request);
        if (response.getErrorCode() != 0) {
            throw new CryptoException("SM2签名运算: " + response.getErrorInfo());
        }
        int dataLen =Bytes.bytes2int(response.getData());
        byte[] data = getBytes(response.getData(), 4, dataLen);
        // The signature payload is decoded into its structured form; the raw bytes are not
        // returned.
        SM2refSignature sigData = new SM2refSignature();
        sigData.decode(data);
        logger.info("<- sm2Sign() end");
        return sigData;
    }

    /**
     * 用SM2公钥对数字签名进行验证
     * @param keyUsage 密钥用法
     * @param keyIndex 密钥索引
     * @param publicKey 公钥
     * @param hash 待验证的杂凑数据
     * @param sigData 签名值
     * @return true-验签成功；false-验签失败
     * @throws CryptoException 加密机异常
     */
    public static boolean sm2Verify(int keyUsage,
            int keyIndex, SM2refPublicKey publicKey, byte[] hash, SM2refSignature sigData)
            throws CryptoException {
        logger.info("-> sm2Verify()...");
        logger.finest("=> keyIndex=" + keyIndex);
        logger.finest("=> keyUsage=" + keyUsage);
        logger.finest("=> publicKey="
                + (publicKey == null ? "null" : Bytes.hexEncode(publicKey.encode())));
        // The signature is encoded for this log line, so a null sigData fails before the request
        // is sent.
        logger.finest("=> sigData=" + Bytes.hexEncode(


                sigData.encode()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(Bytes.int2bytes(keyIndex));
            out.write(Bytes.int2bytes(keyUsage));
            out.write(Bytes.int2bytes(0));
            if (publicKey == null) {
                out.write(Bytes.int2bytes(0));
            } else {
                out.write(Bytes.int2bytes(publicKey.size()));
                out.write(publicKey.encode());
            }
            // After the key section, the block carries the length-prefixed hash followed by the
            // length-prefixed encoded signature, in that order.
            out.write(Bytes.int2bytes(hash.length));
            out.write(hash);
            out.write(Bytes.int2bytes(sigData.size()));
            out.write(sigData.encode());
        } catch (Exception e) {
        }
        byte[] param = out.toByteArray();
        Request request = new Request(SWC_ECC_VERIFY, param);
        NetCommunication net = new NetCommunication();
        Response response = net.socketCommunication(request);
        // This check must come before the general nonzero check. The verify-error code means a bad
        // signature and yields false, while every other nonzero code is an operational failure and
        // throws.
        if (response.getErrorCode() == SwError.SDR_VERIFYERR) {
            logger.severe("SM2验签运算: " + response.getErrorInfo());
            return false;
        }
        if (response.getErrorCode() != 0) {
            throw new CryptoException("SM2验签运算: " + response.getErrorInfo());
        }
        logger.info("<- sm2Verify() end");
        return true;
    }
    /**
     * 对称加密
     * @param algoType 运算类型
     * @param keyIndex 密钥索引号
     * @param key 密钥
     * @param iv IV向量
     * @param dataInput 待加密数据
     * @return 加密数据
     * @throws CryptoException 加密机异常
     */
    public static byte[] encrypt(int algoType,
            int keyIndex, byte[] key, byte[] iv, byte[] dataInput)
            throws CryptoException {
        logger.info("-> encrypt()...");
        logger.finest("=> algoType=" + algoType);
        logger.finest("=> keyIndex=" + keyIndex);
        logger.finest("=> key=" + (key == null ? "null" : "***"));
        logger.finest("=> iv=" + (iv == null ? "null" : Bytes.hexEncode(iv)));
        logger.finest("=> dataInput=" + Bytes.hexEncode(dataInput));
        // The key-type field is derived from the key argument. A caller-supplied key selects the
        // external-key type, and a null key selects the KEK type, leaving keyIndex to identify the
        // key.
        int type = GlobalData.KEY_TYPE_EXTERNAL_KEY;
        if (key == null)
        {
            type = GlobalData.KEY_TYPE_KEK;
        }       
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // Layout: algorithm, key type, index, then three length-prefixed sections (key, IV,
            // data). A null key or IV contributes only a zero length.
            out.write(Bytes.int2bytes(algoType));
            out.write(Bytes.int2bytes(type));
            out.write(Bytes.int2bytes(keyIndex));
            if (key == null) {
                out.write(Bytes.int2bytes(0));
            } else {
                out.write(Bytes.int2bytes(key.length));
                out.write(key);
            }
            
            if (iv == null) {
                out.write(Bytes.int2bytes(0));
            } else {
                out.write(Bytes.int2bytes(iv.length));
                out.write(iv);
            }
            out.write(Bytes.int2bytes(dataInput.length));
            out.write(dataInput);
        } catch (Exception e) {
        }
        byte[] param = out.toByteArray();
        Request request = new Request(SWC_SYMM_ENCRYPT, param);
        NetCommunication net = new NetCommunication();
        Response response = net.socketCommunication(request);
        if (response.getErrorCode() != 0) {
            throw new CryptoException("对称加密运算: " + response.getErrorInfo());
        }
        // The output is read as a length-prefixed block, so its size comes from the device, not
        // from the input length.
        int dataLength =Bytes.bytes2int(response.getData());
        byte[] dataOutput = getBytes(response.getData(), 4, dataLength);
        logger.info("<- encrypt() end");
        return dataOutput;
    }

    /**
     * 对称解密
     * @param algoType 运算类型
     * @param keyIndex 密钥索引号
     * @param key 密钥
     * @param iv IV向量
     * @param dataInput 待解密数据
     * @return 解密数据
     * @throws CryptoException 加密机异常
     */
    public static byte[] decrypt(int algoType,
            int keyIndex, byte[] key, byte[] iv, byte[] dataInput)
            throws CryptoException {
        logger.info("-> decrypt()...");
        logger.finest("=> algoType=" + algoType);
        logger.finest("=> keyIndex=" + keyIndex);
        logger.finest("=> key=" + (key == null ? "null" : "***"));
        logger.finest("=> iv=" + (iv == null ? "null" : Bytes.hexEncode(iv)));
        logger.finest("=> dataInput=" + Bytes.hexEncode(dataInput));
        // Same key-type rule as encrypt: a null key switches to the KEK type.
        int type = GlobalData.KEY_TYPE_EXTERNAL_KEY;
        if (key == null)
        {
            type = GlobalData.KEY_TYPE_KEK;
        }                
        // The parameter block is identical to encrypt's; only SWC_SYMM_DECRYPT differs, so layout
        // changes must be made in both methods.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(Bytes.int2bytes(algoType));
            out.write(Bytes.int2bytes(type));
            out.write(Bytes.int2bytes(keyIndex));
            if (key == null) {
                out.write(Bytes.int2bytes(0));
            } else {
                out.write(Bytes.int2bytes(key.length));
                out.write(key);
            }
            
            if (iv == null) {
                out.write(Bytes.int2bytes(0));
            } else {
                out.write(Bytes.int2bytes(iv.length));
                out.write(iv);
            }
            out.write(Bytes.int2bytes(dataInput.length));
            out.write(dataInput);

        } catch (Exception e) {
        }
        byte[] param = out.toByteArray();
        Request request = new Request(SWC_SYMM_DECRYPT, param);
        NetCommunication net = new NetCommunication();
        Response response = net.socketCommunication(request);
        if (response.getErrorCode() != 0) {
            throw new CryptoException("对称解密运算: " + response.getErrorInfo());
        }
        int dataLength =  Bytes.bytes2int(response.getData());
        byte[] dataOutput = getBytes(response.getData(), 4, dataLength);
        logger.info("<- decrypt() end");
        return dataOutput;
    }

    /**
     * 对称加密（GCM，带附加数据）：参数与 encrypt 相同，其后为 aadLen | aad；密文后跟 16 字节标签
     */
    public static byte[] encrypt_add(int algoType, int keyIndex, byte[] key, byte[] iv, byte[] dataInput,
            byte[] aad) throws CryptoException {
        // Delegates with the encrypt command and its error prefix, so both AEAD entry points share
        // one layout.
        return symmetricWithAad(SWC_SYMM_ENCRYPT, "对称加密运算: ", algoType, keyIndex, key, iv, dataInput, aad);
    }

    /**
     * 对称解密（GCM，带附加数据）：输入为密文后跟 16 字节标签
     */
    public static byte[] decrypt_add(int algoType, int keyIndex, byte[] key, byte[] iv, byte[] dataInput,
            byte[] aad) throws CryptoException {
        // Same helper as encrypt_add, differing only in the command code and the error prefix.
        return symmetricWithAad(SWC_SYMM_DECRYPT, "对称解密运算: ", algoType, keyIndex, key, iv, dataInput, aad);
    }

    /**
     * Builds the encrypt/decrypt block with an extra AAD section and sends it under the given
     * command. The returned bytes are the length-prefixed payload. Keys, IVs and data are not
     * logged here.
     */
    private static byte[] symmetricWithAad(int command, String errorText, int algoType, int keyIndex,
            byte[] key, byte[] iv, byte[] dataInput, byte[] aad) throws CryptoException {
        logger.info("-> symmetricWithAad()...");
        logger.finest("=> algoType=" + algoType);
        logger.finest("=> keyIndex=" + keyIndex);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The array fixes the order of the four length-prefixed sections: key, IV, data, AAD.
        // Reordering it changes the wire layout.
        byte[][] blocks = { key, iv, dataInput, aad };
        // writeBytes does not declare IOException, so this builder needs no try block, unlike the
        // other methods.
        out.writeBytes(Bytes.int2bytes(algoType));
        // Same key-type rule as encrypt and decrypt: a null key selects the KEK type.
        out.writeBytes(Bytes.int2bytes(key == null ? GlobalData.KEY_TYPE_KEK : GlobalData.KEY_TYPE_EXTERNAL_KEY));
        out.writeBytes(Bytes.int2bytes(keyIndex));
        for (byte[] block : blocks) {
            // A null section is sent as a zero length with no bytes. An empty AAD and a null AAD
            // therefore produce the same block.
            byte[] b = block == null ? new byte[0] : block;
            out.writeBytes(Bytes.int2bytes(b.length));
            out.writeBytes(b);
        }
        // command decides whether the device encrypts or decrypts; the parameter block is the same
        // for both.
        Request request = new Request(command, out.toByteArray());
        NetCommunication net = new NetCommunication();
        Response response = net.socketCommunication(request);
        if (response.getErrorCode() != 0) {
            throw new CryptoException(errorText + response.getErrorInfo());
        }
        // As in decrypt, the output size is whatever length the device reports.
        int dataLength = Bytes.bytes2int(response.getData());
        logger.info("<- symmetricWithAad() end");
        return getBytes(response.getData(), 4, dataLength);
    }

    /**
     * 导入密钥对
     * @param algoType 算法类型
     * @param keyIndex 密钥索引号
     * @param keysize 密钥长度
     * @param pubkey  公钥
     * @param prikey   私钥
     * @throws CryptoException 加密机异常
     */
    public static void importKeyPair(int algoType,
            int keyIndex, int keysize, byte[] pubkey, byte[] prikey)
            throws CryptoException {
        logger.info("-> importKeyPair()...");
        logger.finest("=> algoType=" + algoType);
        logger.finest("=> keyIndex=" + keyIndex);
        logger.finest("=> keysize=" + keysize);
        logger.finest("=> pubkey=" + Bytes.hexEncode(pubkey));
        logger.finest("=> prikey=" + (prikey == null ? "null" : "***"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // Field order is algorithm, key size, then index, which differs from the parameter
            // order.
            out.write(Bytes.int2bytes(algoType));
            out.write(Bytes.int2bytes(keysize));
            out.write(Bytes.int2bytes(keyIndex));
            // Both keys are sent as opaque length-prefixed blobs, public first. This method does
            // not check that they match or that they fit keysize.
            out.write(Bytes.int2bytes(pubkey.length));
            out.write(pubkey);
            out.write(Bytes.int2bytes(prikey.length));
            out.write(prikey);

        } catch (Exception e) {
        }
        byte[] param = out.toByteArray();
        Request request = new Request(SWC_IMP_KEY_PAIR, param);
        NetCommunication net = new NetCommunication();
        Response response = net.socketCommunication(request);
        if (response.getErrorCode() != 0) {
            throw new CryptoException(response.getErrorInfo());
        }
        logger.info("<- importKeyPair() end");
    }
    /**
     * 获得指定密钥的使用情况
     * @param keyType 密钥类型
     * @return 密钥的使用情况
     * @throws CryptoException 加密机异常
     */
    public static int[] getKeyStatus(int keyType) throws CryptoException {
        logger.info("-> getKeyStatus()...");
        logger.finest("=> keyType=" + keyType );

        // The single key-type integer is the whole parameter block, so no stream is needed.
        byte[] reqParams = Bytes.int2bytes(keyType);
        Request request = new Request(SWC_GET_KEY_STATUS, reqParams);
	NetCommunication net = new NetCommunication();
	Response response = net.socketCommunication(request);

        if (response.getErrorCode() != 0) {
            throw new CryptoException(response.getErrorInfo());
        }
        // One 4-byte scratch buffer is reused for every entry; each pass overwrites all four bytes
        // before converting.
        byte[] bstatus=new byte[4];
        int index=0;
        byte[] buffer = response.getData();
        int i ,j,k,  len = buffer.length;
        // The leading count sizes the result array.
        int statusLen = Bytes.bytes2int(buffer);
        int[] status=new int[statusLen];
        // The loop walks the rest of the buffer in 4-byte steps starting at offset 4. It relies on
        // the response holding exactly statusLen words after the count. For example, a 12-byte
        // buffer with count 2 yields entries from offsets 4 and 8.
        for (i = 4; i < len; i += 4) {
            j= i;
            k=0;
            while (j < i + 4)
            {
                bstatus[k]=buffer[j];
                j++;
                k++;
            }
            status[index]=Bytes.bytes2int(bstatus);
            index++;
        }
        logger.info("<- getKeyStatus() end");
        return status;
    }
    /**
     * Every response parser passes offset 4 here to skip the length prefix. The extraction itself
     * is delegated to Bytes.subbytes.
     */
    private static byte[] getBytes(byte[] bytesResponse, int offset, int length) {
        return Bytes.subbytes(bytesResponse, offset, length);
    }
    /**
     * 输入密钥加密密钥
     * @param keyIndex KEK索引号
     * @param key KEK密钥
     * @throws CryptoException 加密机异常
     */

    public static void inputKEK(int keyIndex,byte [] key) throws CryptoException {
        logger.info("-> inputKEK()...");
        logger.finest("=> keyIndex=" + keyIndex);
        logger.finest("=> key=" + (key == null ? "null" : "***"));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // The KEK is sent in clear as index, length and key bytes under the import-KEK
            // command. A null key fails at key.length.
            out.write(Bytes.int2bytes(keyIndex));
            out.write(Bytes.int2bytes(key.length));
            out.write(key);

        } catch (Exception e) {
        }
        byte[] param = out.toByteArray();
        Request request = new Request(SWC_IMP_KEK, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
        if (response.getErrorCode() != 0) {
            throw new CryptoException(response.getErrorInfo());
        }
        logger.info("<- inputKEK() end");
    }
 
}
