/*
 * A text view that sets its typeface from the font file named in its typefaceFile attribute,
 * loaded through TypefaceCache.getTypeface. The attribute is read in every constructor, and the
 * typed array is recycled in a finally block. When the attribute is absent, including with the
 * one-argument constructor that passes null attrs, the platform default typeface stays.
 * RightCornerCheckView builds on this class.
 */
package com.ralrerix.android.dossier.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ralrerix.android.share.TypefaceCache;
import com.ralrerix.android.resources.ActionPopoverAttrs;

public class IconFontTextView extends TextView {
    public IconFontTextView(Context context) {
        this(context, null);
    }
    public IconFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface(context, attrs);
    }
    public IconFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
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
