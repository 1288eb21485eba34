/*
 * Shows one image per option value and, on each tap, advances to the next value in option order,
 * wrapping to the first, and reports it to the delegate. initViews builds lookup maps from the
 * delegate's options, picks the starting value and starts loading every option's image. Images
 * come from the bundled SDK images first, otherwise from RenderManager or ImageLoader2, and all
 * arrive through setBitmap or onFailure into bitmapCache. When the selected key's entry arrives,
 * or on a toggle, showSelectedImage draws that bitmap or a placeholder and sizes it with
 * fitImageToBounds. onReset hands back pending requests, recycles downloaded bitmaps and empties
 * the maps, leaving no options until initViews runs again.
 */
package com.ralrerix.android.ui.view.transaction;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralrerix.android.infrastructure.CacheKey;
import com.ralrerix.android.infrastructure.ImageLoader.ImageLoadListener;
import com.ralrerix.android.infrastructure.ImageLoader2;
import com.ralrerix.android.infrastructure.ImageResource;
import com.ralrerix.android.infrastructure.RenderManager;
import com.ralrerix.android.keyboard.UiThread;
import com.ralrerix.android.resources.DrawableIds;
import com.ralrerix.android.utils.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ToggleImageView extends BaseTransactionView implements ImageLoadListener {
	private ImageView imageView;
	/**
	 * Keyed by image key; a null value records a failed load. Because loadImage skips any key
	 * already present, failed keys are not retried until onReset clears the map.
	 */
	private HashMap<String, Bitmap> bitmapCache;
	/**
	 * True for keys found among the bundled images; onReset recycles only bitmaps whose flag is
	 * missing or false.
	 */
	private HashMap<String, Boolean> cacheHitFlags;
	private HashMap<String, String> valueByKey;
	private HashMap<String, String> keyByValue;
	/**
	 * Circular successor of each option value, e.g. values X, Y, Z give X to Y, Y to Z and Z to X.
	 */
	private HashMap<String, String> nextValues;
	private String selectedValue;
	private String selectedImageKey;
	/**
	 * Image key used when a value has no key of its own; initViews sets it to the delegate's
	 * title.
	 */
	private String defaultKey;
	private ImageLoader2 downloader;
	private ArrayList<ImageResource> pendingRequests;

	public ToggleImageView(Context context, TransactionElementDelegate transactionElemDelegate) {
		super(context, transactionElemDelegate);
		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleToNextValue();
			}
		});

	}
	
	/**
	 * Each pending request is handed back to RenderManager through deliverResult before the list
	 * is emptied; the lock is the same one used when loader callbacks add or remove entries.
	 */
	private void cancelPendingRequests() {
		synchronized (pendingRequests) {
			for (ImageResource req : pendingRequests)
				RenderManager.getInstance().deliverResult(req, this);

			pendingRequests.clear();
		}
	}

	private void toggleToNextValue() {
		// A value missing from nextValues yields null. initViews adds the starting value, so the
		// first tap from an unlisted value goes to the first option.
		selectedValue = nextValues.get(selectedValue);
		selectedImageKey = imageKeyFor(selectedValue);
		showSelectedImage();

		getDelegate().onValueSelected(selectedValue, selectedValue);
	}

	private String imageKeyFor(String value) {
		// Values without their own key fall back to defaultKey.
		return keyByValue.containsKey(value) ? keyByValue.get(value) : defaultKey;
	}

	private void loadAllImages() {
		// With no selected key the placeholder is shown at once; otherwise the selected image is
		// requested first, then every other option key once.
		if (selectedImageKey == null || selectedImageKey.length() == 0) {
			showSelectedImage();
		} else {
			loadImage(selectedImageKey);
		}

		for (String key : valueByKey.keySet()) {
			if (key == null || key.equals(selectedImageKey)) {
				continue;
			}

			loadImage(key);
		}
	}

	private void loadImage(String key) {
		// An empty key falls back to defaultKey, and if that is also empty nothing is loaded.
		if (key == null || key.length() == 0) {
			key = defaultKey;
		}

		if (key == null || key.length() == 0) {
			return;
		}

		if (bitmapCache.containsKey(key)) {
			return;
		}

		// Load local image
		Drawable drawableOrNull = FileUtils.loadSdkBundleImage(key);
		if (drawableOrNull != null) {
			cacheHitFlags.put(key, true);
			setBitmap(key, ((BitmapDrawable) drawableOrNull).getBitmap());
		} else {
			cacheHitFlags.put(key, false);
			if ( RenderManager.enabled ) {
				ImageResource request = new ImageResource(key, null);
				RenderManager.getInstance().requestRender(request, ToggleImageView.this);
				addPendingRequest(request);
			} else {
	    		this.downloader = new ImageLoader2(key, ToggleImageView.this);
	    		this.downloader.startLoad();
			}
		}
	}

	private void showSelectedImage() {
		// Nothing is drawn until the delegate has a controller.
		if (getDelegate().getController() == null) {
			return;
		}

		Bitmap bitmap = null;
		if (!(selectedImageKey == null || selectedImageKey.length() == 0)) {
			bitmap = bitmapCache.get(selectedImageKey);
		}

		if (bitmap != null) {
			// The bitmap's pixel size is multiplied by the delegate's scale ratio before fitting,
			// e.g. 120x80 at ratio 0.5 becomes 60x40.
			int width = Math.round(bitmap.getWidth() * this.getDelegate().getScaleRatio());
			int height = Math.round(bitmap.getHeight() * this.getDelegate().getScaleRatio());
			fitImageToBounds(width, height);

			this.imageView.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
			imageView.invalidate();
		} else {
			// This branch covers both no bitmap yet and a failed load. The error drawable is used
			// when the value is a known option or a key is set, so it also shows while the image
			// is still loading; the unset drawable appears only when neither holds.
			Drawable d = placeholderDrawable(selectedImageKey, selectedValue);
			fitImageToBounds(d.getIntrinsicWidth(), d.getIntrinsicHeight());

			this.imageView.setBackgroundDrawable(d);
			imageView.invalidate();
		}
	}

	@Override
	public void onReset() {
		cancelPendingRequests();

		// Recycle bitmaps that were not loaded locally
		for (Map.Entry<String, Bitmap> entry : bitmapCache.entrySet()) {
			Bitmap bitmap = entry.getValue();

			// Keys with no flag count as not local and are recycled.
			boolean isLocalBitmap = false;
			if (cacheHitFlags.containsKey(entry.getKey())) {
				isLocalBitmap = cacheHitFlags.get(entry.getKey());
			}

			if (!isLocalBitmap && bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}

		bitmapCache.clear();
		valueByKey.clear();
		keyByValue.clear();
		nextValues.clear();
	}
	
	@Override
	public void initViews() {
		// The image view is created once, but every call replaces all maps and the pending list
		// with new ones.
		if (imageView == null) {
			imageView = new ImageView(getContext());
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			addView(this.imageView);
		}

		bitmapCache = new HashMap<String, Bitmap>();
		cacheHitFlags = new HashMap<String, Boolean>();
		valueByKey = new HashMap<String, String>();
		keyByValue = new HashMap<String, String>();
		nextValues = new HashMap<String, String>();
		pendingRequests = new ArrayList<ImageResource>();

		// Generate the value by key map for image loading, generate the key by value map for default selection
		// and generate the next value map for value switching.
		List<Pair<String, String>> options = ((OptionsDelegate) getDelegate()).getOptions();

		String previousValue = null;
		String firstValue = null;
		// With duplicate values, keyByValue keeps the last key and nextValues the last successor.
		// With no options, the wrap-around below stores null to null.
		for (Pair<String, String> opt : options) {
			// "first" is key, "second" is value
			String key = opt.first;
			String value = opt.second;
			valueByKey.put(key, value);
			keyByValue.put(value, key);

			if (firstValue == null) {
				firstValue = value;
			}

			if (previousValue != null) {
				nextValues.put(previousValue, value);
			}
			previousValue = value;
		}
		// Closes the cycle from the last value back to the first.
		nextValues.put(previousValue, firstValue);
		defaultKey = ((OptionsDelegate) getDelegate()).getTitle();

		// Default value of the element
		String defValue = getDelegate().getDefaultValue();

		// Set selected from user selection if any
		String selValue = getDelegate().getRawValue();
		// A non-empty stored raw value wins over the element's default value.
		if ( !TextUtils.isEmpty(selValue)) {
			selectedValue = selValue;
		}
		else {
			selectedValue = defValue;
		}

		selectedImageKey = imageKeyFor(selectedValue);
		// A starting value outside the options still gets a successor: the first option.
		if (!nextValues.containsKey(selectedValue)) {
			nextValues.put(selectedValue, firstValue);
		}
		
		loadAllImages();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Always sized to the delegate's bounds. The image view is not measured here and onLayout
		// does nothing, because fitImageToBounds positions it directly.
		Rect bounds = getDelegate().getBounds();
		setMeasuredDimension(bounds.width(), bounds.height());
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}
	
	private void storeBitmap(String urlFragment, Bitmap bitmap) {
		synchronized (bitmapCache) {
			bitmapCache.put(urlFragment, bitmap);
		}

		// Only an entry for the selected key triggers a redraw. The redraw is posted through
		// UiThread so view changes are made on the UI thread, whichever thread delivered the
		// bitmap.
		if (urlFragment != null && urlFragment.equals(selectedImageKey)) {
			UiThread.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showSelectedImage();
				}
			});
		}
	}

	@Override
	public void onScaleChanged(float oldScale, float newScale) {
		// Scales the image view's current size by newScale / oldScale, e.g. 100x50 going from 1.0
		// to 2.0 becomes 200x100; a zero old scale is ignored.
		if (oldScale != 0) {
			float ratio = newScale / oldScale;
			if (this.imageView != null) {
				ViewGroup.LayoutParams mParams = imageView.getLayoutParams();

				mParams.width = Math.round(imageView.getWidth() * ratio);
				mParams.height = Math.round(imageView.getHeight() * ratio);

				updateViewLayout(imageView, mParams);
				fitImageToBounds(mParams.width, mParams.height);
			}
		}
	}

	private void fitImageToBounds(int width, int height) {
		// Non-positive sizes are ignored, as are bounds of 0x0.
		if (width > 0 && height > 0) {
			Rect bounds = getDelegate().getBounds();
			int boundsWidth = bounds.width();
			int boundsHeight = bounds.height();

			if (boundsWidth == 0 && boundsHeight == 0) {
				return;
			}

			// Shrinks an image that is larger than the bounds in either dimension, keeping its
			// aspect ratio; comparing width*boundsHeight with height*boundsWidth picks the tighter
			// side. E.g. 400x200 in 200x200 gives 80000 > 40000, so it becomes 200x100, using
			// integer division. Smaller images keep their size.
			if (boundsWidth < width || boundsHeight < height) {
				// Scale by the factor (being smaller) to avoid being larger outside the bounds
				if (width * boundsHeight > height * boundsWidth) {
					height = height * boundsWidth / width;
					width = boundsWidth;
				} else {
					width = width * boundsHeight / height;
					height = boundsHeight;
				}
			}
			// The delegate turns the final size into the rectangle the image view is laid out to.
			Rect actual = getDelegate().getBoundsAt(width, height);

			imageView.layout(actual.left, actual.top, actual.right, actual.bottom);
		}
	}

	private void removePendingRequest(ImageResource request) {
		if ( RenderManager.enabled ) {
			// Pending requests are tracked only when RenderManager is on, matching
			// addPendingRequest.
			if (request == null)
				return;

			synchronized (pendingRequests) {
				pendingRequests.remove(request);
			}
		}
	}
	
	private Drawable placeholderDrawable(String key, String value) {
		if (keyByValue.containsKey(value) || (!TextUtils.isEmpty(key))) {
			return getResources().getDrawable(DrawableIds.mstr_txn_toggle_image_error);
		} else {
			return getResources().getDrawable(DrawableIds.mstr_txn_toggle_image_unset);
		}
	}

	@Override
	public void onLoaded(CacheKey key, byte[] data) {
		// A decode that yields null is handled as a failure, which stores a null entry. Either way
		// the request leaves the pending list; after onFailure it is already gone, so the second
		// removal has no further effect.
		Bitmap bmp = ImageLoader2.decodeScaled(key, data);
		if (bmp == null) {
			// failure
			onFailure(key, null);
		} else {
			// success
			setBitmap(key.getIdentity(), bmp);
		}

		removePendingRequest((ImageResource) key);
	}

	public void setBitmap(String urlFragment, Bitmap bitmap) {
		storeBitmap(urlFragment, bitmap);
	}

	@Override
	public void onFailure(CacheKey key, String msg) {
		// A null bitmap marks the key as tried, so showSelectedImage uses a placeholder and
		// loadImage does not request the key again.
		storeBitmap(key.getIdentity(), null);
		removePendingRequest((ImageResource) key);
	}

	private void addPendingRequest(ImageResource request) {
		if ( RenderManager.enabled ) {
			if (request == null)
				return;
	
			synchronized (pendingRequests) {
				// A request that is already pending is not added twice.
				if (!pendingRequests.contains(request)) {
					pendingRequests.add(request);
				}
			}
		}
	}
}
