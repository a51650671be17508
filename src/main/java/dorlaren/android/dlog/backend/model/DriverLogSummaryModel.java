package dorlaren.android.dlog.backend.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * A map-backed model. Most values are strings, but "rawDate" holds a Date and "regulationSets" a
 * set. In the parcel, an entry count is followed by key/value pairs, and "regulationSets" is
 * written as a count followed by strings.
 */
public class DriverLogSummaryModel extends HashMap<String,Object> implements Parcelable{

    private static final long serialVersionUID = -974359311031754548L;

    public DriverLogSummaryModel() {
        super();
    }

    protected DriverLogSummaryModel(Parcel in) {
        int length = in.readInt();
        String key;
        String value;
        for (int i = 0; i < length; i++) {
            key = in.readString();
            if (key.equals("regulationSets")) {
                int setLength = in.readInt();
                ArrayList<String> regulationSets = new ArrayList<>(setLength);
                for (int j = 0; j < setLength; j++) {
                    regulationSets.add(in.readString());
                }
            } else {
                value = in.readString();
                put(key, value);
            }
        }
    }

    /**
     * Jackson writes the returned Date as a string in this pattern.
     */
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss", shape = JsonFormat.Shape.STRING)
    public Date getDate() {
        return (Date) get("rawDate");
    }

    /**
     * Stores the Date under "rawDate" and its GMT text under "date". Example: epoch 0 is stored as
     * "1970-01-01T00:00:00".
     */
    public void setDate(Date date) {
        put("rawDate", date);
        // A fresh formatter per call, since SimpleDateFormat is not thread-safe.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        put("date", formatter.format(date));
    }

    @SuppressWarnings("unchecked")
    public Set<Integer> getRegulationSets() {
        return (Set<Integer>) get("regulationSets");
    }

    public void setRegulationSets(Set<Integer> regulationSets) {
        put("regulationSets", regulationSets);
    }

    /**
     * Merges into the stored set in place, creating and storing an empty HashSet on first use. A
     * set passed earlier to setRegulationSets is therefore modified too.
     */
    public void addRegulationSets(Set<Integer> regulationSets) {
        Set<Integer> sets = getRegulationSets();
        if (sets == null) {
            sets = new HashSet<>();
            setRegulationSets(sets);
        }
        sets.addAll(regulationSets);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The count written here tells the constructor how many key/value pairs to read.
        dest.writeInt(size());
        Set<String> keys = keySet();
        for (String key : keys) {
            dest.writeString(key);
            if (key.equals("regulationSets")) {
                List<String> regulationSets = (List<String>) get(key);
                dest.writeInt(regulationSets.size());
                for (String regulationSet : regulationSets) {
                    dest.writeString(regulationSet);
                }
            } else {
                dest.writeString((String) get(key));
            }
        }
    }

    public static final Parcelable.Creator<DriverLogSummaryModel> CREATOR = new Parcelable.Creator<DriverLogSummaryModel>() {
        @Override
        public DriverLogSummaryModel createFromParcel(Parcel in) {
            return new DriverLogSummaryModel(in);
        }

        @Override
        public DriverLogSummaryModel[] newArray(int size) {
            return new DriverLogSummaryModel[size];
        }
    };
}
