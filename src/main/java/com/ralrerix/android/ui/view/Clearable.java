/*
 * Single-method contract for views whose state can be reset through clearState.
 */
package com.ralrerix.android.ui.view;

public interface Clearable {
    void clearState();
}
