/*
 * Displays a remote image inside a RelativeLayout that stacks a full-size ImageView under an
 * indeterminate ProgressBar, switching their visibility while loading. loadUrl tries sources in
 * order: a bundled drawable from FileUtils, then a RenderManager request when
 * RenderManager.enabled is set, otherwise a standalone ImageLoader2 fetch. loadImage checks
 * BitmapCache before that. Raw bytes come back through onLoaded or onFailure, which hop onto the
 * handler. onLoaded drops stale results and hands accepted bytes to ImageLoadTask, which decodes
 * and caches them in the background. The fields imageRequest, imageFetcher and loadTask track the
 * outstanding load, and cancelLoad clears all three.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.ralrerix.android.config.Project;
import com.ralrerix.android.infrastructure.CacheKey;
import com.ralrerix.android.infrastructure.ImageLoader;
import com.ralrerix.android.infrastructure.ImageLoader2;
import com.ralrerix.android.infrastructure.ImageResource;
import com.ralrerix.android.infrastructure.RenderManager;
import com.ralrerix.android.network.BitmapCache;
import com.ralrerix.android.resources.ActionPopoverAttrs;
import com.ralrerix.android.utils.FileUtils;

import java.lang.ref.WeakReference;

public class LoaderImageView extends RelativeLayout implements ImageLoader.ImageLoadListener {
    protected Context context;
    protected Bitmap image;
    protected ImageView imageView;
    protected String imageUrl;
    protected ProgressBar spinner;
    /**
     * The decode task started by the last accepted onLoaded, kept so cancelLoad can cancel it.
     */
    private ImageLoadTask loadTask;
    /**
     * Stored only by loadImage on a cache miss; it receives onLoaded from ImageLoadTask after a
     * successful decode, or onFailure.
     */
    private ImageLoader.ImageLoadListener loadListener;
    /**
     * Stays -1 until setDefaultImageResource is called; it is used both as the loading placeholder
     * and as the failure image.
     */
    protected int defaultImageResource = -1;
    protected boolean loadingImageEnabled = false;
    /**
     * imageFetcher holds the pending standalone fetch and imageRequest the pending RenderManager
     * request; both are cleared when a result is accepted, on failure and in cancelLoad.
     */
    protected ImageLoader2 imageFetcher = null;
    protected ImageResource imageRequest = null;
    private int scaleType;
    /**
     * Created on the constructing thread, so posted runnables run on that thread's looper,
     * normally the UI thread.
     */
    private Handler handler = new Handler();
    private Project projectSettings;

    public LoaderImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Attributes are read before init because init uses scaleType to configure the ImageView.
        readAttributes(context.obtainStyledAttributes(attributeSet, ActionPopoverAttrs.LoaderImageView));
        // Passing null means no load starts at construction; callers must call loadUrl or
        // loadImage.
        init(context, (String) null);
    }

    /**
     * With loadingImageEnabled, the default resource serves as a placeholder and the spinner is
     * hidden; otherwise the spinner replaces the image until showImageHideSpinner runs.
     */
    protected void showLoadingState() {
        if (this.loadingImageEnabled) {
            this.imageView.setImageResource(this.defaultImageResource);
            this.imageView.setVisibility(View.VISIBLE);
            this.spinner.setVisibility(View.GONE);
            return;
        }
        this.spinner.setVisibility(View.VISIBLE);
        this.imageView.setVisibility(View.GONE);
    }

    public Bitmap getImage() {
        Bitmap bitmap = this.image;
        // Prefers the image field and otherwise falls back to the ImageView's drawing cache, which
        // can be null.
        return bitmap != null ? bitmap : this.imageView != null ? this.imageView.getDrawingCache() : null;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public ImageView getImageView() {
        return this.imageView;
    }

    public ProgressBar getSpinner() {
        return this.spinner;
    }

    public void setDefaultImageResource(int i) {
        this.defaultImageResource = i;
    }

    /**
     * Only records the URL, which onLoaded compares incoming keys against; no load starts here.
     */
    public void setImageURL(String str) {
        this.imageUrl = str;
    }

    public void setLoadingImageEnabled(boolean z) {
        this.loadingImageEnabled = z;
    }

    public void setProjectSettings(Project project) {
        this.projectSettings = project;
    }

    protected void showImageHideSpinner() {
        this.imageView.setVisibility(View.VISIBLE);
        this.spinner.setVisibility(View.GONE);
    }

    private void readAttributes(final TypedArray typedArray) {
        // A missing attribute gives 7, which falls through to the default branch in init and so
        // yields CENTER_INSIDE.
        this.scaleType = typedArray.getInt(ActionPopoverAttrs.LoaderImageView_imageViewScaleType, 7);
        typedArray.recycle();
    }

    private void init(final Context context, final String s) {
        this.setGravity(Gravity.CENTER);
        this.context = context;
        (this.imageView = new ImageView(this.context)).setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // Values 0 to 6 follow ImageView.ScaleType from MATRIX to CENTER_CROP; any other value,
        // including the default 7, maps to CENTER_INSIDE.
        switch (this.scaleType) {
            case 0: {
                this.imageView.setScaleType(ImageView.ScaleType.MATRIX);
                break;
            }
            case 1: {
                this.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                break;
            }
            case 2: {
                this.imageView.setScaleType(ImageView.ScaleType.FIT_START);
                break;
            }
            case 3: {
                this.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                break;
            }
            case 4: {
                this.imageView.setScaleType(ImageView.ScaleType.FIT_END);
                break;
            }
            case 5: {
                this.imageView.setScaleType(ImageView.ScaleType.CENTER);
                break;
            }
            case 6: {
                this.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                break;
            }
            default: {
                this.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                break;
            }
        }
        this.spinner = new ProgressBar(this.context);
        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Rule 13 is RelativeLayout.CENTER_IN_PARENT, which centres the spinner over the image.
        layoutParams.addRule(13);
        this.spinner.setLayoutParams(layoutParams);
        this.spinner.setIndeterminate(true);
        // Adding the spinner after the ImageView puts it on top in drawing order.
        this.addView(this.imageView);
        this.addView(this.spinner);
        if (s != null) {
            this.loadUrl(s, 0);
        }
    }

    /**
     * Shows the loading state first, then tries sources in order. A bundled image is applied
     * through the handler without touching any pending request or fetcher.
     */
    public void loadUrl(final String s, final int n) {
        this.showLoadingState();
        final Drawable sdkBundleImage = FileUtils.loadSdkBundleImage(s);
        if (sdkBundleImage != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    LoaderImageView.this.imageView.setImageDrawable(sdkBundleImage);
                    LoaderImageView.this.showImageHideSpinner();
                }
            });
        }
        else if (RenderManager.enabled) {
            // A new request is skipped when the pending one already has this identity, compared
            // ignoring case, so repeated calls for the same URL do not restart it. Otherwise the
            // previous request, possibly null, is handed back to RenderManager before the new one
            // is registered.
            if (this.imageRequest == null || !this.imageRequest.getIdentity().equalsIgnoreCase(s)) {
                RenderManager.getInstance().deliverResult(this.imageRequest, this);
                RenderManager.getInstance().requestRender(this.imageRequest = new ImageResource(s, this.projectSettings), this);
            }
        }
        else {
            // Any earlier standalone fetch is cancelled, so only the newest ImageLoader2 is
            // active.
            if (this.imageFetcher != null) {
                this.imageFetcher.cancel();
            }
            this.imageFetcher = new ImageLoader2(s, this);
            this.imageFetcher.setDocument(this.projectSettings);
            this.imageFetcher.startLoad();
        }
    }

    /**
     * An empty URL cancels any pending load and reports failure with a null key and message. A
     * cache hit shows the bitmap at once and reports success with a null key and bytes, without
     * storing the listener. A miss stores the listener and delegates to loadUrl.
     */
    public void loadImage(final String imageUrl, final ImageLoader.ImageLoadListener loadListener) {
        if (TextUtils.isEmpty(imageUrl)) {
            this.cancelLoad();
            loadListener.onFailure((CacheKey) null, (String) null);
        }
        else {
            final Bitmap value = BitmapCache.getInstance().get(imageUrl);
            if (value != null) {
                this.imageView.setImageBitmap(value);
                // After cancelLoad both imageRequest and imageFetcher are null, so a result from
                // an earlier load that arrives later is dropped by onLoaded instead of overwriting
                // this bitmap.
                this.cancelLoad();
                this.showImageHideSpinner();
                loadListener.onLoaded((CacheKey) null, (byte[]) null);
            }
            else {
                this.loadListener = loadListener;
                this.loadUrl(imageUrl, 0);
            }
        }
    }

    @Override
    public void onLoaded(final CacheKey key, final byte[] bytes) {
        // The filter runs inside the posted runnable, so it sees state after any earlier
        // cancelLoad or loadUrl. Example: with request "a" pending and imageUrl "b", key "a"
        // passes via the request identity, key "b" passes via imageUrl, and key "c" is dropped;
        // when imageUrl is null the second clause never drops.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                // Ignore results that do not belong to the current request.
                if ((LoaderImageView.this.imageRequest == null && LoaderImageView.this.imageFetcher == null) || (LoaderImageView.this.imageRequest != null && LoaderImageView.this.imageUrl != null && !LoaderImageView.this.imageUrl.equals(key.getIdentity()) && !key.getIdentity().equals(LoaderImageView.this.imageRequest.getIdentity()))) {
                    return;
                }
                // Clearing both markers consumes the load, so a duplicate delivery for the same
                // key is then dropped by the first clause.
                LoaderImageView.this.imageFetcher = null;
                LoaderImageView.this.imageRequest = null;
                (LoaderImageView.this.loadTask = new ImageLoadTask(LoaderImageView.this, key, bytes)).execute(new Void[0]);
            }
        });
    }

    @Override
    public void onFailure(final CacheKey key, final String s) {
        // Failures are not filtered by key. Any failure clears the pending markers, shows the
        // default image and forwards to loadListener.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                LoaderImageView.this.imageFetcher = null;
                LoaderImageView.this.imageRequest = null;
                LoaderImageView.this.imageView.setImageResource(LoaderImageView.this.defaultImageResource);
                LoaderImageView.this.showImageHideSpinner();
                if (LoaderImageView.this.loadListener != null) {
                    LoaderImageView.this.loadListener.onFailure(key, s);
                }
            }
        });
    }

    /**
     * Stops every stage of the current load: the standalone fetch, the RenderManager request and
     * the decode task. Clearing the fields afterwards makes onLoaded drop any result still in
     * flight.
     */
    public void cancelLoad() {
        if (this.imageFetcher != null) {
            this.imageFetcher.cancel();
        }
        if (this.imageRequest != null) {
            RenderManager.getInstance().deliverResult(this.imageRequest, this);
        }
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
        }
        this.imageRequest = null;
        this.imageFetcher = null;
        this.loadTask = null;
    }

    /**
     * Decodes fetched bytes off the UI thread, stores the bitmap in BitmapCache and applies it to
     * the view. It holds the view only through a WeakReference, so a pending task does not keep
     * the view from being collected.
     */
    private static class ImageLoadTask extends AsyncTask<Void, Void, Bitmap>
    {
        byte[] bytes;
        int height;
        CacheKey key;
        private WeakReference<LoaderImageView> viewRef;
        int width;

        ImageLoadTask(final LoaderImageView referent, final CacheKey key, final byte[] bytes) {
            this.viewRef = new WeakReference<LoaderImageView>(referent);
            this.key = key;
            this.bytes = bytes;
        }

        @Override
        protected Bitmap doInBackground(final Void... params) {
            final LoaderImageView loaderImageView = this.viewRef.get();
            Bitmap decoded = null;
            if (loaderImageView == null) {
                return null;
            }
            // A cancelled task skips decoding and caching and returns null.
            if (!this.isCancelled()) {
                // Positive sizes come only from explicit pixel layout params. MATCH_PARENT (-1)
                // and WRAP_CONTENT (-2) fail the check and use decodeScaled with the key instead.
                if (this.width > 0 && this.height > 0) {
                    decoded = ImageLoader2.decodeBitmapUnscaled(this.bytes, this.width, this.height);
                } else {
                    decoded = ImageLoader2.decodeScaled(this.key, this.bytes);
                }
                // Cached under the key's identity, so a later loadImage with a URL equal to that
                // identity hits the cache.
                BitmapCache.getInstance().put(this.key.getIdentity(), decoded);
            }
            return decoded;
        }

        @Override
        protected void onPostExecute(final Bitmap bitmap) {
            final LoaderImageView loaderImageView = this.viewRef.get();
            if (loaderImageView == null) {
                return;
            }
            // A failed decode returns without touching the view, so the spinner or placeholder
            // stays and loadListener gets no callback.
            if (bitmap == null) {
                return;
            }
            loaderImageView.imageView.setImageBitmap(bitmap);
            loaderImageView.showImageHideSpinner();
            if (loaderImageView.loadListener != null) {
                loaderImageView.loadListener.onLoaded(this.key, this.bytes);
            }
        }

        @Override
        protected void onPreExecute() {
            final LoaderImageView loaderImageView = this.viewRef.get();
            if (loaderImageView != null) {
                // Layout params are read here on the UI thread before doInBackground starts, so
                // the background step does not read view layout.
                this.width = loaderImageView.imageView.getLayoutParams().width;
                this.height = loaderImageView.imageView.getLayoutParams().height;
            }
        }
    }
}
