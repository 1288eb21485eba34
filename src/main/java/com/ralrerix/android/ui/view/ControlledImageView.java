/*
 * Image view that can take its measured size from an attached bitmap controller and can draw the
 * error icon over its image. onMeasure uses the controller's pixel size only when the layout
 * params already equal it. onDraw paints the icon after the normal image so it sits on top.
 * clearState does nothing here.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.ViewGroup;
import android.widget.ImageView;
import com.ralrerix.android.resources.DimenRes;
import com.ralrerix.android.ui.controller.BitmapController;
import com.ralrerix.android.ui.controller.ViewController;

public class ControlledImageView extends ImageView implements Clearable {

    public BitmapController controller;
    public boolean showIcon = false;

    private float iconMargin;

    public ControlledImageView(Context context) {
        super(context);
        iconMargin = context.getResources().getDimension(
                DimenRes.img_loading_err_icon_margin);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (showIcon) {
            Bitmap bitmap = LoadingErrorIcon.getErrorIcon();
            // Inset from the top-left corner by the margin read in the constructor, drawn with no
            // paint.
            canvas.drawBitmap(bitmap, iconMargin, iconMargin, null);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        BitmapController vc = controller;
        // Layout params must already be set once a controller is attached. Example: params 200 x
        // 100 with a controller of 200 x 100 measure as 200 x 100 whatever the specs; params 200 x
        // 120 fall back to normal measuring.
        if (vc != null
                && lp.width == vc.getWidthPixels()
                && lp.height == controller.getHeightPixels()) {
            setMeasuredDimension(controller.getWidthPixels(), controller.getHeightPixels());
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void clearState() {
    };

}
