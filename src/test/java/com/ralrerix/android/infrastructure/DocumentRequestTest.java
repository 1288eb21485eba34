package com.ralrerix.android.infrastructure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.StartDriver;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.config.Project;
import com.ralrerix.android.network.SubmitTransactions;

import java.io.OutputStream;
import java.io.PrintStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A document request made through RequestHelper travels through the native stand-in to the task servlet and back. */
@RunWith(RobolectricTestRunner.class)
public class DocumentRequestTest {
    private final String[] reply = new String[2];

    private final SubmitTransactions.ResponseListener listener = new SubmitTransactions.ResponseListener() {
        @Override
        public void reportProgress(int percent) {
        }

        @Override
        public void returnResponse(String response, boolean ok) {
            reply[0] = response;
            reply[1] = String.valueOf(ok);
        }
    };

    private JSONObject await() throws Exception {
        for (long end = System.currentTimeMillis() + 20_000; reply[0] == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(reply[0], "true", reply[1]);
        JSONObject json = new JSONObject(reply[0]);
        reply[0] = null;
        return json;
    }

    @Test
    public void executesADocumentAndReceivesItsJson() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0)) {
            new StartDriver(server.port(), new PrintStream(OutputStream.nullOutputStream())).toLibrary("alice", "alice1", 90_000);
            MstrApplication app = MstrApplication.getInstance();
            Project project = app.getAppConfig().findObjectInServer(LoginManager.getInstance().getServer(), "3B61886A8985430EA0128579FFE4DA76");
            RequestHelper.RequestOptions options = new RequestHelper.RequestOptions();
            options.unit = project != null ? project : app.getClientSettings();
            options.objectId = "5A2FA5BCD31947E8A772CD2AD3B12E9B";
            options.callback = listener;
            RequestHelper.executeDocument(options);
            String mid = await().getString("id");

            RequestHelper.executeRWDocument(options.unit, app, 3, 800, 1000, mid, false, "0", "0", listener);
            JSONObject doc = await();
            assertEquals("L1", doc.getString("currlaykey"));
            String text = doc.toString();
            assertTrue(text, text.contains("Revenue and units by region") && text.contains("\"650\""));
        }
    }
}
