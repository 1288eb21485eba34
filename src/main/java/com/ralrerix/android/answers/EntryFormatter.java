package com.ralrerix.android.answers;

import android.graphics.Point;

import com.ralrerix.android.ui.controller.TextValueController;

import java.text.ParsePosition;

/**
 * Parsing and formatting of numeric entry text, with the symbols and pattern used.
 */
public interface EntryFormatter extends AnswerBase {
     /**
      * A ParsePosition lets parsing start mid-string and reports where it stopped.
      */
     Number parseNumber(String text, ParsePosition position, boolean strict);

     EntryValue getRangeInfo(String text);

     String formatNumber(Number value);

     String formatDouble(Double value, String pattern);

     String formatValue(Number value);

     ValidationInfo getValidationInfo(String text);

     String getPattern();

     String getGroupSymbol();

     String getDecimalSymbol();

     int getDigits();

     String getSymbol();

     String getSeparator();

     Point getOffset();

     boolean isStrict();

     TextValueController getLocale();
}
