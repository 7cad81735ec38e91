package com.drabelor.ui;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import com.drabelor.util.CameraUtils;
import com.drabelor.util.PermissionUtils;
import com.drabelor.util.SFLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Base <code>Activity</code> class for secure image capture functionality. It handles the layout and
 * lifecycle for a custom camera preview, and provides hooks to help achieve a more secure environment
 * for image capture.
 */
public abstract class SecureBaseImageCaptureActivity extends SecureBaseFragmentActivity {

    // A shared single-thread executor for connecting to the camera
    private static Future<?> sCameraTask = null;
    /**
     * One thread shared by every instance, so a new camera connection task always waits for the
     * previous one to finish or be cancelled before it starts. Two connection tasks never run at
     * once.
     */
    private static ExecutorService sThreadPool = Executors.newSingleThreadExecutor();

    @SuppressWarnings("UnusedDeclaration")
    public static class CameraError extends Exception {
        public CameraError(String message) {
            super(message);
        }
    }

    /**
     * Created when the activity is constructed on the main thread, so the runnables posted from
     * the worker task run on the UI thread.
     */
    private Handler mHandler = new Handler();

    // Set in onCreate() when the activity isn't in landscape yet, i.e. a rotation is still expected. While it is
    // set, onResume() skips camera initialization so the camera isn't opened before the rotation has completed.
    private boolean mIsOrientationChangePending;

    // Changed on the main thread at every resume and pause, so a ready callback posted by an older
    // connection task can tell that it is stale.
    private int mCameraGeneration;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check for required camera.
        if (!CameraUtils.hasCamera(this)) {
            onCameraUnavailable();
        }

        if (!PermissionUtils.hasCameraPermission(this)) {
            onCameraPermissionDenied();
        }

        int currentOrientation = getResources().getConfiguration().orientation;
        // Any orientation other than landscape counts as pending, including an undefined one.
        // getScreenOrientation() forces landscape, so the activity is expected to be recreated.
        mIsOrientationChangePending = Configuration.ORIENTATION_LANDSCAPE != currentOrientation;

        // Set fullscreen window flags.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Keep the screen on and fix the brightness level to max.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = 1f;
        getWindow().setAttributes(lp);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mIsOrientationChangePending) {
            SFLog.d("!!! Skipping camera init: Pending orientation change !!!");
            return;
        }

        setLightsOutModeEnabled(true);

        // Free any preview and camera held from an earlier resume before a new connection tries to
        // open the camera.
        releaseCameraPreview();
        releaseCamera();

        // cancel(true) keeps a queued task from ever starting and interrupts a running one. The
        // task checks the interrupt flag itself and releases its own camera.
        if (sCameraTask != null) {
            sCameraTask.cancel(true);
        }

        final int generation = ++mCameraGeneration;
        sCameraTask = sThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                SFLog.d("*** Connecting to camera ***");

                // Attempt to get a Camera instance.
                final Camera camera = CameraUtils.getCameraInstance();
                if (camera != null) {

                    // Nobody else holds this camera yet, so if the task was cancelled while
                    // opening it, it has to be released here.
                    if (!Thread.currentThread().isInterrupted()) {
                        // Runs on the executor thread, not the UI thread.
                        initializeCamera(camera);

                        if (!Thread.currentThread().isInterrupted()) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (generation == mCameraGeneration) {
                                        onCameraReady(camera);
                                    } else {
                                        SFLog.d("!!! Stopping camera task !!!");
                                        camera.release();
                                    }
                                }
                            });
                        } else {
                            SFLog.d("!!! Stopping camera task !!!");
                            camera.release();
                        }
                    } else {
                        SFLog.d("!!! Stopping camera task !!!");
                        camera.release();
                    }
                } else {

                    if (!Thread.currentThread().isInterrupted()) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                onCameraUnavailable();
                            }
                        });
                    } else {
                        SFLog.d("!!! Stopping camera task !!!");
                    }
                }
            }
        });
    }


    @Override
    public void onPause() {
        super.onPause();

        // Cancel first so a task that is still connecting releases its camera instead of handing
        // it to onCameraReady after the pause.
        mCameraGeneration++;
        if (sCameraTask != null) {
            sCameraTask.cancel(true);
        }

        releaseCameraPreview();
        releaseCamera();

    }

    /**
     * Release the {@link android.hardware.Camera} object, freeing up the underlying resources.
     */
    protected abstract void releaseCamera();

    /**
     * Called when the connection to the camera is available and ready for use.
     *
     * @param camera the connected camera object
     */
    protected abstract void onCameraReady(Camera camera);

    /**
     * Called on the background executor thread before onCameraReady; implementations must not
     * touch views here.
     */
    protected abstract void initializeCamera(Camera camera);

    /**
     * Called when a {@link android.hardware.Camera} isn't available for use on this device.
     */
    protected abstract void onCameraUnavailable();

    /**
     * Called when the user has denied permission for the camera.
     */
    protected abstract void onCameraPermissionDenied();

    /**
     * Clean up the CameraPreview view and any callbacks that are set up.
     */
    protected abstract void releaseCameraPreview();

    @Override
    protected int getScreenOrientation() {
        // Locks the activity to landscape, which is what mIsOrientationChangePending waits for.
        return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    }

}
