/*
 * Screen listing queued offline transactions. On tablets it is a 500x400dp window that slides in
 * at the top right (centered in URL API mode); on phones it is full screen. onCreate reads offset,
 * document id and mode from the intent, builds the root and inflates the layout, and only then
 * adds the list, and only if the queue has groups. The list calls back through
 * TransactionPendingListener: a single entry is resubmitted and its result returned to the caller,
 * and a selection is deleted on the server and removed from the queue. showTitle and
 * setPendingVisible add and remove a selection title bar, and going online submits the queue and
 * refreshes the list.
 */
package com.ralrerix.android.ui.view.transaction.offline;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.offline.queue.OfflineTransactionQueue;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.network.SubmitTransactions;
import com.ralrerix.android.resources.DrawableIds;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.StyleResources;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.activity.MstrActivity;
import com.ralrerix.android.ui.view.PopoverView;
import com.ralrerix.android.utils.StyleUtils;
import com.ralrerix.android.utils.logging.MstrLog;

public class TranspendingActivity extends MstrActivity implements View.OnClickListener, TransactionPendingListener {
  // Transaction Manager singleton instance
  private OfflineTransactionQueue transactionManager = OfflineTransactionQueue.getInstance();

  // View controller
  private GroupByListView pendingController;
  private RelativeLayout shadowLayout;
  /**
   * Selection title bar, inflated once by showTitle and re-added on later calls.
   */
  private View titleView;
  /**
   * Set from the isURLApi extra. In this mode the tablet window is centered and no slide animation
   * runs on open or on finish.
   */
  private boolean urlApiMode = false;
  /**
   * Document id from the currentDocumentId extra; it stays empty when the intent has no extras.
   */
  private String documentId = "";

  /**
   * The list is added only when the queue has groups, so pendingController stays null for an empty
   * queue. It goes below the trans_divid_line view and gets id 999 so that a 1px divider can be
   * anchored below it. Tablet and phone differ only in which container is looked up.
   */
  private void setUpPendingLayout() {
    if (this.transactionManager.hasGroups()) {
      // set up table view of pending entries
      pendingController = new GroupByListView(this, this);

      // set up divider line frame
      View dividerLineView = new View(this);
      // The divider's params object is kept, and its BELOW rule is added later, once the list's id
      // has been set.
      RelativeLayout.LayoutParams dividerLineLayout = new RelativeLayout.LayoutParams(
          LayoutParams.MATCH_PARENT,
          1);
      dividerLineView.setLayoutParams(dividerLineLayout);
      dividerLineView.setBackgroundColor(Color.parseColor("#ffcacaca"));
      // set up relative layout
      if (myApp.isTablet()) {
        ViewGroup layout = (ViewGroup) findViewById(ViewIds.transpendingLayout);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.BELOW, ViewIds.trans_divid_line);
        this.pendingController.setLayoutParams(layoutParams);
        layout.addView(pendingController);

        this.pendingController.setId(999);
        // place the divider below the table view
        dividerLineLayout.addRule(RelativeLayout.BELOW, 999);
        layout.addView(dividerLineView);
      } else {
        ViewGroup layout = (ViewGroup) findViewById(ViewIds.transpendingLayout_phone);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.BELOW, ViewIds.trans_divid_line);
        this.pendingController.setLayoutParams(layoutParams);
        layout.addView(pendingController);

        pendingController.setId(999);
        dividerLineLayout.addRule(RelativeLayout.BELOW, 999);
        layout.addView(dividerLineView);
      }
    }
  }

  public String getDocumentId() {
    return documentId;
  }

  /**
   * Reloads the list from the queue; it needs the list that setUpPendingLayout creates.
   */
  public void refreshQueue() {
    this.pendingController.refreshList();
  }

  /**
   * Entering (true) reports the current selection and leaving (false) clears it. Either way the
   * title layout is detached from the tablet or phone container if it is attached there, so
   * showTitle can add it again.
   */
  public void setPendingVisible(final boolean visible) {
    if (pendingController == null) {
      return;
    }

    if (visible) {
      pendingController.reportSelection();
    } else {
      pendingController.clearSelection();
    }

    View titleLayout = findViewById(ViewIds.trans_title_layout);
    ViewGroup layout = (ViewGroup) findViewById(ViewIds.transpendingLayout);
    if (!myApp.isTablet()) {
      layout = (ViewGroup) findViewById(ViewIds.transpendingLayout_phone);
    }
    if (layout != null) {
      if (titleLayout != null && titleLayout.getParent() == layout) {
        layout.removeView(titleLayout);
      }
    }
  }

  @Override
  protected boolean isActionBarSupported() {
    return false;
  }

  @Override
  public void finish() {
    // On tablets outside URL API mode the content slides up out of view, and
    // overridePendingTransition(0, 0) suppresses the default exit transition.
    super.finish();
    // Overriding the exit animation of finish()
    if (myApp.isTablet() && !urlApiMode) {
      // Slide retract
      animateSlide(false, findContentView());
      overridePendingTransition(0, 0);
    }
  }

  @Override
  public void onBackPressed() {
    // Back first leaves selection mode; only outside selection mode does it close the screen.
    if ((pendingController != null) && pendingController.isSelectionMode()) {
      this.setPendingVisible(false);
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public void onClick(View view) {
    // Done leaves selection mode, delete calls setPendingVisible(true), and back closes the
    // screen; clicks on other views are ignored.
    if (view.getId() == ViewIds.trans_done) {
      this.setPendingVisible(false);
    } else if (view.getId() == ViewIds.trans_delete) {
      this.setPendingVisible(true);
    } else if (view.getId() == ViewIds.trans_back) {
      this.finish();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The no-title feature is requested before super.onCreate and setContentView, because window
    // features must be set before content is added.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);
    RelativeLayout root = new RelativeLayout(this);
    android.widget.RelativeLayout.LayoutParams rlp = new android.widget.RelativeLayout.LayoutParams(
        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    root.setLayoutParams(rlp);

    int offsetY = 0;
    // Without extras the offset stays 0, documentId stays empty and urlApiMode stays false.
    Bundle bundle = getIntent().getExtras();
    if (bundle != null) {
      offsetY = bundle.getInt("offsetY");
      documentId = bundle.getString("currentDocumentId");
      urlApiMode = bundle.getBoolean("isURLApi");
    }

    Window window = getWindow();
    // myApp is set from the application here, before any of the isTablet checks below.
    myApp = (MstrApplication) getApplication();
    if (myApp.isTablet()) {
      // tablet transpending UI
      setContentView(root);

      // If a pop out window like popover, skip slide
      if (!urlApiMode) {
        // Slide extend
        animateSlide(true, root);
      }

      // Set shadow
      shadowLayout = new RelativeLayout(this);
      shadowLayout.setBackgroundResource(DrawableIds.mstr_gb_and_iw_shadow);
      android.widget.RelativeLayout.LayoutParams shadowLayoutParam =
          new android.widget.RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

      root.addView(shadowLayout, shadowLayoutParam);

      // The window is centered in URL API mode, and otherwise pinned to the top right and pushed
      // down by offsetY. It is sized 500x400dp, with dimming behind turned off and the
      // transpending animation style applied.
      LayoutParams lp = window.getAttributes();
      if (urlApiMode) {
        lp.gravity = Gravity.CENTER;
      } else {
        lp.gravity = Gravity.TOP | Gravity.RIGHT;
        lp.y = offsetY; // position from top
      }

      lp.width = (int) StyleUtils.dpToPxValue(500, this);
      lp.height = (int) StyleUtils.dpToPxValue(400, this);
      // Do not dim the background
      lp.flags = lp.flags & (~LayoutParams.FLAG_DIM_BEHIND);
      lp.windowAnimations = StyleResources.transpendingAnimationStyle;
      window.setAttributes(lp);
    } else {
      setTheme(StyleResources.AppCompatTheme_NoActionBar);
      // phone UI
      setContentView(root);
    }

    RelativeLayout layout;

    LayoutInflater inflater = LayoutInflater.from(this);

    if (myApp.isTablet()) {
      // The tablet layout is inset by the popover tip insets: left from leftTipInset, right from
      // rightTipInset, top from upTipInset and bottom from downTipInset, each converted from dp
      // and rounded.
      layout = (RelativeLayout) inflater.inflate(LayoutRes.activity_transpending_view, null);
      RelativeLayout.LayoutParams params =
          new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
      final float topMargin = StyleUtils.dpToPxValue((float) PopoverView.leftTipInset, this);
      final float rightMargin = StyleUtils.dpToPxValue((float) PopoverView.rightTipInset, this);
      final float leftMargin = StyleUtils.dpToPxValue((float) PopoverView.upTipInset, this);
      final float bottomMargin = StyleUtils.dpToPxValue((float) PopoverView.downTipInset, this);
      params.leftMargin = Math.round(topMargin);
      params.rightMargin = Math.round(rightMargin);
      params.topMargin = Math.round(leftMargin);
      params.bottomMargin = Math.round(bottomMargin);
      layout.setLayoutParams(params);
      root.addView(layout);
    } else {
      layout = (RelativeLayout) inflater.inflate(LayoutRes.activity_transpending_view_phone, null);
      // The phone layout supplies the offline indicator and a back button that is wired to
      // onClick.
      this.offlineIndicator = (TextView) layout.findViewById(ViewIds.offline_indicator);
      RelativeLayout.LayoutParams params =
          new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
      layout.setLayoutParams(params);
      root.addView(layout);

      // Looked up through the activity, so it has to come after the layout is attached to the
      // content root.
      LinearLayout backBtn = (LinearLayout) findViewById(ViewIds.trans_back);
      backBtn.setOnClickListener(this);
    }

    // The background is set to white. The list is set up last because setUpPendingLayout finds its
    // container by id in the attached content.
    layout.setBackgroundColor(Color.argb(0xff, 0xff, 0xff, 0xff));
    // set up transpending table view controller
    this.setUpPendingLayout();
  }

  @Override
  public void onNetworkConnectivityChanged(boolean isOnline) {
    super.onNetworkConnectivityChanged(isOnline);
    // Going online leaves selection mode and submits the queue. When submission finishes, the list
    // is refreshed if it exists, whether or not errors occurred.
    if (isOnline) {
      this.setPendingVisible(false);
      // submit the queue
      transactionManager.submitQueue(new OfflineTransactionQueue.SubmitCallback() {
        @Override
        public void onSubmitFinished(boolean errorOccurred) {
          if (pendingController != null) {
            TranspendingActivity.this.refreshQueue();
          }
        }
      });
    }
  }

  @Override
  public void closeView() {
    this.finish();
  }

  @Override
  public void updateSelectedCount() {
    // Shows the list's selection count in the title text, formatted with the COUNT_SELECTED
    // string.
    TextView titleView = (TextView) findViewById(ViewIds.trans_selectedTextView);
    int selectionCount = pendingController.getSelectionCount();
    titleView.setText(getString(StringResourceIds.COUNT_SELECTED, selectionCount));
  }

  private void animateSlide(boolean isExtend, View rootView) {
    TranslateAnimation animation;
    // Extend moves the view from one full own-height above (-1.0) down into place, and retract
    // moves it from its place up by its own height. Fill-after keeps the end position, so a
    // retracted view stays hidden. The duration is the platform's short animation time.
    if (isExtend) {
      animation =
          new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
              Animation.RELATIVE_TO_SELF,
              -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
    } else {
      animation =
          new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
              Animation.RELATIVE_TO_SELF,
              0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
    }
    animation.setDuration(this.myApp.getResources().getInteger(android.R.integer.config_shortAnimTime));
    animation.setFillAfter(true);
    rootView.startAnimation(animation);
  }

  private View findContentView() {
    // Returns the first child of the window content frame, which is the root passed to
    // setContentView.
    return ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
  }

  @Override
  public void sendTransaction(int index, int timeIndex) {
    // Resubmits one entry: it reads the entry's document id, pending flag and timestamp and sends
    // them with its target object. On success the response and timestamp go back to the caller in
    // a RESULT_OK intent and the screen finishes; on failure nothing changes. An
    // InfrastructureException is logged and ignored.
    if (transactionManager != null) {

      transactionManager.getProjectId(index);
      String documentId = transactionManager.getDocumentId(index);
      Boolean isPending = transactionManager.isEntryPending(index, timeIndex);
      final String timestamp = transactionManager.getTimestamp(index, timeIndex);
      try {
        RequestHelper.editOfflineTransaction(myApp, transactionManager.getTargetObject(index), documentId, true, isPending,
            timestamp, 0, 0, new SubmitTransactions.ResponseListener() {

              @Override
              public void returnResponse(String response, boolean isSuccess) {
                if (isSuccess) {
                  Intent intent = new Intent();
                  intent.putExtra("result", response);
                  intent.putExtra("offlineTransactionTimestamp", timestamp);
                  setResult(RESULT_OK, intent);
                  finish();
                }

              }

              @Override
              public void reportProgress(int progress) {
              }
            });
      } catch (InfrastructureException e) {
        MstrLog.ignoreThrowable(e);
      }
    }
  }

  @Override
  public void sendTransactions(final int[] index, final int[] timeIndex) {
    String maxArray = transactionManager.getProjectId(index[0]);
    String documentId = transactionManager.getDocumentId(index[0]);
    String iServerArray = transactionManager.getIServer(index[0]);
    String iServerNameArray = transactionManager.getIServer(index[0]);
    String portArray = String.valueOf(transactionManager.getIServerPort(index[0]));
    String editStateArray = transactionManager.isEntryPending(index[0], timeIndex[0]) ? "1" : "0";
    String timestampArray = transactionManager.getTimestamp(index[0], timeIndex[0]);

    for (int i = 1; i < index.length; ++i) {
      String currentProjectID = transactionManager.getProjectId(index[i]);
      maxArray += "\u001f" + currentProjectID;
      iServerArray += "\u001f" + transactionManager.getIServer(index[i]);
      iServerNameArray += "\u001f" + transactionManager.getIServer(index[i]);
      portArray += "\u001f" + String.valueOf(transactionManager.getIServerPort(index[i]));

      documentId += "\u001f" + transactionManager.getDocumentId(index[i]);
      timestampArray += "\u001f" + transactionManager.getTimestamp(index[i], timeIndex[i]);
      editStateArray += (transactionManager.isEntryPending(index[i], timeIndex[i])) ? "1" : "0";
    }

    try {
      // The whole selection is deleted in a single request.
      RequestHelper.deleteOfflineTransaction(myApp, maxArray, iServerArray, iServerNameArray, portArray, documentId,
          editStateArray, timestampArray, 0, 0, new SubmitTransactions.ResponseListener() {

            @Override
            public void returnResponse(String response, boolean isSuccess) {
              if (isSuccess) {
                // Remove entries from the end of the list to the beginning.
                for (int i = index.length - 1; i >= 0; --i) {
                  transactionManager.removeEntryAt(index[i], timeIndex[i]);
                }
              }
              // The list is refreshed whether or not the request succeeded.
              refreshQueue();
            }

            @Override
            public void reportProgress(int progress) {
            }
          });
    } catch (InfrastructureException e) {
      // If the request cannot be made, the error is logged and the list is refreshed against the
      // unchanged queue.
      MstrLog.ignoreThrowable(e);
      refreshQueue();
    }

  }

  @Override
  public void showTitle(Boolean isShowTitle) {

    // Uses the tablet container and queue label unless on a phone; the title bar takes the label's
    // current height.
    ViewGroup layout = (ViewGroup) findViewById(ViewIds.transpendingLayout);
    TextView nameTextField = (TextView) findViewById(ViewIds.trans_queue);
    if (!myApp.isTablet()) {
      layout = (ViewGroup) findViewById(ViewIds.transpendingLayout_phone);
      nameTextField = (TextView) findViewById(ViewIds.trans_queue_phone);
    }

    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, nameTextField
        .getHeight());

    LayoutInflater inflater_ = LayoutInflater.from(this);
    // The first call inflates the title bar, adds it and wires the done and delete clicks, hiding
    // the done text on phones. Later calls re-add the same view after setPendingVisible has
    // detached it.
    if (titleView == null) {
      titleView = inflater_.inflate(LayoutRes.transpending_title, null);

      layout.addView(titleView, layoutParams);

      if (!myApp.isTablet()) {
        View done = findViewById(ViewIds.trans_done_textview);
        done.setVisibility(View.GONE);
      }

      LinearLayout done = (LinearLayout) findViewById(ViewIds.trans_done);
      done.setOnClickListener(this);
      RelativeLayout delete = (RelativeLayout) findViewById(ViewIds.trans_delete);
      delete.setOnClickListener(this);
    } else {
      layout.addView(titleView);
    }

    // The selection count is refreshed on every call.
    TextView titleText = (TextView) findViewById(ViewIds.trans_selectedTextView);
    int selectionCount = pendingController.getSelectionCount();
    titleText.setText(getString(StringResourceIds.COUNT_SELECTED, selectionCount));

  }
}
