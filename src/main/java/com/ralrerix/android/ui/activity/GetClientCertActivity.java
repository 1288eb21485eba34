/*
 * Runs the client-certificate enrollment screen. onCreate either shows a red "not configured"
 * message or starts FetchCertFieldsTask on the shared executor. That task's result builds one
 * CertFieldEditText per server field. OK then runs SubmitCertTask, which gathers field name to
 * text pairs and requests a device certificate. Success shows a confirmation whose OK reports a
 * successful client-certificate auth to HTTPAuthHelper and finishes. Cancel, back and the error or
 * not-configured OK all report failure instead.
 */
package com.ralrerix.android.ui.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import com.ralrerix.android.keyboard.TaskExecutor;
import com.ralrerix.android.network.HTTPAuthHelper;
import com.ralrerix.android.network.SecureClientHelper;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.utils.ErrorMessageParser;

import java.util.HashMap;
import java.util.Map;

public class GetClientCertActivity extends MstrActivity {

    /**
     * These views are looked up in onCreate; each show method switches the screen's state by
     * setting their text, colour and visibility.
     */
    private View loginContainer;
    private ViewGroup fieldsContainer;
    private ProgressBar progressBar;
    private TextView titleView;
    private TextView statusView;
    private Button cancelButton;
    private Button okButton;

    /**
     * Shared by the Cancel button, the not-configured OK and the fetch-error OK. It reports a
     * failed client-certificate auth before finishing, so the waiting auth flow gets an answer.
     */
    private View.OnClickListener cancelListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            HTTPAuthHelper.signalAuthComplete(false, HTTPAuthHelper.AuthType.CLIENT_CERTIFICATE);
            finish();
        }
    };

    /**
     * Hides the input fields and the OK button while the request runs, so the form cannot be sent
     * again until a result arrives.
     */
    private void submitCertificate() {
        setProgressVisible(true);
        statusView.setTextColor(Color.BLACK);
        statusView.setText(StringResourceIds.CSR_OBTAINING);
        statusView.setVisibility(View.VISIBLE);
        fieldsContainer.setVisibility(View.GONE);
        okButton.setVisibility(View.INVISIBLE);

        // The task reads the typed values from fieldsContainer's children, so the fields must be
        // built before this runs.
        new SubmitCertTask().executeOnExecutor(TaskExecutor.getExecutor());
        loginContainer.refreshDrawableState();
    }

    /**
     * Cancel stays visible during the fetch, so the user can still back out while the network call
     * runs.
     */
    private void fetchAuthentication() {
        setProgressVisible(true);
        statusView.setTextColor(Color.BLACK);
        statusView.setText(StringResourceIds.CSR_RETRIEVING_AUTH);
        cancelButton.setVisibility(View.VISIBLE);
        okButton.setVisibility(View.INVISIBLE);

        new FetchCertFieldsTask().executeOnExecutor(TaskExecutor.getExecutor());
        loginContainer.refreshDrawableState();
    }

    private void showCertObtained() {
        setProgressVisible(false);
        titleView.setText(StringResourceIds.CSR_TITLE);
        statusView.setTextColor(Color.BLACK);
        statusView.setText(StringResourceIds.CSR_OBTAINED);
        fieldsContainer.setVisibility(View.GONE);
        cancelButton.setVisibility(View.INVISIBLE);
        // OK is rebound here from submitCertificate to a listener that reports success and closes
        // the activity.
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                HTTPAuthHelper.signalAuthComplete(true, HTTPAuthHelper.AuthType.CLIENT_CERTIFICATE);
                finish();
            }
        });
        okButton.setVisibility(View.VISIBLE);
        loginContainer.refreshDrawableState();
    }

    /**
     * The title is cleared and OK is bound to cancelListener, so acknowledging the message reports
     * failure.
     */
    private void showNotConfigured() {
        setProgressVisible(false);
        titleView.setText("");
        statusView.setTextColor(Color.RED);
        statusView.setText(StringResourceIds.CSR_NOT_CONFIGURED);
        cancelButton.setVisibility(View.INVISIBLE);
        okButton.setVisibility(View.VISIBLE);
        okButton.setOnClickListener(cancelListener);
        loginContainer.refreshDrawableState();
    }

    /**
     * GONE rather than INVISIBLE, so the hidden bar takes no layout space.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void setProgressVisible(boolean showProgress) {
        progressBar.setVisibility(showProgress ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        // The back key reports failure before the normal back handling finishes the activity.
        HTTPAuthHelper.signalAuthComplete(false, HTTPAuthHelper.AuthType.CLIENT_CERTIFICATE);
        super.onBackPressed();
    }

    @Override
    protected boolean shouldShowOfflineIndicator() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_client_cert_login);
        // An outside tap does not close the activity; it ends only through the buttons or back,
        // and each of those signals HTTPAuthHelper.
        setFinishOnTouchOutside(false);

        loginContainer = findViewById(ViewIds.client_cert_login_container);
        titleView = (TextView) findViewById(ViewIds.client_cert_login_title);
        fieldsContainer = (ViewGroup) findViewById(ViewIds.client_cert_login_fields);
        progressBar = (ProgressBar) findViewById(ViewIds.client_cert_login_progress);
        statusView = (TextView) findViewById(ViewIds.client_cert_login_status_msg);
        cancelButton = (Button) findViewById(ViewIds.client_cert_login_cancel);
        okButton = (Button) findViewById(ViewIds.client_cert_login_ok);

        cancelButton.setOnClickListener(cancelListener);

        // The configured check picks the first screen state: fetching fields, or the
        // not-configured message.
        if (SecureClientHelper.getInstance().isConfigured()){
            fetchAuthentication();
        } else {
            showNotConfigured();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Used for fetch failures, because FetchCertFieldsTask keeps a Throwable, while
     * SubmitCertTask's Exception resolves to the more specific overload below. It binds OK to
     * cancelListener and shows the fixed retrieval-error text. When the error is non-null, it
     * appends ". " and the parsed message.
     */
    private void showError(Throwable error) {
        setProgressVisible(false);
        findViewById(ViewIds.client_cert_login_ok).setOnClickListener(cancelListener);
        StringBuilder msgBuilder = new StringBuilder(
                getString(StringResourceIds.CSR_ERROR_RETRIEVING_AUTH));
        if (error != null) {
            msgBuilder.append(". ").append(ErrorMessageParser.extractErrorMessage(error));
        }
        statusView.setTextColor(Color.RED);
        statusView.setText(msgBuilder.toString());
        cancelButton.setVisibility(View.INVISIBLE);
        okButton.setVisibility(View.VISIBLE);
        loginContainer.refreshDrawableState();
    }

    /**
     * Rebuilds the form from the server's field list: old fields are removed and the server
     * message is appended to the title on a new line. Each field's DN becomes its hint, and its
     * width is fixed at 250 pixels.
     */
    private void showAuthFields(SecureClientHelper.AuthenticationFields authFields) {
        int numFields = authFields.fields.size();

        setProgressVisible(false);
        fieldsContainer.removeAllViews();

        titleView.append(System.getProperty("line.separator"));
        titleView.append(authFields.message.toString());

        for (int i = 0; i < numFields; i++) {
            SecureClientHelper.AuthenticationField field = authFields.fields.get(i);

            EditText editText = new CertFieldEditText(getApplicationContext(), field.getName());
            editText.setHint(field.getDn());
            editText.setTextColor(Color.BLACK);
            editText.setLayoutParams(new TableLayout.LayoutParams(250, TableLayout.LayoutParams.WRAP_CONTENT));
            // Only the exact string "true" makes a password field; a missing "pass" attribute
            // gives null, which does not match, so the field is plain text.
            if("true".equals(field.attributes.get("pass"))) {
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            } else {
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
            }

            fieldsContainer.addView(editText);
        }

        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                submitCertificate();
            }
        });

        statusView.setTextColor(Color.BLACK);
        statusView.setVisibility(View.GONE);
        cancelButton.setVisibility(View.VISIBLE);
        okButton.setVisibility(View.VISIBLE);
        loginContainer.refreshDrawableState();
    }

    /**
     * Used for submit failures: it keeps the fields and both buttons visible, and OK stays bound
     * to submitCertificate, so the user can correct the input and retry. A null error shows the
     * generic obtaining-error text.
     */
    private void showError(Exception error) {
        setProgressVisible(false);
        statusView.setTextColor(Color.RED);
        if (error != null) {
            statusView.setText(ErrorMessageParser.extractErrorMessage(error));
        } else {
            statusView.setText(StringResourceIds.CSR_ERROR_OBTAINING);
        }
        statusView.setVisibility(View.VISIBLE);
        fieldsContainer.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
        okButton.setVisibility(View.VISIBLE);
        loginContainer.refreshDrawableState();
    }

    /**
     * Carries the server's field name, so SubmitCertTask can map each typed value back to its key.
     */
    private static class CertFieldEditText extends EditText {

        final String fieldName;

        public CertFieldEditText(Context context, String fieldName) {
            super(context);
            this.fieldName = fieldName;
        }
    }

    /**
     * The error is written in doInBackground and read in onPostExecute; a null result means
     * failure. Catching Throwable means even an Error ends in a shown failure rather than an
     * uncaught crash.
     */
    private class FetchCertFieldsTask extends AsyncTask<Void,Void,SecureClientHelper.AuthenticationFields> {

        private Throwable error;

        @Override
        protected SecureClientHelper.AuthenticationFields doInBackground(Void... params) {
            try {
                return SecureClientHelper.getInstance().fetchAuthenticationFields(null, null);
            } catch (Throwable e) {
                error = e;
                Log.e("MSTR Android", e.getMessage(), e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(SecureClientHelper.AuthenticationFields fields) {
            if (fields != null) {
                showAuthFields(fields);
            } else {
                showError(error);
            }
        }
    }

    private class SubmitCertTask extends AsyncTask<Void,Void,Boolean> {

        private Exception error;

        @Override
        protected Boolean doInBackground(Void... params) {
            Map<String,String> authenticationInfo = new HashMap<String,String>();
            // Only CertFieldEditText children are collected; if two fields share a name, the later
            // one overwrites the earlier in the map.
            for (int i=0; i<fieldsContainer.getChildCount(); i++) {
                View child = fieldsContainer.getChildAt(i);
                if (child instanceof CertFieldEditText) {
                    CertFieldEditText editText = (CertFieldEditText)child;
                    authenticationInfo.put(editText.fieldName, editText.getText().toString());
                }
            }
            try {
                SecureClientHelper.getInstance().requestDeviceCertificate(authenticationInfo);
            } catch (Exception e) {
                error = e;
                return false;
            }
            return true;
        }

        @Override
        protected void onCancelled() {
            setProgressVisible(false);
        }

        @Override
        protected void onPostExecute(Boolean status) {
            setProgressVisible(false);
            if (status) {
                showCertObtained();
            } else {
                showError(error);
            }
        }
    }
}
