package com.ralrerix.android.scratch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ralrerix.android.AccountDriver;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.activity.SettingActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchSettingsTest {
    static List<String> texts(View v, List<String> into) {
        if (!v.isShown()) return into;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) into.add(v.getClass().getSimpleName() + ":" + ((TextView) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), into);
        return into;
    }
    static void print(String what, Activity a) {
        shadowOf(Looper.getMainLooper()).idle();
        Fragment f = ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(android.R.id.content);
        System.out.println("=== " + what + " " + a.getClass().getSimpleName() + " " + (f == null ? "" : f.getClass().getSimpleName()));
        System.out.println("   " + texts(a.getWindow().getDecorView(), new ArrayList<>()));
    }

    @Test
    public void run() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0);
                 AccountDriver app = new AccountDriver(server.port(), "f2b0ee4ec6124984b9156fa64b957134")) {
            app.view(ViewIds.user_name);
            app.open(SettingActivity.class);
            app.view(ViewIds.setting_server_list);
            print("overview", app.current);
            System.out.println("stored before: " + MstrApplication.getInstance().getSession().getConfigString());
            app.current.findViewById(ViewIds.network_monitor).performClick();
            shadowOf(app.current).clickMenuItem(ViewIds.setting_status);
            print("status", app.current);
            System.out.println("stored after: " + MstrApplication.getInstance().getSession().getConfigString());
            ((FragmentActivity) app.current).getSupportFragmentManager().popBackStackImmediate();
            app.current.findViewById(ViewIds.log_overview).performClick();
            print("logging", app.current);
            app.current.findViewById(ViewIds.view_log).performClick();
            print("log list", app.current);
            ((FragmentActivity) app.current).getSupportFragmentManager().popBackStackImmediate();
            ((FragmentActivity) app.current).getSupportFragmentManager().popBackStackImmediate();
            print("back", app.current);
            ViewGroup servers = app.current.findViewById(ViewIds.setting_server_list);
            servers.getChildAt(0).performClick();
            print("server", app.current);
            ((FragmentActivity) app.current).getSupportFragmentManager().popBackStackImmediate();
            servers = app.current.findViewById(ViewIds.setting_server_list);
            servers.getChildAt(servers.getChildCount() - 1).performClick();
            print("new server", app.current);
            ((com.ralrerix.android.ui.view.setting.SettingEditText) app.current.findViewById(ViewIds.server_name)).setText("127.0.0.1");
            ((com.ralrerix.android.ui.view.setting.SettingEditText) app.current.findViewById(ViewIds.server_port)).setText(String.valueOf(server.port()));
            ViewGroup projects = app.current.findViewById(ViewIds.project_list);
            projects.getChildAt(projects.getChildCount() - 1).performClick();
            for (int i = 0; i < 100; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100); }
            print("project", app.current);
            System.out.println("dialog " + org.robolectric.shadows.ShadowDialog.getLatestDialog());
            app.current.findViewById(ViewIds.project_name).performClick();
            print("project2", app.current);
            ((FragmentActivity) app.current).getSupportFragmentManager().popBackStackImmediate();
            ((FragmentActivity) app.current).getSupportFragmentManager().popBackStackImmediate();
            print("back", app.current);
            app.reopen();
            System.out.println("stored after: " + MstrApplication.getInstance().getSession().getConfigString());
            for (int i = 0; i < 20; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100); }
            System.out.println("stored after: " + MstrApplication.getInstance().getSession().getConfigString());
        }
    }
}
