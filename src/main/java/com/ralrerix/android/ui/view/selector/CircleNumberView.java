/*
 * Draws an icon-font glyph with a circular count badge at its upper right, both tinted by an
 * active flag. Each onDraw paints the glyph first, then the badge over it, then the ImageView's
 * own drawable. One Paint is shared by both drawing steps and reset before each. Badge and view
 * sizes come from dimension resources read at construction, and setNumber or setActiviteFlag only
 * store the value and request a redraw.
 */
package com.ralrerix.android.ui.view.selector;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrerix.android.resources.ColorRes;
import com.ralrerix.android.resources.DimenRes;
import com.ralrerix.android.resources.StringResourceIds;

public class CircleNumberView extends ImageView {

    int circleRadius;
    int numberWidth;
    int primaryColor;
    String number = "";
    boolean activeFlag;
    Paint paint;

    Context context;

    @Override
    protected void onDraw(Canvas canvas) {
        drawIcon(canvas, 0, getHeight());
        drawBadge(canvas);
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The measure specs are ignored: the width leaves room for a badge centered at x =
        // numberWidth with radius circleRadius, so numberWidth 40 and radius 8 give a 48 by 40
        // view whose badge edge lands exactly on the right border.
        setMeasuredDimension(numberWidth + circleRadius, numberWidth);
    }

    public void setActiviteFlag(boolean flag) {
        this.activeFlag = flag;
        invalidate();
    }

    public void setNumber(String num) {
        this.number = num;
        invalidate();
    }

    public CircleNumberView(Context context) {
        super(context);
        initResources(context);
    }

    public CircleNumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initResources(context);
    }

    public CircleNumberView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        initResources(context);
    }

    private void initResources(Context context) {
        primaryColor = getResources().getColor(ColorRes.color_primary_theme);
        this.context = context;
        circleRadius = (int)context.getResources().getDimension(DimenRes.search_box_selector_count_number_circle_radius);
        numberWidth = (int)context.getResources().getDimension(DimenRes.search_box_selector_count_number_width);
    }

    private void drawBadge(Canvas canvas) {

        // The badge is drawn only while active, so inactive views show the glyph alone.
        if (activeFlag) {
            if (paint == null) {
                paint = new Paint();
            } else {
                paint.reset();
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            paint.setColor(primaryColor);

            // Centered at (numberWidth, circleRadius), so the circle touches the top edge.
            canvas.drawCircle(numberWidth, circleRadius, circleRadius, paint);

            paint.reset();
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            paint.setColor(Color.WHITE);

            String text = number;
            int badgeRadius = circleRadius;
            // Sizes the white text so that neither its width nor its height exceeds the badge
            // radius.
            fitTextSize(paint, badgeRadius, text);

            TextView textView = new TextView(context);
            textView.setText(text);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, paint.getTextSize());
            textView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            );
            // Horizontal centering subtracts half the width measured by a throwaway TextView at
            // the same pixel size from the circle's center x.
            int viewWidth =  textView.getMeasuredWidth();
            int viewHeight =  textView.getMeasuredHeight();
            Rect rect = new Rect();
            paint.getTextBounds(text, 0, text.length(), rect);
            int height = rect.height();
            int width = rect.width();


            // The baseline sits half the text bounds' height below the circle's center, roughly
            // centering the digits vertically.
            canvas.drawText(text, numberWidth - viewWidth / 2, badgeRadius + rect.height() / 2,paint);
        }
    }


    private void drawIcon(Canvas canvas, float left, float bottom) {

        if (paint == null) {
            paint = new Paint();
        } else {
            paint.reset();
        }
        // The icon typeface is loaded from assets on every draw, using a file name taken from a
        // string resource.
        Typeface iconTypeFace = Typeface.createFromAsset(getContext().getAssets(),
                getContext().getString(StringResourceIds.icon_font_file_name));

        paint.setTypeface(iconTypeFace);

        paint.setColor(getResources().getColor(activeFlag ? ColorRes.color_primary_theme
                : ColorRes.color_hint
        ));

        paint.setTextSize(getResources().getDimension(DimenRes.search_box_selector_search_fragment_input_text_size));
        String icon = getResources().getString(StringResourceIds.selector_selected_icon);
        // x = 0 with the view height as baseline puts the glyph at the bottom-left corner.
        canvas.drawText(icon, left, bottom, paint);
    }



    /**
     * Measures the text at a reference size of 48 and scales linearly so the larger dimension
     * matches the target: bounds 26 wide and 34 tall with target 10 give min(480/26, 480/34),
     * about 14.1.
     */
    private void fitTextSize(Paint paint, float targetHeight, String text) {
        float normalizedTextSize = 48;
        paint.setTextSize(normalizedTextSize);
        Rect rect = new Rect();
        paint.getTextBounds(text, 0, text.length(), rect);

        float t = normalizedTextSize * targetHeight;
        paint.setTextSize(Math.min(
                t / rect.width(),
                t / rect.height()
        ));
    }
}
