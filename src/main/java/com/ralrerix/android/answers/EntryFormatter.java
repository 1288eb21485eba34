/*
 * Extends the answer contract with numeric entry handling: text is parsed into a Number at a
 * ParsePosition, in strict mode or not, and numbers are formatted back into text. Range info,
 * validation info, min, max, group and other symbols and the data type give the rules that entered
 * text is checked against.
 */
package com.ralrerix.android.answers;

import android.graphics.Point;

import com.ralrerix.android.ui.controller.TextValueController;

import java.text.ParsePosition;

/**
 * Parsing and formatting of numeric entry text, with its symbols, bounds, data type and answer.
 */
public interface EntryFormatter extends AnswerBase {
     Number parseNumber(String text, ParsePosition position, boolean strict);

     EntryValue getRangeInfo(String text);

     String formatNumber(Number value);

     String formatDouble(Double value, String pattern);

     String formatValue(Number value);

     ValidationInfo getValidationInfo(String text);

     String getAnswer();

     String getGroupSymbol();

     String getMin();

     int getDataType();

     String getSymbol();

     String getMax();

     Point getOffset();

     boolean isStrict();

     TextValueController getTextValueController();
}
