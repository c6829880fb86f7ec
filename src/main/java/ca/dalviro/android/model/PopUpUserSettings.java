/*
 * Carries pop-up display settings (background color, font color and font size) and lets Android
 * pass them between components through a Parcel.
 */
package ca.dalviro.android.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PopUpUserSettings  implements Parcelable {


    private String BackgroundColor;
    private String FontColor;
    private int FontSize;

    public String getBackgroundColor() {
        return BackgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        BackgroundColor = backgroundColor;
    }

    public String getFontColor() {
        return FontColor;
    }

    public void setFontColor(String fontColor) {
        FontColor = fontColor;
    }

    public int getFontSize() {
        return FontSize;
    }

    public void setFontSize(int fontSize) {
        FontSize = fontSize;
    }

    @Override
    public int describeContents() {
        // Returning 0 declares that the flattened object contains no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order string, string, int must match the read order in the Parcel constructor
        // exactly. Reordering either side would put the font color into the background field or
        // misread the int.
        dest.writeString(this.BackgroundColor);
        dest.writeString(this.FontColor);
        dest.writeInt(this.FontSize);
    }

    public PopUpUserSettings() {
    }

    protected PopUpUserSettings(Parcel in) {
        this.BackgroundColor = in.readString();
        this.FontColor = in.readString();
        this.FontSize = in.readInt();
    }

    /**
     * Android needs this static CREATOR to rebuild instances from a Parcel. newArray returns an
     * array of nulls of the requested size.
     */
    public static final Parcelable.Creator<PopUpUserSettings> CREATOR = new Parcelable.Creator<PopUpUserSettings>() {
        @Override
        public PopUpUserSettings createFromParcel(Parcel source) {
            return new PopUpUserSettings(source);
        }

        @Override
        public PopUpUserSettings[] newArray(int size) {
            return new PopUpUserSettings[size];
        }
    };
}
