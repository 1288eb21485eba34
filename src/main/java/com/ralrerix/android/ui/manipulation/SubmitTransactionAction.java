/*
 * Runs a document transaction action (undo, redo, discard, submit or recalculate) whose state is
 * the MessageNode held as the bounds of the TableNode source. execute sends the request through
 * RequestHelper.docTransaction, but only for control type 4. onBeforeExecute then branches on the
 * stored response. An offline reply shows a pending warning and reloads the offline queue. A
 * successful reply refreshes pending transactions and carries out the subsequent actions chosen by
 * bit flags. A failed reply is checked by error code to highlight required rows or to record
 * pending keys. logStart and logEnd bracket the work with PerfTimer timers keyed by getLogName.
 */
package com.ralrerix.android.ui.manipulation;

import com.google.common.collect.ImmutableMap;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.config.Project;
import com.ralrerix.android.filter.model.MessageNode;
import com.ralrerix.android.filter.model.TableNode;
import com.ralrerix.android.offline.queue.OfflineTransactionQueue;
import com.ralrerix.android.dossier.model.DossierItem;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.network.SubmitTransactions;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.storage.ClientInfo;
import com.ralrerix.android.ui.LinkDrillManager;
import com.ralrerix.android.ui.PerformanceMonitor;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.DataInputControl;
import com.ralrerix.android.ui.controller.GridController;
import com.ralrerix.android.ui.controller.PageLayout;
import com.ralrerix.android.ui.controller.SectionLayoutController;
import com.ralrerix.android.ui.controller.VisualizationController;
import com.ralrerix.android.ui.controller.ViewController;
import com.ralrerix.android.ui.fragment.DossierFragment;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;
import com.ralrerix.android.utils.logging.MstrLog;
import com.ralrerix.android.utils.logging.PerfTimer;
import com.ralrerix.android.utils.ToastUtils;

import android.app.Activity;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@MSTRLogInclude(tag = MSTRLogFeature.TransactionAction)
public class SubmitTransactionAction extends Manipulation {

    /**
     * Set only in the fallback branch of handleTransactionResult; populateParams reads it to add
     * the "showRequiredFailed" entry.
     */
    private boolean requiredFailed;
    /**
     * Supplies the layout key and key for event tracking, the document label for the request, and,
     * through getBounds, the transaction state.
     */
    private TableNode source;

    public SubmitTransactionAction(TableNode source,
                                    HashMap<String, Object> manipulationParams,
                                    ViewController targetController,
                                    Runnable completionHandler) {
        super(ManipulationType.ManipulationTransactionAction,
              manipulationParams, targetController, completionHandler);
        this.source = source;
    }

    private void logSubmitAction() {
        // The event is tracked only when a controller is attached; it is recorded as a "Submit
        // Action" transaction event with value 1.
        if (getController() != null) {
            Commander.trackEvent(source.getLayoutKey(), source.getKey(), "Transaction", null, "Submit Action", 1L, true);
        }
    }

    /**
     * Stops the performance monitor, shows the pending warning toast, and reloads the offline
     * transaction list so the queue and options menu reflect the newly stored item.
     */
    private void handleOfflineSubmit() {
        PerformanceMonitor.getInstance().stop();
        ToastUtils.makeText(MstrApplication.getInstance(), StringResourceIds.OFFLINE_TRANSACTION_PENDING_WARNING, Toast.LENGTH_SHORT).show();
        fetchPendingTransactions();
        MstrLog.info("Device is offline, transaction is stored locally and will be submitted when connectivity is resumed");
    }

    /**
     * Picks follow-up steps from the subsequent-action flags. A refresh is needed only for action
     * type 8 when flag bit 8 is clear. For example, type 8 with flags 0x1 gives needRefresh true,
     * shows a toast, and leaves the commander in place.
     */
    private void handleSubmitResult() {
        final AppCompatActivity currentActivity = controller.getActivity();
        DossierFragment currentDossier = getFragment();
        final MstrApplication application = MstrApplication.getInstance();
        int actionType = getActionType();
        int actionFlags = getActionFlags();
        boolean needRefresh = actionType == 8 && (actionFlags & 8) != 8;
        MstrLog.info(String.format("[Submit to Server] finishes, [Subsequent Action] starts, action type: %d, needRefresh: \"%s\"",
                actionFlags, needRefresh ? "true" : "false"));

        // Bit 1 shows a toast with the server message, or the standard success text if that
        // message is empty.
        if ((actionFlags & 1) == 1) {
            if (getTransactionState().getMessage().isEmpty()) {
                ToastUtils.makeText(currentActivity, StringResourceIds.TRANSACTION_SUBMIT_SUCCESS, Toast.LENGTH_SHORT).show();

            } else {
                ToastUtils.makeText(currentActivity, getTransactionState().getMessage(), Toast.LENGTH_SHORT).show();

            }
        }

        // Bit 0x20000000 (536870912) removes every live cache that the binary transport lists for
        // this project's server and session.
        if ((actionFlags & 0x20000000) == 536870912) {
            Project project = controller.getDossierFragment().getDataSource();
            Map<String, ClientInfo> clientInfoMap = application.getBinaryTransport().getCacheInfoList(project.getProjectId(), project.getServerName(), project.getSessionName(), project.getSessionPort());
            application.getBinaryTransport().removeLiveCaches(project.getProjectId(), project.getServerName(), project.getSessionName(), project.getSessionPort(), clientInfoMap.values());
        }

        boolean dismissCommander = false;
        // The commander is dismissed (set non-interactive, then logEnd) only when no refresh is
        // needed and bit 4 is clear; bits 8 and 0x10 below cancel the dismissal again.
        if (!needRefresh && (actionFlags & 4) != 4) {
            setInteractive(false);
            dismissCommander = true;
        }

        // Bit 8 hides the overlay and, if a callback exists, re-runs it on the current dossier
        // with link drill off, marking the action non-blocking.
        if ((actionFlags & 8) == 8) {
            Commander.hideOverlay(currentActivity);

            if (callback != null) {
                callback.executeWithOptions(currentDossier, ImmutableMap.<String, Object>of("link_drill", Boolean.valueOf(false),
                        "manipulation_type", getLogName(),
                        "track_item_name", "Subsequent Action"));
                setNonBlocking(true);
            }
            dismissCommander = false;
        }

        // Bit 0x10 link-drills to the transaction's result set; bits 0x10000000 and 0x40000000 are
        // forwarded as the prompt and re-export flags.
        if ((actionFlags & 0x10) == 16) {
            boolean hasPrompt = (actionFlags & 0x10000000) == 268435456;
            boolean reexport = (actionFlags & 0x40000000) == 1073741824;

            Commander.hideOverlay(currentActivity);

            if (callback != null) {
                DossierItem currentTarget = callback.getDossierItem();

                // The destination is built from the result set id and type in the transaction
                // state, with the project id taken from the callback's current item.
                DossierItem destination = new DossierItem();
                destination.setTargetID(getTransactionState().getResultSetId());
                destination.setType(getTransactionState().getResultSetType());
                destination.setProjectID(currentTarget.getProjectID());

                LinkDrillManager.INSTANCE.linkDrillWithManipulation(currentTarget,
                                                                    destination,
                                                                    hasPrompt, reexport,
                                                                    callback,
                                                                    this.getActivity());
                setPromptFree(true);
            }
            dismissCommander = false;
        }

        // With flags 0 and action type 16, dismissCommander stays true and logging ends. With
        // flags 8 and a callback, the action is non-blocking, so the submit timer stops and the
        // "Subsequent Action" timer starts.
        if (dismissCommander) {
            logEnd();
        } else if (isNonBlocking() || isPromptFree()){
            PerfTimer.endTimer(getLogName(), "Submit to Backend or Server");
            PerfTimer.startTimer(getLogName(), "Subsequent Action");
        }
    }

    /**
     * Returns false when the action failed or the network is unreachable; logEnd uses the result
     * only to append a note to its log line.
     */
    private boolean shouldShowSubsequentAction() {
        boolean shouldShowSubsequentAction = true;
        if (isFailed()) {
            shouldShowSubsequentAction = false;
        } else if (!MstrApplication.getInstance().isNetworkReachable()) {
            shouldShowSubsequentAction = false;
        }
        return shouldShowSubsequentAction;
    }

    /**
     * Loads the pending transaction list asynchronously. A successful, non-empty reply is parsed
     * into the shared OfflineTransactionQueue and the options menu is invalidated; a parse error
     * is reported without a fatal flag.
     */
    private void fetchPendingTransactions() {
        try {
            RequestHelper.getOfflineTransaction(new SubmitTransactions.ResponseListener() {
            @Override
            public void returnResponse(String response, boolean success) {
                if (success && response.length() > 0) {
                    OfflineTransactionQueue offlineQueue = OfflineTransactionQueue.getInstance();
                    try {
                        offlineQueue.loadFromJson(new JSONObject(response));
                        // this will trigger caller to update menu item
                        controller.getActivity().invalidateOptionsMenu();
                    } catch (JSONException e) {
                        SubmitTransactionAction.this.reportError(e.getMessage(), false);
                    }
                }
            }

            // Progress updates are ignored.
            @Override
            public void reportProgress(int progress) {

            }
        });
        } catch (InfrastructureException e) {
            reportError(e.getMessage(), false);
            MstrLog.ignoreThrowable(e);
        }
    }

    /**
     * Handles a failed transaction response. A null result only stops the monitor; otherwise the
     * "code" field chooses among three branches, and the first two end logging.
     */
    private void handleTransactionResult(JSONObject result) {
        PerformanceMonitor.getInstance().stop();

        if (result == null) {
            return;
        }

        int code = result.optInt("code");
        final Activity activity = controller.getActivity();
        if (code == -2147212060) {
            // queue was empty
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Commander.hideOverlay(activity);
                    ToastUtils.makeText(MstrApplication.getInstance(), StringResourceIds.NO_PENDING_TRANSACTIONS, Toast.LENGTH_SHORT).show();

                }
            });

            logEnd();
        } else if(code == -2147212061) {
            // Each "frs" entry names a target by "tk" and lists "rows" objects whose "row" ints
            // are gathered. For example, rows [{row:2},{row:5}] give [2, 5].
            JSONArray frs = result.optJSONArray("frs");
            for(int i = 0; i < frs.length(); i++) {
                JSONObject fr = frs.optJSONObject(i);
                String frKey = fr.optString("tk");

                JSONArray rows = fr.optJSONArray("rows");
                List<Integer> indexesList = new ArrayList<>();
                for(int j = 0; j < rows.length(); j++) {
                    JSONObject row = rows.optJSONObject(j);
                    int rowIndex = row.optInt("row");
                    indexesList.add(rowIndex);
                }

                // Grid visualizations highlight the gathered rows in their list part, and section
                // layouts activate every pending input control; other controller types are
                // skipped.
                for(ViewController c : getController().getControllersByKey(frKey)) {
                    if (c instanceof VisualizationController) {
                        PageLayout defaultStyle = ((VisualizationController) c).getDefaultStyle();
                        GridController listPart = defaultStyle == null ? null : defaultStyle.getListPart();
                        if (listPart != null) {
                            listPart.highlightRequiredRows(indexesList);
                        }
                    } else if (c instanceof SectionLayoutController) {
                        List<DataInputControl> pendingItems = ((SectionLayoutController) c).getPendingItems();
                        for(DataInputControl pendingItem : pendingItems) {
                            pendingItem.setActive(true);
                        }
                    }
                }
            }
            logEnd();
        } else {
            String tks = result.optString("tks");
            List<String> availableKeys = tks == null ? null : Arrays.asList(tks.split("\u001E"));
            if (availableKeys != null) {
                requiredFailed = true;
                reportError(result.optString("message"), true);
                setPendingKeys(availableKeys);
            }
        }
    }

    @Override
    public void onBeforeExecute() {
        super.onBeforeExecute();
        if (!isFailed()) {
            if (response != null) {
                if (response.optBoolean("offln")) {
                    handleOfflineSubmit();
                } else {
                    // The pending transaction list is refreshed before the subsequent actions run.
                    fetchPendingTransactions();
                    handleSubmitResult();
                }
            }
        } else {
            handleTransactionResult(response);
        }
    }

    /**
     * Maps the single-bit action types 1, 2, 4, 8 and 16 to labels for logStart; any other value
     * gives an empty label.
     */
    public String getActionLabel() {
        switch (getTransactionState().getActionType()) {
            case 1:
                return "Undo";
            case 2:
                return "Redo";
            case 4:
                return "Discard";
            case 8:
                return "Submit";
            case 16:
                return "Recalculate";
        }
        return "";
    }

    /**
     * Both the action type and the flags are read fresh from the source's MessageNode on each
     * call; the flags come from its subsequent-action value.
     */
    public int getActionType() {
        final MessageNode state = (MessageNode) source.getBounds();
        return state.getActionType();
    }

    public MessageNode getTransactionState() {
        return (MessageNode) source.getBounds();
    }

    public int getActionFlags() {
        final MessageNode state = (MessageNode) source.getBounds();
        return state.getSubsequentAction();
    }

    @Override
    public void populateParams(HashMap<String, Object> params) {
        super.populateParams(params);
        // When a required-field failure was recorded, the key is added with a null value.
        if (requiredFailed ) {
            params.put("showRequiredFailed", null);
        }
    }

    @Override
    public void execute() {
        super.execute();

        MessageNode actionState = getTransactionState();
        // A response handler is always created and passed, so the result can also arrive through
        // the callback.
        ResponseHandler callback = createCallback();

        try {
            // Only control type 4 sends a request; for any other type neither a request nor
            // setResponse happens.
            if (actionState.getControlType() == 4) {
                // 8 - submit
                if (actionState.getActionType() == 8) {
                    logSubmitAction();
                }

                // The request carries the document label, full-screen state and session key from
                // the fragment, the control key context, the action type, and the dossier's
                // project.
                String result = RequestHelper.docTransaction(source.getDocumentSettings().getLabel(),
                                                                 getFragment().isFullScreen(),
                                                                 getFragment().getSessionKey(),
                                                                 actionState.getControlKeyContext(),
                                                                 actionState.getActionType(),
                                                                 controller.getDossierFragment().getDataSource(),
                                                                 callback);
                setResponse(result);
            }


        } catch (InfrastructureException e) {
            reportError(e.getMessage(), false);
        }

    }

    @Override
    public Commander.DisableType getDisableType() {
        // Marks this manipulation with the submit-transaction disable type for the Commander.
        return Commander.DisableType.EnumDisableTypeSubmitTransaction;
    }

    @Override
    public String getLogName() {
        return MSTRLogFeature.TransactionAction.name;
    }

    /**
     * Logs success as the inverse of isFailed, adds "No subsequent action" when
     * shouldShowSubsequentAction is false, then ends and removes the timer set for this log name.
     */
    @Override
    public void logEnd() {
        final String logName = getLogName();
        String docName = getDocumentName();
        MstrLog.info(String.format("[%s] ends, document name: \"%s\", success: \"%s\"",
                logName, docName, isFailed()? "false" : "true")
                + (shouldShowSubsequentAction()? "" : ", No subsequent action"));
        PerfTimer.endTimer(logName, "Submit to Backend or Server");
        PerfTimer.removeTimer(logName);
    }

    /**
     * Starts the "Submit to Backend or Server" timer, which handleSubmitResult or logEnd later
     * stops; the log line includes the label from getActionLabel.
     */
    @Override
    public void logStart() {
        final String logName = getLogName();
        String docName = getDocumentName();
        MstrLog.info(String.format("[%s] starts, document name: \"%s\"", logName, docName) + ", action: " + getActionLabel());
        PerfTimer.setTimerInfo(logName, String.format("document name: \"%s\"", docName));
        PerfTimer.startTimer(logName, "Submit to Backend or Server");
    }

}
