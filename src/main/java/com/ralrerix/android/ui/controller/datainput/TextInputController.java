package com.ralrerix.android.ui.controller.datainput;

/**
 * Manages input of text data
 */
public class TextInputController extends InputControlProxy {
}
