package com.ralrerix.android.dossier.ui.view.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrerix.android.AccountDriver;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.resources.ViewIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The advanced settings' log view lists the app's log entries and sends them by e-mail. */
@RunWith(RobolectricTestRunner.class)
public class LogSettingsPopupTest {
    @Test
    public void logEntriesAreListedAndEmailed() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0);
                 AccountDriver app = new AccountDriver(server.port(), "f2b0ee4ec6124984b9156fa64b957134")) {
            View panel = OptionsPanelDriver.open(app);
            panel.findViewById(ViewIds.dossier_advanced_settings).performClick();
            panel.findViewById(ViewIds.tv_advanced_view_log).performClick();
            View logs = OptionsPanelDriver.latestPopup();
            RecyclerView list = logs.findViewById(ViewIds.dossier_setting_log_recycler);
            OptionsPanelDriver.await("log entries", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
            OptionsPanelDriver.layOut(list);
            String first = ((TextView) list.getChildAt(0).findViewById(ViewIds.tv_log_info)).getText().toString();
            assertTrue(first, first.startsWith("["));

            // The device's share sheet answers the chooser.
            ResolveInfo chooser = new ResolveInfo();
            chooser.activityInfo = new ActivityInfo();
            chooser.activityInfo.packageName = "android";
            chooser.activityInfo.name = "ChooserActivity";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), chooser);
            logs.findViewById(ViewIds.itv_log_email).performClick();
            OptionsPanelDriver.await("e-mail", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
            Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, mail.getAction());
            assertTrue(mail.hasExtra(Intent.EXTRA_STREAM));
        }
    }
}
