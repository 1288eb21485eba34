/*
 * Builds and drives a tappable button that shows a text label, an icon, or both, arranged by the
 * numeric display style of the node's FormatSettings. getContentView creates the
 * LabeledIconLayout. applyLayout then sizes it and places the label and icon, and layoutContents
 * adds those children and starts image loads for the normal and highlight URLs. Images come either
 * at once from the SDK bundle or later through RenderManager or ImageLoader2, whose callbacks
 * reach onLoaded and onFailure. showBitmap stores each bitmap on the UI thread, and
 * requestIconUpdate rebuilds a StateListDrawable inside a TaskExecutor task and installs it on the
 * UI thread; a tap either opens the popup menu or goes to the inherited touch handling.
 */
package com.ralrerix.android.ui.controller;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.keyboard.CancelableTask;
import com.ralrerix.android.keyboard.TaskExecutor;
import com.ralrerix.android.document.FormatSettings;
import com.ralrerix.android.filter.model.BaseNode;
import com.ralrerix.android.filter.model.Geometry;
import com.ralrerix.android.filter.model.ValueNode;
import com.ralrerix.android.infrastructure.CacheKey;
import com.ralrerix.android.infrastructure.ImageLoader;
import com.ralrerix.android.infrastructure.ImageLoader2;
import com.ralrerix.android.infrastructure.ImageResource;
import com.ralrerix.android.infrastructure.RenderManager;
import com.ralrerix.android.ui.UrlParser;
import com.ralrerix.android.ui.view.Clearable;
import com.ralrerix.android.ui.view.LabeledIconLayout;
import com.ralrerix.android.utils.FileUtils;
import com.ralrerix.android.utils.StyleUtils;

/**
 * Acts as the load listener handed to RenderManager and ImageLoader2, and as the click listener of
 * the button layout it builds.
 */
public class IconButtonController extends DrillLinkController implements ImageLoader.ImageLoadListener, View.OnClickListener {
    private Activity activity;
    /**
     * Bitmap for the idle state. Its Shared flag is true when the bitmap came from the SDK bundle
     * drawable, so releasePending drops the reference without recycling it.
     */
    private Bitmap normalBitmap;
    private boolean normalBitmapShared = false;
    /**
     * Bitmap for the pressed and selected states; it is the same object as normalBitmap when the
     * normal and highlight URLs are equal.
     */
    private Bitmap selectedBitmap;
    private boolean selectedBitmapShared = false;
    private LabeledIconLayout buttonLayout;
    /**
     * Most recent drawable-building task. requestIconUpdate cancels it before replacing it, so a
     * replaced build that has not yet reached its isCancelled check does not install its drawable.
     */
    private CancelableTask imageTask;
    /**
     * True for display style 6, where the image stretches to fill the button; it selects the
     * background drawable, FIT_XY scaling and the bounds used to decode and scale images.
     */
    private boolean fullSize = false;
    /**
     * Fade-in runnable posted to the icon, kept so showBitmap can remove a still-pending one
     * before posting the next.
     */
    private Runnable pendingAnimation;
    /**
     * Registered by a click that follows an info-window link, and unregistered by itself on the
     * first dismissal broadcast.
     */
    private DismissReceiver dismissReceiver = new DismissReceiver();

    /**
     * fullSize must be known before getContentView runs, because the background drawable built
     * there depends on it.
     */
    IconButtonController(Commander commander, BaseNode node, ViewController parent) {
        super(commander, node, parent);
        fullSize = ((FormatSettings) this.node.getBounds()).getDisplayStyle() == 6;
    }

    /**
     * The normal image is requested first; loadImage returns at once for an empty URL.
     */
    private void loadImages() {
        FormatSettings formatSettings = (FormatSettings) this.node.getBounds();
        loadImage(formatSettings.getNormalURL());
        String highlightURL = formatSettings.getHighlightURL();
        // When both URLs are equal, only one load is issued. Every result then matches variant 1,
        // and showBitmap uses that bitmap for the selected state too.
        if (!formatSettings.getNormalURL().equals(highlightURL)) {
            loadImage(highlightURL);
        }
    }

    /**
     * Target pixel size for decoding and scaling images. It is the whole controller size unless
     * the button is full size and the icon already has positive layout params, in which case those
     * params are used. For example, full size with icon params of 120 by 80 gives (120, 80), while
     * a MATCH_PARENT width of -1 falls back to the controller size.
     */
    private Point computeImageBounds() {
        Point result = new Point(getWidthPixels(), getHeightPixels());
        ViewGroup.LayoutParams layoutParams = buttonLayout.icon.getLayoutParams();
        if (layoutParams == null) {
            return result;
        }
        int width = layoutParams.width;
        int height = layoutParams.height;
        if (fullSize && (width <= 0 || height <= 0)) {
            return result;
        }
        if (fullSize) {
            result.set(width, height);
        }
        return result;
    }

    /**
     * Controller height rounded to an int, minus the button's top and bottom padding. applyLayout
     * derives every child rectangle from this and getAvailableWidth, and both read buttonLayout,
     * so getContentView must have run first.
     */
    private int getAvailableHeight() {
        return Math.round(getHeight()) - buttonLayout.getPaddingTop() - buttonLayout.getPaddingBottom();
    }

    private int getAvailableWidth() {
        return Math.round(getWidth()) - buttonLayout.getPaddingLeft() - buttonLayout.getPaddingRight();
    }

    /**
     * ColorStateList uses the first spec that matches, so pressed and selected come before the
     * empty spec, which matches any state and must stay last. Text takes the font highlight color
     * while pressed or selected; otherwise it takes the geometry's color, or black when the
     * geometry has none.
     */
    private ColorStateList createTextColors() {
        int highlightColor = StyleUtils.parseColor(((FormatSettings) this.node.getBounds()).getFontHighlightColor());
        Geometry geometry = getGridData();
        int normalColor = geometry.hasProperty("color") ? StyleUtils.getColor(docView.getContext(), geometry, "color") : Color.BLACK;
        return new ColorStateList(new int[][]{new int[]{android.R.attr.state_pressed}, new int[]{android.R.attr.state_selected}, new int[0]},
                new int[]{highlightColor, highlightColor, normalColor});
    }

    /**
     * XOR toggles the flag, so the check above is what turns this into a clear: without it, a
     * label with no underline would gain one.
     */
    private void clearUnderline() {
        TextView label = buttonLayout != null ? buttonLayout.label : null;
        if (label != null && (label.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0) {
            label.setPaintFlags(label.getPaintFlags() ^ Paint.UNDERLINE_TEXT_FLAG);
        }
    }

    /**
     * Only tablets can answer true. The first link present decides: a drill URL is parsed for its
     * type, a raw link counts as an info window without parsing, and a link URL counts only when
     * its link type is 0 and it parses as an info window. With no link at all the result is false.
     */
    private boolean isInfoWindowUrl() {
        boolean isInfoWindowUrlType = false;
        if (!MstrApplication.getInstance().isTablet()) {
            return false;
        }
        if (getDrillUrl() != null) {
            UrlParser.UrlType urlType = new UrlParser(getDrillUrl()).getUrlType();
            isInfoWindowUrlType = urlType == UrlParser.UrlType.URLTypeInfoWindow;
        } else if (getRawLink() != null) {
            isInfoWindowUrlType = true;
        } else if (getLinkUrl() != null && getLinkType() == 0) {
            UrlParser.UrlType urlType = new UrlParser(getLinkUrl()).getUrlType();
            isInfoWindowUrlType = urlType == UrlParser.UrlType.URLTypeInfoWindow;
        }
        return isInfoWindowUrlType;
    }

    /**
     * Synchronized so that cancelling the old task and storing the new one happen together for
     * concurrent callers. The drawable is built inside the task, and only its installation goes
     * through runOnUiThread; a task cancelled before its isCancelled check still builds a drawable
     * but does not install it.
     */
    private synchronized void requestIconUpdate() {
        if (this.imageTask != null) {
            this.imageTask.cancel();
        }
        this.imageTask = new CancelableTask() {
            @Override
            public void run() {
                StateListDrawable drawable = new StateListDrawable();
                // With no bitmap yet, showIdleIcon decides between a transparent placeholder and
                // no drawable for this state. onFailure sets it true for the normal image, and
                // showBitmap sets it false when that image arrives.
                Drawable normalDrawable = createDrawable(normalBitmap, buttonLayout.icon.showIdleIcon);
                // Negative attributes require those states to be absent, so this entry matches
                // only an idle button and cannot shadow the two entries after it, which share one
                // drawable.
                drawable.addState(new int[]{-android.R.attr.state_pressed, -android.R.attr.state_selected}, normalDrawable);
                Drawable pressedDrawable = createDrawable(selectedBitmap, buttonLayout.icon.showActiveIcon);
                drawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
                drawable.addState(new int[]{android.R.attr.state_selected}, pressedDrawable);
                if (!this.isCancelled()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            buttonLayout.icon.setImageDrawable(drawable);
                        }
                    });
                }
            }
        };
        TaskExecutor.runNowOrExecute(this.imageTask);
    }

    /**
     * Sets label text and style, starts the image loads and adds the children for the display
     * style. Positions come from the layout params set in applyLayout, not from the addView order;
     * an unknown style adds nothing.
     */
    private void layoutContents() {
        FormatSettings formatSettings = (FormatSettings) this.node.getBounds();
        ValueNode valueNode = (ValueNode) this.node;
        Geometry geometry = getGridData();
        switch (formatSettings.getDisplayStyle()) {
            case 1: // text only
                buttonLayout.label.setText(valueNode.getValue());
                StyleUtils.applyTextStyle(docView, geometry, buttonLayout.label);
                buttonLayout.label.setGravity(Gravity.CENTER);
                buttonLayout.addView(buttonLayout.label);
                break;
            case 2: // icon only
                loadImages();
                buttonLayout.addView(buttonLayout.icon);
                break;
            case 3: // icon on the left of the text
                buttonLayout.label.setText(valueNode.getValue());
                StyleUtils.applyTextStyle(docView, geometry, buttonLayout.label);
                buttonLayout.label.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                loadImages();
                buttonLayout.addView(buttonLayout.label);
                buttonLayout.addView(buttonLayout.icon);
                break;
            // Same steps as case 3; the icon ends up on the right only because applyLayout
            // computes a different icon position for style 4.
            case 4: // icon on the right of the text
                buttonLayout.label.setText(valueNode.getValue());
                StyleUtils.applyTextStyle(docView, geometry, buttonLayout.label);
                buttonLayout.label.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                loadImages();
                buttonLayout.addView(buttonLayout.label);
                buttonLayout.addView(buttonLayout.icon);
                break;
            case 5: // icon above the text
                buttonLayout.label.setText(valueNode.getValue());
                StyleUtils.applyTextStyle(docView, geometry, buttonLayout.label);
                buttonLayout.label.setGravity(Gravity.CENTER);
                loadImages();
                buttonLayout.addView(buttonLayout.label);
                buttonLayout.addView(buttonLayout.icon);
                break;
            case 6: // image filling the whole button
                loadImages();
                buttonLayout.addView(buttonLayout.icon);
                this.fullSize = true;
                break;
        }
        // Runs last, after the text styling above, so no underline flag is left on the label.
        clearUnderline();
    }

    @Override
    public void onShow() {
        super.onShow();
        applyLayout();
    }

    @Override
    public void applyLayout() {
        // Also called from onShow, which can come before getContentView has built the button.
        if (buttonLayout == null) {
            return;
        }
        // Inside a viz view the wrapper carries the position, so the button sits at its origin;
        // otherwise the min pixel values become its margins.
        boolean inVizView = isMenuEnabled() && vizView != null;
        ViewGroup.MarginLayoutParams fullParams = (ViewGroup.MarginLayoutParams) createLayoutParams();
        fullParams.width = getWidthPixels();
        fullParams.height = getHeightPixels();
        fullParams.topMargin = inVizView ? 0 : getMinHeightPixels();
        fullParams.leftMargin = inVizView ? 0 : getMinWidthPixels();
        buttonLayout.setLayoutParams(fullParams);

        // The child rectangles below are in unscaled document units with 3-unit insets, and
        // createChildParams converts them to pixels.
        int displayStyle = ((FormatSettings)this.node.getBounds()).getDisplayStyle();
        RelativeLayout.LayoutParams params;
        switch (displayStyle) {
            case 1:
                    params = createChildParams(3, 3, clampNonNegative(getAvailableWidth() - 6), clampNonNegative(getAvailableHeight() - 6));
                    this.buttonLayout.label.setLayoutParams(params);
                break;
            case 2:
                    params = createChildParams(3, 3, clampNonNegative(getAvailableWidth() - 6), clampNonNegative(getAvailableHeight() - 6));
                    buttonLayout.icon.setLayoutParams(params);
                break;
            case 3:
                // The icon side is the smaller available dimension minus 6, with a 10-unit gap
                // before the label. With 200 by 50 the icon is 44 at (3, 3) and the label sits at
                // left 57, width 200 - 16 - 44 = 140, height 44.
                float iconWidth = getAvailableHeight() - 6 < getAvailableWidth() - 6 ? getAvailableHeight() : getAvailableWidth();
                float iconHeight = iconWidth - 6;
                float iconWidth2 = clampNonNegative(iconHeight);
                float labelWidth = clampNonNegative(((getAvailableWidth() - 16) - iconWidth2));
                float labelHeight = clampNonNegative(getAvailableHeight() - 6);
                float labelLeft = 13 + iconWidth2;
                // When there is no room for a 5-unit label, the icon shrinks to width - 21 so that
                // 3 + icon + 10 + 5 + 3 fits. With width 60 and height 50 the label width would be
                // 0, so the icon becomes 39 at top 5.5 and a 5-unit label sits at left 52.
                if (labelWidth < 5) {
                    iconWidth2 = clampNonNegative(getAvailableWidth() - 21);
                    labelLeft = iconWidth2 + 13;
                    labelWidth = 5;
                }
                RelativeLayout.LayoutParams iconParams = createChildParams(3, (getAvailableHeight() - iconWidth2) / 2, iconWidth2, iconWidth2);
                buttonLayout.icon.setLayoutParams(iconParams);
                RelativeLayout.LayoutParams labelParams = createChildParams(labelLeft, 3, labelWidth, labelHeight);
                this.buttonLayout.label.setLayoutParams(labelParams);
                break;
            case 4:
                // Same sizing as case 3, mirrored: with 200 by 50 the 44-unit icon sits at left
                // 200 - 3 - 44 = 153, and the 140-unit label at left 3 ends 10 units before it.
                float iconRWidth = getAvailableHeight() - 6 < getAvailableWidth() - 6 ? getAvailableHeight() : getAvailableWidth();
                float iconRHeight = iconRWidth - 6;
                float iconRWidth2 = clampNonNegative(iconRHeight);
                float labelRWidth = clampNonNegative(((getAvailableWidth() - 16) - iconRWidth2));
                float labelRHeight = clampNonNegative(getAvailableHeight() - 6);
                if (labelRWidth < 5) {
                    iconRWidth2 = clampNonNegative(getAvailableWidth() - 21);
                    labelRWidth = 5;
                }
                RelativeLayout.LayoutParams iconRParams = createChildParams((getAvailableWidth() - 3) - iconRWidth2, (getAvailableHeight() - iconRWidth2) / 2, iconRWidth2, iconRWidth2);
                RelativeLayout.LayoutParams labelRParams = createChildParams(3, 3, labelRWidth, labelRHeight);
                buttonLayout.icon.setLayoutParams(iconRParams);
                this.buttonLayout.label.setLayoutParams(labelRParams);
                break;
            case 5:
                // The icon takes the top 60% of the height and the label starts 7 units below it.
                // With height 100 the icon is 60 and the label has top 67 and height 100 - 10 - 60
                // = 30, leaving a 3-unit bottom inset.
                float iconTWidth = clampNonNegative(getAvailableWidth() - 6);
                float iconTHeight = getAvailableHeight() * 0.6f;
                float labelTWidth = clampNonNegative(getAvailableWidth() - 6);
                float labelTHeight = clampNonNegative(getAvailableHeight() - 10 - iconTHeight);
                float labelTTop = iconTHeight + 7;
                // With height 20 the label would be -2, clamped to 0, so the icon becomes 20 - 15
                // = 5 and the label is 5 units tall at top 12.
                if (labelTHeight < 5) {
                    iconTHeight = clampNonNegative((getAvailableHeight() - 5) - 10);
                    labelTTop = iconTHeight + 7;
                    labelTHeight = 5;
                }
                RelativeLayout.LayoutParams iconTParams = createChildParams(3, 3, iconTWidth, iconTHeight);
                RelativeLayout.LayoutParams labelTParams = createChildParams(3, labelTTop, labelTWidth, labelTHeight);
                buttonLayout.icon.setLayoutParams(iconTParams);
                this.buttonLayout.label.setLayoutParams(labelTParams);
                break;
            case 6:
                // The image covers the whole padded area with no inset.
                buttonLayout.icon.setLayoutParams(createChildParams(0, 0, getAvailableWidth(), getAvailableHeight()));
                break;
        }
        // Rebuilding the drawable lets scaleBitmap read the icon's new layout params; this happens
        // only when docView.hasSubview() is true.
        if (this.buttonLayout.icon != null && this.docView.hasSubview()) {
            requestIconUpdate();
        }
        super.applyLayout();
    }

    @Override
    protected void onMenuClosed() {
        // Undoes the selection that onClick set when it opened the menu.
        buttonLayout.setSelected(false);
    }

    @Override
    public Clearable getActionView() {
        return buttonLayout;
    }

    @Override
    public void onClick(View v) {
        // If there are multiple menu items when tapped, display the menu.
        if (menuData != null && menuData.size() > 1) {
            buttonLayout.setSelected(true);
            popupMenu.show();
        } else {
            // With one menu item or none, the tap goes to the inherited onTouch with a null event.
            super.onTouch(buttonLayout, null);
            // An info-window link keeps the button selected until the dismissal broadcast reaches
            // DismissReceiver, which deselects it and unregisters.
            if (isInfoWindowUrl()) {
                buttonLayout.setSelected(true);
                IntentFilter filter = new IntentFilter("com.android.ui.controller.button.infowindowDismisal");
                LocalBroadcastManager.getInstance(activity).registerReceiver(dismissReceiver, filter);
            }
        }
    }

    @Override
    public Clearable getAnchorView() {
        // When the button is wrapped in a viz view, the popup anchors to the wrapper rather than
        // to the inner button.
        return isMenuEnabled() ? vizView : buttonLayout;
    }

    /**
     * A bundle image is used at once and marked shared, because its bitmap belongs to the returned
     * drawable; the cast requires loadSdkBundleImage to return a BitmapDrawable. Otherwise the
     * load runs later, and its result reaches onLoaded or onFailure with a CacheKey whose identity
     * matchImageVariant compares against the URLs.
     */
    private void loadImage(String normalURL) {
        if (TextUtils.isEmpty(normalURL)) {
            return;
        }
        Drawable normalDrawable = FileUtils.loadSdkBundleImage(normalURL);
        if (normalDrawable != null) {
            Bitmap bitmap = ((BitmapDrawable) normalDrawable).getBitmap();
            showBitmap(normalURL, bitmap, true);
        } else {
            if (RenderManager.enabled) {
                ImageResource resource = new ImageResource(normalURL, null);
                RenderManager.getInstance().requestRender(resource, this);
            } else {
                new ImageLoader2(normalURL, this).startLoad();
            }
        }
    }

    @Override
    public Clearable getContentView() {
        // activity is set first because showBitmap and requestIconUpdate post through it, and a
        // bundle image reaches showBitmap during layoutContents below.
        activity = pageHost.getActivity();
        Geometry geometry = getGridData();
        buttonLayout = new LabeledIconLayout(activity);
        Drawable drawable = StyleUtils.buildStateDrawable(geometry, activity, (FormatSettings) node.getBounds(), fullSize);
        StyleUtils.applyPadding(activity, buttonLayout, geometry, drawable);
        buttonLayout.setBackground(drawable);
        buttonLayout.setOnClickListener(this);
        Clearable controllerView = buttonLayout;
        if (isMenuEnabled()) {
            controllerView = this.vizView = createVizView();
            this.vizView.addChild(buttonLayout);
        }
        // applyLayout runs before layoutContents so the icon already has layout params when images
        // start arriving; computeImageBounds and scaleBitmap read those params.
        applyLayout();
        layoutContents();
        buttonLayout.label.setTextColor(createTextColors());
        createPopupMenu();
        // Returns the viz view wrapper when the menu is enabled, otherwise the button itself.
        return controllerView;
    }

    /**
     * Recycles only bitmaps decoded in onLoaded; shared bundle bitmaps are just dropped. When
     * selectedBitmap is the same object as normalBitmap, the isRecycled check prevents a second
     * recycle.
     */
    @Override
    public void releasePending() {
        if (normalBitmap != null) {
            if (!normalBitmap.isRecycled() && !normalBitmapShared) {
                normalBitmap.recycle();
            }
            normalBitmap = null;
        }
        if (selectedBitmap != null) {
            if (!selectedBitmap.isRecycled() && !selectedBitmapShared) {
                selectedBitmap.recycle();
            }
            selectedBitmap = null;
        }
    }

    /**
     * All four values go through scaleToDisplay: with a ratio of 2, (3, 3, 44, 44) gives margins
     * of 6 and an 88 by 88 child.
     */
    private RelativeLayout.LayoutParams createChildParams(float x, float y, float width, float height) {
        int dpiWidth = scaleToDisplay(width);
        int dpiHeight = scaleToDisplay(height);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dpiWidth, dpiHeight);
        int top = scaleToDisplay(y);
        int left = scaleToDisplay(x);
        params.topMargin = top;
        params.leftMargin = left;
        return params;
    }

    /**
     * Returns null when scaling yields no bitmap. Without a bitmap, falseLoadState chooses a
     * transparent placeholder instead of null.
     */
    private Drawable createDrawable(Bitmap bitmap, boolean falseLoadState) {
        Drawable drawable;
        if (bitmap != null) {
            bitmap = scaleBitmap(bitmap);
            if (bitmap == null) {
                return null;
            }
            BitmapDrawable bitmapDrawable = new BitmapDrawable(activity.getResources(), bitmap);
            bitmapDrawable.setGravity(Gravity.CENTER);
            drawable = bitmapDrawable;
        } else {
            drawable = falseLoadState ? new ColorDrawable(Color.TRANSPARENT) : null;
        }
        return drawable;
    }

    private int scaleToDisplay(float sizeInStandardResolution) {
        // Negative values are rounded but not scaled, so layout constants such as MATCH_PARENT
        // (-1) keep their meaning; 44 at a ratio of 1.5 becomes 66.
        float sizeInDisplayResolution = sizeInStandardResolution < 0 ? sizeInStandardResolution : sizeInStandardResolution * docView.getScaleRatio();
        return Math.round(sizeInDisplayResolution);
    }

    @Override
    public void onLoaded(CacheKey key, byte[] imageData) {
        // Decoding is bounded by computeImageBounds. A failed decode goes through onFailure, so
        // the placeholder flag is set just as for a failed load.
        Point bounds = computeImageBounds();
        final Bitmap bitmap = ImageLoader2.decodeBitmap(imageData, bounds.x, bounds.y);
        if (bitmap == null) {
            onFailure(key, null);
        } else {
            // The bitmap is decoded here, so it is marked not shared and releasePending recycles
            // it later.
            showBitmap(key.getIdentity(), bitmap, false);
        }
    }

    private void showBitmap(final String identity, final Bitmap bitmap, final boolean shared) {
        // Runs on the UI thread, so the bitmap fields and the icon change there; an identity
        // matching neither URL changes nothing.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (matchImageVariant(identity)) {
                    case 1:
                        if (buttonLayout != null) {
                            buttonLayout.icon.showIdleIcon = false;
                            // Hiding the icon and removing any queued fade lets only the latest
                            // normal image fade in from alpha 0.
                            buttonLayout.icon.setVisibility(View.INVISIBLE);
                            buttonLayout.icon.clearAnimation();
                            buttonLayout.icon.removeCallbacks(pendingAnimation);
                            // Full size stretches the image to the view's bounds; otherwise it is
                            // shown whole and centred, shrunk only when it is larger than the
                            // view.
                            if (fullSize) {
                                buttonLayout.icon.setScaleType(ImageView.ScaleType.FIT_XY);
                            } else {
                                buttonLayout.icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            }

                            pendingAnimation = new Runnable() {
                                @Override
                                public void run() {
                                    // Show with a fade-in animation.
                                    ObjectAnimator animator = ObjectAnimator.ofFloat(buttonLayout.icon, "alpha", 0, 1);
                                    animator.setDuration(300);
                                    animator.addListener(new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animation) {
                                            buttonLayout.icon.setVisibility(View.VISIBLE);
                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            buttonLayout.icon.clearAnimation();
                                            buttonLayout.icon.setAlpha(1f);
                                            buttonLayout.icon.setVisibility(View.VISIBLE);
                                        }

                                        // Cancel also restores full alpha and visibility, so an
                                        // interrupted fade does not leave the icon transparent.
                                        @Override
                                        public void onAnimationCancel(Animator animation) {
                                            buttonLayout.icon.clearAnimation();
                                            buttonLayout.icon.setAlpha(1f);
                                            buttonLayout.icon.setVisibility(View.VISIBLE);
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animator animation) {

                                        }
                                    });
                                    animator.start();
                                }
                            };
                            buttonLayout.icon.post(pendingAnimation);
                        }

                        normalBitmap = bitmap;
                        normalBitmapShared = shared;
                        if (((FormatSettings) node.getBounds()).getNormalURL().equals(((FormatSettings) node.getBounds()).getHighlightURL())) {
                            selectedBitmap = bitmap;
                            selectedBitmapShared = shared;
                        }
                        requestIconUpdate();
                        break;
                    case 2:
                        selectedBitmap = bitmap;
                        selectedBitmapShared = shared;
                        requestIconUpdate();
                        break;
                }
            }
        });
    }

    @Override
    public void onFailure(CacheKey key, String reason) {
        // A failed image sets its state's placeholder flag, so createDrawable gives a transparent
        // drawable instead of none; an unmatched identity only triggers the rebuild.
        switch (matchImageVariant(key.getIdentity())) {
            case 1:
                buttonLayout.icon.showIdleIcon = true;
                break;
            case 2:
                buttonLayout.icon.showActiveIcon = true;
                break;
        }
        requestIconUpdate();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                buttonLayout.icon.invalidate();
            }
        });
    }

    // Returns 1 for the normal image, 2 for the highlight image and 0 for neither.
    private int matchImageVariant(String identity) {
        FormatSettings formatSettings = (FormatSettings) node.getBounds();
        if (identity.equals(formatSettings.getNormalURL()) || formatSettings.getNormalURL().equals(identity.replaceAll("_[m,h,x]{1,4}dpi", "@2x"))) {
            return 1;
        } else if (identity.equals(formatSettings.getHighlightURL()) || formatSettings.getHighlightURL().equals(identity.replaceAll("_[m,h,x]{1,4}dpi", "@2x"))) {
            return 2;
        }
        return 0;
    }

    private Bitmap scaleBitmap(Bitmap bitmap) {
        // Returns the bitmap unchanged when it is already the target size, or when the button is
        // full size and the icon's params are not yet positive. Full size stretches to the bounds;
        // otherwise the size comes from StyleUtils.scaleImageSize with the document ratio and, if
        // that exceeds the bounds, is fitted while keeping the aspect ratio.
        Point size = computeImageBounds();
        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();
        if (size.x == bw && size.y == bh) {
            return bitmap;
        }
        int swidth, sheight;
        ViewGroup.LayoutParams layoutParams = buttonLayout.icon.getLayoutParams();
        if (fullSize && layoutParams != null && (layoutParams.width <= 0 || layoutParams.height <= 0)) {
            return bitmap;
        }
        if (fullSize) {
            swidth = size.x;
            sheight = size.y;
        } else {
            swidth = StyleUtils.scaleImageSize(bw, docView.getScaleRatio());
            sheight = StyleUtils.scaleImageSize(bh, docView.getScaleRatio());
            if (swidth > size.x || sheight > size.y) {
                // For a 100 by 50 bitmap scaled to 200 by 100 with 80 by 80 bounds, the ratio is
                // min(0.8, 1.6) = 0.8, giving 80 by 40.
                float ratio = Math.min(size.x / (float) bw, size.y / (float) bh);
                swidth = Math.round(bw * ratio);
                sheight = Math.round(bh * ratio);
            }
        }
        // A zero size gives null, and createDrawable then returns no drawable for that state.
        if (swidth <= 0 || sheight <= 0) {
            return null;
        }
        return Bitmap.createScaledBitmap(bitmap, swidth, sheight, true);
    }

    /**
     * An inner class rather than a static one because it clears the outer button's selection. It
     * unregisters itself after the first broadcast, so each registration deselects once.
     */
    public class DismissReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            buttonLayout.setSelected(false);
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(dismissReceiver);
        }
    }

    private float clampNonNegative(float f) {
        // Written as !(f > 0) so that NaN also becomes 0, along with zero and negative values.
        if (!(f > 0)) {
            return 0;
        }
        return f;
    }
}
