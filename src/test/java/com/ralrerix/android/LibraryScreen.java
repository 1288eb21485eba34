package com.ralrerix.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity;
import com.ralrerix.android.resources.ViewIds;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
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
            rows = String.join("\n", rows(activity.findViewById(ViewIds.dossier_library_recycler_view_in_list),
                    rows(activity.findViewById(ViewIds.dossier_library_recycler_view), new ArrayList<>())));
            if (check.test(rows)) {
                break;
            }
        }
        return rows;
    }

    private static List<String> rows(View list, List<String> into) {
        if (list instanceof RecyclerView && list.isShown()) {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            for (int i = 0; i < ((RecyclerView) list).getChildCount(); i++) {
                into.add(String.join(" | ", texts(((RecyclerView) list).getChildAt(i), new ArrayList<>())));
            }
        }
        return into;
    }

    private static List<String> texts(View v, List<String> into) {
        if (v.isShown() && v instanceof TextView && ((TextView) v).getText().length() > 0) {
            into.add(((TextView) v).getText().toString());
        }
        for (int i = 0; v.isShown() && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            texts(((ViewGroup) v).getChildAt(i), into);
        }
        return into;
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
