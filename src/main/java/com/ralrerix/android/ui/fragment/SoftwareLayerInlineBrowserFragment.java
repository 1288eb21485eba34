/*
 * Variant of the inline browser whose WebView draws on a software layer, set after the base
 * configuration.
 */
package com.ralrerix.android.ui.fragment;

import android.view.View;

public class SoftwareLayerInlineBrowserFragment extends InlineBrowserFragment
{
    @Override
    protected void initWebView()
    {
        super.initWebView();
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
}
