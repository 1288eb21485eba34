package com.ralrerix.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrerix.android.AccountDriver;
import com.ralrerix.android.LibraryScreen;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.config.Project;
import com.ralrerix.android.infrastructure.PromptManager;
import com.ralrerix.android.resources.ViewIds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The classic project login prompt, opened as the engine's prompt opens it. An expired password
 * turns the prompt into the password change for the same project, with the server's message; the new
 * password is sent and the prompt ends with success.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Test
    public void expiredPasswordIsChangedInThePrompt() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0);
                 AccountDriver app = new AccountDriver(server.port(), "c1a551cc1a551cc1a551cc1a551cc1a5")) {
            app.logIn("alice", "alice1");
            app.until("library", a -> a instanceof com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity && LibraryLoginTest.loggedIn());
            Project project = MstrApplication.getInstance().getAppConfig().getServers()[0].getProjects()[0];
            Map<String, Object> prompt = new HashMap<>();
            prompt.put("projectInfo", project);
            prompt.put("context", app.current);
            CompletableFuture<Integer> result = CompletableFuture.supplyAsync(() -> PromptManager.getInstance().showPrompt(prompt));

            submit(app, "carol", "carol1");
            app.until("password change", a -> fields(a).size() == 3);
            assertTrue(fields(app.current).stream().allMatch(f -> f.getText().length() == 0)); // the form starts empty
            List<String> shown = texts(app.current.getWindow().getDecorView(), new ArrayList<>());
            assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.endsWith("The password has expired and must be changed")));
            submit(app, "carol1", "carol2", "carol2");
            app.until("prompt done", a -> result.isDone());
            assertEquals(1, (int) result.get());
            assertEquals("carol2", project.getAuthInfo().getPassword());
        }
    }

    private static void submit(AccountDriver app, String... values) throws Exception {
        app.until("login form", a -> a instanceof LoginActivity && fields(a).size() == values.length);
        List<EditText> fields = fields(app.current);
        for (int i = 0; i < values.length; i++) {
            Rect shown = new Rect(); // a field cut off at the form's scrolling edge is first dragged into sight
            if (fields.get(i).getLocalVisibleRect(shown) && shown.height() < fields.get(i).getHeight()) {
                LibraryScreen.drag(app.current.findViewById(ViewIds.scroll_view), 0.9f, 0.1f);
            }
            AccountDriver.type(fields.get(i), values[i]);
        }
        LibraryScreen.tap(app.current.findViewById(ViewIds.ok_button));
    }

    private static List<EditText> fields(android.app.Activity a) {
        List<EditText> into = new ArrayList<>();
        View form = a.findViewById(ViewIds.login_fragment);
        collect(form, into);
        return into;
    }

    private static void collect(View v, List<EditText> into) {
        if (v == null || !v.isShown()) {
            return;
        }
        if (v instanceof EditText) {
            into.add((EditText) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), into);
            }
        }
    }

    private static List<String> texts(View v, List<String> into) {
        if (v instanceof TextView) {
            into.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), into);
            }
        }
        return into;
    }
}
