/*
 * Declares what one prompt answer exposes: enabled, visible, required and changed flags, the
 * owning project, title and text, locale and prompt type, selection and reset, the answer as XML,
 * and value and placeholder lookups. The nested types carry results between callers and
 * implementers: two error enums classify value and answer-count failures, ValidationResult and
 * ValidationInfo report an outcome, EntryValue pairs a number with an enabled flag, and
 * ActionCallback and ValueChangeListener are the callback shapes.
 */
package com.ralrerix.android.answers;

import com.ralrerix.android.config.Project;

/**
 * Common contract for one answer entry: state flags, prompt type, locale, text and value
 * formatting.
 */
public interface AnswerBase {
     boolean isEnabled();

     boolean isVisible();

     boolean isRequired();

     boolean isChanged();

     /**
      * Takes a callback as well as returning a flag, so the caller gets both an immediate result
      * and a hook the implementer may run.
      */
     boolean check(ActionCallback callback);

     Project getDocument();

     String getTitle();

     String getText();

     int getLocaleId();

     int getPromptType();

     void setSelection(int index);

     void resetAnswer();

     String getAnswerXml();

     boolean isEditable();

     String getPropertyValue(String value);

     String getDataSources();

     String getPlaceholder();

     public interface ActionCallback {
          void run();
     }

     public static enum ValueError {
          EnumUnknown,
          EnumLessThanDefinedMinValue,
          EnumGreaterThanDefinedMaxValue,
          EnumLessThanDataTypeMinValue,
          EnumGreaterThanDataTypeMaxValue,
          EnumInvalidNumber,
          EnumDecimalInInteger,
          EnumInvalidDateTime,
          EnumNoAnswerInRequired,
          EnumException;

          private ValueError() {
          }
     }

     public static enum AnswerCountError {
          EnumUnknown,
          EnumAnswerTooFew,
          EnumAnswerTooMany,
          EnumNoAnswerInRequired;

          private AnswerCountError() {
          }
     }

     public static class ValidationResult {
          public boolean valid;
          public int start;
          public int end;
          /**
           * The constructor never sets this, so it stays null until a caller assigns it, even when
           * valid is later set to false.
           */
          public AnswerCountError error;

          // A new result always starts out valid; the flag argument is not used.
          public ValidationResult(boolean valid, int start, int end) {
               this.valid = true;
               this.start = start;
               this.end = end;
          }
     }

     public static class EntryValue {
          public boolean enabled;
          public Number number;

          public EntryValue() {
               this.enabled = true;
               // A new entry has no number; readers must handle null until one is stored.
               this.number = null;
          }
     }

     public interface ValueChangeListener {
          void onValueChanged(Object value, boolean changed);
     }

     public static class ValidationInfo {
          public String message;
          public boolean enabled;
          public boolean visible;
          public ValueError valueError;
          /**
           * message, valueError and dataTypeName stay null after construction; only enabled (true)
           * and visible (false) are given values.
           */
          public String dataTypeName;

          // The arguments are not stored.
          public ValidationInfo(String message, String value) {
               this.enabled = true;
               this.visible = false;
          }
     }
}
