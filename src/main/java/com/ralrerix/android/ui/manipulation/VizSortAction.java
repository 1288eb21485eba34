/*
 * Applies a sort to a visualization grid by passing the grid key, sort type, sort key, direction
 * string and ascending flag to RequestHelper.applySorts. A response handler from createCallback
 * always goes with the request. The returned string is stored with setResponse; an
 * InfrastructureException is reported instead. execute itself calls neither setStarted nor logEnd.
 */
package com.ralrerix.android.ui.manipulation;

import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.ui.controller.ViewController;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;

import java.util.HashMap;

import org.json.JSONObject;

@MSTRLogInclude(tag = MSTRLogFeature.VizSort)
public class VizSortAction extends Manipulation {
    private String gridKey;
    private int sortType;
    private String sortKey;
    private String sortDirection;
    /**
     * The direction string and the ascending flag are both forwarded unchanged; nothing here
     * checks whether they agree.
     */
    private boolean ascending;

    public VizSortAction(String gridKey,
                         int sortType,
                         String sortKey,
                         String sortDirection,
                         boolean ascending,
                         HashMap<String, Object> params,
                         ViewController controller,
                         Runnable completionHandler) {
        super(ManipulationType.ManipulationVizSort, params, controller, completionHandler);
        this.gridKey = gridKey;
        this.sortType = sortType;
        this.sortKey = sortKey;
        this.sortDirection = sortDirection;
        this.ascending = ascending;
    }

    @Override
    public void execute() {
        super.execute();

        // The handler is created before the request, so a result delivered through the callback
        // has somewhere to go even when the call returns early.
        ResponseHandler callback = createCallback();

        try {
            String response = RequestHelper.applySorts(this.gridKey, this.sortType, this.sortKey,
                                                           this.sortDirection, this.ascending, callback);
            setResponse(response);
        } catch (InfrastructureException e) {
            // The failure is reported as non-fatal, and no response is stored for this execution.
            reportError(e.getMessage(), false);
        }
    }

    @Override
    public String getLogName() {
        return MSTRLogFeature.VizSort.name;
    }
}
