/*
 * Carries a table of report strings, one optional style per row and an optional message, and
 * flattens them into a Parcel so they can travel inside a Bundle. The writer and the Parcel
 * constructor must use the same field order: row count, each row's string array, the style array,
 * then the message.
 */
package dorlaren.android.dlog.fragment.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class ReportData implements Parcelable {

    private final String message;
    private final String[][] mArray;
    private final SimpleReportRowStyle[] mStyles;

    public ReportData(String[][] array) {
        mArray = array;
        // With no styles given, each row still gets a style slot, all null, so the style array
        // always matches the row count; a null table throws here on array.length.
        mStyles = new SimpleReportRowStyle[array.length];
        message = null;
    }

    public ReportData(String[][] array, String message) {
        mArray = array;
        mStyles = new SimpleReportRowStyle[array.length];
        this.message = message;
    }

    public ReportData(String[][] array, SimpleReportRowStyle[] styles) {
        mArray = array;
        mStyles = styles;
        message = null;
    }

    public ReportData(String[][] array, SimpleReportRowStyle[] styles, String message) {
        mArray = array;
        mStyles = styles;
        this.message = message;
    }

    public ReportData(Parcel in) {
        int length = in.readInt();
        String[][] array = new String[length][];
        for (int i = 0; i < length; i++) {
            array[i] = in.createStringArray();
        }
        mArray = array;

        // A null style array written by writeToParcel reads back as null and falls through to the
        // empty-slot array; otherwise the untyped Parcelable[] result is copied into a typed
        // SimpleReportRowStyle[].
        Parcelable[] styles = in.readParcelableArray(SimpleReportRowStyle.class.getClassLoader());
        if(styles != null) {
            mStyles = Arrays.copyOf(styles,styles.length,SimpleReportRowStyle[].class);
        }
        else {
            mStyles = new SimpleReportRowStyle[mArray.length];
        }
        message = in.readString();
    }

    public static final Creator<ReportData> CREATOR = new Creator<ReportData>() {
        @Override
        public ReportData createFromParcel(Parcel in) {
            return new ReportData(in);
        }

        @Override
        public ReportData[] newArray(int size) {
            return new ReportData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        final int N = mArray.length;
        out.writeInt(N);
        for (int i=0; i<N; i++) {
            out.writeStringArray(mArray[i]);
        }
        out.writeParcelableArray(mStyles,flags);
        out.writeString(message);

    }

    /**
     * @return the mArray
     */
    public String[][] getmArray() {
        // Returns the stored array itself, so changes made by the caller show up in this object.
        return this.mArray;
    }
    /**
     * @return the mArray of styles
     */
    public SimpleReportRowStyle[] getmStyles() {
        return this.mStyles;
    }

    public String getMessage() {
        return message;
    }
}
