/*
 * Checks an entered passcode on a background task by loading the key storage with it. On success
 * it opens the database store, keeps the passcode for later checks when getDpcNonReuseLimit is
 * positive, checks expiry and sends a success result. Failed attempts and the time of the last
 * failure are persisted in the store, so the count, the remaining-tries text and any lockout carry
 * over when the fragment is rebuilt or resumed. Reaching the maximum wipes the key store and
 * rebuilds the store adapter, then shows a screen whose OK button sends a failure result. View
 * changes made from the background task are posted to the activity's UI thread.
 */
package com.ralrerix.android.ui.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrerix.android.resources.ColorRes;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.storage.DatabaseManager;
import com.ralrerix.android.ui.activity.MstrStartupActivity;
import com.ralrerix.android.ui.view.DPCLockoutView;
import com.ralrerix.android.utils.JsonListCodec;
import com.ralrerix.android.utils.KeyStoreManager;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;

public class DPCEnterFragment extends DPCBaseFragment implements DPCLockoutView.LockoutCompletionListener {
    @Override
    protected int getEditTextId() {
        return ViewIds.dpcEnterText;
    }

    @Override
    protected void onSubmit() {
        // Verification and store access run off the UI thread, and every view change below goes
        // through runOnUiThread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Empty text is not counted as an attempt and leaves the stored count untouched.
                if (passcode == null || passcode.length() == 0) {
                    // Nothing to do; allow them to submit empty text again
                    submitAllowed = true;
                    return null;
                }

                // verifyPasscode also returns false after it has handled an EOFException, so that
                // case is counted here as a failed attempt too.
                if (verifyPasscode(passcode)) {
                    // Success
                    hideInvalidPassword();
                    String aliasName = keyStore.getDbAliasHex();
                    // Open the store with the alias; if that fails, open it with the passcode
                    // and switch it over to the alias
                    if (store.getAdapter() == null) {
                        store.setPassword(aliasName);
                        if (store.getAdapter() == null) {
                            store.setPassword(passcode);
                            store.changePassword(aliasName);
                        }
                    }

                    // A correct entry clears the count; setDpcFailureCount persists the zero at
                    // the end of the task.
                    failedAttempts = 0;
                    saveKeyIfMissing();
                    // When the passcode has expired, checkExpired shows the expiry screen instead,
                    // and its OK button sends the success result later.
                    if (! checkExpired()) {
                        sendResult(buildResultJson(true));
                    }
                } else {
                    //Keep the count of the failed attempt
                    if (++ failedAttempts >= maxAttempts) {
                        // Too many attempts
                        failedAttempts = 0; // Reset the counter
                        // Example with maxAttempts 5: the fifth wrong entry takes the count from 4
                        // to 5 and lands here; with maxAttempts 0 or less, the first wrong entry
                        // does.
                        hideInvalidPassword();
                        // Stored data is cleared before the failure screen is shown, and the
                        // zeroed counter is what setDpcFailureCount saves.
                        store.rebuildAdapter();
                        keyStore.reset();
                        keyStore.clearAll("mstrKeys");
                        showTooManyFailures();
                    } else {
                        // This failure time marks the start of any lockout, both for the countdown
                        // and for remainingLockoutSeconds on resume.
                        lastAttemptTime = System.currentTimeMillis();
                        // Built once and reused for later failures.
                        if (updateTriesRunnable == null) {
                            updateTriesRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    invalidPasswordText.setVisibility(View.VISIBLE);
                                    passcodeInput.setText("");
                                    updateTriesRemaining();
                                }
                            };
                        }
                        getActivity().runOnUiThread(updateTriesRunnable);
                        // With a positive delay, submission stays blocked until the lockout view
                        // calls onLockoutComplete; with no delay, another try is allowed at once.
                        if (lockoutMillis > 0) {
                            startLockoutCountdown();
                        } else {
                            submitAllowed = true;
                        }
                        store.setDpcFailureTimestamp(lastAttemptTime);
                    }
                }
                // Persisted for every non-empty attempt, so a rebuilt fragment reads the same
                // count back in onCreateView.
                store.setDpcFailureCount(failedAttempts);
                return null;
            }
        }.execute();
    }

    // The passcode has expired once the configured number of days has passed.
    boolean isPasscodeExpired() {
        long now = System.currentTimeMillis();
        // Relies on checkExpired having loaded expiryStart.
        long delta = now - expiryStart;
        // Zero or negative days means the passcode never expires.
        if (expiryDays <= 0) {
            return false;
        }
        // Example: 30 days gives 30 * 86400000 = 2592000000 ms; the long literal makes the product
        // a long, so it does not overflow int.
        long delay_ms = expiryDays * 86400000L;
        return delta >= delay_ms;
    }

    boolean checkExpired()
    {
        //We need to check if the passcode is expired
        if(expiryEnabled && expiryDays > 0) {
            // The stored time the passcode was last set, where 0 means none is stored.
            expiryStart = store.getDpcLastSetTimestamp();
            if (0L == expiryStart) {
                // Not stored.
                // Set to now.
                expiryStart = System.currentTimeMillis();
                // The period therefore starts at the first successful entry that finds no
                // timestamp, and that entry is never treated as expired.
                store.setDpcLastSetTimestamp(expiryStart);

            } else if (isPasscodeExpired()) {
                showExpired();
                // Returning true tells onSubmit not to send the success result now.
                return true;
            }
        }
        return false;
    }

    void showExpired() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                processingView.setVisibility(View.INVISIBLE);
                passcodeField.setVisibility(View.INVISIBLE);
                triesRemainingText.setVisibility(View.INVISIBLE);
                // These views are looked up in the activity's view hierarchy, not through this
                // fragment's fields.
                getActivity().findViewById(ViewIds.dpcHasExpired).setVisibility(View.VISIBLE);
                Button ok = (Button)getActivity().findViewById(ViewIds.dpcOKButton);
                ok.setVisibility(View.VISIBLE);
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Flag the reset after expiry on the activity's own intent, which keeps its
                        // other extras (mainAlreadyInitialized); the success result follows.
                        Intent mstrIntent = getActivity().getIntent();
                        mstrIntent.putExtra("resettingAfterExpiry", Boolean.TRUE);
                        getActivity().setIntent(mstrIntent);
                        sendResult(buildResultJson(true));
                    }
                });
            }
        });
    }
    @Override
    public void onPause() {
        super.onPause();
        // Hides the processing indicator that hideInvalidPassword shows, whenever the fragment
        // pauses.
        processingView.setVisibility(View.INVISIBLE);
    }

    private double remainingLockoutSeconds() {
        // Example: a failure at time T with a 30000 ms delay, checked at T + 12000, gives 18.0
        // seconds; with no recorded failure or no delay, the result is zero or negative.
        return (lastAttemptTime + lockoutMillis - System.currentTimeMillis()) / 1000.0;
    }

    @Override
    public void onResume() {
        // Because lastAttemptTime comes from the store, a running lockout continues after a pause
        // or a rebuild, with submission blocked until it completes.
        if (remainingLockoutSeconds() > 0) {
            submitAllowed = false;
            startLockoutCountdown();
        } else {
            passcodeField.setVisibility(View.VISIBLE);
        }
        super.onResume();
    }

    private boolean verifyPasscode(String input) {
        boolean success = false;
        try{
            // Loads the key storage with the typed text as its password, and its boolean result is
            // the verdict.
            success = keyStore.loadStorage(keyStoreType, "mstrKeys", input);
        }catch (EOFException e){
            // The error value is the exception's toString; if this text does not parse,
            // parseJsonObject returns an empty object.
            String resultStr = String.format("{'%s':%b, '%s':%s}", "success", false, "error", e.toString());
            // An EOFException clears the key store and reports to the listener at once, before
            // onSubmit counts the attempt.
            keyStore.reset();
            keyStore.clearAll("mstrKeys");
            sendResult(parseJsonObject(resultStr));
        }catch(IOException e){
            // Other I/O errors are only logged and leave success false.
            Log.d("DPCFragment", "Failed to load keystore from disk: " + e.getMessage());
        }
        return success;
    }

    private void saveKeyIfMissing() {
        // Applies only with a positive limit and no stored URL, and it replaces the stored list
        // with a single entry: the hex literal of the current passcode.
        if (store.getDpcNonReuseLimit() > 0) {
            String url = store.getStoredUrl();
            if (url == null || url.isEmpty()) {
                ArrayList<String> list = new ArrayList<String>();
                list.add(keyStore.toHexLiteral(passcode));
                String encodedJson = JsonListCodec.encode(list);
                store.setPreviousDpcs(encodedJson);
            }
        }
    }

    @Override
    public void onLockoutComplete() {
        // Called by the lockout view when its countdown ends; it reopens the submission that
        // startLockoutCountdown kept blocked.
        lockoutView.setVisibility(View.INVISIBLE);
        passcodeField.setVisibility(View.VISIBLE);
        submitAllowed = true;

    }

    private void updateTriesRemaining() {
        // Example: maxAttempts 5 and failedAttempts 2 give "3", which is placed into the string
        // resource.
        String remaining = String.valueOf(maxAttempts - failedAttempts);
        String formatted = String.format(getString(StringResourceIds.X_ATTEMPTS_REMAIN_BEFORE_THE_APPLICATION_DATA_IS_RESTORED), remaining);
        SpannableString spanned = new SpannableString(formatted);
        // The first occurrence of the number in the formatted text gets the tries-count colour.
        int start = formatted.indexOf(remaining);
        spanned.setSpan(new ForegroundColorSpan(getResources().getColor(ColorRes.dpc_tries_count)), start, start + remaining.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        triesRemainingText.setText(spanned);
    }

    private void startLockoutCountdown() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                lockoutView.setVisibility(View.VISIBLE);
                passcodeField.setVisibility(View.INVISIBLE);
                lockoutView.setDPCLockoutCompletionListener(DPCEnterFragment.this);
                // The countdown receives the absolute end time and the full delay, with this
                // fragment as its completion listener.
                lockoutView.startCountdown(lastAttemptTime + lockoutMillis, lockoutMillis);
            }
        });
    }

    private void showTooManyFailures() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                processingView.setVisibility(View.INVISIBLE);
                passcodeField.setVisibility(View.INVISIBLE);
                getActivity().findViewById(ViewIds.mstr_text_passcode_tries_remaining).setVisibility(View.INVISIBLE);
                getActivity().findViewById(ViewIds.dpcTooManyFailuresText).setVisibility(View.VISIBLE);
                getActivity().findViewById(ViewIds.dpcAppHasBeenReset).setVisibility(View.VISIBLE);
                Button ok = (Button)getActivity().findViewById(ViewIds.dpcOKButton);
                ok.setVisibility(View.VISIBLE);
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reports failure after the store and key store have been wiped.
                        sendResult(buildResultJson(false));
                    }
                });
            }
        });
    }

    private Runnable updateTriesRunnable;

    private void hideInvalidPassword() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shows the processing indicator and hides the invalid-password text before the
                // store is opened or wiped.
                processingView.setVisibility(View.VISIBLE);
                getActivity().findViewById(ViewIds.dpcInvalidPasswordText).setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(LayoutRes.dpc_frag_enter, container, false);
        // The constructor sets this for a new fragment; a system-recreated one reads it from saved
        // state.
        if (keyStoreType == null && savedInstanceState != null) {
            keyStoreType = (KeyStoreManager.StorageType) savedInstanceState.getSerializable("keyStoreType");
        }
        store = getApp().getConnectionManager();
        keyStore = getApp().getDiskObjectManager();

        // Attempt counters, the last failure time and the expiry settings are read from the store
        // each time the view is built.
        maxAttempts = store.getDpcMaxAttempts();
        failedAttempts = store.getDpcFailureCount();
        lastAttemptTime = store.getDpcFailureTimestamp();
        expiryEnabled = store.isExpEnabled();
        expiryDays = store.getDpcExpiryDays();

        triesRemainingText = (TextView)root.findViewById(ViewIds.mstr_text_passcode_tries_remaining);
        // triesRemainingText must be assigned first because updateTriesRemaining writes to it.
        updateTriesRemaining();

        lockoutMillis = store.getDpcFailureDelay();

        lockoutView = (DPCLockoutView)root.findViewById(ViewIds.dpcLockout);
        processingView = root.findViewById(ViewIds.dpcProcessing);
        invalidPasswordText = (TextView)root.findViewById(ViewIds.dpcInvalidPasswordText);
        passcodeInput = (EditText)root.findViewById(ViewIds.dpcEnterText);

        return root;
    }

    private DatabaseManager store;
    // Refers to the object storage
    private KeyStoreManager keyStore;
    private int maxAttempts;
    private long failedAttempts;
    private long lastAttemptTime;
    /**
     * Lockout length in ms after each failure below the maximum; a lockout starts only when this
     * is positive.
     */
    private long lockoutMillis;
    private DPCLockoutView lockoutView;
    private int expiryDays;
    /**
     * Start of the expiry period in ms, which checkExpired loads or sets.
     */
    private long expiryStart;
    private boolean expiryEnabled;
    private View processingView;
    private TextView invalidPasswordText;
    private EditText passcodeInput;
    private TextView triesRemainingText;
    private KeyStoreManager.StorageType keyStoreType;

    public DPCEnterFragment(KeyStoreManager.StorageType keyStoreType) {
        super();
        this.keyStoreType = keyStoreType;
    }

    /**
     * Used when the system recreates the fragment; onCreateView then takes keyStoreType from saved
     * state.
     */
    public DPCEnterFragment() {
        super();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so a recreated instance loads the same kind of key storage.
        outState.putSerializable("keyStoreType", keyStoreType);
    }
}
