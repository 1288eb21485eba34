package com.ralrerix.android.utils;

/**
 * Management types that can be used by enterprise users.
 */
public enum ManagementType {
    /**
     * Standard management type
     */
    Default,
    /**
     * Airwatch management type
     */
    AirWatch
}
