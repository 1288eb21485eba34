/*
 * Second stage of a document load, created by DocumentLoadTask once the parsed settings carry
 * data. It does nothing unless the loading fragment is still the activity's current document and
 * the activity is not finishing. It syncs prompts between the fragment and the settings. Rotation
 * handling then either renders a new layout or schedules a PostRenderTask. Finally it prepares the
 * document on a first load, hides overlays, and starts an update check for cached or
 * already-loaded data.
 */
package com.ralrerix.android.ui.activity;

import com.ralrerix.android.filter.model.DocumentSettings;
import com.ralrerix.android.ui.PerformanceMonitor;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.LayoutController;

class DocumentDisplayTask implements Runnable {
    final DocumentLoadTask loadTask;
    final DocumentSettings documentSettings;
    final PerformanceMonitor monitor;

    DocumentDisplayTask(DocumentLoadTask loadTask, DocumentSettings documentSettings, PerformanceMonitor monitor) {
        this.loadTask = loadTask;
        this.documentSettings = documentSettings;
        this.monitor = monitor;
    }

    @Override
    public void run() {
        if (this.loadTask.fragment == this.loadTask.activity.currentDocument && !this.loadTask.activity.isFinishing()) {
            // Prompts flow one way only: an existing element list fills empty settings prompts,
            // and otherwise existing settings prompts overwrite the fragment's list.
            if (this.loadTask.fragment.getElementList() != null && this.documentSettings.getPrompts() == null) {
                this.documentSettings.setPrompts(this.loadTask.fragment.getElementList());
            } else if (this.documentSettings.getPrompts() != null) {
                this.loadTask.fragment.setElementList(this.documentSettings.getPrompts());
            }

            boolean handled = this.loadTask.activity.restorePendingDocument() || this.loadTask.fragment.isAttachedTo(this.loadTask.activity);
            if (!handled) {
                LayoutController.RotateType rotateType = LayoutController.handleRotation(this.loadTask.activity, this.documentSettings);
                if (rotateType == LayoutController.RotateType.EnumRotateTypeRenderNewLayout) {
                    LayoutController.switchPage(this.loadTask.activity, this.documentSettings, 6, 0);
                } else {
                    this.monitor.addFinishedRecord(PerformanceMonitor.RecordType.MODELCREATION, (Object) null);
                    this.monitor.setDocumentName(this.documentSettings.getDocName());
                    this.loadTask.activity.pendingAction = new PostRenderTask(this);
                    // When the device is rotating, the pending action runs after rotation completes
                    if (rotateType != LayoutController.RotateType.EnumRotateTypeRotateDevice) {
                        this.loadTask.activity.pendingAction.run();
                        // Cleared after running so the same action is not run a second time from
                        // the activity.
                        this.loadTask.activity.pendingAction = null;
                    }
                }
            }

            // Refresh loads skip prepareDocument, so it runs only on the first load of a document.
            if (!this.loadTask.refresh) {
                this.loadTask.activity.prepareDocument();
            }

            Commander.hideOverlayInternal(this.loadTask.activity, true, false, false);
            Commander.hideOverlay(this.loadTask.activity);
            // Because && binds tighter than ||, the condition is met by an ungrouped fragment
            // whose document came from cache, or by any load while isDataLoaded is set. Either
            // case marks the fragment for refresh and checks for updates.
            if (!this.loadTask.fragment.isGrouped() && this.loadTask.fragment.getDocument() != null && this.loadTask.fragment.getDocument().isFromCache() || this.loadTask.activity.isDataLoaded) {
                this.loadTask.fragment.setNeedsRefresh(true);
                this.loadTask.activity.checkForUpdate(this.loadTask.fragment.getDocument().getCacheInfo(), this.loadTask.activity.isDataLoaded);
            }
        }

    }
}
