// Stand-in for Google Play services: the real one needs Google's services app.
// connect() reports onConnected to the callbacks at once. The client carries its Context so
// that LocationServices.FusedLocationApi can reach Android's LocationManager.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

	public interface ConnectionCallbacks {

		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);

	}

	public interface OnConnectionFailedListener {

		void onConnectionFailed(ConnectionResult result);

	}

	public static class Builder {

		private final Context context;
		private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<ConnectionCallbacks>();

		public Builder(Context context) {
			this.context = context;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			connectionCallbacks.add(callbacks);
			return this;
		}

		/**
		 * The stand-in never fails to connect, so the listener is not kept.
		 */
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		public Builder addApi(Api api) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(context, connectionCallbacks);
		}

	}

	private final Context context;
	private final List<ConnectionCallbacks> connectionCallbacks;

	private GoogleApiClient(Context context, List<ConnectionCallbacks> connectionCallbacks) {
		this.context = context;
		this.connectionCallbacks = new ArrayList<ConnectionCallbacks>(connectionCallbacks);
	}

	public Context getContext() {
		return context;
	}

	public void connect() {

		for (ConnectionCallbacks callbacks : connectionCallbacks) {
			callbacks.onConnected(null);
		}

	}

}
