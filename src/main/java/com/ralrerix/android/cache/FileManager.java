/*
 * Maps dossiers to cache files stored as files root / server key / user id / project_target /
 * name.extension, and reports whether those files exist and are newer than the server copy. Every
 * path method goes through getUserRootPath, which falls back to the application's current server
 * when given null, so results follow the active server and user. getCacheStatus combines
 * hasCachedFile and isUpToDate into a 0/1/2 code. listFilesBySuffix scans the current user's
 * folder, and buildFileInfo turns a dossier and file into a CacheRecord for the active session.
 */
package com.ralrerix.android.cache;

import android.util.Log;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.adapters.DossierLibraryAdapter;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.dossier.model.CacheRecord;
import com.ralrerix.android.dossier.model.DossierItem;
import com.ralrerix.android.dossier.model.User;
import com.ralrerix.android.infrastructure.ImageLoader;
import com.ralrerix.android.utils.FileUtils;

import java.io.File;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;

public class FileManager {

	private static FileManager instance = null;

	/**
	 * Lazily creates the single instance; the second null check inside the class lock stops two
	 * threads that both saw null from each constructing one. Only createFileInfo and buildFileInfo
	 * are instance methods, so only they need it.
	 */
	public static FileManager getInstance() {
		if (instance == null) {
			synchronized (FileManager.class) {
				if (instance == null) {
					instance = new FileManager();
				}
			}
		}
		return instance;
	}

	/**
	 * 获取dossier的缓存状态
	 * @param suffix 文件后缀名
	 * @return 0: 无缓存, 1: 已过期, 2: 最新
	 */
	public static int getCacheStatus(DossierItem dossierItem, String suffix) {
		// A null item or a missing file gives 0; a file older than the item's update date gives 1;
		// any other file gives 2.
		if (dossierItem != null && hasCachedFile(dossierItem, suffix)) {
			return !isUpToDate(dossierItem, suffix) ? 1 : 2;
		} else {
			return 0;
		}
	}

	public static boolean hasCachedFile(DossierItem dossierItem, String suffix) {
		// A null from getValidFile counts as no cached file.
		File f = FileUtils.getValidFile(getFilePath(dossierItem, suffix));
		return f != null ? f.exists() : false;
	}

	private static boolean isUpToDate(DossierItem dossierItem, String suffix) {
		try {
			File f = FileUtils.getValidFile(getFilePath(dossierItem, suffix));
			if (f == null)
				return false;
			// Compares the file's modification time with the item's update date, parsed by the
			// adapter's shared parser; the file is stale only when the server date is strictly
			// later.
			Date cacheFileDate = new Date(f.lastModified());
			Date serverModificationDate = null;
			if (dossierItem.getUpdateDate() != null) {
				serverModificationDate = DossierLibraryAdapter.dateParser.parse(dossierItem.getUpdateDate());
			}

			if (serverModificationDate != null && serverModificationDate.after(cacheFileDate)) {
				return false;
			}
		} catch (ParseException ex) {
			Log.e("AcmeFileManager", ex.toString());
		}
		return true;
	}

	public static String getCacheDirectory() {
		// Null selects the application's current server connection.
		return getUserRootPath(null);
	}

	public static String getDossierFilePath(DossierItem dossierItem, ServerConnection sc) {
		return getUserRootPath(sc) + File.separator + getDossierKey(dossierItem);
	}

	public static String getUserRootPath(ServerConnection sc) {
		if (sc == null) {
			sc = MstrApplication.getInstance().getServerInfo();
		}
		User user = SessionUtils.getUserInfo(sc);
		// A missing server key or user id is concatenated as the text null, so a path is still
		// returned.
		String serverKey = sc == null ? null  : sc.computeKey();
		String userId = user == null ? null : user.getUserId();
		return MstrApplication.getInstance().getFilesRoot() + File.separator + serverKey + File.separator + userId;
	}

	public static String getDossierPath(DossierItem dossierItem) {
		return getDossierFilePath(dossierItem, null);
	}

	public static String getDossierKey(DossierItem dossierItem) {
		return dossierItem != null ? buildKey(dossierItem.getProjectID(), dossierItem.getTargetID()) : "";
	}

	public static String buildKey(String project, String dossierId) {
		// Example: project "P1" and id "D9" give "P1_D9"; if either is null the key is empty and
		// the dossier path ends in a bare separator.
		return project != null && dossierId != null ? project + "_" + dossierId : "";
	}

	/**
	 * 获取dossier的 文件路径
	 * @param suffix 文件后缀名
	 */
	public static String getFilePath(DossierItem dossierItem, String suffix) {
		if (dossierItem == null) {
			return "";
		}
		return getDossierFilePath(dossierItem, null) + File.separator + getFileName(dossierItem, suffix);
	}

	public static String getFileName(DossierItem dossierItem, String extension) {
		// Passing false leaves the target id out of the name, since the dossier folder name
		// already contains it.
		return FileManager.buildFileName(dossierItem.getName(), dossierItem.getTargetID(), extension, false);
	}

	public static void clearAll() {
		// Empties every server and user folder under the files root but keeps the root folder
		// itself.
		File file = FileUtils.getValidFile(MstrApplication.getInstance().getFilesRoot());
		if (file != null && file.exists()) {
			File[] es = file.listFiles();
			for (int i = 0; i < es.length; i++)
				ImageLoader.deleteRecursively(es[i]);
		}
	}

	public static String buildFileName(String name, String id, String extension, boolean isApplyId) {
		// Slashes become dashes so the name stays one path segment. Example: name "Q1/Q2", id
		// "A1", extension "pdf" gives "Q1-Q2.pdf", or "Q1-Q2_A1.pdf" when isApplyId is true.
		if (name != null && name.contains("/")) {
			name = name.replaceAll("/", "-");
		}
		return name + (isApplyId ? "_" + id : "") + "." + extension;
	}

	public static HashMap<String, File> listFilesBySuffix(String suffix) {
		HashMap<String, File> fileMap = new HashMap<String, File>();
		// Scans only the current user's folder, one level of subfolders deep.
		File f = new File(getCacheDirectory());
		if (f.exists() && f.isDirectory()) {
			for (File child : f.listFiles()) {
				if (!child.isDirectory() && child.getName().endsWith(suffix)) {
					// is file
					String key = child.getName().substring(0, child.getName().lastIndexOf('.')) + suffix;
					fileMap.put(key, child);
				} else if (child.isDirectory()) {
					// Subfolders are keyed by the folder name, which is the dossier key; if
					// several files inside match, the one listed last replaces the others.
					String dossierKey = child.getName();
					for (File cc : child.listFiles()) {
						if (cc.getName().endsWith(suffix)) {
							fileMap.put(dossierKey, cc);
						}
					}
				}
			}
		}
		return fileMap;
	}

	public CacheRecord createFileInfo(DossierItem dossierItem, File f, String suffix) {
		return buildFileInfo(dossierItem, f.getPath(), f.lastModified(), suffix);
	}

	public CacheRecord buildFileInfo(DossierItem dossierItem, String filePath, long lastModified, String suffix) {
		CacheRecord f = new CacheRecord();
		// User and server come from the active session and the current server, not from the folder
		// the file was cached under. The type is stored in lower case.
		f.user = SessionUtils.getActiveUser().getUserId();
		f.serverId = MstrApplication.getInstance().getServerInfo().computeKey();
		f.dossierId = dossierItem.getTargetID();
		f.dossierName = dossierItem.getName();
		f.isRSD = dossierItem.canBeViewed();
		f.createdTime = lastModified;
		f.imageUrl = dossierItem.getImageURL();
		f.projectId = dossierItem.getProjectID();
		f.type = suffix.toLowerCase();
		f.localPath = filePath;
		return f;
	}

}
