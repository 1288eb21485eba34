/*
 * Shows one configured image in an ImageNodeView, optionally resized by a percentage taken from
 * the config. createView parses the config, builds the view and gets the bitmap from
 * FileUtils.loadSdkBundleImage, the RenderManager or ImageLoader2, and each route ends in
 * updateImage on the UI thread. Unscaled images are shown as they are with FIT_CENTER. Scaled ones
 * go through BitmapScaleTask, which crops a centered region capped by the target size and resizes
 * it off the main thread. The task records its result in scaledSize and lastScale, and needsUpdate
 * compares these with fresh values so that refresh only rescales when the scale changed or the
 * last result is missing or too small.
 */
package com.ralrerix.android.ui.controller;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrerix.android.infrastructure.CacheKey;
import com.ralrerix.android.infrastructure.ImageLoader;
import com.ralrerix.android.infrastructure.ImageLoader2;
import com.ralrerix.android.infrastructure.ImageResource;
import com.ralrerix.android.infrastructure.RenderManager;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.view.Clearable;
import com.ralrerix.android.ui.view.ImageNodeView;
import com.ralrerix.android.utils.StyleUtils;
import com.ralrerix.android.utils.FileUtils;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class ScaledImageController implements ImageLoader.ImageLoadListener {

    /**
     * Holds the controller only weakly so a pending task does not keep it alive; each callback
     * stops quietly once the controller has been collected.
     */
    private static class BitmapScaleTask extends AsyncTask<Bitmap, Void, Bitmap> {
        private WeakReference<ScaledImageController> viewRef;

        private BitmapScaleTask(ScaledImageController view) {
            this.viewRef = new WeakReference<>(view);
        }

        @Override
        protected Bitmap doInBackground(Bitmap... params) {
            ScaledImageController scaledImageController = this.viewRef.get();
            if (scaledImageController == null) {
                return null;
            }
            int numBitmaps = params.length;
            if (this.isCancelled() || numBitmaps < 1) {
                return null;
            }
            // Stores the expected output size before scaling so needsUpdate sees the in-flight
            // target; onPostExecute later replaces it with the real bitmap size or with -1s.
            int[] newScaledSize = scaledImageController.computeScaledSize();
            scaledImageController.scaledSize[0] = newScaledSize[0];
            scaledImageController.scaledSize[1] = newScaledSize[1];
            // Only the last bitmap passed to execute is scaled; updateImage passes exactly one.
            return scaledImageController.scaleBitmap(params[numBitmaps - 1], scaledImageController.computeScale(), scaledImageController.computeTargetSize());
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            ScaledImageController scaledImageController = this.viewRef.get();
            if (scaledImageController == null) {
                return;
            }
            // A cancelled or failed scale leaves -1 sizes, which makes isSizeLarger report false
            // and so lets the next needsUpdate call ask for a retry.
            if (isCancelled() || bitmap == null) {
                scaledImageController.scaledSize[0] = -1;
                scaledImageController.scaledSize[1] = -1;
            } else {
                scaledImageController.scaledSize[0] = bitmap.getWidth();
                scaledImageController.scaledSize[1] = bitmap.getHeight();
                scaledImageController.applyBitmap(bitmap);
            }
            // The scale is recorded even on failure, because needsUpdate compares the current
            // scale against this value.
            scaledImageController.lastScale = scaledImageController.computeScale();
        }

        @Override
        protected void onCancelled(Bitmap bitmap) {
            ScaledImageController dataRep = this.viewRef.get();
            if (dataRep == null) {
                return;
            }
            dataRep.scaledSize[0] = -1;
            dataRep.scaledSize[1] = -1;
            dataRep.lastScale = dataRep.computeScale();
        }
    }

    private Bitmap bitmap;
    private JSONObject config;
    /**
     * Scale factor from the config: -1 means show the image unscaled, and any other value is the
     * config percentage divided by 100.
     */
    private float imageScale = -1.0f;
    private String imageSource;
    /**
     * Scale used by the most recent finished or cancelled task; it stays -1 until one completes.
     */
    private float lastScale = -1.0f;
    private Commander host;
    private boolean hasImage = false;
    /**
     * Once true, computeTargetSize stops measuring the screen and keeps returning targetSize.
     */
    private boolean sizeChanged = false;
    BitmapScaleTask scaleTask;
    /**
     * Width and height the last scale produced or is expected to produce, with -1 marking unknown
     * or failed; BitmapScaleTask writes it.
     */
    final int[] scaledSize = new int[]{-1, -1};
    private int targetSize = -1;
    private ImageNodeView view;

    public ScaledImageController(Commander host, JSONObject config) {
        this.host = host;
        this.config = config;
    }

    /**
     * Takes the longer screen side as the largest edge a scaled image may have, keeping the bigger
     * of that and any earlier value. Example: the first call on a 1080x1920 screen stores 1920
     * with sizeChanged false; after rotation the longer side is still 1920, so nothing changes; if
     * a later call measures 2000, sizeChanged becomes true and 2000 is stored, and every later
     * call returns 2000 without measuring again.
     */
    private int computeTargetSize() {
        if (!this.sizeChanged) {
            int largestSize;
            int size;
            AppCompatActivity activity = this.host.getActivity();
            int portraitSize = ScreenUtils.getScreenWidth(activity, true);
            int landScapeSize = ScreenUtils.getScreenHeight(this.host.getActivity());
            if (portraitSize <= landScapeSize) {
                largestSize = landScapeSize;
            } else {
                largestSize = portraitSize;
            }
            if (this.targetSize == -1 || this.targetSize == largestSize) {
                size = 0;
            } else {
                size = 1;
            }
            this.sizeChanged = size != 0;
            if (this.targetSize >= largestSize) {
                largestSize = this.targetSize;
            }
            this.targetSize = largestSize;
        }
        return this.targetSize;
    }

    private float computeScale() {
        float baseRatio = -1.0f;
        // winScale is the factor dpToPxScaled applies per pixel of bitmap width under the
        // document's scale ratio, or -1 when there is no bitmap.
        float winScale = this.bitmap == null ? -1.0f : StyleUtils.dpToPxScaled(this.bitmap.getWidth(), this.host.getDocumentController().getScaleRatio()) / this.bitmap.getWidth();
        // Returns -1 unless both a bitmap and a config scale exist, and callers treat -1 as no
        // scaling.
        if (!(this.bitmap == null || this.imageScale == -1.0f)) {
            baseRatio = this.imageScale * winScale;
        }
        return baseRatio;
    }

    /**
     * Predicts the output size of scaleBitmap using the same crop and ceil rounding; entries are
     * -1 when no crop is possible, and the result is null when there is no bitmap.
     */
    private int[] computeScaledSize() {
        int i = -1;
        if (this.bitmap == null) {
            return null;
        }
        int[] size = new int[2];
        float baseRatio = computeScale();
        Rect bounds = computeCropRect(this.bitmap.getWidth(), this.bitmap.getHeight(), baseRatio, computeTargetSize());
        size[0] = bounds != null ? (int) Math.ceil((double) (((float) bounds.width()) * baseRatio)) : -1;
        if (bounds != null) {
            i = (int) Math.ceil((double) (((float) bounds.height()) * baseRatio));
        }
        size[1] = i;
        return size;
    }

    private void updateImage() {
        if (this.view != null && this.bitmap != null) {
            // An unscaled image is applied directly, and only while the view has no drawable yet.
            if (this.imageScale == -1.0f) {
                if (this.view.getDrawable() == null) {
                    applyBitmap(this.bitmap);
                }
            } else {
                // Any previous task is cancelled so that only the latest bitmap and scale reach
                // the view.
                if (this.scaleTask != null) {
                    this.scaleTask.cancel(true);
                }
                this.scaleTask = new BitmapScaleTask(this);
                this.scaleTask.execute(new Bitmap[]{this.bitmap});
            }
        }
    }

    public Clearable getView() {
        return this.view;
    }

    public void refresh() {
        if (needsUpdate()) {
            updateImage();
        }
    }

    /**
     * Reports true when a rescale is needed: either the current scale differs from lastScale, or
     * it matches but the recorded scaledSize is invalid or smaller in either dimension than a
     * fresh computeScaledSize. Example: with lastScale 1.5, scaledSize 600x400 and a new
     * prediction of 600x450, isSizeLarger is false, so this returns true.
     */
    public boolean needsUpdate() {
        if (this.view == null || this.imageScale == -1.0f || this.bitmap == null) {
            return false;
        }
        float scale = computeScale();
        if (scale == -1.0f) {
            return false;
        }
        if (this.lastScale != scale || (this.lastScale == scale && !isSizeLarger(this.scaledSize, computeScaledSize()))) {
            return true;
        }
        return false;
    }

    @Override
    public void onLoaded(CacheKey cacheKey, byte[] data) {
        // Decoding runs on whichever thread delivers the callback; only updateImage is posted to
        // the UI thread, because it touches the view.
        this.bitmap = ImageLoader2.decodeScaled(cacheKey, data);
        this.host.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ScaledImageController.this.updateImage();
            }
        });
    }

    @Override
    public void onFailure(CacheKey cacheKey, String errorMsg) {
    }

    /**
     * Only config type 3 is read; other types leave hasImage false, and createView then returns
     * null. An imgScale of 150 becomes 1.5, -1 stays -1 for unscaled, and a missing key reads as
     * 0, which disables the image just as a missing imgSrc does.
     */
    private void parseConfig(JSONObject config) {
        if (config.optInt("tp") == 3) {
            this.imageSource = config.optString("imgSrc", null);
            int rawScale = config.optInt("imgScale");
            this.imageScale = rawScale == -1 ? (float) rawScale : ((float) rawScale) / 100.0f;
            this.hasImage = (this.imageSource == null || this.imageScale == 0.0f) ? false : true;
        }
    }

    public Clearable createView() {
        parseConfig(this.config);
        if (this.hasImage) {
            this.view = new ImageNodeView(this.host.getActivity());
            this.view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            // Sources are tried in this order: a drawable from FileUtils.loadSdkBundleImage, then
            // the RenderManager when it is enabled, otherwise an ImageLoader2 load; the last two
            // report back through onLoaded.
            Drawable drawable = FileUtils.loadSdkBundleImage(this.imageSource);
            if (drawable != null) {
                this.bitmap = ((BitmapDrawable) drawable).getBitmap();
                this.host.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ScaledImageController.this.updateImage();
                    }
                });
            } else if (RenderManager.enabled) {
                RenderManager.getInstance().requestRender(new ImageResource(this.imageSource, null), this);
            } else {
                new ImageLoader2(this.imageSource, this).startLoad();
            }
        }
        return this.view;
    }

    private void applyBitmap(Bitmap bitmap) {
        if (bitmap != null && this.view != null) {
            this.view.setImageBitmap(bitmap);
            this.view.animate().alpha(1.0f).setDuration(100L);
            // FIT_CENTER fits an unscaled bitmap into the view; a prescaled bitmap already has its
            // final pixel size, so CENTER shows it without resizing.
            if (this.imageScale == -1.0f) {
                if (this.view.getScaleType() != ImageView.ScaleType.FIT_CENTER) {
                    this.view.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
            } else if (this.view.getScaleType() != ImageView.ScaleType.CENTER) {
                this.view.setScaleType(ImageView.ScaleType.CENTER);
            }
        }
    }

    /**
     * Crops with computeCropRect and resizes by baseRatio with ceil rounding and no filtering; it
     * returns null on any invalid input or empty result.
     */
    private Bitmap scaleBitmap(Bitmap bitmap, float baseRatio, int targetSize) {
        if (bitmap == null || baseRatio <= 0.0f || targetSize <= 0) {
            return null;
        }
        Rect bounds = computeCropRect(bitmap.getWidth(), bitmap.getHeight(), baseRatio, targetSize);
        if (bounds == null) {
            return null;
        }
        int newWidth;
        Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, bounds.left, bounds.top, bounds.width(), bounds.height());
        if (croppedBitmap != null) {
            newWidth = (int) Math.ceil((double) (((float) croppedBitmap.getWidth()) * baseRatio));
        } else {
            newWidth = -1;
        }
        int newHeight = croppedBitmap != null ? (int) Math.ceil((double) (((float) croppedBitmap.getHeight()) * baseRatio)) : -1;
        if (newHeight > 0 && newWidth > 0) {
            return Bitmap.createScaledBitmap(croppedBitmap, newWidth, newHeight, false);
        }
        return null;
    }

    /**
     * Takes a centered region whose scaled size is at most about targetSize on each side, and
     * keeps whole any side that is already smaller after scaling. Example: 1000x500 at ratio 2
     * with target 1200 gives a width of ceil(1200/2)=600 and a height of 500, so Rect(200, 0, 800,
     * 500), which scaleBitmap turns into 1200x1000.
     */
    private Rect computeCropRect(int origWidth, int origHeight, float baseRatio, int targetSize) {
        if (origWidth <= 0 || origHeight <= 0 || baseRatio <= 0.0f || targetSize <= 0) {
            return null;
        }
        int width = origWidth * baseRatio < ((float) targetSize) ? origWidth : (int) Math.ceil((double) (((float) targetSize) / baseRatio));
        int height = origHeight * baseRatio < ((float) targetSize) ? origHeight : (int) Math.ceil((double) (((float) targetSize) / baseRatio));
        if (width == 0 || height == 0) {
            return null;
        }
        int left = (origWidth - width) / 2;
        int top = (origHeight - height) / 2;
        return new Rect(left, top, left + width, top + height);
    }

    private boolean isValidSize(int[] size) {
        if (size == null || size.length != 2 || size[0] <= 0 || size[1] <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Returns true only when originalSize is valid and is not smaller than a valid newSize in
     * either dimension; an invalid newSize counts as no larger.
     */
    private boolean isSizeLarger(int[] originalSize, int[] newSize) {
        if (!isValidSize(originalSize)) {
            return false;
        }
        if (isValidSize(newSize) && (originalSize[0] < newSize[0] || originalSize[1] < newSize[1])) {
            return false;
        }
        return true;
    }
}
