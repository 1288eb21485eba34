/*
 * Shows one of four preset states (server not connected, connection timeout, no comments yet,
 * missing permission) in a view with an image, a title, a description and a button, chosen by the
 * integer passed to showType. Only types 1 and 2 get button text; types 3 and 4 pass 0. Button
 * presses come back through onButtonAction: buttonType 1 starts the server-down email and
 * buttonType 2 hides this view and asks the parent CollaborationPanelView to retry the connection.
 */
package com.ralrerix.android.dossier.ui.view.collaboration;

import android.content.Context;
import android.util.AttributeSet;

import com.ralrerix.android.resources.DrawableIds;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.utils.ErrorEmailHelper;

import com.ralrerix.android.dossier.ui.view.ParentAwareImageKitView;

/**
 * This is a pre-configured view for collaboration error, which includes an image, a title, a
 * short description and a button.
 * The button click action will be handled by the parent view {@link CollaborationPanelView}.
 */
public class CollaborationExceptionView extends ParentAwareImageKitView<CollaborationPanelView> {
    public CollaborationExceptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CollaborationExceptionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void showType(int type) {
        super.showType(type);
        switch (type) {
            case 1:
                configureContent(DrawableIds.collaboration_server_is_not_connected,
                        StringResourceIds.SERVER_ERROR_TITLE,
                        StringResourceIds.COLLABORATION_SERVER_NOT_CONNECTED_MESSAGE, StringResourceIds.SEND_EMAIL);
                break;
            case 2:
                configureContent(DrawableIds.connection_time_out, StringResourceIds.CONNECTION_TIME_OUT_TITLE,
                        StringResourceIds.CONNECTION_TIME_OUT_DESCRIPTION, StringResourceIds.TRY_AGAIN_CAPITAL);
                break;
            case 3:
                configureContent(DrawableIds.empty_comment, StringResourceIds.NO_COMMENTS_YET,
                        StringResourceIds.NO_COMMENTS_DETAIL_TEXT, 0);
                break;
            case 4:
                configureContent(DrawableIds.dossier_library_need_permission, StringResourceIds.NEED_PERMISSION,
                        StringResourceIds.AUTHENTICATION_COLLABORATION_PRIVILEGE, 0);
                break;
            default:
                // Only types 1 to 4 are handled; any other value throws, so callers must map their
                // states onto these four numbers.
                throw new RuntimeException("unsupported type " + type + "!");
        }
    }

    /**
     * Sets all four parts on every call, so nothing from a previously shown type is left behind
     * when the type changes.
     */
    private void configureContent(int imageResId, int title, int description, int buttonTextResId) {
        setImageResourceForImageView(imageResId);
        setTextForTitle(title);
        setTextForDescription(description);
        setTextForButton2(buttonTextResId);
    }

    @Override
    protected void onButtonAction(int buttonType, int buttonId) {
        if (buttonType == 1) {
            ErrorEmailHelper.sendServerDownEmail(getContext());
        } else if (buttonType == 2) {
            // The view hides itself before the retry starts; if it is not attached to a
            // CollaborationPanelView, getParentView returns null and only the hiding happens.
            setVisibility(GONE);
            CollaborationPanelView panelView = getParentView();
            if (panelView != null) {
                panelView.retryConnection();
            }
        }
    }
}
