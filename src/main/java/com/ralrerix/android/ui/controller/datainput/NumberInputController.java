package com.ralrerix.android.ui.controller.datainput;

/**
 * Manages input of numeric values
 */
public class NumberInputController extends InputControlProxy {
}
