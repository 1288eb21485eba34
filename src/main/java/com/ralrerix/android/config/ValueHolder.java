/*
 * Generic contract for reading, replacing and testing for a held value.
 */
package com.ralrerix.android.config;

public interface ValueHolder<T> {
    T getValue();
    void setValue(T newValue);
    boolean isSet();
}
