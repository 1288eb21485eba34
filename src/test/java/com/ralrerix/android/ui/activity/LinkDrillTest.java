package com.ralrerix.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralrerix.android.AccountDriver;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.ui.LinkDrillManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 37: a link in a document to another document (as a text field or grid cell hands it to the
 * viewer's link handler) drills to the target, which the viewer then loads.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkDrillTest {
    private static final String TARGET = "7E57A0F1C0DE4B1EA5A1E5B0A4D0C0DE";

    @Test
    public void linkOpensTheTargetDocument() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0);
                 AccountDriver app = ExtrasHost.toLibrary(server.port())) {
            DocumentViewerActivity source = ExtrasHost.openDocument(app, "Regional Sales");
            String link = LinkDrillManager.INSTANCE.buildDossierUrl(null, "3B61886A8985430EA0128579FFE4DA76", TARGET,
                    source.getMessageId(), 0);
            assertTrue(source.getLinkHandler().handleLink(source.getDossierItem(), null, link, null, null));
            assertEquals(2, LinkDrillManager.INSTANCE.getLinkPathSize());
            app.until("target document", a -> a instanceof DocumentViewerActivity && ((DocumentViewerActivity) a).currentDocument != null
                    && ((DocumentViewerActivity) a).currentDocument.getDocument() != null
                    && TARGET.equals(((DocumentViewerActivity) a).currentDocument.getDocument().getLabel()));
        }
    }
}
