/*
 * Handles the reply to the current document's "Get Prompts Request". On failure it reads message
 * and code from the JSON body and shows an error dialog. On success it marks the document's
 * elements as loaded and loads locale formats when the reply has them. It then builds an EntryList
 * from the JSON and stores it on the document and on any alert dialog. If prompts turned up, it
 * passes itself to a ContentRefreshTask on the UI thread; otherwise it clears the pending-prompts
 * flag and, when no alert dialog exists, starts downloading results for docId.
 */
package com.ralrerix.android.ui.activity;

import com.ralrerix.android.document.ModelFactory;
import com.ralrerix.android.answers.AnswerBase;
import com.ralrerix.android.answers.EntryList;
import com.ralrerix.android.keyboard.UiThread;
import com.ralrerix.android.network.SubmitTransactions;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.utils.LocaleFormatConfig;
import com.ralrerix.android.utils.logging.LogFeatureNames;
import com.ralrerix.android.utils.logging.PerfTimer;

import java.util.List;

import org.json.JSONObject;

class ContentRefresher implements SubmitTransactions.ResponseListener { 
	
	/**
	 * The owning activity; this listener reads and changes its pendingRequest and currentDocument,
	 * and calls its dialogs and download.
	 */
	final DocumentViewerActivity activity;
	
	/**
	 * When true, the performance timer is not ended when the reply arrives.
	 */
	final boolean silent;
	
	final String docId;
	
	final boolean checkUpdate;

	ContentRefresher(DocumentViewerActivity activity, boolean silent, 
			String docId, boolean checkUpdate) { 
		this.activity = activity; 
		this.silent = silent; 
		this.docId = docId; 
		this.checkUpdate = checkUpdate;
	} 

	/**
	 * Progress updates are ignored; only the final reply is acted on.
	 */
	@Override
	public void reportProgress(int percentage) {
	}

	@Override
	public void returnResponse(String returnString, boolean success) {
		// Cleared first, so the activity sees no request in flight even if the handling below
		// throws.
		activity.pendingRequest = null;

        try {
            if (!silent) {
            	PerfTimer.endTimer(LogFeatureNames.rsdExecutionName, "Get Prompts Request");
            }

            if (!success) {
                // A null failure body is parsed as "{}", so optString gives "" and optInt gives 0
                // instead of throwing.
                JSONObject jobj = new JSONObject(returnString != null ? returnString : "{}");
                String message = jobj.optString("message");
                int errorCode = jobj.optInt("code");

                activity.showErrorDialog(message, errorCode, true, activity.currentDocument.isRetryable());
            } else {
            	activity.currentDocument.setElementsLoaded(true);
                boolean checkOnDownload = false;
                // Cheap string checks skip JSON parsing. A null, empty or "{}" reply, or any text
                // without the substring "prompts", leaves checkOnDownload false.
                if ((returnString == null) || (returnString.length() == 0) || returnString.equals("{}") || !returnString.contains("prompts")) {
                    // the response is empty or has no prompts field: no prompts
                } else {
                    JSONObject jobj = new JSONObject(returnString);
                    
                    String lclFormatXML = null;
                    int localeNumber = 0;
                    // The locale format XML is registered under the lcl number, or 0 if that key
                    // is missing, before the model is built from the same JSON.
                    if (jobj.has("lcl_format_xml")) {
                    	lclFormatXML = jobj.optString("lcl_format_xml");
                        localeNumber = jobj.optInt("lcl");
                        LocaleFormatConfig.getInstance().loadFormatsFromString(localeNumber, lclFormatXML);
                    } 

                    // prompts
                    EntryList list = ModelFactory.getInstance().createChartModel(jobj);
                    // This is true when the list has at least one prompt, even if getCount is 0.
                    checkOnDownload = (list != null && list.getPromptCount() > 0);
                    // Only a non-empty list replaces the document's element list, and such a list
                    // forces checkOnDownload to true whatever its prompt count.
                    if ((list != null) && (list.getCount() != 0)) {
                        activity.currentDocument.setElementList(list);
                        if (activity.currentDocument.getAlertDialog() != null) {
                            activity.currentDocument.getAlertDialog().setDataSource(list);
                        }
                        List<AnswerBase> entries = list.getPrompts();
                        if (entries != null) {
                            // Tracking runs only when the document has a filter set, with one
                            // event per entry. Type 1 logs a value prompt, type 2 an attribute
                            // element prompt, and other types log nothing.
                            if (activity.currentDocument.getFilterSet() != null) {
                                // logging
                                for (AnswerBase entry : entries) {
                                	switch (entry.getPromptType()) {
                                		case 1:
                                			activity.currentDocument.getFilterSet();
                                			Commander.trackEvent(null, null, "URL API/Link Drill", null, "Answer Prompt-Value Prompt", 1L, true);
                                			break;
                                		case 2:
                                			activity.currentDocument.getFilterSet();
                                			Commander.trackEvent(null, null, "URL API/Link Drill", null, "Answer Prompt-Attribute Element Prompt", 1L, true);
                                			break;
                                		default:
                                			break;
                                	}
                                }
                            }
                        }
                        checkOnDownload = true;
                    }
                }

                // For example, a reply holding two prompts queues the refresh task. A "{}" reply
                // clears the pending-prompts flag and downloads results, unless an alert dialog
                // exists.
                if (checkOnDownload) {
                    UiThread.runOnUiThread(new ContentRefreshTask(this));
                } else {
                    activity.currentDocument.setPromptsPending(false);

                    if (activity.currentDocument.getAlertDialog() == null) {
                        activity.downloadResults(activity.currentDocument, docId, null);
                    }
                }
            }
        } catch (Exception jex) {
            // JSON parse errors and any other exception from the steps above end here and are
            // shown with code 0.
            activity.showErrorDialog(jex.getMessage(), 0, false, activity.currentDocument.isRetryable());
        }
	}

}
