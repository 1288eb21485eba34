/*
 * Installs itself as the process-wide default uncaught-exception handler when its single instance
 * is first created, and remembers the handler it replaced. On a crash it logs the stack trace, cut
 * to at most 20480 characters, as a fatal entry. It then hands the exception to the previous
 * handler, if there was one, so the usual crash handling still follows.
 */
package com.ralrerix.android.infrastructure;

import com.ralrerix.android.utils.logging.LogManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static CrashHandler instance = null;
    private boolean loggingEnabled = true;
    private Thread.UncaughtExceptionHandler defaultHandler; // previous exception handler

    private CrashHandler() {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * Synchronized so the instance is built only once. That matters because the first call has the
     * side effect of replacing the default handler.
     */
    public static synchronized CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    public void uncaughtException(Thread thread, Throwable ex) {
        if (!loggingEnabled) {
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(thread, ex);
            }
        } else {
            try {
                Writer writer = new StringWriter();
                PrintWriter printWriter = new PrintWriter(writer);
                ex.printStackTrace(printWriter);
                String output = truncate(writer.toString());
                LogManager.logFatal("ErrorReporter", output);
            } finally {
                if (defaultHandler != null) {
                    defaultHandler.uncaughtException(thread, ex);
                }
            }
        }
    }

    /**
     * For example, a 30000-character trace returns its first 20480 characters, while shorter
     * traces come back unchanged.
     */
    public static String truncate(String stackTrace) {
        if (stackTrace.length() > 20480) {
            return stackTrace.substring(0, 20480);
        }
        return stackTrace;
    }
}
