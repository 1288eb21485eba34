/*
 * Shows a floating popover inside a full-size PopoverContainerView, with an optional triangular
 * tip pointing at an anchor point, an optional title bar, a shadow and the content view that the
 * controller supplies. attachToContainer moves the container into the given parent, places this
 * view at the given bounds, stores the anchor point and tip direction, and then calls
 * refreshLayout. For an anchored popover, refreshLayout measures the sizes (measurePopover),
 * places the tip (layoutTipView), lays out the title bar, separator and content at the point the
 * tip layout returns (layoutContent), and then sizes the shadow. An anchorless popover only adds
 * the content view. For touch, interception is handed to a NestedScrollHelper, onTouchEvent turns
 * fast flings into SwipeListener calls, and scrolling is clamped to the children's bounding box.
 */
package com.ralrerix.android.ui.view;

import static com.ralrerix.android.utils.StyleUtils.roundDpToPx;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrerix.android.R;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.controller.InfoWindowController2;
import com.ralrerix.android.ui.controller.InfoWindowController2.AnchorTipDirection;

import java.util.List;

/**
 * Popover view with an optional pointing tip and title bar.
 */
public class PopoverView extends SimplifiedRelativeLayout implements
    PopoverContainerView.TouchDelegate2 {
  /**
   * A filled triangle with a shadow. One fixed path is rotated and shifted so that it points in
   * the requested direction. anchorPoint is the pixel, in the tip's own bounds, that must sit on
   * the popover's target point.
   */
  public static class PopoverTipView extends View {
    public int tipWidth;
    public int tipHeight;
    /**
     * Static values computed with a null context when the class loads; getTipEdgeOffset and the
     * outer class read them.
     */
    public static int tipMargin = roundDpToPx(12, null);
    public Point anchorPoint;

    public static int tipSize = roundDpToPx(20, null);
    /**
     * Default fill colour, also restored by updateTipColor whenever the tip must not take the
     * controller's colour.
     */
    public static int tipColor = -526345;

    private int shadowRadius;
    private Point drawOffset;
    private Paint paint;
    private Path path;
    private float rotation;
    private AnchorTipDirection pointing;

    public PopoverTipView(Context context, AttributeSet attrs) {
      super(context, attrs);

      buildPath();
      paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint.setColor(tipColor);
      // A software layer is needed because shadow layers set on a Paint are drawn for paths only
      // under software rendering on older platform levels.
      setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Builds a triangle that points left, with its apex at (4,14) dp and its base at x = 16 dp
     * running from y = 4 to y = 24. Every other direction is this shape rotated in onDraw.
     */
    private void buildPath() {
      path = new Path();
      path.moveTo(roundDpToPx(4, getContext()), roundDpToPx(14, getContext())); // Left
      path.lineTo(roundDpToPx(16, getContext()), roundDpToPx(4, getContext())); // Top
      path.lineTo(roundDpToPx(16, getContext()), roundDpToPx(24, getContext())); // Bottom
      path.close();
    }

    /**
     * Example for Up: a 90 degree rotation maps (x,y) to (-y,x), so the apex (4,14) moves to
     * (-14,4), and the drawOffset of (28,0) brings it to (14,4), which is the anchorPoint. Down:
     * -90 degrees gives (14,-4), plus (0,16) gives (14,12). Right: 180 degrees gives (-4,-14),
     * plus (16,28) gives (12,14). drawOffset is in dp because onDraw scales it, while anchorPoint
     * is already in pixels.
     */
    public static PopoverTipView create(AnchorTipDirection tipPointing, Context context,
        AttributeSet attrs) {
      PopoverTipView tipView = new PopoverTipView(context, attrs);
      tipView.pointing = tipPointing;

      switch (tipPointing) {
      case EnumAnchorTipPointingUp:
        tipView.rotation = 90;
        tipView.drawOffset = new Point(28, 0);
        tipView.anchorPoint =
            new Point(roundDpToPx(14, context), roundDpToPx(4, context));
        // With the default insets the shadow radius is 1 dp for Up, min(9,4) = 4 dp for Down, and
        // 5 - 3 = 2 dp for Left and Right.
        tipView.shadowRadius = roundDpToPx(upTipInset, context);
        break;
      case EnumAnchorTipPointingDown:
        tipView.rotation = -90;
        tipView.drawOffset = new Point(0, 16);
        tipView.anchorPoint =
            new Point(roundDpToPx(14, context), roundDpToPx(12, context));
        tipView.shadowRadius =
            roundDpToPx(Math.min(downTipInset, 4), context);
        break;
      case EnumAnchorTipPointingLeft:
        tipView.rotation = 0;
        tipView.drawOffset = new Point(0, 0);
        tipView.anchorPoint =
            new Point(roundDpToPx(4, context), roundDpToPx(14, context));
        tipView.shadowRadius = roundDpToPx(leftTipInset - 3, context);
        break;
      case EnumAnchorTipPointingRight:
        tipView.rotation = 180;
        tipView.drawOffset = new Point(16, 28);
        tipView.anchorPoint =
            new Point(roundDpToPx(12, context), roundDpToPx(14, context));
        tipView.shadowRadius = roundDpToPx(rightTipInset - 3, context);
        break;
      // Any other direction, including None, leaves rotation at 0 and both drawOffset and
      // anchorPoint null. onDraw then skips the translation, and the outer layoutTipView never
      // creates a tip for None.
      default:
        break;
      }

      tipView.tipWidth = getTipWidth(tipPointing, context);

      tipView.tipHeight = getTipHeight(tipPointing, context);

      return tipView;
    }

    /**
     * The bounding box of the rotated triangle: 28 by 16 dp when pointing up or down, and 16 by 28
     * dp sideways. getTipHeight returns the swapped values.
     */
    public static int getTipWidth(AnchorTipDirection tipPointing,

        Context context) {
      if (tipPointing == AnchorTipDirection.EnumAnchorTipPointingUp
          || tipPointing == AnchorTipDirection.EnumAnchorTipPointingDown) {
        return roundDpToPx(28, context);
      } else {
        return roundDpToPx(16, context);
      }
    }

    public static int getTipHeight(AnchorTipDirection tipPointing,

        Context context) {
      if (tipPointing == AnchorTipDirection.EnumAnchorTipPointingUp
          || tipPointing == AnchorTipDirection.EnumAnchorTipPointingDown) {
        return roundDpToPx(16, context);
      } else {
        return roundDpToPx(28, context);
      }
    }

    public AnchorTipDirection getPointing() {
      return pointing;
    }

    @Override
    protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);

      if (drawOffset != null) {
        // The translation must come before the rotation, so that the shape rotates about the
        // canvas origin and the offset then moves it back inside the view's bounds.
        canvas.translate(roundDpToPx(drawOffset.x, getContext()),
            roundDpToPx(drawOffset.y, getContext()));
      }

      canvas.rotate(rotation);

      // TODO: Find a way not to use the magic number 0x40000000 for color.
      paint.setShadowLayer(shadowRadius, 0, 0, 0x40000000);
      canvas.drawPath(path, paint);
    }

    /**
     * Changes only the paint; the new colour appears on the next draw of the tip.
     */
    public void setTipColor(int color) {
      paint.setColor(color);
    }
  }

  /**
   * Source of the content view, size rect, title text, pinned, visible, anchorless and suppressed
   * flags, overlays and animations.
   */
  private InfoWindowController2 controller;
  /**
   * The parent that the background container was last added to; dismiss removes the container from
   * it.
   */
  private ViewGroup anchorParentViewGroup;
  private PopoverContainerView backgroundContainerView;

  private VelocityTracker velocityTracker;

  /**
   * Filled by measurePopover. The full sizes include the tip; the sizes excluding the tip give the
   * shadow's size.
   */
  private int popoverWidth, popoverHeight;
  private int popoverWidthExcludingTip, popoverHeightExcludingTip;

  private TextView titleView;
  private View titleSeparator;

  /**
   * The target point in this view's coordinates. layoutTipView places the tip so that its own
   * anchorPoint lands here.
   */
  private Point anchorPoint;
  private AnchorTipDirection tipPointing;
  private PopoverTipView tipView;
  private View shadowView;
  private View graphTooltipViewerContainer;

  /**
   * Reused by onSizeChanged for each size change instead of allocating a new Rect.
   */
  private final Rect visibleRect = new Rect();

  /**
   * In dp. measurePopover and layoutContent add these two heights when the controller reports the
   * popover as visible.
   */
  private static int titleBarHeight = 48;
  private static int titleSeparatorHeight = 2;

  /**
   * Per-side insets in dp, shared by all popovers. They feed the measured size, the shadow offset,
   * the tip shadow radius, getTipInset, getTipEdgeOffset and getPaddedRect.
   */
  public static int upTipInset = 1;
  public static int leftTipInset = 5;
  public static int rightTipInset = 5;
  public static int downTipInset = 9;

  private NestedScrollHelper touchHandler;

  /**
   * Posted once after the next width change and then cleared.
   */
  private Runnable oneTimeRunnable;
  private boolean isDragging = false;
  private SwipeListener swipeListener;
  private int maxFlingVelocity;
  /**
   * The pointer whose velocity decides a swipe; it is reset to -1 when a gesture ends or is
   * cancelled.
   */
  private int activePointerId;

  /**
   * The shadow view is created, and tipPointing set to None, only for anchored popovers. An
   * anchorless popover never calls the tip and shadow layout methods.
   */
  public PopoverView(Context context, InfoWindowController2 controller) {
    super(context);

    this.controller = controller;

    this.backgroundContainerView = new PopoverContainerView(context, null);
    this.backgroundContainerView.setDelegate(this);

    if (!controller.isAnchorless()) {
      // We don't need these components if we don't possibly have
      // a pointing tip
      shadowView = new View(context);
      shadowView.setBackgroundResource(R.drawable.mstr_gb_and_iw_shadow);
      addView(shadowView);
      this.tipPointing = AnchorTipDirection.EnumAnchorTipPointingNone;
    }

    this.graphTooltipViewerContainer = null;

    this.touchHandler = new NestedScrollHelper(this);

    // Upper bound passed to computeCurrentVelocity when a gesture ends.
    this.maxFlingVelocity = ViewConfiguration.get(getContext()).getScaledMaximumFlingVelocity();

    setContentDescription("PopoverView");
  }

  /**
   * tipGravity uses the same bit values as getTipInset. For example, 0x02 (up) gives tipSize/2
   * plus the up inset, which is 10 dp + 1 dp.
   */
  public static int getTipCenterOffset(int tipGravity) {
    return PopoverTipView.tipSize / 2 + getTipInset(tipGravity);
  }

  /**
   * True only when top lies strictly inside a band around the title bar's lower edge: from (1+48)
   * dp minus half a tip size to (1+48+2) dp plus half a tip size, roughly 39 to 61 dp with the
   * defaults.
   */
  public static boolean isInTipRange(int top) {
    int tipAreaEnd = roundDpToPx(upTipInset + titleBarHeight + titleSeparatorHeight, null)
                                         + PopoverTipView.tipSize / 2;
    int tipAreaStart = roundDpToPx(upTipInset + titleBarHeight, null)
 - PopoverTipView.tipSize / 2;

    if (top < tipAreaEnd && top > tipAreaStart) {
      return true;
    }

    return false;
  }

  /**
   * Returns the bounding box of all children in this view's coordinates. The extremes start
   * inverted (left at the width, right at 0), so the children set them; with no children the
   * result stays an empty rect at 0,0.
   */
  private Rect getChildrenRange() {
    Rect children = new Rect(0, 0, 0, 0);

    if (getChildCount() > 0) {
      int bottom = 0;
      int top = getHeight();
      int left = getWidth();
      int right = 0;

      for (int i = 0; i < getChildCount(); i++) {
        View child = getChildAt(i);

        if (child.getLeft() < left) {
          left = child.getLeft();
        }

        if (child.getRight() > right) {
          right = child.getRight();
        }

        if (child.getTop() < top) {
          top = child.getTop();
        }

        if (child.getBottom() > bottom) {
          bottom = child.getBottom();
        }
      }

      children.left = left;
      children.top = top;
      children.right = right;
      children.bottom = bottom;
    }

    return children;
  }

  /**
   * Equal to the lower end of the range used by isInTipRange. updateTipColor compares a sideways
   * anchor's y against it.
   */
  public static int getFallbackTipToTopDistance() {
    return roundDpToPx(upTipInset + titleBarHeight, null) - PopoverTipView.tipSize / 2;
  }

  /**
   * Inflates the title bar layout directly into this view and adds a separator after it.
   * layoutContent sizes and places both later.
   */
  private void initTitleBar() {
    LayoutInflater inflater = controller.getActivity().getLayoutInflater();
    inflater.inflate(R.layout.info_window_custom_action_bar, this);

    // Initialize the custom action bar
    titleView = (TextView) findViewById(R.id.info_window_titlebar_view);
    titleView.setText(controller.getTag());
    titleView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent event) {
        // Close on tap
        if (controller.isPinned()
            && event.getX() < roundDpToPx(38, getContext())) {
          Drawable[] drawables = titleView.getCompoundDrawables();
          if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int darkerHighlightAlpha = 0x64;
            int darkerHighlightValue =
 ((darkerHighlightAlpha << 24) + (0x00000000));
            drawables[0].setColorFilter(darkerHighlightValue, PorterDuff.Mode.LIGHTEN);
          } else if (event.getAction() == MotionEvent.ACTION_UP) {

            drawables[0].setColorFilter(0x00000000, PorterDuff.Mode.LIGHTEN);
            controller.dismiss();
          }
        }
        return true;
      }
    });

    // An unpinned popover has no close icon, so the drawables are removed and 18 px of left
    // padding is set, without dp scaling.
    if (!controller.isPinned()) {
      titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
      titleView.setPadding(18, 0, 0, 0);
    }

    titleSeparator = new View(getContext());
    titleSeparator.setBackgroundColor(-1710619);
    addView(titleSeparator);
  }

  /**
   * The anchorless path: the content view gets the controller's size rect with no margins. It is
   * updated in place when it is already a child here, otherwise it is added.
   */
  private void addContentView() {
    View contentView = controller.getContentView();
    ViewParent parent = contentView.getParent();
    Rect sizeRect = controller.getSizeRect();
    RelativeLayout.LayoutParams params =
        new RelativeLayout.LayoutParams(sizeRect.width(), sizeRect.height());
    if (parent == this) {
      updateViewLayout(contentView, params);
    } else {
      addView(contentView, params);
    }

  }

  /**
   * The content view is first removed from any other parent, because a View can be added to only
   * one parent at a time. Without a content view nothing is laid out.
   */
  private void refreshLayout() {
    View contentView = controller.getContentView();
    if (contentView != null) {
      ViewParent parent = contentView.getParent();
      if (parent != null && parent != this) {
        ((ViewGroup) parent).removeView(contentView);
      }
    }
    else {
      // Nothing to lay out until the content view is available
      return;
    }
    if (controller.isAnchorless()) {
      addContentView();
    } else {
      // Measuring must come first, because the tip, content and shadow layout steps all read the
      // sizes and tipPointing that it sets.
      remeasurePopover();
      layoutContent(layoutTipView()); // positions the tip, then the content view at the
      // returned point
      updateShadowMargins();
    }

  }

  /**
   * The shadow covers the body only. A Left tip shifts it right by the tip width minus the left
   * inset (16 - 5 = 11 dp). The final branch, which Up reaches, shifts it down by 16 - 1 = 15 dp.
   * Down, Right and None need no offset, because the tip lies after the body or is absent.
   */
  private void updateShadowMargins() {
    Context context = getContext();
    RelativeLayout.LayoutParams params =
        new RelativeLayout.LayoutParams(popoverWidthExcludingTip,
            popoverHeightExcludingTip);

    if (tipPointing == AnchorTipDirection.EnumAnchorTipPointingNone
        || tipPointing == AnchorTipDirection.EnumAnchorTipPointingDown
        || tipPointing == AnchorTipDirection.EnumAnchorTipPointingRight) {
      params.leftMargin = 0;
      params.topMargin = 0;
    } else if (tipPointing == AnchorTipDirection.EnumAnchorTipPointingLeft) {
      params.leftMargin = PopoverTipView.getTipWidth(tipPointing, context) - roundDpToPx(leftTipInset,
          context);
      params.topMargin = 0;
    } else {
      params.leftMargin = 0;
      params.topMargin = PopoverTipView.getTipHeight(tipPointing, context) - roundDpToPx(upTipInset,
          context);
    }

    updateViewLayout(this.shadowView, params);
  }

  /**
   * Layout the tip view in given position and size. Return the layout point of content view
   * 
   * @return the layout point of the content view
   */
  private Point layoutTipView() {
    // This local point is the origin for the content, not the target point. It stays (0,0) except
    // for Up (0, tipHeight) and Left (tipWidth, 0), where the tip sits before the body;
    // layoutContent then clamps it to at least the insets.
    Point anchorPoint = new Point();
    // Don't layout the tip at all
    if (tipPointing == AnchorTipDirection.EnumAnchorTipPointingNone) {
      if (tipView != null && tipView.getParent() == this) {
        removeView(tipView);
      }
      return anchorPoint;
    }

    // Rotation, offset and anchor are fixed when the tip is created, so a change of direction
    // needs a new tip view.
    if (tipView == null || tipView.getPointing() != tipPointing) {
      // Tip direction has changed - need to re-create
      // Need to remove old tip view, if present
      if (tipView != null && tipView.getParent() != null) {
        ((ViewGroup) tipView.getParent()).removeView(tipView);
      }
      // Create the new tip
      tipView = PopoverTipView.create(tipPointing, getContext(), null);
    }

    // Tip might need to change color, re-apply color to tip
    updateTipColor();

    // Update the anchorPoint coords
    if (tipPointing == AnchorTipDirection.EnumAnchorTipPointingUp) {
      anchorPoint.y += tipView.tipHeight;
    } else if (tipPointing == AnchorTipDirection.EnumAnchorTipPointingLeft) {
      anchorPoint.x += tipView.tipWidth;
    }

    // Margins put the tip's own anchor pixel on the target point. For example, a target (100,60)
    // with a Down tip whose anchor is (14,12) dp gives a left margin of 100 - px(14) and a top
    // margin of 60 - px(12). Without a target point the tip is created but not placed.
    if (this.anchorPoint != null) {
      RelativeLayout.LayoutParams params =
          new RelativeLayout.LayoutParams(tipView.tipWidth, tipView.tipHeight);

      params.leftMargin = this.anchorPoint.x - tipView.anchorPoint.x;
      params.topMargin = this.anchorPoint.y - tipView.anchorPoint.y;

      if (tipView.getParent() == this) {
        updateViewLayout(tipView, params);
      } else {
        addView(tipView, params);
      }
      
    } 
    return anchorPoint;
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    return super.dispatchTouchEvent(event);
  }

  /**
   * Public entry that repeats the full layout with the stored anchor, tip direction and controller
   * sizes.
   */
  public void refresh() {
    refreshLayout();
  }

  public ViewGroup getAnchorParentViewGroup() {
    return anchorParentViewGroup;
  }

  public PopoverContainerView getBackgroundContainerView() {
    return backgroundContainerView;
  }
  
  public View getGraphTooltipViewerContainer() {
    return graphTooltipViewerContainer;
  }

  public int getInfoWinHeightExcludingTip() {
    return popoverHeightExcludingTip;
  }
  
  public Runnable getOneTimeRunnableAfterSizeChanged() {
    return oneTimeRunnable;
  }

  /**
   * An anchorless popover reports the screen size instead of the measured size, and so does
   * getPopoverWidth.
   */
  public int getPopoverHeight() {
    if (controller.isAnchorless()) {
      return ScreenUtils.getScreenHeight(controller.getActivity(), true);
    }
    return popoverHeight;
  }

  public int getPopoverWidth() {
    if (controller.isAnchorless()) {
      return ScreenUtils.getScreenWidth(controller.getActivity());
    }
    return popoverWidth;
  }

  public int getPopoverWidthExcludingTip() {
    return popoverWidthExcludingTip;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    // The helper decides whether this view takes over the gesture. Once this returns true, the
    // rest of the gesture goes to onTouchEvent, so the pointer is recorded on the change from not
    // dragging to dragging.
    boolean upDownLeftRight = touchHandler.interceptTouch(ev);
    boolean dd = isDragging;
    isDragging = upDownLeftRight;
    if (!dd && isDragging) {
      activePointerId = ev.getPointerId(0);
      float lpx = ev.getX();
      float lpy = ev.getY();
    }
    return isDragging;
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    // Reapplies the current offsets through the clamping scrollTo, so that a layout which shrinks
    // the content cannot leave the view scrolled past it.
    this.scrollTo(getScrollX(), getScrollY());
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // Runs only when the width changes. The runnable is posted with a 20 ms delay and cleared at
    // once, so it runs at most once for each time it is set.
    if (w != oldw) {
      if (this.getOneTimeRunnableAfterSizeChanged() != null) {
        this.postDelayed(this.getOneTimeRunnableAfterSizeChanged(), 20);
        setOneTimeRunnableAfterSizeChanged(null);
      }
    }

    // For anchorless popovers, the focused descendant's rect is converted into this view's
    // coordinates and scrolled into view by the vertical delta from computeScrollOffsetToShow.
    if (this.controller != null && controller.isAnchorless()) {

      View currentFocus = this.findFocus();
      if (currentFocus != null && this != currentFocus) {
        // Scroll so that the focused view is visible
        currentFocus.getDrawingRect(this.visibleRect);
        offsetDescendantRectToMyCoords(currentFocus, this.visibleRect);
        int scrollDelta = computeScrollOffsetToShow(this.visibleRect);

        if (scrollDelta != 0) {
          scrollBy(0, scrollDelta);
        }
      }
    }
  }

  @Override
  @SuppressLint("ClickableViewAccessibility")
  public boolean onTouchEvent(MotionEvent ev) {
    // Events with any edge flag are refused, so they reach neither the tracker nor the swipe
    // listener.
    if ((ev.getEdgeFlags() != 0)) {
      return false;
    }
    final int action = ev.getActionMasked();
    // The tracker is obtained on the first event of a gesture and recycled on up or cancel, so
    // each gesture's velocity starts fresh.
    if (velocityTracker == null) {
      velocityTracker = VelocityTracker.obtain();
    }
    velocityTracker.addMovement(ev);
    switch (action) {
    case MotionEvent.ACTION_DOWN:

      activePointerId = ev.getPointerId(0);
      float lpx = ev.getX();
      float lpy = ev.getY();
      break;

    case MotionEvent.ACTION_POINTER_DOWN: {
      break;
    }
    case MotionEvent.ACTION_MOVE:

      ev.findPointerIndex(activePointerId);
      break;
    case MotionEvent.ACTION_UP:
      final VelocityTracker vt = velocityTracker;
      // The same 1000 serves as the time unit (pixels per second) and the swipe threshold. For
      // example, an x velocity of 1500 reports onSwipeRight. Horizontal and vertical are checked
      // separately, so a diagonal fling can report two swipes.
      final int v = 1000;
      vt.computeCurrentVelocity(v, maxFlingVelocity);
      final int xVelocity = (int) vt.getXVelocity(activePointerId);
      final int yVelocity = (int) vt.getYVelocity(activePointerId);
      if (xVelocity > v) {
        if (this.swipeListener != null) {
          this.swipeListener.onSwipeRight(this);
        }
      } else if (xVelocity < -v) {
        if (this.swipeListener != null) {
          this.swipeListener.onSwipeLeft(this);
        }
      }
      if (yVelocity > v) {
        if (this.swipeListener != null) {
          this.swipeListener.onSwipeDown(this);
        }
      } else if (yVelocity < -v) {
        if (this.swipeListener != null) {
          this.swipeListener.onSwipeUp(this);
        }
      }
      if (velocityTracker != null) {
        velocityTracker.recycle();
        velocityTracker = null;
      }
      activePointerId = -1;
      break;
    case MotionEvent.ACTION_CANCEL:

      if (velocityTracker != null) {
        velocityTracker.recycle();
        velocityTracker = null;
      }
      isDragging = false;
      activePointerId = -1;
      break;

    case MotionEvent.ACTION_POINTER_UP:
      handlePointerUp(ev);
      break;
    }
    return true;
  }

  private void handlePointerUp(MotionEvent ev) {
    // Takes the lifting pointer's index from the action bits.
    final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
        >>> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    final int pointerId = ev.getPointerId(pointerIndex);
    if (pointerId == this.activePointerId) {
      // When the active pointer lifts, the other of the first two pointers becomes active, and the
      // tracker is cleared so that velocities from the two pointers are not mixed.
      final int newPointerIndex = pointerIndex == 0 ? 1 : 0;

      float lx = ev.getX(newPointerIndex);

      float ly = ev.getY(newPointerIndex);

      activePointerId = ev.getPointerId(newPointerIndex);
      if (velocityTracker != null) {
        velocityTracker.clear();
      }
    }
  }

  /**
   * Clamps both axes to the children's bounding box. For example, a height of 400, content of 600
   * and a request for y = 300 gives 200; a negative request, or content that fits, gives 0.
   * super.scrollTo runs only when the position really changes.
   */
  @Override
  public void scrollTo(int x, int y) {
    if (getChildCount() > 0) {
      Rect children = getChildrenRange();
      int availableWidth = (getWidth() - getPaddingRight() - getPaddingLeft());
      int availableHeight = (getHeight() - getPaddingBottom() - getPaddingTop());
      int childWidth = children.width();
      int childHeight = children.height();
      x = clampScroll(x, availableWidth, childWidth);
      y = clampScroll(y, availableHeight, childHeight);
      if (x != getScrollX() || y != getScrollY()) {
        super.scrollTo(x, y);
      }
    }
  }

  public void setAnchorParentViewGroup(ViewGroup anchorParentViewGroup) {
    this.anchorParentViewGroup = anchorParentViewGroup;
  }

  public void setBackgroundContainerView(PopoverContainerView backgroundContainerView) {
    this.backgroundContainerView = backgroundContainerView;
  }

  public void setOnSwipeListener(SwipeListener listener) {
    this.swipeListener = listener;
  }
  
  public void setOneTimeRunnableAfterSizeChanged(Runnable oneTimeRunnable) {
    this.oneTimeRunnable = oneTimeRunnable;
  }

  /**
   * Returns 4 dp whatever the direction.
   */
  public static int getTipSpacing(AnchorTipDirection pointing) {
    return roundDpToPx(4.0F, null);
  }

  public void show(ViewGroup parentView, Rect leftSelectorBounds,
      AnchorTipDirection tipPointing, Point anchorPoint, boolean animate,
      Runnable theRunnable) {

    // Attaches without clearing other windows, then plays the entry animation, which receives
    // theRunnable.
    attachToContainer(parentView, leftSelectorBounds, tipPointing, anchorPoint, false);

    controller.playAnimation(this, true, theRunnable);
  }

  /**
   * Called by the container through TouchDelegate2; the controller decides what an unpinned
   * dismissal does.
   */
  @Override
  public void onTouchRelease() {
    controller.dismissUnpinned();
  }

  public void remeasurePopover() {
    this.measurePopover(this.tipPointing);
  }

  /**
   * Bit values: 0x02 up, 0x01 down, 0x08 left and 0x04 right; any other value gives 0.
   * getPaddedRect and getTipCenterOffset pass these.
   */
  public static int getTipInset(int tipGravity) {
    switch (tipGravity) {
    case 0x02:
      return roundDpToPx(upTipInset, null);
    case 0x01:
      return roundDpToPx(downTipInset, null);
    case 0x08:
      return roundDpToPx(leftTipInset, null);
    case 0x04:
      return roundDpToPx(rightTipInset, null);
    default:
      return 0;
    }
  }

  public void refreshTitle() {
    this.updateTipColor();
    if (this.titleView != null) {
      this.titleView.setText(controller.getTag());
    }
  }

  /**
   * An Up tip always uses the default colour. A Left or Right tip whose target y is no lower than
   * one pixel past getFallbackTipToTopDistance does too. In every other case a suppressed
   * controller supplies the colour through getAnchorOffset, otherwise the default is used.
   */
  public void updateTipColor() {
    if (tipView != null) {
      boolean needClearTip = false;
      switch (tipPointing) {
      case EnumAnchorTipPointingUp:
        needClearTip = true;
        break;
      case EnumAnchorTipPointingLeft:
      case EnumAnchorTipPointingRight:
        if (anchorPoint != null && anchorPoint.y < getFallbackTipToTopDistance() + 1) {
          needClearTip = true;
        }
      default:
        break;

      }
      if (needClearTip) {
        tipView.setTipColor(PopoverTipView.tipColor);
      } else {
        tipView.setTipColor(controller.isSuppressed() ? controller.getAnchorOffset()
            : PopoverTipView.tipColor);
      }
    }
  }

  /**
   * The soft keyboard is hidden first, using the window token of whatever is focused in the
   * container. Removing the container from the anchor parent then happens at once, or after the
   * exit animation when animated.
   */
  public void dismiss(boolean animated) {
    
    // First hide keyboard if necessary
    View focus = this.backgroundContainerView.findFocus();
    if (focus != null) {
      InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }
    
    Runnable completionBlock = new Runnable() {
      @Override
      public void run() {
        if ((anchorParentViewGroup != null)
            && (backgroundContainerView != null)) {
          anchorParentViewGroup.removeView(backgroundContainerView);
        }
      }
    };

    if (animated) {
      controller.playAnimation(this, false, completionBlock);
    } else {
      completionBlock.run();
    }
  }

  @Override
  public boolean onTouchIntercept(MotionEvent ev) {
    // Returns true when the raw screen point of the event falls inside any overlay view the
    // controller lists. A null or empty list gives false.
    List<View> topViews = controller.getOverlayViews();
    if (topViews != null && topViews.size() > 0) {
      float pX = ev.getRawX();
      float pY = ev.getRawY();
      for (View topView : topViews) {
        if (ScreenUtils.isPointInsideView(pX, pY, topView)) {
          return true;
        }
      }
      return false;
    }

    return false;
  }

  /**
   * The tip margin minus the inset for that direction. For example, Left gives 12 dp - 5 dp and
   * Down gives 12 dp - 9 dp; None gives 0 - 0 = 0.
   */
  public static int getTipEdgeOffset(AnchorTipDirection pointing) {
    int pointingOffset = 0;
    switch (pointing) {
    case EnumAnchorTipPointingUp:
      pointingOffset = upTipInset;
      break;
    case EnumAnchorTipPointingLeft:
      pointingOffset = leftTipInset;
      break;
    case EnumAnchorTipPointingRight:
      pointingOffset = rightTipInset;
      break;
    case EnumAnchorTipPointingDown:
      pointingOffset = downTipInset;
      break;
    default:
      pointingOffset = 0;

    }

    int margin = (pointing != AnchorTipDirection.EnumAnchorTipPointingNone) ? PopoverTipView.tipMargin
          : 0;
    int offset = roundDpToPx(pointingOffset, null);

    return margin - offset;
  }

  public void attachToContainer(ViewGroup parentView, Rect leftSelectorBounds,
      AnchorTipDirection tipPointing, Point anchorPoint, boolean clearOtherWindows) {

    this.anchorParentViewGroup = parentView;

    ViewGroup.LayoutParams parentParams =
        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);

    // The container is detached from any previous parent before being added here, because adding
    // it to a second parent would throw.
    if ((this.backgroundContainerView.getParent() != null)) {
      ((ViewGroup) this.backgroundContainerView.getParent())
          .removeView(this.backgroundContainerView);
    }

    parentView.addView(this.backgroundContainerView, parentParams);
    // Clears whatever the container held, so this popover is its only child, placed at the bounds'
    // size and offset.
    this.backgroundContainerView.removeAllViews();

    RelativeLayout.LayoutParams params =
        new RelativeLayout.LayoutParams(leftSelectorBounds.width(),
            leftSelectorBounds.height());
    params.leftMargin = leftSelectorBounds.left;
    params.topMargin = leftSelectorBounds.top;
    this.backgroundContainerView.addView(this, params);

    // Both values must be stored before refreshLayout, which reads them to place the tip and
    // content.
    this.anchorPoint = anchorPoint;
    this.tipPointing = tipPointing;

    this.refreshLayout();
  }

  public void removeGraphTooltipViewer(View tooltipViewer) {
    if (tooltipViewer instanceof GraphTooltipViewerContainer) {    
      this.removeView(tooltipViewer);
      this.graphTooltipViewerContainer = null;
    }
  }

  /**
   * Example with a 200x100 px size rect and default insets: the width excluding the tip is 200 +
   * px(10) and the height is 100 + px(10), plus px(50) when the title bar is visible. A Left or
   * Right tip adds px(16) minus px(5) to the width. Up adds px(16) - px(1) and Down adds px(16) -
   * px(9) to the height.
   */
  public void measurePopover(AnchorTipDirection tipPointing) {
    Rect contentBounds = controller.getSizeRect();
    Context context = getContext();
    this.tipPointing = tipPointing;
    this.popoverWidthExcludingTip =
        Math.round(contentBounds.width()
            + roundDpToPx(leftTipInset + rightTipInset, context));
    this.popoverHeightExcludingTip =
        Math.round(contentBounds.height()
            + roundDpToPx(upTipInset + downTipInset, context));

    if (controller.isVisible()) {
      popoverHeightExcludingTip +=
          roundDpToPx(titleBarHeight + titleSeparatorHeight,
              context);

    }

    if (tipPointing == AnchorTipDirection.EnumAnchorTipPointingNone) {
      this.popoverWidth = this.popoverWidthExcludingTip;
      this.popoverHeight = this.popoverHeightExcludingTip;
    } else if ((tipPointing == AnchorTipDirection.EnumAnchorTipPointingLeft)
        || (tipPointing == AnchorTipDirection.EnumAnchorTipPointingRight)) {
      float tipInset;
      if (tipPointing == AnchorTipDirection.EnumAnchorTipPointingLeft) {
        tipInset = roundDpToPx(leftTipInset, context);
      } else {
        // right
        tipInset = roundDpToPx(rightTipInset, context);
      }
      this.popoverWidth =
          Math.round(this.popoverWidthExcludingTip
              + PopoverTipView.getTipWidth(tipPointing, context)
              - tipInset);
      this.popoverHeight = this.popoverHeightExcludingTip;
    } else { // Up or Down
      float tipInset;
      if (tipPointing == AnchorTipDirection.EnumAnchorTipPointingUp) {
        tipInset = roundDpToPx(upTipInset, context);
      } else {
        // down
        tipInset = roundDpToPx(downTipInset, context);
      }
      this.popoverWidth = this.popoverWidthExcludingTip;
      this.popoverHeight =
          Math.round(this.popoverHeightExcludingTip
              + PopoverTipView.getTipHeight(tipPointing, context)
              - tipInset);
    }
  }

  /**
   * The tip side is cut by 16 dp and each other side by its own tip inset. For example, Up gives
   * top +16 dp, bottom -9 dp, left +5 dp and right -5 dp.
   */
  public static Rect getPaddedRect(Rect rect, AnchorTipDirection tipPointing) {
    Rect paddedRect = new Rect(rect);
    
    int paddingAmt = roundDpToPx(16, null);
    
    switch (tipPointing) {
    case EnumAnchorTipPointingUp:
      paddedRect.top += paddingAmt;
      break;
    case EnumAnchorTipPointingLeft:
      paddedRect.left += paddingAmt;
      break;
    case EnumAnchorTipPointingDown:
      paddedRect.bottom -= paddingAmt;
      break;
    case EnumAnchorTipPointingRight:
      paddedRect.right -= paddingAmt;
      break;
    default:
      break;    
    }
    
    if (tipPointing != AnchorTipDirection.EnumAnchorTipPointingUp) {
      paddedRect.top += getTipInset((0x02)); 
      }
    if (tipPointing != AnchorTipDirection.EnumAnchorTipPointingDown) {
      paddedRect.bottom -= getTipInset((0x01)); 
      }
    if (tipPointing != AnchorTipDirection.EnumAnchorTipPointingLeft) {
      paddedRect.left += getTipInset((0x08)); 
      }
    if (tipPointing != AnchorTipDirection.EnumAnchorTipPointingRight) {
      paddedRect.right -= getTipInset((0x04));
    }
    
    return paddedRect;
  }

  /**
   * Only a GraphTooltipViewerContainer is accepted. It fills this view and, on API 21 and later
   * where setZ exists, is raised to an elevation of 255 so it draws above its siblings.
   */
  public void addGraphTooltipViewer(View tooltipViewer) {
    if (tooltipViewer instanceof GraphTooltipViewerContainer) {
      RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(
          RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
      
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        tooltipViewer.setZ(255.0F);
      }
      this.addView(tooltipViewer, containerParams);
      this.graphTooltipViewerContainer = tooltipViewer;
    }
  }

  /**
   * The origin is clamped to at least the left and up insets. The title bar goes at the origin,
   * the separator 48 dp below it, and the content 50 dp below when the title is visible. For
   * example, an Up origin of (0,16 dp) becomes (5 dp,16 dp), and the content's top is 66 dp.
   */
  private void layoutContent(Point point) {
    View contentView = controller.getContentView();
    Context context = getContext();
    Rect contentBounds = controller.getSizeRect();

    Point layoutPoint = new Point(point);
    layoutPoint.x =
        Math.max(layoutPoint.x, roundDpToPx(leftTipInset, context));
    layoutPoint.y =
        Math.max(layoutPoint.y, roundDpToPx(upTipInset, context));

    // Init the titlebar, if the controller says that the popover is visible
    if (controller.isVisible()) {
      if (titleView == null) {
        initTitleBar();
      }

      RelativeLayout.LayoutParams params =
          new RelativeLayout.LayoutParams(
              Math.round(contentBounds.width()),
              roundDpToPx(titleBarHeight, context));
      params.topMargin = layoutPoint.y;
      params.leftMargin = layoutPoint.x;
      updateViewLayout(titleView, params);

      RelativeLayout.LayoutParams seperatorParams =
          new RelativeLayout.LayoutParams(
              Math.round(contentBounds.width()),
              roundDpToPx(titleSeparatorHeight, context));
      seperatorParams.topMargin =
          params.topMargin + roundDpToPx(titleBarHeight, context);
      seperatorParams.leftMargin = params.leftMargin;
      updateViewLayout(titleSeparator, seperatorParams);

      layoutPoint.y =
          seperatorParams.topMargin
              + roundDpToPx(titleSeparatorHeight, context);
    }

    RelativeLayout.LayoutParams params =
        new RelativeLayout.LayoutParams(Math.round(contentBounds.width()),
            Math.round(contentBounds.height()));
    params.leftMargin = layoutPoint.x;
    params.topMargin = layoutPoint.y;

    if (contentView.getParent() == this) {
      updateViewLayout(contentView, params);
    } else {
      addView(contentView, params);
    }

  }

  /**
   * Helper to compute an appropriate scroll offset for a given rect. By default, this is based only
   * on the Rect's vertical properties. Feel free to override to customize scrolling behavior.
   * 
   */
  protected int computeScrollOffsetToShow(Rect rect) {
    int scrollYDelta = 0;
    if (getChildCount() == 0) {
      return scrollYDelta;
    }
    int height = getHeight();
    int currentMinVerticalPos = getScrollY();
    int currentMaxVerticalPos = currentMinVerticalPos + height;
    int verticalFadingEdgeLength = getVerticalFadingEdgeLength();

    Rect childRect = getChildrenRange();

    if (rect.top > 0) {
      currentMinVerticalPos += verticalFadingEdgeLength;
    }

    if (rect.bottom < childRect.height()) {
      currentMaxVerticalPos -= verticalFadingEdgeLength;
    }

    if ((rect.bottom > currentMaxVerticalPos) && (rect.top > currentMinVerticalPos)) {
      int farEnoughBelow;
      // need to move down to get it in view: move down just enough so
      // that the entire rectangle is in view (or at least the first
      // screen of it).

      if (rect.height() > height) {
        // just enough to get screen aligned with rectangle top
        farEnoughBelow = rect.top - currentMinVerticalPos;
      } else {
        // get entire rect at bottom of screen
        farEnoughBelow = rect.bottom - currentMaxVerticalPos;
      }

      // make sure we aren't scrolling beyond the end of our content
      int yDistToEndOfPage = childRect.bottom - currentMaxVerticalPos;
      scrollYDelta = Math.min(farEnoughBelow, yDistToEndOfPage);

    } else if ((rect.top < currentMinVerticalPos) && (rect.bottom < currentMaxVerticalPos)) {
      // need to move up to get it in view: move up just enough so that
      // entire rectangle is in view (or at least the first screen of
      // it).

      int farEnoughAbove;
      if (rect.height() > height) {
        // Scroll up to align screen with rectangle bottom
        farEnoughAbove = currentMaxVerticalPos - rect.bottom;
      } else {
        // Align entire rect at top of screen
        farEnoughAbove = currentMinVerticalPos - rect.top;
      }

      // make sure we aren't scrolling any further than the top our content
      int yDistToEndOfPage = -getScrollY();
      scrollYDelta = Math.max(-farEnoughAbove, yDistToEndOfPage);
    }
    return scrollYDelta;
  }

  /**
   * Returns 0 when the content fits or the request is negative; otherwise the request, capped so
   * that the end of the view does not pass the end of the content.
   */
  private int clampScroll(int x, int viewSize, int contentSize) {
    if (viewSize < contentSize && x >= 0) {
      if ((viewSize + x) > contentSize) {
        return contentSize - viewSize;
      } else {
        return x;
      }
    } else {
      return 0;
    }
  }

  /**
   * Called from onTouchEvent when a gesture ends faster than 1000 px/s on an axis, with this
   * popover as the argument.
   */
  public interface SwipeListener {
    public void onSwipeUp(View v);
    public void onSwipeDown(View v);
    public void onSwipeRight(View v);
    public void onSwipeLeft(View v);
  }
}
