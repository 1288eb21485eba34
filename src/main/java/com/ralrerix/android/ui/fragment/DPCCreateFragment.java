/*
 * Lets the user choose a new passcode. On each change, a text watcher checks the typed text
 * against the project's requirements and styles each requirement line. Length is always checked,
 * and a digit, a non-word character and a capital letter are checked when the matching project
 * flag is set. On submit, when every requirement state is VALID, it sends a success result and
 * replaces itself, inside containerId and with a back stack entry, by a PasswordConfirmFragment
 * holding the passcode. Otherwise it shows which requirements failed. The container id survives
 * recreation through the saved instance state.
 */
package com.ralrerix.android.ui.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.ralrerix.android.config.KeyState;
import com.ralrerix.android.resources.ColorRes;
import com.ralrerix.android.resources.DrawableIds;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.ViewIds;

public class DPCCreateFragment extends DPCBaseFragment {

    private PasswordConfirmFragment confirmFragment;
    /**
     * Id of the view that hosts the confirm fragment; 0 until the constructor sets it or it is
     * restored from saved state.
     */
    private int containerId;

    @Override
    protected int getEditTextId() {
        return ViewIds.dpcCreateText;
    }

    @Override
    protected void onSubmit() {
        // Requirements the project does not enforce are forced to VALID by the watcher, so this
        // check fails only on enforced ones, or while a state is still UNKNOWN because nothing has
        // been typed since the last reset.
        if (lengthState == RequirementState.VALID &&
                numericState == RequirementState.VALID &&
                specialState == RequirementState.VALID &&
                capitalState == RequirementState.VALID) {
            sendResult(buildResultJson(true));
            // This must run before the field is cleared: setText("") fires the watcher, which
            // overwrites passcode with the empty string.
            showConfirmFragment();
            passcodeField.setText("");
            // Reset after clearing, so the states the watcher just computed for the empty text are
            // discarded and the form starts over as untouched.
            capitalState = specialState = numericState = lengthState = RequirementState.UNKNOWN;
        } else {
            updateRequirements();
        }
        // Re-enables the base class's editor action, which cleared this flag before calling
        // onSubmit.
        submitAllowed = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An instance the system restores has no listener, which only the activity sets on the
        // one it shows: it removes itself, and the activity shows a new one.
        if (resultListener == null) {
            dismissAllowingStateLoss();
            return null;
        }
        // A value given to the constructor wins; only the no-argument instance the system
        // recreates reads it back from saved state.
        if (containerId == 0 && savedInstanceState != null) {
            containerId = savedInstanceState.getInt("containerId");
        }
        View root = inflater.inflate(LayoutRes.dpc_frag_create, container, false);

        // The value getVersion returns is used as the minimum length, and isLocked, isSealed and
        // isExported decide whether the digit, non-word and capital lines are shown.
        KeyState project = getApp().getProjectConfig();

        ((TextView)root.findViewById(ViewIds.dpc_reqs_min_length)).setText(
                String.format(getString(StringResourceIds.ATLEAST_CHARACTER), project.getVersion()));

        root.findViewById(ViewIds.dpc_reqs_numeric).setVisibility(
                project.isLocked() ? View.VISIBLE : View.GONE);
        root.findViewById(ViewIds.dpc_reqs_special).setVisibility(
                project.isSealed() ? View.VISIBLE : View.GONE);
        root.findViewById(ViewIds.dpc_reqs_capital).setVisibility(
                project.isExported() ? View.VISIBLE : View.GONE);

        // The watcher reads its requirements from this field and does nothing while it is null.
        policy = getApp().getProjectConfig();

        EditText editText = ((EditText)root.findViewById(getEditTextId()));
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            // A met requirement is restyled only on its change into VALID. An unmet one is stored
            // as INVALID but drawn in the UNKNOWN (unchecked) style, so the wrong icon appears
            // only after a failed submit calls updateRequirements.
            private RequirementState checkRequirement(int id, boolean value, RequirementState priorState) {
                if (value && priorState != RequirementState.VALID) {
                    setRequirementStyle(id, RequirementState.VALID);
                    priorState = RequirementState.VALID;
                }
                if (!value) {
                    setRequirementStyle(id, RequirementState.UNKNOWN);
                    priorState = RequirementState.INVALID;
                }
                return priorState;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (policy == null) {
                    return;
                }

                // Keeps passcode in step with the field on every edit, including the clearing done
                // in onSubmit.
                passcode = s.toString();

                // Example with a minimum of 8: "abc1" gives INVALID and "abcdefg1" gives VALID.
                lengthState = checkRequirement(
                        ViewIds.dpc_reqs_min_length, s.length() >= policy.getVersion(), lengthState);
                if (policy.isLocked()) {
                    numericState = checkRequirement(
                            ViewIds.dpc_reqs_numeric, passcode.matches(".*\\d.*"), numericState);
                } else {
                    // A requirement the project does not enforce always counts as met for the
                    // submit check.
                    numericState = RequirementState.VALID;
                }
                if (policy.isSealed()) {
                    // \W matches any character other than letters, digits and underscore, so "!"
                    // or a space meets this requirement but "_" does not.
                    specialState = checkRequirement(
                            ViewIds.dpc_reqs_special, passcode.matches(".*\\W.*"), specialState);
                } else {
                    specialState = RequirementState.VALID;
                }
                if (policy.isExported()) {
                    capitalState = checkRequirement(
                            ViewIds.dpc_reqs_capital, passcode.matches(".*[A-Z].*"), capitalState);
                } else {
                    capitalState = RequirementState.VALID;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        return root;
    }

    public DPCCreateFragment(int containerId) {
        super();
        this.containerId = containerId;
        capitalState = specialState = numericState = lengthState = RequirementState.UNKNOWN;
    }

    /**
     * Lets the system recreate the fragment; containerId is then taken from saved state in
     * onCreateView, and all four states start UNKNOWN.
     */
    public DPCCreateFragment() {
        this(0);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so a recreated instance still knows where to place the confirm fragment.
        outState.putInt("containerId", containerId);
    }

    private void setRequirementStyle(int id, RequirementState state) {
        // Looks the line up in the fragment's own view, so this may only be called once that view
        // exists.
        TextView textView = (TextView)getView().findViewById(id);
        switch (state) {
            case UNKNOWN:
                textView.setTextColor(getResources().getColor(ColorRes.dpc_requirement_text_invalid));
                textView.setCompoundDrawablesWithIntrinsicBounds(
                        DrawableIds.mstr_dpc_android_phone_policy_unchecked_button, 0, 0, 0);
                break;
            case VALID:
                textView.setTextColor(getResources().getColor(ColorRes.dpc_requirement_text_valid));
                textView.setCompoundDrawablesWithIntrinsicBounds(
                        DrawableIds.mstr_dpc_android_phone_policy_correct_button, 0, 0, 0);
                break;
            case INVALID:
                textView.setTextColor(getResources().getColor(ColorRes.dpc_requirement_text_invalid));
                textView.setCompoundDrawablesWithIntrinsicBounds(
                        DrawableIds.mstr_dpc_android_phone_policy_wrong_button, 0, 0, 0);
                break;
        }
    }

    private void updateRequirements() {
        setRequirementStyle(ViewIds.dpc_reqs_min_length, lengthState);
        // Lines hidden because the project does not enforce them are not restyled.
        if (policy.isLocked()) {
            setRequirementStyle(ViewIds.dpc_reqs_numeric, numericState);
        }
        if (policy.isSealed()) {
            setRequirementStyle(ViewIds.dpc_reqs_special, specialState);
        }
        if (policy.isExported()) {
            setRequirementStyle(ViewIds.dpc_reqs_capital, capitalState);
        }
    }

    private void showConfirmFragment() {
        // A new fragment is built on each call, so it checks the passcode submitted last.
        confirmFragment = new PasswordConfirmFragment(passcode);
        // The confirm fragment reports to the same listener as this one.
        confirmFragment.setResultListener(resultListener);
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(containerId, confirmFragment);
        // With the replacement on the back stack, Back returns to this fragment.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * UNKNOWN means not checked since the last reset; the watcher only ever moves a state to VALID
     * or INVALID.
     */
    private enum RequirementState {
        UNKNOWN,
        VALID,
        INVALID,
    }

    private KeyState policy;
    private RequirementState capitalState;
    private RequirementState specialState;
    private RequirementState numericState;
    private RequirementState lengthState;
}
