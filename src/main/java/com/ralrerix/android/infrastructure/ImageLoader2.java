package com.ralrerix.android.infrastructure;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.config.Project;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.controller.ViewController;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// try highres resource, if failed, try lowres resource, if failed, fallback to default path

public class ImageLoader2 extends ImageLoader {
    /**
     * One pool is shared by all ImageLoader2 instances. shutdownThreadPool replaces it rather than
     * reusing it.
     */
    private static ExecutorService executor = Executors.newCachedThreadPool();

    // Formats BitmapFactory cannot decode; data in these formats is validated by the superclass instead.
    public static final List<String> nonBitmapFormats = Arrays.asList("TIF");

    public ImageLoader2(String name, ImageLoadListener listener) {
        super(name, listener);
    }

    /**
     * The new pool is installed before the old one is stopped, so getExecutor never hands
     * out a stopped pool. shutdownNow interrupts loads that are already running.
     */
    static public void shutdownThreadPool() {
        ExecutorService old = executor;
        executor = Executors.newCachedThreadPool();
        old.shutdownNow();
    }

    @Override
    protected ImageLoader createLoader(CacheKey key) {
        return new ImageLoader2(key);
    }

    @Override
    protected String buildCachePath(String requestName, Project targetInfo) {
        return getSessionKey() + "/";
    }

    @Override
    protected String getCacheFilePath(String identity) {
        // Each path looked up becomes the current file, whose extension hasData reads.
        CacheHelper.markAccessed(identity);
        return super.getCacheFilePath(identity);
    }

    /**
     * The cache file name this thread last looked up or fetched (loads run on pool threads, one at a
     * time each).
     */
    static class CacheHelper {
        private static final ThreadLocal<String> current = new ThreadLocal<String>();

        static void markAccessed(String path) {
            current.set(path);
        }

        static String getCurrentFileName() {
            String path = current.get();
            return path == null ? "" : path;
        }
    }

    @Override
    protected String getSessionKey() {
        return MstrApplication.getInstance().getImagesPath();
    }

    @Override
    protected ExecutorService getExecutor() {
        return executor;
    }

    ImageLoader2(CacheKey key) {
        super(key);
    }

    // whether the name already carries a density suffix such as _xhdpi or _mdpi
    public static boolean hasDensitySuffix(String url) {
        if (TextUtils.isEmpty(url)) return false;
        // Matches names like "chart_mdpi.png", "a_hdpi.jpg" and "b_xxxhdpi.png". Up to three x's
        // may precede the h, each letter matches either case, and an extension must follow.
        return url.matches("(.+)(?:_((m|M)|((x|X){0,3}(h|H)))(d|D)(p|P)(i|I))(\\.[^\\.]+)$");
    }

    public static boolean isRetinaName(String name) {
        if (TextUtils.isEmpty(name)) return false;
        return name.matches("(.+)@2(?:x|X)(\\.[^\\.]+)$");
    }

    public static boolean needsDensityScaling(CacheKey key) {
        if (key == null) return false;
        // True when the key's identity has the @2x form but its name has neither @2x nor a density
        // suffix. computeTargetSize then scales by screen density.
        return isRetinaName(key.getIdentity()) && !isRetinaName(key.getName()) && !hasDensitySuffix(key.getName());
    }

    // convert name@2x.ext to name.ext, or to a density-specific name when scaledName is set
    protected String resolveDensityPath(String requestPath, boolean scaledName) {
        // Paths without @2x pass through unchanged. Only converted paths are marked as accessed
        // here.
        if (isRetinaName(requestPath)) {
            requestPath = toDensityFileName(requestPath, scaledName);
            CacheHelper.markAccessed(requestPath);
        }
        return requestPath;
    }

    public static String toDensityFileName(String url, boolean scaledName) {
        if (TextUtils.isEmpty(url) || isGuid(url)) {
            return url;
        }

        return url.replaceAll("(.+)@2(?:x|X)(\\.[^\\.]+)$", scaledName ? "$1" + ScreenUtils.getDensitySuffix() + "$2" : "$1$2");
    }

    @Override
    protected int getCacheTimeout() {
        return -1;
    }

    @Override
    protected String getCachedPath(String requestPath) {
        // There are up to three tries: the name without @2x, then the density-specific name, then
        // the original path. The later tries run only when the path was actually converted, and
        // cancellation is checked between steps.
        if (isCancelled()) {
            return null;
        }

        String cachedPath = null;

        // try hires, use normal sized resource
        String densityPath = resolveDensityPath(requestPath, false);
        cachedPath = super.getCachedPath(densityPath);
        if (isCancelled()) {
            return null;
        }

        // try hires and try lower size
        if (cachedPath == null && !TextUtils.equals(requestPath, densityPath)) {
            densityPath = resolveDensityPath(requestPath, true);
            cachedPath = super.getCachedPath(densityPath);
        }

        if (isCancelled()) {
            return null;
        }

        // try with default requestPath, if everything above fails
        if (cachedPath == null && !TextUtils.equals(requestPath, densityPath)) {
            CacheHelper.markAccessed(requestPath);
            cachedPath = super.getCachedPath(requestPath);
        }
        return cachedPath;
    }

    // try hires first, then lores, then default
    @Override
    protected byte[] downloadData(String requestPath) {
        // Follows the same three-step order as getCachedPath. fallbackCachePath keeps the original
        // request path.
        if (isCancelled()) {
            return null;
        }

        byte[] data = null;
        String fallbackCachePath = requestPath;

        // try hires, use normal sized resource
        requestPath = resolveDensityPath(fallbackCachePath, false);
        data = super.downloadData(requestPath);
        if (isCancelled()) {
            return null;
        }

        // try hires and try lower size
        if (data == null && !TextUtils.equals(fallbackCachePath, requestPath)) {
            requestPath = resolveDensityPath(fallbackCachePath, true);
            data = super.downloadData(requestPath);
        }
        if (isCancelled()) {
            return null;
        }

        // try with default requestPath, if everything above fails
        if (data == null && !TextUtils.equals(fallbackCachePath, requestPath)) {
            CacheHelper.markAccessed(fallbackCachePath);
            data = super.downloadData(fallbackCachePath);
        }
        return data;
    }

    protected static Point computeTargetSize(CacheKey key, byte[] data, ViewController vc) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        // Only the bounds are read. On undecodable data outWidth and outHeight stay -1, which
        // gives a non-positive size that decodeBitmap rejects.
        BitmapFactory.decodeByteArray(data, 0, data.length, opt);

        float ratio = vc == null ? 1.0f : vc.getScaleRatio();
        if (needsDensityScaling(key)) {
            Context context = MstrApplication.getInstance().getAppContext();
            if (context != null) {
                DisplayMetrics dm = context.getResources().getDisplayMetrics();
                // For example, on a 160 dpi screen the ratio is multiplied by 0.5, so a 400x200
                // image targets 200x100.
                ratio *= dm.densityDpi / 320f;
            }
        }

        int width = Math.round(opt.outWidth * ratio);
        int height = Math.round(opt.outHeight * ratio);
        return new Point(width, height);
    }

    public static BitmapFactory.Options decodeBounds(byte[] data) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        return options;
    }

    public static Bitmap decodeBitmap(byte[] data, int width, int height) {
        return decodeBitmap(data, width, height, true);
    }

    // Decodes with a sample size fitted to the target size, then optionally scales to that size exactly.
    public static Bitmap decodeBitmap(byte[] data, int width, int height, boolean recalculateSize) {
        if (data == null || width <= 0 || height <= 0) {
            return null;
        }

        DisplayMetrics systemDisplayMetrics = Resources.getSystem().getDisplayMetrics();
        int maxWidth = systemDisplayMetrics.widthPixels;
        int maxHeight = systemDisplayMetrics.heightPixels;

        // A target larger than the screen is shrunk while keeping its aspect ratio. For example,
        // 2160x1000 on a 1080x2400 screen gives a ratio of 0.5 and a target of 1080x500.
        if (maxWidth > 0 && maxHeight > 0 && (width > maxWidth || height > maxHeight)) {
            // Create scaled version to fit screen, scale ratio will in (0, 1) in this level
            float widthRatio = maxWidth / (float) width;
            float heightRatio = maxHeight / (float) height;
            float ratio = Math.min(widthRatio, heightRatio);
            width = Math.round(width * ratio);
            height = Math.round(height * ratio);
        }

        // Raw height and width of image
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight, width, height);
        options.inJustDecodeBounds = false;
        // RGB_565 uses half the memory of ARGB_8888 but drops alpha.
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        // Decode bitmap with inSampleSize set
        Bitmap result = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (result == null || result.getWidth() <= 0 || result.getHeight() <= 0 || !recalculateSize) {
            return result;
        }

        // the sampled bitmap may still differ from the desired size, so scale it manually
        if (result.getWidth() == width && result.getHeight() == height) {
            return result;
        }

        // The source is recycled only here because createScaledBitmap may return the same object
        // when the sizes already match, and the check above excludes that case.
        Bitmap newResult = Bitmap.createScaledBitmap(result, width, height, true);
        result.recycle();
        return newResult;
    }

    public static Bitmap decodeScaled(CacheKey key, byte[] data) {
        return decodeScaled(key, data, null);
    }

    public static Bitmap decodeScaled(CacheKey key, byte[] data, ViewController vc) {
        if (data == null) {
            return null;
        }
        Point size = computeTargetSize(key, data, vc);

        try {
            return decodeBitmap(data, size.x, size.y);
        } catch (OutOfMemoryError oom) {
            DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
            return decodeBitmapUnscaled(data, dm.widthPixels, dm.heightPixels);
        }
    }

    public static Bitmap decodeBitmapUnscaled(byte[] data, int width, int height) {
        return decodeBitmap(data, width, height, false);
    }

    /**
     * Finds the largest power of two that keeps both sampled dimensions at or above the target.
     * For raw 4000x3000 and target 1000x750, the result is 4, giving 1000x750. It returns 1 when
     * the raw image already fits.
     */
    public static int calculateSampleSize(int raw_width, int raw_height, int dst_width, int dst_height) {
        int inSampleSize = 1;
        if (raw_height > dst_height || raw_width > dst_width) {
            final int heightRatio = raw_height / 2;
            final int widthRatio = raw_width / 2;
            while (heightRatio / inSampleSize >= dst_height && widthRatio / inSampleSize >= dst_width) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    @Override
    public boolean hasData(byte[] data) {
        if (data == null) {
            return false;
        }

        // The extension is taken from the current cache file name, not from the data. "a.tif"
        // gives "tif", which is uppercased for the list lookup. A name with no dot, or ending in a
        // dot, has no extension.
        String path = CacheHelper.getCurrentFileName();
        String ext = null;
        int dotPos = path.lastIndexOf(".");
        if (dotPos >= 0 && dotPos < path.length() - 1) {
            ext = path.substring(dotPos + 1);
        }

        if (ext != null && nonBitmapFormats.contains(ext.toUpperCase(Locale.US))) {
            // Return early if the format is in the non-bitmap list
            return super.hasData(data);
        }
        // Any other format counts as present only if BitmapFactory can fully decode it.
        return (BitmapFactory.decodeByteArray(data, 0, data.length) != null);
    }
}
