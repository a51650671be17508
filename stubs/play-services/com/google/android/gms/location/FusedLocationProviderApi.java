// Stand-in for Google Play services (location): the real one needs Google's services app.
// It hands on to Android's own LocationManager, reached through the client's Context: the last
// known location is the newest among the enabled providers, and updates from the enabled
// providers are forwarded to the listener on the main thread.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {

	private final Map<LocationListener, android.location.LocationListener> forwarders =
			new HashMap<LocationListener, android.location.LocationListener>();

	FusedLocationProviderApi() {
	}

	public Location getLastLocation(GoogleApiClient client) {

		LocationManager locationManager = locationManager(client);
		Location last = null;
		for (String provider : locationManager.getProviders(true)) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null && (last == null || location.getTime() > last.getTime())) {
				last = location;
			}
		}

		return last;

	}

	public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
			final LocationListener listener) {

		removeLocationUpdates(client, listener);

		android.location.LocationListener forwarder = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}
		};
		forwarders.put(listener, forwarder);

		LocationManager locationManager = locationManager(client);
		for (String provider : locationManager.getProviders(true)) {
			locationManager.requestLocationUpdates(provider, request.getFastestInterval(), 0f,
					forwarder, Looper.getMainLooper());
		}

	}

	public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {

		android.location.LocationListener forwarder = forwarders.remove(listener);
		if (forwarder != null) {
			locationManager(client).removeUpdates(forwarder);
		}

	}

	private static LocationManager locationManager(GoogleApiClient client) {

		return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);

	}

}
