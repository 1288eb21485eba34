/*
 * Declares one callback through which an Intent is handed to an implementer.
 */
package com.ralrerix.android.ui.view.transaction;

import android.content.Intent;

public interface IntentHandler {
    void handleIntent(Intent intent);
}
