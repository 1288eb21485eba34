/*
 * Finds the device's position and turns it into a readable address while driving a geo icon on a
 * LocationView. A run starts in startLocating, which sets the shared locating flag, resets the
 * per-run counters and hands off to either the Play services fused provider or the platform
 * LocationManager. startProvider feeds the provider's cached fix at MEDIUM priority, requests the
 * fine location permission and, once granted, asks for a fresh fix, which the shared
 * providerListener delivers at HIGH. onLocationUpdate and onAddressResolved use LocationPriority
 * to decide which fix and address win, and geocoding runs in AsyncTasks backed by a
 * coordinate-keyed cache. finishLocating ends a run by clearing the timers, the provider and any
 * geocode tasks, and a WeakHandler delivers the timeout and failure messages.
 */
package com.ralrerix.android.ui.controller;

import com.ralrerix.android.utils.toast.SafeToast;
import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.location.LocationRequest;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.keyboard.UiThread;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.share.DialogUtils;
import com.ralrerix.android.ui.activity.MstrActivity;
import com.ralrerix.android.utils.Coordinate;
import com.ralrerix.android.utils.GooglePlayUtils;
import com.ralrerix.android.utils.IntentUtils;
import com.ralrerix.android.utils.JsonUtils;
import com.ralrerix.android.utils.logging.MstrLog;
import com.ralrerix.android.utils.NetworkChangeReceiver;
import com.ralrerix.android.utils.PermissionHelper;
import com.ralrerix.android.utils.RestrictedFeature;
import com.ralrerix.android.utils.StyleUtils;
import com.ralrerix.android.utils.ToastUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for fused-client connection failures, so a run can fall back to the LocationManager
 * provider. It also listens for network changes, through the listener registered in initProviders
 * and removed in destroy.
 */
public class LocationController implements
		com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener,
		NetworkChangeReceiver.NetworkConnectivityListener {

	/**
	 * The display the controller drives; the controller's setGeoIconState forwards every call to
	 * it when it is non-null.
	 */
	public static interface LocationView {
		public void setGeoIconState(GeoIconState state);

		public void refresh();

		public void setOnAddressChangedCallback(AddressCallback callback);

		public void reset();
	}

	/**
	 * onAddressFound receives each accepted address, which can be null when requireNetwork is off.
	 * onLocationUnavailable is called only when the two-minute failure message fires.
	 */
	public static interface AddressCallback {
		public void onAddressFound(double lat, double lon, String address,
				LocationPriority priority);

		public void onLocationUnavailable();
	}

	public static interface StateListener {
		public void onGeoIconStateChanged(GeoIconState newState);
	}

	/**
	 * Reverse-geocodes one coordinate off the UI thread. Subclasses set coordinate in
	 * doInBackground and return candidate addresses. onPostExecute formats the first one and
	 * passes it to owner.onAddressResolved together with the priority the task was started with.
	 */
	public static class GeocodeTask extends
			AsyncTask<Coordinate, Integer, List<Address>> {
		public enum AddressType {
			ADDRESS_COUNTRY, ADDRESS_STATE, ADDRESS_CITY, ADDRESS_ZIPCODE
		}

		/**
		 * When null, formatAddress falls back to the locality or, failing that, the first address
		 * line.
		 */
		AddressType addressType;
		LocationPriority priority;

		Coordinate coordinate;
		String address = null;
		LocationController owner;

		/**
		 * Must be called before execute; without it onPostExecute has no owner and reports
		 * nothing.
		 */
		public void attach(LocationController controller) {
			this.owner = controller;
		}

		@Override
		protected List<Address> doInBackground(Coordinate... params) {
			// The base task finds nothing, so onPostExecute reports a null address.
			return null;
		}

		@Override
		protected void onPostExecute(List<Address> result) {
			// Reset on each call so a cancelled or empty result is reported as null rather than as
			// an earlier value.
			address = null;
			if (coordinate != null && !isCancelled() && result != null) {
				address = formatAddress(result);
			}

			// A null address is still reported, which lets the controller end the run with the
			// not-found icon.
			if (owner != null) {
				owner.onAddressResolved(coordinate.getLatitude(),
						coordinate.getLongitude(), address, priority);
			}
		}

		public void setAddressType(AddressType type) {
			addressType = type;
		}

		public void setPriority(LocationPriority priority) {
			this.priority = priority;
		}

		protected String formatAddress(List<Address> addresses) {
			if (addresses == null || addresses.isEmpty()) {
				return null;
			}

			Address addr = addresses.get(0);
			if (addr == null) {
				return null;
			}
			if (addressType != null) {
				if (addressType == AddressType.ADDRESS_CITY) {
					return addr.getLocality();
				}

				if (addressType == AddressType.ADDRESS_COUNTRY) {
					return addr.getCountryName();
				}

				if (addressType == AddressType.ADDRESS_STATE) {
					return addr.getAdminArea();
				}

				if (addressType == AddressType.ADDRESS_ZIPCODE) {
					return getZipCode(addr);
				}
			}

			return addr.getLocality() != null ? addr.getLocality() : addr
					.getAddressLine(0);
		}

		private String getZipCode(Address addr) {
			if (addr == null) {
				return null;
			}

			if (addr.getPostalCode() != null) {
				// the zip code is stored in PostalCode
				return addr.getPostalCode();
			} else if (addr.getMaxAddressLineIndex() > 0) {
				// otherwise try the address line before the last one
				String zipField = addr.getAddressLine(addr
						.getMaxAddressLineIndex() - 1);
				// The parsed value is discarded; any exception, including a null line, falls
				// through to return null.
				try {
					// accept the line only if it parses as a number
					Integer.parseInt(zipField);
					return zipField;
				} catch (Exception ex) {
				}
			}

			return null;
		}
	}

	/**
	 * The variant the controller uses when the platform Geocoder is present.
	 */
	public static class PlatformGeocodeTask extends GeocodeTask {
		Geocoder geocoder;

		@Override
		public void attach(LocationController controller) {
			super.attach(controller);
			// The Geocoder needs the controller's context, so it is built here; doInBackground
			// depends on attach having run first.
			geocoder = new Geocoder(controller.getContext());
		}

		public static boolean isGeocoderPresent() {
			return Geocoder.isPresent();
		}

		@Override
		protected List<Address> doInBackground(Coordinate... params) {
			if (params == null || params.length == 0) {
				return null;
			}

			List<Address> addresses = null;
			// Only the last coordinate passed is geocoded, and it is kept so onPostExecute can
			// report its latitude and longitude.
			coordinate = params[params.length - 1];

			double latitude = coordinate.getLatitude();
			double longitude = coordinate.getLongitude();

			try {
				// Asks for a single result, which matches formatAddress reading only index 0.
				addresses = geocoder.getFromLocation(latitude, longitude, 1);
			} catch (IOException e) {
				// An I/O failure, such as no backend or no network, leaves addresses null, and the
				// run then sees a null address.
				MstrLog.ignoreThrowable(e);
			} catch (IllegalArgumentException e) {
				// Geocoder throws this for a latitude outside -90..90 or a longitude outside
				// -180..180.
				Log.e("SimpleGeoView", e.getMessage());
			}
			return addresses;
		}
	}

	/**
	 * The fallback when no platform Geocoder exists: it calls the public Google geocoding web
	 * service over HTTPS with OkHttp and rebuilds Address objects from the JSON reply.
	 */
	public static class HttpGeocodeTask extends GeocodeTask {
		/**
		 * Formats with Locale.US so the decimal separator is always a dot. For example, 48.8566
		 * and 2.3522 become 48.856600,2.352200 even under a locale that writes commas. The
		 * language parameter is then filled with the current locale's country code.
		 */
		private String buildGeocodeUrl(double latitude, double longitude) {
			StringBuilder sb = new StringBuilder();
			sb.append(String
					.format(Locale.US, "https://maps.googleapis.com/maps/api/geocode/json?latlng=%1$f,%2$f&sensor=true&language=",
							latitude, longitude));

			return sb.append(StyleUtils.currentLocale().getCountry()).toString();
		}

		@Override
		protected List<Address> doInBackground(Coordinate... params) {
			List<Address> addresses = null;
			if (params != null && params.length != 0) {
				coordinate = params[params.length - 1];
				String url = buildGeocodeUrl(coordinate.getLatitude(),
						coordinate.getLongitude());

				// A blocking execute is acceptable here because doInBackground runs on a worker
				// thread.
				OkHttpClient client = new OkHttpClient.Builder().build();
				Request request = new Request.Builder().url(url).build();
				String response = "";
				try {
					Response okHttpResponse = client.newCall(request)
							.execute();
					// Decodes the body as UTF-8 one character at a time; the finally block closes
					// the body even if reading throws.
					InputStream in = okHttpResponse.body().byteStream();
					StringBuilder sb = new StringBuilder();
					int ch = 0;
					try {
						InputStreamReader reader = new InputStreamReader(in, "UTF-8");
						while ((ch = reader.read()) != -1) {
							sb.append((char) ch);
						}
					} finally {
						okHttpResponse.body().close();
					}
					response = sb.toString();
					addresses = parseResponse(response);
				} catch (Exception e) {
					MstrLog.ignoreThrowable(e);
				}
			}
			return addresses;
		}

		private List<Address> parseResponse(String response)
				throws JSONException {
			JSONObject json = JsonUtils.parseJson(response);
			List<Address> addresses = new ArrayList<Address>();

			double lat;
			double lon;
			String str;
			String value = "";
			if ("OK".equalsIgnoreCase(json.getString("status"))) {
				JSONArray results = json.getJSONArray("results");
				for (int i = 0; i < results.length(); i++) {
					JSONObject item = results.getJSONObject(i);
					JSONObject locationObj = item.getJSONObject("geometry")
							.getJSONObject("location");

					lat = coordinate != null ? coordinate.getLatitude() : 0;
					lon = coordinate != null ? coordinate.getLongitude() : 0;

					// optDouble falls back to the requested coordinate when lat or lng is missing.
					lat = locationObj.optDouble("lat", lat);
					lon = locationObj.optDouble("lng", lon);

					JSONArray addressComponents = item
							.getJSONArray("address_components");
					String formattedAddress = item
							.getString("formatted_address");
					Address addr = new Address(StyleUtils.currentLocale());
					addr.setLatitude(lat);
					addr.setLongitude(lon);
					addr.setAddressLine(0, formattedAddress);

					for (int j = 0; j < addressComponents.length(); j++) {
						JSONObject addrComp = addressComponents.getJSONObject(j);
						// getString throws if long_name is absent, which aborts the whole parse;
						// short_name is used only when long_name is empty.
						str = addrComp.getString("long_name");
						if (str == null || str.isEmpty()) {
							str = addrComp.getString("short_name");
						}

						JSONArray types = addrComp.getJSONArray("types");
						for (int k = 0; k < types.length(); k++) {
							value = types.getString(k);
							// The Address is appended when a locality component is seen, and
							// appended again after the component loop; formatAddress reads only
							// index 0.
							if (value.equals("locality")) {
								addr.setLocality(str);
								addresses.add(addr);
							} else if (value.equals("country")) {
								addr.setCountryName(str);
							} else if (value
									.equals("administrative_area_level_1")) {
								addr.setAdminArea(str);
							} else if (value.equals("sublocality")) {
								addr.setSubLocality(str);
							}
						}
					}

					addresses.add(addr);
				}
			}

			return addresses;
		}
	}

	/**
	 * A LocationProvider on the platform LocationManager. resume asks for one update from the
	 * network provider, or from GPS if that is off, and the fix reaches the controller through
	 * setListener's listener.
	 */
	public static class LocationManagerProvider implements LocationProvider {
		private LocationManager locationManager;
		private Context context;
		private LocationListener locationListener;
		private ProviderListener listener;

		public LocationManagerProvider(Context context) {
			this.context = context;
			locationManager = (LocationManager) this.context
					.getSystemService(Context.LOCATION_SERVICE);

			// Only onLocationChanged is acted on; provider status and enable or disable events are
			// ignored.
			locationListener = new LocationListener() {

				@Override
				public void onStatusChanged(String provider, int status,
						Bundle extras) {

				}

				@Override
				public void onProviderEnabled(String provider) {

				}

				@Override
				public void onProviderDisabled(String provider) {

				}

				@Override
				public void onLocationChanged(Location location) {
					onLocationReceived(location);
				}
			};
		}

		private boolean isGpsEnabled() {
			return isProviderEnabled(LocationManager.GPS_PROVIDER);
		}

		/**
		 * The network provider counts only when the app also reports the network as reachable.
		 */
		private boolean isNetworkEnabled() {
			return isProviderEnabled(LocationManager.NETWORK_PROVIDER)
					&& MstrApplication.getInstance().isNetworkReachable();
		}

		/**
		 * The update is delivered on the main looper, so the listener runs on the UI thread. A
		 * swallowed exception means no fix arrives, and the run is left to the controller's
		 * timers.
		 */
		private void requestGpsUpdate() {
			try {
				locationManager.requestSingleUpdate(
						LocationManager.GPS_PROVIDER, locationListener,
						Looper.getMainLooper());
			} catch (IllegalArgumentException e) {

			} catch (SecurityException e) {

			}
		}

		private void requestNetworkUpdate() {
			try {
				locationManager.requestSingleUpdate(
						LocationManager.NETWORK_PROVIDER, locationListener,
						Looper.getMainLooper());
			} catch (IllegalArgumentException e) {

			} catch (SecurityException e) {

			}
		}

		@Override
		public void stop() {
			// Removing the listener also drops any pending single update.
			locationManager.removeUpdates(locationListener);
		}

		/**
		 * Does nothing; all requests are made in resume.
		 */
		@Override
		public void start() {

		}

		@Override
		public void resume() {
			// Network is tried first and GPS only as a fallback; just one single update is
			// requested.
			if (isAvailable()) {
				if (isNetworkEnabled()) {
					requestNetworkUpdate();
				} else if (isGpsEnabled()) {
					requestGpsUpdate();
				}
			}
		}

		/**
		 * startLocating gates every run on this check, even runs that then use Play services.
		 */
		public boolean isAvailable() {
			return MstrApplication.getInstance().getProcessMode()
					.isFeatureEnabled(RestrictedFeature.LocationServices)
					&& (isGpsEnabled() || isNetworkEnabled());
		}

		public void release() {
		}

		/**
		 * Fixes more than two minutes newer always win, and fixes more than two minutes older
		 * always lose. Between those, a smaller accuracy radius wins, and so does a newer fix that
		 * is not less accurate. A newer fix that is worse by at most 200 m wins only from the same
		 * provider. For example, a fix 30 s newer at 150 m against one at 20 m gives a delta of
		 * 130 and wins only if the provider names match.
		 */
		public static boolean isBetterLocation(Location location,
				Location currentBestLocation) {
			if (currentBestLocation == null) {
				return true;
			}

			final long TWO_MINUTES = 2 * 60 * 1000;

			long timeDelta = location.getTime() - currentBestLocation.getTime();
			boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
			boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
			boolean isNewer = timeDelta > 0;

			if (isSignificantlyNewer) {
				return true;
			} else if (isSignificantlyOlder) {
				return false;
			}

			// The cast truncates toward zero, so a fix only 0.5 m worse counts as equally
			// accurate.
			int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
					.getAccuracy());
			boolean isLessAccurate = accuracyDelta > 0;
			boolean isMoreAccurate = accuracyDelta < 0;
			boolean isSignificantlyLessAccurate = accuracyDelta > 200;

			boolean isFromSameProvider = LocationManagerProvider
					.equalsNullSafe(location.getProvider(),
							currentBestLocation.getProvider());

			if (isMoreAccurate) {
				return true;
			} else if (isNewer && !isLessAccurate) {
				return true;
			} else if (isNewer && !isSignificantlyLessAccurate
					&& isFromSameProvider) {
				return true;
			}
			return false;
		}

		public static boolean equalsNullSafe(String string1, String string2) {
			return string1 == null ? string2 == null : string1.equals(string2);
		}

		@Override
		public Location getLastLocation() {
			Location best = null;
			Location current = null;
			List<String> providers = locationManager.getProviders(true);
			for (String provider : providers) {
				try {
					current = locationManager.getLastKnownLocation(provider);
				} catch (IllegalArgumentException e) {
				} catch (SecurityException e) {

				}

				if (current == null) {
					continue;
				}

				if (best == null) {
					best = current;
				} else {
					if (LocationManagerProvider.isBetterLocation(current, best)) {
						best = current;
					}
				}
			}

			return best;
		}

		private boolean isProviderEnabled(String providerName) {
			if (providerName == null) {
				return false;
			}

			return locationManager.isProviderEnabled(providerName);
		}

		/**
		 * Runs on the main looper thread because of the requestSingleUpdate calls above.
		 */
		private void onLocationReceived(Location location) {
			if (listener != null) {
				listener.onLocationChanged(location);
			}
		}

		@Override
		public void setListener(ProviderListener listener) {
			this.listener = listener;
		}
	}

	/**
	 * getLastLocation returns the last fix seen. It is null until a fix arrives or onConnected has run.
	 */
	public static class PlayServicesLocationProvider implements
			LocationProvider,
			com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks {

		/**
		 * Used only for the Play services availability check.
		 */
		private Context context;
		/**
		 * Built once in the constructor; start and resume connect it, and release disconnects it.
		 */
		private com.google.android.gms.common.api.GoogleApiClient apiClient;
		private LocationRequest locationRequest;
		/**
		 * Tells onConnected whether to request updates. resume sets it, while stop, start and
		 * release clear it.
		 */
		private boolean requesting = false;

		private com.google.android.gms.location.LocationListener locationListener;
		private Location lastLocation;
		private ProviderListener listener;

		public PlayServicesLocationProvider(
				Context context,
				com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks connectionCallbacks,
				com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener) {
			this.context = context;

			com.google.android.gms.common.api.GoogleApiClient.Builder builder = new com.google.android.gms.common.api.GoogleApiClient.Builder(
					context);
			builder.addApi(com.google.android.gms.location.LocationServices.API);
			builder.addConnectionCallbacks(this);
			// Connection failures go to the listener passed in, which is the controller; the
			// controller switches a running run to the LocationManager provider.
			builder.addOnConnectionFailedListener(onConnectionFailedListener);
			apiClient = builder.build();

			// balanced power accuracy, 500 ms / 100 ms intervals, a single update
			locationRequest = LocationRequest.create();
			locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
			locationRequest.setInterval(500L);
			locationRequest.setFastestInterval(100L);
			locationRequest.setNumUpdates(1);

			locationListener = new com.google.android.gms.location.LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					onLocationReceived(location);
				}
			};
		}

		@Override
		public void stop() {
			// Cleared first so that a later onConnected call does not request updates again.
			requesting = false;
			// removeLocationUpdates needs a connected client, hence the check.
			if (apiClient.isConnected()) {
				com.google.android.gms.location.LocationServices.FusedLocationApi.removeLocationUpdates(apiClient,
						locationListener);
			}
		}

		@Override
		public void start() {
			// Connecting here only primes lastLocation in onConnected; with requesting cleared, no
			// updates are requested. attachProvider calls this from the controller's constructor.
			requesting = false;
			if (this.isAvailable()) {
				apiClient.connect();
			}
		}

		@Override
		public void resume() {
			if (this.isAvailable()) {
				// requesting is set before connecting so that onConnected, once it runs, also asks for
				// updates. When the client is already connected, the request is made right here.
				requesting = true;
				if (!apiClient.isConnected()) {
					apiClient.connect();
				} else {
					com.google.android.gms.location.LocationServices.FusedLocationApi.requestLocationUpdates(apiClient,
							locationRequest, locationListener);
				}
			}
		}

		public boolean isAvailable() {
			return MstrApplication.getInstance().getProcessMode()
					.isFeatureEnabled(RestrictedFeature.LocationServices)
					&& GooglePlayUtils.isPlayServicesAvailable(context);
		}

		/**
		 * Clearing requesting first stops a connection still in progress from requesting updates.
		 */
		public void release() {
			requesting = false;
			apiClient.disconnect();
		}

		@Override
		public void setListener(ProviderListener listener) {
			this.listener = listener;
		}

		@Override
		public Location getLastLocation() {
			return lastLocation;
		}

		@Override
		public void onConnected(Bundle bundle) {
			// Can be null when the fused provider has no fix yet.
			lastLocation = com.google.android.gms.location.LocationServices.FusedLocationApi.getLastLocation(apiClient);
			if (requesting) {
				com.google.android.gms.location.LocationServices.FusedLocationApi.requestLocationUpdates(apiClient,
						locationRequest, locationListener);
			}
		}

		private void onLocationReceived(Location location) {
			// Kept so the next startProvider can offer this fix as the cached MEDIUM one.
			lastLocation = location;
			if (listener != null) {
				listener.onLocationChanged(location);
			}
		}

		@Override
		public void onConnectionSuspended(int cause) {
			// requesting is left as it is, so a later onConnected asks for updates again.
			com.google.android.gms.location.LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, locationListener);
		}

	}

	/**
	 * Contract the controller drives: setListener, then start once; resume requests a fix; stop
	 * cancels it; getLastLocation returns a cached fix or null.
	 */
	public static interface LocationProvider {
		public static interface ProviderListener {
			public void onLocationChanged(Location location);
		}

		public void stop();

		public void start();

		public void resume();

		public void setListener(ProviderListener listener);

		public Location getLastLocation();
	}

	/**
	 * Compared through getValue. The cached fix of a provider arrives at MEDIUM and a fresh fix at
	 * HIGH; MIN is the starting value.
	 */
	public static enum LocationPriority {

		LOCATION_PRIORITY_MIN(0),
		LOCATION_PRIORITY_LOW(1),
		LOCATION_PRIORITY_MEDIUM(2),
		LOCATION_PRIORITY_HIGH(3);

		private int value;

		private LocationPriority(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * JUMP shows while locating or geocoding, FOUND or NOT_FOUND marks the end of a run, and
	 * DEFAULT is the initial state and the one used after a permission denial.
	 */
	public static enum GeoIconState {
		GEO_ICON_DEFAULT, GEO_ICON_JUMP, GEO_ICON_FOUND, GEO_ICON_NOT_FOUND
	}

	private static final int MSG_LOCATION_FAILED = 1;
	private static final int MSG_LOCATION_TIMEOUT = 2;

	/**
	 * 120000 ms, after which MSG_LOCATION_FAILED ends the run through onLocationFailed.
	 */
	private static final int LOCATION_FAILED_DELAY = 2 * 60 * 1000;

	Context context;
	LocationView view;
	private GeocodeTask.AddressType addressType;

	private AddressCallback callback;
	private GeoIconState geoIconState = GeoIconState.GEO_ICON_DEFAULT;

	private boolean requireNetwork;
	private LocationProvider.ProviderListener providerListener;
	/**
	 * Holds at most one geocode task per priority; startGeocodeTask cancels the previous task
	 * before replacing it.
	 */
	private Map<LocationPriority, GeocodeTask> runningTasks = new HashMap<LocationPriority, LocationController.GeocodeTask>();
	/**
	 * Maps latitude to a longitude-to-address map with exact double keys. Storing an address
	 * replaces the whole inner map for that latitude, so each latitude keeps one longitude.
	 */
	private final HashMap<Double, HashMap<Double, String>> geocodeCache = new HashMap<Double, HashMap<Double, String>>();

	/**
	 * Only onAddressResolved changes this, and runs do not reset it; the first address of a run
	 * gets through because geocodeCount is zero.
	 */
	private LocationPriority bestPriority = LocationPriority.LOCATION_PRIORITY_MIN;
	/**
	 * Only onLocationUpdate changes this; the first update of a run gets through because
	 * updateCount is zero.
	 */
	private LocationPriority requestPriority = LocationPriority.LOCATION_PRIORITY_MIN;

	private Coordinate lastCoordinate = null;

	private String lastAddress = null;

	private Handler handler;
	private LocationProvider activeProvider;

	/**
	 * True from startLocating until finishLocating or onTimeout; it also serves as the monitor for
	 * the synchronized blocks.
	 */
	private Boolean locating = false;

	/**
	 * The icon refresh shows while a run is still going.
	 */
	private GeoIconState pendingState;

	private AlertDialog networkDialog;

	private AlertDialog locationDialog;

	/**
	 * Count accepted updates and geocode results within the current run; zero marks the first,
	 * which is accepted whatever its priority.
	 */
	private int updateCount = 0;
	private int geocodeCount = 0;

	private PlayServicesLocationProvider playServicesProvider;
	private LocationManagerProvider networkProvider;

	/**
	 * initProviders registers a network listener and connects the Play services client, so destroy
	 * is needed to undo both.
	 */
	public LocationController(Context context, LocationView view) {
		this.context = context;
		this.view = view;
		initProviders();
	}

	@Override
	public void onNetworkConnectivityChanged(boolean isNetworkAvailable) {
		synchronized (locating) {
			// Network loss ends only a run that is in progress and requires the network.
			if (!isNetworkAvailable && locating && requireNetwork) {
				finishLocating(false, GeoIconState.GEO_ICON_NOT_FOUND);
				showNetworkDialog();
			}
		}

	}

	private Context getContext() {
		return context;
	}

	private Resources getResources() {
		return context.getResources();
	}

	private void stopProvider() {
		if (activeProvider != null) {
			activeProvider.stop();
		}
	}

	/**
	 * The dialog is built once and reused; the isShowing check keeps it from being shown twice.
	 */
	private void showNetworkDialog() {
		if (networkDialog == null) {
			networkDialog = new AlertDialog.Builder(getContext()).create();
			networkDialog.setTitle(getResources().getString(
					StringResourceIds.NETWORK_SERVICES));
			networkDialog.setMessage(getResources().getString(
					StringResourceIds.MSG_NO_NETWORK));
			networkDialog.setCancelable(true);
			networkDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources()
					.getString(StringResourceIds.SETTINGS),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							openWifiSettings();
						}
					});
			networkDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources()
					.getString(StringResourceIds.CANCEL),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
		}

		if (!networkDialog.isShowing()) {
			networkDialog.show();
		}
	}

	/**
	 * Built once and reused. Its Settings button opens the location source settings, but only if
	 * an activity resolves the intent.
	 */
	private void showLocationServicesDialog() {
		if (locationDialog == null) {
			locationDialog = new AlertDialog.Builder(getContext()).create();
			locationDialog
					.setTitle(getResources().getString(
							StringResourceIds.TITLE_LOCATION_SERVICES));
			locationDialog.setMessage(getResources().getString(
					StringResourceIds.MSG_NO_PROVIDER));
			locationDialog.setCancelable(true);
			locationDialog.setButton(DialogInterface.BUTTON_POSITIVE,
					getResources().getString(StringResourceIds.SETTINGS),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							locationDialog.dismiss();
							Intent intent = new Intent(
									Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							IntentUtils.startActivityIfResolvable(
									getContext(), intent);
						}
					});
			locationDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources()
					.getString(StringResourceIds.CANCEL),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							locationDialog.dismiss();
						}
					});
		}

		if (!locationDialog.isShowing()) {
			locationDialog.show();
		}
	}

	private void openWifiSettings() {
		Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
		IntentUtils.startActivityIfResolvable(getContext(), intent);
	}

	/**
	 * cancel(true) may interrupt a running doInBackground; cancelled tasks stay in the map until
	 * replaced.
	 */
	private void cancelRunningTasks() {
		if (runningTasks != null) {
			GeocodeTask task = null;

			for (LocationPriority p : LocationPriority.values()) {
				if (runningTasks.containsKey(p)) {
					task = runningTasks.get(p);
					if (task != null && !task.isCancelled()) {
						task.cancel(true);
					}
				}
			}
		}
	}

	/**
	 * Reached when the two-minute failure message fires before the run completes.
	 */
	private void onLocationFailed() {
		finishLocating(false, GeoIconState.GEO_ICON_NOT_FOUND);
		if (this.callback != null) {
			this.callback.onLocationUnavailable();
		}
	}

	/**
	 * Clears the run and restarts it with fromNetwork set, so the retry uses the LocationManager
	 * provider instead of Play services.
	 */
	private void onTimeout() {
		synchronized (locating) {
			handler.removeMessages(MSG_LOCATION_TIMEOUT);
			cancelRunningTasks();
			locating = false;
		}

		startLocating(true);
	}

	/**
	 * While a run is going, it re-shows the pending icon, turned to FOUND once any address has
	 * arrived. Otherwise it remembers the current icon and starts a run that prefers Play
	 * services.
	 */
	public void refresh() {
		synchronized (locating) {
			if (locating) {
				if (lastAddress != null) {
					pendingState = GeoIconState.GEO_ICON_FOUND;
				}
				setGeoIconState(pendingState);
			} else {
				pendingState = geoIconState;
				startLocating(false);
			}
		}
	}

	/**
	 * Both providers share providerListener. It stops the active provider on the first fix, so
	 * each provider delivers one fresh fix per run, and it passes that fix on at HIGH priority; a
	 * null fix ends the run as not found.
	 */
	protected void initProviders() {
		MstrApplication.getInstance().addNetworkListener(this);
		providerListener = new LocationProvider.ProviderListener() {
			@Override
			public void onLocationChanged(Location location) {
				stopProvider();
				if (location != null) {
					LocationController.this.onLocationUpdate(
							location.getLatitude(), location.getLongitude(),
							LocationPriority.LOCATION_PRIORITY_HIGH);
				} else {
					finishLocating(false, GeoIconState.GEO_ICON_NOT_FOUND);
				}
			}
		};

		// A weak reference keeps queued timeout messages from holding the controller alive.
		handler = new WeakHandler(this);

		networkProvider = new LocationManagerProvider(getContext());
		attachProvider(networkProvider);

		playServicesProvider = new PlayServicesLocationProvider(getContext(),
				null, this);
		attachProvider(playServicesProvider);
	}

	/**
	 * Timers are removed first so neither message fires into a controller that is being torn down.
	 */
	public void destroy() {
		handler.removeMessages(MSG_LOCATION_TIMEOUT);
		handler.removeMessages(MSG_LOCATION_FAILED);

		stopProvider();
		cancelRunningTasks();

		networkProvider.release();
		playServicesProvider.release();
		MstrApplication.getInstance().removeNetworkListener(this);
	}

	public GeoIconState getGeoIconState() {
		return geoIconState;
	}

	/**
	 * The Play services client failed, so a running run moves to the LocationManager provider, and
	 * startProvider asks for permission again.
	 */
	@Override
	public void onConnectionFailed(com.google.android.gms.common.ConnectionResult result) {
		stopProvider();

		synchronized (locating) {
			if (locating) {
				startProvider(networkProvider);
			}
		}
	}

	/**
	 * Replaces any task of the same priority, then geocodes with the platform Geocoder when
	 * present and over HTTP otherwise.
	 */
	private void startGeocodeTask(double latitude, double longitude,
			LocationPriority priority) {
		// See if we already have a running task for this priority
		if (runningTasks != null && runningTasks.containsKey(priority)) {
			GeocodeTask task = runningTasks.get(priority);
			if (!task.isCancelled()) {
				task.cancel(true);
			}
			runningTasks.remove(task);
		}

		GeocodeTask task;
		if (PlatformGeocodeTask.isGeocoderPresent()) {
			task = new PlatformGeocodeTask();
		} else {
			task = new HttpGeocodeTask();
		}

		Coordinate location = new Coordinate();
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		task.setAddressType(addressType);
		task.setPriority(priority);
		task.attach(this);

		// AsyncTask.execute runs tasks on a serial executor, so geocodes run one after another.
		task.execute(location);

		runningTasks.put(priority, task);
	}

	/**
	 * The run passes two gates: LocationManager availability, which covers the feature flag and an
	 * enabled GPS or network provider, and network reachability when requireNetwork is set. Either
	 * failure shows NOT_FOUND with a toast or a dialog and leaves locating false.
	 */
	private void startLocating(boolean fromNetwork) {
		synchronized (locating) {
			stopProvider();

			if (!networkProvider.isAvailable()) {
				locating = false;
				setGeoIconState(GeoIconState.GEO_ICON_NOT_FOUND);

				boolean locServiceEnabled = MstrApplication.getInstance()
						.getProcessMode()
						.isFeatureEnabled(RestrictedFeature.LocationServices);

				// A process-mode restriction gets a toast, while disabled system providers get the
				// dialog that links to settings.
				if (!locServiceEnabled) {
					SafeToast.makeText(getContext(),
							StringResourceIds.LOCATION_SERVICE_DISABLED_MSG,
							Toast.LENGTH_SHORT).show();
				} else {
					showLocationServicesDialog();
				}
				return;
			}

			if (requireNetwork && !MstrApplication.getInstance().isNetworkReachable()) {
				locating = false;
				setGeoIconState(GeoIconState.GEO_ICON_NOT_FOUND);
				showNetworkDialog();
				return;
			}

			locating = true;
			geocodeCount = 0;
			updateCount = 0;

			setGeoIconState(GeoIconState.GEO_ICON_JUMP);

			// A timeout restart, or Play services being unavailable, routes to the LocationManager
			// provider.
			if (fromNetwork || !playServicesProvider.isAvailable()) {
				startProvider(networkProvider);
			} else {
				startProvider(playServicesProvider);
			}
		}
	}

	public void setAddressType(GeocodeTask.AddressType addressType) {
		this.addressType = addressType;
	}

	public void setCallback(AddressCallback callback) {
		this.callback = callback;
	}

	public void setRequireNetwork(boolean requireNetwork) {
		this.requireNetwork = requireNetwork;
	}

	/**
	 * A cache hit skips the geocode task and goes straight to onAddressResolved, which still hands
	 * its decision to the UI thread.
	 */
	public void resolveAddress(double latitude, double longitude,
			LocationPriority priority) {
		String address = getCachedAddress(latitude, longitude);
		if (address != null) {
			onAddressResolved(latitude, longitude, address, priority);
		} else {
			setGeoIconState(GeoIconState.GEO_ICON_JUMP);
			startGeocodeTask(latitude, longitude, priority);
		}
	}

	/**
	 * The view is told on every call, even when the state is unchanged.
	 */
	public void setGeoIconState(GeoIconState newState) {
		if (view != null) {
			this.view.setGeoIconState(newState);
		}
		if (geoIconState != newState) {
			geoIconState = newState;
		}
	}

	private void attachProvider(LocationProvider provider) {
		provider.setListener(providerListener);
		provider.start();
	}

	/**
	 * Timers are removed first so no failure or timeout fires after the run. activeProvider is
	 * cleared so a permission grant arriving later does not resume a provider.
	 */
	private void finishLocating(boolean success, GeoIconState state) {
		synchronized (locating) {
			handler.removeMessages(MSG_LOCATION_TIMEOUT);
			handler.removeMessages(MSG_LOCATION_FAILED);

			stopProvider();

			cancelRunningTasks();

			geocodeCount = 0;
			updateCount = 0;

			locating = false;

			activeProvider = null;

			if (success) {
				setGeoIconState(state);
			} else {
				setGeoIconState(state);
			}
		}
	}

	/**
	 * The provider's cached fix is fed in at MEDIUM before the permission request. With no current
	 * activity, only that cached fix is used and no timer is armed, so the run stays open.
	 */
	private void startProvider(LocationProvider provider) {
		activeProvider = provider;

		Location cacheLocation = activeProvider.getLastLocation();
		if (cacheLocation != null) {
			onLocationUpdate(cacheLocation.getLatitude(),
					cacheLocation.getLongitude(),
					LocationPriority.LOCATION_PRIORITY_MEDIUM);
		}

		final MstrActivity activity = (MstrActivity) MstrApplication
				.getInstance().getCurrentActivity();
		if (activity == null) {
			return;
		}

		final PermissionHelper.PermissionCallback callback = new PermissionHelper.PermissionCallback() {
			@Override
			public void onGranted() {
				if (activeProvider != null) {
					activeProvider.resume();
				}
				// on this model the play services provider gets a short timeout,
				// after which locating restarts with the platform provider
				if (activeProvider == playServicesProvider && Build.MODEL.equals("SM-N9500")) {
					handler.sendEmptyMessageDelayed(MSG_LOCATION_TIMEOUT, 5000);
				} else {
					// Any other provider or device arms the two-minute failure timer instead.
					handler.sendEmptyMessageDelayed(MSG_LOCATION_FAILED, LOCATION_FAILED_DELAY);
				}
			}

			@Override
			public void onDenied() {
				// A denial resets the icon to DEFAULT rather than NOT_FOUND.
				finishLocating(false, GeoIconState.GEO_ICON_DEFAULT);
				DialogUtils.showPermissionDeniedDialog(activity, null,
						new DialogUtils.OnConfirmListener() {
							@Override
							public void onConfirm(AlertDialog dialog) {
								PermissionHelper.openAppSettings(activity);
							}
						}, activity.getString(StringResourceIds.PERMISSION_LOCATION));
			}
		};

		activity.addPermissionsForMultiWidgets(callback);

		PermissionHelper.requestPermission(activity,
				Manifest.permission.ACCESS_FINE_LOCATION,
				101, callback);
	}

	/**
	 * Caches a non-null address, then decides on the UI thread whether to accept it. For example,
	 * a run's cached MEDIUM result arrives first and is accepted because geocodeCount is 0, so
	 * bestPriority becomes MEDIUM and the run continues. The fresh HIGH result then passes because
	 * 3 >= 2 and finishes the run. If HIGH arrives first instead, it ends the run, and the later
	 * MEDIUM result fails 2 >= 3 and is dropped.
	 */
	private void onAddressResolved(final double latitude, final double longitude,
									final String address, final LocationPriority priority) {
		if (address != null && getCachedAddress(latitude, longitude) == null) {
			HashMap<Double, String> longitudes = new HashMap<Double, String>(1);
			longitudes.put(longitude, address);
			synchronized (geocodeCache) {
				geocodeCache.put(latitude, longitudes);
			}
		}

		UiThread.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				synchronized (locating) {
					if ((locating && geocodeCount == 0) || priority.getValue() >= bestPriority.getValue()) {
						bestPriority = priority;
						lastAddress = address;
						boolean needCallback = true;
						// With requireNetwork a null address is not reported to the callback; the
						// icon still shows not found once the run ends.
						if (address == null && requireNetwork) {
							needCallback = false;
						}
						// A MEDIUM address from the cached fix leaves the run going, so the fresh
						// fix can still follow at HIGH.
						if (!locating || priority != LocationPriority.LOCATION_PRIORITY_MEDIUM) {
							finishLocating(address != null,
									address == null ? GeoIconState.GEO_ICON_NOT_FOUND
											: GeoIconState.GEO_ICON_FOUND);
						}
						if (needCallback && callback != null) {
							callback.onAddressFound(latitude, longitude, lastAddress, priority);
						}
					}

					// Counts only while a run is going, so results arriving after finishLocating
					// do not count toward the next run.
					if (locating) {
						geocodeCount++;
					}
				}
			}
		});
	}

	/**
	 * Accepts the first update of a run, or any update with a strictly higher priority than the
	 * last accepted one. For example, a cached MEDIUM fix is accepted, then a HIGH fix passes
	 * because 3 > 2, but a second HIGH fix fails 3 > 3 and is ignored.
	 */
	private void onLocationUpdate(final double latitude, final double longitude,
								  final LocationPriority priority) {
		synchronized (locating) {
			if ((locating && updateCount == 0)
					|| (requestPriority.getValue() < priority.getValue())) {
				requestPriority = priority;
				lastCoordinate = new Coordinate();
				lastCoordinate.setLatitude(latitude);
				lastCoordinate.setLongitude(longitude);

				if (locating) {
					updateCount++;
				}
				resolveAddress(latitude, longitude, priority);
			}
		}
	}

	/**
	 * Matches exact doubles, so a fix that differs in its last digit misses the cache.
	 */
	private String getCachedAddress(double latitude, double longitude) {
		synchronized (geocodeCache) {
			if (geocodeCache.containsKey(latitude)
					&& geocodeCache.get(latitude).containsKey(longitude)) {
				return geocodeCache.get(latitude).get(longitude);
			}
			return null;
		}
	}

	/**
	 * Handles messages on the looper of the thread that created it; messages that arrive after the
	 * controller has been collected are ignored.
	 */
	private static class WeakHandler extends Handler {
		private WeakReference<LocationController> owner;

		private WeakHandler(LocationController controller) {
			this.owner = new WeakReference<LocationController>(controller);
		}

		@Override
		public void handleMessage(Message msg) {
			final LocationController controller = owner.get();
			if (controller == null) {
				return;
			}
			switch (msg.what) {
			case MSG_LOCATION_FAILED:
				controller.onLocationFailed();
				break;
			case MSG_LOCATION_TIMEOUT:
				controller.onTimeout();
				break;
			}
		}
	}

}
