package com.ralrerix.android.utils;

import android.util.Log;

public class AppLog {

    private static boolean traceEnabled = true;
    private static boolean errorEnabled = false;
    private static boolean debugEnabled = false;
    private static boolean warningEnabled = false;
    private static boolean infoEnabled = false;
    private static boolean verboseEnabled = false;
    private static boolean devEnabled =  false;

    public static boolean isTraceEnabled(){ return traceEnabled; }
    public static boolean isErrorEnabled(){ return errorEnabled; }
    public static boolean isDebugEnabled(){ return debugEnabled; }
    public static boolean isWarningEnabled(){ return warningEnabled; }
    public static boolean isInfoEnabled(){ return infoEnabled; }
    public static boolean isVerboseEnabled(){ return verboseEnabled; }
    public static boolean isDevEnabled(){ return devEnabled; }

    public static void traceLog(String tag, String text){
        if(isTraceEnabled()){
        }
    }

    public static void logError(String tag, String error){
        if(isErrorEnabled()){
        }
    }

    public static void debugLog(String tag, String text){
        if(isDebugEnabled()) {
            Log.d(tag, text);
        }
    }

    /**
     * Every enabled level writes through Log.d, so output appears at debug priority whatever the
     * method name.
     */
    public static void warningLog(String tag, String text){
        if(isWarningEnabled()){
            Log.d(tag, text);
        }
    }

    public static void infoLog(String tag, String text){
        if(isInfoEnabled()){
            Log.d(tag, text);
        }
    }

    public static void verboseLog(String tag, String text){
        if(isVerboseEnabled()){
            Log.d(tag, text);
        }
    }

    public static void devLog(String tag, String text){
        if(isDevEnabled()){
            Log.d(tag, text);
        }
    }

    public static void discard(String tag, String text){
    }

    /**
     * The message and stack trace are still built before discard drops them.
     */
    public static void logException(String tag, String msg, Throwable t){
        discard(tag, msg + Log.getStackTraceString(t));
    }
}
