/*
 * Manages an image cache in the app-private "images" directory, plus text, stream and zip helpers
 * and a path check. saveBitmap, getCachedImageFile and deleteCachedImage all pass the caller's
 * name through toImageFileName, so one URL maps to the same cache file in every call. zipFile
 * writes a text log, then packs it with every file in the crash directory through
 * createZipOutputStream, addFileToZip and copyStream. The read helpers swallow failures and return
 * empty or null results.
 */
package com.ralrerix.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.R;
import com.ralrerix.android.infrastructure.ImageLoader;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.utils.logging.CrashRecorder;
import com.ralrerix.android.utils.logging.MstrLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtils {
    /**
     * The name is normalized by toImageFileName, and the compress format comes from its suffix,
     * falling back to JPEG, so an accepted "bmp" name is written as JPEG. Returns true only after
     * the stream is flushed and closed; a null bitmap, a rejected name or an IOException gives
     * false.
     */
    public static boolean saveBitmap(Context context, Bitmap bitmap, String fileName, int quality) {
        boolean isSuccess = true;
        fileName = toImageFileName(fileName);
        if (bitmap != null && fileName != null) {
            // For example, "icons/logo.PNG" becomes "icons_logo.PNG" and gives the suffix "PNG",
            // which is matched case-insensitively.
            String suffix = fileName.substring(fileName.lastIndexOf('.') + 1);
            Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
            if (suffix.equalsIgnoreCase("png")) {
                format = Bitmap.CompressFormat.PNG;
            } else if (suffix.equalsIgnoreCase("jpg") || suffix.equalsIgnoreCase("jpeg")) {
                format = Bitmap.CompressFormat.JPEG;
            } else if (suffix.equalsIgnoreCase("webp")) {
                format = Bitmap.CompressFormat.WEBP;
            }
            try {
                // Context.getDir creates the directory if it is missing, so the first save needs
                // no setup.
                File cacheDir = context.getDir("images", Context.MODE_PRIVATE);
                File image = new File(cacheDir, fileName);
                FileOutputStream fos = new FileOutputStream(image);
                bitmap.compress(format, quality, fos);
                fos.flush();
                fos.close();
                return isSuccess;
            } catch (IOException e) {
                // Removes any partly written file so a later getCachedImageFile cannot hand back a
                // truncated image.
                new File(context.getDir("images", Context.MODE_PRIVATE), fileName).delete();
                MstrLog.ignoreThrowable(e);
            }
        }
        return false;
    }

    /**
     * Returns null for a null URL, a GUID-style URL, or when the use_sdk_bundle_image resource
     * flag is off; otherwise the lowercased URL is passed to ScreenUtils.loadDrawable.
     */
    public static Drawable loadSdkBundleImage(String url) {
        Drawable result = null;
        if (url != null && !ImageLoader.isGuid(url) && MstrApplication.getInstance()
                .getResources()
                .getBoolean(R.bool.use_sdk_bundle_image))
            result = ScreenUtils.loadDrawable(url.toLowerCase(), null);

        return result;
    }

    /**
     * Lines are joined with no separator, so a file holding "a", newline, "b" yields "ab". A
     * missing file gives "", and a read error keeps whatever was read before it; the result is
     * never null.
     */
    public static String readFileText(File file) {
        StringBuilder contents = new StringBuilder();
        if ((file != null) && (file.exists())) {
            try (FileReader fr = new FileReader(file);
                 BufferedReader br = new BufferedReader(fr)) {
                String text = null;
                while ((text = br.readLine()) != null) {
                    contents.append(text);
                }
            } catch (IOException failedToReadFile) {
                MstrLog.ignoreThrowable(failedToReadFile);
            }
        }
        return contents.toString();
    }

    /**
     * Flattens path separators to underscores so the name always lands directly in the cache
     * directory, then accepts it only if its suffix is jpg, jpeg, png, webp or bmp in any case.
     * "a/b.webp" gives "a_b.webp"; "logo.gif" and "logo" give null.
     */
    public static String toImageFileName(String fileName) {
        if (fileName == null)
            return null;

        // The dot position is taken before the replacement, which swaps one character for one, so
        // the index still points at the same dot.
        final int suffixPos = fileName.lastIndexOf('.');

        fileName = fileName.replaceAll(File.separator, "_");

        // Check the suffix name.
        if (suffixPos >= 0 && suffixPos < fileName.length()) {
            String suffix = fileName.substring(suffixPos + 1);
            if (suffix != null && (suffix.equalsIgnoreCase("jpg")
                    || suffix.equalsIgnoreCase("png")
                    || suffix.equalsIgnoreCase("webp") || suffix.equalsIgnoreCase("bmp")) //$NON-NLS-1$
                    || suffix.equalsIgnoreCase("jpeg")) { //$NON-NLS-1$
                return fileName;
            }
        }

        return null;
    }

    /**
     * A trailing separator is added first so that a final "." or ".." segment is caught too:
     * "/root/a/.." becomes "/root/a/../" and is rejected. Any segment ending in a dot is refused,
     * and the path must start with the application's storage root or files root.
     */
    public static boolean isAllowedPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }

        if (!path.endsWith(File.separator)) {
            path = path + File.separator;
        }

        return !path.contains("." + File.separator) &&
            !path.contains(".." + File.separator) &&
            (path.startsWith(MstrApplication.getInstance().getStorageRoot()) ||
                path.startsWith(MstrApplication.getInstance().getFilesRoot()));
    }

    /**
     * Copies the stream in 8192-byte chunks until read returns 0 or less, and closes the stream in
     * every case. Returns null for null input or on any exception.
     */
    public static byte[] readStreamToBytes(InputStream is) {
        if (is != null) {
            try {
                // read content.
                byte[] buffer = new byte[8192];
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int r = is.read(buffer, 0, buffer.length);
                while (r > 0) {
                    baos.write(buffer, 0, r);
                    r = is.read(buffer, 0, buffer.length);
                }
                return baos.toByteArray();
            } catch (Exception e) {
                MstrLog.ignoreThrowable(e);
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    // Ignore.
                }
            }
        }

        return null;
    }

    /**
     * fullLogFilePath is joined by plain concatenation, so it must end with a separator. With
     * "logs/" and "app.log.txt", the text goes to "logs/app.log.txt" and the archive to
     * "logs/app.zip", named from the part before the first dot. The archive holds the log plus
     * each file of the crash directory at the top level; every exception is swallowed.
     */
    public static void zipFile(String content, String fullLogFilePath, String zipFileName) {
        try {
            String[] arrZipName = zipFileName.split("\\."); //$NON-NLS-1$
            String zipName = arrZipName.length > 0 ? arrZipName[0] : zipFileName;

            File log = writeStringToFile(fullLogFilePath, zipFileName, content);
            try (ZipOutputStream so = createZipOutputStream(new File(fullLogFilePath + zipName + ".zip"))) { //$NON-NLS-1$
                addFileToZip(log, zipFileName, so);
                zipDirectory(CrashRecorder.recordedCrashDir, so);
                so.flush();
                so.close();
            }
        } catch (Exception e) {
            MstrLog.ignoreThrowable(e);
        }
    }

    /**
     * Returns null, with a warning, for any path that isAllowedPath refuses.
     */
    public static File getValidFile(String path) {
        if (FileUtils.isAllowedPath(path)) {
            return new File(path);
        } else {
            MstrLog.warn("Invalid file path!");
            return null;
        }
    }

    /**
     * With outBounds given, only the image header is decoded (inJustDecodeBounds), filling
     * outBounds with its width and height; BitmapFactory reports -1 for both when decoding fails.
     * When the name exists but is not a regular file, delete is attempted, and null is returned.
     */
    public static File getCachedImageFile(Context context, String imageUrl, Rect outBounds) {
        imageUrl = toImageFileName(imageUrl);
        if (imageUrl != null) {
            File cacheDir = context.getDir("images", Context.MODE_PRIVATE);
            File image = new File(cacheDir, imageUrl);
            if (image.exists() && image.isFile()) {
                if (outBounds != null) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;

                    BitmapFactory.decodeFile(image.getAbsolutePath(), options);
                    outBounds.set(0, 0, options.outWidth, options.outHeight);
                }
                return image;
            } else {
                image.delete();
            }
        }

        return null;
    }

    /**
     * Entries are written through a CRC32-checked stream; closing the zip stream closes the file
     * stream.
     */
    public static ZipOutputStream createZipOutputStream(File file) throws FileNotFoundException {
        return new ZipOutputStream(new CheckedOutputStream(new FileOutputStream(file), new CRC32()));
    }

    public static void deleteCachedImage(Context context, String imageUrl) {
        imageUrl = toImageFileName(imageUrl);
        if (imageUrl != null) {
            File cacheDir = context.getDir("images", Context.MODE_PRIVATE);
            File image = new File(cacheDir, imageUrl);
            if (image.isFile() && image.exists()) {
                image.delete();
            }
        }
    }

    /**
     * Empties the directory but keeps the directory itself.
     */
    public static void deleteDirectory(String path) {
        if (path != null) {
            File dir = new File(path);
            if (dir.exists() && dir.isDirectory()) {
                File[] files = dir.listFiles();
                for (File f : files) {
                    deleteRecursively(f);
                }
            }
        }
    }

    /**
     * Children are deleted before their parent because File.delete fails on a non-empty directory.
     */
    private static void deleteRecursively(File file) {
        if (file != null && file.exists()) {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                for (File f : files) {
                    deleteRecursively(f);
                }
            }
            file.delete();
        }
    }

    /**
     * Bytes are decoded with the platform default charset; null input or a read failure gives
     * null.
     */
    public static String readStreamToString(InputStream is) {
        byte[] data = readStreamToBytes(is);
        return data != null ? new String(data) : null;
    }

    public static File writeStringToPath(String path, String content) throws IOException {
        File file = new File(path);
        return writeStringToFile(file.getParent() + File.separator, file.getName(), content);
    }

    /**
     * The file is overwritten, not appended, and missing parent directories are created first.
     */
    public static File writeStringToFile(String path, String fileName, String content) throws IOException {
        File filePath = new File(path);
        if (!filePath.exists()) {
            filePath.mkdirs();
        }

        File file = new File(path + fileName);
        BufferedWriter bos = new BufferedWriter(new FileWriter(file, false));
        bos.write(content);
        bos.flush();
        bos.close();

        return file;
    }

    public static void copyStream(InputStream is, OutputStream os) {
        copyStream(is, os, true);
    }

    /**
     * Copies until read returns -1. Both streams are closed only when closeStream is true;
     * addFileToZip passes false so the zip stream stays open for later entries. Exceptions are
     * swallowed.
     */
    public static void copyStream(InputStream is, OutputStream os, boolean closeStream) {
        try {
            byte[] buffer = new byte[8192];
            int count = 0;
            while ((count = is.read(buffer)) != -1) {
                os.write(buffer, 0, count);
            }
            if (closeStream) {
                is.close();
                os.close();
            }
        } catch (Exception e) {
            MstrLog.ignoreThrowable(e);
        }
    }

    /**
     * The archive is flat: files become top-level entries under their own names, and
     * subdirectories are skipped by the isFile check in addFileToZip.
     */
    public static void zipDirectory(String logDirectory, ZipOutputStream so) throws Exception {
        File dir = new File(logDirectory);
        if (dir.exists() && dir.isDirectory()) {
            File fileList[] = dir.listFiles();
            for (File log : fileList) {
                addFileToZip(log, log.getName(), so);
            }
        }
    }

    /**
     * The entry is closed after copying so that the next putNextEntry starts a new one, and the
     * input file is closed even when writing fails.
     */
    public static void addFileToZip(File logFile, String zipName, ZipOutputStream so) throws Exception {
        if (so != null && logFile != null && logFile.isFile()) {
            ZipEntry se = new ZipEntry(zipName);
            FileInputStream si = new FileInputStream(logFile);
            try {
                so.putNextEntry(se);
                copyStream(si, so, false);
                so.closeEntry();
            } finally {
                si.close();
            }
        }
    }
}
