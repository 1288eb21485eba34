/*
 * Base for controllers that each tie a model node to an optional Clearable view, in a tree linked
 * through getParent. Geometry lives in three rects: a default rect read from the model's layout
 * format, a content rect seeded from it, and a view rect used for placement. Many methods walk the
 * parent chain to turn these into absolute offsets or to find an enclosing container.
 * postActionToGroup fans loading out to visible children on a background executor, and a Counter
 * runs the caller's action on the UI thread once this node and every child have reported. Two flag
 * bits register the node with an ancestor, either as a child node or as a refresh listener.
 */
package com.ralrerix.android.ui.controller;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.filter.model.BaseNode;
import com.ralrerix.android.filter.model.ControlGroup;
import com.ralrerix.android.filter.model.ElementGroup;
import com.ralrerix.android.filter.model.Geometry;
import com.ralrerix.android.filter.model.LayoutElement;
import com.ralrerix.android.keyboard.TaskExecutor;
import com.ralrerix.android.keyboard.UiThread;
import com.ralrerix.android.ui.PerformanceMonitor;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.view.ChildContainer;
import com.ralrerix.android.ui.view.Clearable;
import com.ralrerix.android.ui.view.ScrollingPanelLayout;
import com.ralrerix.android.utils.StyleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class ControllerNode implements ViewController {
	protected Commander commander;
	protected BaseNode model;
	protected ViewerControllerKind type = ViewerControllerKind.ViewerControllerDefaultType;
	protected ScrollingPanelLayout layout;
	protected ControlViewBuilder controlBuilder;
	protected RectF defaultRect, viewRect, contentRect, boundsRect;
	
	protected ContainerController parent;
	/**
	 * intersectsViewport sets locked to whether the view rect meets the viewport. visibleState
	 * holds the result of updateVisibility, highlighted makes postActionToGroup run its action at
	 * once, and flagT is what isRendered reports.
	 */
	protected boolean attached, loaded, locked = false, visibleState = true, highlighted, flagN, flagT;
	/**
	 * getZoom and setZoom read and write scaleRatio, and getScaleRatio multiplies it by scale.
	 */
	protected float scaleRatio = 1;
	protected boolean passThrough = true;
	
	private float scale = 1;
	/**
	 * A controller with visibleFlag set collects child nodes through findTopParent, and
	 * findViewParent stops at the first controller whose hidden is true.
	 */
	private boolean visibleFlag = false, hidden = false;
	/**
	 * Bit 0x1 registers this node as a child node of its top parent, and bit 0x2 registers it as a
	 * listener of its view parent. invalidateLayout clears both.
	 */
	private int flags;
	/**
	 * Controllers registered through addChildNode. The list is created lazily and guarded by
	 * synchronizing on this node.
	 */
	private ArrayList<ViewController> childNodes;
	/**
	 * Refresh listeners added by descendants that set bit 0x2. notifyListenersEnd refreshes them
	 * in order.
	 */
	private ArrayList<Commander.Refreshable> listeners;
	/**
	 * A descendant's markPending sets this on this node, and it is cleared once
	 * resumeParentPending has refreshed the listeners.
	 */
	private boolean pendingUpdate;
	
	protected Clearable view;

	ControllerNode(Commander commander, BaseNode model)
	{
		// The node registers with the commander before its bounds are read. The overridable calls
		// here (shouldRegister, getModel, hasLayoutInfo) run before any subclass constructor body,
		// so overrides cannot rely on subclass fields being set.
		this.commander = commander;
		this.model = model;
		if(shouldRegister())
		{
			commander.registerController(this);
		}
		this.defaultRect = computeDefaultBounds();
		updateVisibility();
		initControlBuilder();
	}

	/**
	 * A subclass returns false to stay out of the commander's registry at construction.
	 * invalidateLayout registers unconditionally.
	 */
	public boolean shouldRegister(){return true;}

	@Override
	public void setScale(float scale) { this.scale = scale; }

	@Override
	public float getScale() { return scale; }

	@Override
	public float getScaleRatio() {
		// The effective scale is zoom times scale, so scaleRatio 2 with scale 0.5 gives 1.
		return scaleRatio * scale;
	}

	@Override
	public void refresh() {

	}

	/**
	 * Adds this node to the child list of the nearest controller, starting with this one, whose
	 * isVisibleFlag is true. If there is no such controller, nothing happens.
	 */
	private void notifyParentAttached() {
		ViewController top = findTopParent();
		if (top != null && (top instanceof ControllerNode)) {
			ControllerNode controller = (ControllerNode) top;
			controller.addChildNode(this);
		}
	}

	@Override
	public void setFlagN(boolean flag) {
		this.flagN = flag;
	}

	private boolean hasFlagTwo() { return (flags & 0x2) == 0x2; }

	private boolean hasFlagOne() {
		return (flags & 0x1) == 0x1;
	}

	/**
	 * Walks from this node up to the first controller whose getHidden() is true, which may be this
	 * node. Returns null if none is hidden or the one found is not a ControllerNode.
	 */
	private ControllerNode findViewParent() {
		ViewController controller = this;
		while(controller != null && !controller.getHidden()) {
			controller = controller.getParent();
		}
		return controller instanceof ControllerNode ? (ControllerNode)controller : null;
	}

	/**
	 * The walk starts at this controller, so the result may be this. It is null when nothing on
	 * the chain reports isVisibleFlag().
	 */
	private ViewController findTopParent() {
		ViewController parent = this;
		while(parent != null && !parent.isVisibleFlag()) {
			parent = parent.getParent();
		}
		return parent;
	}

	private void notifyListenersEnd() {
		// Holds this node's lock for the whole pass, so listener additions and removals wait until
		// every listener has been refreshed.
		synchronized(this) {
			if(listeners != null) {
				for (int i = 0; i < listeners.size(); i++) {
					listeners.get(i).refresh();
				}
			}
		}
	}

	/**
	 * Counterpart of notifyParentAttached: removes this node from the child list of the same top
	 * parent.
	 */
	void notifyParentDetached() {
		ViewController top = findTopParent();
		if (top instanceof ControllerNode) {
			ControllerNode node = (ControllerNode) top;
			node.removeChildNode(this);
		}
	}

	/**add controller as a child of this controller */
	private void addChildNode(ViewController child) {
		synchronized(this) {
			if (childNodes == null) {
				childNodes = new ArrayList<>(1);
			}
			// Duplicates are ignored. On a new entry this node runs notifyParentAttached for
			// itself, which starts findTopParent at itself, and the contains check ends the
			// recursion once the target already holds the entry.
			if (!childNodes.contains(child)) {
				childNodes.add(child);
				notifyParentAttached();
			}
		}
	}

	@Override
	public int getPageIndex() {
		// Returns a height in pixels, or 0 without a view rect. The view rect is shifted by each
		// ancestor's view-rect origin into absolute coordinates, and the top and bottom are
		// converted and rounded separately so the height matches the rounded absolute edges. A
		// scaled top of 10.6 and bottom of 20.4 give 20 - 11 = 9.
		int height = 0;
		if(getViewRect() != null) {
			RectF rect = new RectF(getViewRect());
			ViewController parent = getParent();
			while (parent != null) {
				RectF bounds = parent.getViewRect();
				if (bounds != null) {
					rect.offset(bounds.left, bounds.top);
				}
				parent = parent.getParent();
			}
			height = Math.round(StyleUtils.dpToPxScaled(rect.bottom, this)) - Math.round(StyleUtils.dpToPxScaled(rect.top, this));
		}
		return height;
	}

	public void refreshView() {
		// View visibility is brought in line with isExpanded before deciding whether to attach.
		onResume();
		if(this.getPrimaryView() != null && this.getParent() != null && isExpanded()){
			ContainerController parent = this.getParent();
			// Attaches the primary view into the container the parent gives for this node. Layout
			// params are reapplied afterwards, but only for selectable controllers.
			ScreenUtils.attachView(this.getPrimaryView(), (ViewGroup) parent.getChildContainer(this), parent);
			if(isSelectable()) {
				updateLayoutParams();
			}
		}
	}

	public void refreshLayout() {
		refreshView();
	}

	public void updateLayoutParams() {
		// Applies getLayoutParams to the holder's visual child. Nothing happens without a holder,
		// a child or params.
		ScrollingPanelLayout holder = getLayoutHolder();
		if(holder != null) {
			View vizChild = holder.getVizChild();
			if(vizChild != null) {
				ViewGroup.LayoutParams params = getLayoutParams();
				if (params != null)
					vizChild.setLayoutParams(params);
			}
		}
	}

	/**
	 * return whether the controller is attached
	 */
	@Override
	public boolean isAttached() { return attached; }

	public void clearFlagTwo() {
		// Clears bit 0x2 and removes this node from its view parent's listeners.
		flags &= ~0x2;
		ControllerNode parent = findViewParent();
		if(parent != null) {
			parent.removeListener(this);
		}
	}

	public void clearFlagOne() {
		// Clears bit 0x1 and removes this node from its top parent's child nodes.
		flags &= ~0x1;
		notifyParentDetached();
	}

	public void setFlagTwo() {
		// Sets bit 0x2 and adds this node as a refresh listener of the nearest hidden ancestor, so
		// the node is refreshed when a pending update on that ancestor is resumed.
		flags |= 0x2;
		ControllerNode parent = findViewParent();
		if(parent != null) {
			parent.addListener(this);
		}
	}

	public void setFlagOne() {
		// Sets bit 0x1 and registers this node as a child node. setState calls this again after a
		// parent change.
		flags |= 0x1;
		notifyParentAttached();
	}

	@Override
	public boolean getHidden() {
		return hidden;
	}

	@Override
	public void onPause() {
		//Stub
	}

	@Override
	public void onResume() {
		// Shows the primary view when expanded and sets it GONE otherwise. The view is touched
		// only when its visibility differs.
		View v = (View) this.getPrimaryView();
		if(v != null){
			int visibility = isExpanded() ? View.VISIBLE : View.GONE;
			if(v.getVisibility() != visibility)
				v.setVisibility(visibility);
		}
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public void onContentChanged() {
	}

	@Override
	public void populateContents() {
	}

	/**
	 * find a view group to hold the child.
	 */
	@Override
	public ChildContainer getLayout() {
		// Asks each ancestor in turn for a child container for this node and returns the first
		// non-null one, or null once past the root.
		ContainerController parent = getParent();
		ChildContainer layout = null;
		while(parent != null) {
			layout = parent.getChildContainer(this);
			if(layout != null)
				break;
			parent = parent.getParent();
		}
		return layout;
	}

	public ViewController findRootParent() {
		// Returns the topmost ancestor, or this node when it has no parent.
		ViewController parent = getParent();
		ViewController prev = this;
		while(parent != null) {
			prev = parent;
			parent = parent.getParent();
		}
		return prev;
	}

	@Override
	public void relayout(){
		if(getContentRect() != null) {
			// Copies the content rect into the view rect, so later changes to the view rect leave
			// the content rect as it was, then reattaches through refreshView.
			setViewRect(new RectF(getContentRect()));
		}
		refreshView();
	}

	@Override
	public void onConfigChanged() {

	}

	@Override
	public AnimatorSet createAnimator(float currentX, float currentY, float nextX, float nextY, float w_ratio, float h_ratio) {
		View v = (View) this.getPrimaryView();
		AnimatorSet set = null;
		if(v != null) {
			// A pivot at the top-left makes scaling grow from that corner. Each property runs from
			// its starting offset or ratio back to the resting state over 250 ms: with currentX
			// 100 and nextX 40, the view starts 60 to the right and slides to 0. Returns null
			// without a primary view.
			v.setPivotX(0);
			v.setPivotY(0);
			set = new AnimatorSet();
			ObjectAnimator tx = ObjectAnimator.ofFloat(v, "translationX", new float[]{currentX - nextX, 0f});
			ObjectAnimator ty = ObjectAnimator.ofFloat(v, "translationY", new float[]{currentY - nextY, 0f});
			ObjectAnimator sx = ObjectAnimator.ofFloat(v, "scaleX", new float[]{w_ratio, 1f});
			ObjectAnimator sy = ObjectAnimator.ofFloat(v, "scaleY", new float[]{h_ratio, 1f});
			set.setDuration(250);
			set.playTogether(tx, ty, sx, sy);
		}
		return set;
	}

	@Override
	public AnimatorSet createFadeAnimator(boolean fadeIn) {
		Clearable view = this.getPrimaryView();
		AnimatorSet set = null;
		// Fades between alpha 0 and 1 over 250 ms in the direction given. Returns null without a
		// primary view.
		if(view != null) {
			set = new AnimatorSet();
			ObjectAnimator alpha = fadeIn ? ObjectAnimator.ofFloat((View) view, "alpha", 0f, 1f) :
											ObjectAnimator.ofFloat((View) view, "alpha", 1f, 0f);
			set.setDuration(250);
			set.play(alpha);
		}
		return set;
	}

	@Override
	public void layout(){
		// Clears flagN on this node and, for a DefaultViewerController, on its direct children.
		// The call then repeats on each ancestor up to the root.
		setFlagN(false);
		if(this instanceof DefaultViewerController){
			for(ViewController children : ((DefaultViewerController)this).getChildren()){
				children.setFlagN(false);
			}
		}
		if(getParent() != null) {
			getParent().layout();
		}
	}

	@Override
	public void setPosition(float x, float y){
	}

	protected void notifyChildrenEnd() {
		// Calls onContentChanged on each registered child node while holding this node's lock.
		synchronized(this) {
			if (childNodes != null && childNodes.size() >= 1) {
				for (ViewController child : childNodes) {
					child.onContentChanged();
				}
			}
		}
	}

	protected void notifyChildrenStart() {
		// Calls onDestroy on each registered child node while holding this node's lock.
		synchronized(this) {
			if(childNodes != null && childNodes.size() >= 1) {
				for(ViewController child : childNodes) {
					child.onDestroy();
				}
			}
		}
	}

	@Override
	public RectF getBounds() {
		return boundsRect;
	}

	@Override
	public ContainerController getParent() {
		return parent;
	}

	@Override
	public RectF getInnerBounds() {
		// For a non-root node, starts from the root's inner bounds and shifts them down through
		// the ancestors with propagateBounds. For the root, returns a copy of its view rect moved
		// to the origin, or null without one. A view rect of (50, 80, 250, 180) yields (0, 0, 200,
		// 100).
		ViewController rootParent = findRootParent();
		if(rootParent != this) {
			RectF rect = rootParent.getInnerBounds();
			propagateBounds(rect, (ContainerController) rootParent);
			return rect;
		} else {
			RectF rect = getViewRect();
			if (rect != null) {
				rect = new RectF(rect);
				rect.offsetTo(0, 0);
				return rect;
			}
		}
		return null;
	}

	@Override
	public RectF getViewRect() {
		return viewRect;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	public boolean hasLayoutInfo() {
		return false;
	}

	public ScrollingPanelLayout createLayoutHolder() {
		// A new holder is made only for selectable controllers; otherwise the existing field is
		// returned as it is, possibly null. The controlBuilder header is added only when
		// hasLayoutInfo is true, which this class never reports.
		if(isSelectable()){
			layout = new ScrollingPanelLayout(getContext(), this);
		}
		if(hasLayoutInfo() ){
			if(controlBuilder == null){
				controlBuilder = new ControlViewBuilder(getModel(), this);
			}
			layout.addHeaderView(controlBuilder.getView(), StyleUtils.roundDpToPxScaledInt(controlBuilder.getHeight(), this));
		}
		return layout;
	}

	public void initControlBuilder(){
		// Runs from the constructor and builds the control builder only when hasLayoutInfo is
		// true.
		if(hasLayoutInfo() ){
			controlBuilder = new ControlViewBuilder(getModel(), this);
		}
	}

	@Override
	public void applyParams(HashMap<String, Object> params) {
		// Looks up the HANDLE_EVENT_CALLBACK entry and lets it dispatch to this controller. Null
		// params or a missing entry do nothing, and a value of another type fails the cast.
		ViewController.CommanderListener callback = params == null ? null : (ViewController.CommanderListener) params.get("HANDLE_EVENT_CALLBACK");
		if(callback != null){
			callback.dispatchAll(this);
		}
	}

	public AppCompatActivity getActivityCompat() {
		// Null when there is no commander, in which case getContext is null as well.
		return this.commander != null ? this.commander.getActivity() : null;
	}

	@Override
	public Context getContext() {
		return getActivityCompat();
	}

	@Override
	public void detachView(){
		if(getParent() != null)
			getParent().removeChild(this);
	}

	@Override
	public void onAttach() {
		//set inner bounds to visible bounds if inner bounds are not initialized
		if((getDefaultRect() != null) && (getContentRect() == null)) {
			setContentRect(new RectF(this.getDefaultRect()));
		}
	}

	public MstrApplication getMstrApplication() {
		// Null when there is no activity or its application is not an MstrApplication.
		Activity a = this.getActivityCompat();
		if(a != null) {
			Application ap = a.getApplication();
			if (ap instanceof MstrApplication) {
				return (MstrApplication) ap;
			}
		}
		return null;
	}

	@Override
	public boolean canTransition(ContainerController to) {
		// True when the target is this controller or any of its ancestors. Otherwise false, and
		// this includes a null target.
		if(this.equals(to) == false) {
			ViewController ancestor = getParent();
			while(ancestor != null) {
				if(ancestor.equals(to)) {
					return true;
				}
				ancestor = ancestor.getParent();
			}
			return false;
		} else {
			//panels are same
			return true;
		}
	}

	/**
	 * Countdown for postActionToGroup, created with the number of arrivals expected. When the
	 * count reaches zero it starts the task, if there is one, and posts the runnable to the UI
	 * thread.
	 */
	public class Counter {
		AtomicInteger remaining;
		Runnable runnable;
		AsyncTask<Void, Void, Void> task;

		public Counter(int count, Runnable runnable) {
			remaining = new AtomicInteger(count);
			this.runnable = runnable;
		}

		public Counter(int count, AsyncTask<Void, Void, Void> task) {
			remaining = new AtomicInteger(count);
			this.task = task;
		}

		public void arrive() {
			// decrementAndGet is atomic, so exactly one caller sees zero even when children arrive
			// from background threads. Arrivals after that make the count negative and fire
			// nothing.
			if(remaining.decrementAndGet() == 0) {
				executeAsyncTask(task);
				UiThread.runOnUiThread(runnable);
			}
		}
	}

	@Override
	public void postActionToGroup(final Runnable action, boolean animated, boolean updateModel, List<ViewController> growThread) {
		// The group path runs only when this node is not highlighted, is expanded, and either the
		// model is not being updated or the node is locked. Otherwise the action runs at once on
		// the calling thread.
		if(!isHighlighted() && (!updateModel || isLocked()) && isExpanded()) {
			List<ViewController> children = null;
			int childrenSize = 0;
			// Only containers have children to fan out to. The size is first read from all
			// children and then replaced by the count of visible children, so hidden children are
			// neither counted nor loaded.
			if (this instanceof ContainerController) {
				ContainerController parent = (ContainerController)this;
				List<ViewController> list = parent.getChildren();
				childrenSize = list.size();
				if(childrenSize != 0) {
					children = parent.getVisibleChildren();
					childrenSize = children.size();
				}
			}

			if(updateModel && !isLocked()) {
				action.run();
			} else {
				// This reduces to animated && !isRendered(). The wrapper populates contents once,
				// and setFlagT(true) makes later animated calls pass action through unchanged.
				final Runnable runnable = animated && (true != animated || !isRendered()) ? new Runnable() {
					@Override
					public void run() {
						PerformanceMonitor monitor = PerformanceMonitor.getInstance();
						monitor.addStartedRecord(PerformanceMonitor.RecordType.CONTROLLINGPOPULATINGCONTENTS, ControllerNode.this);
						populateContents();
						setFlagT(true);
						monitor.addFinishedRecord(PerformanceMonitor.RecordType.CONTROLLINGPOPULATINGCONTENTS, ControllerNode.this);
						if(action != null) {
							action.run();
						}
					}
				} : action;
				// The counter expects one arrival for this node plus one per visible child. With
				// three visible children it starts at 4, and the action is posted after the fourth
				// arrival.
				Counter counter = new Counter(childrenSize + 1, runnable);
				PerformanceMonitor monitor = PerformanceMonitor.getInstance();
				monitor.addStartedRecord(PerformanceMonitor.RecordType.CONTROLLERLOADINGMODEL, this);
				// The outer guard already holds here, so the new test is !isLoaded().
				// setLoaded(true) keeps model loading from starting twice.
				if((!isHighlighted()) && (!updateModel || ((isLocked()) && (updateModel))) && isExpanded() && !isLoaded()) {
					setLoaded(true);
					onLoadStart();
					if(null != growThread) {
						growThread.add(this);
					}
				}
				monitor.addFinishedRecord(PerformanceMonitor.RecordType.CONTROLLERLOADINGMODEL, this);
				// This node's own arrival, made after its model loading has been started.
				counter.arrive();
				if(childrenSize > 0) {
					for (ViewController next : children) {
						// A child counts at once if it is collapsed, if it is unlocked during a
						// model update, or if this node is highlighted. Any other child runs
						// postActionToGroup on a background thread with a ChildRunnable, which
						// arrives when that child's own action runs.
						if((!isHighlighted()) && (!updateModel || next.isLocked()) && next.isExpanded()){
							executeInBackground(new LoadRunnable(this, counter, next, animated, updateModel, growThread));
						} else {
							counter.arrive();
						}
					}
				}
			}
		} else {
			action.run();
		}
	}

	public void onLoadStart() {}

	public void executeInBackground(Runnable runnable) {
		// Runs the runnable on the TaskExecutor pool. postActionToGroup uses this to load
		// children.
		TaskExecutor.execute(runnable);
	}

	public void executeAsyncTask(final AsyncTask<Void, Void, Void> task) {
		// Nothing happens for a null task. Otherwise the task is started from the UI thread on the
		// TaskExecutor executor.
		if(task != null) {
			UiThread.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					task.executeOnExecutor(TaskExecutor.getExecutor(), new Void[]{null});
				}
			});
		}
	}

	@Override
	public void postAction(Runnable runnable, boolean animated) {
		// Re-reads bounds and visibility from the model. Changed bounds replace both the default
		// and content rect and run layout, but update is set only if the width changed: a move
		// from (0, 0, 100, 50) to (0, 10, 100, 60) lays out without update. A change in isExpanded
		// runs layout once and sets update. With update set, a DefaultViewerController disables
		// everything, and refreshView runs only if no layout ran.
		RectF rect = computeDefaultBounds() == null ? null : new RectF(computeDefaultBounds());
		boolean state = isExpanded();
		updateVisibility();
		boolean update = false;
		boolean hasLayout = false;
		if(rect != null && !ScreenUtils.rectEquals(rect, getDefaultRect())) {
			update = rect.width() != getDefaultRect().width();

			//defaultRect should be replaced with rect for scaling purpose
			setDefaultRect(rect);
			setContentRect(new RectF(rect));
			layout();
			hasLayout = true;
		}
		if(state != isExpanded()) {
			if(!hasLayout) {
				layout();
				hasLayout = true;
			}
			update = true;
		}
		if(update && (this instanceof DefaultViewerController)){
			((DefaultViewerController)this).setEnabledAll(false);
		}
		if(!hasLayout) {
			refreshView();
		}
		// The runnable runs only when animated is true.
		if(animated) {
			if(runnable != null) {
				runnable.run();
			}
		}
	}

	protected void markPending() {
		// Flags the nearest hidden ancestor, possibly this node, so that a later
		// resumeParentPending refreshes its listeners once.
		ControllerNode parent = findViewParent();
		if(parent != null) {
			parent.pendingUpdate = true;
		}
	}

	protected void resumeParentPending() {
		ControllerNode parent = findViewParent();
		// Refreshes the hidden ancestor's listeners only if a pending update was marked, then
		// clears the mark so repeated calls do nothing.
		if(parent != null && parent.pendingUpdate) {
			parent.notifyListenersEnd();
			parent.pendingUpdate = false;
		}
	}

	private void removeChildNode(ViewController child) {
		synchronized(this) {
			if (childNodes != null) {
				childNodes.remove(child);
			}
			// Once the last child is removed and this node does not hold bit 0x1 itself, this node
			// also leaves its own top parent's list, so emptied entries unwind up the chain.
			if (childNodes != null && childNodes.size() == 0 && !hasFlagOne()) {
				notifyParentDetached();
			}
		}
	}

	@Override
	public boolean intersectsViewport(RectF rect) {
		boolean isContained = true;
		// The view rect is moved to the origin before the test, so only its size counts against
		// the given rect, and with no view rect or no rect the answer is true. A view rect of
		// (200, 300, 400, 500) becomes (0, 0, 200, 200), which meets (150, 0, 300, 100). The
		// result is also stored as the locked state that postActionToGroup reads.
		RectF bounds = getViewRect();
		if(bounds != null && rect != null) {
			bounds = new RectF(bounds);
			bounds.offsetTo(0f, 0f);
			isContained = bounds.intersects(rect.left, rect.top, rect.right, rect.bottom);
		}
		//decorate only if it intersects
		setLocked(isContained);
		return isContained;
	}

	@Override
	public boolean isVisibleFlag() {
		return visibleFlag;
	}

	public boolean hasInfoWindowViewer() {
		return findInfoWindowViewer() != null;
	}

	public InfoWindowViewerController findInfoWindowViewer(){
		// Returns the info window viewer of the nearest controller, starting with this one, that
		// is a PanelStackController in document panel mode. Null if there is none.
		ViewController  c = this;

		while (c != null) {
			if (c instanceof PanelStackController) {
				PanelStackController panelController = ((PanelStackController) c);
				if (panelController.isDocumentPanelMode()) {
					return panelController.getInfoWindowViewer();
				}
			}
			c = c.getParent();
		}

		return null;
	}

	public boolean isHighlighted() {
		return highlighted;
	}

	@Override
	public void setViewRect(RectF bounds) {
		this.viewRect = bounds;
	}

	@Override
	public void setContentRect(RectF bounds) {
		this.contentRect = bounds;
	}

	@Override
	public RectF getContentRect() {
		return contentRect;
	}

	@Override
	public void setPassThrough(boolean passThrough) {
		this.passThrough = passThrough;
	}

	@Override
	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	@Override
	public boolean isLocked() {
		return locked;
	}

	public RectF getDefaultRect() {
		return defaultRect;
	}

	public void setDefaultRect(RectF rect) {
		this.defaultRect = rect;
	}

	public RectF resolvedRect() {
		// Prefers the view rect, then the content rect, then the default rect. The result can
		// still be null.
		if(this.viewRect != null)
			return this.viewRect;
		else if(this.contentRect != null)
			return this.contentRect;
		return defaultRect;
	}

	@Override
	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}

	@Override
	public boolean isSelectable() {
		// True only when the commander check passes and the model's grandparent is an active
		// ControlGroup. A null model or a missing parent gives false.
		BaseNode node = getModel();
		BaseNode group = node == null ? null : getModel().getParent();
		group = group == null ? null : group.getParent();
		ControlGroup controls = null;
		if(isCommanderEnabled() && (group != null) && group instanceof ControlGroup) {
			controls = (ControlGroup) group;
		}
		return controls != null && controls.isActive();
	}

	/**
	 * The static Commander.isEnabled() gates everything. The model's document settings take precedence
	 * over the document viewer's setting.
	 */
	public boolean isCommanderEnabled() {
		if (Commander.isEnabled()) {
			if(getModel() != null && getModel().getDocumentSettings() != null) {
				return getModel().getDocumentSettings().isVIDashboard();
			} else if (getDecoration() != null) {
				return getDecoration().isCommanderEnabled();
			}
		}
		return false;
	}

	@Override
	public float getZoom() {
		return this.scaleRatio;
	}

	@Override
	public void setZoom(float zoom) {
		this.scaleRatio = zoom;
	}

	@Override
	public float getAlpha() {
		// Reports the control header height when layout info exists and a builder is set,
		// otherwise 0.
		return (hasLayoutInfo() && controlBuilder != null) ? controlBuilder.getHeight() : 0f;
	}

	@Override
	public ArrayList<String> getKeys() {
		// A single-entry list holding the model's key, so it needs a non-null model.
		ArrayList<String> list = new ArrayList<>();
		list.add(model.getKey());
		return list;
	}

	@Override
	public DocumentViewerController getDecoration() {
		// Needs a commander and returns its document controller, which may be null.
		return this.getCommander().getDocumentController();
	}

	@SuppressLint("NewApi")
	public float getElevation() {
		// Returns 0 on platforms without elevation support.
		if (ScreenUtils.supportsElevation()) {
			return StyleUtils.defaultElevation(this.getContext());
		}
		return 0;
	}

	public ScrollingPanelLayout getLayoutHolder() {
		return layout;
	}

	RectF propagateBounds(RectF bounds, ContainerController to) {
		// collectParents lists ancestors from the direct parent up to and including to, or up to
		// the root if to is not found. The loop walks that list from its far end down, with each
		// ancestor offsetting bounds for the one below it; finally the direct parent offsets for
		// this node. Every listed ancestor must be a DefaultViewerController, or the cast throws.
		// The given rect is changed in place and returned.
		List<ContainerController> parents = collectParents(to);
		ContainerController[] array = new ContainerController[parents.size()];
		parents.toArray(array);

		//compute bounds from bottom of stack to top
		for(int i = array.length - 1; i > 0; i--) {
			DefaultViewerController parent = (DefaultViewerController)array[i];
			parent.offsetForChild(array[i-1], bounds);
		}

		if(array.length > 0) {
			DefaultViewerController parent = (DefaultViewerController)array[0];
			parent.offsetForChild(this, bounds);
		}

		return bounds;
	}

	@Override
	public boolean hasSubview() {
		// True only when a document controller exists and this node and every ancestor report
		// isExpanded. The first collapsed controller gives false.
		DocumentViewerController controller = getDecoration();
		if(controller != null) {
			ViewController c = this;

			while (c != null) {
				if (c.isExpanded()) {
					c = c.getParent();
					continue;
				}
				return false;
			}

			return true;
		}
		return false;
	}

	public List<ContainerController> collectParents(ContainerController evCnt) {
		// The list runs from the nearest ancestor to the farthest and stops after adding evCnt.
		List<ContainerController> parents = new ArrayList<>();
		ViewController parent = getParent();
		while(parent != null) {
			parents.add((ContainerController)parent);
			if(parent.equals(evCnt)) {
				break;
			}
			parent = parent.getParent();
		}
		return parents;
	}

	public RectF computeDefaultBounds() {
		// Null when the model, its bounds or its format is missing.
		return nodeBounds(getModel());
	}

	public ViewerControllerKind getType() {
		return this.type;
	}

	@Override
	public void setType(ViewerControllerKind type) {
		this.type = type;
	}

	@Override
	public BaseNode getModel() {
		return model;
	}

	@Override
	public boolean isLoaded() {
		return loaded;
	}

	@Override
	public boolean isPassThrough() {
		return this.passThrough;
	}

	@Override
	public boolean isRendered() {
		return flagT;
	}

	@Override
	public boolean isExpanded() {
		return visibleState;
	}

	/**
	 * A top-level controller sits directly in the layout's cache-managed page.
	 */
	public boolean isTopLevel() {
		return getParent() instanceof CacheManagedController;
	}

	public boolean isHorizontalType() {
		return (getModel() instanceof ElementGroup) && (this instanceof XmlLayoutController);
	}

	@Override
	public Commander getCommander() {
		return commander;
	}

	public static RectF nodeBounds(BaseNode node) {
		if(node != null) {
			LayoutElement bounds = node.getBounds();
			if(bounds != null) {
				Geometry geometry = bounds.getFormat();
				if(geometry != null) {
					// NodeFormat: getLeft is the left edge, getTop the top.
					float minX = geometry.getLeft();
					float minY = geometry.getTop();
					// Right is left plus width and bottom is top plus height: left 10, top 20,
					// width 100 and height 50 give (10, 20, 110, 70).
					float maxX = minX + geometry.getWidth();
					float maxY = minY + geometry.getHeight();
					return new RectF(minX, minY, maxX, maxY);
				}
			}
		}
		return null;
	}

	@Override
	public void invalidateLayout() {
		// Marks the node attached and highlighted, so later postActionToGroup calls run their
		// action directly. The commander is told the component was removed and then registers it
		// again, the view's state is cleared on the UI thread, and both flag registrations are
		// undone.
		attached = true;
		setHighlighted(true);
		commander.notifyComponentRemoved(this);
		commander.registerController(this);
		if(getPrimaryView() != null && getActivityCompat() != null){
			getActivityCompat().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getPrimaryView().clearState();
				}
			});
		}

		if(hasFlagOne()){
			clearFlagOne();
		}
		if(hasFlagTwo()){
			clearFlagTwo();
		}
	}

	@Override
	public void setOuterBounds(RectF rect) {
		this.boundsRect = rect;
	}

	@Override
	public Clearable getPrimaryView() {
		return view;
	}

	public void setView(Clearable view) {
		this.view = view;
	}

	@Override
	public View getAsView(){
		Clearable ref = this.getPrimaryView();
		return ref instanceof View? (View)ref : null;
	}

	public boolean getFlagN() {
		return flagN;
	}

	public void setFlagT(boolean t) {
		flagT = t;
	}

	public CacheManagedController findCacheManager(){
		// Starts from this node, or from the info window viewer when this is a
		// PanelStackController that has one. Returns the nearest strict ancestor that is a
		// CacheManagedController; the starting controller itself is never returned.
		CacheManagedController cacheManager=null;
		ViewController next = this;
		if(this instanceof PanelStackController && hasInfoWindowViewer()){
			next=((PanelStackController) this).getInfoWindowViewer();
		}
		while (next != null){
			next=next.getParent();
			if(next!= null && next instanceof CacheManagedController){
				cacheManager=(CacheManagedController) next;
				break;
			}
		}
		return cacheManager;
	}

	public static ViewController findFirstAssignable(Class<?> clazz, List<ViewController> controllers){
		int index = 0;
		while(controllers != null && index < controllers.size()) {
			// isAssignableFrom is called on each element's class, so an element matches when its
			// runtime class is clazz or a supertype of clazz. Returns the first match, or null for
			// a null list or no match.
			if(controllers.get(index).getClass().isAssignableFrom(clazz)) {
				return controllers.get(index);
			}
			index++;
		}
		return null;
	}

	public static List<ViewController> findAllAssignable(Class<?> clazz, List<ViewController> controllers){
		int index = 0;
		List<ViewController> retArr = new ArrayList<>();
		// Uses the same test as findFirstAssignable and keeps list order, but a null list is not
		// accepted.
		while(index < controllers.size()) {
			if(controllers.get(index).getClass().isAssignableFrom(clazz)) {
				retArr.add(controllers.get(index));
			}
			index++;
		}
		return retArr;
	}

	@Override
	public void setState(ContainerController container) {
		// Sets the parent. If bit 0x1 is set, setFlagOne runs again so this node registers with
		// the top parent found through the new chain.
		this.parent = container;
		if(hasFlagOne()){
			setFlagOne();
		}
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	@Override
	public ViewGroup.LayoutParams getLayoutParams(){
		// Uses FrameLayout params when the holder has a scroll container and LinearLayout params
		// otherwise. Width and height are the size of the scaled view rect, rounded. Returns null
		// without a holder.
		RectF rect = new RectF(getViewRect());
		ScrollingPanelLayout holder = getLayoutHolder();
		if(holder != null){
			ViewGroup.LayoutParams params = null;
			if(holder.hasScrollContainer()) {
				params = new FrameLayout.LayoutParams(0,
						0);
			} else {
				params = new LinearLayout.LayoutParams(0, 0);
			}
			rect = StyleUtils.rectToDpScaled(rect, this);
			params.width = Math.round(rect.width());
			params.height = Math.round(rect.height());
			return params;
		}
		return null;
	}

	@Override
	public int getTopOffset() {
		int height = 0;
		if(getViewRect() != null){
			// originY is this node's own top. After the shift by every ancestor, rect.top is
			// absolute and rect.top minus originY is the ancestors' total offset. Converting and
			// rounding both separately keeps the result consistent with rounded absolute
			// positions: an own top of 5 under ancestors at 100 gives round(px(105)) -
			// round(px(100)). Returns 0 without a view rect.
			float originY = 0;
			RectF rect = new RectF(getViewRect());
			originY = rect.top;
			ViewController parent = getParent();
			while(parent != null){
				RectF bounds = parent.getViewRect();
				if(bounds != null){
					rect.offset(bounds.left, bounds.top);
				}
				parent = parent.getParent();
			}

			height = Math.round(StyleUtils.dpToPxScaled(rect.top, this)) - Math.round(StyleUtils.dpToPxScaled(rect.top - originY, this));
		}
		return height;
	}

	@Override
	public String toString() {
		BaseNode node = getModel();
		LayoutElement info;
		String name;
		if(node != null && (info = node.getBounds()) != null) {
			name = info.getNodeKey();
		} else {
			name = null;
		}
		// Formats as class name, type and bounds key separated by colons, using "null" for the key
		// when the model or its bounds is missing.
		return String.format("%s:%s:%s", getClass().getSimpleName(), getType().toString(), name == null ? "null" : name);
	}

	/**update the state of whether the panel/page is visible*/
	public void updateVisibility() {
		LayoutElement bounds = getModel() == null ? null : getModel().getBounds();
		// Visible defaults to true. The layout bounds' flag is checked first and the model's own
		// flag only if that passed, so either one can hide the node.
		boolean visible = true;
		if(bounds != null){
			visible = bounds.isVisible();
		}
		if(visible && model != null) {
			visible = model.isVisible();
		}
		visibleState = visible;
	}

	public void setVisibleFlagState(boolean vis) {
		this.visibleFlag = vis;
	}

	void addListener(Commander.Refreshable listener) {
		// Duplicates are ignored. The list is guarded by this node's lock, as in
		// notifyListenersEnd.
		synchronized(this) {
			if (listeners == null) {
				listeners = new ArrayList<>(1);
			}
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	void removeListener(Commander.Refreshable listener) {
		synchronized(this) {
			if (listeners != null) {
				listeners.remove(listener);
			}
		}
	}

	@SuppressLint("NewApi")
	public void updateElevation() {
		View child = (View) getPrimaryView();
		// Sets the elevation only when the platform supports it and the value differs from the
		// current one.
		if(child != null && ScreenUtils.supportsElevation()) {
			if(child.getElevation() != getElevation()){
				child.setElevation(getElevation());
			}
		}
	}
}
