package com.ralrerix.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrerix.android.StartDriver;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.answers.AnswerControl;
import com.ralrerix.android.document.Element2;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.view.PromptDialog;
import com.ralrerix.android.ui.view.grid.GridCell3;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 33: a prompted document shows its prompt with the elements to choose; the chosen element is its answer, and the document draws with it. */
@RunWith(RobolectricTestRunner.class)
public class PromptDialogTest {
    @Test
    public void answersTheRegionPrompt() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0)) {
            StartDriver driver = new StartDriver(server.port(), new PrintStream(OutputStream.nullOutputStream()));
            driver.toLibrary("alice", "alice1", 90_000);
            DocumentViewerActivity viewer = ViewerDriver.open(driver, "Store Performance");
            assertTrue("no prompt dialog", ViewerDriver.await(() -> ShadowDialog.getLatestDialog() instanceof PromptDialog
                    && ShadowDialog.getLatestDialog().findViewById(ViewIds.prompt_ae_panel_element_list) != null
                    && ((ListView) ShadowDialog.getLatestDialog().findViewById(ViewIds.prompt_ae_panel_element_list)).getChildCount() > 0, 20_000));
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals("Region", ((TextView) dialog.findViewById(ViewIds.dynamic_list_item_name)).getText().toString());
            ListView elements = dialog.findViewById(ViewIds.prompt_ae_panel_element_list);
            assertEquals(3, elements.getCount());
            View east = elements.getChildAt(0);
            assertTrue(ViewerDriver.hasText(east, "East"));
            elements.performItemClick(east, 0, elements.getItemIdAtPosition(0));

            dialog.findViewById(ViewIds.button_prompt_apply).performClick();
            assertTrue("prompts not answered", ViewerDriver.await(() -> !dialog.isShowing(), 5_000));
            AnswerControl region = (AnswerControl) viewer.currentDocument.getElementList().getEntries().get(0);
            assertEquals(1, region.getAnswers().size());
            assertEquals("East", ((Element2) region.getAnswers().get(0)).getName());

            // The server took the answer: the document executes with East's stores only and draws them.
            List<View> cells = new ArrayList<>();
            assertTrue("prompted document not drawn", ViewerDriver.await(() -> {
                cells.clear();
                DocumentScreen.collect(viewer.getWindow().getDecorView(), GridCell3.class, cells);
                return !cells.isEmpty();
            }, 20_000));
            List<String> values = new ArrayList<>();
            for (View c : cells) {
                values.add(((GridCell3) c).getValue());
            }
            assertTrue(values.toString(), values.containsAll(Arrays.asList("Store 1", "200", "150", "90")));
            assertFalse(values.toString(), values.contains("130") || values.contains("170"));
        }
    }
}
