package com.ralrerix.android;

import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherLogsInAndListsTheLibrary() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0)) {
            List<String> rows = new StartDriver(server.port(), new PrintStream(OutputStream.nullOutputStream()))
                    .toLibrary("alice", "alice1", 90_000);
            assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.contains("Sales Overview")));
        }
    }
}
