/*
 * Runs on an IntentService worker thread. It reads a ResultReceiver and a Location from the start
 * intent, asks Geocoder for at most one address at that point, and reports back through the
 * receiver. Callers put the receiver under RECEIVER and the location under LOCATION_DATA_EXTRA.
 * They read the reply text from RESULT_DATA_KEY in the result bundle and tell success from failure
 * by the result code.
 */
package dorlaren.android.dlog.backend.services;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import dorlaren.android.dlog.R;

/**
 * Turns a location into an address with Android's Geocoder. Sends result code 0 with the address,
 * or 1 with a short message when none is found, to the caller's ResultReceiver.
 */
public class FetchAddressIntentService extends IntentService {

    public static final int SUCCESS_RESULT = 0;
    public static final int FAILURE_RESULT = 1;
    private static final String PACKAGE_NAME = "dorlaren.android.dlog.backend.services";
    public static final String RECEIVER = PACKAGE_NAME + ".RECEIVER";
    public static final String RESULT_DATA_KEY = PACKAGE_NAME + ".RESULT_DATA_KEY";
    public static final String LOCATION_DATA_EXTRA = PACKAGE_NAME + ".LOCATION_DATA_EXTRA";

    public FetchAddressIntentService() {
        super("FetchAddressIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ResultReceiver receiver = intent.getParcelableExtra(RECEIVER);
        Location location = intent.getParcelableExtra(LOCATION_DATA_EXTRA);
        List<Address> addresses = null;
        try {
            addresses = new Geocoder(this, Locale.getDefault()).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        Bundle bundle = new Bundle();
        if (addresses == null || addresses.isEmpty()) {
            bundle.putString(RESULT_DATA_KEY, getString(R.string.no_address_found));
            receiver.send(FAILURE_RESULT, bundle);
        } else {
            Address address = addresses.get(0);
            ArrayList<String> lines = new ArrayList<>();
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                lines.add(address.getAddressLine(i));
            }
            bundle.putString(RESULT_DATA_KEY, TextUtils.join(", ", lines));
            receiver.send(SUCCESS_RESULT, bundle);
        }
    }
}
