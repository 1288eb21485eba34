package com.ralrerix.android.collaboration;

import android.text.TextUtils;
import android.util.Log;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.cache.SessionUtils;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.dossier.model.User;
import com.ralrerix.android.infrastructure.LoginManager;
import com.ralrerix.android.utils.logging.MstrLog;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A POJO for download notification item.
 */
public class DownloadNotification extends OfflineItem {

    /**
     * Not written by toJson(), so loaded items have it null and upsert() then works on the current
     * server.
     */
    private ServerConnection dossier;

    private String instanceId;

    private String dossierName;

    private int downloadStatus;

    private int downloadProgress;

    private String downloadFormat;

    private String downloadRange;

    private String responseContentType;

    private int statusCode;

    private int errorCode;

    private String errorMessage;

    /**
     * creates a download notification from its stored JSON form
     *
     * @param json stored download notification
     */
    public DownloadNotification(JSONObject json) {
        // Missing keys fall back as follows: CreateTime to the current time, DownloadFormat to
        // "MSTR", DownloadRange to "ALL", ResponseContentType to "application/octet-stream", other
        // strings to "" and numbers to 0.
        setDownloadStatus(json.optInt("DownloadStatus", 0));
        setDossierId(json.optString("DossierId"));
        setInstanceId(json.optString("InstanceId"));
        setDossierName(json.optString("DossierName"));
        setCreateTime(new Date(json.optLong("CreateTime", System.currentTimeMillis())));
        setRead(json.optBoolean("ReadStatus", false));
        setDownloadProgress(json.optInt("DownloadProgress"));
        setProjectId(json.optString("ProjectId"));
        setDownloadFormat(json.optString("DownloadFormat", "MSTR"));
        setDownloadRange(json.optString("DownloadRange", "ALL"));
        setResponseContentType(json.optString("ResponseContentType", "application/octet-stream"));
        setStatusCode(json.optInt("StatusCode"));
        setErrorCode(json.optInt("ErrorCode"));
        setErrorMessage(json.optString("ErrorMessage", ""));
    }

    /**
     * removes all stored download notifications
     */
    public static void clearAll() {
        // One stored string holds downloads for every server and user, so this clears all of them.
        MstrApplication.getInstance().getServerConnection().putValue("DownloadMstrFileNotifications", "");
    }

    public void setDossier(ServerConnection dossier) {
        this.dossier = dossier;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public void setInstanceId(String downloadId) {
        this.instanceId = downloadId;
    }

    public void setDossierName(String dossierName) {
        this.dossierName = dossierName;
    }

    public void setDownloadFormat(String downloadFormat) {
        this.downloadFormat = downloadFormat;
    }

    /**
     * compares this download to another
     *
     * @param download download to compare with
     * @return true if they are the same download
     */
    @Override
    public boolean equals(Object download) {
        boolean result = false;

        if (download != null && download instanceof DownloadNotification) {
            DownloadNotification dn = (DownloadNotification) download;

            // Identity is dossier id, project id and format. Instance id, status and time are
            // ignored, so a new download of the same dossier and format replaces the old entry in
            // upsert(). Missing ids load as "", never null.
            if (getDossierId().equals(dn.getDossierId()) && getProjectId().equals(dn.getProjectId())
                    && getDownloadFormat().equals(dn.getDownloadFormat())) {
                result = true;
            }
        }

        return result;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getDossierName() {
        return dossierName;
    }

    public String getDownloadFormat() {
        return downloadFormat;
    }

    public int getDownloadProgress() {
        return downloadProgress;
    }

    public String getDownloadRange() {
        return downloadRange;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getResponseContentType() {
        return responseContentType;
    }

    public ServerConnection getDossier() {
        return dossier;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * returns the download notification properties in a JSON object
     *
     * @return JSONObject
     */
    public JSONObject toJson() {
        JSONObject j = new JSONObject();
        try {
            j.put("DossierId", getDossierId());
            j.put("DossierName", getDossierName());
            j.put("InstanceId", getInstanceId());
            j.put("CreateTime", getCreateTime().getTime());
            j.put("ReadStatus", isRead());
            j.put("DownloadStatus", getDownloadStatus());
            j.put("DownloadProgress", getDownloadProgress());
            j.put("ProjectId", getProjectId());
            j.put("DownloadFormat", getDownloadFormat());
            j.put("DownloadRange", getDownloadRange());
            j.put("ResponseContentType", getResponseContentType());
            j.put("StatusCode", getStatusCode());
            j.put("ErrorCode", getErrorCode());
            j.put("ErrorMessage", getErrorMessage());
        } catch (JSONException e) {
            Log.e("DownloadMstrFile", e.toString());
        }
        return j;
    }

    public void setDownloadRange(String downloadRange) {
        this.downloadRange = downloadRange;
    }

    /**
     * loads all downloads for the current user on the current server
     *
     * @return List of DownloadNotification or emtpty list if no downloads available
     */
    public static ArrayList<DownloadNotification> loadAllDownloads() {
        return loadDossierDownloads((ServerConnection) null);
    }

    /**
     * loads all downloads for the current user on a specified server
     *
     * @param dossier target server, or null for the current server
     * @return List of DownloadNotification or emtpty list if no downloads available
     */
    public static ArrayList<DownloadNotification> loadDossierDownloads(ServerConnection dossier) {
        if (dossier == null) {
            dossier = LoginManager.getInstance().getServer();
        }
        // Stored layout: one JSON object keyed by server key, each holding an object keyed by user
        // id, each holding the array of toJson() entries.
        String allDownload = MstrApplication.getInstance().getServerConnection()
                .getValue("DownloadMstrFileNotifications");
        ArrayList<DownloadNotification> downloads = new ArrayList<>();
        if (!TextUtils.isEmpty(allDownload)) {
            try {
                // Unparsable text or a missing server or user entry throws JSONException, which
                // yields an empty list rather than null.
                JSONObject all = new JSONObject(allDownload);
                all = all.getJSONObject(dossier.getServerKey());
                if (all != null) {
                    // The user comes from the given server, not from the active session.
                    User user = SessionUtils.getUserInfo(dossier);
                    JSONArray array = all.getJSONArray(user == null ? null : user
                            .getUserId());
                    for (int i = 0; i < array.length(); ++i) {
                        JSONObject json = (JSONObject) array.get(i);
                        downloads.add(new DownloadNotification(json));
                    }
                }
            } catch (JSONException e) {
                MstrLog.ignoreThrowable(e);
            }
        }

        return downloads;
    }

    public void setDownloadProgress(int downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setResponseContentType(String responseContentType) {
        this.responseContentType = responseContentType;
    }

    /**
     * loads a specific download from the current user on the current server, based on the dossier id and download format.
     *
     * @param dossierId     dossier id.
     * @param downloadFormat download format.
     * @return A DownLoadNotification instance, or null if not available.
     */
    public static DownloadNotification findDownload(String dossierId, String downloadFormat) {
        // Searches only the current server. Unlike equals(), it does not compare project id, and
        // the first match wins.
        ArrayList<DownloadNotification> downloads = loadAllDownloads();
        for (DownloadNotification download : downloads) {
            if (download.getDossierId().equals(dossierId) && download.getDownloadFormat().equals(downloadFormat)) {
                return download;
            }
        }
        return null;
    }

    /**
     * saves all downloads for the server and the current user. Current set is completely replaced.
     *
     * @param allDownloadsInDossier downloads to save
     * @param dossier target server, or null for the current server
     */
    public static void saveAll(ArrayList<DownloadNotification> allDownloadsInDossier, ServerConnection dossier) {
        if (dossier == null) {
            dossier = LoginManager.getInstance().getServer();
        }
        JSONArray allDownloadsToSave = new JSONArray();
        JSONObject saved = new JSONObject();
        try {
            String all = MstrApplication.getInstance().getServerConnection().getValue("DownloadMstrFileNotifications");
            if (!TextUtils.isEmpty(all)) {
                saved = new JSONObject(all);
            }

            for (DownloadNotification note : allDownloadsInDossier) {
                allDownloadsToSave.put(note.toJson());
            }

            JSONObject forAllUsers;
            // Only this user's array under this server is replaced; entries for other servers and
            // users are read back and kept.
            String server = dossier.getServerKey();
            if (saved.has(server)) {
                forAllUsers = saved.getJSONObject(server);
            } else {
                forAllUsers = new JSONObject();
            }
            User user = SessionUtils.getUserInfo(dossier);
            forAllUsers.put(user == null ? null : user.getUserId(), allDownloadsToSave);

            saved.put(server, forAllUsers);
        } catch (JSONException e) {
            Log.e("DownloadMstrFile", e.toString());
        }

        // Written even after a JSONException, with whatever was parsed and merged before it.
        MstrApplication.getInstance().getServerConnection().putValue("DownloadMstrFileNotifications",
                saved.toString());
    }

    /**
     * inserts, replaces or deletes a download for its server and the current user.
     *
     * @param dn download notification
     * @param delete specify whether to delete an existing download
     */
    public static void upsert(DownloadNotification dn, boolean delete) {
        if (dn == null) {
            return;
        }

        ServerConnection conn = dn.getDossier();
        // A null connection, as on loaded items, means the current server.
        ArrayList<DownloadNotification> allDownloads = loadDossierDownloads(conn);

        boolean found = false;
        for (int i = 0; allDownloads != null && i < allDownloads.size(); i++) {
            // Only the first equal entry is replaced or removed. Deleting an absent entry still
            // rewrites the unchanged list.
            if (dn.equals(allDownloads.get(i))) {
                if (delete) {
                    allDownloads.remove(i);
                } else {
                    allDownloads.set(i, dn);
                }
                found = true;
                break;
            }
        }

        if (!delete && !found) {
            allDownloads.add(dn);
        }

        saveAll(allDownloads, conn);
    }

}
