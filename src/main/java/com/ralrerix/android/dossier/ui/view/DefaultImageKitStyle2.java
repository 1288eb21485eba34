/*
 * Image kit view with a title, a description, an image and one button, built on ImageButtonView
 * with its own layout. After the superclass sets up the layout, the title view is looked up. When
 * layout attributes are given, all four values are read from them and passed to the matching
 * setters.
 */
package com.ralrerix.android.dossier.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ralrerix.android.resources.ActionPopoverAttrs;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.ViewIds;

public class DefaultImageKitStyle2 extends ImageButtonView {
    private TextView titleView;

    public DefaultImageKitStyle2(Context context) {
        this(context, null);
    }

    public DefaultImageKitStyle2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DefaultImageKitStyle2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle, LayoutRes.default_image_ui_kit_style2);

        // Must run before the attribute block, which calls setTextForTitle on this view.
        titleView = (TextView) findViewById(ViewIds.default_imagekit_title);

        // Views created from code pass null attrs and keep the layout's own content. A string
        // attribute that is not set arrives as null, which leaves the title empty.
        if (attrs!=null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, ActionPopoverAttrs.DefaultImageKitStyle2, 0, 0);
            setTextForTitle(typedArray.getString(ActionPopoverAttrs.DefaultImageKitStyle2_titleText));
            setTextForDescription(typedArray.getString(ActionPopoverAttrs.DefaultImageKitStyle2_descriptionText));
            setImageDrawableForImageView(typedArray.getDrawable(ActionPopoverAttrs.DefaultImageKitStyle2_android_src));
            setTextForButton(typedArray.getString(ActionPopoverAttrs.DefaultImageKitStyle2_buttonText));
            typedArray.recycle();
        }
    }

    public void setTextForTitle(String text) {
        titleView.setText(text);
    }

    public void setVisibilityForTitle(int visibility) {
        titleView.setVisibility(visibility);
    }
}
