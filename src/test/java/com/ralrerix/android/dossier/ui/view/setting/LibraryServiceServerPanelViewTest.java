package com.ralrerix.android.dossier.ui.view.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;

import com.ralrerix.android.AccountDriver;
import com.ralrerix.android.LibraryScreen;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.R;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity;
import com.ralrerix.android.infrastructure.LoginManager;
import com.ralrerix.android.resources.ViewIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A server added in the advanced settings is tested against the server, listed and kept; after a log out
 * the login screen switches to it, and the server listed above it can then be deleted.
 */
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

            EditText name = advanced.findViewById(ViewIds.advanced_settings_replace_server_name);
            assertEquals(app.current.getString(R.string.NAME), name.getHint().toString());
            name.setText("Second");
            ((EditText) advanced.findViewById(ViewIds.advanced_settings_replace_server_port)).setText(String.valueOf(server.port()));
            // an address the URL can't hold is refused with the hint, and the server is not tested
            ((EditText) advanced.findViewById(ViewIds.advanced_settings_replace_server_addr)).setText("local host");
            advanced.findViewById(ViewIds.side_panel_title_server_check_icon).performClick();
            TextView refused = advanced.findViewById(ViewIds.advancedSettingServer_remove_incorrect_char_hint);
            assertTrue(refused.isShown());
            assertEquals(app.current.getString(R.string.REMOVE_INCORRECT_CHAR_HINT), refused.getText().toString());
            ((EditText) advanced.findViewById(ViewIds.advanced_settings_replace_server_addr)).setText("localhost");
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

            // logged out, the user picks the added server on the login form and logs in to it
            panel.findViewById(ViewIds.tv_icon_log_out).performClick();
            app.view(ViewIds.user_name);
            TextView change = app.view(ViewIds.change_server);
            assertEquals(app.current.getString(R.string.CHANGE_LIBRARY), change.getText().toString());
            LibraryScreen.tap(change);
            ListView servers = app.view(ViewIds.server_list);
            OptionsPanelDriver.layOut(servers);
            View second = servers.getChildAt(1);
            assertEquals("Second", ((TextView) second.findViewById(ViewIds.server_name)).getText().toString());
            servers.performItemClick(second, 1, servers.getItemIdAtPosition(1));
            app.until("login to Second", a -> a.findViewById(ViewIds.user_name) != null && a.findViewById(ViewIds.user_name).isShown()
                    && "Second".contentEquals(((TextView) a.findViewById(ViewIds.dossier_server)).getText()));
            app.logIn("alice", "alice1");
            app.until("library of Second", a -> a instanceof DossierLibraryActivity && !a.isFinishing()
                    && "Second".equals(MstrApplication.getInstance().getServerInfo().getDisplayName())
                    && LoginManager.getInstance().getSessionRegistry().hasSession(MstrApplication.getInstance().getServerInfo()));
            assertFalse(LibraryScreen.rowsWhen((DossierLibraryActivity) app.current, listed -> !listed.isEmpty()).isEmpty());

            // the first server, listed above the current one, is deleted: Second is left, marked current and kept from deletion
            app.current.findViewById(ViewIds.lib_act_bar_user_icon_click_container).performClick();
            View options = OptionsPanelDriver.latestPopup();
            options.findViewById(ViewIds.dossier_advanced_settings).performClick();
            RecyclerView serverRows = options.findViewById(ViewIds.layout_dossier_settings_advanced).findViewById(ViewIds.advanced_settings_server_list);
            OptionsPanelDriver.layOut(serverRows);
            serverRows.getChildAt(0).findViewById(ViewIds.advanced_settings_server_delete_button).performClick();
            OptionsPanelDriver.await("delete dialog", () -> ShadowDialog.getLatestDialog() != null
                    && ShadowDialog.getLatestDialog().isShowing());
            ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
            OptionsPanelDriver.await("one server", () -> {
                OptionsPanelDriver.layOut(serverRows);
                return serverRows.getChildCount() == 1;
            });
            View left = serverRows.getChildAt(0);
            assertEquals("Second", ((TextView) left.findViewById(ViewIds.advanced_settings_server_text)).getText().toString());
            assertTrue(left.findViewById(ViewIds.advanced_settings_server_text).isSelected());
            assertFalse(((SwipeLayout) left).isSwipeEnabled());
            assertEquals(1, MstrApplication.getInstance().getAppConfig().getServers().length);
            assertEquals("Second", MstrApplication.getInstance().getServerInfo().getDisplayName());
        }
    }
}
