/*
 * Edits an authentication mode and the credentials that go with it, shown as a spinner above a
 * username row and a password row. A subclass supplies the spinner's choices and decides, per
 * position, whether the chosen mode uses credentials. bind must run first: it stores the
 * Credentials2, selects the choice whose id matches the "am" integer, and loads or clears the
 * fields. After that, a user selection loads the "lo" and "ps" strings or clears the fields. save
 * writes the mode back, writes the two strings when allowed, and reports whether anything changed.
 */
package com.ralrerix.android.ui.view.setting;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrerix.android.config.Credentials2;
import com.ralrerix.android.config.ValueHolder;
import com.ralrerix.android.data.task.Choice;
import com.ralrerix.android.resources.DimenRes;
import com.ralrerix.android.resources.StringResourceIds;

public abstract class AuthenticationSetting extends LinearLayout implements AdapterView.OnItemSelectedListener {

    protected SettingSpinner authSpinner;
    protected EditText usernameField;
    protected EditText passwordField;
    protected Credentials2 settings;
    private TextView usernameLabel;
    private TextView passwordLabel;
    /**
     * Holds the current enabled state of both credential rows, so setUserNameAndPasswordEnabled
     * touches the views only on a change; it starts true because new views are enabled.
     */
    private boolean credentialsEnabled = true;
    /**
     * While false, the credential views are hidden, a selection neither loads nor clears them, and
     * save leaves the stored strings alone.
     */
    private boolean shouldPersist = true;
    /**
     * Positions in this adapter are what isItemEnabled and save take and map back to choice ids.
     */
    protected ArrayAdapter<Choice> adapter;

    public AuthenticationSetting(Context context) {
        this(context, null);
    }

    public AuthenticationSetting(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);

        authSpinner = new SettingSpinner(context, attrs);
        authSpinner.setPadding(0, 0, 0, 0);

        LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(authSpinner, spinnerParams);

        View usernameRowView = createCredentialRow(context, false);
        LinearLayout.LayoutParams usernameParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(usernameRowView, usernameParams);

        View passwordRowView = createCredentialRow(context, true);
        LinearLayout.LayoutParams passwordParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(passwordRowView, passwordParams);

        authSpinner.setOnItemSelectedListener(this);

        // This must come after the password row is built, because createCredentialRow is what
        // assigns passwordField.
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // createAdapter runs inside this constructor, before any subclass field initializers, so
        // an implementation may use only the context and its own locals.
        adapter = createAdapter(context);
        this.authSpinner.setAdapter(adapter);

        int p = (int) context.getResources().getDimension(DimenRes.setting_item_padding);
        setPadding(p, p, p, p);
    }

    /**
     * The order of the returned choices fixes the spinner positions; the ids are what bind matches
     * and save stores.
     */
    protected abstract ArrayAdapter<Choice> createAdapter(Context context);

    /**
     * Builds one label-and-field row and stores its two views in the password or username fields,
     * so each kind must be built once. Both children have zero width with weights 1 and 2, so the
     * label takes a third of the row and the field two thirds.
     */
    private LinearLayout createCredentialRow(Context context, boolean isPassword) {

        TextView label = new TextView(context);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        label.setText(isPassword ? StringResourceIds.PASSWORD : StringResourceIds.USER_NAME);
        label.setGravity(Gravity.RIGHT);
        label.setSingleLine();
        label.setEllipsize(TextUtils.TruncateAt.END);

        EditText field = new EditText(context);
        field.setSingleLine();

        if (isPassword) {
            passwordLabel = label;
            passwordField = field;
        } else {
            usernameField = field;
            usernameLabel = label;
        }

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams labelParams = new
                LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        LinearLayout.LayoutParams fieldParams = new
                LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 2);

        row.addView(label, labelParams);
        row.addView(field, fieldParams);

        return row;
    }

    private void clearFields() {
        usernameField.setText("");
        passwordField.setText("");
    }

    /**
     * Reads from settings, so it works only after bind has stored a Credentials2.
     */
    private void loadCredentials() {

        ValueHolder<String> username = settings.stringSetting("lo");
        usernameField.setText(username.getValue());
        ValueHolder<String> password = settings.stringSetting("ps");
        passwordField.setText(password.getValue());
    }

    private void setUserNameAndPasswordEnabled(boolean enable) {

        if (credentialsEnabled != enable) {
            usernameField.setEnabled(enable);
            passwordField.setEnabled(enable);
            usernameLabel.setEnabled(enable);
            passwordLabel.setEnabled(enable);
            credentialsEnabled = enable;
        }
    }

    /**
     * Scans the choices for the id equal to the stored "am" value; if none matches, nothing is
     * selected, loaded or enabled. The listener is removed while the selection is set, so
     * onItemChosen is called here directly to fill the fields. The enabled flag then combines with
     * the chosen item in setEnabled.
     */
    public void bind(Credentials2 inSettings, boolean enabled) {
        settings = inSettings;
        ValueHolder<Integer> authMode = inSettings.integerSetting("am");
        for (int i = 0; i < adapter.getCount(); i++) {
            Choice item = adapter.getItem(i);
            if (item.getId() == authMode.getValue().intValue()) {
                authSpinner.setOnItemSelectedListener(null);
                authSpinner.setSelection(i);
                onItemChosen(i);
                setEnabled(enabled);
                // register the listener again on a later pass, after the selection above
                authSpinner.post(new Runnable() {
                    @Override
                    public void run() {
                        authSpinner.setOnItemSelectedListener(AuthenticationSetting.this);
                    }
                });
                break;
            }
        }
    }

    /**
     * Tells whether the choice at a spinner position takes a username and password; it decides
     * between loading and clearing, and whether the rows are enabled.
     */
    protected abstract boolean isItemEnabled(int position);

    /**
     * Needs bind first. Example: the stored mode is 2, the spinner is still on mode 2, and only
     * the password was edited; the mode check leaves dirty false, then the password differs, is
     * written, and dirty becomes true. Credentials are written only while persisting and while the
     * selected choice uses them, so after a switch to a choice without credentials the stored
     * strings stay as they were.
     */
    public boolean save() {
        int pos = authSpinner.getSelectedItemPosition();
        Choice item = adapter.getItem(pos);
        int newSelection = item.getId();
        ValueHolder<Integer> authMode = settings.integerSetting("am");
        // dirty is true when any stored value was changed
        boolean dirty;
        if (authMode.getValue().intValue() != newSelection) {
            authMode.setValue(newSelection);
            dirty = true;
        } else {
            dirty = false;
        }

        if (shouldPersist && isItemEnabled(pos)) {
            ValueHolder<String> password = settings.stringSetting("ps");
            String passwordValue = passwordField.getText().toString();
            if (!password.getValue().equals(passwordValue)) {
                password.setValue(passwordValue);

                dirty = true;
            }
            ValueHolder<String> username = settings.stringSetting("lo");
            String usernameValue = usernameField.getText().toString();
            if (!username.getValue().equals(usernameValue)) {
                username.setValue(usernameValue);
                dirty = true;
            }
        }
        return dirty;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // A user selection first fills or clears the fields, then enables the credential rows only
        // for choices that use them.
        onItemChosen(position);
        setUserNameAndPasswordEnabled(isItemEnabled(position));
    }

    /**
     * Protected so that subclasses can react to a choice. It does nothing while persisting is off.
     */
    protected void onItemChosen(int position) {
        if (shouldPersist) {
            if (isItemEnabled(position)) {
                loadCredentials();
            } else {
                clearFields();
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // do nothing
    }

    /**
     * The spinner follows the view's state; the credential rows are enabled only when this view is
     * enabled and the selected choice uses credentials.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        authSpinner.setEnabled(enabled);
        if (isItemEnabled(authSpinner.getSelectedItemPosition()) && enabled) {
            setUserNameAndPasswordEnabled(true);
        } else {
            setUserNameAndPasswordEnabled(false);
        }
    }

    /**
     * Hides only the labels and fields, not their row layouts, using GONE so they take no space.
     * Passing the current value changes nothing.
     */
    public void setShouldPersist(boolean shouldPersist) {
        if (this.shouldPersist != shouldPersist) {
            this.shouldPersist = shouldPersist;
            int visibility = shouldPersist ? VISIBLE : GONE;

            usernameField.setVisibility(visibility);
            passwordField.setVisibility(visibility);
            usernameLabel.setVisibility(visibility);
            passwordLabel.setVisibility(visibility);
        }
    }

    public void setTitle(int titleId) {
        this.authSpinner.setTitle(titleId);
    }

}
