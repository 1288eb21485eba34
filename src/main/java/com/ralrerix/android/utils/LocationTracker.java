/*
 * Singleton LocationListener that keeps a coarse, low-power location and pushes changes to
 * registered callbacks. startListening reports the last known location, then starts a
 * LocationThread that registers for updates on its own Looper. scheduleStop arms a daemon Timer
 * that stops updates once five minutes pass without a getLocation call; getLocation goes through
 * refresh, which restarts listening or pushes back the stop. The static context must be set
 * through initialize before listening can start.
 */
package com.ralrerix.android.utils;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LocationTracker implements LocationListener {
	
	/**
	 * 1000 × 60 × 5 = 300000 ms, five minutes.
	 */
	private static final int LOCATION_TIMEOUT = 1000*60*5;
	private final static LocationTracker instance = new LocationTracker();
	private static Context context;
	
	public static void initialize(Context context){
		LocationTracker.context = context;
		if( !getInstance().isListening())
			getInstance().startListening();
	}
	
	/**
	 * True when either the network or the GPS provider is enabled.
	 */
	public boolean isLocationEnabled(Context context){
		LocationManager manager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		return manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	private Coordinate coordinates;
	private boolean listening = false;
	private TimerTask stopTask;
	private long lastUpdateTime;
	private Looper looper;
	private List<LocationCallback> listeners = new ArrayList<LocationTracker.LocationCallback>();
	/**
	 * Passing true makes the timer thread a daemon.
	 */
	private Timer timer = new Timer(true);
	
	
	/**
	 * Registers for updates and then runs a Looper until stopListening quits it. If registration
	 * fails, listening is reset to false and the thread ends.
	 */
	class LocationThread extends Thread{
		public LocationManager manager;
		public String provider;
		
		@Override
		public void run() {
			try {
				Looper.prepare();
				new Handler(); // required to initialize the handle and prevent:
				// java.lang.RuntimeException: Can't create handler inside thread that has not called Looper.prepare()
				looper = Looper.myLooper();
				// the looper param makes sure the callbacks are executed inside the looper thread
				try{
					// Requests updates every 30000 ms (2000 × 30) or after 100 m of movement,
					// delivered on this thread's looper.
					manager.requestLocationUpdates(provider, 2000*30, 100, LocationTracker.getInstance(), looper);
				} catch(Throwable error){
					listening = false;
					return;
				}
				manager = null;
				provider = null;
				scheduleStop();
				Looper.loop();
			} catch (Throwable throwable) {
				Log.w("LocationManager", "Looper stopped", throwable);
			}
		}
		
	}
	
	private LocationTracker(){
		super();
	}
	
	/**
	 * While listening, only the idle clock restarts, which delays the pending stop.
	 */
	private synchronized void refresh(){
		if(!listening){
			startListening();
		} else {
			lastUpdateTime = System.currentTimeMillis();
			if(stopTask == null)
				scheduleStop();
		}
	}
	
	/**
	 * listening turns true before the thread registers; if registration then fails, the thread
	 * resets it.
	 */
	private synchronized void startListening(){
			if(getContext() != null){
				lastUpdateTime = System.currentTimeMillis();
				LocationThread thread = new LocationThread();
				LocationManager manager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
				Criteria criteria = new Criteria();		
				// Coarse accuracy, low power, and only enabled providers the app is permitted to use are
				// considered. With none available, or the lookup refused, listeners receive null and
				// listening stays false.
				criteria.setAccuracy(Criteria.ACCURACY_COARSE);
				criteria.setPowerRequirement(Criteria.POWER_LOW);
				try {
					String provider = manager.getBestProvider(criteria,true);
					if(provider != null){
						Location location = manager.getLastKnownLocation(provider);
						if(location != null)
							updateLocation(location);
						else{
							notifyListeners(null);
						}
						listening = true;
						thread.manager = manager;
						thread.provider = provider;
						thread.start();
					} else
						notifyListeners(null);
				} catch (Exception error) {
					Log.e("Location", error.getMessage(), error);
					notifyListeners(null);
				}
			}
	}
	
	/**
	 * Cancels any pending stop, then waits for the time left before the timeout, at least 5000 ms.
	 * Example: last refresh 4 minutes ago gives 60000 ms, and 299 s ago gives 5000 ms. When the
	 * task fires before the timeout because refresh moved lastUpdateTime, it reschedules itself.
	 */
	private synchronized void scheduleStop(){
		if(stopTask != null){
			stopTask.cancel();
			stopTask = null;
		}
			
		if(!listening) return;
		
		stopTask = new TimerTask() {
			
			@Override
			public void run() {
				if(System.currentTimeMillis() - lastUpdateTime >= LOCATION_TIMEOUT){
					LocationTracker.getInstance().stopListening();
					stopTask = null;
				}else{
					scheduleStop();
				}
			}
		};
		
		long delay = LOCATION_TIMEOUT - (System.currentTimeMillis() - lastUpdateTime);
		if(delay <= 5000) delay = 5000;
		
		timer.schedule(stopTask, delay);
	}
	
	/**
	 * Quitting the looper ends the LocationThread's loop. listening becomes false even if removing
	 * updates throws.
	 */
	private synchronized void stopListening(){
		if(!listening) return;
		
		try{
			if(looper != null){
				try{
					looper.quit();
				} catch (Throwable t) {
					Log.w("LocationManager", "Looper stop failed", t);
				}
				looper = null;
			}
			if(getContext() != null){
				LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
				manager.removeUpdates(this);
			}
			listening = false;
		}catch(Throwable exc){
			listening = false;
		}
	}
	
	@Override
	public void finalize() throws Throwable {
		if(listening)
			stopListening();
		super.finalize();
	}

	@Override
	public void onLocationChanged(Location location) {
		updateLocation(location);
	}

	/**
	 * Listeners get null only if a location had been reported.
	 */
	@Override
	public void onProviderDisabled(String provider) {
		if(coordinates != null)
			notifyListeners(null);
		coordinates = null;
		stopListening();
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
	
	private Context getContext(){
		return context;
	}
	
	public static LocationTracker getInstance(){
		return instance;
	}
	
	public boolean isListening(){
		return listening;
	}
	
	public interface LocationCallback{
    public void onLocation(Coordinate coordinates);
	}
	
	public void removeListener(LocationCallback callback){
		synchronized(listeners){
			listeners.remove(callback);
		}
	}
	
	/**
	 * Listeners receive the same Coordinate object each time, changed in place, and are notified
	 * only for the first fix or a changed latitude or longitude.
	 */
	private void updateLocation(Location location){
		boolean updateRequired = false;
		if(coordinates == null){
			coordinates = new Coordinate();
			updateRequired = true;
		} else {
			if( coordinates.getLatitude() != location.getLatitude() ||
					coordinates.getLongitude() != location.getLongitude())
				updateRequired = true;
		}
		
		coordinates.setLatitude(location.getLatitude());
		coordinates.setLongitude(location.getLongitude());
		
		if(updateRequired)
			notifyListeners(coordinates);
	}
	
	private void notifyListeners(Coordinate coordinates){
		// A copy, as a callback may remove itself while it is notified.
		List<LocationCallback> copy;
		synchronized(listeners){
			copy = new ArrayList<LocationCallback>(listeners);
		}
		for(LocationCallback callback : copy)
			callback.onLocation(coordinates);
	}
	
	/**
	 * Can return null before the first fix; later fixes arrive through callbacks.
	 */
	public Coordinate getLocation(){
		refresh();
		return coordinates;
	}
	
	public void addListener(LocationCallback callback){
		synchronized(listeners){
			listeners.add(callback);
		}
	}
	
}
