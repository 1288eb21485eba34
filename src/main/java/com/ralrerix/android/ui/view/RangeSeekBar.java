/*
 * Implements a range slider on an ImageView, laid out horizontally or vertically, with a min
 * thumb, an optional max thumb and a center grab handle between them, all drawn from bitmaps. The
 * selection is held as two normalized doubles in [0,1], normalizedMinValue ≤ normalizedMaxValue.
 * normalizedToPixel and pixelToNormalized map these to view coordinates, with each end inset by
 * thumbPadding, and valueToNormalized and denormalizeValue map them to typed values over
 * rangeMin..rangeMax. onTouchEvent picks a thumb with getTouchedThumb on ACTION_DOWN and moves it
 * through moveThumb and the clamping setters; a tap that misses every thumb moves a thumb chosen
 * by getTouchZone, and notifyListener reports each change. init must run first, since it loads the
 * bitmaps and sizes that measuring, drawing and hit testing read, and setRange must run before
 * typed values are read, because it sets numberType.
 */
package com.ralrerix.android.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.ralrerix.android.R;

import java.math.BigDecimal;

/**
 * T is the boxed type returned by getSelectedMinValue and getSelectedMaxValue; its runtime class
 * must be one that NumberType.of accepts.
 */
public class RangeSeekBar<T extends Number> extends ImageView {

    /**
     * Both track colors are static, so init in any newly built bar overwrites them for every bar.
     */
    public static int upTrackColor = 0;
    public static int downTrackColor = 0;
    /**
     * primaryColor fills the selection on the default track; the three colors after it are read
     * only when hasCustomTrack is true, and init sets them to 0, a fully transparent color.
     */
    public int primaryColor;
    public int selectedTrackColor;
    public int leftTrackColor;
    public int rightTrackColor;

    private OnRangeSeekBarChangeListener<T> listener;

    /**
     * Sizes below are taken from the bitmaps in init and then reused for hit testing and for
     * centering the bitmaps when drawing.
     */
    private float thumbWidth;
    private float halfThumbWidth;
    private float halfThumbHeight;
    private float halfPressedThumbWidth;
    private float rangeGrabWidth;
    private float halfCenterImageWidth;
    private float rangeGrabHeight;
    private float halfCenterImageHeight;
    private float trackHeight;

    /**
     * Picks the branch in onDraw: the two dimmed stripes with a primaryColor selection, or the
     * left, selected and right rects in custom colors.
     */
    public boolean hasCustomTrack;
    /**
     * Set on ACTION_DOWN only when a thumb was hit; ACTION_CANCEL moves the thumb one last time
     * only while this is true.
     */
    private boolean touchActive;

    /**
     * Marks that no pointer is being tracked in activePointerId.
     */
    private static final int INVALID_POINTER_ID = 255;

    private Bitmap thumbNormalBitmap;
    private Bitmap thumbPressedBitmap;
    private Bitmap rangeGrabBitmap;
    private Bitmap infoBitmap;

    /**
     * Coordinate along the slider's axis at ACTION_DOWN or ACTION_POINTER_DOWN; ACTION_MOVE
     * compares against it to tell the drag direction since the gesture began.
     */
    private float lastTouchPosition;
    /**
     * Larger of the normal and pressed half thumb widths; the track is inset by it at both ends,
     * so a thumb at 0 or 1 still fits inside the view.
     */
    private float thumbPadding;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Kept only for the getters; every computation uses the double copies rangeMin and rangeMax.
     */
    private T absoluteMinValue, absoluteMaxValue;

    /**
     * Stays null until setRange runs; denormalizeValue and the non-metric path of isValueChanged
     * need it.
     */
    private NumberType numberType;

    private double rangeMax = 1d;

    private double rangeMin = 0d;

    /**
     * setNormalizedMinValue and setNormalizedMaxValue keep 0 ≤ min ≤ max ≤ 1.
     */
    private double normalizedMinValue = 0d;

    private double normalizedMaxValue = 1d;

    /**
     * Snapshot of the selection taken at ACTION_DOWN, ACTION_UP, ACTION_CANCEL and releaseThumb;
     * isValueChanged measures movement against it.
     */
    private double lastNormalizedMinValue = 0d;
    private double lastNormalizedMaxValue = 1d;
    /**
     * Midpoint of the selection, refreshed by updateCenterValue; the center handle is drawn and
     * hit tested here.
     */
    private double normalizedCenterImageValue = 0.5d;

    /**
     * Thumb grabbed in the current gesture, or null when the touch began away from every thumb.
     */
    private Thumb pressedThumb = null;

    /**
     * Last thumb released on a two-thumb slider; it resolves which thumb is grabbed when both
     * overlap, and which way a collapsed range may be dragged.
     */
    private Thumb previousPressedThumb = null;

    /**
     * True only while notifyListener runs for ACTION_CANCEL, so a listener can read it back
     * through getDismissPopUpWindowFlag.
     */
    private boolean dismissPopUpWindowFlag = false;

    /**
     * true fills the span between the thumbs; false fills the two spans outside them.
     */
    private boolean include = true;

    /**
     * When the range is full, the selection is filled and the thumbs and handle are drawn opaque
     * only while this is set; onDraw clears it at its end, so setAllFlag affects one frame.
     */
    private boolean allFlag = false;

    /**
     * Recomputed on each ACTION_MOVE of a two-thumb slider; on a single-thumb slider it keeps its
     * last value.
     */
    private boolean crossedThumbs;

    /**
     * When false the Y coordinate and the height take the place of X and the width in touch
     * handling and pixel mapping.
     */
    boolean isHorizontal = true;
    private boolean isTwoThumbSlider = true;

    /**
     * One-shot: drawThumb dims the single thumb once and then clears this.
     */
    private boolean singleSelectorUnset = false;

    Context context = null;

    /**
     * Sets the granularity isValueChanged uses for the metric slider: 1 and 3 count hundredths of
     * the range, 2 counts steps of range + 1.
     */
    private int qualifyMode = 1;

    /**
     * isMetricSlider compares this against one fixed string.
     */
    String selectorTag;

    String currentValue;

    /**
     * Pointer ID followed through multi-touch; ACTION_POINTER_DOWN sets it and updateActivePointer
     * hands it on when that pointer lifts.
     */
    private int activePointerId = INVALID_POINTER_ID;

    /**
     * Links the runtime class of T to the conversion that turns a double back into a value of that
     * class.
     */
    @SuppressLint("UseValueOf")
    private enum NumberType {
        LONG, DOUBLE, INTEGER, FLOAT, SHORT, BYTE, BIG_DECIMAL;

        /**
         * Tests the runtime class of the argument in a fixed order; any other Number subclass
         * throws IllegalArgumentException, and a null argument throws NullPointerException while
         * the message is being built.
         */
        public static <E extends Number> NumberType of(E number) throws IllegalArgumentException {
            if (number instanceof Long) {
                return LONG;
            } else if (number instanceof Double) {
                return DOUBLE;
            } else if (number instanceof Integer) {
                return INTEGER;
            } else if (number instanceof Float) {
                return FLOAT;
            } else if (number instanceof Short) {
                return SHORT;
            } else if (number instanceof Byte) {
                return BYTE;
            } else if (number instanceof BigDecimal) {
                return BIG_DECIMAL;
            }
            throw new IllegalArgumentException("Number class '" + number.getClass().getName() + "' is not supported");
        }

        /**
         * Integral types truncate toward zero, so 13.9 gives 13 and -13.9 gives -13; BIG_DECIMAL
         * keeps the exact binary value of the double.
         */
        public Number toNumber(double value) {
            switch (this) {
                case LONG:
                    return new Long((long) value);
                case DOUBLE:
                    return value;
                case INTEGER:
                    return new Integer((int) value);
                case FLOAT:
                    return new Float(value);
                case SHORT:
                    return new Short((short) value);
                case BYTE:
                    return new Byte((byte) value);
                case BIG_DECIMAL:
                    return new BigDecimal(value);
            }
            // Reached only if a constant is added without a case; the switch has no default, so
            // Java requires a statement after it.
            throw new InstantiationError("can't convert " + this + " to a Number object");
        }

    }

    /**
     * CENTER_HANDLER is the grab handle between the thumbs, and dragging it moves both ends
     * together.
     */
    public enum Thumb {
        MIN_THUMB, MAX_THUMB, CENTER_HANDLER
    }

    /**
     * thumbValue gets a code from getPressedThumbIndex (0 center, 1 min, 2 max, -1 none), or 1 or
     * 2 for the thumb moved by a tap; the last argument is false on down and move and true when
     * the gesture ends on up or cancel.
     */
    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue, int thumbValue, boolean isDragging);
    }

    /**
     * Constructors without a range leave numberType null, so setRange must be called before any
     * typed value is read or the listener fires.
     */
    public RangeSeekBar(Context context) {
        super(context);
        init(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public RangeSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * setRange runs after init, so the bitmaps and sizes are ready before the view can be
     * measured.
     */
    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context)
            throws IllegalArgumentException {
        super(context);
        init(context);
        setRange(absoluteMinValue, absoluteMaxValue);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * Width is the larger of the minimum and the offered size unless the spec is UNSPECIFIED.
     * Height is the taller thumb bitmap whatever height is offered. Example: thumbs 40 and 48 wide
     * give thumbPadding 24 and a minimum width of 24 * 2 + 48 = 96.
     */
    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) getMinRequiredWidth();
        if (View.MeasureSpec.getMode(widthMeasureSpec) != View.MeasureSpec.UNSPECIFIED) {
            width = Math.max(width, View.MeasureSpec.getSize(widthMeasureSpec));
        }
        int height = Math.max(thumbNormalBitmap.getHeight(), thumbPressedBitmap.getHeight());
        setMeasuredDimension(width, height);
    }


    /**
     * Room for half the widest thumb at each end plus one whole thumb.
     */
    public float getMinRequiredWidth() {
        return thumbPadding * 2 + Math.max(thumbNormalBitmap.getWidth(), thumbPressedBitmap.getWidth());
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint.setAntiAlias(true);

        // The default track is two stripes stacked in the cross axis: the upper one is
        // slider_selector_track_half_height tall and the lower one fills the rest of trackHeight,
        // which init sets to twice that dimension.
        if (!hasCustomTrack) {
            RectF defaultRect[] = new RectF[2];

            final int height;
            final int width;
            // width holds the length along the slider's axis and height the cross-axis size.
            if (isHorizontal) {
                height = this.getHeight();
                width = this.getWidth();
            } else {
                height = this.getWidth();
                width = this.getHeight();
            }

            defaultRect[0] = new RectF(thumbPadding, (height - trackHeight) * 0.5f,
                    (width - thumbPadding),
                    (height - trackHeight) * 0.5f + context.getResources()
                            .getDimension(R.dimen.slider_selector_track_half_height));
            defaultRect[1] = new RectF(thumbPadding,
                    (height - trackHeight) * 0.5f + context.getResources()
                            .getDimension(R.dimen.slider_selector_track_half_height),
                    width - thumbPadding, (height - trackHeight) * 0.5f + trackHeight);
            // setColor also replaces the alpha, so setAlpha must follow each setColor; 77 of 255
            // leaves the stripes about 30% opaque.
            paint.setColor(upTrackColor);
            paint.setAlpha(77);
            canvas.drawRect(defaultRect[0], paint);
            paint.setColor(downTrackColor);
            paint.setAlpha(77);
            canvas.drawRect(defaultRect[1], paint);

            // A full range is filled only when allFlag is set; otherwise the dimmed stripes alone
            // mark the full selection.
            if (isTwoThumbSlider) {
                if (!isFullRange() || (isFullRange() && allFlag)) {
                    for (int i = 0; i < defaultRect.length; i++) {
                        // reset clears the alpha of 77 and the anti-alias flag left on the paint,
                        // so the selection takes primaryColor's own alpha.
                        paint.reset();
                        paint.setColor(primaryColor);

                        // Each stripe keeps its own top and bottom, and only left and right are
                        // moved, so both stripes are filled across the same span.
                        if (include) {
                            defaultRect[i].left = normalizedToPixel(normalizedMinValue);
                            defaultRect[i].right = normalizedToPixel(normalizedMaxValue);
                            canvas.drawRect(defaultRect[i], paint);
                        } else {
                            defaultRect[i].left = normalizedToPixel(0);
                            defaultRect[i].right = normalizedToPixel(normalizedMinValue);
                            canvas.drawRect(defaultRect[i], paint);
                            defaultRect[i].left = normalizedToPixel(normalizedMaxValue);
                            defaultRect[i].right = normalizedToPixel(1);
                            canvas.drawRect(defaultRect[i], paint);
                        }

                    }
                }
            }
        } else {
            // Custom track: three rects in view coordinates, centered on the view's height with a
            // height of trackHeight; the paint is not reset, so each setColor alone decides the
            // alpha.
            RectF leftRect = new RectF(thumbPadding,
                    (getHeight() - trackHeight) * 0.5f,
                    normalizedToPixel(normalizedMinValue),
                    (getHeight() + trackHeight) * 0.5f);
            paint.setColor(leftTrackColor);
            canvas.drawRect(leftRect, paint);

            RectF selectedRect = new RectF(
                    thumbPadding,
                    (getHeight() - trackHeight) * 0.5f,
                    getWidth() - thumbPadding,
                    (getHeight() + trackHeight) * 0.5f
            );
            selectedRect.left = normalizedToPixel(normalizedMinValue);
            selectedRect.right = normalizedToPixel(normalizedMaxValue);
            paint.setColor(selectedTrackColor);
            canvas.drawRect(selectedRect, paint);

            RectF rightRect = new RectF(
                    normalizedToPixel(normalizedMaxValue),
                    (getHeight() - trackHeight) * 0.5f,
                    getWidth() - thumbPadding,
                    (getHeight() + trackHeight) * 0.5f
            );
            paint.setColor(rightTrackColor);
            canvas.drawRect(rightRect, paint);
        }

        // Drawing order puts the handle over the min thumb and the max thumb over both.
        drawThumb(normalizedToPixel(normalizedMinValue), Thumb.MIN_THUMB.equals(pressedThumb),
                canvas);

        if (isCenterHandleVisible()) {
            drawCenterImage(normalizedToPixel(normalizedCenterImageValue), canvas);
        }
        if (isTwoThumbSlider)
            drawThumb(normalizedToPixel(normalizedMaxValue), Thumb.MAX_THUMB.equals(pressedThumb),
                    canvas);
        // Consumes allFlag, so a full range goes back to dimmed on the next frame unless
        // setAllFlag is called again.
        allFlag = false;
    }


    /**
     * The handle shows only when the gap between the inner edges of the two thumbs exceeds a
     * dimension. Example: thumbs centered at 100 and 200 px with halfThumbWidth 20 leave a gap of
     * 180 - 120 = 60 px.
     */
    private boolean isCenterHandleVisible() {
        if (isTwoThumbSlider) {
            final float minPixelValue = normalizedToPixel(normalizedMinValue) + halfThumbWidth;
            final float maxPixelValue = normalizedToPixel(normalizedMaxValue) - halfThumbWidth;
            float diff = maxPixelValue - minPixelValue;
            if ((diff >
                    context.getResources().getDimension(R.dimen.metric_slider_selector_min_distance_between_two_thumbs))) {
                return true;
            }

            return false;

        } else {
            return false;
        }
    }


    private boolean isMetricSlider() {
        return selectorTag != null && selectorTag.equals("MetricSliderSelector");
    }

    /**
     * Exact comparisons work because the setters clamp with Math.max and Math.min, which return
     * exactly 0 or 1 once a drag goes past an end.
     */
    private boolean isMinAtZero() {
        return normalizedMinValue == 0d;
    }

    private boolean isMaxAtOne() {
        return normalizedMaxValue == 1d;
    }

    private void updateValueLabels() {
        switch (qualifyMode) {
            case 1: {
                final String minValueStr = (int) rangeMin + "";
                final String maxValueStr = (int) rangeMax + "";
                break;
            }
            case 2: {
                final String maxValueStr = rangeMax + "";

                break;
            }
            case 3:
                break;
            default:
                break;
        }

    }

    /**
     * Example: min 0.2 and max 0.6 give a center of 0.4.
     */
    private void updateCenterValue() {
        normalizedCenterImageValue =
                normalizedMinValue + (normalizedMaxValue - normalizedMinValue) * 0.5f;
    }

    /**
     * Codes passed to the listener as thumbValue: -1 when no thumb is grabbed.
     */
    private int getPressedThumbIndex() {

        int ret = -1;
        if (pressedThumb != null) {
            switch (pressedThumb) {
                case CENTER_HANDLER:
                    ret = 0;
                    break;
                case MIN_THUMB:
                    ret = 1;
                    break;
                case MAX_THUMB:
                    ret = 2;
                    break;
                default:
                    break;
            }
        }
        return ret;
    }

    public boolean isInclude() {
        return include;
    }

    /**
     * Inverse of normalizedToPixel, clamped to [0,1]. Example: width 500 and padding 20 leave 460
     * px, so pixel 250 gives 230 / 460 = 0.5 and pixel 10 gives 0. A view no longer than two
     * paddings, such as one not yet laid out, returns 0 and avoids dividing by zero or a negative
     * length.
     */
    private double pixelToNormalized(final float pixelValue) {
        double length = isHorizontal ? this.getWidth() : this.getHeight();
        if (length <= 2 * thumbPadding)
            return 0;
        else {
            return Math.min(1, Math.max(0, (pixelValue - thumbPadding) / (length - 2 * thumbPadding)));
        }
    }

    /**
     * When the tracked pointer lifts, tracking moves to the other of the first two pointer
     * indices; any other pointer lifting leaves activePointerId as it was.
     */
    private final void updateActivePointer(final MotionEvent ev) {
        final int pointerIndex = ((ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        final int pointerId = ev.getPointerId(pointerIndex);
        if (pointerId == activePointerId) {
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            ev.getX(newPointerIndex);
            activePointerId = ev.getPointerId(newPointerIndex);
        }
    }

    /**
     * Ends a grab without a touch event, with the same cleanup as ACTION_UP; it notifies no
     * listener and does nothing when no thumb is grabbed.
     */
    public void releaseThumb() {
        if (getPressedThumbIndex() != -1) {
            resetTouchState();
            setPressed(false);
            lastNormalizedMaxValue = normalizedMaxValue;
            lastNormalizedMinValue = normalizedMinValue;
            if (isTwoThumbSlider)
                previousPressedThumb = pressedThumb;
            pressedThumb = null;
            invalidate();
        }
    }

    /**
     * Scales the change in each end since the last snapshot into value units and reports a change
     * when either end moved by at least one whole unit; both ends truncate before they are
     * subtracted.
     */
    public boolean isValueChanged() {

        boolean valueChanged = false;
        double range = rangeMax - rangeMin;

        long minThumbThreshold = 0;
        long maxThumbThreshold = 0;
        if (isMetricSlider()) {
            // Entering or leaving the full range, or moving a thumb onto or off an end, always counts as a change
            if ((!(this.lastNormalizedMinValue == 0 && this.lastNormalizedMaxValue == 1)
                    && this.normalizedMinValue == 0 && this.normalizedMaxValue == 1)
                    || (this.lastNormalizedMinValue == 0 && this.lastNormalizedMaxValue == 1
                    && !(this.normalizedMinValue == 0 && this.normalizedMaxValue == 1))
                    || (this.lastNormalizedMaxValue == 0 && this.normalizedMaxValue != 0)
                    || (this.lastNormalizedMinValue == 1 && this.normalizedMinValue != 1)
                    || (this.lastNormalizedMaxValue != 0 && this.normalizedMaxValue == 0)
                    || (this.lastNormalizedMinValue != 1 && this.normalizedMinValue == 1)) {
                return true;
            }
            // Mode 2 example: range 9 gives 10 steps, so min moving from 0.35 to 0.41 goes from
            // step 3 to step 4 and counts as a change.
            switch (qualifyMode) {
                case 1:
                    minThumbThreshold = Math.abs((long) (this.normalizedMinValue * range * 100)
                            - (long) (this.lastNormalizedMinValue * range * 100));
                    maxThumbThreshold = Math.abs((long) (this.normalizedMaxValue * range * 100)
                            - (long) (this.lastNormalizedMaxValue * range * 100));
                    break;
                case 2:
                    minThumbThreshold = Math.abs((int) (this.normalizedMinValue * (range + 1))
                            - (int) (this.lastNormalizedMinValue * (range + 1)));
                    maxThumbThreshold = Math.abs((int) (this.normalizedMaxValue * (range + 1))
                            - (int) (this.lastNormalizedMaxValue * (range + 1)));
                    break;
                case 3:
                    minThumbThreshold = Math.abs((long) (this.normalizedMinValue * range * 100)
                            - (long) (this.lastNormalizedMinValue * range * 100));
                    maxThumbThreshold = Math.abs((long) (this.normalizedMaxValue * range * 100)
                            - (long) (this.lastNormalizedMaxValue * range * 100));
                default:
                    break;
            }
        } else {
            // Needs setRange first, since switching on a null numberType throws
            // NullPointerException. Example for INTEGER over 0..10: min moving from 0.31 to 0.39
            // stays at 3 (no change), but 0.41 reaches 4. DOUBLE and FLOAT count hundredths: over
            // range 1, 0.123 and 0.128 both give 12. BYTE and BIG_DECIMAL leave both thresholds at
            // 0.
            switch (numberType) {
                case LONG:
                case SHORT:
                case INTEGER:
                    minThumbThreshold = Math.abs((long) (this.normalizedMinValue * range) - (long) (this.lastNormalizedMinValue * range));
                    maxThumbThreshold = Math.abs((long) (this.normalizedMaxValue * range) - (long) (this.lastNormalizedMaxValue * range));
                    break;
                case DOUBLE:
                case FLOAT:
                    minThumbThreshold = Math.abs((int) (this.normalizedMinValue * range * 100) - (int) (this.lastNormalizedMinValue * range * 100));
                    maxThumbThreshold = Math.abs((int) (this.normalizedMaxValue * range * 100) - (int) (this.lastNormalizedMaxValue * range * 100));
                    break;
                default:
                    break;
            }
        }

        if ((minThumbThreshold >= 1) || (maxThumbThreshold >= 1)) {
            valueChanged = true;
        }

        return valueChanged;
    }

    private void resetTouchState() {
        touchActive = false;
    }

    /**
     * Moves the grabbed thumb to the touch coordinate along the slider's axis; the setters clamp
     * the result, so a thumb stops at the other thumb and at the ends.
     */
    private final void moveThumb(final MotionEvent event) {
        final float touchPosition;

        if (isHorizontal) {
            touchPosition = event.getX();
        } else {
            touchPosition = event.getY();
        }
        if (Thumb.CENTER_HANDLER.equals(pressedThumb)) {
            final float offset = (float) (pixelToNormalized(touchPosition) - normalizedCenterImageValue);
            // A handle drag already against the end it is heading for is ignored. Only the blocked
            // direction is checked, so an end that is not yet against a bound can still clamp
            // there: min 0.1 and max 0.5 shifted by -0.2 give min 0 and max 0.3, and the span
            // shrinks from 0.4 to 0.3.
            if ((isMinAtZero() && offset < 0) || (isMaxAtOne() && offset > 0)) {
                return;
            }
            final float newscale = (float) (pixelToNormalized(touchPosition) - normalizedCenterImageValue);
            // The end in the direction of travel moves first, so the other end's clamp against it
            // uses the updated value; in the other order, max would be held back by the old min
            // when moving left, and min by the old max when moving right.
            if (newscale > 0) {
                setNormalizedMaxValue(normalizedMaxValue + newscale);
                setNormalizedMinValue(normalizedMinValue + newscale);
            } else {
                setNormalizedMinValue(normalizedMinValue + newscale);
                setNormalizedMaxValue(normalizedMaxValue + newscale);
            }
        } else if (Thumb.MIN_THUMB.equals(pressedThumb)) {
            setNormalizedMinValue(pixelToNormalized(touchPosition));
        } else if (Thumb.MAX_THUMB.equals(pressedThumb)) {
            setNormalizedMaxValue(pixelToNormalized(touchPosition));
        }
    }

    /**
     * Centers the handle bitmap on screenCoord along the axis and on the middle of the view across
     * it; a full range without allFlag draws it at alpha 77, and the paint color has no effect on
     * the bitmap beyond that alpha.
     */
    private void drawCenterImage(final float screenCoord, final Canvas canvas) {

        int length = 0;
        if (isHorizontal)
            length = getHeight();
        else
            length = getWidth();

        if (isFullRange() && !allFlag) {
            paint.reset();
            paint.setColor(downTrackColor);
            paint.setAlpha(77);
            canvas.drawBitmap(rangeGrabBitmap,
                    screenCoord - rangeGrabWidth * 0.5f,
                    (length) * 0.5f - rangeGrabHeight * 0.5f,
                    paint);
        } else {
            canvas.drawBitmap(rangeGrabBitmap,
                    screenCoord - rangeGrabWidth * 0.5f,
                    (length) * 0.5f - rangeGrabHeight * 0.5f,
                    null);
        }

    }

    /**
     * invalidate makes the next onDraw read the flag, and that onDraw clears it again.
     */
    public void setAllFlag(boolean allFlag) {
        this.allFlag = allFlag;
        invalidate();
    }

    /**
     * Exact comparison; see isMinAtZero for why the values reach exactly 0 and 1.
     */
    public boolean isFullRange() {
        if ((normalizedMinValue == 0d && normalizedMaxValue == 1d)) {

            return true;
        } else {

            return false;
        }
    }

    /**
     * A pressed thumb uses the pressed bitmap and its half width, and that same half width offsets
     * the bitmap on both axes.
     */
    private void drawThumb(final float screenCoord, final boolean pressed, final Canvas canvas) {

        int length = 0;
        if (isHorizontal)
            length = getHeight();
        else
            length = getWidth();

        float halfThumbWeight = pressed ? halfPressedThumbWidth
                : halfThumbWidth;

        // Dims the thumb at alpha 77 for a full two-thumb range without allFlag, or once for a
        // single-thumb slider flagged as unset.
        if ((isTwoThumbSlider && isFullRange() && !allFlag) || (!isTwoThumbSlider && singleSelectorUnset)) {
            paint.reset();
            paint.setColor(downTrackColor);
            paint.setAlpha(77);
            canvas.drawBitmap(pressed ? thumbPressedBitmap : thumbNormalBitmap, screenCoord
                            - halfThumbWeight,
                    (length) * 0.5f - halfThumbWeight, paint);
            if (singleSelectorUnset) {
                singleSelectorUnset = false;
            }
        } else {
            canvas.drawBitmap(pressed ? thumbPressedBitmap : thumbNormalBitmap, screenCoord
                            - halfThumbWeight,
                    (length) * 0.5f - halfThumbWeight, null);

        }

    }

    /**
     * Keeps a scrolling parent from intercepting the rest of the gesture while a thumb is dragged.
     */
    private void disallowParentIntercept() {
        if (getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(true);
    }

    /**
     * A disabled bar returns false, so the touch goes to other views; otherwise every event is
     * consumed.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {

        if (!isEnabled()) {

            return false;
        }

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            // The snapshot is taken before the thumb moves, so isValueChanged measures from the
            // start of the gesture; moveThumb then jumps the grabbed thumb straight to the finger.
            case MotionEvent.ACTION_DOWN: {
                setPressed(true);
                this.lastNormalizedMaxValue = normalizedMaxValue;
                this.lastNormalizedMinValue = normalizedMinValue;

                if (isHorizontal) {
                    lastTouchPosition = event.getX();
                } else {
                    lastTouchPosition = event.getY();
                }

                pressedThumb = getTouchedThumb(event);
                if (pressedThumb != null) {
                    setTouchActive();
                    moveThumb(event);
                    disallowParentIntercept();
                    notifyListener(getPressedThumbIndex(), false);
                }

                break;
            }
            // Only a grabbed thumb or handle moves; a touch that began elsewhere waits for
            // ACTION_UP.
            case MotionEvent.ACTION_MOVE:

                if (pressedThumb != null) {
                    if (pressedThumb.equals(Thumb.CENTER_HANDLER)) {
                        moveThumb(event);
                        disallowParentIntercept();
                        notifyListener(getPressedThumbIndex(), false);
                    } else {
                        double touchPosition = (double) (isHorizontal ? event.getX() : event.getY());

                        boolean directionMatches = false;
                        // When the range has collapsed (min equal to max), a drag is allowed only
                        // in one direction, judged from lastTouchPosition. After the min thumb was
                        // last released, it is allowed only toward smaller coordinates; after the
                        // max thumb, only toward larger ones. With no previous thumb it is
                        // blocked. Before the thumbs meet, moves are always allowed.
                        if (isTwoThumbSlider) {
                            directionMatches = (lastTouchPosition - touchPosition) < 0;
                            crossedThumbs = isRangeCollapsed();
                            directionMatches = (previousPressedThumb != null
                                    && !(previousPressedThumb.equals(Thumb.MIN_THUMB)
                                    && directionMatches)
                                    && !(previousPressedThumb.equals(Thumb.MAX_THUMB)
                                    && !directionMatches));
                        }
                        if (!crossedThumbs || (crossedThumbs && directionMatches)) {
                            moveThumb(event);
                            disallowParentIntercept();
                            notifyListener(getPressedThumbIndex(), false);
                        }
                    }
                }

                break;
            // The listener is called with onStop true while dismissPopUpWindowFlag is set, and the
            // flag is cleared straight after; then the snapshot is refreshed.
            case MotionEvent.ACTION_CANCEL:
                if (touchActive) {
                    moveThumb(event);
                    resetTouchState();
                    setPressed(false);
                }
                dismissPopUpWindowFlag = true;
                notifyListener(getPressedThumbIndex(), true);

                dismissPopUpWindowFlag = false;
                this.lastNormalizedMaxValue = normalizedMaxValue;
                this.lastNormalizedMinValue = normalizedMinValue;
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // A grabbed thumb takes the final finger position and the listener hears onStop
                // true.
                if (pressedThumb != null) {
                    moveThumb(event);
                    resetTouchState();
                    notifyListener(getPressedThumbIndex(), true);
                } else {
                    final float touchPosition;

                    if (isHorizontal) {
                        touchPosition = (int) event.getX();
                    } else {
                        touchPosition = (int) event.getY();
                    }

                    // Tap handling: on a two-thumb slider a tap before min moves min and a tap
                    // after max moves max, while a tap between them does nothing; on a
                    // single-thumb slider any zone from 0 to 3 moves min. Zone 4 is ignored.
                    int touchedZone = getTouchZone(touchPosition);
                    boolean shouldWeNotify = false;
                    int irrelevantIndex = -1;
                    switch (touchedZone) {
                        case 0:

                            setNormalizedMinValue(pixelToNormalized(touchPosition));
                            shouldWeNotify = true;
                            irrelevantIndex = 1;
                            break;
                        case 1:
                            if (!isTwoThumbSlider) {
                                setNormalizedMinValue(pixelToNormalized(touchPosition));
                                shouldWeNotify = true;
                                irrelevantIndex = 1;
                            }
                            break;
                        case 2:
                            if (!isTwoThumbSlider) {
                                setNormalizedMinValue(pixelToNormalized(touchPosition));
                                shouldWeNotify = true;
                                irrelevantIndex = 1;
                            }
                            break;
                        case 3:
                            if (!isTwoThumbSlider) {
                                setNormalizedMinValue(pixelToNormalized(touchPosition));
                                shouldWeNotify = true;
                                irrelevantIndex = 1;
                            } else {
                                setNormalizedMaxValue(pixelToNormalized(touchPosition));
                                shouldWeNotify = true;
                                irrelevantIndex = 2;
                            }
                            break;
                        default:
                            break;
                    }
                    if (shouldWeNotify) {
                        notifyListener(irrelevantIndex, true);
                    }

                }

                // Cleanup for both cases: after a tap pressedThumb is null, so
                // previousPressedThumb becomes null on a two-thumb slider.
                setPressed(false);
                lastNormalizedMaxValue = normalizedMaxValue;
                lastNormalizedMinValue = normalizedMinValue;
                if (isTwoThumbSlider)
                    previousPressedThumb = pressedThumb;
                pressedThumb = null;

                break;
            // Tracks the newest pointer; lastTouchPosition is read from pointer index 0.
            case MotionEvent.ACTION_POINTER_DOWN: {
                final int index = event.getPointerCount() - 1;
                if (isHorizontal) {
                    lastTouchPosition = event.getX();
                } else {
                    lastTouchPosition = event.getY();
                }
                activePointerId = event.getPointerId(index);
                invalidate();
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
                updateActivePointer(event);
                invalidate();
                break;
            default:
                break;
        }

        return true;
    }

    // 0: before the min thumb, 1/2: first/second half between the thumbs, 3: after the max thumb, 4: outside the view
    private int getTouchZone(final float touchPosition) {

        if (isHorizontal) {
            float thumbPosition1 = getMinProgress();
            float thumbPosition2 = getMaxProgress();
            float distance1 = touchPosition - thumbPosition1;
            float distance2 = touchPosition - thumbPosition2;
            if (distance1 < 1E-5f) {
                return 0;
            } else if (distance1 > 1E-5f && distance2 < 1E-5f) {
                if (distance1 - (thumbPosition2 - thumbPosition1) * 0.5f < 1E-5f) {
                    return 1;
                } else {
                    return 2;
                }
            } else if (touchPosition - (float) getWidth() < 1E-5f) {
                return 3;
            } else {
                return 4;
            }

        } else {
            // Same tests along the vertical axis, with the height as the far bound.
            float thumbPosition1 = getMinProgress();
            float thumbPosition2 = getMaxProgress();
            float distance1 = touchPosition - thumbPosition1;
            float distance2 = touchPosition - thumbPosition2;
            if (distance1 < 1E-5f) {
                return 0;
            } else if (distance1 > 1E-5f && distance2 < 1E-5f) {
                if (distance1 - (thumbPosition2 - thumbPosition1) * 0.5f < 1E-5f) {
                    return 1;
                } else {
                    return 2;
                }
            } else if (touchPosition - (float) getHeight() < 1E-5f) {
                return 3;
            } else {
                return 4;
            }
        }
    }

    /**
     * Pixel position of the min thumb along the slider's axis.
     */
    private float getMinProgress() {
        return normalizedToPixel(normalizedMinValue);
    }

    private float getMaxProgress() {
        return normalizedToPixel(normalizedMaxValue);
    }

    /**
     * Thumbs take priority over the handle. When both thumbs are under the finger, the previously
     * released thumb wins. With no previous thumb, a touch past the middle of the view picks MIN
     * and one before it picks MAX, so the picked thumb can move toward the middle given the
     * setters' clamps.
     */
    private Thumb getTouchedThumb(final MotionEvent event) {

        boolean touchMin = isMinThumbTouched(event);

        boolean touchMax = isMaxThumbTouched(event);

        boolean touchCenter = isCenterTouched(event);

        if (touchMin && touchMax) {

            if (previousPressedThumb != null) {

                return previousPressedThumb;
            } else {
                int touchPosition = (int) (isHorizontal ? event.getX() : event.getY());

                if (isHorizontal) {
                    return (touchPosition * 1.0) / (this.getWidth()) > 0.5 ? Thumb.MIN_THUMB
                            : Thumb.MAX_THUMB;
                } else {
                    return (touchPosition * 1.0) / (this.getHeight()) > 0.5 ? Thumb.MIN_THUMB
                            : Thumb.MAX_THUMB;
                }
            }

        } else if (touchMin) {

            return Thumb.MIN_THUMB;
        } else if (touchMax) {

            return Thumb.MAX_THUMB;
        } else if (touchCenter) {

            return Thumb.CENTER_HANDLER;
        } else {

            return null;
        }

    }

    private boolean isMinThumbTouched(final MotionEvent event) {

        return isTouchInThumb(event, Thumb.MIN_THUMB);
    }

    /**
     * A single-thumb slider has only the min thumb, so this is always false there.
     */
    private boolean isMaxThumbTouched(final MotionEvent event) {
        return isTwoThumbSlider && isTouchInThumb(event, Thumb.MAX_THUMB);
    }


    /**
     * The handle is hit-tested only while isCenterHandleVisible shows it.
     */
    private boolean isCenterTouched(final MotionEvent event) {
        return isTwoThumbSlider && isCenterHandleVisible() && isTouchInThumb(event, Thumb.CENTER_HANDLER);
    }

    /**
     * Collapsed means max is within 1E-6 of min or not above it.
     */
    boolean isRangeCollapsed() {
        if (isTwoThumbSlider) {
            return (Math.abs(normalizedMaxValue
                    - normalizedMinValue) < 1E-6)
                    || (normalizedMaxValue <= normalizedMinValue);
        } else {
            return false;
        }
    }

    void setTouchActive() {
        touchActive = true;
    }

    /**
     * Builds the target's center in view coordinates, with the position along the axis from its
     * normalized value and the cross-axis position at the middle of the view; the handle uses a
     * square box instead of the thumb's size.
     */
    private boolean isTouchInThumb(final MotionEvent event, Thumb thumb) {

        int touchOffsetX = (int) event.getX();
        int touchOffsetY = (int) event.getY();

        int thumbPosition = 0;
        int thumbPosition2 = 0;
        boolean IsRadius = true;
        switch (thumb) {
            case CENTER_HANDLER:

                if (isHorizontal) {
                    thumbPosition = (int) normalizedToPixel(normalizedCenterImageValue);
                } else {
                    thumbPosition2 = (int) normalizedToPixel(normalizedCenterImageValue);
                }
                IsRadius = false;

                break;
            case MIN_THUMB:
                if (isHorizontal) {
                    thumbPosition = (int) normalizedToPixel(normalizedMinValue);
                } else {

                    thumbPosition2 = (int) normalizedToPixel(normalizedMinValue);
                }
                break;
            case MAX_THUMB:
                if (isHorizontal) {
                    thumbPosition = (int) normalizedToPixel(normalizedMaxValue);
                } else {

                    thumbPosition2 = (int) normalizedToPixel(normalizedMaxValue);
                }
                break;
            default:
                break;
        }
        if (isHorizontal) {
            thumbPosition2 = (int) (getHeight() * 0.5f);
        } else {
            thumbPosition = (int) (getWidth() * 0.5f);
        }

        return isPointInThumb(touchOffsetX, touchOffsetY, thumbPosition, thumbPosition2,
                IsRadius);
    }

    /**
     * Inclusive box test. Example: a thumb centered at (100, 30) with half sizes 20 by 15 accepts
     * x 80..120 and y 15..45. Vertical thumbs swap the half width and half height.
     */
    private boolean isPointInThumb(int touchOffsetX, int touchOffsetY, int actualThumbPositionX, int actualThumbPositionY,
                                   boolean isRadius) {

        final int thumbHalfWidth;
        final int thumbHalfHeight;
        if (isHorizontal) {
            if (isRadius) {
                thumbHalfWidth = (int) halfThumbWidth;
                thumbHalfHeight = (int) halfThumbHeight;
            } else {
                thumbHalfWidth = Math.max((int) halfCenterImageHeight, (int) halfCenterImageWidth);
                thumbHalfHeight = Math.max((int) halfCenterImageHeight, (int) halfCenterImageWidth);
            }
        } else {
            if (isRadius) {
                thumbHalfWidth = (int) halfThumbHeight;
                thumbHalfHeight = (int) halfThumbWidth;
            } else {
                thumbHalfWidth = Math.max((int) halfCenterImageHeight, (int) halfCenterImageWidth);
                thumbHalfHeight = Math.max((int) halfCenterImageHeight, (int) halfCenterImageWidth);
            }
        }
        return touchOffsetX >= actualThumbPositionX - thumbHalfWidth
                && touchOffsetX <= actualThumbPositionX + thumbHalfWidth
                && touchOffsetY >= actualThumbPositionY - thumbHalfHeight
                && touchOffsetY <= actualThumbPositionY + thumbHalfHeight;
    }

    /**
     * A zero-width range pins max to 1. Otherwise the value is normalized without clamping, and
     * the setter clamps it. Example: range 0..200 and value 50 give 0.25. Since max cannot go
     * below the current min, raise max before min and lower min before max.
     */
    public void setSelectedMaxValue(T value) {

        if (0 == (rangeMax - rangeMin)) {
            setNormalizedMaxValue(1D);
        } else {
            setNormalizedMaxValue(valueToNormalized(value));
        }
    }

    /**
     * A single-thumb slider keeps its position in the min value.
     */
    public double getProgressForSingleThumbSlider() {
        return normalizedMinValue;
    }

    /**
     * Does not redraw; the next draw or touch uses the new mode.
     */
    public void setIsTwoThumbSlider(boolean isTwoThumbSlider) {
        this.isTwoThumbSlider = isTwoThumbSlider;
    }

    /**
     * Example: with min 0.3, a value of 0.1 becomes 0.3 and 1.4 becomes 1.
     */
    public void setNormalizedMaxValue(double value) {
        normalizedMaxValue = Math.max(0, Math.min(1,
                Math.max(value, normalizedMinValue)));
        updateCenterValue();
        invalidate();
    }

    /**
     * A zero-width range pins min to 0.
     */
    public void setSelectedMinValue(T value) {
        if (0 == (rangeMax - rangeMin)) {
            setNormalizedMinValue(0D);
        } else {
            setNormalizedMinValue(valueToNormalized(value));
        }

    }

    /**
     * Example: with max 0.6, a value of 0.9 becomes 0.6 and -0.2 becomes 0.
     */
    public void setNormalizedMinValue(double value) {
        normalizedMinValue = Math.max(0, Math.min(1,
                Math.min(value, this.normalizedMaxValue)));
        updateCenterValue();
        invalidate();
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    /**
     * Reading the selected values goes through denormalizeValue, so setRange must have run before
     * any listener is notified.
     */
    public void notifyListener(final int newValue, final boolean onStop) {

        if (listener != null) {
            listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(),
                    getSelectedMaxValue(), newValue, onStop);
        }
    }

    /**
     * Caches the context, colors, bitmaps and sizes that onMeasure, onDraw and hit testing read,
     * so every constructor calls it first.
     */
    private void init(Context context) {
        this.context = context;
        hasCustomTrack = false;
        primaryColor = context.getResources().getColor(R.color.color_primary_theme);
        upTrackColor = context.getResources()
                .getColor(R.color.slider_selector_up_track_background_color);
        downTrackColor = context.getResources()
                .getColor(R.color.slider_selector_down_track_background_color);

        leftTrackColor = 0;
        selectedTrackColor = 0;
        rightTrackColor = 0;

        thumbNormalBitmap = BitmapFactory.decodeResource(
                getResources(), R.drawable.mstr_slider_handle_normal);
        thumbPressedBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.mstr_slider_handle_pressed);
        rangeGrabBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.mstr_slider_selected_range_grab);
        infoBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.mstr_slider_info);

        thumbWidth = thumbNormalBitmap.getWidth();
        infoBitmap.getWidth();
        infoBitmap.getHeight();

        // halfThumbHeight comes from the normal bitmap only; hit testing uses it for pressed
        // thumbs too.
        halfThumbWidth = 0.5f * thumbWidth;
        halfThumbHeight = 0.5f * thumbNormalBitmap.getHeight();
        halfPressedThumbWidth = 0.5f * thumbPressedBitmap.getWidth();
        thumbPressedBitmap.getHeight();
        rangeGrabWidth = rangeGrabBitmap.getWidth();
        halfCenterImageWidth = 0.5f * rangeGrabWidth;
        rangeGrabHeight = rangeGrabBitmap.getHeight();
        halfCenterImageHeight = 0.5f * rangeGrabHeight;

        // Twice the half-height dimension, matching the two stripes drawn in onDraw.
        trackHeight = 2 * context.getResources().getDimension(R.dimen.slider_selector_track_half_height);
        thumbPadding = Math.max(halfPressedThumbWidth, halfThumbWidth);

    }

    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context, int qualifyMode,
                        int defaultedFirstValueRank, int defaultedMaxValueRank)
            throws IllegalArgumentException {
        super(context);
        // qualifyMode is set before setRange, and isValueChanged reads it for the metric slider.
        this.qualifyMode = qualifyMode;
        init(context);
        setRange(absoluteMinValue, absoluteMaxValue);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context, int qualifyMode,
                        int defaultedFirstValueRank, int defaultedMaxValueRank,
                        int defaultedFirstValuePercent, int defaultedMaxValuePercent)
            throws IllegalArgumentException {
        super(context);
        this.qualifyMode = qualifyMode;
        init(context);
        setRange(absoluteMinValue, absoluteMaxValue);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * No check is made that min is below max, and numberType comes from minValue alone. The
     * normalized selection is kept, so it maps to the same fractions of the new range, and nothing
     * is redrawn.
     */
    public void setRange(T minValue, T maxValue) {
        absoluteMinValue = minValue;
        absoluteMaxValue = maxValue;
        this.rangeMin = minValue.doubleValue();
        this.rangeMax = maxValue.doubleValue();
        numberType = NumberType.of(minValue);
    }

    /**
     * Expects the Bundle written by onSaveInstanceState with the keys SUPER, MIN and MAX; the
     * center is rebuilt from the restored ends.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable parcelable) {

        final Bundle bundle = (Bundle) parcelable;
        super.onRestoreInstanceState(bundle.getParcelable("SUPER"));

        normalizedMinValue = bundle.getDouble("MIN");
        normalizedMaxValue = bundle.getDouble("MAX");
        updateCenterValue();
    }

    @Override
    protected Parcelable onSaveInstanceState() {

        final Bundle bundle = new Bundle();
        bundle.putParcelable("SUPER", super.onSaveInstanceState());
        bundle.putDouble("MIN", normalizedMinValue);
        bundle.putDouble("MAX", normalizedMaxValue);
        return bundle;
    }

    /**
     * Example: width 500 and padding 20: 0.25 gives 20 + 0.25 * 460 = 135 px, and 0 and 1 give 20
     * and 480.
     */
    public float normalizedToPixel(final double normalized) {

        float length = isHorizontal ? this.getWidth() : this.getHeight();
        return (float) (thumbPadding + normalized * (length - 2 * thumbPadding));
    }

    /**
     * A zero-width range returns 0 and avoids dividing by zero; a value outside the range gives a
     * result outside [0,1].
     */
    private double valueToNormalized(T value) {

        if (0 == (rangeMax - rangeMin)) {
            return 0D;
        }
        return (value.doubleValue() - rangeMin) / (rangeMax - rangeMin);
    }

    /**
     * Example: range 10..20 and 0.35 give 13.5, which INTEGER truncates to 13.
     */
    @SuppressWarnings("unchecked")
    private T denormalizeValue(double normalized) {

        return (T) numberType.toNumber(rangeMin + normalized * (rangeMax - rangeMin));
    }

    public void setNotifyWhileDragging(boolean flag) {
    }

    /**
     * These snapshots are the baseline isValueChanged compares against.
     */
    public double getLastNormalizedMaxValue() {
        return lastNormalizedMaxValue;
    }

    public double getLastNormalizedMinValue() {
        return lastNormalizedMinValue;
    }


    public T getSelectedMinValue() {
        return denormalizeValue(normalizedMinValue);
    }

    public T getSelectedMaxValue() {
        return denormalizeValue(normalizedMaxValue);
    }

    public void setDismissPopUpWindow(boolean dismissPopUpWindow) {
        dismissPopUpWindowFlag = dismissPopUpWindow;
    }

    public boolean getDismissPopUpWindowFlag() {
        return dismissPopUpWindowFlag;
    }

    /**
     * invalidate only schedules a later draw, so the new value is set before onDraw reads it.
     */
    public void setInclude(boolean include) {
        if (this.include != include)
            invalidate();
        this.include = include;
    }

    public void setQualifyTpye(int qualify) {
    }

    /**
     * Changes the granularity isValueChanged uses for the metric slider and redraws.
     */
    public void setQualifyOnValueOrRankOrPercent(int mode) {
        qualifyMode = mode;
        updateValueLabels();
        invalidate();
    }

    /**
     * The tag MetricSliderSelector switches isValueChanged to its metric rules.
     */
    public void setSelectorTag(String tag) {
        selectorTag = tag;
    }

    public double getNormalizedMinValue() {
        return normalizedMinValue;
    }

    public double getNormalizedMaxValue() {
        return normalizedMaxValue;
    }

    public double getNormalizedCenterImageValue() {
        return normalizedCenterImageValue;
    }


    /**
     * Half sizes cached by init from the normal thumb and the handle bitmap.
     */
    public float getHalfThumbWidth() {
        return halfThumbWidth;
    }

    public float getHalfThumbHeight() {
        return halfThumbHeight;
    }

    public float getHalfCenterImageWidth() {
        return halfCenterImageWidth;
    }

    public float gethalfCenterImageHeight() {
        return halfCenterImageHeight;
    }


    /**
     * Neither redraws nor requests a new layout.
     */
    public void setOrientation(boolean isHorizontal) {
        this.isHorizontal = isHorizontal;
    }

    public T getAbsoluteMaxValue() {
        return absoluteMaxValue;
    }

    public T getAbsoluteMinValue() {
        return absoluteMinValue;
    }

    public String getCurrentValue() {
        return currentValue;
    }

    /**
     * Dims the single thumb in the next draw only, because drawThumb clears the flag once it has
     * used it.
     */
    public void setSingelSelectorUnset(boolean singleSelectorUnset) {
        this.singleSelectorUnset = singleSelectorUnset;
        invalidate();
    }
}
