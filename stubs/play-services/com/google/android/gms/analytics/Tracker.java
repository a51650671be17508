// Stand-in for Google Play services (Google Analytics): the real one needs Google's services app.
// A sent hit is written to the Android log and dropped.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Tracker {

	private static final String TAG = "Analytics";

	private String screenName;

	Tracker() {
	}

	public synchronized void setScreenName(String screenName) {

		this.screenName = screenName;

	}

	public synchronized void send(Map<String, String> hit) {

		Map<String, String> params = new LinkedHashMap<String, String>(hit);
		if (screenName != null && !params.containsKey("screenName")) {
			params.put("screenName", screenName);
		}

		Log.i(TAG, "hit " + params);

	}

}
