package com.ralrerix.android.ui.controller;

import android.graphics.RectF;
import android.view.ViewGroup;

import com.ralrerix.android.ui.view.ChildContainer;
import com.ralrerix.android.ui.view.Clearable;

import java.util.ArrayList;
import java.util.List;

/**
 * Controller that holds child ViewControllers and manages their layout, visibility, scale, offset
 * and interaction state.
 */
public interface ContainerController extends ViewController {
    List<ViewController> getChildren();

    void layoutChildren();

    void refreshLayout();

    void resetChildren();

    List<ViewController> getVisibleChildren();

    ViewGroup.LayoutParams createLayoutParams(Clearable clearable);

    ArrayList<ViewController> findChildrenOfType(Class<?> cls);

    void clearChildren();

    void setScale(float f, boolean z);

    void addChild(ViewController viewController);

    void postWhenReady(Runnable runnable);

    /**
     * The second overload takes one extra flag before the listener.
     */
    void render(boolean z, SectionViewerController.RenderPhaseListener renderPhaseListener);

    void render(boolean z, boolean z2, SectionViewerController.RenderPhaseListener renderPhaseListener);

    ViewGroup.LayoutParams updateLayoutParams(Clearable clearable);

    ChildContainer getChildContainer(ViewController viewController);

    void releaseChildren();

    void setOffset(float f, float f2);

    void setChildrenVisible(boolean z);

    void setZoomScale(float f);

    void setVisibleBounds(RectF rectF);

    void removeChild(ViewController viewController);

    void setScrollEnabled(boolean z);

    void setInteractionEnabled(boolean z);

    void setActive(boolean z);

    void invalidateChildren();

    void setHighlighted(boolean z);

    void updateChildren();
}
