package com.ralrerix.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrerix.android.LibraryScreen;
import com.ralrerix.android.StartDriver;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.answers.AnswerControl;
import com.ralrerix.android.document.Element2;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.view.PromptDialog;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A prompted document shows its prompt with the elements to choose; the chosen elements are its answer, and the document draws with it;
 * the bar's Reprompt brings the prompt back with them chosen, and another answer redraws the document with it. */
@RunWith(RobolectricTestRunner.class)
public class PromptDialogTest {
    @Test
    public void answersTheRegionPrompt() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0)) {
            StartDriver driver = new StartDriver(server.port(), new PrintStream(OutputStream.nullOutputStream()));
            driver.toLibrary("alice", "alice1", 90_000);
            DocumentViewerActivity viewer = ViewerDriver.open(driver, "Store Performance");
            assertEquals(Map.of("East", false, "Central", false, "West", false), answer("West", "East"));
            AnswerControl region = (AnswerControl) viewer.currentDocument.getElementList().getPrompts().get(0);
            assertEquals(2, region.getAnswers().size());
            assertEquals("West", ((Element2) region.getAnswers().get(0)).getName());
            assertEquals("East", ((Element2) region.getAnswers().get(1)).getName());

            // The server took the answer: the document executes with West's and East's stores only and draws them.
            assertTrue(ViewerDriver.cells(viewer).toString(), ViewerDriver.await(() -> ViewerDriver.cells(viewer).containsAll(Arrays.asList("Store 1", "200", "150", "90", "Store 6", "170")), 20_000));
            assertFalse(ViewerDriver.cells(viewer).toString(), ViewerDriver.cells(viewer).contains("130"));

            // The bar offers Reprompt (under More on a phone): it brings the prompt back showing West and East checked, and unchecking East
            // redraws the grid with West's stores.
            View more = viewer.getActionBarView().findViewById(ViewIds.rsd_more_button);
            LibraryScreen.frames(more);
            DocumentScreen.tap(more);
            assertTrue("no more menu", ViewerDriver.await(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
                    && shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing(), 5_000));
            View reprompt = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(ViewIds.rsd_reprompt_button);
            assertTrue("Reprompt is not offered", reprompt.isShown() && reprompt.getWidth() > 0 && reprompt.getHeight() > 0);
            DocumentScreen.tap(reprompt);
            assertEquals(Map.of("East", true, "West", true), answer("East"));
            assertTrue(ViewerDriver.cells(viewer).toString(), ViewerDriver.await(() -> ViewerDriver.cells(viewer).containsAll(Arrays.asList("Store 6", "170", "75"))
                    && !ViewerDriver.cells(viewer).contains("200"), 20_000));
            assertFalse(ViewerDriver.cells(viewer).toString(), ViewerDriver.cells(viewer).contains("200") || ViewerDriver.cells(viewer).contains("130"));
        }
    }

    /** Waits for the Region prompt, taps the elements named and Apply by finger, and waits for the dialog to close; gives back the elements
     * the prompt showed when it came, each with whether it was checked. */
    private static Map<String, Boolean> answer(String... names) throws Exception {
        assertTrue("no prompt dialog", ViewerDriver.await(() -> ShadowDialog.getLatestDialog() instanceof PromptDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(ViewIds.prompt_ae_panel_element_list) != null
                && ((ListView) ShadowDialog.getLatestDialog().findViewById(ViewIds.prompt_ae_panel_element_list)).getChildCount() > 0, 20_000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Region", ((TextView) dialog.findViewById(ViewIds.dynamic_list_item_name)).getText().toString());
        ListView elements = dialog.findViewById(ViewIds.prompt_ae_panel_element_list);
        Map<String, Boolean> shown = new HashMap<>();
        for (int i = 0; i < elements.getChildCount(); i++) {
            CheckedTextView item = elements.getChildAt(i).findViewById(ViewIds.prompt_ae_panel_item_text);
            shown.put(item.getText().toString(), item.isChecked());
        }
        for (String name : names) {
            View row = null;
            for (int i = 0; i < elements.getChildCount(); i++) {
                row = ViewerDriver.hasText(elements.getChildAt(i), name) ? elements.getChildAt(i) : row;
            }
            assertTrue("no element " + name, row != null);
            DocumentScreen.tap(row);
        }
        DocumentScreen.tap(dialog.findViewById(ViewIds.button_prompt_apply));
        assertTrue("prompts not answered", ViewerDriver.await(() -> !dialog.isShowing(), 5_000));
        return shown;
    }

    /** The prompt's Select All checks every Region element by finger; applied, they are the answer and the document draws every region's stores. */
    @Test
    public void selectAllAnswersWithEveryElement() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0)) {
            StartDriver driver = new StartDriver(server.port(), new PrintStream(OutputStream.nullOutputStream()));
            driver.toLibrary("alice", "alice1", 90_000);
            DocumentViewerActivity viewer = ViewerDriver.open(driver, "Store Performance");
            assertTrue("no prompt dialog", ViewerDriver.await(() -> ShadowDialog.getLatestDialog() instanceof PromptDialog
                    && ShadowDialog.getLatestDialog().isShowing()
                    && ShadowDialog.getLatestDialog().findViewById(ViewIds.prompt_ae_panel_element_list) != null
                    && ((ListView) ShadowDialog.getLatestDialog().findViewById(ViewIds.prompt_ae_panel_element_list)).getChildCount() > 0, 20_000));
            Dialog dialog = ShadowDialog.getLatestDialog();
            View selectAll = dialog.findViewById(ViewIds.prompt_ae_panel_selectorall);
            assertTrue("Select All is not offered", ViewerDriver.await(() -> selectAll.isShown(), 5_000));
            DocumentScreen.tap(selectAll);
            ListView elements = dialog.findViewById(ViewIds.prompt_ae_panel_element_list);
            LibraryScreen.frames(elements);
            Map<String, Boolean> shown = new HashMap<>();
            for (int i = 0; i < elements.getChildCount(); i++) {
                CheckedTextView item = elements.getChildAt(i).findViewById(ViewIds.prompt_ae_panel_item_text);
                shown.put(item.getText().toString(), item.isChecked());
            }
            assertEquals(Map.of("East", true, "Central", true, "West", true), shown);
            DocumentScreen.tap(dialog.findViewById(ViewIds.button_prompt_apply));
            assertTrue("prompts not answered", ViewerDriver.await(() -> !dialog.isShowing(), 5_000));
            AnswerControl region = (AnswerControl) viewer.currentDocument.getElementList().getPrompts().get(0);
            assertEquals(3, region.getAnswers().size());
            assertTrue(ViewerDriver.cells(viewer).toString(), ViewerDriver.await(() -> ViewerDriver.cells(viewer).containsAll(Arrays.asList("Store 1", "200", "Store 5", "130", "Store 6", "170")), 20_000));
        }
    }
}
