package com.ralrerix.android.infrastructure;

import static org.junit.Assert.assertTrue;

import com.ralrerix.android.utils.logging.LogLevel;
import com.ralrerix.android.utils.logging.LogManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Crash capture: a thread that dies of an uncaught exception leaves its stack trace in the app's log as FATAL. */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    @Test
    public void anUncaughtExceptionIsLoggedAsFatal() throws Exception {
        LogManager.init(RuntimeEnvironment.getApplication());
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("worker crashed");
        });
        worker.start();
        worker.join();
        boolean logged = false;
        for (int i = 0; i < 40 && !logged; i++, Thread.sleep(50)) {
            logged = LogManager.getRecentLogs(20).stream().anyMatch(e -> e.getLevel() == LogLevel.FATAL
                    && e.getMessage().contains("IllegalStateException: worker crashed"));
        }
        assertTrue(logged);
    }
}
