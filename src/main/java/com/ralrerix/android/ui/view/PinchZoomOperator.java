/*
 * Gives a RootViewerContainer intercept and touch handlers for pinch and double-tap zoom, acting
 * only when isZoomEnabled() returns true. A pinch first scales and shifts the layout container
 * through view scale and translation alone; when it ends with a changed factor, a screenshot is
 * captured and laid over the content. Once that image is attached, the real scale is applied
 * through the LayoutController, the scroll is corrected, and the image fades out and is removed,
 * hiding the overlay. A double tap switches directly between fit and minimum scale. zoomFactor
 * carries the pinch result to the attach listener.
 */
package com.ralrerix.android.ui.view;

import com.ralrerix.android.utils.toast.SafeToast;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.filter.model.DocumentSettings;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.DocumentViewerController;
import com.ralrerix.android.ui.controller.LayoutController;
import com.ralrerix.android.utils.ToastUtils;

/**
 * Class to deal with touch event
 *
 */
public class PinchZoomOperator {
	private ScaleGestureDetector scaleDetector;
	/**
	 * Pinch multiplier relative to the scale at gesture start; set to 1 in onScaleBegin and again
	 * after the attach listener commits it.
	 */
	private float zoomFactor = 1.0f;
	private PinchScaleListener scaleListener;
	private DoubleTapListener tapListener;
	private GestureDetector gestureDetector;
	/**
	 * Screenshot overlay shown while the real rescale is laid out; a new ImageView is made for
	 * each capture.
	 */
	private ImageView snapshot;
	private RootViewerContainer container;
	private SafeToast toast;
	/**
	 * Zoom percentage label, inflated once and added to or removed from the container as pinches
	 * run and end.
	 */
	private LinearLayout zoomLayout;

	public PinchZoomOperator(RootViewerContainer container) {
		this.container = container;
		// Without both detectors onTouchEvent returns false at its null check.
		if (isZoomEnabled() && container != null) {
			scaleListener = new PinchScaleListener();
			scaleDetector = new ScaleGestureDetector(container.getContext(), scaleListener);

			tapListener = new DoubleTapListener();
			gestureDetector = new GestureDetector(container.getContext(), tapListener);
		}
	}

	// reads the document setting, but pinch zoom is always reported as disabled
	public boolean isZoomEnabled() {
		DocumentSettings doc = null;
		DocumentViewerController control = this.getViewerController();
		if (control != null) {
			doc = control.getDocument();
			if (doc != null) {
				doc.isEnablePinchZoom();
			}
		}
		return false;
	}

	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Masking drops the pointer index bits so the logged action is the plain action type.
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		int count = event.getPointerCount();
		Log.d("ZoomTouch", "PinchZoomOperator onInterceptTouchEvent begin, pointer count: " + count + ", action: " + action);
		if (isZoomEnabled()) {
			// A second finger is intercepted so the pinch reaches onTouchEvent; a single finger is
			// intercepted only when the gesture detector returns true, as for a double tap.
			if (event.getPointerCount() > 1) {
				Log.d("ZoomTouch", "PinchZoomOperator onInterceptTouchEvent, pointer count: " + count + ", action: " + action + ", return true");
				return true;
			}
			boolean detected = false;
			if (gestureDetector != null) {
				detected = gestureDetector.onTouchEvent(event);
			}
			Log.d("ZoomTouch", "PinchZoomOperator onInterceptTouchEvent, test double tap pointer count: " + count + ", action: " + action + ", return " + detected);
			return detected;
		}
		return false;
	}

	public boolean onTouchEvent(MotionEvent event) {
		if (!isZoomEnabled()) {
			return false;
		}
		if (null == scaleDetector || null == gestureDetector) {
			return false;
		}

		// The scale detector only sees events the gesture detector did not handle.
		boolean result = gestureDetector.onTouchEvent(event);
		if (!result) {
			result = scaleDetector.onTouchEvent(event);
		}
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		Log.d("ZoomTouch", "PinchZoomFactor onTouchEvent,  action: " + action + ", return true");
		return result;
	}

	private DocumentViewerController getViewerController() {
		return container == null ? null : container.getRootViewerController();
	}

	/**
	 * A listener to handle double tap event.
	 *
	 */
	private class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDoubleTap(MotionEvent event) {

			DocumentViewerController viewerController = getViewerController();
			LayoutController lc = viewerController != null ? viewerController.getMiniViewController() : null;
			RootViewerContainer.RootScrollView scrollview = container == null ? null : container.getRootScrollView();

			if (viewerController == null || lc == null || scrollview == null) {
				return false;
			}

			// Toggle: at or above the fit percentage go to the minimum scale, otherwise to fit;
			// for scale 1.5 and fit 2, 150 < 200 picks 2.
			float fit = lc.getMaxScale();
			float miniScale = getMinZoomFactor();

			final int originalPercentage = lc == null ? 100 : (int)(lc.getScale() * 100);
			final int fitPercentage = (int)(fit * 100);

			float mainScale;
			if (originalPercentage >= fitPercentage) {
				mainScale = miniScale;
			} else {
				mainScale = fit;
			}

			RelativeLayout margin = lc.getOptionsView();
			Rect rect = new Rect(margin.getLeft(), margin.getTop(), margin.getRight(), margin.getBottom());
			container.offsetDescendantRectToMyCoords(margin, rect);

			// Scroll moves by the tap's distance from the options view times (new percent / old
			// percent − 1); from 150% to 2 with a tap 300 px right of rect.left that adds 300 ×
			// (200/150 − 1) = 100, and zooming out gives a negative factor.
			final float scrollX = scrollview.getScrollX() + (event.getRawX() - rect.left) * (mainScale * 100 / originalPercentage - 1);
			final float scrollY = scrollview.getScrollY() + (event.getRawY() - rect.top) * (mainScale * 100 / originalPercentage - 1);

			// The ratio is read before applyScale so notifyScaleChanged receives the old and new
			// values.
			float oldScale = lc.getScaleRatio();

			lc.applyScale(mainScale);

			viewerController.addObject(false);
			viewerController.requestViewLayout();
			viewerController.notifyScaleChanged(oldScale, lc.getScaleRatio());

			Log.d("PinchZoom", "RootViewerContainer onDoubleTapped");

			final RootViewerContainer.RootScrollView scroll = scrollview;
			// The scroll is posted instead of applied now, so it runs after this touch handling
			// finishes; the offsets are frozen in final locals for the Runnable.
			container.post(new Runnable() {
				@Override
				public void run() {
					scroll.scrollTo((int) scrollX, (int) scrollY);
				}
			});

			return true;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return false;
		}
	}

	/**
	 * Reads the configured maximum from a string resource; values below 1 become 2, and 2 is also
	 * used when no application context exists. Float.parseFloat throws NumberFormatException on
	 * non-numeric text.
	 */
	public static float getMaxZoomFactor() {
		MstrApplication app = MstrApplication.getInstance();
		Context context = (app == null) ? null : app.getAppContext();

		float maxZoomFactor = 2f;
		if (null != context) {
			String maxZoomFromConfigStr = context.getString(StringResourceIds.userDefinedMaxPinchZoomFactor);
			maxZoomFactor = Float.parseFloat(maxZoomFromConfigStr);
			maxZoomFactor = (maxZoomFactor < 1f) ? 2f : maxZoomFactor;
		}
		return maxZoomFactor;
	}

	public static float getMinZoomFactor() {
		return 1f;
	}

	/**
	 * No-op listener so callers override only the callbacks they need.
	 */
	public static class EmptyAnimatorListener implements Animator.AnimatorListener {

		@Override
		public void onAnimationStart(Animator animation) {
		}

		@Override
		public void onAnimationEnd(Animator animation) {
		}

		@Override
		public void onAnimationCancel(Animator animation) {
		}

		@Override
		public void onAnimationRepeat(Animator animation) {
		}
	}

	private class PinchScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		/**
		 * Configured maximum from getMaxZoomFactor, read at gesture start.
		 */
		private float maxScale;
		private float minScale;
		/**
		 * Set to the layout controller's getMaxScale() in onScaleBegin; it bounds how far this
		 * pinch may scale.
		 */
		private float startScale;

		// Called while the pinch is in progress
		@Override
		public boolean onScale(ScaleGestureDetector detector) {

			// zoomFactor accumulates each event's factor, then is clamped to [minScale /
			// currentScale, startScale / currentScale]; with currentScale 1 and startScale 2 a
			// running 2.4 becomes 2.
			zoomFactor = zoomFactor * detector.getScaleFactor();
			DocumentViewerController viewerController = getViewerController();
			LayoutController layoutController = viewerController != null ? viewerController.getMiniViewController() : null;
			RelativeLayout container = layoutController != null ? (LayoutContainerViewer) layoutController.getPrimaryView() : null;

			boolean isMax = false;
			float originScale = 1f;
			if (layoutController != null) {
				float currentScale = layoutController.getScale();
				originScale = currentScale;

				float limit = (startScale / currentScale);
				// The limit message appears only when the controller's max is below the configured
				// maximum and the pinch pushed past it, e.g. max scale 2 with a configured 3.
				if (startScale < maxScale && zoomFactor > limit) {
					isMax = true;
				}

				zoomFactor = Math.min(zoomFactor, limit);
				zoomFactor = Math.max(zoomFactor, minScale / currentScale);
			}

			if (container != null) {
				// Only the view's drawing scale changes here; layout is untouched until the
				// snapshot's attach listener applies the real scale.
				container.setScaleX(zoomFactor);
				container.setScaleY(zoomFactor);
				PointF newTranslate = computeOffset(layoutController, zoomFactor);
				// Each event adds computeOffset's correction to the existing translation, pushing
				// exposed edges back against the scroll view.
				container.setTranslationX(newTranslate.x + container.getTranslationX());
				container.setTranslationY(newTranslate.y + container.getTranslationY());

				Log.d("PinchZoom", "onScale, scaleFactor: " + zoomFactor + ", transX: " + container.getTranslationX() + ", transY: " + container.getTranslationY());
			}

			if (isMax) {
				showExtendMaxMessage(viewerController.getActivityCompat());
			} else {
				dismissToast();
			}
			// The label shows the absolute scale, pinch factor times the controller's scale at
			// this event.
			showZoomLabel(zoomFactor * originScale);
			return true;
		}

		// Called when two fingers just touched screen
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {

			// Per-gesture state is reset here; returning false when there is no layout container
			// makes the detector ignore the rest of the gesture.
			startScale = 2f;
			maxScale = getMaxZoomFactor();
			minScale = getMinZoomFactor();
			zoomFactor = 1f;

			DocumentViewerController viewerController = getViewerController();
			if (container != null) {
				LayoutController layoutController = viewerController != null ? viewerController.getMiniViewController() : null;
				RelativeLayout layoutContainer = layoutController != null ? (LayoutContainerViewer) layoutController.getPrimaryView() : null;
				if (layoutContainer == null) {
					return false;
				}
				startScale = layoutController.getMaxScale();

				float focusX = detector.getFocusX();
				float focusY = detector.getFocusY();
				Rect rect = new Rect(layoutContainer.getLeft(), layoutContainer.getTop(), layoutContainer.getRight(), layoutContainer.getBottom());
				container.offsetDescendantRectToMyCoords(layoutContainer, rect);
				// The pivot is the focus point in the container's own coordinates: focus (400,
				// 300) with the container at (50, 100) gives pivot (350, 200).
				layoutContainer.setPivotX(focusX - rect.left);
				layoutContainer.setPivotY(focusY - rect.top);
				Log.d("PinchZoom", "onScaleBegin, focusX: " + focusX + ", focusY: " + focusY + ", rect: " + rect.toShortString());
				return true;
			}
			return false;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {

			DocumentViewerController viewerController = getViewerController();
			RootViewerContainer.RootScrollView scroll = container == null ? null : container.getRootScrollView();
			LayoutController layoutController = viewerController != null ? viewerController.getMiniViewController() : null;
			// Only a pinch that changed the factor is committed; the overlay shown here is hidden
			// when the snapshot detaches or when no bitmap arrives.
			if (scroll != null && layoutController != null && zoomFactor != 1.0f && viewerController.getActivityCompat() != null) {
				Commander.showOverlay(viewerController.getActivityCompat(), Commander.DisableType.EnumDisableTypeNone);
				captureSnapshot(zoomFactor, zoomFactor);
			}
			// The zoom label and toast go away after every pinch, committed or not.
			removeZoomLayout();
			dismissToast();
		}
	}

	/**
	 * Runs once the snapshot covers the content: it swaps the visual scale for the real one under
	 * the image, then reveals the result.
	 */
	private class PinchAttachListener implements View.OnAttachStateChangeListener {
		@Override
		public void onViewAttachedToWindow(View view) {

			DocumentViewerController control = getViewerController();
			RootViewerContainer.RootScrollView scroll = container == null ? null : container.getRootScrollView();
			LayoutController lc = control != null ? control.getMiniViewController() : null;
			RelativeLayout container = lc != null ? ((LayoutContainerViewer) lc.getPrimaryView()) : null;

			// Translation is read before being cleared because it feeds the scroll correction.
			float originTransX = container.getTranslationX();
			float originTransY = container.getTranslationY();
			// Scroll compensates for scaling about the pivot: zoomFactor 1.5, pivotX 200,
			// translationX 10 and scrollX 100 give 100 + (int)(0.5 × 200 − 10) = 190.
			final int newX = scroll.getScrollX() + (int) ((zoomFactor - 1) * container.getPivotX() - originTransX);
			final int newY = scroll.getScrollY() + (int) ((zoomFactor - 1) * container.getPivotY() - originTransY);
			container.setScaleX(1);
			container.setScaleY(1);
			container.setTranslationX(0);
			container.setTranslationY(0);
			float oldScale = lc.getScaleRatio();

			// The real scale is the current scale times the pinch factor, e.g. 1.2 × 1.5 = 1.8.
			lc.applyScale(lc.getScale() * zoomFactor);

			control.addObject(false);
			control.requestViewLayout();
			control.notifyScaleChanged(oldScale, lc.getScaleRatio());

			final RootViewerContainer.RootScrollView finalScroll = scroll;
			// After 200 ms the scroll is applied and the snapshot fades out over 250 ms;
			// zoomFactor is reset only here, after newX and newY were computed from it.
			PinchZoomOperator.this.container.postDelayed(new Runnable() {
				@Override
				public void run() {

					finalScroll.scrollTo(newX, newY);
					zoomFactor = 1f;

					AnimatorSet animatorSet = new AnimatorSet();
					ObjectAnimator animator = ObjectAnimator.ofFloat(snapshot, "alpha", 1f, 0f);
					animatorSet.setDuration(250);
					animatorSet.play(animator);
					animatorSet.addListener(new EmptyAnimatorListener() {
						@Override
						public void onAnimationEnd(Animator animation) {
							// Removing the snapshot detaches it, which fires
							// onViewDetachedFromWindow and hides the overlay.
							removeSnapshot();
							snapshot.setAlpha(1);
							Log.d("PinchZoom", "onScaleEnd, fade out animation end ");
						}
					});
					animatorSet.start();
					Log.d("PinchZoom", "onScaleEnd, fade out animation start ");
				}
			}, 200);

		}

		@Override
		public void onViewDetachedFromWindow(View view) {
			DocumentViewerController control = getViewerController();
			if (control != null && control.getActivityCompat() != null) {
				Commander.hideOverlay(control.getActivityCompat());
			}
		}
	}

	/**
	 * The screenshot arrives asynchronously and the activity must be a DocumentViewerActivity for
	 * the cast to hold; a bitmap is shown full size with the attach listener, while a null bitmap
	 * only hides the overlay.
	 */
	private void captureSnapshot(float scaleX, float scaleY) {

		if (container == null) {
			return;
		}
		final DocumentViewerController control = getViewerController();
		if (control == null || control.getActivityCompat() == null) {
			return;
		}
		final DocumentViewerActivity activity = (DocumentViewerActivity) control.getActivityCompat();
		activity.captureScreenshot(new DocumentViewerActivity.BitmapCallback() {
			@Override
			public void onBitmapReady(Bitmap bitmap) {
				if (bitmap != null) {
					snapshot = new ImageView(container.getContext());
					snapshot.setImageBitmap(bitmap);
					snapshot.addOnAttachStateChangeListener(new PinchAttachListener());
					container.addView(snapshot, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				} else {
					Commander.hideOverlay(control.getActivityCompat());
				}
			}
		}, scaleX, scaleY);
	}


	/**
	 * Acts only while the snapshot is attached; its bitmap is recycled after removal because each
	 * capture builds a new ImageView and bitmap.
	 */
	private void removeSnapshot() {
		if (null != snapshot && snapshot.getParent() != null) {
			ViewGroup viewGroup = (ViewGroup) snapshot.getParent();
			viewGroup.removeView(snapshot);
			BitmapDrawable drawable = (BitmapDrawable) snapshot.getDrawable();
			if (null != drawable && drawable.getBitmap() != null) {
				drawable.getBitmap().recycle();
			}
			snapshot.setImageBitmap(null);
		}
	}

	private void removeZoomLayout() {
		if (zoomLayout != null && zoomLayout.getParent() != null) {
			ViewGroup viewGroup = (ViewGroup) zoomLayout.getParent();
			viewGroup.removeView(zoomLayout);
		}
	}

	private void showExtendMaxMessage(Context activity) {
		// The toast is built once with the first context passed and then reused for later calls.
		if (toast == null) {
			toast = SafeToast.makeText(activity, StringResourceIds.EXTEND_MAX_ZOOM_FACTOR_MSG, Toast.LENGTH_SHORT);
		}
		toast.show();
	}

	private void dismissToast() {
		if (null != toast) {
			toast.cancel();
		}
	}

	// Translation that keeps the scaled child aligned with the scroll view bounds
	private PointF computeOffset(LayoutController layoutController, float scale) {

		// Zero offset is returned when the options view is not a direct child of the scroll view.
		PointF offset = new PointF(0, 0);
		RelativeLayout child = layoutController.getOptionsView();
		RootViewerContainer.RootScrollView scroller = container.getRootScrollView();
		if (container == null || child == null || child.getParent() != scroller) {
			return offset;
		}

		Rect rect = new Rect();
		rect.top = child.getTop();
		rect.left = child.getLeft();
		rect.right = child.getRight();
		rect.bottom = child.getBottom();
		container.offsetDescendantRectToMyCoords(child, rect);

		int top = scroller.getTop();
		int left = scroller.getLeft();
		int right = scroller.getRight();
		int bottom = scroller.getBottom();

		// Scaling about the pivot moves an edge by pivot × (1 − scale): rect.left 0, pivotX 100,
		// width 400 and scale 2 give childLeft −100 and childRight 300 × 2 + 100 = 700.
		float childLeft = rect.left + child.getPivotX() * (1 - scale) + child.getTranslationX();
		float childRight = (child.getWidth() - child.getPivotX()) * scale + child.getPivotX() + rect.left + child.getTranslationX();
		float childTop = rect.top + child.getPivotY() * (1 - scale) + child.getTranslationY();
		float childBottom = (child.getHeight() - child.getPivotY()) * scale + child.getPivotY() + rect.top + child.getTranslationY();

		// Horizontal edges against the scroll view
		if (childLeft > left) {
			// A gap on the left is closed: at scale 0.5 the same child has childLeft 50, so
			// offset.x is −50.
			offset.x = -(childLeft - left);
		} else if (childLeft < left && childRight < right) {
			// When the child overhangs on the left but falls short on the right, it moves right by
			// the smaller gap so neither edge ends up inside the scroll view's bounds.
			offset.x = Math.min(left - childLeft, right - childRight);
		}
		// Vertical edges against the scroll view
		if (childTop > top) {
			offset.y = -(childTop - top);
		} else if (childTop < top && childBottom < bottom) {
			offset.y = Math.min(top - childTop, bottom - childBottom);
		}
		return offset;
	}

	private void showZoomLabel(float scale) {
		DocumentViewerController control = getViewerController();
		Activity activity = control == null ? null : control.getActivityCompat();
		if (container != null && activity != null) {
			if (zoomLayout == null) {
				zoomLayout = (LinearLayout) activity.getLayoutInflater().inflate(LayoutRes.pinchzoom_layout, null);
			}

			// Rounds to the nearest percent, then snaps 99 and 201 to 100 and 200; scale 0.994
			// gives (int)99.9 = 99, shown as 100%.
			int percentage = (int) (scale * 100 + 0.5);
			if (percentage == 99) {
				percentage = 100;
			} else if (percentage == 201) {
				percentage = 200;
			}

			TextView textView = zoomLayout != null ? (TextView) zoomLayout.findViewById(ViewIds.zoom_text) : null;
			if (textView != null) {
				String sPercentage = String.valueOf(percentage) + "%";
				textView.setText(String.format(activity.getString(StringResourceIds.PINCH_ZOOM_FACTOR), sPercentage));
			}
			// The label is added only once; later calls just update its text.
			if (zoomLayout.getParent() == null) {
				container.addView(zoomLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			}
		}
	}
}
