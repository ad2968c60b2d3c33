package com.quatetix.device;

import com.quatetix.device.bean.config.ParseConfigException;
import com.quatetix.device.bean.config.Profile;
import com.quatetix.device.crypto.CryptoException;
import com.quatetix.device.crypto.HSMCrypto;
import com.quatetix.device.crypto.ISDSCrypto;
import com.quatetix.device.socket.HSMPool;

import java.io.File;

/**
 * The one device of this JVM. The first call reads swsds.ini and opens the HSM pool; later calls
 * return the same instance. Only device = hsm is implemented here: card and soft need native
 * libraries that this code does not hold.
 */
public class SDSFactory {
	private static ISDSCrypto instance = null;

	public static synchronized ISDSCrypto getInstance() throws CryptoException {
		if (instance != null) {
			return instance;
		}
		String path = Profile.findCoinfigFilePath();
		if (path == null) {
			throw new CryptoException("swsds.ini not found in ~/etc, the working directory or the jar's folder");
		}
		return getInstance(path);
	}

	public static synchronized ISDSCrypto getInstance(String configFile) throws CryptoException {
		if (instance != null) {
			return instance;
		}
		if (!new File(configFile).isFile()) {
			throw new CryptoException("config file not found: " + configFile);
		}
		Profile profile = Profile.getInstance();
		try {
			profile.loadConfig(configFile);
		} catch (ParseConfigException e) {
			throw new CryptoException(configFile + ": " + e.getMessage(), e);
		}
		if (profile.getDeviceType() != 2) {
			throw new CryptoException("[Device] device = card and device = soft need the device's native library,"
					+ " which this build does not hold; use device = hsm");
		}
		if (profile.getServer().isEmpty()) {
			throw new CryptoException(configFile + ": no [HSM1] section with an ip");
		}
		HSMPool.getPool().open(profile);
		instance = new HSMCrypto();
		return instance;
	}
}
