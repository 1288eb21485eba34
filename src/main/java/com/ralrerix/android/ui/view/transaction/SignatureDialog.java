/*
 * Wraps an AlertDialog that holds a SignatureView and hands a finished signature to an
 * OnSignedListener. The dialog is built in the constructor; once it is shown, the Done and Clear
 * buttons get their own click listeners. Submitting exports the drawing as a bitmap, writes it as
 * a PNG into the app's private signatures directory, and passes the dialog, bitmap and path to the
 * listener. It then clears the drawing and dismisses the dialog. Any dismissal also clears the
 * drawing, and each show resizes the dialog for the screen orientation.
 */
package com.ralrerix.android.ui.view.transaction;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.ralrerix.android.R;
import com.ralrerix.android.ui.view.SignatureView;
import com.ralrerix.android.utils.logging.MstrLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SignatureDialog implements DialogInterface.OnClickListener {

    private Context context;
    private OnSignedListener listener;
    private AlertDialog dialog;

    private boolean guideLineShown;

    private SignatureView signatureView;

    public SignatureDialog(Context context) {
        super();
        this.context = context;
        createDialog();
    }

    private void submitSignature() {
        Bitmap signature = signatureView.exportBitmap();

        // The path stays null when exportBitmap returns null, and the listener is still called
        // with a null bitmap and a null path.
        String path = null;
        try {
            if (signature != null) {
                path = saveBitmap(signature);
            }

            if (listener != null) {
                listener.onSigned(dialog, signature, path);
            }
            signatureView.clear();
            dialog.dismiss();
        } catch (IOException e) {
            MstrLog.ignoreThrowable(e);
        }
    }

    private Context getContext() {
        return context;
    }

    private void createDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = LayoutInflater.from(getContext());

        View view = inflater.inflate(R.layout.signature_dialog, null);
        signatureView = (SignatureView) view.findViewById(R.id.signature_view);
        signatureView.setShowGuideLine(true);
        builder.setView(view);

        // These builder callbacks route to onClick below; the listeners set in onShow replace them
        // on the actual buttons.
        builder.setPositiveButton(R.string.DONE, this);
        builder.setNegativeButton(R.string.CLEAR, this);
        // Back and taps outside cancel the dialog, which dismisses it and so clears the drawing.
        builder.setCancelable(true);

        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Buttons exist only after the dialog is shown, so they are rewired here; Clear's
                // new listener wipes the drawing without closing the dialog.
                SignatureDialog.this.dialog.getButton(Dialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clearSignature();
                    }
                });
                // Done is also replaced so the dialog only closes once the signature was submitted.
                SignatureDialog.this.dialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        submitSignature();
                    }
                });
                resizeDialog();
            }
        });
        // Clearing on dismiss means a reopened dialog starts blank, whether it closed by Done,
        // back or a tap outside.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                clearSignature();
            }
        });
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void resizeDialog() {
        float scaleX;
        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            scaleX = 0.5f;
        } else {
            scaleX = 0.92f;
        }

        // Example: a portrait screen 1080 px wide gives a width of 993 and a drawing area 496 px
        // high; landscape uses half the screen width.
        int width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * scaleX);
        int height = width / 2;
        // Only the drawing area's height is fixed; the window height wraps around it and the
        // buttons.
        signatureView.getLayoutParams().height = height;

        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = width;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
    }

    public void show() {
        dialog.show();
        // getButton returns null before show, so the text colours are applied afterwards.
        dialog.getButton(Dialog.BUTTON_POSITIVE).setTextColor(getContext().getResources().getColor(R.color.color_primary_theme));
        dialog.getButton(Dialog.BUTTON_NEGATIVE).setTextColor(getContext().getResources().getColor(R.color.color_primary_theme));
    }

    public interface OnSignedListener {
        void onSigned(Dialog dialog, Bitmap signature, String savePath);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case Dialog.BUTTON_POSITIVE: {
                submitSignature();
                break;
            }
            case Dialog.BUTTON_NEGATIVE: {
                clearSignature();
                break;
            }
            default:
                break;
        }
    }

    @SuppressLint("SimpleDateFormat")
    private String saveBitmap(Bitmap bitmap) throws IOException {
        long timeStamp = System.currentTimeMillis();
        // The millisecond count is only digits, which SimpleDateFormat copies as literal text, so
        // the name is the formatted date and time, an underscore, the raw millisecond count and
        // .png.
        String timeStampFormat = "yyyy_MM_dd_HH_mm_ss_" + timeStamp;
        String dayTime = new SimpleDateFormat(timeStampFormat).format(new Date(timeStamp)) + ".png";

        // getDir creates the private directory when it is missing.
        File dirName = getContext().getDir("signatures", Activity.MODE_PRIVATE);
        File signatureFile = new File(dirName, dayTime);
        FileOutputStream fos = new FileOutputStream(signatureFile);

        // PNG is lossless, so the quality value of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);

        fos.close();

        return signatureFile.getAbsolutePath();
    }

    public void setGuideLineShown(boolean shown) {
        this.guideLineShown = shown;
        // The flag is stored and the view is invalidated so that the change is redrawn at once.
        signatureView.setShowGuideLine(guideLineShown);
        signatureView.invalidate();
    }

    public void clearSignature() {
        signatureView.clear();
    }

    public void setListener(OnSignedListener listener) {
        this.listener = listener;
    }
}
