/*
 * Builds one fixed-height list row for a media item: a type icon or thumbnail, a title and detail
 * text, and an action column with download and cancel icons, plus a progress bar and a
 * download-failed line with a retry icon. setDataToView binds a map of string keys (media_suffix,
 * media_icon_url, media_title, media_details, media_url, media_ts) and installs the touch
 * listeners. A tap either opens the stored local copy through the widget's MediaFileOpener, or
 * calls startDownload and hands that opener to the controller; the cancel icon undoes this. The
 * MultimediaStateListener methods and markOffline/markOnline move the row between states through
 * shared flags (isOffline, touchMoved, videoTooLong, hasDetail). The constructor runs initViews,
 * and that must happen before setDataToView.
 */
package com.ralrerix.android.ui.view.multimedia;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrerix.android.resources.DrawableIds;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.CacheKey;
import com.ralrerix.android.infrastructure.ImageLoader;
import com.ralrerix.android.infrastructure.ImageLoader2;
import com.ralrerix.android.infrastructure.ImageResource;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.infrastructure.RenderManager;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.ui.controller.MultimediaWidgetController;
import com.ralrerix.android.utils.FileUtils;
import com.ralrerix.android.utils.StyleUtils;

import java.util.HashMap;
import java.util.Map;

public class MultimediaWidget extends LinearLayout implements MultimediaStateListener{

	/**
	 * Creates each font asset once per name and reuses it. Because the lookup is synchronized on
	 * the map, concurrent callers never create two Typefaces for the same name.
	 */
	public static class TypefaceCache {
		private static final HashMap<String, Typeface> typefaceCache = new HashMap<String, Typeface>();

		public static Typeface getTypeface(Context context, String fontName) {
			synchronized (typefaceCache) {
				if (!typefaceCache.containsKey(fontName)) {
					typefaceCache.put(fontName, Typeface.createFromAsset(context.getAssets(), fontName));
				}
				return typefaceCache.get(fontName);
			}
		}
	}

	private LinearLayout columnLayout;

	private LinearLayout mediaLayout;
	private RelativeLayout iconRegion;
	private RelativeLayout contentRegion;
	private RelativeLayout actionRegion;

	private ImageView itemIcon;
	private ImageView newIcon;
	private ImageView retryIcon;
	private ImageView sdIcon;
	private ImageView cancelIcon;
	private TextView itemTitle;
	private TextView itemDetail;
	private TextView nextText;
	private ProgressBar progressBar;

	/**
	 * Set only by setDataToView. The state methods read it without a null check, so a row must be
	 * bound before markOffline, startDownload, cancelDownload, showReadyState or showDetails are
	 * called.
	 */
	private Map<String, String> _mediaInfo;

	/**
	 * When true, taps on the row and the download and cancel icons do nothing; markOffline sets it
	 * only for rows with no local copy.
	 */
	private boolean isOffline = false;
	private boolean isNew = false;
	/**
	 * Shared by all three touch listeners. Only the mediaLayout listener ever sets it to true.
	 */
	private boolean touchMoved = false;
	/**
	 * Set by startDownload when a two-line title has no detail text. Nothing shown here clears it,
	 * so it stays set across later binds.
	 */
	private boolean videoTooLong = false;
	private float ontouchDownY;
	private float ontouchDownX;

	private int _itemWidth;
	private int _itemHeight;
	/**
	 * Pixels per dp. Every hard-coded size below is multiplied by it, so at density 2 the 100 dp
	 * row is 200 px high.
	 */
	private float density;

	private MultimediaWidgetController actionController;

	private MediaFileOpener _dlHandler = null;

	/**
	 * actionController has to be assigned before initViews, because initViews reads the
	 * controller's theme.
	 */
	public MultimediaWidget(Context activity, MstrApplication application, MultimediaWidgetController controller, int width,
			int frameEdgePadding) {
		super(activity);

		_itemWidth = width;

		density = StyleUtils.dpToPxValue(1, activity);

		_itemHeight = (int) (100 * density);

		actionController = controller;

		this.setOrientation(HORIZONTAL);
		this.setLayoutParams(new AbsListView.LayoutParams(_itemWidth,
				_itemHeight));

		initViews(activity);

		// _dlHandler still holds its null initializer here, so exactly one opener is created per
		// widget, and this widget is passed to it as the listener.
		if (_dlHandler == null) {
			_dlHandler = new MediaFileOpener(application, activity, this,
					controller, frameEdgePadding);
		}

		setFocusable(false);
		setClickable(true);

		ViewConfiguration vc = ViewConfiguration.get(activity);
		// The platform's scaled touch slop in pixels, used only by the mediaLayout listener.
		touchMoveThreshold = vc.getScaledTouchSlop();
		
	}

	public MediaFileOpener getDLHandler() {
		return _dlHandler;
	}

	public boolean getIsOffline() {
		return isOffline;
	}

	public void setDataToView(Map<String, String> data) {
		_mediaInfo = data;
		// Clears the image first so an earlier item's thumbnail does not stay visible while the
		// new icon loads. The type icon set next is a background, and a loaded thumbnail later
		// removes it with setBackgroundResource(0).
		itemIcon.setImageDrawable(null);

		if (_mediaInfo.containsKey("media_suffix")) {
			setupMediaTypeIcon(_mediaInfo.get("media_suffix"));
		}

		if (_mediaInfo.containsKey("media_icon_url")) {
			// A bundled image is tried first and taken as a BitmapDrawable. It is applied on the
			// UI thread through the controller's activity. With no controller, the image is
			// dropped.
			Drawable drawable = FileUtils
					.loadSdkBundleImage(_mediaInfo.get("media_icon_url"));
			if (drawable != null) {
				final Bitmap bmp = ((BitmapDrawable) drawable).getBitmap();
				if (actionController != null) {
					actionController.getCommander().getActivity()
							.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									itemIcon.setImageBitmap(bmp);
									itemIcon
											.setBackgroundResource(0);
								}
							});
				}
			} else {
				// If there is no bundled image, a static switch chooses the loader. Both loaders
				// report to ImageLoadCallback, which decodes the bytes and sets them on itemIcon.
				if (RenderManager.enabled) {
					ImageResource imageResource = new ImageResource(
							_mediaInfo.get("media_icon_url"), null);
					RenderManager.getInstance().requestRender(
							imageResource,
						new ImageLoadCallback(itemIcon,
							_mediaInfo.get("media_suffix")));
				} else {
					ImageLoader2 il = new ImageLoader2(
						_mediaInfo.get("media_icon_url"),
						new ImageLoadCallback(itemIcon,
							_mediaInfo.get("media_suffix")));
					il.startLoad();
				}
			}
		}

		if (_mediaInfo.containsKey("media_title")) {
			itemTitle.setText(_mediaInfo.get("media_title"));

		}

		// Recomputed on each bind: true only for a present, non-empty media_details. startDownload
		// uses it to decide whether the title needs collapsing.
		hasDetail = false;
		if (_mediaInfo.containsKey("media_details")) {
			if (!_mediaInfo.get("media_details").isEmpty()) {
				hasDetail = true;
				itemDetail.setVisibility(VISIBLE);
				itemDetail.setText(_mediaInfo.get("media_details"));
			} else {
				itemDetail.setVisibility(GONE);
			}
		} else {
			itemDetail.setVisibility(GONE);
		}

		// An empty local path means no stored copy, so the download icon is shown. If either key
		// is missing, sdIcon keeps its earlier visibility.
		if (_mediaInfo.containsKey("media_url")
				&& _mediaInfo.containsKey("media_ts")) {
			if (!_dlHandler.getLocalEncryptedFilePath(
					_mediaInfo.get("media_url"), _mediaInfo.get("media_ts"))
					.isEmpty()) {
				sdIcon.setVisibility(GONE);
			} else {
				sdIcon.setVisibility(VISIBLE);
				sdIcon.setBackgroundResource(DrawableIds.mstr_multimedia_download_icon);
			}
		}

		newIcon.setBackgroundResource(DrawableIds.mstr_multimedia_new_icon);

		isNew = _dlHandler.isFileNew(data);
		if (isNew) {
			newIcon.setVisibility(VISIBLE);
		} else {
			newIcon.setVisibility(INVISIBLE);
		}

		// Every download-state view starts hidden. INVISIBLE rather than GONE keeps their space,
		// so showing them later does not shift the layout.
		retryIcon.setBackgroundResource(DrawableIds.mstr_multimedia_error_icon);
		retryIcon.setVisibility(INVISIBLE);
		nextText.setText(StringResourceIds.MULTIMEDIA_DOWNLOAD_FAILED);
		nextText.setVisibility(INVISIBLE);
		cancelIcon.setBackgroundResource(DrawableIds.mstr_multimedia_cancel_icon);
		cancelIcon.setVisibility(INVISIBLE);
		progressBar.setVisibility(INVISIBLE);

		// Each bind replaces the listeners. Returning true consumes every event, so the icon's own
		// click handling never runs. The move branch is empty, so any down followed by an up
		// counts as a tap.
		sdIcon.setOnTouchListener(new OnTouchListener() {

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					touchMoved = false;
				} else if (MotionEvent.ACTION_MOVE == event.getAction()) {

				} else if (MotionEvent.ACTION_UP == event.getAction()) {
					if (!touchMoved) {
						if (!isOffline) {
							startDownload();
							actionController
									.addSelection(_dlHandler);
						}
					}
					touchMoved = false;
				}
				return true;
			}
		});
		sdIcon.setFocusable(false);
		sdIcon.setClickable(true);

		// While the progress bar is visible, every touch is swallowed, so a running download
		// cannot be restarted and the file cannot be opened.
		mediaLayout.setOnTouchListener(new OnTouchListener() {

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (progressBar.getVisibility() == VISIBLE) {
					return true;
				}
				float x = event.getX();
				float y = event.getY();
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					touchMoved = false;

					ontouchDownY = y;
					ontouchDownX = x;
				} else if (MotionEvent.ACTION_MOVE == event.getAction()) {
					// Either axis over the slop counts, so the result does not depend on which
					// delta each variable holds.
					int xMovePx = (int) Math.abs(y - ontouchDownY);
					int yMovePx = (int) Math.abs(x - ontouchDownX);

					// The origin moves with each event, so the test measures each step and not the
					// total drag. With a 16 px slop, three 10 px steps along x (30 px in all)
					// never set touchMoved.
					ontouchDownX = x;
					ontouchDownY = y;
					if (xMovePx > touchMoveThreshold || yMovePx > touchMoveThreshold) {

						touchMoved = true;
						// Returning false passes this one event to mediaLayout's own touch
						// handling.
						return false;
					}

				} else if (MotionEvent.ACTION_UP == event.getAction()) {
					Log.v(TAG, "ontouchup");
					if (!touchMoved) {
						Log.v(TAG, "ontouchupsucceed");
						if (!isOffline) {
							// Uses the same empty-path test as setDataToView: with no local copy a
							// download starts, otherwise the stored file opens and the row is
							// marked viewed.
							if (_dlHandler
									.getLocalEncryptedFilePath(
											_mediaInfo.get("media_url"),
											_mediaInfo.get("media_ts"))
									.isEmpty()) {
								startDownload();
								actionController
										.addSelection(_dlHandler);
							} else {
								_dlHandler.openLocalFile(_mediaInfo);
								markViewed();
							}
						}
					}
					touchMoved = false;
				}
				return true;
			}
		});
		mediaLayout.setFocusable(false);
		mediaLayout.setClickable(true);

		// Reverses the download icon's action. Unlike the other listeners, it calls
		// toggleSelection on the controller instead of addSelection.
		cancelIcon.setOnTouchListener(new OnTouchListener() {

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					touchMoved = false;
				} else if (MotionEvent.ACTION_MOVE == event.getAction()) {
				} else if (MotionEvent.ACTION_UP == event.getAction()) {
					if (!touchMoved) {
						if (!isOffline) {
							cancelDownload();
							actionController
									.toggleSelection(_dlHandler);
						}
					}
					touchMoved = false;
				}
				return true;
			}
		});
		cancelIcon.setFocusable(false);
		cancelIcon.setClickable(true);
	}

	/**
	 * Matching is exact and case-sensitive, with the leading dot: ".pdf" gets the PDF icon, but
	 * ".PDF" falls through to the unknown-format icon. suffix must not be null.
	 */
	public void setupMediaTypeIcon(String suffix) {
		if (suffix.equals(".txt") || suffix.equals(".csv")
				|| suffix.equals(".xml") || suffix.equals(".doc")
				|| suffix.equals(".docx")) {
			itemIcon.setBackgroundResource(DrawableIds.mstr_multimedia_doc);
		} else if (suffix.equals(".htm") || suffix.equals(".html")
				|| suffix.equals(".php")) {
			itemIcon.setBackgroundResource(DrawableIds.mstr_multimedia_html);
		} else if (suffix.equals(".png") || suffix.equals(".gif")
				|| suffix.equals(".bmp") || suffix.equals(".jpeg")
				|| suffix.equals(".jpg")) {
			itemIcon.setBackgroundResource(DrawableIds.mstr_multimedia_image);
		} else if (suffix.equals(".mp3") || suffix.equals(".wav")
				|| suffix.equals(".ogg") || suffix.equals(".mid")
				|| suffix.equals(".midi") || suffix.equals(".amr")) {
			itemIcon.setBackgroundResource(DrawableIds.mstr_multimedia_audio);
		} else if (suffix.equals(".m4a") || suffix.equals(".3gp")
				|| suffix.equals(".mp4") || suffix.equals(".mov")
				|| suffix.equals(".m2v") || suffix.equals(".m4v")) {
			itemIcon.setBackgroundResource(DrawableIds.mstr_multimedia_video);
		} else if (suffix.equals(".xls") || suffix.equals(".xlsx")) {
			itemIcon.setBackgroundResource(DrawableIds.mstr_multimedia_excel);
		} else if (suffix.equals(".pdf")) {
			itemIcon.setBackgroundResource(DrawableIds.mstr_multimedia_pdf);
		} else if (suffix.equals(".ppt") || suffix.equals(".pptx")
				|| suffix.equals(".key")) {
			itemIcon.setBackgroundResource(DrawableIds.mstr_multimedia_ppt);
		} else if (suffix.equals(".epub") || suffix.equals(".ibooks")) {
			itemIcon.setBackgroundResource(DrawableIds.mstr_multimedia_ebook);
		} else {
			itemIcon.setBackgroundResource(DrawableIds.mstr_multimedia_unknown_format);
		}
	}

	@Override
	public void resetState() {
		// Restores the two-line title that startDownload collapsed. The detail text and download
		// icon are not restored here; cancelDownload handles those.
		if (videoTooLong) {
			itemTitle.setSingleLine(false);
			itemTitle.setMaxLines(2);

			// New params drop the CENTER_VERTICAL rule set in initViews, so the column is pinned
			// 32.5 dp from the top, for example Math.round(65.0) = 65 px at density 2, or 49 px at
			// density 1.5.
			RelativeLayout.LayoutParams columnParams = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			columnParams.topMargin = Math.round(32.5f * density);
			columnLayout.setLayoutParams(columnParams);

			itemTitle.invalidate();
		}
		progressBar.setVisibility(INVISIBLE);
		cancelIcon.setVisibility(INVISIBLE);
		this.invalidate();
	}

	/**
	 * Only rows without a local copy go offline: taps are blocked, the download icon is hidden and
	 * the row is dimmed to 40% alpha. Rows with a stored file stay usable.
	 */
	public void markOffline() {
		if (_dlHandler
				.getLocalEncryptedFilePath(_mediaInfo.get("media_url"),
						_mediaInfo.get("media_ts")).isEmpty()) {
			isOffline = true;
			sdIcon.setVisibility(INVISIBLE);
			setAlpha(0.4f);
		}
	}

	/**
	 * Clears isOffline in every case, but restores the icon and alpha only for rows without a
	 * local copy, which are the only rows markOffline dims.
	 */
	public void markOnline() {
		isOffline = false;
		if (_dlHandler
				.getLocalEncryptedFilePath(_mediaInfo.get("media_url"),
						_mediaInfo.get("media_ts")).isEmpty()) {
			sdIcon.setVisibility(VISIBLE);
			setAlpha(1f);
			this.invalidate();
		}
	}

	/**
	 * Records the visit in the request cache by URL; a failure is only logged. The "new" badge is
	 * then hidden.
	 */
	public void markViewed() {
		if (_mediaInfo.containsKey("media_url")) {
			try {
				RequestHelper.setVisitedForCacheItem(_mediaInfo
						.get("media_url"));
			} catch (InfrastructureException e) {
				Log.v(TAG, "setVisistedForCacheItemWithURL failed");
			}
		}
		if (isNew) {
			isNew = false;
			newIcon.setVisibility(INVISIBLE);
		}
	}

	/**
	 * The title-length test reads getLineCount, which is 0 before the title has been laid out, so
	 * videoTooLong only becomes set for a laid-out two-line title with no detail.
	 */
	public void startDownload() {
		if (_mediaInfo.containsKey("media_details")
				&& !_mediaInfo.get("media_details").isEmpty()) {
			itemDetail.setVisibility(INVISIBLE);
		}

		if (itemTitle.getLineCount() == 2 && !hasDetail) {
			videoTooLong = true;
		}

		if (videoTooLong) {
			// The title is collapsed to one line and the column is pinned at a fixed top margin in
			// place of vertical centring. This leaves the band at 65 dp free for the progress bar.
			itemTitle.setSingleLine();
			RelativeLayout.LayoutParams columnParams = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			columnParams.topMargin = Math.round(32.5f * density);
			columnLayout.setLayoutParams(columnParams);
			itemTitle.invalidate();
		}

		retryIcon.setVisibility(INVISIBLE);
		nextText.setVisibility(INVISIBLE);
		sdIcon.setVisibility(INVISIBLE);
		// Progress restarts at 0 out of 100, and setDownloadProgress fills it in.
		progressBar.setVisibility(VISIBLE);
		progressBar.setProgress(0);
		progressBar.setMax(100);
		cancelIcon.setVisibility(VISIBLE);
		progressBar.invalidate();
	}

	/**
	 * The inverse of startDownload: the detail text, two-line title and download icon come back,
	 * and the progress bar and cancel icon are hidden. videoTooLong stays set.
	 */
	public void cancelDownload() {
		if (_mediaInfo.containsKey("media_details")
				&& !_mediaInfo.get("media_details").isEmpty()) {
			itemDetail.setVisibility(VISIBLE);
		}

		if (videoTooLong) {
			itemTitle.setSingleLine(false);
			itemTitle.setMaxLines(2);

			RelativeLayout.LayoutParams columnParams = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			columnParams.topMargin = Math.round(32.5f * density);
			columnLayout.setLayoutParams(columnParams);
			itemTitle.invalidate();
		}

		sdIcon.setVisibility(VISIBLE);
		progressBar.setVisibility(INVISIBLE);
		cancelIcon.setVisibility(INVISIBLE);
		this.invalidate();
	}

	/**
	 * Reapplies the list-row params with the height fixed at construction.
	 */
	public void setItemWidth(int width) {
		_itemWidth = width;
		this.setLayoutParams(new AbsListView.LayoutParams(_itemWidth, _itemHeight));
	}
	
	/**
	 * In pixels, and set once in the constructor.
	 */
	private int touchMoveThreshold;

	/**
	 * Builds the view tree. The row holds mediaLayout (weight 1, so it takes the width left over)
	 * and a 45 dp actionRegion. mediaLayout holds a 77 dp iconRegion (new badge at top-left, 50 dp
	 * type icon at 15,25 dp, retry icon at 5,60 dp) and contentRegion. contentRegion holds the
	 * vertically centred title/detail column, with nextText and the progress bar at 65 dp. Reads
	 * density and actionController.
	 */
	private void initViews(Context activity) {

		LayoutParams mediaLayoutParams = new LayoutParams(0,
				LayoutParams.MATCH_PARENT);
		mediaLayoutParams.weight = 1;
		mediaLayout = new LinearLayout(activity);
		mediaLayout.setOrientation(HORIZONTAL);
		mediaLayout.setLayoutParams(mediaLayoutParams);
		addView(mediaLayout);

		iconRegion = new RelativeLayout(activity);
		iconRegion.setLayoutParams(new RelativeLayout.LayoutParams(
				(int) (77 * density), LayoutParams.MATCH_PARENT));
		iconRegion.setPadding(0, 0,
				(int) (12 * density), 0);
		mediaLayout.addView(iconRegion);

		newIcon = new ImageView(activity);
		RelativeLayout.LayoutParams newLayoutParams = new RelativeLayout.LayoutParams(
				(int) (25 * density), (int) (25 * density));
		newIcon.setLayoutParams(newLayoutParams);
		iconRegion.addView(newIcon);

		itemIcon = new ImageView(activity);
		RelativeLayout.LayoutParams iconLayoutParams = new RelativeLayout.LayoutParams(
				(int) (50 * density), (int) (50 * density));
		iconLayoutParams.leftMargin = (int) (15 * density);
		iconLayoutParams.topMargin = (int) (25 * density);
		iconRegion.addView(itemIcon, iconLayoutParams);

		retryIcon = new ImageView(activity);
		RelativeLayout.LayoutParams retryLayoutParams = new RelativeLayout.LayoutParams(
				(int) (22 * density), (int) (22 * density));
		retryLayoutParams.leftMargin = (int) (5 * density);
		retryLayoutParams.topMargin = (int) (60 * density);
		retryIcon.setLayoutParams(retryLayoutParams);
		iconRegion.addView(retryIcon);

		contentRegion = new RelativeLayout(activity);
		LayoutParams textContainerParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		contentRegion.setLayoutParams(textContainerParams);
		mediaLayout.addView(contentRegion);

		columnLayout = new LinearLayout(activity);
		columnLayout.setOrientation(VERTICAL);
		RelativeLayout.LayoutParams columnParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		columnParams.addRule(RelativeLayout.CENTER_VERTICAL);
		columnLayout.setLayoutParams(columnParams);
		contentRegion.addView(columnLayout);

		itemTitle = new TextView(activity);
		LayoutParams titleParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		itemTitle.setLayoutParams(titleParams);
		itemTitle.setMaxLines(2);
		itemTitle.setTextSize(14);
		itemTitle.setEllipsize(TextUtils.TruncateAt.END);

		// Theme value 1 selects one set of text colours; any other value selects the other set.
		if (actionController.getTheme() == 1) {
			itemTitle.setTextColor(0xFFE0E0E0);
		} else {
			itemTitle.setTextColor(0xFF2C2C2C);
		}

		Typeface defaultHelvetica = TypefaceCache.getTypeface(activity,
				"Roboto-Medium.ttf");
		itemTitle.setTypeface(defaultHelvetica);
		columnLayout.addView(itemTitle);

		itemDetail = new TextView(activity);
		LayoutParams subTitleParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		subTitleParams.topMargin = (int) (7 * density);
		itemDetail.setLayoutParams(subTitleParams);
		itemDetail.setSingleLine(true);
		itemDetail.setTextSize(12);

		itemDetail.setEllipsize(TextUtils.TruncateAt.END);

		if (actionController.getTheme() == 1) {
			itemDetail.setTextColor(0xFF878787);
		} else {
			itemDetail.setTextColor(0xFF8C8C8C);
		}

		itemDetail.setTypeface(Typeface.create("roboto", Typeface.NORMAL));
		columnLayout.addView(itemDetail);

		nextText = new TextView(activity);
		RelativeLayout.LayoutParams bottomTitleParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		bottomTitleParams.topMargin = (int) (65 * density);
		nextText.setLayoutParams(bottomTitleParams);
		nextText.setSingleLine(true);
		nextText.setTextSize(12);

		if (actionController.getTheme() == 1) {
			nextText.setTextColor(0xFF878787);
		} else {
			nextText.setTextColor(0xFF8C8C8C);
		}
		nextText.setTypeface(Typeface.create("roboto", Typeface.NORMAL));
		nextText.setEllipsize(TextUtils.TruncateAt.END);
		contentRegion.addView(nextText);

		progressBar = new ProgressBar(activity, null,
				android.R.attr.progressBarStyleHorizontal);

		// Shares one params object with nextText, so both sit 65 dp from the top, and a change to
		// those params moves both views.
		progressBar.setLayoutParams(bottomTitleParams);
		progressBar.setMax(100);
		progressBar.setProgress(0);
		progressBar.setIndeterminate(false);
		contentRegion.addView(progressBar);

		actionRegion = new RelativeLayout(activity);
		actionRegion.setLayoutParams(new LinearLayout.LayoutParams(
				(int) (45 * density), LayoutParams.MATCH_PARENT));
		actionRegion.setPadding((int) (10 * density), 0,
				(int) (10 * density), 0);
		addView(actionRegion);

		sdIcon = new ImageView(activity);
		RelativeLayout.LayoutParams sdIconParams = new RelativeLayout.LayoutParams(
				(int) (25 * density), (int) (25 * density));
		sdIconParams.addRule(RelativeLayout.CENTER_VERTICAL);
		sdIcon.setLayoutParams(sdIconParams);
		actionRegion.addView(sdIcon);

		cancelIcon = new ImageView(activity);
		RelativeLayout.LayoutParams cancelIconParams = new RelativeLayout.LayoutParams(
				(int) (25 * density), (int) (25 * density));
		cancelIconParams.topMargin = (int) (60 * density);
		cancelIcon.setLayoutParams(cancelIconParams);
		actionRegion.addView(cancelIcon);


	}

	private static final String TAG = "MultimediaWidget";
	private boolean hasDetail = false;

	private class ImageLoadCallback implements ImageLoader.ImageLoadListener {
		
		public ImageLoadCallback(ImageView iconview, String suffix)
		{
			this.imageView = iconview;
		}
		
		ImageView imageView;
		
		@Override
		public void onLoaded(final CacheKey key, byte[] bytes)
        {
			// Decodes to bounds of 50 dp, the size of itemIcon. A null bitmap goes to onFailure
			// with a null message, so nothing is logged. Without a controller, the bitmap is
			// discarded.
			final Bitmap bmp = ImageLoader2.decodeBitmapUnscaled(bytes, (int) (50*density), (int) (50*density));
			if (bmp == null) {
				onFailure(key, null);
				return;
			}
					
					
            if (actionController != null) {
            	actionController.getCommander().getActivity().runOnUiThread(new Runnable() { 
                    @Override
                    public void run() {
                        imageView.setImageBitmap(bmp);
                        imageView.setBackgroundResource(0);
                    }
                });
            }
        }

        /**
		 * Executed if the image load fails.
		 */
        @Override
        public void onFailure(final CacheKey key, String message) 
        {
            if (message != null) {
                Log.e(TAG, message);
            }
        }
    };

	@Override
	public void showDetails() {

		// Shows the detail line again only when there is non-empty detail text, the same test
		// startDownload uses to hide it.
		if (_mediaInfo.containsKey("media_details")
				&& !_mediaInfo.get("media_details").isEmpty()) {
			itemDetail.setVisibility(VISIBLE);
		}
	}

	/**
	 * Shows the download-failed text with the retry icon and the download icon, and hides the
	 * progress bar and cancel icon.
	 */
	@Override
	public void showReadyState() {
		sdIcon.setVisibility(VISIBLE);
		int lineCount = itemTitle.getLineCount();
		// Sets nextText's vertical position in dp. With details: 56 dp for a one-line title, 64 dp
		// otherwise. Without details: 65 dp, or 72 dp if videoTooLong. At density 2, 56 dp becomes
		// 112 px.
		int nextY = 65;
		if (_mediaInfo.containsKey("media_details")
				&& !_mediaInfo.get("media_details").isEmpty()) {
			itemDetail.setVisibility(INVISIBLE);

			if (lineCount == 1) {
				nextY = 56;
			} else {
				nextY = 64;
			}
		} else {
			if (videoTooLong)
				nextY = 72;
		}
		nextText.setY(nextY * density);
		nextText.setVisibility(VISIBLE);
		retryIcon.setVisibility(VISIBLE);
		progressBar.setVisibility(INVISIBLE);
		cancelIcon.setVisibility(INVISIBLE);
		// Undoes startDownload's one-line title, the same way resetState and cancelDownload do.
		if (videoTooLong) {
			itemTitle.setSingleLine(false);
			itemTitle.setMaxLines(2);

			RelativeLayout.LayoutParams columnParams = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			columnParams.topMargin = Math.round(32.5f * density);
			columnLayout.setLayoutParams(columnParams);
			itemTitle.invalidate();
		}
	}

	@Override
	public void setDownloadProgress(int progress) {
		// Measured against the max of 100 set by startDownload. ProgressBar clamps values outside
		// 0 to 100.
		progressBar.setProgress(progress);
	}
}
