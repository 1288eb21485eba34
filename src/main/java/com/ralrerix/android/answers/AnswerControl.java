package com.ralrerix.android.answers;

import com.ralrerix.android.document.Element;
import com.ralrerix.android.document.ObjectIdentity;
import com.ralrerix.android.ui.controller.SearchController;

import java.util.List;

/**
 * Adds list-backed answering to AnswerBase: items, answer count and validation of a whole
 * candidate answer list.
 */
public interface AnswerControl extends AnswerBase {
     void setItems(List<Element> items);

     int getAnswerCount();

     SearchController getStyle();

     int getIndex();

     String getFormat();

     ObjectIdentity getValueError();

     List<?> getAnswers();

     ValidationResult validate(List<?> answers);
}
