/*
 * Asks the server to set a value on one row of a grid through RequestHelper.markRow, always as a
 * blocking call with no response handler. The returned string is stored with setResponse. Before
 * execute returns, the action is marked not started and its logging is ended.
 */
package com.ralrerix.android.ui.manipulation;

import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.ui.controller.ViewController;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;

import java.util.HashMap;

import org.json.JSONObject;

@MSTRLogInclude(tag = MSTRLogFeature.TransactionMarkRow)
public class MarkRowTransactionAction extends Manipulation {
    private String gridKey;
    private int rowIndex;
    private int rowValue;
    private String sessionKey;
    private int sequence;

    public MarkRowTransactionAction(String gridKey,
            int rowIndex,
            int rowValue,
            String sessionKey,
            int sequence,
            HashMap<String, Object> params,
            ViewController controller,
            Runnable completionHandler) {
        super(ManipulationType.ManipulationTransactionMarkRow, params, controller, completionHandler);

        this.gridKey = gridKey;
        this.rowIndex = rowIndex;
        this.rowValue = rowValue;
        this.sessionKey = sessionKey;
        this.sequence = sequence;
    }

    @Override
    public void execute() {
        super.execute();
        try {
            // A null callback means the result comes back as the return value and is not delivered
            // through a ResponseHandler.
            String final_response = RequestHelper.markRow(this.gridKey, this.rowIndex, this.rowValue,
                                                              this.sessionKey, this.sequence, null);
            setResponse(final_response);
        } catch (InfrastructureException e) {
            reportError(e.getMessage(), false);
        }

        // Both steps run whether or not markRow threw, because the catch block only reports the
        // error.
        setStarted(false);
        logEnd();
    }

    @Override
    public String getLogName() {
        return MSTRLogFeature.TransactionMarkRow.name;
    }
}
