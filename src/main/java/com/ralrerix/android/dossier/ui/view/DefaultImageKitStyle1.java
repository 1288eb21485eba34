package com.ralrerix.android.dossier.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrerix.android.resources.ActionPopoverAttrs;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.ViewIds;

/**
 * Image and description kit that adds a title, using layout default_image_ui_kit_style1.
 */
public class DefaultImageKitStyle1 extends ImageDescriptionView {
    private TextView titleView;

    public DefaultImageKitStyle1(Context context) {
        this(context, null);
    }

    public DefaultImageKitStyle1(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DefaultImageKitStyle1(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle, LayoutRes.default_image_ui_kit_style1);

        // The layout passed to super must contain this id. Otherwise titleView is null and every
        // title method throws.
        titleView = (TextView) findViewById(ViewIds.default_imagekit_title);

        // XML text and the XML image are applied only when the view is inflated from XML. A view
        // built in code keeps whatever its layout defines.
        if (attrs!=null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, ActionPopoverAttrs.DefaultImageKitStyle1, 0, 0);
            setTextForTitle(typedArray.getString(ActionPopoverAttrs.DefaultImageKitStyle1_titleText));
            setTextForDescription(typedArray.getString(ActionPopoverAttrs.DefaultImageKitStyle1_descriptionText));
            setImageDrawableForImageView(typedArray.getDrawable(ActionPopoverAttrs.DefaultImageKitStyle1_android_src));
            typedArray.recycle();
        }
    }

    public void setImageViewBottomMargin(int margin) {
        // Updates the current params in place so that size and the other margins are kept and only
        // bottomMargin changes. The params are LinearLayout params, so the image's parent is expected
        // to be a LinearLayout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) image.getLayoutParams();
        params.bottomMargin = margin;
        image.setLayoutParams(params);
    }

    public void setTextForTitle(String text) {
        titleView.setText(text);
    }

    public void setTitleBottomMargin(int margin) {
        // Same update-then-set approach as the image margin, applied to the title.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleView.getLayoutParams();
        params.bottomMargin = margin;
        titleView.setLayoutParams(params);
    }

    public void setVisibilityForTitle(int visibility) {
        titleView.setVisibility(visibility);
    }
}
