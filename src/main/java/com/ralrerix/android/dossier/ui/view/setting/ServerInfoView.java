/*
 * Full-screen form panel for adding a new server connection or viewing an existing one, with name,
 * address, port, path and an HTTP replacement switch. setServerInfo loads the entry from the app
 * config and fills the fields, and setPanelShown attaches the panel to a container and picks the
 * title state. For a new server, the title's check icon runs validateInputs and then a background
 * connection test; its result is posted to the UI thread, where a success adds the entry to the
 * server list and both outcomes are reported through ServerOperationCallback. For an existing
 * server, back saves a renamed nickname unless it clashes, and the delete button reports deletion.
 * connectionTask is shared state: non-null means a test is running, and results from any other
 * task are dropped.
 */
package com.ralrerix.android.dossier.ui.view.setting;

import com.ralrerix.android.utils.toast.SafeToast;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.LinearLayoutCompat;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.config.ServerConfig;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.config.ServerList;
import com.ralrerix.android.config.ValueHolder;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.keyboard.UiThread;
import com.ralrerix.android.request.BaseRequestTask;
import com.ralrerix.android.request.StartTask;
import com.ralrerix.android.resources.AnimRes;
import com.ralrerix.android.resources.ColorRes;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.BannerUtils;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.utils.ToastUtils;

import okhttp3.HttpUrl;

public class ServerInfoView extends FrameLayout {
    // input types
    private static final int TYPE_ADDR = 0;
    /**
     * Input types select the rule in validateText and the conversion in applyValue; nickname has
     * no rule in validateText, so it always passes.
     */
    private static final int TYPE_PORT = 1;
    private static final int TYPE_PATH = 2;
    private static final int TYPE_NICKNAME = 3;

    // title states
    private static final int DOSSIER_EDIT_MODE = 1;
    /**
     * Title states passed to updateTitleForState; the three new-server states share one branch and
     * differ only in the check icon and the loading indicator.
     */
    private static final int NEW_SERVER_CHECK_DISABLE = 2;
    private static final int NEW_SERVER_CHECK_TESTING = 3;
    private static final int NEW_SERVER_CHECK_ENABLE = 4;

    // message types
    private static final int MESSAGE_TESTING_CONNECTION = 0;
    /**
     * Message types select a banner in showMessage.
     */
    private static final int MESSAGE_TEST_FAILED = 1;
    private static final int MESSAGE_TEST_SUCCESS = 2;
    private static final int MESSAGE_SERVER_INFO_FORMAT_INCORRECT = 3;
    private static final int MESSAGE_SERVER_EXISTED = 4;
    private static final int MESSAGE_SERVER_ALIAS_SAME = 5;
    private static final int MESSAGE_TRUST_CERT_ERROR = 6;

    /**
     * Upper bound of the accepted port range, which runs from 0 to this value inclusive.
     */
    private static final int MAX_PORT = 65535;

    /**
     * Chooses between the new-server flow (editable fields, connection test) and the
     * existing-server flow (read-only fields, rename and delete); set by setServerInfo.
     */
    boolean isNewServer;
    int serverIndex = 0;
    // server info
    protected ServerConfig environment;
    /**
     * Entry being viewed for an existing server; validateInputs also replaces it with the freshly
     * built connection it validates, so after a save attempt it holds that copy.
     */
    private ServerConnection currentServerSettings;
    /**
     * Default connection created lazily for a new server; its holders are what setServerInfo shows
     * and what the HTTP switch listener writes into.
     */
    private ServerConnection newServerSettings;
    private ServerList serverList;
    // ui
    private RelativeLayout titleLayout;
    private ViewGroup contentContainer;
    private TextView titleText;
    View contentView;
    EditText serverAddressInput;
    EditText portInput;
    EditText pathInput;
    EditText serverNameInput;
    Switch httpSwitch;
    TextView switchStatusText;
    ViewGroup switchOrTextContainer;
    TextView deleteButton;

    //server operation callback
    ServerOperationCallback operationCallback;

    // server connection test
    StartTask connectionTask = null;

    //check offline
    boolean isOffline = false;
    /**
     * Attached to the address, port and path fields only, so edits to the nickname do not change
     * the check icon's enabled state.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // While a test runs the title shows the loading state, and refreshing here would
            // replace it with the enabled or disabled check icon.
            if (!isTestingConnection())
                refreshButtonState();
        }
    };

    public ServerInfoView(Context context) {
        super(context);
        initViews(context);
    }

    public ServerInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ServerInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * load server settings from app config and mstr application
     */
    private void loadServerSettings() {
        // The context must be an Activity whose application is the app's application class, or
        // this cast throws.
        environment = (((MstrApplication) ((Activity) getContext()).getApplication()).getAppConfig());
        serverList = environment.getServerGroup();
        if (isNewServer) {
            if (newServerSettings == null) {
                newServerSettings = new ServerConnection(
                        environment,
                        ServerConnection.defaultConnectionJson(),
                        -1
                );
            }
        } else {
            // A negative index leaves currentServerSettings as it was.
            if (getServerIndex() > -1) {
                currentServerSettings = environment.getServerGroup().getEntries()[getServerIndex()];
            }
        }
    }

    /**
     * validate user input
     * @return if pass, return true, otherwise return false
     */
    private boolean isInputValid() {
        // Nickname is not checked here. The connectivity checks make the form invalid while
        // offline even when every field passes: for example, address "host", port "8080" and path
        // "lib" with no network still yields false.
        return validateEditText(serverAddressInput, TYPE_ADDR) == null
                && validateEditText(pathInput, TYPE_PATH) == null
                && validateEditText(portInput, TYPE_PORT) == null
                && !isOffline
                && MstrApplication.getInstance().isNetworkReachable();
    }

    /**
     * Same lazy creation as loadServerSettings, so the form can be filled even if that method did
     * not create the default entry.
     */
    private ServerConnection getInitialMobileServerSettings() {
        if (!isNewServer) {
            return currentServerSettings;
        } else {
            if (newServerSettings == null) {
                newServerSettings = new ServerConnection(
                        environment,
                        ServerConnection.defaultConnectionJson(),
                        -1
                );
            }
            return newServerSettings;
        }
    }

    private int getServerIndex() {
        return serverIndex;
    }

    private boolean isNewServer() {
        return isNewServer;
    }

    /**
     * refresh button state
     */
    private void refreshButtonState() {
        // Only the new-server title has an enabled and a disabled check icon, so existing entries
        // are left alone.
        if (isNewServer) {
            updateTitleForState(isInputValid() ? NEW_SERVER_CHECK_ENABLE : NEW_SERVER_CHECK_DISABLE);
        }
    }

    /**
     * valid user input and set the server settings
     * @return if valid all input , return true, otherwise return false
     */
    private boolean validateInputs() {
        // Values are written into a fresh default connection instead of the loaded one, so a
        // failed attempt leaves no partial values in the server list entry.
        ServerConnection mobileServerSettings = new ServerConnection(
                environment,
                ServerConnection.defaultConnectionJson(),
                -1
        );
        this.currentServerSettings = mobileServerSettings;
        // Each step runs only while no earlier step has produced a warning, so the first failing
        // field decides the result and later holders keep their defaults.
        String warningMessage = validateAndSet(serverNameInput, mobileServerSettings.stringSetting("sna"), TYPE_NICKNAME);

        if (warningMessage == null)
            warningMessage = validateAndSet(serverAddressInput, mobileServerSettings.stringSetting("nm"), TYPE_ADDR);
        if (warningMessage == null)
            warningMessage = validateAndSet(portInput, mobileServerSettings.integerSetting("po"), TYPE_PORT);
        if (warningMessage == null)
            warningMessage = validateAndSet(pathInput, mobileServerSettings.stringSetting("pt"), TYPE_PATH);
        // The switch becomes 1 or 0 in the "rt" setting; setIntValue never returns a warning.
        if (warningMessage == null)
            warningMessage = setIntValue(httpSwitch.isChecked() ? "1" : "0", mobileServerSettings.integerSetting("rt"));

        // The conflict check runs even when a field warning exists, so a conflict banner can
        // appear alongside invalid input.
        ServerCheckResult checkResult = checkServerConflict(mobileServerSettings);
        boolean hasServerConflict = checkResult != ServerCheckResult.OK;

        // The URL check parses the connection's server key with "/api/" appended, catching address
        // text that is not empty but cannot form a URL.
        boolean inputValid = (warningMessage == null) && !hasServerConflict && isValidUrl(mobileServerSettings);

        if (!inputValid) {
            if (hasServerConflict) {
                showMessage(checkResult == ServerCheckResult.ALIAS_SAME ? MESSAGE_SERVER_ALIAS_SAME : MESSAGE_SERVER_EXISTED);
            }
        }
        // the hint is only shown for invalid input that is not a server conflict
        findViewById(ViewIds.advancedSettingServer_remove_incorrect_char_hint).setVisibility(!inputValid && !hasServerConflict ? View.VISIBLE : View.INVISIBLE);
        // Only a conflict gets a banner; other failures show only the inline hint.
        return inputValid;
    }

    /**
     * Server Operation Call Back implementation
     * @param operationCallback call back
     */
    public void setServerOperationCallBack(ServerOperationCallback operationCallback) {
        this.operationCallback = operationCallback;
    }

    /**
     * ServerCheckResult
     * different result of users' server input
     */
    enum ServerCheckResult {
        /**
         * Result of checkServerConflict: the nickname is taken, the same server is already listed,
         * or neither.
         */
        ALIAS_SAME, SERVER_SAME, OK
    }

    /**
     * onServerSaved carries true with the saved connection on a successful test or a kept rename,
     * and false with null on a failed test; onServerDeleted carries the index and connection after
     * the delete is confirmed.
     */
    public interface ServerOperationCallback {
        void onServerSaved(boolean force, ServerConnection connection);
        void onServerDeleted(int serverIndex, ServerConnection deletedServer);
    }

    /**
     * cancel connection test task
     */
    private void cancelConnectionTest(boolean showMessage) {
        // Does nothing when no test is running; otherwise the task is cancelled and the reference
        // cleared, so a later result fails the request == connectionTask check and is ignored.
        if (connectionTask != null) {
            connectionTask.cancel();
            connectionTask = null;
            // Restores the check icon after the loading state, enabled only if the form is
            // currently valid.
            updateTitleForState(isInputValid() ? NEW_SERVER_CHECK_ENABLE : NEW_SERVER_CHECK_DISABLE);
        }
    }

    /**
     * build & execute connection test task
     */
    private void testConnection() {
        connectionTask = new StartTask();
        connectionTask.setServerInfo(this.currentServerSettings);
        // Captures the settings under test, because a later validateInputs call replaces
        // currentServerSettings while this request is still running.
        final ServerConnection testedSettings = this.currentServerSettings;
        // The request runs off the main thread, so both listener paths post their UI work through
        // UiThread.
        connectionTask.setRunOnMainThread(false);
        connectionTask.setEnabled(true);
        connectionTask.setListener(new BaseRequestTask.EmptyRequestListener() {
            @Override
            public void onRequestSucceeded(final BaseRequestTask request, Object response) {
                // The server is added to the list only after the visibility and staleness check,
                // on the main thread.
                UiThread.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A result from a cancelled or replaced task does not touch the UI or the
                        // newer task's reference.
                        if (getVisibility() == View.VISIBLE && request == connectionTask) {
                            // The entry is added to the list only here, after a successful test,
                            // and before the callback is told about it.
                            saveServer(testedSettings);
                            BannerUtils.dismissBanner(contentContainer, (BannerUtils.DismissCallback) null);
                            connectionTask = null;
                            // Disabled because the entry now exists; the success banner's dismiss
                            // callback then hides the panel.
                            updateTitleForState(NEW_SERVER_CHECK_DISABLE);
                            showMessage(MESSAGE_TEST_SUCCESS);
                            if (operationCallback != null) {
                                operationCallback.onServerSaved(true, testedSettings);
                            }
                        } else if (request == connectionTask) {
                            connectionTask = null;
                        }
                     }
                });
            }

            @Override
            public void onRequestFailed(final BaseRequestTask request, final InfrastructureException error) {
                // Error codes 4 and 6 are routed to the success path, so the server is saved and
                // reported as connected for them.
                if (error.errorCode == 4 || error.errorCode == 6) {
                    onRequestSucceeded(request, null);
                } else {
                    // As on the success path, the check runs inside the posted runnable.
                    UiThread.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A failed test saves nothing and reports onServerSaved(false, null);
                            // certificate errors get their own banner.
                            if (getVisibility() == View.VISIBLE && request == connectionTask) {
                                connectionTask = null;
                                if (operationCallback != null) {
                                    operationCallback.onServerSaved(false, null);
                                }
                                BannerUtils.dismissBanner(contentContainer, (BannerUtils.DismissCallback) null);
                                showMessage(InfrastructureException.isCertificateError(error) ? MESSAGE_TRUST_CERT_ERROR : MESSAGE_TEST_FAILED);
                                updateTitleForState(isInputValid() ? NEW_SERVER_CHECK_ENABLE : NEW_SERVER_CHECK_DISABLE);
                            } else if (request == connectionTask) {
                                connectionTask = null;
                            }
                        }
                    });
                }
            }
        });
        // executeParallel starts the request; the listener above is the only place connectionTask
        // is cleared when the request ends.
        connectionTask.executeParallel();
    }

    /**
     * Address, port and path are editable only for a new server; an existing server shows the
     * switch state as text instead of the switch.
     */
    private void updateFieldStates() {
        serverAddressInput.setEnabled(isNewServer);
        portInput.setEnabled(isNewServer);
        pathInput.setEnabled(isNewServer);

        switchOrTextContainer.findViewById(ViewIds.advanced_settings_replace_http_switch).setVisibility(isNewServer ? View.VISIBLE : View.GONE);
        switchStatusText.setVisibility(isNewServer ? View.GONE : View.VISIBLE);
    }

    private boolean isTestingConnection() {
        return connectionTask != null;
    }

    /**
     * initialize views
     */
    private void initViews(Context context) {
        // The form layout is inflated without a parent and added to this view further down.
        contentView = LayoutInflater.from(context).inflate(LayoutRes.advanced_setting_new_server, null);
        titleLayout = (RelativeLayout) contentView.findViewById(ViewIds.layout_side_panel_title_view);
        contentContainer = (ViewGroup) contentView.findViewById(ViewIds.advanced_server_info_content);
        titleText = (TextView) contentView.findViewById(ViewIds.tv_side_panel_title);

        // The title's check icon is the save action: validate, then test the connection.
        titleLayout.findViewById(ViewIds.side_panel_title_server_check_icon).
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSaveClicked();
                    }
                });
        titleLayout.findViewById(ViewIds.tv_icon_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack();
            }
        });

        // The same listener is attached to the address, port and path fields below.
        addView(contentView, new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.MATCH_PARENT));

        serverNameInput = (EditText) contentView.findViewById(ViewIds.advanced_settings_replace_server_name);
        serverNameInput.setBackground(null);

        serverAddressInput = (EditText) contentView.findViewById(ViewIds.advanced_settings_replace_server_addr);
        serverAddressInput.setBackground(null);
        serverAddressInput.addTextChangedListener(textWatcher);

        portInput = (EditText) contentView.findViewById(ViewIds.advanced_settings_replace_server_port);
        portInput.addTextChangedListener(textWatcher);
        portInput.setBackground(null);

        pathInput = (EditText) contentView.findViewById(ViewIds.advanced_settings_replace_server_path);
        pathInput.setBackground(null);
        pathInput.addTextChangedListener(textWatcher);

        httpSwitch = (Switch) contentView.findViewById(ViewIds.advanced_settings_replace_http_switch);
        switchOrTextContainer = (ViewGroup) contentView.findViewById(ViewIds.advanced_settings_switch_or_text);
        switchStatusText = (TextView) switchOrTextContainer.findViewById(ViewIds.advanced_settings_replace_switch_status_text);

        deleteButton = (TextView) contentView.findViewById(ViewIds.advanced_settings_server_info_delete_button);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion is refused for the entry the app is currently using, matched by index
                // in the app config.
                boolean isCurrentServer = MstrApplication.getInstance().getAppConfig().getCurrentServerIndex() == serverIndex;

                if (isCurrentServer) {
                    SafeToast.makeText(getContext(), "Current Server can't be deleted", Toast.LENGTH_LONG)
                            .show();
                } else {
                    AdvancedSettingPanelView.showDeleteLibraryDialog(getContext(), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // On confirm the panel is hidden first, then the owner is told which
                            // index and connection to remove.
                            setPanelShown(null, false);
                            if (operationCallback != null) {
                                operationCallback.onServerDeleted(serverIndex, currentServerSettings);
                            }
                        }
                    }, null);
                }
            }
        });
    }

    /**
     * checks if a new server name matches existing server name or the new server matches an existing server
     */
    private ServerCheckResult checkServerConflict(ServerConnection newServerSettings) {
        // Scans every listed entry and returns at the first conflict; an empty nickname never
        // counts as a name match.
        ServerCheckResult result = ServerCheckResult.OK;
        ServerConnection[] serverGroup = serverList.getEntries();
        String serverNickName = newServerSettings.getNickname();
        for (ServerConnection server : serverGroup) {
            boolean sameName = false;
            if (!TextUtils.isEmpty(serverNickName) && serverNickName.equals(server.getNickname())) {
                sameName = true;
            }
            // For a new server, a name match wins over a server match on the same entry: same name
            // and same server gives ALIAS_SAME.
            if (isNewServer) {
                if (sameName || newServerSettings.isSameServer(server)) {
                    return sameName ? ServerCheckResult.ALIAS_SAME : ServerCheckResult.SERVER_SAME;
                }
            } else {
                // When editing, a name match is a conflict only with a different server, so the
                // entry's own name matches itself without error.
                if (sameName) {
                    if (!newServerSettings.isSameServer(server))
                        return ServerCheckResult.ALIAS_SAME;
                }
            }
        }
        return result;
    }

    /**
     * validates user input url
     */
    private boolean isValidUrl(ServerConnection serverSettings) {
        // A null connection is reported as not a valid URL.
        if (serverSettings == null) {
            return false;
        }

        boolean isValidUrl = true;
        String urlToCheck = serverSettings.getServerKey() + "/api/";
        try {
            // this only checks the format of the url
            HttpUrl hu = HttpUrl.parse(urlToCheck);
            // OkHttp's HttpUrl.parse returns null for text it cannot parse as an http or https
            // URL, so both null and an exception mean invalid.
            if (hu == null) {
                isValidUrl = false;
            }
        } catch (Exception e) {
            isValidUrl = false;
        }

        return isValidUrl;
    }


    /**
     * validates user input port string
     */
    private String validatePort(String portString) {
        // Unparseable text becomes -1, so it fails the range check like any out-of-range value: ""
        // gives -1 and "70000" is above 65535, and both return the message.
        int port = parsePort(portString);
        boolean matches = port <= MAX_PORT && port >= 0 ? true : false;

        // The first "%@" in the message becomes the maximum and the second becomes 0.
        return !matches ?
                getContext().getString(StringResourceIds.NUM_ANSWER_SIZE).replaceFirst("%@", String.valueOf(MAX_PORT)).replaceFirst("%@", String.valueOf(0)) : null;
    }

    /**
     * Returns -1 for any text Integer.valueOf rejects, including empty text and values beyond int
     * range.
     */
    private int parsePort(String portString) {
        int port = -1;
        try {
            port = Integer.valueOf(portString);
        } catch (NumberFormatException e) {
            port = -1;
        }
        return port;
    }

    /**
     * Returns false when the panel is already hidden so the caller can handle back itself;
     * otherwise the back press is always consumed.
     */
    public boolean handleBack() {
        if (getVisibility() == View.GONE) {
            return false;
        }

        // Existing server: back saves the nickname. New server: back discards the form and cancels
        // any running test.
        if (!isNewServer()) {
            ServerCheckResult checkResult;
            // The trimmed nickname is written into the loaded connection's holder before the
            // conflict check. If the check fails, the previous value is put back in that holder.
            ValueHolder nameHolder = currentServerSettings.stringSetting("sna");
            Object previousName = nameHolder.getValue();
            // Nickname has no validation rule, so the trimmed text is always written into the
            // holder.
            validateAndSet(serverNameInput, nameHolder, TYPE_NICKNAME);
            checkResult = checkServerConflict(currentServerSettings);

            // True here means no conflict was found, and in that case the panel closes and the
            // renamed entry is reported as saved.
            boolean hasServerConflict = checkResult == ServerCheckResult.OK;

            if (hasServerConflict) {
                setPanelShown(null, false);
                if (operationCallback != null) {
                    operationCallback.onServerSaved(true, currentServerSettings);
                }
            } else {
                // The previous name is restored on conflict and the panel stays open with the
                // alias banner.
                nameHolder.setValue(previousName);
                showMessage(MESSAGE_SERVER_ALIAS_SAME);
            }
        } else {
            setPanelShown(null, false);
            cancelConnectionTest(true);
        }

        return true;
    }

    /**
     * show different message in according to the messageType
     */
    private void showMessage(int messageType) {
        // All banners attach to contentContainer, and the context must be an AppCompatActivity for
        // the casts.
        switch (messageType) {
            case MESSAGE_TEST_SUCCESS:
                BannerUtils.showInfoBanner(
                        (AppCompatActivity) getContext(),
                        contentContainer,
                        0,
                        getContext().getString(StringResourceIds.LIBRARY_CONNECTED),
                        new BannerUtils.DismissCallback() {
                            @Override
                            public void onDismiss() {
                                setPanelShown(null, false);
                            }
                        }
                );
                break;
            case MESSAGE_TEST_FAILED:
                BannerUtils.showErrorBanner(
                        (AppCompatActivity) getContext(),
                        contentContainer,
                        0,
                        getContext().getString(StringResourceIds.LIBRARY_NOT_CONNECTED),
                        null
                );
                break;
            case MESSAGE_TRUST_CERT_ERROR:
                BannerUtils.showErrorBanner(
                        (AppCompatActivity) getContext(),
                        contentContainer,
                        0,
                        getContext().getString(StringResourceIds.SERVER_TRUST_ERROR_LONG),
                        null
                );
                break;
            case MESSAGE_SERVER_ALIAS_SAME:
                BannerUtils.showErrorBanner(
                        (AppCompatActivity) getContext(),
                        contentContainer,
                        0,
                        getContext().getString(StringResourceIds.SERVER_ALIAS_SAME),
                        null
                );
                break;
            case MESSAGE_TESTING_CONNECTION:
                // The banner's retry button is labelled Cancel and stops the running test instead
                // of retrying it.
                BannerUtils.showTryAgainBanner(
                        (AppCompatActivity) getContext(),
                        contentContainer,
                        0,
                        getContext().getString(StringResourceIds.TESTING_CONNECTION),
                        getContext().getResources().getString(StringResourceIds.CANCEL_UPPERCASE),
                        -1,
                        null,
                        new BannerUtils.RetryCallback() {
                            @Override
                            public void onRetry() {
                                cancelConnectionTest(false);
                            }
                        }
                );
                break;
            case MESSAGE_SERVER_EXISTED:
                BannerUtils.showErrorBanner(
                        (AppCompatActivity) getContext(),
                        contentContainer,
                        0,
                        getContext().getString(StringResourceIds.SERVER_EXISTED),
                        null
                );
                break;
            case MESSAGE_SERVER_INFO_FORMAT_INCORRECT:
                BannerUtils.showErrorBanner(
                        (AppCompatActivity) getContext(),
                        contentContainer,
                        0,
                        getContext().getString(StringResourceIds.SERVER_INFO_FORMAT_INCORRECT),
                        null
                );
                break;
        }
    }

    /**
     * Initialize server form views
     * Load server settings from app config and mstr application, and render on server info view ui
     * @param isNewServer is creating a new server
     * @param serverIndex current server index
     */
    public void setServerInfo(boolean isNewServer, int serverIndex) {
        // Both fields must be set before loadServerSettings, which picks the new or existing entry
        // from them.
        this.isNewServer = isNewServer;
        this.serverIndex = serverIndex;

        loadServerSettings();
        // Every field is read from getInitialMobileServerSettings, so a new server shows the
        // default connection's values.
        serverNameInput.setText((CharSequence) getInitialMobileServerSettings().stringSetting("sna").getValue());

        serverAddressInput.setText((CharSequence) getInitialMobileServerSettings().stringSetting("nm").getValue());
        serverAddressInput.clearFocus();

        portInput.setText((CharSequence) getInitialMobileServerSettings().stringSetting("po").getValue());
        pathInput.setText((CharSequence) getInitialMobileServerSettings().stringSetting("pt").getValue());

        // The switch writes straight into this holder, so for a new server the default
        // connection's "rt" value follows the switch without any save step.
        final ValueHolder<Integer> replaceHttpValue = getInitialMobileServerSettings().integerSetting("rt");
        httpSwitch.setChecked(replaceHttpValue.getValue() == 1);
        httpSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                replaceHttpValue.setValue(isChecked ? 1 : 0);
            }
        });
        // For an existing server the switch is hidden, and its value is shown as On or Off text.
        if (!isNewServer) {
            switchStatusText.setText(getContext().getResources().
                    getString(replaceHttpValue.getValue() == 1
                            ? StringResourceIds.ON : StringResourceIds.OFF));
        }

        boolean isCurrentServer = MstrApplication.getInstance().getAppConfig().getCurrentServerIndex() == serverIndex;

        deleteButton.setVisibility(isNewServer ? View.GONE : View.VISIBLE);
        deleteButton.setTextColor(getContext().getResources().getColor(isCurrentServer ? ColorRes.color_hint : ColorRes.color_primary_alert));
        // The current server's delete button is greyed out and disabled, matching the check inside
        // its click handler.
        deleteButton.setEnabled(!isCurrentServer);

        updateFieldStates();
    }

    /**
     * show this view in the container, or hide it and remove it from its parent
     * @param container the container
     * @param visible if the server info view is visible
     */
    public void setPanelShown(FrameLayout container, boolean visible) {
        // Showing requires a non-null container; hiding ignores it and detaches from whatever
        // parent the view has.
        if (visible) {
            container.addView(this, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            // New servers start with the check icon enabled or disabled by current validity;
            // existing servers get the details title.
            updateTitleForState(isNewServer ? (isInputValid() ?
                    NEW_SERVER_CHECK_ENABLE : NEW_SERVER_CHECK_DISABLE) : DOSSIER_EDIT_MODE);
            BannerUtils.dismissBanner(contentContainer, (BannerUtils.DismissCallback) null);
            // The argument is network reachability, which setOfflineState inverts into isOffline.
            setOfflineState(MstrApplication.getInstance().isNetworkReachable());
        }
        setVisibility(visible ? View.VISIBLE : View.GONE);

        setAnimation(AnimationUtils.loadAnimation(getContext(), visible ? AnimRes.slide_in_right_fast : AnimRes.slide_out_right_fast));
        if (!visible) {
            // On hide the keyboard is closed and the view removed from its parent, so it must be
            // added again to reappear.
            ScreenUtils.hideSoftKeyboard(getContext(), this.getWindowToken());
            if (this.getParent() != null) {
                ((ViewGroup) this.getParent()).removeView(this);
            }
        }
    }

    /**
     * check user input and test connection w/ user input
     */
    public void onSaveClicked() {
        // Nothing happens on invalid input; validateInputs has already shown the banner or hint.
        if (validateInputs()) {
            // Any earlier test is cancelled first, so its result fails the staleness check and
            // cannot save or report.
            cancelConnectionTest(false);
            updateTitleForState(NEW_SERVER_CHECK_TESTING);
            showMessage(MESSAGE_TESTING_CONNECTION);
            testConnection();
        }
    }

    private void saveServer(ServerConnection newServerSetting) {
        if (newServerSetting == null)
            return;
        serverList.addEntry(newServerSetting);
    }

    /**
     * validate edit text
     * @param editText user input
     * @param inputType user input type
     */
    private String validateEditText(EditText editText, int inputType) {
        // Input is trimmed before checks, so "  " counts as empty for address and path.
        String text = editText.getText().toString().trim();
        return validateText(text, inputType);
    }

    /**
     * Port is checked for range; address and path only for being empty; any other type, including
     * nickname, passes with null.
     */
    private String validateText(String text, int inputType) {
        switch (inputType) {
            case TYPE_PORT:
                return validatePort(text);
            case TYPE_ADDR:
            case TYPE_PATH:
                if (text == null || text.trim().length() == 0)
                    return getContext().getString(StringResourceIds.SETTINGS_EMPTY_TEXT);
                break;
        }
        return null;
    }

    /**
     * The text must be an integer string; only "1" or "0" are passed in from validateInputs.
     */
    protected String setIntValue(String text, ValueHolder<Integer> valueHolder) {
        valueHolder.setValue(Integer.parseInt(text));
        return null;
    }

    /**
     * validate user input and set the value to reference
     * @param textField user input
     * @param valueToBeSet set the validated user input to valueToBeSet
     * @param inputType user input type (url, port, path, nick name)
     */
    protected String validateAndSet(EditText textField, ValueHolder valueToBeSet, int inputType) {
        // The holder is written only when the trimmed text passes, and the warning message is
        // returned for the caller to chain.
        String text = textField.getText().toString().trim();
        String errorMessage = validateText(text, inputType);
        if (errorMessage == null)
            applyValue(valueToBeSet, text, inputType);
        return errorMessage;
    }

    /**
     * Put corresponding value to the value holder
     */
    private void applyValue(ValueHolder valueHolder, String text, int inputType) {
        // A null holder is skipped, so validation can still run without storing anything.
        if (valueHolder == null)
            return;

        switch (inputType) {
            case TYPE_PORT:
                // Port is stored as an int after parsing; by this point validatePort has already
                // rejected anything outside 0 to 65535.
                valueHolder.setValue(parsePort(text));
                break;
            case TYPE_ADDR:
            case TYPE_PATH:
            case TYPE_NICKNAME:
                valueHolder.setValue(text);
                break;
        }
    }

    //different server form title associated with the current state:
    // 1. server detail view in view mode
    // 2. new server details view before user input check & test
    // 3. new server details view when testing server connection
    public void updateTitleForState(int state) {
        // Only NEW_SERVER_CHECK_ENABLE sets this to true; any other value leaves the check icon
        // disabled.
        boolean testEnabled = false;

        switch (state) {
            case DOSSIER_EDIT_MODE: {
                setTitle(getContext().getResources().getString(StringResourceIds.LIBRARY_DETAILS));
                titleLayout.findViewById(ViewIds.side_panel_title_right_icons)
                        .setVisibility(View.VISIBLE);
                titleLayout.findViewById(ViewIds.tv_icon_log_out).setVisibility(View.GONE);
                titleLayout.findViewById(ViewIds.side_panel_title_server_icons).setVisibility(View.GONE);
                break;
            }
            case NEW_SERVER_CHECK_ENABLE:
                // Falls through on purpose so that the enabled state shares the new-server layout
                // code below.
                testEnabled = true;
            case NEW_SERVER_CHECK_DISABLE:
            case NEW_SERVER_CHECK_TESTING:
                setTitle(getContext().getResources().getString(StringResourceIds.NEW_LIBRARY));
                titleLayout.findViewById(ViewIds.side_panel_title_right_icons).setVisibility(View.VISIBLE);
                titleLayout.findViewById(ViewIds.tv_icon_log_out).setVisibility(View.GONE);
                titleLayout.findViewById(ViewIds.side_panel_title_server_icons).setVisibility(View.VISIBLE);
                // During a test the check icon is replaced by the loading indicator, and its color
                // and enabled state are left as they were.
                boolean isTesting = state == NEW_SERVER_CHECK_TESTING;
                titleLayout.findViewById(ViewIds.side_panel_title_server_check_icon).setVisibility(isTesting ? View.GONE : View.VISIBLE);
                titleLayout.findViewById(ViewIds.side_panel_title_server_check_loading).setVisibility(isTesting ? View.VISIBLE : View.GONE);
                if (!isTesting) {
                    int testBtnColor = getContext().getResources().getColor(testEnabled ? ColorRes.color_primary_theme : ColorRes.color_primary_theme_40percent);
                    ((TextView) titleLayout.findViewById(ViewIds.side_panel_title_server_check_icon)).setTextColor(testBtnColor);
                    titleLayout.findViewById(ViewIds.side_panel_title_server_check_icon).setEnabled(testEnabled);
                }
                break;
            default:
                break;
        }
    }

    public void setTitle(String title) {
        titleText.setText(title);
    }

    /**
     * The parameter means the network is reachable, so isOffline is stored as its opposite.
     */
    public void setOfflineState(boolean isOffline) {
        boolean offlineUpdate = this.isOffline;
        this.isOffline = !isOffline;
        // The offline indicator shows only while offline and when ScreenUtils does not ask to hide
        // it.
        boolean mIsOfflineShow = this.isOffline && !ScreenUtils.shouldHideOfflineIndicator(getContext());
        contentView.findViewById(ViewIds.dossier_offline_indicator).setVisibility(mIsOfflineShow ? View.VISIBLE : View.GONE);
        // The check icon is refreshed only when the offline state actually changes, since
        // isInputValid depends on it.
        if (offlineUpdate != this.isOffline) {
            refreshButtonState();
        }
    }

}
