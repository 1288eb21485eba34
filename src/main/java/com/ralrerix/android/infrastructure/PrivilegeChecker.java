/*
 * Decides whether the current user holds one project privilege and, when not, shows a dialog
 * offering to send a request for it. showNoPrivilegeDialogIfNeeded calls hasPrivilege, and the
 * dialog's confirm action builds a message from the active user's abbreviation, the server id and
 * the project id. That message goes with the title to ErrorEmailHelper.sendEmail. The static
 * enabled flag turns the check off, and getInstance lazily creates one shared instance.
 */
package com.ralrerix.android.infrastructure;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.ralrerix.android.cache.SessionUtils;
import com.ralrerix.android.config.Project;
import com.ralrerix.android.dossier.model.User;
import com.ralrerix.android.resources.DrawableIds;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.ui.dialog.DialogFactory;
import com.ralrerix.android.utils.ErrorEmailHelper;
import com.ralrerix.android.utils.PrivilegeManager;

import java.util.concurrent.ConcurrentHashMap;

public class PrivilegeChecker {
  /**
   * Read on every hasPrivilege call, and while false every project, even null, counts as
   * privileged.
   */
  public static boolean                enabled       = true;

  /**
   * Volatile so the double-checked locking in getInstance hands other threads a fully built
   * instance.
   */
  private static volatile PrivilegeChecker instance = null;

  public PrivilegeChecker() {
    new ConcurrentHashMap<>();
  }

  private String buildMessage(Context context, Project project) {
    StringBuilder sb = new StringBuilder();

    User user = SessionUtils.getActiveUser();
    // With no active user, null is passed as the abbreviation argument to the format.
    String userAbbr = null == user ? null : user.getAbbreviation();
    sb.append(String.format(context.getResources().getString(StringResourceIds.USER_ACCOUNT), userAbbr)).append('\n');
    sb.append(String.format(context.getResources().getString(StringResourceIds.ERROR_MESSAGE), context.getResources().getString(StringResourceIds.TRANSACTION_NO_PRIVILEGE_DIALOG_CONTENT_ERROR_MESSAGE_CONTENT))).append('\n');
    sb.append(String.format(context.getResources().getString(StringResourceIds.TRANSACTION_NO_PRIVILEGE_DIALOG_CONTENT_SERVER_NAME), project.getServerId())).append('\n');
    sb.append(String.format(context.getResources().getString(StringResourceIds.PROJECT_ID), project.getProjectId()));

    return sb.toString();
  }

  private void showDialog(Context context, Project project) {
    final String title = context.getResources().getString(StringResourceIds.TRANSACTION_NO_PRIVILEGE_DIALOG_TITLE);
    String message = buildMessage(context, project);
    // The cast requires the context to be an Activity, or it throws ClassCastException.
    ErrorEmailHelper.sendEmail((Activity) context, title, message);
  }

  public static PrivilegeChecker getInstance() {
    if(instance == null) {
      synchronized (PrivilegeChecker.class) {
        if(instance == null) {
          instance = new PrivilegeChecker();
        }
      }
    }
    return instance;
  }

  public boolean hasPrivilege(Project project) {
    if(!enabled) {
      return true;
    }

    // A null project is denied, but only while the check is enabled.
    if (project == null) {
      return false;
    }

    // Asks PrivilegeManager about the project's server and id with a fixed privilege number.
    return PrivilegeManager.getInstance().hasProjectPrivilege(project.getServer(), project.getProjectId(), 227);
  }

  /**
   * Returns true only when the dialog was shown, so callers can stop their own action.
   */
  public boolean showNoPrivilegeDialogIfNeeded(final Context context, final Project project) {
    if (hasPrivilege(project)) {
      return false;
    }

    // The context must be a FragmentActivity, and the only listener given is the confirm one,
    // which sends the request message for the same context and project.
    DialogFactory.showDialog((FragmentActivity) context, context.getString(StringResourceIds.TRANSACTION_NO_PRIVILEGE_DIALOG_TITLE),
                             context.getString(StringResourceIds.TRANSACTION_NO_PRIVILEGE_DIALOG_CONTENT),
                             context.getDrawable(DrawableIds.dossier_library_need_permission), context.getString(StringResourceIds.SEND_REQUEST_CAPITAL),
                             context.getString(StringResourceIds.CLOSE), null, new DialogFactory.ConfirmListener() {
        @Override
        public void onConfirm() {
          showDialog(context, project);
        }
      }, null);

    return true;
  }

}
