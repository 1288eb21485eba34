package com.ralrerix.android.scratch;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.ralrerix.android.AccountDriver;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity;
import com.ralrerix.android.resources.ViewIds;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScratchLibSettingsTest {
    static void idle(int n) throws Exception { for (int i = 0; i < n; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100); } }
    static void p(String what, View v) {
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("=== " + what + "\n   " + ScratchSettingsTest.texts(v, new ArrayList<>()));
    }

    @Test
    public void run() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0);
                 AccountDriver app = new AccountDriver(server.port(), "f2b0ee4ec6124984b9156fa64b957134")) {
            app.logIn("alice", "alice1");
            app.until("library", a -> a instanceof DossierLibraryActivity && a.findViewById(ViewIds.lib_act_bar_user_icon_click_container) != null
                    && a.findViewById(ViewIds.lib_act_bar_user_icon_click_container).isShown());
            app.current.findViewById(ViewIds.lib_act_bar_user_icon_click_container).performClick();
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            View panel = popup.getContentView();
            p("options", panel);
            panel.findViewById(ViewIds.dossier_advanced_settings).performClick();
            View adv = panel.findViewById(ViewIds.layout_dossier_settings_advanced);
            p("advanced", adv);
            adv.findViewById(ViewIds.advanced_settings_add_new_server).performClick();
            p("add", adv);
            ((EditText) adv.findViewById(ViewIds.advanced_settings_replace_server_name)).setText("Second");
            ((EditText) adv.findViewById(ViewIds.advanced_settings_replace_server_addr)).setText("localhost");
            ((EditText) adv.findViewById(ViewIds.advanced_settings_replace_server_port)).setText(String.valueOf(server.port()));
            ((EditText) adv.findViewById(ViewIds.advanced_settings_replace_server_path)).setText("RalreRixLibrary");
            adv.findViewById(ViewIds.side_panel_title_server_check_icon).performClick();
            idle(50);
            p("after check", adv);
            System.out.println("servers: " + MstrApplication.getInstance().getAppConfig().getServers().length);
            android.view.View rv = adv.findViewById(ViewIds.advanced_settings_server_list);
            java.lang.reflect.Method rows = com.ralrerix.android.StartDriver.class.getDeclaredMethod("rows", View.class);
            rows.setAccessible(true);
            System.out.println("rows " + rows.invoke(null, rv));
            adv.findViewById(ViewIds.layout_side_panel_title_view).findViewById(ViewIds.tv_icon_back).performClick();
            idle(5);
            p("after info back", adv);
            adv.findViewById(ViewIds.tv_icon_back).performClick();
            idle(5);
            p("after back", adv);
            ((com.ralrerix.android.dossier.ui.view.ValidationEditText) adv.findViewById(ViewIds.edt_log_size)).setText("5260");
            panel.findViewById(ViewIds.dossier_advanced_settings).performClick();
            ((com.ralrerix.android.dossier.ui.view.ValidationEditText) adv.findViewById(ViewIds.edt_log_size)).setText("5260");
            adv.findViewById(ViewIds.tv_icon_back).performClick();
            idle(20);
            System.out.println("stored: " + MstrApplication.getInstance().getSession().getConfigString());
            panel.findViewById(ViewIds.dossier_advanced_settings).performClick();
            p("advanced again", adv);
            adv.findViewById(ViewIds.tv_advanced_view_log).performClick();
            idle(10);
            p("log", shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
            panel.findViewById(ViewIds.dossier_legal).performClick();
            idle(10);
            p("legal", shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        }
    }
}
