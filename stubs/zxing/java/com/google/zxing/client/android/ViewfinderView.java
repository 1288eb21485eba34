/*
 * Stand-in for the view of the same name in the modified ZXing Android client that the app's
 * scanning screens extend; that client is not served by any registry. Only the members the app
 * uses: the overlay drawn over the camera preview, with the last accepted frame as resultBitmap.
 */
package com.google.zxing.client.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.client.android.camera.CameraManager;

public class ViewfinderView extends View {

    /** The frame shown in place of the live preview once a code was accepted; null while scanning. */
    protected Bitmap resultBitmap;
    private final Paint paint = new Paint();

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void drawResultBitmap(Bitmap barcode) {
        resultBitmap = barcode;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        Rect frame = CameraManager.get().getFramingRect();
        if (frame == null) {
            return;
        }
        int[] location = new int[2];
        getLocationOnScreen(location);
        frame.offset(-location[0], -location[1]);
        // Darken the area outside the frame and outline the frame.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x60000000);
        canvas.drawRect(0, 0, getWidth(), frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
        canvas.drawRect(frame.right + 1, frame.top, getWidth(), frame.bottom + 1, paint);
        canvas.drawRect(0, frame.bottom + 1, getWidth(), getHeight(), paint);
        if (resultBitmap != null) {
            canvas.drawBitmap(resultBitmap, null, frame, paint);
        } else {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.RED);
            canvas.drawRect(frame, paint);
        }
    }
}
