/*
 * Shows a location glyph whose text and colour follow a LocationController's GeoIconState, and
 * forwards connection-failure, network and lifecycle events to that controller. A state change
 * posts the shared updateIconRunnable to the view's queue after removing any pending copy. The
 * runnable reads the controller's current state, not the value passed in, so several quick changes
 * collapse into one update. The JUMP state loops a vertical bounce; any other state cancels it,
 * eases the view back to rest and then swaps glyph and colour, while a separate posted task
 * reports that state to the optional StateListener.
 */
package com.ralrerix.android.ui.view.prompt;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.google.android.gms.common.api.GoogleApiClient;
import com.ralrerix.android.dossier.ui.view.IconFontTextView;
import com.ralrerix.android.resources.ColorRes;
import com.ralrerix.android.resources.DimenRes;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.ui.controller.LocationController;
import com.ralrerix.android.utils.NetworkChangeReceiver;

public class GeoIconFontView extends IconFontTextView implements GoogleApiClient.OnConnectionFailedListener,
        NetworkChangeReceiver.NetworkConnectivityListener,
        LocationController.LocationView {
    /**
     * Package-private; each constructor creates it with this view as its LocationView.
     */
    LocationController geoViewController;
    private AnimatorSet jumpAnimatorSet;
    private LocationController.StateListener locatingStopListener;
    /**
     * Kept as one shared instance so removeCallbacks can drop a pending update before a new one is
     * posted.
     */
    private Runnable updateIconRunnable;

    public GeoIconFontView(Context context) {
        super(context);
        this.geoViewController = new LocationController(context, this);
        this.updateIconRunnable = new Runnable() {
            public void run() {
                GeoIconFontView.this.updateIconState(GeoIconFontView.this.geoViewController.getGeoIconState());
            }
        };
    }

    /**
     * DEFAULT and NOT_FOUND both use the default glyph, but NOT_FOUND is drawn in the disabled
     * colour; FOUND uses the found glyph in the theme colour. JUMP only starts the bounce if it is
     * not already running and leaves the glyph alone.
     */
    private void updateIconState(LocationController.GeoIconState geoIconState) {
        int resId = 0;
        boolean isTransGeoStateToErrorState = false;
        if (geoIconState == LocationController.GeoIconState.GEO_ICON_DEFAULT) {
            resId = StringResourceIds.geo_icon_default;
        } else if (geoIconState == LocationController.GeoIconState.GEO_ICON_FOUND) {
            resId = StringResourceIds.geo_icon_location_found;
        } else if (geoIconState == LocationController.GeoIconState.GEO_ICON_NOT_FOUND) {
            resId = StringResourceIds.geo_icon_default;
            isTransGeoStateToErrorState = true;
        } else if (geoIconState == LocationController.GeoIconState.GEO_ICON_JUMP && !getJumpAnimation().isRunning()) {
            getJumpAnimation().start();
        }
        final int i = resId;
        final boolean isError = isTransGeoStateToErrorState;
        if (geoIconState != LocationController.GeoIconState.GEO_ICON_JUMP) {
            if (getJumpAnimation().isRunning()) {
                getJumpAnimation().cancel();
            }
            // Glyph and colour are applied only after the view has slid back to translationY 0
            // over 100 ms, in both the end and the cancel callbacks.
            animate().translationY(0.0f).setDuration(100).setListener(new Animator.AnimatorListener() {
                public void onAnimationStart(Animator animator) {
                }

                public void onAnimationRepeat(Animator animator) {
                }

                public void onAnimationEnd(Animator animator) {
                    GeoIconFontView.this.setText(GeoIconFontView.this.getContext().getString(i));
                    GeoIconFontView.this.setTextColor(GeoIconFontView.this.getContext().getResources().getColor(
                            isError ? ColorRes.rsd_actionbar_button_disabled_color : ColorRes.color_primary_theme));
                }

                public void onAnimationCancel(Animator animator) {
                    GeoIconFontView.this.setText(GeoIconFontView.this.getContext().getString(i));
                    GeoIconFontView.this.setTextColor(GeoIconFontView.this.getContext().getResources().getColor(
                            isError ? ColorRes.rsd_actionbar_button_disabled_color : ColorRes.color_primary_theme));
                }
            }).start();
        }
    }

    /**
     * Lazily builds one AnimatorSet that moves translationY from 0 up by the configured jump
     * height over 500 ms and back, bouncing in reverse. Every call also resets the text to the
     * default glyph, including the isRunning checks in updateIconState.
     */
    private AnimatorSet getJumpAnimation() {
        setText(StringResourceIds.geo_icon_default);
        if (this.jumpAnimatorSet == null) {
            ObjectAnimator translateY = ObjectAnimator.ofFloat(this, "translationY", new float[]{0.0f, (float) (-getResources().getDimensionPixelSize(DimenRes.prompt_geo_jump_animation_height))});
            translateY.setDuration(500);
            // The loop only ends through
            // cancel().
            translateY.setRepeatCount(ValueAnimator.INFINITE);
            translateY.setRepeatMode(ValueAnimator.REVERSE);
            translateY.setInterpolator(new AccelerateDecelerateInterpolator());
            this.jumpAnimatorSet = new AnimatorSet();
            this.jumpAnimatorSet.playTogether(new Animator[]{translateY});
        }
        return this.jumpAnimatorSet;
    }

    @Override
    public void refresh() {
        this.geoViewController.refresh();
    }

    @Override
    public void reset() {
        this.geoViewController.destroy();
    }

    public LocationController getGeoViewController() {
        return this.geoViewController;
    }

    @Override
    public void setGeoIconState(LocationController.GeoIconState geoIconState) {
        applyGeoIconState(geoIconState);
    }

    @Override
    public void onNetworkConnectivityChanged(boolean isConnected) {
        getGeoViewController().onNetworkConnectivityChanged(isConnected);
    }

    @Override
    public void setOnAddressChangedCallback(LocationController.AddressCallback callback) {
        this.geoViewController.setCallback(callback);
    }

    public void setOnLocatingStopListener(LocationController.StateListener locatingStopListener) {
        this.locatingStopListener = locatingStopListener;
    }

    /**
     * An icon update is queued only when geoIconState differs from the controller's current state,
     * and at most one is ever pending.
     */
    public void applyGeoIconState(final LocationController.GeoIconState geoIconState) {
        if (this.geoViewController.getGeoIconState() != geoIconState) {
            removeCallbacks(this.updateIconRunnable);
            post(this.updateIconRunnable);
        }
        if (geoIconState != LocationController.GeoIconState.GEO_ICON_JUMP) {
            // Each non-JUMP call queues its own notification, so the listener hears every one in
            // order, including repeats of the same state.
            post(new Runnable() {
                public void run() {
                    if (GeoIconFontView.this.locatingStopListener != null) {
                        GeoIconFontView.this.locatingStopListener.onGeoIconStateChanged(geoIconState);
                    }
                    removeCallbacks(this);
                }
            });
        }
    }

    @Override
    public void onConnectionFailed(com.google.android.gms.common.ConnectionResult locationResult) {
        this.geoViewController.onConnectionFailed(locationResult);
    }

    /**
     * Used when inflating from layout XML; sets up the same controller and runnable as the
     * single-argument constructor.
     */
    public GeoIconFontView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.geoViewController = new LocationController(context, this);
        this.updateIconRunnable = new Runnable() {
            public void run() {
                GeoIconFontView.this.updateIconState(GeoIconFontView.this.geoViewController.getGeoIconState());
            }
        };
    }
}
