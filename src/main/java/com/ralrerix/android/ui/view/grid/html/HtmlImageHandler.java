/*
 * Turns one img tag into a LevelListDrawable whose level 0 is empty until the image arrives; level
 * 1 then holds the decoded bitmap or the failure placeholder. createDrawable reads width and
 * height from the attributes and then the style, resolves them to pixels against the host, picks
 * an object-fit mode, and starts a load from a bundled image, the RenderManager or an
 * ImageLoader2. When bytes arrive, onLoaded decodes them, computeSize fits them to the spec box,
 * cropBitmap trims cover results, and showBitmap scales to the final size and asks the host to
 * refresh. The constructor registers the handler with the host, so the host's release can stop
 * pending loads.
 */
package com.ralrerix.android.ui.view.grid.html;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.util.Log;

import com.ralrerix.android.infrastructure.CacheKey;
import com.ralrerix.android.infrastructure.ImageLoader;
import com.ralrerix.android.infrastructure.ImageLoader2;
import com.ralrerix.android.infrastructure.ImageResource;
import com.ralrerix.android.infrastructure.RenderManager;
import com.ralrerix.android.utils.FileUtils;

import java.util.Map;

public class HtmlImageHandler implements HtmlParser.ImageCallback, ImageLoader.ImageLoadListener {

    /**
     * Handed to the text layout before loading ends; showBitmap or onFailure later adds level 1
     * and switches to it.
     */
    private LevelListDrawable drawable;

    /**
     * Gives the base size for percentages, pixel conversion, resources and refresh, and keeps this
     * handler so it can be released.
     */
    private ImageHost host;

    private ImageLoader2 imageLoader;
    /**
     * Kept so release can hand the same request back to the RenderManager.
     */
    private ImageResource request;

    /**
     * Image width from width attribute, unit is PX.
     */
    protected int specWidth=-1;

    /**
     * Image height from height attribute, unit is PX.
     */
    protected int specHeight=-1;

    /**
     * Used for TextView, image width/height in PX after adjust to cell width/height, according to layout adaption
     */
    protected int width;
    protected int height;

    /**
     * 0 -- fill
     * 1 -- contain
     * 2 -- cover
     * 3 -- none, keep the original image size
     * 4 -- scale-down, shwon as none or contain whichever has smaller size
     */
    protected int objectFit;

    /**
     * Matches the keyword case-insensitively to the codes above; null, fill and any unknown
     * keyword all give 0.
     */
    private int parseObjectFit(String objectFit) {
        if (objectFit == null || objectFit.equalsIgnoreCase("fill"))
            return 0;

        if (objectFit.equalsIgnoreCase("contain"))
            return 1;

        if (objectFit.equalsIgnoreCase("cover"))
            return 2;

        if (objectFit.equalsIgnoreCase("none"))
            return 3;

        if (objectFit.equalsIgnoreCase("scale-down"))
            return 4;

        return 0;
    }

    /**
     * A bundled image is shown at once with freeRes true, so its bitmap is not recycled. Otherwise
     * loading is asynchronous and ends in onLoaded or onFailure, and RenderManager.enabled picks
     * the loader.
     */
    private void loadImage(String uri)
    {
        Drawable localImage = FileUtils.loadSdkBundleImage(uri);
        if(localImage != null){
            showBitmap(((BitmapDrawable) localImage).getBitmap(), true);

            return;
        }

        if (RenderManager.enabled){
            request = new ImageResource(uri, null);

            RenderManager.getInstance().requestRender(request, this);
        }
        else{
            // One ImageLoader2 is created per handler; later calls reuse it with the new url and
            // listener before startLoad.
            if (imageLoader == null)
                imageLoader = new ImageLoader2(uri, this);
            else {
                imageLoader.setUrl(uri);
                imageLoader.setListener(this);
            }

            imageLoader.startLoad();
        }
    }

    /**
     * A spec size of -1 means no size was given; computeSize and showBitmap test for that value.
     */
    public HtmlImageHandler(ImageHost host) {
        this.host = host;
        this.host.addImageHandler(this);

        this.imageLoader = null;
        this.request = null;

        this.specWidth = -1;
        this.specHeight = -1;
    }

    public Drawable createDrawable(String uri, HtmlAttributes attributes) {
        drawable = new LevelListDrawable();

        // Level 0 has no drawable, so nothing is drawn until level 1 is added.
        drawable.addLevel(0, 0, null);

        String widthAttr = attributes.getAttribute("", "width");
        String heightAttr = attributes.getAttribute("", "height");

        // Attributes are read first. A missing or unparseable value keeps the previous spec, which
        // starts at -1. Width percentages use the host width and height percentages use the host
        // height.
        specWidth = resolveDimension(widthAttr, host.getWidth(), specWidth);
        specHeight = resolveDimension(heightAttr, host.getHeight(), specHeight);

        // Style values override the width/height attributes
        String styleAttr = attributes.getAttribute("", "style");
        if (styleAttr != null) {
            Map<String, String> tempStyleMap = HtmlView.parseStyleString(styleAttr);
            
            specWidth = resolveDimension(tempStyleMap.get("width"), host.getWidth(), specWidth);
            specHeight = resolveDimension(tempStyleMap.get("height"), host.getHeight(), specHeight);

            // object-fit is read only from the style attribute; without one objectFit keeps its
            // value, 0 (fill) by default.
            objectFit = parseObjectFit(tempStyleMap.get("object-fit"));
        }

        // Runs last because a bundled image is shown synchronously, and showBitmap needs the
        // drawable and spec sizes already set.
        loadImage(uri);

        return drawable;
    }

    /**
     * Parses the leading digits. A trailing % scales tableSize; any other suffix is treated as a
     * unit count and converted by toVerticalPixels, for width as well. Example: "50%" with
     * tableSize 300 gives 150, "1.5em" gives toVerticalPixels(1). "auto" has no digits, so
     * parseInt throws and currentSize is kept.
     */
    private int resolveDimension(String imageStyleSize, int tableSize, int currentSize) {
        if(imageStyleSize == null)
            return currentSize;

        try{
            int resolvedSize = Integer.parseInt(leadingDigits(imageStyleSize));

            if(imageStyleSize.endsWith("%")) {
                resolvedSize = (int)((double)resolvedSize/100.0 * tableSize);
            }
            else {
                resolvedSize = host.toVerticalPixels(resolvedSize);
            }

            return resolvedSize;
        }
        catch(NumberFormatException e)
        {
            Log.e("HTML Tag", "Wrong image width/height value format, exception message: " + e);

            return currentSize;
        }
    }

    /**
     * Returns the prefix up to the first non-digit: "120px" gives "120", and "12.5" gives "12".
     */
    private String leadingDigits(String str) {
        if(str == null)
            return null;

        int digitLimit = 0;
        for (digitLimit = 0; digitLimit<str.length(); ++digitLimit) {
            char ch = str.charAt(digitLimit);
            if(ch >= '0' && ch <= '9')
                continue;
            break;
        }

        return str.substring(0, digitLimit);
    }

    /**
     * Sets width and height from the decoded image size and the spec box. If one spec is missing
     * (-1), it is derived from the image ratio and written back to the spec: specWidth 200 on a
     * 400x100 image gives specHeight 50. If both are missing, the original size is kept.
     */
    protected void computeSize(int originalWidth, int originalHeight)
    {
        double originalRatio = (double)originalWidth*1.0/originalHeight;
        double targetRatio = (double)specWidth*1.0/specHeight;

        if(specWidth <= 0 || specHeight<=0) {
            if (specWidth < 0 && specHeight < 0) {
                width = originalWidth;
                height = originalHeight;

                return;
            }

            if (specHeight < 0)
                specHeight = (int) ((double)specWidth / originalRatio);
            else if (specWidth < 0)
                specWidth = (int) ((double)specHeight * originalRatio);

            width = specWidth;
            height = specHeight;
            return;
        }

        // scale-down becomes none when the image is smaller than the box in both directions and
        // contain otherwise. The choice is stored in objectFit, so later steps see 3 or 1.
        if(objectFit == 4){
            if(originalHeight<specHeight && originalWidth <specWidth)
                objectFit = 3;
            else
                objectFit = 1;
        }

        if(objectFit == 0) {
            width = specWidth;
            height = specHeight;

            return;
        }

        // Contain fits the whole image inside the box. A 400x100 image (ratio 4) in a 200x200 box
        // (ratio 1) gives 200x50.
        if(objectFit == 1) {
            if (originalRatio > targetRatio) {
                width = specWidth;
                height = (int) ((double) width / originalRatio);
            }
            else {
                height = specHeight;
                width = (int) ((double) height * originalRatio);
            }

            return;
        }

        // Cover fills the box and overflows on one axis. The same input gives 800x200, which
        // cropBitmap later cuts to 200x200.
        if(objectFit == 2) {
            if (originalRatio > targetRatio) {
                height = specHeight;
                width = (int) ((double) height * originalRatio);
            }
            else {
                width = specWidth;
                height = (int) ((double) width / originalRatio);
            }

            return;
        }

        if(objectFit == 3) {
            width = originalWidth;
            height = originalHeight;

            return;
        }

        width = specWidth;
        height = specHeight;
    }

    /**
     * When neither spec size is positive, decodeScaled picks the scale using the viewer
     * controller. Otherwise only the bounds are read first, so the full decode happens at the
     * fitted size. A null bitmap from either path is reported through onFailure.
     */
    @Override
    public void onLoaded(CacheKey key, byte[] data)
    {
        Bitmap bitmap;
        // Without any spec size the loader decides the decode scale. Otherwise computeSize must
        // run first, since it sets the size passed to decodeBitmap.
        if(specWidth <=0 && specHeight <= 0)
            bitmap = ImageLoader2.decodeScaled(key, data, host == null ? null : host.getViewerController());
        else {

            BitmapFactory.Options bounds = ImageLoader2.decodeBounds(data);

            computeSize(bounds.outWidth, bounds.outHeight);

            Bitmap objBmp = ImageLoader2.decodeBitmap(data, width, height);

            bitmap = cropBitmap(objBmp);

            // Except for cover, which is cropped to the spec box, the computed size is what is shown.
            if (objectFit != 2) {
                specWidth = width;
                specHeight = height;
            }
        }

        if (bitmap == null)
            onFailure(key, null);
        else
            showBitmap(bitmap, false);
    }

    /**
     * For object-fit cover, crops the centered area of the specified size.
     * @param bitmap Bitmap to crop
     * @return Cropped bitmap, or the given one.
     */
    private Bitmap cropBitmap(Bitmap bitmap) {
        if(objectFit == 2) {
            // Half the overflow on each axis centres the crop. An 800x200 bitmap in a 200x200 box
            // starts the crop at (300, 0).
            int deltaWidth = (width - specWidth) / 2;
            int deltaHeight = (height - specHeight) / 2;

            // Crops only when neither axis is short of the box and at least one overflows; in any
            // other case the decoded bitmap is returned unchanged.
            if ((deltaWidth > 0 && deltaHeight >= 0) || (deltaWidth >= 0 && deltaHeight > 0))
                return Bitmap.createBitmap(bitmap, deltaWidth, deltaHeight, specWidth, specHeight);
            else
                return bitmap;
        }

        return bitmap;
    }

    /**
     * Any dimension still -1 takes the bitmap's own size. If the result differs from the bitmap, a
     * scaled copy replaces it; freeRes false recycles the source after that, while true keeps it.
     * The drawable bounds are then set to the shown size before switching to level 1 and
     * refreshing the host.
     */
    public void showBitmap(Bitmap bitmap, boolean freeRes)
    {
        int w = specWidth;
        int h = specHeight;

        if(w ==-1)
            w = bitmap.getWidth();

        if(h == -1)
            h = bitmap.getHeight();


        // If the intrinsic size is specified in image tag, update the intrinsic value now.
        if(   (w != bitmap.getWidth() || h != bitmap.getHeight()) )
        {
            Bitmap mappedImage =
                    Bitmap.createScaledBitmap(bitmap, w, h, false);
            if (!freeRes)
                bitmap.recycle();
            bitmap = mappedImage;
        }

        if(bitmap != null) {
            Drawable newDrawable = new BitmapDrawable(host.getResources(), bitmap);
            drawable.addLevel(1, 1, newDrawable);
            drawable.setBounds(0, 0, w, h);
            drawable.setLevel(1);
            host.refreshView();
        }
    }

    /**
     * Shows the host's placeholder at its own size when there is one. The refresh runs either way.
     */
    @Override
    public void onFailure(CacheKey key, String error)
    {
        Bitmap bitmap = host.getFailedImagePlaceHolder();
        if (bitmap != null) {
            Drawable newDrawable = new BitmapDrawable(host.getResources(), bitmap);
            drawable.addLevel(1, 1, newDrawable);
            drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            drawable.setLevel(1);
        }
        host.refreshView();
    }

    /**
     * Stops whichever kind of load loadImage started, choosing by RenderManager.enabled at call
     * time. Nothing happens if no request or loader exists on that path.
     */
    public void release()
    {
        if (RenderManager.enabled){
            if (request == null)
                return;

            RenderManager.getInstance().deliverResult(request, this);
        }
        else{
            if (imageLoader == null)
                return;

            imageLoader.cancel();
        }
    }
}
