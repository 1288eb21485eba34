/*
 * Default annotation mode, active before any tool is chosen. Depending on
 * Commander.useCustomActionBar it installs either a custom bar with back, edit, comment and share
 * buttons, or a standard bar with a logo and an options menu; both routes select the freehand or
 * comment tool, share a screenshot, or go back. onTouchDown records the element under the finger,
 * and the ACTION_DOWN that onTouchEvent then receives hands that element to the select tool and
 * makes it the active mode. Back leaves at once when nothing is annotated, otherwise only after a
 * confirmation dialog, and leaving clears the annotations.
 */
package com.ralrerix.android.ui.annotation;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.ralrerix.android.resources.DrawableIds;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.MenuIds;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.utils.ImageShareHelper;

public class InitialMode extends AnnotationMode implements View.OnClickListener {


    private String documentName;
    private String layoutName;
    /**
     * Written by onTouchDown and read by onTouchEvent; null when the touch missed every element.
     */
    private AnnotationElement hitTool;


    public InitialMode(AnnotationFragment controller) {
        super(controller);
    }

    private void handleBack() {
        // The dialog appears only when there is something to lose.
        if (controller.hasAnnotations())
            showExitDialog();
        else
            exitAnnotation();
    }

    private void exitAnnotation() {
        // Annotations are cleared before the activity finishes, so none carry over.
        controller.clearAnnotations();
        activity.finish();
    }

    private void shareDocument() {
        View view = layout.findViewById(ViewIds.relative_layout);
        // The screenshot is an ARGB_8888 bitmap of the view's current size, at 4 bytes per pixel,
        // so a 1080x1920 view takes about 8 MB. createBitmap throws if the view has not been laid
        // out and its width or height is 0.
        Bitmap screenShotOfDocument = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screenShotOfDocument);
        view.draw(canvas);
        ImageShareHelper.shareImage(activity.getAnnotationTitle(), screenShotOfDocument, activity);
    }

    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(StringResourceIds.EXIT_ANNOTATION_MODE_MSG)
                .setTitle(StringResourceIds.EXIT_ANNOTATION_MODE);
        builder.setPositiveButton(StringResourceIds.OK, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                exitAnnotation();

            }

        });
        // Cancel only dismisses the dialog and stays in annotation mode.
        builder.setNegativeButton(StringResourceIds.CANCEL, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }

        });
        builder.create().show();
    }


    public void setLayoutName(String layoutName) {
        // bindViews reads this name, so it is shown only if set before setupActionBar runs.
        this.layoutName = layoutName;
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == ViewIds.rsd_back_button)
            handleBack();
        else if (id == ViewIds.rsd_edit_button)
            controller.setActiveTool(controller.getFreehandTool());
        else if (id == ViewIds.rsd_comment_button)
            controller.setActiveTool(controller.getCommentTool());
        else if (id == ViewIds.rsd_share_button)
            shareDocument();
    }

    public void setDocumentName(String documentName) {
        this.documentName = documentName;

    }

    @Override
    public boolean onBackPressed() {
        handleBack();
        return true;
    }

    @Override
    public void populateMenu(Menu menu) {
        // With the custom bar, the bar's buttons replace the options menu, so nothing is inflated.
        if (Commander.useCustomActionBar())
            return;

        menu.clear();
        activity.inflateMenu(MenuIds.annotation_initial_menu, menu);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the down event acts, and only when onTouchDown found an element; every other event
        // is consumed without effect.
        if (event.getAction() == MotionEvent.ACTION_DOWN && hitTool != null) {
            ToolMode mode = controller.getSelectTool();
            mode.selectTool(hitTool, toLocal(new PointF(event.getX(), event.getY())));
            controller.setActiveTool(mode);
        }
        return true;
    }

    @Override
    public void setupActionBar() {
        ActionBar ab = activity.getSupportActionBar();
        if (Commander.useCustomActionBar()) {
            // Only the custom view is set, while home, title, logo and home-as-up are cleared, so
            // the inflated layout fills the bar.
            ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME
                    | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_USE_LOGO
                    | ActionBar.DISPLAY_HOME_AS_UP);
            ab.setCustomView(LayoutRes.rsd_annotation_actionbar);
            bindViews(ab.getCustomView());
        } else {
            ab.setBackgroundDrawable(activity.getResources().getDrawable(
                    DrawableIds.mstr_ab_solid_light_holo));
            // Turns on home-as-up, home and logo, and turns off the custom view and the title.
            ab.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME
                    | ActionBar.DISPLAY_USE_LOGO, ActionBar.DISPLAY_USE_LOGO
                    | ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME
                    | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
            ab.setLogo(DrawableIds.mstr_logo);
        }
        activity.invalidateOptionsMenu();
    }

    @Override
    public boolean onMenuItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == ViewIds.add_drawing) {
            controller.setActiveTool(controller.getFreehandTool());
            return true;
        } else if (id == ViewIds.add_comment) {
            controller.setActiveTool(controller.getCommentTool());
            return true;
        } else if (id == ViewIds.share) {
            shareDocument();
            return true;
        } else if (id == android.R.id.home) {
            handleBack();
            return true;
        }
        return false;
    }

    private void bindViews(View view) {
        Toolbar ab;
        // On tablets the custom view's parent is cast to a Toolbar, and its insets and padding are
        // zeroed so the layout spans the bar's full width.
        if (ScreenUtils.isTablet()) {
            ab = (Toolbar) view.getParent();
            ab.setContentInsetsAbsolute(0, 0);
            ab.setPadding(0, 0, 0, 0);
        }
        view.findViewById(ViewIds.rsd_back_button).setOnClickListener(this);
        view.findViewById(ViewIds.rsd_edit_button).setOnClickListener(this);
        view.findViewById(ViewIds.rsd_comment_button).setOnClickListener(this);
        view.findViewById(ViewIds.rsd_share_button).setOnClickListener(this);

        // With no document name, neither name view is touched.
        if (documentName != null && !documentName.isEmpty()) {
            TextView nameTextView = (TextView) view.findViewById(ViewIds.rsd_document_name);
            nameTextView.setText(documentName);
            TextView layoutNameTv = (TextView) view.findViewById(ViewIds.rsd_current_layout_name);
            if (layoutName != null && !layoutName.isEmpty()) {
                // The combined "name: layout" text is tried first on up to two lines. It is
                // measured against the container, using UNSPECIFIED when the container has no size
                // yet, to get its line count.
                String concatenatedString = documentName + ": " + layoutName;
                nameTextView.setMaxLines(2);
                nameTextView.setSingleLine(false);
                nameTextView.setText(concatenatedString);
                View documentNameContainer = view.findViewById(ViewIds.rsd_document_name_container);
                int containerWidth = documentNameContainer.getWidth();
                int containerHeight = documentNameContainer.getHeight();
                nameTextView.measure(
                        View.MeasureSpec.makeMeasureSpec(containerWidth, containerWidth > 0 ? View.MeasureSpec.AT_MOST : View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(containerHeight, containerHeight > 0 ? View.MeasureSpec.AT_MOST : View.MeasureSpec.UNSPECIFIED)
                );
                int lines = nameTextView.getLineCount();
                // If the text wraps, the first view shows only "name: " on one line, ellipsized in
                // the middle, and the layout name moves to its own view. If it fits, the combined
                // text stays and the second view is hidden.
                if (lines > 1) {
                    nameTextView.setMaxLines(1);
                    nameTextView.setSingleLine(true);
                    nameTextView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                    nameTextView.setText(documentName + ": ");
                    layoutNameTv.setVisibility(View.VISIBLE);
                    layoutNameTv.setText(layoutName);
                } else {
                    layoutNameTv.setVisibility(View.GONE);
                }
            } else {
                layoutNameTv.setVisibility(View.GONE);
                nameTextView.setSingleLine(true);
            }
        }
    }

    @Override
    public boolean onTouchDown(MotionEvent event) {
        // Returning true claims the gesture only when the touch landed on an element; hitTool
        // keeps that element for onTouchEvent.
        PointF local = toLocal(new PointF(event.getX(), event.getY()));
        hitTool = controller.findElementAt(local);
        if (hitTool != null)
            return true;
        return false;
    }

}
