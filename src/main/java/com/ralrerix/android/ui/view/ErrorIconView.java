/*
 * Image view that overlays the error icon after its image, inset by a margin read from resources
 * at construction, and picks the flag by state.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.ImageView;
import com.ralrerix.android.resources.DimenRes;

public class ErrorIconView extends ImageView implements Clearable {

    private float iconMargin;

    public boolean showIdleIcon = false;
    public boolean showActiveIcon = false;
    
    public ErrorIconView(Context context) {
        super(context);
        iconMargin = context.getResources().getDimension(
                DimenRes.img_loading_err_icon_margin);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // While pressed or selected only showActiveIcon counts, otherwise only showIdleIcon.
        // Example: selected with showActiveIcon false draws nothing even if showIdleIcon is true.
        boolean showIcon = (isPressed() || isSelected()) ?
                this.showActiveIcon : showIdleIcon;
        if (showIcon) {
            Bitmap bitmap = LoadingErrorIcon.getErrorIcon();
            canvas.drawBitmap(bitmap, iconMargin, iconMargin, null);
        }
    }

    @Override
    public void clearState() {
    };
}
