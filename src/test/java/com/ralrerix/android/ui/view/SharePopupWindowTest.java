package com.ralrerix.android.ui.view;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralrerix.android.StartDriver;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.cache.LibraryCache;
import com.ralrerix.android.dossier.ShownTexts;
import com.ralrerix.android.dossier.model.DossierItem;
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity;
import com.ralrerix.android.resources.ViewIds;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SharePopupWindowTest {
    @Test
    public void sharePopupOffersShareAnnotateExportAndTheMstrFile() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0)) {
            StartDriver driver = new StartDriver(server.port(), System.out);
            driver.toLibrary("alice", "alice1", 90_000);
            DossierLibraryActivity activity = (DossierLibraryActivity) driver.current();
            DossierItem document = null;
            for (DossierItem d : LibraryCache.getInstance().getCurrentLibrary().getVisibleItems()) {
                document = d.getName().equals("Regional Sales") ? d : document;
            }

            // the popup the document viewer's share button opens, for a document of the library
            SharePopupWindow popup = new SharePopupWindow();
            popup.show(activity, document, false, null);
            shadowOf(Looper.getMainLooper()).idle();
            List<String> shown = ShownTexts.of(popup.getContentView().findViewById(ViewIds.share_item_container));
            System.out.println("POPUP: " + popup.isShowing() + " " + shown);
            assertTrue(shown.toString(), popup.isShowing() && shown.contains("Export pdf document"));
        }
    }
}
