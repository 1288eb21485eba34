package com.ralrerix.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.ralrerix.android.AccountDriver;
import com.ralrerix.android.StubServerProcess;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Job 39: a document whose prompts are location prompts is answered from the device's location: the
 * viewer asks the device where it is and sends the box around it to the server, which then runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationPromptTest {
    @Test
    public void locationPromptsAreAnsweredFromTheDevice() throws Exception {
        // The device knows where it is (40.0, -75.0) and lets the app ask.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager device = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(40.0);
        here.setLongitude(-75.0);
        for (String provider : new String[] {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            device.setProviderEnabled(provider, true);
            device.setLastKnownLocation(provider, here);
        }

        try (StubServerProcess server = StubServerProcess.start(0);
                 AccountDriver app = ExtrasHost.toLibrary(server.port())) {
            DocumentViewerActivity viewer = ExtrasHost.openFromFolder(app, "Nearby Stores");
            for (long end = System.currentTimeMillis() + 30_000; (viewer.currentDocument == null || viewer.currentDocument.getDocument() == null)
                    && System.currentTimeMillis() < end; Thread.sleep(50)) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            assertTrue("the document did not run", viewer.currentDocument.getDocument() != null);

            // The server holds the box around the device as the instance's prompt answers: north, west, south, east.
            String session = new JSONObject(ExtrasHost.task(server.port(), "taskId=mobileLogin&userid=alice&password=alice1")).getString("sessionState");
            JSONArray prompts = new JSONObject(ExtrasHost.task(server.port(), "taskId=getPrompts&messageID=" + viewer.getMessageId() + "&sessionState=" + session))
                    .getJSONArray("prompts");
            double[] box = {40.15, -75.15, 39.85, -74.85};
            for (int i = 0; i < box.length; i++) {
                assertEquals(prompts.getJSONObject(i).optString("ttl"), box[i],
                        Double.parseDouble(prompts.getJSONObject(i).getJSONObject("ans").getString("text")), 1e-9);
            }
        }
    }
}
