/*
 * Shows one rating mark as an icon-font glyph. StarStyle maps the starred flag to an icon string
 * and a text-size dimension. setStarred and setStyle each store their value and then rebuild the
 * glyph, color and size through updateAppearance.
 */
package com.ralrerix.android.ui.view.transaction;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.ralrerix.android.R;
import com.ralrerix.android.dossier.ui.view.IconFontTextView;

public class StarView extends IconFontTextView {
    public enum StarStyle {
        STAR {
            @Override
            public int getIcon(boolean starred) {
                return starred ? R.string.favorite_fill_icon : R.string.favorite_line_icon;
            }

            @Override
            public int getSize(boolean starred) {
                return R.dimen.likert_scale_star_size;
            }
        },
        /**
         * Shows a bullet at the smaller dot size when not starred and the filled star at star size
         * when starred; STAR keeps one size for both states.
         */
        DOT {
            @Override
            public int getIcon(boolean starred) {
                return starred ? R.string.favorite_fill_icon : R.string.bullet_icon;
            }

            @Override
            public int getSize(boolean starred) {
                return starred ? R.dimen.likert_scale_star_size : R.dimen.likert_scale_dot_size;
            }
        };
        public abstract int getIcon(boolean starred);
        abstract public int getSize(boolean starred);
    }

    private StarStyle style = StarStyle.STAR;
    /**
     * Neither constructor applies the style, so the glyph from the layout stays until setStarred
     * or setStyle is first called.
     */
    private boolean starred;

    public static StarView create(Context context) {
        return (StarView)LayoutInflater.from(context).inflate(R.layout.star_view, null);
    }

    public StarView(Context context) {
        super(context);
    }

    private void updateAppearance() {
        int icon = style.getIcon(starred);

        setTextColor(getResources().getColor(R.color.color_primary_theme));
        setText(icon);
        // getDimension already returns pixels, which is why the unit is COMPLEX_UNIT_PX.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(style.getSize(starred)));
    }

    public void setStarred(boolean val) {
        starred = val;
        updateAppearance();
    }

    public void setStyle(StarStyle style) {
        this.style = style;
        updateAppearance();
    }

    public StarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Reads the layout_ attributes from the same XML as LinearLayout params, so the view can
        // sit in a LinearLayout row.
        setLayoutParams(new LinearLayout.LayoutParams(context, attrs));
    }
}
