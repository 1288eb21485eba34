package com.ralrerix.android.ui.controller.datainput;

/**
 * DateTimeController calls this as soon as the listener is registered.
 */
public interface ControllerListener {
  /**
   * Controller state has changed
   * 
   * @param controller - The controller that was changed
   */
  public void onControllerChanged(InputHandler controller);
}
