/*
 * Drives one image element of the visualization: it reads the image key from its value node,
 * builds the image view, and fills that view with a bitmap. When no bundled image exists under the
 * key, it issues a single asynchronous request through RenderManager or ImageLoader2, and the
 * result comes back through onLoaded or onFailure. The fields bitmap, bitmapLoaded,
 * downloadRequested and imageView carry state between those calls. setBitmap parks a bitmap in the
 * field until getContentView creates the view. The gesture listener tints the image while it is
 * pressed and passes single taps and long presses to handleTouch.
 */
package com.ralrerix.android.ui.controller;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrerix.android.filter.model.BaseNode;
import com.ralrerix.android.filter.model.Geometry;
import com.ralrerix.android.filter.model.ValueNode;
import com.ralrerix.android.infrastructure.CacheKey;
import com.ralrerix.android.infrastructure.ImageLoader.ImageLoadListener;
import com.ralrerix.android.infrastructure.ImageLoader2;
import com.ralrerix.android.infrastructure.ImageResource;
import com.ralrerix.android.infrastructure.RenderManager;
import com.ralrerix.android.ui.BorderDrawable;
import com.ralrerix.android.ui.view.Clearable;
import com.ralrerix.android.ui.view.ControlledImageView;
import com.ralrerix.android.ui.view.CornerShadowLayout;
import com.ralrerix.android.utils.FileUtils;
import com.ralrerix.android.utils.StyleUtils;

/**
 * A controller for bitmap image in the visualization.
 */
public class BitmapController extends DrillLinkController implements ImageLoadListener {
	// Image view
	private ControlledImageView imageView;

	// Container
	private CornerShadowLayout container;

	// The bitmap kept until the image view is created.
	private Bitmap bitmap;

	// Whether the bitmap must not be recycled.
	private boolean bitmapPinned = false;

	// The key of the image, taken from the node value.
	private String imageKey;

	/**
	 * Set once a load request is issued, so later applyLayout calls do not issue it again;
	 * loadSizes clears it when the key changes.
	 */
	private boolean downloadRequested = false;
	/**
	 * Copied from isEmbeddedImage; when true, applyLayout prefixes the key with "GUID".
	 */
	private boolean useGuid = false;
	/**
	 * The request still pending at RenderManager; it is cleared by onLoaded, onFailure and
	 * releasePending.
	 */
	private ImageResource bitmapRequest = null;
	/**
	 * True once a bitmap has arrived or a failure was recorded; either way applyLayout stops
	 * requesting until loadSizes sees a new key.
	 */
	private boolean bitmapLoaded = false;

	/**
	 * Constructor. Creates an instance of {@code BitmapController} with an
	 * backed model node and parent controller.
	 * 
	 * @param baseNode
	 *            The model node backing by the view.
	 * @param parentController
	 *            The parent controller of the view.
	 */
	BitmapController(Commander commander, BaseNode baseNode, ViewController parentController) {
		super(commander, baseNode, parentController);

		// The node must be a ValueNode, or this cast throws ClassCastException.
		ValueNode valueNode = (ValueNode) baseNode;
		imageKey = valueNode.getValue();
		useGuid = valueNode.isEmbeddedImage();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralrerix.android.ui.controller.DrillLinkController#
	 * reloadSize()
	 */
	@Override
	public void reloadSize() {
		super.reloadSize();
		applyLayout();
	}

	@Override
	public void loadSizes() {
		super.loadSizes();
		// Compares the node's current value with the stored key. Both null leaves everything as
		// is, while "a.png" changing to "b.png", or null to "a.png", resets both flags so the next
		// applyLayout loads the new image.
		String newKey = ((ValueNode) this.node).getValue();
		if (newKey == null && imageKey == null) {
			// do nothing
		} else if (newKey == null || imageKey == null || !newKey.equals(imageKey)) {
			imageKey = newKey;
			bitmapLoaded = false;
			downloadRequested = false;
		}
	}

	@Override
	public void applyLayout() {
		// Nothing can be laid out before getContentView creates the view, and getContentView calls
		// this method itself once it has.
		if (imageView == null) {
			return;
		}
		
		// Hidden elements skip loading; the load is attempted on a later call once hidden is
		// false.
		if (!bitmapLoaded && !hidden) {
			// For example, key "abc" with useGuid set becomes "GUIDabc"; the same string is used
			// for the bundle lookup and for the download.
			String theKey = useGuid ? "GUID" + imageKey : imageKey;
			Drawable drawable = FileUtils.loadSdkBundleImage(theKey);
			if (drawable != null) {
				// Bundled bitmaps are pinned, so recycleBitmap leaves them alone.
				setBitmap(((BitmapDrawable) drawable).getBitmap(), true);
				bitmapLoaded = true;
			} else {
				if (!downloadRequested) {
					if (RenderManager.enabled) {
						bitmapRequest = new ImageResource(theKey, node.getDocumentSettings().getProject());
						// Keeping bitmapRequest lets releasePending hand this request back to
						// RenderManager.
						RenderManager.getInstance().requestRender(bitmapRequest, this);
					} else {
						ImageLoader2 image = new ImageLoader2(theKey, this);
						image.startLoad();
					}

					downloadRequested = true;
				}
			}
		}

		// Background and padding go on the viz view when one exists, otherwise on the image view.
		boolean isViz = hasVizView();
		AppCompatActivity act = pageHost.getActivity();
		Geometry geom = this.getGridData();
		Drawable background = StyleUtils.buildBackground(geom, act);

		// Only a BorderDrawable background is applied, with its inner drawable cleared first; any
		// other result from buildBackground is not set on a view.
		if (background instanceof BorderDrawable) {
			BorderDrawable bg = (BorderDrawable) background;
			bg.setInnerDrawable(null);
			if (isViz) {
				vizView.setBackgroundDrawable(background);
			} else {
				imageView.setBackgroundDrawable(background);
			}
		}
		StyleUtils.applyPadding(act, isViz ? vizView : imageView, geom, background);

		ViewGroup.MarginLayoutParams newParams = null;
		// With a drop shadow the image sits inside the CornerShadowLayout, so it gets
		// RelativeLayout parameters and the container takes the position.
		if (isDropShadow()) {
			newParams = new RelativeLayout.LayoutParams(0, 0);
		} else {
			newParams = (ViewGroup.MarginLayoutParams) createLayoutParams();
		}

		// In viz mode the image fills its parent with no margins; otherwise it gets the element's
		// pixel size and offsets.
		newParams.width = isViz ? ViewGroup.LayoutParams.FILL_PARENT : getWidthPixels();
		newParams.height = isViz ? ViewGroup.LayoutParams.FILL_PARENT : getHeightPixels();
		newParams.topMargin = isViz ? 0 : getMinHeightPixels();
		newParams.leftMargin = isViz ? 0 : getMinWidthPixels();

		if (isDropShadow()) {
			// The shadow room is shadowDepth times the scale ratio, rounded, and is added only on
			// the right and bottom. For example, depth 4 at ratio 1.5 gives 6 px. The image
			// margins are then zeroed because the container carries the offset.
			container.setPadding(0, 0, Math.round(shadowDepth * docView.getScaleRatio()), Math
					.round(shadowDepth * docView.getScaleRatio()));
			ViewGroup.MarginLayoutParams containerLayout = (ViewGroup.MarginLayoutParams) createLayoutParams();
			containerLayout.width = isViz ? ViewGroup.LayoutParams.FILL_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
			containerLayout.height = isViz ? ViewGroup.LayoutParams.FILL_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
			containerLayout.topMargin = isViz ? 0 : getMinHeightPixels();
			containerLayout.leftMargin = isViz ? 0 : getMinWidthPixels();
			container.setLayoutParams(containerLayout);
			container.offset = Math.round(shadowDepth * docView.getScaleRatio());
			newParams.topMargin = 0;
			newParams.leftMargin = 0;
		}

		imageView.setLayoutParams(newParams);

		super.applyLayout();
	}
	
	/**
	 * If it is needed, recycle the bitmap object.
	 */
	public void recycleBitmap() {
		// Pinned bitmaps are never recycled here; the field is nulled after recycling so the
		// recycled bitmap is not handed to a view later.
		if (bitmap != null && !bitmapPinned) {
			bitmap.recycle();
			bitmap = null;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ralrerix.android.ui.controller.DrillLinkController#getContentView
	 * ()
	 */
	@Override
	public Clearable getContentView() {
		AppCompatActivity act = pageHost.getActivity();

		// A new view is built on each call and given a back-reference to this controller.
		this.imageView = new ControlledImageView(act);
		this.imageView.controller = this;

		// Applies a bitmap that setBitmap stored while no view existed; after a failure the field
		// may still be null.
		if (bitmapLoaded) {
			imageView.setImageBitmap(bitmap);
		}

		Clearable finalView = imageView;
		// Wrapping order is image, then shadow container, then viz view; the outermost of these is
		// returned.
		if (isDropShadow()) {
			this.container = new CornerShadowLayout(act);
			finalView = container;
			container.addView(imageView);
		}

		if (isMenuEnabled()) {
			this.vizView = createVizView();
			this.vizView.setNeedScroll(false);
			this.vizView.addChild(finalView);
		}

		applyLayout();
		createPopupMenu();

		// Touches are handled only when the element has a link action; the listener consumes every
		// event. ACTION_CANCEL clears the tint directly because the gesture callbacks do not clear
		// it for that case.
		if (hasLinkAction()) {
			gestureDetector = new GestureDetector(act, new GestureListener());
			imageView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					gestureDetector.onTouchEvent(event);
					if (event.getAction() == MotionEvent.ACTION_CANCEL) {
						imageView.clearColorFilter();
					}
					return true;
				}
			});
		}

		return vizView != null ? vizView : finalView;
	}

	@Override
	public void releasePending() {
		super.releasePending();
		if (bitmapRequest != null) {
			// deliverResult receives the outstanding request together with this listener; the
			// field is nulled whether or not a request was pending.
			RenderManager.getInstance().deliverResult(bitmapRequest, this);
		}
		bitmapRequest = null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ralrerix.android.ui.controller.DrillLinkController#getActionView
	 * ()
	 */
	@Override
	public Clearable getActionView() {
		return imageView;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ralrerix.android.ui.controller.DrillLinkController#getAnchorView
	 * ()
	 */
	@Override
	public Clearable getAnchorView() {
		// Returns the outermost wrapper that exists: viz view, then shadow container, then the
		// image itself.
		if (isMenuEnabled()) {
			return vizView;
		} else if (isDropShadow()) {
			return container;
		}

		return imageView;
	}

	@Override
	public void onHide() {

	}

	@Override
	public void onShow() {

	}

	/**
	 * GestureListener, provides different gesture handler method.
	 */
	class GestureListener extends GestureDetector.SimpleOnGestureListener {
		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.view.GestureDetector.SimpleOnGestureListener#onDoubleTap(
		 * android.view.MotionEvent)
		 */
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// A double tap clears the tint without triggering any action.
			Log.d(GestureListener.class.getName(),
					"onDoubleTap------" + actionName(e.getAction()));
			clearHighlight(e);
			return false;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.view.GestureDetector.SimpleOnGestureListener#onDoubleTapEvent
		 * (android.view.MotionEvent)
		 */
		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			Log.d(GestureListener.class.getName(), "onDoubleTapEvent------"
					+ actionName(e.getAction()));
			clearHighlight(e);
			return false;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.view.GestureDetector.SimpleOnGestureListener#onDown(android
		 * .view.MotionEvent)
		 */
		@Override
		public boolean onDown(MotionEvent e) {
			Log.d(GestureListener.class.getName(), "onDown------" + actionName(e.getAction()));
			// The tint starts on the first touch down and is cleared again by scroll, fling,
			// tap-up or double tap.
			highlight(e);
			return false;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.view.GestureDetector.SimpleOnGestureListener#onFling(android
		 * .view.MotionEvent, android.view.MotionEvent, float, float)
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			Log.d(GestureListener.class.getName(), "onFling------" + actionName(e2.getAction()));
			clearHighlight(e2);
			return false;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.view.GestureDetector.SimpleOnGestureListener#onLongPress(android
		 * .view.MotionEvent)
		 */
		@Override
		public void onLongPress(MotionEvent e) {
			Log.d(GestureListener.class.getName(), "onLongPress------" + actionName(e.getAction()));
			// Long presses go to handleTouch with false, while confirmed single taps pass true.
			onLongPressed(e);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.view.GestureDetector.SimpleOnGestureListener#onScroll(android
		 * .view.MotionEvent, android.view.MotionEvent, float, float)
		 */
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			Log.d(GestureListener.class.getName(), "onScroll------" + actionName(e2.getAction()));
			clearHighlight(e2);
			return false;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.view.GestureDetector.SimpleOnGestureListener#onShowPress(android
		 * .view.MotionEvent)
		 */
		@Override
		public void onShowPress(MotionEvent e) {
			Log.d(GestureListener.class.getName(), "onShowPress------" + actionName(e.getAction()));
			highlight(e);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.view.GestureDetector.SimpleOnGestureListener#onSingleTapConfirmed
		 * (android.view.MotionEvent)
		 */
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			Log.d(GestureListener.class.getName(), "onSingleTapConfirmed------"
					+ actionName(e.getAction()));
			onSingleTap(e);
			return false;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.view.GestureDetector.SimpleOnGestureListener#onSingleTapUp(android
		 * .view.MotionEvent)
		 */
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			Log.d(GestureListener.class.getName(), "onSingleTapUP------"
					+ actionName(e.getAction()));
			clearHighlight(e);
			return false;
		}
	};

	/**
	 * The method handles the single tap event. It simply clears the color
	 * filter and pass the tap action to parent controller.
	 * 
	 * @param e
	 *            The behind event.
	 */
	private void onSingleTap(MotionEvent e) {
		imageView.clearColorFilter();

		this.handleTouch(e, true);
	}

	/**
	 * The method handles the long tap event. It simply clears the color filter
	 * and pass the tap action to parent controller.
	 * 
	 * @param e
	 *            The behind event.
	 */
	private void onLongPressed(MotionEvent e) {
		imageView.clearColorFilter();

		this.handleTouch(e, false);
	}

	/**
	 * This method highlight the image view by add multiply color filter.
	 * 
	 * @param e
	 *            The behind motion event.
	 */
	private void highlight(MotionEvent e) {
		// The MULTIPLY mode tints the image by multiplying each pixel by this color.
		imageView.setColorFilter(Color.rgb(0x6A, 0xAA, 0xEA), PorterDuff.Mode.MULTIPLY);
	}

	/**
	 * Simply clear the color filter of the image view.
	 * 
	 * @param e
	 *            The behind motion event.
	 */
	private void clearHighlight(MotionEvent e) {
		imageView.clearColorFilter();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ralrerix.android.infrastructure.ImageLoader.ImageLoadListener
	 * #onLoaded(com.ralrerix.android.infrastructure.CacheKey, byte[])
	 */
	@Override
	public void onLoaded(CacheKey key, byte[] data) {
		bitmapRequest = null;
		// A null decode result is handled as a failure; a decoded bitmap is not pinned, so
		// recycleBitmap may recycle it.
		Bitmap bm = ImageLoader2.decodeBitmapUnscaled(data, getWidthPixels(), getHeightPixels());

		if (bm == null) {
			onFailure(key, (String) null);
		} else {
			setBitmap(bm, false);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ralrerix.android.infrastructure.ImageLoader.ImageLoadListener
	 * #onFailure(com.ralrerix.android.infrastructure.CacheKey,
	 * java.lang.String)
	 */
	@Override
	public void onFailure(CacheKey key, String path) {
		bitmapRequest = null;
		// Marking the bitmap as loaded stops retries until loadSizes sees a different key; the
		// view then shows its icon with no image.
		bitmapLoaded = true;

		imageView.showIcon = true;
		// The view is updated through runOnUiThread, so this callback works on any thread; it
		// requires imageView to exist already.
		pageHost.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				imageView.invalidate();
				imageView.setImageDrawable(null);
			}
		});
	}

	/**
	 * Sets the flags first. If a view exists the image is posted to the UI thread and stretched
	 * with FIT_XY to the view bounds; otherwise it is kept in the field until getContentView
	 * creates the view.
	 */
	public void setBitmap(final Bitmap bm, boolean pinned) {
		bitmapLoaded = true;
		bitmapPinned = pinned;
		if (imageView != null) {
			AppCompatActivity act = pageHost.getActivity();

			act.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					imageView.setScaleType(ImageView.ScaleType.FIT_XY);
					imageView.setImageBitmap(bm);
					imageView.showIcon = false;
				}
			});

		} else {
			this.bitmap = bm;
		}
	}
}
