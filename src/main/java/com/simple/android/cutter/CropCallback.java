/*
 * Callback through which crop code reports the start, failure and completion of image loading and
 * saving.
 */
package com.simple.android.cutter;

/**
 * Communication between crop classes.
 */
public interface CropCallback {
    public void onImageLoadStart();
    public void onImageLoadFailed();
    public void onImageLoadDone();
    public void onImageSaveStart();
    public void onImageSaveFailed();
    public void onImageSaveDone();
}
