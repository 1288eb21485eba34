package com.ralrerix.android.dossier.model;

/**
 * A downloaded or exported file of a library item: one row of the DownLoadInfo table
 * (DownloadInfoDao), keyed by its local path.
 */
public class CacheRecord {
    public int id;
    public String serverId;
    public String user;
    public String dossierName;
    public String localPath;
    public boolean isRSD;
    public String imageUrl;
    public String projectId;
    public String dossierId;
    public long createdTime;
    public String type;
    public boolean selected;
}
