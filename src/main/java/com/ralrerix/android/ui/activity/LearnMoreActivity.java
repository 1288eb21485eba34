/*
 * Shows a learn-more page in the inline browser, using the lml general setting as the URL.
 */
package com.ralrerix.android.ui.activity;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.resources.StringResourceIds;

import java.net.URI;

public class LearnMoreActivity extends InlineBrowserActivity2 {

    @Override
    protected String getBrowserTitle() {
        String url;
        MstrApplication application = MstrApplication.getInstance();

        String defaultURL = getString(StringResourceIds.mobile_learn_more_url);

        url = application.getAppConfig().getGeneralSettings().stringSetting("lml").getValue();
        // An empty setting falls back to the built-in URL. A null one or any string URI rejects
        // also falls back, since new URI throws and the catch swaps in the default.
        if(url != null && url.isEmpty()) {
            url = defaultURL;
        }

        try {
            new URI(url);
        } catch(Exception e) {
            url = defaultURL;
        }

        return url;
    }

    @Override
    protected void afterFragmentAdded() {
        setActionBarTitle(getString(StringResourceIds.LEARN_MORE));
    }

}
