/*
 * Static helpers for data-input controls that keep no state between calls. They look up a node's
 * dictionary entry for the current layout and map a field definition to a format kind of 0, 1 or
 * 3. They also format numbers with a DecimalFormat pattern, commit edits and tick off panels while
 * walking a view tree, and check whether a type id is supported.
 */
package com.ralrerix.android.ui.controller.datainput;

import android.view.View;
import android.view.ViewGroup;

import com.ralrerix.android.filter.model.BaseNode;
import com.ralrerix.android.filter.model.DocumentSettings;
import com.ralrerix.android.data.validation.DictionaryInfo;
import com.ralrerix.android.data.validation.dictionary.FieldDefinition;
import com.ralrerix.android.data.validation.dictionary.ListDefinition;
import com.ralrerix.android.ui.view.GridGraphViewer;
import com.ralrerix.android.ui.view.PanelStackView;
import com.ralrerix.android.ui.view.transaction.TransactionEditorBase;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class InputControlUtils {

	/**
	 * Goes from the node's document settings to the definition node of the current layout and
	 * looks up the node's key in that node's transaction map; returns null when the map is absent
	 * or has no entry for the key.
	 */
	public static DictionaryInfo findCachedEntry(BaseNode node) {
		DocumentSettings data = node.getDocumentSettings();
		HashMap<String, DictionaryInfo> dictionary = node.getDocumentSettings().getDefinition().findNode(data.getCurrentLayoutKey()).getTransactionDefMap();
		return dictionary == null ? null : dictionary.get(node.getKey());
	}
	
	public static int getFormatKind(FieldDefinition field) {
	    return getFormatKindFor(field, 0);
	}
	
	/**
	 * A null field, type 0 and type 15 all give 0. Types 4 and 8 check display mode first: mode 1
	 * gives 1 and mode 0 gives 3. For any other display mode, type 8 goes on to the list check and
	 * type 4 falls into the next cases, so type 4 with display mode 2 returns 1.
	 */
	public static int getFormatKindFor(FieldDefinition field, int mode) {
		if(field == null)
			return 0;
		int typeId = field.getType();
		if(typeId == 15 || typeId == 0)
			return 0;
		
		switch(typeId) {
			case 1:
			    return 1;
			case 8:
			    if(field.getDisplayMode() == 1) {
			        return 1;
			    } else if(field.getDisplayMode() == 0) {
			        return 3;
			    }
			    // falls through to the list check
			case 2:
			    // Reached by type 2 and by type 8 in display modes other than 0 and 1, so those
			    // fields must be ListDefinition instances or the cast throws ClassCastException; a
			    // stacked list gives 0 only when mode is 1.
			    ListDefinition list = (ListDefinition)field;
			    if(list.isStacked() && mode == 1)
			        return 0;
			    else
			        return 1;
			case 4:
			    if(field.getDisplayMode() == 1) {
			        return 1;
			    } else if(field.getDisplayMode() == 0) {
			        return 3;
			    }
			case 3:
			case 10:
			    return 1;
			case 5:
			case 6:
			    return 3;
			case 7:
			    return 1;
			case 9:
			case 12:
			case 13:
			case 14:
			    return 1;
			default:
			    return 0;
		}
	}
	
	/**
	 * The pattern follows DecimalFormat syntax, so 3.14159 formatted with 0.00 gives 3.14.
	 */
	public static String formatNumber(double value, int typeId, String formatString) {
		DecimalFormat df = new DecimalFormat(formatString);
		return df.format(value);
	}
	 
	/**
	 * Breadth-first walk from the container that ANDs the commitEdit result of every
	 * TransactionEditorBase it reaches; the children of such editors are not queued.
	 * PanelStackView and GridGraphViewer keys found in listRootIds are removed from that list.
	 * With includeNested set, the subtree of each matched view is walked once more without
	 * nesting, and the walk returns early once the list is empty.
	 */
	public static boolean verifyPanelsLoaded(ViewGroup container, List<String> listRootIds, boolean includeNested) {
	    boolean result = true;
	    LinkedList<View> list = new LinkedList<View>();
	    list.add(container);
	    while(list.size() > 0) {
	        View current = list.removeFirst();
	        if(current instanceof TransactionEditorBase) {
	            result &= ((TransactionEditorBase)current).commitEdit();
	        } else {
	            if(current instanceof PanelStackView) {
	                PanelStackView view = (PanelStackView) current;
	                String key = view.getPanelStackViewerController().getModel().getKey();
	                // This is the caller's own list, not a copy, so removed keys are gone for the
	                // caller too.
	                List<String> removeList = listRootIds;
	                if(removeList.contains(key)) {
	                    removeList.remove(key);
	                    if(includeNested) {
	                        result &= verifyPanelsLoaded(view, listRootIds, false);
	                        if(listRootIds.isEmpty()) {
	                            return result;
	                        }
	                    }
	                }
	            } else if(current instanceof GridGraphViewer) {
	                GridGraphViewer ui = (GridGraphViewer)current;
	                String key = ui.getGridGraphViewerController().getModel().getKey();
	                List<String> removeList = listRootIds;
	                if(removeList.contains(key)) {
	                    removeList.remove(key);
	                    if(includeNested) {
	                        result &= verifyPanelsLoaded(ui, listRootIds, false);
	                        if(listRootIds.isEmpty()) {
	                            return result;
	                        }
	                    }
	                }
	            }
	            if(current instanceof ViewGroup) {
	                ViewGroup viewGroup = (ViewGroup)current;
	                int count = viewGroup.getChildCount();
	                for(int i = 0; i < count; i++)
	                    list.add(viewGroup.getChildAt(i));
	                
	            }
	        }
	    }
        
        return result;
    }
	
	/**
	 * True only for the twelve listed type ids; every other id gives false.
	 */
	public static boolean isSupportedType(int typeId) {
		switch(typeId) {
			case 1:
			case 2:
			case 3:
			case 21:
			case 4:
			case 5:
			case 6:
			case 7:
			case 12:
			case 11:
			case 30:
			case 31:
				return true;
			default:
				return false;
		}
	}
}
