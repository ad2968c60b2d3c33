package com.quatetix;

import com.quatetix.device.SDSFactory;
import com.quatetix.jce.provider.SwxaProvider;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;

import stubs.HsmServer;
import stubs.KmcServer;

/**
 * One per test JVM: two HSM stand-ins and the KMC stand-in on loopback, a swsds.ini naming both HSMs,
 * the device opened from it (SDSFactory and Profile are one per JVM) and SwxaJCE registered.
 */
public final class Fixture {
    public static final String PASSWORD = "11111111";
    public static Path dir;
    public static HsmServer hsm1;
    public static HsmServer hsm2;
    public static String ini;
    public static KmcServer kmc;
    /** the properties file with the SSL certificates and keys that CA2KMC reads */
    public static String ssl;

    public static synchronized void start() throws Exception {
        if (dir != null) {
            return;
        }
        dir = Files.createTempDirectory("swxajce");
        hsm1 = new HsmServer(0, PASSWORD, dir.toFile());
        hsm2 = new HsmServer(0, PASSWORD, dir.toFile());
        ini = writeIni("swsds.ini", "hsm", PASSWORD, hsm1.getPort(), hsm2.getPort());
        SDSFactory.getInstance(ini);
        Security.addProvider(new SwxaProvider(ini));
        kmc = new KmcServer(0, dir.toFile());
        Files.write(dir.resolve("ssl-sign.key"), new byte[] { 1, 2, 3 });
        Files.write(dir.resolve("ssl-enc.key"), new byte[] { 4, 5, 6 });
        ssl = dir.resolve("ssl.properties").toString();
        Files.writeString(dir.resolve("ssl.properties"), "SignCert=" + dir.resolve("sm2-1.cer") + "\nSignPriKey="
                + dir.resolve("ssl-sign.key") + "\nSignPriKeyPwd=11111111\nEncCert=" + dir.resolve("rsa-2.cer")
                + "\nEncPriKey=" + dir.resolve("ssl-enc.key") + "\nEncPriKeyPwd=11111111\n");
    }

    public static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** a swsds.ini in the test folder; a port below 0 is written as text that is no number */
    public static String writeIni(String name, String device, String password, int... ports) throws Exception {
        StringBuilder sb = new StringBuilder("# test configuration\n[Device]\ndevice = " + device + "\n");
        for (int i = 0; i < ports.length; i++) {
            sb.append("[HSM").append(i + 1).append("]\nip = 127.0.0.1\nport = ")
                    .append(ports[i] < 0 ? "eighty" : String.valueOf(ports[i])).append("\npasswd = ")
                    .append(password).append("\n");
        }
        sb.append("[Timeout]\nconnect = 2\nservice = 10\n[ConnectionPool]\npoolsize = 2\n");
        sb.append("[ErrorLog]\nlevel = 1\nlogfile = ").append(name).append(".log\n");
        Path file = dir.resolve(name);
        Files.writeString(file, sb.toString());
        return file.toString();
    }
}
