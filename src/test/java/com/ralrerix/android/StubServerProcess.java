package com.ralrerix.android;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Runs the stand-in server (stubs/server) in its own JVM on a loopback port, for the start and the tests. */
public final class StubServerProcess implements AutoCloseable {
    private final Process process;
    private final int port;

    private StubServerProcess(Process process, int port) {
        this.process = process;
        this.port = port;
    }

    /** Starts it on the given port (0: a free one) with the data folder stubs/server/data. */
    public static StubServerProcess start(int port) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "stubserver.StubServer",
                String.valueOf(port), "stubs/server/data").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        Pattern ready = Pattern.compile("http://127\\.0\\.0\\.1:(\\d+)/");
        for (String line; (line = out.readLine()) != null; ) {
            Matcher m = ready.matcher(line);
            if (m.find()) {
                Thread drain = new Thread(() -> {
                    try {
                        while (out.readLine() != null) { }
                    } catch (Exception ignored) {
                    }
                });
                drain.setDaemon(true);
                drain.start();
                return new StubServerProcess(p, Integer.parseInt(m.group(1)));
            }
        }
        throw new IllegalStateException("the stand-in server did not start");
    }

    public int port() {
        return port;
    }

    @Override
    public void close() {
        process.destroy();
    }
}
