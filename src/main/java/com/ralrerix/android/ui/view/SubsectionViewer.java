/*
 * A relative-layout container bound to a ReportSectionController. Children are added through
 * ScreenUtils.addChild together with that controller, and each touch-down asks the controller to
 * refresh before the usual touch handling runs. Clearing the state does nothing here.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.view.MotionEvent;

import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.controller.ReportSectionController;

public class SubsectionViewer extends SimplifiedRelativeLayout implements ChildContainer {
    /**
     * Package-visible and replaceable through the setter; if it is null, a touch-down throws a
     * NullPointerException at controller.refresh.
     */
    ReportSectionController controller;

    public SubsectionViewer(Context context, ReportSectionController subsectionViewerController) {
        super(context);
        controller = subsectionViewerController;
        // A fixed content description identifies this container to accessibility services.
        setContentDescription("SubsectionViewer");
    }

    public ReportSectionController getSubsectionViewerController() {
        return controller;
    }

    public void setSubsectionViewerController(ReportSectionController controller) {
        this.controller = controller;
    }

    @Override
    public void addChild(Clearable child) {
        ScreenUtils.addChild(child, this, getSubsectionViewerController());
    }

    @Override
    public void clearState() {

    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Only the first touch of a gesture triggers a refresh, and the superclass's return value
        // alone decides whether the event is consumed.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            controller.refresh();
        }
        return super.onTouchEvent(ev);
    }
}
