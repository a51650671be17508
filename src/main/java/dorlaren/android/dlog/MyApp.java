/*
 * Holds one analytics Tracker for the whole app, built lazily from the tracker XML on the first
 * getTracker call; synchronization makes concurrent callers share that instance.
 */
package dorlaren.android.dlog;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class MyApp extends Application {

	private Tracker tracker;
	
	public synchronized Tracker getTracker() {
		
		if (tracker == null) {
			
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			tracker = analytics.newTracker(R.xml.tracker);
		
		}
		
		return tracker;

	}
	
}
