/*
 * Shows a stored signature image or a default icon filling the delegate's bounds, and opens a
 * SignatureDialog on tap to capture a new one. A signed result is shown at once and handed to the
 * ToggleInput delegate as a marker-prefixed path. loadSignatureImage strips that marker again and
 * decodes the file.
 */
package com.ralrerix.android.ui.view.transaction;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralrerix.android.R;
import com.ralrerix.android.ui.controller.datainput.ToggleInput;

public class SignatureControl extends BaseTransactionView implements View.OnClickListener, SignatureDialog.OnSignedListener {
    ImageView imageView;
    private SignatureDialog dialog;

    public SignatureControl(Context context, TransactionElementDelegate element) {
        super(context, element);
    }

    private SignatureDialog createDialog(Context context) {
        SignatureDialog dialog = new SignatureDialog(context);
        dialog.setListener(this);
        return dialog;
    }

    private ImageView createImageView() {
        ImageView imageView = new ImageView(getContext());
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        return imageView;
    }

    private void loadSignatureImage() {
        String url = getDelegate().getRawValue();
        boolean readImage = false;
        // Values saved by onSigned carry the marker prefix, which is removed here to get the file
        // path back.
        if (url != null && url.startsWith("##mstr_signature_image_path##")) {
            url = url.replace("##mstr_signature_image_path##", "");
        }
        // Only paths under /data/data are decoded from disk; anything else, including null, falls
        // back to the default icon.
        if (url != null && url.startsWith("/data/data")) {
            readImage = true;
        }
        if (readImage) {
            this.imageView.setImageBitmap(decodeBitmap(url));
        } else {
            this.imageView.setImageResource(R.drawable.mstr_txn_icon_signature);
        }
    }

    private Bitmap decodeBitmap(String url) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // decodeFile returns null when the file cannot be decoded, which leaves the image view
        // empty.
        return BitmapFactory.decodeFile(url, options);
    }

    @Override
    public void initViews() {
        // The first call builds the view and shows the default icon, and when the controller is
        // not editing it stops there; every later call reloads the stored value.
        if (this.imageView == null) {
            this.imageView = createImageView();
            addView(this.imageView);
            this.imageView.setOnClickListener(this);
            this.imageView.setImageResource(R.drawable.mstr_txn_icon_signature);
            if (!getDelegate().getController().isEditing()) {
                return;
            }
        }
        loadSignatureImage();
    }

    @Override
    public void onClick(View v) {
        // The dialog is created once and reused, with the guideline refreshed from the toggle
        // state on each show.
        if (this.dialog == null) {
            this.dialog = createDialog(getContext());
        }
        this.dialog.setGuideLineShown(getDelegate().isToggleOn());
        this.dialog.show();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.resizeDialog();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        this.imageView.layout(0, 0, this.imageView.getMeasuredWidth(), this.imageView.getMeasuredHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The delegate's bounds decide the size, and the parent's measure specs are ignored.
        Rect area = getDelegate().getBounds();
        setMeasuredDimension(area.width(), area.height());
        this.imageView.measure(View.MeasureSpec.makeMeasureSpec(area.width(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(area.height(), View.MeasureSpec.EXACTLY));
    }

    @Override
    public ToggleInput getDelegate() {
        // The delegate given to the constructor must be a ToggleInput, or this cast throws.
        return (ToggleInput) super.getDelegate();
    }

    @Override
    public void onSigned(Dialog dialog, Bitmap image, String path) {
        // Only a result with both an image and a path is stored, while the dialog is dismissed
        // either way.
        if (!(image == null || path == null)) {
            this.imageView.setImageBitmap(image);
            path = "##mstr_signature_image_path##" + path;
            // The prefixed path is passed as both arguments.
            getDelegate().onValueSelected(path, path);
        }
        dialog.dismiss();
    }
}
