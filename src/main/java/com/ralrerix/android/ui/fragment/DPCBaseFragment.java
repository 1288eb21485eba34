/*
 * Shared base for the passcode dialogs. It hooks the subclass's text field so that its configured
 * IME action copies the text into passcode and calls onSubmit, and it offers helpers that build
 * JSON results and pass them to a listener set from outside. The listener clears submitAllowed
 * before calling onSubmit, so each subclass must set it back to true whenever another submission
 * may happen.
 */
package com.ralrerix.android.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.utils.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DPCBaseFragment extends DialogFragment {

    private MstrApplication app;

    /**
     * Caches the application on the first call, so the fragment must be attached to an activity at
     * that time.
     */
    protected MstrApplication getApp() {
        if (app == null) {
            Activity activity = getActivity();
            app = (MstrApplication)activity.getApplication();
        }
        return app;
    }

    protected abstract int getEditTextId();

    protected abstract void onSubmit();

    protected EditText passcodeField;

    @Override
    public void onViewCreated(View view, Bundle savedInstance) {
        super.onViewCreated(view, savedInstance);
        passcodeField = ((EditText)view.findViewById(getEditTextId()));
        passcodeField.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only an action id equal to the field's own IME options submits; the listener
                // returns true for every action, so no action reaches the default handling.
                if (actionId == v.getImeOptions()) {
                    if (submitAllowed) {
                        submitAllowed = false;
                        passcode = passcodeField.getText().toString();
                        onSubmit();
                    }
                }
                return true;
            }
        });
    }

    protected String passcode;
    protected ResultListener resultListener;
    protected boolean submitAllowed = true;

    protected JSONObject parseJsonObject(String input) {
        try {
            return JsonUtils.parseJson(input);
        } catch (JSONException e) {
            Log.e("DPCFragment", "Error while creating JSON from " + this.getClass().getName(), e);
            // A parse failure is logged and yields an empty object instead of null, so callers
            // always get an object.
            return new JSONObject();
        }
    }

    protected JSONObject buildResultJson(boolean success) {
        // For success=true this produces the text {'success':true} with single quotes, which
        // parseJsonObject then parses.
        String resultStr = String.format("{'%s':%b}", "success", success);
        return parseJsonObject(resultStr);
    }

    protected void sendResult(JSONObject result) {
        // setResultListener must have been called before any result is sent.
        resultListener.onResult(result);
    }

    public void setResultListener(ResultListener resultListener) {
        this.resultListener = resultListener;
    }

    public interface ResultListener {
        void onResult(JSONObject object);
    }
}
