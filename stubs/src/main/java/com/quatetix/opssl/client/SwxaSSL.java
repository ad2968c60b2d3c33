/*
 * Stand-in for the native GM SSL client library (not the real one): the same static calls over
 * plain TCP, without encryption. The certificates and keys are checked for presence only.
 */
package com.quatetix.opssl.client;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SwxaSSL {
    private static final int CONNECT_TIMEOUT = 10000;

    private static Socket socket;
    private static boolean ready;

    /** 0 when all certificate and key data are there */
    public static synchronized int init(byte[] signCert, byte[] signKey, byte[] signPwd, byte[] encCert, byte[] encKey,
            byte[] encPwd) {
        byte[][] required = { signCert, signKey, encCert, encKey };
        for (byte[] data : required) {
            if (data == null || data.length == 0) {
                return 1;
            }
        }
        ready = true;
        return 0;
    }

    public static synchronized int connect(String ip, int port) {
        if (!ready) {
            return 2;
        }
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT);
            return 0;
        } catch (IOException e) {
            free();
            return 3;
        }
    }

    public static synchronized int write(byte[] data, int len) {
        try {
            socket.getOutputStream().write(data, 0, len);
            socket.getOutputStream().flush();
            return 0;
        } catch (IOException | RuntimeException e) {
            return 4;
        }
    }

    /** a 4-byte status (0 when good), then one whole DER element from the peer */
    public static synchronized byte[] read() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[4]);
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            out.write(in.readUnsignedByte());
            int first = in.readUnsignedByte();
            out.write(first);
            long length = first;
            if (first > 0x80) {
                length = 0;
                for (int i = 0; i < (first & 0x7f); i++) {
                    int b = in.readUnsignedByte();
                    out.write(b);
                    length = (length << 8) | b;
                }
            }
            byte[] content = new byte[(int) length];
            in.readFully(content);
            out.writeBytes(content);
            return out.toByteArray();
        } catch (IOException | RuntimeException e) {
            return new byte[] { 0, 0, 0, 5 };
        }
    }

    public static synchronized void free() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // already gone
        }
        socket = null;
    }
}
