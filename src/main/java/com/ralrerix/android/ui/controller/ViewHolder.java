/*
 * Keeps the shape elements and the highlight overlay view for a graph controller, and takes the
 * commander from the host at construction. createView builds a HighLightView bound to this holder.
 * removeView asks the host to remove that view and clears the reference, and does nothing when no
 * view exists.
 */
package com.ralrerix.android.ui.controller;

import com.ralrerix.android.ui.view.HighLightView;
import com.ralrerix.android.ui.view.ShapeElement;

import java.util.ArrayList;

public class ViewHolder {

    private ArrayList<ShapeElement> items;
    private HighLightView view;
    protected Commander session;
    protected GraphViewController host;

    public ViewHolder(GraphViewController host) {
        this.host = host;
        this.session = host.getCommander();
        this.items = null;
    }

    public void setItems(ArrayList<ShapeElement> items) {
        // A null argument clears the current list in place, so a non-null list must have been set
        // first, since items starts as null.
        if (items == null)
            this.items.clear();
        else
            this.items = items;
    }

    public HighLightView createView() {
        view = new HighLightView(getSession().getActivity(), this);
        return view;
    }

    public Commander getSession() {
        return session;
    }

    public HighLightView getView() {
        return view;
    }

    public ArrayList<ShapeElement> getItems() {
        return items;
    }

    public void removeView() {
        if (this.view == null)
            return;

        host.removeOverlayView(view);

        this.view = null;
    }

}
