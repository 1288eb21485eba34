/*
 * Image kit view with only a description and an image, built on ImageDescriptionView with its own
 * layout. It has no title or button. When layout attributes are given, the description text and
 * the image drawable are read from them and passed to the superclass setters.
 */
package com.ralrerix.android.dossier.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.ralrerix.android.resources.ActionPopoverAttrs;
import com.ralrerix.android.resources.LayoutRes;

public class DefaultImageKitStyle4 extends ImageDescriptionView {

    public DefaultImageKitStyle4(Context context) {
        this(context, null);
    }

    public DefaultImageKitStyle4(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DefaultImageKitStyle4(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle, LayoutRes.default_image_ui_kit_style4);

        // A null attrs, as from the one-argument constructor, skips styling entirely.
        if (attrs!=null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, ActionPopoverAttrs.DefaultImageKitStyle4, 0, 0);
            setTextForDescription(typedArray.getString(ActionPopoverAttrs.DefaultImageKitStyle4_descriptionText));
            setImageDrawableForImageView(typedArray.getDrawable(ActionPopoverAttrs.DefaultImageKitStyle4_android_src));
            typedArray.recycle();
        }
    }
}
