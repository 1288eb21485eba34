/*
 * Callbacks through which a BaseController reports progress; the shown subclasses call onFinished
 * after each success or failure.
 */
package com.ralrerix.android.ui.controller.login;

import java.util.Map;

public interface ControllerListener {

    void onStarted(BaseController controller, Map params);

    void onSucceeded(BaseController controller, Map params);

    void onFinished(BaseController controller, Map params);

    void onFailed(BaseController controller, Map params);
}
