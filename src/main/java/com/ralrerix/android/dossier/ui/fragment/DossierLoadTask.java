/*
 * Opens a dossier from a URL. If the URL does not parse as a link, only afterLoad runs. Otherwise
 * the static controller in DossierWebFragment is replaced by a new DossierViewModel for a project
 * built from the URL, and its page-state flags are set. The dossier is then either loaded directly
 * or loaded by DossierLoadCallback after a message status request. Every path ends in afterLoad,
 * called here or by the callback.
 */
package com.ralrerix.android.dossier.ui.fragment;

import android.text.TextUtils;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.config.Project;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.request.ResultStatusTask;
import com.ralrerix.android.dossier.model.DossierLink;
import com.ralrerix.android.dossier.ui.fragment.cache.DossierViewModel;
import com.ralrerix.android.ui.LinkDrillManager;
import com.ralrerix.android.utils.WebViewUpdateChecker;

final class DossierLoadTask implements Runnable {
    final DossierWebFragment fragment;
    final String url;
    final com.ralrerix.android.document.DossierLink documentLink;
    final boolean reload;
    final boolean linkDrillActive;
    final String messageId;
    final String pageKey;
    final boolean hideSlider;
    final boolean openAsLink;
    final boolean openWithPageKey;

    DossierLoadTask(DossierWebFragment fragment, String url, com.ralrerix.android.document.DossierLink documentLink, boolean reload, boolean linkDrillActive, String messageId, String pageKey, boolean hideSlider, boolean openAsLink, boolean openWithPageKey) {
        this.fragment = fragment;
        this.url = url;
        this.documentLink = documentLink;
        this.reload = reload;
        this.linkDrillActive = linkDrillActive;
        this.messageId = messageId;
        this.pageKey = pageKey;
        this.hideSlider = hideSlider;
        this.openAsLink = openAsLink;
        this.openWithPageKey = openWithPageKey;
    }

    @Override
    public void run() {
        WebViewUpdateChecker.showWebViewUpdateSnackbar(fragment.getActivity());
        DossierLink link = DossierLink.parse(url);
        if (link != null) {
            if (DossierWebFragment.currentDossierController != null) {
                // The previous controller's page state is reset before the controller is replaced.
                DossierWebFragment.currentDossierController.resetPageState();
            }
            final ServerConnection connectionInfo = DossierLink.toConnectionInfo(url);
            Project project = new Project(null, connectionInfo, -1);
            project.setCachedPid(link.getProjectId());
            DossierWebFragment.currentDossierController = new DossierViewModel(project, DossierWebFragment.currentDossier, fragment);
            // The page is ready only when a document link exists and has a pass filter.
            DossierWebFragment.currentDossierController.getPageState().setReady(documentLink != null && documentLink.hasPassFilter());
            // For example, with reload false and link drill active: a path size of 2 skips the
            // refresh (needsRefresh false), while a size of 1 keeps it (true). A reload always
            // skips it.
            boolean skipRefresh = reload || linkDrillActive && LinkDrillManager.INSTANCE.getLinkPathSize() > 1;
            DossierWebFragment.currentDossierController.getPageState().setNeedsRefresh(!skipRefresh);
            // A dossier used as the home screen never needs a refresh, whatever the lines above
            // decided.
            if (DossierWebFragment.currentDossier != null && DossierWebFragment.currentDossier.isUseAsHomeScreen()) {
                DossierWebFragment.currentDossierController.getPageState().setNeedsRefresh(false);
            }
            // The status check runs only when there is a current dossier, the network is
            // reachable, the message id is non-empty and the app is online-capable.
            if (DossierWebFragment.currentDossier != null && MstrApplication.getInstance().isNetworkReachable() && !TextUtils.isEmpty(messageId) && MstrApplication.isOnlineCapable()) {
                // The existing message is checked first; the callback opens the dossier afterwards
                final ResultStatusTask req = new ResultStatusTask(DossierWebFragment.currentDossier.getDisplayId(), messageId);
                req.setServerInfo(connectionInfo);
                req.setProjectInfo(project);
                req.setRunOnMainThread(true);
                req.setAutoRelogin(false);
                req.setListener(new DossierLoadCallback(this, link));
                // The reusable message id is cleared on the document link before the check starts.
                if (DossierLoadTask.this.documentLink != null) {
                    DossierLoadTask.this.documentLink.setReusableMessageID(null);
                }
                fragment.showLoading();
                req.executeParallel();
                // Returning here skips afterLoad, which DossierLoadCallback runs once the request
                // finishes.
                return;
            }
            DossierWebFragment.currentDossierController.loadDossier(url, documentLink, pageKey, link.getBookmarkIds());
        }
        afterLoad();
    }

    /**
     * Applies hideSlider to the slider. It then opens the URL as a link when openAsLink or
     * openWithPageKey is set, and otherwise loads it internally with the reload flag.
     */
    void afterLoad() {
        fragment.closeSlider(hideSlider);
        if (openAsLink || openWithPageKey) {
            this.fragment.openLink(url, documentLink, pageKey);
        } else {
            this.fragment.loadDossierInternal(url, null, reload);
        }
    }
}
