/*
 * A tappable photo slot that opens an upload activity, then shows the returned image and sends its
 * path and description to the controller as an edit. onAttach checks the controller status. Status
 * 0 requests a session, whose state becomes the JSON parameters for the activity, and lays out the
 * photo, add icon and badge; any other status shows error text. uploadCount is shared between the
 * click limit, the badge number and the edit index. onDetach resets it to zero.
 */
package com.ralrerix.android.ui.view.multimedia;

import com.ralrerix.android.utils.toast.SafeToast;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.config.Project;
import com.ralrerix.android.infrastructure.SessionManager;
import com.ralrerix.android.resources.DrawableIds;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.activity.PhotoUploadingActivity;
import com.ralrerix.android.ui.controller.PhotoUploaderController;
import com.ralrerix.android.utils.JsonUtils;
import com.ralrerix.android.utils.StyleUtils;
import com.ralrerix.android.utils.ToastUtils;
import com.ralrerix.android.utils.logging.MstrLog;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoUploaderWidget extends WidgetView implements DocumentViewerActivity.StringCallback {

    private ImageView photoView;
    private Button badge;
    private ImageView addIcon;
    private TextView errorText;
    /**
     * The number of photos returned in this attach; onResult increments it and onDetach resets it.
     */
    private int uploadCount = 0;
    /**
     * Stays empty until the session callback has built the parameters, so a click that comes
     * earlier sends an empty string.
     */
    private String paramsJson = "";
    /**
     * Badge side in pixels once the constructor has converted 30 dp.
     */
    private int badgeSize = 30;
    private int width = 45;
    private int height = 45;

    public PhotoUploaderWidget(Context context, PhotoUploaderController controller) {

        super(context, controller);
        updateSize();
        // The badge is sized after updateSize and before any layout, because layoutPhotoView uses
        // it for the insets.
        this.badgeSize = ((int) (30.0F * StyleUtils.dpToPxValue(1.0F, this.context)));

        setLayoutParams(new LinearLayout.LayoutParams(this.width, this.height));
    }

    /**
     * Requires that layoutPhotoView and showAddIcon have already run, since photoView and addIcon
     * are dereferenced here. The badge is shown only when the plugin is missing, the same
     * condition under which addBadge creates it.
     */
    private void showPhoto(String path) {
        Uri uri = Uri.parse(path);
        this.photoView.setImageURI(uri);
        this.photoView.invalidate();
        if (((PhotoUploaderController) this.widgetViewerController).isPluginMissing()) {
            this.badge.setText(String.valueOf(this.uploadCount));
            this.badge.setVisibility(View.VISIBLE);
        }
        this.addIcon.setVisibility(View.INVISIBLE);
    }

    /**
     * Status 0 means no error. Statuses 1 to 3 share the attribute error string and status 4 uses
     * the controller's message. Any other value still adds a text view, with empty text.
     */
    private void showError(int errorCode) {
        if ((errorCode == 0)) {
            return;
        }
        this.errorText = new TextView(this.context);
        String errorMessage = "";
        if ((errorCode >= 1) && (errorCode < 4)) {
            errorMessage = getContext().getResources().getString(StringResourceIds.PHOTO_UPLOADER_ATTRIBUTE_ERROR);
        } else if (errorCode == 4) {
            errorMessage = ((PhotoUploaderController) this.widgetViewerController).getErrorMessage();
        }
        this.errorText.setText(errorMessage);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(13);

        this.errorText.setLayoutParams(params);
        addView(this.errorText);
    }

    private void showAddIcon() {
        if (this.addIcon == null) {
            this.addIcon = new ImageView(this.context);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(13);
            this.addIcon.setLayoutParams(params);
            this.addIcon.setBackgroundResource(DrawableIds.mstr_photo_uploader_add_photo);
            addView(this.addIcon);
        }
    }

    /**
     * The badge is created hidden with "0" and is shown by showPhoto after the first result.
     */
    private void addBadge() {
        if (((PhotoUploaderController) this.widgetViewerController).isPluginMissing()) {
            if (this.badge == null) {
                this.badge = new Button(this.context);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.badgeSize,
                        this.badgeSize);
                params.addRule(11);
                params.addRule(10);
                this.badge.setLayoutParams(params);
                this.badge.setPadding(0, 0, 0, 0);
                this.badge.setBackgroundResource(DrawableIds.mstr_photouploader_badge_shape);
                this.badge.setTextSize(20.0F);
                this.badge.setTextColor(Color.WHITE);
                this.badge.setText("0");
                this.badge.setVisibility(View.INVISIBLE);

                addView(this.badge);
            }
        }
    }

    /**
     * The photo is inset by a third of the badge on the top and left and shrunk by two thirds, so
     * the badge overlaps its top-right corner. For example, a 60 px badge in a 200 px wide widget
     * gives a 160 px photo with a 20 px margin.
     */
    private void layoutPhotoView() {
        if (this.photoView == null) {
            this.photoView = new ImageView(this.context);
            this.photoView.setBackgroundResource(DrawableIds.mstr_photouploader_round_corner);
            this.photoView.setOnClickListener(this.clickListener);

            this.photoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            addView(this.photoView);
        }
        // Integer division comes first, so badgeSize / 3 * 2 is 40 for 60 and 40 for 61, not
        // 40.67.
        RelativeLayout.LayoutParams photoViewParams = new RelativeLayout.LayoutParams(this.width - this.badgeSize / 3 * 2, this.height - this.badgeSize / 3 * 2);
        photoViewParams.leftMargin = (this.badgeSize / 3);
        photoViewParams.topMargin = (this.badgeSize / 3);
        this.photoView.setLayoutParams(photoViewParams);
    }

    /**
     * The size is clamped to at least 45 × 45 pixels.
     */
    private void updateSize() {
        this.bounds = this.widgetViewerController.getBounds();
        if (this.bounds != null) {
            this.height = ((int) (this.bounds.bottom - this.bounds.top));
            this.width = ((int) (this.bounds.right - this.bounds.left));
        }
        if (this.height < 45) {
            this.height = 45;
        }
        if (this.width < 45) {
            this.width = 45;
        }
    }

    /**
     * Opens the uploader until uploadCount reaches getDisplayCount, then shows a toast with the
     * limit.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int maxCount = ((PhotoUploaderController) PhotoUploaderWidget.this.widgetViewerController).getDisplayCount();
            if (PhotoUploaderWidget.this.uploadCount < maxCount) {
                PhotoUploaderWidget.this.launchUploadActivity();
            } else {
                SafeToast.makeText(PhotoUploaderWidget.this.context,
                        String.format(PhotoUploaderWidget.this.context.getString(StringResourceIds.PHOTO_UPLOAD_LIMIT_X), new Object[]{Integer.valueOf(maxCount)}), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * The callback is registered under "10", the same value as the request code, and only when the
     * context is a DocumentViewerActivity. The cast below requires the context to be an Activity.
     */
    private void launchUploadActivity() {
        Intent intent = new Intent(this.context, PhotoUploadingActivity.class);
        if (this.paramsJson != null) {
            intent.putExtra("params", this.paramsJson);
        }

        if ((this.context instanceof DocumentViewerActivity)) {
            ((DocumentViewerActivity) this.context).registerCallback(String.valueOf(10), this);
        }
        ((Activity) this.context).startActivityForResult(intent, 10);
    }

    /**
     * Re-measures and re-positions the views. The create steps skip any views that already exist,
     * so only the photo layout changes.
     */
    @Override
    public void onRefresh() {
        updateSize();
        layoutPhotoView();
        showAddIcon();
        addBadge();
    }

    /**
     * Fills the JSON parameters handed to the upload activity. The top padding is the action bar
     * height, or 0 when there is none. If a put fails, the string holds only the keys added before
     * the failure.
     */
    private void buildUploadParams(String sessionState) {
        MstrApplication app = MstrApplication.getInstance();

        JSONObject jObject = new JSONObject();
        try {
            jObject.put("serverUrl", app.getSecureSessionUrl());
            jObject.put("sessionState", sessionState);
            jObject.put("theme", 0);
            jObject.put("imgtoppadding", this.widgetViewerController.getCommander().getActivity().getSupportActionBar() != null ? this.widgetViewerController.getCommander().getActivity().getSupportActionBar().getHeight() : 0);

            jObject.put("allowchoose", ((PhotoUploaderController) this.widgetViewerController).getAllowChoose());
            jObject.put("defaultcamera", ((PhotoUploaderController) this.widgetViewerController).getDisplayCount());
            jObject.put("imgsize", ((PhotoUploaderController) this.widgetViewerController).getImageSize());
            jObject.put("imgquality", ((PhotoUploaderController) this.widgetViewerController).getImageQuality());
        } catch (JSONException e) {
            MstrLog.ignoreThrowable(e);
        }
        this.paramsJson = jObject.toString();
    }

    /**
     * The edit index is uploadCount − 1, so the first upload goes to index 0.
     */
    private void submitImage(String path, String desc) {
        ((PhotoUploaderController) this.widgetViewerController).sendEdit(this.uploadCount - 1, path, desc);
    }

    @Override
    public void onResult(String resultJson) {
        // When the plugin is missing, each result takes the next index (the third upload sends
        // index 2). Otherwise the count is held at 1, so every upload rewrites index 0.
        if (((PhotoUploaderController) this.widgetViewerController).isPluginMissing()) {
            this.uploadCount += 1;
        } else {
            this.uploadCount = 1;
        }
        try {
            JSONObject jObject = JsonUtils.parseJson(resultJson);
            // optString yields an empty string for a missing key, so a result without imgurl still
            // submits the bare prefix.
            String imgUrl = jObject.optString("imgurl");
            String imgDesc = jObject.optString("imgdesc");
            String submitValue = "##mstr_signature_image_path##" + imgUrl;
            showPhoto(imgUrl);
            submitImage(submitValue, imgDesc);
        } catch (JSONException e) {
            MstrLog.ignoreThrowable(e);
        }
    }

    /**
     * Resets the upload count before rebuilding, so the badge and the edit indices start again
     * from zero.
     */
    @Override
    public void onDetach() {
        this.uploadCount = 0;
        updateSize();
        clearViews();
        onAttach();
    }

    public void clearViews() {
        if (this.photoView != null) {
            removeView(this.photoView);
            this.photoView = null;
        }
        if (this.badge != null) {
            removeView(this.badge);
            this.badge = null;
        }
        if (this.addIcon != null) {
            removeView(this.addIcon);
            this.addIcon = null;
        }
        if (this.errorText != null) {
            removeView(this.errorText);
            this.errorText = null;
        }
    }

    /**
     * Requires that photoView exists, which is true only after a status 0 attach.
     */
    public void setPhoto(Bitmap bitmap) {
        this.photoView.setImageBitmap(bitmap);
        this.photoView.invalidate();
    }

    @Override
    public void onAttach() {
        int status = ((PhotoUploaderController) this.widgetViewerController).getStatus();
        if (status == 0) {
            MstrApplication app = MstrApplication.getInstance();
            // The document's project (the app's own one in the classic mode).
            Project project = this.context instanceof DocumentViewerActivity ? ((DocumentViewerActivity) this.context).getDocumentManager() : app.getClientSettings();
            app.getServerInfo();

            SessionManager.SessionCallback sessionCallback = new SessionManager.SessionCallback() {
                @Override
                public void onResult(Map result) {
                    String sessionState = (String) result.get("sessionState");
                    // The parameters are rebuilt only when the session returns a state; otherwise
                    // paramsJson keeps its earlier value.
                    if (sessionState != null) PhotoUploaderWidget.this.buildUploadParams(sessionState);
                }
            };
            SessionManager.getInstance().requestSession(project, null, sessionCallback, false);

            // The layout does not wait for the session callback, so the slot can be tapped before
            // paramsJson is ready.
            layoutPhotoView();
            showAddIcon();
            addBadge();
        } else {
            showError(status);
        }
    }

    @Override
    public void clearState() {
    }
}
