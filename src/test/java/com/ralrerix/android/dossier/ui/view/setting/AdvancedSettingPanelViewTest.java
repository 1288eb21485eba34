package com.ralrerix.android.dossier.ui.view.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.ralrerix.android.AccountDriver;
import com.ralrerix.android.LibraryScreen;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.utils.RestrictedFeature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The offline-mode switch of the advanced settings (offered while the log size is 5260), reached by
 * scrolling the panel on a phone, takes the library offline; a managed-device policy changed while the app
 * runs is applied.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvancedSettingPanelViewTest {
    @Test
    public void offlineModeSwitchAndPolicyChange() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0);
                 AccountDriver app = new AccountDriver(server.port(), "f2b0ee4ec6124984b9156fa64b957134")) {
            View panel = OptionsPanelDriver.open(app);
            View advanced = panel.findViewById(ViewIds.layout_dossier_settings_advanced);
            open(panel);
            assertFalse(advanced.findViewById(ViewIds.switch_offline_mode_layout).isShown());
            AccountDriver.type(advanced.findViewById(ViewIds.edt_log_size).findViewById(ViewIds.edt_message), "5260");
            LibraryScreen.tap(advanced.findViewById(ViewIds.tv_icon_back));
            LibraryScreen.frames(panel);
            open(panel);
            View offlineMode = advanced.findViewById(ViewIds.sw_advanced_offline_mode);
            for (int i = 0; i < 10 && bottomInWindow(offlineMode) > panel.getRootView().getHeight(); i++) {
                LibraryScreen.drag(advanced.findViewById(ViewIds.layout_advanced_scroll), 0.8f, 0.2f);
            }
            LibraryScreen.tap(offlineMode);
            shadowOf(Looper.getMainLooper()).idle();
            View indicator = app.current.getWindow().getDecorView().findViewById(ViewIds.dossier_offline_indicator);
            assertEquals(View.VISIBLE, indicator.getVisibility());
            assertFalse(MstrApplication.getInstance().isNetworkReachable());

            Bundle policy = new Bundle();
            policy.putBoolean("EnableDataLossPrevention", true);
            policy.putBoolean("DisableEmail", true);
            shadowOf((RestrictionsManager) app.current.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(policy);
            assertTrue(MstrApplication.getInstance().getProcessMode().isFeatureAllowed(RestrictedFeature.Email));
            app.current.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(MstrApplication.getInstance().getProcessMode().isFeatureAllowed(RestrictedFeature.Email));
        }
    }

    /** Taps Advanced settings in the options menu and waits for its panel to slide in. */
    private static void open(View panel) {
        LibraryScreen.tap(panel.findViewById(ViewIds.dossier_advanced_settings));
        LibraryScreen.frames(panel);
    }

    private static int bottomInWindow(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        return at[1] + v.getHeight();
    }
}
