package com.ralrerix.android.dossier.ui.view;

import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrerix.android.R;
import com.ralrerix.android.network.WebComponentFactory;

/**
 * Popup that shows a legal or help page in a WebView.
 */
public class LegalHelpPopup extends OfflineAwarePopup {
  private TextView titleView;
  private WebView webView;
  private ProgressBar progressBar;

  /**
   * @param activity The context from calling activity
   */
  public LegalHelpPopup(final AppCompatActivity activity) {
    super(activity);
    initViews();
  }

  /**
   * Reads views from popupContent, so it must run after the superclass constructor.
   */
  private void initViews() {
    titleView = (TextView) popupContent.findViewById(R.id.tv_side_panel_title);
    webView = (WebView) popupContent.findViewById(R.id.web_view_help);
    progressBar = ((ProgressBar) popupContent.findViewById(R.id.progressBar));

    WebSettings webSettings = webView.getSettings();

    WebComponentFactory.configureWebSettings(webSettings);

    //Display progress bar while loading.
    final WebChromeClient webChromeClient = new WebChromeClient() {
      @Override
      public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        // At 100 the bar is hidden. loadHelpPage shows it again and resets it to 0 for the next
        // page.
        if (newProgress >= 100) {
          progressBar.setVisibility(View.GONE);
        } else {
          progressBar.setProgress(newProgress);
        }
      }
    };
    webView.setWebChromeClient(webChromeClient);

    // With a plain WebViewClient set, links open inside this WebView and not in an external
    // browser.
    final WebViewClient webViewClient = new WebViewClient();
    webView.setWebViewClient(webViewClient);

    // Hide the log out icon.
    popupContent.findViewById(R.id.tv_icon_log_out).setVisibility(View.GONE);

    popupContent.findViewById(R.id.tv_icon_back).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        webView.loadUrl("");
        dismiss();
      }
    });

    setAnimationStyle(R.style.PopupWindowAnim);
    // Keeps the overlay behind the popup when it is dismissed.
    setClearOverlayOnDismiss(false);
  }

  @Override
  public int getLayoutResId() {
    return R.layout.activity_dossier_legal_help;
  }

  @Override
  public void bindItems() {

  }

  /**
   * Navigates webView to a url which contains a set of legal information.
   *
   * @param url URL of the help
   * @param desc Description of the help source
   */
  public void loadHelpPage(String url, String desc) {
    progressBar.setVisibility(View.VISIBLE);
    progressBar.setProgress(0);

    //Set title
    titleView.setText(desc);

    // The progress bar is reset before loading, so an earlier page's finished state never hides
    // it.
    webView.loadUrl(url);

    // The popup is anchored to the right edge.
    showAtPosition(Gravity.RIGHT);
  }

  @Override
  public void onItemSelected(int id) {

  }
}
