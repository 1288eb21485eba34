/*
 * Shows the empty or error state of the notification side panel and handles its buttons.
 * NotificationSidePanel calls showType with 1 (no notifications), 2 (connection timed out) or 3
 * (collaboration server not connected). Each type is mapped to an image, title, description and
 * second-button label through showState. onButtonAction reacts to taps: button 2 hides this view
 * and asks the owning panel to retry, and button 3 opens the server-down email. The owning panel
 * is provided by the side panel through setParentView.
 */
package com.ralrerix.android.dossier.ui.view.notification;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.ralrerix.android.dossier.ui.view.ParentAwareImageKitView;
import com.ralrerix.android.resources.DrawableIds;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.utils.ErrorEmailHelper;

public class NotificationPanelExceptionView extends ParentAwareImageKitView<NotificationSidePanel>
{
    public NotificationPanelExceptionView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public NotificationPanelExceptionView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Sets image, title, description and second-button text in one call; the no-notifications
     * state passes 0 for description and button.
     */
    private void showState(int image, int title, int description, int btnName) {
        setImageResourceForImageView(image);
        setTextForTitle(title);
        setTextForDescription(description);
        setTextForButton2(btnName);
    }

    @Override
    protected void showType(int type) {
        super.showType(type);
        switch (type) {
            case 1:
                // no notifications
                showState(DrawableIds.no_notification, StringResourceIds.NO_NOTIFICATIONS, 0, 0);
                break;
            case 2:
                // connection timed out
                showState(DrawableIds.no_connection, StringResourceIds.CONNECTION_TIME_OUT_TITLE, StringResourceIds.CONNECTION_TIME_OUT_DESCRIPTION, StringResourceIds.TRY_AGAIN_CAPITAL);
                break;
            case 3:
                // collaboration server not connected
                showState(DrawableIds.collaboration_server_is_not_connected, StringResourceIds.SERVER_ERROR_TITLE, StringResourceIds.COLLABORATION_SERVER_NOT_CONNECTED_MESSAGE, StringResourceIds.SEND_EMAIL);
                break;
            default:
                // Only types 1 to 3 are valid, so any other value fails at once instead of leaving
                // the view half filled.
                throw new RuntimeException("unsupported type "+type+"!");
        }
    }

    @Override
    protected void onButtonAction(int buttonId, int type) {
        if (buttonId == 2) {
            // The view is hidden before retrying, so the panel's progress wheel or list can take
            // its place.
            setVisibility(View.GONE);

            NotificationSidePanel parent = getParentView();
            // Without a parent panel the tap only hides the view.
            if (parent != null) {
                parent.retryConnection();
            }
        }
        else if (buttonId == 3)
        {
            //open email
            ErrorEmailHelper.sendServerDownEmail(getContext());
        }
    }
}
