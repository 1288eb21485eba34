/*
 * Sends a selection covering several documents to the server. The constructor stores the
 * include-all flag and the document key, both readable through getters. execute logs, creates the
 * response handler and passes the flag, key and handler to
 * RequestHelper.setMultiDocSelectorElements, then shows any returned text or reports an
 * InfrastructureException with backFast false.
 */
package com.ralrerix.android.ui.manipulation;

import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.ui.controller.ViewController;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;

import java.util.HashMap;

@MSTRLogInclude(tag = MSTRLogFeature.MultiDocSelection)
public class MultiDocSelectionManipulation extends Manipulation{
    private String documentKey;
    private boolean includeAll;
    public String getDocumentKey() {
        return documentKey;
    }

    public boolean isIncludeAll() {
        return includeAll;
    }

    public MultiDocSelectionManipulation(boolean includeAll, String documentKey, HashMap<String, Object> params, ViewController owner, Runnable finishAction) {
        super(ManipulationType.ManipulationMultiDocSelection, params, owner, finishAction);
        this.includeAll = includeAll;
        this.documentKey = documentKey;
    }
    
    @Override
    public void execute() {
        super.execute();
        ResponseHandler handler = this.createCallback();
        try {
            // Only the flag, key and handler are sent here; the reply arrives later through the
            // handler.
            String msg = RequestHelper.setMultiDocSelectorElements(this.includeAll, this.documentKey, handler);
            showMessage(msg);
        } catch (InfrastructureException e) {
            reportError(e.getMessage(), false);
        }
    }

    @Override
    public String getLogName() {
        return MSTRLogFeature.MultiDocSelection.name;
    }
}
