/*
 * Checked exception with no message or cause, told apart only by its type.
 */
package com.simple.android.cutter;

public class CameraDisabledException extends Exception {
    public CameraDisabledException() {
        super();
    }
}
