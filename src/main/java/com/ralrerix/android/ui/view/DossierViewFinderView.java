/*
 * Draws a scanner overlay over the camera preview. The area outside CameraManager's framing
 * rectangle is filled with the mask color, or with the result color once a result bitmap is set.
 * Corner brackets mark the rectangle, and a horizontal laser bar pulses through the SCANNER_ALPHA
 * values. While scanning, onDraw schedules its own repaint every 100 ms and draws each batch of
 * possible result points twice: large on one frame, then faded on the next.
 * setScanViewVisible(false) makes onDraw fill the whole view and draw only the corners, without
 * scheduling a further frame.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.ViewfinderView;
import com.google.zxing.client.android.camera.CameraManager;
import com.ralrerix.android.resources.ColorRes;
import com.ralrerix.android.resources.DimenRes;

import java.util.Collection;
import java.util.HashSet;

/**
 * This view is overlaid on top of the camera preview. It adds the viewfinder rectangle and partial
 * transparency outside it, as well as the laser scanner animation and result points.
 */
public class DossierViewFinderView extends ViewfinderView {

    //########################################################################

    /* Private Variables */

    // Camera vars
    private boolean scanViewVisible = true;
    /**
     * Batch drawn as full dots on the previous frame, redrawn faded for one more frame; null when
     * the previous frame had no points.
     */
    private Collection<ResultPoint> lastPossibleResultPoints;

    // Paint, colors and laser animation
    private final Paint paint;
    private final int resultPointColor;
    private final int maskColor;
    private final int resultColor;
    private final int cornerFrameColor;
    private final int laserColor;
    /**
     * Laser alpha per frame, advancing one step per onDraw; at the 100 ms repaint delay the
     * eight-step fade in and out repeats about every 800 ms.
     */
    private final static int[] SCANNER_ALPHA = {0, 64, 128, 192, 255, 192, 128, 64};
    /**
     * Position in SCANNER_ALPHA, kept within 0..7 by the modulo in onDraw.
     */
    private int scannerAlphaIndex;

    // Everything else
    private Collection<ResultPoint> possibleResultPoints;

    /**
     * Bracket arm sizes in whole pixels: length is how far each arm runs along a frame edge,
     * thickness is its width.
     */
    private int cornerFrameLength;
    private int cornerFrameThickness;
    /**
     * laserPadding insets the laser from the frame's left and right edges; laserThickness is split
     * evenly above and below the frame's vertical middle.
     */
    private int laserPadding;
    private int laserThickness;

    //########################################################################

    // Init viewfinder view when constructed
    public DossierViewFinderView(Context context, AttributeSet attrs) {

        // Run parent method
        super(context, attrs);

        // Create paint object
        paint = new Paint();

        // Get resources object
        Resources res = getResources();

        // Set mask settings
        maskColor = res.getColor(ColorRes.viewfinder_mask);

        // Set result view color
        resultColor = res.getColor(ColorRes.result_view);

        // Set viewfinder corner frame color
        cornerFrameColor = res.getColor(ColorRes.viewfinder_corner_frame);

        // Setup viewfinder laser
        laserColor = res.getColor(ColorRes.viewfinder_laser);
        // Used for both the full and the faded result point dots.
        resultPointColor = res.getColor(ColorRes.possible_result_points);

        // Set scanner alpha index
        scannerAlphaIndex = 0;

        // Create possible result points
        possibleResultPoints = new HashSet<>(5);

        // Set various scan ui element sizes
        cornerFrameLength = context.getResources().getDimensionPixelSize(
                DimenRes.prompt_barcode_viewer_corner_frame_length);
        cornerFrameThickness = context.getResources().getDimensionPixelSize(
                DimenRes.prompt_barcode_viewer_corner_frame_thickness);
        laserPadding = context.getResources().getDimensionPixelSize(
                DimenRes.prompt_barcode_viewer_laser_horizontal_padding);
        laserThickness = context.getResources().getDimensionPixelSize(
                DimenRes.prompt_barcode_viewer_laser_thickness);
    }

    //########################################################################

    /* Public Methods */

    // Set scan view visibility
    public void setScanViewVisible(boolean scanViewVisible) {
        // No invalidate is issued here, so the change shows on the next onDraw.
        this.scanViewVisible = scanViewVisible;
    }

    //########################################################################

    /* Public Getters and Setters */

    /**
     * Gets the horizontal margin of the scanning reticle to the left and right of the screen.
     *
     * @return Margin to the left and right of the scanning rectangle
     */
    public int getFrameHorizontalMargin() {
        // Takes the screen width from the default display, not the view's own width, so the margin
        // matches the frame only when the view spans the screen.
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        // Applies CameraManager's width ratio, then clamps the result; for example, with a 1080 px
        // screen and a ratio of 0.75 the width is 810, and if that lies within the bounds the
        // margin is (1080 - 810) / 2 = 135.
        int preliminaryFrameWidth =
                Math.round(displayMetrics.widthPixels * CameraManager.FRAME_WIDTH_AND_SCREEN_WIDTH_RATIO);
        // Clamps with max against the minimum first and min against the maximum last, so the
        // maximum wins if the two bounds ever cross.
        int frameWidth = Math.min(CameraManager.MAX_FRAME_WIDTH, Math.max(
                CameraManager.MIN_FRAME_WIDTH, preliminaryFrameWidth));
        // Integer division drops the odd pixel when the leftover width is odd.
        return (displayMetrics.widthPixels - frameWidth) / 2;
    }

    //########################################################################

    /* Private Methods */

    private void drawFrameCorners(Canvas canvas, Rect frame) {
        // Each corner is an L made of two rectangles anchored at the frame corner: one thickness
        // wide and length tall, one length wide and thickness tall; their shared square is painted
        // twice in the same color.
        paint.setColor(cornerFrameColor);

        // Top-left corner
        canvas.drawRect(frame.left, frame.top,
                frame.left + cornerFrameThickness,
                frame.top + cornerFrameLength, paint);
        canvas.drawRect(frame.left, frame.top,
                frame.left + cornerFrameLength,
                frame.top + cornerFrameThickness, paint);

        // Top-right corner
        canvas.drawRect(frame.right - cornerFrameLength, frame.top,
                frame.right, frame.top + cornerFrameThickness, paint);
        canvas.drawRect(frame.right - cornerFrameThickness, frame.top,
                frame.right, frame.top + cornerFrameLength, paint);

        // Bottom-Left Corner
        canvas.drawRect(frame.left, frame.bottom - cornerFrameLength,
                frame.left + cornerFrameThickness,
                frame.bottom, paint);
        canvas.drawRect(frame.left, frame.bottom - cornerFrameThickness,
                frame.left + cornerFrameLength,
                frame.bottom, paint);

        // Bottom-Right Corner
        canvas.drawRect(frame.right - cornerFrameLength,
                frame.bottom - cornerFrameThickness,
                frame.right, frame.bottom, paint);
        canvas.drawRect(frame.right - cornerFrameThickness,
                frame.bottom - cornerFrameLength,
                frame.right, frame.bottom, paint);
    }

    //########################################################################

    /* onDraw Function */

    @Override
    public void onDraw(Canvas canvas) {
        // Without a framing rectangle nothing is drawn and no further frame is scheduled.
        Rect frame = CameraManager.get().getFramingRect();
        if (frame == null) {
            return;
        }

        // Get the offset of the frame
        int[] locationOffset = new int[2];
        getLocationOnScreen(locationOffset);
        // Treats the rectangle as screen-based and shifts it up by this view's on-screen top, e.g.
        // a view starting at y = 80 turns a frame top of 400 into 320; only the vertical offset is
        // applied, and it changes the returned Rect itself.
        frame.offset(0, -locationOffset[1]);

        // Get canvas related values
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // Hidden mode fills the whole canvas, keeps the corners, and returns before the laser, the
        // points and the repaint request.
        if(!this.scanViewVisible) {
            paint.setColor(resultBitmap != null ? resultColor : maskColor);
            canvas.drawRect(0, 0, width, height, paint);
            drawFrameCorners(canvas, frame);
            return;
        }

        // Draw the mask
        paint.setColor(resultBitmap != null ? resultColor : maskColor);
        // Four strips around the frame: above it, left of it, right of it and below it; the +1
        // treats the right and bottom edges as inside the frame, e.g. with frame.bottom 500 the
        // side strips end at 501 and the bottom strip starts there.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
        canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
        canvas.drawRect(0, frame.bottom + 1, width, height, paint);

        // resultBitmap is inherited from ViewfinderView; once set, it is drawn at the frame's
        // top-left corner and no repaint is scheduled from this branch.
        if (resultBitmap != null) {
            // Draw the opaque result bitmap over the scanning rectangle
            paint.setAlpha(255);
            // The alpha is forced to opaque just before this so the bitmap ignores any alpha
            // carried by the mask color set above.
            canvas.drawBitmap(resultBitmap, frame.left, frame.top, paint);
        } else {

            drawFrameCorners(canvas, frame);

            // Draw the laser
            paint.setColor(laserColor);
            // Alpha is set after setColor because setColor also replaces the alpha with the
            // color's own.
            paint.setAlpha(SCANNER_ALPHA[scannerAlphaIndex]);
            scannerAlphaIndex = (scannerAlphaIndex + 1) % SCANNER_ALPHA.length;
            // Integer halves make an odd thickness one pixel thinner, e.g. thickness 5 spans
            // middle - 2 to middle + 2, which is 4 px.
            int middle = frame.height() / 2 + frame.top;
            canvas.drawRect(frame.left + laserPadding, middle - laserThickness/2,
                    frame.right - laserPadding, middle + laserThickness/2, paint);

            // Both references are captured first because the fields are reassigned below while the
            // captured batches are still being drawn.
            Collection<ResultPoint> currentPossible = possibleResultPoints;
            Collection<ResultPoint> currentLast = lastPossibleResultPoints;
            // With no new points the stored batch is forgotten, so faded dots vanish one frame
            // after points stop arriving.
            if (currentPossible.isEmpty()) {
                lastPossibleResultPoints = null;
            } else {
                // A fresh set takes later points, while the batch drawn now is kept as the next
                // frame's faded batch.
                possibleResultPoints = new HashSet<>(5);
                lastPossibleResultPoints = currentPossible;
                paint.setAlpha(255);
                paint.setColor(resultPointColor);
                // Point coordinates are added to the frame's left and top, so they are taken as
                // relative to the frame; the dots have a 6 px radius at full alpha.
                for (ResultPoint point : currentPossible) {
                    canvas.drawCircle(frame.left + point.getX(),
                            frame.top + point.getY(), 6.0F, paint);
                }
            }

            // The previous frame's batch is drawn at about half alpha with a 3 px radius.
            if (currentLast != null) {
                paint.setAlpha(127);
                paint.setColor(resultPointColor);
                for (ResultPoint point : currentLast) {
                    canvas.drawCircle(frame.left + point.getX(),
                            frame.top + point.getY(), 3.0F, paint);
                }
            }

            // Request another update at the animation interval.
            postInvalidateDelayed(100);
        }

    }
}
