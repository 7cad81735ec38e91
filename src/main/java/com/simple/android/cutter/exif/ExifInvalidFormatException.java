package com.simple.android.cutter.exif;

/**
 * Thrown when EXIF data has an invalid format.
 */
public class ExifInvalidFormatException extends Exception {
    /**
     * The message describes which format problem was found.
     */
    public ExifInvalidFormatException(final String e) {
        super(e);
    }
}
