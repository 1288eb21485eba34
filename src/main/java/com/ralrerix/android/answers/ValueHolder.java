/*
 * Adds a typed current value and a typed maximum to numeric entry.
 */
package com.ralrerix.android.answers;

public interface ValueHolder<T> extends EntryFormatter {
     void setValue(T value);

     T getValue();

     T getMaxValue();
}
