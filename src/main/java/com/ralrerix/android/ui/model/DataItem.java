package com.ralrerix.android.ui.model;

import android.content.Context;

import com.ralrerix.android.answers.AnswerBase;
import com.ralrerix.android.ui.controller.ItemList;

/**
 * One prompt as a dynamic list shows it: its kind of editor, the controller holding its value or
 * elements, and its display text.
 */
public interface DataItem extends AnswerBase {

    /** The editor a prompt is shown with. */
    enum DataItemType {
        Unsupported,
        TextBox,
        Barcode,
        Calendar,
        Slider,
        Switch,
        Stepper,
        AttributeElement,
        ElementsInline,
        Geolocation,
        MultiSlider
    }

    DataItemType getType();

    ItemList<?> getController();

    boolean isTouched();

    String getDisplayText(Context ctx);

    boolean hasError();

    String getErrorMessage(Context ctx);
}
