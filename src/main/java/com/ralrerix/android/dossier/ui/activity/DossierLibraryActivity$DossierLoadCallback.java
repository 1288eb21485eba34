package com.ralrerix.android.dossier.ui.activity;

import com.ralrerix.android.config.ServerConfig;
import com.ralrerix.android.dossier.error.ErrorServer;
import com.ralrerix.android.dossier.model.DossierItem;
import com.ralrerix.android.dossier.model.DossierLink;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.cache.SelectedDossierState;
import com.ralrerix.android.keyboard.UiThread;
import com.ralrerix.android.utils.JsonHelper;
import com.ralrerix.android.utils.PrivilegeManager;

import java.util.Map;

/**
 * Completes navigateToHome when the home dossier had to be fetched. It holds the activity, the
 * open parameters and the config used to request it.
 */
class DossierLibraryActivity$DossierLoadCallback implements DossierLink.DossierLinkListener {
    final DossierLibraryActivity activity;
    final Map linkParams;
    final ServerConfig serverConfig;

    DossierLibraryActivity$DossierLoadCallback(DossierLibraryActivity activity, Map map, ServerConfig config) {
        this.activity = activity;
        this.linkParams = map;
        this.serverConfig = config;
    }

    @Override
    public void onLinkResolved(String var1, String var2, String var3, DossierItem dossier) {
        this.activity.dismissProgress();
        this.activity.recyclerFragment.cancelLoading();
        SelectedDossierState.instance.setSelectedDossier(dossier);
        // Privileged dossiers open on the UI thread. Otherwise the message depends on whether the
        // dossier can be viewed.
        if (PrivilegeManager.getInstance().checkDossierPrivilege(dossier)) {
            UiThread.runOnUiThread(new DossierLibraryActivity$DossierLoadCallback$OpenDossierRunnable(this, dossier));
        } else if (dossier.canBeViewed()) {
            this.activity.offlineErrorHandler.showPrivilegeTwoInfo(true);
        } else {
            this.activity.offlineErrorHandler.showPrivilegeOneInfo(true);
        }

    }

    @Override
    public void onError(InfrastructureException exception) {
        // Loading and the selected dossier are cleared before any error is shown.
        this.activity.recyclerFragment.cancelLoading();
        SelectedDossierState.instance.clear();
        // A missing session is handled as a back press.
        if ("session is null".equals(exception.errorMessage)) {
            this.activity.onBackPressed();
        } else if (InfrastructureException.isTimeout(exception)) {
            this.activity.offlineErrorHandler.showConnectionTimedOut();
        } else if (-2147214568 != InfrastructureException.extractServerCode(exception) && !InfrastructureException.isFatalServerError(exception)) {
            if (-2147216373 == InfrastructureException.extractServerCode(exception)) {
                this.activity.offlineErrorHandler.showItemNotFound(true);
            } else if (InfrastructureException.isConnectionError(exception)) {
                this.activity.showServerError(exception.statusCode, exception.errorMessage);
            } else if (InfrastructureException.isNetworkError(exception)) {
                this.activity.offlineErrorHandler.showServerError(true);
            }
        } else {
            PrivilegeManager.getInstance().onServerError(this.serverConfig.getCurrentServer(), JsonHelper.getInstance().fromJson(exception.errorMessage, ErrorServer.class));
        }

    }
}
