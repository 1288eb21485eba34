package com.ralrerix.android.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrerix.android.R;
import com.ralrerix.android.storage.DatabaseManager;
import com.ralrerix.android.ui.activity.MstrStartupActivity;
import com.ralrerix.android.utils.JsonListCodec;
import com.ralrerix.android.utils.KeyStoreManager;

import java.util.ArrayList;

/**
 * Displays a prompt asking the end user to re-enter their password and verifies they have typed it correctly. If
 * they typed it incorrectly they will be asked to re-enter it.
 */
public class PasswordConfirmFragment extends DPCBaseFragment {

    private String expectedPassword;
    private View processingView;
    private DatabaseManager settings;
    private EditText confirmText;
    private TextView mismatchView;
    private KeyStoreManager passwordHasher;

    PasswordConfirmFragment(String newPassword) {
        // A null password is kept as empty text, so expectedPassword is never null.
        expectedPassword = newPassword == null ? "" : newPassword;
    }

    public PasswordConfirmFragment() {
        this(null);
    }

    /**
     * Called from a background task, so every view change is posted to the UI thread.
     */
    private void showReusedPasswordError() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                processingView.setVisibility(View.INVISIBLE);
                passcodeField.setVisibility(View.INVISIBLE);
                getActivity().findViewById(R.id.dpc_confirm_not_matched).setVisibility(View.INVISIBLE);
                getActivity().findViewById(R.id.dpcNewPwdEqualsOld).setVisibility(View.VISIBLE);
                Button button2 = getActivity().findViewById(R.id.dpcReusedPwdOKButton);
                button2.setVisibility(View.VISIBLE);
                button2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The OK button marks the startup intent with the unsatisfied non-reuse
                        // flag, then sends a result of true.
                        Intent intent = getActivity().getIntent();
                        intent.putExtra("dpcNonReuseNotSatisfied", Boolean.TRUE);
                        getActivity().setIntent(intent);
                        sendResult(buildResultJson(true));
                    }
                });
            }
        });
    }

    @Override
    protected int getEditTextId() {
        return R.id.dpcConfirmText;
    }

    @Override
    protected void onSubmit() {

        // start the process of verifying the password and storing into the database
        AsyncTask<Void, Void, Void> asyncConfirmTask = new AsyncTask<Void, Void, Void>(){
            // Runs off the UI thread, so every view change below goes through runOnUiThread.
            @Override
            protected Void doInBackground(Void... params) {
                // If the text equals what was supplied by the caller
                if (passcode != null && passcode.equals(expectedPassword)) {

                    // Check if non reuse history satisfied
                    if (recordPasswordHistory()) {
                        // update the UI
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Switch to ProgressBar display
                                getActivity().findViewById(R.id.dpc_confirm_not_matched).setVisibility(View.INVISIBLE);
                                processingView.setVisibility(View.VISIBLE);
                                passcodeField.setVisibility(View.INVISIBLE);
                                passcodeField.setText("");
                                // hide the soft keyboard
                                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(passcodeField.getWindowToken(), 0);
                            }
                        });

                        // The hasher must receive the password before the database alias is read
                        // from it.
                        passwordHasher.setPassword(passcode);

                        // Update the database password and, if enabled, the time the password was set
                        settings.changePassword(passcode != null
                            ? passwordHasher.getDbAliasHex()
                            : DatabaseManager.defaultPassword);

                        // The timestamp is recorded only when expiration is enabled.
                        if (settings.isExpEnabled()){
                            settings.setDpcLastSetTimestamp(System.currentTimeMillis());
                        }

                        // Submit the result
                        sendResult(buildResultJson(true));
                    } else {
                        showReusedPasswordError();
                    }
                } else {
                    // The passcode doesn't match what was set previously so update the user interface with an error
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mismatchView.setVisibility(View.VISIBLE);
                            confirmText.setText("");

                                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(confirmText.getWindowToken(), 0);
                                confirmText.clearFocus();
                        }
                    });
                }
                // Submission is allowed again whatever the outcome: matched, reused or mismatched.
                submitAllowed = true;
                return null; // just ignore the result, we're only interested in the side effect.
            }

        };
        asyncConfirmTask.execute();
    }

    /**
     * Returns false, writing nothing, when the password's hex form is already in the stored
     * history. Otherwise it appends the entry, trims the history and saves it.
     */
    boolean recordPasswordHistory() {
        final String JSONHistoryString = settings.getStoredUrl();
        ArrayList<String> strongArr = (
            JSONHistoryString == null || JSONHistoryString.isEmpty()
                ? null
                : (ArrayList<String>) JsonListCodec.fromJson(JSONHistoryString)
        );

        String keyHistoryString = passwordHasher.toHexLiteral(passcode);

        // An absent or empty stored history is treated as an empty list.
        if (strongArr == null) {
            strongArr = new ArrayList<>();
        }

        // Check if the current dpc presents in the saved password list
        if (strongArr.contains(keyHistoryString)) {
            return false;
        }

        // Add the current dpc and keep only the most recent entries up to the non-reuse limit
        strongArr.add(keyHistoryString);
        // The oldest entries are dropped first. For example, with a limit of 3 and stored [a, b,
        // c], adding d gives 4 entries, so one is removed from the front, leaving [b, c, d]. A
        // limit of 0 empties the list.
        int limit = settings.getDpcNonReuseLimit();
        if (strongArr.size() > limit) {
            for (int i = 0, j = strongArr.size() - limit; i < j; ++i) {
                strongArr.remove(0);
            }
        }

        String json = JsonListCodec.toJson(strongArr);
        settings.setPreviousDpcs(json);
        return true;
    }

    @Override
    public void onStop() {
        super.onStop();

        // hide the progress view
        processingView.setVisibility(View.INVISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An instance the system restores has neither the passcode to confirm nor a listener: it
        // removes itself, and the activity shows a new create screen.
        if (resultListener == null) {
            dismissAllowingStateLoss();
            return null;
        }
        final View view = inflater.inflate(R.layout.dpc_frag_confirm, container, false);
        settings = getApp().getConnectionManager();
        passwordHasher = getApp().getDiskObjectManager();
        processingView = view.findViewById(R.id.dpcConfirmProcessing);
        mismatchView = view.findViewById(R.id.dpc_confirm_not_matched);
        confirmText = view.findViewById(R.id.dpcConfirmText);
        confirmText.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // hide the error if it is showing
                if (hasFocus) {
                    mismatchView.setVisibility(View.INVISIBLE);
                }
            }});
        return view;
    }
}
