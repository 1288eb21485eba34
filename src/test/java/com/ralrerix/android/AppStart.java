package com.ralrerix.android;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: the stand-in server with its sample data on the loopback port given as
 * -Dport (0: a free one), then the app from its launcher to the library, logging in as the sample user.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(Integer.getInteger("port", 0))) {
            System.out.println("stand-in server on 127.0.0.1:" + server.port());
            new StartDriver(server.port(), System.out).toLibrary("alice", "alice1", 120_000);
        }
    }
}
