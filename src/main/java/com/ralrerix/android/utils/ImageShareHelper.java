/*
 * Writes bitmaps as JPEG files and shares them through a chooser. shareImageWithSubject first
 * deletes the file left by the previous share, then saves the bitmap under the images path with a
 * byte-limited name. It then builds an ACTION_SEND intent through createShareIntent, which records
 * the path in pendingImagePath for the next cleanup. saveImageToCache and deleteImage work on the
 * app's private files directory instead, and an IOException while saving ends in a null return
 * rather than a throw.
 */
package com.ralrerix.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.ui.activity.MstrActivity;
import com.ralrerix.android.utils.logging.MstrLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;

public class ImageShareHelper {
    /**
     * Names whose default-charset encoding reaches this many bytes are shortened before ".jpg" is
     * appended.
     */
    private static int MAX_FILE_NAME_BYTES = 252;
    /**
     * Builds the path from the private files directory plus ".jpg", the same naming
     * saveImageToCache uses, and deletes it only when it is an existing regular file.
     */
    public static void deleteImage(String filePath, Context context) {
        String fileName = context.getFilesDir() + File.separator + filePath + ".jpg";
        File myFile = FileUtils.getValidFile(fileName);
        if (myFile != null) {
            if (myFile.isFile() && myFile.exists()) {
                myFile.delete();
            }
        }
    }

    public static File saveImageToCache(String fileName,
                                           final Bitmap wBitmap, Context context)
            throws JSONException {
        // The name is shortened before validation, so an over-long name is cut down rather than
        // rejected.
        fileName = trimToByteLimit(fileName);
        try {
            String filePath = fileName + ".jpg";
            // Rejects names containing a separator, so the file always lands directly in the
            // private directory that openFileOutput writes to.
            if (!isValidFileName(filePath)) {
                return null;
            }
            FileOutputStream out = context.openFileOutput(filePath, Context.MODE_PRIVATE);
            // Quality 100 is the highest JPEG quality setting.
            wBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            return FileUtils.getValidFile(MstrApplication.getInstance().getFilesRoot() + File.separator + filePath);
        } catch (IOException e) {
            MstrLog.ignoreThrowable(e);
        }

        return null;
    }

    /**
     * Drops two characters per pass until the encoded length is below MAX_FILE_NAME_BYTES. For
     * example, a 255-byte ASCII name goes 255, 253, 251 and stops at 251. Multi-byte characters
     * count several bytes each, and an empty name is returned as is.
     */
    private static String trimToByteLimit(String fileName) {
        byte[] bytes = fileName.getBytes();
        while (bytes.length >= MAX_FILE_NAME_BYTES) {
            fileName = fileName.substring(0, fileName.length() - 2);
            bytes = fileName.getBytes();
        }

        return fileName;
    }

    public static File saveImageToStorage(String fileName,
                                           final Bitmap wBitmap, Context context)
            throws JSONException {
        fileName = trimToByteLimit(fileName);
        try {
            String filePath = MstrApplication.getInstance().getImagesPath()
                    + File.separator
                    + fileName
                    + ".jpg";

            // Paths that FileUtils.isAllowedPath refuses are not written, and null is returned.
            if(!FileUtils.isAllowedPath(filePath)) {
                return null;
            }
            // Creates the images directory when it does not exist yet.
            new File(filePath).getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(filePath);
            wBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            return FileUtils.getValidFile(filePath);
        } catch (IOException e) {
            MstrLog.ignoreThrowable(e);
        }
        return null;
    }


    private static final boolean isValidFileName(String filePath) {
        if (filePath == null || filePath.isEmpty() 
                || filePath.contains(File.separator)
                || filePath.contains(".."+File.separator)) {
            return false;
        }

        return true;
    }

    /**
     * Records imagePath as pending before checking the file, so clearPendingShare will later try
     * to delete it even when this returns null. Null is returned when the file is missing or no
     * Uri can be made, and a null subject falls back to the file name.
     */
    public static Intent createShareIntent(String imagePath, String subject,
                                           Context context) {
        pendingImagePath = imagePath;
        File file = FileUtils.getValidFile(imagePath);
        if (file == null || !file.exists()) {
            return null;
        }

        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("image/*");
        Uri fileUri = IntentUtils.getFileUri(file);
        if (fileUri != null) {
            i.putExtra(Intent.EXTRA_STREAM, fileUri);
            if (subject == null) {
                subject = file.getName();
            }
            i.putExtra(Intent.EXTRA_SUBJECT, subject);
        } else {
            return null;
        }
        return i;
    }

    public static void shareImage(String fileName,
                                      Bitmap bitmap, Activity activity) {
        shareImageWithSubject(fileName, bitmap, activity, null);
    }

    /**
     * Any exception, including the JSONException declared by saveImageToStorage, is caught and
     * logged, so callers never see a failure; the chooser is started for result code
     * SHARE_FILE_FINISH.
     */
    public static void shareImageWithSubject(String fileName,
                                  Bitmap bitmap, Activity activity, String subject) {
        try {
            // Removes the image from the previous share before a new one is written.
            clearPendingShare();
            File imageFile = saveImageToStorage(fileName, bitmap, activity);
            if (imageFile == null) {
                return;
            }
            if (subject == null) {
                subject = fileName;
            }
            Intent i = createShareIntent(imageFile.getPath(), subject, activity);
            if (i != null) {
                i = Intent.createChooser(i, activity.getString(StringResourceIds.SHARE_VIA));
                IntentUtils.startActivityForResultIfResolvable(activity, i, MstrActivity.SHARE_FILE_FINISH);
            }
        } catch (Exception e) {
            MstrLog.ignoreThrowable(e);
        }
    }

    /**
     * Path of the last image passed to createShareIntent; only clearPendingShare resets it.
     */
    private static String pendingImagePath;
    /**
     * Deletes the recorded file, then forgets the path, so a second call does nothing.
     */
    public static void clearPendingShare() {
        String imagePath = pendingImagePath;
        if (imagePath == null) {
            return;
        }
        synchronized (imagePath) {
            File file = FileUtils.getValidFile(pendingImagePath);
            if (file != null) {
                file.delete();
            }
        }
        pendingImagePath = null;
    }
}
