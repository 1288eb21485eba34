package com.ralrerix.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.ralrerix.android.AccountDriver;
import com.ralrerix.android.LibraryScreen;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity;
import com.ralrerix.android.dossier.ui.fragment.DossierWebFragment;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.ViewIds;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A dossier link copied elsewhere is offered when the user comes back to the library, and it opens. */
@RunWith(RobolectricTestRunner.class)
public class HandleCopiedUrlActivityTest {
    private static final String DOSSIER = "135281AE7225429B81C41FCB854FA309";

    @Test
    public void aCopiedDossierLinkIsOfferedOnReturn() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0);
                 AccountDriver app = new AccountDriver(server.port(), "f2b0ee4ec6124984b9156fa64b957134")) {
            app.logIn("alice", "alice1");
            app.until("library", a -> a instanceof DossierLibraryActivity && LibraryLoginTest.loggedIn());
            ClipboardManager clipboard = app.current.getSystemService(ClipboardManager.class);
            clipboard.setPrimaryClip(ClipData.newPlainText("", "http://127.0.0.1:" + server.port()
                    + "/RalreRixLibrary/app/3B61886A8985430EA0128579FFE4DA76/" + DOSSIER));
            app.reopen();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

            Dialog offer = ShadowDialog.getLatestDialog();
            assertEquals(app.current.getString(StringResourceIds.OPEN_COPIED_DOSSIER), ((TextView) offer.findViewById(ViewIds.title)).getText().toString());
            assertEquals(" ", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
            LibraryScreen.tap(offer.findViewById(ViewIds.defaultButton));
            app.until("dossier", a -> a instanceof DossierLibraryActivity && loadedUrl((DossierLibraryActivity) a) != null);
            assertTrue(loadedUrl((DossierLibraryActivity) app.current), loadedUrl((DossierLibraryActivity) app.current).contains("/app/3B61886A8985430EA0128579FFE4DA76/" + DOSSIER));
            // the dossier shows in the library's content area, which has the screen's height
            android.view.View web = DossierWebFragment.findDossierFragment(((DossierLibraryActivity) app.current).getSupportFragmentManager()).getWebView();
            android.view.View area = app.current.findViewById(ViewIds.dossier_library_layout);
            android.view.View content = app.current.findViewById(ViewIds.content_container);
            assertTrue(area.getHeight() + " of " + content.getHeight(), web.isShown() && area.getHeight() > content.getHeight() / 2);

            // device Back returns to the library, whose rows take a finger: another dossier opens from one
            DossierLibraryActivity library = (DossierLibraryActivity) app.current;
            library.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            library.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            LibraryScreen.frames(library.getWindow().getDecorView());
            assertFalse("the link's loading still spins", ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) library.findViewById(ViewIds.dossier_library_refresh)).isRefreshing());
            LibraryScreen.tap(LibraryScreen.rowCard(library, "Customer Insights"));
            app.until("Customer Insights", a -> a == library && DossierWebFragment.isDossierFragmentShown(library.getSupportFragmentManager())
                    && loadedUrl(library).endsWith("/E166B791E9A94285A079744A13080427"));

            // a link to a dossier the server lacks: its error's OK leaves the library still, and a row opens
            library.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            library.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            clipboard.setPrimaryClip(ClipData.newPlainText("", "http://127.0.0.1:" + server.port()
                    + "/RalreRixLibrary/app/3B61886A8985430EA0128579FFE4DA76/7D3C0E9A11B24F6C8E5D4A3B2C1D0E9F"));
            app.reopen();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            LibraryScreen.tap(ShadowDialog.getLatestDialog().findViewById(ViewIds.defaultButton));
            app.until("the error", a -> DocumentScreen.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "The object could not be found. It may have been deleted or moved.") != null);
            LibraryScreen.tap(DocumentScreen.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK"));
            app.until("the spinner stopped", a -> !((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) library.findViewById(ViewIds.dossier_library_refresh)).isRefreshing());
            LibraryScreen.tap(LibraryScreen.rowCard(library, "Sales Overview"));
            app.until("Sales Overview", a -> a == library && DossierWebFragment.isDossierFragmentShown(library.getSupportFragmentManager())
                    && loadedUrl(library).endsWith("/12572F43ECB842E5920355EC0DA2625C"));
        }
    }

    private static String loadedUrl(DossierLibraryActivity activity) {
        DossierWebFragment web = DossierWebFragment.findDossierFragment(activity.getSupportFragmentManager());
        return web == null || web.getWebView() == null ? null : shadowOf(web.getWebView()).getLastLoadedUrl();
    }
}
