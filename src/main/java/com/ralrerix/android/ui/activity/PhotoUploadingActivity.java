/*
 * Lets the user take or pick a photo, previews it, shrinks and JPEG-compresses it into an
 * app-private file, and returns that file's path and a caption to the caller. onCreate reads size,
 * quality, theme and source settings from the JSON "params" extra. It then either opens the camera
 * at once or shows a take/choose dialog, and openPhotoSource asks for the needed permission before
 * launching the camera or the gallery. Results come back through onActivityResult with request
 * code 1 (camera), 2 (gallery) or 3 (crop). Camera and gallery images are first handed to a crop
 * app when one can be started; otherwise they are loaded, forced to 600×600 and turned by their
 * EXIF rotation. The bitmap then goes through scaleBitmap and getJpegQuality into the file from
 * createOutputFile, and Done hands its path to saveToGallery, which may copy camera shots into the
 * shared image store before finishing.
 */
package com.ralrerix.android.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.share.DialogUtils;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.PreferenceIds;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.utils.JsonUtils;
import com.ralrerix.android.utils.PermissionHelper;
import com.ralrerix.android.utils.RestrictedFeature;
import com.ralrerix.android.utils.IntentUtils;
import com.ralrerix.android.utils.toast.SafeToast;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;
import com.ralrerix.android.utils.logging.MstrLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@MSTRLogInclude(tag = MSTRLogFeature.PhotoUploader)
public class PhotoUploadingActivity extends MstrActivity {
    private static final String TAG = "MSTR Android";
    /**
     * Bundle key under which photoSource, not a request code, survives activity recreation.
     */
    private static final String EXTRA_REQUEST_CODE = "requestCode";

    /**
     * Settings parsed from the "params" extra in onCreate and read only there.
     */
    private JSONObject paramsJson;
    private Button okButton;
    private Button cancelButton;
    private EditText descriptionEdit;
    private ImageView previewImage;
    /**
     * Shows error and message dialogs for failures while resolving, loading or writing image
     * files.
     */
    private ActivityErrorDialog logger;
    private MstrApplication app;
    private View photoUploaderView;

    /**
     * Scratch files live under the app's files/uploading folder. deleteTempFiles removes the
     * camera and crop files, but outputFile is kept because its path is returned to the caller and
     * saveToGallery reads it.
     */
    private File cameraFile;
    private File cropFile;
    private File outputFile;

    /**
     * Chosen source: 0 none yet, 1 camera, 2 gallery. The value doubles as the request code of the
     * launched activity, and saveToGallery only copies when it is 1.
     */
    private int photoSource = 0;

    /**
     * 0 selects dark text colors for the buttons and caption; any other value selects light ones.
     */
    private int theme = 0;
    /**
     * 1 makes launchCamera add the camera-facing extra with value 1; any other value leaves the
     * camera app's default.
     */
    private int defaultCamera = 0;
    /**
     * 1 opens the camera directly in onCreate and makes a cancelled pick close the activity; 0
     * shows the source dialog first and shows it again after a cancelled pick.
     */
    private int allowChoose = 0;


    // Image size; 0 : small, 1 : medium, 2 : large, 3 : original
    private int imageSize = 3;
    // Image quality; 0 : small, 1 : medium, 2 : large
    private int imageQuality = 1;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Turns a camera, gallery or crop result into the preview bitmap and the output JPEG. Code 1
     * reads the fixed camera file, code 2 the URI the gallery returned, and code 3 the fixed crop
     * file. For codes 1 and 2 the crop app is tried first; if it starts, this call ends without a
     * bitmap and the work resumes when code 3 arrives.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(resultCode == RESULT_OK) {
            Bitmap resultImage = null;
            try {
                Uri imageUri = null;

                // The field is null again after the activity was recreated while the camera app
                // was open; getCameraFile rebuilds it with the same fixed name, so it points at
                // the file the camera wrote.
                if(requestCode == 1) {
                    if(cameraFile == null) {
                        getCameraFile();
                    }
                    if(cameraFile != null) {
                        imageUri = IntentUtils.getFileUri(cameraFile);
                    }
                } else if(requestCode == 2) {
                    imageUri = data.getData();
                } else if(requestCode == 3) {
                    if(cropFile == null) {
                        getCropFile();
                    }
                    if(cropFile != null) {
                        imageUri = IntentUtils.getFileUri(cropFile);
                        resultImage = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                    }
                }

                // A missing URI (an unknown request code, no data from the gallery, or no file)
                // stops here with a message and leaves the activity open.
                if(imageUri == null) {
                    logger.showMessage("upload photo error");
                    return;
                }

                // cropImage returning true means the crop activity was started, so nothing is
                // loaded now. Otherwise the full image is loaded and squeezed to 600×600 whatever
                // its aspect ratio, then rotated by its EXIF orientation; a 90 or 270 degree turn
                // keeps 600×600 because the bitmap is square.
                if(requestCode != 3 && !cropImage(imageUri)) {
                    resultImage = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                    if(resultImage != null) {
                        resultImage = Bitmap.createScaledBitmap(resultImage, 600, 600, true);
                        int rotateDegree = getExifRotation(getContentResolver(), imageUri);

                        if(rotateDegree != 0) {
                            MstrLog.fine("The captured image has a rotation degree " + rotateDegree);
                            Matrix rotateMatrix = new Matrix();
                            rotateMatrix.postRotate(rotateDegree);

                            resultImage = Bitmap.createBitmap(resultImage, 0, 0, resultImage.getWidth(), resultImage.getHeight(), rotateMatrix, true);

                        }
                    }
                }

                // The preview shows the 600×600 or cropped bitmap, while the file receives the
                // version scaled by imageSize. Starting from 600×600: size 0 gives 240×240, size 1
                // gives 480×480, size 2 gives 300×300 and size 3 keeps 600×600.
                if(resultImage != null) {
                    photoUploaderView.setVisibility(View.VISIBLE);
                    previewImage.setImageBitmap(resultImage);

                    // Each saved result gets a new timestamped file and replaces outputFile, so
                    // Done returns the path of the latest saved image.
                    FileOutputStream fos = new FileOutputStream(createOutputFile());

                    // Scale to the desired size
                    resultImage = scaleBitmap(resultImage);

                    // Compress the image and save it to the output file
                    int quality = getJpegQuality();
                    resultImage.compress(Bitmap.CompressFormat.JPEG, quality, fos);
                    fos.close();
                }
            } catch (IOException ex) {
                deleteTempFiles();
                logger.showError(ex);
            }

        } else if(allowChoose == 0) {
            // A cancelled or failed pick goes back to the source dialog: the preview area is
            // hidden and photoSource is reset so that the next dialog choice sets it again.
            photoUploaderView.setVisibility(View.INVISIBLE);
            photoSource = 0;
            showAddPhotoDialog();
        } else {
            // When allowChoose is not 0, a cancelled result ends the flow with RESULT_CANCELED
            // instead of offering the dialog again.
            deleteTempFiles();
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Setup error logger
        logger = new ActivityErrorDialog(PhotoUploadingActivity.this, "Photo Uploading");
        app = MstrApplication.getInstance();
        setContentView(LayoutRes.photo_uploader);

        previewImage = (ImageView) findViewById(ViewIds.upload_preview);
        descriptionEdit = (EditText) findViewById(ViewIds.photo_desc_edit);
        okButton = (Button) findViewById(ViewIds.upload_ok);
        cancelButton = (Button) findViewById(ViewIds.upload_cancel);
        photoUploaderView = findViewById(ViewIds.photo_uploader);

        // Set the functionality of the OK button
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String photoPath = outputFile != null ? outputFile.getAbsolutePath() : null;

                // Assume the photo is taken or chosen from a gallery
                if(photoPath != null) {
                    getIntent().putExtra("imagePath", photoPath);
                    getIntent().putExtra("imageDesc", descriptionEdit.getText().toString());
                    setResult(RESULT_OK, getIntent());
                    saveToGallery();
                }

                // Runs right after saveToGallery is started; only the camera and crop scratch
                // files are removed, so the output file that the gallery copy reads is still in
                // place.
                deleteTempFiles();
            }
        });


        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteTempFiles();
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // The keyboard's Done action follows the same path as the Done button; returning false
        // leaves the default editor handling in place.
        descriptionEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String photoPath = outputFile != null ? outputFile.getAbsolutePath() : null;

                    if(photoPath != null) {
                        getIntent().putExtra("imagePath", photoPath);
                        getIntent().putExtra("imageDesc", descriptionEdit.getText().toString());
                        setResult(RESULT_OK, getIntent());
                        saveToGallery();
                    }

                    deleteTempFiles();
                }
                return false;
            }
        });

        String params = getIntent().getStringExtra("params");

        // getInt throws on a missing or non-numeric key, which skips every later step in this
        // block. Fields not reached keep their initial values (size 3, quality 1, theme 0, camera
        // 0, allowChoose 0), and the button texts, colors and hint are not applied.
        try {
            paramsJson = JsonUtils.parseJson(params);
            previewImage.setPadding(0, paramsJson.getInt("imgtoppadding"), 0, 0);

            allowChoose = paramsJson.getInt("allowchoose");
            defaultCamera = paramsJson.getInt("defaultcamera");
            imageQuality = paramsJson.getInt("imgquality");
            imageSize = paramsJson.getInt("imgsize");
            theme = paramsJson.getInt("theme");

            okButton.setText(StringResourceIds.CAPITAL_DONE);
            cancelButton.setText(StringResourceIds.CAPITAL_CANCEL);

            // Set color of the text on button
            if(theme == 0) {
                okButton.setTextColor(0xFF333333);
                cancelButton.setTextColor(0xFF333333);
                descriptionEdit.setHintTextColor(0xFF8C8C8C);
                descriptionEdit.setTextColor(0xFF8C8C8C);

                descriptionEdit.setTextSize(15);
                descriptionEdit.setTypeface(Typeface.create("roboto", Typeface.ITALIC));
            } else {
                okButton.setTextColor(0xFFE0E0E0);
                cancelButton.setTextColor(0xFFE0E0E0);
                descriptionEdit.setHintTextColor(0xFF878787);
                descriptionEdit.setTextColor(0xFF878787);

                descriptionEdit.setTextSize(15);
                descriptionEdit.setTypeface(Typeface.create("roboto", Typeface.ITALIC));
            }

            // Set the hint text with italics style
            descriptionEdit.setHint(Html.fromHtml("<i>" + getString(StringResourceIds.WRITE_A_CAPTION) + "</i>"));
        } catch (JSONException e) {
            MstrLog.ignoreThrowable(e);
        }


        // A restored nonzero photoSource means a source was already opened before recreation, so
        // neither the camera nor the dialog is opened again; the result of that source still comes
        // back through onActivityResult.
        if(savedInstanceState != null) {
            photoSource = savedInstanceState.getInt(EXTRA_REQUEST_CODE);
        }

        // If use set this as the attribute of default photo source, then when the activity is created,
        // open photo source directly.
        if(allowChoose == 1 && photoSource == 0) {
            // Setting 1 here also marks the image as a camera shot, which saveToGallery requires
            // before copying.
            photoSource = 1;
            openPhotoSource(photoSource);
        } else if(photoSource == 0) { // If no photo source has selected, show add photo dialog
            showAddPhotoDialog();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(EXTRA_REQUEST_CODE, photoSource);
        super.onSaveInstanceState(outState);
    }

    /**
     * The camera app writes the full picture into the fixed camera file, passed as a FileProvider
     * content URI with the package name as authority. onActivityResult later reads that file, not
     * the returned intent.
     */
    private void launchCamera(int requestCode) {
        // Create the image capture intent
        Intent intent = new Intent();
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(
                this, getPackageName(), getCameraFile()));

        if(defaultCamera == 1) {
            intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
        }

        IntentUtils.startActivityForResultIfResolvable(this, intent, requestCode);
    }

    /**
     * Creates the files/uploading folder and an empty file when missing, and reuses an existing
     * file as is. A creation failure only removes the scratch files and shows the error; the File
     * object is still returned.
     */
    private File getTempFile(String fileName) {
        File tempFileFolder = new File(getFilesDir(), "uploading");

        if(!tempFileFolder.exists()) {
            tempFileFolder.mkdirs();
        }

        File file = new File(tempFileFolder, fileName);
        try {
            if(!file.exists()) {
                file.createNewFile();
            }
        } catch (IOException e) {
            deleteTempFiles();
            logger.showError(e);
        }

        return file;
    }

    /**
     * Keeps the file in cameraFile so that onActivityResult can read it and deleteTempFiles can
     * remove it later.
     */
    private File getCameraFile() {
        //Get file locations for camera pictures
        cameraFile = getTempFile("mstr_temp_camera.jpg");

        return cameraFile;
    }

    private File getCropFile() {
        // Get file locations for cropped images
        cropFile = getTempFile("mstr_temp_crop.jpg");

        return cropFile;
    }
    /**
     * The name is "image_" plus the local time to the second. Two saves within the same second
     * share a name, and the stream opened in onActivityResult then overwrites the earlier content.
     */
    private File createOutputFile() {
        String date = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date());
        String filePrefix = "image_";
        outputFile = getTempFile(filePrefix + date + ".jpg");

        return outputFile;
    }

    private void deleteTempFiles() {
        if(cameraFile != null) {
            cameraFile.delete();
        }

        if(cropFile != null) {
            cropFile.delete();
        }
    }
    /**
     * Decides whether scaleBitmap should shrink: size 3 never, size 0 when either side exceeds
     * 320×240, size 1 when either side exceeds 640×480, and size 2 or any other value always.
     * Example: 600×500 at size 1 is oversized because 500 > 480.
     */
    private boolean isOversized(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if(imageSize == 3) {
            return false;
        } else if(imageSize == 0) {
            return width > 320 || height > 240;
        } else if(imageSize == 1) {
            return width > 640 || height > 480;
        }

        return true;
    }

    /**
     * Size 2 halves both sides. Size 0 and size 1 fit the image into 320×240 or 640×480 keeping
     * the aspect ratio: images narrower than 4:3 are fixed by height, wider or equal ones by
     * width. An unknown size value is oversized and takes the 640×480 branch.
     */
    private Bitmap scaleBitmap(Bitmap bitmap) {
        // If the image is not oversized, do not scale
        if(!isOversized(bitmap)) {
            return bitmap;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Example at size 1: 2000×1000 has ratio 2.0, giving width 640 and height 320. At size 0,
        // 1000×1000 has ratio 1.0, giving 240×240. The int casts truncate, so a computed side can
        // come out one pixel short.
        float ratio = 1.0f * width / height;

        if (imageSize==2) {
            return Bitmap.createScaledBitmap(bitmap, width / 2, height / 2, true);
        }else if(imageSize==0){
            if(ratio<4.0/3.0){
                height = 240;
                width = (int) (240*ratio);
            }else{
                width = 320;
                height = (int) (320/ratio);
            }
            return Bitmap.createScaledBitmap(bitmap, width, height, true);
        }else{
            if(ratio<4.0/3.0){
                height = 480;
                width = (int) (480*ratio);
            }else{
                width = 640;
                height = (int) (640/ratio);
            }
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        return bitmap;
    }


    /**
     * Maps imageQuality to a JPEG quality: 0 gives 10, 1 gives 50, and 2 or any other value gives
     * 100.
     */
    private int getJpegQuality() {
        int quality = 100;

        if(imageQuality == 0) {
            quality = 10;
        } else if(imageQuality == 1) {
            quality = 50;
        }

        return quality;
    }

    /**
     * Get the path of external storage
     * @return  Absolute path of external storage
     */
    private String getExternalStoragePath() {
        // getVolumePaths is looked up on StorageManager by reflection. Any failure is swallowed
        // and yields null, as does an empty array, and only the first volume is used for the
        // free-space check in saveToGallery.
        StorageManager sm = (StorageManager) getSystemService(STORAGE_SERVICE);
        Method method;
        String[] volumes = null;
        try {
            method = StorageManager.class.getMethod("getVolumePaths");
            volumes = (String[]) method.invoke(sm);
        } catch (Exception e) {
            MstrLog.ignoreThrowable(e);
        }

        return volumes != null && volumes.length > 0 ? volumes[0] : null;
    }

    /**
     * Save the preview image to device gallery. The image will not be saved if
     * the corresponding preference is set to false or the image is chosen from
     * gallery.
     */
    private void saveToGallery() {

        // Every path out of this method, including both permission callbacks, ends in finish(), so
        // the Done handlers close the activity through this call.
        if (!(app.getResources().getBoolean(PreferenceIds.photo_uploader_save_to_device) && photoSource == 1)) {
            finish();
            return;
        }

        // A process-mode restriction on saving photos shows a toast and skips the copy; the result
        // already set by the Done handler still goes back to the caller.
        if (!app.getProcessMode().isFeatureAllowed(RestrictedFeature.SaveToPhotos)) {
            SafeToast.makeText(this, StringResourceIds.SAVE_PHOTO_DENIED_MSG, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        PermissionHelper.PermissionCallback callback = new PermissionHelper.PermissionCallback() {
            @Override
            public void onGranted() {
                // The copy needs external storage to be found and more free bytes there than the
                // output file's size; otherwise only a warning is logged before finishing.
                String extPath = getExternalStoragePath();
                if (extPath == null) {
                    MstrLog.warningWithTag(TAG, "Can not find external storage!");
                } else {
                    long fileSize = PhotoUploadingActivity.this.outputFile.length();
                    long availableBytes = getAvailableBytes(extPath);
                    if (fileSize >= availableBytes) {
                        MstrLog.warningWithTag(TAG, "No enough storage!");
                    } else {
                        try {
                            ContentResolver resolver = getContentResolver();
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.TITLE,
                                    outputFile.getName());
                            values.put(MediaStore.Images.Media.DISPLAY_NAME,
                                    outputFile.getName());
                            values.put(MediaStore.Images.Media.DESCRIPTION,
                                    descriptionEdit.getText().toString());
                            values.put(MediaStore.Images.Media.MIME_TYPE, "image/JPEG");
                            // Inserts a gallery record named after the output file with the
                            // caption as description, then streams the file's bytes into it in
                            // 4096-byte chunks; a null record URI or null stream skips the byte
                            // copy.
                            Uri url = resolver.insert(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                            if (url != null) {
                                try (InputStream is = new BufferedInputStream(
                                        new FileInputStream(outputFile));
                                     OutputStream os = resolver.openOutputStream(url)) {

                                    if (os != null) {
                                        byte[] buffer = new byte[4096];
                                        int n;
                                        while ((n = is.read(buffer)) != -1) {
                                            os.write(buffer, 0, n);
                                        }
                                        os.flush();
                                    }
                                }
                            }
                            MstrLog.infoWithTag(TAG, "Saving photo to gallery succeeded!");
                        } catch (Exception ex) {
                            // Failures are only logged; the result returned to the caller does not
                            // depend on the gallery copy.
                            MstrLog.warningWithTag(TAG, "Saving photo to gallery failed!");
                            MstrLog.ignoreThrowable(ex);
                        }
                    }
                }
                finish();
            }

            @Override
            public void onDenied() {
                MstrLog.warningWithTag(TAG, "Access to write storage is denied!");
                finish();
            }
        };
        // The callback is both registered with the activity and passed to the request; 103 is the
        // request code used for the write permission.
        setPermissionGrantListener(callback);
        PermissionHelper.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 103, callback);
    }

    /**
     * Free space is the available block count times the block size, both as longs; for example,
     * 1000 blocks of 4096 bytes give 4,096,000 bytes.
     */
    private long getAvailableBytes(String externalStorage) {
        long availableBlocks;
        long blockSize;
        long availableBytes;

        StatFs stat = new StatFs(externalStorage);
        blockSize = stat.getBlockSizeLong();
        availableBlocks = stat.getAvailableBlocksLong();

        availableBytes = availableBlocks * blockSize;
        return availableBytes;
    }

    /**
     * List item 0 maps to photoSource 1 (camera) and item 1 to 2 (gallery). The camera needs the
     * CameraAccess feature and the gallery needs the DisablePreventDataLeakage feature in the
     * current process mode; a refused choice shows a toast and closes the activity. Dismissing the
     * dialog returns RESULT_CANCELED.
     */
    private void showAddPhotoDialog() {
        AlertDialog.Builder optionsDialog = new AlertDialog.Builder(this);
        final String [] options = {getString(StringResourceIds.TAKE_PHOTO), getString(StringResourceIds.CHOOSE_GALLERY)};

        optionsDialog.setTitle(StringResourceIds.ADD_PHOTO);
        optionsDialog.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                photoSource = (which == 0 ? 1 : 2);
                if (photoSource == 1 &&
                        !MstrApplication.getInstance().getProcessMode().isFeatureAllowed(RestrictedFeature.CameraAccess)) {
                    SafeToast.makeText(PhotoUploadingActivity.this,
                            StringResourceIds.TAKING_PHOTO_DISABLED_MSG,
                            Toast.LENGTH_SHORT).show();
                    finish();
                } else if(photoSource == 2 &&
                        !MstrApplication.getInstance().getProcessMode().isFeatureAllowed(RestrictedFeature.DisablePreventDataLeakage)){
                    SafeToast.makeText(PhotoUploadingActivity.this,
                            StringResourceIds.FEATURE_NOT_AVAILABLE_MSG,
                            Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                openPhotoSource(photoSource);
                }
            }
        });
        optionsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        optionsDialog.show();
    }

    /**
     * Opens a picker over the shared image store; the chosen item's URI comes back as the result
     * data for request code 2.
     */
    private void pickFromGallery(int requestCode) {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        photoPickerIntent.setType("image/*");

        IntentUtils.startActivityForResultIfResolvable(PhotoUploadingActivity.this, photoPickerIntent, requestCode);
    }

    /**
     * Returns true when a crop activity was started with request code 3, so onActivityResult waits
     * for that result. The first match from queryIntentActivities is preferred over the default
     * resolveActivity match; with no match, false makes the caller load and scale the image
     * itself.
     */
    private boolean cropImage(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setType("image/*");

        // Prefer the first activity that handles the crop action
        ResolveInfo generalApp = getPackageManager().resolveActivity(intent, 0);
        List<ResolveInfo> cropApps = getPackageManager().queryIntentActivities(intent, 0);
        if(cropApps.size()>0){
            generalApp = cropApps.get(0);
        }

        if(generalApp!=null){
            intent.setDataAndType(uri, "image/*");
            intent.putExtra("scale", true);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra("return-data", false);

            Uri outputUri = FileProvider.getUriForFile(this, getPackageName(), getCropFile());
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);

            // The chosen package gets read access to the source URI and write access to the crop
            // file's URI, and the intent targets it explicitly so those grants fit the activity
            // that runs.
            getApplicationContext().grantUriPermission(generalApp.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getApplicationContext().grantUriPermission(generalApp.activityInfo.packageName, outputUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            intent.putExtra("noFaceDetection", true); // no face detection
            intent.setComponent(new ComponentName(generalApp.activityInfo.packageName, generalApp.activityInfo.name));

            // An exception from the launch returns false, so the caller falls back to loading the
            // image directly.
            try {
                IntentUtils.startActivityForResultIfResolvable(this, intent, 3);
                return true;
            }catch (Exception e){
                MstrLog.ignoreThrowable(e);
                return false;
            }
        }else{
            return false;
        }
    }

    /**
     * Reads the EXIF orientation tag from the image stream, defaulting to 1 when the tag is
     * absent. The 90, 180 and 270 rotation values map to those degrees; any other value, including
     * mirrored orientations, and a read failure give 0.
     */
    private int getExifRotation(ContentResolver contentResolver, Uri uri) {
        ExifInterface exif = null;

        try {
            InputStream inputStream = contentResolver.openInputStream(uri);
            exif = new ExifInterface(inputStream);
            inputStream.close();
        }catch (IOException e) {
            Log.e(TAG, "parse exit error " + e.getMessage());
        }

        if(exif == null) {
            return 0;
        }

        int orientation = exif.getAttributeInt("Orientation", 1);
        int rotationDegree = 0;

        if(orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            rotationDegree = 90;
        }else if(orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            rotationDegree = 180;
        }else if(orientation == ExifInterface.ORIENTATION_ROTATE_270){
            rotationDegree = 270;
        }

        return rotationDegree;
    }

    /**
     * Requests CAMERA (code 100) for source 1 or READ_EXTERNAL_STORAGE (code 102) for source 2,
     * then launches the matching activity with the source as its request code; any other value
     * does nothing. On denial a dialog names the missing permission, and both its cancel and its
     * settings button lead back to the source dialog.
     */
    private void openPhotoSource(int source) {
        if(source == 1 || source == 2) {
            final int code = source;
            final boolean isCamera = (source == 1);
            PermissionHelper.PermissionCallback callback = new PermissionHelper.PermissionCallback() {
                @Override
                public void onGranted() {
                    if (isCamera) {
                        launchCamera(code);
                    } else {
                        pickFromGallery(code);
                    }
                }

                @Override
                public void onDenied() {
                    DialogUtils.showPermissionDeniedDialog(PhotoUploadingActivity.this, new DialogUtils.OnCancelListener() {
                        @Override
                        public void onCancel(final AlertDialog dialog) {
                            showAddPhotoDialog();
                        }
                    }, new DialogUtils.OnConfirmListener() {
                        @Override
                        public void onConfirm(final AlertDialog dialog) {
                            PermissionHelper.openAppSettings(PhotoUploadingActivity.this);
                            showAddPhotoDialog();
                        }
                    }, getString(isCamera ? StringResourceIds.PERMISSION_CAMERA : StringResourceIds.PERMISSION_STORAGE));
                }
            };
            setPermissionGrantListener(callback);
            PermissionHelper.requestPermission(this, isCamera ? Manifest.permission.CAMERA : Manifest.permission.READ_EXTERNAL_STORAGE, isCamera ? 100 : 102, callback);
        }
    }

    @Override
    protected boolean shouldShowOfflineIndicator() {
        return false;
    }
}
