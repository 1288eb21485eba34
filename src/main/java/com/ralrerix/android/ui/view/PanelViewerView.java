/*
 * A relative layout that holds one panel's child widgets. addChild leaves their placement to
 * ScreenUtils.addPanelChild with the layout controller. A touch whose action code is 0 first asks
 * the controller to refresh its layout, and the normal touch handling then runs and decides the
 * result.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.view.MotionEvent;

import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.controller.XmlLayoutController;

public class PanelViewerView extends SimplifiedRelativeLayout implements ChildContainer
{

    public PanelViewerView(Context context, XmlLayoutController xmllayoutcontroller)
    {
        super(context);
        panelViewerController = xmllayoutcontroller;
        setContentDescription("PanelViewer");
    }

    @Override
    public void addChild(Clearable widget)
    {
        ScreenUtils.addPanelChild(widget, this, getPanelViewerController());
    }

    @Override
    public void clearState()
    {
    }

    public XmlLayoutController getPanelViewerController()
    {
        return panelViewerController;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionevent)
    {
        if (0 == motionevent.getAction())
        {
            panelViewerController.refreshLayout();
        }
        return super.onTouchEvent(motionevent);
    }

    public void setPanelViewerController(XmlLayoutController xmllayoutcontroller)
    {
        panelViewerController = xmllayoutcontroller;
    }

    /**
     * Set by the constructor and replaceable through the setter; addChild and onTouchEvent both
     * read it.
     */
    XmlLayoutController panelViewerController;
}
