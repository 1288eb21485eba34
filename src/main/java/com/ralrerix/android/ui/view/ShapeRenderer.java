/*
 * Replays frames of numbered drawing commands onto an Android Canvas, with one shared Path and
 * Paint carrying state from command to command. Path commands build the path, and later fill,
 * stroke and style commands paint whatever it holds at that moment. draw() holds drawLock and then
 * either replays every frame directly or, when caching is on, adds commands to an offscreen bitmap
 * in steps bounded by currentIndex and limit. Commands in a frame marked dirty blend start and end
 * values by progress, so an animation redraws them for each step. The vector and polygon helpers
 * compute intersections, inset limits and inset corners for the shaded polygon command and the
 * bevelled rectangle command.
 */
package com.ralrerix.android.ui.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.Log;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.ui.controller.GraphViewController;
import com.ralrerix.android.utils.FontUtils;
import com.ralrerix.android.utils.logging.MstrLog;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

/**
 * draw and reset each hold the single drawLock permit for their whole run, so a reset cannot clear
 * paint, path, frames and styles while commands are being replayed.
 */
public class ShapeRenderer {
    /**
     * Status codes set by intersectSegments: -1 for collinear segments, 0 for parallel lines, 1
     * when the crossing lies within both segments, and 2 when the lines cross outside at least one
     * of them.
     */
    public static class IntersectionResult {
        /**
         * This is the caller's xset object. It is filled with the crossing only for status 1 and
         * 2, and is returned unchanged otherwise.
         */
        public PointF point;
        public int status;

        public IntersectionResult(int status, PointF point) {
            this.status = status;
            this.point = point;
        }
    }

    /**
     * Result of computeConvexity and findOffsetLimit. convex is true when at least one candidate
     * offset was found, and offset is the smallest such candidate; it stays at 1E10 when there was
     * none.
     */
    public static class ConvexityResult {
        public double offset;
        public boolean convex;

        public ConvexityResult(boolean convex, double offset) {
            super();
            this.convex = convex;
            this.offset = offset;
        }
    }

    /**
     * Result of computeArcTangent. Despite its name, angle holds the signed radius of the fitted
     * circle. valid is false only for overlapping parallel lines, and point is the circle's
     * centre.
     */
    public static class ArcResult {
        public double angle;
        public boolean valid;
        public PointF point;

        public ArcResult(double angle, boolean valid, PointF point) {
            super();
            this.angle = angle;
            this.valid = valid;
            this.point = point;
        }
    }

    /**
     * Frames are replayed in list order. Each frame's items are its commands, and its dirty flag
     * marks it as animated.
     */
    public ArrayList<ViewState> frames;
    public String name;
    public int width, height;
    public int graphType;
    /**
     * Each style command looks up its entry here through dialogState.formatIndex.
     */
    public ArrayList<DashEffects> styles;
    /**
     * Many commands replace this with a new Paint, so a stroke width or join set earlier does not
     * survive a style command.
     */
    public Paint paint;
    /**
     * The path commands build this path and the fill, stroke and style commands paint it.
     * drawPolygon and drawPolyline also overwrite it.
     */
    public Path path;
    public final Semaphore drawLock = new Semaphore(1);
    public int bufferIndex = 0;
    /**
     * Set by the translate-and-rotate command and read by the text command when repeatCount is 2
     * to 6.
     */
    protected PointF origin;
    protected int currentIndex; // frame currently being drawn in cached mode
    protected int limit; // upper bound of the command index drawn for the current frame
    /**
     * Makes needsCachedLayer report pending work for one call; drawCached clears it again.
     */
    protected boolean forceRedraw;
    /**
     * Join index: 0 is miter, 1 bevel and 2 round. It is remembered so setStrokeStyle can reapply
     * it to its fresh Paint.
     */
    protected int strokeJoin;
    /**
     * Blend factor for dirty frames: 0 gives the start values and 1 the end values. Dirty frames
     * are only drawn while it lies in (0, 1].
     */
    protected double progress;
    protected boolean cacheEnabled;
    /**
     * Index of the last frame written into cachedBitmap, or -1 when nothing is cached yet.
     */
    protected int cachedIndex;
    /**
     * Holds the accumulated rendering, width by height pixels. drawCached creates it lazily.
     */
    protected Bitmap cachedBitmap;
    /**
     * Index of the last command of frame cachedIndex already in cachedBitmap, so the next pass
     * resumes after it.
     */
    protected int lastDrawnIndex;
    protected Canvas cacheCanvas;

    /**
     * When true, drawPath renders through a temporary bitmap. The restore command and command 11
     * turn it off.
     */
    protected boolean offscreen;

    /**
     * paint must exist before resetFields runs, because resetFields sets its flags.
     */
    public ShapeRenderer() {
        paint = new Paint();
        path = new Path();
        resetFields();
    }

    public void reset() {
        Log.d("GraphPerformanceTest", Thread.currentThread().getName() + "   Reset start!");

        // If the wait is interrupted, the interrupt flag is restored and nothing is cleared.
        try {
            drawLock.acquire();
        } catch (InterruptedException ex) {
            MstrLog.ignoreThrowable(ex);
            Thread.currentThread().interrupt();
            return;
        }

        // A fresh Paint drops any shader, path effect or xfermode left by earlier commands.
        paint = new Paint();
        path.reset();
        resetFields();

        drawLock.release();
        Log.d("GraphPerformanceTest", Thread.currentThread().getName() + "   Reset finished!");

    }

    /**
     * Returns every index to the -1 sentinel and drops frames, styles, origin and the cached
     * bitmap. width and height must be set to positive values again before a cached draw or an
     * offscreen drawPath, since both create bitmaps of that size.
     */
    protected void resetFields() {
        width = -1;
        height = -1;
        name = null;
        // The ordinal of MITER is 0, which matches case 0 of the join switches used by the
        // strokeJoin and setStrokeStyle commands.
        strokeJoin = Paint.Join.MITER.ordinal();
        offscreen = false;

        cacheEnabled = false;

        currentIndex = -1;
        limit = -1;
        cachedIndex = -1;
        lastDrawnIndex = -1;
        cachedBitmap = null;
        forceRedraw = false;
        frames = null;
        styles = null;

        origin = null;
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * Returns true only when currentIndex names an existing frame and that frame is dirty or a
     * redraw was forced. Example: currentIndex 3 with two frames gives false, so drawCached just
     * shows the existing bitmap.
     */
    protected boolean needsCachedLayer() {
        if (currentIndex == -1)
            return false;
        if (frames == null)
            return false;
        if (currentIndex >= frames.size())
            return false;

        return forceRedraw || frames.get(currentIndex).dirty;
    }

    /**
     * Each row lists x,y vertex pairs on a grid from -100 to 100, and getShapePoints scales them
     * by size / 100 around a centre. Row 4 is empty because getShapePoints builds the square for
     * shape 4 itself. Valid indexes are 0 to 10.
     */
    public static final double[][] shapeTemplates =
            {
                    {-100, -100, 100, -100, 100, 100, -100, 100},
                    {-80, -100, 0, -20, 80, -100, 100, -80, 20, 0, 100, 80, 80, 100, 0, 20, -80, 100, -100, 80,
                            -20, 0, -100, -80},
                    {-33, -100, 33, -100, 33, -33, 100, -33, 100, 33, 33, 33, 33, 100, -33, 100, -33, 33, -100,
                            33, -100, -33, -33, -33},
                    {-50, -100, 50, -100, 50, -50, 100, -50, 100, 50, 50, 50, 50, 100, -50, 100, -50, 50, -100,
                            50, -100, -50, -50, -50},
                    {},
                    {0, -100, 100, 0, 0, 100, -100, 0},
                    {0, -100, 100, 100, -100, 100},
                    {-100, -100, 100, -100, 100, 100, -100, 100},
                    {0, -100, 23, -31, 95, -31, 36, 12, 59, 81, 0, 38, -59, 81, -36, 12, -95, -31, -23, -31},
                    {0, -60, 100, -100, 100, 100, -100, 100, -100, -100, 0, -60, 0, 100},
                    {-100, -100, 0, -50, 100, -100, 50, 0, 100, 100, 0, 50, -100, 100, -50, 0}
            };

    /**
     * Uses a per-axis tolerance of 0.01, so (1, 1) and (1.005, 0.995) count as the same point.
     */
    public boolean isSamePoint(PointF a, PointF b) {
        return Math.abs(a.x - b.x) < 0.01 && Math.abs(a.y - b.y) < 0.01;
    }

    // dot product
    public float dot(PointF p1, PointF p2) {
        return p1.x * p2.x + p1.y * p2.y;
    }

    // angle between two vectors
    public double angleBetween(PointF p1, PointF p2) {
        // Float rounding can push the cosine just past ±1, where Math.acos would give NaN.
        // Clamping keeps the result in [0, π]. A zero-length vector still gives NaN, because the
        // division becomes 0 / 0.
        double cos = dot(p1, p2) / Math.sqrt(lengthSquared(p1) * lengthSquared(p2));
        if (cos > 1.0)
            cos = 1;
        if (cos < -1.0) {
            cos = -1;
        }
        return Math.acos(cos);
    }

    /**
     * Throws ArrayIndexOutOfBoundsException for ids outside 0..10.
     */
    double[] getShapeTemplate(int id) {
        return shapeTemplates[id];
    }

    /**
     * Returns false when the wait for the lock was interrupted or a dirty frame was skipped, and
     * true otherwise.
     */
    public boolean draw(Canvas canvas) {
        // Clears no flags and adds antialiasing and bitmap filtering to everything drawn on this
        // canvas.
        PaintFlagsDrawFilter filter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.setDrawFilter(filter);
        try {
            Log.d("GraphPerformanceTest", "Draw Start");
            drawLock.acquire();

        } catch (InterruptedException ex) {
            MstrLog.ignoreThrowable(ex);
            Thread.currentThread().interrupt();
            return false;
        }
        // In cached mode, the lock is released only after drawCached has finished with the shared
        // path, paint and cache.
        if (cacheEnabled) {
            boolean drawn = drawCached(canvas);
            drawLock.release();
            return drawn;
        } else {
            // Each direct replay starts with a fresh Paint and an empty path, so state from the
            // previous draw never reaches the first commands.
            paint = new Paint();
            path.reset();
            for (int i = 0; frames != null && i < frames.size(); i++) {
                if (frames.get(i).items != null) {
                    for (int j = 0; j < frames.get(i).items.size(); j++) {
                        // The replay stops at the first command of a dirty frame while progress is
                        // outside (0, 1]. Frames before it are already on the canvas, and false is
                        // returned. Example: progress 0 with one clean frame followed by one dirty
                        // frame draws the clean frame and returns false.
                        if (frames.get(i).dirty && (progress <= 0 || progress > 1)) {
                            drawLock.release();
                            return false;
                        }
                        // The frame's dirty flag is passed as setState, so animated frames take
                        // blended values.
                        drawCommand(frames.get(i).items.get(j), canvas, frames.get(i).dirty);
                    }
                }
            }

            Log.d("GraphPerformanceTest", "Draw finish");
            drawLock.release();
            return true;
        }
    }

    /**
     * Adds commands to cachedBitmap in steps and copies the bitmap to the canvas. For a clean
     * frame it draws commands lastDrawnIndex + 1 up to limit - 1 into the cache. For a dirty frame
     * it first completes the earlier frames, snapshots the cache and draws the current and later
     * frames over it. It then shows the result and restores the snapshot, so each animation step
     * starts again from the static content.
     */
    protected boolean drawCached(Canvas canvas) {
        // With nothing new to draw, the existing cache is shown as it is, or nothing if none
        // exists yet.
        if (!needsCachedLayer()) {
            if (cachedBitmap != null) {
                canvas.drawBitmap(cachedBitmap, new Matrix(), null);
            }
            return true;
        }
        forceRedraw = false; // One time only

        Bitmap newBitmap;

        // This is the same progress gate as in draw. The last cached image is still shown, but
        // false reports that the animated part was skipped.
        if (frames.get(currentIndex).dirty && (progress <= 0 || progress > 1)) {
            if (cachedBitmap != null) {
                canvas.drawBitmap(cachedBitmap, new Matrix(), null);
            }
            return false;
        }

        // Requires width and height to be positive.
        if (cachedBitmap == null) {
            cachedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            cacheCanvas = new Canvas(cachedBitmap);
        }

        if (frames.get(currentIndex).dirty) {
            // Completes the frames from cachedIndex (or 0) up to the one before currentIndex,
            // resuming each at command lastDrawnIndex + 1.
            for (int i = (cachedIndex > -1 ? cachedIndex : 0); i < currentIndex; i++) {
                for (int j = lastDrawnIndex + 1; j < frames.get(i).items.size(); j++) {
                    drawCommand(frames.get(i).items.get(j), cacheCanvas, frames.get(i).dirty);
                }
            }

            cachedIndex = currentIndex;
            lastDrawnIndex = 0;

            // keep the cache without the animated frames so it can be restored afterwards
            newBitmap = cachedBitmap.copy(Bitmap.Config.ARGB_8888, true);

            // The animated frames start from an empty path and a fresh Paint, not from whatever
            // the static commands left behind.
            path.reset();
            paint = new Paint();

            // Every frame from currentIndex to the end is drawn on top of the snapshot, each with
            // its own dirty flag.
            for (int i = currentIndex; i < frames.size(); i++) {
                for (int j = 0; j < frames.get(i).items.size(); j++) {
                    drawCommand(frames.get(i).items.get(j), cacheCanvas, frames.get(i).dirty);
                }
            }
        } else {
            // With nothing cached yet, the first pass starts clean. Otherwise the path and paint
            // left by the previous pass are kept, so a path started in earlier commands of the
            // frame can still be filled by later ones.
            if (cachedIndex == -1) {
                path.reset();
                paint = new Paint();
            }

            // Example: lastDrawnIndex 4 and limit 9 draw commands 5 to 8 and set lastDrawnIndex to
            // 8. A later call with limit 12 then draws 9 to 11.
            for (int j = lastDrawnIndex + 1; j < frames.get(currentIndex).items.size()
                    && j < limit; j++) {
                drawCommand(frames.get(currentIndex).items.get(j), cacheCanvas, frames.get(currentIndex).dirty);
            }

            cachedIndex = currentIndex;
            lastDrawnIndex = limit - 1;
            newBitmap = null;
        }

        canvas.drawBitmap(cachedBitmap, new Matrix(), null);

        // The cache is replaced by a copy of the snapshot and cacheCanvas is pointed at it. This
        // removes the animated overlay drawn above before the next step.
        if (frames.get(currentIndex).dirty) {
            cachedBitmap = newBitmap.copy(Bitmap.Config.ARGB_8888, true);
            cacheCanvas.setBitmap(cachedBitmap);
        }

        return true;
    }

    /**
     * Runs one command, chosen by selectedIndex. With setState true, most geometry is blended as
     * start * (1 - progress) + end * progress; for example, start 10, end 30 and progress 0.25
     * give 15. With false, the fixed values are used. Path commands only change the shared path
     * and paint commands draw it, so their order inside a frame matters.
     */
    public void drawCommand(GroupbySelection cmd, Canvas canvas, boolean setState) {
        // A dirty command at progress 0 draws nothing and changes no state.
        if (setState && (progress == 0)) {
            return;
        }

        switch (cmd.selectedIndex) {
            case 1: // graphicsSave:
                // Must be paired with a later restore command, which also ends offscreen drawing.
                canvas.save();
                break;

            case 2: // graphicsRestore:
                canvas.restore();
                offscreen = false;
                break;

            case 11:
                offscreen = false;
                break;

            case 12: // scale
                canvas.scale((float) cmd.dialogState.pointX, (float) cmd.dialogState.pointY);
                break;

            case 13: // translate and rotate
            {
                float tx = (float) cmd.dialogState.pointX;
                float ty = (float) cmd.dialogState.pointY;
                float degrees = (float) Math.toDegrees(cmd.dialogState.radian);
                // Remembered so that text commands can draw relative to this point.
                origin = new PointF(tx, ty);
                canvas.translate(tx, ty);
                // The rotation comes after the translation, so it turns around the translated
                // point. radian is in radians.
                canvas.rotate(degrees);
            }
            break;

            case 101: // pathNew:
                if (path != null)
                    path.reset();
                else
                    path = new Path();

                break;

            case 102: // close current path
                path.close();
                break;

            case 111: // moveTo
                if (!setState) {
                    float x = (float) cmd.dialogState.pointX;
                    float y = (float) cmd.dialogState.pointY;
                    path.moveTo(x, y);
                } else {
                    // ca 0 moves in a straight line. Otherwise the point is rotated from its
                    // start position (xValues[0], yValues[0]) to its end position (xValues[1],
                    // yValues[1]) around the pivot (bpxValues[0], bpyValues[0]).
                    if (cmd.dialogState.ca == 0) {
                        float y = (float) (cmd.dialogState.xValues[0] * (1 - progress) + cmd.dialogState.xValues[1] * progress);
                        float x = (float) (cmd.dialogState.yValues[0] * (1 - progress) + cmd.dialogState.yValues[1] * progress);
                        // The value named y comes from xValues and is passed as the x coordinate.
                        path.moveTo(y, x);
                    } else {
                        // edge1 and edge2 are the distances from the pivot to the start and end
                        // positions, and edge3 is the distance between the two positions. If edge1
                        // or edge2 is zero, the angle becomes NaN.
                        double edge1 = Math.sqrt((cmd.dialogState.xValues[0] - cmd.dialogState.bpxValues[0])
                                * (cmd.dialogState.xValues[0] - cmd.dialogState.bpxValues[0])
                                + (cmd.dialogState.yValues[0] - cmd.dialogState.bpyValues[0])
                                * (cmd.dialogState.yValues[0] - cmd.dialogState.bpyValues[0]));
                        double edge2 = Math.sqrt((cmd.dialogState.xValues[1] - cmd.dialogState.bpxValues[0])
                                * (cmd.dialogState.xValues[1] - cmd.dialogState.bpxValues[0])
                                + (cmd.dialogState.yValues[1] - cmd.dialogState.bpyValues[0])
                                * (cmd.dialogState.yValues[1] - cmd.dialogState.bpyValues[0]));
                        double edge3 = Math.sqrt((cmd.dialogState.xValues[0] - cmd.dialogState.xValues[1])
                                * (cmd.dialogState.xValues[0] - cmd.dialogState.xValues[1])
                                + (cmd.dialogState.yValues[0] - cmd.dialogState.yValues[1])
                                * (cmd.dialogState.yValues[0] - cmd.dialogState.yValues[1]));
                        // angle at the pivot between start and end position (law of cosines)
                        double cosPivot = (edge1 * edge1 + edge2 * edge2 - edge3 * edge3) / (edge1 * 2 * edge2);
                        double angle = Math.acos(cosPivot);
                        // acos only gives angles up to π, so the start point is rotated by that
                        // angle and its x is compared with xValues[1]. A mismatch beyond 0.01
                        // means the turn goes the other way, and 6.2831852 minus the angle is
                        // used. Example: start (0, 1), pivot (0, 0) and end (1, 0) give angle π/2
                        // and check -2, so the angle becomes 3π/2, and rotating (0, 1) by that
                        // lands on (1, 0).
                        double check = (cmd.dialogState.xValues[0] - cmd.dialogState.bpxValues[0]) * Math.cos(angle)
                                - (cmd.dialogState.yValues[0] - cmd.dialogState.bpyValues[0]) * Math.sin(angle)
                                + cmd.dialogState.bpxValues[0] - cmd.dialogState.xValues[1];
                        if (check < -0.01 || check > 0.01)
                            angle = 6.2831852 - angle;
                        // Rotating by angle * progress moves the point along a circle around the
                        // pivot, from the start position at progress 0 to the end position at
                        // progress 1.
                        float x = (float) ((cmd.dialogState.xValues[0] - cmd.dialogState.bpxValues[0])
                                * Math.cos(angle * progress) - (cmd.dialogState.yValues[0] - cmd.dialogState.bpyValues[0])
                                * Math.sin(angle * progress) + cmd.dialogState.bpxValues[0]);
                        float y = (float) ((cmd.dialogState.yValues[0] - cmd.dialogState.bpyValues[0])
                                * Math.cos(angle * progress)
                                + (cmd.dialogState.xValues[0] - cmd.dialogState.bpxValues[0]) * Math.sin(angle * progress) + cmd.dialogState.bpyValues[0]);
                        path.moveTo(x, y);
                    }
                }
                break;

            case 112: // lineTo
                if (!setState) {
                    float x = (float) cmd.dialogState.pointX;
                    float y = (float) cmd.dialogState.pointY;
                    path.lineTo(x, y);
                } else {
                    // Uses the same blending and pivot rotation as moveTo, but the direction check
                    // below allows 0.02 instead of 0.01.
                    if (cmd.dialogState.ca == 0) {
                        float y = (float) (cmd.dialogState.xValues[0] * (1 - progress) + cmd.dialogState.xValues[1] * progress);
                        float x = (float) (cmd.dialogState.yValues[0] * (1 - progress) + cmd.dialogState.yValues[1] * progress);
                        path.lineTo(y, x);
                    } else {
                        double edge1 = Math.sqrt((cmd.dialogState.xValues[0] - cmd.dialogState.bpxValues[0])
                                * (cmd.dialogState.xValues[0] - cmd.dialogState.bpxValues[0])
                                + (cmd.dialogState.yValues[0] - cmd.dialogState.bpyValues[0])
                                * (cmd.dialogState.yValues[0] - cmd.dialogState.bpyValues[0]));
                        double edge2 = Math.sqrt((cmd.dialogState.xValues[1] - cmd.dialogState.bpxValues[0])
                                * (cmd.dialogState.xValues[1] - cmd.dialogState.bpxValues[0])
                                + (cmd.dialogState.yValues[1] - cmd.dialogState.bpyValues[0])
                                * (cmd.dialogState.yValues[1] - cmd.dialogState.bpyValues[0]));
                        double edge3 = Math.sqrt((cmd.dialogState.xValues[0] - cmd.dialogState.xValues[1])
                                * (cmd.dialogState.xValues[0] - cmd.dialogState.xValues[1])
                                + (cmd.dialogState.yValues[0] - cmd.dialogState.yValues[1])
                                * (cmd.dialogState.yValues[0] - cmd.dialogState.yValues[1]));
                        // angle at the pivot between start and end position (law of cosines)
                        double cosPivot = (edge1 * edge1 + edge2 * edge2 - edge3 * edge3) / (edge1 * 2 * edge2);
                        double angle = Math.acos(cosPivot);
                        double check = (cmd.dialogState.xValues[0] - cmd.dialogState.bpxValues[0]) * Math.cos(angle)
                                - (cmd.dialogState.yValues[0] - cmd.dialogState.bpyValues[0]) * Math.sin(angle)
                                + cmd.dialogState.bpxValues[0] - cmd.dialogState.xValues[1];
                        if (check < -0.02 || check > 0.02)
                            angle = 6.2831852 - angle;
                        float x = (float) ((cmd.dialogState.xValues[0] - cmd.dialogState.bpxValues[0])
                                * Math.cos(angle * progress) - (cmd.dialogState.yValues[0] - cmd.dialogState.bpyValues[0])
                                * Math.sin(angle * progress) + cmd.dialogState.bpxValues[0]);
                        float y = (float) ((cmd.dialogState.yValues[0] - cmd.dialogState.bpyValues[0])
                                * Math.cos(angle * progress)
                                + (cmd.dialogState.xValues[0] - cmd.dialogState.bpxValues[0]) * Math.sin(angle * progress) + cmd.dialogState.bpyValues[0]);
                        path.lineTo(x, y);
                    }
                }
                break;

            case 113: // curveTo
                if (!setState) {
                    float x = (float) cmd.dialogState.pointX;
                    float y = (float) cmd.dialogState.pointY;
                    float x1 = (float) cmd.dialogState.cp1X;
                    float y1 = (float) cmd.dialogState.cp1Y;
                    float x2 = (float) cmd.dialogState.cp2X;
                    float y2 = (float) cmd.dialogState.cp2Y;
                    path.cubicTo(x1, y1, x2, y2, x, y);
                } else {
                    // The end point and both control points are blended independently, so the
                    // curve morphs between its start and end shapes.
                    float x = (float) (cmd.dialogState.xValues[0] * (1 - progress) + cmd.dialogState.xValues[1]
                            * progress);
                    float y = (float) (cmd.dialogState.yValues[0] * (1 - progress) + cmd.dialogState.yValues[1]
                            * progress);
                    float x1 = (float) (cmd.dialogState.cp1XValues[0] * (1 - progress) + cmd.dialogState.cp1XValues[1]
                            * progress);
                    float y1 = (float) (cmd.dialogState.cp1YValues[0] * (1 - progress) + cmd.dialogState.cp1YValues[1]
                            * progress);
                    float x2 = (float) (cmd.dialogState.cp2XValues[0] * (1 - progress) + cmd.dialogState.cp2XValues[1]
                            * progress);
                    float y2 = (float) (cmd.dialogState.cp2YValues[0] * (1 - progress) + cmd.dialogState.cp2YValues[1]
                            * progress);
                    path.cubicTo(x1, y1, x2, y2, x, y);
                }
                break;

            case 121: // rectTo
                // The rectangle is added as its own closed contour running counterclockwise, with
                // w and h measured from (x, y).
                if (!setState) {
                    float x = (float) cmd.dialogState.pointX;
                    float y = (float) cmd.dialogState.pointY;
                    float w = (float) cmd.dialogState.rectWidth;
                    float h = (float) cmd.dialogState.rectHeight;
                    RectF r = new RectF(x, y, x + w, y + h);
                    path.addRect(r, Path.Direction.CCW);
                } else {
                    float x = (float) (cmd.dialogState.xValues[0] * (1 - progress) + cmd.dialogState.xValues[1]
                            * progress);
                    float y = (float) (cmd.dialogState.yValues[0] * (1 - progress) + cmd.dialogState.yValues[1]
                            * progress);
                    float w = (float) (cmd.dialogState.widthValues[0] * (1 - progress) + cmd.dialogState.widthValues[1]
                            * progress);
                    float h = (float) (cmd.dialogState.heightValues[0] * (1 - progress) + cmd.dialogState.heightValues[1]
                            * progress);
                    path.addRect(new RectF(x, y, x + w, y + h), Path.Direction.CCW);
                }
                break;

            case 122: // arc
                if (!setState) {
                    float centerX = (float) cmd.dialogState.pointX;
                    float centerY = (float) cmd.dialogState.pointY;
                    float radius = (float) cmd.dialogState.radius;
                    float startAngle = (float) cmd.dialogState.startAngle;
                    float endAngle = (float) cmd.dialogState.endAngle;
                    float deltaAngle = endAngle - startAngle;

                    // antiClockwise 1 forces the sweep into (-2π, 0] and any other value forces it into
                    // [0, 2π). For example, start 0 and end π/2 with antiClockwise 1 sweep -3π/2, which
                    // is -270°. Angles arrive in radians, and Path.arcTo takes degrees.
                    if (cmd.dialogState.antiClockwise == 1) {
                        while (deltaAngle > 0) {
                            deltaAngle -= 6.2831852;
                        }
                    } else {
                        while (deltaAngle < 0) {
                            deltaAngle += 6.2831852;
                        }
                    }

                    RectF oval = new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
                    float deltaAngleD = (float) Math.toDegrees(deltaAngle);
                    float startAngleD = (float) Math.toDegrees(startAngle);
                    // arcTo without forceMoveTo joins the arc to the path's current point with a
                    // straight line.
                    path.arcTo(oval, startAngleD, deltaAngleD);
                } else {
                    float centerX = (float) (cmd.dialogState.xValues[0] * (1 - progress) + cmd.dialogState.xValues[1]
                            * progress);
                    float centerY = (float) (cmd.dialogState.yValues[0] * (1 - progress) + cmd.dialogState.yValues[1]
                            * progress);
                    float radius = (float) (cmd.dialogState.radiusValues[0] * (1 - progress) + cmd.dialogState.radiusValues[1]
                            * progress);
                    float startAngle = (float) (cmd.dialogState.startAngleValues[0] * (1 - progress) + cmd.dialogState.startAngleValues[1]
                            * progress);
                    float endAngle = (float) (cmd.dialogState.endAngleValues[0] * (1 - progress) + cmd.dialogState.endAngleValues[1]
                            * progress);
                    float deltaAngle = endAngle - startAngle;

                    // The blended angles get the same sweep normalisation as the fixed angles
                    // above.
                    if (cmd.dialogState.antiClockwise == 1) {
                        while (deltaAngle > 0) {
                            deltaAngle -= 6.2831852;
                        }
                    } else {
                        while (deltaAngle < 0) {
                            deltaAngle += 6.2831852;
                        }
                    }

                    RectF oval = new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
                    float deltaAngleD = (float) Math.toDegrees(deltaAngle);
                    float startAngleD = (float) Math.toDegrees(startAngle);
                    path.arcTo(oval, startAngleD, deltaAngleD);
                }
                break;
            case 132: // polygon
                // Only animated frames draw this mark; with setState false, nothing happens.
                if (setState) {
                    double angle = cmd.dialogState.angleValues[0] * (1 - progress) + cmd.dialogState.angleValues[1] * progress;
                    // needleSize is the distance from the pivot to the mark's centre. markSize is
                    // the half size passed to getShapePoints, and markShape selects the template
                    // row.
                    double a = cmd.dialogState.needleSize;
                    double x0 = cmd.dialogState.bpxValues[0];
                    double y0 = cmd.dialogState.bpyValues[0];
                    float marginRatio = (float) cmd.dialogState.markSize;
                    int cornerAngle = cmd.dialogState.markShape;
                    // Screen y grows downward, so subtracting the sine makes the angle turn
                    // counterclockwise on screen around (bpxValues[0], bpyValues[0]).
                    PointF root = new PointF((float) (x0 + a * Math.cos(angle)), (float) (y0 - a * Math.sin(angle)));

                    // drawPolygon only replaces the shared path with the closed mark outline; a
                    // later fill or style command paints it.
                    ArrayList<PointF> points = getShapePoints(cornerAngle, root, marginRatio);
                    drawPolygon(canvas, points, false, false);
                }
                break;

            case 302: // strokeWidth
            {
                float strokeWidth = (float) cmd.dialogState.lineWidth;
                paint.setStrokeWidth(strokeWidth);
            }
            break;

            case 303: // strokeJoin
                // Any other value is still stored, but it leaves the current paint's join
                // unchanged.
                strokeJoin = cmd.dialogState.type;
                switch (strokeJoin) {
                    case 0: // Miter
                        paint.setStrokeJoin(Paint.Join.MITER);
                        break;
                    case 1: // Bevel
                        paint.setStrokeJoin(Paint.Join.BEVEL);
                        break;
                    case 2: // Round
                        paint.setStrokeJoin(Paint.Join.ROUND);
                        break;
                }
                break;

            case 401: // fill
                paint.setStyle(Paint.Style.FILL);
                // setFlags replaces all flags with antialiasing alone.
                paint.setFlags(Paint.ANTI_ALIAS_FLAG);
                drawPath(canvas, path, paint);
                break;

            case 402: // stroke
                paint.setStyle(Paint.Style.STROKE);
                paint.setFlags(Paint.ANTI_ALIAS_FLAG);
                drawPath(canvas, path, paint);
                break;

            case 501: // fillWithColorStyle
            {
                DashEffects colorStyle = styles.get(cmd.dialogState.formatIndex);
                paint = new Paint();

                // hep 1 skips the fill. Otherwise each colour channel is scaled by darkerFactor and
                // the alpha comes from strokeCap. For example, red 200 with darkerFactor 0.5 gives 100.
                if (cmd.dialogState.hep != 1) {
                    int r = (int) (Color.red(colorStyle.strokeColor) * cmd.dialogState.darkerFactor);
                    int g = (int) (Color.green(colorStyle.strokeColor) * cmd.dialogState.darkerFactor);
                    int b = (int) (Color.blue(colorStyle.strokeColor) * cmd.dialogState.darkerFactor);

                    paint.setARGB(colorStyle.strokeCap, r, g, b);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setFlags(Paint.ANTI_ALIAS_FLAG);
                    drawPath(canvas, path, paint);
                }
            }
            break;

            case 503: // fillRectWithShadowStyle
            {
                // The rectangle built below only positions the gradient in drawFill. What actually
                // gets painted is the shared path.
                DashEffects shadowStyle = styles.get(cmd.dialogState.formatIndex);
                paint = new Paint();

                float x, y, w, h, alpha;
                if (!setState) {
                    x = (float) cmd.dialogState.pointX;
                    y = (float) cmd.dialogState.pointY;
                    w = (float) cmd.dialogState.rectWidth;
                    h = (float) cmd.dialogState.rectHeight;
                    alpha = (float) cmd.dialogState.darkerFactor;
                } else {
                    alpha = (float) cmd.dialogState.darkerFactor;
                    x = (float) (cmd.dialogState.xValues[0] * (1 - progress) + cmd.dialogState.xValues[1] * progress);
                    y = (float) (cmd.dialogState.yValues[0] * (1 - progress) + cmd.dialogState.yValues[1] * progress);
                    w = (float) (cmd.dialogState.widthValues[0] * (1 - progress) + cmd.dialogState.widthValues[1] * progress);
                    h = (float) (cmd.dialogState.heightValues[0] * (1 - progress) + cmd.dialogState.heightValues[1] * progress);
                }
                // When the width or height is below one pixel, the command ends without drawing.
                if (w < 1 || h < 1)
                    return;

                // Sizes are rounded down to whole pixels, so 10.7 becomes 10.
                w = (float) Math.floor(w);
                h = (float) Math.floor(h);

                RectF r = new RectF(x, y, x + w, y + h);
                // With leftInset 4, the path is first painted white at strokeCap alpha, and the
                // gradient is then laid over it.
                if (shadowStyle.leftInset != 4) {
                    drawFill(canvas, shadowStyle, r, alpha);
                } else {
                    drawHighlight(canvas, shadowStyle);
                    drawFill(canvas, shadowStyle, r, alpha);
                }
            }
            break;

            case 511: // fillPolygonWithShadowStyle
            {
                DashEffects shadowShapeStyle = styles.get(cmd.dialogState.formatIndex);
                paint = new Paint();
                // Point group 0 holds the start outline. It is cloned so that blending and
                // splitting never change the command's own list.
                ArrayList<PointF> pths = (ArrayList<PointF>) cmd.dialogState.pointGroups.get(0).clone();

                if (setState) {
                    // Point group 1 holds the end outline. The loop walks over group 1's size, so
                    // group 1 must not have more points than group 0.
                    ArrayList<PointF> npths = (ArrayList<PointF>) cmd.dialogState.pointGroups.get(1).clone();
                    int size = npths.size();

                    for (int i = 0; i < size; i++) {
                        pths.set(i,
                                new PointF((float) (pths.get(i).x * (1 - progress) + npths.get(i).x * progress),
                                        (float) (pths.get(i).y * (1 - progress) + npths.get(i).y * progress)));
                    }
                }

                // Drops repeated consecutive points and a closing copy of the first point, since
                // zero-length edges would break the intersection and offset calculations.
                pths = removeDuplicatePoints(pths);

                ArrayList<PointF> ppths = (ArrayList<PointF>) pths.clone();
                int prevSize;
                // Each round shades one simple polygon and then continues with the part cut off
                // from it. The loop ends when no crossing is found, the shape yields no offset, or
                // fewer than three points remain.
                while ((prevSize = ppths.size()) >= 3) {
                    // 1. split off a simple polygon at the first self-intersection
                    ArrayList<PointF> aPolygon = ppths;
                    ArrayList<PointF> cPolygon = new ArrayList<PointF>();
                    ArrayList<PointF> dPolygon = new ArrayList<PointF>();
                    boolean brk = false;
                    if (prevSize > 3) {
                        PointF xset = new PointF(0, 0);
                        int start;
                        int last = prevSize - 1;
                        // Edges start→start+1 and end→end+1 are compared for every non-adjacent
                        // pair, stopping at the first crossing that lies inside both segments.
                        for (start = 0; start < prevSize - 2 && !brk; start++) {
                            int end;
                            for (end = start + 2; end < last; end++) {
                                IntersectionResult is = intersectSegments(aPolygon.get(start), aPolygon.get(start + 1),
                                        aPolygon.get(end), aPolygon.get(end + 1), xset, false);
                                xset = is.point;
                                if (is.status == 1) // Intersected
                                {
                                    // cPolygon keeps the outer part: points 0 to start, then the
                                    // crossing, then the points after end. dPolygon keeps the loop
                                    // between them in reverse: the crossing, then points end down
                                    // to start + 1. Example: in four points where edge 0–1 crosses
                                    // edge 2–3 at X, cPolygon is p0, X, p3 and dPolygon is X, p2,
                                    // p1. Points within 0.01 of X are left out, so no zero-length
                                    // edges appear.
                                    for (int i = 0; i <= start; i++) {
                                        if (!isSamePoint(aPolygon.get(i), xset)) {
                                            cPolygon.add(aPolygon.get(i));
                                        }
                                    }
                                    cPolygon.add(xset);
                                    for (int i = end + 1; i < prevSize; i++) {
                                        if (!isSamePoint(aPolygon.get(i), xset)) {
                                            cPolygon.add(aPolygon.get(i));
                                        }
                                    }

                                    dPolygon.add(xset);
                                    for (int i = end; i > start; i--) {
                                        if (!isSamePoint(aPolygon.get(i), xset)) {
                                            dPolygon.add(aPolygon.get(i));
                                        }
                                    }

                                    brk = true;
                                    break;
                                }
                            }
                            // The closing edge last→0 is tested separately because the inner loop
                            // stops before it. start 0 is skipped here since it shares vertex 0
                            // with that edge.
                            if (start != 0 && !brk) {
                                IntersectionResult is = intersectSegments(aPolygon.get(start), aPolygon.get(start + 1),
                                        aPolygon.get(0), aPolygon.get(last), xset, false);
                                xset = is.point;
                                if (is.status == 1) // Intersected
                                {
                                    for (int i = 0; i <= start; i++) {
                                        cPolygon.add(aPolygon.get(i));
                                    }
                                    cPolygon.add(xset);

                                    dPolygon.add(xset);
                                    for (int i = last; i > start; i--) {
                                        dPolygon.add(aPolygon.get(i));
                                    }

                                    brk = true;
                                }
                            }
                        }
                    }

                    // Without a crossing, the whole outline is shaded and the loop ends after it.
                    if (!brk) {
                        cPolygon = aPolygon;
                    }

                    ArrayList<PointF> shiftPos = new ArrayList<PointF>(), shiftNeg = new ArrayList<PointF>();
                    // The offset is the largest inset before an edge of cPolygon shrinks away; for
                    // a 10 by 10 square it is 5.
                    ConvexityResult shiftCvx = computeConvexity(cPolygon, 0);

                    double shift = shiftCvx.offset;

                    if (!shiftCvx.convex) {
                        break;
                    }

                    // topInset is a percentage, so the square above with topInset 20 gets a bevel
                    // 1 pixel deep.
                    shift = shift * (shadowShapeStyle.topInset * 0.01); // shadow depth

                    int polySize = cPolygon.size();

                    // For each corner, computeOffsetSegment gives the inset corner, stored in
                    // shiftPos, and its foot on the edge to the next corner, stored in shiftNeg.
                    for (int i = 0; i < polySize; i++) {
                        PointF prevPos = cPolygon.get(((i + polySize - 1) % polySize));
                        PointF curPos = cPolygon.get(i);
                        PointF nextPos = cPolygon.get(((i + 1) % polySize));
                        ArrayList<PointF> shpv = computeOffsetSegment(prevPos, curPos, nextPos, shift);
                        PointF apos = shpv.get(0);
                        PointF bpos = shpv.get(1);
                        shiftPos.add(apos);
                        shiftNeg.add(bpos);
                    }

                    for (int i = 0; i < polySize; i++) {
                        // The vector from the inset corner to its foot on edge i→i+1 is that
                        // edge's normal, normalised into pth. Its agreement with the light
                        // direction sets the edge's shade.
                        PointF bpos = new PointF(shiftNeg.get(i).x - shiftPos.get(i).x,
                                shiftNeg.get(i).y - shiftPos.get(i).y);

                        float bl = (float) length(bpos);
                        PointF pth = new PointF(bpos.x / bl, bpos.y / bl);

                        // rightInset gives the light direction in degrees. For example, rightInset
                        // 90 gives (540 - 90) % 360 = 90, so the light vector is (0, 1).
                        double lightAngle = Math.toRadians((540 - shadowShapeStyle.rightInset) % 360);
                        PointF light = new PointF((float) Math.cos(lightAngle), (float) Math.sin(lightAngle));
                        double cs = dot(pth, light);
                        double bright, alpha;
                        // Edges facing away from the light get a grey between 0 and 0.1, and edges
                        // facing it get 0.9 to 1.0; bottomInset scales the alpha as a percentage.
                        // Example: with bottomInset 100, cs 1 gives white at alpha 255, and cs -1
                        // gives black at alpha 102.
                        if (cs < -0.01) {
                            bright = (cs + 1.0) * 0.1;
                            alpha = (Math.abs(cs) + 1.0) * 0.2 * shadowShapeStyle.bottomInset * 0.01;
                        } else {
                            bright = 0.9 + 0.1 * cs;
                            alpha = (0.8 + cs * 0.2) * shadowShapeStyle.bottomInset * 0.01;
                        }

                        int idx = i + 1;
                        idx = (idx == polySize ? idx - polySize : idx);

                        // The band between edge i→i+1 and its inset copy becomes the shared path.
                        path.reset();
                        path.moveTo(cPolygon.get(i).x, cPolygon.get(i).y);
                        path.lineTo(cPolygon.get(idx).x, cPolygon.get(idx).y);
                        path.lineTo(shiftPos.get(idx).x, shiftPos.get(idx).y);
                        path.lineTo(shiftPos.get(i).x, shiftPos.get(i).y);
                        path.close();

                        int color = (int) Math.round(bright * 255.0);
                        if (color > 255 || color < 0)
                            continue;

                        // leftInset 1 fades the band, clipped to it, from opaque at the outer edge
                        // to transparent at the inset corner.
                        if (shadowShapeStyle.leftInset == 1) // fade out
                        {
                            canvas.save();
                            canvas.clipPath(path);
                            int cRgba = Color.argb((int) (alpha * 255.0), color, color, color);
                            int cRgbaa = Color.argb(0, color, color, color);
                            int[] colors = {cRgba, cRgbaa};
                            float[] stops = {0, 1};
                            Shader shader = new LinearGradient(shiftNeg.get(i).x, shiftNeg.get(i).y, shiftPos.get(i).x, shiftPos.get(i).y, colors, stops, Shader.TileMode.MIRROR);
                            paint.setShader(shader);
                            paint.setFlags(Paint.ANTI_ALIAS_FLAG);
                            drawPath(canvas, path, paint);
                            canvas.restore();
                        } else {
                            paint.setARGB((int) (alpha * 255.0), color, color, color);
                            paint.setFlags(Paint.ANTI_ALIAS_FLAG);
                            drawPath(canvas, path, paint);
                        }
                    }
                    // After a split, the cut-off loop is processed in the next round.
                    if (!brk)
                        break;

                    ppths = dPolygon;
                }

                // The shared path is left holding the whole outline, so a following fill or stroke
                // command can paint over the bevel.
                if (pths.size() != 0) {
                    // Outline
                    path.reset();
                    path.moveTo(pths.get(0).x, pths.get(0).y);
                    for (int i = 1; i < pths.size(); i++) {
                        path.lineTo(pths.get(i).x, pths.get(i).y);
                    }
                    path.close();
                }
            }
            break;

            case 512:
            {
                // Paints gradients over the shared path, clipped to it. The rectangle is used only
                // for gradient geometry.
                DashEffects fillStyle = styles.get(cmd.dialogState.formatIndex);
                paint = new Paint();

                float ax, ay, aw, ah;
                int ashapeNo;
                if (!setState) {
                    ax = (float) cmd.dialogState.pointX;
                    ay = (float) cmd.dialogState.pointY;
                    aw = (float) cmd.dialogState.rectWidth;
                    ah = (float) cmd.dialogState.rectHeight;
                    ashapeNo = cmd.dialogState.circularShape;
                } else {
                    ax = (float) (cmd.dialogState.xValues[0] * (1 - progress) + cmd.dialogState.xValues[1] * progress);
                    ay = (float) (cmd.dialogState.yValues[0] * (1 - progress) + cmd.dialogState.yValues[1] * progress);
                    aw = (float) (cmd.dialogState.widthValues[0] * (1 - progress) + cmd.dialogState.widthValues[1] * progress);
                    ah = (float) (cmd.dialogState.heightValues[0] * (1 - progress) + cmd.dialogState.heightValues[1] * progress);
                    // Animated frames always use shape 1 for the glow size below.
                    ashapeNo = 1;
                }

                RectF paintRect = new RectF(ax, ay, ax + aw, ay + ah);
                canvas.save();
                // The clip keeps each gradient inside the path. Every exit below restores it
                // first.
                canvas.clipPath(path);

                // leftInset 3 draws a horizontal black–white–black band across the rectangle.
                if (fillStyle.leftInset == 3) // axial
                {
                    // Opacity is bottomInset as a percentage times strokeCap / 255, and the white
                    // stop sits at 1 - topInset / 100. Example: bottomInset 100, strokeCap 255 and
                    // topInset 30 give alpha 255 and stops 0, 0.14, 0.7 and 1.
                    double op = fillStyle.bottomInset * 0.01 * fillStyle.strokeCap / 255.0;
                    double stp = (1.0 - 0.01 * fillStyle.topInset);
                    int mRgba = Color.argb((int) (op * 255.0), 0, 0, 0);
                    int pRgba = Color.argb((int) (op * 255.0), 255, 255, 255);
                    int[] colors = {mRgba, mRgba, pRgba, mRgba};
                    float[] stops = {0, (float) (0.2 * stp), (float) (stp), 1};
                    Shader shader = new LinearGradient(ax, ay, ax + aw, ay, colors, stops, Shader.TileMode.MIRROR);
                    paint.setShader(shader);
                    paint.setFlags(Paint.ANTI_ALIAS_FLAG);

                    drawPath(canvas, path, paint);
                } else {
                    int mRgba = fillStyle.strokeColor;

                    PointF center = new PointF(paintRect.centerX(), paintRect.centerY());
                    // The gradient crosses the rectangle in direction rightInset degrees, passing
                    // through the rectangle's centre.
                    ArrayList<PointF> g = computeGradientEndpoints(paintRect, fillStyle.rightInset, center);
                    PointF start = g.get(0), end = g.get(1);
                    float boldness = (float) (fillStyle.strokeCap / 255.0);
                    float boldSub;
                    // A nonzero fillColor switches to a grey middle colour with weaker shading:
                    // 0.8 of the strength at the ends and half of it in the middle.
                    if (fillStyle.fillColor != 0) // flat
                    {
                        double base = boldness;
                        boldness = (float) (0.8 * base);
                        boldSub = (float) (base * 0.5);
                        mRgba = Color.rgb(128, 128, 128);
                    } else {
                        boldSub = boldness;
                    }

                    double boldAlpha = boldness * 255.0;
                    int boldA = (int) boldAlpha;
                    // midA rises faster than boldness: boldness 1 gives 255, and boldness 0.5
                    // gives about 120.
                    int midA = (int) (9.0f * boldness / (10.0f - boldness) * 255.0);
                    int[] colors =
                            {
                                    Color.argb(boldA, 255, 255, 255),
                                    Color.argb(midA, 255, 255, 255),
                                    Color.argb((int) (boldSub * 255.0), Color.red(mRgba),
                                            Color.green(mRgba), Color.blue(mRgba)),
                                    Color.argb(midA, 0, 0, 0),
                                    Color.argb(boldA, 0, 0, 0)};
                    // bottomInset moves the two inner stops; for example, bottomInset 50 gives 0.1
                    // and 0.875.
                    float[] colorStops =
                            {
                                    0,
                                    (float) (0.05 + fillStyle.bottomInset * 0.001),
                                    0.5f,
                                    (float) ((1.0 - fillStyle.bottomInset * 0.01) * 0.05 + 0.85),
                                    1};
                    Shader shader = new LinearGradient(start.x, start.y, end.x, end.y, colors, colorStops,
                            Shader.TileMode.MIRROR);

                    paint.setShader(shader);
                    paint.setFlags(Paint.ANTI_ALIAS_FLAG);

                    drawPath(canvas, path, paint);

                    // The flat style ends after the linear pass. Restoring before the break keeps
                    // the earlier save and this restore balanced.
                    if (fillStyle.fillColor != 0) {
                        canvas.restore();
                        break;
                    }

                    // The glow radius is half the larger side times (2 - bottomInset / 100), then
                    // times 0.75 for shape 1 and 2 otherwise. Example: aw 100, ah 60, bottomInset
                    // 50 and shape 1 give 56.25.
                    float bbWidth = Math.max(aw, ah) * 0.5f;
                    bbWidth *= (2 - fillStyle.bottomInset * 0.01);
                    if (ashapeNo == 1) {
                        bbWidth *= 0.75;
                    } else {
                        bbWidth *= 2.0;
                    }
                    // RadialGradient needs a positive radius, so a zero or negative result is
                    // replaced by 1.
                    if (bbWidth <= 0)
                        bbWidth = 1;
                    int[] colorsR =
                            {Color
                                    .argb(boldA, Color.red(mRgba), Color.green(mRgba),
                                            Color.blue(mRgba)),
                                    Color.argb((int) (boldAlpha / 2.0), Color.red(mRgba),
                                            Color.green(mRgba), Color.blue(mRgba)),
                                    Color.argb((int) (boldAlpha / 10.0), Color.red(mRgba),
                                            Color.green(mRgba), Color.blue(mRgba)),
                                    Color.argb(0, Color.red(mRgba), Color.green(mRgba),
                                            Color.blue(mRgba))};
                    float[] colorStopsR = {0, 0.5f, 0.8f, 1};
                    Shader shaderR = new RadialGradient(center.x, center.y, bbWidth, colorsR, colorStopsR,
                            Shader.TileMode.REPEAT);
                    paint.setShader(shaderR);
                    paint.setFlags(Paint.ANTI_ALIAS_FLAG);

                    drawPath(canvas, path, paint);
                }
                canvas.restore();
            }
            break;

            case 513: // fillCircleWithRadialGradientShadowStyle
            {
                DashEffects circleStyle = styles.get(cmd.dialogState.formatIndex);
                paint = new Paint();

                float cx, cy, radius0, radius1;
                int type;
                int anchor0, anchor1;

                // Only the centre is animated. The radii, the usage type and the anchors are read
                // unblended in both branches.
                if (!setState) {
                    cx = (float) cmd.dialogState.centerX;
                    cy = (float) cmd.dialogState.centerY;
                    radius0 = (float) cmd.dialogState.innerRadius;
                    radius1 = (float) cmd.dialogState.outerRadius;
                    type = cmd.dialogState.rgUsage;
                    // The anchors take part only when hep is 1; otherwise they stay 0.
                    if (cmd.dialogState.hep == 1) {
                        anchor0 = cmd.dialogState.extraDepth;
                        anchor1 = cmd.dialogState.extraIntensity;
                    } else {
                        anchor0 = 0;
                        anchor1 = 0;
                    }
                } else {
                    cx = (float) (cmd.dialogState.centerXValues[0] * (1 - progress) + cmd.dialogState.centerXValues[1] * progress);
                    cy = (float) (cmd.dialogState.centerYValues[0] * (1 - progress) + cmd.dialogState.centerYValues[1] * progress);
                    radius0 = (float) cmd.dialogState.innerRadius;
                    radius1 = (float) cmd.dialogState.outerRadius;
                    type = cmd.dialogState.rgUsage;
                    if (cmd.dialogState.hep == 1) {
                        anchor0 = cmd.dialogState.extraDepth;
                        anchor1 = cmd.dialogState.extraIntensity;
                    } else {
                        anchor0 = 0;
                        anchor1 = 0;
                    }
                }
                // Ordering the radii keeps radius1 - radius0 non-negative. For types 0 and 1 the
                // radii must differ, since that difference is the gradient radius.
                if (radius0 > radius1) {
                    float t = radius0;
                    radius0 = radius1;
                    radius1 = t;
                }

                switch (type) {
                    case 0:
                    {
                        // Type 0 repeats a black–white–black band every radius1 - radius0 pixels
                        // from the centre, with the white at 1 - topInset / 100. Example: radii 20
                        // and 50 repeat the band every 30 pixels.
                        double op = circleStyle.bottomInset * 0.01 * circleStyle.strokeCap / 255.0;
                        float rad0 = (float) (1.0 - circleStyle.topInset * 0.01);
                        int opAlpha = (int) (op * 255.0);

                        int[] colors =
                                {
                                        Color.argb(opAlpha, 0, 0, 0),
                                        Color.argb(opAlpha, 255, 255, 255),
                                        Color.argb(opAlpha, 0, 0, 0)};
                        float[] colorStops =
                                {
                                        0, rad0, 1.0f
                                };
                        Shader shader = new RadialGradient(cx, cy, radius1 - radius0, colors, colorStops,
                                Shader.TileMode.REPEAT);
                        paint.setShader(shader);
                        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
                        drawPath(canvas, path, paint);
                    }
                    break;

                    case 1:
                    {
                        // Type 1 mirrors a black-to-white ramp, so the shade swings back and forth
                        // every radius1 - radius0 pixels.
                        double op = circleStyle.bottomInset * 0.01 * circleStyle.strokeCap / 255.0;
                        int opAlpha = (int) (op * 255.0);

                        int[] colors =
                                {
                                        Color.argb(opAlpha, 0, 0, 0),
                                        Color.argb(opAlpha, 255, 255, 255)};
                        float[] colorStops =
                                {
                                        0, 1.0f
                                };
                        Shader shader = new RadialGradient(cx, cy, radius1 - radius0, colors, colorStops,
                                Shader.TileMode.MIRROR);
                        paint.setShader(shader);
                        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
                        drawPath(canvas, path, paint);
                    }
                    break;

                    case 2:
                    {
                        double op;
                        double ringStop;
                        // hep 0 takes the ring stop and opacity from the style. Any other value
                        // uses the anchors, which are 0 unless hep is 1.
                        if (cmd.dialogState.hep == 0) {
                            op = circleStyle.bottomInset * 0.01 * circleStyle.strokeCap / 255.0;
                            ringStop = circleStyle.topInset;
                        } else {
                            op = anchor1 * 0.01 * circleStyle.strokeCap / 255.0;
                            ringStop = anchor0;
                        }
                        // The stops are fractions of radius1: black up to the inner radius, white
                        // at ringStop percent of the way across the ring, and black again at the
                        // outer edge. Example: radii 20 and 50 with ringStop 40 give stops 0.4 and
                        // (20 + 12) / 50 = 0.64.
                        float rad0 = radius0 / radius1;
                        float rad1 = (radius0 + (radius1 - radius0) * (float) (ringStop * 0.01)) / radius1;
                        int opAlpha = (int) (op * 255.0);

                        int[] colors =
                                {
                                        Color.argb(opAlpha, 0, 0, 0),
                                        Color.argb(opAlpha, 0, 0, 0),
                                        Color.argb(opAlpha, 255, 255, 255),
                                        Color.argb(opAlpha, 0, 0, 0)};
                        float[] colorStops =
                                {
                                        0, rad0, rad1, 1.0f
                                };
                        Shader shader = new RadialGradient(cx, cy, radius1, colors, colorStops,
                                Shader.TileMode.MIRROR);
                        paint.setShader(shader);
                        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
                        drawPath(canvas, path, paint);
                    }
                    break;
                    default:
                        break;
                }
            }
            break;

            case 514: // fillWithLinearGradientStyle
            {
                DashEffects gradientStyle = styles.get(cmd.dialogState.formatIndex);
                paint = new Paint();

                // Opacity is bottomInset percent of strokeCap. The white stop sits at 1 - topInset
                // / 100 along the line from startPoint to endPoint, and the pattern mirrors beyond
                // that line.
                double op = gradientStyle.bottomInset * 0.01 * gradientStyle.strokeCap / 255.0;

                float rad = (float) (1.0 - 0.01 * gradientStyle.topInset);
                int opAlpha = (int) (op * 255.0);

                int[] colors =
                        {
                                Color.argb(opAlpha, 0, 0, 0),
                                Color.argb(opAlpha, 255, 255, 255),
                                Color.argb(opAlpha, 0, 0, 0)};
                float[] colorStops =
                        {
                                0, rad, 1
                        };
                Shader shader = new LinearGradient(cmd.dialogState.startPoint.x, cmd.dialogState.startPoint.y, cmd.dialogState.endPoint.x, cmd.dialogState.endPoint.y,
                        colors, colorStops, Shader.TileMode.MIRROR);
                paint.setShader(shader);
                paint.setFlags(Paint.ANTI_ALIAS_FLAG);
                // Clipping to the path keeps the gradient inside it.
                canvas.save();
                canvas.clipPath(path);
                drawPath(canvas, path, paint);
                canvas.restore();
            }
            break;

            case 515: // fillWithConicalGradientStyle
            {
                DashEffects conicalStyle = styles.get(cmd.dialogState.formatIndex);
                paint = new Paint();

                double centerX = cmd.dialogState.centerX;
                double centerY = cmd.dialogState.centerY;
                double en = cmd.dialogState.radius;

                // borderUse 2 and 3 each have their own shading; any other value shades only the
                // ring width.
                switch (cmd.dialogState.borderUse) {
                    case 2:
                    {
                        // Draws a dark-to-light linear gradient between two points at distance en
                        // from the centre, clamped beyond them.
                        double b0_x = Math.cos(3.92699075) * en + centerX;
                        double b0_y = centerY + Math.sin(3.92699075) * en;
                        double b1_x = centerX + Math.cos(0.78539815) * en;
                        double b1_y = Math.sin(0.78539815) * en + centerY;

                        int[] coneCrcls =
                                {
                                        Color.argb(102, 0, 0, 0),
                                        Color.argb(102, 255, 255, 255),
                                };
                        float[] cones =
                                {
                                        0, 1
                                };
                        Shader cShader = new LinearGradient((float) b0_x, (float) b0_y, (float) b1_x, (float) b1_y,
                                coneCrcls, cones, Shader.TileMode.CLAMP);
                        paint.setShader(cShader);
                        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
                        drawPath(canvas, path, paint);

                        // bright
                        double brightRadius = en * 0.3;
                        // A second band in strokeColor is laid over the first, between two points
                        // at 0.3 en from the centre. It is opaque between stops 0.2 and 0.8 and
                        // transparent at both ends.
                        int brightGradientColor = conicalStyle.strokeColor;

                        double c0_x = centerX + Math.cos(2.3561944500000003) * brightRadius;
                        double c0_y = centerY + Math.sin(2.3561944500000003) * brightRadius;
                        double c1_x = centerX + Math.cos(5.49778705) * brightRadius;
                        double c1_y = centerY + brightRadius * Math.sin(5.49778705);

                        int[] bs =
                                {
                                        Color.argb(0, Color.red(brightGradientColor), Color.green(brightGradientColor), Color.blue(brightGradientColor)),
                                        Color.argb(255, Color.red(brightGradientColor), Color.green(brightGradientColor), Color.blue(brightGradientColor)),
                                        Color.argb(255, Color.red(brightGradientColor), Color.green(brightGradientColor), Color.blue(brightGradientColor)),
                                        Color.argb(0, Color.red(brightGradientColor), Color.green(brightGradientColor), Color.blue(brightGradientColor)),
                                };
                        float[] bss =
                                {
                                        0, 0.2f, 0.8f, 1
                                };
                        Shader bShader = new LinearGradient((float) c0_x, (float) c0_y, (float) c1_x, (float) c1_y,
                                bs, bss, Shader.TileMode.CLAMP);
                        paint.setShader(bShader);
                        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
                        drawPath(canvas, path, paint);
                    }
                    break;
                    case 3:
                    {
                        // Draws a white–black–white gradient from a point at 0.2 en to a point at
                        // en, with the black at 0.3.
                        double inner = 0.2 * en;

                        double d0_x = Math.cos(3.92699075) * inner + centerX;
                        double d0_y = inner * Math.sin(3.92699075) + centerY;
                        double d1_x = centerX + Math.cos(0.78539815) * en;
                        double d1_y = centerY + en * Math.sin(0.78539815);

                        int[] defaultCircles =
                                {
                                        Color.argb(153, 255, 255, 255),
                                        Color.argb(153, 0, 0, 0),
                                        Color.argb(153, 255, 255, 255),
                                };
                        float[] defaultRings =
                                {
                                        0, 0.3f, 1
                                };
                        Shader defaultShader = new LinearGradient((float) d0_x, (float) d0_y, (float) d1_x, (float) d1_y,
                                defaultCircles, defaultRings, Shader.TileMode.CLAMP);
                        paint.setShader(defaultShader);
                        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
                        drawPath(canvas, path, paint);
                    }
                    break;
                    default:
                    {
                        // The shading spans only the ring width, the outer radius minus thickness.
                        double ringWidth = en - cmd.dialogState.thickness;

                        double a0_x = Math.cos(3.92699075) * ringWidth + centerX;
                        double a0_y = centerY + Math.sin(3.92699075) * ringWidth;
                        double a1_x = centerX + Math.cos(0.78539815) * ringWidth;
                        double a1_y = centerY + ringWidth * Math.sin(0.78539815);

                        int[] ringCrcls =
                                {
                                        Color.argb(102, 0, 0, 0),
                                        Color.argb(102, 255, 255, 255),
                                };
                        float[] rings =
                                {
                                        0, 1
                                };
                        Shader rShader = new LinearGradient((float) a0_x, (float) a0_y, (float) a1_x, (float) a1_y,
                                ringCrcls, rings, Shader.TileMode.CLAMP);
                        paint.setShader(rShader);
                        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
                        drawPath(canvas, path, paint);
                    }
                    break;
                }
            }
            break;

            case 601: // setStrokeStyle
            {
                // Builds a new stroke Paint from the style. Its colour comes from strokeColor with
                // alpha strokeCap, its join from the last strokeJoin command, its width from the
                // style's strokeJoin field, and its dash from the style's strokeWidth field.
                DashEffects strokeStyle = styles.get(cmd.dialogState.formatIndex);

                paint = new Paint();

                int r = Color.red(strokeStyle.strokeColor);
                int g = Color.green(strokeStyle.strokeColor);
                int b = Color.blue(strokeStyle.strokeColor);

                paint.setARGB(strokeStyle.strokeCap, r, g, b);
                paint.setStyle(Paint.Style.STROKE);

                switch (strokeJoin) {
                    case 0: // Miter
                        paint.setStrokeJoin(Paint.Join.MITER);
                        break;
                    case 1: // Bevel
                        paint.setStrokeJoin(Paint.Join.BEVEL);
                        break;
                    case 2: // Round
                        paint.setStrokeJoin(Paint.Join.ROUND);
                        break;
                }

                // Here the style's strokeJoin field holds the line width, which is raised to at
                // least 1.
                int strokeWidth = strokeStyle.strokeJoin;

                if (strokeWidth < 1) {
                    strokeWidth = 1;
                }
                paint.setStrokeWidth(strokeWidth);

                // A nonzero strokeWidth indexes DashEffects.dashPatterns for the dash intervals
                // and DashEffects.fineDash for the phase; 0 means a solid line.
                if (strokeStyle.strokeWidth != 0) {
                    DashPathEffect dash = new DashPathEffect(DashEffects.dashPatterns[strokeStyle.strokeWidth],
                            DashEffects.fineDash[strokeStyle.strokeWidth]);
                    paint.setPathEffect(dash);
                }

                paint.setFlags(Paint.ANTI_ALIAS_FLAG);

                drawPath(canvas, path, paint);
            }
            break;

            case 701: // setFontStyleThenDrawText
            {
                // Draws text directly and leaves the shared path untouched.
                DashEffects textStyle = styles.get(cmd.dialogState.formatIndex);

                paint = new Paint();
                paint.setFlags(Paint.ANTI_ALIAS_FLAG);
                String fontName = textStyle.styleName;
                // FontUtils resolves styleName to a typeface, which is used in normal style unless
                // the bits below ask for bold or italic.
                Typeface tf = FontUtils.getTypeface(MstrApplication.getInstance().getAppContext(), fontName);
                paint.setTypeface(Typeface.create(tf, Typeface.NORMAL));

                // bit 1: bold, bit 2: italic
                if ((textStyle.strokeWidth & 1) != 0 && (textStyle.strokeWidth & 2) != 0)
                    paint.setTypeface(Typeface.create(tf, Typeface.BOLD_ITALIC));
                else if ((textStyle.strokeWidth & 2) != 0)
                    paint.setTypeface(Typeface.create(tf, Typeface.ITALIC));
                else if ((textStyle.strokeWidth & 1) != 0)
                    paint.setTypeface(Typeface.create(tf, Typeface.BOLD));

                // The colour comes from frameDuration with alpha strokeCap, and flags holds the
                // text size. Example of the style bits: strokeWidth 5 gives bold with underline.
                int r = Color.red(textStyle.frameDuration);
                int g = Color.green(textStyle.frameDuration);
                int b = Color.blue(textStyle.frameDuration);
                paint.setARGB(textStyle.strokeCap, r, g, b);
                paint.setTextAlign(Paint.Align.LEFT);
                paint.setTextSize(textStyle.flags);

                // bit 4: underline, bit 8: strike-through
                if ((textStyle.strokeWidth & 0xc) != 0) {
                    if ((textStyle.strokeWidth & 4) != 0)
                        paint.setUnderlineText(true);

                    if ((textStyle.strokeWidth & 8) != 0)
                        paint.setStrikeThruText(true);
                }

                float x = (float) cmd.dialogState.pointX;
                float y = (float) cmd.dialogState.pointY;

                // repeatCount 0 draws at the given point. Values 2 to 6 draw relative to origin,
                // which a translate-and-rotate command must have set first. Any other value draws
                // nothing.
                switch (textStyle.repeatCount) {
                    case 0:
                        canvas.drawText(cmd.dialogState.text, x, y, paint);
                        break;

                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        // position is relative to the translated origin
                        x = x - origin.x;
                        y = y - origin.y;
                        canvas.drawText(cmd.dialogState.text, x, y, paint);
                        break;

                    default:
                        break;
                }
            }
            break;

            case 801: // DualRect
            {
                // Draws a bevelled rectangle: the band along the left and top sides in ltColor,
                // the band along the bottom and right sides in rbColor, then one-pixel outlines of
                // the outer and inner rectangles. Everything is rotated by rotationAngle radians
                // about the rectangle's centre.
                paint = new Paint();
                float x, y, w, h;
                if (!setState) {
                    x = (float) cmd.dialogState.pointX;
                    y = (float) cmd.dialogState.pointY;
                    w = (float) cmd.dialogState.rectWidth;
                    h = (float) cmd.dialogState.rectHeight;
                } else {
                    x = (float) (cmd.dialogState.xValues[0] * (1 - progress) + cmd.dialogState.xValues[1] * progress);
                    y = (float) (cmd.dialogState.yValues[0] * (1 - progress) + cmd.dialogState.yValues[1] * progress);
                    w = (float) (cmd.dialogState.widthValues[0] * (1 - progress) + cmd.dialogState.widthValues[1] * progress);
                    h = (float) (cmd.dialogState.heightValues[0] * (1 - progress) + cmd.dialogState.heightValues[1] * progress);
                }
                RectF r = new RectF(x, y, x + w, y + h);

                double rotateAngle = cmd.dialogState.rotationAngle;
                int inner = cmd.dialogState.bevelDepth;
                int rgba1 = cmd.dialogState.ltColor;
                int alpha1 = cmd.dialogState.ltAlpha;
                int rgba2 = cmd.dialogState.rbColor;
                int alpha2 = cmd.dialogState.rbAlpha;

                PointF centerPoint = new PointF(r.centerX(), r.centerY());

                // subRect is a copy because shrinkRect changes the rectangle it is given.
                RectF subRect = new RectF(r);

                // The inset is bevelDepth on every side, capped at half the width or height.
                shrinkRect(subRect, inner, inner);

                ArrayList<PointF> middlePath = new ArrayList<PointF>();
                middlePath.add(rotatePoint(new PointF(r.left, r.top), centerPoint, rotateAngle));
                middlePath.add(rotatePoint(new PointF(r.right, r.top), centerPoint, rotateAngle));
                middlePath.add(rotatePoint(new PointF(r.right, r.bottom), centerPoint, rotateAngle));
                middlePath.add(rotatePoint(new PointF(r.left, r.bottom), centerPoint, rotateAngle));

                ArrayList<PointF> innerLine = new ArrayList<PointF>();
                innerLine.add(rotatePoint(new PointF(subRect.left, subRect.top), centerPoint, rotateAngle));
                innerLine.add(rotatePoint(new PointF(subRect.right, subRect.top), centerPoint, rotateAngle));
                innerLine.add(rotatePoint(new PointF(subRect.right, subRect.bottom), centerPoint, rotateAngle));
                innerLine.add(rotatePoint(new PointF(subRect.left, subRect.bottom), centerPoint, rotateAngle));

                // Six corners outline the left and top band: outer bottom-left, inner bottom-left,
                // inner top-left, inner top-right, outer top-right and outer top-left.
                ArrayList<PointF> pathLeft1 = new ArrayList<PointF>();
                pathLeft1.add(rotatePoint(new PointF(r.left, r.bottom), centerPoint, rotateAngle));
                pathLeft1.add(rotatePoint(new PointF(subRect.left, subRect.bottom), centerPoint, rotateAngle));
                pathLeft1.add(rotatePoint(new PointF(subRect.left, subRect.top), centerPoint, rotateAngle));
                pathLeft1.add(rotatePoint(new PointF(subRect.right, subRect.top), centerPoint, rotateAngle));
                pathLeft1.add(rotatePoint(new PointF(r.right, r.top), centerPoint, rotateAngle));
                pathLeft1.add(rotatePoint(new PointF(r.left, r.top), centerPoint, rotateAngle));

                // drawPolygon only replaces the shared path; the fill below paints it.
                drawPolygon(canvas, pathLeft1, false, false);

                paint.setARGB(alpha1, Color.red(rgba1), Color.green(rgba1), Color.blue(rgba1));
                paint.setStyle(Paint.Style.FILL);
                paint.setFlags(Paint.ANTI_ALIAS_FLAG);
                drawPath(canvas, path, paint);

                // The matching band along the bottom and right sides, from outer bottom-left
                // around to outer bottom-right.
                ArrayList<PointF> pathRight0 = new ArrayList<PointF>();
                pathRight0.add(rotatePoint(new PointF(r.left, r.bottom), centerPoint, rotateAngle));
                pathRight0.add(rotatePoint(new PointF(subRect.left, subRect.bottom), centerPoint, rotateAngle));
                pathRight0.add(rotatePoint(new PointF(subRect.right, subRect.bottom), centerPoint, rotateAngle));
                pathRight0.add(rotatePoint(new PointF(subRect.right, subRect.top), centerPoint, rotateAngle));
                pathRight0.add(rotatePoint(new PointF(r.right, r.top), centerPoint, rotateAngle));
                pathRight0.add(rotatePoint(new PointF(r.right, r.bottom), centerPoint, rotateAngle));

                drawPolygon(canvas, pathRight0, false, false);

                paint.setARGB(alpha2, Color.red(rgba2), Color.green(rgba2), Color.blue(rgba2));
                paint.setStyle(Paint.Style.FILL);
                drawPath(canvas, path, paint);

                // The outlines are drawn in light grey at half the left-and-top alpha.
                paint.setStyle(Paint.Style.STROKE);
                paint.setARGB(alpha1 / 2, 230, 230, 230);
                paint.setStrokeWidth(1.0f);

                // With both flags true, points on horizontal or vertical edges shift by half a
                // pixel, so the one-pixel strokes fall on pixel centres.
                drawPolygon(canvas, middlePath, true, true);
                drawPath(canvas, path, paint);

                drawPolygon(canvas, innerLine, true, true);
                drawPath(canvas, path, paint);
            }
            break;

            default:
                break;
        }
    }

    /**
     * Moves each side inward by dx and dy, capping each at half the size, so the rectangle
     * collapses to its centre instead of turning inside out. Example: width 10 with dx 8 gives a
     * zero-width rectangle at the centre. The rectangle is changed in place and returned.
     */
    public RectF shrinkRect(RectF destRect, float dx, float dy) {
        float s_dx = 2 * dx > destRect.width() ? destRect.width() / 2 : dx;
        float s_dy = 2 * dy > destRect.height() ? destRect.height() / 2 : dy;

        return inflateRect(destRect, -s_dx, -s_dy);
    }

    public double distance(PointF p1, PointF p2) {
        return Math.sqrt((p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y));
    }

    /**
     * The products are computed in float and widened to double only afterwards.
     */
    public double lengthSquared(PointF p) {
        return p.x * p.x + p.y * p.y;
    }

    // find convexity, and find maximum 'offset' value if convex
    public ConvexityResult findOffsetLimit(ArrayList<PointF> pth, double offset) {
        // Expects the output of trimPolygon: vertex 0 is the corner being examined, vertex 1 lies
        // on the extended incoming edge, and the last vertex lies on the extended outgoing edge.
        // Triangles go straight to computeConvexity.
        int size = pth.size();
        if (size == 3)
            return computeConvexity(pth, offset);

        PointF origin = pth.get(size - 1);
        PointF v1 = new PointF(pth.get(1).x - pth.get(0).x, pth.get(1).y - pth.get(0).y);
        PointF v1_rev = new PointF(-v1.x, -v1.y);
        PointF v2 = new PointF(origin.x - pth.get(0).x, origin.y - pth.get(0).y);
        PointF v2_rev = new PointF(-v2.x, -v2.y);
        boolean convex = false;

        // 1E10 means no limit has been found yet.
        double to = 1E10;
        for (int i = 2; i < size; i++) {
            PointF pi = pth.get(i);
            PointF pi_1 = pth.get(i - 1);
            PointF v3 = new PointF(pi.x - pi_1.x, pi.y - pi_1.y);
            double concave = cross(v1_rev, v3);
            // An edge whose direction turns against v1 (the cross product of reversed v1 with it
            // is below -0.01) meets the ray from vertex 0 through vertex 1. The corner formed
            // there gives a candidate circle. Only crossings that lie inside both segments and
            // ahead of vertex 0 along the ray count.
            if (concave < -0.01) {
                // 1. find intersection-point1
                IntersectionResult is;
                PointF xset = new PointF(0, 0);
                is = intersectSegments(pth.get(0), pth.get(1), pi_1, pi, xset, false);
                xset = is.point;
                if (is.status <= 0)
                    continue;

                double dot = dot(v1, new PointF(xset.x - pth.get(0).x, xset.y - pth.get(0).y));
                if (!(dot > 0.01))
                    continue;

                // 2. find p2
                PointF p2 = new PointF(xset.x + v3.x, xset.y + v3.y);
                // 3. get arc-length
                ArcResult ar = computeArcTangent(origin, pth.get(0), xset, p2, new PointF(0, 0), 0);
                double angle = ar.angle;
                if (ar.valid) {
                    // A candidate is kept only when its circle centre lies between the bisectors
                    // at both ends of edge i-1→i, as isInsideSector checks. convex becomes true
                    // for any valid circle, even one that is not kept.
                    if (angle < to && isInsideSector(ar.point, pth.get(i - 2), pth.get(i - 1), pth.get(i), pth.get((i + 1) % size)))
                        to = angle;

                    convex = true;
                }
            } else if (cross(v2_rev, v3) < -0.01) {
                // 1. find intersection-point2
                IntersectionResult is;
                // Runs the same search against the ray from vertex 0 through the last vertex, with
                // the corner built the other way round.
                PointF xset = new PointF(0, 0);
                is = intersectSegments(pth.get(0), origin, pi_1, pi, xset, false);
                xset = is.point;
                if (is.status <= 0)
                    continue;

                double dot = dot(v2, new PointF(xset.x - pth.get(0).x, xset.y - pth.get(0).y));
                if (!(dot > 0.01))
                    continue;

                // 2. find p1
                PointF p1 = new PointF(xset.x - v3.x, xset.y - v3.y);
                // 3. get arc-length
                ArcResult ar = computeArcTangent(p1, xset, pth.get(0), pth.get(1), new PointF(0, 0), 0);
                double angle = ar.angle;
                if (ar.valid) {
                    if (angle < to && isInsideSector(ar.point, pth.get(i - 2), pth.get(i - 1), pth.get(i), pth.get((i + 1) % size)))
                        to = angle;

                    convex = true;
                }
            }
        }

        return new ConvexityResult(convex, to);
    }

    /**
     * Replaces the shared path with a closed outline of the points, without drawing it; fewer than
     * three points leave the path unchanged. Only when both flags are true are points on
     * horizontal or vertical edges shifted by half a pixel. The shift happens once here, and
     * drawPolyline is then called with its own offset turned off.
     */
    public void drawPolygon(Canvas canvas, ArrayList<PointF> pth, boolean isColorShapeRect, boolean pixelLineCheck) {
        int size = pth.size();
        if (size < 3)
            return;

        path.reset();

        if (isColorShapeRect && pixelLineCheck) {
            ArrayList<PointF> calcPath = new ArrayList<PointF>();
            for (int i = 0; i < size; i++)
                calcPath.add(new PointF(pth.get(i).x, pth.get(i).y));

            // shift points on horizontal/vertical edges by half a pixel
            for (int i = size - 1, j = 0; j < size; i = j++) {
                int i1 = (j + 1 == size ? 0 : j + 1);
                if (pth.get(j).x == pth.get(i).x || pth.get(j).x == pth.get(i1).x)
                    calcPath.get(j).x += 0.5;
                if (pth.get(j).y == pth.get(i).y || pth.get(j).y == pth.get(i1).y)
                    calcPath.get(j).y += 0.5;
            }

            drawPolyline(canvas, calcPath, false, pixelLineCheck);
        } else {
            drawPolyline(canvas, pth, false, pixelLineCheck);
        }
        path.close();

        return;
    }

    /**
     * Both coordinates get the 0.5 offset only when both flags are true.
     */
    public void moveTo(Canvas canvas, float x, float y, boolean isColorShapeRect, boolean pixelLineCheck) {
        float xOffset = (float) (isColorShapeRect && pixelLineCheck ? 0.5 : 0);
        path.moveTo(x + xOffset, y + xOffset);
    }

    /**
     * Selects the frame drawCached works on; -1 makes needsCachedLayer report no work.
     */
    public void setCurrentIndex(int i) {
        currentIndex = i;
    }

    public void setLimit(int l) {
        limit = l;
    }

    /**
     * Takes effect on the next draw, which then chooses between direct replay and drawCached.
     */
    public void setCacheEnabled(boolean enabled) {
        cacheEnabled = enabled;
    }

    public void setForceRedraw(boolean redraw) {
        this.forceRedraw = redraw;
    }

    public void setController(GraphViewController mController) {
        // nothing to do
    }

    /**
     * Rotates pth about centerPoint by rotateAngle radians. Because screen y points down, a
     * positive angle turns clockwise on screen. Example: (1, 0) rotated about (0, 0) by π/2 gives
     * (0, 1).
     */
    public PointF rotatePoint(PointF pth, PointF centerPoint, double rotateAngle) {
        float x = pth.x - centerPoint.x;
        float y = pth.y - centerPoint.y;
        PointF rotPt = new PointF();
        rotPt.x = (float) (centerPoint.x + x * Math.cos(rotateAngle) - y * Math.sin(rotateAngle));
        rotPt.y = (float) (centerPoint.y + x * Math.sin(rotateAngle) + y * Math.cos(rotateAngle));
        return rotPt;
    }

    /**
     * Moves every side outward by dx and dy, in place; negative values shrink the rectangle.
     * Example: left 10 with dx -2 gives left 12.
     */
    public RectF inflateRect(RectF destRect, float dx, float dy) {
        destRect.left -= dx;
        destRect.top -= dy;
        destRect.right += dx;
        destRect.bottom += dy;
        return destRect;
    }

    /**
     * Gives the inset version of corner pi, returned as the inset corner followed by its foot on
     * edge pi→pi_1. Example: p_1 (0, 1), pi (0, 0), pi_1 (1, 0) and offset 2 give (2, 2), which is
     * 2 from both edges, and (2, 0). The sign of offset chooses the side.
     */
    public ArrayList<PointF> computeOffsetSegment(PointF p_1, PointF pi, PointF pi_1, double offset) {
        PointF v1 = new PointF(p_1.x - pi.x, p_1.y - pi.y);
        PointF v2 = new PointF(pi_1.x - pi.x, pi_1.y - pi.y);

        // get unit vector
        float len_v1 = (float) Math.sqrt(lengthSquared(v1));
        float len_v2 = (float) Math.sqrt(lengthSquared(v2));

        PointF uv_v1 = new PointF(v1.x / len_v1, v1.y / len_v1);
        PointF uv_v2 = new PointF(v2.x / len_v2, v2.y / len_v2);

        // solve equation
        double tt;
        if (Math.abs(uv_v1.x - uv_v2.x) < 0.01)
            tt = (offset * (uv_v2.x + uv_v1.x)) / (uv_v1.y - uv_v2.y);
        else
            tt = (offset * (uv_v2.y + uv_v1.y)) / (uv_v2.x - uv_v1.x);

        PointF pos = new PointF(0, 0);
        PointF neg = new PointF(0, 0);

        pos.x = (float) (pi.x + tt * uv_v2.x);
        pos.y = (float) (pi.y + tt * uv_v2.y);
        neg.x = (float) (pos.x + (-offset) * uv_v2.y);
        neg.y = (float) (pos.y + offset * uv_v2.x);

        ArrayList<PointF> retVal = new ArrayList<PointF>();
        retVal.add(neg);
        retVal.add(pos);

        return retVal;
    }

    /**
     * Positive when p2 lies counterclockwise from p1 in math axes, which is clockwise on screen.
     */
    public float cross(PointF p1, PointF p2) {
        return p1.x * p2.y - p1.y * p2.x;
    }

    /**
     * Intersects the infinite lines through the two segments, writes the crossing into xset and
     * returns it, with a status as listed in IntersectionResult. Example: (0, 0)–(2, 0) and (1,
     * -1)–(1, 1) give a cross product of 4, t_alpha 0.5, xset (1, 0) and status 1. The 0.01
     * parallel tolerance applies to the cross product, so it scales with the segment lengths.
     */
    public IntersectionResult intersectSegments(PointF pa1, PointF pa2, PointF pb1, PointF pb2, PointF xset,
                                                boolean ignoreErrorRange) {
        PointF pav = new PointF(pa2.x - pa1.x, pa2.y - pa1.y);
        PointF pbv = new PointF(pb2.x - pb1.x, pb2.y - pb1.y);

        if (Math.abs(cross(pav, pbv)) < 0.01) // parallel
        {
            PointF p = new PointF(pb1.x - pa1.x, pb1.y - pa1.y);
            if (Math.abs(cross(pav, p)) < 0.01) // same line
            {
                return new IntersectionResult(-1, xset);
            } else {
                return new IntersectionResult(0, xset);
            }
        }

        PointF t = new PointF(pa1.x - pb1.x, pa1.y - pb1.y);
        // t_alpha is the fraction along segment a at which the two lines meet.
        float t_alpha = cross(pbv, t) / cross(pav, pbv);

        xset.x = pa1.x + pav.x * t_alpha;
        xset.y = pa1.y + t_alpha * pav.y;

        if (isBetween(xset, pa1, pa2, ignoreErrorRange) && isBetween(xset, pb1, pb2, ignoreErrorRange))
            return new IntersectionResult(1, xset); // inside both segments
        else
            return new IntersectionResult(2, xset);
    }

    /**
     * Assumes pt lies on the line through p1 and p2 and compares only one coordinate: y for nearly
     * vertical segments, x otherwise. With ignoreErrorRange false, pt may sit up to 0.01 beyond an
     * end; with true, it must be at least 0.01 inside.
     */
    public boolean isBetween(PointF pt, PointF p1, PointF p2, boolean ignoreErrorRange) {
        double check = (ignoreErrorRange ? 0.01 : -0.01);
        if (Math.abs(p1.x - p2.x) < 0.01) {
            if (pt.y - p1.y > check && p2.y - pt.y > check)
                return true;
            else if (pt.y - p2.y > check && p1.y - pt.y > check)
                return true;
        } else {
            if (pt.x - p1.x > check && p2.x - pt.x > check)
                return true;
            else if (pt.x - p2.x > check && p1.x - pt.x > check)
                return true;
        }

        return false;
    }

    // sum of the cross products of the triangle's vertices (twice its signed area)
    public float perimeter(PointF p1, PointF p2, PointF p3) {
        // Example: (0, 0), (4, 0) and (0, 3) give 0 + 12 + 0 = 12, which is twice the area of 6.
        float l1 = cross(p1, p2);
        float l2 = cross(p2, p3);
        float l3 = cross(p3, p1);

        return (l1 + l2 + l3);
    }

    /**
     * Fits a circle to the corner formed by the line through pa1→pa2 and the line through pb1→pb2,
     * with pc the gap from pa2 to pb1. When the lines meet at p1 and turn one way, the results are
     * the incentre and inradius of the triangle pa2, pb1, p1. When they turn the other way, the
     * results are the excentre and exradius opposite p1. For parallel lines, the radius is half
     * the distance between them.
     */
    public ArcResult computeArcTangent(PointF pa1, PointF pa2, PointF pb1, PointF pb2, PointF xset, double offset) {
        PointF pav = new PointF(pa2.x - pa1.x, pa2.y - pa1.y);
        PointF pbv = new PointF(pb2.x - pb1.x, pb2.y - pb1.y);
        PointF pc = new PointF(pb1.x - pa2.x, pb1.y - pa2.y);

        double pc_len = Math.sqrt(lengthSquared(pc));

        double cr = cross(pav, pbv);

        double retVal;

        if (cr > 0.01 || cr < -0.01) {
            PointF p1 = intersectSegments(pa1, pa2, pb1, pb2, new PointF(0, 0), false).point;
            double pa = distance(pa2, p1);
            double pb = distance(pb1, p1);

            if (cr < -0.01) {
                double perimeterV = pc_len + pa + pb;

                // The incentre weights each vertex by the length of its opposite side. For a 3-4-5
                // right triangle with its legs on the axes, this gives centre (1, 1) and radius 12
                // / 12 = 1.
                xset.x = (float) ((pa2.x * pb + pb1.x * pa + p1.x * pc_len) / perimeterV);
                xset.y = (float) ((pa2.y * pb + pb1.y * pa + p1.y * pc_len) / perimeterV);

                retVal = perimeter(pa2, pb1, p1) / perimeterV;

            } else {
                // a + b - c is the excircle denominator, with p1's own side entering with a minus
                // sign.
                double perimeterV = pa + pb - pc_len;

                // When pa + pb is within 0.01 of pc_len, the triangle is flat with p1 on the
                // segment from pa2 to pb1. The denominator then vanishes, so the centre is built
                // from unit directions instead.
                if (perimeterV < 0.01) // external-external
                {
                    double a2;
                    float pcLen = (float) pc_len;
                    if (Math.abs(cross(pav, pc)) < 0.01) {
                        PointF pp = new PointF(-pc.x / pcLen, -pc.y / pcLen);

                        float pbLen = (float) Math.sqrt(lengthSquared(pbv));
                        PointF pbu = new PointF(pbv.x / pbLen, pbv.y / pbLen);

                        a2 = (pp.y - pbu.y) * pc_len / (pp.x + pbu.x);

                        xset.x = (float) (pa2.x + pp.y * a2);
                        xset.y = (float) (pa2.y + -pp.x * a2);
                    } else {
                        PointF pcu = new PointF(pc.x / pcLen, pc.y / pcLen);

                        float paLen = (float) length(pav);
                        PointF pau = new PointF(-pav.x / paLen, -pav.y / paLen);
                        a2 = (pau.y - pcu.y) * pc_len / (pau.x + pcu.x);

                        xset.x = (float) (pb1.x + -pcu.y * a2);
                        xset.y = (float) (pb1.y + pcu.x * a2);
                    }
                    return new ArcResult(a2, true, xset);
                }

                xset.x = (float) ((pa2.x * pb + pb1.x * pa - p1.x * pc_len) / perimeterV);
                xset.y = (float) ((pa2.y * pb + pb1.y * pa - p1.y * pc_len) / perimeterV);

                retVal = perimeter(pa2, p1, pb1) / perimeterV;

            }
        } else {
            // Overlapping parallel lines admit no circle, so the result is marked invalid.
            if (Math.abs(cross(pav, pc)) < 0.01) // Parallel overlap
            {
                return new ArcResult(0, false, xset);
            } else {
                // The centre lies halfway between pa2 and pb1 after stepping back pc_len along
                // pa's direction, and the radius is half the signed gap. Example: pav (1, 0) and
                // pc (-1, 2) give radius cross((-1, 2), (-1, 0)) / 2 = 1, half the gap of 2.
                float E = (float) Math.sqrt(lengthSquared(pav));

                PointF dVect = new PointF(-pav.x / E, -pav.y / E);

                xset.x = (float) ((pa2.x + pb1.x + dVect.x * pc_len) / 2.0);
                xset.y = (float) ((pa2.y + pb1.y + pc_len * dVect.y) / 2.0);

                retVal = cross(pc, dVect) / 2.0f;
            }
        }

        return new ArcResult(retVal, true, xset);
    }

    public double length(PointF p) {
        return Math.sqrt(lengthSquared(p));
    }

    /**
     * Returns true only when two conditions hold. Seen from x1, pi must be no more than half the
     * corner angle x0–x1–p away from the direction to p. Seen from p, pi must be no more than half
     * the corner angle x1–p–q away from the direction to x1. Angles are measured in one turn
     * direction from 0 to 360 using cross-product signs, so a point on the wrong side counts as
     * far away.
     */
    public boolean isInsideSector(PointF pi, PointF x0, PointF x1, PointF p, PointF q) {
        PointF v1 = new PointF(x0.x - x1.x, x0.y - x1.y);
        PointF v2 = new PointF(p.x - x1.x, p.y - x1.y);

        double angle1 = angleBetween(v1, v2);
        angle1 = Math.toDegrees(angle1);

        if (cross(v2, v1) < -0.01)
            angle1 = 360 - angle1;

        PointF v3 = new PointF(pi.x - x1.x, pi.y - x1.y);
        double angle2 = angleBetween(v3, v2);
        angle2 = Math.toDegrees(angle2);
        if (cross(v2, v3) < -0.01)
            angle2 = 360 - angle2;

        if ((angle2 * 2) > angle1) // Not inside
        {
            return false;
        } else {
            v1 = new PointF(-v2.x, -v2.y);
            v2 = new PointF(q.x - p.x, q.y - p.y);
            angle1 = angleBetween(v1, v2);
            angle1 = Math.toDegrees(angle1);
            if (cross(v2, v1) < -0.01)
                angle1 = 360 - angle1;

            v3 = new PointF(pi.x - p.x, pi.y - p.y);
            angle2 = angleBetween(v1, v3);
            angle2 = Math.toDegrees(angle2);
            if (cross(v3, v1) < -0.01)
                angle2 = 360 - angle2;

            if ((angle2 * 2) > angle1) // Not inside
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the largest inset before some edge vanishes. For a triangle this is the inradius,
     * twice the signed area over the perimeter; a 3-4-5 triangle gives 12 / 12 = 1, with the sign
     * set by orientation. For larger polygons, each edge between two corners of the same kind
     * gives a candidate from computeArcTangent, and each corner of the other kind gives one from
     * findOffsetLimit on trimPolygon's piece. The smallest candidate wins. Example: the square (0,
     * 0), (10, 0), (10, 10), (0, 10) gives 5, with centre (5, 5).
     */
    public ConvexityResult computeConvexity(ArrayList<PointF> pa, double offset) {
        // find shift limit value
        int size = pa.size();
        boolean retVal = false;
        double to = 1E10;

        if (size == 3) {
            double perimeter = 0.0f;
            perimeter += distance(pa.get(0), pa.get(1));
            perimeter += distance(pa.get(1), pa.get(2));
            perimeter += distance(pa.get(2), pa.get(0));
            return new ConvexityResult(true, perimeter(pa.get(0), pa.get(1), pa.get(2)) / perimeter);
        }

        for (int i = 0; i < size; i++) {
            PointF pi = pa.get(i);
            PointF pi_1 = pa.get(((i + size - 1) % size));
            PointF pi1 = pa.get(((i + 1) % size));
            PointF pi2 = pa.get(((i + 2) % size));

            PointF vec1 = new PointF(pi_1.x - pi.x, pi_1.y - pi.y);
            PointF vec2 = new PointF(pi1.x - pi.x, pi1.y - pi.y);
            PointF vec2rev = new PointF(-vec2.x, -vec2.y);
            PointF vec3 = new PointF(pi2.x - pi1.x, pi2.y - pi1.y);

            double cc = cross(vec1, vec2);
            // cc tests the corner at i, and the inner test checks the corner at i + 1 the same
            // way, through the edge between them.
            if (cc < 0.01) {
                if (cross(vec2rev, vec3) < 0.01) {
                    ArcResult ar = computeArcTangent(pi_1, pi, pi1, pi2, new PointF(0, 0), 0);
                    double arcLen = ar.angle;
                    if (ar.valid) {
                        if (to > arcLen)
                            to = arcLen;
                        retVal = true;
                    }
                }
            } else if (cc > 0.01) {
                // A corner that turns the other way is cut out and measured by findOffsetLimit.
                ArrayList<PointF> calc = trimPolygon(pa, i);
                ConvexityResult sub = findOffsetLimit(calc, 0);
                double c = sub.offset;

                if (sub.convex) {
                    if (to > c)
                        to = c;
                    retVal = true;
                }
            }
        }

        return new ConvexityResult(retVal, to);
    }

    /**
     * Cuts out a piece around vertex i. The incoming edge prev→i is extended past i to the first
     * later edge it crosses, giving p1. The outgoing edge is extended backward past i to the last
     * earlier edge it crosses, giving p2. The result is vertex i, then p1, then the vertices from
     * j to j0, then p2. If a search comes back around to i, its index falls back to 0.
     */
    public ArrayList<PointF> trimPolygon(ArrayList<PointF> ppth, int i) {
        ArrayList<PointF> retVal = new ArrayList<PointF>();

        int size = ppth.size();

        PointF ppi = ppth.get(((i + size - 1) % size));
        PointF pi1 = ppth.get(((i + 1) % size));

        PointF p1 = new PointF(0, 0);
        PointF vec1 = new PointF(ppth.get(i).x - ppth.get(((i + size - 1) % size)).x, ppth.get(i).y
                - ppth.get(((i + size - 1) % size)).y);

        // first edge after i that the incoming edge crosses
        int j = (i + 2) % size;
        while (true) {
            if (j == i) {
                j = 0;
                break;
            }
            int k = j - 1;
            if (k < 0)
                k += size;

            PointF vec2 = new PointF(ppth.get(k).x - ppth.get(i).x, ppth.get(k).y - ppth.get(i).y);
            PointF vec3 = new PointF(ppth.get(j).x - ppth.get(i).x, ppth.get(j).y - ppth.get(i).y);

            // k lies on one side of the extended edge and j on the other, so edge k→j straddles
            // it.
            if (cross(vec1, vec2) < 0.01 && cross(vec1, vec3) > 0.01) {
                p1 = intersectSegments(ppi, ppth.get(i), ppth.get(k), ppth.get(j), p1, false).point;
                break;
            }
            j = (j + 1) % size;
        }

        // last edge before i that the outgoing edge crosses
        PointF p2 = new PointF(0, 0);
        PointF vec1p = new PointF(ppth.get(i).x - ppth.get(((i + 1) % size)).x, ppth.get(i).y
                - ppth.get(((i + 1) % size)).y);
        int j0 = (i + size - 2) % size;
        while (true) {
            if (j0 == i) {
                j0 = 0;
                break;
            }
            int k = j0 + 1;
            if (k >= size)
                k -= size;

            PointF vec2 = new PointF(ppth.get(k).x - ppth.get(i).x, ppth.get(k).y - ppth.get(i).y);
            PointF vec3 = new PointF(ppth.get(j0).x - ppth.get(i).x, ppth.get(j0).y - ppth.get(i).y);

            // Applies the same straddle test to the outgoing edge, scanning edges backwards.
            if (cross(vec1p, vec2) > -0.01 && cross(vec1p, vec3) < -0.01) {
                p2 = intersectSegments(pi1, ppth.get(i), ppth.get(k), ppth.get(j0), p2, false).point;
                break;
            }
            j0 = (j0 - 1 + size) % size;
        }

        retVal.add(ppth.get(i));
        retVal.add(p1);
        // Walks forward with wraparound until j0, visiting each index at most once before j0 is
        // reached.
        while (true) {
            retVal.add(ppth.get(j));
            if (j == j0) {
                retVal.add(p2);
                return retVal;
            }
            j = (j + 1) % size;
        }
    }

    /**
     * Compares the floats exactly. Example: A, A, B, C, A gives A, B, C. An empty list throws
     * IndexOutOfBoundsException on the first get.
     */
    public ArrayList<PointF> removeDuplicatePoints(ArrayList<PointF> pths) {
        ArrayList<PointF> resPath = new ArrayList<PointF>();
        resPath.add(pths.get(0));

        int size = pths.size();

        for (int i = 1; i < size; i++) {
            if (pths.get(i - 1).x != pths.get(i).x || pths.get(i - 1).y != pths.get(i).y)
                resPath.add(pths.get(i));
        }

        ArrayList<PointF> outResPath = new ArrayList<PointF>();
        size = resPath.size();
        for (int i = 0; i < size; i++) {
            if (!((i == size - 1) && (resPath.get(i).x == resPath.get(0).x) && (resPath.get(i).y == resPath.get(0).y)))
                outResPath.add(resPath.get(i));
        }

        return outResPath;
    }

    /**
     * Paints the shared path in white with alpha strokeCap, using the current paint otherwise as
     * it is.
     */
    public void drawHighlight(Canvas canvas, DashEffects shadowStyle) {
        paint.setARGB(shadowStyle.strokeCap, 255, 255, 255);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        drawPath(canvas, path, paint);
    }

    /**
     * Rebuilds the shared path as an open line through the points without drawing it; an empty
     * list leaves the path unchanged. Callers close the path themselves.
     */
    public void drawPolyline(Canvas canvas, ArrayList<PointF> pth, boolean isColorShapeRect, boolean pixelLineCheck) {
        int size = pth.size();

        if (size <= 0)
            return;

        path.reset();
        moveTo(canvas, pth.get(0).x, pth.get(0).y, isColorShapeRect, pixelLineCheck);
        for (int i = 1; i < size; i++) {
            lineTo(canvas, pth.get(i).x, pth.get(i).y, isColorShapeRect, pixelLineCheck);
        }

        return;
    }

    /**
     * Both coordinates get the 0.5 offset only when both flags are true.
     */
    public void lineTo(Canvas canvas, float x, float y, boolean isColorShapeRect, boolean pixelLineCheck) {
        float xOffset = (float) (isColorShapeRect && pixelLineCheck ? 0.5 : 0);
        path.lineTo(x + xOffset, y + xOffset);
    }

    /**
     * Example: shape 5 with centre (50, 50) and size 10 maps the template point (0, -100) to (50,
     * 40). Shape 4 is a square reaching size in each direction from the centre.
     */
    ArrayList<PointF> getShapePoints(int shapeNo, PointF center, float size) {
        ArrayList<PointF> paths = new ArrayList<PointF>();
        if (shapeNo != 4) {
            double[] shape_template = getShapeTemplate(shapeNo);
            int size2 = (shape_template.length) / 2;
            for (int i = 0; i < size2; i++) {
                int j = i << 1;
                float x = (float) (center.x + size * shape_template[j] / 100.0);
                float y = (float) (center.y + size * shape_template[j + 1] / 100.0);
                paths.add(new PointF(x, y));
            }
        } else {
            paths.add(new PointF(center.x - size, center.y - size));
            paths.add(new PointF(center.x + size, center.y - size));
            paths.add(new PointF(center.x + size, center.y + size));
            paths.add(new PointF(center.x - size, center.y + size));
        }

        return paths;
    }

    /**
     * Paints the shared path with a gradient chosen by dashPhase: 9 is radial, 10 is two crossing
     * linear bands, and 14 is horizontal linear; other values draw nothing. The two colours come
     * from the shadowRadius and shadowDx fields scaled by opacity, with alphas strokeCap and
     * patternIndex. rect only positions the gradient.
     */
    public void drawFill(Canvas canvas, DashEffects fillStyle, RectF rect, float opacity) {
        int r, g, b;

        // Each channel is multiplied by opacity, so red 200 with opacity 0.5 becomes 100.
        r = (int) (Color.red(fillStyle.shadowRadius) * opacity);
        g = (int) (Color.green(fillStyle.shadowRadius) * opacity);
        b = (int) (Color.blue(fillStyle.shadowRadius) * opacity);
        int mRgba = Color.argb(fillStyle.strokeCap, r, g, b);

        int r2, g2, b2;
        r2 = (int) (Color.red(fillStyle.shadowDx) * opacity);
        g2 = (int) (Color.green(fillStyle.shadowDx) * opacity);
        b2 = (int) (Color.blue(fillStyle.shadowDx) * opacity);
        int pRgba = Color.argb(fillStyle.patternIndex, r2, g2, b2);

        PointF startPoint, endPoint;

        switch (fillStyle.dashPhase) {
            case 9: // radial
            {
                // shadowColor and dashIndex are percentages across and down the rectangle. For
                // example, shadowColor 25 on a 200-wide rectangle starting at 0 puts the centre at
                // x 50.
                startPoint = new PointF(rect.left + rect.width() * fillStyle.shadowColor / 100.0f, rect.top
                        + rect.height() * fillStyle.dashIndex / 100.0f);

                int[] colors =
                        {mRgba, pRgba, pRgba};
                float[] stops =
                        {0, 0.5f, 1};

                Shader shader = new RadialGradient(startPoint.x, startPoint.y, rect.width() * 2.0f, colors, stops,
                        RadialGradient.TileMode.REPEAT);
                paint.setShader(shader);
                paint.setFlags(Paint.ANTI_ALIAS_FLAG);
                drawPath(canvas, path, paint);
            }
            break;

            case 10: // diamond
            {
                PointF anchor = new PointF(rect.left + rect.width() * fillStyle.shadowColor / 100.0f, rect.top
                        + rect.height() * fillStyle.dashIndex / 100.0f);

                // tick keeps shadowDy within 0 to 89. r0 is the rectangle's diagonal angle in
                // degrees, and r1 scales it by tick / 45. Example: a square with tick 0 gives r0
                // 45 and r1 0, so the two bands run at 135 and 45 degrees.
                int tick = fillStyle.shadowDy % 90;
                double r0 = Math.atan(rect.height() / rect.width());
                r0 = Math.toDegrees(r0);
                double r1 = tick * r0 / 45.0;

                // first gradient
                ArrayList<PointF> calcPaths = computeGradientEndpoints(rect, (int) (tick * 2 - r1 + 90 + r0), anchor);
                startPoint = calcPaths.get(0);
                endPoint = calcPaths.get(1);
                float stp = calcPaths.get(2).x;
                int strokeCap = fillStyle.strokeCap;
                // The alphas are reshaped to a / (510 - a) of full: 255 stays 255, while 128 drops
                // to about 85.
                mRgba = Color.argb((int) (strokeCap * 1.0f / (510 - strokeCap) * 255.0f), r, g, b);
                int patternIndex = fillStyle.patternIndex;
                pRgba = Color.argb((int) (patternIndex * 1.0f / (510 - patternIndex) * 255.0f), r2, g2, b2);

                int[] colors =
                        {pRgba, mRgba, pRgba};
                float[] colorStops =
                        {0, stp, 1};
                Shader shader = new LinearGradient(startPoint.x, startPoint.y, endPoint.x, endPoint.y, colors, colorStops,
                        LinearGradient.TileMode.MIRROR);
                paint.setShader(shader);
                paint.setFlags(Paint.ANTI_ALIAS_FLAG);
                drawPath(canvas, path, paint);

                // second gradient
                calcPaths = computeGradientEndpoints(rect, (int) (r1 + 90 - r0), anchor);
                startPoint = calcPaths.get(0);
                endPoint = calcPaths.get(1);

                // The second band uses half the original alphas and the first band's stops.
                mRgba = Color.argb(fillStyle.strokeCap / 2, r, g, b);
                pRgba = Color.argb(fillStyle.patternIndex / 2, r2, g2, b2);
                colors = new int[]{pRgba, mRgba, pRgba};

                Shader shader2 = new LinearGradient(startPoint.x, startPoint.y, endPoint.x, endPoint.y, colors, colorStops,
                        LinearGradient.TileMode.MIRROR);
                paint.setShader(shader2);
                paint.setFlags(Paint.ANTI_ALIAS_FLAG);
                drawPath(canvas, path, paint);
            }
            break;

            case 14:
            {
                int ashapeNo = fillStyle.shadowColor;
                // The horizontal anchor is mirrored to 100 - x when shadowDy lies between 90 and
                // 180 or above 270.
                if ((fillStyle.shadowDy > 90 && fillStyle.shadowDy < 180) || fillStyle.shadowDy > 270)
                    ashapeNo = 100 - ashapeNo;
                startPoint = new PointF(rect.left + rect.width() * ashapeNo / 100.0f, rect.top
                        + rect.height() * fillStyle.dashIndex / 100.0f);

                // Only the stop position is used here; the gradient itself runs left to right
                // across the top of the rectangle.
                ArrayList<PointF> calcPaths = computeGradientEndpoints(rect, fillStyle.rightInset, startPoint);

                float stp = calcPaths.get(2).x;

                int[] colors =
                        {pRgba, mRgba, pRgba};
                float[] colorStops =
                        {0, stp, 1};
                Shader shader = new LinearGradient(rect.left, rect.top, rect.right, rect.top, colors, colorStops,
                        LinearGradient.TileMode.MIRROR);
                paint.setShader(shader);
                paint.setFlags(Paint.ANTI_ALIAS_FLAG);
                drawPath(canvas, path, paint);
            }
            break;

            default:
                break;
        }
    }

    /**
     * When offscreen is set, width and height must be positive. The path is drawn on a temporary
     * bitmap, which is composited beneath the canvas's existing content with DST_OVER. The
     * xfermode then stays on the paint afterwards.
     */
    protected void drawPath(Canvas canvas, Path path, Paint paint) {

        if (offscreen) {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas tmpCanvas = new Canvas(bitmap);
            tmpCanvas.drawPath(path, paint);

            // Composite the offscreen drawing behind the existing content.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
            canvas.drawBitmap(bitmap, 0, 0, paint);
        } else {
            canvas.drawPath(path, paint);
        }
    }

    /**
     * Finds where a gradient in direction degOrig must start and end to cover the rectangle,
     * measured through center. Degrees run counterclockwise on screen because y points down.
     * Returns the start, the end, and a third point whose x and y both hold center's relative
     * position between them, clamped to 0..1. Example: rect 0..100 by 0..50 with center (50, 25)
     * at 0 degrees gives start (0, 25), end (100, 25) and 0.5.
     */
    ArrayList<PointF> computeGradientEndpoints(RectF rect, int degOrig, PointF center) {
        float a1, a2;
        int deg = degOrig;

        // Any angle is brought into 0..359, so -90 becomes 270.
        while (deg < 0)
            deg += 360;
        while (deg >= 360)
            deg -= 360;

        float w0 = rect.left;
        float right = rect.right + w0 - w0;

        float rightW = right - center.x;
        float topH = center.y - rect.top;
        float leftW = center.x - w0;
        float bottomH = rect.bottom - center.y;

        PointF j1, j2;
        PointF t;
        double rad = Math.toRadians(deg);
        t = new PointF((float) Math.cos(rad), (float) -Math.sin(rad));
        // For each quadrant, the two corners that project furthest along and against the direction
        // are chosen; a1 and a2 are their signed distances from center along it.
        if (deg >= 0 && deg < 90) {
            j1 = new PointF(rightW, -topH);
            j2 = new PointF(-leftW, bottomH);
            a2 = dot(j1, t); // max
            a1 = dot(j2, t); // min

        } else if (deg >= 90 && deg < 180) {
            j1 = new PointF(-leftW, -topH);
            j2 = new PointF(rightW, bottomH);
            a2 = dot(j1, t); // max
            a1 = dot(j2, t); // min
        } else if (deg >= 180 && deg < 270) {
            j1 = new PointF(rightW, (-topH));
            j2 = new PointF(-leftW, bottomH);
            a2 = dot(j2, t); // max
            a1 = dot(j1, t); // min
        } else {
            j1 = new PointF(-leftW, -topH);
            j2 = new PointF(rightW, bottomH);
            a2 = dot(j2, t); // max
            a1 = dot(j1, t); // min
        }

        ArrayList<PointF> calc = new ArrayList<PointF>();

        PointF sp = new PointF(center.x + t.x * a1, center.y + t.y * a1);
        PointF ep = new PointF(center.x + t.x * a2, center.y + t.y * a2);

        calc.add(sp);
        calc.add(ep);

        // relative position of the center between the two end points
        float p = -a1 / (a2 - a1);

        // Example: a center a quarter of the way from start to end gives 0.25. A center beyond
        // either end is clamped to 0 or 1.
        if (p < 0)
            p = 0;
        else if (p > 1)
            p = 1;

        calc.add(new PointF(p, p));

        return calc;
    }

    /**
     * Values outside (0, 1] make draw and drawCached skip dirty frames and return false. A value
     * of exactly 0 also makes each dirty command return early.
     */
    public void setProgress(double d) {
        progress = d;
    }

} // end class ShapeRenderer
