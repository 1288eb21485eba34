/*
 * Shows a location icon whose text and color follow the icon state of a LocationController that
 * this view creates, and plays a looping jump animation while that state is jump. The controller
 * reports states through setGeoIconState. setIconState posts an update that reads the controller's
 * current state and applies it, and for any state other than jump it also posts a notification to
 * the stop listener. Network connectivity changes reach the controller only while the view is
 * attached to a window. Most other public methods pass straight through to the controller.
 */
package com.ralrerix.android.ui.view.dynamiclist;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.resources.ColorRes;
import com.ralrerix.android.resources.DimenRes;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.controller.LocationController;
import com.ralrerix.android.ui.controller.LocationController.AddressCallback;
import com.ralrerix.android.ui.controller.LocationController.GeocodeTask.AddressType;
import com.ralrerix.android.ui.controller.LocationController.GeoIconState;
import com.ralrerix.android.ui.controller.LocationController.LocationPriority;
import com.ralrerix.android.ui.controller.LocationController.LocationView;
import com.ralrerix.android.utils.NetworkChangeReceiver.NetworkConnectivityListener;


public class SimpleGeoView extends RelativeLayout 
								implements GoogleApiClient.OnConnectionFailedListener, NetworkConnectivityListener, LocationView
{

	private TextView locatingText;

	private View shadowView;

	private AnimatorSet jumpAnimator;

	LocationController geoController;
	
	/**
	 * Notified through a post for each state given to setIconState except GEO_ICON_JUMP.
	 */
	private LocationController.StateListener locatingStopListener;
	
	/**
	 * Reads the controller's state when it runs rather than capturing one, so the latest state at
	 * run time is the one applied.
	 */
	private Runnable updateRunnable;

	public SimpleGeoView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initViews();
		
		// Created after the views are inflated, with this view as its LocationView.
		geoController = new LocationController(context, this);
		
		updateRunnable = new Runnable() {
			
			@Override
			public void run() {
				applyIconState(geoController.getGeoIconState());	
			}
		};
	}

	/**
	 * Resets the icon to the default text and color on every call, then builds the set once: the
	 * icon rises by the jump height while the shadow shrinks to 90%, each over 500 ms, reversing
	 * and repeating without end. applyIconState also calls this when cancelling, so the default
	 * text shows briefly until its end listener applies the final text.
	 */
	private AnimatorSet getJumpAnimation() {
		locatingText.setText(getResources().getString(StringResourceIds.geo_icon_default));
		locatingText.setTextColor(getResources().getColor(ColorRes.color_primary_theme));

		if (jumpAnimator == null) {

			ObjectAnimator moveAnimator = ObjectAnimator.ofFloat(locatingText, "translationY",
					0.0f, -getResources().getDimensionPixelSize(DimenRes.prompt_geo_jump_animation_height));
			ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(shadowView, "scaleX", 1.0f, 0.9f);
			ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(shadowView, "scaleY", 1.0f, 0.9f);

			moveAnimator.setDuration(500);
			moveAnimator.setRepeatCount(ValueAnimator.INFINITE);
			moveAnimator.setRepeatMode(ValueAnimator.REVERSE);
			moveAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

			scaleXAnimator.setDuration(500);
			scaleXAnimator.setRepeatCount(ValueAnimator.INFINITE);
			scaleXAnimator.setRepeatMode(ValueAnimator.REVERSE);
			scaleXAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

			scaleYAnimator.setDuration(500);
			scaleYAnimator.setRepeatCount(ValueAnimator.INFINITE);
			scaleYAnimator.setRepeatMode(ValueAnimator.REVERSE);
			scaleYAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

			jumpAnimator =  new AnimatorSet();
			jumpAnimator.playTogether(moveAnimator, scaleXAnimator, scaleYAnimator);
		}

		return jumpAnimator;
	}

	protected void initViews() {
		// Attached to this layout directly, so the inflated views become its children.
		LayoutInflater.from(getContext()).inflate(LayoutRes.dynamic_list_item_geo_icon, this, true);

		locatingText = (TextView) findViewById(ViewIds.dynamic_list_geo_locating);

		shadowView = findViewById(ViewIds.dynamic_list_geo_shadow);

	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// register to listen network connectivity changes while in a window
		MstrApplication.getInstance().addNetworkListener(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Mirrors the registration made in onAttachedToWindow.
		MstrApplication.getInstance().removeNetworkListener(this);
	}
	
	public LocationController getGeoViewController() {
		return geoController;
	}
	
	@Override
	public void onNetworkConnectivityChanged(boolean bReachable) {
		getGeoViewController().onNetworkConnectivityChanged(bReachable);
	}
	
	public void setAddressType(AddressType addressType) {
		if (geoController != null) {
			geoController.setAddressType(addressType);
		}
	}
	
	/**
	 * Maps onto the controller's requireNetwork setting.
	 */
	public void setForceReturnValidAddress(boolean value) {
		geoController.setRequireNetwork(value);
	}
	
	@Override
	public void setOnAddressChangedCallback(AddressCallback callback) {
		geoController.setCallback(callback);
	}

	public void setOnLocatingStopListener(LocationController.StateListener listener) {
		this.locatingStopListener = listener;
	}

	@Override
	public void refresh() {
		geoController.refresh();
	}

	@Override
	public void onConnectionFailed(com.google.android.gms.common.ConnectionResult locationResult) {
		this.geoController.onConnectionFailed(locationResult);
	}

	public void setIconState(final GeoIconState state)
	{
		// The update is posted only when the requested state differs from the controller's; any
		// pending post is removed first, so at most one is queued.
		if (geoController.getGeoIconState() != state) {
			locatingText.removeCallbacks(updateRunnable);
			locatingText.post(updateRunnable);
		}
		
		// notify the listener asynchronously
		if (state != GeoIconState.GEO_ICON_JUMP) {
			SimpleGeoView.this.post(new Runnable() {
				@Override
				public void run() {
					if (locatingStopListener != null) {
						locatingStopListener.onGeoIconStateChanged(state);
					}
					SimpleGeoView.this.removeCallbacks(this);
				}
			});
		}
	}
	
	/**
	 * found and not-found share the found text but differ in color, and a state matching none of
	 * the branches keeps the found text with the hint color. Any non-jump state cancels a running
	 * jump and eases the icon and shadow back to rest over 100 ms.
	 */
	private void applyIconState(GeoIconState state) {
		int icon_text_res = StringResourceIds.geo_icon_location_found;
		int icon_text_color_res = ColorRes.color_hint;
		if (state == GeoIconState.GEO_ICON_DEFAULT) {
			icon_text_res = StringResourceIds.geo_icon_default;
			icon_text_color_res = ColorRes.color_primary_theme;
		} else if (state == GeoIconState.GEO_ICON_FOUND) {
			icon_text_res = StringResourceIds.geo_icon_location_found;
			icon_text_color_res = ColorRes.color_primary_theme;
		} else if (state == GeoIconState.GEO_ICON_NOT_FOUND) {
			icon_text_res = StringResourceIds.geo_icon_location_found;
			icon_text_color_res = ColorRes.color_hint;
		} else if (state == GeoIconState.GEO_ICON_JUMP) {
			if (!getJumpAnimation().isRunning()) {
				getJumpAnimation().start();
			}
		}
		
		if (state != GeoIconState.GEO_ICON_JUMP) {
			if (getJumpAnimation().isRunning()) {
				getJumpAnimation().cancel();
			}
			final int txtRes = icon_text_res;
			final int txtColor = getResources().getColor(icon_text_color_res);
			locatingText.animate().translationY(0.0f)
					.setDuration(100)
					.setListener(new Animator.AnimatorListener() {

						@Override
						public void onAnimationStart(Animator animation) {

						}

						@Override
						public void onAnimationRepeat(Animator animation) {

						}

						@Override
						public void onAnimationEnd(Animator animation) {
							locatingText.setText(txtRes);
							locatingText.setTextColor(txtColor);
						}

						@Override
						public void onAnimationCancel(Animator animation) {
							locatingText.setText(txtRes);
							locatingText.setTextColor(txtColor);
						}
					})
					.start();
			shadowView.animate().scaleX(1.0f)
						.scaleY(1.0f)
						.setDuration(100)
						.start();
		}
	}
	
	@Override
	public void reset() {
		// Resetting destroys the view's controller.
		geoController.destroy();
	}

	public void requestAddress(double lat, double lng, LocationPriority priority) {
		geoController.resolveAddress(lat, lng, priority);
	}
	
	@Override
	public void setGeoIconState(GeoIconState state) {
		setIconState(state);
	}
}
