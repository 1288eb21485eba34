/*
 * A vertical LinearLayout that holds one content view, placed either directly in itself or inside
 * a ContainerView scroll container, plus an optional header at index 0. needScroll decides the
 * placement when content is added, and setNeedScroll moves existing content between the two. The
 * container's scrollbars start disabled and are turned on once scrolling begins. childView always
 * refers to the most recently added content.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Vertical layout hosting a single content view, optionally wrapped in a
 * scroll container, with an optional header view on top.
 */
public class ScrollingPanelLayout extends LinearLayout implements ChildContainer, ContainerView.ScrollListener
{
    private com.ralrerix.android.ui.controller.ViewController panelController;
    private ContainerView scrollContainer;
    private View childView;
    /**
     * Defaults to true, so the first addContentView wraps the content in a scroll container unless
     * setNeedScroll(false) was called before.
     */
    private boolean needScroll = true;

    public ScrollingPanelLayout(Context context, com.ralrerix.android.ui.controller.ViewController controller)
    {
        this(context, null, controller);
    }

    public ScrollingPanelLayout(Context context, AttributeSet attrs, com.ralrerix.android.ui.controller.ViewController controller)
    {
        super(context, attrs, 0);
        panelController = controller;
        initVertical();
    }

    private void initVertical()
    {
        setOrientation(LinearLayout.VERTICAL);
    }

    @Override
    public void addChild(Clearable c)
    {
        // The Clearable must be a View, or the cast fails. Layout params come from the controller.
        addContentView((View)c, panelController.getLayoutParams());
    }

    public boolean hasScrollContainer()
    {
        // A container that exists but is attached elsewhere, or not attached at all, counts as
        // absent.
        return this.scrollContainer != null && this.scrollContainer.getParent() == this;
    }

    public View getVizChild()
    {
        return childView;
    }

    public void setNeedScroll(boolean need)
    {
        this.needScroll = need;
        // Turning scrolling off detaches the child by emptying the container and removing it. The
        // child is then re-added through addChild, and with needScroll now false and the container
        // null, it goes directly into this layout.
        if(!need && scrollContainer != null && scrollContainer.getParent() == this)
        {
            scrollContainer.removeAllViews();
            removeView(scrollContainer);
            scrollContainer = null;
            if(childView != null)
            {
                addChild((Clearable)childView);
            }
        }

        // A container is created when none exists or the current one is detached. The child is
        // taken from its current parent first, because a View with a parent cannot be added to
        // another one.
        if(need && (scrollContainer == null || scrollContainer.getParent() == null))
        {
            scrollContainer = new ContainerView(getContext());
            scrollContainer.setVerticalScrollBarEnabled(false);
            scrollContainer.setHorizontalScrollBarEnabled(false);
            scrollContainer.setOnScrollListener(this);

            LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

            // The container goes at the end, so a header already at index 0 stays above it.
            addView(scrollContainer, lp);
            scrollContainer.setFillViewport(true);
            if(childView != null)
            {
                if(childView.getParent() instanceof ViewGroup)
                {
                    ((ViewGroup)childView.getParent()).removeView(childView);
                }
                // Uses the controller's params when given, and the container's default params
                // otherwise.
                ViewGroup.LayoutParams params = panelController.getLayoutParams();
                if(params == null)
                {
                    scrollContainer.addView(childView);
                }
                else
                {
                    scrollContainer.addView(childView, params);
                }
            }
        }
    }
    @Override
    public void onScrollStarted(ContainerView container)
    {
        // Scrollbars turn on at the first scroll and are never turned off here, since
        // onScrollEnded is empty.
        container.setHorizontalScrollBarEnabled(true);
        container.setVerticalScrollBarEnabled(true);
    }

    @Override
    public void onScrollEnded(ContainerView container)
    {

    }

    @Override
    public void clearState()
    {

    }

    public void addContentView(View view, ViewGroup.LayoutParams params)
    {
        // Creates the container lazily, in the same way as setNeedScroll. If scrollContainer is
        // set but detached, hasScrollContainer is false and the view goes directly into this
        // layout.
        if(scrollContainer == null && needScroll)
        {
            scrollContainer = new ContainerView(getContext());
            scrollContainer.setVerticalScrollBarEnabled(false);
            scrollContainer.setHorizontalScrollBarEnabled(false);
            scrollContainer.setOnScrollListener(this);

            LinearLayout.LayoutParams lp =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

            addView(scrollContainer, lp);
            scrollContainer.setFillViewport(true);
        }
        if(this.hasScrollContainer())
        {
            if(params == null)
            {
                scrollContainer.addView(view);
            }
            else
            {
                scrollContainer.addView(view, params);
            }
        }
        else
        {
            if(params == null)
            {
                addView(view);
            }
            else
            {
                addView(view, params);
            }
        }
        // Any previous content view is not removed here, so calling this again adds a second view
        // and only the newest is tracked.
        childView = view;
    }

    public void addHeaderView(TitleBarView headerView, int rowHeight)
    {
        // A null header is ignored. Otherwise the header goes in at index 0 at full width and a
        // fixed height of rowHeight.
        if (headerView != null)
        {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, rowHeight);
            addView(headerView, 0, layoutParams);
        }
    }
}
