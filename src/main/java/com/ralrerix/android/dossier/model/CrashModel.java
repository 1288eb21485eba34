/*
 * Plain data holder for one crash report. It keeps device name, model and id, OS version, crash
 * time, exception type, release, build number, user email and two stack log texts, all as strings
 * with matching getters and setters.
 */
package com.ralrerix.android.dossier.model;

/**
 * Data structure for a crash item.
 *
 */
public class CrashModel {

    private String deviceName;

    private String deviceModel;

    private String deviceID;

    private String osVersion;

    private String crashTime;

    private String exceptionType;

    private String release;

    private String buildNumber;

    /**
     * Exposed through getUserEmail and setUserEmail rather than through accessors named after the
     * field.
     */
    private String email;

    /**
     * fullStackLogs and mstrStackLogs are stored independently; neither setter touches the other.
     */
    private String fullStackLogs;

    private String mstrStackLogs;

    private int id;

    /**
     * Crash time is the only value required at creation. Every other string stays null until its
     * setter is called, and setCrashTime can replace the crash time later.
     */
    public CrashModel(String crashTime) {
        this.crashTime = crashTime;
    }

    public String getBuildNumber() {
        return buildNumber;
    }

    public String getCrashTime() {
        return crashTime;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getExceptionType() {
        return exceptionType;
    }

    public String getFullStackLogs() {
        return fullStackLogs;
    }

    public String getMstrStackLogs() {
        return mstrStackLogs;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getRelease() {
        return release;
    }

    public String getUserEmail() {
        return email;
    }

    public void setBuildNumber(String b) {
        buildNumber = b;
    }

    public void setCrashTime(String t) {
        crashTime = t;
    }

    public void setDeviceID(String id) {
        deviceID = id;
    }

    public void setDeviceModel(String m) {
        deviceModel = m;
    }

    public void setDeviceName(String name) {
        deviceName = name;
    }

    public void setExceptionType(String e) {
        exceptionType = e;
    }

    public void setFullStackLogs(String logs) {
        fullStackLogs = logs;
    }

    public void setMstrStackLogs(String stgLogs) {
        mstrStackLogs = stgLogs;
    }

    public void setOsVersion(String version) {
        osVersion = version;
    }

    public void setRelease(String r) {
        release = r;
    }

    public void setUserEmail(String e) {
        email = e;
    }
}
