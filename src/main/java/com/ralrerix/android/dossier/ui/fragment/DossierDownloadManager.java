/*
 * Runs dossier exports as parallel PdfExportTask requests and mirrors their progress in three
 * places: a system notification, the notification side panel, and the library or viewer screen
 * that shows the dossier. startExport sets currentDossier before addDownloadNotification, which
 * reserves the lowest free notification id below 10000. That method records the task in both
 * static maps, and the RequestListener callbacks later look the task up by that id. Progress
 * updates the notification percentage, a progress of -1 switches to a finished notification with a
 * share intent, and a failure cancels the notification and shows an error dialog chosen by status
 * code. cancelNotification and cancelDownload free an id by removing its pendingDownloads entry.
 */
package com.ralrerix.android.dossier.ui.fragment;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.PopupWindow;

import androidx.fragment.app.FragmentActivity;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.cache.NotificationController;
import com.ralrerix.android.cache.NotificationHelper;
import com.ralrerix.android.cache.SessionUtils;
import com.ralrerix.android.collaboration.DownloadNotification;
import com.ralrerix.android.collaboration.OfflineItem;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.dossier.error.DossierErrorHandler;
import com.ralrerix.android.dossier.error.ErrorAction;
import com.ralrerix.android.dossier.error.ErrorMessage;
import com.ralrerix.android.dossier.error.ErrorServer;
import com.ralrerix.android.dossier.model.DossierItem;
import com.ralrerix.android.dossier.model.User;
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity;
import com.ralrerix.android.dossier.ui.activity.ShareViaNotificationActivity;
import com.ralrerix.android.dossier.ui.view.export.ExportOptions;
import com.ralrerix.android.dossier.ui.view.notification.NotificationSidePanel;
import com.ralrerix.android.infrastructure.ErrorDialogs;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.keyboard.UiThread;
import com.ralrerix.android.request.BaseRequestTask;
import com.ralrerix.android.request.PdfExportTask;
import com.ralrerix.android.request.RequestListener;
import com.ralrerix.android.resources.ColorRes;
import com.ralrerix.android.resources.DrawableIds;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.share.ShareHelper;
import com.ralrerix.android.ui.LinkDrillManager;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.activity.MstrActivity;
import com.ralrerix.android.ui.activity.OptionsPopupActivity;
import com.ralrerix.android.ui.dialog.DialogFactory;
import com.ralrerix.android.ui.view.RSDActionBarView;
import com.ralrerix.android.utils.ErrorEmailHelper;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DossierDownloadManager implements RequestListener{

    /**
     * Keyed by notification id. Each value holds "dossier", "service" and "notificationBuilder"
     * entries, and a missing key makes every progress and finish update for that id return early.
     */
    public static ConcurrentHashMap<Integer, HashMap<String, Object>> pendingDownloads = new ConcurrentHashMap<>();
    /**
     * A task that has no entry here is ignored by onRequestProgress. The entry is removed on
     * success and on cancelDownload, and handleDownloadFailure removes it when the task was still
     * mapped.
     */
    public static ConcurrentHashMap<PdfExportTask, Integer> serviceNotificationIds = new ConcurrentHashMap<>();// service -> notificationID
    public static HashMap<DossierItem, String> dossierLabels = new HashMap<>();

    /**
     * Overwritten by each startExport. The progress notification's title and the pending entry
     * read this field; the finished notification reads the dossier kept in the pending entry.
     */
    private DossierItem currentDossier;
    /**
     * Only one callback is held, replaced by each setCallback. It runs on the UI thread after a
     * successful export and receives the export's download format.
     */
    private DownloadCallback callback;

    public interface DownloadCallback {
        void onDownloadFinished(String downloadFormat);
    }

    private static DossierDownloadManager instance;

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static DossierDownloadManager getInstance() {
        if (instance == null) {
            instance = new DossierDownloadManager();
        }
        return instance;
    }

    public void setCallback(DownloadCallback callback) {
        this.callback = callback;
    }

    /**
     * Removing the pendingDownloads entry frees the id, so the next addDownloadNotification slot
     * search can reuse it.
     */
    public static void cancelNotification(int id) {
        NotificationManager nm = (NotificationManager) MstrApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(id);
        pendingDownloads.remove(id);
    }

    public DownloadCallback getCallback() {
        return callback;
    }

    /**
     * currentDossier must be set first because addDownloadNotification reads it for the progress
     * title and the pending entry. The task starts before the notification is registered, so a
     * progress callback that arrives before registration finds no id and is dropped. The export
     * record then goes to the side panel with toRemove false, which inserts it or updates the
     * matching entry.
     */
    public void startExport(final Activity activity, String exportFormat, DossierItem dossier, ExportOptions exportOption) {
        this.currentDossier = dossier;
        PdfExportTask service = new PdfExportTask(activity, dossier, exportFormat, "application/octet-stream", exportOption);
        service.createCacheRecord();
        service.setListener(this);
        service.executeParallel();

        addDownloadNotification(service);

        updateDossierItem(activity, dossier, service.getExportRecord(), false);
    }

    /**
     * Unmaps and cancels the notification only if the task still has an id, then refreshes the
     * side panel entry. The dialog and the viewer event 2 at 100 run on the UI thread because both
     * touch views.
     */
    private void handleDownloadFailure(BaseRequestTask exportTask, InfrastructureException error) {
        if (serviceNotificationIds.containsKey(exportTask)) {
            cancelNotification(serviceNotificationIds.get(exportTask));
            serviceNotificationIds.remove(exportTask);
        }

        // Only PdfExportTask requests are passed in here, both from this listener and from
        // cancelAllDownloads.
        final PdfExportTask service = ((PdfExportTask) exportTask);
        final Activity activity = service.getActivity();
        updateDossierItem(activity, service.getDossierInfo(), service.getExportRecord(), false);
        UiThread.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // show error dialog
                showErrorDialog(error, activity);
                String dossierId = service.getDossierInfo().getTargetID();
                // dispatch event to web to show error msg
                dispatchProgressToViewer(activity, 2, 100, service.getDownloadFormat(), dossierId);
            }
        });
    }

    public void addDownloadNotification(PdfExportTask service) {
        // Slot search takes the smallest id with no pending entry. For example, with 0 and 1 in
        // use and 2 free, it takes 2. If all 10000 ids are in use, nothing is registered, and the
        // progress call below targets id 0.
        int notificationID = 0;
        boolean slotFound = false;
        for (int i = 0; i < 10000; i++)  //max 10000 request
        {
            if (!pendingDownloads.containsKey(i)) {
                notificationID = i;
                slotFound = true;
                break;
            }
        }

        if (slotFound) {
            //create a new notification
            Notification.Builder builder = new Notification.Builder(MstrApplication.getInstance())
                    .setContentTitle(currentDossier.getName());

            // add cancel button
            builder.addAction(new Notification.Action.Builder(
                            ColorRes.color_hint, MstrApplication.getInstance().getString(StringResourceIds.CANCEL),
                            createActionPendingIntent(MstrApplication.getInstance(), "CancelMSTRDownloadNotification", notificationID)).build());
            NotificationHelper.applyIconAndChannel(MstrApplication.getInstance(), builder, false);

            // Registered only after the builder exists, because progress callbacks read the
            // builder from the pending entry for this id.
            serviceNotificationIds.put(service, notificationID);

            // create pending Downloads
            HashMap<String, Object> pendingDownloadInfo = new HashMap<>();
            pendingDownloadInfo.put("dossier", currentDossier);
            pendingDownloadInfo.put("service", service);
            pendingDownloadInfo.put("notificationBuilder", builder);
            pendingDownloads.put(notificationID, pendingDownloadInfo);
        }
        // Posts the notification at 0% right away; the call is a no-op when no entry exists for
        // the id.
        updateNotificationProgress(0, 0, notificationID);
    }

    /**
     * Looks for the share popup that belongs to the activity type: the web fragment's share panel
     * in the library, or the action bar popup in the viewer. It returns false for any other
     * activity or when no popup exists.
     */
    private boolean isShareWindowShowing(Activity activity) {
        if (activity instanceof DossierLibraryActivity) {
            DossierWebFragment webFragment = this.getWebFragment(activity);
            PopupWindow sharePopupWindow = null;
            if (webFragment != null) {
                sharePopupWindow = webFragment.getSharePanel();
            }
            return sharePopupWindow != null && sharePopupWindow.isShowing();

        } else if (activity instanceof DocumentViewerActivity) {
            RSDActionBarView actionbarView = ((DocumentViewerActivity) activity).getActionBarView();
            if (actionbarView != null) {
                PopupWindow sharePopupWindow = actionbarView.getSharePopupWindow();
                return sharePopupWindow != null && sharePopupWindow.isShowing();
            }
        }
        return false;
    }

    /**
     * Joins the server key, "app", project id, target id and format with slashes. For example,
     * server key K, project P1, target D1 and format PDF give "K/app/P1/D1/PDF".
     */
    private String buildServerUrl(String format, DossierItem dossier){
        return MstrApplication.getInstance().getServerInfo().getServerKey()
                + "/app/"
                + dossier.getProjectID()
                + "/"
                + dossier.getTargetID()
                + "/"
                + format;
    }

    /**
     * Replaces the progress builder with a fresh one for the finished state. It returns early when
     * the entry is gone, for instance after cancelDownload, or when the task is not a
     * PdfExportTask.
     */
    public void showDownloadFinishedNotification(BaseRequestTask service, int notificationId) {
        HashMap<String, Object> pendingDownloadInfo = pendingDownloads.get(notificationId);
        if (pendingDownloadInfo == null || !(service instanceof PdfExportTask)) {
            return;
        }
        Notification.Builder builder = new Notification.Builder(MstrApplication.getInstance());
        DossierItem dossier = (DossierItem) pendingDownloadInfo.get("dossier");
        Activity activity = ((PdfExportTask) service).getActivity();
        NotificationHelper.applyIconAndChannel(activity, builder, false);

        // only add a full screen intent when the share window is not already visible to the user
        if (!isShareWindowShowing(activity)) {
            // The full screen intent opens DossierLibraryActivity with the finish action and this
            // notification id.
            builder.setFullScreenIntent(createActionPendingIntent(MstrApplication.getInstance(), "MSTRDownloadNotificationFinish", notificationId), false);
        }

        String title;
        Context context = activity;
        // The activity can be null, so resources then come from the application context.
        if (activity == null) {
            context = MstrApplication.getInstance().getAppContext();
        }
        String downloadFormat = ((PdfExportTask) service).getDownloadFormat();
        // "PDF" uses its own title string, and every other format uses the other one. For name
        // "Sales" and format "PDF", the argument is "Sales pdf".
        if (downloadFormat.equals("PDF")) {
            title = String.format(
                    context.getResources().getString(StringResourceIds.DOWNLOAD_SYSTEM_NOTIFICATION_TITLE_PDF),
                    dossier.getName() + " " + downloadFormat.toLowerCase());
        } else {
            title = String.format(
                    context.getResources().getString(StringResourceIds.DOWNLOAD_SYSTEM_NOTIFICATION_TITLE_MSTR),
                    dossier.getName() + " " + downloadFormat.toLowerCase());
        }

        // From N on, the formatted title is the content title. Earlier versions show a generic
        // title with the formatted one as the text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setContentTitle(title);
        } else {
            builder.setContentTitle(context.getResources().getString(StringResourceIds.DOWNLOAD_SYSTEM_NOTIFICATION_TITLE_2))
                    .setContentText(title);
        }

        // The pending entry now holds the finished builder, so any later
        // updateNotificationProgress for this id builds from it.
        pendingDownloadInfo.put("notificationBuilder", builder);
        pendingDownloads.put(notificationId, pendingDownloadInfo);

        // show share sheet activity
        ServerConnection server = MstrApplication.getInstance().getServerInfo();
        User user = SessionUtils.getUserInfo(server);
        Intent openShareWindowIntent = new Intent(MstrApplication.getInstance(), ShareViaNotificationActivity.class);
        openShareWindowIntent.setAction("MSTROpenCustomShareWindow");
        openShareWindowIntent.putExtra("notificationId", notificationId);
        openShareWindowIntent.putExtra("downloadFormat", ((PdfExportTask) service).getDownloadFormat());
        openShareWindowIntent.putExtra("dossierId", dossier.getTargetID());
        openShareWindowIntent.putExtra("projectId", dossier.getProjectID());
        openShareWindowIntent.putExtra("dossierName", dossier.getName());
        // Server and user ids are added only when both are known; the other extras are always set.
        if (server != null && user != null) {
            openShareWindowIntent.putExtra("serverId", server.computeKey());
            openShareWindowIntent.putExtra("userId", user.getUserId());
        }
        openShareWindowIntent.putExtra("server", buildServerUrl(downloadFormat, dossier));
        // The notification id as request code with FLAG_CANCEL_CURRENT keeps each download's share
        // intent separate and replaces an older intent for the same id.
        PendingIntent pending = PendingIntent.getActivity(MstrApplication.getInstance(), notificationId, openShareWindowIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentIntent(pending);
        builder.setAutoCancel(true);
        NotificationManager nm = (NotificationManager) MstrApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(notificationId, builder.build());
    }

    /**
     * progress is a percentage from 0 to 100, and filesize is the remaining size already converted
     * by onRequestProgress. Ids with no pending entry are skipped.
     */
    public void updateNotificationProgress(int progress, float filesize, int notificationId) {
        if (!pendingDownloads.containsKey(notificationId)) {
            return;
        }
        Notification.Builder builder = (Notification.Builder) pendingDownloads.get(notificationId).get("notificationBuilder");

        String percentage = MstrApplication.getInstance().getResources().getString(StringResourceIds.REMAIN_SIZE, String.valueOf(filesize));
        String progressStr = MstrApplication.getInstance().getResources().getString(StringResourceIds.download_percentage, progress);
        builder.setProgress(100, progress, false);
        builder.setAutoCancel(true);
        // Both branches set the same info and text values; only the call order differs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setContentInfo(progressStr).setContentText(percentage);
        } else {
            builder.setContentText(percentage).setContentInfo(progressStr);
        }

        NotificationManager nm = (NotificationManager) MstrApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(notificationId, builder.build());
    }

    /**
     * A dossier or target id that is null leaves the side panel unchanged.
     */
    public void updateDossierItem(Activity activity, DossierItem dossier, DownloadNotification dl, boolean toRemove) {
        if (dossier == null || dossier.getTargetID() == null) {
            return;
        }

        updateLibraryItem(activity, dossier.getTargetID(), dl, toRemove);
    }

    /**
     * Works only on an OptionsPopupActivity that is not finishing and has a side panel. It finds
     * the first DownloadNotification with the same dossier id and download format, then inserts,
     * removes or updates depending on toRemove and whether a match exists.
     */
    public void updateLibraryItem(Activity activity, String targetId, DownloadNotification dl, boolean toRemove) {
        if (activity == null || activity.isFinishing() || !(activity instanceof OptionsPopupActivity)) {
            return;
        }

        NotificationController presenter = ((OptionsPopupActivity) activity).getPresenter();
        NotificationSidePanel notificationSidePanel = null;
        if (presenter != null) {
            notificationSidePanel = presenter.getPopup();
        }
        if (notificationSidePanel == null) {
            return;
        }

        List<OfflineItem> historyList = notificationSidePanel.getAdapter().getItems();
        int index = -1;
        for (int i = 0; i < historyList.size(); i++) {
            if (historyList.get(i) instanceof DownloadNotification) {
                DownloadNotification item = (DownloadNotification) historyList.get(i);
                // Dossier id and format together form the key, so PDF and another format of the
                // same dossier are separate entries.
                if (targetId.equals(item.getDossierId()) && dl.getDownloadFormat().equals(item.getDownloadFormat())) {
                    index = i;
                    break;
                }
            }
        }
        // Removing an absent entry does nothing. The insert path runs replaceItems on the calling
        // thread, while remove and change post to the UI thread.
        if (!toRemove && index < 0) {//add, insert
            historyList.add(0, dl);
            notificationSidePanel.getAdapter().replaceItems(historyList);
        } else if (toRemove && index >= 0) {//delete
            historyList.remove(index);
            final NotificationSidePanel panel = notificationSidePanel;
            final int position = index;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    panel.getAdapter().notifyItemRemoved(position);
                }
            });
        } else if (!toRemove && index >= 0) {//modify progress or status
            ((DownloadNotification)historyList.get(index)).setDownloadStatus(dl.getDownloadStatus());
            ((DownloadNotification)historyList.get(index)).setDownloadProgress(dl.getDownloadProgress());
            historyList.get(index).setRead(dl.isRead());
            final NotificationSidePanel panel = notificationSidePanel;
            final int position = index;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    panel.getAdapter().notifyItemChanged(position);
                }
            });
        }
    }

    /**
     * Builds an intent to DossierLibraryActivity that carries the notification id. With link drill
     * enabled it brings an existing activity to the front; otherwise it starts it as a new task.
     */
    protected PendingIntent createActionPendingIntent(Context context, String action, int notificationId) {
        Intent share = new Intent(context, DossierLibraryActivity.class);
        share.setAction(action);
        if(LinkDrillManager.INSTANCE.isLinkDrillEnabled()) {
            share.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }else {
            share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        share.putExtra("notificationId", notificationId);
        return PendingIntent.getActivity(context, notificationId, share, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * The start and end callbacks carry nothing this class needs.
     */
    @Override
    public void onRequestStart(BaseRequestTask r) {

    }

    @Override
    public void onRequestEnd(BaseRequestTask r) {

    }

    /**
     * Unmaps the task and saves its cache record. The finished notification is not shown here; it
     * comes from onRequestProgress when progress is -1. The UI thread then sends event 4 at 100 to
     * the visible screen and calls the callback.
     */
    @Override
    public void onRequestSucceeded(BaseRequestTask r, Object result) {
        if (serviceNotificationIds.containsKey(r)) {
            serviceNotificationIds.remove(r);
        }

        final PdfExportTask service = ((PdfExportTask) r);
        service.saveCacheRecord();

        updateDossierItem(service.getActivity(), service.getDossierInfo(), service.getExportRecord(), false);
        UiThread.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = service.getActivity();
                String dossierId = service.getDossierInfo().getTargetID();
                dispatchProgressToViewer(activity, 4, 100, service.getDownloadFormat(), dossierId);

                if (callback != null) {
                    callback.onDownloadFinished(service.getDownloadFormat());
                }
            }
        });
    }

    @Override
    public void onRequestFailed(BaseRequestTask r, final InfrastructureException error) {
        handleDownloadFailure(r, error);
    }

    @Override
    public void onRequestProgress(BaseRequestTask r, long progress, long total) {
        // Cancelled tasks, tasks without an id, and ids without a pending entry or dossier are all
        // ignored.
        if (r.isCancelled()) {
            return;
        }
        Integer notificationID = serviceNotificationIds.get(r);
        if (notificationID == null){
            return;
        }
        HashMap<String, Object> pendingDownloadInfo = DossierDownloadManager.pendingDownloads.get(notificationID);
        if (pendingDownloadInfo == null){
            return;
        }

        DossierItem dossier = (DossierItem) pendingDownloadInfo.get("dossier");
        if (dossier == null || dossier.getTargetID() == null) {
            return;
        }

        final PdfExportTask service = (PdfExportTask) r;
        final Activity activity = service.getActivity();
        String dossierId = service.getDossierInfo().getTargetID();
        DownloadNotification dl = service.getExportRecord();
        Runnable updateThread = null;
        // a progress of -1 marks the end of the download
        if (progress == -1L) {
            // Status 4 is recorded for the finish. When the share window is already open, the
            // record is marked read, and the file is opened and event 4 dispatched on the UI
            // thread instead of waiting for a tap.
            dl.setDownloadStatus(4);
            showDownloadFinishedNotification(r, notificationID);
            if (activity != null && isShareWindowShowing(activity)) {
                dl.setRead(true);
                updateThread = new Runnable() {
                    @Override
                    public void run() {
                        // open file through system share panel
                        ShareHelper.openExportedFile(activity, service.getDownloadFormat(), dossier);
                        dispatchProgressToViewer(activity, 4, 100, service.getDownloadFormat(), dossierId);
                    }
                };
            }
        } else {
            // Remaining size in MB, rounded to two decimals. With total 10485760 and progress
            // 5242880, the difference is 5242880, which gives 5120 after the long division by 1024
            // and 5.0 after dividing by 1024.0. The rounding step leaves 5.0, and the percent
            // below is 50.
            float filesize = Math.round((total - progress) / 1024L / 1024.0 * 100.0) / 100.0F;
            // A negative value, when progress exceeds total, is shown as 0.
            if (filesize < 0) {
                filesize = 0;
            }
            // An unknown or negative total is clamped to 0, which makes the percent 0 instead of
            // dividing by it.
            if (total < 0) {
                total = 0;
            }
            int percent = total <= 0 ? 0 : (int) (100d * progress / total);
            dl.setDownloadProgress(percent);
            updateNotificationProgress(percent, filesize, notificationID);
            // A copy of percent for use inside the Runnable.
            int finalPercent = percent;
            updateThread = new Runnable() {
                @Override
                public void run() {
                    // When neither the library nor the viewer shows this dossier, the side panel
                    // row is refreshed instead.
                    if (!dispatchProgressToViewer(activity, 1, finalPercent, service.getDownloadFormat(), dossierId)) {
                        updateDossierItem(activity, service.getDossierInfo(), service.getExportRecord(), false);
                    }
                }
            };
        }

        // The export record is stored after each progress step, before the UI work is queued.
        DownloadNotification.upsert(dl, false);

        if (updateThread != null) {
            UiThread.runOnUiThread(updateThread);
        }
    }

    /**
     * Only DossierLibraryActivity is searched, for the fragment tagged "DossierWeb"; every other
     * activity yields null.
     */
    public DossierWebFragment getWebFragment(Activity activity) {
        if (activity == null) {
            return null;
        }

        if (activity instanceof DossierLibraryActivity) {
            return (DossierWebFragment) (((DossierLibraryActivity) activity).getSupportFragmentManager()).findFragmentByTag("DossierWeb");
        }

        return null;
    }

    /**
     * Sends the event to whichever screen shows the dossier and returns true if at least one
     * screen received it. The caller uses false to fall back to the side panel.
     */
    private boolean dispatchProgressToViewer(Activity activity, int events, int progress, String downloadFormat, String dossierId) {
        boolean isVisible = false;
        if (activity != null && !activity.isFinishing()) {
            boolean isLibraryVisible = false;
            boolean isViewerVisible = false;

            DossierWebFragment webFragment = this.getWebFragment(activity);
            if (webFragment != null) {
                isLibraryVisible = true;
            }

            if (activity != null && activity instanceof DocumentViewerActivity) {
                isViewerVisible = true;
            }

            // with a dossier id, only the screen showing that dossier is updated
            if (dossierId != null && dossierId.length() > 0) {
                // With a dossier id, the library counts only when its fragment exists and is not
                // loaded, and the static currentDossier has this target id; a loaded fragment
                // never counts.
                if (webFragment != null && !webFragment.isLoaded()) {
                    DossierItem currentDossier = DossierWebFragment.currentDossier;
                    isLibraryVisible = currentDossier != null && currentDossier.getTargetID().equals(dossierId);
                } else {
                    isLibraryVisible = false;
                }
                // The viewer counts only when its current page key equals the dossier id.
                isViewerVisible = activity != null && activity instanceof DocumentViewerActivity &&
                        dossierId.equals(((DocumentViewerActivity) activity).getCurrentPageKey());
            }

            if (isLibraryVisible) {
                webFragment.updateShareItem(events, progress, downloadFormat);
                isVisible = true;
            }

            if (isViewerVisible) {
                ((DocumentViewerActivity) activity).updateSelection(events, progress, downloadFormat);
                isVisible = true;
            }
        }
        return isVisible;
    }

    /* cancel all active export requests and report them as failed */
    public void cancelAllDownloads(InfrastructureException error) {
        // handleDownloadFailure removes entries while this loop runs; the ConcurrentHashMap key
        // view tolerates that without throwing.
        Set<PdfExportTask> keys = ((AbstractMap<PdfExportTask, Integer>) serviceNotificationIds).keySet();
        // A null error becomes a generic 500, which showErrorDialog sends to reportServerError.
        if (error == null) {
            error = new InfrastructureException(MstrApplication.getInstance().getClientSettings(),
                    MstrApplication.getInstance().getServerInfo(), 500, 500, "Error");
        }
        for (PdfExportTask exportTask : keys) {
            exportTask.cancel();
            handleDownloadFailure(exportTask, error);
        }
    }

    /**
     * The task is unmapped before it is cancelled, so later progress callbacks for it return
     * early. The notification and its pending entry are removed even when no entry was found.
     */
    public static void cancelDownload(int notificationId) {
        if (pendingDownloads.containsKey(notificationId) && pendingDownloads.get(notificationId) != null) {
            PdfExportTask exportTask = (PdfExportTask) pendingDownloads.get(notificationId).get("service");
            serviceNotificationIds.remove(exportTask);
            exportTask.cancel();
        }

        cancelNotification(notificationId);
    }

    /**
     * Runs only for an MstrActivity that is not finishing. Statuses 202, 400 and 401 have their
     * own title and message, 500 goes to reportServerError, and any other status gets a generic
     * error that the checks below can refine.
     */
    public void showErrorDialog(InfrastructureException error, Context context) {
        if( !( context instanceof MstrActivity ) ) {
            return;
        }

        MstrActivity activity = (MstrActivity)context;
        if( activity.isFinishing() ) {
            return;
        }

        String title = "";
        String error_msg = "";
        switch (error.statusCode) {
            case 202:
                title = context.getResources().getString(StringResourceIds.DATA_NOT_AVAILABLE_TITLE);
                error_msg = context.getResources().getString(StringResourceIds.DATA_NOT_AVAILABLE_MESSAGE);
                break;
            case 400:
                title = context.getResources().getString(StringResourceIds.FAIL_TO_EXPORT_TITLE);
                error_msg = context.getResources().getString(StringResourceIds.FAIL_TO_EXPORT_MESSAGE);
                break;
            case 401:
                title = context.getResources().getString(StringResourceIds.UNAUTHORIZED_TITLE);
                error_msg = context.getResources().getString(StringResourceIds.UNAUTHORIZED_MESSAGE);
                break;
            case 500:
                reportServerError(error, activity);
                return;
            default:
                title = context.getResources().getString(StringResourceIds.OTHER_ERROR_TITLE);
                error_msg = context.getResources().getString(StringResourceIds.OTHER_ERROR_MESSAGE);
                // Checked in this order: socket timeout in the message, "timeout" in errorMessage,
                // a connect failure in the message, then "No address" or "Canceled". Timeouts
                // change only the message text, while the connection cases show the no-connection
                // dialog and skip the generic one.
                if (error.getMessage() != null && error.getMessage().contains("java.net.SocketTimeoutException")) {
                    error_msg = context.getResources().getString(StringResourceIds.TIMEOUT_DOWNLOAD_FILE);
                } else if (error.errorMessage != null && error.errorMessage.contains("timeout")) {
                    error_msg = context.getResources().getString(StringResourceIds.TIMEOUT_DOWNLOAD_FILE);
                } else if (error.getMessage() != null && error.getMessage().contains("java.net.ConnectException")) {
                    ErrorDialogs.showNoConnectionDialog(activity);
                    return;
                } else if (error.errorMessage != null && (error.errorMessage.contains("No address")
                        || error.errorMessage.contains("Canceled"))) {
                    ErrorDialogs.showNoConnectionDialog(activity);
                    return;
                }
                break;
        }

        // The cast holds because context passed the MstrActivity check above.
        DialogFactory.showDialog((FragmentActivity) context, title, error_msg,
                MstrApplication.getInstance().getResources().getDrawable(DrawableIds.server_error),
                MstrApplication.getInstance().getResources().getString(StringResourceIds.OK), "", null, null, null);
    }

    /**
     * Builds an ErrorMessage of type 1 whose details are the server message and hands it to the
     * activity's handler. The primary action emails the server name, error code and details, and
     * the retry action reopens the export UI for the library or the viewer.
     */
    private void reportServerError(InfrastructureException error, final MstrActivity activity) {
        if (error != null && activity != null) {
            final ErrorServer server = error.toErrorServer();
            ErrorMessage errorMessage = error.toErrorMessage();
            errorMessage.type = 1;
            errorMessage.details = server.getMessage();

            DossierErrorHandler dErrorHandler = activity.dErrorHandler;
            dErrorHandler.handleError(errorMessage, new DossierErrorHandler.ErrorActionListener() {
                @Override
                public void onPrimaryAction(ErrorAction action) {
                    String Subject = activity.getString(StringResourceIds.PDF_EXPORT_SERVICE_STOPPED_SUBJECT);
                    ServerConnection serverConnection = MstrApplication.getInstance().getServerInfo();
                    String message = String.format(activity.getResources().getString(StringResourceIds.SERVER_NAME), serverConnection.getName()) + "\n" +
                            String.format(activity.getResources().getString(StringResourceIds.ERROR_CODE), server.getCode()) + "\n" +
                            String.format(activity.getResources().getString(StringResourceIds.ERROR_DETAILS), server.getMessage());
                    ErrorEmailHelper.sendEmail(activity, Subject, message);
                }

                @Override
                public void onSecondaryAction(ErrorAction action) {
                }

                @Override
                public void onRetryAction(ErrorAction action) {
                    if (activity instanceof DossierLibraryActivity) {
                        ((DossierLibraryActivity) activity).resumeWebDialog();
                    } else if (activity instanceof DocumentViewerActivity) {
                        ((DocumentViewerActivity) activity).showSharePopup();
                    }
                }
            });
        }
    }

}
