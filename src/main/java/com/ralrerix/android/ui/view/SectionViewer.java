package com.ralrerix.android.ui.view;

import android.content.Context;

import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.controller.CacheManagedController;
import com.ralrerix.android.ui.controller.ContainerController;
import com.ralrerix.android.ui.controller.ViewController;

/**
 * This class is Viewer implementation for a Section.
 */
public class SectionViewer extends SimplifiedRelativeLayout implements ChildContainer {
    /**
     * True only when the constructor's controller is a CacheManagedController, unless changed
     * through setLayoutViewer.
     */
    boolean layoutViewer;
    /**
     * ViewerController currently controlling this viewer
     */
    ViewController viewerController;


    public SectionViewer(Context context, ViewController viewerController){
        super(context);
        this.viewerController = viewerController;

        if (this.viewerController != null) {
            // Checked once here; setViewerController does not re-evaluate the flag.
            Class<?> controllerClass = this.viewerController.getClass();
            if (CacheManagedController.class.isAssignableFrom(controllerClass)){
                setLayoutViewer(true);
            }
        }

        String format = "SectionViewer";
        if (isLayoutViewer()){
            // Layout viewers get the description "SectionViewer(LayoutViewer)".
            format = String.format("SectionViewer%s", "(LayoutViewer)");
        }
        setContentDescription(format);
    }

    @Override
    public void clearState() {
    }

    @Override
    public void addChild(Clearable object) {
        // The controller must be a ContainerController, or the cast throws.
        ScreenUtils.addChildView(object, this, (ContainerController) getViewerController());
    }

    /**
     * Returns whether this viewer is a layout viewer
     */
    public boolean isLayoutViewer() {
        return layoutViewer;
    }

    /**
     * Returns the viewer controller as a CacheManagedController if this is a layout viewer, otherwise null
     */
    public CacheManagedController getLayoutViewerControllerIfItIs() {
        if (isLayoutViewer()){
            // The cast holds only while the flag still matches the controller's type.
            return  (CacheManagedController)getViewerController();
        }
        return null;
    }

    /**
     * Getter for viewerController
     */
    public ViewController getViewerController() {
        return viewerController;
    }

    /**
     * Setter for isLayoutViewer
     */
    public void setLayoutViewer(boolean b) {
        layoutViewer = b;
    }

    /**
     * Setter for viewerController
     */
    public void setViewerController(ViewController viewerController) {
        this.viewerController = viewerController;
    }
}
