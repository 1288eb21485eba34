package com.ralrerix.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ralrerix.android.AccountDriver;
import com.ralrerix.android.LibraryScreen;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.view.PromptDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * A document whose prompts are location prompts is answered from the device's location: the
 * viewer asks the device where it is and sends the box around it to the server, which then runs it
 * and lists the stores inside that box; with location off, or the location permission not granted, every store.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationPromptTest.Device.class)
public class LocationPromptTest {
    private static int moves;

    @Test
    public void locationPromptsAreAnsweredFromTheDevice() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0);
                 AccountDriver app = ExtrasHost.toLibrary(server.port())) {
            // Location on, but the app's location permission never granted: the device names no provider, every store.
            assertEquals(List.of("Store 1", "Store 2", "Store 3", "Store 5", "Store 6", "Store 7"), stores(openAt(app, 40.0, -75.0)));
            // The device lets the app ask where it is.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            DocumentViewerActivity viewer = openAt(app, 40.0, -75.0);

            // The server holds the box around the device as the instance's prompt answers: north, west, south, east.
            String session = new JSONObject(ExtrasHost.task(server.port(), "taskId=mobileLogin&userid=alice&password=alice1")).getString("sessionState");
            JSONArray prompts = new JSONObject(ExtrasHost.task(server.port(), "taskId=getPrompts&messageID=" + viewer.getMessageId() + "&sessionState=" + session))
                    .getJSONArray("prompts");
            double[] box = {40.15, -75.15, 39.85, -74.85};
            for (int i = 0; i < box.length; i++) {
                assertEquals(prompts.getJSONObject(i).optString("ttl"), box[i],
                        Double.parseDouble(prompts.getJSONObject(i).getJSONObject("ans").getString("text")), 1e-9);
            }
            // The document lists the stores inside that box; in another place, the stores there; far from every store, none.
            assertEquals(List.of("Store 2", "Store 3"), stores(viewer));
            assertEquals(List.of("Store 6", "Store 7"), stores(openAt(app, 47.6, -122.3)));
            assertEquals(List.of(), stores(openAt(app, 30.0, -40.0)));
            // With location off the prompts go empty and bound nothing: every store.
            assertEquals(List.of("Store 1", "Store 2", "Store 3", "Store 5", "Store 6", "Store 7"), stores(openAt(app, null, null)));
        }
    }

    /** Reprompted from the bar's More with location since turned on, a tap on the location row shows the place of the device's last fix,
     * then the place the device reports when asked. */
    @Test
    public void repromptShowsWhereTheDeviceIsNow() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0);
                 AccountDriver app = ExtrasHost.toLibrary(server.port())) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            DocumentViewerActivity viewer = openAt(app, null, null);
            View more = viewer.getActionBarView().findViewById(ViewIds.rsd_more_button);
            LibraryScreen.frames(more);
            DocumentScreen.tap(more);
            ExtrasHost.await("the More menu", () -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
                    && shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
            DocumentScreen.tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(ViewIds.rsd_reprompt_button));
            ExtrasHost.await("the location prompt", () -> ShadowDialog.getLatestDialog() instanceof PromptDialog && ShadowDialog.getLatestDialog().isShowing());
            TextView place = ShadowDialog.getLatestDialog().findViewById(ViewIds.dynamic_list_item_summary);
            assertEquals("Tap to use your current location", place.getText().toString());
            moveTo(40.0, -75.0);
            DocumentScreen.tap(place);
            ExtrasHost.await("the last fix's place", () -> "40.00, -75.00".contentEquals(place.getText()));
            moveTo(47.6, -122.3);
            ExtrasHost.await("the new place", () -> "47.60, -122.30".contentEquals(place.getText()));
        }
    }

    /** The device is at latitude, longitude (location off where null): its last fix, and the move it hands the app once the app listens. */
    private static void moveTo(Double latitude, Double longitude) {
        ShadowLocationManager device = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        for (String provider : new String[] {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            device.setProviderEnabled(provider, latitude != null);
            if (latitude != null) {
                here.setLatitude(latitude);
                here.setLongitude(longitude);
                device.setLastKnownLocation(provider, here);
                // Once the app listens, the device hands it the move, a minute after the last fix.
                here.setElapsedRealtimeNanos(TimeUnit.MINUTES.toNanos(++moves));
                device.simulateLocation(here);
            }
        }
    }

    /** The device is at latitude, longitude (location off where null); opens Nearby Stores from its folder and waits until its grid is drawn. */
    private static DocumentViewerActivity openAt(AccountDriver app, Double latitude, Double longitude) throws Exception {
        moveTo(latitude, longitude);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            try {
                shadowOf(looper).idle();
            } catch (IllegalStateException quitMeanwhile) {
                // With location off the tracker quits its looper, which may come after the loopers were listed.
                ExtrasHost.await("the location looper to end", () -> !looper.getThread().isAlive());
            }
        }
        DocumentViewerActivity viewer = ExtrasHost.openFromFolder(app, "Nearby Stores");
        ExtrasHost.await("the stores' grid at " + latitude + ", " + longitude, () -> DocumentScreen.cellValues(viewer).contains("Revenue"));
        return viewer;
    }

    /** The stores the document's grid lists. */
    private static List<String> stores(DocumentViewerActivity viewer) {
        List<String> out = new ArrayList<>();
        for (String v : DocumentScreen.cellValues(viewer)) {
            if (v.startsWith("Store ")) {
                out.add(v);
            }
        }
        return out;
    }

    /** The device's location service, which names only the providers the app is permitted to use, as a device does. */
    @Implements(LocationManager.class)
    public static class Device extends ShadowLocationManager {
        @Implementation
        @Override
        protected String getBestProvider(Criteria criteria, boolean enabledOnly) {
            return RuntimeEnvironment.getApplication().checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    ? super.getBestProvider(criteria, enabledOnly) : null;
        }
    }
}
