// Stand-in for Google Play services: the real one needs Google's services app.
// An API a GoogleApiClient is built with (only LocationServices.API here).
package com.google.android.gms.common.api;

public class Api {

}
