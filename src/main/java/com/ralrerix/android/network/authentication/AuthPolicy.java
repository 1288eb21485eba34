/*
 * An empty interface that declares no methods to implement.
 */
package com.ralrerix.android.network.authentication;

public interface AuthPolicy {
}
