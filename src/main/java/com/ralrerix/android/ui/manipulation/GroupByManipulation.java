/*
 * Adds the document's updated group-by key to the refresh information of group-by manipulations.
 * Both populateParams and buildParams first call the base class. They then recompute
 * groupByParentKey from the document only when it exists, is loaded and may refresh, so the getter
 * reflects the latest of these calls.
 */
package com.ralrerix.android.ui.manipulation;

import com.ralrerix.android.filter.model.DocumentSettings;
import com.ralrerix.android.ui.controller.ViewController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Base class for manipulations that involve group-by attributes.
 */
public class GroupByManipulation extends Manipulation {

	
	private String groupByParentKey;

	public GroupByManipulation(ManipulationType type,
			HashMap<String, Object> params, ViewController owner,
			Runnable finishAction) {
		super(type, params, owner, finishAction);
		
	}
	
	public String getGroupByParentKey() {
	    return this.groupByParentKey;
	}

	@Override
	public void populateParams(HashMap<String,Object> params) {
		super.populateParams(params);
        DocumentSettings doc = this.getDocument();
        boolean isDocLoaded = this.isDocumentLoaded();
        boolean canRefresh = this.canRefresh;
        
        // The key is cleared first so that a key from an earlier call is not sent once the
        // document stops qualifying; an empty key is treated like none.
        this.groupByParentKey = null;
        if( doc != null && isDocLoaded && canRefresh) {
            this.groupByParentKey = doc.getUpdatedGBKey();
        }
        
        if( this.groupByParentKey != null && this.groupByParentKey.length() > 0 ) {
            params.put( "RENDER_GROUPBY_PARENT_KEY", this.groupByParentKey );
        }
	}
	
	@Override
	public ManipulationParams buildParams(HashMap<String,Object> params) {
	    
	    ManipulationParams mp = super.buildParams(params);
        
        DocumentSettings doc = this.getDocument();
        boolean isDocLoaded = this.isDocumentLoaded();
        boolean canRefresh = this.canRefresh;
        
        this.groupByParentKey = null;
        if( doc != null && isDocLoaded && canRefresh) {
            this.groupByParentKey = doc.getUpdatedGBKey();
        }        
        
        if( this.groupByParentKey != null && this.groupByParentKey.length() > 0 ) {
            
            if( mp == null ) {
                mp = new ManipulationParams();
            }
            
            // When the base result already has a key list, the key is appended to that list in
            // place; otherwise a new list is made and attached below. A key already present is not
            // added twice.
            List<String> pageUnitKeys = mp.pageUnitKeys;
            
            if( pageUnitKeys == null ) {
                pageUnitKeys = new ArrayList<String>();
            }
            
            if( !pageUnitKeys.contains(this.groupByParentKey) ) {
                pageUnitKeys.add(this.groupByParentKey);
            }
            if( mp.pageUnitKeys == null ) {
                mp.pageUnitKeys = pageUnitKeys;
            }
        }
        return mp;
	}
	
}
