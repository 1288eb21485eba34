/*
 * Drives a SizedTextView that shows a value node's text, inside a drop-shadow container when
 * isDropShadow is on and inside a menu viz view when isMenuEnabled is on. getContentView builds
 * the view once, and applyLayout then sets its layout params, measures it, stores the size scaled
 * back by docView's scale ratio and reapplies the style. onHide measures a throwaway view when
 * none exists yet, so the size is known before the real view is created. For link text, a gesture
 * listener toggles the pressed state and passes confirmed taps and long presses to handleTouch,
 * and empty link text stays disabled.
 */
package com.ralrerix.android.ui.controller;

import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.filter.model.BaseNode;
import com.ralrerix.android.filter.model.Geometry;
import com.ralrerix.android.filter.model.ValueNode;
import com.ralrerix.android.ui.view.Clearable;
import com.ralrerix.android.ui.view.CornerShadowLayout;
import com.ralrerix.android.ui.view.SizedTextView;
import com.ralrerix.android.utils.StyleUtils;

import java.util.HashMap;

/**
 * Class providing control interface to mobile text views
 */
public class TextController extends DrillLinkController {
    /**
     * fitHeight and fitWidth are recomputed by updateSizeFlags at the start of each applyLayout;
     * wrapText is read from the TextWrap property in applyStyle.
     */
    private boolean wrapText;
    private boolean fitHeight;
    private boolean fitWidth;


    /**
     * Shared by every instance. Each onHide call rewrites its margins before attaching it to
     * the measuring view.
     */
    public static RelativeLayout.LayoutParams labelParams;

    /**
     * Null until getContentView runs; while null, onHide measures a temporary view and applyLayout
     * does nothing.
     */
    private SizedTextView textView;
    /**
     * Created only when usesContainer is true; applyLayout pads it for the shadow.
     */
    private CornerShadowLayout container;

    /**
     * Keeps the text view's pressed state in step with gestures: press starts set it, while tap
     * up, double tap, fling and scroll clear it. Only a confirmed single tap and a long press
     * reach handleTouch, with true and false. Every callback returns false, and the touch listener
     * consumes the events itself.
     */
    class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            Log.d(TapGestureListener.class.getName(), "onDown------" + actionName(e.getAction()));
            onPressStart(e);
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            Log.d(TapGestureListener.class.getName(), "onShowPress------" + actionName(e.getAction()));
            onPressStart(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.d(TapGestureListener.class.getName(), "onDoubleTap------" + actionName(e.getAction()));
            clearPressed(e);
            return false;
        }

        // double tap detection
        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            Log.d(TapGestureListener.class.getName(), "onDoubleTapEvent------" + actionName(e.getAction()));
            clearPressed(e);
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Log.d(TapGestureListener.class.getName(), "onSingleTapUP------" + actionName(e.getAction()));
            clearPressed(e);
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Log.d(TapGestureListener.class.getName(), "onSingleTapConfirmed------" + actionName(e.getAction()));
            onTapConfirmed(e);
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Log.d(TapGestureListener.class.getName(), "onFling------" + actionName(e2.getAction()));
            clearPressed(e2);
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            Log.d(TapGestureListener.class.getName(), "onScroll------" + actionName(e2.getAction()));
            clearPressed(e2);
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            Log.d(TapGestureListener.class.getName(), "onLongPress------" + actionName(e.getAction()));
            onLongPressed(e);
        }

    }

    TextController(Commander cmd, BaseNode node, ViewController parent) {
        super(cmd, node, parent);
    }


    private void clearPressed(final MotionEvent e) {
        ((View) getActionView()).setPressed(false);
    }

    private void onTapConfirmed(MotionEvent e) {
        ((View) getActionView()).setPressed(false);
        handleTouch(e, true);
    }

    private void onPressStart(MotionEvent event) {
        // Sets pressed on textView directly, which is the same view that getActionView returns.
        textView.setPressed(true);
    }

    private void onLongPressed(MotionEvent event) {
        ((View) getActionView()).setPressed(false);
        handleTouch(event, false);
    }


    private boolean isRotated() {
        Geometry geo = getGridData();

        final long dir;
        if (geo.hasProperty("TextDirection")) {
            dir = geo.getLongProperty("TextDirection");
        } else {
            dir = -1;
        }
        // A missing TextDirection becomes -1, so text counts as rotated only for 90, 270 or -90.
        return (dir == 90 || dir == 270 || dir == -90);
    }

    private boolean usesContainer() {
        return isDropShadow();
    }

    private boolean disableIfEmpty() {
        // Only link text can be disabled for being empty, and only once its view exists.
        if (hasLinkAction() && ((View) getActionView()) != null) {
            final String text = ((ValueNode) node) == null ? null : ((ValueNode) node).getValue();
            boolean empty = text == null || text.length() == 0;
            // Null or empty text disables the view and dims it to 30% alpha; nothing in here
            // enables it again.
            if (empty) {
                ((View) getActionView()).setEnabled(false);
                ((View) getActionView()).setAlpha(.3f);
            }
            return empty;
        }
        return false;
    }

    @Override
    public void onHide() {
        // Once the real view exists its size comes from applyLayout, so no extra measuring is
        // done.
        if (textView != null) return;

        final AppCompatActivity context = pageHost.getActivity();
        final Geometry geo = getGridData();
        final ValueNode valueNode = ((ValueNode) node);

        final SizedTextView preView = new SizedTextView(context);

        preView.setText(valueNode.getValue());

        // just measure the dimensions by setting text attributes
        StyleUtils.applyTextStyle(docView, geo, preView);

        if (labelParams == null) {
            labelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        }
        labelParams.leftMargin = getMinWidthPixels();
        labelParams.topMargin = getMinHeightPixels();
        // The shared params get this field's margins just before they are attached.
        preView.setLayoutParams(labelParams);

        // A zero width or height measures without a limit; a non-zero one forces that exact size.
        preView.measure(View.MeasureSpec.makeMeasureSpec(getWidthPixels(), getWidthPixels() == 0 ? View.MeasureSpec.UNSPECIFIED : View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(getHeightPixels(), getHeightPixels() == 0 ? View.MeasureSpec.UNSPECIFIED : View.MeasureSpec.EXACTLY));

        if (isRotated()) {
            // Pixel sizes are divided by the scale ratio, and rotated text swaps them: measured
            // 200 by 50 at ratio 2 stores a width of 25 and a height of 100.
            setMeasuredSize(Math.round(preView.getMeasuredHeight() / docView.getScaleRatio()),
                    Math.round(preView.getMeasuredWidth() / docView.getScaleRatio()));
        } else {
            setMeasuredSize(Math.round(preView.getMeasuredWidth() / docView.getScaleRatio()),
                    Math.round(preView.getMeasuredHeight() / docView.getScaleRatio()));
        }
    }

    private void updateSizeFlags() {
        fitHeight = false;
        fitWidth = false;
        int mode = (int) getGridData().getLongProperty("HeightMode");
        // HeightMode 2 lets a zero-height field grow with its text; a zero height is tested first,
        // so fitWidth only applies to rotated text whose height is set.
        if (height == 0 && mode == 2) {
            fitHeight = true;
        } else if (width == 0 && mode == 2 && isRotated()) {
            fitWidth = true;
        }
    }

    @Override
    public void reloadSize() {
        // The sizes reloaded by super are then applied to the view.
        super.reloadSize();
        applyLayout();
    }

    @Override
    public void applyLayout() {
        if (textView == null) {
            return;
        }
        final boolean onTablet = hasVizView();
        updateSizeFlags();

        ((View) getAnchorView()).setRotation(0);
        ((View) getAnchorView()).setTranslationX(0);
        ((View) getAnchorView()).setTranslationY(0);

        final Geometry geo = getGridData();

        StyleUtils.applyTextStyle(docView, geo, textView);

        final boolean usesContainer = usesContainer();

        // With a shadow container the text view gets bare params and zero margins, and the
        // position goes on the container below.
        ViewGroup.MarginLayoutParams lps = (ViewGroup.MarginLayoutParams) (usesContainer ? new RelativeLayout.LayoutParams(0, 0) : createLayoutParams());

        if (fitWidth) {
            // fit parent container
            lps.width = onTablet ? RelativeLayout.LayoutParams.MATCH_PARENT : RelativeLayout.LayoutParams.WRAP_CONTENT;
            lps.height = onTablet ? RelativeLayout.LayoutParams.WRAP_CONTENT : getHeightPixels();
        } else {
            lps.width = onTablet ? RelativeLayout.LayoutParams.MATCH_PARENT : getWidthPixels();
            // Unrotated text wraps its height when fitHeight is set or it sits in a viz view.
            lps.height = fitHeight || onTablet ? RelativeLayout.LayoutParams.WRAP_CONTENT : getHeightPixels();
        }
        lps.leftMargin = onTablet || usesContainer() ? 0 : getMinWidthPixels();
        lps.topMargin = onTablet || usesContainer() ? 0 : getMinHeightPixels();

        textView.setLayoutParams(lps);

        // Same rule as in onHide: a zero size means unconstrained.
        int mwspec = View.MeasureSpec.makeMeasureSpec(getWidthPixels(), getWidthPixels() == 0 ? View.MeasureSpec.UNSPECIFIED : View.MeasureSpec.EXACTLY);
        int mhspec = View.MeasureSpec.makeMeasureSpec(getHeightPixels(), getHeightPixels() == 0 ? View.MeasureSpec.UNSPECIFIED : View.MeasureSpec.EXACTLY);
        textView.measure(mwspec, mhspec);
        if (isRotated()) {
            // Stores the measured size, swapping width and height for rotated text, the same as
            // onHide.
            setMeasuredSize(Math.round(textView.getMeasuredHeight() / docView.getScaleRatio()), Math.round(textView.getMeasuredWidth() / docView.getScaleRatio()));
        } else {
            setMeasuredSize(Math.round(textView.getMeasuredWidth() / docView.getScaleRatio()), Math.round(textView.getMeasuredHeight() / docView.getScaleRatio()));
        }

        if (usesContainer) {
            // Right and bottom padding of shadowDepth times the scale ratio leave room for the
            // shadow, and the same value is set as the container's offset.
            container.setPadding(0, 0, Math.round(shadowDepth * docView.getScaleRatio()), Math.round(shadowDepth * docView.getScaleRatio()));


            lps = (ViewGroup.MarginLayoutParams) createLayoutParams();
            lps.width = onTablet ? RelativeLayout.LayoutParams.MATCH_PARENT : RelativeLayout.LayoutParams.WRAP_CONTENT;
            lps.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            lps.topMargin = onTablet ? 0 : getMinHeightPixels();
            lps.leftMargin = onTablet ? 0 : getMinWidthPixels();
            container.setLayoutParams(lps);

            container.offset = Math.round(shadowDepth * docView.getScaleRatio());
        }

        // The style comes last because applyStyle reads textView's actual width and height after
        // the measure above.
        super.applyLayout();
        applyStyle();
    }

    @Override
    public void updateContainerParams() {
        RectF rect = getBounds();
        LinearLayout layout = getVizViewOrNull();
        if (rect != null && layout != null) {
            RectF scaled = StyleUtils.rectToDpScaled(rect, docView);
            ViewGroup.MarginLayoutParams params;
            // The params type has to match docView's layout, so a FrameLayout gets FrameLayout
            // params and any other layout gets RelativeLayout params.
            if (docView.getLayout() instanceof FrameLayout) {
                params = new FrameLayout.LayoutParams(0, 0);
            } else {
                params = new RelativeLayout.LayoutParams(0, 0);
            }
            // rotated text swaps width and height
            params.width = Math.round(isRotated() ? scaled.height() : scaled.width());
            params.height = Math.round(isRotated() ? scaled.width() : scaled.height());
            params.leftMargin = Math.round(scaled.left);
            params.topMargin = Math.round(scaled.top);
            layout.setLayoutParams(params);
        }
    }

    @Override
    public void refreshWithParams(HashMap<String, Object> params) {
        if (textView != null) {
            // Sizes are reloaded before the new text is set and laid out; before the view exists
            // this does nothing.
            loadSizes();
            final ValueNode n = ((ValueNode) node);
            textView.setText(n.getValue());
            // A link left disabled by an earlier empty text is enabled again once it has text,
            // as every link is while the network is reachable.
            if (!disableIfEmpty() && MstrApplication.getInstance().isNetworkReachable()) {
                super.setEnabledState(true, false);
            }
            applyLayout();
        }
    }

    public void applyStyle() {
        final Geometry geo = getGridData();
        final AppCompatActivity ctx = pageHost.getActivity();

        // background
        final Drawable background = StyleUtils.buildBackground(geo, ctx);

        // The background is built here only so padding can be worked out from it; applyBackground
        // builds it again to set it on the view.
        StyleUtils.applyPadding(ctx, textView, geo, background);

        // alignments
        applyGravity(geo);


        // text writing direction, stands for rotation angle
        long dir = getTextDirection();

        if (dir == 90) {
            // Direction 90 becomes a rotation of 270 about the top-right corner, with the view
            // moved left by its width so the turned text stays in its box.
            dir = 360 + dir * -1;
            final View anchorView = (View) getAnchorView();
            anchorView.setTranslationX(-1 * textView.getActualWidth());
            anchorView.setPivotX(textView.getActualWidth());
            anchorView.setPivotY(0);
            anchorView.setRotation(dir);
        }


        if (dir == -90) {
            // Direction -90 becomes a rotation of 450, which is a quarter turn clockwise about the
            // point radius below the top-left corner, and the view is lifted by radius. Since the
            // first branch already changed 90 to 270, at most one branch runs.
            dir = 360 + dir * -1;
            int radius;
            final int w = textView.getActualHeight();
            if (hasVizView()) {
                // In a viz view the radius is the bounds width in pixels when bounds are known;
                // otherwise it is the text's actual height.
                radius = bounds != null ? StyleUtils.roundDpToPxScaledInt(bounds.width(), docView) : w;
            } else {
                radius = w;
            }

            final View anchorView = (View) getAnchorView();
            anchorView.setTranslationY(-1 * radius);
            anchorView.setPivotX(0);
            anchorView.setPivotY(radius);
            anchorView.setRotation(dir);
        }


        // overflow
        if (geo.hasProperty("TextOverflow")) {
            // The overflow setting needs both the property and its set flag; it then lifts the
            // line limit and lets the text scroll.
            if (geo.isSet("TextOverflow")) {
                //set max lines to abnormal high number
                textView.setMaxLines(150000);
                textView.setMovementMethod(ScrollingMovementMethod.getInstance());
            }
        }

        // wrapping
        wrapText = geo.isSet("TextWrap");
        // Text is forced onto one line unless wrapping or the menu is on.
        if (!wrapText && !isMenuEnabled()) {
            textView.setSingleLine(true);
        }

        // hidden state support
        if (hidden) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
        }

        // background
        applyBackground();
    }

    public long getTextDirection() {
        Geometry geo = getGridData();
        final long dir;
        // Returns -1 when TextDirection is absent, so applyStyle applies no rotation.
        if (getGridData().hasProperty("TextDirection")) {
            dir = geo.getLongProperty("TextDirection");
        } else {
            dir = -1;
        }

        return dir;
    }

    public void applyBackground() {
        final Drawable background = StyleUtils.buildBackground(getGridData(),
                pageHost.getActivity());

        final View actionView = (View) getActionView();

        // Link text gets a StateListDrawable, which uses the first state list that matches:
        // pressed, or selected while neither focused nor pressed, shows the blue color, and every
        // other state shows the normal background.
        if (hasLinkAction()) {
            actionView.setClickable(true);
            actionView.setFocusable(true);
            actionView.setFocusableInTouchMode(true);
            final ColorDrawable back = new ColorDrawable(Color.rgb(106, 170, 234));
            final StateListDrawable res = new StateListDrawable();
            res.addState(new int[]{android.R.attr.state_pressed}, back);
            res.addState(new int[]{-android.R.attr.state_focused,
                    android.R.attr.state_selected,
                    -android.R.attr.state_pressed}, back);
            res.addState(new int[]{-android.R.attr.state_focused,
                    -android.R.attr.state_selected,
                    -android.R.attr.state_pressed}, background);
            res.addState(new int[]{android.R.attr.state_focused,
                    -android.R.attr.state_selected,
                    -android.R.attr.state_pressed}, background);
            res.addState(new int[]{android.R.attr.state_focused,
                    android.R.attr.state_selected,
                    -android.R.attr.state_pressed}, background);

            ((View) (isMenuEnabled() ? vizView : getActionView())).setBackgroundDrawable(res);

        } else {
            ((View) (isMenuEnabled() ? vizView : getActionView())).setBackgroundDrawable(background);
        }
    }


    @Override
    public Clearable getContentView() {
        // The field's view is made once. A later call (a section adds its items again on each refresh)
        // gives the same view back, taken out of the parent it was added to.
        if (textView != null) {
            View shown = (View) getAnchorView();
            if (shown.getParent() != null) {
                ((ViewGroup) shown.getParent()).removeView(shown);
            }
            return getAnchorView();
        }

        final AppCompatActivity context = pageHost.getActivity();
        final Geometry geo = getGridData();
        final ValueNode valueNode = ((ValueNode) node);

        textView = new SizedTextView(context);
        textView.controller = this;
        textView.setText(valueNode.getValue());

        // The text view is rendered in a software layer.
        textView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        createPopupMenu();
        if (hasLinkAction()) {

            gestureDetector = new GestureDetector(context, new TapGestureListener());
            textView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Every touch goes to the detector and is consumed, and a cancel clears the
                    // pressed state because the listener has no callback for it.
                    gestureDetector.onTouchEvent(event);
                    if (event.getAction() == MotionEvent.ACTION_CANCEL) ((View) getActionView()).setPressed(false);
                    return true;
                }
            });

        }

        // Wrapping goes from the inside out: text, then shadow container, then viz view, and the
        // outermost one is returned, the same view getAnchorView gives.
        Clearable result = textView;
        boolean dropShadow = usesContainer();
        if (dropShadow) {
            container = new CornerShadowLayout(context);
            container.addView(textView);
            result = container;
        }

        if (isMenuEnabled()) {
            vizView = createVizView();
            vizView.addChild(result);
            result = vizView;
        }

        // Runs after textView is assigned, since applyLayout returns at once while it is null.
        applyLayout();
        return result;
    }

    @Override
    public Clearable getActionView() {
        return textView;
    }

    @Override
    public Clearable getAnchorView() {
        // Returns the outermost view in the same order getContentView wraps them, so transforms
        // and placement act on the whole group.
        return isMenuEnabled() ? vizView : (usesContainer() ? container : textView);
    }

    @Override
    public void setEnabledState(boolean enabled, boolean force) {
        // Empty link text stays disabled whatever state is asked for.
        if (!disableIfEmpty()) {
            super.setEnabledState(enabled, force);
        }
    }


    private void applyGravity(Geometry geo) {
        int horiz = (int) geo.getLongProperty("Horizontal");
        switch (horiz) {
            case 1:
                // right alignment
                textView.setGravity(Gravity.RIGHT);
                break;
            case 2:
                // center
                // except on rotation
                if (!isRotated()) {
                    textView.setGravity(Gravity.CENTER_HORIZONTAL);
                }
                break;
            case 0:
            default:
                // left
                textView.setGravity(Gravity.LEFT);
                break;
        }
    }

    public void setText(String text) {
        // Only the text changes; the stored size stays as it was until applyLayout measures again.
        textView.setText(text);
    }

    private void setMeasuredSize(int width, int height) {
        // These are the same width and height fields that updateSizeFlags tests for zero.
        this.width = width;
        this.height = height;
    }
}
