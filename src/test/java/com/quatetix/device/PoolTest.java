package com.quatetix.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatetix.Fixture;
import com.quatetix.device.sds.cmd.SDSCmd;
import com.quatetix.device.socket.HSMPool;
import com.quatetix.device.socket.HSMSession;
import com.quatetix.device.socket.HSMSocket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.HsmServer;

class PoolTest {

    @BeforeAll
    static void start() throws Exception {
        Fixture.start();
    }

    /** the status of every pooled connection to the HSM at port */
    static boolean allUp(int port) {
        for (HSMSession session : HSMPool.getPool().getAllSessions()) {
            for (int i = 0; i < session.getSize(); i++) {
                HSMSocket socket = session.getHsmSocket();
                // The trailing comma keeps port 8001 from matching a socket to port 80012; a
                // status other than 0 counts as a connection that is down.
                if (socket.toString().toLowerCase().contains("port=" + port + ",") && socket.getStatus() != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    @Test
    void requestsAreSharedFailOverAndRepair() throws Exception {
        int a = Fixture.hsm1.served.get();
        int b = Fixture.hsm2.served.get();
        for (int i = 0; i < 6; i++) {
            SDSCmd.generateRandom(8);
        }
        assertTrue(Fixture.hsm1.served.get() > a && Fixture.hsm2.served.get() > b);

        int port = Fixture.hsm2.getPort();
        Fixture.hsm2.close();
        a = Fixture.hsm1.served.get();
        for (int i = 0; i < 6; i++) {
            assertEquals(8, SDSCmd.generateRandom(8).length);
        }
        assertTrue(Fixture.hsm1.served.get() >= a + 6);

        // Same port as before, so the pooled sockets still point at it; the loop below polls every
        // 500 ms, for up to 40 s, for them to be repaired.
        Fixture.hsm2 = new HsmServer(port, Fixture.PASSWORD, Fixture.dir.toFile());
        long end = System.currentTimeMillis() + 40000;
        while (!allUp(port) && System.currentTimeMillis() < end) {
            Thread.sleep(500);
        }
        assertTrue(allUp(port));
        b = Fixture.hsm2.served.get();
        for (int i = 0; i < 6; i++) {
            SDSCmd.generateRandom(8);
        }
        assertTrue(Fixture.hsm2.served.get() > b);
    }
}
