// Stand-in for Google Play services (Google Analytics): the real one needs Google's services app.
// Only what dlog calls; its trackers log their hits and drop them.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

	private static GoogleAnalytics instance;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {

		if (instance == null) {
			instance = new GoogleAnalytics();
		}

		return instance;

	}

	/**
	 * The xml resource with the tracker's configuration is not read.
	 */
	public Tracker newTracker(int configResId) {

		return new Tracker();

	}

}
