/*
 * Hosts a stack of panels in one of four container arrangements, chosen from the controller's
 * panel count, scroll settings and content size: panels placed directly in this layout, a two-way
 * scroll view, a paging view, or a paging view whose page scrolls. The constructor measures the
 * panels, picks the type, builds the matching container and, for embedded panels, adds a page
 * indicator last so it sits above them. Panels arrive through addChild on whichever ChildContainer
 * getPanelParent returns, and most paths that add a panel, loading view or preview also re-select
 * the indicator item. Page settles and indicator taps become navigation links through
 * manipulateDelegate, and resetContainer later moves the current panel between scrolling and
 * non-scrolling containers when its size changes.
 */
package com.ralrerix.android.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.ralrerix.android.keyboard.TaskExecutor;
import com.ralrerix.android.keyboard.UiThread;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.ControllerNode;
import com.ralrerix.android.ui.controller.PanelStackController;
import com.ralrerix.android.utils.StyleUtils;

import java.io.File;

public class PanelStackView extends SimplifiedRelativeLayout
    implements ChildContainer, PagingScrollView.PageListener,
    ContainerView.ScrollListener,
    CircleIndicator.OnCircleItemSelectedListener
{

    /**
     * The four ways panels can be hosted; the chosen value decides which of pagingContainer and
     * scrollContainer exist and what getPanelParent and getExtraPanelsContainer return.
     */
    private static enum ContainerType
    {
        EnumPanelStackViewerAsContainer,
        EnumTwoDScrollViewAsContainer,
        EnumPagingScrollViewAsContainer,
        EnumPagingScrollViewWithTwoDScrollViewAsContainer;
    }
    /**
     * Colors handed to CircleIndicator; the scrim is a dark gray at alpha 0x7F, about half opaque.
     */
    final int blackColor = Color.argb(0xFF, 0, 0, 0);
    final int scrimColor = Color.argb(0x7F, 0x21, 0x21, 0x21);

    CircleIndicator circleIndicator;
    /**
     * Set once in the constructor from getContainerType; after that only resetContainer changes
     * it, and it must stay in step with the container views that actually exist.
     */
    ContainerType containerType;
    /**
     * Receives the navigation requests from onPageSettled and onSelectionChanged, so it must be
     * set through setManipulateDelegate before the user can settle on another page or tap the
     * indicator.
     */
    Commander.LinkHandler manipulateDelegate;
    /**
     * Panel size in pixels, computed by measurePanels and returned by the getters.
     */
    int panelHeight;
    int panelWidth;

    /**
     * Non-null only for the two paging types; many methods test it for null to tell paging layouts
     * from non-paging ones.
     */
    PagingScrollView pagingContainer;
    /**
     * Used only by the plain two-way scroll type; the paging-with-scroll type keeps its own
     * ScrollContentView inside pagingContainer instead of in this field.
     */
    ScrollContentView scrollContainer;
    /**
     * Page content holder for the plain paging type: a panel added to it is forwarded into
     * pagingContainer at the current slot rather than kept as a child of this holder.
     */
    public class PagingContentView extends SimplifiedRelativeLayout implements ChildContainer
    {
        public PagingContentView(Context context)
        {
            super(context);
        }

        @Override
        public void addChild(Clearable clearable)
        {
            PanelStackView panelStackViewer = PanelStackView.this;
            PanelStackView.this.addPagingPanel(clearable);
            panelStackViewer.selectIndicatorItem(panelStackViewer.getPanelStackViewerController().getCurrentPanelSlot());
        }

        @Override
        public void clearState()
        {
        }
    }

    /**
     * Scrolling holder used both as the standalone scroll container and as the scroll content of a
     * paging page; its addChild behaves according to the outer containerType.
     */
    public class ScrollContentView extends ContainerView implements ChildContainer
    {
        public ScrollContentView(Context context)
        {
            super(context);
        }

        @Override
        public void addChild(Clearable clearable)
        {
        	PanelStackView panelStackViewer = PanelStackView.this;
            // Under paging-with-scroll the panel goes to the paging container's current page;
            // under plain two-way scroll this view keeps exactly one child, so the old panel is
            // removed first. For any other type nothing is added here.
            if (panelStackViewer.containerType == ContainerType.EnumPagingScrollViewWithTwoDScrollViewAsContainer)
                panelStackViewer.addPagingPanel(clearable);
            else
            if (panelStackViewer.containerType == ContainerType.EnumTwoDScrollViewAsContainer)
            {
                removeAllViews();
                addView(PanelStackView.this.createPanelView(clearable));
            }
            // New content starts at the top-left instead of at the previous panel's scroll offset.
            scrollTo(0, 0);
            panelStackViewer.selectIndicatorItem(panelStackViewer.getPanelStackViewerController().getCurrentPanelSlot());
        }

        @Override
        public void clearState()
        {
        }
    }


    /**
     * Created lazily by updateBackground and reused, so the view's outline provider is not
     * replaced on every call.
     */
    ViewOutlineProvider outlineProvider;
    PanelStackController panelStackViewerController;
    /**
     * Draws the panel border; it is null for full-screen panels, which is why setBorderDrawable
     * and invalidateBorder check it first.
     */
    PanelBackgroundView borderView;

    public PanelStackView(Context context, PanelStackController controller)
    {
        super(context);
        panelStackViewerController = controller;
        // The border view is added before any container, so it stays lowest in drawing order.
        if (!panelStackViewerController.isFullScreenPanel()) {
            borderView = new PanelBackgroundView(context, controller);
            addView(borderView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        }
        measurePanels();
        // containerType is read by getPanelParent and by the inner views' addChild, so it is
        // assigned before any container is created.
        containerType = getContainerType();
        switch (containerType) {
        case EnumTwoDScrollViewAsContainer:
            addScrollContainer(context);
            break;
        case EnumPagingScrollViewAsContainer:
            addPagingView(context, false);
            break;
        case EnumPagingScrollViewWithTwoDScrollViewAsContainer:
            addPagingContainer(context);
            break;
        // For the direct type, panels are later added straight to this layout, so no container is
        // built.
        default:
            break;
        }
        // Only embedded panels get a page indicator. It is added after the container so it draws
        // above it, and its margins follow the controller's panel padding, as in
        // updateCircleLayout.
        if (controller.isEmbeddedPanel()) {
            Context ctx = getContext();
            int padding = StyleUtils.roundDpToPx(10.0f, ctx);
            circleIndicator = new CircleIndicator(ctx, getPanelStackViewerController().getPanelCount(), StyleUtils.roundDpToPx(4.0f, ctx), StyleUtils.roundDpToPx(3.0f, ctx), StyleUtils.roundDpToPx(16.0f, ctx), StyleUtils.roundDpToPx(5.0f, ctx), blackColor, scrimColor);
            circleIndicator.setPadding(padding, padding, padding, padding);
            circleIndicator.setOnCircleItemSelectedListener(this);
            // As high as the panels, which carry the default elevation, so it stays above them.
            circleIndicator.setElevation(StyleUtils.defaultElevation(ctx));
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(12);
            Rect panelPaddingRect = controller.getPanelPaddingRect();
            layoutParams.leftMargin = panelPaddingRect.left;
            layoutParams.rightMargin = panelPaddingRect.right;
            layoutParams.bottomMargin = panelPaddingRect.bottom;
            addView(circleIndicator, layoutParams);
        }
        setContentDescription("PanelStackViewer");
    }

    /**
     * Casts the widget to a View and applies the layout params that ScreenUtils computes for the
     * current panel parent; when those params are null, the view keeps its own.
     */
    private View createPanelView(Clearable clearable)
    {
        ViewGroup.LayoutParams layoutParams = ScreenUtils.createLayoutParams(clearable, (ViewGroup)getPanelParent(), getPanelStackViewerController());
        View panelView = null;
        if (clearable instanceof View) {
            panelView = (View) clearable;
        }
        if (layoutParams != null) {
            panelView.setLayoutParams(layoutParams);
        }
        return panelView;
    }

    /**
     * Uses the controller's panel scale as this view's elevation and writes it only when it
     * differs; does nothing where ScreenUtils reports no elevation support.
     */
    @SuppressLint("NewApi")
    private void updateElevation() {
        if (!ScreenUtils.supportsElevation()) {
            return;
        }
        float elevation = getPanelStackViewerController().getPanelScale();
        if (getElevation() != elevation) {
            setElevation(elevation);
        }
    }

    /**
     * Strips every child except the title bar, the indicator and the background view. The index
     * advances only past kept children, because removeViewAt shifts the next child into the same
     * index: with children [background, panel, indicator], the panel is removed at index 1, and
     * the indicator then moves to index 1 and is kept.
     */
    private void removeNonPanelViews()
    {
        int viewIndex = 0;
        while(true) {
            if(getChildCount() <= viewIndex)
                break;
            View childView = getChildAt(viewIndex);
            if((childView instanceof TitleBarView) || (childView instanceof CircleIndicator) || (childView instanceof PanelBackgroundView))
                viewIndex++;
            else
                removeViewAt(viewIndex);
        }
    }

    /**
     * Removes the views left in the panel parent (earlier panels, loading and preview views) but
     * the current panel's own view, the containers, the title bar, the indicator and the
     * background.
     */
    public void removePanelViews()
    {
        ControllerNode current = getPanelStackViewerController().getCurrentPanelView();
        Object keep = current != null ? current.getPrimaryView() : null;
        ViewGroup parent = (ViewGroup) getPanelParent();
        // Walking from the last child down lets removeViewAt run without shifting children not yet
        // visited. When there is no current panel, keep is null, so no view is spared on that
        // account.
        for (int i = parent.getChildCount() - 1; i >= 0; i--) {
            View child = parent.getChildAt(i);
            if (child != keep && child != pagingContainer && child != scrollContainer && !(child instanceof TitleBarView)
                    && !(child instanceof CircleIndicator) && !(child instanceof PanelBackgroundView))
                parent.removeViewAt(i);
        }
    }

    /**
     * Highlights slot i. When the indicator is a child of this layout but not the last one, it is
     * re-added at the end so panels added after it cannot draw over it. Without an indicator, as
     * for non-embedded panels, nothing happens.
     */
    private void selectIndicatorItem(int i)
    {
        if(circleIndicator != null)
        {
            circleIndicator.setSelectedItemIndex(i);
            if(circleIndicator.getParent() == this && indexOfChild(circleIndicator) != getChildCount() - 1)
            {
                removeView(circleIndicator);
                addView(circleIndicator);
            }
        }
    }

    /**
     * Re-reads whether container scrolling is allowed, which can re-enable paging that
     * onPageSettled switched off, then places the panel view on the page for the current slot.
     */
    private void addPagingPanel(Clearable widget)
    {
        setContainerAllowScroll(getPanelStackViewerController().isContainerScrollAllowed());
        pagingContainer.setContentPage(createPanelView(widget), panelStackViewerController.getCurrentPanelSlot());
    }

    /**
     * Creates the scroll container once and reuses it. It is detached from any earlier parent,
     * because a view can have only one parent, then emptied and attached to this layout with the
     * panel layout params.
     */
    private void addScrollContainer(Context context)
    {
        if(scrollContainer == null)
        {
            scrollContainer = new ScrollContentView(context);
            scrollContainer.setHorizontalScrollBarEnabled(true);
            scrollContainer.setOnScrollListener(this);
        }
        if(scrollContainer.getParent() != null)
            ((ViewGroup)scrollContainer.getParent()).removeView(scrollContainer);
        scrollContainer.removeAllViews();
        addView(scrollContainer, getPanelStackViewerController().createPanelLayoutParams(true));
    }

    /**
     * Shows a preview for slot i: as the paging container's transition page when paging, otherwise
     * as the only panel of the panel parent. A null view, which loadPanelPreview returns when no
     * cached image exists, is ignored entirely, including the indicator update.
     */
    private void addViewAt(View view, int i)
    {
        if(view != null)
        {
            if(pagingContainer != null)
                pagingContainer.setTransitionPage(view, i);
            else
            {
                ViewGroup viewGroup = (ViewGroup)getPanelParent();
                // Only when this layout is itself the parent are the fixed children kept and panel
                // layout params applied; a scroll container parent is simply emptied.
                if(viewGroup == this)
                {
                    removeNonPanelViews();
                    view.setLayoutParams(getPanelStackViewerController().createPanelLayoutParams(true));
                } else
                {
                    viewGroup.removeAllViews();
                }
                viewGroup.addView(view);
            }
            selectIndicatorItem(i);
        }
    }

    /**
     * The paging view is built without its own content view and then given a scrolling one; the
     * order matters because addPagingScrollContent does nothing while pagingContainer is null.
     */
    private void addPagingContainer(Context context)
    {
        addPagingView(context, true);
        addPagingScrollContent(context);
    }

    private void addPagingScrollContent(Context context)
    {
        if(pagingContainer != null)
        {
            ScrollContentView scrollContentView = new ScrollContentView(context);
            scrollContentView.setFillViewport(true);
            scrollContentView.setHorizontalScrollBarEnabled(true);
            scrollContentView.setOnScrollListener(this);
            scrollContentView.setLayoutParams(getPanelStackViewerController().createPanelLayoutParams(false));
            pagingContainer.setScrollContentView(scrollContentView);
            if(getPanelStackViewerController() != null)
            {
                // When the current panel already has a view with margin params, its left margin is
                // set to 0 once a scrolling page holds the panels.
                ControllerNode controllerNode = getPanelStackViewerController().getCurrentPanelView();
                if(controllerNode != null && (controllerNode.getPrimaryView() instanceof View))
                {
                    View panelView = (View)controllerNode.getPrimaryView();
                    if(panelView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)
                    {
                        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)panelView.getLayoutParams();
                        marginLayoutParams.leftMargin = 0;
                    }
                }
            }
        }
    }

    /**
     * A true scrollFlag means the page content will be a scroll view supplied by
     * addPagingScrollContent, so no PagingContentView is created here. The paging view is sized
     * for the panel count and added with panel layout params.
     */
    private void addPagingView(Context context, boolean scrollFlag)
    {
        pagingContainer = new PagingScrollView(context, getPanelStackViewerController().getPanelCount());
        RelativeLayout.LayoutParams layoutParams = panelStackViewerController.createPanelLayoutParams(true);
        if(!scrollFlag)
        {
            PagingContentView pagingContentView = new PagingContentView(context);
            pagingContainer.setContentView(pagingContentView);
        }
        pagingContainer.setPageListener(this);
        setContainerAllowScroll(getPanelStackViewerController().isContainerScrollAllowed());
        addView(pagingContainer, layoutParams);
    }

    public void measurePanels()
    {
        // The controller's dp size is cast to int first, dropping any fraction (300.8 dp becomes
        // 300 dp), then converted to scaled pixels and reduced by the controller's padding; the
        // width below follows the same steps.
        panelHeight = StyleUtils.roundDpToPxScaledInt((int)panelStackViewerController.getPanelHeightDp(), panelStackViewerController) - panelStackViewerController.getExtraVerticalPadding();
        panelWidth = StyleUtils.roundDpToPxScaledInt((int)panelStackViewerController.getPanelWidth(), panelStackViewerController) - panelStackViewerController.getHorizontalPadding();
    }

    /**
     * Direct-container path: replaces any earlier panel in this layout with the new one, keeps the
     * title bar, indicator and background, then moves the indicator back on top.
     */
    @Override
    public void addChild(Clearable widget)
    {
        removeNonPanelViews();
        addView(createPanelView(widget));
        selectIndicatorItem(getPanelStackViewerController().getCurrentPanelSlot());
    }

    @Override
    public void clearState()
    {
    }

    public void setContainerAllowScroll(boolean allowScroll)
    {
        if(pagingContainer != null)
            pagingContainer.setAllowScroll(allowScroll);
    }

    public PanelStackController getPanelStackViewerController()
    {
        return panelStackViewerController;
    }

    public void setPanelStackViewerController(PanelStackController controller)
    {
        panelStackViewerController = controller;
    }

    /**
     * Returns where panels are added for the current type: this layout for the direct type, the
     * scroll container, or the content view held by pagingContainer. The casts rely on the
     * constructor or resetContainer having installed the matching content view.
     */
    public ChildContainer getPanelParent()
    {
        ChildContainer childContainer = this;
        switch (containerType)
        {
            case EnumTwoDScrollViewAsContainer:
                childContainer = scrollContainer;
                break;

            case EnumPagingScrollViewWithTwoDScrollViewAsContainer:
                childContainer = (ScrollContentView) pagingContainer.getScrollContentView();
                break;

            case EnumPagingScrollViewAsContainer:
                childContainer = (PagingContentView) pagingContainer.getContentView();
                break;
        }
        return childContainer;
    }

    /**
     * Shows a centered spinner, 80 by 80 pixels, across slot i while panel i loads. It replaces
     * the panel the same way addViewAt does, except that when paging it becomes the content page
     * instead of the transition page.
     */
    public void setLoadingViewAt(int i)
    {
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER);
        ProgressBar progressBar = new ProgressBar(getContext());
        linearLayout.addView(progressBar, new LinearLayout.LayoutParams(80, 80));
        progressBar.setVisibility(ProgressBar.VISIBLE);
        linearLayout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if(pagingContainer != null)
            pagingContainer.setContentPage(linearLayout, i);
        else
        {
            ViewGroup viewGroup = (ViewGroup)getPanelParent();
            if(viewGroup == this)
            {
                removeNonPanelViews();
                linearLayout.setLayoutParams(getPanelStackViewerController().createPanelLayoutParams(true));
            } else
            {
                viewGroup.removeAllViews();
            }
            viewGroup.addView(linearLayout);
        }
        selectIndicatorItem(i);
    }

    /**
     * Runs only when the controller allows cached renders. The image is decoded on a TaskExecutor
     * thread and attached on the UI thread, where view changes belong; i is final so both
     * runnables can capture it.
     */
    public void setPreviewAt(final int i)
    {
        if(getPanelStackViewerController().isCacheRenderAllowed())
        {
            TaskExecutor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    final LinearLayout widget = loadPanelPreview(i);
                    UiThread.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            addViewAt(widget, i);
                        }
                    });
                }
            });
        }
    }

    /**
     * Loads cached previews for the pages before and after i into the paging container and skips
     * indexes out of range: with i = 0 and three panels, only the next page is set, from panel 1.
     * Decoding runs on the calling thread, and a page can receive null when no cache exists.
     * Without paging, nothing happens.
     */
    public void setNeighborPreviews(int i)
    {
        if(pagingContainer != null)
        {
            if(i > 0)
            {
                LinearLayout layout = loadPanelPreview(i - 1);
                pagingContainer.setPreviousPage(layout);
            }
            int next = i + 1;
            if(next < getPanelStackViewerController().getPanelCount())
            {
                LinearLayout layout = loadPanelPreview(next);
                pagingContainer.setNextPage(layout);
            }
        }
    }

    /**
     * Builds a full-size layout holding the cached image of panel i, scaled by the factor the
     * controller cached under the file's name; returns null when either the file or that scale is
     * missing.
     */
    final LinearLayout loadPanelPreview(int i)
    {
        File file = getPanelStackViewerController().getPanelImageFile(i, null);
        Integer scale = panelStackViewerController.getCachedPanelScale(file != null ? file.getName() : null);
        LinearLayout layout = null;
        if(scale != null && file != null)
        {
            ImageView imageView = new ImageView(getContext());
            setPreviewImage(imageView, file, scale.intValue());
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            layout = new LinearLayout(getContext());
            layout.addView(imageView);
            layout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        return layout;
    }

    /**
     * Decodes with ARGB_4444, two bytes per pixel, and sizes the image view to the scaled-up
     * bitmap, so a 200 by 150 bitmap with scale 2 gets 400 by 300 layout params. If the decode
     * fails, the view gets neither an image nor params.
     */
    private void setPreviewImage(ImageView view, File file, int scale)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_4444;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (bitmap == null)
            return;
        view.setLayoutParams(new LinearLayout.LayoutParams(bitmap.getWidth() * scale, bitmap.getHeight() * scale));
        view.setImageBitmap(bitmap);
    }

    public void setBorderDrawable(Drawable drawable)
    {
        if(borderView != null)
            borderView.setBorderDrawable(drawable);
    }

    public void invalidateBorder()
    {
        if(borderView != null)
            borderView.postInvalidate();
    }

    public void setManipulateDelegate(Commander.LinkHandler linkHandler)
    {
        manipulateDelegate = linkHandler;
    }

    /**
     * Content overflows when the current panel's rect is taller than the panel height (the whole
     * view height for full-screen panels) or wider than the stack's view rect. Overflow leads to
     * scrolling only with text overflow enabled, while document panel mode always does, because &&
     * binds before ||; a 400-high panel holding a 600-high rect gives true when text overflow is
     * on.
     */
    public boolean shouldUseScroll()
    {
        PanelStackController panelStackController = getPanelStackViewerController();
        ControllerNode controllerNode = panelStackController.getCurrentPanelView();
        float panelHeightDp;
        boolean flag = false;
        RectF rectF = controllerNode.getViewRect();
        RectF bound = panelStackController.getViewRect();
        if(panelStackController.isFullScreenPanel())
            panelHeightDp = bound.height();
        else
            panelHeightDp = panelStackController.getPanelHeightDp();
        if(panelHeightDp < rectF.height())
            flag = true;
        if(bound.width() < rectF.width())
            flag = true;
        return panelStackController.isTextOverflowEnabled() && flag || panelStackController.isDocumentPanelMode();
    }

    /**
     * True for every type except the direct one, plain paging included.
     */
    public boolean hasScrollContainer()
    {
        return containerType != ContainerType.EnumPanelStackViewerAsContainer;
    }

    public int getPanelHeightInPixel()
    {
        return panelHeight;
    }

    public int getPanelWidthInPixel()
    {
        return panelWidth;
    }

    public void refreshPaging()
    {
        if(pagingContainer != null)
            pagingContainer.removeTransitionPage();
    }

    public boolean isPagingActive()
    {
        return pagingContainer != null && pagingContainer.isScrolledOffPage();
    }

    /**
     * True while a page switch is under way (the paging container is between pages).
     */
    public boolean isAnimating()
    {
        return isPagingActive();
    }

    /**
     * True when panels are paged horizontally (either paging container type).
     */
    public boolean isHorizontalPaging()
    {
        return containerType == ContainerType.EnumPagingScrollViewAsContainer
                || containerType == ContainerType.EnumPagingScrollViewWithTwoDScrollViewAsContainer;
    }

    /**
     * Re-applies the indicator layout and lays the panels out again after their sizes changed.
     */
    public void layoutPanels()
    {
        updateCircleLayout();
        requestLayout();
    }

    /**
     * The current panel finished rendering: its neighbours' cached previews can be shown.
     */
    public void onPanelRendered()
    {
        setNeighborPreviews(getPanelStackViewerController().getCurrentPanelIndex());
    }

    /**
     * Because ?: binds looser than || and &&, the first test is document mode, or more than one
     * panel with container scrolling allowed. That test picks a paging type, otherwise a
     * non-paging one, and shouldUseScroll then decides whether a scroll view is added. Three
     * panels with scrolling allowed and content that fits give plain paging; one panel with
     * overflowing content and text overflow on gives the two-way scroll type.
     */
    public ContainerType getContainerType()
    {
        PanelStackController panelStackController = getPanelStackViewerController();
        ContainerType containerType = panelStackController.isDocumentPanelMode() ||
            panelStackController.getPanelCount() > 1 &&
                panelStackController.isContainerScrollAllowed() ?
                shouldUseScroll() ?
                ContainerType.EnumPagingScrollViewWithTwoDScrollViewAsContainer :
                ContainerType.EnumPagingScrollViewAsContainer :
                    shouldUseScroll() ?
                        ContainerType.EnumTwoDScrollViewAsContainer :
                            ContainerType.EnumPanelStackViewerAsContainer;

        return containerType;
    }

    /**
     * Returns the container view for the current type: null for the direct type, and the paging
     * view itself for both paging types.
     */
    public FrameLayout getExtraPanelsContainer() {
        FrameLayout frameLayout;
        switch (containerType) {
        case EnumPanelStackViewerAsContainer:
        default:
            frameLayout = null;
            break;
        case EnumTwoDScrollViewAsContainer:
            frameLayout = scrollContainer;
            break;
        case EnumPagingScrollViewAsContainer:
        case EnumPagingScrollViewWithTwoDScrollViewAsContainer:
            frameLayout = pagingContainer;
            break;
        }
        return frameLayout;
    }

    /**
     * Works only where elevation is supported and reuses the current GradientDrawable when there
     * is one. A filled current slot with an opaque background gets white plus a rectangular
     * outline matching the view's size, which shapes the elevation shadow. Otherwise the fill
     * turns transparent and the outline provider is removed, so no shadow is cast. The elevation
     * is then synced from the panel scale.
     */
    @SuppressLint("NewApi")
    public void updateBackground()
    {
        PanelStackController panelStackController = getPanelStackViewerController();
        if(ScreenUtils.supportsElevation() && panelStackController != null)
        {
            Drawable background = getBackground();
            GradientDrawable drawable = null;
            if(background instanceof GradientDrawable)
                drawable = (GradientDrawable) background;
            if(drawable == null)
                drawable = new GradientDrawable();
            if(panelStackController.isPanelFilledAt(panelStackController.getCurrentPanelSlot()) && !panelStackController.isBackgroundTransparent())
            {
                drawable.setColor(Color.WHITE);
                if(outlineProvider == null)
                {
                    outlineProvider = new ViewOutlineProvider()
                    {
                        @Override
                        public void getOutline(View view, Outline outline)
                        {
                            outline.setRect(new Rect(0, 0, view.getWidth(), view.getHeight()));
                        }
                    };
                }
                if(getOutlineProvider() != outlineProvider)
                    setOutlineProvider(outlineProvider);
            } else
            {
                drawable.setColor(Color.TRANSPARENT);
                setOutlineProvider(null);
            }
            setBackgroundDrawable(drawable);
            updateElevation();
        }
    }

    /**
     * When either scroll content view starts scrolling, any panel selection is dismissed through
     * the controller.
     */
    @Override
    public void onScrollStarted(ContainerView containerView)
    {
        getPanelStackViewerController().dismissPanelSelection();
    }

    /**
     * The end of a scroll hands control to the controller's closePanelStack.
     */
    @Override
    public void onScrollEnded(ContainerView containerView)
    {
        getPanelStackViewerController().closePanelStack();
    }

    @Override
    public void onPageChanged(int i) {

    }

    @Override
    public void onPageScrolling() {

    }

    /**
     * Settling on the page that is already current does nothing. Otherwise paging is switched off
     * until a new panel arrives through addPagingPanel, and the delegate follows a link to the
     * current panel section with the page index as text, such as "2" for the third page.
     */
    @Override
    public void onPageSettled(int i)
    {
        pagingContainer.getCurrentItem();
        if (i == getPanelStackViewerController().getCurrentPanelIndex())
        {
            return;
        } else
        {
            setContainerAllowScroll(false);
            manipulateDelegate.handleLink(getPanelStackViewerController().getCurrentPanelSection(), Integer.toString(i), null);
            return;
        }
    }

    /**
     * Handles an indicator tap. With paging it takes the same path as a settled page, including
     * the check against the current index; without paging it links directly, even to the current
     * page.
     */
    @Override
    public void onSelectionChanged(int i)
    {
        if(pagingContainer != null)
        {
            onPageSettled(i);
        } else
        {
            manipulateDelegate.handleLink(getPanelStackViewerController().getCurrentPanelSection(), Integer.toString(i), null);
        }
    }

    /**
     * Re-applies full width, wrap-content height, the bottom rule and margins from the panel
     * padding, reusing the existing params when they are RelativeLayout params. It is skipped when
     * the indicator is missing or is not a child of this layout.
     */
    public void updateCircleLayout()
    {
        if(circleIndicator != null)
        {
            if(circleIndicator.getParent() == this)
            {
                PanelStackController panelStackController = getPanelStackViewerController();
                RelativeLayout.LayoutParams layoutParams;
                if(circleIndicator.getLayoutParams() instanceof RelativeLayout.LayoutParams)
                {
                    layoutParams = (RelativeLayout.LayoutParams) circleIndicator.getLayoutParams();
                    layoutParams.width = LayoutParams.MATCH_PARENT;
                    layoutParams.height = LayoutParams.WRAP_CONTENT;
                } else
                {
                    layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                }
                layoutParams.addRule(12);
                Rect rect = panelStackController.getPanelPaddingRect();
                layoutParams.leftMargin = rect.left;
                layoutParams.rightMargin = rect.right;
                layoutParams.bottomMargin = rect.bottom;
                updateViewLayout(circleIndicator, layoutParams);
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Children get the event first. Only an event whose action code is 0 then triggers the
        // controller's document refresh, and the dispatch result is returned unchanged.
        boolean flag = super.dispatchTouchEvent(ev);
        if (0 == ev.getAction()) {
            panelStackViewerController.handleDocumentRefresh();
        }
        return flag;
    }

    @Override
    protected void onMeasure(int j, int k) {
        super.onMeasure(j, k);
    }

    /**
     * Moves the current panel between a scrolling and a non-scrolling container when
     * shouldUseScroll no longer matches containerType; paging is never started or stopped here.
     * Returns early when there is no current panel, in document mode, or when text overflow is
     * off.
     */
    public void resetContainer() {
        PanelStackController panelstackviewercontroller = getPanelStackViewerController();
        ControllerNode cn = panelstackviewercontroller == null ? null : panelstackviewercontroller.getCurrentPanelView();
        if (cn == null) {
            return;
        }
        if (panelstackviewercontroller.isDocumentPanelMode() || !panelstackviewercontroller.isTextOverflowEnabled()) {
            return;
        }
        boolean flag = false;
        int size = panelstackviewercontroller.getCurrentPanelIndex();
        boolean flag1 = shouldUseScroll();
        switch (containerType) {
        case EnumPanelStackViewerAsContainer: {
            // Direct to two-way scroll: the first PanelViewerView child is taken out, the scroll
            // container is attached, and the panel is re-added with its width and height as frame
            // params.
            if (flag1) {
                View view = null;
                int j = 0;
                while (j < getChildCount()) {
                    View child = getChildAt(j);
                    if (child instanceof PanelViewerView) {
                        view = child;
                        break;
                    }
                    j++;
                }
                removeView(view);
                addScrollContainer(getContext());
                if (view != null) {
                    ViewGroup.LayoutParams layoutparams = view.getLayoutParams();
                    scrollContainer.addView(view, new android.widget.FrameLayout.LayoutParams(layoutparams.width, layoutparams.height));
                }
                containerType = ContainerType.EnumTwoDScrollViewAsContainer;
                flag = true;
            }
            break;
        }
        case EnumTwoDScrollViewAsContainer: {
            // Two-way scroll back to direct: the scroll container's single child returns to this
            // layout with panel layout params, and the scroll container is detached.
            if (!flag1) {
                View view1 = scrollContainer.getChildAt(0);
                scrollContainer.removeView(view1);
                removeView(scrollContainer);
                if (view1 != null) {
                    addView(view1, panelstackviewercontroller.createPanelLayoutParams(true));
                }
                containerType = ContainerType.EnumPanelStackViewerAsContainer;
                flag = true;
            }
            break;
        }
        case EnumPagingScrollViewAsContainer: {
            // Paging to paging-with-scroll: the current page view is re-added at the current index
            // inside the new scroll content.
            if (flag1) {
                View view2 = pagingContainer.getCurrentItem();
                pagingContainer.removeCurrentItem();
                addPagingScrollContent(getContext());
                if (view2 != null) {
                    pagingContainer.setContentPage(view2, size);
                }
                containerType = ContainerType.EnumPagingScrollViewWithTwoDScrollViewAsContainer;
            }
            break;
        }
        case EnumPagingScrollViewWithTwoDScrollViewAsContainer:
            // The reverse switch drops the scroll content, installs a PagingContentView if none is
            // present, then restores the page view at the current index.
            if (!flag1) {
                View view3 = pagingContainer.getCurrentItem();
                pagingContainer.removeCurrentItem();
                pagingContainer.setScrollContentView(null);
                if (!(pagingContainer.getContentView() instanceof PagingContentView)) {
                    PagingContentView pagingcontentview = new PagingContentView(getContext());
                    pagingContainer.setContentView(pagingcontentview);
                }
                if (view3 != null) {
                    pagingContainer.setContentPage(view3, size);
                }
                containerType = ContainerType.EnumPagingScrollViewAsContainer;
            }
            break;
        }
        // Only the two non-paging switches set flag, because they add or move a child of this
        // layout that could cover the indicator.
        if (flag) {
            selectIndicatorItem(getPanelStackViewerController().getCurrentPanelSlot());
        }
        return;
    }

}
