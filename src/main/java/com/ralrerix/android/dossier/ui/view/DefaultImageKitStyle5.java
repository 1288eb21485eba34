/*
 * Image kit view with a description, an image and one button, built on ImageButtonView with its
 * own layout. When layout attributes are given, the description, image and button text are read
 * from them and passed to the inherited setters. Without attributes, the layout's defaults stay.
 */
package com.ralrerix.android.dossier.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.ralrerix.android.resources.ActionPopoverAttrs;
import com.ralrerix.android.resources.LayoutRes;

public class DefaultImageKitStyle5 extends ImageButtonView {

    public DefaultImageKitStyle5(Context context) {
        this(context, null);
    }

    public DefaultImageKitStyle5(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DefaultImageKitStyle5(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle, LayoutRes.default_image_ui_kit_style5);

        if (attrs!=null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, ActionPopoverAttrs.DefaultImageKitStyle5, 0, 0);
            setTextForDescription(typedArray.getString(ActionPopoverAttrs.DefaultImageKitStyle5_descriptionText));
            setImageDrawableForImageView(typedArray.getDrawable(ActionPopoverAttrs.DefaultImageKitStyle5_android_src));
            setTextForButton(typedArray.getString(ActionPopoverAttrs.DefaultImageKitStyle5_buttonText));
            typedArray.recycle();
        }
    }
}
