package com.ralrerix.android.utils;

/**
 * A latitude and longitude pair, in degrees, as reported by {@link LocationTracker}.
 */
public class Coordinate {

	private double latitude;
	private double longitude;

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
}
