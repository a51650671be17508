package dorlaren.android.dlog.backend.model;

import android.os.Parcel;

/**
 * Base of the portal's response models. It holds no fields of its own, so its parcel part is
 * empty; subclasses still call both parcel methods first.
 */
public class BasicResponse {

    public BasicResponse() {
    }

    protected BasicResponse(Parcel in) {
    }

    public void writeToParcel(Parcel dest, int flags) {
    }
}
