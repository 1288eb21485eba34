/*
 * Shows one page view for a LayoutController and switches pages when an AdapterView reports a
 * selection. addChild replaces whatever child is shown, applies layout params from ScreenUtils and
 * updates the controller's current index from the page it finds. Selection callbacks go through
 * switchPage to the manipulate delegate's onLayoutSelected. While the controller is rendering, a
 * callback only clears that flag.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.LayoutController;

public class LayoutContainerViewer extends SimplifiedRelativeLayout implements ChildContainer, AdapterView.OnItemSelectedListener {	
	/**
	 * Container view holding a single child. It also listens for item selection
	 * and switches to the selected page.
	 */
	LayoutController layoutController;
	Commander.ErrorHandler manipulateDelegate;
	LinearLayout titleView;
	
	/**
	 * layoutController must be assigned first, because registerNavigationListener reads it to register this
	 * view as the controller's selection listener. The controller also becomes the manipulate
	 * delegate.
	 */
	public LayoutContainerViewer(Context context, LayoutController controller) {
		super(context);
		this.layoutController = controller;
        setManipulateDelegete(controller);
        registerNavigationListener();
        this.setContentDescription("LayoutContainerViewer");
	}
	
	/**
	 * removeAllViews keeps at most one child, so a new page always replaces the old one. When
	 * ScreenUtils returns null params, the view keeps the params it already had.
	 */
	@Override
	public void addChild(Clearable view) {
        ViewGroup.LayoutParams params = ScreenUtils.getChildLayoutParams(view, this, getLayoutContainerViewerController());
		View v = (view instanceof View) ? (View)view : null;
		if (params != null) {
			v.setLayoutParams(params);
		}
		this.removeAllViews();
		this.addView(v);

		getLayoutContainerViewerController().setCurrentIndex(getLayoutContainerViewerController().findCurrentPageIndex());
	}

    /**
     * A selection of the page already stored is ignored. Otherwise the page object and its index
     * as a string go to the delegate.
     */
    public void switchPage(int newPageIndex) {
    	if (newPageIndex != getLayoutContainerViewerController().getCurrentStoredIndex()) {
    		LayoutController ctrl = getLayoutContainerViewerController();
    		manipulateDelegate.onLayoutSelected(ctrl.getPageAt(newPageIndex), Integer.toString(newPageIndex), -1);
    	}
	}
    
    /**
     * Acts only while the title bar is a child of this view, and sizes it to the screen width and
     * the title bar height reported for the activity.
     */
    public void relayoutTitleBar() {
		if (titleView != null) {
			if (titleView.getParent() == this) {
				androidx.appcompat.app.AppCompatActivity controller = getLayoutContainerViewerController().getCommander().getActivity(); 
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ScreenUtils.getScreenWidth(controller),ScreenUtils.getTitleBarHeight(controller, true));
				this.updateViewLayout(titleView, layoutParams);
			}
		}
    }
	
	@Override
	public void clearState() {
	}
	
	public LayoutController getLayoutContainerViewerController() {
		return layoutController;
	}
	
	public Commander.ErrorHandler getManipulateDelegate() {
		return manipulateDelegate;
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {

        // A selection that arrives while rendering, or with no item view, only resets the
        // rendering flag and switches nothing. A later selection then switches normally.
        if (!getLayoutContainerViewerController().isRendering() && v!= null) {
        	this.switchPage(position);
        }

		else {
			getLayoutContainerViewerController().setRendering(false);
		}
		
	} // end onItemSelected

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	public void setLayoutContainerViewerController(LayoutController controller) {
		this.layoutController = controller;
	}

    public void setManipulateDelegete(Commander.ErrorHandler delegate) {
        this.manipulateDelegate = delegate;
    }

	public void registerNavigationListener() {
		getLayoutContainerViewerController().setNavigationListener(this);
	}
}
