package com.ralrerix.android.ui.view.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

public class CircleMarkerFactory {

    private static CircleMarkerFactory instance;

    // padding around the circle and highlighted border size, in dip
    private static final int BORDER_SIZE = 4;

    // unhighlighted border color
    private static final int UNHIGHLIGHTED_BORDER_COLOR = 0;

    // highlighted border color (white)
    private static final int HIGHLIGHTED_BORDER_COLOR = 0xFFFFFF;

    private Context context;

    // Alpha value of the marker fill and border
    private int alpha;

    // Marker fill
    private Paint fillPaint;

    // Marker border
    private Paint strokePaint;

    // Marker radius
    private int radius;

    // Marker fill color
    private int fillColor;

    // Whether the marker is highlighted
    private boolean highlighted;

    // Bitmap used to render the map marker
    private Bitmap bitmap;

    // Canvas used to render the map marker
    private Canvas canvas;

    // BitmapDescriptor for the marker
    private BitmapDescriptor descriptor;

    /**
     * CircleMarkerFactory singleton accessor method.
     *
     * @param context The context it will be used in
     * @return CircleMarkerFactory instance
     */
    public static CircleMarkerFactory getInstance(Context context) {
        // The first context passed is kept for the life of the singleton; contexts given in later
        // calls are ignored.
        if (instance == null) {
            instance = new CircleMarkerFactory(context);
            instance.initPaints();
        }

        return instance;
    }

    private CircleMarkerFactory(Context context) {
        // 127 of 255 gives markers about half opacity.
        this.alpha = 127;
        this.context = context;
    }

    // Whether drawMarker may reuse its drawing bitmap; when off every marker gets a fresh one
    private boolean cachingEnabled = true;

    public void setCachingEnabled(boolean cachingEnabled) {
        this.cachingEnabled = cachingEnabled;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public BitmapDescriptor createMarker(int borderSize) {
        return drawMarker(this.radius, this.fillColor, this.highlighted, borderSize);
    }

    private void initPaints() {
        radius = 7;
        fillColor = 16676458;
        highlighted = false;

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setStrokeWidth(0.0f);
        fillPaint.setColor(fillColor);
        fillPaint.setAlpha(alpha);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(UNHIGHLIGHTED_BORDER_COLOR);
        // setAlpha must follow setColor, because setColor replaces the alpha and both border
        // colors carry a zero alpha byte.
        strokePaint.setStrokeWidth(dpToPx(1));
        strokePaint.setAlpha(alpha);
    }


    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
        fillPaint.setColor(this.fillColor);
        fillPaint.setAlpha(alpha);
    }

    /**
     * Sets the marker to be highlighted, the border uses a
     * different color and is thicker.
     *
     * @param highlighted true for highlighted, false otherwise
     */
    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;

        if (this.highlighted) {
            strokePaint.setColor(HIGHLIGHTED_BORDER_COLOR);
            strokePaint.setStrokeWidth(dpToPx(BORDER_SIZE));
        } else {
            strokePaint.setColor(UNHIGHLIGHTED_BORDER_COLOR);
            strokePaint.setStrokeWidth(dpToPx(1));
        }

        strokePaint.setAlpha(alpha);
    }

    /**
     * Returns a BitmapDescriptor suitable for marker images for circle markers with the given parameters.
     *
     * @param radius      Radius of the outer circle (circle borders not included).
     * @param fillColor   Color of the inner fill of the marker.
     * @param highlighted If the marker should be highlighted.
     * @param borderSize  Radius that sizes the reusable drawing bitmap.
     * @return BitmapDescriptor of the marker just created.
     */
    public BitmapDescriptor drawMarker(int radius, int fillColor, boolean highlighted, int borderSize) {
        // The drawing bitmap is reused as long as it has the requested size.
        int bitmapSize = (borderSize + BORDER_SIZE) * 2;
        // Example: borderSize 10 gives (10 + 4) * 2 = 28 dp. The radius must not exceed
        // borderSize, or the crop below runs past the bitmap and createBitmap throws.
        if (!cachingEnabled || (bitmap == null) || bitmap.getWidth() != dpToPx(bitmapSize)) {
            bitmap = Bitmap.createBitmap(dpToPx(bitmapSize), dpToPx(bitmapSize), Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
        }

        // Clears previous markers
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        // Paints are reset on every call, so earlier setters never leak into this marker's colors.
        fillPaint.setColor(fillColor);

        if (highlighted) {
            strokePaint.setColor(HIGHLIGHTED_BORDER_COLOR);
            strokePaint.setStrokeWidth(dpToPx(BORDER_SIZE));
        } else {
            strokePaint.setColor(UNHIGHLIGHTED_BORDER_COLOR);
            strokePaint.setStrokeWidth(dpToPx(1));
        }

        fillPaint.setAlpha(alpha);
        strokePaint.setAlpha(alpha);

        // draws the marker fill and border, centered with padding for the border
        int center = radius + BORDER_SIZE;
        // Fill is drawn before the border so the border sits on top. The stroke straddles the
        // radius, and the 4 dp padding leaves room for the part outside it.
        canvas.drawCircle(dpToPx(center), dpToPx(center), dpToPx(radius), fillPaint);
        canvas.drawCircle(dpToPx(center), dpToPx(center), dpToPx(radius), strokePaint);

        // Crops to the marker's own (radius + 4) * 2 dp square, so markers are not sized by the
        // shared bitmap.
        Bitmap fillMarker = Bitmap.createBitmap(bitmap, 0, 0, dpToPx(center * 2), dpToPx(center * 2));
        descriptor = BitmapDescriptorFactory.fromBitmap(fillMarker);

        return descriptor;
    }

    private int dpToPx(float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel: 7 dp at density 1.5 gives 10.5 + 0.5, which is
        // 11 px.
        return (int) (dp * density + 0.5);
    }
}
