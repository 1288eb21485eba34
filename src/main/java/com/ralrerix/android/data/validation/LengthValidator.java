/*
 * Checks a value's character count against optional bounds; a null min or max turns that bound
 * off.
 */
package com.ralrerix.android.data.validation;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.resources.StringResourceIds;

public class LengthValidator extends ChainedValidator {
    private Integer min;
    private Integer max;

    public LengthValidator(Integer min, Integer max) {
        super(MstrApplication.getInstance().getApplicationContext());
        this.min = min;
        this.max = max;
    }

    @Override
    public boolean check(String value) {
        boolean ok = true;
        Integer length = value.length();
        if (max != null && length.compareTo(max) > 0) {
            String format = context.getString(StringResourceIds.FIELD_SHOULD_BE_LESS);
            String textCharacters = context.getString(StringResourceIds.CHARACTERS);
            // Every '@' in the resource text becomes 's', so a '%@' placeholder works with
            // String.format. With max 10 and a 12-character value, the message shows 10 followed
            // by the characters word.
            errorMessage = String.format(format.replace("@", "s"), String.valueOf(max)) + " " + textCharacters;
            ok = false;
        }

        // Both bounds are tested, and if both fail, the minimum's message overwrites the
        // maximum's.
        if (min != null && length.compareTo(min) < 0) {
            String format = context.getString(StringResourceIds.FIELD_SHOULD_BE_GREATER);
            String textCharacters = context.getString(StringResourceIds.CHARACTERS);
            errorMessage = String.format(format.replace("@", "s"), String.valueOf(min)) + " " + textCharacters;
            ok = false;
        }
        return ok;
    }

    public LengthValidator(FieldValidator sameGroup, Integer min, Integer max) {
        super(sameGroup, MstrApplication.getInstance().getApplicationContext());
        this.min = min;
        this.max = max;
    }
}
