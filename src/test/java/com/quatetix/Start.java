package com.quatetix;

import com.quatetix.device.SDSFactory;
import com.quatetix.jce.provider.SwxaProvider;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Opens the device in a JVM of its own (the device is one per JVM) and prints what went wrong:
 * "-provider" constructs SwxaProvider (with the path after it, or none), otherwise args[0] goes to
 * SDSFactory.getInstance.
 */
public class Start {
    public static void main(String[] args) {
        try {
            if (!args[0].equals("-provider")) {
                SDSFactory.getInstance(args[0]);
            } else if (args.length > 1) {
                new SwxaProvider(args[1]);
            } else {
                new SwxaProvider();
            }
            System.out.println("opened");
        } catch (Exception e) {
            for (Throwable t = e; t != null; t = t.getCause()) {
                System.out.println(t.getClass().getName() + ": " + t.getMessage());
            }
        }
    }

    /** runs java with the test class path and args in folder dir, and returns what it printed */
    public static String run(Path dir, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path")));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return out;
    }
}
