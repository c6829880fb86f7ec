package ca.dalviro.android.utils;

import android.os.Parcel;

/**
 * Write and read helpers for Parcelable models. Primitives and Strings use the plain Parcel
 * encoding (writeString, writeInt, writeLong, and one byte for a boolean), so Parcel's own read
 * methods read them back. The boxed Integer and Boolean go through writeValue, which keeps a
 * null; readParcelable reads such a value back.
 */
public class ParcelableUtils {

    protected static void write(Parcel dest, String value) {
        dest.writeString(value);
    }

    protected static void write(Parcel dest, int value) {
        dest.writeInt(value);
    }

    protected static void write(Parcel dest, Integer value) {
        dest.writeValue(value);
    }

    protected static void write(Parcel dest, long value) {
        dest.writeLong(value);
    }

    protected static void write(Parcel dest, boolean value) {
        dest.writeByte((byte) (value ? 1 : 0));
    }

    protected static void write(Parcel dest, Boolean value) {
        dest.writeValue(value);
    }

    protected static String readString(Parcel in) {
        return in.readString();
    }

    /**
     * Reads a value written by writeValue: an Integer, Boolean, Long or String, or null.
     */
    protected static Object readParcelable(Parcel in) {
        return in.readValue(ParcelableUtils.class.getClassLoader());
    }
}
