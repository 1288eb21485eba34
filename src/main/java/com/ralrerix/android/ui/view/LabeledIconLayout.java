/*
 * Clickable relative layout that creates a text label and an error icon view and applies a press
 * elevation style. The two views are kept in public fields and are not added as children in this
 * constructor.
 */
package com.ralrerix.android.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.ralrerix.android.utils.StyleUtils;

public class LabeledIconLayout extends RelativeLayout implements Clearable {

    public TextView label;
    public ErrorIconView icon;
    
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LabeledIconLayout(Context context) {
        super(context);
        label = new TextView(context);
        icon = new ErrorIconView(context);
        
        setClickable(true);
        
        StyleUtils.applyPressElevation(this);
    }

    @Override
    public void clearState() {
    }
}
