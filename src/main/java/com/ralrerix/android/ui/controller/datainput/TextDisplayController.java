/*
 * Adds nothing to InputControlProxy; it only gives this control its own type.
 */
package com.ralrerix.android.ui.controller.datainput;

public class TextDisplayController extends InputControlProxy {
}
