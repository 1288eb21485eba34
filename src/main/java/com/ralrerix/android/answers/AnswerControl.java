/*
 * Extends the answer contract with a list of element items: setting them, reading and counting the
 * answers against a maximum count, committing the selection, and checking an answer list into a
 * ValidationResult.
 */
package com.ralrerix.android.answers;

import com.ralrerix.android.document.Element2;
import com.ralrerix.android.document.ObjectIdentity;
import com.ralrerix.android.ui.controller.SearchController;

import java.util.List;

public interface AnswerControl extends AnswerBase {
     void setItems(List<Element2> items);

     int getAnswerCount();

     SearchController getElementController();

     int getMaxAnswerCount();

     void commitSelection();

     String getFormat();

     ObjectIdentity getAttribute();

     List<?> getAnswers();

     ValidationResult validate(List<?> answers);
}
