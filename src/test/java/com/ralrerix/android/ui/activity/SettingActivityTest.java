package com.ralrerix.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrerix.android.AccountDriver;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.config.ValueHolder;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.fragment.AboutFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Job 10: the settings overview lists the configured servers, a switch changes its setting, the menu opens About. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    @Test
    public void overviewListsTheServerAndChangesASetting() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0);
                 AccountDriver app = new AccountDriver(server.port(), "f2b0ee4ec6124984b9156fa64b957134")) {
            app.view(ViewIds.user_name);
            app.open(SettingActivity.class);
            ViewGroup servers = app.view(ViewIds.setting_server_list);
            assertEquals(2, servers.getChildCount());
            assertEquals("127.0.0.1", ((TextView) servers.getChildAt(0)).getText().toString());

            @SuppressWarnings("unchecked")
            ValueHolder<Boolean> monitor = (ValueHolder<Boolean>) MstrApplication.getInstance().getAppConfig()
                    .getGeneralSettings().booleanSetting("mns");
            boolean before = monitor.getValue();
            app.current.findViewById(ViewIds.network_monitor).performClick();
            assertNotEquals(before, monitor.getValue());

            Shadows.shadowOf(app.current).clickMenuItem(ViewIds.setting_about);
            app.until("about", a -> ((SettingActivity) a).getSupportFragmentManager()
                    .findFragmentById(android.R.id.content) instanceof AboutFragment);
            assertTrue(app.current.findViewById(android.R.id.content).isShown());
        }
    }
}
