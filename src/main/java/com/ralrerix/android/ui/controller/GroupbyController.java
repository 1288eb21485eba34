/*
 * Holds the group-by state of a document section and drives a GroupbyDialogView that edits it. For
 * each group-by attribute it keeps a current selection, the selection before the latest change,
 * and the last selection whose key is not "u;". The document comes from the node's model or from
 * the current layout section, and showGroupby works on a clone of it, so the dialog's row queries
 * (getAttribute, getRowCount, getItemName) read only the clone. Changing a selection or paging
 * asks the server through RequestHelper for more elements, parses the "gbys" JSON into the clone
 * and calls back on the UI thread, with an overlay shown and the requesting flag set while the
 * request is in flight. handleManipulation turns the clone's selections into a key string and
 * submits it only when it differs from the last key sent.
 */
package com.ralrerix.android.ui.controller;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.document.Element2;
import com.ralrerix.android.filter.model.BaseNode;
import com.ralrerix.android.filter.model.ContainerNode;
import com.ralrerix.android.filter.model.ContentNode;
import com.ralrerix.android.filter.model.DocumentSettings;
import com.ralrerix.android.filter.model.ItemList;
import com.ralrerix.android.filter.model.KeyedItem;
import com.ralrerix.android.filter.model.LayoutInfo;
import com.ralrerix.android.filter.model.SectionType;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.keyboard.UiThread;
import com.ralrerix.android.network.SubmitTransactions;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.manipulation.ChangeGroupByManipulation;
import com.ralrerix.android.ui.view.Clearable;
import com.ralrerix.android.ui.view.GroupbyDialogView;
import com.ralrerix.android.utils.logging.MstrLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupbyController extends ControllerNode implements Commander.ManipulationHandler{
	
	/**
	 * One chosen element of a group-by attribute: the element id as key, its display name, its
	 * absolute element index (window offset added) and its element type; -1 marks an unset index
	 * or type.
	 */
	public static class Selection2{
		public String key = null;
		public String name = null;
		public int index = -1;
		public int type = -1;
		public Selection2(String key, String name, int index, int type){
			
			this.key = key;
			this.name = name;
			this.index = index;
			this.type = type;
			
		}
		/**
		 * Type 14 is the type resolveSelection gives the "u;" / "(All)" selection.
		 */
		public boolean isAllItem(){
			return this.type==14;
		}
		/**
		 * Equality compares key, name and index but not type; a null key or name on this side
		 * throws.
		 */
		@Override
		public boolean equals(Object v) {
			if(v!=null&&v instanceof Selection2){
				Selection2 s = (Selection2)v;
				return key.equals(s.key)&&name.equals(s.name)&&index==s.index;
			}
			return false;
		}
		
	}

	/**
	 * Created on the first showGroupby and reused afterwards, with its lists refreshed on later
	 * shows.
	 */
	GroupbyDialogView groupbyView = null;
	/**
	 * Current selection per attribute, in the same order as the document's items; built lazily or
	 * on each show.
	 */
	ArrayList<Selection2> selections = null;
	/**
	 * Per attribute, the most recent replaced selection whose key is not "u;"; resolveSelection
	 * restores it when a parent attribute changes.
	 */
	ArrayList<Selection2> lastSelections = null;
	/**
	 * Per attribute, the selection in place before the latest setSelection or syncSelections;
	 * resolveSelection compares it with the current parent selection.
	 */
	ArrayList<Selection2> prevSelections = null;
	/**
	 * Key string last sent by handleManipulation. An identical key is not sent again.
	 */
	String lastKey = "";
	
	/**
	 * True while a group-by request started by changeDisplay or moveSelection is in flight; read
	 * and written only through the synchronized accessors.
	 */
	boolean requesting = false;
	/**
	 * No-op listener base; changeDisplay and moveSelection subclass it to clear the in-flight
	 * state when the response arrives.
	 */
	public class ResponseHandler implements SubmitTransactions.ResponseListener {

		@Override
		public void reportProgress(int progress) {

		}

		@Override
		public void returnResponse(String response, boolean ok) {
			
		}
	}
	
	
	/**
	 * Object names of the group-by attributes, built once by initState and never rebuilt
	 * afterwards.
	 */
	ArrayList<String> attributeNames = null;
	/**
	 * id of the request in flight, cancelled when the layout is invalidated
	 */
	String pendingRequest = null;
	/**
	 * Group-by list that is actually shown; the dialog never edits it directly.
	 */
	private ItemList document = null;
	/**
	 * Copy made on each showGroupby; all fetches, row queries and the manipulation key use it, and
	 * releaseDocument clears it.
	 */
	private ItemList clonedDocument = null;
	
	DocumentViewerController getViewerController() {
		return getDecoration();
	}

	/**
	 * initState must run before reportGroupbyCount, because the count is read from the document it
	 * resolves.
	 */
	GroupbyController(Commander commander, BaseNode node) {
		super(commander, node);
		initState();
		reportGroupbyCount();
	}
	/**
	 * Reports the attribute count only when above zero, and falls back to Commander.trackEvent
	 * when logUsage returns false.
	 */
	private void reportGroupbyCount() {
		int count = 0;
		if(document != null && document.getItems() != null){
			count = document.getItems().size();
		}
		if(getCommander() != null && count > 0 && !getCommander().logUsage(document.getLayoutKey(), document.getKey(), "Groupby", null, "Number Of Groupby Attribute")){
			Commander.trackEvent(document.getLayoutKey(), document.getKey(), "Groupby", null, "Number Of Groupby Attribute", count, false);
		}
		
	}
	private void cancelPendingRequest(){
		if(pendingRequest!=null){
			getMstrApplication().getBinaryTransport().cancelRequest(pendingRequest);
			pendingRequest = null;
		}
	}
	private synchronized boolean isRequesting(){
		return requesting;
	}
	private synchronized void setRequesting(boolean requesting){
		this.requesting = requesting;
	}
	/**
	 * Uses the model when it is an ItemList, otherwise the group-bys of the section named by the
	 * current layout key.
	 */
	private void initState(){
		if(getModel() != null && getModel() instanceof ItemList){
			document = (ItemList)getModel();
		}else{
			DocumentSettings docSetting = getCommander().getDocumentHost().getDocumentSettings();		
			String title = docSetting.getCurrentLayoutKey();		
			document = docSetting.getData().findSection(title).getGroupBys();	
		}
		if(document!=null){
			// Attribute names survive a repeated call, so they reflect the document that was first
			// loaded.
			attributeNames = attributeNames!=null?attributeNames:new ArrayList<String>(buildAttributeNames());
			// Both history lists get one empty placeholder per attribute, so later set(i, ...)
			// calls in syncSelections and setSelection stay in range.
			if(lastSelections==null){
				lastSelections = new ArrayList<Selection2>(attributeNames.size());
				for(int i = 0;i<attributeNames.size();i++){
					lastSelections.add(new Selection2("","",-1,-1));
				}
			}
			if(prevSelections==null){
				prevSelections =  new ArrayList<Selection2>(attributeNames.size());
				for(int i = 0;i<attributeNames.size();i++){
					prevSelections.add(new Selection2("","",-1,-1));
				}
			}
		}
		
	}
	/**
	 * Copies every current selection into prevSelections, and into lastSelections unless its key
	 * is "u;"; lists shorter than selections throw here.
	 */
	private void syncSelections(){
		for(int i = 0;selections!=null&&i<selections.size();i++){
			Selection2 curSel = selections.get(i);
			prevSelections.set(i, curSel);
			if(curSel!=null&&!curSel.key.equals("u;"))
				lastSelections.set(i, curSel);
		}
	}
	/**
	 * Moves the footer rows to the end of the child list and re-adds their views last, so a
	 * ViewGroup draws them after (over) the rest, including a freshly rendered section.
	 */
	private void moveFootersToFront(ContainerController controller){
		ViewController viewFooter = null;
		ViewController pageFooter = null;
		// A CacheManagedController has report and page footers, a FlowLayoutController has a
		// group-by footer; other containers move nothing.
		if(controller instanceof CacheManagedController){
			viewFooter = findRowByType(controller, SectionType.DssRWSectionReportFooter);
			pageFooter = findRowByType(controller, SectionType.DssRWSectionPageFooter);
		}else if(controller instanceof FlowLayoutController){
			viewFooter = findRowByType(controller, SectionType.DssRWSectionGroupByFooter);
		}
		
		List<ViewController> children = controller.getChildren();
		if(children!=null){
			if(viewFooter!=null){
				children.remove(viewFooter);
				children.add(viewFooter);
				viewFooter.layout();
				
				// The view is removed and added again within the same parent only to put it last
				// in drawing order.
				Clearable clearable = viewFooter.getPrimaryView();
				if(clearable!=null && clearable instanceof View){
					View childView = (View)clearable;
					ViewGroup parentView = (ViewGroup)childView.getParent();
					parentView.removeView(childView);
					parentView.addView(childView);	
				}	
			}
			if(pageFooter!=null){
				children.remove(pageFooter);
				children.add(pageFooter);
				pageFooter.layout();
				
				Clearable clearable = pageFooter.getPrimaryView();
				if(clearable!=null && clearable instanceof View){
					View childView = (View)clearable;
					ViewGroup parentView = (ViewGroup)childView.getParent();
					parentView.removeView(childView);
					parentView.addView(childView);	
				}
			}
		}
	}
	public void closeViewer(){
		if(getActivityCompat()!=null&&getActivityCompat() instanceof DocumentViewerActivity){
			((DocumentViewerActivity)getActivityCompat()).updatePageByButton();
		}
	}
	/**
	 * Submits the clone's selections by object id with the DISABLE_INFO_WINDOW_POPING flag set;
	 * the first two arguments are ignored by handleManipulation.
	 */
	public void requestWithoutInfoWindow(){
		HashMap<String, Object> parameters = new HashMap<String,Object>();
        parameters.put("DISABLE_INFO_WINDOW_POPING", true);
		handleManipulation(null, null, true, parameters);
	}
	
	public ArrayList<String> getAttributeNames(){
		return attributeNames;
	}
	/**
	 * One name per document item, taken from its group-by unit's target; empty when there is no
	 * document.
	 */
	public ArrayList<String> buildAttributeNames(){
		ArrayList<String> result = new ArrayList<String>();
		List<KeyedItem> items = document==null?null:document.getItems();
		
		if(items!=null&&items.size()>0){
			for(KeyedItem item:items){
				result.add(item.getGbUnit().getTarget().getObjectName());
			}
		}
		return result;
	}
	public GroupbyDialogView getGroupbyView(){
		return groupbyView;
	}
	public int getAttributeCount(){
		return attributeNames.size();
	}
	
	/**
	 * Summary is object id, object name and element key per attribute, joined with the 0x1F
	 * separator, built from the shown document, not the clone.
	 */
	public String getSelectionSummary(){
		return document!=null?buildSelectionString(document, true):null;
	}
	/**
	 * Computed on first call only; refreshSelections and changeDisplay replace the list later.
	 */
	public ArrayList<Selection2> getSelections(){
		if(selections==null)selections = computeSelections();
		return selections;
	}
	public ArrayList<Selection2> computeSelections(){
		return buildSelections(document);
	}
	public boolean isViewerReady(){
		return getActivityCompat()!=null&&getActivityCompat() instanceof DocumentViewerActivity?((DocumentViewerActivity)getActivityCompat()).isEditModeActive():false;
	}
	public boolean isGroupbyVisible(){
		return getGroupbyView()!=null?getGroupbyView().isShown():false;
	}
	/**
	 * Retries initState lazily, for a controller whose document could not be resolved at
	 * construction.
	 */
	public boolean isDocumentLoaded(){
		if(document==null)initState();
		return document!=null;
	}
	/**
	 * Does nothing without a clone; with one, cancels any in-flight request and hides the overlay
	 * that request showed.
	 */
	public void releaseDocument(){
		if(clonedDocument!=null){
			clonedDocument.clear();
			clonedDocument = null;
			if(isRequesting()){
				cancelPendingRequest();
				AppCompatActivity activity = getCommander().getActivity();
				if(Commander.isOverlayShowing(activity)){
					Commander.hideOverlay(activity);
				}
				setRequesting(false);
			}
		}
	}
	/**
	 * Returns true when the freshly built selections differ from the previous list, including when
	 * the previous list was null.
	 */
	public boolean refreshSelections(){
		ArrayList<Selection2> temp = selections;
		selections = new ArrayList<Selection2>(computeSelections());
		return !isSameSelection(temp ,selections);
	}
	public String getAttributeName(int attribIndex){
		return attributeNames.get(attribIndex);
	}
	/**
	 * Tears down the container's group-by section row and removes its view, returning that row's
	 * model key so renderGroupby can load the same section again; returns null without such a row.
	 */
	public String getSelectedGroupKey(ContainerController c){
		String groupKey = null;
		ViewController row = findRowByType(c, SectionType.DssRWSectionGroupBySection);
		
		if(row!=null){
			FlowLayoutController group = (FlowLayoutController)row;
			group.destroy();
			group.detachView();
			Clearable clearable = row.getPrimaryView();
			if(clearable!=null && clearable instanceof View){
				View childView = (View) clearable;
				ViewGroup parentView = (ViewGroup)childView.getParent();
				parentView.removeView(childView);
			}
			groupKey = row.getModel().getKey();
		}
		return groupKey;
	}
	/**
	 * Name of the current selection of an attribute, or null before selections are built.
	 */
	public String getSelectedName(int attrIndex){
		return selections!=null&&selections.get(attrIndex)!=null?selections.get(attrIndex).name:null;
	}
	/**
	 * get the first row in the user visible area
	 * @param attrIndex
	 */
	public int getFirstRow(int attrIndex){
		// Example: selected index 57, window starting at 50, non-floating attribute, gives 7 plus
		// 1 for the leading edge cell, so row 8.
		LayoutInfo attr = getAttribute(attrIndex);
		int row = -1;
		if(attr==null){
			row = -1;
		}else{
			row = attr.getSelectedIndex()-attr.getStartIndex();
		}
		if(!isSummaryRow( attrIndex)) row+=1;
		return row;
	}

	/**
	 * get the element closest to the left edge
	 * @param attrIndex
	 */
	public int getStartRow(int attrIndex){
		// Returns -1 until showGroupby has created the clone.
		LayoutInfo attr = getAttribute(attrIndex);
		int row = -1;
		if(attr==null){
			row = -1;
		}else{
			row = attr.getStartIndex();;
		}
		return row;
	}
	
	/**
	 * True when the attribute has no leading edge cell (floating, or no clone yet); row 0 then
	 * holds the first element.
	 */
	public boolean isSummaryRow(int attrIndex){
		LayoutInfo attr = getAttribute(attrIndex);
		return attr==null||attr.isFloating();
	}
	/**
	 * True when the attribute has no trailing edge cell (resizable, or no clone yet).
	 */
	public boolean isLastRow(int attrIndex){
		LayoutInfo attr = getAttribute(attrIndex);
		return attr==null||attr.isResizable();
	}
	
	/**
	 * Cancels the request and hides the dialog before the base invalidation, so no response lands
	 * in a layout being rebuilt.
	 */
	@Override
	public void invalidateLayout(){
		cancelPendingRequest();
		if(isGroupbyVisible()) hideGroupby(false);
		super.invalidateLayout();
	}
	public void hideGroupby(boolean willTapOnViewer){
		if(isGroupbyVisible()){
			getGroupbyView().hide(false,willTapOnViewer);
		}
	}

	/**
	 * Opens without forced edit mode and without an attribute to focus.
	 */
	public void toggleGroupby(boolean willTapOnViewer){
		
		if(!isGroupbyVisible()){
			showGroupby(false, willTapOnViewer,null);
		}
		else{
			hideGroupby( willTapOnViewer);		
		}
	}
	/**
	 * Returns the first node whose key matches, searching sections for a CacheManagedController
	 * and children for a FlowLayoutController; any other container gives null.
	 */
	public BaseNode findChildByKey(ContainerController container, String childKey){
		if(container instanceof CacheManagedController){
			ContainerNode containerNode = (ContainerNode)container.getModel();
			List<ContentNode> content = containerNode.getSections();
		
			if(content!=null&&content.size()>0){
				for(int i = 0,size=content.size();i<size;i++){
					BaseNode node = content.get(i);
					if(node.getKey().equals(childKey)){
						return node;
					}
				}
			}
			return null;
		}
		if(container instanceof FlowLayoutController){
			ContentNode flowLayoutNode = (ContentNode)container.getModel();
			List<BaseNode> nodes = flowLayoutNode.getChildren();
			
			if(nodes!=null&&nodes.size()>0){
				for(int i = 0,size = nodes.size();i<size;i++){
					BaseNode node = nodes.get(i);
					if(node.getKey().equals(childKey)){
						return node;
					}
				}
			}
		}
		return null;
	}
	/**
	 * check for if a cell is on edge which has no elements drawn on it.
	 * @param attrIndex
	 * @param col
	 * @return if the cell on edge
	 */
	public boolean isEdgeCell(int attrIndex, int col){
		// With getTop() 20 and both edge cells present there are 22 columns, so columns 0 and 21
		// are edges and columns 1 to 20 show elements 0 to 19.
		return !isSummaryRow( attrIndex)&&col==0||!isLastRow(attrIndex)&&col==getRowCount( attrIndex)-1;
	}
	/**
	 * Index of the item whose target object id equals the "a" entry, or -1 when the entry is
	 * missing, empty or unmatched.
	 */
	private int findAttributeIndex(HashMap<String,String> info){
		if(info==null) return -1;
		String attrId = info.containsKey("a")?info.get("a"):"";
		if(attrId!=null&&!attrId.isEmpty()){
			List<KeyedItem> items = document==null?null:document.getItems();
			if(items!=null&&items.size()!=0){
				for(int i = 0;i<items.size();i++){
					LayoutInfo attr = items.get(i).getGbUnit();
					if(attr!=null&&attr.getTarget().getObjectID().equals(attrId))
						return i;
				}
			}
		}
		return -1;
	}
	/**
	 * The base is always told not to refresh; a requested refresh instead runs the runnable here,
	 * after the dialog's layout has been refreshed.
	 */
	@Override
	public void postAction(Runnable runnable, boolean refresh){
		super.postAction(runnable, false);
		if(getGroupbyView()!=null)
			getGroupbyView().refreshLayout();
		if(refresh&&runnable!=null){
				runnable.run();
		}
		
	}
	/**
	 * Returns the request id, or null when no request was sent. A page inside the loaded window
	 * calls back at once with an empty response.
	 */
	public String requestGroupbyPage(final ItemList doc, final Activity activity, String key, final int page, String selectionKeys, String selectionNames, final ResponseHandler callback){
		KeyedItem item = doc.findItem(key);
		if(item!=null){
			int bottom = item.getGbUnit().getStartIndex();
			int left = item.getGbUnit().getEndIndex();
			
			// bottom and left are the first and last loaded element indexes.
			if(page>=bottom&&page<=left){
				notifyCallback(activity, callback, "", true);
			}
			else if(doc.getDocumentSettings()!=null){
				
				int start = -1, end = -1;
				
				// Fetches 50 elements ending just before the window, clamped at 0: a window
				// starting at 30 and page 10 fetch 0 to 29; a window starting at 100 fetches 50 to
				// 99.
				if(page<bottom){
					start = Math.max(0, bottom-50);
					end = Math.max(0, bottom-1);
				}else if(page>left){
					start = left+1;
					end = left+50;
				}
				
				try {
					return RequestHelper.groupByIncrementalFetch(MstrApplication.getInstance(), doc.getDocumentSettings(), key, start, end, selectionKeys,selectionNames,new SubmitTransactions.ResponseListener(){
						@Override
						public void returnResponse(String response, boolean ok) {
							
							try{
								if(ok){
									JSONObject gbys =new JSONObject(response).optJSONObject("gbys");
								
									if(gbys!=null){	
										doc.parseJson(gbys);
									}
									// Re-enters with the grown window; the callback fires once the
									// page falls inside it, otherwise another block of 50 is
									// fetched.
									requestGroupbyPage(doc, activity, key, page, selectionKeys,selectionNames,callback);
								}else{
									JSONObject json = new JSONObject(response);
									String message = json.optString("message");
									showMessage(message, true);
									notifyCallback(activity, callback, response, ok);
								}
							}
							catch(JSONException e){
								showMessage("JSON Error", false);
								MstrLog.ignoreThrowable(e);
								notifyCallback(activity, callback, response, false);
							}catch(Exception e){
								showMessage("Error", false);
								MstrLog.ignoreThrowable(e);
							}
						}
	
						@Override
						public void reportProgress(int progress) {
						}
	
					});
				} catch (InfrastructureException e) {
					showMessage(e.getMessage(), false);
				}
			}
		}
		return null;
	}
	/**
	 * The phase listener runs every render phase; only phase 100 does the footer move and the
	 * pending bookkeeping.
	 */
	public void renderGroupby(final ContainerController container, final String selectedKey, final ViewController.CommanderListener action){
		SectionViewerController.RenderPhaseListener phaseListener =  new SectionViewerController.RenderPhaseListener(){
			@Override
			public void onDocumentRenderPhase(int phase){
				if(phase==100){
					moveFootersToFront(container);
					// A pending viewer only has its flag cleared; otherwise the rendered row for
					// the selected key is laid out again.
					if(getViewerController().isPending()){
						getViewerController().setPending(false);
					}else{
						findRowByKey(container,selectedKey).layout();
					}
					getViewerController().notifyRendered();
				}
				// The caller's action receives every phase, not only 100.
				if(action!=null) action.dispatch(phase,container);
			}
		};
		
		// A new SectionViewerController renders the node with the given key into the existing
		// container.
		SectionViewerController sviewer = new SectionViewerController(getCommander());
		sviewer.setLayoutController(container);
		sviewer.setVisibleFlag(true);
		sviewer.setRenderPhaseListener(phaseListener);
		sviewer.loadNode(findChildByKey(container, selectedKey));
	}
	
	/**
	 * First child whose model's bounds carry the section type, or null.
	 */
	public ViewController findRowByType(ContainerController container, SectionType type){
		ViewController result = null;
		List<ViewController> children = container.getChildren();
		
		if(children != null && children.size() > 0){
			for(int i = 0, size = children.size(); i < size; i++){
				ViewController child = children.get(i);
				
				if(child.getModel().getBounds().getSectionType() == type){
					result = child;
					break;
				}
			}
		}
		return result;
	}
	/**
	 * First child whose model key equals the key, or null.
	 */
	public ViewController findRowByKey(ContainerController container, String key){
		ViewController result = null;
		List<ViewController> children = container.getChildren();
		
		if(children != null && children.size() > 0){
			for(int i = 0, size = children.size(); i < size; i++){
				ViewController child = children.get(i);
				
				if(child.getModel().getKey().equals(key)){
					result = child;
					break;
				}
			}
		}
		return result;
	}
	public void setGroupbyView(GroupbyDialogView dialogView){
		groupbyView = dialogView;
	}
	/**
	 * Nothing happens without a document or while the dialog is already visible, except that a
	 * document always gets a fresh clone.
	 */
	public void showGroupby(boolean forceEditMode, boolean autoSelection, HashMap<String, String> info){
		if(document!=null){
			// The dialog edits a clone. The original document changes only through the group-by
			// request sent from handleManipulation.
			clonedDocument = document.clone();
			if(!isGroupbyVisible()){
				setRequesting(false);
				// History lists are updated only when the rebuilt selections differ from the
				// previous ones.
				if(refreshSelections())
					syncSelections();
				
				if(getGroupbyView() == null){
					setGroupbyView(new GroupbyDialogView((DocumentViewerActivity)getActivityCompat(), this));
				}else{
					getGroupbyView().refreshGroupbyLists();
				}

				
				
				FrameLayout rootContainer = (FrameLayout)getActivityCompat().getWindow().findViewById(android.R.id.content);
				// With "a" and "e" entries naming a loaded element, the selection is applied and
				// submitted without opening the dialog; a known attribute with an unloaded element
				// opens the dialog on that attribute; an unknown attribute shows nothing.
				if(hasEntries(info)){
					int attrIndex = findAttributeIndex(info);
					if(attrIndex>=0){
						Selection2 selection = findSelectionFromMap(attrIndex, info);
						if(selection!= null){
							setSelection(attrIndex, selection);
							requestWithoutInfoWindow();
						}else{
							getGroupbyView().show(rootContainer, forceEditMode,autoSelection,attrIndex);
						}
					}
				}else{
					getGroupbyView().show(rootContainer, forceEditMode,autoSelection,-1);
				}
				// lastKey starts as the shown document's id-based key, so handleManipulation
				// submits only a selection that differs from what is already applied.
				if(lastKey==null||lastKey.length() == 0){
					lastKey = buildKeyString(document, true);
				}
			}
		}
		
	}
	/**
	 * Reads the clone, so every row query below gives its default until showGroupby runs.
	 */
	public LayoutInfo getAttribute(int attrIndex){
		return clonedDocument!=null&&clonedDocument.getItem(attrIndex)!=null?clonedDocument.getItem(attrIndex).getGbUnit():null;
	}
	/**
	 * 
	 * @return the row name if in range, null otherwise
	 */
	public String getItemName(int attrIndex, int row){
		String element = null;
		LayoutInfo info = getAttribute(attrIndex);
		if(info!=null){
			List<Element2> elements = info.getElements();
			// Shifts past the leading edge cell so row 1 maps to element 0.
			if(!isSummaryRow(attrIndex)) row-=1;
			if(elements!=null&&row<elements.size()){
				element = elements.get(row).getName();
			}
		}
		return element;
	}
	
	/**
	 * Stores the replaced selection as previous, and as last unless its key is "u;", before
	 * putting the new one in place.
	 */
	public void setSelection(int attrIndex, Selection2 selection){
		Selection2 lastSelection = selections.get(attrIndex);
		prevSelections.set(attrIndex, lastSelection);
		if(lastSelection!=null&&!lastSelection.key.equals("u;"))
			lastSelections.set(attrIndex, lastSelection);
		selections.set(attrIndex, selection);
	}
	/**
	 * Requests the elements of the attributes after the given one for the current selection.
	 * @param attrIndex
	 * @param callback
	 */
	public void changeDisplay(int attrIndex, final Runnable callback){
		// Without a clone nothing happens and the callback is not run.
		if(clonedDocument!=null){
			final Activity activity = getCommander().getActivity();
			// Only attributes before the last one have dependents to reload; for the last one the
			// callback runs at once.
			if(attrIndex<getAttributeCount()-1){
				// A second change while a request is in flight is dropped without running the
				// callback.
				if(isRequesting()) return;
				LayoutInfo attr = clonedDocument.getItems().get(attrIndex).getGbUnit();
				attr.setSelectedIndex(selections.get(attrIndex).index);

				// The edited attribute is sent as object id and element key separated by 0x1F.
				String editings = attr.getTarget().getObjectID()+"\u001f"+selections.get(attrIndex).key;
				// Also rewrites the selections of all later attributes through resolveSelection.
				String selectionKeys = buildSelectionKey(attrIndex);
			
				ResponseHandler handler = new ResponseHandler(){
					@Override
					public void returnResponse(String response, boolean ok) {
						pendingRequest = null;
						setRequesting(false);
						// Selections are rebuilt from the clone the response was parsed into, then
						// copied into the history lists.
						selections = buildSelections(clonedDocument);
						syncSelections();
						if(callback!=null&&isGroupbyVisible()){
							UiThread.runOnUiThread(callback);
						}
						Commander.hideOverlay(activity);		
					}
					
				};
				
				// Overlay and flag are set before the request, and cleared only in the response
				// handler.
				Commander.showOverlay(activity, Commander.DisableType.EnumDisableTypeExecuteManipulation);
				setRequesting(true);
				pendingRequest = fetchGroupbyData(clonedDocument, activity, selectionKeys, editings, handler);
			}else{
				if(callback!=null){
					UiThread.runOnUiThread(callback);
				}
			}
		}
	}

	/**
	 * Pages one element before the window (up) or after it (down); does nothing while a request is
	 * in flight.
	 */
	public void moveSelection(int attrIndex,boolean up,final Runnable callback){
		if(clonedDocument != null && !isRequesting()){
			List<KeyedItem> items = clonedDocument.getItems();
			LayoutInfo attr = getAttribute(attrIndex);
			if(attr!=null&&items!=null&&attrIndex>=0&&attrIndex<=items.size()){
				String key = items.get(attrIndex).getKey();
				final Activity activity = getCommander().getActivity();
				int index = up?attr.getStartIndex()-1:attr.getEndIndex()+1;
				// Paging up stops when the attribute has no leading edge cell or the window starts
				// at 0; paging down stops when it has no trailing edge cell.
				if((isSummaryRow(attrIndex)&&up)||isLastRow(attrIndex)&&!up||index<0) return;
				String editings = attr.getTarget().getObjectID()+"\u001f"+selections.get(attrIndex).key;
				// Current selections joined by object id only, without names.
				String selectionKeys = joinSelections(clonedDocument, selections, false);

				ResponseHandler handler = new ResponseHandler(){
					@Override
					public void returnResponse(String response, boolean ok) {
						pendingRequest = null;
						setRequesting(false);
						if(callback!=null&&isGroupbyVisible()){
							UiThread.runOnUiThread(callback);
						}
						Commander.hideOverlay(activity);	
						Log.d("GroupbySelectionDialog", "response return ");	
					}
				};
				Commander.showOverlay(activity, Commander.DisableType.EnumDisableTypeExecuteManipulation);
				setRequesting(true);
				// The editings string goes into the selectionNames argument of the page request.
				pendingRequest = loadGroupbyPage(clonedDocument, getCommander().getActivity(), key, index, selectionKeys, editings, handler);
				Log.d("GroupbySelectionDialog", "get Index of " + index);
			}
		}
	}
	/**
	 * Two null lists are equal; one null list, or lists of different sizes, are not; otherwise
	 * each pair is compared with Selection2.equals.
	 */
	private boolean isSameSelection(ArrayList<Selection2> selection1,	ArrayList<Selection2> selection2) {
		
		boolean result = true;
		if(selection1!=null||selection2!=null){
			if(selection1!=null&&selection2!=null&&selection1.size()==selection2.size()){
				int j;;
				for(j = 0;j<selection1.size();j++){
					Selection2 s1 = selection1.get(j);
					Selection2 s2 = selection2.get(j);
					if((s1!=null||s2!=null)
						&&(!s1.equals(s2))
					)break;
				}
				// j reaches the size only when no pair differed and broke the loop.
				if(j==selection1.size())return result;
			}
			result = false;
		}
		return result;
	
	}
	private boolean hasEntries(HashMap<String, String> map){
		return !(map==null||map.size()==0);
	}

	public void showGroupbyWithFilter(HashMap<String, String> info){
		showGroupby(true,false, info);
	}
	/**
	 * Element count of the loaded window plus one for each edge cell present, so 0 to 2 without a
	 * clone.
	 */
	public int getRowCount(int attrIndex){
		LayoutInfo attr = getAttribute(attrIndex);
		int count = 0;
		if(attr==null) count = 0;
		else count =attr.getTop();
		if(!isSummaryRow(attrIndex))count++;
		if(!isLastRow(attrIndex))count++;
		return count;
	}
	
	/**
	 * For each item with a selection: object id (id true) or item key, 0x1F, then the selection
	 * key; items are separated by 0x1F. selections must have an entry for every item.
	 */
	private String buildKeyString(ItemList doc, boolean id){
		StringBuffer key = new StringBuffer();
		List<KeyedItem> items = doc==null?null:doc.getItems();
		int count = items!=null?items.size():0;
		for(int i = 0;i<count;i++){
			LayoutInfo layout = items.get(i).getGbUnit();
			if(selections.get(i)!=null&&layout!=null){
				if(id){
					key.append(layout.getTarget().getObjectID()).append("\u001f");
				}else{
					key.append(items.get(i).getKey()).append("\u001f");
				}
				key.append(selections.get(i).key);
				
				if(i<count-1){
					key.append("\u001f");
				}
			}
		}
		return key.toString();
	}

	/**
	 * Static so it can read any ItemList; an item without a chosen element gets an empty
	 * placeholder, and an empty list gives null, not an empty list.
	 */
	public static ArrayList<Selection2>  buildSelections(ItemList doc){
		List<KeyedItem> items = doc==null?null:doc.getItems();
		ArrayList<Selection2> result = null;
		if(items!=null&&items.size()>0){
			result = new ArrayList<Selection2>(items.size());
			for(KeyedItem item:items){
				LayoutInfo layout = item.getGbUnit();
				Element2 element = layout.getElement();
				int index = layout.getSelectedIndex();
				Selection2 selection = (element==null?new Selection2("","",-1,-1):new Selection2(element.getElementId(),element.getName(),index, element.getType()));
				result.add(selection);
			}
		}
		return result;
	}
	
	/**
	 * Returns null for edge cells and for rows past the loaded elements; the index is made
	 * absolute by adding the window start.
	 */
	public Selection2 getRowItem(int attrIndex,int row){
		if(!isEdgeCell(attrIndex, row)){
			LayoutInfo attr = getAttribute(attrIndex);
			int index = isSummaryRow(attrIndex)?row:(row-1);
			if(attr!=null){
				List<Element2> elements = attr.getElements();
				if(elements!=null&&index<elements.size()){
					Element2 element = elements.get(index);
					return new Selection2(element.getElementId(), element.getName(),index+getStartRow(attrIndex),element.getType());
				}
			}
		}
		return null;
	}
	public Selection2 getSelectionAt(int attrIndex){
		return selections==null?null:selections.get(attrIndex);
	}
	/**
	 * Null when the document has no items.
	 */
	public static String buildSelectionString(ItemList doc, boolean friendly){
		ArrayList<Selection2> items = buildSelections(doc);
		return items!=null&&items.size()>0?joinSelections(doc, items,friendly):null;
	}
	
	/**
	 * Marks the viewer pending before rendering, so phase 100 clears the flag instead of laying
	 * out the row.
	 */
	public void selectGroupbySection(ContainerController container, ViewController.CommanderListener action){
		if(container!=null){
			final String sectionKey = getSelectedGroupKey(container);
			
			getViewerController().markPending();
			
			renderGroupby(container, sectionKey, action);
		}
	}
	
	/**
	 * Returns the request id, or null when the document has no settings or the request could not
	 * be started.
	 */
	public String fetchGroupbyData(final ItemList doc, final Activity activity, String selections, String editings,  final ResponseHandler callback){
		if(doc.getDocumentSettings()!=null){
			MstrApplication app = MstrApplication.getInstance();
			try {
				return RequestHelper.groupByElements(app, clonedDocument.getDocumentSettings(), selections, editings, true, new SubmitTransactions.ResponseListener(){
					@Override
					public void returnResponse(String response, boolean ok) {
						
						try{
							if(ok){
								JSONObject gbys =new JSONObject(response).optJSONObject("gbys");
								if(gbys!=null){	
									doc.parseJson(gbys);
								}
							}else{
								JSONObject json = new JSONObject(response);
								String message = json.optString("message");
								showMessage(message, true);
							}
							// The callback runs for both success and server failure; a failure
							// also shows the server's message.
							notifyCallback(activity, callback, response, ok);
						}
						catch(JSONException e){
							showMessage("JSON Error", false);
							MstrLog.ignoreThrowable(e);
							notifyCallback(activity, callback, response, false);
						}catch(Exception e){
							showMessage("Error", false);
							MstrLog.ignoreThrowable(e);
						}
					}
	
					@Override
					public void reportProgress(int progress) {
					}
				});
			} catch (InfrastructureException e) {
				showMessage(e.getMessage(), false);
			}
		}
		return null;
	}
	public String loadGroupbyPage(ItemList doc, Activity activity, String key, int page, String selectionKeys, String selectionNames, ResponseHandler callback){
		return requestGroupbyPage(doc, activity, key, page, selectionKeys,selectionNames, callback);
	}
	/**
	 * Both doc and selectionData are ignored; the key always comes from the clone and the current
	 * selections.
	 */
	@Override
	public void handleManipulation(ItemList doc, String selectionData, boolean id, HashMap<String, Object> parameters) {
		String key = buildKeyString(clonedDocument, id);
		
		// An unchanged key sends nothing, so reopening the dialog without changes does not re-run
		// the document.
		if(!key.equals(lastKey)){
			getViewerController().clearPending();
			// With the manipulation queue enabled the change is queued as a
			// ChangeGroupByManipulation; otherwise the commander applies the clone at once.
			if(Commander.useManipulationQueue){
				ChangeGroupByManipulation manipulation = new ChangeGroupByManipulation(clonedDocument, key, id, parameters, this, null);
				getCommander().addManipulation(manipulation);
			}else{
				getCommander().handleItemList(clonedDocument, key, id, parameters);
			}
			lastKey = key;	
		}
	}
	
	/**
	 * Calls back directly when already on the main thread, otherwise posts to the activity's UI
	 * thread.
	 */
	private void notifyCallback(final Activity activity, final ResponseHandler callback,final String response,final boolean ok ){
		if(callback!=null){
			if(Looper.myLooper() == Looper.getMainLooper()){
				callback.returnResponse(response, ok);
			}else{
				activity.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						callback.returnResponse(response, ok);
					}
				});
			}
		}
		
	}
	
	
	private void showMessage(String message, boolean error){
		Commander cmd = commander;
		if(cmd!=null){
			if(cmd.getDocumentHost()!=null)
				commander.getDocumentHost().showMessage(message,0, error);
		}
	}
	/**
	 * Searches the loaded elements of the attribute for the "e" element id; the match's position
	 * plus the window start becomes the selection index.
	 */
	private Selection2 findSelectionFromMap(int attrIndex, HashMap<String, String> info){
		if(info==null) return null;
		List<KeyedItem> items = document==null?null:document.getItems();
		if(items!=null&&items.size()!=0&&attrIndex>=0&&attrIndex<items.size()){
			String elementId = info.containsKey("e")?info.get("e"):"";
			if(elementId!=null&&!elementId.isEmpty()){
				LayoutInfo attr = items.get(attrIndex).getGbUnit();
				List<Element2> elements = attr!=null?attr.getElements():null;
				if(elements!=null&&elements.size()!=0){
					int index = 0;
					while((elements!=null&&index<elements.size())){
						Element2 element = elements.get(index);
						if(element.getElementId().equals(elementId)){
							return new Selection2(element.getElementId(), element.getName(),index+getStartRow(attrIndex), element.getType());
						}
						index++;
					}
				}
			}
		}
		return null; 
	}
	/**
	 * Like buildKeyString but always uses object ids, optionally adds each object name, and skips
	 * null selections; null when either list is empty.
	 */
	private static String joinSelections(ItemList doc, ArrayList<Selection2> selection, boolean friendly){
		StringBuffer key = new StringBuffer();
		List<KeyedItem> items = doc==null?null:doc.getItems();
			
		if(selection!=null&&selection.size()!=0&&items!=null&&items.size()!=0){
			for(int i = 0;i<selection.size();i++){
				Selection2 rowSection = selection.get(i);
				if(rowSection!=null){
					LayoutInfo layout = items.get(i).getGbUnit();
					key.append(layout.getTarget().getObjectID());
					if(friendly){
						key.append("\u001f").append(layout.getTarget().getObjectName());
					}
					key.append("\u001f");
					key.append(rowSection.key);
					if(i+1<selection.size()){
						key.append("\u001f");
					}
				}
			}
			return key.toString();
		}
		
		return null;
	}
	
	/**
	 * Attributes up to attrIndex keep their selection; each later one is resolved and stored
	 * before moving on, because resolveSelection for i+1 reads prevSelections[i], which
	 * setSelection has just filled with the selection it replaced.
	 */
	private String buildSelectionKey(int attrIndex){
		StringBuilder result = new StringBuilder();
		List<KeyedItem> items = clonedDocument.getItems();
		for(int i = 0; items!=null&&i<items.size();i++){
		
			
			KeyedItem item = items.get(i);
			LayoutInfo info = item.getGbUnit();
			
			
			result.append(info.getTarget().getObjectID());
			result.append("\u001f");
			
			Selection2 selection = null;
			if(i<=attrIndex){
				selection = selections.get(i);
				
			}else{
				selection = resolveSelection(i);
				setSelection(i,selection);
			}
			
			
			result.append(selection.key);
			if(i<items.size()-1){
				result.append("\u001f");
			}
		}
		return result.toString();
	}
	/**
	 * Picks the selection for an attribute whose parent attribute may have changed; the first
	 * attribute, or any result with an empty key, keeps the current selection.
	 */
	private Selection2 resolveSelection(int index){
		Selection2 old = null;
		if(index>0){
			 Selection2 oldSelection =  prevSelections.get(index-1);
			 String oldAttribkey = oldSelection.key;
			 
			 Selection2 attribSelection = selections.get(index-1);
			 String selectionKey = attribSelection.key;
			 
			 // Parent unchanged: keep the current selection.
			 if(selectionKey.equals(oldAttribkey)){
				 old = selections.get(index);
			 }else if(oldAttribkey.length()>0&&!oldAttribkey.equals("u;")&&selectionKey.length()>0&&!selectionKey.equals("u;")){
				old = selections.get(index);
			 }else if(selectionKey.equals("u;")){
				old = new Selection2("u;","(All)",0,14);
			 }else if(lastSelections.get(index).key.length() > 0){
				 old = lastSelections.get(index);
			 }else{
				old = null;
			 }
		}
		return old!=null&&old.key.length()>0?old:selections.get(index);
	}
}
