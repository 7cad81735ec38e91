package com.simple.android.cutter.exif;

/**
 * IDs of the EXIF image file directories.
 */
public interface IfdId {
    int TYPE_IFD_0 = 0;
    int TYPE_IFD_1 = 1;
    int TYPE_IFD_EXIF = 2;
    int TYPE_IFD_INTEROPERABILITY = 3;
    int TYPE_IFD_GPS = 4;
    /**
     * Count of the IDs above, usable as the size of an array indexed by them.
     */
    int TYPE_IFD_COUNT = 5;
}
