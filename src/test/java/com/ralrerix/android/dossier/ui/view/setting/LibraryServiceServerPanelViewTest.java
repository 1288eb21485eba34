package com.ralrerix.android.dossier.ui.view.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrerix.android.AccountDriver;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.resources.ViewIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 6: a server added in the advanced settings is tested against the server, listed and kept. */
@RunWith(RobolectricTestRunner.class)
public class LibraryServiceServerPanelViewTest {
    @Test
    public void anAddedServerIsTestedListedAndStored() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0);
                 AccountDriver app = new AccountDriver(server.port(), "f2b0ee4ec6124984b9156fa64b957134")) {
            View panel = OptionsPanelDriver.open(app);
            panel.findViewById(ViewIds.dossier_advanced_settings).performClick();
            View advanced = panel.findViewById(ViewIds.layout_dossier_settings_advanced);
            advanced.findViewById(ViewIds.advanced_settings_add_new_server).performClick();

            ((EditText) advanced.findViewById(ViewIds.advanced_settings_replace_server_name)).setText("Second");
            ((EditText) advanced.findViewById(ViewIds.advanced_settings_replace_server_addr)).setText("localhost");
            ((EditText) advanced.findViewById(ViewIds.advanced_settings_replace_server_port)).setText(String.valueOf(server.port()));
            advanced.findViewById(ViewIds.side_panel_title_server_check_icon).performClick();
            OptionsPanelDriver.await("test result", () -> advanced.findViewById(ViewIds.message_text) != null
                    && app.current.getString(com.ralrerix.android.R.string.LIBRARY_CONNECTED)
                            .contentEquals(((TextView) advanced.findViewById(ViewIds.message_text)).getText()));

            advanced.findViewById(ViewIds.layout_side_panel_title_view).findViewById(ViewIds.tv_icon_back).performClick();
            RecyclerView rows = advanced.findViewById(ViewIds.advanced_settings_server_list);
            OptionsPanelDriver.layOut(rows);
            assertEquals(2, rows.getChildCount());
            assertEquals("Second", ((TextView) rows.getChildAt(1).findViewById(ViewIds.advanced_settings_server_text)).getText().toString());

            advanced.findViewById(ViewIds.tv_icon_back).performClick();
            OptionsPanelDriver.await("stored server", () -> String.valueOf(MstrApplication.getInstance().getSession().getConfigString())
                    .contains("\"nm\":\"localhost\""));
            assertTrue(MstrApplication.getInstance().getAppConfig().getServers()[1].getDisplayName().equals("Second"));
        }
    }
}
