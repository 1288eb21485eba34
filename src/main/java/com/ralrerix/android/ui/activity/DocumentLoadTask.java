/*
 * Turns the JSON text of a document request into a DocumentSettings model and hands it to the next
 * UI step. It exits early, hiding the overlay, if the fragment is no longer current or the
 * activity is finishing. On success it records timing, builds the model, attaches a project, may
 * request prompts, and sets the fragment's id, title and interactive state. It then runs either
 * UnsupportedDialogTask or DocumentDisplayTask on the UI thread. A failed request or bad JSON
 * shows an error dialog.
 */
package com.ralrerix.android.ui.activity;

import android.text.TextUtils;

import com.ralrerix.android.document.ModelFactory;
import com.ralrerix.android.config.Project;
import com.ralrerix.android.filter.model.DocumentSettings;
import com.ralrerix.android.offline.queue.OfflineTransactionQueue;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.ui.PerformanceMonitor;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.fragment.DossierFragment;
import com.ralrerix.android.utils.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

class DocumentLoadTask implements Runnable {
    final DocumentViewerActivity activity;
    final DossierFragment fragment;
    final String jsonText;
    final boolean success;
    final Project project;
    final boolean refresh;

    DocumentLoadTask(DocumentViewerActivity activity, DossierFragment fragment, String jsonText, boolean success, Project project, boolean refresh) {
        this.activity = activity;
        this.fragment = fragment;
        this.jsonText = jsonText;
        this.success = success;
        this.project = project;
        this.refresh = refresh;
    }

    @Override
    public void run() {
        JSONObject json;
        try {
            // This is a stale load: another fragment has replaced this one, so its result is
            // dropped before any parsing.
            if (this.fragment != this.activity.currentDocument || this.activity.isFinishing()) {
                Commander.hideOverlayInternal(this.activity, true, false, false);
                return;
            }

            // Parsed before the success check because the failure branch also reads the message
            // field.
            json = JsonUtils.parseJson(this.jsonText);
            if (this.success) {
                PerformanceMonitor monitor = PerformanceMonitor.getInstance();
                // Closes the request timing and opens the model-creation timing, which
                // DocumentDisplayTask later closes.
                monitor.addFinishedRecord(PerformanceMonitor.RecordType.REQUEST, (Object) null);
                monitor.addStartedRecord(PerformanceMonitor.RecordType.MODELCREATION, (Object) null);
                OfflineTransactionQueue.getInstance().setTarget((OfflineTransactionQueue.SubmitTarget) null);
                DocumentSettings settings = ModelFactory.getInstance().createDocModel(json);
                // Without an explicit project, the activity's document manager becomes the
                // project.
                if (this.project == null) {
                    settings.setProject(this.activity.getDocumentManager());
                } else {
                    settings.setProject(this.project);
                }

                String documentId = this.fragment.getDocumentId();
                String title = settings.getCurrentLayoutKey();
                // True only when a switch is pending and the model's layout key is non-empty and
                // differs from the fragment's document id, e.g. key "B" against id "A".
                this.activity.isFromLibrary = this.activity.hasPendingSwitch && !TextUtils.isEmpty(title) && !title.equals(documentId);
                this.fragment.setDocument(settings);
                // Fit-to-screen, collapsed and refresh loads never run in dossier mode; only a
                // document (or a linked one, with its filter set) that asked for prompts asks for
                // them again, once: the load that follows does not ask again.
                boolean promptsAsked = this.fragment.isPromptsRequested();
                boolean dossierMode = Commander.isDossierSupported() && promptsAsked && !this.fragment.isFitToScreen() && !this.fragment.isCollapsed() && !this.refresh;
                // A name made only of zeros counts as no name
                boolean hasName = dossierMode && !settings.getMessageID().matches("[0]+");
                // One of three triggers must hold: a filter set with prompts asked, dossier mode,
                // or a restore. In addition, the model must either have no prompts with no refresh
                // pending, or carry a real name.
                if ((this.fragment.getFilterSet() != null && promptsAsked || dossierMode || this.fragment.isPreviousRestoring()) && (settings.getPrompts() == null && !this.fragment.isNeedsRefresh() || hasName)) {
                    this.fragment.setPromptsRequested(false);
                    this.activity.requestPrompts(settings.getMessageID(), true, false, 0, hasName);
                }

                this.fragment.setObjectId(settings.getLabel());
                this.fragment.setTitle(this.activity.getDocumentTitle(settings));
                this.activity.updateTitle(this.fragment.getTitleValue());
                // Collapsed fragments keep their interactive and enabled state untouched.
                if (!this.fragment.isCollapsed()) {
                    boolean interactive = settings.isFullScreen() || this.activity.isOfflineMode();
                    this.fragment.setInteractive(interactive);
                    // The action bar toggle is enabled only for an interactive fragment whose
                    // settings also allow it.
                    this.fragment.setEnabledState(interactive && settings.isShowActionBarToggle());
                }

                // A non-empty model gets the unsupported dialog, and an empty model with data goes
                // to display. An empty model without data goes no further.
                if (!settings.isEmpty()) {
                    this.activity.runOnUiThread(new UnsupportedDialogTask(this, settings));
                } else if (settings.getData() != null) {
                    // Records the current configuration orientation before the display step is
                    // queued.
                    this.activity.setOrientation(this.activity.getResources().getConfiguration().orientation);
                    this.activity.runOnUiThread(new DocumentDisplayTask(this, settings, monitor));
                    return;
                }
            } else {
                this.activity.showErrorDialog(json.optString("message"), 0, true, this.fragment.isFitToScreen());
                return;
            }
        } catch (JSONException e) {
            this.activity.showErrorDialog(this.activity.getString(StringResourceIds.JSON_ERROR), 0, true, this.fragment.isFitToScreen());
        }

    }
}
