/*
 * Reloads the document layout for the current orientation. execute asks
 * RequestHelper.loadDocLayout for the document's current layout key at the numeric value of the
 * controller's current orientation, passing the fragment's data source and a response callback,
 * then shows the returned content. Without a controller it returns right after the base setup, and
 * a failed request goes to reportError.
 */
package com.ralrerix.android.ui.manipulation;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrerix.android.filter.model.DocumentSettings;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.ViewController;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;

import java.util.HashMap;

@MSTRLogInclude(tag = MSTRLogFeature.Rotation)
public class ViewRotationTask extends Manipulation {
  public ViewRotationTask(HashMap<String, Object> responses, ViewController viewController, Runnable callback) {
    super(ManipulationType.ManipulationDocumentViewChange, responses, viewController, callback);
  }
  
  @Override public void execute() {
    super.execute();
    
    Commander commander = controller;
    if (commander == null) {
      return;
    }
    AppCompatActivity activity = commander.getActivity();
    DocumentSettings document = getDocument();
    ResponseHandler callback = createCallback();
    String content;
    try {
      content =
          RequestHelper.loadDocLayout(activity, commander.getCurrentOrientation().getValue(), document.getCurrentLayoutKey(),
              callback, true, true, null, getFragment().getDataSource());
      showMessage(content);
    } catch (InfrastructureException e) {
      reportError(e.getMessage(), false);
    }
  }
  
  @Override public String getLogName() {
    return MSTRLogFeature.Rotation.name;
  }
  
}
