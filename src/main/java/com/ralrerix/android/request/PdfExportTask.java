/*
 * Exports a dossier as PDF or in the alternative document format, then downloads the result to a
 * file under the dossier's path. The constructor builds a DownloadNotification record only when a
 * dossier and session key are given, and cancel, startExport and notifyFailure all use that
 * record. startExport marks the record with status 1, registers the task in activeExports under
 * target id plus format, and queues the task. A 202 reply clears deliverResults, and notifySuccess
 * then calls startExport again instead of finishing. Any other reply is written through a temp
 * file, and the record ends with status 4 on success, 2 on failure, or 3 on cancel.
 */
package com.ralrerix.android.request;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.google.common.io.Files;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.keyboard.TaskExecutor;
import com.ralrerix.android.keyboard.UiThread;
import com.ralrerix.android.collaboration.DownloadNotification;
import com.ralrerix.android.cache.FileManager;
import com.ralrerix.android.dossier.collaboration.cache.CollaborationCacheDatabase;
import com.ralrerix.android.dossier.model.DossierItem;
import com.ralrerix.android.dossier.model.CacheRecord;
import com.ralrerix.android.dossier.ui.view.export.ExportOptions;
import com.ralrerix.android.dossier.ui.view.export.PdfOptions;
import com.ralrerix.android.dossier.ui.view.export.PdfOptionsJson;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.utils.FileUtils;
import com.ralrerix.android.utils.logging.MstrLog;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;
import com.ralrerix.android.utils.logging.PerfTimer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

@MSTRLogInclude(tag = MSTRLogFeature.Export_PDF_MSTR)
public class PdfExportTask extends BaseRequestTask {

    /**
     * Download is written to tempFile and moved to targetFile only once the stream ends.
     */
    private File tempFile;
    private File targetFile;
    private String sessionKey;
    private String mimeType = "application/json";
    /**
     * Stays null when the dossier has no target id.
     */
    private String fileName;
    private DossierItem dossierInfo;
    /**
     * Held weakly so the task does not keep the activity alive; the space dialog uses the current
     * activity instead.
     */
    private WeakReference<Activity> activityRef;
    private ExportOptions exportOptions;
    private DownloadNotification exportRecord;
    private CacheRecord cacheRecord;

    /**
     * Shared across all tasks and keyed by target id plus format, e.g. "ABC" + "PDF" gives
     * "ABCPDF". Entries are removed on success and on failure.
     */
    public static ConcurrentHashMap<String, PdfExportTask> activeExports = new ConcurrentHashMap<>();

    public PdfExportTask(Activity activity, DossierItem dossier, String sessionKey, String mimeType, ExportOptions options) {
        this.activityRef = new WeakReference<>(activity);
        this.dossierInfo = dossier;
        this.sessionKey = sessionKey;
        this.mimeType = mimeType;
        this.exportOptions = options;
        if (this.dossierInfo != null && sessionKey != null) {
            if (this.dossierInfo.getTargetID() != null) {
                // The file name takes the download format in lower case, e.g. "PDF" becomes "pdf".
                this.fileName = FileManager.getFileName(dossierInfo, options.getDownloadFormat().toLowerCase());
            }
            setProjectName(dossierInfo.getProjectID());
            exportRecord = buildExportRecord();
        }
    }

    private DownloadNotification buildExportRecord() {
        DownloadNotification exportRecord = new DownloadNotification(new JSONObject());
        exportRecord.setDossierId(dossierInfo.getTargetID());
        exportRecord.setProjectId(dossierInfo.getProjectID());
        exportRecord.setDossierName(dossierInfo.getName());
        exportRecord.setRead(false);
        exportRecord.setInstanceId(sessionKey);
        exportRecord.setDownloadProgress(0);
        exportRecord.setDownloadFormat(exportOptions.getDownloadFormat());
        exportRecord.setResponseContentType(this.mimeType);
        exportRecord.setDossier(MstrApplication.getInstance().getServerInfo());
        return exportRecord;
    }

    private String buildExportOptionsJson() {
        // Only reached for the "PDF" format, where exportOptions must be a PdfOptions for this
        // cast to succeed.
        PdfOptions exportOptions = (PdfOptions) this.exportOptions;
        return PdfOptionsJson.INSTANCE.toJson(exportOptions);
    }

    private RequestBody buildRequestBody() {
        return RequestBody.create(MediaType.parse("application/json"), buildExportOptionsJson());
    }

    @Override
    public void cancel() {
        super.cancel();
        MstrLog.fine("Export PDF/MSTR File canceled.");
        // Status 3 marks the record as cancelled, and notifyFailure later keeps it rather than
        // overwriting it with 2.
        exportRecord.setDownloadStatus(3);
        DownloadNotification.upsert(exportRecord, false);
    }

    public void showInsufficientSpaceDialog(final long requiredSpace, final long freeSpace) {
        UiThread.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = MstrApplication.getInstance().getCurrentActivity();
                if (activity == null || activity.isFinishing())
                    return;

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                // Sizes are shown in whole megabytes by integer division, e.g. 5,242,880 bytes
                // shows "5MB." and anything under 1 MiB shows "0MB.".
                String message = activity.getResources().getString(StringResourceIds.NOT_ENOUGH_SPACE_MESSAGE_FIRST_PART)
                        + String.valueOf(requiredSpace / 1024 / 1024) + "MB."
                        + activity.getResources().getString(StringResourceIds.NOT_ENOUGH_SPACE_MESSAGE_SECOND_PART)
                        + String.valueOf(freeSpace / 1024 / 1024) + "MB.";
                builder.setTitle(activity.getResources().getString(StringResourceIds.NOT_ENOUGH_SPACE_TITLE));
                builder.setMessage(message);
                builder.setNegativeButton(activity.getResources().getString(StringResourceIds.CANCEL_UPPERCASE), listener);
                builder.setPositiveButton(activity.getResources().getString(StringResourceIds.OK), listener);

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });
    }

    @Override
    protected Object parseResponse(Response<ResponseBody> response) throws Exception {
        Object ret = null;
        if (response != null && response.body() != null) {
            PerfTimer.endTimer(MSTRLogFeature.Export_PDF_MSTR.name, "Server Execution Request");
            PerfTimer.startTimer(MSTRLogFeature.Export_PDF_MSTR.name, "Data Download");

            // A 202 reply carries no file, so deliverResults is cleared and the status code is
            // returned, making notifySuccess restart the export.
            if (response.code() == 202) {
                deliverResults = false;
                ret = response.code();
            } else {
                // Despite its name, requiredSpace holds the free storage reported by the
                // application, while freeSpace holds the Content-Length header.
                long requiredSpace = MstrApplication.getInstance().getFreeStorageSpace();
                long freeSpace = 0;
                try {
                    freeSpace = Integer.valueOf(response.headers().get("Content-Length"));
                }
                catch (Exception e){
                    // An unparsable or missing Content-Length leaves freeSpace at 0, which passes
                    // the check below whenever free storage is positive.
                    Log.e("MSTRFileDownloadService", e.toString());
                }
                // The download needs at least twice the file size of free storage
                if (2 * freeSpace < requiredSpace) {
                    if (!writeResponseToFile(response.body())) {
                        return null;
                    }
                } else {
                    // Passes Content-Length as requiredSpace and free storage as freeSpace, so the
                    // dialog shows them under those labels.
                    onInsufficientStorage(freeSpace, requiredSpace);
                    return null;
                }
                PerfTimer.endTimer(MSTRLogFeature.Export_PDF_MSTR.name, "Data Download");
                // The returned value is the HTTP status code, not the file; the file lives at
                // targetFile.
                ret = response.code();
            }
        }
        return ret;
    }

    public void startExport() {
        // Set before queuing so that a later successful download finishes through notifySuccess
        // instead of restarting.
        deliverResults = true;
        exportRecord.setDownloadStatus(1);
        exportRecord.setCreateTime(new Date(System.currentTimeMillis()));
        DownloadNotification.upsert(exportRecord, false);
        // Registration happens before execution, so a failure during the run can already remove
        // the entry.
        activeExports.put(dossierInfo.getTargetID() + this.exportOptions.getDownloadFormat(), this);

        TaskExecutor.execute(this);
        PerfTimer.setTimerInfo(MSTRLogFeature.Export_PDF_MSTR.name, String.format("File name[%s], %s",
                dossierInfo == null ? "" : dossierInfo.getName(),
                "format[" + this.exportOptions.getDownloadFormat() + "], range["
                        + this.exportOptions.getDownloadRange() + "]"));
        PerfTimer.startTimer(MSTRLogFeature.Export_PDF_MSTR.name, "Server Execution Request");
    }


    public Activity getActivity() {
        return activityRef.get();
    }

    public DossierItem getDossierInfo() {
        return dossierInfo;
    }

    public String getDownloadFormat() {
        return this.exportOptions.getDownloadFormat();
    }

    public DownloadNotification getExportRecord() {
        return exportRecord;
    }

    @Override
    public void run() {
        super.run();
    }

    public void saveCacheRecord() {
        // Inserts cacheRecord, which stays null until createCacheRecord has run, so that call must
        // come first.
        CollaborationCacheDatabase.getInstance(MstrApplication.getInstance(), MstrApplication.getInstance().getServerInfo().getUserId()).getDownloadInfoDao().insert(this.cacheRecord);
    }

    public void createCacheRecord() {
        this.cacheRecord = FileManager.getInstance().buildFileInfo(this.dossierInfo, FileManager.getDossierPath(this.dossierInfo) + File.separator + this.fileName, System.currentTimeMillis(), this.exportOptions.getDownloadFormat());
    }

    @Override
    protected Call<ResponseBody> createCall(String baseUrl) {
        // The exact string "PDF" selects the PDF endpoint with a JSON options body; any other
        // format fetches the document without a body.
        if(this.exportOptions.getDownloadFormat().equals("PDF")){
            return buildRetrofit(getProjectInfo()).create(MstrRestApi.class).createPdf(buildHeaders(baseUrl), this.dossierInfo.getTargetID(), this.sessionKey, this.mimeType, buildRequestBody());
        }else{
            return buildRetrofit(getProjectInfo()).create(MstrRestApi.class).getMstrDocument(buildHeaders(baseUrl), this.dossierInfo.getTargetID(), this.sessionKey, this.mimeType);
        }
    }

    private boolean writeResponseToFile(ResponseBody response) {
        try {
            String downloadUrl = FileManager.getDossierFilePath(this.dossierInfo, this.exportRecord == null ? null : this.exportRecord.getDossier());
            File directory = FileUtils.getValidFile(downloadUrl);
            if (null != directory && !directory.exists()) {
                directory.mkdirs();
            }

            // Slashes would create subdirectories, so "Q1/Q2" becomes "Q1-Q2".
            if (null != this.fileName && this.fileName.contains("/")) {
                this.fileName = this.fileName.replaceAll("/", "-");
            }
            this.tempFile = FileUtils.getValidFile(downloadUrl + File.separator + this.fileName + ".temp");
            this.targetFile = FileUtils.getValidFile(downloadUrl + File.separator + this.fileName);

            // Returns false without downloading when either path cannot be resolved to a valid
            // file.
            if(null == this.tempFile || null == this.targetFile) return false;

            InputStream is = null;
            OutputStream osw = null;
            try {
                long contentLength = response.contentLength();
                byte[] buffer = new byte[4096];
                int read = -1;
                long totalRead = 0L;
                int prevPercentage = 0;
                int curPercentage = 0;

                is = response.byteStream();
                osw = new FileOutputStream(this.tempFile);

                while (true) {
                    // Cancellation is checked before each 4096-byte read, and the partial temp
                    // file is deleted.
                    if (isCancelled()) {
                        this.tempFile.delete();
                        return false;
                    }

                    read = is.read(buffer);
                    if (read == -1) {
                        // End of stream moves the temp file onto the target with Guava's
                        // Files.move and leaves the loop.
                        Files.move(tempFile, targetFile);
                        break;
                    }

                    totalRead += read;
                    // With contentLength 1000, reading 60 bytes gives 6%, which is reported
                    // because 6 - 0 >= 5. Reaching 100 bytes gives 10%, which is not reported
                    // because 10 - 6 < 5.
                    curPercentage = (int) (totalRead * 100.0 / contentLength);

                    if (contentLength > totalRead) {
                        if (null != this.listener && curPercentage - prevPercentage >= 5) {
                            this.listener.onRequestProgress(this, totalRead, contentLength);
                            prevPercentage = curPercentage;
                        }
                    }
                    osw.write(buffer, 0, read);
                } // while(true) ends

                if (null != this.listener) {
                    // The -1 byte count tells the listener the download has completed.
                    this.listener.onRequestProgress(this, -1L, contentLength);
                }

                osw.flush();
                // totalRead / 1024 is integer division, so 1500 bytes logs 1.0kb.
                MstrLog.fine("Download PDF/MSTR File load data size: " + ((float)(totalRead / 1024)) + "kb");
                return true;
            } catch (IOException e) {

            }
            finally {
                if (null != is) {
                    is.close();
                }
                if (null != osw) {
                    osw.close();
                }
            }
        } catch (IOException e) {

        }
        return false;
    }

    @Override
    protected void notifySuccess(Object result) {
        // deliverResults is false only after a 202 reply, and the export then runs again to poll
        // for the file.
        if (deliverResults == false) {
            startExport();
        } else {
            if (result == null) {
                // A null result, such as after a failed write or a storage shortfall, is turned
                // into an "empty data" failure.
                notifyFailure(new InfrastructureException("empty data"));
            } else {
                // Status 4 marks the record as complete before the entry leaves activeExports.
                this.exportRecord.setDownloadStatus(4);
                DownloadNotification.upsert(this.exportRecord, false);

                activeExports.remove(this.dossierInfo.getTargetID() + getDownloadFormat());

                MstrLog.fine("Download PDF/MSTR File succeed, name: " + this.dossierInfo.getName() + "[" + getDownloadFormat() + "]");

                PerfTimer.removeTimer(MSTRLogFeature.Export_PDF_MSTR.name);

                super.notifySuccess(result);
            }
        }
    }

    @Override
    protected void notifyFailure(InfrastructureException e) {
        MstrLog.fine("Download PDF/MSTR File failed, " + e.toString());
        if (activeExports != null && this.dossierInfo != null && this.dossierInfo.getTargetID() != null) {
            activeExports.remove(this.dossierInfo.getTargetID() + getDownloadFormat());
        }

        // A cancelled record keeps status 3. Otherwise it gets status 2 together with the error
        // message, status code and error code.
        if(this.exportRecord.getDownloadStatus() != 3){
            this.exportRecord.setDownloadStatus(2);
            this.exportRecord.setErrorMessage(e.errorMessage);
            this.exportRecord.setStatusCode(e.statusCode);
            this.exportRecord.setErrorCode(e.errorCode);
            DownloadNotification.upsert(exportRecord, false);
        }

        super.notifyFailure(e);
    }

    public void onInsufficientStorage(final long requiredSpace, final long freeSpace) {
        MstrLog.severe("Storage insufficient for device.");
        // Cancelling first sets status 3, so the notifyFailure that follows leaves the error
        // fields off the record.
        this.cancel();
        notifyFailure(new InfrastructureException(null, null, 0, 100005, null));
        showInsufficientSpaceDialog(requiredSpace, freeSpace);
    }
}
