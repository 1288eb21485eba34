/*
 * Singleton that stores icon images by name, with lazy-created stores. There are two LruCaches of
 * five entries each (entries are counted, since sizeOf is not overridden) and two unbounded
 * HashMaps of map BitmapDescriptors. addBitmap derives resized variants by name and writes them
 * all under the same name, so later writes in that method replace earlier ones. The getters return
 * null for empty names or unknown keys.
 */
package com.ralrerix.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.LruCache;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Caches bitmaps, scaled bitmaps, marker descriptors and bitmap descriptors by image name.
 * Images whose names end in __2x (before the extension if present) are treated as retina icons.
 */
public class IconCache {

	private IconCache() {

	}

	private Map<String, BitmapDescriptor> descriptors;

	private Map<String, BitmapDescriptor> getDescriptors() {
		if (descriptors == null) {
			descriptors = new HashMap<String, BitmapDescriptor>();
		}

		return descriptors;
	}

	private Map<String, BitmapDescriptor> markers;

	private Map<String, BitmapDescriptor> getMarkers() {
		if (markers == null) {
			markers = new HashMap<String, BitmapDescriptor>();
		}

		return markers;
	}

	/**
	 * Capacity in entries for both LruCaches.
	 */
	private int		cacheSize		= 5;					;
	private LruCache<String, Bitmap>	scaledCache;
	private LruCache<String, Bitmap>	bitmapCache;

	private LruCache<String, Bitmap> getScaledCache() {
		if (scaledCache == null) {
			scaledCache = new LruCache<String, Bitmap>(cacheSize);
		}

		return scaledCache;
	}

	private LruCache<String, Bitmap> getBitmapCache() {
		if (bitmapCache == null) {
			bitmapCache = new LruCache<String, Bitmap>(cacheSize);
		}

		return bitmapCache;
	}

	private static IconCache instance;

	public static IconCache getInstance() {
		if (instance == null) {
			instance = new IconCache();
		}

		return instance;
	}

	private void putMarker(String name, BitmapDescriptor marker) {
		if (marker != null && !TextUtils.isEmpty(name)) {
			getMarkers().put(name, marker);
		}
	}

	/**
	 * Also stores a marker made from the unscaled bitmap; callers may overwrite it afterwards.
	 */
	private void putBitmap(String imageName, Bitmap bitmap) {
		if (bitmap != null && !TextUtils.isEmpty(imageName)) {
			putMarker(imageName, BitmapDescriptorFactory.fromBitmap(bitmap));
			getBitmapCache().put(imageName, asScaledBitmap(bitmap));
		}
	}

	// Copies the bitmap through a PNG encode/decode round trip.
	private Bitmap asScaledBitmap(Bitmap source) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		source.compress(Bitmap.CompressFormat.PNG, 100, stream);
		return BitmapFactory.decodeStream(new ByteArrayInputStream(stream.toByteArray()));
	}

	public void addBitmap(String imageName, Bitmap bitmap) {
		if (bitmap == null) {
			return;
		}

		// Example: "icons/pin__2x.png" first becomes "/pin__2x.png". It contains a dot, so it is
		// cut from the full name at the last dot to "icons/pin__2x", which ends in __2x.
		String nameWithoutExtenstion = imageName.contains("/") ? imageName.substring(imageName.lastIndexOf('/')) : imageName;
		nameWithoutExtenstion = nameWithoutExtenstion.contains(".") ? imageName.substring(0, imageName.lastIndexOf('.'))
				: nameWithoutExtenstion;
		if (nameWithoutExtenstion.toLowerCase(Locale.US).endsWith("__2x")) {
			/**
			 * Since name contains __2x, it is treated as a retina icon.
			 * The marker is kept at half size (20 for a 40-pixel image).
			 */
			Bitmap resized = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth()/1.2), (int) (bitmap.getHeight()/1.2), false);
			// For a 40-pixel image this scaled variant is 33 pixels (40 / 1.2 truncated), and it
			// goes to the scaled cache and the descriptor map.
			getInstance().putScaledBitmap(imageName, resized);

			Bitmap retina = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, false);
			getInstance().putBitmap(imageName, retina);

			if (retina != null) {
				getInstance().putMarker(imageName, BitmapDescriptorFactory.fromBitmap(retina));
			}
		}
		else {
			/**
			 * The name does not contain __2x, so the image is kept as is,
			 * together with an enlarged and a smaller version.
			 */
			getInstance().putBitmap(imageName, bitmap);
			// For a 40-pixel image: scaled is 60 pixels; smaller is 32 pixels, and its marker
			// replaces the full-size marker stored by putBitmap.
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 1.5), (int) (bitmap.getHeight() * 1.5), false);
			getInstance().putScaledBitmap(imageName, scaled);
			if (scaled != null) {
				getInstance().putDescriptor(imageName, BitmapDescriptorFactory.fromBitmap(scaled));
			}

			Bitmap smaller = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 0.8), (int) (bitmap.getHeight() * 0.8), false);
			if (smaller != null) {
				getInstance().putMarker(imageName, BitmapDescriptorFactory.fromBitmap(smaller));
			}
		}
	}

	public BitmapDescriptor getMarker(String name) {
		if (TextUtils.isEmpty(name)) {
			return null;
		}

		return getMarkers().get(name);
	}

	private void putScaledBitmap(String name, Bitmap bitmap) {
		if (bitmap != null && !TextUtils.isEmpty(name)) {
			putDescriptor(name, BitmapDescriptorFactory.fromBitmap(bitmap));
			getScaledCache().put(name, asScaledBitmap(bitmap));
		}
	}

	public Bitmap getBitmap(String name) {
		if (TextUtils.isEmpty(name)) {
			return null;
		}

		return getBitmapCache().get(name);
	}

	private void putDescriptor(String name, BitmapDescriptor descriptor) {
		if (descriptor != null && !TextUtils.isEmpty(name)) {
			getDescriptors().put(name, descriptor);
		}
	}

	public BitmapDescriptor getDescriptor(String name) {
		if (TextUtils.isEmpty(name)) {
			return null;
		}

		return getDescriptors().get(name);
	}
}
