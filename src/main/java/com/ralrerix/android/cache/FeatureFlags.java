package com.ralrerix.android.cache;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.dossier.model.CertifiedFilter;

/**
 * Library features the current server turns on or off through its library settings.
 */
public class FeatureFlags {
    private static final FeatureFlags instance = new FeatureFlags();

    public static FeatureFlags getInstance() {
        return instance;
    }

    /** Which related items are shown: the server's relatedContent status (CERTIFIED without a server). */
    public CertifiedFilter getCertifiedFilter() {
        ServerConnection server = MstrApplication.getInstance().getServerInfo();
        return server == null || server.getStyle() == null ? CertifiedFilter.CERTIFIED : server.getStyle().getRelatedContentStatus();
    }
}
