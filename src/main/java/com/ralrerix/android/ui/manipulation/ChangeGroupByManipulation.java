/*
 * Changes the group-by of the fragment's document through a server request. The constructor keeps
 * the key and the include-children flag. execute logs the start through the base class, builds a
 * response handler, then passes the document, key, handler and flag to
 * RequestHelper.changeDocGroupBy. Returned text goes to the status line, and an
 * InfrastructureException is reported as an error with backFast false.
 */
package com.ralrerix.android.ui.manipulation;

import com.ralrerix.android.filter.model.ItemList;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.ui.controller.ViewController;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;

import java.util.HashMap;

@MSTRLogInclude(tag = MSTRLogFeature.ChangeGroupBy)
public class ChangeGroupByManipulation extends GroupByManipulation {

    private String   groupByKey;
    
    private boolean  includeChildren;

    /**
     * @param itemList not used
     * @param key the group-by key sent with the request
     * @param isIncludeChildren whether children of the elements are included
     */
    public ChangeGroupByManipulation(ItemList itemList, String key, boolean isIncludeChildren, 
                            HashMap<String, Object> params, ViewController owner, Runnable finishAction) {
        super(ManipulationType.ManipulationGroupBySelection, params, owner, finishAction);
        this.groupByKey = key;
        this.includeChildren = isIncludeChildren;
    }

    @Override
    public void execute() {
        super.execute();
        // The handler is created before the request because the server reply comes back through
        // it; creating it also sets started.
        ResponseHandler handler = this.createCallback();
        try {
            String msg = RequestHelper.changeDocGroupBy(this.getDocument(), this.groupByKey, handler, this.includeChildren);
            showMessage(msg);
        } catch (InfrastructureException e) {
            reportError(e.getMessage(), false);
        }
    }

    @Override
    public String getLogName() {
        return MSTRLogFeature.ChangeGroupBy.name;
    }
}
