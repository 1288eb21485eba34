/*
 * Sends a batch of cell changes for one grid to the server through RequestHelper.changeData. When
 * the action is deferred, a callback from createCallback goes with the request, and execute leaves
 * logEnd to onBeforeExecute. When it is not deferred, the request gets no callback and execute
 * ends logging itself. In both cases the returned string is stored with setResponse.
 * onBeforeExecute runs the base step, calls clearChanges only if the action has not failed, and
 * then always calls logEnd.
 */
package com.ralrerix.android.ui.manipulation;

import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.ui.controller.ViewController;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

@MSTRLogInclude(tag = MSTRLogFeature.TransactionDataChange)
public class DataChangeTransactionAction extends Manipulation {
    private String gridKey;
    private ArrayList<JSONObject> changes;
    private boolean deferred;
    private String sessionKey;
    private int sequence;

    public DataChangeTransactionAction(String gridKey,
                                       ArrayList<JSONObject> changes,
                                       boolean deferred,
                                       String sessionKey,
                                       int sequence,
                                       HashMap<String, Object> params,
                                       ViewController controller,
                                       Runnable completionHandler) {
        super(ManipulationType.ManipulationTransactionDataChange, params, controller, completionHandler);

        this.gridKey = gridKey;
        this.changes = changes;
        this.deferred = deferred;
        this.sessionKey = sessionKey;
        this.sequence = sequence;
    }

    private void clearChanges() {

    }

    @Override
    public void onBeforeExecute() {
        super.onBeforeExecute();
        if (!isFailed()) {
            clearChanges();
        }
        logEnd();
    }

    @Override
    public void execute() {
        super.execute();
        // Only deferred requests get a response handler; an immediate request passes null.
        ResponseHandler callback = deferred ? createCallback() : null;

        try {
            String final_response = RequestHelper.changeData(this.gridKey, this.changes, this.deferred,
                                                                 this.sessionKey, this.sequence, callback);
            setResponse(final_response);
        } catch (InfrastructureException e) {
            // The failure is reported, but execution still reaches setStarted and the logging step
            // below.
            reportError(e.getMessage(), false);
        }

        // The started flag mirrors deferred, so an immediate request is marked not started as soon
        // as it returns.
        setStarted(deferred);

        // For a deferred request, logEnd here is skipped because onBeforeExecute calls logEnd when
        // it runs.
        if (!deferred) {
            logEnd();
        }

    }

    @Override
    public String getLogName() {
        return MSTRLogFeature.TransactionDataChange.name;
    }
}
