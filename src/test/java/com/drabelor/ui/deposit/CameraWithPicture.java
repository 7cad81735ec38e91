package com.drabelor.ui.deposit;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/**
 * Robolectric's camera, standing in for the device's, but it focuses at once and a shot hands
 * over a JPEG of a plain check-coloured picture rather than no bytes.
 */
@Implements(Camera.class)
public class CameraWithPicture extends ShadowCamera {

    @RealObject
    private Camera mCamera;

    static byte[] picture() {
        Bitmap check = Bitmap.createBitmap(320, 140, Bitmap.Config.ARGB_8888);
        check.eraseColor(Color.rgb(200, 220, 240));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        check.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        return jpeg.toByteArray();
    }

    @Implementation
    @Override
    protected void autoFocus(Camera.AutoFocusCallback callback) {
        callback.onAutoFocus(true, mCamera);
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (shutter != null) {
            shutter.onShutter();
        }
        if (jpeg != null) {
            jpeg.onPictureTaken(picture(), mCamera);
        }
    }
}
