/*
 * Hosts a CommentWritingPanel in a dialog fragment pinned to the bottom of a full-size window, and
 * passes connection and comment events from outside straight to that panel. On phones it forces
 * the host activity to portrait while attached and restores the saved orientation on detach.
 * Keyboard handling is enabled on resume and disabled on stop. A fragment created without a
 * controller, as when the system re-creates it, dismisses itself and builds no view.
 */
package com.ralrerix.android.dossier.ui.view.collaboration;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;

import com.ralrerix.android.cache.CollaborationPanelController;
import com.ralrerix.android.collaboration.Comment;
import com.ralrerix.android.resources.ColorRes;
import com.ralrerix.android.resources.StyleResources;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;

import org.json.JSONObject;

public class CommentWritingFragment extends DialogFragment {

    CommentPopupWindow commentWritingPanelListener;
    CollaborationPanelController commentDataModel;
    CommentWritingPanel commentWritingPanel;
    /**
     * Orientation the host activity had requested when this fragment was attached on a phone, kept
     * so onDetach can put it back.
     */
    int originalOrientation;
    Comment.Mention commentParams;

    /**
     * The no-argument constructor lets the system re-create the fragment; such an instance has no
     * controller, and onCreate and onCreateView handle that case.
     */
    public CommentWritingFragment() {
    }

    public CommentWritingFragment(CommentPopupWindow commentWritingPanelListener, CollaborationPanelController commentDataModel) {
        this.commentWritingPanelListener = commentWritingPanelListener;
        this.commentDataModel = commentDataModel;
    }

    /**
     * These forwarding methods dereference the panel built in onCreateView, so they may be called
     * only after the view has been created.
     */
    public void releaseCommentPanel(){
        commentWritingPanel.onConnecting();
    }

    public void onCommentResult(JSONObject jsonObject){
        commentWritingPanel.onCommentReceived(jsonObject);
    }

    public void resumePanel(){
        commentWritingPanel.showConnectionError();
    }

    public void refreshPanel(){
        commentWritingPanel.resetAndEnable();
    }

    /**
     * Does nothing when the panel has not been created.
     */
    public void dismissPanel(){
        if (commentWritingPanel != null) {
            commentWritingPanel.hideKeyboard();
        }
    }

    /**
     * Must be set before onCreateView, which inserts this mention into the new panel.
     */
    public void setCommentParams(Comment.Mention commentParams) {
        this.commentParams = commentParams;
    }

    public void onCommentUpdate(JSONObject jsonObject){
        commentWritingPanel.onCommentEvent(jsonObject);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, getTheme());
        // A fragment the system re-creates has no panel listener or controller, so it closes.
        if (commentDataModel == null) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onDetach() {
        // Restores the orientation saved in onAttach, and skips the call when the current request
        // already matches it.
        if (ScreenUtils.isPhone()){
            if (this.getActivity() instanceof DocumentViewerActivity
                    && this.getActivity().getRequestedOrientation() != originalOrientation){
                ((DocumentViewerActivity) this.getActivity()).setRequestedOrientationSafe(originalOrientation, true);
            }
        }
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        dismissPanel();
    }

    @Override
    public void onResume() {
        // Keyboard handling is switched on here and switched off again in onStop, so the two must stay
        // paired.
        commentWritingPanel.setEnableSoftKeyBoardHandle(true);
        commentWritingPanel.focusEditText();
        super.onResume();
    }

    @Override
    public void onStop() {
        commentWritingPanel.setEnableSoftKeyBoardHandle(false);
        super.onStop();
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), StyleResources.commentWrittingDialog);
    }

    public void setPanelVisible(boolean visible){
        commentWritingPanel.setEnabledState(visible);
    }

    public void onItemSelected(String tag, int selectedPosition) {
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    /**
     * The draft is cleared before dismissing, so the dismissed dialog does not keep its text.
     */
    @Override
    public void dismiss() {
        commentWritingPanel.clearComment();
        super.dismiss();
    }

    /**
     * Returns no view when there is no controller, matching the dismissal in onCreate. The window
     * gets the popover background, no decor padding, bottom gravity and full width and height.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (commentDataModel == null) {
            return null;
        }
        commentWritingPanel = new CommentWritingPanel(getActivity(), commentDataModel);
        commentWritingPanel.setCommentWrittingPanelListener(commentWritingPanelListener);
        commentWritingPanel.updateLayoutWidth();
        commentWritingPanel.insertMention(commentParams);
        Window window = getDialog().getWindow();
        window.setBackgroundDrawableResource(ColorRes.color_primary_popover);
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams attrs = window.getAttributes();
        attrs.gravity = Gravity.BOTTOM;
        attrs.width = WindowManager.LayoutParams.MATCH_PARENT;
        attrs.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(attrs);
        return commentWritingPanel;
    }

    @Override
    public void onAttach(Context context) {
        // The requested orientation is saved on every phone attach. Portrait is forced only for a
        // DocumentViewerActivity host that is not already in portrait.
        if (ScreenUtils.isPhone()){
            originalOrientation = this.getActivity().getRequestedOrientation();
            if (originalOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    && this.getActivity() instanceof DocumentViewerActivity) {
                ((DocumentViewerActivity) this.getActivity()).setRequestedOrientationSafe(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, true);
            }
        }
        super.onAttach(context);
    }
}
