/*
 * Base class for document manipulations run by a Commander. A subclass's execute calls this
 * execute to log and start a timer, creates a ResponseHandler with createCallback, and sends its
 * request. The handler later parses the reply on a background task, updates the fragment's
 * document and failure state, and on the UI thread hands the manipulation back to the commander.
 * buildParams and populateParams gather which page units and controllers to refresh, and link
 * copies view state from an earlier manipulation. The commander and both hosts come from the owner
 * at construction, and the fragment and activity are looked up through them.
 */
package com.ralrerix.android.ui.manipulation;

import android.graphics.Rect;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrerix.android.filter.model.DocumentSettings;
import com.ralrerix.android.filter.model.InfoWindow;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.network.SubmitTransactions;
import com.ralrerix.android.keyboard.TaskExecutor;
import com.ralrerix.android.keyboard.UiThread;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.DocumentViewerController;
import com.ralrerix.android.ui.controller.GroupbyController;
import com.ralrerix.android.ui.controller.ViewController;
import com.ralrerix.android.ui.fragment.DossierFragment;
import com.ralrerix.android.utils.JsonUtils;
import com.ralrerix.android.utils.logging.MstrLog;
import com.ralrerix.android.utils.logging.PerfTimer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manipulation performed by commander.
 */
public class Manipulation {

    protected Rect                                         bounds;
    protected View                                         view;
    protected ArrayList<InfoWindow.WindowPlacement>        cardItems;
    protected boolean cacheable = true;
    protected boolean        dirty;
    protected boolean        cancelled;
    protected boolean        refreshRequired;
    protected ManipulationType  type;
    protected boolean                                      showLoading;
    protected HashMap<String, Object>                      params;
    protected List<View>                                   views;
    /**
     * pendingKeys come from setPendingKeys; buildParams merges both pending lists into its result
     * whenever they are non-empty.
     */
    protected List<String> pendingKeys;
    protected List<ViewController> pendingControllers;
    protected boolean                                      interactive = true;

    protected ViewController                               owner;

    /**
     * The view host shows status text and errors. It is taken from the commander when the
     * commander has one, or set through setCallback.
     */
    protected Commander.ViewHost  callback;
    /**
     * The response handler compares this toolbar host's current fragment with the fragment it
     * captured at creation.
     */
    protected Commander.ToolbarHost manipulationCallback;
    protected boolean                                      started;
    /**
     * Used by getActivity only when no commander is set.
     */
    protected AppCompatActivity                            activity;
    /**
     * The parsed server reply, set by the response handler or by setResponse; it is null when the
     * text is not JSON.
     */
    protected JSONObject                                   response;

    protected Runnable                                     finishAction;
    protected Commander                            controller;
    protected Runnable                                     completionAction;
    protected boolean                                      promptFree;
    /**
     * Set by the response handler to true only when a successful reply holds a non-empty JSON
     * object; buildParams reads the document's keys only while this is true.
     */
    protected boolean                                      documentLoaded;
    /**
     * When false, buildParams and the group-by subclass ignore the document's own keys.
     */
    protected boolean                                      canRefresh = true;
    protected boolean                                      failed     = false;
    protected boolean                                      nonBlocking;

    /**
     * Passed to setFailed, which keeps only the failed flag.
     */
    static public enum FailReason {
        ManipulationFailReasonUnkown,
        ManipulationFailReasonFastBack,
        ManipulationFailReasonCallBackFail,
        ManipulationFailReasonJsonError,
    }

    /**
     * Result of buildParams; either list may be null when nothing was found.
     */
    public static class ManipulationParams {
        public List<String> pageUnitKeys;
        public List<ViewController> controllers;
    }
    

    /**
     * Receives the server response of a manipulation and updates the document
     * of the fragment.
     */
    static public class ResponseHandler implements SubmitTransactions.ResponseListener {
        /**
         * The fragment captured when the handler was made. The reply is applied to it only while
         * it is still the toolbar host's current fragment, or when there is no toolbar host.
         */
        private DossierFragment manipulation;

        private Manipulation       callbackManipulation;

        public ResponseHandler(DossierFragment manipulation, Manipulation callbackManipulation) {
            this.manipulation = manipulation;
            this.callbackManipulation = callbackManipulation;
        }

        @Override
        public void reportProgress(int progressPercent) {
            return;
        }

        /**
         * @param content returned HTTP content
         * @param success whether or not the manipulation request is succeeded
         */
        @Override
        public void returnResponse(final String content, final boolean success) {

            // The status message is cleared at once on the calling thread, before the reply is
            // processed.
            if( this.callbackManipulation.getCallback() != null ) {
                this.callbackManipulation.getCallback().setStatusMessage( null );
            }
            
            // Parsing and document updates run off the UI thread; only the final hand-back is
            // posted to the UI thread.
            TaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // If Commander is no longer running, nothing further happens, including the
                    // hand-back in the finally block.
                    if( ResponseHandler.this.callbackManipulation != null && Commander.running ) {
                        try {
                            try {
                                // A finishing activity, or a toolbar host now showing another
                                // fragment, means the user has left. The reply is then dropped and
                                // marked as a fast-back failure.
                                if( !ResponseHandler.this.callbackManipulation.getActivity().isFinishing() &&
                                    (ResponseHandler.this.callbackManipulation.getManipulationCallback() == null || 
                                        ResponseHandler.this.callbackManipulation.getManipulationCallback().getCurrentFragment() == ResponseHandler.this.manipulation) ) {
                                    JSONObject json = JsonUtils.parseJson(content);
                                    ResponseHandler.this.callbackManipulation.setResponse(json);
                                    if( success ) {
                                        // A null or empty JSON object on success counts as not
                                        // loaded, which also stops buildParams from using the
                                        // document's keys.
                                        if (json != null && json.length() != 0) {
                                            ResponseHandler.this.callbackManipulation.setDocumentLoaded( true );
                                            // process the document only when this manipulation is showing result
                                            if( ResponseHandler.this.callbackManipulation.isShowResult() ) {
                                                ResponseHandler.this.manipulation.getDocument().parseJson(json);
                                                // A message ID made only of zeros, such as "000",
                                                // does not rename the fragment; any other ID becomes
                                                // its document name.
                                                if(!ResponseHandler.this.manipulation.getDocument().getMessageID().matches("[0]+")) {
                                                    ResponseHandler.this.manipulation.setDocumentName(ResponseHandler.this.manipulation.getDocument().getMessageID());
                                                }
                                            }
                                        }else{
                                            ResponseHandler.this.callbackManipulation.setDocumentLoaded( false );
                                        }
                                    } else {
                                        ResponseHandler.this.callbackManipulation.setFailed( true, 
                                                new InfrastructureException(String.format("manipulation status is %b", success)), FailReason.ManipulationFailReasonCallBackFail );
                                        // Manipulations that are SubmitTransactionAction, and ones
                                        // without a view host, show no error here.
                                        if( !(ResponseHandler.this.callbackManipulation instanceof SubmitTransactionAction) && ResponseHandler.this.callbackManipulation.callback != null ) {
                                            int errorCode = json.optInt("status", 0);
                                            // A status of 502 or 503, or a connectException flag,
                                            // shows the whole reply text with that status.
                                            // Otherwise the reply's message and code are shown.
                                            if((errorCode>=502&&errorCode<=503)||(json.optBoolean("connectException"))){
                                            	ResponseHandler.this.callbackManipulation.callback.showError(content, errorCode, true );
                                            }
                                            else if( json.optInt("code", 0)==-2147206923){
                                                ResponseHandler.this.callbackManipulation.callback.showError( json.optString("message"), -2147206923, true);                                                	
                                            }else{
                                            	ResponseHandler.this.callbackManipulation.callback.showError( json.optString("message"), json.optInt("code"), true);
                                            }
                                        }
                                    }
                                } else {
                                    ResponseHandler.this.callbackManipulation.setFailed ( true, 
                                            new InfrastructureException("cancelled for fast back"), FailReason.ManipulationFailReasonFastBack );
                                }
                            } catch (JSONException e) {
                                // Text that cannot be parsed marks a JSON failure and reports the
                                // parser message with backFast false.
                                ResponseHandler.this.callbackManipulation.setFailed( true,
                                        new InfrastructureException(String.valueOf(e.getMessage())), FailReason.ManipulationFailReasonJsonError );
                                ResponseHandler.this.callbackManipulation.reportError(e.getMessage(), false);
                            }
                        } finally {
                            // Once the running check has passed, this runs after every outcome
                            // above, including a JSON error. It calls startManipulation when a
                            // commander is set, otherwise the static cancelManipulation.
                            UiThread.runOnUiThread(new Runnable(){
                                @Override
                                public void run() {
                                    if (ResponseHandler.this.callbackManipulation.controller != null) {
                                        ResponseHandler.this.callbackManipulation.controller.startManipulation(ResponseHandler.this.callbackManipulation);
                                    }
                                    else {
                                        Commander.cancelManipulation(ResponseHandler.this.callbackManipulation);
                                    }
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    public boolean isStarted() {
        return this.started;
    }

    public boolean isInteractive() {
        return this.interactive;
    }

    public boolean isShowLoading() {
        return this.showLoading;
    }

    /**
     * Empty hooks that subclasses may override.
     */
    public void onAfterExecute() {
    }

    public void onBeforeExecute() {
    }
    
    public boolean isCancelled() {
        return this.cancelled;
    }

    public boolean isDirty() {
        return this.dirty;
    }

    public boolean isRefreshRequired() {
        return this.refreshRequired;
    }
    
    public boolean isPromptFree() {
        return this.promptFree;
    }
    
    /**
     * Does nothing here; GroupByManipulation overrides it to add its group-by key.
     */
    public void populateParams(HashMap<String, Object> params) {
    }
    
    /**
     * Whether the response is parsed into the document.
     */
    public boolean isShowResult() {
        return true;
    }
    
    public boolean isNonBlocking(){
        return nonBlocking;
    }
    
    /**
     * Creates the response handler and marks the manipulation as started.
     */
    public ResponseHandler createCallback() {
        // The handler keeps the fragment found now, so if the fragment changes before the reply
        // arrives, the reply counts as fast back.
        ResponseHandler handler = new ResponseHandler(this.getFragment(), this);
        this.started = true;
        return handler;
    }

    /**
     * Collects the page unit keys and controllers to refresh: the document's
     * keys, the local ones given in params and the pending ones.
     */
    public ManipulationParams buildParams(HashMap<String, Object> params) {
        ManipulationParams serverParams = new ManipulationParams();
        
        DocumentSettings doc = this.getDocument();
        boolean isDocLoaded = this.isDocumentLoaded();
        boolean canRefresh = this.canRefresh;
        List<String> pageUnitKeys = null;
        List<ViewController> localControllers = null;
        
        // PageUnitKeys        
        if( doc != null && isDocLoaded && canRefresh ) {
            // Later steps add to the list returned by getPuKeys() itself, not to a copy made here.
            pageUnitKeys = doc.getPuKeys();
        }
        
        // local page unit keys
        if( params != null ) {
            // Local keys are merged without duplicates, and an entry that is present but null is
            // skipped.
            if( params.containsKey("LOCAL_PU_KEYS") ) {
                // The map value must be an ArrayList, otherwise this cast throws
                // ClassCastException.
                ArrayList<String> localPageUnitKeys = (ArrayList<String>) params.get("LOCAL_PU_KEYS");
                if( localPageUnitKeys != null ) {
                    if( pageUnitKeys == null ) {
                        pageUnitKeys = new ArrayList<String>();
                    }
                    
                    for (String pageUnitKey : localPageUnitKeys) {
                        if( !pageUnitKeys.contains(pageUnitKey) ) {
                            pageUnitKeys.add(pageUnitKey);
                        }
                    }
                }
            }
            
            if( params.containsKey("LOCAL_PU_CONTROLLERS") ) {
                // The list from params is used as it is, so the pending controllers added below
                // also end up in the caller's list.
                localControllers = (ArrayList<ViewController>) params.get("LOCAL_PU_CONTROLLERS");
            }
        }
        
        if( this.pendingControllers != null && this.pendingControllers.size() > 0 ) {
            if( localControllers != null ) {
                localControllers.addAll(this.pendingControllers);
            } else {
                localControllers = new ArrayList<ViewController>(this.pendingControllers);
            }
        }
        
        // Pending keys are inserted one at a time at index 0, so they end up in front in reverse
        // order: pending [A, B] on [X] gives [B, A, X]. They are not checked for duplicates. With
        // no other keys, they are copied in their own order.
        if( this.pendingKeys != null && this.pendingKeys.size() > 0 ) {
            if( pageUnitKeys != null ) {
                for (int i = 0 ; i < this.pendingKeys.size(); i++) {
                    pageUnitKeys.add(0, this.pendingKeys.get(i));
                }
            } else {
                pageUnitKeys = new ArrayList<String>(this.pendingKeys);
            }
        }
        
        serverParams.pageUnitKeys = pageUnitKeys;
        serverParams.controllers = localControllers;
        return serverParams;
    }

    /**
     * Subclasses call this first; it only logs the start and starts the timer named by getLogName.
     */
    public void execute() {
        this.logStart();
    }

    public AppCompatActivity getActivity() {
        // The commander's activity takes precedence over one set with setActivity.
        return this.controller != null ? this.controller.getActivity() : this.activity;
    }

    public Runnable getCompletionAction() {
        return this.completionAction;
    }

    public Commander getController() {
        return this.controller;
    }

    public void setCanRefresh(boolean canRefresh) {
        this.canRefresh = canRefresh;
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    public void setPromptFree(boolean promptFree) {
        this.promptFree = promptFree;
    }

    public DocumentSettings getDocument() {
        DossierFragment frag = this.getFragment();
        return frag != null ? frag.getDocument() : null;
    }

    public void setNonBlocking(boolean nonBlocking) {
        this.nonBlocking = nonBlocking;
    }

    public Commander.ToolbarHost getManipulationCallback() {
        return manipulationCallback;
    }

    public HashMap<String, Object> getParams() {
        return this.params;
    }

    public String getLogName() {
        return "Manipulation";
    }

    public Commander.ViewHost getCallback() {
        return this.callback;
    }

    public ManipulationType getType() {
        return this.type;
    }

    public List<View> getViews() {
        return this.views;
    }

    public Rect getBounds() {
        return this.bounds;
    }

    public View getView() {
        return this.view;
    }

    public ArrayList<InfoWindow.WindowPlacement> getCardItems() {
        return this.cardItems;
    }

    public ViewController getOwner() {
        return owner;
    }

    /**
     * 
     * @return true if the manipulation applied on a page with AllItem selected
     *         somewhere.
     */
    public boolean hasCheckedItems() {
        // Follows the owner, its decoration and its group-by controller; a missing link at any
        // step gives false.
        if( this.owner == null ) {
            return false;
        }
        DocumentViewerController tc = this.owner.getDecoration();
        GroupbyController gbc = tc == null ? null : tc.getGroupbyController();
        if( gbc == null ) {
            return false;
        }
        ArrayList<GroupbyController.Selection2> selections = gbc.getSelections();
        if( selections != null ) {
            for (int i = 0; i < selections.size(); i++) {
                if( selections.get(i).isAllItem() ) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isDocumentLoaded() {
        return this.documentLoaded;
    }

    public boolean isFailed() {
        return failed;
    }

    public void logEnd() {
        // Stops and removes the timer that logStart started under the same name, so getLogName
        // must return the same name at both ends.
        String name = getLogName();
        MstrLog.infoWithTag(name, String.format("[%s] ends, document name: \"%s\", success: \"%s\"", name, getDocumentName(), isFailed() ? "false" : "true"));
        PerfTimer.endTimer(name, name);
        PerfTimer.removeTimer(name);
    }

    public void logStart() {
        String name = getLogName();
        String documentName = getDocumentName();
        MstrLog.infoWithTag(name, String.format("[%s] starts, document name: \"%s\"", name, documentName));
        PerfTimer.setTimerInfo(name, String.format("document name: \"%s\"", documentName));
        PerfTimer.startTimer(name, name);
    }

    public void setParams(HashMap<String, Object> params) {
        this.params = params;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }
    
    public void setCacheable(boolean cacheable) {
        this.cacheable = cacheable;
    }

    public void setDocumentLoaded(boolean documentLoaded) {
        this.documentLoaded = documentLoaded;
    }

    public void setRefreshRequired(boolean refreshRequired) {
        this.refreshRequired = refreshRequired;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public Runnable getFinishAction() {
        return this.finishAction;
    }

    public DossierFragment getFragment() {
        // The commander's fragment is preferred. Without a commander, the view host's current
        // document is used, and the result is null when neither exists.
        if( this.controller != null ) {
            return this.controller.getDossierFragment();
        }
        return callback != null ? callback.getCurrentDocument() : null;
    }
    
    public Commander.DisableType getDisableType() {
        return Commander.DisableType.EnumDisableTypeExecuteManipulation;
    }

    public String getDocumentName() {
        DocumentSettings doc = this.getDocument();
        // Falls back to the fragment's title when no document is available, and gives null when
        // there is no fragment either.
        if( doc != null ) {
            return doc.getDocName();
        }
        DossierFragment frag = this.getFragment();
        return frag != null ? frag.getTitleValue() : null;
    }

    public void setPendingKeys(List<String> pendingKeys) {
        this.pendingKeys = pendingKeys;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public void setShowLoading(boolean showLoading) {
        this.showLoading = showLoading;
    }

    public static <T> T getManipulation(HashMap<String, Object> params, Class<T> clazz) {
        // Returns the MANIPULATION entry only if it is an instance of clazz or a subclass of it; a
        // missing map, a missing entry or another type gives null.
        if( params != null ) {
            Object value = params.get( "MANIPULATION" );
            if( value != null && clazz.isAssignableFrom(value.getClass()) ) {
                return (T)value;
            }
        }
        return null;
    }

    // Constructors

    public Manipulation() {
        FailReason reason = FailReason.ManipulationFailReasonUnkown;
    }

    /**
     * The commander and hosts come from the owner. A null owner leaves them unset until
     * setController, setCallback or setActivity supplies them.
     */
    public Manipulation(ManipulationType type, HashMap<String, Object> params, ViewController owner, Runnable finishAction) {
        FailReason reason = FailReason.ManipulationFailReasonUnkown;
        this.type = type;
        this.params = params;
        this.owner = owner;
        this.setController(owner != null ? owner.getCommander() : null);
        this.finishAction = finishAction;
    }

    public void setController(Commander controller) {
        this.controller = controller;
        // A commander without a view host or toolbar host leaves the previous hosts in place
        // rather than clearing them; a null commander changes only the controller field.
        if( controller != null && controller.getViewHost() != null ) {
            this.callback = controller.getViewHost();
        }
        
        if(controller != null && controller.getToolbarHost() != null){
            this.manipulationCallback = controller.getToolbarHost();
        }
    }

    public void setCallback(Commander.ViewHost callback) {
        this.callback = callback;
    }
    
    public void setManipulationCallback(Commander.ToolbarHost callback) {
        this.manipulationCallback = callback;
    }
    
    public void setFailed(boolean failed, InfrastructureException e, FailReason val) {
        // Only the flag is stored; the exception and the reason are not kept.
        this.failed = failed;
    }
    
    public void setActivity(AppCompatActivity activity) {
        this.activity = activity;
    }

    public void setResponse(JSONObject response) {
        this.response = response;
    }

    // A synchronous request answers with the reply text; deferred ones answer null and reply
    // through the callback. Text that is not JSON leaves no response.
    public void setResponse(String response) {
        try {
            this.response = response == null ? null : JsonUtils.parseJson(response);
        } catch (JSONException e) {
            this.response = null;
        }
    }

    public void setView(View view) {
        this.view = view;
    }

    public void setBounds(Rect bounds) {
        this.bounds = bounds;
    }

    protected void showMessage(String message) {
        // Null or empty text, or a missing view host, shows nothing.
        if (message != null && !message.isEmpty()) {
            if (this.callback != null) {
                this.callback.setStatusMessage( message );
            }
        }
    }

    protected void reportError(String error, boolean backFast) {
        if (this.callback != null) {
            // Errors raised on this side always use code 0.
            this.callback.showError(error, 0, backFast);
        }
    }

    public void setFinishAction(Runnable finish) {
        this.finishAction = finish;
    }

    public void setCompletionAction(Runnable finish) {
        this.completionAction = finish;
    }

    public boolean isCacheable() {
    	return this.cacheable;
    }
    
    public void link(Manipulation manipulation) {
        // Copies view state from an earlier manipulation. Card items and views are copied into new
        // lists, so later changes to either list do not affect the other. The other owner's view
        // is appended to views, creating the list if needed. A null argument changes nothing.
        if (manipulation != null) {
        	this.view = manipulation.view;
        	this.bounds = manipulation.bounds;
        	if(manipulation.getCardItems() != null) {
        	    this.cardItems = new ArrayList<InfoWindow.WindowPlacement>();
        	    this.cardItems.addAll(manipulation.getCardItems());
        	}
        	else {
        	    this.cardItems = null;
        	}

            this.dirty = manipulation.isDirty();
            this.cancelled = manipulation.isCancelled();
            this.refreshRequired = manipulation.isRefreshRequired();
            this.showLoading = manipulation.isShowLoading();
            
            if(manipulation.getViews() != null) {
                this.views = new ArrayList<View>();
                this.views.addAll(manipulation.getViews());
            }
            else {
                this.views = null;
            }
            if (manipulation.owner != null  &&  manipulation.owner.getAsView() != null) {
                if (views == null) {
                    views = new ArrayList<View>();
                }
                views.add( manipulation.owner.getAsView() );
            }
        }
    }
}
