/*
 * Base for objects tied to a view, holding that view together with its context and resources.
 */
package com.ralrerix.android.ui.annotation;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

public abstract class ViewHost {
    protected View view;

    public ViewHost(View view) {
        this.view = view;
        this.context = view.getContext();
        this.resources = context.getResources();
    }

    public View getView() { return view; }
    /**
     * The context and resources are refreshed together with the view so they always come from the
     * current view.
     */
    public void setView(View view) {
        this.view = view;
        this.context = view.getContext();
        this.resources = context.getResources();
    }

    protected Context context;
    protected Resources resources;
}
