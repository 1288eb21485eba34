/*
 * Shows one of five full-panel messages, chosen by an integer type, inside an invite popup, and
 * reacts to its buttons according to that type. Each state sets an image, title, description and
 * two button labels. Type 0 confirms a sent invitation, 1 is no network, 2 is an unconnected
 * collaboration server, 3 is a timeout and 4 is a missing privilege. The base class records the
 * type in showType and routes both button clicks to onButtonAction with it. Actions reach the
 * popup only through the weakly held parent, which may be null.
 */
package com.ralrerix.android.dossier.ui.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;

import com.ralrerix.android.resources.DrawableIds;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.utils.ErrorEmailHelper;

public class InviteUserExceptionView extends ParentAwareImageKitView<ShareDossierInviteView> {

    public InviteUserExceptionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InviteUserExceptionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    public void showType(int type) {
        // Must run first: it makes the view visible and stores the type that later button clicks
        // report.
        super.showType(type);
        switch (type) {
            case 0: { // invitation sent
                showContent(DrawableIds.invitation_sent, StringResourceIds.INVITATION_SENT_TITLE, StringResourceIds.INVITATION_SENT_SUB_INFO, StringResourceIds.GOT_IT_IN_CAPITAL, StringResourceIds.INVITE_MORE_USERS_IN_CAPITAL);
                break;
            }
            case 1: { // no network connection
                showContent(DrawableIds.no_connection, StringResourceIds.NO_CONNECTION, StringResourceIds.PAGE_CANNOT_LOAD_OFFLINE, 0, StringResourceIds.GO_TO_SETTINGS_IN_CAPITAL);
                break;
            }
            case 2: { // collaboration server not connected
                showContent(DrawableIds.collaboration_server_is_not_connected, StringResourceIds.SERVER_ERROR_TITLE, StringResourceIds.COLLABORATION_SERVER_NOT_CONNECTED_MESSAGE, 0, StringResourceIds.CONTACT_ADMIN_IN_CAPITAL);
                break;
            }
            case 3: { // connection time out
                showContent(DrawableIds.no_connection, StringResourceIds.CONNECTION_TIME_OUT_TITLE, StringResourceIds.CONNECTION_TIME_OUT_DESCRIPTION, 0, StringResourceIds.TRY_AGAIN_CAPITAL);
                break;
            }
            case 4: { // missing privilege
                showContent(DrawableIds.dossier_library_need_permission, StringResourceIds.NEED_PERMISSION, StringResourceIds.AUTHENTICATION_COLLABORATION_PRIVILEGE, 0, 0);
                break;
            }

            default: {
                // Any type outside 0–4 throws, so callers must pass only these codes.
                throw new RuntimeException("unsupported type " + type + "!");
            }
        }
    }

    private void showContent(int imgId, int title, int description, int btnText, int btnText2) {
        setImageResourceForImageView(imgId);
        setTextForTitle(title);
        setTextForDescription(description);
        setTextForButton(btnText);
        setTextForButton2(btnText2);
    }

    @Override
    protected void onButtonAction(int type, int buttonId) {
        // May be null if no parent was set or it has been garbage collected. Types 0 and 3 check
        // for this, while 1 and 2 need only the context.
        ShareDossierInviteView livePopupView = getParentView();
        switch (type) {
            case 0: {
                if (livePopupView != null) {
                    // The first button (GOT IT) closes the popup, and the second (INVITE MORE
                    // USERS) resets the popup for another invite.
                    if (buttonId == ViewIds.default_imagekit_button) {
                        livePopupView.dismissPopup();
                    } else if (buttonId == ViewIds.default_imagekit_button2) {
                        livePopupView.resetState();
                    }
                }
                break;
            }
            case 1: {
                // Opens the system wireless settings screen from the view's context.
                getContext().startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
                break;
            }
            case 2: {
                ErrorEmailHelper.sendServerDownEmail(getContext());
                break;
            }
            case 3: {
                // Hides this message before asking the parent to recheck the connection, so a new
                // state can be shown over a cleared panel.
                setVisibility(GONE);
                if (livePopupView != null) {
                    livePopupView.refreshConnectionState();
                }
                break;
            }
            default: {
                throw new RuntimeException("unsupported type " + type + "!");
            }
        }
    }

}
