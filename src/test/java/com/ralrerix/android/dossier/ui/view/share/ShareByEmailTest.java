package com.ralrerix.android.dossier.ui.view.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.ralrerix.android.LibraryScreen;
import com.ralrerix.android.StartDriver;
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** E-mail path of sharing: on a server whose collaboration service is off, sharing sends an e-mail (POST emails). */
@RunWith(RobolectricTestRunner.class)
public class ShareByEmailTest {
    @Test
    public void sharesByEmailWithoutTheCollaborationService() throws Exception {
        // The sample data, with the server's collaboration service switched off.
        Path data = Files.createTempDirectory("share-by-email");
        try (var files = Files.list(Paths.get("stubs/server/data"))) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Files.copy(f, data.resolve(f.getFileName()));
            }
        }
        JSONObject serverJson = new JSONObject(Files.readString(data.resolve("server.json")));
        serverJson.getJSONObject("collaboration").put("enabled", false);
        Files.writeString(data.resolve("server.json"), serverJson.toString(), StandardCharsets.UTF_8);
        Process server = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), "stubserver.StubServer", "0", data.toString()).redirectErrorStream(true).start();
        try {
            BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
            Matcher ready = Pattern.compile("http://127\\.0\\.0\\.1:(\\d+)/").matcher("");
            while (!ready.reset(out.readLine()).find()) {
                // the server prints its address once it listens
            }
            int port = Integer.parseInt(ready.group(1));
            Thread drain = new Thread(() -> out.lines().count());
            drain.setDaemon(true);
            drain.start();

            StartDriver driver = new StartDriver(port, System.out);
            driver.toLibrary("alice", "alice1", 90_000);
            DossierLibraryActivity activity = (DossierLibraryActivity) driver.current();
            View view = ShareViewTest.openShare(activity);
            ShareViewTest.sendToBob(view);
            assertNull(activity.getSupportFragmentManager().findFragmentByTag("ShareDossierDialog"));
            JSONArray emails = new JSONArray(LibraryScreen.serverGet(port, "alice", "alice1", "emails"));
            assertEquals(1, emails.length());
            JSONObject email = emails.getJSONObject(0);
            assertEquals("[\"72F6FEC652154AD39EB610E340748F12\"]", email.getJSONArray("userIds").toString());
            assertTrue(email.toString(), email.toString().contains("Have a look") && email.toString().contains("Sales Overview"));
        } finally {
            server.destroy();
        }
    }
}
