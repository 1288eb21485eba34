package com.ralrerix.android.dossier.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrerix.android.StartDriver;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.dossier.ShownTexts;
import com.ralrerix.android.resources.ViewIds;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 17: the native dossier viewer, opened with the extras FolderBrowseActivity.openDossier gives, after a
 * library login: the first page's data comes from the task servlet and is drawn; a page picked from the chapter
 * list is drawn with the actions on; a dossier the server doesn't know closes the viewer with its message.
 */
@RunWith(RobolectricTestRunner.class)
public class DossierActivityTest {
    private static TextView titleWhen(TextView title, String text) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end && !title.getText().toString().equals(text); Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return title;
    }

    /** The clickable row that shows the text. */
    private static View row(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = row(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found.hasOnClickListeners() || !v.hasOnClickListeners() ? found : v;
            }
        }
        return null;
    }

    @Test
    public void showsTheFirstPageAndSharesTheLink() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0)) {
            StartDriver driver = new StartDriver(server.port(), System.out);
            driver.toLibrary("alice", "alice1", 90_000);
            Intent intent = new Intent(driver.current(), DossierActivity.class);
            intent.putExtra("documentID", "135281AE7225429B81C41FCB854FA309");
            intent.putExtra("documentName", "Sales Overview");
            intent.putExtra("st", 14081);
            intent.putExtra("projectID", "3B61886A8985430EA0128579FFE4DA76");
            DossierActivity activity = Robolectric.buildActivity(DossierActivity.class, intent).setup().get();
            View bar = activity.getSupportActionBar().getCustomView();
            TextView title = bar.findViewById(ViewIds.dossier_title);
            assertEquals("Revenue", titleWhen(title, "Revenue").getText().toString());
            View content = activity.findViewById(ViewIds.dossier_content);
            ArrayList<View> field = new ArrayList<>();
            for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end && field.isEmpty(); Thread.sleep(50)) {
                shadowOf(Looper.getMainLooper()).idle();
                content.findViewsWithText(field, "Revenue by Region", View.FIND_VIEWS_WITH_TEXT);
            }
            assertTrue("the page's data is drawn", !field.isEmpty() && field.get(0).isShown());
            // Laid out on a phone's screen, the page's text field is drawn once, at its size.
            View decor = activity.getWindow().getDecorView();
            decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 1080, 1920);
            ArrayList<View> drawn = new ArrayList<>();
            content.findViewsWithText(drawn, "Revenue by Region", View.FIND_VIEWS_WITH_TEXT);
            assertEquals(1, drawn.size());
            assertTrue(drawn.get(0).getWidth() + "x" + drawn.get(0).getHeight(), drawn.get(0).getWidth() > 0 && drawn.get(0).getHeight() > 0);

            bar.findViewById(ViewIds.share).performClick();
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
            assertTrue(text, text.endsWith("/app/3B61886A8985430EA0128579FFE4DA76/135281AE7225429B81C41FCB854FA309/share"));

            // A page picked from the chapter list is drawn, and filter and share can be tapped again.
            bar.findViewById(ViewIds.chapters).performClick();
            View list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            assertTrue(ShownTexts.of(list).toString(), ShownTexts.of(list).contains("Units"));
            row(list, "Units").performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            assertEquals("Units", titleWhen(title, "Units").getText().toString());
            assertTrue(ShownTexts.when(() -> content, shown -> shown.contains("Units by Category")).contains("Units by Category"));
            assertTrue(bar.findViewById(ViewIds.filter).isEnabled() && bar.findViewById(ViewIds.share).isEnabled());

            // A dossier the server doesn't know: its message shows and the viewer closes.
            intent.putExtra("documentID", "0123456789ABCDEF0123456789ABCDEF");
            DossierActivity unknown = Robolectric.buildActivity(DossierActivity.class, intent).setup().get();
            for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end && !unknown.isFinishing(); Thread.sleep(50)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(unknown.isFinishing());
            assertFalse(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("{"));
        }
    }
}
