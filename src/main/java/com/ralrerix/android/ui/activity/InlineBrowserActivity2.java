package com.ralrerix.android.ui.activity;

import android.os.Bundle;

import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.fragment.InlineBrowserFragment;

/**
 * Base of the fixed-page browsers (help, learn more): shows the URL that getBrowserTitle returns
 * in an inline browser fragment, then lets the subclass set up its title.
 */
public abstract class InlineBrowserActivity2 extends MstrActivity {

    /** The URL the browser opens. */
    protected abstract String getBrowserTitle();

    /** Called once the browser fragment has been added. */
    protected abstract void afterFragmentAdded();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_inline_browser);
        setupActionBarIfNecessary();

        InlineBrowserFragment browserFragment = new InlineBrowserFragment();
        browserFragment.setUrl(getBrowserTitle());
        getSupportFragmentManager().beginTransaction()
                .replace(ViewIds.inline_browser_fragment_container, browserFragment).commit();
        afterFragmentAdded();
    }
}
