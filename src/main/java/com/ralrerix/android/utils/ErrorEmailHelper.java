/*
 * Builds and launches email intents for server errors, certificate failures, missing-privilege
 * requests, log uploads and collaboration-server outages. Public entry points compose a subject
 * and body from string resources, PrivilegeManager reports or ErrorServer details. They then hand
 * off to sendEmailIntent, sendLogsEmail or sendServerDownEmail. Each of those three checks that
 * the process mode allows the Email feature, and shows a short toast instead of sending when it
 * does not. handleServerError is the dispatcher that picks which email to build from the server
 * error code, and every method is static with no fields shared between calls.
 */
package com.ralrerix.android.utils;

import com.ralrerix.android.utils.toast.SafeToast;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.cache.SettingsManager;
import com.ralrerix.android.collaboration.CollaborationClient;
import com.ralrerix.android.collaboration.core.CollaborationManager;
import com.ralrerix.android.dossier.error.ErrorServer;
import com.ralrerix.android.dossier.ui.view.setting.LogListener;
import com.ralrerix.android.config.Project;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.utils.logging.LogEntry;

import java.io.File;
import java.util.List;

public class ErrorEmailHelper {

    /**
     * Composes a generic server-error email whose body format receives the current server name,
     * the numeric code and the message, in that order; a null activity makes the call a no-op
     * because every resource lookup needs it.
     */
    public static void sendServerErrorEmail(Activity activity, int errorCode, String errorMessage) {
        if (activity == null) {
            return;
        }

        sendEmail(activity, activity.getString(StringResourceIds.SERVER_ERROR_TITLE),
                String.format(activity.getString(StringResourceIds.SERVER_ERROR_EMAIL_CONTENT),
                        MstrApplication.getInstance().getServerInfo().getName(), errorCode, errorMessage));
    }

    public static void sendLogsEmail(Activity activity, String subject, String body) {
        if (activity == null) {
            return;
        }

        // Checked before any file or intent work, so a disallowed Email feature ends in a toast
        // and nothing is launched.
        if (!MstrApplication.getInstance().getProcessMode().isFeatureAllowed(RestrictedFeature.Email)) {
            SafeToast.makeText(activity, StringResourceIds.FEATURE_NOT_AVAILABLE_MSG,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // This method does not create the attachment; it only points the intent at this fixed path
        // under the storage root's logs folder.
        final File file = new File(MstrApplication.getInstance().getStorageRoot() + "/logs/logs.zip");

        Intent intent = createEmailIntent()
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, body != null ? body : "");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName(), file);
            activity.grantUriPermission(activity.getPackageName(), uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
        } else {
            // Older releases accept a plain file Uri as the stream extra.
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        }

        IntentUtils.startActivityIfResolvable(activity,
                Intent.createChooser(intent, activity.getString(StringResourceIds.DOSSIER_LOG_EMAIL_TOAST)));
    }

    /**
     * Shared sender for plain-text emails without an attachment. A requestCode of -1 launches the
     * chooser without expecting a result, and any other value goes through
     * startActivityForResultIfResolvable with that code. For example, sendEmail always passes -1,
     * while handleServerError forwards the caller's requestCode.
     */
    private static void sendEmailIntent(Activity activity, String subject, String body, int requestCode) {
        if (!MstrApplication.getInstance().getProcessMode().isFeatureAllowed(RestrictedFeature.Email)) {
            SafeToast.makeText(activity, StringResourceIds.FEATURE_NOT_AVAILABLE_MSG,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = createEmailIntent()
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, body);

        if (requestCode == -1) {
            IntentUtils.startActivityIfResolvable(activity,
                    Intent.createChooser(intent, activity.getString(StringResourceIds.DOSSIER_LOG_EMAIL_TOAST)));
        } else {
            IntentUtils.startActivityForResultIfResolvable(activity,
                    Intent.createChooser(intent, activity.getString(StringResourceIds.DOSSIER_LOG_EMAIL_TOAST)),
                    requestCode);
        }
    }

    /**
     * Always passes -1, so no activity result is requested.
     */
    public static void sendEmail(Activity activity, String subject, String body) {
        sendEmailIntent(activity, subject, body, -1);
    }

    /**
     * The body comes from PrivilegeManager.buildReport for the given server and dossier names, and
     * the title is used unchanged as the subject.
     */
    public static void requestPrivilege(Activity sourceActivity, String title,
                                        String serverName, String dossierName, int requestCode) {
        String body = PrivilegeManager.getInstance().buildReport(serverName, dossierName);
        ErrorEmailHelper.sendEmailIntent(sourceActivity, title, body, requestCode);
    }

    /**
     * Like requestPrivilege, but buildReportDetails also puts the error code and detail text into
     * the report.
     */
    public static void requestPrivilegeWithCode(Activity sourceActivity, String title,
                                        String serverName, String dossierName,
                                        int code, String errorDetail,
                                        int requestCode) {
        String body = PrivilegeManager.getInstance().buildReportDetails(serverName, dossierName, code, errorDetail);
        ErrorEmailHelper.sendEmailIntent(sourceActivity, title, body, requestCode);
    }

    /**
     * The report is built with empty server and dossier names and sent without requesting a
     * result.
     */
    public static void requestMobilePrivilege(Activity sourceActivity) {
        String title = sourceActivity.getString(StringResourceIds.REQUEST_FOR_USE_MOBILE_PRIVILEGE);
        String body = PrivilegeManager.getInstance().buildReport("", "");
        ErrorEmailHelper.sendEmail(sourceActivity, title, body);
    }

    /**
     * The report is built from the ErrorServer itself with empty names, and requestCode is passed
     * through so the caller can receive a result.
     */
    public static void requestMobilePrivilegeForServer(Activity sourceActivity, ErrorServer serverError, int requestCode) {
        String title = sourceActivity.getString(StringResourceIds.REQUEST_FOR_USE_MOBILE_PRIVILEGE);
        String body = PrivilegeManager.getInstance().buildReportFromError(
                "", "", serverError);
        ErrorEmailHelper.sendEmailIntent(sourceActivity, title, body, requestCode);
    }

    /**
     * Uses the fixed code -2147213784 and requestCode -1, so no result is expected; the detail
     * text comes from the NO_RUN_DOSSIER_PRIVILEGE resource.
     */
    public static void requestRunDossierPrivilege(Activity sourceActivity,
                                                   String dossierName, String serverName) {
        String title = sourceActivity.getString(StringResourceIds.REQUEST_FOR_RUN_DOSSIER_PRIVILEGE);
        String errorDetail = sourceActivity.getString(StringResourceIds.NO_RUN_DOSSIER_PRIVILEGE);
        requestPrivilegeWithCode(sourceActivity, title, dossierName, serverName, -2147213784, errorDetail, -1);
    }

    /**
     * Same flow as the dossier variant with the RSD title and detail resources; both variants send
     * the same error code.
     */
    public static void requestRunRsdPrivilege(Activity sourceActivity,
                                              String rsdName, String serverName) {
        String title = sourceActivity.getString(StringResourceIds.REQUEST_FOR_RUN_RSD_PRIVILEGE);
        String errorDetail = sourceActivity.getString(StringResourceIds.NO_RUN_RSD_PRIVILEGE);
        requestPrivilegeWithCode(sourceActivity, title, rsdName, serverName, -2147213784, errorDetail, -1);
    }

    /**
     * Only the title and detail resources differ between the two branches.
     */
    public static void requestRunPrivilege(Activity sourceActivity,
                                           String resourceName, String serverName, boolean isRsd) {
        if (isRsd) {
            requestRunRsdPrivilege(sourceActivity, resourceName, serverName);
        } else {
            requestRunDossierPrivilege(sourceActivity, resourceName, serverName);
        }
    }

    /**
     * The email is composed only once the LogListener's onLogsLoaded runs.
     */
    public static void sendCertificateErrorEmail(final Activity activity) {
        SettingsManager.getInstance().loadLogs(new LogListener() {
            @Override
            public void onLogsLoaded(List<LogEntry> logList) {

                // The null check sits inside the callback, so loadLogs is still requested for a
                // null activity.
                if (activity == null) {
                    return;
                }

                // Each entry's toString is written on its own line, so entries "a" and "b" give
                // "a\nb\n", and the text is zipped into the logs folder as logs.txt; with no
                // entries nothing is written and the email still goes out.
                if (logList != null && logList.size() > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < logList.size(); i++) {
                        sb.append(logList.get(i).toString());
                        sb.append("\n");
                    }
                    String logFileDirectory = MstrApplication.getInstance().getStorageRoot() + "/logs/";

                    FileUtils.zipFile(sb.toString(), logFileDirectory, "logs.txt");
                }

                String subject = activity.getString(StringResourceIds.SERVER_TRUST_ERROR);
                // Format arguments in order: server name, the trust-error title again, display
                // info, the device's bluetooth_name secure setting, and the Android release
                // string.
                String content = String.format(activity.getString(StringResourceIds.SERVER_CERTIFICATE_ERROR_EMAIL_CONTENT),
                        MstrApplication.getInstance().getServerInfo().getName(),
                        activity.getString(StringResourceIds.SERVER_TRUST_ERROR),
                        ScreenUtils.getDisplayInfo(MstrApplication.getInstance()),
                        Settings.Secure.getString(MstrApplication.getInstance().getContentResolver(), "bluetooth_name"),
                        Build.VERSION.RELEASE);
                // Reuses sendLogsEmail, so the Email-feature check, the attachment and the chooser
                // are the same as for a manual log email.
                sendLogsEmail(activity, subject, content);
            }
        });
    }

    /**
     * ACTION_SEND with MIME type message/rfc822 limits the targets to apps that handle email
     * messages.
     */
    private static Intent createEmailIntent() {
        return new Intent(Intent.ACTION_SEND).setType("message/rfc822");
    }

    /**
     * Accepts any Context and adds no attachment; no chooser is built, so the intent goes straight
     * to startActivityIfResolvable.
     */
    public static void sendServerDownEmail(Context activity) {
        if (!MstrApplication.getInstance().getProcessMode().isFeatureAllowed(RestrictedFeature.Email)) {
            SafeToast.makeText(activity, StringResourceIds.FEATURE_NOT_AVAILABLE_MSG,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = createEmailIntent()
                .putExtra(Intent.EXTRA_SUBJECT, activity.getResources().getString(
                        StringResourceIds.COLLABORATION_SERVER_DOWN_EMAIL_SUBJECT))
                .putExtra(Intent.EXTRA_TEXT, buildServerDownBody(activity));
        IntentUtils.startActivityIfResolvable(activity, intent);
    }

    /**
     * Produces three lines: the dossier server name, the current collaboration session's project
     * id (empty when there is no session), and a fixed error-content string; the last line has no
     * trailing newline.
     */
    private static String buildServerDownBody(Context europaApp) {
        StringBuilder wSb = new StringBuilder();
        wSb.append(String.format(europaApp.getString(StringResourceIds.COLLABORATION_SERVER_DOWN_DOSSIER_SERVER_IS),
                MstrApplication.getInstance().getServerInfo().getName()));
        wSb.append('\n');
        CollaborationClient client = CollaborationManager.getInstance().getCurrentSession();
        wSb.append(String.format(europaApp.getString(StringResourceIds.COLLABORATION_SERVER_DOWN_COLLABORATION_SERVER_IS),
                client != null ? client.getProjectId() : ""));
        wSb.append('\n');
        wSb.append(String.format(europaApp.getString(StringResourceIds.COLLABORATION_SERVER_DOWN_ERROR_DETAILS_IS),
                europaApp.getString(StringResourceIds.COLLABORATION_SERVER_DOWN_ERROR_CONTENT)));
        return wSb.toString();
    }

    /**
     * Chooses the email by getiServerCode(). -2147214578 requests the mobile privilege with the
     * caller's requestCode, and 6 sends an unsupported-link email with the message as body.
     * -2147213784 and -2147214568 request the RSD run privilege, -2147466604 sends a data-set
     * email for a result, and any other code falls back to sendServerErrorEmail.
     */
    public static void handleServerError(Activity activity, ErrorServer serverError, int requestCode) {
        String errorMessage = serverError.getMessage();
        switch (serverError.getiServerCode()) {
            case -2147214578:
                requestMobilePrivilegeForServer(activity, serverError, requestCode);
                break;
            case 6:
                sendEmail(activity, activity.getString(StringResourceIds.UNSUPPORTED_LINK), errorMessage);
                break;
            case -2147213784:
            case -2147214568:
                // Both viewer-only cases send nothing when the activity is not a
                // DocumentViewerActivity.
                if (activity instanceof DocumentViewerActivity) {
                    DocumentViewerActivity dVActivity = (DocumentViewerActivity) activity;
                    Project dManager = dVActivity.getDocumentManager();
                    // The resource name is the viewer's current page key, and the server-name
                    // argument is the project name, or empty when there is no document manager.
                    requestRunRsdPrivilege(activity, dVActivity.getCurrentPageKey(), dManager != null ? dManager.getProjectName() : "");
                }
                break;
            case -2147466604:
                if (activity instanceof DocumentViewerActivity) {
                    String subject = activity.getString(StringResourceIds.DATA_SET_RELATIVE_ERROR_MESSAGE);
                    DocumentViewerActivity dVActivity = (DocumentViewerActivity) activity;
                    Project dManager = dVActivity.getDocumentManager();
                    // Body lines: server id, current page key as base document id, error code,
                    // then message, each through its own format resource; the last line has no
                    // newline.
                    StringBuilder wSb = new StringBuilder();
                    wSb.append(String.format(activity.getResources().getString(StringResourceIds.SERVER_NAME), dManager != null ? dManager.getServerId() : ""));
                    wSb.append('\n');
                    wSb.append(String.format(activity.getResources().getString(StringResourceIds.BASE_DOCUMENT_ID), dVActivity.getCurrentPageKey()));
                    wSb.append('\n');
                    wSb.append(String.format(activity.getResources().getString(StringResourceIds.ERROR_CODE), String.valueOf(serverError.getiServerCode())));
                    wSb.append('\n');
                    wSb.append(String.format(activity.getResources().getString(StringResourceIds.ERROR_DETAILS), serverError.getMessage()));
                    String body = wSb.toString();
                    sendEmailIntent(activity, subject, body, requestCode);
                }
                break;
            default:
                ErrorEmailHelper.sendServerErrorEmail(activity, serverError.getiServerCode(), serverError.getMessage());
                break;
        }
    }
}
