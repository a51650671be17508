/*
 * Holds four optional text settings for one report row and parcels them as four strings in a fixed
 * order. The no-argument constructor leaves every field null and the setters fill them in; the
 * Parcel constructor reads them back in the same order writeToParcel wrote them.
 */
package dorlaren.android.dlog.fragment.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SimpleReportRowStyle implements Parcelable {

    private String backgroundColor;
    private String textColor;
    private String textFontFamily;
    private String textFontStyle;
    /**
     * Android uses this to rebuild instances, including each element when ReportData reads its
     * style array back from a Parcel.
     */
    public static final Creator<SimpleReportRowStyle> CREATOR = new Creator<SimpleReportRowStyle>() {
        @Override
        public SimpleReportRowStyle createFromParcel(Parcel in) {
            return new SimpleReportRowStyle(in);
        }

        @Override
        public SimpleReportRowStyle[] newArray(int size) {
            return new SimpleReportRowStyle[size];
        }
    };

    /**
     * Reads must follow writeToParcel's order exactly: background color, text color, font family,
     * font style; swapping two lines would silently swap the values.
     */
    public SimpleReportRowStyle(Parcel in) {
        backgroundColor = in.readString();
        textColor = in.readString();
        textFontFamily = in.readString();
        textFontStyle = in.readString();
    }
    public SimpleReportRowStyle() {

    }
    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Null fields are allowed, since Parcel writes a null string that readString returns as
        // null.
        out.writeString(backgroundColor);
        out.writeString(textColor);
        out.writeString(textFontFamily);
        out.writeString(textFontStyle);
    }
    /**
     * @return the backgroundColor
     */
    public String getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * @param backgroundColor the backgroundColor to set
     */
    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /**
     * @return the textColor
     */
    public String getTextColor() {
        return textColor;
    }

    /**
     * @param textColor the textColor to set
     */
    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    /**
     * @return the textFontFamily
     */
    public String getTextFontFamily() {
        return textFontFamily;
    }

    /**
     * @param textFontFamily the textFontFamily to set
     */
    public void setTextFontFamily(String textFontFamily) {
        this.textFontFamily = textFontFamily;
    }

    /**
     * @return the textFontStyle
     */
    public String getTextFontStyle() {
        return textFontStyle;
    }

    /**
     * @param textFontStyle the textFontStyle to set
     */
    public void setTextFontStyle(String textFontStyle) {
        this.textFontStyle = textFontStyle;
    }
}
