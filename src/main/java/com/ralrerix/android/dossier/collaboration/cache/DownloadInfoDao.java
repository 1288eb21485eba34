/*
 * Declares how CacheRecord rows are stored, removed and looked up by their local path.
 */
package com.ralrerix.android.dossier.collaboration.cache;

import com.ralrerix.android.dossier.model.CacheRecord;

public interface DownloadInfoDao {

    void insert(CacheRecord downLoadInfo);

    void delete(CacheRecord... downLoadInfo);

    CacheRecord findByLocalPath(String localPath);
}
