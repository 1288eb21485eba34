/*
 * Declares an empty interface with no methods.
 */
package com.ralrerix.android.storage;

public interface ConfigCallback {
}
