/*
 * Checks how swsds.ini is read: the messages of configs that cannot open the device, the defaults
 * for missing entries, and the reload of the log level. Each failing config is opened by Start in
 * a JVM of its own, because the device and Profile are one per JVM and the fixture has already
 * opened them here.
 */
package com.quatetix.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatetix.Fixture;
import com.quatetix.Start;
import com.quatetix.device.bean.GlobalData;
import com.quatetix.device.bean.config.Profile;
import com.quatetix.device.socket.HSMSocket;
import com.quatetix.device.socket.HSMSocketException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Handler;
import java.util.logging.Level;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProfileTest {

    @BeforeAll
    static void start() throws Exception {
        Fixture.start();
    }

    /**
     * Runs Start in the fixture's folder, so a relative path such as bad.ini resolves there, and
     * returns what the child JVM printed.
     */
    static String open(String ini) throws Exception {
        return Start.run(Fixture.dir, Start.class.getName(), ini);
    }

    @Test
    void startErrorsHaveClearMessages() throws Exception {
        assertTrue(open(Fixture.dir.resolve("absent.ini").toString()).contains("config file not found"));
        assertTrue(open(Fixture.writeIni("card.ini", "card", "x")).contains("device = card"));
        // Port -1 is written as the text eighty; the error also goes to the log file named after
        // the ini, under SwxaLog in the working folder.
        Fixture.writeIni("bad.ini", "hsm", "x", -1);
        assertTrue(open("bad.ini").contains("[HSM1] : port isn't number"));
        assertTrue(Files.readString(Fixture.dir.resolve("SwxaLog/bad.ini.log.0")).contains("port isn't number"));
        assertTrue(open(Fixture.writeIni("other.ini", "gpu", "x")).contains("device = gpu not support"));
        // A port just freed by freePort has no listener, so no HSM can be reached.
        String down = open(Fixture.writeIni("down.ini", "hsm", "x", Fixture.freePort()));
        assertTrue(down.contains("所有密码机连接不上"), down);
        // A live HSM with a wrong password fails to open the device with the same message as an
        // unreachable one; the direct login below shows the device's error code.
        String wrong = open(Fixture.writeIni("wrong.ini", "hsm", "wrong", Fixture.hsm1.getPort()));
        assertTrue(wrong.contains("所有密码机连接不上"), wrong);
        HSMSocketException e = assertThrows(HSMSocketException.class,
                () -> new HSMSocket("127.0.0.1", "wrong", Fixture.hsm1.getPort(), 2, 2).login());
        assertTrue(e.getMessage().contains("0x1000007"));
    }

    @Test
    void defaultsForWhatIsMissingValuesAsWritten() throws Exception {
        Path ini = Fixture.dir.resolve("defaults.ini");
        Files.writeString(ini, "[Device]\ndevice = HSM\nswLibFile = /opt/SW/libSwsds.so\njniLibFile = /opt/SW/libJni.so\n"
                + "[HSM1]\nip = 127.0.0.9\n[HSM2]\nip = 127.0.0.8\npasswd = PassWord8\n[ErrorLog]\nlevel = 9\n");
        // A Profile made through its private constructor, so loading this file leaves the shared
        // instance alone; the logger it sets up is still the shared one.
        Constructor<Profile> c = Profile.class.getDeclaredConstructor();
        c.setAccessible(true);
        Profile profile = c.newInstance();
        profile.loadConfig(ini.toString());
        // device = HSM in upper case still gives type 2; HSM1 has no port or passwd, so 8008 and
        // 11111111 are filled in, while HSM2 keeps its own passwd.
        assertEquals(2, profile.getDeviceType());
        assertEquals(8008, profile.getServer().get(0).getPort());
        assertEquals("11111111", profile.getServer().get(0).getConnectPwd());
        assertEquals(30, profile.getConnectTimeout());
        assertEquals(30, profile.getServiceTimeout());
        assertEquals(10, profile.getConnectPoolSize());
        assertEquals("/opt/SW/libSwsds.so", profile.getSwLibFile());
        assertEquals("/opt/SW/libJni.so", profile.getJniLibFile());
        assertEquals("PassWord8", profile.getServer().get(1).getConnectPwd());
        // a level outside 0..8 is taken as the default level 1
        for (Handler h : GlobalData.logger.getHandlers()) {
            assertEquals(Level.SEVERE, h.getLevel());
        }
        assertTrue(Files.exists(Fixture.dir.resolve("SwxaLog/swsds.log.0")));
        // put the shared logger back on the fixture's file
        Profile.getInstance().loadConfig(Fixture.ini);
    }

    @Test
    void logLevelIsReloaded() throws Exception {
        Path ini = Path.of(Fixture.ini);
        String text = Files.readString(ini);
        Method reload = Profile.class.getDeclaredMethod("doOnChanges");
        reload.setAccessible(true);
        try {
            // Rewrites the fixture's own ini and calls the private doOnChanges; the finally
            // restores the text and reloads, so level 1 (SEVERE) holds for later tests.
            Files.writeString(ini, text.replace("level = 1", "level = 2"));
            reload.invoke(Profile.getInstance());
            for (Handler h : GlobalData.logger.getHandlers()) {
                assertEquals(Level.WARNING, h.getLevel());
            }
        } finally {
            Files.writeString(ini, text);
            reload.invoke(Profile.getInstance());
        }
        assertEquals(Level.SEVERE, GlobalData.logger.getHandlers()[0].getLevel());
    }
}
