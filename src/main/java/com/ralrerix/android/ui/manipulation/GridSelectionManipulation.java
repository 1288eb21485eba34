/*
 * Sends a selector value for one grid node to the server. Either constructor fills the ids and
 * keys. The one taking a ControlTargetInfo also queues its info-window key as a pending page unit
 * key, which Manipulation.buildParams later puts at the front of the refresh list. The caller sets
 * the value with setSelectedValue. execute then logs, creates the response handler and passes
 * everything to RequestHelper.setDocSelectorElements, showing returned text or reporting a
 * failure.
 */
package com.ralrerix.android.ui.manipulation;

import com.ralrerix.android.document.ControlTargetInfo;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.ui.controller.ViewController;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@MSTRLogInclude(tag = MSTRLogFeature.GridSelection)
public class GridSelectionManipulation extends Manipulation {

    private String     projectId = null;
    private String     documentId;
    private String     nodeKey;
    private String     selectionKey;
    private String     selectedValue;

    public GridSelectionManipulation(String projectId, String documentId, String nodeKey, String selectionKey,
            HashMap<String, Object> params, ViewController owner, Runnable finishAction) {
        super(ManipulationType.ManipulationGridSelection, params, owner, finishAction);
        this.projectId = projectId;
        this.documentId = documentId;
        this.nodeKey = nodeKey;
        this.selectionKey = selectionKey;
    }

    public GridSelectionManipulation( ControlTargetInfo controlTargetInfo
                                              , String selectionKey
                                              , HashMap<String, Object> params
                                              , ViewController owner
                                              , Runnable finishAction) {
        // The key context fills projectId, the target keys fill documentId and the control key
        // fills nodeKey, following the order of the delegated constructor's parameters.
        this( controlTargetInfo.getKeyContext()
          , controlTargetInfo.getTargetKeys()
          , controlTargetInfo.getControlKey()
          , selectionKey
          , params
          , owner
          , finishAction);

        // Without an info-window key no pending keys are set, so buildParams uses only the
        // document and local keys.
        if( controlTargetInfo.getTargetInfoWindowKey() != null ) {
            List<String> pendingPageUnitKeys = new ArrayList<String>(1);
            pendingPageUnitKeys.add( controlTargetInfo.getTargetInfoWindowKey() );
            this.setPendingKeys( pendingPageUnitKeys );
        }
    }

    /**
     * The value stays null until this is called; execute sends whatever value is held at that
     * moment.
     */
    public void setSelectedValue(String selectedValue) {
        this.selectedValue = selectedValue;
    }

    @Override
    public void execute() {
        super.execute();
        ResponseHandler handler = this.createCallback();
        try {
            String message = RequestHelper.setDocSelectorElements(projectId, documentId, nodeKey,
                    selectionKey, selectedValue, handler);
            showMessage(message);
        } catch (InfrastructureException e) {
            reportError(e.getMessage(), false);
        }

    }

    @Override
    public String getLogName() {
        return MSTRLogFeature.GridSelection.name;
    }
}
