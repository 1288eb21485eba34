/*
 * Declares what every view controller offers: lifecycle hooks, geometry held in several
 * rectangles, scale and zoom, flags for visibility, highlight and locking, and ways to post
 * actions to one controller or to a group. The nested types let listeners be told about a
 * controller in numbered phases: CommanderListener exposes show, update, dispatchAll and per-phase
 * dispatch, and CommanderAdapter derives the first three from dispatch alone. ControllerCallback,
 * CompletionCallback and ControllerFilter are small single-purpose callbacks for readiness,
 * completion and selecting controllers.
 */
package com.ralrerix.android.ui.controller;

import android.animation.AnimatorSet;
import android.content.Context;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import com.ralrerix.android.filter.model.BaseNode;
import com.ralrerix.android.ui.view.ChildContainer;
import com.ralrerix.android.ui.view.Clearable;

import java.util.HashMap;
import java.util.List;

public interface ViewController extends Commander.Refreshable {
    int getPageIndex();

    void refresh();

    void refreshLayout();

    boolean isAttached();

    List<String> getKeys();

    ChildContainer getLayout();

    boolean isRendered();

    boolean isPassThrough();

    boolean isLoaded();

    BaseNode getModel();


    void onResume();

    void onDestroy();

    RectF getBounds();

    ContainerController getParent();

    RectF getViewRect();

    RectF getInnerBounds();

    void onPause();

    AnimatorSet createAnimator(float x, float y, float width, float height, float xPivot, float yPivot);

    void setScale(float scale);

    void setPosition(float x, float y);

    void setOuterBounds(RectF layoutBounds);

    void setState(ContainerController type);

    void setType(ViewerControllerKind type);

    void postAction(Runnable action, boolean modal);

    void postActionToGroup(Runnable action, boolean postInUI, boolean recursive, List<ViewController> controllers);

    void applyParams(HashMap<String,Object> map);

    void setLocked(boolean locked);


    void setContentRect(RectF layoutBounds);

    boolean canTransition(ContainerController type);

    void onConfigChanged();

    void setPassThrough(boolean passThrough);

    void setViewRect(RectF layoutBounds);

    boolean isVisibleFlag();

    float getAlpha();


    RectF getContentRect();

    void setHighlighted(boolean flag);

    boolean isHighlighted();

    boolean isExpanded();

    Commander getCommander();

    Context getContext();

    float getScaleRatio();

    DocumentViewerController getDecoration();

    void setFlagN(boolean flag);

    AnimatorSet createFadeAnimator(boolean fadeIn);

    boolean isSelectable();

    boolean hasSubview();

    void detachView();

    int getTopOffset();


    void onAttach();

    float getZoom();

    Clearable getPrimaryView();

    void invalidateLayout();

    void layout();


    boolean isLocked();

    void onContentChanged();

    boolean getHidden();

    void populateContents();

    void relayout();

    boolean intersectsViewport(RectF rect);

    void setZoom(float zoom);

    View getAsView();

    float getScale();

    ViewGroup.LayoutParams getLayoutParams();

    /**
     * Splits dispatchAll into early phases 0, 2 and 4 and late phases 6 and 100, always delivered
     * in ascending order. Subclasses implement only dispatch. Overriding show or
     * update also changes dispatchAll, which calls them.
     */
    abstract class CommanderAdapter implements CommanderListener {
        @Override
        public void show(ViewController controller) {
            dispatch(0, controller);
            dispatch(2, controller);
            dispatch(4, controller);
        }

        @Override
        public void dispatchAll(ViewController controller) {
            show(controller);
            update(controller);
        }

        @Override
        public void update(ViewController controller) {
            dispatch(6, controller);
            dispatch(100, controller);
        }
    }

    /**
     * A listener that implements all four methods directly need not route show, update or
     * dispatchAll through dispatch.
     */
    interface CommanderListener {
        void show(ViewController controller);

        void dispatchAll(ViewController controller);

        void update(ViewController controller);

        void dispatch(int phase, ViewController controller);
    }

    /**
     * isReady, onStart and onFinished are declared with no required order; onFinished receives a
     * CompletionCallback that carries onComplete.
     */
    interface ControllerCallback {
        boolean isReady();

        void onFinished(CompletionCallback callback);

        void onStart();
    }

    interface CompletionCallback {
        void onComplete();
    }

    /**
     * A predicate over controllers, called once per controller through accept.
     */
    interface ControllerFilter {
        boolean accept(ViewController controller);
    }
}
