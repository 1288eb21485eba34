/*
 * Shows the help page in the inline browser, passing the help URL string and setting a Help title.
 */
package com.ralrerix.android.ui.activity;

import com.ralrerix.android.resources.StringResourceIds;

public class HelpActivity extends InlineBrowserActivity2 {

    @Override
    protected String getBrowserTitle() {
        return getString(StringResourceIds.dossier_help_url);
    }
    @Override
    protected void afterFragmentAdded() {
        setActionBarTitle(getString(StringResourceIds.HELP));
    }
}
