package com.drabelor.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Display;
import android.view.Surface;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.List;

/**
 * Each supported-mode list is cached for the life of the process from the first Parameters passed.
 * Later calls return that list whatever params they are given.
 */
public class CameraUtils {
    private static List<String> sSupportedFlashModes;
    private static List<String> sSupportedFocusModes;
    private static List<Camera.Size> sSupportedPreviewSizes;
    private static List<Camera.Size> sSupportedPictureSizes;

    private CameraUtils() {/* NOP */}

    /**
     * Returns the aspect ratio (width / height) of the specified {@code size}.
     *
     * @param size The size whose width and height are used.
     * @param scale The scale for the ratio.
     * @return Aspect ratio scaled by {@code scale}.
     */
    @NonNull
    public static BigDecimal getAspectRatio(Camera.Size size, int scale) {
        // RoundingMode.DOWN truncates. 1920x1080 at scale 1 gives 1.7, and 640x480 gives 1.3. A
        // height of 0 throws ArithmeticException.
        return BigDecimal.valueOf(size.width)
                .divide(BigDecimal.valueOf(size.height), scale, RoundingMode.DOWN);
    }

    /**
     * Returns the aspect ratio (width / height) of the specified {@code size}, using a scale
     * of a single digit.
     *
     * @param size The size whose width and height are used.
     * @return Aspect ratio scaled by the factor of {@code 1}.
     */
    @NonNull
    public static BigDecimal getAspectRatio(Camera.Size size) {
        return getAspectRatio(size, 1);
    }

    /**
     * Returns an instance of the camera via trying to call {@link Camera#open(int)}. If the
     * method fails a {@code null} value is returned.
     *
     * @return The default back-facing camera; null if the method threw an exception.
     */
    @Nullable
    public static Camera getCameraInstance() {
        Camera c = null;

        try {
            // Any RuntimeException from opening is logged, and the method returns null instead of
            // throwing.
            c = Camera.open(getFirstBackFacingCameraId());
        } catch (RuntimeException e) {
            SFLog.e("Failed to open camera instance!", e);
        }

        return c;
    }

    /**
     * Returns the first back-facing camera ID. This ID matches the ID pool of
     * {@link android.hardware.Camera#open(int) Camera#open(int)}.
     *
     * @return The first back-facing camera; -1 if none could be found.
     */
    public static int getFirstBackFacingCameraId() {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

        // The lowest back-facing id wins.
        for (int cameraId = 0; cameraId < Camera.getNumberOfCameras(); ++cameraId) {
            Camera.getCameraInfo(cameraId, cameraInfo);

            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return cameraId;
            }
        }

        return -1;
    }

    @NonNull
    public static List<String> getSupportedFlashModes(Camera.Parameters params) {
        if (sSupportedFlashModes == null) {
            synchronized (CameraUtils.class) {
                if (sSupportedFlashModes == null) {
                    List<String> list = params.getSupportedFlashModes();

                    // A null list from the camera becomes an empty list, so callers never
                    // null-check. The cached list is read-only.
                    if (list == null) {
                        sSupportedFlashModes = Collections.emptyList();
                    } else {
                        sSupportedFlashModes = Collections.unmodifiableList(list);
                    }
                }
            }
        }

        return sSupportedFlashModes;
    }

    @NonNull
    public static List<String> getSupportedFocusModes(Camera.Parameters params) {
        if (sSupportedFocusModes == null) {
            synchronized (CameraUtils.class) {
                if (sSupportedFocusModes == null) {
                    List<String> list = params.getSupportedFocusModes();

                    if (list == null) {
                        sSupportedFocusModes = Collections.emptyList();
                    } else {
                        sSupportedFocusModes = Collections.unmodifiableList(list);
                    }
                }
            }
        }

        return sSupportedFocusModes;
    }

    @NonNull
    public static List<Camera.Size> getSupportedPreviewSizes(Camera.Parameters params) {
        if (sSupportedPreviewSizes == null) {
            synchronized (CameraUtils.class) {
                if (sSupportedPreviewSizes == null) {
                    List<Camera.Size> list = params.getSupportedPreviewSizes();

                    if (list == null) {
                        sSupportedPreviewSizes = Collections.emptyList();
                    } else {
                        sSupportedPreviewSizes = Collections.unmodifiableList(list);
                    }
                }
            }
        }

        return sSupportedPreviewSizes;
    }

    @NonNull
    public static List<Camera.Size> getSupportedPictureSizes(Camera.Parameters params) {
        if (sSupportedPictureSizes == null) {
            synchronized (CameraUtils.class) {
                if (sSupportedPictureSizes == null) {
                    List<Camera.Size> list = params.getSupportedPictureSizes();

                    if (list == null) {
                        sSupportedPictureSizes = Collections.emptyList();
                    } else {
                        sSupportedPictureSizes = Collections.unmodifiableList(list);
                    }
                }
            }
        }

        return sSupportedPictureSizes;
    }

    /**
     * Returns the orientation of the current default camera instance (derived through
     * {@link #getFirstBackFacingCameraId()}).
     *
     * @param display The display used to retrieve the correct orientation.
     * @return The orientation of the image preview.
     */
    public static int getCameraDisplayOrientation(Display display) {
        final Camera.CameraInfo info = new Camera.CameraInfo();

        Camera.getCameraInfo(getFirstBackFacingCameraId(), info);

        // An unrecognised rotation is treated as 0.
        int degrees = 0;

        switch(display.getRotation()) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        // Adding 360 keeps the result non-negative. A sensor at 90 gives 90 at rotation 0 and 0 at
        // rotation 90. A sensor at 0 with rotation 270 gives 90.
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * Returns whether or not the current camera supports the specified
     * {@link android.hardware.Camera.Parameters#getFlashMode() flash mode}.
     */
    public static boolean isFlashModeSupported(Camera.Parameters params, String flashMode) {
        return getSupportedFlashModes(params).contains(flashMode);
    }

    /**
     * Returns whether or not the current camera supports the specified
     * {@link android.hardware.Camera.Parameters#getFocusMode() focus mode}.
     */
    public static boolean isFocusModeSupported(Camera.Parameters params, String focusMode) {
        return getSupportedFocusModes(params).contains(focusMode);
    }

    /**
     * Returns whether or not the current camera supports the specified
     * {@link android.hardware.Camera.Parameters#getPreviewSize() preview size}.
     */
    public static boolean isPreviewSizeSupported(Camera.Parameters params, Camera.Size size) {
        // Camera.Size.equals compares width and height, so any size with equal dimensions matches.
        return getSupportedPreviewSizes(params).contains(size);
    }

    /**
     * Returns whether or not the current camera supports the specified
     * {@link android.hardware.Camera.Parameters#getPictureSize() picture size}.
     */
    public static boolean isPictureSizeSupported(Camera.Parameters params, Camera.Size size) {
        return getSupportedPictureSizes(params).contains(size);
    }

    public static boolean hasCamera(Context context) {
        return hasSystemFeature(context, PackageManager.FEATURE_CAMERA);
    }

    public static boolean hasCameraFlash(Context context) {
        return hasSystemFeature(context, PackageManager.FEATURE_CAMERA_FLASH);
    }

    private static boolean hasSystemFeature(Context context, String name) {
        return context.getPackageManager().hasSystemFeature(name);
    }
}
