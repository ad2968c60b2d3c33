package com.quatetix.device;

/**
 * Opens the device from the swsds.ini named in args[0] in a JVM of its own (the device is one per
 * JVM) and prints the messages of what went wrong.
 */
public class DeviceStart {
    public static void main(String[] args) {
        try {
            SDSFactory.getInstance(args[0]);
            System.out.println("opened");
        } catch (Exception e) {
            for (Throwable t = e; t != null; t = t.getCause()) {
                System.out.println(t.getMessage());
            }
        }
    }
}
