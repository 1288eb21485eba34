/*
 * Captures a handwritten signature as finger strokes and can export it as a cropped, padded and
 * size-limited bitmap. The touch listener installed by the constructors turns each ACTION_DOWN
 * into a new dot in points and a new Path in paths. It then extends that path on moves while the
 * tracked pointer stays down. onDraw paints the dots and paths through drawContent and can add a
 * guide line with a pen icon. exportBitmap reuses drawContent on an offscreen canvas, then crops,
 * pads and scales the result. The listener hears when the first stroke begins and when clear
 * empties both lists.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ralrerix.android.resources.ColorRes;
import com.ralrerix.android.resources.DimenRes;
import com.ralrerix.android.resources.DrawableIds;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SignatureView extends View {

    public SignatureView(Context context) {
        this(context, null);
    }

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTouchListener();
    }

    /**
     * Each stroke adds one Path here and one starting PointF to points, both on ACTION_DOWN, so
     * the two lists grow in step until clear empties both.
     */
    private List<Path> paths = new ArrayList<>();
    /**
     * The path that ACTION_MOVE extends; every ACTION_DOWN replaces it.
     */
    private Path currentPath;
    private List<PointF> points = new LinkedList<>();
    private Paint pathPaint;
    private Paint dotPaint;

    /**
     * Created on first use and reused; the start dots of radius 3 keep a tap with no movement
     * visible.
     */
    private Paint getDotPaint() {
        if (dotPaint == null) {
            dotPaint = new Paint();
            dotPaint.setStyle(Paint.Style.FILL);
        }
        return dotPaint;
    }

    /**
     * Width 6 with round joins and caps; the CornerPathEffect of radius 100 rounds the corners
     * between the straight lineTo segments so strokes look smooth.
     */
    private Paint getPathPaint() {
        if (pathPaint == null) {
            pathPaint = new Paint();
            pathPaint.setStyle(Paint.Style.STROKE);
            pathPaint.setStrokeWidth(6);
            pathPaint.setStrokeJoin(Paint.Join.ROUND);
            pathPaint.setStrokeCap(Paint.Cap.ROUND);
            pathPaint.setPathEffect(new CornerPathEffect(100));
            pathPaint.setAntiAlias(true);
        }
        return pathPaint;
    }

    private Paint guideLinePaint;
    private boolean showGuideLine;
    private Drawable penDrawable;
    /**
     * Set only as a side effect of getPenDrawable; drawGuideLine reads it right after that call to
     * place the icon.
     */
    private int penSize;

    private Paint getGuideLinePaint() {
        if (guideLinePaint == null) {
            guideLinePaint = new Paint();
            guideLinePaint.setColor(getContext().getResources().getColor(ColorRes.second_background_color));
            guideLinePaint.setStyle(Paint.Style.STROKE);
            guideLinePaint.setStrokeWidth(1);
        }
        return guideLinePaint;
    }

    /**
     * Copies the drawable from its constant state and mutates the copy, so the color filter
     * changes only this copy and not other users of the same resource; also sets penSize and
     * bounds the icon to a penSize square at the origin.
     */
    private Drawable getPenDrawable() {
        Drawable d = getContext().getResources().getDrawable(DrawableIds.mstr_txn_icon_signature).getConstantState().newDrawable();
        d.mutate();
        penSize = getContext().getResources().getDimensionPixelOffset(DimenRes.signature_pen_size);
        d.setBounds(new Rect(0, 0, penSize, penSize));
        d.setColorFilter(getContext().getResources().getColor(ColorRes.second_background_color), PorterDuff.Mode.SRC_ATOP);
        return d;
    }

    /**
     * Returns false without drawing when no stroke exists, which exportBitmap turns into null;
     * otherwise draws every dot, then every path.
     */
    private boolean drawContent(Canvas canvas) {
        if (points.isEmpty() && paths.isEmpty()) {
            return false;
        }
        for (PointF p : points) {
            canvas.drawCircle(p.x, p.y, 3, getDotPaint());
        }
        for (Path p : paths) {
            canvas.drawPath(p, getPathPaint());
        }
        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawContent(canvas);
        if (showGuideLine) {
            drawGuideLine(canvas);
        }
    }

    private OnSignatureChangedListener listener;

    public void setOnSignatureChangedListener(OnSignatureChangedListener listener) {
        this.listener = listener;
    }

    public void setShowGuideLine(boolean show) {
        showGuideLine = show;
    }

    public interface OnSignatureChangedListener {
        void onStarted();
        void onCleared();
    }

    private void initTouchListener() {
        setOnTouchListener(new OnTouchListener() {
            private int INVALID_POINTER_ID = -1;

            /**
             * 一个点接下来，滑动等动作一直是此值
             */
            private int mActivePointerId = INVALID_POINTER_ID;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A disabled view still consumes the event, so touches neither draw nor pass
                // through.
                if (!isEnabled()) {
                    return true;
                }
                float x = event.getX();
                float y = event.getY();
                int action = event.getAction();
                // Masking drops the pointer index bits so multi-touch variants match their base
                // action codes.
                int actionCode = action & MotionEvent.ACTION_MASK;
                switch (actionCode) {
                    case MotionEvent.ACTION_DOWN:
                        // Only the first pointer of a gesture is tracked; getX and getY read
                        // pointer index 0 here and on moves.
                        mActivePointerId = event.getPointerId(0);
                        points.add(new PointF(x, y));
                        currentPath = new Path();
                        paths.add(currentPath);
                        currentPath.moveTo(x, y);
                        // Size 1 means the first stroke since creation or the last clear, so
                        // onStarted fires once per signature.
                        if (paths.size() == 1 && listener != null) {
                            listener.onStarted();
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // After the tracked pointer lifts or the gesture is cancelled, moves are
                        // ignored until the next ACTION_DOWN starts a new path.
                        if (mActivePointerId == INVALID_POINTER_ID) {
                            break;
                        }
                        currentPath.lineTo(x, y);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        mActivePointerId = INVALID_POINTER_ID;
                        break;
                    case MotionEvent.ACTION_UP:
                        mActivePointerId = INVALID_POINTER_ID;
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                        final int pointerId = event.getPointerId(pointerIndex);
                        if (pointerId == mActivePointerId) {
                            mActivePointerId = INVALID_POINTER_ID;
                        }
                        break;
                }
                // Every handled event requests a redraw, ignored moves included.
                postInvalidate();
                return true;
            }
        });
    }

    public void clear() {
        paths.clear();
        points.clear();
        postInvalidate();
        requestLayout();
        if (listener != null) {
            listener.onCleared();
        }
    }

    /**
     * Needs a laid-out view, because the offscreen bitmap takes the view's width and height and
     * Bitmap.createBitmap rejects zero sizes. It returns null when nothing has been drawn.
     * Otherwise strokes are drawn on a transparent bitmap, cropped, padded white to PDF_ASPECT and
     * scaled to fit 800 by 800.
     */
    public Bitmap exportBitmap() {
        Bitmap b = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        if (!drawContent(c)) {
            return null;
        }
        // crop
        PointF first = points.get(0);
        // The crop box starts at the first dot and grows by the exact bounds of every path.
        RectF unionRect = new RectF(first.x, first.y, first.x, first.y);
        for (Path p : paths) {
            RectF rect = new RectF();
            p.computeBounds(rect, true);
            unionRect.union(rect.left, rect.top);
            unionRect.union(rect.right, rect.bottom);
        }
        // A 6-pixel margin is clamped to the view: a box from 50 to 250 in a 300-wide view gives x
        // 44 and width min(212, 256) = 212.
        int SIGNATURE_MARGIN = 6;
        int x = Math.max((int) unionRect.left - SIGNATURE_MARGIN, 0);
        int y = Math.max((int) unionRect.top - SIGNATURE_MARGIN, 0);
        Bitmap croppedBitmap = padToAspect(Bitmap.createBitmap(b, x, y, Math.min((int) unionRect.width() + SIGNATURE_MARGIN * 2, getWidth() - x), Math.min((int) unionRect.height() + SIGNATURE_MARGIN * 2, getHeight() - y)));
        b.recycle();
        b = croppedBitmap;

        // resize
        int SIGNATURE_MAX_WIDTH = 800;
        int SIGNATURE_MAX_HEIGHT = 800;
        int tw = b.getWidth();
        int th = b.getHeight();
        // Only shrinks, dividing both sides by the larger ratio: 1200 by 515 gives scale max(1.5,
        // 0.64) = 1.5 and a result of 800 by 343.
        if ((tw > SIGNATURE_MAX_WIDTH) || (th > SIGNATURE_MAX_HEIGHT)) {
            float scale = Math.max(tw / (float) SIGNATURE_MAX_WIDTH,
                    th / (float) SIGNATURE_MAX_HEIGHT);
            Bitmap bitmap = Bitmap.createScaledBitmap(b, (int) (tw / scale), (int) (th / scale), true);
            b.recycle();
            b = bitmap;
        }
        return b;
    }

    private void drawGuideLine(Canvas canvas) {
        final int width = getWidth();
        // The icon's bottom-right corner sits on the right end of the line drawn at three quarters
        // of the height.
        float y = getHeight() * 0.75f;
        canvas.drawLine(0, y, width, y, getGuideLinePaint());
        if (penDrawable == null) {
            penDrawable = getPenDrawable();
        }
        canvas.save();
        canvas.translate(width - penSize, y - penSize);
        penDrawable.draw(canvas);
        canvas.restore();
    }

    /**
     * Centers src on a white bitmap with width-to-height ratio PDF_ASPECT, adding width when src
     * is too tall and height when too wide. For 300 by 200, the ratio 1.5 is below 2.33, giving
     * 466 by 200 with src at x 83. For 700 by 200, the result is 700 by 300 with src at y 50.2.
     * src is recycled.
     */
    private Bitmap padToAspect(Bitmap src) {
        int w = src.getWidth(), h = src.getHeight();
        float scale = w / (float) h;
        boolean flag = scale < PDF_ASPECT;
        float sw = flag ? h * PDF_ASPECT : w;
        float sh = flag ? h : sw / PDF_ASPECT;
        Bitmap b = Bitmap.createBitmap((int) sw, (int) sh, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.WHITE);
        if (flag) {
            c.drawBitmap(src, (sw - w) / 2, 0, null);
        } else {
            c.drawBitmap(src, 0, (sh - h) / 2, null);
        }
        src.recycle();
        return b;
    }

    private static final float PDF_ASPECT = 2.33f;

}
