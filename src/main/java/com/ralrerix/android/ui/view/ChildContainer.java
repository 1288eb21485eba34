/*
 * Extends the clearable contract with registration of further clearable children.
 */
package com.ralrerix.android.ui.view;

public interface ChildContainer extends Clearable {
    void addChild(Clearable clearable);
}
