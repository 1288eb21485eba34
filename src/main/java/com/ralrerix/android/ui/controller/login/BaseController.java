/*
 * Base for login-flow controllers that report through one optional listener; the default start
 * only sends onStarted with null params and never finishes.
 */
package com.ralrerix.android.ui.controller.login;

import java.util.Map;

public class BaseController {

    protected ControllerListener listener;

    public void setListener(ControllerListener listener) {
        this.listener = listener;
    }

    public void start(Map params) {
        if (listener != null) {
            listener.onStarted(this, null);
        }
    }
}
