/*
 * Decides what to show after a ContentRefresher finishes. A silent refresh only rebuilds the
 * options menu. Otherwise, if the current document's element list holds at least as many elements
 * as its prompt count, there are three outcomes: a prompt result is reported, the list goes to
 * location-based execution, or the document fragment is shown with its prompts. Every other case
 * ends in the unsupported-prompt error dialog.
 */
package com.ralrerix.android.ui.activity;

import android.view.View;
import androidx.fragment.app.FragmentTransaction;

import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.controller.Commander;

class ContentRefreshTask implements Runnable {
    final ContentRefresher refresher;

    ContentRefreshTask(ContentRefresher refresher) {
        this.refresher = refresher;
    }

    @Override
    public void run() {
        if (this.refresher.silent) {
            this.refresher.activity.invalidateOptionsMenu();
        } else if (this.refresher.activity.currentDocument.getElementList() != null && this.refresher.activity.currentDocument.getElementList().getCount() >= this.refresher.activity.currentDocument.getElementList().getPromptCount()) {
            if (this.refresher.checkUpdate) {
                this.refresher.activity.onPromptResult(false);
            } else {
                boolean rsdEnabled = this.refresher.activity.isRSDEnabled();
                if (rsdEnabled) {
                    this.refresher.activity.executeWithLocation(this.refresher.activity.currentDocument.getElementList());
                } else {
                    if (this.refresher.activity.emptyView != null && this.refresher.activity.emptyView.getVisibility() == View.VISIBLE) {
                        this.refresher.activity.emptyView.setVisibility(View.GONE);
                    }

                    Commander.hideOverlayInternal(this.refresher.activity, false, false, true);
                    // The container is replaced only while the fragment is not yet added, so a
                    // repeated refresh does not add it twice. The fragment's object id is used as
                    // its tag.
                    if (!this.refresher.activity.currentDocument.isAdded()) {
                        FragmentTransaction transaction = this.refresher.activity.getSupportFragmentManager().beginTransaction();
                        transaction.replace(ViewIds.content_container, this.refresher.activity.currentDocument, this.refresher.activity.currentDocument.getObjectId());
                        transaction.commit();
                    }

                    this.refresher.activity.currentDocument.handlePrompts(this.refresher.activity.currentDocument.getElementList(), false, this.refresher.activity);
                }

            }
        } else {
            this.refresher.activity.showErrorDialog(this.refresher.activity.getString(StringResourceIds.UNSUPPORTED_PROMPT), 0, true, this.refresher.activity.currentDocument.isFitToScreen());
        }
    }
}
