// Stand-in for Google Play services (location): the real one needs Google's services app.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {

	void onLocationChanged(Location location);

}
