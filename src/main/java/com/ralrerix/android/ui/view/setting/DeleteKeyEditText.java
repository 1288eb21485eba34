/*
 * Single-line text field whose input connection turns a one-character backward delete from the
 * keyboard into real delete key events, and drops the delete key press while the field is empty.
 */
package com.ralrerix.android.ui.view.setting;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

public class DeleteKeyEditText extends EditText {

    public DeleteKeyEditText(Context context) {
        super(context);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // The platform connection is wrapped with mutable set to true, so its target can later be
        // replaced through setTarget.
        return new DeleteKeyInputConnection(super.onCreateInputConnection(outAttrs), true);
    }

    private class DeleteKeyInputConnection extends InputConnectionWrapper {

        public DeleteKeyInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            // Only the exact case of one character before and none after is rewritten. On empty
            // text the down event returns false, so the && skips the up event and the whole call
            // returns false.
            if (beforeLength == 1 && afterLength == 0) {
                return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                        && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            }
            return super.deleteSurroundingText(beforeLength, afterLength);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            // a delete key press on empty text is not passed on
            if (event.getAction() == KeyEvent.ACTION_DOWN &&
                    event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                // Checked against the outer field's current text; only the press is dropped, and a
                // release sent on its own still passes.
                if (DeleteKeyEditText.this.getText().length() == 0) {
                    return false;
                }
            }
            return super.sendKeyEvent(event);
        }
    }
}
