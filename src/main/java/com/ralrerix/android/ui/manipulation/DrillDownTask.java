/*
 * Runs a drill from a selection in a dossier by sending one of three drill requests through
 * RequestHelper and showing the response. A drill within the document uses the drill key, template
 * key, index and cache key given through the setters before execute. Any other drill is a drill to
 * details: it marks the task non-interactive and uncacheable, and onBeforeExecute then opens the
 * returned document as a drill target instead of this task showing the result. insertIndexSuffix
 * is a standalone key-building helper.
 */
package com.ralrerix.android.ui.manipulation;

import android.text.TextUtils;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.document.DrillInfo;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.ViewController;
import com.ralrerix.android.ui.fragment.DossierFragment;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;

import java.util.HashMap;
import java.util.List;

@MSTRLogInclude(tag = MSTRLogFeature.Drill)
public class DrillDownTask extends Manipulation {

  /**
   * Inserts the index followed by 'A' right after the second 'A' of the key.
   */
  public static String insertIndexSuffix(String fullPageKey, int index) {
    // Returns null for an empty key or a negative index.
    if (TextUtils.isEmpty(fullPageKey) || index < 0) {
      return null;
    }

    int idx = fullPageKey.indexOf('A');
    // Example: in "xAyAz" with index 3, the second 'A' is at 3, so the insert point is 4 and the
    // result is "xAyA3Az". With fewer than two 'A's, indexOf gives -1, the insert point becomes 0,
    // and "3A" goes in front.
    int insertPt = fullPageKey.indexOf('A', idx + 1) + 1;

    String beforeInsertPt = fullPageKey.substring(0, insertPt);
    String atAndBeyondInsertPt = fullPageKey.substring(insertPt);
    StringBuilder sb = new StringBuilder(beforeInsertPt);
    sb.append(String.format("%dA", index));
    sb.append(atAndBeyondInsertPt);
    return sb.toString();
  }

  private DrillInfo dataSource;
  private List<String> selectedItems;
  private int index;
  private String cacheKey;
  private String dataSourceKey;
  private String templateKey;
  private String drillKey;
  private boolean drillStarted = false;

  public DrillDownTask(DrillInfo dataSource, List<String> selectedItems, String pageKey,
      HashMap<String, Object> responses, ViewController viewController, Runnable callback) {
    super(ManipulationType.ManipulationDrillDown, responses, viewController, callback);
    this.dataSource = dataSource;
    this.selectedItems = selectedItems;
    this.dataSourceKey = pageKey;
  }

  @Override
  public void onBeforeExecute() {
    super.onBeforeExecute();
    // Only a drill to details that was started, did not fail and has a loaded document opens the
    // target. It passes the document id, the whole response, and the pendingDocument flag, which
    // is "0" when absent.
    if (this.drillStarted && !isFailed() && isDocumentLoaded()) {
      String docKey = response.optString("id");
      Commander.ViewHost vh = callback;
      if (vh != null) {
        vh.openDrillTarget(docKey, response.toString(), response.optString("pendingDocument", "0"));
      }
    }

    // Interactive drills leave their log open, and non-interactive ones end it here.
    if (!isInteractive()) {
      logEnd();
    }
  }

  @Override public boolean isShowResult() {
    // A drill to details shows its result in the opened target, so this task shows none.
    return !drillStarted;
  }

  /**
   * Sets the index passed with a drill within request.
   */
  public void setIndex(int index) {
    this.index = index;
  }

  /**
   * Sets the template key passed with a drill within request.
   */
  public void setTemplateKey(String key) {
    this.templateKey = key;
  }

  /**
   * Set the cache key to be invalidated for a drill within request.
   */
  public void setCacheKey(String key) {
    this.cacheKey = key;
  }

  /**
   * Sets the drill key passed with a drill within request.
   */
  public void setDrillKey(String drillKey) {
    this.drillKey = drillKey;
  }

  @Override
  public void execute() {
    super.execute();

    if (controller == null) {
      return;
    }

    // Without a data source or selections nothing is sent. The task is marked non-interactive and
    // not started, and its log is closed.
    if (dataSource == null || selectedItems == null) {
      setInteractive(false);
      setStarted(false);
      logEnd();
      return;
    }

    ResponseHandler callback = createCallback();
    String content = null;
    controller.getActivity();

    try {
      DossierFragment frag = getFragment();
      // These flags are what make onBeforeExecute open the drill target and isShowResult return
      // false.
      if (!dataSource.isWithin()) {
        // this means it's a drill to details
        setInteractive(false);
        this.drillStarted = true;
        setCacheable(false);
      }

      // A restoring fragment always gets the plain grid drill, whether or not the drill is within.
      if (!frag.isRestoring()) {
        if (this.dataSource.isWithin()) {
          content =
              RequestHelper.drillWithin(this.drillKey, this.dataSource,
                  controller.getDossierFragment().getDocument().getMessageID(),
                  selectedItems, dataSourceKey,
                  this.templateKey, this.index, controller.getDossierFragment().getDataSource(), callback);
          // The live cache entry for cacheKey is dropped only when the fragment can show the view
          // helper and the app is not in offline mode.
          if (controller.getDossierFragment().canShowViewHelper() && !MstrApplication.getInstance().getAppConfig().getGeneralSettings().isInOfflineMode()) {
            MstrApplication.getInstance().getBinaryTransport().invalidateLiveCache(this.cacheKey);
          }
        } else {
          String panelKey = null;
          // A panel key is sent only when the manipulation in progress is a panel switch;
          // otherwise it is null.
          if (getController().getCurrentManipulation() instanceof PanelSwitchTask) {
            panelKey = ((PanelSwitchTask) getController().getCurrentManipulation()).getPanelKey();
          }

          content =
              RequestHelper.gridDrillToReport(this.dataSource,
                  controller.getDossierFragment().getDocument().getMessageID(),
                  this.selectedItems, this.dataSourceKey,
                  panelKey, controller.getDossierFragment().getDataSource(), callback);
        }
      } else {
        content =
             RequestHelper.gridDrill(this.dataSource,
                 controller.getDossierFragment().getDocument().getMessageID(),
                 selectedItems, controller.getDossierFragment().getDataSource(), callback);
      }

      showMessage(content);
    } catch (InfrastructureException e) {
      // Request failures are reported through reportError instead of propagating.
      reportError(e.getMessage(), false);
    }
  }

  @Override public String getLogName() {
    return MSTRLogFeature.Drill.name;
  }
}
