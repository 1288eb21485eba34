package com.ralrerix.android.dossier.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Switch;

import com.ralrerix.android.LibraryScreen;
import com.ralrerix.android.StartDriver;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.dossier.ui.fragment.DossierWebFragment;
import com.ralrerix.android.dossier.ui.view.setting.BasicSettingPanelView;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.activity.MstrStartupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A link to a dossier's page opened while logged in to the same server opens the dossier at that page and,
 * with auto-add on, adds it to the library.
 */
@RunWith(RobolectricTestRunner.class)
public class DossierLinkTest {
    @Test
    public void opensAPageLinkAndAddsItToTheLibrary() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0)) {
            StartDriver driver = new StartDriver(server.port(), System.out);
            driver.toLibrary("alice", "alice1", 90_000);
            // The user turns on "auto add to library" in the settings panel.
            BasicSettingPanelView settings = new BasicSettingPanelView(driver.current());
            ((Switch) settings.findViewById(ViewIds.dossier_setting_panel_auto_add_to_library_toggle_button)).setChecked(true);

            String link = "http://127.0.0.1:" + server.port() + "/RalreRixLibrary/app/DE5B65F8B6294195A907C76EDB584B1A/DB8E7471E258478784348BF4476356CB/K3";
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            view.addCategory(Intent.CATEGORY_BROWSABLE);
            Robolectric.buildActivity(MstrStartupActivity.class, view).setup();
            String library = "";
            DossierItem shown = null;
            for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end
                    && !(library.contains("Headcount") && shown != null && "K3".equals(DossierWebFragment.currentDossierController.getPageState().getCurrentPageKey())); Thread.sleep(100)) {
                shadowOf(Looper.getMainLooper()).idle();
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (next != null) {
                    @SuppressWarnings("unchecked")
                    Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                    Robolectric.buildActivity(c, next).setup();
                }
                library = LibraryScreen.serverGet(server.port(), "alice", "alice1", "library");
                shown = DossierWebFragment.currentDossier;
            }
            assertTrue(library, library.contains("Headcount"));
            assertEquals("DB8E7471E258478784348BF4476356CB", shown.getTargetID());
            // The server turned the dossier to the linked page, and the web view shows it.
            assertEquals("K3", DossierWebFragment.currentDossierController.getPageState().getCurrentPageKey());
            String shownUrl = shadowOf(DossierWebFragment.currentDossierController.getFragment().getWebView()).getLastLoadedUrl();
            assertTrue(shownUrl, shownUrl.contains("/DB8E7471E258478784348BF4476356CB/K3"));
        }
    }
}
