/*
 * Draws a thin divider under every attached row of the notification list, inset 16dp from each
 * side. getItemOffsets reserves one stroke width of space below each row that has an adapter
 * position, and onDraw walks the attached children and hands each to drawDividerForView. The line
 * is pushed down by half its stroke so it sits inside that reserved gap. It also follows the row's
 * translation and alpha, so dividers move and fade with animated rows.
 */
package com.ralrerix.android.dossier.ui.view.notification;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrerix.android.adapters.NotificationAdapter;
import com.ralrerix.android.resources.ColorRes;
import com.ralrerix.android.utils.StyleUtils;

public class NotificationDividerDecoration extends RecyclerView.ItemDecoration {

    private Paint dividerPaint;
    private Paint borderPaint;
    /**
     * One dp rounded to pixels, used both as the line thickness and as the bottom offset, so the
     * line exactly fills the gap it reserves.
     */
    private int strokeWidth;

    /**
     * Alpha of the colour resource, captured once, because dividerPaint's alpha is overwritten on
     * every draw and each fade must start from the original value.
     */
    private int baseAlpha;
    private Context context;

    public NotificationDividerDecoration(Context context, NotificationAdapter decoratedAdapter) {

        this.context = context;
        dividerPaint = new Paint();

        strokeWidth = StyleUtils.roundDpToPx(1.0f, context);
        int leftPadding = StyleUtils.dpToPx(context, 16);
        int rightPadding = StyleUtils.dpToPx(context, 20);

        dividerPaint.setStrokeWidth(strokeWidth);
        int secondaryTextColor = context.getResources().getColor(ColorRes.color_secondary_text_20percent);

        dividerPaint.setColor(secondaryTextColor);
        dividerPaint.setAntiAlias(true);
        baseAlpha = dividerPaint.getAlpha();

        borderPaint = new Paint();
        borderPaint.setColor(secondaryTextColor);
        borderPaint.setAntiAlias(true);
        borderPaint.setStrokeWidth(strokeWidth);

    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();

        // Rows with no adapter position, such as views being removed (position -1), get no extra
        // space.
        int position = parent.getChildAdapterPosition(view);
        int offset = 0;
        if (position >= 0) {
            outRect.set(offset, offset, offset, strokeWidth);
        }
    }

    private void drawDividerForView(Canvas canvas, View child) {

        if(child==null)
            return;

        int left = child.getLeft() + StyleUtils.roundDpToPx(16, context);
        // A line is centred on its y coordinate, so half the stroke moves it fully below the row;
        // for a 3px stroke the cast gives 1.
        int top =  (int)(dividerPaint.getStrokeWidth()/2f);
        int right = child.getRight()-StyleUtils.roundDpToPx(16, context);

        // For example, baseAlpha 51 and child alpha 0.5 give 25, so the divider fades together
        // with its row.
        dividerPaint.setAlpha((int)(baseAlpha*child.getAlpha()));
        // Adding the translation keeps the divider attached to a row that is sliding, for example
        // during an item animation.
        canvas.drawLine(left+child.getTranslationX(),
                child.getBottom()+top+child.getTranslationY(),
                right+child.getTranslationX(),
                child.getBottom()+top+child.getTranslationY(),
                dividerPaint);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
        int childCount = parent.getChildCount();
        // Only attached children are visited, so dividers are drawn just for rows currently laid
        // out.
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            drawDividerForView(c, child);
        }

    }


}
