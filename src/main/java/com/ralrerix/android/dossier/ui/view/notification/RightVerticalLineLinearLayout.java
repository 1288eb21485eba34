package com.ralrerix.android.dossier.ui.view.notification;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.ralrerix.android.resources.ColorRes;
import com.ralrerix.android.utils.StyleUtils;

/**
 * This is a view to enable us to only draw the right vertical line in a notification item.
 */
public class RightVerticalLineLinearLayout extends LinearLayout {

    private boolean unRead = true;

    /**
     * Only draw the line when the notification is unread or updated.
     */
    private boolean updated = false;
    private int lineHeight, lineWidth;

    public RightVerticalLineLinearLayout(Context context) {
        super(context);
        initDimensions();
    }

    public RightVerticalLineLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDimensions();
    }

    public RightVerticalLineLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDimensions();
    }

    private void initDimensions() {
        lineWidth = (int) StyleUtils.dpToPxValue(5, getContext());
        lineHeight = (int) StyleUtils.dpToPxValue(60, getContext());

        // LinearLayout skips onDraw by default; without this the line would never be drawn.
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Items that are read and not updated get no line.
        if(unRead || updated)
            drawVerticalLine(canvas);
    }

    private void drawVerticalLine(Canvas canvas) {
        // The line is vertically centred from getTop(): a 200px tall view with a 60dp line at 2x
        // density (120px) gives lineTop = top + 40 and lineBottom = top + 160.
        int left = this.getLeft();

        //Draw the line in the center of the top/bottom.
        int lineTop = this.getTop() + (this.getHeight() - lineHeight) / 2;
        int lineBottom = lineTop + lineHeight;

        Paint paint = new Paint();
        // Unread wins over updated, so lime green marks only items that are read but updated.
        paint.setColor(getResources().getColor(unRead? ColorRes.color_primary_theme: ColorRes.color_lime_green));
        paint.setStrokeWidth(lineWidth);
        canvas.drawLine(left, lineTop, left, lineBottom, paint);
    }

    /**
     * Both setters invalidate so the line is redrawn right after the flag changes.
     */
    public void setUnRead(boolean isUnRead){
        unRead = isUnRead;
        invalidate();
    }

    public void setUpdated(boolean isUpdated){
        updated = isUpdated;
        invalidate();
    }
}
