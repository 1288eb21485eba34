/*
 * Uploads the newest crash log from the logs folder under the storage root to an address taken
 * from string resources. It also records in preferences whether the app crashed last time.
 * uploadLatestCrashLog returns at once when the network is unreachable; otherwise the listing,
 * sorting and HTTP post run inside a task handed to TaskExecutor.
 */
package com.ralrerix.android.share;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.keyboard.TaskExecutor;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.utils.logging.MstrLog;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public enum CrashReporter {
    INSTANCE;

    public static final MediaType MULTIPART;

    static {
        MediaType.parse("application/json; charset=utf-8");
        MULTIPART = MediaType.parse("multipart/form-data");
    }

    private String getLogDirectory() {
        // The path is built from the storage root with a trailing slash. The directory may not
        // exist, which the upload checks with isDirectory.
        return MstrApplication.getInstance().getStorageRoot() + "/logs/";
    }

    public void setCrashedLastTime(boolean crashed) {
        ScreenUtils.saveBooleanPreference(MstrApplication.getInstance(), "crashed_last_time", crashed);
    }

    public boolean isCrashReportingEnabled() {
        return false;
    }

    public void uploadLatestCrashLog() {
        if (!MstrApplication.getInstance().isNetworkReachable()) {
            return;
        }
        TaskExecutor.execute(new Runnable() {
            public void run() {
                String path = getLogDirectory();
                File dir = new File(path);
                if (dir.isDirectory()) {
                    FilenameFilter filter = new FilenameFilter() {
                        public boolean accept(File file, String s) {
                            // Accepts any name that contains crash_ at any position, not only as a
                            // prefix.
                            return s.contains("crash_");
                        }
                    };

                    File[] logs = dir.listFiles(filter);

                    if (logs != null && logs.length > 0) {
                        Arrays.sort(logs, new Comparator<File>() {
                            // Reverse order, the newest one are the first;
                            @Override
                            public int compare(File file, File file1) {
                                // The negated name comparison sorts in descending order, so
                                // logs[0] has the greatest name. That file is the newest only when
                                // names sort by time.
                                return -file.getName().compareTo(file1.getName());
                            }
                        });
                        OkHttpClient client = new OkHttpClient();
                        File file = logs[0];
                        // Sends the whole file as a single multipart part named file, keeping its
                        // file name.
                        MultipartBody uploadBody = new MultipartBody.Builder()
                                .addFormDataPart("file", file.getName(),
                                        RequestBody.create(MULTIPART, file)).build();
                        Request request = new Request.Builder()
                                .url(MstrApplication.getInstance().getString(StringResourceIds.logReportUrl)).post(uploadBody)
                                .build();

                        // The response is closed without reading its status, so any server reply
                        // counts as done. The flag is cleared both after a reply and after an
                        // IOException.
                        try {
                            client.newCall(request).execute().close();
                            setCrashedLastTime(false);
                        } catch (IOException io) {
                            MstrLog.ignoreThrowable(io);
                            setCrashedLastTime(false);
                        }
                    }
                }
            }
        });
    }

}
