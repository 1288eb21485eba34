/*
 * A radio button that sets its typeface from the font file named by the typefaceFile attribute,
 * read with the IconFontTextView styleable. The typed array is recycled in a finally block even if
 * reading fails. Without the attribute, including through the one-argument constructor that passes
 * null attrs, the default typeface stays. Fonts are obtained through TypefaceCache.getTypeface.
 */
package com.ralrerix.android.dossier.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.ralrerix.android.share.TypefaceCache;
import com.ralrerix.android.resources.ActionPopoverAttrs;

public class IconFontRadioButton extends RadioButton {
    public IconFontRadioButton(Context context) {
        this(context, null);
    }
    public IconFontRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface(context, attrs);
    }

    private void applyTypeface(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(
            attrs,
            ActionPopoverAttrs.IconFontTextView,
            0,
            0
        );

        String typefaceFile = null;
        try {
            typefaceFile = a.getString(ActionPopoverAttrs.IconFontTextView_typefaceFile);
        } finally {
            a.recycle();
        }

        if (typefaceFile != null) {
            Typeface typeface = TypefaceCache.getTypeface(context, typefaceFile);
            setTypeface(typeface);
        }
    }
}
