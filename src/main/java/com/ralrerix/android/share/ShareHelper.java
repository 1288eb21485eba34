/*
 * Shares dossier links as text, exports dossiers to files, opens exported files, and handles
 * intents from download notifications. An export flows this way: startExport either cancels a
 * running export for the same target and format or calls requestExport. requestExport checks
 * connectivity and asks for confirmation when not on Wi-Fi, then downloadDossierFile asks the
 * server to duplicate the dossier and passes the returned id to DossierDownloadManager.
 * updateExportViews redraws a row's icons, progress bar and export label at each step.
 * DossierDownloadManager.dossierLabels is shared state: an item goes in before the duplicate
 * request and comes out when the response arrives or the request throws.
 */
package com.ralrerix.android.share;

import com.ralrerix.android.utils.toast.SafeToast;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.R;
import com.ralrerix.android.config.Project;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.dossier.model.DossierDisplayInfo;
import com.ralrerix.android.dossier.model.DossierItem;
import com.ralrerix.android.dossier.model.DossierLink;
import com.ralrerix.android.dossier.model.DossierNames;
import com.ralrerix.android.dossier.model.EmbeddedBookmark;
import com.ralrerix.android.dossier.model.User;
import com.ralrerix.android.dossier.ui.activity.ShareViaNotificationActivity;
import com.ralrerix.android.dossier.ui.fragment.DossierDownloadManager;
import com.ralrerix.android.dossier.ui.view.CircleProgressBar;
import com.ralrerix.android.dossier.ui.view.IconFontTextView;
import com.ralrerix.android.dossier.ui.view.ShareDialog;
import com.ralrerix.android.dossier.ui.view.export.ExportOptions;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.cache.FileManager;
import com.ralrerix.android.cache.SessionUtils;
import com.ralrerix.android.collaboration.DownloadNotification;
import com.ralrerix.android.request.PdfExportTask;
import com.ralrerix.android.network.SubmitTransactions;
import com.ralrerix.android.ui.activity.MstrStartupActivity;
import com.ralrerix.android.utils.FileUtils;
import com.ralrerix.android.utils.RestrictedFeature;
import com.ralrerix.android.utils.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ShareHelper {
    /**
     * Wraps a plain-text ACTION_SEND intent in the system chooser; the result returns to the
     * activity with request code 4.
     */
    public static void shareText(Activity activity, String title, String text) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND); // Send
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, title); // Put the title in the subject
        emailIntent.putExtra(Intent.EXTRA_TEXT, text); // Put the data in the text

        // Prompt the user to pick an app to share with
        activity.startActivityForResult(Intent.createChooser(emailIntent, activity.getResources().getString(R.string.SHARE_WITH)),
                4);
    }

    /**
     * Works as a toggle per item and format: a call made while an export with the same key is
     * running cancels that export instead of starting a second one.
     */
    public static void startExport(Activity activity,
                                   DossierItem dossierItem, View downloadView, String downloadLogoType, ExportOptions options)
    {
        // The key is the target id followed directly by the format, so each format of a dossier is
        // tracked on its own; for example target "T1" with "PDF" gives the key "T1PDF".
        PdfExportTask downloadingExportTask = PdfExportTask.activeExports.get(dossierItem.getTargetID() + options.getDownloadFormat());
        if (downloadingExportTask != null)
        {
            downloadingExportTask.cancel();
            // State 3 with previous state 0 matches neither the in-progress nor the done case in
            // updateExportViews, so the row goes back to its normal icon.
            updateExportViews(dossierItem, downloadView, 3, 0, options.getDownloadFormat());
            DossierDownloadManager.cancelNotification(DossierDownloadManager.serviceNotificationIds.get(downloadingExportTask));
            return;
        } else
        {
            requestExport(activity, dossierItem, downloadView, downloadLogoType, options);
        }
    }

    private static void downloadDossierFile(final Activity activity, final DossierItem dossierItem, View downloadView,
                                            String downloadLogoType,
                                            final ExportOptions options)
    {
        // Returns before any request when an argument is null; the row keeps whatever state the
        // caller drew.
        if (downloadLogoType == null || dossierItem == null || options == null)
        {
            return;
        }

        Project session = getSession(MstrApplication.getInstance().getServerInfo(),
                dossierItem.getProjectID());
        try
        {
            // The item is registered before the request, because the response handler starts an
            // export only while this entry is still present.
            DossierDownloadManager.dossierLabels.put(dossierItem, options.getDownloadFormat());

            // If this call throws InfrastructureException, the catch below removes the entry and
            // redraws the row with state 0, which shows the normal icon.
            RequestHelper.mobileDuplicateMessage(MstrApplication.getInstance(), session, dossierItem.getDisplayId(), downloadLogoType, new SubmitTransactions.ResponseListener() {
                @Override
                public void returnResponse(String resp, boolean isSucess)
                {
                    // A success with an empty body is treated like a failure: the entry is removed
                    // and no export starts.
                    if (isSucess && !resp.isEmpty())
                    {
                        // Starts as an empty object, so unparsable JSON leaves the id empty and no
                        // export starts.
                        JSONObject jsonObject = new JSONObject();
                        try
                        {
                            jsonObject = new JSONObject(resp);
                        } catch (Exception e)
                        {
                        }
                        String duplicationId = jsonObject.optString("id", "");
                        // The entry is removed before the export starts, so a second response for
                        // the same item finds no entry and starts nothing.
                        if(!duplicationId.isEmpty() && DossierDownloadManager.dossierLabels.containsKey(dossierItem))
                        {
                            DossierDownloadManager.dossierLabels.remove(dossierItem);
                            DossierDownloadManager.getInstance().startExport(activity, duplicationId, dossierItem, options);
                        }
                    }else{
                        // A failure only drops the entry; the row is not redrawn here.
                        DossierDownloadManager.dossierLabels.remove(dossierItem);
                    }

                }

                @Override
                public void reportProgress(int prog)
                {

                }
            });
        }
        catch (InfrastructureException e)
        {
            DossierDownloadManager.dossierLabels.remove(dossierItem);
            updateExportViews(dossierItem, downloadView, 0, 0, options.getDownloadFormat());
        }
    }


    /**
     * The subject uses the guest string when there is no user or the user is a guest; otherwise it
     * uses the display name. The body is the formatted share text, a space, then the link.
     */
    public static void shareDossierLink(ServerConnection server, Activity activity, DossierDisplayInfo dossierDisplayInfo, List<EmbeddedBookmark> bookmarks) {
        if (server == null || activity == null || dossierDisplayInfo == null) {
            return;
        }

        String link = dossierDisplayInfo.getShareLink(bookmarks);

        User user = SessionUtils.getUserInfo(server);
        String userName = user == null || user.isGuest() ? activity.getString(R.string.GUEST_IN_SHARE_LINK) : user.getDisplayName();

        String title = String.format(activity.getString(R.string.YOU_ARE_INVITED_TO_X_), userName, dossierDisplayInfo.getName());

        StringBuilder body = new StringBuilder(String.format(activity.getString(R.string.SHARE_BODY),
                dossierDisplayInfo.getName()));
        body.append(" ").append(link);

        shareText(activity, title, body.toString());

    }

    /**
     * There are three outcomes. With no network, an alert's OK button redraws the row with state 0
     * and previous state 2 under "PDF". On a non-Wi-Fi connection, the export waits for the user
     * to confirm. On Wi-Fi, it starts at once. Both starting paths draw state 1 with progress 0
     * before the duplicate request.
     */
    public static void requestExport(final Activity activity, final DossierItem item, final View downloadView, final String downloadLogoType, final ExportOptions options) {
        ConnectivityManager connManager = (ConnectivityManager) activity
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null result counts as not being on Wi-Fi.
        final NetworkInfo wifiNetworkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // Cancel only closes the dialog; no view or export state changes.
        final DialogInterface.OnClickListener cancelExport = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        };

        if (!MstrApplication.getInstance().isNetworkReachable())
        {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
            alertDialogBuilder.setTitle(activity.getResources().getString(R.string.NO_CONNECTION));
            alertDialogBuilder.setMessage(activity.getResources().getString(R.string.NO_INTERNET_CONNECTION));
            alertDialogBuilder.setPositiveButton(activity.getResources().getString(R.string.OK), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    updateExportViews(item, downloadView, 0, 2, "PDF");
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
        else
        {
            //show dialog box only if the user is not on Wi-Fi
            if (wifiNetworkInfo == null || !wifiNetworkInfo.isConnected())
            {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                // The PDF-specific title is used only when the format equals "PDF" exactly,
                // including case.
                alertDialogBuilder
                        .setTitle(activity.getResources().getString(options.getDownloadFormat().equals("PDF") ? R.string.CONNECT_OVER_LTE_PDF : R.string.CONNECT_OVER_LTE));
                alertDialogBuilder.setMessage(activity.getResources().getString(R.string.CONNECT_OVER_LTE_MESSAGE));
                alertDialogBuilder.setNegativeButton(activity.getResources().getString(R.string.CANCEL_UPPERCASE), cancelExport);
                alertDialogBuilder.setPositiveButton(activity.getResources().getString(R.string.OK), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        updateExportViews(item, downloadView, 1, 0, options.getDownloadFormat());
                        downloadDossierFile(activity, item, downloadView, downloadLogoType, options);
                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
            else
            {
                updateExportViews(item, downloadView, 1, 0, options.getDownloadFormat());
                downloadDossierFile(activity, item, downloadView, downloadLogoType, options);
            }
        }
    }

    /**
     * A single item reuses shareDossierLink. Several items are each written as a name line, then a
     * link made of server key + "/app/" + project id + "/" + target id + "/share", then a blank
     * line. For example, server key S, project P and target T give "S/app/P/T/share".
     */
    public static void shareDossiers(ServerConnection server, Activity activity, List<DossierItem> items) {
        if (server == null || activity == null || items == null || items.size() == 0) {
            return;
        }
        if (items.size() == 1) {
            DossierItem dossier = items.get(0);
            shareDossierLink(server, activity, new DossierDisplayInfo(dossier, null), null);
            return;
        }


        User user = SessionUtils.getUserInfo(server);
        String userName = user != null ? user.getDisplayName() : null;

        String serverAddr = server.getServerKey();

        StringBuilder body = new StringBuilder(activity.getString(R.string.MULTIPLE_SHARE_BODY));
        for (DossierItem item : items) {
            body.append(item.getName())
                    .append("\n")
                    .append(serverAddr)
                    .append("/app/")
                    .append(item.getProjectID())
                    .append('/')
                    .append(item.getTargetID())
                    .append('/')
                    .append("share")
                    .append("\n")
                    .append("\n");
        }

        String title = String.format(activity.getString(R.string.MULTIPLE_SHARE_SUBJECT), userName);

        shareText(activity, title, body.toString());
    }


    /**
     * currentState chooses what the row shows. State 1 shows the in-progress square and bar, with
     * previousState used as the bar's progress. State 4 shows the done icon, and so does
     * previousState 3 when the file cache reports a non-zero status. Any other case shows the
     * normal icon. The "PDF" format drives the pdf_ views plus the export label and spinner; any
     * other format drives the mstr_ views.
     */
    public static void updateExportViews(DossierItem dossierItem, View downloadView,
                                         int currentState, int previousState, String downloadLogoType)
    {
        if (downloadView != null)
        {
            CircleProgressBar addLibBar = (CircleProgressBar) downloadView
                    .findViewById(R.id.mstr_downloading_circle);
            CircleProgressBar downloadPDFBar = (CircleProgressBar) downloadView
                    .findViewById(R.id.pdf_downloading_circle);

            IconFontTextView addLibImage = (IconFontTextView) downloadView
                    .findViewById(R.id.mstr_normal_icon);
            IconFontTextView downloadPDFImage = (IconFontTextView) downloadView
                    .findViewById(R.id.pdf_normal_icon);

            IconFontTextView addLibImageDone = (IconFontTextView) downloadView
                    .findViewById(R.id.mstr_downloaded);
            IconFontTextView downloadPDFImageDone = (IconFontTextView) downloadView
                    .findViewById(R.id.pdf_downloaded);

            View addLibImageInProcess = downloadView
                    .findViewById(R.id.mstr_downloading_square);
            View downloadPDFImageInProcess = downloadView
                    .findViewById(R.id.pdf_downloading_square);

            TextView exportLabel = (TextView) downloadView
                    .findViewById(R.id.tv_export_pdf);

            ProgressBar exportProgress = (ProgressBar) downloadView
                    .findViewById(R.id.pb_loading_export);

            FrameLayout exportFacade = (FrameLayout) downloadView
                    .findViewById(R.id.fl_export);

            // Sync current export state with download cache
            int downloadCache = FileManager.getCacheStatus(dossierItem, downloadLogoType.toLowerCase());
            if (downloadLogoType.equals("PDF"))
            {
                // Hides all four PDF icons first so that only the branch below decides what shows;
                // the reset is skipped if any of them is missing from the layout.
                if (!(downloadPDFImageInProcess == null ||
                        downloadPDFBar == null || downloadPDFImage == null || downloadPDFImageDone == null))
                {

                    downloadPDFImage.setVisibility(View.INVISIBLE);
                    downloadPDFImageInProcess.setVisibility(View.INVISIBLE);
                    downloadPDFImageDone.setVisibility(View.INVISIBLE);
                    downloadPDFBar.setVisibility(View.INVISIBLE);
                }

                if (currentState == 1)
                {
                    if (!(downloadPDFImageInProcess == null || downloadPDFBar == null)) {
                        downloadPDFImageInProcess.setVisibility(View.VISIBLE);
                        downloadPDFBar.setVisibility(View.VISIBLE);
                        downloadPDFBar.setProgress(previousState);
                    }
                    // While exporting, the spinner replaces the export label and the container is
                    // dimmed to 0.4 alpha; the other branches restore 1.
                    if ((exportProgress != null && exportLabel != null)) {
                        exportProgress.setVisibility(View.VISIBLE);
                        exportLabel.setVisibility(View.GONE);
                        exportFacade.setAlpha(0.4f);
                    }
                }
                else if (currentState == 4
                        || (previousState == 3 && downloadCache != 0))
                {
                    if (!(downloadPDFImageDone == null || downloadPDFBar == null ))
                    {
                        downloadPDFImageDone.setVisibility(View.VISIBLE);
                        downloadPDFBar.setVisibility(View.INVISIBLE);
                    }

                    if (exportProgress != null && exportLabel != null)
                    {
                        exportProgress.setVisibility(View.GONE);
                        exportLabel.setVisibility(View.VISIBLE);
                        exportFacade.setAlpha(1f);
                    }
                }
                else
                {
                    // Reached, for example, for state 0 after a failed request, or for state 3
                    // when nothing is cached.
                    if (downloadPDFImage != null)

                    {
                        downloadPDFImage.setVisibility(View.VISIBLE);
                    }

                    if (exportProgress != null && exportLabel != null)
                    {
                        exportProgress.setVisibility(View.GONE);
                        exportLabel.setVisibility(View.VISIBLE);
                        exportFacade.setAlpha(1f);
                    }
                }
            }
            else
            {
                // Unlike the PDF branch, this branch changes nothing unless all four library views
                // exist.
                if (!(addLibImage == null || addLibImageInProcess == null
                        || addLibImageDone == null || addLibBar == null))
                {

                    addLibImage.setVisibility(View.INVISIBLE);
                    addLibImageInProcess.setVisibility(View.INVISIBLE);
                    addLibImageDone.setVisibility(View.INVISIBLE);
                    addLibBar.setVisibility(View.INVISIBLE);


                    if (currentState == 1)
                    {
                        addLibImageInProcess.setVisibility(View.VISIBLE);
                        addLibBar.setVisibility(View.VISIBLE);
                        addLibBar.setProgress(previousState);

                    }
                    else if (currentState == 4 || (previousState == 3 && downloadCache != 0))
                    {
                        addLibImageDone.setVisibility(View.VISIBLE);
                        addLibBar.setVisibility(View.INVISIBLE);
                    }
                    else
                    {
                        addLibImage.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the exported file's path as app file path / server id / user id / FileManager key
     * of project and dossier / built file name. It does nothing if any of the six extras is
     * missing.
     */
    private static void openDownloadedDossier(Activity activity, Intent intent)
    {
        String projectId = intent.getStringExtra("projectId");
        String dossierId = intent.getStringExtra("dossierId");
        String downloadFormat = intent.getStringExtra("downloadFormat");
        String dossierName = intent.getStringExtra("dossierName");
        String serverId = intent.getStringExtra("serverId");
        String userId = intent.getStringExtra("userId");
        String filePath = null;

        if (projectId != null && dossierId != null && downloadFormat != null && dossierName != null && serverId != null && userId != null)
        {
            String dir = MstrApplication.getInstance().getMstrFilePath() + File.separator + serverId + File.separator + userId;

            filePath = dir + File.separator + FileManager.buildKey(projectId, dossierId) + File.separator
                    + FileManager.buildFileName(dossierName, dossierId, downloadFormat.toLowerCase(), false);
            if (filePath != null)
            {
                // A ShareViaNotificationActivity is replaced by the app's current activity before
                // the file is opened.
                if (activity instanceof ShareViaNotificationActivity) {
                    activity = MstrApplication.getInstance().getCurrentActivity();
                }
                ShareHelper.openFile(activity, downloadFormat, filePath);
                // Mark the download as read
                DownloadNotification download = DownloadNotification.findDownload(dossierId, downloadFormat);
                if (download != null)
                {
                    download.setRead(true);
                    DownloadNotification.upsert(download, false);
                    DossierDownloadManager.getInstance().updateLibraryItem(activity, dossierId, download, false);
                }
            }
        }

    }

    /**
     * Looks up the project with this id on the given server in the app configuration.
     */
    private static Project getSession(ServerConnection server, String projectId){
        return MstrApplication.getInstance().getAppConfig().findObjectInServer(server, projectId);
    }

    public static void openExportedFile(Activity activity, String downloadFormat, DossierItem dossierItem) {
        String filePath = FileManager.getFilePath(dossierItem, downloadFormat.toLowerCase());
        openFile(activity, downloadFormat, filePath);

    }

    /**
     * Does nothing for a null or finishing activity. An existing file opens the share dialog,
     * unless the OpenIn feature is disabled, in which case a toast is shown instead. A missing
     * file posts a FILE_NOT_EXIST toast to the UI thread.
     */
    public static void openFile(Activity activity, String downloadFormat, String filePath)
    {
        if (activity != null && !activity.isFinishing())
        {
            File file = FileUtils.getValidFile(filePath);
            if (file != null && file.exists())
            {

                if (!MstrApplication.getInstance().getProcessMode().isFeatureEnabled(RestrictedFeature.OpenIn))
                {
                    SafeToast.makeText(activity,
                            R.string.FEATURE_NOT_AVAILABLE_MSG, Toast.LENGTH_SHORT).show();
                    return;
                }

                ShareDialog dlg = new ShareDialog(activity, false);
                List<ShareDialog.ShareItem> list = new ArrayList<>();
                ShareDialog.ShareItem item = new ShareDialog.ShareItem();
                item.filePath = filePath;
                item.contentType = downloadFormat;
                list.add(item);

                // The open-in option is enabled only when the content type is "mstr", compared
                // without case.
                dlg.setOpenInEnabled("mstr".equalsIgnoreCase(item.contentType));
                dlg.setItems(list);
                dlg.showShareDialog();
            }
            else
            {
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The toast uses the application instance when there is one, and falls
                        // back to the activity's application context.
                        if (MstrApplication.getInstance() != null)
                        {
                            SafeToast.makeText(MstrApplication.getInstance(), MstrApplication
                                    .getInstance().getResources()
                                    .getString(R.string.FILE_NOT_EXIST), Toast.LENGTH_SHORT)
                                    .show();
                        }
                        else
                        {
                            SafeToast.makeText(activity.getApplicationContext(),
                                    activity.getResources().getString(R.string.FILE_NOT_EXIST),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }

        }
    }

    /**
     * Handles two actions and ignores any others. "CancelMSTRDownloadNotification" cancels the
     * download whose id is in "notificationId", or id 0 if that extra is absent.
     * "MSTROpenCustomShareWindow" decodes the file's server and opens the file.
     */
    public static void handleNotificationIntent(Activity activity, Intent intent) {
        if (intent != null && activity != null && intent.getAction() != null) {
            if (intent.getAction().equals("CancelMSTRDownloadNotification"))
            {
                int id = intent.getIntExtra("notificationId", 0);
                DossierDownloadManager.cancelDownload(id);
            }
            else if (intent.getAction().equals("MSTROpenCustomShareWindow"))
            {
                final String encodedServer = intent.getStringExtra("server");
                final String server = DossierLink.decodeUrl(encodedServer);

                ServerConnection connectServer = ServerConnection.fromName(server);
                ServerConnection appServer = MstrApplication.getInstance().getServerInfo();
                // The file opens in place when no app server is set, the file's server is the same
                // connection, or server switching is disabled; otherwise the app restarts on the
                // file's server.
                if (appServer == null ||
                        appServer.isSameConnection(connectServer) ||
                        MstrApplication.isServerSwitchDisabled()) {// open the downloaded file within the app
                    openDownloadedDossier(activity, intent);

                } else {
                    String downloadFormat = intent.getStringExtra("downloadFormat");

                    openStartupWithServer(activity, connectServer, downloadFormat, server);
                }
            }
        }
    }

    /**
     * Adds the server to the app configuration, starts MstrStartupActivity in a new, cleared task
     * with the file type and the wrapped URL, and finishes the calling activity.
     */
    private static void openStartupWithServer(Activity activity, ServerConnection server, String downloadFormat, String url) {
        MstrApplication.getInstance().getAppConfig().addServer(server, false);
        Intent successIntent = new Intent(activity, MstrStartupActivity.class);
        successIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        successIntent.putExtra("FileType", downloadFormat);
        successIntent.setData(Uri.parse(DossierNames.wrapUrl(url)));
        activity.startActivity(successIntent);
        activity.finish();
    }
}
