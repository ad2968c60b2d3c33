/*
 * Builds a JCA provider whose algorithm table is filled by loading a `$Mappings` class for each
 * listed name and handing this provider to its configure method, then adding fixed X509, cert path
 * and TLS key generator entries. Each constructor does that setup under doPrivileged and then
 * initializes SDSFactory, either with its defaults or with a given config file; a null file sets a
 * static flag so that later default constructions skip the factory. Two static maps give
 * `type.algorithm` keys a ".HSM" or empty suffix: getService rewrites lookups through the
 * symmetric map, and isHsm consults the asymmetric one, so entries added by addAlgorithmHsm under
 * suffixed keys get picked. A static table from OIDs to converters, filled through
 * addKeyInfoConverter, turns encoded public and private key infos into key objects.
 */
package com.quatetix.jce.provider;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import com.quatetix.asn1.pkcs.GBObjectIdentifiers;
import com.quatetix.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import com.quatetix.crypto.RuntimeCryptoException;
import com.quatetix.device.SDSFactory;
import com.quatetix.jcajce.provider.config.ConfigurableProvider;
import com.quatetix.jcajce.provider.config.ProviderConfiguration;
import com.quatetix.jcajce.provider.util.AlgorithmProvider;
import org.bouncycastle.jcajce.provider.util.AsymmetricKeyInfoConverter;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivateKey;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SwxaProvider extends Provider implements ConfigurableProvider
{
	private static final long serialVersionUID = 1L;

	private static String info = "Quatetix Security Provider v4.2.8";

	public static String PROVIDER_NAME = "SwxaJCE";

	/**
	 * Static, so every instance shares one configuration; setParameter locks on this object to
	 * serialize updates from all of them.
	 */
	public static final ProviderConfiguration CONFIGURATION = new BouncyCastleProviderConfiguration();

	/**
	 * Raw map from ASN1ObjectIdentifier to converter, shared by all instances and guarded by
	 * synchronizing on itself; adding the same OID again replaces the earlier converter.
	 */
	private static final Map keyInfoConverters = new HashMap();

	/*
	 * Configurable symmetric cipher algorithms
	 */

	private static final String SYMMETRIC_PACKAGE = "com.quatetix.jcajce.provider.symmetric.";

	/**
	 * Each name is joined to its package and "$Mappings" to form a class name, so "AES" in
	 * SYMMETRIC_CIPHERS becomes `com.quatetix.jcajce.provider.symmetric.AES$Mappings`; a name with
	 * no such class is skipped silently.
	 */
	private static final String[] SYMMETRIC_GENERIC = { "PBEPBKDF2", "PBEPKCS12", "TLSKDF" };

	private static final String[] SYMMETRIC_MACS = { "SipHash" };

	private static final String[] SYMMETRIC_CIPHERS = { "AES", "ARC4", "Blowfish", "Camellia", "CAST5", "CAST6",
			"ChaCha", "DES", "DESede", "GOST28147", "Grainv1", "Grain128", "HC128", "HC256", "IDEA", "Noekeon", "RC2",
			"RC5", "RC6", "Rijndael", "Salsa20", "SEED", "Serpent", "Shacal2", "Skipjack", "SM4", "TEA", "Twofish",
			"Threefish", "VMPC", "VMPCKSA3", "XTEA", "XSalsa20", "OpenSSLPBKDF", "HsmBlockCipher", "HsmKeyGenerator" };

	/*
	 * Configurable asymmetric algorithms
	 */

	private static final String ASYMMETRIC_PACKAGE = "com.quatetix.jcajce.provider.asymmetric.";

	private static final String[] ASYMMETRIC_GENERIC = { "X509", "IES" };

	private static final String[] ASYMMETRIC_CIPHERS = { "DSA", "DH", "EC", "RSA", "GOST", "ECGOST", "ElGamal",
			"DSTU4145", "SM2" };

	/*
	 * Configurable digest algorithms
	 */

	private static final String DIGEST_PACKAGE = "com.quatetix.jcajce.provider.digest.";

	private static final String[] DIGESTS = { "GOST3411", "Keccak", "MD2", "MD4", "MD5", "SHA1", "RIPEMD128",
			"RIPEMD160", "RIPEMD256", "RIPEMD320", "SHA224", "SHA256", "SHA384", "SHA512", "SHA3", "Skein", "SM3",
			"Tiger", "Whirlpool", "Blake2b" };

	/*
	 * Configurable keystore algorithms.
	 */

	private static final String KEYSTORE_PACKAGE = "com.quatetix.jcajce.provider.keystore.";

	private static final String[] KEYSTORES = { "BC", "PKCS12", "SWKS", "JKS" };

	/*
	 * Configurable secure random algorithms
	 */

	private static final String RANDOM_PACKAGE = "com.quatetix.jcajce.provider.random.";

	private static final String[] RANDOMS = { "SecureRandom" };

	// set once a provider was created without a config file; later default construction then skips device init
	private static boolean isNull = false;

	/**
	 * Any exception from SDSFactory.getInstance is wrapped in RuntimeCryptoException, so
	 * construction fails after the algorithm table is already filled.
	 */
	public SwxaProvider()
	{
		super(PROVIDER_NAME, 4.2, info);
		// Running setup inside doPrivileged makes class loading and the put calls run with this
		// code's own permissions rather than those of the caller that constructs the provider.
		AccessController.doPrivileged(new PrivilegedAction()
		{
			public Object run()
			{
				setup();
				return null;
			}
		});
		// isNull is static and is set only by the other constructor, so once any instance was
		// built with a null file, every later default construction returns here without touching
		// SDSFactory.
		if (isNull)
			return;
		try
		{

			SDSFactory.getInstance();
		}
		catch (Exception e)
		{
			throw new RuntimeCryptoException("Initlize HSM Pools error,Please check the swsds.ini.", e);

		}

	}

	public SwxaProvider(String userConfigFile)
	{
		super(PROVIDER_NAME, 4.01, info);
		AccessController.doPrivileged(new PrivilegedAction()
		{
			public Object run()
			{
				setup();
				return null;
			}
		});
		// Algorithms are registered before this check, so a null file still leaves a complete
		// provider table; only device initialization is skipped.
		if (userConfigFile == null)
		{
			isNull = true;
			return;
		}
		try
		{
			SDSFactory.getInstance(userConfigFile);
		}
		catch (Exception e)
		{
			throw new RuntimeCryptoException("Initlize HSM Pools error,Please check the swsds.ini.", e);

		}

	}

	/**
	 * Mappings load first; the fixed entries below use put directly, which overwrites an existing
	 * key without the duplicate check that addAlgorithm applies.
	 */
	private void setup()
	{
		// algorithms
		loadAlgorithms(DIGEST_PACKAGE, DIGESTS);
		loadAlgorithms(SYMMETRIC_PACKAGE, SYMMETRIC_GENERIC);
		loadAlgorithms(SYMMETRIC_PACKAGE, SYMMETRIC_MACS);
		loadAlgorithms(SYMMETRIC_PACKAGE, SYMMETRIC_CIPHERS);
		loadAlgorithms(ASYMMETRIC_PACKAGE, ASYMMETRIC_GENERIC);
		loadAlgorithms(ASYMMETRIC_PACKAGE, ASYMMETRIC_CIPHERS);
		loadAlgorithms(KEYSTORE_PACKAGE, KEYSTORES);
		loadAlgorithms(RANDOM_PACKAGE, RANDOMS);

		// X509 specials

		put("X509Store.CERTIFICATE/COLLECTION", "com.quatetix.jce.provider.X509StoreCertCollection");
		put("X509Store.ATTRIBUTECERTIFICATE/COLLECTION", "com.quatetix.jce.provider.X509StoreAttrCertCollection");
		put("X509Store.CRL/COLLECTION", "com.quatetix.jce.provider.X509StoreCRLCollection");
		put("X509Store.CERTIFICATEPAIR/COLLECTION", "com.quatetix.jce.provider.X509StoreCertPairCollection");

		put("X509Store.CERTIFICATE/LDAP", "com.quatetix.jce.provider.X509StoreLDAPCerts");
		put("X509Store.CRL/LDAP", "com.quatetix.jce.provider.X509StoreLDAPCRLs");
		put("X509Store.ATTRIBUTECERTIFICATE/LDAP", "com.quatetix.jce.provider.X509StoreLDAPAttrCerts");
		put("X509Store.CERTIFICATEPAIR/LDAP", "com.quatetix.jce.provider.X509StoreLDAPCertPairs");

		put("X509StreamParser.CERTIFICATE", "com.quatetix.jce.provider.X509CertParser");
		put("X509StreamParser.ATTRIBUTECERTIFICATE", "com.quatetix.jce.provider.X509AttrCertParser");
		put("X509StreamParser.CRL", "com.quatetix.jce.provider.X509CRLParser");
		put("X509StreamParser.CERTIFICATEPAIR", "com.quatetix.jce.provider.X509CertPairParser");

		put("Cipher.BROKENPBEWITHMD5ANDDES", "com.quatetix.jce.provider.BrokenJCEBlockCipher$BrokePBEWithMD5AndDES");
		put("Cipher.BROKENPBEWITHSHA1ANDDES", "com.quatetix.jce.provider.BrokenJCEBlockCipher$BrokePBEWithSHA1AndDES");

		put("Cipher.OLDPBEWITHSHAANDTWOFISH-CBC",
				"com.quatetix.jce.provider.BrokenJCEBlockCipher$OldPBEWithSHAAndTwofish");

		put("CertPathValidator.RFC3281", "com.quatetix.jce.provider.PKIXAttrCertPathValidatorSpi");
		put("CertPathBuilder.RFC3281", "com.quatetix.jce.provider.PKIXAttrCertPathBuilderSpi");
		put("CertPathValidator.RFC3280", "com.quatetix.jce.provider.PKIXCertPathValidatorSpi");
		put("CertPathBuilder.RFC3280", "com.quatetix.jce.provider.PKIXCertPathBuilderSpi");
		put("CertPathValidator.PKIX", "com.quatetix.jce.provider.PKIXCertPathValidatorSpi");
		put("CertPathBuilder.PKIX", "com.quatetix.jce.provider.PKIXCertPathBuilderSpi");
		put("CertStore.Collection", "com.quatetix.jce.provider.CertStoreCollectionSpi");
		put("CertStore.LDAP", "com.quatetix.jce.provider.X509LDAPCertStoreSpi");
		put("CertStore.Multi", "com.quatetix.jce.provider.MultiCertStoreSpi");
		// Alias entry, so a request for CertStore "X509LDAP" resolves to the CertStore.LDAP entry.
		put("Alg.Alias.CertStore.X509LDAP", "LDAP");

		loadSSL();

	}

	private void loadSSL()
	{

		put("KeyGenerator.SwTlsPrf", "com.quatetix.jsses.provider.TlsPrfGenerator");
		put("KeyGenerator.SwTlsRsaPremasterSecret", "com.quatetix.jsses.provider.TlsRsaPremasterSecretGenerator");
		put("KeyGenerator.SwTlsSm2PremasterSecret", "com.quatetix.jsses.provider.TlsSm2PremasterSecretGenerator");
		put("KeyGenerator.SwTlsMasterSecret", "com.quatetix.jsses.provider.TlsMasterSecretGenerator");
		put("KeyGenerator.SwTlsKeyMaterial", "com.quatetix.jsses.provider.TlsKeyMaterialGenerator");

	}

	/**
	 * Uses this class's loader when there is one and falls back to Class.forName when
	 * getClassLoader returns null. A missing class is ignored, but a class that exists and fails
	 * to instantiate or configure, including by a duplicate key, becomes an InternalError that
	 * aborts construction.
	 */
	private void loadAlgorithms(String packageName, String[] names)
	{
		for (int i = 0; i != names.length; i++)
		{
			Class clazz = null;

			try
			{
				ClassLoader loader = this.getClass().getClassLoader();

				if (loader != null)
				{
					clazz = loader.loadClass(packageName + names[i] + "$Mappings");
				}
				else
				{
					clazz = Class.forName(packageName + names[i] + "$Mappings");
				}
			}
			catch (ClassNotFoundException e)
			{
				// ignore
			}

			if (clazz != null)
			{
				try
				{
					((AlgorithmProvider) clazz.newInstance()).configure(this);
				}
				catch (Exception e)
				{
					throw new InternalError("cannot create instance of " + packageName + names[i] + "$Mappings : " + e);
				}
			}
		}
	}

	/**
	 * The cast assumes CONFIGURATION is the BouncyCastleProviderConfiguration created in its
	 * initializer.
	 */
	public void setParameter(String parameterName, Object parameter)
	{
		synchronized (CONFIGURATION)
		{
			((BouncyCastleProviderConfiguration) CONFIGURATION).setParameter(parameterName, parameter);
		}
	}

	/**
	 * Looks only at raw keys, without device mapping; for type "Cipher" and name "AES" it checks
	 * "Cipher.AES" and then "Alg.Alias.Cipher.AES".
	 */
	public boolean hasAlgorithm(String type, String name)
	{
		return containsKey(type + "." + name) || containsKey("Alg.Alias." + type + "." + name);
	}

	/**
	 * Unlike put, this throws IllegalStateException when the key is already present; inside
	 * loadAlgorithms that exception is caught and turned into an InternalError.
	 */
	public void addAlgorithm(String key, String value)
	{
		if (containsKey(key))
		{
			throw new IllegalStateException("duplicate provider key (" + key + ") found");
		}

		put(key, value);
	}

	/**
	 * Registers both lookup forms, for example "Cipher." plus the OID's dotted string and
	 * "Cipher.OID." plus the same string, each passing the duplicate check separately.
	 */
	public void addAlgorithm(String type, ASN1ObjectIdentifier oid, String className)
	{
		addAlgorithm(type + "." + oid, className);
		addAlgorithm(type + ".OID." + oid, className);
	}

	/**
	 * The key gets ".HSM" appended, so "Cipher.SM4" is stored as "Cipher.SM4.HSM", which is the
	 * name getService produces when symmDeviceMap marks "Cipher.SM4".
	 */
	public void addAlgorithmHsm(String key, String value)
	{
		String HSM = ".HSM";
		key += HSM;

		if (containsKey(key))
		{
			throw new IllegalStateException("duplicate provider key (" + key + ") found");
		}

		put(key, value);
	}

	/**
	 * Produces suffixed OID keys such as "Cipher.<oid>.HSM", matching the "Cipher." plus OID keys
	 * seeded in symmDeviceMap.
	 */
	public void addAlgorithmHsm(String type, ASN1ObjectIdentifier oid, String className)
	{
		addAlgorithmHsm(type + "." + oid, className);
		addAlgorithmHsm(type + ".OID." + oid, className);
	}

	public void addKeyInfoConverter(ASN1ObjectIdentifier oid, AsymmetricKeyInfoConverter keyInfoConverter)
	{
		synchronized (keyInfoConverters)
		{
			keyInfoConverters.put(oid, keyInfoConverter);
		}
	}

	/**
	 * Returns null when no converter is registered for the OID; callers pass that on as a null
	 * key.
	 */
	private static AsymmetricKeyInfoConverter getAsymmetricKeyInfoConverter(ASN1ObjectIdentifier algorithm)
	{
		synchronized (keyInfoConverters)
		{
			return (AsymmetricKeyInfoConverter) keyInfoConverters.get(algorithm);
		}
	}

	/**
	 * Returns null rather than throwing when no converter matches; an IOException from the
	 * converter propagates to the caller.
	 */
	public static PublicKey getPublicKey(SubjectPublicKeyInfo publicKeyInfo)
			throws IOException
	{
		AlgorithmIdentifier algorithmIdentifier = publicKeyInfo.getAlgorithm();
		ASN1ObjectIdentifier algorithmASN1ObjectIdentifier = algorithmIdentifier.getAlgorithm();
		ASN1Encodable param = algorithmIdentifier.getParameters();
		
		// keys whose parameters name the SM2 OID are handled by the SM2 converter
		if (param instanceof ASN1ObjectIdentifier)
		{
			ASN1ObjectIdentifier paramAsn1ObjectIdentifier = (ASN1ObjectIdentifier) param ;
			// A parameter that is a different OID, or one that is not an OID at all, leaves the
			// lookup on the outer algorithm OID.
			if (paramAsn1ObjectIdentifier.equals(GBObjectIdentifiers.sm2))
			{
				algorithmASN1ObjectIdentifier = GBObjectIdentifiers.sm2;
			}
		}
		
		AsymmetricKeyInfoConverter converter = getAsymmetricKeyInfoConverter(algorithmASN1ObjectIdentifier);

		if (converter == null)
		{
			return null;
		}

		return converter.generatePublic(publicKeyInfo);
	}

	/**
	 * Follows the same lookup as getPublicKey but reads the private key algorithm identifier and
	 * calls generatePrivate.
	 */
	public static PrivateKey getPrivateKey(PrivateKeyInfo privateKeyInfo)
			throws IOException
	{
		AlgorithmIdentifier algorithmIdentifier = privateKeyInfo.getPrivateKeyAlgorithm();
		ASN1ObjectIdentifier algorithmASN1ObjectIdentifier = algorithmIdentifier.getAlgorithm();
		ASN1Encodable param = algorithmIdentifier.getParameters();

		// keys whose parameters name the SM2 OID are handled by the SM2 converter
		if (param instanceof ASN1ObjectIdentifier)
		{
			ASN1ObjectIdentifier paramAsn1ObjectIdentifier = (ASN1ObjectIdentifier) param ;
			if (paramAsn1ObjectIdentifier.equals(GBObjectIdentifiers.sm2))
			{
				algorithmASN1ObjectIdentifier = GBObjectIdentifiers.sm2;
			}
		}
		
		AsymmetricKeyInfoConverter converter = getAsymmetricKeyInfoConverter(algorithmASN1ObjectIdentifier);

		if (converter == null)
		{
			return null;
		}

		return converter.generatePrivate(privateKeyInfo);
	}

	/**
	 * Keys carry a ".PublicKey" or ".PrivateKey" part for ciphers and signatures, for example
	 * "Cipher.RSA.PrivateKey", and values are ".HSM" or ""; only isHsm reads this map.
	 */
	private static Map<String, String> asymDeviceMap = new ConcurrentHashMap<String, String>();

	/**
	 * Read on every getService call of every instance, because the map is static.
	 */
	private static Map<String, String> symmDeviceMap = new ConcurrentHashMap<String, String>();

	/**
	 * These are default markings; setAsymDevice and setsymmDevice can change them at runtime, and
	 * ConcurrentHashMap lets those updates run alongside lookups.
	 */
	static
	{

		// asym
		asymDeviceMap.put("KeyPairGenerator.RSA", ".HSM");
		asymDeviceMap.put("Cipher.RSA.PublicKey", ".HSM");
		asymDeviceMap.put("Cipher.RSA.PrivateKey", ".HSM");

		asymDeviceMap.put("KeyPairGenerator.SM2", ".HSM");
		asymDeviceMap.put("Cipher.SM2.PublicKey", ".HSM");
		asymDeviceMap.put("Cipher.SM2.PrivateKey", ".HSM");

		asymDeviceMap.put("Signature.SM2.PublicKey", ".HSM");
		asymDeviceMap.put("Signature.SM2.PrivateKey", ".HSM");

		asymDeviceMap.put("KeyPairGenerator.ECDSA", ".HSM");
		asymDeviceMap.put("Signature.ECDSA.PublicKey", ".HSM");
		asymDeviceMap.put("Signature.ECDSA.PrivateKey", ".HSM");

		// symm
		symmDeviceMap.put("KeyGenerator.AES", ".HSM");
		symmDeviceMap.put("KeyGenerator.SM1", ".HSM");
		symmDeviceMap.put("KeyGenerator.SM4", ".HSM");

		symmDeviceMap.put("KeyGenerator.SSF33", ".HSM");

		symmDeviceMap.put("KeyGenerator.DES", ".HSM");
		symmDeviceMap.put("KeyGenerator.3DES", ".HSM");
		symmDeviceMap.put("KeyGenerator.DES3", ".HSM");
		symmDeviceMap.put("KeyGenerator.DESEDE", ".HSM");
		symmDeviceMap.put("KeyGenerator.DESede", ".HSM");

		symmDeviceMap.put("Cipher.AES", ".HSM");
		symmDeviceMap.put("Cipher.AES128", ".HSM");
		symmDeviceMap.put("Cipher.AESCBC", ".HSM");
		symmDeviceMap.put("Cipher.AESGCM", ".HSM");

		// The key uses the OID's string form, so it matches lookups where the algorithm name is
		// the dotted OID rather than a mnemonic.
		symmDeviceMap.put("Cipher." + NISTObjectIdentifiers.id_aes128_ECB, ".HSM");
		symmDeviceMap.put("Cipher." + NISTObjectIdentifiers.id_aes192_ECB, ".HSM");
		symmDeviceMap.put("Cipher." + NISTObjectIdentifiers.id_aes256_ECB, ".HSM");
		symmDeviceMap.put("Cipher." + NISTObjectIdentifiers.id_aes128_CBC, ".HSM");
		symmDeviceMap.put("Cipher." + NISTObjectIdentifiers.id_aes192_CBC, ".HSM");
		symmDeviceMap.put("Cipher." + NISTObjectIdentifiers.id_aes256_CBC, ".HSM");

		symmDeviceMap.put("Cipher.SM1", ".HSM");
		symmDeviceMap.put("Cipher." + GBObjectIdentifiers.sm1, ".HSM");
		symmDeviceMap.put("Cipher.SM1CBC", ".HSM");
		symmDeviceMap.put("Cipher.SM1CTR", ".HSM");

		symmDeviceMap.put("AlgorithmParameters.SM1", ".HSM");
		symmDeviceMap.put("AlgorithmParameterGenerator.SM1", ".HSM");

		symmDeviceMap.put("Cipher.SM4", ".HSM");
		symmDeviceMap.put("Cipher." + GBObjectIdentifiers.sm4, ".HSM");
		symmDeviceMap.put("Cipher.SM4CBC", ".HSM");
		symmDeviceMap.put("Cipher.SM4CTR", ".HSM");

		symmDeviceMap.put("AlgorithmParameters.SM4", ".HSM");
		symmDeviceMap.put("AlgorithmParameterGenerator.SM4", ".HSM");

		symmDeviceMap.put("Cipher.SSF33", ".HSM");
		symmDeviceMap.put("Cipher." + GBObjectIdentifiers.ssf33, ".HSM");
		symmDeviceMap.put("Cipher.SSF33CBC", ".HSM");

		symmDeviceMap.put("AlgorithmParameters.SSF33", ".HSM");
		symmDeviceMap.put("AlgorithmParameterGenerator.SSF33", ".HSM");

		symmDeviceMap.put("Cipher.DESEDE3", ".HSM");
		symmDeviceMap.put("Cipher.DES3", ".HSM");
		symmDeviceMap.put("Cipher.3DES", ".HSM");

		symmDeviceMap.put("Cipher." + PKCSObjectIdentifiers.des_EDE3_CBC, ".HSM");
		symmDeviceMap.put("Cipher.3DES/CBC/", ".HSM");
		symmDeviceMap.put("Cipher.3DESCBC", ".HSM");

	}

	/**
	 * Changes the markings that later isHsm calls see, for all instances.
	 */
	public static void setAsymDevice(String type, String algorithm, String device)
	{
		setDevice(asymDeviceMap, type, algorithm, device);
	}

	/**
	 * Changes the names that later getService calls on every instance resolve to.
	 */
	public static void setsymmDevice(String type, String algorithm, String device)
	{
		setDevice(symmDeviceMap, type, algorithm, device);

	}

	/**
	 * The device is compared to "HSM" ignoring case, so "hsm" stores ".HSM" and any other value
	 * stores "", which makes getDevice return the bare name; a null device throws
	 * NullPointerException from toUpperCase.
	 */
	private static void setDevice(Map deviceMap, String type, String algorithm, String device)
	{
		String hsm = "HSM";
		if (hsm.equals(device.toUpperCase()))
		{
			deviceMap.put(type + "." + algorithm, "." + hsm);
		}
		else
		{
			deviceMap.put(type + "." + algorithm, "");
		}
	}

	/**
	 * When the system property QUATETIX.SSL is "true" (in any case), the maps are bypassed and the
	 * name is returned as given.
	 */
	private static String getDevice(Map deviceMap, String type, String algorithm)
	{

		// The property is read on every call, so switching it at runtime changes lookups right
		// away.
		if (Boolean.parseBoolean(System.getProperty("QUATETIX.SSL", "false")))
		{
			return algorithm;
		}

		// Keys absent from the map get an empty suffix; for example ("Cipher", "SM4") finds ".HSM"
		// and yields "SM4.HSM", while ("Cipher", "RC4") yields "RC4".
		String key = type + "." + algorithm;
		String hsm = "";
		if (deviceMap.containsKey(key))
		{
			hsm = (String) deviceMap.get(key);
		}
		return algorithm + hsm;
	}

	/**
	 * A null isPrivate checks `type.alg` directly, so ("KeyPairGenerator", "SM2") yields true by
	 * default. true or false first appends ".PrivateKey" or ".PublicKey", so (true, "Signature",
	 * "SM2") checks "Signature.SM2.PrivateKey". With QUATETIX.SSL true the bare name comes back
	 * and the result is false.
	 */
	public static boolean isHsm(Boolean isPrivate, String type, String alg)
	{
		if (isPrivate == null)
		{
			String algHsm = alg + ".HSM";
			return algHsm.equals(getDevice(asymDeviceMap, type, alg));
		}
		if (isPrivate)
		{
			String algHsm = alg + ".PrivateKey" + ".HSM";
			return algHsm.equals(getDevice(asymDeviceMap, type, alg + ".PrivateKey"));
		}
		else
		{
			String algHsm = alg + ".PublicKey" + ".HSM";
			return algHsm.equals(getDevice(asymDeviceMap, type, alg + ".PublicKey"));
		}
	}

	// maps the requested algorithm to its device-specific name where one is configured
	public synchronized Service getService(String type, String algorithm)
	{
		// Only the symmetric map applies here; when a key is marked ".HSM", the parent lookup is
		// for the suffixed name alone and returns null if no such service was registered, with no
		// retry under the plain name.
		algorithm = getDevice(symmDeviceMap, type, algorithm);
		return super.getService(type, algorithm);
	}
}
