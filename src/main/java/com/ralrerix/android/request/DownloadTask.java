/*
 * Downloads a page binary, polling while the server answers 202, then either streams the body to a
 * temporary file or reads it into memory. The result is a map: "path" and "totalSize" in the file
 * case, "bytes" and "totalSize" in the memory case, or an empty map after a reported failure.
 * ExportTask creates one, fills its fields and checks the result for "path".
 */
package com.ralrerix.android.request;

import com.google.common.collect.ImmutableMap;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.utils.logging.MstrLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class DownloadTask extends BaseRequestTask {

    private String sessionToken;
    private String projectId;
    private String userId;
    private String clientId;
    private String cookie;
    /**
     * Both are sent unchanged to getPageBinary unless setChunkSize or setFlags replace them.
     */
    private int   chunkSize = 7;
    private int flags = 0x80880;

    private boolean writeToFile = true;

    private Map<String, Object> checkSessionRedirect(Response<ResponseBody> response) throws IOException {
        // The whole body is buffered in memory, and totalSize is the byte array's length.
        byte[] bytesd = response.body().bytes();

        return ImmutableMap.of("bytes", bytesd, "totalSize", bytesd.length);
    }

    private Map<String, Object> streamToFile(Response<ResponseBody> response) throws IOException {

        InputStream is = response.body().byteStream();
        byte[] chunk = new byte[1024];
        int bytesRead;
        String path = createTempFilePath();
        int totalSize = 0;
        // OkHttp reports -1 when the length is unknown, and that value is passed through to
        // onRequestProgress as the total.
        long contentSize = response.body().contentLength();
        try (FileOutputStream fos = new FileOutputStream(path)) {
            while ((bytesRead = is.read(chunk)) != -1) {

                totalSize += bytesRead;

                if (listener != null) {
                    // Progress is reported for each chunk of up to 1024 bytes, with a running
                    // total, before the chunk is written.
                    listener.onRequestProgress(this, totalSize, contentSize);
                }

                fos.write(chunk, 0, bytesRead);
            }
        } catch (IOException e) {
            // A partly written file is removed before the exception is rethrown, so a failed
            // download leaves no temp file. The input stream is still closed in finally.
            new File(path).delete();
            throw e;
        } finally {
            is.close();
        }
        return ImmutableMap.of("path", path, "totalSize", totalSize);
    }

    private String createTempFilePath() {
        // write to the temp folder, or to the storage directory if it can't be created
        String path = MstrApplication.getInstance().getStorageDirectory();
        File file = new File(path + "/tempData/");
        if ((file.exists() && file.isDirectory()) || file.mkdirs()) {
            // A random UUID gives each download its own file name.
            path += "/tempData/" + UUID.randomUUID() + ".bin";
        } else {
            path += UUID.randomUUID() + ".bin";
        }

        return path;
    }

    @Override protected Call<ResponseBody> createCall(String authToken) {
        return buildRetrofit(getProjectInfo()).create(MstrRestApi.class).getPageBinary(buildHeaders(authToken), sessionToken, userId,
                projectId, clientId, chunkSize, flags, 0, cookie);
    }

    public void setChunkSize(int chunkSize) {
        this.chunkSize = chunkSize;
    }

    @Override
    protected Object parseResponse(Response<ResponseBody> response)
            throws Exception {

        // Each 202 response body is closed before the call is cloned, because a Retrofit Call can
        // be executed only once and the old response must be released.
        while (response.code() == 202) {

            response.body().close();
            call = call.clone();
            response = call.execute();

            try {
                long retryAfterSecond = parseRetryAfter(response);
                // Waits after each new response, before its code is checked. Thread.sleep takes
                // the value as milliseconds. An interrupt stops polling.
                Thread.sleep(retryAfterSecond);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // A response that would have been polled again is closed here. The interrupt flag
                // was restored above, so callers can still see it.
                if (response.code() == 202) {
                    response.body().close();
                }
                throw e;
            }
        }

        if (response.isSuccessful()) {
            if (writeToFile) {
                return streamToFile(response);
            } else {
                return checkSessionRedirect(response);
            }
        } else {
            // The failure goes to the listener, and an empty map is returned, so callers find no
            // "path" key.
            notifyFailure(new InfrastructureException(response.errorBody().string()));
            return new HashMap<>();
        }
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }
}
