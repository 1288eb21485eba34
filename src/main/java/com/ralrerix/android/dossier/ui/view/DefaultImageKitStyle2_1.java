/*
 * Image kit view like the single-button styles, but with a second button whose clicks go to a
 * replaceable listener. The constructor finds the title and the second button, wires that button
 * to a fixed forwarding listener, and then applies any title, description, image and both button
 * texts from layout attributes. Title and second-button text go through the shared setTextOrHide
 * helper, with overloads for a string and for a resource id.
 */
package com.ralrerix.android.dossier.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralrerix.android.resources.ActionPopoverAttrs;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.ViewIds;

public class DefaultImageKitStyle2_1 extends ImageButtonView {
    private TextView titleView;
    private Button button2View;
    private OnButtonClickListener button2Listener = null;

    /**
     * Attached once in the constructor and never swapped, so setOnButton2ClickListener can change
     * or clear the target at any time without touching the button. When no listener is set, a
     * click does nothing.
     */
    private View.OnClickListener forwardingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (button2Listener != null) {
                button2Listener.onClick(v);
            }
        }
    };

    public DefaultImageKitStyle2_1(Context context) {
        this(context, null);
    }

    public DefaultImageKitStyle2_1(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DefaultImageKitStyle2_1(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle, LayoutRes.default_image_ui_kit_style2_1);

        titleView = (TextView) findViewById(ViewIds.default_imagekit_title);
        button2View = (Button) findViewById(ViewIds.default_imagekit_button2);

        // Both lookups and this wiring must come before the attribute block, which writes to these
        // views.
        button2View.setClickable(true);
        button2View.setOnClickListener(forwardingClickListener);

        if (attrs!=null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, ActionPopoverAttrs.DefaultImageKitStyle2_1, 0, 0);
            setTextForTitle(typedArray.getString(ActionPopoverAttrs.DefaultImageKitStyle2_1_titleText));
            setTextForDescription(typedArray.getString(ActionPopoverAttrs.DefaultImageKitStyle2_1_descriptionText));
            setImageDrawableForImageView(typedArray.getDrawable(ActionPopoverAttrs.DefaultImageKitStyle2_1_android_src));
            setTextForButton(typedArray.getString(ActionPopoverAttrs.DefaultImageKitStyle2_1_buttonText));
            setTextForButton2(typedArray.getString(ActionPopoverAttrs.DefaultImageKitStyle2_1_button2Text));
            typedArray.recycle();
        }
    }

    public OnButtonClickListener getOnButton2ClickListener() {
        return button2Listener;
    }

    /**
     * Returns the forwarding listener, not the client's, so calling it dispatches exactly as a
     * real click on the second button would.
     */
    public View.OnClickListener getOnClickListener2() {
        return forwardingClickListener;
    }

    public void setOnButton2ClickListener(OnButtonClickListener listener) {
        this.button2Listener = listener;
    }

    public void setTextForButton2(String text) {
        ImageDescriptionView.setTextOrHide(button2View, text);
    }

    public void setTextForButton2(int resId) {
        ImageDescriptionView.setTextOrHide(button2View, resId);
    }

    public void setTextForTitle(String text) {
        ImageDescriptionView.setTextOrHide(titleView, text);
    }

    public void setTextForTitle(int resId) {
        ImageDescriptionView.setTextOrHide(titleView, resId);
    }

    public void setVisibilityForButton2(int visibility) {
        button2View.setVisibility(visibility);
    }

    public void setVisibilityForTitle(int visibility) {
        titleView.setVisibility(visibility);
    }
}
