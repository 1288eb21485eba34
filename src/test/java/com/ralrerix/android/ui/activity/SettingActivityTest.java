package com.ralrerix.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ralrerix.android.AccountDriver;
import com.ralrerix.android.LibraryScreen;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.dossier.ui.view.LegalHelpPopup;
import com.ralrerix.android.dossier.ui.view.setting.OptionsPanelDriver;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.fragment.AboutFragment;
import com.ralrerix.android.ui.fragment.BackgroundSyncingSettingFragment;
import com.ralrerix.android.ui.fragment.ProjectSettingFragment;
import com.ralrerix.android.ui.fragment.ServerSettingFragment;
import com.ralrerix.android.ui.fragment.SettingOverviewFragment;
import com.ralrerix.android.ui.view.setting.SettingEditText;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Classic screens: the settings overview lists the configured server; a new server is
 * checked against the server, a project is picked from the server's list, a switch is changed, and all of
 * it is stored when the user leaves; the menu opens About. The library's options menu shows its entries
 * inside a phone's window, under a finger, Help closed by its Back, and its settings panels with their rows labelled.
 * On a phone the overview and the server form scroll to their last rows, which a finger changes, and background
 * syncing's rows and the project form's switch read their labels; a new server left by Back with no name is not kept.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    @Test
    public void changesAreCheckedAndStored() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0);
                 AccountDriver app = new AccountDriver(server.port(), "f2b0ee4ec6124984b9156fa64b957134")) {
            app.view(ViewIds.user_name);
            app.open(SettingActivity.class);
            ViewGroup servers = app.view(ViewIds.setting_server_list);
            assertEquals("127.0.0.1", ((TextView) servers.getChildAt(0)).getText().toString());
            app.current.findViewById(ViewIds.network_monitor).performClick();

            servers.getChildAt(servers.getChildCount() - 1).performClick();
            ((SettingEditText) app.view(ViewIds.server_name)).setText("localhost");
            ((SettingEditText) app.current.findViewById(ViewIds.server_port)).setText(String.valueOf(server.port()));
            ViewGroup projects = app.current.findViewById(ViewIds.project_list);
            projects.getChildAt(projects.getChildCount() - 1).performClick();
            app.until("project list", a -> content(a) instanceof ProjectSettingFragment
                    && "Tutorial".equals(text(a.findViewById(ViewIds.project_name))));

            app.reopen();
            app.until("stored", a -> String.valueOf(MstrApplication.getInstance().getSession().getConfigString()).contains("Tutorial"));
            JSONObject stored = new JSONObject(MstrApplication.getInstance().getSession().getConfigString());
            assertEquals("localhost", stored.getJSONObject("cty").getJSONArray("wsl").getJSONObject(1).getString("nm"));
            assertEquals("3B61886A8985430EA0128579FFE4DA76", stored.getJSONObject("cty").getJSONArray("wsl").getJSONObject(1)
                    .getJSONArray("pl").getJSONObject(0).getString("pid"));
            assertEquals(false, stored.getJSONObject("gnl").getBoolean("mns"));

            ((SettingActivity) app.current).getSupportFragmentManager().popBackStackImmediate();
            ((SettingActivity) app.current).getSupportFragmentManager().popBackStackImmediate();
            Shadows.shadowOf(app.current).clickMenuItem(ViewIds.setting_about);
            app.until("about", a -> content(a) instanceof AboutFragment);
            assertTrue(app.current.findViewById(android.R.id.content).isShown());
        }
    }

    @Test
    public void optionsMenuIsDrawnAndTouched() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0);
                 AccountDriver app = new AccountDriver(server.port(), "f2b0ee4ec6124984b9156fa64b957134")) {
            View panel = OptionsPanelDriver.open(app);
            LibraryScreen.frames(panel);
            assertFalse(panel.findViewById(ViewIds.dossier_debug_settings).isShown());
            for (int id : new int[] {ViewIds.dossier_help_support, ViewIds.dossier_legal, ViewIds.dossier_report_problem,
                    ViewIds.dossier_setting, ViewIds.tv_profile_name}) {
                assertInWindow(panel.findViewById(id));
            }
            assertEquals("Alice Archer", text(panel.findViewById(ViewIds.tv_profile_name)));

            // Help opens over the panel, and its Back, tapped, closes it.
            LibraryScreen.tap(panel.findViewById(ViewIds.dossier_help_support));
            LegalHelpPopup help = (LegalHelpPopup) Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            LibraryScreen.frames(help.getContentView());
            assertInWindow(help.getContentView().findViewById(ViewIds.tv_icon_back));
            LibraryScreen.tap(help.getContentView().findViewById(ViewIds.tv_icon_back));
            LibraryScreen.frames(panel);
            assertFalse(help.isShowing());

            // The version, tapped five times, offers the debug panel; its rows are drawn with their names.
            for (int i = 0; i < 5; i++) {
                LibraryScreen.tap(panel.findViewById(ViewIds.dossier_version));
            }
            LibraryScreen.tap(panel.findViewById(ViewIds.dossier_debug_settings));
            LibraryScreen.frames(panel);
            View debug = panel.findViewById(ViewIds.layout_dossier_settings_debug);
            assertTrue(debug.isShown());
            assertEquals("Invalidate cookies", text(debug.findViewById(ViewIds.invalid_cookie)));
            assertInWindow(debug.findViewById(ViewIds.bundle_web_static_resources));
            LibraryScreen.tap(debug.findViewById(ViewIds.tv_icon_back));
            LibraryScreen.frames(panel);
            assertFalse(debug.isShown());

            // Settings opens its panel; off kiosk the reset-tips row stays hidden with its switch.
            LibraryScreen.tap(panel.findViewById(ViewIds.dossier_setting));
            LibraryScreen.frames(panel);
            View basic = panel.findViewById(ViewIds.dossier_setting_right_panel);
            assertTrue(basic.isShown());
            assertInWindow(basic.findViewById(ViewIds.dossier_setting_notification_setting_toggle_button));
            assertFalse(basic.findViewById(ViewIds.dossier_setting_reset_tips_toggle_button).isShown());
            assertInWindow(basic.findViewById(ViewIds.dossier_setting_panel_auto_add_to_library_toggle_button));
            LibraryScreen.tap(basic.findViewById(ViewIds.tv_icon_back));
            LibraryScreen.frames(panel);

            // Advanced settings keeps its title and Back in the window; View log is reached by scrolling and opens the log.
            LibraryScreen.tap(panel.findViewById(ViewIds.dossier_advanced_settings));
            LibraryScreen.frames(panel);
            View advanced = panel.findViewById(ViewIds.layout_dossier_settings_advanced);
            assertInWindow(advanced.findViewById(ViewIds.tv_side_panel_title));
            assertInWindow(advanced.findViewById(ViewIds.tv_icon_back));
            View viewLog = advanced.findViewById(ViewIds.tv_advanced_view_log);
            for (int i = 0; i < 10 && bottom(viewLog) > panel.getRootView().getHeight(); i++) {
                LibraryScreen.drag(advanced.findViewById(ViewIds.layout_advanced_scroll), 0.8f, 0.2f);
            }
            LibraryScreen.tap(viewLog);
            assertTrue(OptionsPanelDriver.latestPopup().findViewById(ViewIds.dossier_setting_log_recycler).isShown());
        }
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void onAPhoneEachRowIsReachedByFinger() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0);
                 AccountDriver app = new AccountDriver(server.port(), "f2b0ee4ec6124984b9156fa64b957134")) {
            app.view(ViewIds.user_name);
            app.open(SettingActivity.class);
            app.view(ViewIds.setting_server_list);
            LibraryScreen.frames(app.current.getWindow().getDecorView());

            // Background syncing's rows read their labels.
            LibraryScreen.tap(reach(app, ViewIds.background_syncing_overview));
            app.until("background syncing", a -> content(a) instanceof BackgroundSyncingSettingFragment);
            assertEquals("Only if charging", label(reach(app, ViewIds.charging)));
            assertEquals("Only over Wi-Fi", label(reach(app, ViewIds.over_wifi)));
            back(app);
            app.until("overview", a -> content(a) instanceof SettingOverviewFragment);

            // Add new server, left by Back with no name, is dropped and a toast says why.
            ViewGroup servers = (ViewGroup) reach(app, ViewIds.setting_server_list);
            LibraryScreen.tap(servers.getChildAt(servers.getChildCount() - 1));
            app.until("new server form", a -> content(a) instanceof ServerSettingFragment);
            back(app);
            app.until("overview again", a -> content(a) instanceof SettingOverviewFragment);
            assertEquals("The server could not be added: Name This field cannot be empty.", ShadowToast.getTextOfLatestToast());

            // Below Logging: the network timeout, typed by finger and keys.
            EditText timeout = editor(reach(app, ViewIds.network_timeout));
            AccountDriver.type(timeout, "45");
            assertEquals("45", timeout.getText().toString());

            // The server's row opens its form; its Secure HTTP, near the end, is ticked by finger.
            servers = (ViewGroup) reach(app, ViewIds.setting_server_list);
            assertEquals(2, servers.getChildCount());
            LibraryScreen.tap(servers.getChildAt(0));
            app.until("server form", a -> content(a) instanceof ServerSettingFragment);
            for (int id : new int[] {ViewIds.server_name, ViewIds.server_port, ViewIds.server_type, ViewIds.server_authentication}) {
                assertFalse(label(reach(app, id)).isEmpty());
            }
            // The server's project opens its form; its last row, the default authentication switch, reads its label.
            LibraryScreen.tap(((ViewGroup) reach(app, ViewIds.project_list)).getChildAt(0));
            app.until("project form", a -> content(a) instanceof ProjectSettingFragment);
            assertEquals("Default project authentication", label(reach(app, ViewIds.use_default_project_authentication)));
            back(app);
            app.until("server form again", a -> content(a) instanceof ServerSettingFragment);
            View secure = reach(app, ViewIds.secure_http);
            List<View> boxes = new ArrayList<>();
            collect(secure, CheckBox.class, boxes);
            assertFalse(((CheckBox) boxes.get(0)).isChecked());
            LibraryScreen.tap(secure);
            assertTrue(((CheckBox) boxes.get(0)).isChecked());

            app.reopen();
            app.until("stored", a -> String.valueOf(MstrApplication.getInstance().getSession().getConfigString()).contains("\"rt\":1"));
            JSONObject stored = new JSONObject(MstrApplication.getInstance().getSession().getConfigString());
            assertEquals(45, stored.getJSONObject("gnl").getInt("nt"));
            assertEquals(1, stored.getJSONObject("cty").getJSONArray("wsl").length());
        }
    }

    /** Drags the current screen's content by finger until the view is drawn whole in it, and returns it. */
    private static View reach(AccountDriver app, int id) throws Exception {
        View v = app.view(id);
        View scroller = content(app.current).getView();
        LibraryScreen.frames(scroller);
        for (int i = 0; i < 12 && (bottom(v) > bottom(scroller) || top(v) < top(scroller)); i++) {
            LibraryScreen.drag(scroller, bottom(v) > bottom(scroller) ? 0.8f : 0.3f, bottom(v) > bottom(scroller) ? 0.3f : 0.8f);
        }
        assertTrue(v + " " + v.getHeight() + " high from " + top(v) + " to " + bottom(v) + " in " + v.getRootView().getHeight(), v.isShown()
                && v.getHeight() > 0 && top(v) >= top(scroller) && bottom(v) <= Math.min(bottom(scroller), v.getRootView().getHeight()));
        return v;
    }

    /** The Back key, pressed and let go. */
    private static void back(AccountDriver app) {
        View window = app.current.getWindow().getDecorView();
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private static EditText editor(View row) {
        List<View> found = new ArrayList<>();
        collect(row, EditText.class, found);
        return (EditText) found.get(0);
    }

    /** The first text a row draws with a size. */
    private static String label(View row) {
        List<View> found = new ArrayList<>();
        collect(row, TextView.class, found);
        for (View t : found) {
            if (t.isShown() && t.getHeight() > 0 && !(t instanceof EditText) && ((TextView) t).getText().length() > 0) {
                return ((TextView) t).getText().toString();
            }
        }
        return "";
    }

    private static void collect(View v, Class<?> type, List<View> out) {
        if (type.isInstance(v)) {
            out.add(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collect(((ViewGroup) v).getChildAt(i), type, out);
        }
    }

    private static void assertInWindow(View v) {
        assertTrue(v + " " + v.getWidth() + "x" + v.getHeight() + " to " + bottom(v), v.isShown() && v.getHeight() > 0
                && bottom(v) <= v.getRootView().getHeight() && !text(v).isEmpty());
    }

    private static int bottom(View v) {
        return top(v) + v.getHeight();
    }

    private static int top(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        return at[1];
    }

    private static Fragment content(android.app.Activity a) {
        return ((SettingActivity) a).getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** The text a setting row shows for its current choice. */
    private static String text(android.view.View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString();
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = text(((ViewGroup) v).getChildAt(i));
                if ("Tutorial".equals(t)) {
                    return t;
                }
            }
        }
        return null;
    }
}
