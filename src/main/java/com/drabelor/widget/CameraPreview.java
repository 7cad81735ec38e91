/*
 * Shows a camera's live preview on this surface and tracks whether the preview runs and whether an
 * auto-focus is pending. initPreview runs both when a new camera is set and when the surface is
 * created, so whichever happens last attaches the holder and starts the preview; surface
 * destruction stops it. startSilentAutoFocus issues a focus request only while the preview runs
 * and no earlier request is pending.
 */
package com.drabelor.widget;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.drabelor.util.SFLog;

import java.io.IOException;

/**
 * View to handle camera preview functionality within the app.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback 
{
    private SurfaceHolder mHolder;
    private Camera mCamera;
    /**
     * Set after startPreview and cleared in stopPreview; isPreviewStarted also requires a camera.
     */
    private boolean mIsPreviewStarted = false;
    /**
     * True from an autoFocus call until its callback, a failure, or stopPreview, and blocks
     * overlapping focus requests.
     */
    private boolean mIsFocusing = false;
    private Camera.AutoFocusCallback mSilentAutoFocusCallback = new Camera.AutoFocusCallback() 
    {
        @Override
        public void onAutoFocus(boolean success, Camera camera) 
        {
            // The focus result is ignored; the callback only frees the way for the next request.
            mIsFocusing = false;
        }
    };

    /**
     * {@inheritDoc}
     */
    public CameraPreview(Context context, AttributeSet attrs) 
    {
        super(context, attrs);

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        mHolder = getHolder();
        mHolder.addCallback(this);
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * Sets the camera to the preview.
     */
    public void setCamera(Camera camera) 
    {
        SFLog.d("CameraPreview#setCamera");
        // Setting the same camera again is a no-op, so the preview is not re-attached and
        // restarted.
        if (mCamera != camera) 
        {
            mCamera = camera;
            initPreview();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) 
    {
        SFLog.d("CameraPreview#surfaceChanged");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) 
    {
        SFLog.d("CameraPreview#surfaceCreated");
        initPreview();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) 
    {
        SFLog.d("CameraPreview#surfaceDestroyed");
        stopPreview();
    }

    /** Starts auto focus if the focus mode is auto. */
    public void startSilentAutoFocus(final String focusMode) 
    {
        // Requests in any focus mode other than auto, or with no running preview, are silently
        // ignored.
        if (isPreviewStarted() && Camera.Parameters.FOCUS_MODE_AUTO.equals(focusMode)) 
        {
            try 
            {
                if (!mIsFocusing) 
                {
                    mIsFocusing = true;
                    mCamera.autoFocus(mSilentAutoFocusCallback);
                }
                else 
                {
                    SFLog.d("Auto-focus in-progress; skipping new focus request.");
                }
            } 
            catch (RuntimeException e) 
            {
                SFLog.e("Failed to start camera auto-focus!", e);
                // Clearing the flag on failure lets a later call try again instead of being
                // blocked forever.
                mIsFocusing = false;
            }
        }
    }

    private void initPreview() 
    {
        // With no camera yet, surfaceCreated does nothing and a later setCamera attaches the
        // holder.
        if (mCamera != null) 
        {
            try 
            {
                mCamera.setPreviewDisplay(mHolder);
                startPreview();
            } 
            catch (IOException e) 
            {
                SFLog.e("Failed to set the camera preview!", e);
            }
        }
    }

    private boolean isPreviewStarted() 
    {
        return mCamera != null && mIsPreviewStarted;
    }

    private void startPreview() 
    {
        if (mCamera != null) 
        {
            mCamera.startPreview();
            mIsPreviewStarted = true;
        }
    }

    private void stopPreview() 
    {
        if (mCamera != null) 
        {
            mIsPreviewStarted = false;
            mCamera.stopPreview();
            // A pending auto-focus callback may never arrive once the preview has stopped.
            mIsFocusing = false;
        }
    }
}
