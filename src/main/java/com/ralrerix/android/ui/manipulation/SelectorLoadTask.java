/*
 * Applies a selector choice in a document. For control types other than 3, execute sends the
 * selector request at once: a metric expression when the definition is repeatable, and an element
 * selection otherwise. For type 3 it follows the panel-switch path. It resolves the titled
 * control, applies its value and shows a preview on matching panel stacks. The request then runs
 * on the UI thread when the control is loaded, or after PanelSwitchTask.clearPanelCacheAsync when
 * it is not. Cache entries removed under low memory are stored in items and searched by
 * getTargetPanel.
 */
package com.ralrerix.android.ui.manipulation;

import android.app.Activity;

import com.ralrerix.android.filter.model.DocumentSettings;
import com.ralrerix.android.filter.model.MessageNode;
import com.ralrerix.android.filter.model.TableNode;
import com.ralrerix.android.filter.model.TitledControl;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.ui.controller.ViewController;
import com.ralrerix.android.ui.controller.XmlLayoutController;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@MSTRLogInclude(tag = MSTRLogFeature.ChangeSelector)
public class SelectorLoadTask extends GroupByManipulation {

    /**
     * Its bounds are cast to MessageNode in the constructor, so source must be non-null.
     */
    private TableNode source;
    private MessageNode definition;
    private String selectorKey;
    
    /**
     * True only after execute takes the type-3 path.
     */
    private boolean isLocal;
    /**
     * True when the type-3 control is not yet loaded. It is passed as the remote flag to the
     * preview and selects clearPanelCacheAsync.
     */
    private boolean isDownloading;

    private long startTime;
    private List<XmlLayoutController> items;

    public SelectorLoadTask(TableNode source, String selectorKey,
            HashMap<String, Object> params, ViewController controller, final Runnable completionAction) {
        super(ManipulationType.ManipulationSelectorSelection, params, controller, completionAction);
        this.source = source;
        this.definition = (MessageNode)source.getBounds();
        this.selectorKey = selectorKey;
        
        this.isLocal = false;
        this.isDownloading = false; 
    }
    
    public long getStartTimeMillis() {
        return startTime;
    }

    /**
     * For type 3, returns the titled control's node key, or "" when the property is missing. Other
     * types return "", which getPanelItems treats as no request id.
     */
    public String getSelection() {
        DocumentSettings document = this.getDocument();
        String selection = "";
        if (this.definition.getControlType() == 3) {
            TitledControl titledControl = (TitledControl) document
                    .getDefinition().getProperty(this.selectorKey,
                            this.source.getLayoutKey());
            if (titledControl != null) {
                selection = titledControl.getNodeKey();
            }
        }
        return selection;
    }
    
    public boolean isLocal() {
        return isLocal;
    }

    public boolean isDownloading() {
        return isDownloading;
    }

    @Override
    public void execute() {
        super.execute();
        // get related objects
        Activity activity = controller.getActivity();
        // params must exist because the loaded type-3 path stores LOCAL_PU_KEYS in it.
        if (this.params == null) {
            this.params = new HashMap<String, Object>();
        }

        startTime = System.currentTimeMillis();
        final ResponseHandler handler = this.createCallback();
        DocumentSettings document = this.getDocument();
        try {
            // Non-type-3 requests are made synchronously on the calling thread, and failures go to
            // reportError through the outer catch.
            if (this.definition.getControlType() != 3) {
                this.isLocal = false;
                this.isDownloading = false;
                boolean isFromDossier = com.ralrerix.android.ui.controller.Commander.isDossierMode();
                String message;
                if (this.definition.isRepeatable()) {
                    message = RequestHelper.setMetricSelectorExpression(this.definition,
                            selectorKey, this.getFragment().getDataSource(), isFromDossier, handler);
                } else {
                    message = RequestHelper.setDocSelectorElementsForSelector(this.definition,
                            selectorKey, this.getFragment().getDataSource(), isFromDossier, handler);
                }
                this.showMessage(message);
            } else {
				this.isLocal = true;
                String targetName = source.getLayoutKey();
                TitledControl titledControl = (TitledControl) document
                        .getDefinition().getProperty(selectorKey, targetName);
                // Unlike PanelSwitchTask, only isLoaded is checked here, not hasChanged.
                boolean isExpanded = titledControl != null && titledControl.isLoaded();
                // Unlike PanelSwitchTask, no params map is passed here; the last argument is true
                // when the control is not loaded.
                String nodeKey = controller.applyControlValue(document, titledControl, targetName, null, !isExpanded);
                if (isExpanded) {
                    this.isDownloading = false;
                    ArrayList<String> keys = new ArrayList<String>(1);
                    keys.add(nodeKey);
                    this.params.put("LOCAL_PU_KEYS", keys);
                } else {
                    this.isDownloading = true;
                }
                final boolean cachedLocal = isExpanded;
                final TitledControl selector = titledControl;
                // notify PS to show preview panel
                PanelSwitchTask.setPreviewPanelForTask(this, selector, this.isDownloading);
                final Runnable loadRunnable = new Runnable() {

                    @Override
                    public void run() {
                        try {
                            String message = RequestHelper.setCurrentPanel(
                                    definition, selectorKey, handler, cachedLocal);
                            SelectorLoadTask.this.showMessage(message);
                        } catch (InfrastructureException e) {
                            SelectorLoadTask.this.reportError(e.getMessage(), false);
                        }
                    }

                };
                // An unloaded control first goes through the async cache clear on the owner view.
                // A loaded one posts the request straight to the controller's activity.
                if (this.isDownloading) {
                    PanelSwitchTask.clearPanelCacheAsync(this, this.owner,
                            selector, loadRunnable);
                } else {
                    activity.runOnUiThread(loadRunnable);
                }
            }
        } catch (InfrastructureException e) {
            this.reportError(e.getMessage(), false);
        }
    }

    @Override
    public String getLogName() {
        return MSTRLogFeature.ChangeSelector.name;
    }

    /**
     * Same search as PanelSwitchTask.getCachedPanel: the last entry whose model wid equals
     * requestId, or null.
     */
    public XmlLayoutController getTargetPanel(int requestId) {
        XmlLayoutController item = null;
        for (int i = 0; items != null && i < items.size(); ++i) {
            XmlLayoutController temp = items.get(i);
            if (temp.getModel() != null && temp.getModel().getWid() == requestId) {
                item = temp;
            }
        }
        return item;
    }

    public void setItems(List<XmlLayoutController> items) {
        this.items = items;
    }

}
