/*
 * Holds one document layout built from JSON: its key, loaded flag, group-by list, sections,
 * registered panel stacks and cross-tab CSS styles. parseJson runs updateFromJson in merge mode,
 * which refreshes existing sections by key; mergeFromJson runs it without merging, which always
 * appends new sections and reloads the group-bys. addChild(ControlGroup) registers panel stacks
 * and tracks the filter and VI stacks, which getLayout and removeChild then use. collapse drops
 * the loaded content and resets the loaded flags on this node and on its bounds. setDocModel and
 * setDocDef must come before parsing, because new sections and group-bys copy them when they are
 * created.
 */
package com.ralrerix.android.document;

import android.text.TextUtils;

import com.ralrerix.android.filter.model.BaseNode;
import com.ralrerix.android.filter.model.ContainerNode;
import com.ralrerix.android.filter.model.ContentNode;
import com.ralrerix.android.filter.model.ControlGroup;
import com.ralrerix.android.filter.model.DocumentModel;
import com.ralrerix.android.filter.model.DocumentSettings;
import com.ralrerix.android.filter.model.LayoutElement;
import com.ralrerix.android.filter.model.ElementGroup;
import com.ralrerix.android.filter.model.FormattedNode;
import com.ralrerix.android.filter.model.ItemList;
import com.ralrerix.android.filter.model.NodeContainer;
import com.ralrerix.android.ui.controller.Commander;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class LayoutNode implements ContainerNode, NodeContainer {

	private static final long serialVersionUID = -4747478380714870068L;
	/**
	 * Filled by expand with the path that findPathToKey finds to the bounds' vis grid key;
	 * hasAttribute tests keys against it, and collapse leaves it as it is.
	 */
	private ArrayList<String> fullScreenWidgetPath=new ArrayList<String>();

	private String layoutKey;
	private GroupByList groupBys;
	private List<ContentNode> sections;
	private BaseNode dossierGrid;
	private ControlGroup filterPanelStack;
	private ElementGroup filterPanel;
	private ControlGroup VIPanelStack;
	/**
	 * Keyed by layout key + stack key + "_" + instance, so layout "L1", stack "P2", wid 0 gives
	 * "L1P2_0"; getChild builds the same key to look stacks up.
	 */
	private HashMap<String, ControlGroup> panelStacks; 
	// panel stacks in registration order, collected only while tracking is enabled
	private ArrayList<ControlGroup> panelStackList; 
	
	private String minHeight;
	private DocumentSettings docModel;
	private LayoutElement nodeDef;
	private DocumentModel docDef;
	private Map<String, CssStyles> styles;
	private boolean isLoaded;
	
	LayoutNode() {
	}

	@Override
	public LayoutElement getBounds() {
		
		// Resolved lazily from docDef and cached; while the lookup returns null it is retried on
		// each call, and without docDef this stays null.
		if ( nodeDef == null && docDef != null ) {
			nodeDef = docDef.findNode(layoutKey);
		}
		
		return nodeDef;
	}

	@Override
	public ContainerNode getContainer() {
		return this;
	}

	@Override
	public ControlGroup getChild(String targetKey, int instance) {
		String pathKey;
		ControlGroup panelStack = null;
		if ( targetKey != null && this.panelStacks != null ) {
			// Uses the same key shape as addChild, with instance in the place of wid: target "P2",
			// instance 3 on layout "L1" looks up "L1P2_3".
			pathKey = getKey() + targetKey + "_" + instance;
			panelStack = this.panelStacks.get(pathKey);
		}
		return panelStack;
	}
	
	@Override
	public boolean addChild(BaseNode child) {
		// Adds nothing; this acts as a membership test that is true only when the child's layout
		// key equals this layout's non-null key.
		return child != null && getKey() != null && getKey().equals(child.getLayoutKey());
	}
	
	@Override
	public void addChild(ControlGroup child) {
		if ( child != null ) {
			if ( this.panelStacks == null ) {
				this.panelStacks = new HashMap<String, ControlGroup>();
			}
			
			String key = getKey() + child.getKey() + "_" + child.getWid();
			// A stack with the same key replaces the earlier one in the map, while panelStackList
			// appends it again, so the list can hold both.
			this.panelStacks.put(key, child);
			if (Commander.isPanelStackTracking()) {
				if (this.panelStackList == null) {
					this.panelStackList = new ArrayList<ControlGroup>(1);
					
				}
				this.panelStackList.add(child);
			}
			
			// A count of 1 makes the child the filter panel stack and drops the cached filter
			// panel, so the next getLayout call rescans the new stack.
			if ( child.getCount() == 1 ) {
				filterPanelStack = child;
				filterPanel = null;
			}
			if ( child.getCount() == 4 ) {
				VIPanelStack = child;
			}
		}
	}

	@Override
	public HashMap<String, ControlGroup> getPanelStacks() {
		return this.panelStacks;
	}

	@Override
	public ElementGroup getLayout() {
		// Returns the first ElementGroup child of the filter panel stack and caches it; if the
		// stack has none, the result is null and each call scans again.
		if ( filterPanelStack == null ) {
			return null;
		}
		if (filterPanel != null) {
			return filterPanel;
		}
		List<BaseNode> children = filterPanelStack.getChildren();
		for ( BaseNode child : children ) {
			if ( child instanceof ElementGroup ) {
				filterPanel = (ElementGroup)(child);
				break;
			}
		}
		
		return filterPanel;
	}

	@Override
	public ItemList getGroupBys() {
		return groupBys;
	}

	@Override
	public List<ContentNode> getSections() {
		return sections;
	}

	@Override
	public boolean isLoaded() {
		return isLoaded;
	}

	@Override
	public void expand() {
		String key =  null;
		LayoutElement elem = this.getBounds();
		// Bounds must be a FormattedNode here. Its getVisGridKey key names the widget whose path is
		// stored in fullScreenWidgetPath.
		if(elem!=null)
			key = ((FormattedNode) elem).getVisGridKey();
		// A null or empty vis grid key skips the path search, so fullScreenWidgetPath keeps its
		// earlier contents.
		if(!TextUtils.isEmpty(key))
			setAttributes(key,this.fullScreenWidgetPath);
	}

	@Override
	public void collapse() {
		if ( this.sections != null ) {
			// Clearing before nulling also empties any list that getSections or getPanelStacks
			// already handed out.
			this.sections.clear();
			this.sections = null;
		}
		
		if ( this.panelStacks != null ) {
			this.panelStacks.clear();
			this.panelStacks = null;
		}
		
		if (this.panelStackList != null ) {
			this.panelStackList.clear();
			this.panelStackList = null;
		}
		
		// Dropping the group-bys makes the next updateFromJson create a fresh GroupByList with the
		// current doc model.
		groupBys = null;
		
		isLoaded = false;
		// PageLayout's loaded flag is sticky across payloads, so it has to be reset here or the
		// bounds would still report loaded.
		if(this.getBounds()!=null && this.getBounds() instanceof FormattedNode)
			((FormattedNode)this.getBounds()).setLoaded(false);
	}

	@Override
	public String getKey() {
		return this.layoutKey;
	}
	
	@Override
	public boolean isReadOnly() {
		return true;
	}
	
	@Override
	public boolean isSelectable() {
		// docModel must be set first; this returns its VI dashboard flag.
		return docModel.isVIDashboard();
	}

	@Override
	public BaseNode getParent() {
		return null;
	}

	@Override
	public String getLayoutKey() {
		return this.layoutKey;
	}

	@Override
	public boolean isDataLoaded() {
		return true;
	}

	@Override
	public boolean isVisible() {
		return true;
	}

	@Override
	public List<BaseNode> getChildren() {
		// A new list is built on every call, so getChild and findChild rebuild it each time, and
		// changes to it do not reach sections.
		ArrayList<BaseNode> nodes = new ArrayList<BaseNode>();
		List<ContentNode> elements = getSections();
		if ( elements != null ) {
			nodes.addAll(elements);
		}
		return nodes;
	}

	@Override
	public DocumentSettings getDocumentSettings() {
		return docModel;
	}

	// true when the node is the VI panel stack, contains it or is contained in it
	@Override
	public boolean removeChild(BaseNode child) {
		boolean removed = false;
		// Outside dossier mode, or with no VI stack registered, this always returns false.
		if (Commander.isDossierMode() && VIPanelStack != null && child != null ) {
			if ( child == VIPanelStack ) {
				removed = true;
				return removed;
			}
			if ( child instanceof NodeContainer ) {
				// Containment is checked in both directions through addChild, first with the child
				// as the container and then with the VI stack as the container.
				removed = ((NodeContainer)child).addChild(VIPanelStack);
			}
			if ( !removed ) {
				removed = VIPanelStack.addChild(child);
			}
			
		}
		return removed;
	}
	
	@Override
	public void parseJson(JSONObject obj) {
		updateFromJson(obj, true);
	}	

	ContentNode findSection(String targetKey) {
		if ( targetKey == null ) {
			return null;
		}
		
		// sections must be non-null here; updateFromJson creates the list before its loop calls
		// this.
		for ( ContentNode section : this.sections ) {
			String secKey = section.getKey();
			if ( targetKey.equals(secKey) ) {
				return section;
			} 
		}
		
		return null;
	}
	
	void setDocDef (DocumentModel docDef) {
		this.docDef = docDef;
	}
	
	void setDocModel (DocumentSettings docModel) {
		this.docModel = docModel;
	}
	
	void updateFromJson(JSONObject obj, boolean isMerge) {
		
		if ( obj == null ) {
			return;
		}
		
		this.layoutKey = obj.optString("k");
		boolean loaded = obj.optBoolean("loaded");
		// The flag only turns on: a payload without "loaded" leaves an earlier true in place until
		// collapse resets it.
		this.isLoaded = this.isLoaded | loaded;
		minHeight = obj.optString("mh");
		JSONObject groupByObj = obj.optJSONObject("gbys");
		if ( groupByObj != null ) {
			// The GroupByList is created once, with the layout key and doc model of that moment,
			// and later payloads go into the same object.
			if ( this.groupBys == null ) {
				this.groupBys = new GroupByList(layoutKey);
				this.groupBys.setDocModel(this.docModel);
			}
			if ( isMerge ) {
				this.groupBys.parseJson(groupByObj);
			} else {
				this.groupBys.loadFromJsonObject(groupByObj);
			}
		}
		
		JSONArray sectionsArray = obj.optJSONArray("sections");
		
		// The list exists even when the payload has no sections, so findSection can always iterate
		// it after this point.
		if ( this.sections == null ) {
			this.sections = new ArrayList<ContentNode>();
		}

		if ( sectionsArray != null ) {
			for ( int i = 0; i < sectionsArray.length(); i++ ) {
				JSONObject sectionObj = sectionsArray.optJSONObject(i);
				String sectionKey = sectionObj.optString("k");
				// Every stored section is a ContainerNode2, because this loop is the only place
				// sections are added.
				ContainerNode2 section = (ContainerNode2)findSection(sectionKey);
				// When not merging, a new section is appended even if one with the same key
				// already exists, so both stay in the list.
				if ( isMerge && section != null ) {
					section.parseJson(sectionObj);
				} else {
					section = new ContainerNode2();
					// Parent, doc model and doc definition are wired before parseNodeJson so the
					// section has them while it parses.
					section.parent = this;
					section.parentKey = this.layoutKey;
					section.setDocModel(this.docModel);
					section.setDocDef(docDef);
					section.setParentLayoutKey(this.layoutKey);
					section.parseNodeJson(sectionObj);
					this.sections.add(section);
				}
			}
		}
		
		JSONObject xtabStylesObj = obj.optJSONObject("xtabStyles");
		// Styles merge by key: entries with the same key are overwritten, others are kept, and
		// entries that CssStyles.fromJson turns into null are skipped.
		if(xtabStylesObj != null && xtabStylesObj.length() >0){
			if(this.styles == null) {
				this.styles = new HashMap<String, CssStyles>();
			}
			Iterator<String> iter = xtabStylesObj.keys();
			while(iter.hasNext()) {
				String key = iter.next().toString();
				CssStyles curCS = CssStyles.fromJson(xtabStylesObj.optJSONObject(key));
				if(curCS != null){
					styles.put(key, curCS);
				}
				
			}
		}
	}
	
	@Override
	public void applyJson(JSONObject obj){
		// The whole object is read as a style map, with the same merge rules as the xtabStyles
		// block in updateFromJson.
		if (null == obj || obj.length() <= 0) return;
		// update xtabStyles
			if(this.styles == null) {
				this.styles = new HashMap<String, CssStyles>();
			}
			Iterator<String> iter = obj.keys();
			while(iter.hasNext()) {
				String key = iter.next().toString();
				CssStyles curCS = CssStyles.fromJson(obj.optJSONObject(key));
				if(curCS != null){
					styles.put(key, curCS);
				}
				
			}			
	}
	
	void mergeFromJson(JSONObject obj) {
		updateFromJson(obj, false);
	}	

	@Override
	public CssStyles getStyle(String key) {
		if(this.styles==null)
			return null;
		return this.styles.get(key);
	}

	@Override
	public boolean setAttributes(String key, ArrayList<String> path) {
		// Delegates to the ContainerNode class in this package, which fills path; expand ignores
		// the boolean result.
		return com.ralrerix.android.document.ContainerNode.findPathToKey(this, key, path);
	}

	@Override
	public boolean hasAttribute(String key) {
		return !TextUtils.isEmpty(key) && !this.fullScreenWidgetPath.isEmpty() && this.fullScreenWidgetPath.contains(key);
	}
	
	@Override
	public int getWid() {
		return 0;
	}

	@Override
	public BaseNode getChild(int index) {
		List<BaseNode> nodes = getChildren();
		// An index outside the current sections, negative or too large, gives null instead of an
		// exception.
		return (index < 0 || index >= nodes.size()) ? null : nodes.get(index);
	}

	@Override
	public BaseNode findChild(String key) {
		for (BaseNode node : getChildren()) {
			// A null key matches no node, so the result is null.
			if (key != null && key.equals(node.getKey())) {
				return node;
			}
		}
		return null;
	}

}
