/*
 * Builds the tree of view controllers for a whole document or for a single node on a background
 * task, then starts rendering. A RenderTaskManager walks the model and calls back into this class
 * for each node. Each callback asks the SectionTypeResolver for a controller kind, checks it
 * against the group-by state, creates the controller through ViewerControllerFactory and adds it
 * to taskContext.state, the current parent. A section with a group-by key limits what follows:
 * selectors, field groups, panels and panel stacks are skipped, and only the first template whose
 * key matches the group-by key is created. When the walk ends, a render phase is reported on the
 * UI thread and, unless refresh ran first, rendering starts.
 */
package com.ralrerix.android.ui.controller;

import com.ralrerix.android.filter.model.BaseNode;
import com.ralrerix.android.filter.model.ContainerNode;
import com.ralrerix.android.filter.model.ControlGroup;
import com.ralrerix.android.filter.model.DocumentSettings;
import com.ralrerix.android.filter.model.InfoWindow;
import com.ralrerix.android.filter.model.ItemList;
import com.ralrerix.android.filter.model.NodeContainer;
import com.ralrerix.android.filter.model.SectionType;
import com.ralrerix.android.keyboard.TaskExecutor;
import com.ralrerix.android.keyboard.UiThread;
import com.ralrerix.android.ui.PerformanceMonitor;

import java.util.ArrayList;
import java.util.List;

public class SectionViewerController implements ViewerModelCallbacks {
	/**
	 * view controller for the document
	 */
	DocumentViewerController rootContainer;

	RenderPhaseListener renderPhaseListener;

	/**
	 * Parent used by renderNode and refresh after loadNode; it is set only through
	 * setLayoutController, since buildDocument keeps its layout controller in a local.
	 */
	ContainerController layoutController; // layout for document

	boolean expandable = true;
	/**
	 * Takes the static defaultFlag as it is when the instance is built; later changes to the
	 * static affect only new instances.
	 */
	boolean defaultEnabled = defaultFlag;
	boolean visibleFlag = true;
	boolean collapsible = true;
	Commander controllerGroup;
	SectionTypeResolver sectionTypeResolver;

	/**
	 * Set by refresh and never cleared here; read when a build finishes to choose between
	 * reporting phase 100 and starting the render.
	 */
	boolean ready;

	/**
	 * True after loadNode and false after loadDocument; tells refresh which controller to refresh.
	 */
	boolean nodeLoad = false;
	/**
	 * Group-by state, overwritten by each CacheManagedController created in onNodeAdded and read
	 * by the allow checks.
	 */
	boolean hasGroupByKey = false;
	String keyOfLastElement;
	/**
	 * Set after the first template matching the group-by key is created, so later matches are
	 * skipped; nothing here resets it.
	 */
	boolean groupByDone = false;

	public static boolean defaultFlag = true;

	public static interface SectionTypeResolver {
		public ViewerControllerKind resolveSectionType(BaseNode node);

		public ArrayList<BaseNode> getChildElements(NodeContainer nodeContainer);

		public ViewerControllerKind resolveSelectorType(BaseNode node);

		public ViewerControllerKind resolveTemplateType(BaseNode node);

		public ViewerControllerKind resolveFieldGroupType(BaseNode node);
	}

	public static class DefaultSectionTypeResolver implements SectionTypeResolver {

		@Override
		public ViewerControllerKind resolveSectionType(BaseNode node) {
			// Containers split on the info-window bit of their bounds; the listed section types
			// map to section controllers, as does any type not listed.
			SectionType sectionType = node.getBounds().getSectionType();
			switch (sectionType) {
			case DssRWSectionContainer:
				// For a container the bounds object is expected to be an InfoWindow.
				InfoWindow infoWindow = (InfoWindow) node.getBounds();

				if (infoWindow.isInfoWin()) {
					return ViewerControllerKind.ViewerControllerInfoWindowType;
				} else {
					return ViewerControllerKind.ViewerControllerPanelStackType;
				}
			case DssRWSectionGeneric:
				return ViewerControllerKind.ViewerControllerLayoutType;
			case DssRWSectionReportHeader:
			case DssRWSectionReportFooter:
			case DssRWSectionPageHeader:
			case DssRWSectionPageFooter:
			case DssRWSectionGroupBySection:
			case DssRWSectionGroupByHeader:
			case DssRWSectionGroupByFooter:
			case DssRWSectionBody:
			case DssRWSectionBodyHeader:
			case DssRWSectionDetails:
			case DssRWSectionBodyFooter:
			case DssRWSectionContent:
				return ViewerControllerKind.ViewerControllerSectionType;
			case DssRWSectionSubSection:
				return ViewerControllerKind.ViewerControllerSubSectionType;
			case DssRWSectionPanel:
				return ViewerControllerKind.ViewerControllerPanelType;
			default:
				return ViewerControllerKind.ViewerControllerSectionType;
			}
		}

		@Override
		public ViewerControllerKind resolveSelectorType(BaseNode node) {
			return ViewerControllerKind.ViewerControllerSelectorType;
		}

		@Override
		public ViewerControllerKind resolveTemplateType(BaseNode node) {
			// Only the listed order values give a template controller; any other value gives null,
			// which shouldRenderNode rejects.
			int customType = node.getBounds().getOrder();
			switch (customType) {
			case 113:
			case 115:
			case 527:
			case 521:
			case 522:
				return ViewerControllerKind.ViewerControllerTemplateType;

			default:
				return null;
			}
		}

		@Override
		public ViewerControllerKind resolveFieldGroupType(BaseNode node) {
			return ViewerControllerKind.ViewerControllerFieldGroupType;
		}

		@Override
		public ArrayList<BaseNode> getChildElements(NodeContainer nodeContainer) {
			List<BaseNode> children = nodeContainer.getChildren();
			// Works on a copy, so the node's own child list is not changed here.
			ArrayList<BaseNode> childElements = new ArrayList<BaseNode>(children);

			SectionType sectionType = nodeContainer.getBounds().getSectionType();

			// a non-closeable container keeps only the children its container node knows, plus the selected one
			if (SectionType.DssRWSectionContainer == sectionType) {
				// An info-window container ends up with no children; a plain container rebuilds
				// the list.
				childElements.clear();

				ControlGroup controlGroup = (ControlGroup) nodeContainer;

				InfoWindow infoWindow = (InfoWindow) controlGroup.getBounds();
				if (!infoWindow.isInfoWin()) {
					ContainerNode parentNode = controlGroup.getContainer();
					if (parentNode != null) {
						for (int i = 0; i < children.size(); i++) {
							BaseNode child = children.get(i);
							if (parentNode.hasAttribute(child.getKey())) {
								childElements.add(child);
							}
						}
					}

					// The current panel child is appended when it is not already kept, so it comes
					// last.
					BaseNode defaultNode = controlGroup.findChild(controlGroup.getCurrentPanelKey());
					if (!childElements.contains(defaultNode)) {
						childElements.add(defaultNode);
					}
				}
			}
			// Filtering applies only in library mode (Commander.isDossierMode()). Only then is
			// getContainer() read, and it must then be non-null. Each child stays only if its own
			// container reports it visible.
			if (!Commander.isDossierMode() || (!nodeContainer.getContainer().isSelectable())) {
				return childElements;
			} else {
				ArrayList<BaseNode> result = new ArrayList<BaseNode>();

				for (int i = 0; i < childElements.size(); i++) {
					BaseNode currentNode = childElements.get(i);
					// A child is kept only when removeChild on its own container returns false.
					if (!currentNode.getContainer().removeChild(currentNode)) {
						result.add(currentNode);
					}
				}

				return result;
			}
		}
	}

	public SectionViewerController(Commander controllerGroup) {
		// Default resolver; setSectionTypeResolver can replace it before a load.
		this.controllerGroup = controllerGroup;
		this.sectionTypeResolver = new DefaultSectionTypeResolver();
	}

	private boolean isReadyFlag() {
		return ready;
	}

	private void renderPhaseStarted() {
		notifyRenderPhase(100);
	}

	private void renderPhaseFinished() {
		notifyRenderPhase(0);
	}

	public void loadDocument(final DocumentSettings settings) {
		// Set before the task is queued, so a refresh that follows targets the root container.
		nodeLoad = false;
		TaskExecutor.execute(new Runnable() {

			public void run() {
				buildDocument(settings);
			}
		});
	}

	public void refresh() {
		// Once this is set, any build that finishes reports phase 100 and skips startRender.
		this.ready = true;

		// Refreshes the root container after loadDocument, or the layout controller after
		// loadNode, whichever ran last.
		if (getRootContainer() != null && !nodeLoad) {
			getRootContainer().markAll();
			getRootContainer().refresh();
		}

		if (getLayoutController() != null && nodeLoad) {
			getLayoutController().markAll();
			getLayoutController().refresh();
		}
	}

	/**
	 * @return the controllerGroup
	 */
	public Commander getControllerGroup() {
		return controllerGroup;
	}

	/**
	 * @return the layoutController
	 */
	public ContainerController getLayoutController() {
		return layoutController;
	}

	/**
	 * @return the renderPhaseListener
	 */
	public RenderPhaseListener getRenderPhaseListener() {
		return renderPhaseListener;
	}

	/**
	 * @return the sectionTypeResolver
	 */
	public SectionTypeResolver getSectionTypeResolver() {
		return sectionTypeResolver;
	}

	/**
	 * view controller for the document
	 */
	public DocumentViewerController getRootContainer() {
		return rootContainer;
	}

	public boolean isDefaultFlag() {
		return defaultEnabled;
	}

	public boolean isExpandable() {
		return expandable;
	}

	public boolean isCollapsible() {
		return collapsible;
	}

	/**
	 * @return the visibleFlag
	 */
	public boolean isVisibleFlag() {
		return visibleFlag;
	}

	/**
	 * @param visibleFlag
	 *            the visibleFlag to set
	 */
	public void setVisibleFlag(boolean visibleFlag) {
		this.visibleFlag = visibleFlag;
	}

	@Override
	public void onNodeSelected(final BaseNode node, RenderTaskManager.TaskContext taskContext) {
		// Field-group controllers are created only when no group-by key is active.
		ViewerControllerKind controllerKind = getSectionTypeResolver().resolveFieldGroupType(node);
		boolean isAllowed = isNodeRenderAllowed(controllerKind, node);
		if (isAllowed) {
			ViewController viewController = ViewerControllerFactory.createController(controllerKind,
					getControllerGroup(), node);
			taskContext.state.addChild(viewController);
		}
	}

	public void loadNode(final BaseNode node) {
		nodeLoad = true;
		TaskExecutor.execute(new Runnable() {

			public void run() {
				renderNode(node);
			}
		});
	}

	@Override
	public void onNodeRemoved(final BaseNode node, RenderTaskManager.TaskContext taskContext) {
		ViewerControllerKind controllerKind = getSectionTypeResolver().resolveTemplateType(node);
		boolean shouldRender = shouldRenderNode(controllerKind, node);
		if (shouldRender) {
			ViewController viewController = ViewerControllerFactory.createController(controllerKind,
					getControllerGroup(), node);
			taskContext.state.addChild(viewController);
			// Only the first matching template sets the flag; afterwards shouldRenderNode returns
			// false for every node while a group-by key is active.
			if (!groupByDone) {
				groupByDone = true;
			}

		}
	}

	public GroupbyController createGroupbyController(ContainerNode nodeContainer) {
		// Built from the node's group-by list and registered on the root container when one
		// exists.
		ItemList itemList = nodeContainer.getGroupBys();
		GroupbyController viewController = (GroupbyController) ViewerControllerFactory.createController(
				ViewerControllerKind.ViewerControllerGroupByType, getControllerGroup(), itemList);
		if (getRootContainer() != null) {
			getRootContainer().setGroupByController(viewController);
		}
		return viewController;
	}

	protected boolean shouldRenderNode(ViewerControllerKind controllerKind, BaseNode node) {

		boolean shouldRender = false;
		if (controllerKind != null) {
			// Example: with no group-by key any non-null kind renders; with key G only the node
			// whose key is G renders, and only before groupByDone is set.
			if (!hasGroupByKey || (hasGroupByKey && !groupByDone && node.getKey().equals(keyOfLastElement))) {
				shouldRender = true;
			}
		}
		return shouldRender;
	}

	@Override
	public void onNodeUpdated(final BaseNode node, RenderTaskManager.TaskContext taskContext) {
		ViewerControllerKind controllerKind = getSectionTypeResolver().resolveSelectorType(node);
		boolean isAllowed = isNodeAllowed(controllerKind, node);
		if (isAllowed) {
			ViewController viewController = ViewerControllerFactory.createController(controllerKind,
					getControllerGroup(), node);
			taskContext.state.addChild(viewController);
		}
	}

	protected boolean isNodeAllowed(ViewerControllerKind controllerKind, BaseNode node) {
		// Selectors follow the same rule as field groups: a non-null kind and no group-by key.
		return controllerKind != null && !hasGroupByKey;
	}

	/**
	 * Create root container viewer controller
	 */
	private DocumentViewerController createRootContainer(
			DocumentSettings settings) {
		// The root controller is stored here and, when a Commander is present, handed to it as
		// document controller.
		DocumentViewerController parentController = (DocumentViewerController) ViewerControllerFactory.createController(
				ViewerControllerKind.ViewerControllerRootViewerContainerType, getControllerGroup(), null);
		parentController.setDocument(settings);
		setRootContainer(parentController);
		if (getControllerGroup() != null) {
			getControllerGroup().setDocumentController(parentController);
		}
		return parentController;
	}

	protected boolean isLayoutAllowed(ViewerControllerKind controllerKind, BaseNode node) {
		boolean result = false;
		// Example: under a group-by key a section kind passes while panel and panel-stack kinds
		// are dropped; without one any non-null kind passes.
		result = controllerKind != null && (!hasGroupByKey || (controllerKind != ViewerControllerKind.ViewerControllerPanelStackType && controllerKind != ViewerControllerKind.ViewerControllerPanelType));
		return result;
	}

	/**
	 * Create layout container viewer controller
	 */
	private LayoutController createLayoutContainer(DocumentSettings settings) {
		LayoutController viewerController = (LayoutController) ViewerControllerFactory.createController(
				ViewerControllerKind.ViewerControllerLayoutContainerType, getControllerGroup(), null);
		viewerController.setDocument(settings);
		// Needs the root container, so createRootContainer must run first.
		getRootContainer().addChild((ViewController) viewerController);
		return viewerController;
	}

	public void setRootContainer(DocumentViewerController rootContainer) {
		this.rootContainer = rootContainer;
	}

	public void setLayoutController(ContainerController layoutController) {
		this.layoutController = layoutController;
	}

	public void setDefaultFlag(boolean f) {
		defaultEnabled = f;
	}

	protected void buildDocument(DocumentSettings settings) {
		// Called from loadDocument's background task; the root container is created before the
		// layout container, which attaches to it.
		PerformanceMonitor.getInstance().addStartedRecord(PerformanceMonitor.RecordType.CONTROLLERSBUILDING, null);

		createRootContainer(settings);
		LayoutController layoutController = createLayoutContainer(settings);

		String rootNodeKey = settings.getCurrentLayoutKey();

		ContainerNode rootNode = settings.getData().findSection(rootNodeKey);

		// The group-by controller is registered on the root container made just above.
		createGroupbyController(rootNode);

		RenderTaskManager renderTaskManager = new RenderTaskManager();
		renderTaskManager.setTaskListener(getControllerGroup());
		renderTaskManager.setDispatcher(this);
		applyController(renderTaskManager);

		// The walk starts with the layout controller as parent; onNodeAdded moves the parent down
		// as container controllers appear.
		RenderTaskManager.TaskContext taskContext = renderTaskManager.new TaskContext();
		taskContext.state = layoutController;
		renderTaskManager.scheduleRender(rootNode, taskContext, true);
		// Blocks until every scheduled render task finishes, so the tree is complete before a
		// phase is reported.
		renderTaskManager.waitForAll();
		if (isReadyFlag()) {
			renderPhaseStarted();
		} else {
			// On this path the expandable and default flags are applied to the root container
			// before startRender.
			renderPhaseFinished();
			DocumentViewerController controller = getRootContainer();

			controller.setLayoutEnabled(isExpandable());
			controller.setFitEnabled(isDefaultFlag());

			controller.startRender(true, isCollapsible(), getRenderPhaseListener());
		}
	}

	/**
	 * Hook called with each new manager before any render is scheduled; empty here.
	 */
	public void applyController(RenderTaskManager renderTaskManager) {

	}

	public void setCollapsibleFlag(boolean b) {
		collapsible = b;
	}

	/**
	 * @param renderPhaseListener
	 *            the renderPhaseListener to set
	 */
	public void setRenderPhaseListener(RenderPhaseListener renderPhaseListener) {
		this.renderPhaseListener = renderPhaseListener;
	}

	/**
	 * @param sectionTypeResolver
	 *            the sectionTypeResolver to set
	 */
	public void setSectionTypeResolver(SectionTypeResolver sectionTypeResolver) {
		this.sectionTypeResolver = sectionTypeResolver;
	}

	@Override
	public void onNodeAdded(final BaseNode node, RenderTaskManager.TaskContext taskContext) {
		ViewerControllerKind controllerKind = getSectionTypeResolver().resolveSectionType(node);

		boolean layoutAllowed = isLayoutAllowed(controllerKind, node);
		ViewController viewController = null;
		if (layoutAllowed) {
			viewController = ViewerControllerFactory.createController(controllerKind, getControllerGroup(), node);
		}

		// initialize hasGroupByKey and keyOfLastElement
		if (viewController != null && taskContext.state != null && viewController != null) {
			taskContext.state.addChild(viewController);
			if (viewController instanceof CacheManagedController) {
				CacheManagedController cacheManagedController = (CacheManagedController) viewController;
				hasGroupByKey = cacheManagedController.hasGroupByKey();
				keyOfLastElement = cacheManagedController.getGroupByKey();
			}
		}

		// a container controller becomes the parent for the following children
		if (viewController != null && viewController instanceof ContainerController) {
			ContainerController containerController = (ContainerController) viewController;

			taskContext.state = containerController;
		}
	}

	@Override
	public ArrayList<BaseNode> findNodes(NodeContainer nodeCont) {
		// Children to walk come from the resolver, so replacing the resolver also changes which
		// nodes are visited.
		return getSectionTypeResolver().getChildElements(nodeCont);
	}

	@Override
	public boolean isReady() {
		return isReadyFlag();
	}

	/**
	 * Does nothing without a listener; the listener is looked up again when the runnable runs on
	 * the UI thread.
	 */
	private void notifyRenderPhase(final int phase) {
		if (getRenderPhaseListener() != null) {
			UiThread.runOnUiThread(new Runnable() {

				public void run() {
					getRenderPhaseListener().onDocumentRenderPhase(phase);
				}
			});
		}
	}

	protected void renderNode(BaseNode node) {
		RenderTaskManager renderTaskManager = new RenderTaskManager();

		renderTaskManager.setTaskListener(getControllerGroup());
		renderTaskManager.setDispatcher(this);

		applyController(renderTaskManager);

		RenderTaskManager.TaskContext taskContext = renderTaskManager.new TaskContext();
		// Uses the stored layout controller as parent, so setLayoutController must have run before
		// loadNode.
		taskContext.state = getLayoutController();
		// The visible flag is passed where buildDocument passes true.
		renderTaskManager.scheduleRender(node, taskContext, isVisibleFlag());
		renderTaskManager.waitForAll();
		if (isReadyFlag()) {
			renderPhaseStarted();
		} else {
			renderPhaseFinished();
			ContainerController controller = getLayoutController();

			// setEnabledAll(false) runs on the layout controller before the flags are applied and
			// rendering starts.
			controller.setEnabledAll(false);

			controller.setLayoutEnabled(isExpandable());
			controller.setFitEnabled(isDefaultFlag());

			getLayoutController().startRender(true, isCollapsible(), getRenderPhaseListener());
		}
	}

	protected boolean isNodeRenderAllowed(ViewerControllerKind controllerKind, BaseNode node) {
		return controllerKind != null && !hasGroupByKey;
	}

	public static interface RenderPhaseListener {
		public void onDocumentRenderPhase(int renderPhase);
	}
}
