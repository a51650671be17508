/*
 * Stores the summary in the map itself, so values travel as plain entries rather than fields.
 * setDate keeps two entries side by side, the Date under "rawDate" and a GMT string under "date",
 * and getDate reads only the first. addRegulationSets merges into a set created on first use, and
 * the parcel code treats the "regulationSets" key apart from every other key.
 */
package dorlaren.android.dlog.backend.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * A map-backed model of the values the portal sends: numbers, strings, "rawDate" as epoch
 * milliseconds or a Date, and "regulationSets" as a list or set of integers. In the parcel, an
 * entry count is followed by key/value pairs, and "regulationSets" is written as a count followed
 * by strings and read back as a list of integers, as the portal sends it.
 */
public class DriverLogSummaryModel extends HashMap<String,Object> implements Parcelable{

    /**
     * Needed because HashMap is Serializable; changing it makes previously serialized instances
     * unreadable.
     */
    private static final long serialVersionUID = -974359311031754548L;

    public DriverLogSummaryModel() {
        super();
    }

    protected DriverLogSummaryModel(Parcel in) {
        int length = in.readInt();
        String key;
        Object value;
        for (int i = 0; i < length; i++) {
            key = in.readString();
            // Only this key gets the count-plus-strings layout; every other value goes through
            // readValue.
            if (key.equals("regulationSets")) {
                int setLength = in.readInt();
                ArrayList<Integer> regulationSets = new ArrayList<>(setLength);
                for (int j = 0; j < setLength; j++) {
                    // Each entry was written with toString, so Integer.valueOf restores it; a
                    // non-numeric string would throw NumberFormatException.
                    regulationSets.add(Integer.valueOf(in.readString()));
                }
                put(key, regulationSets);
            } else {
                value = in.readValue(DriverLogSummaryModel.class.getClassLoader());
                put(key, value);
            }
        }
    }

    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss", shape = JsonFormat.Shape.STRING)
    public Date getDate() {
        // Returns null when no "rawDate" entry exists; the annotation sets the pattern Jackson
        // uses for this getter.
        return (Date) get("rawDate");
    }

    public void setDate(Date date) {
        put("rawDate", date);
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. US
        // locale and GMT fix the digits and the zone, so the epoch instant 0 becomes
        // "1970-01-01T00:00:00" on any device.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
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
     * Mutates the stored set in place, so the caller's own set is never stored; duplicates
     * collapse into one entry.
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
        // The entry count comes first so the reader knows how many key/value pairs follow.
        dest.writeInt(size());
        Set<String> keys = keySet();
        for (String key : keys) {
            dest.writeString(key);
            if (key.equals("regulationSets")) {
                // Cast to Collection so either a list or a set can be written; each element is
                // stored as its toString text.
                Collection<Object> regulationSets = (Collection<Object>) get(key);
                dest.writeInt(regulationSets.size());
                for (Object regulationSet : regulationSets) {
                    dest.writeString(regulationSet.toString());
                }
            } else {
                dest.writeValue(get(key));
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
