package com.ralrerix.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;


import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity;
import com.ralrerix.android.resources.ViewIds;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Predicate;

/** Test helper: the library list's rows as the screen shows them, and the stand-in server's answer. */
public final class LibraryScreen {
    private LibraryScreen() {
    }

    /** Runs the main looper until the shown rows (joined by newlines) pass the check, or 20 s. */
    public static String rowsWhen(DossierLibraryActivity activity, Predicate<String> check) throws InterruptedException {
        String rows = "";
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            List<String> shown = StartDriver.rows(activity.findViewById(ViewIds.dossier_library_recycler_view));
            shown.addAll(StartDriver.rows(activity.findViewById(ViewIds.dossier_library_recycler_view_in_list)));
            rows = String.join("\n", shown);
            if (check.test(rows)) {
                break;
            }
        }
        return rows;
    }

    /** Logs in to the stand-in server on its own and returns its answer to GET api/&lt;path&gt;. */
    public static String serverGet(int port, String user, String password, String path) throws Exception {
        String base = "http://127.0.0.1:" + port + "/RalreRixLibrary/api/";
        HttpURLConnection login = (HttpURLConnection) new URL(base + "auth/login").openConnection();
        login.setRequestMethod("POST");
        login.setDoOutput(true);
        try (OutputStream out = login.getOutputStream()) {
            out.write(("loginMode=1&username=" + user + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        }
        String token = login.getHeaderField("X-MSTR-AuthToken");
        HttpURLConnection get = (HttpURLConnection) new URL(base + path).openConnection();
        get.setRequestProperty("X-MSTR-AuthToken", token);
        return new String(get.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
