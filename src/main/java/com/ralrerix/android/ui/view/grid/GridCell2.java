/*
 * Holds one grid cell's measuring and layout state and its image, wrapping the cell model and
 * working through the grid controller. Sizes come from measureSize or measureHeight, which build a
 * StaticLayout for HTML content or use image, checkbox or fixed sizes for other display modes,
 * then add padding, borders and icons. relayout later fills the final layout from the bounds set
 * by setBounds. Image cells load a bundled image first, else request one through RenderManager or
 * ImageLoader2; the load callbacks store the bitmap and tell the controller the cell was rendered,
 * and release cancels pending loads and frees owned bitmaps.
 */
package com.ralrerix.android.ui.view.grid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.data.validation.dictionary.CheckDefinition;
import com.ralrerix.android.data.validation.dictionary.FieldDefinition;
import com.ralrerix.android.infrastructure.CacheKey;
import com.ralrerix.android.infrastructure.ImageLoader;
import com.ralrerix.android.infrastructure.ImageLoader2;
import com.ralrerix.android.infrastructure.ImageResource;
import com.ralrerix.android.infrastructure.RenderManager;
import com.ralrerix.android.resources.DimenRes;
import com.ralrerix.android.resources.DrawableIds;
import com.ralrerix.android.ui.BorderDrawable;
import com.ralrerix.android.ui.controller.GridController;
import com.ralrerix.android.ui.view.LoadingErrorIcon;
import com.ralrerix.android.utils.FileUtils;
import com.ralrerix.android.utils.StyleUtils;

import java.util.regex.Pattern;

public class GridCell2 implements ImageLoader.ImageLoadListener {

    // Display values
    public GridCell3 view;
    public GridCell model;
    public Layout layout;
    public boolean laidOut;
    public Bitmap image;
    /**
     * True when the bitmap came from FileUtils.loadSdkBundleImage; release then drops the
     * reference without recycling it.
     */
    public boolean imageShared=false;
    /**
     * Last width reserved for the quick-sort icon, recomputed by measureHeight, relayout and
     * adjustSize.
     */
    public int sortIconWidth;

    private String text;
    private Rect bounds;
    private GridController controller;

    private ImageLoader2 imageLoader;
    private ImageResource imageRequest;
    /**
     * Guards imageLoader and imageRequest so that starting, finishing and cancelling a load do not
     * interleave.
     */
    private Object lock = new Object();
    /**
     * Set once a load finishes, whether it succeeded or failed; cleared only by reset.
     */
    boolean loadDone;

    public GridCell2(GridCell model, GridController controller) {
        this.model = model;
        this.controller = controller;
        reset();
    }

    /**
     * Measures at the given scale relative to the visualization ratio ds: text size and padding
     * are multiplied by scale/ds, so with ds 2 and scale 2 they stay unchanged, and with scale 1
     * they are halved.
     */
    private Point measureSize(float scale) {
        Point size = new Point();
        size.x = 0;
        size.y = 0;

        float ds = controller.getVisualization().getScaleRatio();
        float textSize = model.paint.getTextSize();
        // The paint is shared with the model, so it is scaled here and restored after measuring;
        // an early exit would leave other layouts using the wrong size.
        model.paint.setTextSize(textSize / ds * scale);
       if(model.isHtmlContent()) {
           text = getDisplayText();
           // Lays the text out at its own desired width, so its lines break only where the text
           // itself breaks; buildLayout also stores the result in the layout field.
           Layout textLayout = buildLayout((int) Math.ceil(Layout.getDesiredWidth(text, model.paint)));
           size.x = textLayout.getWidth();
           size.y = textLayout.getHeight();
        } else if (model.isDisplayable()) {
            if (image == null) {
                size.x = (int)LoadingErrorIcon.iconWidth;
                size.y = (int)LoadingErrorIcon.iconHeight;
            } else {
                size.x = image.getWidth();
                size.y = image.getHeight();
            }
        } else if (model.displayMode == 2) {
            size.x = 20;
            size.y = 20;
        } else if (model.displayMode == 4) {
            final Point checkbox = controller.getCheckBoxSize();
            size.set(checkbox.x, checkbox.y);
        }

        // Indices 0 and 2 are the horizontal sides and 1 and 3 the vertical ones; border widths
        // from getPixelSize already include ds, so dividing by ds and multiplying by scale puts
        // them on the same scale as the content.
        size.x += (getPadding(0)
                + getPadding(2)
                + getPixelSize(0)
                + getPixelSize(2)) / ds * scale;
        size.y += (getPadding(1)
                + getPadding(3)
                + getPixelSize(1)
                + getPixelSize(3)) / ds * scale;
        // Restored before adjustSize, whose icon sizes come from resources, not from the paint.
        model.paint.setTextSize(textSize);

        adjustSize(size);

        return size;
    }

    /**
     * Alignment comes from style.marginLeft: 1 centres, 2 aligns opposite, any other value aligns
     * normal.
     */
    private Layout buildLayout(int width) {
        Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
        if (model.style.marginLeft == 1) {
            alignment = Layout.Alignment.ALIGN_CENTER;
        } else if (model.style.marginLeft == 2) {
            alignment = Layout.Alignment.ALIGN_OPPOSITE;
        }
        layout = new StaticLayout(toDisplayText(text), model.paint, width, alignment, 1.0f, 0.0f, true);
        return layout;
    }

    /**
     * These three fields are set only by setCellValue for text-area values (type 8) and decide
     * what getDisplayText shows.
     */
    private boolean textLimited;
    private int textLimit;
    private boolean truncated;
    private FieldDefinition cellValue;

    /**
     * A truncated cell shows at most textLimit characters when limited, otherwise nothing; for
     * example, with textLimit 5, "abcdefgh" becomes "abcde" and "abc" is kept whole.
     */
    private String getDisplayText() {
        if(truncated) {
            if(textLimited) {
                if (model.html.length() > textLimit) {
                    return model.html.substring(0, textLimit);
                } else {
                    return model.html;
                }
            }

            // A truncated cell with no limit shows no text; adjustSize still adds the text-area
            // icon.
            return "";
        }

        return model.html;
    }

    /**
     * Drops the view, layout flag, image and any loader references; the constructor calls it
     * before first use.
     */
    private void reset() {
        this.view = null;
        this.laidOut = false;
        this.image = null;

        this.imageLoader = null;
        this.imageRequest = null;
        this.loadDone = false;
    }

    /**
     * Images are loaded only when this returns true, that is, when model.right is at most 1 or
     * model.flags is 0.
     */
    private boolean isSingleItem() {
        return model.right <= 1 || model.flags == 0;
    }

    public int getPadding(int paddingId) {
        return model.style.padding[paddingId];
    }

    /**
     * Returns the height needed at the given outer width, adding vertical padding and borders to
     * the content height.
     */
    public int measureHeight(int width) {
        int height = 0;


        // The indicator takes horizontal room, so text wraps in the width that remains.
        if(controller.hasDicValue(model)) {
            width -= controller.getCommander()
                    .getActivity()
                    .getResources()
                    .getDimensionPixelSize(DimenRes.txn_indicator_size);

        }

        if (model.isHtmlContent()) {
            // A marginRight of 0 lays the text out normally; other values treat the cell as
            // rotated, so its height is the preferred width.
            if (model.style.marginRight == 0) {
                int contentWidth = width
                        - (getPadding(0) + getPadding(2)
                        + getPixelSize(0) + getPixelSize(2));
                sortIconWidth = (int) getSortIconWidth(model, controller);
                // Clamped so that a column narrower than padding, borders and icon still gives
                // StaticLayout a width of at least zero.
                if ((contentWidth -= sortIconWidth) < 0) {
                    contentWidth = 0;
                }
                text = getDisplayText();
                height = buildLayout(contentWidth).getHeight();
            } else {
                height = getPreferredSize().x;
            }
        } else if (model.isDisplayable()) {
            height = image == null ? (int) LoadingErrorIcon.iconHeight : image.getHeight();
        } else if (model.displayMode == 2) {
            height = 20;
        } else if (model.displayMode == 4) {
            height = controller.getCheckBoxSize().y;
        }
        return height + getPadding(1) + getPadding(3)
                + getPixelSize(1) + getPixelSize(3);
    }

    public Rect getBounds() {
        return bounds;
    }

    public GridController getUiController() {
        return controller;
    }

    public GridController getController() {
        return controller;
    }

    public boolean isBitmapType() {
        return model.right == model.spanCount;
    }

    public boolean isLaidOut() {
        return laidOut;
    }

    public boolean isSelected() {
        return model.maxWidth == model.spanIndex;
    }

    /**
     * Measures at the current ratio; when ds is above 1 and model.bottom is 1, the width is
     * replaced by the override width for model.top, or by the unscaled width when scaled or no
     * override is set, multiplied by ds; for example, ds 2 with no override and an unscaled width
     * of 60 gives 120.
     */
    public Point getPreferredSize() {
        float ds = controller.getVisualization().getScaleRatio();
        Point size = measureSize(ds);
        if (ds > 1 && model.bottom == 1) {
            float width = controller.getOverrideWidth(model.top);
            float targetWidth = controller.isScaled() || width<=0 ?  measureSize(1).x : width;
            size.x = Math.round(targetWidth * controller.getVisualization().getScaleRatio());
        }
        return size;
    }

    /**
     * Does nothing for non-displayable or multi-item cells; the whole request runs under lock so
     * that release cannot miss a loader or request being created.
     */
    public void loadImage() {
        if (!model.isDisplayable()) {
            return;
        }
        if (!isSingleItem()) {
            return;
        }
        synchronized(lock) {
            // A bundled image is used directly and marked shared, so no network or render request
            // is made.
            Drawable drawable = FileUtils.loadSdkBundleImage(model.getPlainText());
            if(drawable != null) {
                setBitmap(((BitmapDrawable)drawable).getBitmap(), true);
            } else {
                if (RenderManager.enabled) {
                    imageRequest = new ImageResource(model.getPlainText(), null);
                    RenderManager.getInstance().requestRender(imageRequest, this);
                } else {
                    // An existing loader is reused by pointing it at the current URL and listener
                    // again.
                    if (null == imageLoader) {
                        imageLoader = new ImageLoader2(model.getPlainText(), this);
                    } else {
                        imageLoader.setUrl(model.getPlainText());
                        imageLoader.setListener(this);
                    }

                    imageLoader.startLoad();
                }
            }
        }
    }

    /**
     * Needs setBounds to have been called first, because the width comes from the bounds.
     */
    public void relayout() {
        // Lays out across the bounds width less padding, borders and the sort icon.
        int contentWidth = getBounds().width()
                - (getPadding(0) + getPadding(2)
                + getPixelSize(0) + getPixelSize(2));
        sortIconWidth = (int) getSortIconWidth(model, controller);
        if ((contentWidth -= sortIconWidth) < 0) {
            contentWidth = 0;
        }

        Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
        if (model.style.marginLeft == 1) {
            alignment = Layout.Alignment.ALIGN_CENTER;
        } else if (model.style.marginLeft == 2) {
            alignment = Layout.Alignment.ALIGN_OPPOSITE;
        }
        text = getDisplayText();
        layout = new StaticLayout(toDisplayText(text), model.paint, contentWidth, alignment, 1.0f, 0.0f, true);
        // Notifies the controller after the new layout is in place, so it sees the final text
        // layout.
        controller.onCellRendered(this);
    }

    public final Bitmap getBitmap() {
        return image;
    }

    public int getValueType() {
        if(cellValue != null) {
            return cellValue.getType();
        }

        return 0;
    }

    public FieldDefinition getCellValue() {
        return cellValue;
    }

    /**
     * Converts the border style at paddingId to a width and scales it by the visualization ratio,
     * rounding to whole pixels.
     */
    public int getPixelSize(int paddingId) {
        float ds = controller.getVisualization().getScaleRatio();
        return Math.round(BorderDrawable.styleToWidthOf(model.style.columnWidths[paddingId]) * ds);
    }

    /**
     * With marginRight other than 0, the cell is rotated: the rectangle keeps its centre but swaps
     * width and height, so (0,0,100,40) becomes (30,-30,70,70).
     */
    public void setBounds(Rect b) {
        if (model.style.marginRight == 0) {
            bounds = new Rect(b);
        } else {
            bounds = new Rect(b.centerX() - b.height() / 2, b.centerY() - b.width() / 2,
                    b.centerX() + b.height() / 2, b.centerY() + b.width() / 2);
        }
        if (view != null) {
            view.updateBackgroundBounds();
        }
    }

    /**
     * Same result as setBounds(Rect), using integer halves of the sides; an odd width or height
     * loses one pixel.
     */
    public void setBounds(int left, int top, int right, int bottom) {
        if (model.style.marginRight == 0) {
            bounds = new Rect(left, top, right, bottom);
        } else {
            int centerX = (left + right) / 2;
            int centerY = (top + bottom) / 2;
            int halfWidth = (right - left) / 2;
            int halfHeight = (bottom - top) / 2;
            bounds = new Rect(centerX - halfHeight, centerY - halfWidth, centerX + halfHeight, centerY + halfWidth);
        }
        if (view != null) {
            view.updateBackgroundBounds();
        }
    }

    /**
     * Only type 8 values change the truncation fields; the value is cast to CheckDefinition and
     * must not be null.
     */
    public void setCellValue(FieldDefinition cellValue) {
        this.cellValue = cellValue;

        // type 8: text area value
        if(this.cellValue.getType() == 8) {
            CheckDefinition textArea = (CheckDefinition)this.cellValue;
            this.truncated = textArea.isShowInputWhenChecked();
            this.textLimited = textArea.isShowPassword();

            if(textLimited) {
                this.textLimit = textArea.getPrecision();
            }
        }
    }

    @Override
    public void onLoaded(CacheKey key, byte[] imageData) {
        // A bitmap that cannot be decoded is reported through onFailure, so listeners see the same
        // result as a failed load.
        Bitmap bitmap = ImageLoader2.decodeScaled(key, imageData, controller.getVisualization());
        if (bitmap == null) {
            onFailure(key, null);
        } else {
            setBitmap(bitmap, false);
        }
    }

    /**
     * Stores the result and notifies the controller, then clears the loader references under lock
     * so that a later release has nothing to cancel.
     */
    public void setBitmap(Bitmap bitmap, boolean shared) {
        loadDone = true;
        this.image = bitmap;
        this.imageShared = shared;
        controller.onCellRendered(this);
        synchronized(lock) {
            imageLoader = null;
            imageRequest = null;
        }
    }

    @Override
    public void onFailure(CacheKey key, String message) {
        // On failure, image stays null, so measuring falls back to the loading-error icon size.
        loadDone = true;
        image = null;
        controller.onCellRendered(this);
    }

    /**
     * Cancels any pending load, tells the view to drop its HTML, and recycles the bitmap only when
     * this cell owns it.
     */
    public void release() {
        // cancel a pending image load
        synchronized(lock) {
            if (RenderManager.enabled) {
                if (null != imageRequest) {
                    RenderManager.getInstance().deliverResult(imageRequest, this);
                }
            } else {
                if (null != this.imageLoader) {
                    imageLoader.cancel();
                }
            }
        }

        if (view != null) {
            view.invalidateHtml();
        }
        // release bitmap
        if (image != null && !imageShared) {
            image.recycle();
            image = null;
        }
    }

    /**
     * Widens the measured size for extra icons: the text-area icon when truncated, 22dp when only
     * resizable, the sort icon and the indicator; each icon also raises the height to at least its
     * own.
     */
    private Point adjustSize(Point size) {
		
		AppCompatActivity activity = controller.getCommander().getActivity();
		
		// An empty value shows the empty-text-area icon; any other value shows the ellipsis icon.
		if(truncated) {
			Drawable drawable = null;
			if(model.html.isEmpty())
			{
				drawable = activity.getResources().getDrawable(DrawableIds.mstr_txn_text_area_empty_icon);
			} 
			else
			{
				drawable = activity.getResources().getDrawable(DrawableIds.mstr_txn_text_area_ellipsis_icon);
			}
			
			int width = drawable.getIntrinsicWidth();
			int maxHeight = drawable.getIntrinsicHeight();
			
			size.x += width;
			size.y = Math.max(size.y, maxHeight);
		}
		
		if(model.isOnlyResizable()) {
            size.x += StyleUtils.dpToPx(activity, 22);
		}

        sortIconWidth = (int) getSortIconWidth(model, controller);
        size.x += sortIconWidth;


        // The indicator is square: its size widens the cell and sets a minimum height.
        if(getUiController().hasDicValue(model)) {
            final int width = controller.getCommander().getActivity()
                    .getResources()
                    .getDimensionPixelSize(DimenRes.txn_indicator_size);

            size.x += width;
            size.y = Math.max(size.y, width);
        }
		
		return size;
	}

    /**
     * Returns 0 unless an action state exists, the cell is sortable and is the sorted cell, and
     * the action mode is not -1; otherwise it returns the icon size plus padding on both sides, so
     * a 24px icon with 4px padding gives 32.
     */
    private static float getSortIconWidth(GridCell model, GridController controller) {
        if (controller.actionState != null && controller.isSortable(model) && controller.isSortedCell(model)
                && controller.actionState.actionMode != -1) {
            Context context = MstrApplication.getInstance().getAppContext();
            float sortIconWidth = StyleUtils.ptToPxScaled(model.style.borderWidth, controller.getVisualization());

            // A style width of zero or below falls back to the default quick-sort icon size.
            if (sortIconWidth <= 0) {
                sortIconWidth = context.getResources().getDimension(DimenRes.default_quick_sort_icon_size);
            }

            return sortIconWidth + 2 * context.getResources().getDimension(DimenRes.quick_sort_horizontal_padding);
        }

        return 0;
    }

    /**
     * Matches a paired tag with attributes, a plain paired tag, a self-closing tag, or an opening
     * tag with attributes followed by any text; only whole-text matches count.
     */
    final static Pattern htmlPattern = Pattern.compile(".*<(\\w+?)\\s+[^>]*>.*</\\s*\\1\\s*>|<(\\w+?)\\s*>.*</\\s*\\2\\s*>|<\\w+\\s*/>|<\\w+\\s+[^>]*>.*");

    /**
     * Parses the text as HTML only when it matches htmlPattern; row-header and empty text is
     * returned unchanged.
     */
    private CharSequence toDisplayText(String text) {
        if(model.isRowHeader()) {
            return text;
        }
        if (TextUtils.isEmpty(text)) return text;
        if (htmlPattern.matcher(text).matches() == false) return text;
        // Uses the legacy flag on Android N and later and the single-argument call on older
        // releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(text);
        }
    }
}
