package com.simple.android.cutter.exif;

/**
 * One numeric entry of an EXIF directory.
 */
public class ExifTag {
    private final long[] mValues;

    ExifTag(long[] values) {
        mValues = values;
    }

    /**
     * The first value, or defaultValue when the entry holds none.
     */
    public int getValueAsInt(int defaultValue) {
        return mValues.length > 0 ? (int) mValues[0] : defaultValue;
    }
}
