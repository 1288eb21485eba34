/*
 * Lets the user enter a new password twice and submits it as a login request, with this fragment
 * as the request's callback. Watchers enable the submit button when both fields have the same
 * length; the submit step then requires equal text and shows an error otherwise. While the request
 * runs, the fields are disabled and progress is shown. On success the credentials are stored if
 * requested, a confirmation is shown, and after two seconds login is completed through the
 * activity. On failure an alert is shown that re-enables the fields. Call setUser, setLoginInfo
 * and setRememberPassword before setupViews runs, because it and the request read them.
 */
package com.ralrerix.android.dossier.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrerix.android.cache.SessionUtils;
import com.ralrerix.android.dossier.model.User;
import com.ralrerix.android.infrastructure.AuthRequestManager;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.keyboard.UiThread;
import com.ralrerix.android.resources.ColorRes;
import com.ralrerix.android.resources.DimenRes;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.activity.DossierLoginActivity;
import com.ralrerix.android.ui.view.CircleImageView;

import java.util.Map;

public class ChangePasswordFragment extends BaseDossierFragment implements AuthRequestManager.RequestCallback, View.OnClickListener, SessionUtils.ProfileImageListener {
    /**
     * When null, setupViews shows the username in place of a display name and loads no profile
     * image.
     */
    User user;
    String username;
    String serverName;
    int loginMode;
    boolean rememberPassword;
    /**
     * Created on the first submit, reused by later ones, and cancelled when the view is destroyed.
     */
    AuthRequestManager loginRequest;
    /**
     * When false, the login request is marked as not cacheable before it is sent.
     */
    public boolean passwordCheckEnabled = true;

    /**
     * Does nothing if no password change has been submitted yet.
     */
    public void cancelLoginRequest() {
        if (this.loginRequest != null) {
            this.loginRequest.cancelDossierRequest();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        cancelLoginRequest();
    }

    @Override
    public void onPause() {
        // Typed passwords are cleared on pause. Each setText fires the watchers; after the second
        // call both lengths are 0, so the submit button ends up enabled and the error hidden.
        EditText newPasswordEditText = contentView.findViewById(ViewIds.new_password);
        EditText confirmPasswordEditText = contentView.findViewById(ViewIds.confirm_password);
        newPasswordEditText.setText("");
        confirmPasswordEditText.setText("");
        super.onPause();
    }

    @Override
    public void onClick(View view) {
        // Clicks are ignored once the activity is null or finishing.
        DossierLoginActivity m = getDossierActivity();
        if (m != null && !m.isFinishing()) {
            int viewId = view.getId();
            if (viewId == ViewIds.dossier_back_button) {
                m.hideKeyboard();
                m.onBackPressed();
            } else if (viewId == ViewIds.dossier_login_close_icon) {
                m.exitLogin();
            } else if (viewId == ViewIds.login) {
                submitPasswordChange();
            }
        }
    }

    public void setRememberPassword(boolean rememberPassword) {
        this.rememberPassword = rememberPassword;
    }

    @Override
    protected int getViewLayoutId() {
        return ViewIds.dossier_change_password_view;
    }

    @Override
    protected int getLayoutId() {
        return LayoutRes.dossier_login_change_password_view;
    }

    /**
     * Only lengths are compared here. For example, "abc" and "xyz" enable the button, and their
     * text is compared later, in submitPasswordChange. Any edit also hides the mismatch error.
     */
    private void addPasswordWatcher(final View v, EditText passwordView) {
        if (passwordView != null && v != null) {
            passwordView.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public void afterTextChanged(Editable s) {
                    EditText newPassword = v.findViewById(ViewIds.new_password);
                    EditText confirmPassword = v.findViewById(ViewIds.confirm_password);
                    DossierLoginActivity.setLoginEnabled(v, newPassword.length() == confirmPassword.length());
                    ChangePasswordFragment.this.showPasswordError(false);
                }
            });
        }
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setLoginInfo(String username, String serverName, int loginMode) {
        this.username = username;
        this.serverName = serverName;
        this.loginMode = loginMode;
    }

    @Override
    protected void setupViews() {
        if (this.contentView != null) {
            ViewGroup.LayoutParams lp = contentView.getLayoutParams();
            lp.height = getResources().getDimensionPixelSize(isSpecialMode ? DimenRes.dossier_login_change_password_fullscreen_height : DimenRes.dossier_login_change_password_popover_height);
            contentView.setLayoutParams(lp);
            contentView.findViewById(ViewIds.login).setOnClickListener(this);
            final View.OnLayoutChangeListener backLayoutChangeListener = new View.OnLayoutChangeListener() {
                public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // A zero right or bottom edge means the view is not laid out yet, so no rect
                    // is reported. The back button's rect goes to setCardRect and the close icon's
                    // rect to setActionBarRect.
                    if (right != 0 && bottom != 0) {
                        Rect rect = new Rect();
                        view.getGlobalVisibleRect(rect);
                        DossierLoginActivity m = ChangePasswordFragment.this.getDossierActivity();
                        if (m != null) {
                            int viewId = view.getId();
                            if (viewId == ViewIds.dossier_back_button) {
                                m.setCardRect(rect);
                            } else if (viewId == ViewIds.dossier_login_close_icon) {
                                m.setActionBarRect(rect);
                            }
                        }
                    }
                }
            };
            int backTopMargin = getResources().getDimensionPixelSize(isSpecialMode ? DimenRes.dossier_login_change_password_fullscreen_top_padding : DimenRes.dossier_login_change_password_popover_top_padding);
            View backView = contentView.findViewById(ViewIds.dossier_back_button);
            if (backView != null) {
                backView.setPadding(backView.getPaddingLeft(), backTopMargin, backView.getPaddingRight(), backView.getPaddingBottom());
                backView.setOnClickListener(this);
                backView.addOnLayoutChangeListener(backLayoutChangeListener);
            }
            View closeIcon = contentView.findViewById(ViewIds.dossier_login_close_icon);
            if (closeIcon != null) {
                closeIcon.setOnClickListener(this);
                // In special mode the close icon is invisible and its rect is never reported.
                closeIcon.setVisibility(isSpecialMode ? View.INVISIBLE : View.VISIBLE);
                if (!isSpecialMode) {
                    closeIcon.addOnLayoutChangeListener(backLayoutChangeListener);
                }
            }
            TextView userText = (TextView) contentView.findViewById(ViewIds.user_profile_text);
            ViewGroup.MarginLayoutParams userTextParams = (ViewGroup.MarginLayoutParams) userText.getLayoutParams();
            // Tablet layouts use no top margin. The icon below copies this margin so the image and
            // the initials sit in the same place.
            userTextParams.topMargin = isTabletLayout ? 0 : getResources().getDimensionPixelSize(isSpecialMode ? DimenRes.dossier_login_change_password_fullscreen_profile_top_margin : DimenRes.dossier_login_change_password_popover_profile_top_margin);
            userText.setLayoutParams(userTextParams);
            String name = user == null ? username : user.getDisplayName();
            userText.setText(User.computeInitials(name));
            TextView expandUsername = (TextView) contentView.findViewById(ViewIds.expand_user_name);
            expandUsername.setText(String.format(getResources().getString(StringResourceIds.HI_USER), new Object[]{name}));
            CircleImageView userIcon = (CircleImageView) contentView.findViewById(ViewIds.user_profile_image);
            ViewGroup.MarginLayoutParams userIconMarginLayoutParams = (ViewGroup.MarginLayoutParams) userIcon.getLayoutParams();
            userIconMarginLayoutParams.topMargin = userTextParams.topMargin;
            userIcon.setLayoutParams(userIconMarginLayoutParams);
            // The result arrives in onImageReady or onImageFailed. Without a user, the initials
            // text stays visible.
            if (user != null) {
                SessionUtils.loadProfileImage(currentServer, user, this);
            }
            ViewGroup.MarginLayoutParams expandUsernameParams = (ViewGroup.MarginLayoutParams) expandUsername.getLayoutParams();
            expandUsernameParams.bottomMargin = isTabletLayout ? 0 : getResources().getDimensionPixelSize(isSpecialMode ? DimenRes.dossier_login_change_password_fullscreen_name_bottom_margin : DimenRes.dossier_login_change_password_popover_name_bottom_margin);
            expandUsername.setLayoutParams(expandUsernameParams);
            ((TextView) contentView.findViewById(ViewIds.login)).setText(getResources().getText(StringResourceIds.DONE_IN_CAPITAL));
            EditText newPassword = (EditText) contentView.findViewById(ViewIds.new_password);
            EditText confirmPassword = (EditText) contentView.findViewById(ViewIds.confirm_password);
            DossierLoginActivity.bindFocusListener(contentView, newPassword);
            DossierLoginActivity.bindFocusListener(contentView, confirmPassword);
            addPasswordWatcher(contentView, newPassword);
            addPasswordWatcher(contentView, confirmPassword);
            // Only the confirm field submits on the Done key.
            setEnterKeyListener(contentView, confirmPassword);
            // Fields are enabled on every setup, even if they were disabled by an earlier submit.
            setPasswordFieldsEnabled(true);
            TextView serverText = (TextView) contentView.findViewById(ViewIds.dossier_server);
            if (serverText != null) {
                serverText.setText(currentServer.getDisplayName());
                ViewGroup.MarginLayoutParams serverTextParams = (ViewGroup.MarginLayoutParams) serverText.getLayoutParams();
                serverTextParams.topMargin = isTabletLayout ? 0 : backTopMargin;
                serverText.setLayoutParams(serverTextParams);
            }
        }
    }

    private void setEnterKeyListener(final View v, EditText passwordView) {
        if (passwordView != null) {
            passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    // Submission needs login enabled. Returning
                    // false leaves the event to default handling.
                    if (actionId == EditorInfo.IME_ACTION_DONE && DossierLoginActivity.isLoginEnabled(v)) {
                        ChangePasswordFragment.this.submitPasswordChange();
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Equal texts start the request; anything else shows the error and disables the button. For
     * example, "abc1" and "abc2" have equal lengths, so the button was enabled, but they differ
     * here. The next edit re-enables the button through the watchers.
     */
    private void submitPasswordChange() {
        EditText newPassword = contentView.findViewById(ViewIds.new_password);
        EditText confirmPassword = contentView.findViewById(ViewIds.confirm_password);
        String strPassword = newPassword.getText().toString();
        if (strPassword.equals(confirmPassword.getText().toString())) {
            // While the request runs, an outside touch is allowed to dismiss. This is turned back
            // off after the success countdown or when the failure alert's OK is pressed.
            getDossierActivity().setDismissOnTouchOutside(true);
            setPasswordFieldsEnabled(false);
            DossierLoginActivity.showLoginProgress(contentView, false);
            if (this.loginRequest == null) {
                this.loginRequest = new AuthRequestManager();
            }
            // An earlier request still in flight on the reused manager is cancelled before the new
            // one is sent.
            this.loginRequest.cancelDossierRequest();
            if (!this.passwordCheckEnabled) {
                this.loginRequest.setCacheable(false);
            }
            // The new password is sent as the login password, with the stored username, server
            // name, login mode and current server.
            this.loginRequest.requestDossierLogin(true, this.username, this.serverName, strPassword, null, this.loginMode, this.currentServer, this);
            return;
        }
        showPasswordError(true);
        DossierLoginActivity.setLoginEnabled(contentView, false);
    }

    private void showPasswordChanged() {
        contentView.findViewById(ViewIds.login).setVisibility(View.GONE);
        contentView.findViewById(ViewIds.login_progress).setVisibility(View.GONE);
        contentView.findViewById(ViewIds.password_changed).setVisibility(View.VISIBLE);
    }

    private void setPasswordFieldsEnabled(boolean enabled) {
        contentView.findViewById(ViewIds.new_password).setEnabled(enabled);
        contentView.findViewById(ViewIds.confirm_password).setEnabled(enabled);
    }

    /**
     * The error view becomes INVISIBLE rather than GONE, so it keeps its space. The divider uses
     * the alert color while the error shows; otherwise it uses the focus color if the confirm
     * field has focus, and the normal color if not.
     */
    private void showPasswordError(boolean show) {
        View errorView = contentView.findViewById(ViewIds.password_error);
        errorView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        View dividerView = contentView.findViewById(ViewIds.confirm_password_divider);
        int divider = contentView.findViewById(ViewIds.confirm_password).hasFocus() ? ColorRes.dossier_login_edit_divider_focus_color : ColorRes.dossier_login_edit_divider_color;
        dividerView.setBackgroundColor(getResources().getColor(show ? ColorRes.color_secondary_alert : divider));
    }

    /**
     * Ignored if the activity is gone or finishing. The stored password is read from the
     * new-password field at this moment.
     */
    public void onSuccess(AuthRequestManager request, int messageId, final Map<String, Object> data) {
        final DossierLoginActivity m = getDossierActivity();
        if (m != null && !m.isFinishing()) {
            if (this.rememberPassword) {
                this.currentServer.setLoginCredentials(this.username, ((EditText) this.contentView.findViewById(ViewIds.new_password)).getText().toString());
            }
            showPasswordChanged();
            m.setCardRect((Rect) null);
            // The 2000 ms delay keeps the confirmation visible before login is completed with the
            // server, the login mode and the response data.
            new ScreenUtils.CountdownTimer(2000L, new ScreenUtils.CountdownCallback() {
                public void onFinish() {
                    m.setDismissOnTouchOutside(false);
                    m.completeLogin(ChangePasswordFragment.this.currentServer, ChangePasswordFragment.this.loginMode, data);
                }
            }).start();
        }
    }

    /**
     * The alert is shown on the UI thread, and the activity is checked again there because it may
     * finish in between. Pressing OK re-enables the fields but leaves submit disabled until the
     * next edit.
     */
    public void onFailure(AuthRequestManager request, int messageId, InfrastructureException e) {
        final DossierLoginActivity m = getDossierActivity();
        if (m != null && !m.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(m).setPositiveButton(getString(StringResourceIds.OK), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    m.setDismissOnTouchOutside(false);
                    ChangePasswordFragment.this.setPasswordFieldsEnabled(true);
                    DossierLoginActivity.setLoginEnabled(ChangePasswordFragment.this.contentView, false);
                }
            }).setTitle(StringResourceIds.AUTHENTICATION_FAILURE).setMessage(StringResourceIds.CHANGE_PASSWORD_ERROR_MESSAGE);
            final AlertDialog.Builder builder2 = builder;
            UiThread.runOnUiThread(new Runnable() {
                public void run() {
                    if (m != null && !m.isFinishing()) {
                        AlertDialog dialog = builder2.show();
                        dialog.setCanceledOnTouchOutside(false);
                    }
                }
            });
        }
    }

    public void onComplete(AuthRequestManager request, int messageId) {
    }

    /**
     * The loaded image replaces the initials text.
     */
    public void onImageReady(Bitmap bitmap) {
        CircleImageView userIcon = (CircleImageView) contentView.findViewById(ViewIds.user_profile_image);
        userIcon.setVisibility(View.VISIBLE);
        userIcon.setImageBitmap(bitmap);
        ((TextView) contentView.findViewById(ViewIds.user_profile_text)).setVisibility(View.GONE);
    }

    /**
     * On failure, the initials supplied by the loader replace the image.
     */
    public void onImageFailed(String initials) {
        ((CircleImageView) contentView.findViewById(ViewIds.user_profile_image)).setVisibility(View.GONE);
        TextView userText = (TextView) contentView.findViewById(ViewIds.user_profile_text);
        userText.setVisibility(View.VISIBLE);
        userText.setText(initials);
    }
}
