package com.ralrerix.android.ui.controller;

import android.graphics.RectF;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.ralrerix.android.filter.model.BaseNode;
import com.ralrerix.android.filter.model.ContainerNode;
import com.ralrerix.android.filter.model.ContentNode;
import com.ralrerix.android.filter.model.ControlGroup;
import com.ralrerix.android.filter.model.DocumentSettings;
import com.ralrerix.android.filter.model.FormattedNode;
import com.ralrerix.android.filter.model.LayoutElement;
import com.ralrerix.android.filter.model.NodeContainer;
import com.ralrerix.android.ui.manipulation.GroupByManipulation;
import com.ralrerix.android.ui.manipulation.Manipulation;
import com.ralrerix.android.ui.view.SectionViewer;
import com.ralrerix.android.utils.BoundedCache.AddListener;
import com.ralrerix.android.utils.BoundedCache.CacheItem;
import com.ralrerix.android.utils.BoundedCache.EvictionListener;
import com.ralrerix.android.utils.CacheManager.ItemListener;
import com.ralrerix.android.utils.CacheManager.PrioritizedItem;
import com.ralrerix.android.utils.CacheManager.UsageListener;
import com.ralrerix.android.utils.PanelLayoutCache;
import com.ralrerix.android.utils.PanelLayoutCache.CacheType;
import com.ralrerix.android.utils.StyleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CacheManagedController extends DefaultViewerController{
	
	private String groupByKey;
	private float cachedWidth = -1f;
	private boolean needsRefresh = false;
	boolean destroyed = false;
	CacheType cacheType = CacheType.EnumCacheTypePanel;
	boolean removeViews = true;
	boolean cleanModel = true;
	String cacheKey = null;

	CacheManagedController(Commander commander, BaseNode model) {
		super(commander, model);
		loadGroupByKey();
		PanelLayoutCache mgr = getCacheManager();
		if(mgr != null)
		{
			// cacheKey must be set before the register calls, since every listener is attached
			// under it.
			cacheKey = getModel().getKey();
			// Each controller owns one cache of capacity 10, named by its model key.
			mgr.createCache(cacheType, getModel().getKey(), 10);
			registerRemovalListener();
			registerModelReadyListener();
			registerRefreshListener();
			registerRenderListener();
		}
	}//end constructor
	
	//register listener for rendering, to pass the rendering callback to controller wrapped by cache entry
	private void registerRenderListener()
	{
		PanelLayoutCache mgr = getCacheManager();
		if(mgr != null)
		{
			mgr.addPanelCallback(cacheKey, new UsageListener(){

				@Override
				public void onUsed(String itemKey) {
					
					@SuppressWarnings("unchecked")
					List<XmlLayoutController> panels = (List) getChildrenOfType(XmlLayoutController.class);
					for(int i=0; panels != null && i<panels.size(); i++)
					{
						XmlLayoutController viewer = panels.get(i);
						BaseNode node = viewer.getModel();
						// Built in the same "key_index" form as cache item keys, so only the panel
						// whose key equals itemKey is flagged as rendering.
						String key = node.getKey() + "_" + node.getWid();
						updateRenderFlag(viewer, key.equals(itemKey));
					}
				}});
		}
	}
	
	private void registerRefreshListener()
	{
		PanelLayoutCache mgr = getCacheManager();
		if(mgr != null)
		{
			mgr.addPanelListener(cacheKey, new ItemListener(){

				@Override
				public void onItemAdded(PrioritizedItem item) {
					refreshEntries();
				}});
		}
	}
	private PanelLayoutCache getCacheManager()
	{
		// Null when there is no document viewer controller; every cache operation here checks for
		// that and does nothing.
		return getDecoration() != null ? getDecoration().getOverlayManager() : null;
	}
	
	private void loadGroupByKey()
	{
		ContainerNode node = (ContainerNode) getModel();
		if(node != null && node.getBounds() != null)
		{
			FormattedNode settings = (FormattedNode) node.getBounds();
			groupByKey = settings.getVisGridKey();
			settings.getVisName();
			node.expand();
		}
	}//end loadGroupByKey()
	
	private void registerModelReadyListener() {
		PanelLayoutCache mgr = getCacheManager();
		if(mgr != null)
		{
			mgr.addHeader(cacheKey, new AddListener() {

				@Override
				public void onAdded(CacheItem item) {
					if(item != null && item instanceof CacheEntry)
					{
						CacheEntry incoming = (CacheEntry) item;
						XmlLayoutController viewer = incoming.model;
						if(viewer != null)
						{
							viewer.setLayoutEnabled(true);
						}//end if
					}//end item valid	
				}});
		}//end manager valid
	}
	private void registerRemovalListener()
	{
		PanelLayoutCache mgr = getCacheManager();
		
		if(mgr != null)
		{
			mgr.addItem(cacheKey, new EvictionListener(){

				@Override
				public void onEvicted(CacheItem item) {
					// These locals shadow the field and only feed the log line below; the field
					// destroyed is not changed here.
					boolean destroyed = false;
					boolean unattached = false;
					if(item != null && item instanceof CacheEntry)
					{
						final CacheEntry entry = (CacheEntry) item;
						XmlLayoutController viewer = entry.model;
						if(viewer != null)
						{
							viewer.setLayoutEnabled(false);
							// removeViews and cleanModel are the values set by reloadEntry,
							// removeEntries or refreshChildren around their cache call; cleanModel
							// only matters when removeViews is true.
							if(removeViews)
							{
								// Views may only be detached on the UI thread, so cleanup and
								// removal are posted there; the flags below are set before the
								// runnable has run.
								getActivityCompat().runOnUiThread(new Runnable(){
	
									@Override
									public void run() {
										entry.model.cleanUp();
										//remove views
										if(entry.model.getPrimaryView() != null)
										{
											View view = (View) entry.model.getPrimaryView();
											if(view.getParent() != null)
											{
												ViewGroup holder = (ViewGroup) view.getParent();
												holder.removeView(view);
											}//end parent valid
										}//end parent valid
									}});
								
								destroyed = true;
								//remove content from column / row
								if(cleanModel)
								{
									unattached = true;
									attachModel(entry.model);
								}//end unattached
							}//end remove views
						}//end child valid
					}//end item valid
					
					Log.d("CacheManager", "remove " + item.getKey() + " : " + ((CacheEntry)item).getPriority() + " from cache manager, destroyed: " + destroyed + ", model cleaned: " + unattached);
				}});
		}//end manager valid
	}//end registerRemovalListener()
	
	@Override
	public void onAttach() {
		// The sections are stacked first; the bounds this gives keep their top and bottom below.
		FlowLayoutController.layoutChildren(this);
		LayoutElement elem = getModel().getBounds();
		if(isWidthAdjustable() && !isSizeLocked() && elem instanceof FormattedNode)
		{
			FormattedNode formatted = (FormattedNode) elem;
			RectF bounds = getContentRect();
			// Width comes from the line height; left, top and bottom stay 0 when there are no
			// visible bounds.
			float width = formatted.getLineHeight(), left = 0f, top = 0f, bottom = 0f;
			if(bounds != null)
			{
				left = bounds.left;
				top = bounds.top;
				bottom = bounds.bottom;
			}//end bounds valid
			
			// Only the width is replaced; left, top and bottom are kept from the visible bounds.
			setContentRect(new RectF(left, top, left + width, bottom));
		}//end width adjustable
	}//end onAttach()
	
	public void removeFromCache() {
		PanelLayoutCache mgr = getCacheManager();
		if(mgr != null)
		{
			mgr.clearEntry(cacheKey);
		}//end manager valid
	}
	
	/**
	 * Responsible for retrieving all the models retained in the cache 
	 */
	public ArrayList<XmlLayoutController> getCachedModels()
	{
		ArrayList<XmlLayoutController> models = null;
		PanelLayoutCache mgr = getCacheManager();
		if(mgr == null)
		{
			// Returns null, never an empty list, when there is no manager or no items.
			return null;
		}//end manager valid
		
		ArrayList<CacheItem> zones = mgr.getItems(cacheKey);
		if(zones != null && zones.size() != 0) {
			models = new ArrayList<XmlLayoutController>();
			for(int i = 0; i< zones.size(); i++)
			{
				CacheItem item = zones.get(i);
				if(item != null && item instanceof CacheEntry) {
					XmlLayoutController model = ((CacheEntry)item).model;
					if(model != null) {
						models.add(model);
					}//end viewer valid
				}//end item valid
			}//end for(each item)
		}//end items valid
		
		return models;
	}// end getCachedModels()

	public String getGroupByKey() {
		return groupByKey;
	}// end getGroupByKey()

	private boolean isSizeLocked() { // a cached width fixes the size
		return cachedWidth >= 0;
	}

	public float getCachedWidth() {
		return cachedWidth;
	}//end getCachedWidth()

	public boolean isDestroyed() {
		return destroyed;
	}//end isDestroyed()
	
	public void applyGroupBySelection()
	{
		String key = getGroupByKey();		
		// A null or empty group-by key leaves all children untouched.
		if(key != null && key.length() > 0)
		{
			@SuppressWarnings("unchecked")
			List<VisualizationController> views = (List) getChildrenOfType(VisualizationController.class);
			if(views != null)
			{
				for(int i=0; i< views.size(); i++)
				{
					ViewController view = views.get(i);
					if(view instanceof VisualizationController)
					{
						VisualizationController viewer = (VisualizationController) view;
						// Only the first visualization whose model key equals the group-by key is
						// resized; the loop breaks after it.
						if(viewer.usesStyleHandler() && view.getModel().getKey().equals(getGroupByKey()))
						{
							WidgetController widget = viewer.getStyleHandler();
							if(widget != null)
							{
								widget.setFullScreen(true);
							}//end widget valid
							
							//adjust visualization to full screen size
							RectF bounds = getDecoration().getViewerBounds();
							StyleUtils.rectPxToDpScaled(bounds, this);
							// A fresh RectF is passed so the view does not share the viewer bounds
							// object.
							view.setContentRect(new RectF(bounds));
							view.layout();

							ContainerController animator = view.getParent();
							if(animator instanceof ReportSectionController)
							{
								ReportSectionController section = (ReportSectionController) animator;
								section.setLayoutPending(true);
								section.setContentRect(new RectF(view.getContentRect()));
							}//end reportSection

							break;
						}//end match lookup
					}//end style handler
				}//end for(each child)
			}//end children valid
		}//end keyValid
	}//end applyGroupBySelection()
	
	public boolean hasGroupByKey()
	{
		return (groupByKey != null && groupByKey.length() > 0);
	}//end hasGroupByKey()
	
	public void refreshEntries()
	{
		// Priorities are recomputed from the root with no bits and depth 0.
		assignKeyBits((NodeContainer) getModel(), 0, 0);
	}//end refreshEntries()
	
	public boolean hasEntry(String model, int id)
	{
		return getEntry(model, id) != null;
	}//end hasEntry(id)
	
	public boolean isWidthAdjustable() {
		LayoutElement bounds = getModel().getBounds();
		if(bounds != null && bounds instanceof FormattedNode) {
			FormattedNode formatted = (FormattedNode) bounds;
			// Width is adjustable exactly when the formatted node is bold.
			return formatted.isUsePageWidthAsLayoutWidth();
		}
		
		//not a formatted node: width is adjustable
		return true;
	}//end isWidthAdjustable()

	public void removeEntry(String objectID, int index)
	{
		PanelLayoutCache mgr = getCacheManager();
		if(mgr != null)
		{
			mgr.selectPanelItem(cacheKey, objectID  + "_" + index);
		}//end cache manager valid
	}//end removeEntry()
	
	public void setCachedWidth(float width)
	{
		cachedWidth = width;
	}//end setCachedWidth(pixels)
	
	@Override
	public RectF getContentBounds() {
		RectF bounds = super.getContentBounds();
		LayoutElement elem = getModel().getBounds();
		if(elem != null && elem instanceof FormattedNode) {
			FormattedNode formatted = (FormattedNode) elem;
			if(formatted.isUsePageWidthAsLayoutWidth())
			{
				// A null content rect becomes a zero rect at the origin, so the result is then
				// 0..lineHeight wide.
				if(bounds == null) {
					bounds = new RectF(0, 0, 0, 0);
				}
				bounds.right = bounds.left + formatted.getLineHeight();
			}
		}//end if formatted
		
		return bounds;
	}//end getContentBounds()	
	
	@Override
	public void invalidateLayout() {
		super.invalidateLayout();
		// Entries are cleared before the cache itself is removed.
		removeFromCache();
		PanelLayoutCache cache = getCacheManager();
		if(cache != null)
		{
			cache.removeCache(cacheKey);
		}//end cache manager valid
	}//end invalidateLayout()
	
	boolean inCache = false; // held by the layout cache (LayoutController marks it on add and eviction)

	public void setInCache(boolean inCache) {
		this.inCache = inCache;
	}

	public void setDestroyed(boolean destroyed) {
		this.destroyed = destroyed;
	}//end setDestroyed()
	
	public void setNeedsRefresh(boolean needsRefresh) {
		this.needsRefresh = needsRefresh;
	}//end setNeedsRefresh()

	@Override
	public void onPause() {
		SectionViewer section = new SectionViewer(getCommander().getActivity(), this);
		setView(section);
		getLayout().addChild(section);
		updateElevation();
	}
	@Override
	public void relayout() {
		//rebuild the group by cache entries when a refresh was requested
		if(needsRefresh)
		{
			postAction(null, false);
		}//end needs refresh
		
		fitViewToWidth();
		refreshView();
	}
	
	private void updateRenderFlag(XmlLayoutController panel, boolean rendering)
	{
		int key = panel.getIndex();
		// The index moves up one bit and is masked to 10 bits, leaving bit 0 for the rendering
		// flag. Example: index 5 gives 10, or 11 when rendering; index 600 gives 1200 & 1023 =
		// 176, so indices above 511 lose their high bit.
		key = (key << 1) & 1023;//shift left by one to make room for the rendering flag, keeping 10 bits
		if(rendering)
		{
			key += 1;
		}//end rendering
		
		panel.setIndex(key);
	}//end updateRenderFlag()
	
	@Override
	public void applyParams(HashMap<String, Object> params) {
		if (params != null)
		{
			String src = null;
			// The parent key comes from the manipulation or from the raw parameter map, depending
			// on the global flag.
			if(Commander.useGroupByManipulation)
			{
				GroupByManipulation mp = Manipulation.getManipulation(params, GroupByManipulation.class);
				if(mp != null)
				{
					src = mp.getGroupByParentKey();
				}//end group by valid
			}
			else
			{
				src = (String) params.get("RENDER_GROUPBY_PARENT_KEY");
			}
			
			
			ViewController.CommanderListener owner = (ViewController.CommanderListener) params.get("HANDLE_EVENT_CALLBACK");
			// Shows the group-by only when the requested parent key is this model's key; otherwise
			// the callback owner, if any, is told to hide this controller.
			if(src != null && src.equals(getModel().getKey()))
			{
				DocumentViewerController d = getDecoration();
				d.getGroupbyController().selectGroupbySection(this, owner);
			}
			else if(owner != null)
			{
				owner.dispatchAll(this);
			}
		}//end params valid
	}//end applyParams()
	
	@Override
	public void postAction(Runnable action, boolean immediate)
	{
		int oldWidth = getDefaultRect() != null ? (int) getDefaultRect().width() : 0;
		// Super always gets immediate = false; the action is run here afterwards only when
		// immediate is true.
		super.postAction(action, false);
		int newWidth = getDefaultRect() != null ? (int) getDefaultRect().width() : 0;

		// A change in the default rect's whole-pixel width disables the top and bottom
		// controllers.
		if(oldWidth != newWidth) {
			DocumentViewerController controller = getDecoration();
			if(controller != null) {
				if(controller.topController != null)
					controller.topController.setEnabledAll(false);
				if(controller.bottomController != null)
					controller.bottomController.setEnabledAll(false);
			}
		}//end width changed

		if(action != null && immediate)
		{
			action.run();
		}//end action
	}//end postAction()
	
	/**
	 * Load a new model onto the cache manager 
	 */
	public boolean cacheModel(XmlLayoutController model, boolean setGroupByFlags) {
		boolean added = false;
		PanelLayoutCache mgr = getCacheManager();	

		if(mgr != null)
		{
			CacheEntry entry = new CacheEntry();
			entry.model = model;
			// New entries start at priority 0 until refreshEntries assigns bits.
			entry.setBits(0);
			added = mgr.loadItem(cacheKey, entry, getContext(), setGroupByFlags);
		}
		
		return added;
	}//end cacheModel()
	
	public void reloadEntry(String objectID, int index, boolean removeViews, boolean cleanModel) {
		// Flags are read by the eviction listener and restored to true below, so later evictions
		// fall back to removing views and cleaning the model.
		this.removeViews = removeViews;
		this.cleanModel = cleanModel;
		
		PanelLayoutCache mgr = getCacheManager();
		if(mgr != null && objectID != null)
		{
			String key = objectID  + "_" + index;
			mgr.updateCache(cacheKey, key);
		}//end cache manager valid
		
		this.cleanModel = this.removeViews = true;
	}//end reloadEntry()

	public XmlLayoutController getEntry(String id, int index) {
		PanelLayoutCache mgr = getCacheManager();
		if(mgr != null)
		{
			CacheEntry entry = (CacheEntry) mgr.getItem(cacheKey, id + "_" + index);
			if(entry != null)
			{
				return entry.model;
			}//end item valid
		}//end manager valid
		
		return null;
	}//end getEntry()
	
	public List<XmlLayoutController> getEntries(String objectID)
	{
		PanelLayoutCache mgr = getCacheManager();
		if(mgr != null)
		{
			ArrayList<CacheItem> items = mgr.findItems(cacheKey, objectID, "_");
			if(items != null)
			{
				CacheEntry entry;
				List<XmlLayoutController> models = new ArrayList<XmlLayoutController>();
				for(int i=0; i< items.size(); i++)
				{
					CacheItem item = items.get(i);
					if(item instanceof CacheEntry)
					{
						entry = (CacheEntry) item;
						// Unlike getCachedModels, entries with a null model are added as null.
						models.add(entry.model);
					}//end item valid
				}//end for(each item)
				return models;
			}//end items valid
		}//end cache manager valid
		
		// Null when there is no manager or no matching items; an empty list is possible otherwise.
		return null;
	}//end getEntries()
	
	public void removeEntries(String objectID, boolean removeViews, boolean cleanModel)
	{
		// Same temporary flag override as reloadEntry, applied to every item matching objectID
		// with the "_" separator.
		this.removeViews = removeViews;
		this.cleanModel = cleanModel;
		
		PanelLayoutCache mgr = getCacheManager();
		if(mgr != null && objectID != null)
		{
			mgr.updateMatchingItems(cacheKey, objectID, "_");
		}//end cache manager valid
		
		this.removeViews = this.cleanModel = true;
	}//end removeEntries()
	
	public void refreshChildren(PanelStackController panel, boolean removeViews, boolean cleanModel)
	{
		// Same temporary flag override, applied to each child of the panel's current section by
		// its "key_index".
		this.removeViews = removeViews;
		this.cleanModel = cleanModel;
		
		PanelLayoutCache mgr = getCacheManager();
		if(mgr != null)
		{
			List<BaseNode> children = panel.getCurrentPanelSection().getChildren();
			for(int i=0; children != null && i< children.size(); i++)
			{
				BaseNode child = children.get(i);
				mgr.updateCache(cacheKey, child.getKey() + "_" + child.getWid());
			}//end for(each child)
		}//end manager valid

		this.removeViews = this.cleanModel = true;
	}//end refreshChildren()
	
	public void attachModel(XmlLayoutController model)
	{
		if(model != null)
		{
			DocumentSettings document = getDecoration().getDocument();
			ContentNode node = (ContentNode) model.getModel();
			// Nodes without a parent are not retained.
			if(document != null && node != null && node.getParent() != null && getModel() != null)
			{
				String ownerKey = getModel().getKey();
				document.getModelManager().refreshInput(ownerKey, node.getParentKey(), node.getKey(), node.getWid());
			}//end model valid
		}//end node valid
	}//end attachModel()
	
	//assign cache priorities from the selection state of group by controls, one bit per nesting level
	private void assignKeyBits(NodeContainer container, long bits, int depth)
	{
		PanelLayoutCache mgr = getCacheManager();
		if(mgr == null)
		{
			return;
		}//end manager valid
		
		if(container != null)
		{
			// Plain containers add no bit and keep the depth; only control groups open a new
			// level.
			if(!(container instanceof ControlGroup))
			{
				List<BaseNode> children = container.getChildren();
				for(int i=0; children != null && i< children.size(); i++)
				{
					BaseNode child = children.get(i);
					if(child != null && child instanceof NodeContainer)
					{
						assignKeyBits((NodeContainer) child, bits, depth);
					}//end container child
				}//end for(each child)
			}
			else
			{
				ControlGroup group = (ControlGroup) container;
				List<BaseNode> children = group.getChildren();
				String selectedKey = group.getCurrentPanelKey();
				for(int i=0; children != null && i< children.size(); i++)
				{
					BaseNode child = children.get(i);
					// Only children whose bounds type is 9 get priority bits or are descended
					// into.
					if(child.getBounds().getSectionType().ordinal() == 9)
					{
						String key = child.getKey();
						// One bit per nesting level, appended below the parent's bits; 1 marks a
						// child that is not the selected one.
						long childBits = bits << 1;
						// A child with a null key always counts as not selected.
						if(key == null || !key.equals(selectedKey))
						{
							childBits += 1;
						}//end not selected
						
						// Lookup key follows the "key_index" form that CacheEntry.getKey
						// produces.
						PrioritizedItem item = (PrioritizedItem) mgr.getItem(cacheKey, key + "_" + child.getWid());
						if(item != null && item instanceof CacheEntry)
						{
							// The shift is by (16 - depth - 1), so level 0 takes bit 15 and each
							// deeper level one bit lower; from depth 16 on the bits are stored
							// unshifted. Example: depth 0, not selected gives 1 << 15 = 32768,
							// stored as -32768; a selected child at depth 0 stores 0.
							long priority = depth < 16 ? childBits << 16 - depth - 1 : childBits;
							((CacheEntry) item).setBits(-priority);
						}//end entry valid
						
						if(child != null && child instanceof NodeContainer)
						{
							List<BaseNode> grandChildren = ((NodeContainer) child).getChildren();
							for(int j=0; grandChildren != null && j< grandChildren.size(); j++)
							{
								BaseNode grandChild = grandChildren.get(j);
								if(grandChild != null && grandChild instanceof NodeContainer)
								{
									// Grandchildren inherit this child's bits and sit one level
									// deeper, so their shift is one bit smaller.
									assignKeyBits((NodeContainer) grandChild, childBits, depth + 1);
								}//end container child
							}//end for(each grand child)
						}//end container valid
					}//end panel child
				}//end for(each child)
			}//end control group
		}//end container valid
	}//end assignKeyBits()
	
	private static class CacheEntry implements PrioritizedItem {
		
		public XmlLayoutController model;
		private long bits = 0;
		
		public CacheEntry() {
			
		}

		@Override
		public long getPriority() {
			return bits;
		}

		@Override
		public int getUsageBits() {
			// Usage bits are the panel index, or -1 without a model.
			return model != null ? model.getIndex() : -1;
		}

		@Override
		public String getKey() {
			// Empty string when the model or its key is missing, otherwise "key_index".
			return (model != null && model.getModel() != null && model.getModel().getKey() != null) ? model.getModel().getKey() + "_" + model.getModel().getWid() : "";
		}

		@Override
		public boolean equals(Object object) {
			// Two entries are equal only when they hold the same controller instance.
			return object != null && object instanceof CacheEntry && model == ((CacheEntry)object).model;
		}

		@Override
		public void setUsage(int usageCode) {
			if(model != null)
			model.setIndex(usageCode);
		}// end setUsage(usageCode)

		public void setBits(long bits) {
			this.bits = bits;
		}//end setBits()
	}//end CacheEntry
}//end CacheManagedController
