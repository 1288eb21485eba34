/*
 * Declares the contract for a view controller that owns child controllers. It covers adding,
 * removing and listing them (all, only visible, or by class), building layout params for their
 * views, and pushing zoom, offset, scale, bounds, enabled, interactive and highlight state to the
 * whole set. It also covers render passes that report through
 * SectionViewerController.RenderPhaseListener, work deferred with runWhenLaidOut, and lifecycle
 * hooks such as onShow, onHide and destroy.
 */
package com.ralrerix.android.ui.controller;

import android.graphics.RectF;
import android.view.ViewGroup;

import com.ralrerix.android.ui.view.ChildContainer;
import com.ralrerix.android.ui.view.Clearable;

import java.util.ArrayList;
import java.util.List;

public interface ContainerController extends ViewController {
    List<ViewController> getChildren();

    void removeAllChildren();

    void refreshLayout();

    void ensureViews();

    List<ViewController> getVisibleChildren();

    ViewGroup.LayoutParams createLayoutParams(Clearable clearable);
    ViewGroup.LayoutParams createChildLayoutParams(Clearable clearable);

    /**
     * Takes a Class rather than a generic type, so callers cast the returned controllers
     * themselves.
     */
    ArrayList<ViewController> getChildrenOfType(Class<?> cls);

    void markAll();

    void applyZoom(float f, boolean z);

    void addChild(ViewController viewController);

    void runWhenLaidOut(Runnable runnable);

    void render(boolean z, SectionViewerController.RenderPhaseListener renderPhaseListener);

    void startRender(boolean z, boolean z2, SectionViewerController.RenderPhaseListener renderPhaseListener);

    ViewGroup.LayoutParams buildLayoutParams(Clearable clearable);

    ChildContainer getChildContainer(ViewController viewController);

    void activateAll();

    void applyOffset(float f, float f2);

    void setEnabledAll(boolean z);

    void applyScale(float f);

    void applyBounds(RectF rectF);

    void removeChild(ViewController viewController);

    void setLayoutEnabled(boolean z);

    void setInteractiveAll(boolean z);

    void setFitEnabled(boolean z);

    void destroy();

    void setHighlighted(boolean z);

    void refreshChildren(boolean force);
    void onShow();
    void onHide();
}
