package com.ralrerix.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.ralrerix.android.AccountDriver;
import com.ralrerix.android.LibraryScreen;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.dossier.ShownTexts;
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.view.SharePopupWindow;

import java.io.InputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * A document's PDF and .mstr exports land in the library's Downloads, and a downloaded file
 * is opened in another app or shared through the app's FileProvider.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportDownloadsTest {
    /** Runs the main looper, confirming the export over mobile data, until the viewer sends the user to Downloads. */
    private static Intent toDownloads() throws Exception {
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog confirm = ShadowDialog.getLatestDialog();
            if (confirm != null && confirm.isShowing() && confirm.findViewById(android.R.id.button1) != null) {
                confirm.findViewById(android.R.id.button1).performClick();
            }
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (next.getBooleanExtra("extra_go_to_downloads", false)) {
                    return next;
                }
            }
        }
        throw new AssertionError("the export did not finish");
    }

    private static void installApp(DossierLibraryActivity activity, String action, String name) {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.example." + name;
        app.activityInfo.name = "com.example." + name + ".Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(action).setType("application/pdf"), app);
    }

    private static String read(Uri uri) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.ISO_8859_1);
        }
    }

    /** A downloaded file's delete icon, in its row or its tile. */
    private static View deleteIcon(View file) {
        View row = file.findViewById(ViewIds.dossier_library_file_delete_icon);
        return row != null ? row : file.findViewById(ViewIds.delete);
    }

    private static void tapDialogButton(int which) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        LibraryScreen.frames(dialog.getWindow().getDecorView());
        LibraryScreen.tap(dialog.getButton(which));
    }

    @Test
    public void exportsLandInDownloadsAndAreOpenedAndShared() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0);
                 AccountDriver app = ExtrasHost.toLibrary(server.port())) {
            DossierLibraryActivity library = (DossierLibraryActivity) app.current;
            DocumentViewerActivity viewer = ExtrasHost.openDocument(app, "Regional Sales");
            viewer.getActionBarView().findViewById(ViewIds.rsd_share_button).performClick();
            SharePopupWindow popup = viewer.getActionBarView().getSharePopupWindow();
            popup.getContentView().findViewById(ViewIds.export_pdf).performClick();
            popup.getContentView().findViewById(ViewIds.pdf_export_button).performClick();
            toDownloads();
            // The viewer keeps the .mstr item hidden (RSDActionBarView.canPerformAction); its click runs as on a dossier's popup.
            popup.getContentView().findViewById(ViewIds.mstr_share).performClick();
            Intent downloads = toDownloads();
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(library, downloads);

            List<String> rows = ShownTexts.when(() -> library.findViewById(ViewIds.downloaded_file_recycler_list_view), t -> t.contains("PDF"));
            assertTrue(rows.toString(), rows.toString().contains("Regional Sales, Downloaded Just now, MSTR")
                    && rows.toString().contains("Regional Sales, Exported Just now, PDF"));

            installApp(library, Intent.ACTION_SEND, "mail");
            installApp(library, Intent.ACTION_VIEW, "reader");
            RecyclerView list = library.findViewById(ViewIds.downloaded_file_recycler_list_view);
            list.getChildAt(rows.indexOf("PDF") < rows.indexOf("MSTR") ? 0 : 1).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Dialog sheet = ShadowDialog.getLatestDialog();
            RecyclerView openWith = sheet.findViewById(ViewIds.open_app_list);
            ShownTexts.of(openWith);
            openWith.getChildAt(0).performClick();
            Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, open.getAction());
            assertTrue(read(open.getData()), read(open.getData()).startsWith("%PDF") && "content".equals(open.getData().getScheme()));

            list.getChildAt(rows.indexOf("PDF") < rows.indexOf("MSTR") ? 0 : 1).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ((ListView) sheet.findViewById(ViewIds.share_app_list)).performItemClick(null, 0, 0);
            Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, send.getAction());
            Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("com.ralrerix.android.dossier", file.getAuthority());
            assertTrue(read(file).startsWith("%PDF"));

            // A file whose delete was cancelled stays when another file's delete is confirmed.
            int pdf = rows.indexOf("PDF") < rows.indexOf("MSTR") ? 0 : 1;
            list.requestLayout();
            LibraryScreen.frames(list);
            LibraryScreen.tap(deleteIcon(list.getChildAt(pdf)));
            tapDialogButton(AlertDialog.BUTTON_POSITIVE);
            LibraryScreen.tap(deleteIcon(list.getChildAt(1 - pdf)));
            tapDialogButton(AlertDialog.BUTTON_NEGATIVE);
            rows = ShownTexts.when(() -> list, t -> !t.contains("MSTR"));
            assertTrue(rows.toString(), rows.contains("PDF") && !rows.contains("MSTR"));

            // The close button closes the viewer left behind once the user went to Downloads, and the host destroys it.
            viewer.getActionBarView().findViewById(ViewIds.rsd_close_button).performClick();
            assertTrue(viewer.isFinishing());
            ActivityController<DocumentViewerActivity> host = ReflectionHelpers.callConstructor(ActivityController.class,
                    ClassParameter.from(Activity.class, viewer), ClassParameter.from(Intent.class, viewer.getIntent()));
            ReflectionHelpers.setField(host, "attached", true);
            host.pause().stop().destroy();
            assertTrue(viewer.isDestroyed());

            // The last file is deleted; sent to Downloads again, the user leaves the app before its empty list has loaded.
            list.requestLayout();
            LibraryScreen.frames(list);
            LibraryScreen.tap(deleteIcon(list.getChildAt(0)));
            tapDialogButton(AlertDialog.BUTTON_NEGATIVE);
            assertTrue(ShownTexts.when(() -> list, List::isEmpty).isEmpty());
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(library, downloads);
            app.close();
            for (int i = 0; i < 20; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }
}
