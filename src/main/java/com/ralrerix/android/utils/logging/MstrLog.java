/*
 * Routes the app's log calls through one java.util.logging Logger that writes to an Android
 * handler and a forwarding handler. Each public level method goes through logRecord, which drops
 * messages below the shared threshold, captures the caller's stack frame and hands off to
 * dispatchLog. On TaskExecutor, dispatchLog resolves a feature name from the tag or the stack and
 * applies LogFeatureFilter; emitRecord then stamps and logs the record. setLogLevel changes the
 * threshold for every cached logger and, through applyPriority, for CControllerProxy as a numeric
 * priority.
 */
package com.ralrerix.android.utils.logging;

import android.text.TextUtils;

import com.ralrerix.android.CControllerProxy;
import com.ralrerix.android.keyboard.TaskExecutor;
import com.ralrerix.android.network.HttpBinaryRequestTransport;

import org.apache.commons.lang3.StringEscapeUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class MstrLog
{
    public static boolean enabled = true;
   
    /**
     * Defaults to SEVERE, so INFO, WARNING and FINE calls are dropped until setLogLevel lowers it.
     */
    private static Level threshold = Level.SEVERE;

    /**
     * Declared before rootLogger because static fields initialize in order, and getLogger, called
     * for rootLogger, needs this map and threshold.
     */
    private static Map<String, Logger> loggers = new HashMap<String, Logger>();

    /**
     * Maximum message length kept by truncate.
     */
    public static int maxLength = 6000;

    public static final Logger rootLogger = MstrLog.getLogger("MSTR Android");

    /**
     * Numeric priorities to levels for logAtPriority: 2 to 7 rise from ALL to FATAL, and 0, 1 and
     * 8 map to OFF.
     */
    static HashMap<Integer, Level> levelByPriority = new HashMap<Integer, Level>();

    /**
     * Value 1200, since SEVERE's value is 1000; it sits above SEVERE, so fatal messages pass the
     * default threshold.
     */
    static final CustomLogLevel fatalLevel = new CustomLogLevel("FATAL", Level.SEVERE.intValue() + 200);

    static
    {
        levelByPriority.put(0, Level.OFF);
        levelByPriority.put(1, Level.OFF);
        levelByPriority.put(2, Level.ALL);
        levelByPriority.put(3, Level.FINE);
        levelByPriority.put(4, Level.INFO);
        levelByPriority.put(5, Level.WARNING);
        levelByPriority.put(6, Level.SEVERE);
        levelByPriority.put(7, fatalLevel);
        levelByPriority.put(8, Level.OFF);
    }

    public static void severe(String message)
    {
        logRecord(Level.SEVERE, null, message, null);
    }

    public static void warning(String tag, String message, Throwable t)
    {
        logRecord(Level.WARNING, tag, message, t);
    }

    public static void info(String message)
    {
        logRecord(Level.INFO, null, message, null);
    }

    public static void warn(String message)
    {
        logRecord(Level.WARNING, null, message, null);
    }

    public static void fine(String message)
    {
        logRecord(Level.FINE, null, message, null);
    }

    public static void fatal(String tag, String message, Throwable t)
    {
        logRecord(fatalLevel, tag, message, t);
    }

    public static void infoWithTag(String tag, String message)
    {
        logRecord(Level.INFO, tag, message, null);
    }

    public static void warningWithTag(String tag, String message)
    {
        logRecord(Level.WARNING, tag, message, null);
    }

    public static void severeWithTag(String tag, String message, Throwable t)
    {
        logRecord(Level.SEVERE, tag, message, t);
    }

    public static void errorWithTag(String tag, String message)
    {
        logRecord(Level.SEVERE, tag, message, null);
    }

    public static void applyPriority()
    {
        // Returns without pushing the threshold while the native library is still loading; a later
        // call is needed for the controller to receive it.
        if (HttpBinaryRequestTransport.libraryLoadFinished == false)
        {
            return;
        }

        // Inverse of levelByPriority for 2 to 7; any other threshold, such as OFF, sends 0.
        int priority = 0;
        if (threshold == Level.ALL)
        {
            priority = 2;
        }
        else if (threshold == Level.FINE)
        {
            priority = 3;
        }
        else if (threshold == Level.INFO)
        {
            priority = 4;
        }
        else if (threshold == Level.WARNING)
        {
            priority = 5;
        }
        else if (threshold == Level.SEVERE)
        {
            priority = 6;
        }
        else if (threshold == fatalLevel)
        {
            priority = 7;
        }

        CControllerProxy.setCurrentLogPriority(priority);
    }

    public static void fineWithTag(String tag, String message)
    {
        logRecord(Level.FINE, tag, message, null);
    }

    public static void ignoreThrowable(Throwable t)
    {
    }

    private static void emitRecord(LogRecord record, Level level, String feature, final String tag,
                                   final String message, final Throwable t, final StackTraceElement st)
    {
        if (record == null)
        {
            // Builds the record from the escaped message when none is passed in.
            record = new LogRecord(level, StringEscapeUtils.escapeJava(message));
        }

        // The record's logger name carries the resolved feature, not the name of rootLogger, which
        // is the logger that emits it.
        record.setLoggerName(feature);
        if (st != null)
        {
            record.setSourceClassName(st.getClassName());
            record.setSourceMethodName(st.getMethodName());
        }

        record.setThrown(t);
        // Handlers receive the caller frame and the sub-feature as parameters 0 and 1.
        record.setParameters(new Object[] { st, tag });

        rootLogger.log(record);
    }

    private static void logRecord(final Level level, final String tag, final String message, final Throwable t)
    {
        // Compares numeric values; e.g. INFO (800) against the default SEVERE (1000) returns here,
        // before any stack capture.
        if (level.intValue() < threshold.intValue())
        {
            return;
        }

        // Taken here, on the calling thread, because dispatchLog may run the rest on another
        // thread.
        final StackTraceElement st = callerStackTraceElement();
        dispatchLog(level, tag, message, t, st);
    }

    public static void logAtPriority(int priority, String tag, String message)
    {
        Level level = levelByPriority.get(priority);
        // Unknown priorities are skipped; unlike logRecord this captures no caller frame, so its
        // records carry no source class or method.
        if (level != null && level.intValue() >= threshold.intValue())
        {
            dispatchLog(level, tag, message, null, null);
        }
    }

    public static void configureLogger(Logger logger)
    {
        // Stops records from also reaching the parent logger's handlers, so only the two handlers
        // added here write them.
        logger.setUseParentHandlers(false);

        android.util.Log.i("MSTR Android", "MLog init logger: " + logger.getName());
        // Each handler is added in its own try, so a failure creating one still leaves the other
        // attached.
        try
        {
            AndroidLogHandler handler = new AndroidLogHandler();

            logger.addHandler(handler);
            android.util.Log.i("MSTR Android", "MLog " + logger.getName() + " " + handler.getClass().getName() + " enabled");
        }
        catch (Exception ex)
        {
            android.util.Log.e("MSTR Android", ex.getMessage(), ex);
        }

        try
        {
            ForwardingLogHandler handler = new ForwardingLogHandler();

            logger.addHandler(handler);

            android.util.Log.i("MSTR Android", "MLog " + logger.getName() + " " + handler.getClass().getName() + " enabled");
        }
        catch (Exception ex)
        {
            android.util.Log.e("MSTR Android", ex.getMessage(), ex);
        }

        logger.setLevel(MstrLog.threshold);
    }

    public static boolean isInfoEnabled()
    {
        return Level.INFO.intValue() >= threshold.intValue();
    }

    /**
     * synchronized because the HashMap is shared, and each name must be configured only once.
     */
    private static synchronized Logger getLogger(String name)
    {
        Logger logger = loggers.get(name);
        if (logger == null)
        {
            logger = Logger.getLogger(name);

            configureLogger(logger);

            loggers.put(name, logger);
        }

        return logger;
    }

    public static void setLogLevel(LogLevel level)
    {
        Level javaLogLevel = ForwardingLogHandler.toJavaLevel(level);
        // Only a real change touches the loggers and the controller; setting the same level twice
        // does nothing.
        if (threshold.equals(javaLogLevel) == false)
        {
            threshold = javaLogLevel;
            for (Logger logger : loggers.values())
            {
                logger.setLevel(threshold);
            }

            applyPriority();
        }
    }

    public static void setLogPriority(int priority)
    {
        setLogLevel(LogLevel.fromCode(priority));
    }

    // Frame of the code that called one of the public logging methods
    private static StackTraceElement callerStackTraceElement()
    {
        // Index 5 depends on the exact call depth from a public method through logRecord to here;
        // adding or removing a layer in that chain points it at the wrong frame.
        return Thread.currentThread().getStackTrace()[5];
    }

    public static String truncate(final Object o)
    {
        if (o == null)
        {
            return null;
        }

        String oStr = o.toString();

        // E.g. with maxLength 6000, a 10000-character string keeps its first 6000 characters.
        return (oStr.length() > maxLength ? oStr.substring(0, maxLength) : oStr);
    }

    private static void dispatchLog(
        final Level level,
        final String tag,
        final String message,
        final Throwable t,
        final StackTraceElement st)
    {
        // Captured before the hand-off so LogTagResolver sees the caller's stack rather than the
        // executor's.
        final StackTraceElement[] stackTraces = Thread.currentThread().getStackTrace();
        // Truncated and escaped now, so the record holds the text as it was at call time;
        // emitRecord's own message argument is not used because the record is already built.
        final LogRecord record = new LogRecord(level, StringEscapeUtils.escapeJava(MstrLog.truncate(message)));

        TaskExecutor.runNowOrExecute(new Runnable()
        {
            @Override
            public void run()
            {
                // When disabled, records are still emitted, but without feature filtering or stack
                // resolution.
                if (MstrLog.enabled)
                {
                    String feature = null;
                    String subFeature = null;
                    if (TextUtils.isEmpty(tag) == false)
                    {
                        // An explicit tag is checked by name only and becomes the feature; no
                        // detail feature is set.
                        if (LogFeatureFilter.isFeatureNameIgnored(tag))
                        {
                            return;
                        }

                        feature = tag;
                    }
                    else
                    {
                        LogFeatureSpec[] resolved = LogTagResolver.getInstance().resolveTags(stackTraces);

                        MSTRLogFeature regularFeature = resolved[0] == null? null : resolved[0].feature;
                        MSTRLogDetailFeature detailFeature = resolved[0] == null? null : resolved[0].detailFeature;
                        MSTRLogFeature callbackFeature = resolved[1] == null? null : resolved[1].feature;
                        MSTRLogDetailFeature callbackDetailFeature = resolved[1] == null? null : resolved[1].detailFeature;

                        // Values from the second spec take precedence over the first one
                        MSTRLogFeature effectiveFeature = callbackFeature != null ? callbackFeature : regularFeature;
                        MSTRLogDetailFeature effectiveDetail = callbackDetailFeature != null ? callbackDetailFeature : detailFeature;

                        // Either an ignored feature or an ignored detail drops the message.
                        if ((effectiveFeature != null && LogFeatureFilter.isFeatureIgnored(effectiveFeature))
                            || ((effectiveDetail != null) && LogFeatureFilter.isDetailIgnored(effectiveDetail)))
                        {
                            return;
                        }

                        // With no resolved feature the default "MSTR Android" name is used; the
                        // detail name travels in emitRecord's tag parameter.
                        feature = effectiveFeature == null ? "MSTR Android" : effectiveFeature.getName();
                        if (effectiveDetail != null)
                        {
                            subFeature = effectiveDetail.name;
                        }
                    }

                    emitRecord(record, level, feature, subFeature, MstrLog.truncate(message), t, st);
                }
                else
                {
                    String feature = "MSTR Android";
                    if (TextUtils.isEmpty(tag) == false)
                    {
                        feature = tag;
                    }

                    emitRecord(record, level, feature, null, MstrLog.truncate(message), t, st);
                }
            }
        });
    }
}
