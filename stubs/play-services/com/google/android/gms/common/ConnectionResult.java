// Stand-in for Google Play services: the real one needs Google's services app.
// dlog only receives it in onConnectionFailed and reads nothing from it; the stand-in
// GoogleApiClient never fails to connect.
package com.google.android.gms.common;

public class ConnectionResult {

}
