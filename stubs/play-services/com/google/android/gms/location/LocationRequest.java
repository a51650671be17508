// Stand-in for Google Play services (location): the real one needs Google's services app.
// Only the fastest interval is used (as the providers' minimum time); updates come from every
// enabled provider whatever the priority.
package com.google.android.gms.location;

public class LocationRequest {

	public static final int PRIORITY_HIGH_ACCURACY = 100;

	private long interval;
	private long fastestInterval;
	private int priority = PRIORITY_HIGH_ACCURACY;

	public LocationRequest setInterval(long millis) {
		this.interval = millis;
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		this.fastestInterval = millis;
		return this;
	}

	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}

	long getFastestInterval() {
		return fastestInterval;
	}

}
