/*
 * Mode for editing one selected annotation element, which supplies the action bar title and menu
 * and receives the menu items. onTouchDown sorts each touch into touchState. The following
 * ACTION_DOWN then either switches the selection to the element under the finger or, on empty
 * space, ends the mode. Moves and releases go to the drag target the element returned from
 * startDrawing. selectTool must run before the title or menu is built, since tool is null until
 * then.
 */
package com.ralrerix.android.ui.annotation;

import android.graphics.PointF;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

public class ToolMode extends ActionBarMode {

    protected AnnotationElement tool;
    // 1: touch started outside any element, 2: touch started on an element that allows hits
    private int touchState;
    private DragTarget dragHandler;

    public ToolMode(AnnotationFragment controller) {
        super(controller);
    }

    public void selectTool(AnnotationElement tool, PointF local) {
        this.tool = tool;
        dragHandler = tool.startDrawing(local);
        tool.select();
    }

    /**
     * Returns true only when the selection moves to a different element. Touching the current
     * element just restarts its drag, and the menu is rebuilt only when differsFrom reports a
     * difference.
     */
    protected boolean switchTool(AnnotationElement newTool, PointF local) {
        if (newTool == null)
            return false;

        if (this.tool == newTool) {
            dragHandler = newTool.startDrawing(local);
            return false;
        }

        boolean diff = newTool.differsFrom(this.tool);
        this.tool.deselect();
        selectTool(newTool, local);
        if (diff)
            activity.invalidateOptionsMenu();

        return true;
    }

    @Override
    public void onDone() {
        // The element is deselected before the default tool takes over, so it does not stay
        // highlighted.
        if (tool != null)
            tool.deselect();
        controller.setActiveTool(controller.getDefaultTool());
    }

    @Override
    public int getTitleResId() {
        return tool.getTitleResId();
    }


    @Override
    public boolean onTouchDown(MotionEvent event) {
        PointF local = toLocal(new PointF(event.getX(), event.getY()));
        AnnotationElement newTool = controller.findElementAt(local);
        if (newTool == null) {
            touchState = 1;
            return true;
        }
        // A touch on an element that refuses the hit is declined and leaves touchState unchanged.
        if (newTool.isHitAllowed(local))
            touchState = 2;
        else
            return false;
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        PointF local = toLocal(new PointF(event.getX(), event.getY()));

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // State 2 reselects under the finger; state 1 means empty space, which ends
                // editing.
                if (touchState == 2)
                    switchTool(controller.findElementAt(local), local);
                if (touchState == 1)
                    onDone();
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragHandler != null)
                    dragHandler.onDrag(local);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragHandler != null)
                    dragHandler.onRelease(local);
                break;
        }

        return true;
    }

    @Override
    public void populateMenu(Menu menu) {
        menu.clear();
        setTitle(getTitleResId());
        int menuResId = tool.getMenuResId();
        if (menuResId != 0)
            activity.inflateMenu(menuResId, menu);
    }

    @Override
    public boolean onMenuItemSelected(MenuItem item) {
        return tool.onMenuItemSelected(this, item);
    }

}
