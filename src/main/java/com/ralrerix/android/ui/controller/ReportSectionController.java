/*
 * Controls one report section. It reads grow, shrink and maximum-size settings from the model's
 * bounds node and computes its content rectangle from its expanded children in onAttach; it builds
 * a SubsectionViewer with the section background in onPause. postAction reloads those settings and
 * runs a full layout when any of them changed. isExpanded hides a hide-if-empty section that has
 * no expanded child. applyParams refreshes the background and visibility; if the section is not
 * rendered yet but is now expanded, it unregisters its children, renders, and at phase 100
 * registers them again, lays out and dispatches the HANDLE_EVENT_CALLBACK listener.
 */
package com.ralrerix.android.ui.controller;

import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrerix.android.filter.model.BaseNode;
import com.ralrerix.android.filter.model.FlaggedNode;
import com.ralrerix.android.filter.model.Geometry;
import com.ralrerix.android.filter.model.NodeType;
import com.ralrerix.android.document.model.ReportContentNode;
import com.ralrerix.android.filter.model.SectionType;
import com.ralrerix.android.ui.view.SubsectionViewer;
import com.ralrerix.android.utils.StyleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ReportSectionController extends DefaultViewerController
{
    /**
     * loadSettings copies these from canGrow, canShrink, canGrowHorizontal and
     * canShrinkHorizontal; onAttach uses them to decide whether the children's extent replaces the
     * inner height and width.
     */
    boolean fitContentWidth;
    boolean fitContentHeight;
    boolean autoWidth;
    boolean autoHeight;
    /**
     * Set by updateVisibility from isHideIfEmpty; while true, isExpanded also needs at least one
     * expanded child.
     */
    boolean collapsed;

    /**
     * While either flag is set, onAttach leaves the content rectangle of a non-top-level section
     * as it is.
     */
    private boolean resizing = false;
    private boolean layoutPending = false;
    /**
     * Fixed once in the constructor; when true, onAttach forces fitContentWidth and ignores
     * maxHeight.
     */
    boolean sectionDetails = false;

    /**
     * 0 means no limit: onAttach clamps the height only when maxHeight is positive, and maxWidth
     * is only compared in postAction.
     */
    int maxHeight = 0;
    int maxWidth = 0;

    /**
     * Settings load first, then sectionDetails is set from the parent's bounds; unlike the flags,
     * sectionDetails is not reloaded by postAction.
     */
    ReportSectionController(Commander commander, BaseNode node)
    {   
        super(commander, node);
        loadSettings();
        
        BaseNode parent = getModel().getParent();
        
        if ((parent != null) && 
                (parent.getBounds().getType() == NodeType.DssRWNodeSection) && 
                (parent.getBounds().getSectionType() == SectionType.DssRWSectionDetails))
        {
            this.sectionDetails = true;
        }
    }
    
    private void loadSettings()
    {
        // When the bounds node is null, every flag defaults to true and both maxima to 0.
        FlaggedNode binding = (FlaggedNode) this.getModel().getBounds();
        if (binding != null)
        {
            this.fitContentWidth = binding.canGrow();
            this.fitContentHeight = binding.canShrink();
            this.autoWidth = binding.canGrowHorizontal();
            this.autoHeight = binding.canShrinkHorizontal();
            this.maxHeight = binding.getMaxHeight();
            this.maxWidth = binding.getMaxWidth();
        }
        else
        {
            this.fitContentWidth = true;
            this.fitContentHeight = true;
            this.autoWidth = true;
            this.autoHeight = true;
            this.maxHeight = 0;
            this.maxWidth = 0;
        }
    }

    @Override
    public void onAttach()
    {
        // A top-level section takes the largest right and bottom of its expanded children,
        // measured from the origin; children ending at (100, 40) and (60, 90) give a 100 by 90
        // rectangle.
        if (isTopLevel())
        {
            float height = 0;
            float width = 0;
            
            for (ViewController v : getChildren())
            {
                RectF bounds = v.getContentRect();
                if (bounds != null && (v.isExpanded()))
                {
                    height = Math.max(height, bounds.bottom);
                    width = Math.max(width, bounds.right);
                }
            }
            setContentRect(new RectF(0, 0, width, height));
        }
        else if (!this.isResizing() && !this.isLayoutPending())
        {
            // Local copies let the details-section override apply without changing the stored
            // settings.
            boolean fitContentWidth = this.fitContentWidth;
            boolean fitContentHeight = this.fitContentHeight;
            boolean autoWidth = this.autoWidth;
            boolean autoHeight = this.autoHeight;
            float maxHeight = this.maxHeight;
            if (this.isSectionDetails())
            {
                fitContentWidth = true;
                maxHeight = 0;
            }  
            
            RectF innerBounds = this.getInnerBounds();
            float height = innerBounds.height();
            float width = innerBounds.width();
            
            float fixedHeight = 0;
            float fixedWidth = 0;
            
            // extent of the expanded children
            for (ViewController v : getChildren())
            {
                RectF bounds = v.getContentRect();
                if (bounds != null && (v.isExpanded()))
                {
                    fixedHeight = Math.max(fixedHeight, bounds.bottom);
                    fixedWidth = Math.max(fixedWidth, bounds.right);
                }
            }
            
            // Example: inner height 200 and children reaching 150 gives 150 when only
            // fitContentHeight is set and stays 200 when only fitContentWidth is set; children
            // reaching 250 with fitContentWidth give 250.
            if ((fitContentWidth && fitContentHeight) || 
                (fitContentHeight && fixedHeight < height) || 
                (fitContentWidth && fixedHeight > height))
            {
                height = fixedHeight;
            }
            // Continuing the example, 250 with maxHeight 220 is clamped to 220; the clamp needs
            // fitContentWidth.
            if (fitContentWidth && (maxHeight > 0) && height > maxHeight)
            {
                height = maxHeight;
            }
            // Example: inner width 300 with children reaching 350 becomes 350 when autoHeight is
            // false; with autoHeight set and children reaching 250, it shrinks to 250.
            if ((autoWidth && autoHeight) || (autoHeight && fixedWidth < width) || (!autoHeight && fixedWidth > width))
            {
                width = fixedWidth;
            }

            // The rectangle keeps the inner bounds' top-left corner; only its width and height
            // change.
            this.setContentRect(new RectF(innerBounds.left,
                                          innerBounds.top,
                                          innerBounds.left + width,
                                          innerBounds.top + height));

        }
    }
    
    /**
     * Reads the bounds node on every call rather than the cached fields. With canGrow set, the
     * result is the max height when it is positive, otherwise 0, and never the current inner
     * height.
     */
    public float getContentHeight()
    {
        FlaggedNode bounds = (FlaggedNode) getModel().getBounds();
        boolean fitContent = bounds.canGrow();                
        float maxHeight = bounds.getMaxHeight();
        
        float contentHeight = 0;
        
        RectF innerBounds = this.getInnerBounds();
        if (fitContent)
        {
        	contentHeight = maxHeight > 0 ? maxHeight : 0;
        }
        else
        {
        	contentHeight = innerBounds.height();
        }
        
     	return contentHeight;
    }

    /**
     * Returns the inner height only when canShrink is false; otherwise it returns 0.
     */
    public float getFixedHeight()
    {
        float fixedHeight = 0;
        FlaggedNode bounds = (FlaggedNode) getModel().getBounds();
        boolean fixHeight = bounds.canShrink();
            
        RectF innerBounds = this.getInnerBounds();
        if (!fixHeight)
        {
            fixedHeight = innerBounds.height();
        }
     	return fixedHeight;
    }

    public boolean isLayoutPending()
    {
        return layoutPending;
    }

    public boolean isSectionDetails()
    {
        return sectionDetails;
    }

    public boolean isResizing()
    {
        return resizing;
    }   

    public void requestRefresh()
    {
        this.refresh();
    }

    @Override
    public void postAction(Runnable postAction, boolean requiresLayout)
    {
        // The base class always gets requiresLayout false; this override decides for itself when
        // postAction runs.
        super.postAction(postAction, false);

        // if anything changed, we'll want to do a full layout
        boolean fitContentWidth = this.fitContentWidth;
        boolean fitContentHeight = this.fitContentHeight;
        boolean autoWidth = this.autoWidth;
        boolean autoHeight = this.autoHeight;
        
        int maxHeight = this.maxHeight;
        int maxWidth = this.maxWidth;
        
        // The old values were captured above, so a change in any of the six settings after the
        // reload triggers a single full layout.
        this.loadSettings();

        if (fitContentWidth != this.fitContentWidth ||
                fitContentHeight != this.fitContentHeight ||
                autoWidth != this.autoWidth ||
                autoHeight != this.autoHeight ||
                maxHeight != this.maxHeight ||
                maxWidth != this.maxWidth)
        {
            this.layout();
        }
        
        // The runnable runs on the calling thread, after any layout, and only when the caller
        // asked for layout.
        if ((requiresLayout == true) && (postAction != null))
        {
            postAction.run();
        }
    }
    
    @Override
    public boolean isExpanded()
    {
        // When not collapsed, the result is the base state. When collapsed, an expanded
        // FlowLayoutController child counts only if it has children of its own.
        boolean baseExpanded = super.isExpanded();
        boolean noContent = this.collapsed;
        
        if (this.collapsed)
        {
            List<ViewController> controllers = this.getChildren();
            
            for (int i = 0; (controllers != null) && (i < controllers.size()); i++)
            {
                ViewController controller = controllers.get(i);
                if (controller instanceof FlowLayoutController)
                {
                    int count = ((FlowLayoutController) controller).getChildren().size();
                    if (count > 0 && controller.isExpanded())
                    {
                        noContent = false;
                        break;
                    }
                }
                else if (controller.isExpanded())
                {
                    noContent = false;
                    break;
                }
            }
        }
        
        return (baseExpanded && !noContent);
    }
    
    
    public void setLayoutPending(boolean layoutPending)
    {
        this.layoutPending = layoutPending;
    }

    public void setResizing(boolean resizing)
    {
        this.resizing = resizing;
    }

    @Override
    public void onPause()
    {
        AppCompatActivity activity = getCommander().getActivity();
        SubsectionViewer view = new SubsectionViewer(activity, this);
        // The style is looked up with the model's background format key; with no match, the view
        // keeps its default background.
        Geometry style = this.getModel().getBounds().getAttribute(((ReportContentNode) getModel()).getBackgroundFormatKey());
        if (style != null)
        {
            Drawable bkgd = StyleUtils.buildBackground(style, activity);
            view.setBackgroundDrawable(bkgd);
        }
        
        // The view is set before it is added to the container, and updateElevation runs last.
        setView(view);
        getLayout().addChild(view);
        this.updateElevation();
    }

    @Override
    public void relayout()
    {
        // A parent inside a group-by layout gets its rectangle from FlowLayoutController; otherwise the
        // view is fitted to the width. Either way, refreshView follows.
        if (FlowLayoutController.isGroupBy((ViewController) getParent()))
        {
            FlowLayoutController.updateLayoutRect(this);
        }
        else
        {
            fitViewToWidth();
        }
        refreshView();
    }

    @Override
    public void updateVisibility()
    {
        super.updateVisibility();
        // With no bounds node, the section is never collapsed.
        FlaggedNode binding = (FlaggedNode) getModel().getBounds();
        if (binding != null)
        {
            // The collapsed flag is read from isHideIfEmpty, after the base state has loaded.
            this.collapsed = binding.isHideIfEmpty();
        }
        else
        {
            this.collapsed = false;
        }
    }

    @Override
    public void applyParams(final HashMap<String, Object> params)
    {
        AppCompatActivity activity = this.getCommander().getActivity();
        Geometry style = this.getModel().getBounds().getAttribute(((ReportContentNode) getModel()).getBackgroundFormatKey());
        if (style != null)
        {
            Drawable bkgd = StyleUtils.buildBackground(style, activity);
            ((SubsectionViewer) view).setBackgroundDrawable(bkgd);
        }

        // Captured before updateVisibility so the else branch can detect a collapse or expand
        // toggle.
        boolean expanded = this.isExpanded();
        this.updateVisibility();

        this.updateVisibility();
        
        // Children other than this controller are unregistered while the section renders and
        // registered again at phase 100, before layout and the event callback.
        if (!this.isRendered() && this.isExpanded())
        {
            final Commander commander = this.getCommander();
            final ArrayList<ViewController> children = this.getChildrenOfType(ViewController.class);
            
            if (children != null)
            {
                // If the list contains this controller, it is removed, so only the children are
                // unregistered and registered again.
                if (children.contains(this))
                {
                    children.remove(this);
                }
                for (ViewController child : children)
                {
                    commander.unregisterController(child);
                }
            }

            this.renderDocument(new SectionViewerController.RenderPhaseListener() {
                @Override
                public void onDocumentRenderPhase(int phase)
                {
                    if (phase == 100)
                    {
                        if (children != null)
                        {
                            for (ViewController child : children)
                            {
                                commander.registerController(child);
                            }
                        }

                        ReportSectionController.this.layout();

                        //trigger handle event callback
                        if (params != null)
                        {
                            // The callback is stored in params under HANDLE_EVENT_CALLBACK and may
                            // be absent, in which case nothing is dispatched.
                            ViewController.CommanderListener handleEventCallback = (ViewController.CommanderListener) params.get("HANDLE_EVENT_CALLBACK");
                            if (handleEventCallback != null)
                            {
                                handleEventCallback.dispatchAll(ReportSectionController.this);
                            }
                        }
                    }
                }
            });
        }
        else
        {
            // If this is being collapsed or expanded, then we need to re-layout
            if (expanded != isExpanded())
            {
                this.layout();
                //dismiss panel selection
                this.getDecoration().dismissActivePopovers(false);
            }
            
    		//trigger handle event callback
            if (params != null)
            {
                ViewController.CommanderListener handleEventCallback = (ViewController.CommanderListener) params.get("HANDLE_EVENT_CALLBACK");
                if (handleEventCallback != null)
                {
                    handleEventCallback.dispatchAll(this);
                }
            }
        }
    }

    @Override
    public void renderDocument(SectionViewerController.RenderPhaseListener renderListener)
    {
        // Before render starts, setFlagT(false) is called, the primary view is set back, layout
        // runs and active popovers are dismissed; renderListener receives the phase calls from
        // render.
        this.setFlagT(false);
        setView(getPrimaryView());
        this.layout();
        this.getDecoration().dismissActivePopovers(false);
        
        this.render(false, renderListener);
    }
}
