package com.ralrerix.android.ui.controller;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrerix.android.filter.model.BaseNode;
import com.ralrerix.android.filter.model.FlagNode;
import com.ralrerix.android.filter.model.Geometry;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.manipulation.GroupByManipulation;
import com.ralrerix.android.ui.manipulation.Manipulation;
import com.ralrerix.android.ui.view.ChildContainer;
import com.ralrerix.android.ui.view.Clearable;
import com.ralrerix.android.ui.view.ContainerView;
import com.ralrerix.android.ui.view.SectionViewer;
import com.ralrerix.android.utils.StyleUtils;

import java.util.HashMap;
import java.util.List;

/**
 * Lays out children in rows of side-by-side group-by panels and keeps each row at one shared
 * height, published as the fixed size of the row's parent.
 */
public class FlowLayoutController
  extends DefaultViewerController
{
  SectionViewer contentView;
  FlowContainer container;
  /**
   * -1 means no fixed size. Other code compares against this exact value.
   */
  float fixedSize = -1.0f;
  boolean groupByEnabled = false;
  /**
   * 0 means no background colour has been set, and nothing is applied.
   */
  private int backgroundColor = 0;
  
  
  
  
  
  public static class FlowContainer extends ContainerView implements ChildContainer
  {
    public FlowContainer(Context context)
    {
      super(context);
    }
    
    @Override
    public void clearState() {}
    
    @Override
    public void addChild(Clearable child) {}
  }
  
  
  

  FlowLayoutController(Commander commander, BaseNode node)
  {
    super(commander, node);
    
    // Only a marked node is group-by. Orders 6 and 7 register this controller as the decoration's
    // top or bottom controller.
    FlagNode flagNode = (FlagNode) (getModel().getBounds());
    int order = flagNode.getOrder();
    this.groupByEnabled = flagNode.isMarked();
    if (groupByEnabled)
    {
      if (order == 6)
      {
        getDecoration().topController = this;
      }
      else if (order == 7)
      {
        getDecoration().bottomController=this;
      }
    }
  }
  
  

  /**
   * Needs container, which exists only after onPause for group-by controllers.
   */
  private void applyBackgroundColor() {
    if (!this.groupByEnabled)
      return;
    if (backgroundColor == 0)
      return;
    GradientDrawable createBackground = new GradientDrawable();
    createBackground.setColor(backgroundColor);
    container.setBackgroundDrawable(createBackground);
  }
  
  
  /**
   * Centres the content when fit-to-page is on and the content is narrower than the screen. For
   * example, a screen of 1080 and a width of 800 give a left margin of 140.
   */
  private void updateCenterLayoutParams(){
    if (this.contentView != null) {
      RectF bounds = StyleUtils.rectToDpScaled(new RectF(this.viewRect), this);
      FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Math.round(bounds.width()), Math.round(bounds.height()));
      lp.topMargin = 0;
      lp.leftMargin = 0;
      int w = ScreenUtils.getScreenWidth(this.getActivityCompat());
      DocumentViewerController decorator = getDecoration();
      if ((decorator != null) && decorator.isFitToPage() && (Math.round(bounds.width()) < w)) {
        lp.leftMargin = ((w - Math.round(bounds.width())) / 2);
      }
      this.contentView.setLayoutParams(lp);
    }
  }

  @Override
  public void refreshLayout() {

    super.refreshLayout();
    if (groupByEnabled && isExpanded()) {
      updateCenterLayoutParams(); //adjust the layout params to keep it center justified
    }
  }
  

  /**
   * Group-by children are placed in one row each. Other children are stacked downward. The bounds
   * from getContentRect are changed in place before setContentRect.
   */
  public static void layoutChildren(ContainerController controller) {
    List<ViewController> children = controller.getChildren();
    float totalHeight = 0;
    float totalWidth = 0;

    boolean flow = isGroupBy(controller);
    // A group-by container puts every child in a single row, with no breaks.
    if (flow) {
      LayoutResult layoutResult = layoutRow(controller, 0, true, 0);
      totalWidth = layoutResult.totalWidth;
      totalHeight = layoutResult.maxHeight;
    } else {
      for (int i = 0; i < children.size(); i++) {
        ViewController ch = children.get(i);
        RectF bounds = ch.getContentRect();
        boolean isFlow = isGroupBy(ch);
        if (bounds != null && ch.isExpanded()) {
          if (isFlow) {
            // This child starts a row of flow panels, layout this row
            LayoutResult layoutResult = layoutRow(controller, i, flow, totalHeight);
            totalHeight += layoutResult.maxHeight;
            totalWidth = Math.max(totalWidth, layoutResult.totalWidth);
            // The loop's i++ then resumes after the last child laid out in the row.
            i = layoutResult.nextIndex;
          } else {
            // Normal layout
            float height = bounds.height();
            bounds.top = totalHeight;
            bounds.bottom = bounds.top + height;
            ch.setContentRect(bounds);
            totalHeight += height;
            totalWidth = Math.max(totalWidth, bounds.right);
          }
        }
      }
    }

    // Apply the layout result.
    controller.setContentRect(new RectF(0, 0, totalWidth, totalHeight));
  }

  /**
   * For example, top 10 with a parent fixed size of 40 gives bottom 50. The child then records 40
   * as its own fixed size.
   */
  public static void updateLayoutRect(ContainerController controller) {
    // If controller is a group by child and doesn't follow the fixed size of
    // its parent, change it, otherwise, keep its layout rect as is.
    RectF originalLayoutRect = controller.getContentRect();
    ContainerController parent = controller.getParent();
    if (parent != null && originalLayoutRect != null) {
      float fixedSize = getFixedSizeOf(parent);
      RectF layoutRect = new RectF(originalLayoutRect);
      if (-1.0f != fixedSize && originalLayoutRect.height() != fixedSize) {
        // Change the height to follow the fixed size
        layoutRect.bottom = originalLayoutRect.top + fixedSize;
        setFixedSizeOf(controller, layoutRect.height());
      }
      controller.setContentRect(layoutRect);
    } else if (originalLayoutRect != null) {
      controller.setContentRect(originalLayoutRect);
    }
  }
  
  
  
  @Override
  public void onAttach()
  {
    //do layout again
    layoutChildren(this);
  }

  @Override
  public boolean shouldDeferRender()
  {
    return groupByEnabled; //if it is group by, we have our own child container
    
  }

  public float getFixedSize() {
    return fixedSize;
  }

  
  
  @Override
  public void applyParams(HashMap<String, Object> params){
    
    if (params != null)
    {
      String groupbyParentNodeKey = null;
      
      if (Commander.useManipulations)
      {
        GroupByManipulation manipulation = Manipulation.getManipulation(params, GroupByManipulation.class);
        if (manipulation != null)
        {
          groupbyParentNodeKey = manipulation.getGroupByParentKey();
        }
      }
      else
      {
        groupbyParentNodeKey = (String)params.get("RENDER_GROUPBY_PARENT_KEY");
      }

      ViewController.CommanderListener handler = (ViewController.CommanderListener)params.get("HANDLE_EVENT_CALLBACK");

      // Only the controller whose model key matches the group-by parent key renders the group-by.
      // Others are hidden when a handler is given.
      if (groupbyParentNodeKey != null && groupbyParentNodeKey.equals(getModel().getKey()))
      {
        getDecoration().getGroupbyController().selectGroupbySection(this, handler);     
      }
      else if (handler != null) 
      {
        handler.dispatchAll(this); //remove the view
      }
    }
  }
  
  @Override
  public ChildContainer getChildContainer(ViewController childController)
  {
    return contentView;
  }

  public void setFixedSize(float aFixedSize) {
    this.fixedSize = aFixedSize;
  }
  
  
  @Override
  public boolean intersectsViewport(RectF unadjustedRect) {
    
    // A group-by controller always reports containment, and the result is also stored as its
    // decorated state.
    boolean result = groupByEnabled ? true: super.intersectsViewport(unadjustedRect);
    setLocked(result);
    return result;
  }

  @Override
  public void onPause()
  {
    
    AppCompatActivity context = getCommander().getActivity();
    contentView = new SectionViewer(context, this);
    
    FlagNode node = (FlagNode) (getModel().getBounds());
    boolean groupby = (node.isMarked());
    Geometry geo = node.getFormat();
    
    if (geo != null)
    {
      Drawable background = StyleUtils.buildBackground(geo, context);
      contentView.setBackgroundDrawable(background);
    }
    // For group-by, the content is wrapped in a FlowContainer, which becomes the root view. A
    // colour received earlier through setBackgroundColor is applied here.
    Clearable viewToAnim = contentView;
    if (groupby){
      container = new FlowContainer(context);
      container.addView(contentView);
      updateCenterLayoutParams();
      viewToAnim  = container;
      if (this.backgroundColor != 0) {
        applyBackgroundColor();
      }
    }
    
    setView(viewToAnim);
    getLayout().addChild(viewToAnim);
    updateElevation();
  }

  
  

  @Override
  public void relayout()
  {
    boolean anchor = isGroupBy(this);
    // isGroupBy reads isLocked, while groupByEnabled reads isMarked.
    boolean parentGroupBy = isGroupBy(getParent());
    
    // Keep flow layout in flow in 2 cases:
    // 1. The controller's layout rect is a flow
    // 2. The parent layout rect is a flow
    if (anchor || parentGroupBy) {
      // Adjust the layout rect so it follows the grid row height
      updateLayoutRect(this);
    } else {
      fitViewToWidth();
    }

    this.refreshLayout();
  }

  /**
   * Returns -1 for null or for unsupported controller types.
   */
  public static float getFixedSizeOf(ContainerController controller) { //control when we got null value
    float height = -1.0f;
    if (null != controller) {
      if (controller instanceof FlowLayoutController) {
        height = ((FlowLayoutController) controller).getFixedSize();
      } else if (controller instanceof CacheManagedController) {
        height = ((CacheManagedController) controller).getCachedWidth();
      }
    }

    return height;
  }

  /**
   * With flow false, only consecutive group-by children join the row, and the first other child
   * ends it. nextIndex starts at index - 1 and becomes the index of the last child in the row. For
   * example, index 2 with three children in the row gives 4.
   */
  private static LayoutResult layoutRow(ContainerController controller, int index, boolean flow, float totalHeight) {
    LayoutResult result = new LayoutResult();

    List<ViewController> children = controller.getChildren();
    float thisRowHeight = 0;
    float thisRowWidth = 0;

    int lastIndex = index - 1;
    for (int i = index; i < children.size(); i++) {
      ViewController ch = children.get(i);
      RectF bounds = ch.getContentRect();
      boolean isFlow = isGroupBy(ch);
      if (flow || isFlow) {
        if (bounds != null && ch.isExpanded()) {
          float height = bounds.height();
          float width = bounds.width();
          bounds.left = thisRowWidth;
          bounds.right = bounds.left + width;
          bounds.top = totalHeight;
          bounds.bottom = bounds.top + height;
          thisRowWidth += width;
          thisRowHeight = Math.max(thisRowHeight, height);
          ch.setContentRect(bounds);
        }
        lastIndex = i;
      } else {
        // No more items can flow, finish the loop;
        break;
      }
    }

    // All items in this row has the same height
    setFixedSizeOf(controller, thisRowHeight);

    result.nextIndex = lastIndex;
    result.totalWidth = thisRowWidth;
    result.maxHeight = thisRowHeight;
    return result;
  }

  public static boolean isGroupBy(ViewController controller) {
    boolean isGroupBy = false;
    if (null != controller) {
      if (controller instanceof FlowLayoutController) {
        FlagNode flagNode = (FlagNode) controller.getModel().getBounds();
        isGroupBy = flagNode.isHorizontal();
       }
    }
    return isGroupBy;
  }

  public static void setFixedSizeOf(ContainerController controller, float aFixedSize) {
    if (null != controller) {
      if (controller instanceof FlowLayoutController) {
        ((FlowLayoutController) controller).setFixedSize(aFixedSize);
      } else if (controller instanceof CacheManagedController) {
        ((CacheManagedController) controller).setCachedWidth(aFixedSize);
      }
    }
  }

  
  
  /**
   * Stores the colour, but applies it now only when the container already exists.
   */
  public void setBackgroundColor(int i) //flow layout controller specific
  {
    this.backgroundColor = i;
    if (groupByEnabled && (container != null)) {
      applyBackgroundColor();
    }
  }

  static class LayoutResult {
    float totalWidth = 0;
    float maxHeight = 0;
    int nextIndex = 0;
  }

}
