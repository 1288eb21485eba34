package com.ralrerix.android.data.validation;

import android.content.Context;

/**
 * Runs its own check first and consults the next validator only when that check passes, so the
 * chain stops at the first failure.
 */
public abstract class ChainedValidator extends FieldValidator {

    protected FieldValidator next;

    /**
     *  Checks if the given input string is valid.
     *
     * @param field Input string.
     * @return True if input is valid, false otherwise.
     */
    @Override
    public boolean isValid(String field) {
        boolean validate = check(field);
        // The error index stays invalidIndex when the own check fails or there is no next
        // validator. Delegating copies the next validator's message and sets defaultIndex.
        errorIndex = FieldValidator.invalidIndex;
        if (validate && next != null) {
            validate = next.isValid(field);
            errorMessage = next.errorMessage;
            errorIndex = FieldValidator.defaultIndex;
        }

        return validate;
    }

    /**
     * Checks if the given input string is valid.
     *
     * @param field Input string.
     * @return True if input is valid, false otherwise.
     */
    public abstract boolean check(String field);

    public ChainedValidator(FieldValidator nextFieldValidator, Context context) {
        super(context);
        next = nextFieldValidator;
    }

    public ChainedValidator(Context context) {
        super(context);
    }
}
