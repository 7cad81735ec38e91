/*
 * Drives the camera screen that photographs the front and then the back of a check for a deposit.
 * A four-step capture state decides which header, footer, preview image and buttons are shown. The
 * base capture activity hands a camera to initializeCamera and then onCameraReady. Taps, long
 * presses and volume keys route through startAutoFocus or startTakePicture, whose asynchronous
 * camera callbacks store the JPEG bytes on the pending deposit received over the event bus and
 * advance the state. Shared readiness, focusing and capturing flags drop overlapping requests;
 * back and retake step the state backwards, and confirming the back image opens the confirmation
 * screen.
 */
package com.drabelor.ui.deposit;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.MediaActionSound;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.drabelor.R;
import com.drabelor.data.SFCheckDeposit;
import com.drabelor.event.BusProvider;
import com.drabelor.event.DepositEvents;
import com.drabelor.event.UserEvents;
import com.drabelor.ui.SecureBaseImageCaptureActivity;
import com.drabelor.util.CameraUtils;
import com.drabelor.util.CompatibilityUtils;
import com.drabelor.util.SFLog;
import com.drabelor.widget.CameraPreview;
import com.drabelor.widget.DepositCaptureFrame;
import com.crashlytics.android.Crashlytics;
import com.segment.analytics.Analytics;
import com.squareup.otto.Subscribe;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class DepositCaptureActivity extends SecureBaseImageCaptureActivity {

  /**
   * Bundle key under which the capture step survives configuration changes; it is read back in
   * onCreate.
   */
  private static final String PARAM_CAPTURE_STATE = "com.drabelor.extra.CAPTURE_STATE";

  /**
   * JPEG quality on Android's 0 to 100 scale, applied in initializeCamera.
   */
  private static final int PICTURE_QUALITY = 70;

  /**
   * Child indexes of the header ViewAnimator: the front prompt is child 0 and the back prompt is
   * child 1.
   */
  private static final int HEADER_CHILD_FRONT = 0;
  private static final int HEADER_CHILD_BACK = 1;

  /**
   * Steps in order: shoot front, review front, shoot back, review back. setCaptureState maps each
   * step to a layout, and popCaptureState walks them backwards.
   */
  private enum CaptureState {
    FRONT,
    FRONT_CONFIRM,
    BACK,
    BACK_CONFIRM,
  }

  /**
   * The ordinals double as child indexes of the shutter ViewAnimator (0 shows the button, 1 the
   * loading view), so reordering these constants swaps what is displayed.
   */
  private enum ShutterState {
    SHUTTER,
    LOADING,
  }

  /**
   * Null until onCameraReady and again after releaseCamera; startAutoFocus and startTakePicture
   * check mIsCameraReady before touching it.
   */
  private Camera mCamera;

  /**
   * Pending deposit delivered by onDepositAvailable; captured images are written to it and read
   * back from it.
   */
  private SFCheckDeposit mCheckDeposit;

  private View mCaptureControls;
  private ViewGroup mConfirmControls;
  private ViewAnimator mShutterButton;
  private CameraPreview mCameraPreview;
  private ImageView mCapturePreview;
  private DepositCaptureFrame mCaptureFrame;
  private View mCaptureFrameGuide;
  private ViewAnimator mCaptureHeaderAnimator;
  private ViewGroup mCaptureFooter;
  private TextView mCaptureAccountNumberView;

  /**
   * Current step; restored from the saved bundle in onCreate and reapplied to the views in
   * onResume.
   */
  private CaptureState mCaptureState;
  /**
   * Focus mode actually applied by initializeCamera; only FOCUS_MODE_AUTO enables manual focus and
   * focusing before the shutter.
   */
  private String mSelectedFocusMode;
  private boolean mIsCameraReady;
  /**
   * mIsCapturing stays true from takePicture until the picture callback or a failure. mIsFocusing
   * covers an outstanding autoFocus call. mIsFocused records whether the last manual focus
   * succeeded, so the shutter can skip refocusing.
   */
  private boolean mIsCapturing;
  private boolean mIsFocusing;
  private boolean mIsFocused;
  /**
   * Created lazily on the first focus completion and released in onDestroy.
   */
  private MediaActionSound mFocusSound;

  /**
   * Routes taps from the preview, shutter, confirm and retake views, all registered in onCreate.
   */
  private View.OnClickListener mOnClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      switch (v.getId()) {
        case R.id.camera_preview:
          onCameraPreviewClick();
          break;
        case R.id.capture_button:
          onCaptureButtonClick();
          break;
        case R.id.capture_confirm_button:
          onCaptureConfirmButtonClick();
          break;
        case R.id.capture_retake_button:
          onCaptureRetakeButtonClick();
          break;
      }
    }
  };

  /**
   * Long presses on the preview or shutter start a focus; returning true keeps the click listener
   * from also firing.
   */
  private View.OnLongClickListener mOnLongClickListener = new View.OnLongClickListener() {
    @Override
    public boolean onLongClick(View v) {
      boolean consumed = false;

      switch (v.getId()) {
        case R.id.camera_preview:
          consumed = onCameraPreviewLongClick();
          break;
        case R.id.capture_button:
          consumed = onCaptureButtonLongClick();
          break;
      }

      return consumed;
    }
  };

  /**
   * Runs at the moment of exposure and plays the capture frame's animation.
   */
  private Camera.ShutterCallback mShutterCallback = new Camera.ShutterCallback() {
    @Override
    public void onShutter() {
      mCaptureFrame.startAnimation();
    }
  };

  /**
   * Completes a focus started by startAutoFocus. It clears the in-progress flag and remembers
   * whether focus succeeded, so the next shutter press can skip focusing. It then re-enables the
   * shutter button that startAutoFocus switched to loading.
   */
  private Camera.AutoFocusCallback mManualAutoFocusCallback = new Camera.AutoFocusCallback() {
    @Override
    public void onAutoFocus(boolean success, Camera camera) {
      // Play The Focus Complete Sound On API 16+.
      if (CompatibilityUtils.isAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
        playFocusComplete();
      }

      mIsFocusing = false;
      mIsFocused = success;

      setShutterButtonState(ShutterState.SHUTTER);
    }
  };

  /**
   * Completes the focus that startTakePicture starts before a shot. The picture is taken whether
   * or not focus succeeded, and the shutter stays in loading until the step returns to FRONT or
   * BACK.
   */
  private Camera.AutoFocusCallback mShutterAutoFocusCallback = new Camera.AutoFocusCallback() {
    @Override
    public void onAutoFocus(boolean success, Camera camera) {
      mIsFocusing = false;

      takePicture();
    }
  };

  /**
   * Stores the JPEG bytes on the deposit as the front or back image, depending on the current
   * step, and moves to the matching review step, which decodes them into the preview.
   */
  private Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {
    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
      switch (mCaptureState) {
        case FRONT:
          mCheckDeposit.setCheckFront(data);
          setCaptureState(CaptureState.FRONT_CONFIRM);
          break;
        case BACK:
          mCheckDeposit.setCheckRear(data);
          setCaptureState(CaptureState.BACK_CONFIRM);
          break;
      }

      // Camera is not in preview mode after a picture.
      mIsFocused = false;
      // Clearing mIsCapturing lets takePicture accept new requests, and the focus flag reset above
      // makes the next shot focus again.
      mIsCapturing = false;
      mCamera.startPreview();
    }
  };

  /**
   * One-shot listener: once the guide view has been laid out and has real bounds, it copies them
   * to the capture frame and unregisters itself, using the removal method available on the running
   * API level.
   */
  private ViewTreeObserver.OnGlobalLayoutListener mCaptureFrameLayoutListener =
      new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        public void onGlobalLayout() {
          mCaptureFrame.setBoundsFromView(mCaptureFrameGuide);

          if (CompatibilityUtils.isAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
            mCaptureFrameGuide.getViewTreeObserver().removeOnGlobalLayoutListener(this);
          } else {
            //noinspection deprecation
            mCaptureFrameGuide.getViewTreeObserver().removeGlobalOnLayoutListener(this);
          }
        }
      };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Analytics.with(this).screen("", "DepositCapture");

    // Lays content out as if the navigation bar were hidden, with stable insets; applied only on
    // API 17 and up.
    if (CompatibilityUtils.isAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR1)) {
      View decorView = getWindow().getDecorView();

      decorView.setSystemUiVisibility(getSystemUiOptions());
    }

    setContentView(R.layout.deposit_capture);

    mCameraPreview = (CameraPreview) findViewById(R.id.camera_preview);
    mCameraPreview.setOnClickListener(mOnClickListener);
    mCameraPreview.setOnLongClickListener(mOnLongClickListener);

    mCaptureFrameGuide = findViewById(R.id.capture_frame_guide);
    mCaptureFrame = (DepositCaptureFrame) findViewById(R.id.capture_frame);

    mCapturePreview = (ImageView) findViewById(R.id.capture_preview);
    mCapturePreview.setVisibility(View.GONE);

    // Frame bounds exist only after layout, so they are copied in mCaptureFrameLayoutListener
    // rather than here.
    mCaptureFrameGuide.getViewTreeObserver().addOnGlobalLayoutListener(mCaptureFrameLayoutListener);

    mCaptureHeaderAnimator = (ViewAnimator) findViewById(R.id.capture_header_animator);
    mCaptureFooter = (ViewGroup) findViewById(R.id.capture_footer);
    mCaptureAccountNumberView = (TextView) findViewById(R.id.capture_account_number);
    mCaptureControls = findViewById(R.id.capture_controls);

    mShutterButton = (ViewAnimator) findViewById(R.id.capture_button);
    mShutterButton.setOnClickListener(mOnClickListener);
    mShutterButton.setOnLongClickListener(mOnLongClickListener);

    mConfirmControls = (ViewGroup) findViewById(R.id.confirm_controls);

    View confirmButton = findViewById(R.id.capture_confirm_button);
    confirmButton.setOnClickListener(mOnClickListener);

    View retakeButton = findViewById(R.id.capture_retake_button);
    retakeButton.setOnClickListener(mOnClickListener);

    // A fresh launch starts at the front, while a recreation resumes the saved step; the views
    // themselves are set up later by setCaptureState in onResume.
    if (null == savedInstanceState) {
      mCaptureState = CaptureState.FRONT;
    } else {
      mCaptureState = (CaptureState) savedInstanceState.getSerializable(PARAM_CAPTURE_STATE);
    }
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  private int getSystemUiOptions() {
    return View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
  }

  @Override
  public void onResume() {
    super.onResume();

    // Registering on resume means the deposit and bank account events arrive only while the screen
    // is in the foreground; setCaptureState then rebuilds the views for the current step.
    BusProvider.getInstance().register(this);
    setCaptureState(mCaptureState);
  }

  @Override
  public void onPause() {
    super.onPause();

    BusProvider.getInstance().unregister(this);

    // Finish the activity if we aren't changing the configuration.
    if (!isChangingConfigurations()) {
      // Leaving the screen for any reason other than a configuration change abandons the capture,
      // while a configuration change keeps the step through onSaveInstanceState.
      finish();
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    outState.putSerializable(PARAM_CAPTURE_STATE, mCaptureState);
  }

  @Override
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  public void onDestroy() {
    // The sound exists only if a focus completed on API 16 or later.
    if (null != mFocusSound) {
      mFocusSound.release();
      mFocusSound = null;
    }

    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    // Back first steps backward through the capture states and leaves the screen only from FRONT.
    if (!popCaptureState()) {
      super.onBackPressed();
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean consumed = false;

    // Volume keys act as a shutter in the two shooting steps and are consumed in every step, so
    // they never change the volume on this screen.
    switch (keyCode) {
      case KeyEvent.KEYCODE_VOLUME_UP:
      case KeyEvent.KEYCODE_VOLUME_DOWN:
        switch (mCaptureState) {
          case FRONT:
          case BACK:
            startTakePicture();
            break;
        }
        consumed = true;
        break;
      default:
        consumed = super.onKeyDown(keyCode, event);
    }

    return consumed;
  }

  @Override
  protected void onCameraReady(Camera camera) {
    SFLog.d("onCameraReady");

    // The preview is rotated to match the display; initializeCamera applies the same angle to
    // saved pictures through setRotation.
    int rotation = CameraUtils.getCameraDisplayOrientation(getWindowManager().getDefaultDisplay());
    camera.setDisplayOrientation(rotation);

    // Assign the camera instance only after initialization.
    mCamera = camera;
    mCameraPreview.setCamera(camera);
    mIsCameraReady = true;

    // Attempt to start an auto-focus (silently).
    mCameraPreview.startSilentAutoFocus(mSelectedFocusMode);
  }

  @Override
  protected void onCameraUnavailable() {
    SFLog.w("onCameraUnavailable");

    // Shows an error and closes the screen; also reached from setCameraPreviewAndPictureSize when
    // no usable sizes are found.
    Toast.makeText(this, R.string.camera_error_not_found, Toast.LENGTH_LONG).show();
    finish();
  }

  @Override
  protected void onCameraPermissionDenied() {
    SFLog.w("onCameraPermissionDenied");

    Toast.makeText(this, R.string.error_permission_camera_rdc, Toast.LENGTH_SHORT).show();
    finish();
  }

  @Override
  protected void initializeCamera(Camera camera) {
    SFLog.d("initializeCamera");

    // Parameters are read once, modified by the helpers below, then written back in a single
    // setParameters call.
    Camera.Parameters params = camera.getParameters();
    params.setJpegQuality(PICTURE_QUALITY);

    setCameraPreviewAndPictureSize(camera, params);
    setCameraFocusMode(params);
    setCameraFlashMode(params);
    setCameraRotation(params);

    camera.setParameters(params);

    // If the camera service dies, the error code is logged and the screen is closed.
    camera.setErrorCallback(new Camera.ErrorCallback() {
      @Override
      public void onError(int error, Camera camera) {
        CameraError e = new CameraError(
            String.format(Locale.US, "Camera server died: %s!", error)
        );
        SFLog.e(e.getMessage(), e);
        Toast.makeText(DepositCaptureActivity.this, R.string.camera_error_death, Toast.LENGTH_SHORT).show();
        finish();
      }
    });

    // Read back from the parameters so the focus logic knows whether auto focus was applied; if
    // setCameraFocusMode found no auto mode, this holds the camera's existing mode.
    mSelectedFocusMode = params.getFocusMode();
  }

  @Override
  protected void releaseCameraPreview() {
    // The null check covers calls made before the preview view is bound.
    if (null != mCameraPreview) {
      mCameraPreview.setCamera(null);
    }
  }

  @Override
  protected void releaseCamera() {
    if (null != mCamera) {
      // Readiness is cleared first, so focus and capture requests are skipped once the camera is
      // gone.
      mIsCameraReady = false;
      mCamera.stopPreview();
      mCamera.release();
      mCamera = null;
    }
  }

  @Subscribe
  public void onDepositAvailable(DepositEvents.PendingDepositAvailableEvent event) {
    mCheckDeposit = event.getCheckDeposit();
  }

  @Subscribe
  public void onBankAccountAvailable(UserEvents.BankAccountAvailableEvent event) {
    // Puts the account number from the bank account event on the capture screen.
    mCaptureAccountNumberView.setText(event.getBankAccount().getAccountNumber());
  }

  private boolean isCameraReady() {
    return mIsCameraReady;
  }

  private void setCameraRotation(Camera.Parameters params) {
    // Sets the rotation recorded for captured JPEGs to the same display-based angle used for the
    // preview.
    int rotation = CameraUtils.getCameraDisplayOrientation(getWindowManager().getDefaultDisplay());
    params.setRotation(rotation);
  }

  private void setCameraFlashMode(Camera.Parameters params) {
    // On devices with a flash, flash is forced off when that mode is supported; otherwise the
    // parameters are left unchanged.
    if (CameraUtils.hasCameraFlash(this)) {
      String flashMode = Camera.Parameters.FLASH_MODE_OFF;
      if (CameraUtils.isFlashModeSupported(params, flashMode)) {
        SFLog.i(String.format("Setting flash mode: %s", flashMode));
        params.setFlashMode(flashMode);
      } else {
        SFLog.w("No supported flash modes!");
      }
    }
  }

  private void setCameraFocusMode(Camera.Parameters params) {
    // Selects auto focus when the camera lists it; otherwise the default mode remains and
    // isFocusModeAuto turns manual focusing off.
    List<String> focusModes = CameraUtils.getSupportedFocusModes(params);
    String focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
    if (focusModes.contains(focusMode)) {
      SFLog.i(String.format("Setting focus mode: %s", focusMode));
      params.setFocusMode(focusMode);
    } else {
      SFLog.w("No supported focus modes!");
    }
  }

  /**
   * Chooses a preview size and a picture size that share the screen's aspect ratio, falling back
   * step by step and closing the screen if nothing usable is found.
   */
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
  private void setCameraPreviewAndPictureSize(Camera camera, Camera.Parameters params) {
    // Obtain the lists of available preview and picture sizes.
    List<Camera.Size> previewSizes = CameraUtils.getSupportedPreviewSizes(params);
    List<Camera.Size> pictureSizes = CameraUtils.getSupportedPictureSizes(params);

    // Find the nicest screen size (adjusted for aspect ratio).
    DisplayMetrics screenMetrics = new DisplayMetrics();

    if (CompatibilityUtils.isAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR1)) {
      // Real metrics include the area under the system bars, so on API 17 and up the ratio
      // reflects the full panel.
      getWindowManager().getDefaultDisplay().getRealMetrics(screenMetrics);
    } else {
      getWindowManager().getDefaultDisplay().getMetrics(screenMetrics);
    }

    // Camera.Size compares by width and height, so this can be matched directly against the
    // supported lists.
    Camera.Size screenSize = camera.new Size(
        screenMetrics.widthPixels,
        screenMetrics.heightPixels
    );
    // Ratios are compared with BigDecimal.equals, which also compares scale, so only ratios
    // produced with the same scale match.
    BigDecimal screenRatio = CameraUtils.getAspectRatio(screenSize);

    // Example: a 1920x1080 screen picks 1920x1080 if it is listed. Otherwise it takes the first
    // listed size whose ratio equals the screen's, such as 1280x720 if both ratios come out equal.
    Camera.Size previewSize = null;
    if (previewSizes.contains(screenSize)) {
      previewSize = screenSize;
    } else {
      for (Camera.Size s : previewSizes) {
        if (CameraUtils.getAspectRatio(s).equals(screenRatio)) {
          previewSize = s;
          break;
        }
      }
    }

    // If there's no nice screen size, attempt to take the first size from the
    // preview sizes list.
    if (previewSize == null && !previewSizes.isEmpty()) {
      previewSize = previewSizes.get(0);
    }

    // The picture size reuses the preview size when supported. Otherwise the picture list is
    // walked from its last entry to its first, skipping sizes smaller than the preview in either
    // dimension, and the first size with the screen's ratio wins. With a 1280x720 preview,
    // 1024x576 is skipped and 1920x1080 qualifies if its ratio matches.
    Camera.Size pictureSize = null;
    if (pictureSizes.contains(previewSize)) {
      pictureSize = previewSize;
    } else if (previewSize != null) {
      int minWidth = previewSize.width;
      int minHeight = previewSize.height;

      List<Camera.Size> reversePictureSizes = new ArrayList<>(pictureSizes);
      Collections.reverse(reversePictureSizes);

      for (Camera.Size s : reversePictureSizes) {
        if (s.width < minWidth || s.height < minHeight) continue;
        if (CameraUtils.getAspectRatio(s).equals(screenRatio)) {
          pictureSize = s;
          break;
        }
      }
    }

    // Under extreme conditions, the picture size might be null. Attempt to
    // set something acceptable using a list of fail-safe constants.
    boolean isUsingFailSafePictureSize = false;
    // Candidates are tried in the order listed and the first one the camera supports is used; the
    // flag marks this path for reporting.
    if (pictureSize == null) {
      List<Camera.Size> defaultSizes = new ArrayList<>();
      defaultSizes.add(camera.new Size(1920, 1080));
      defaultSizes.add(camera.new Size(1600, 1200));
      defaultSizes.add(camera.new Size(1280, 1024));
      defaultSizes.add(camera.new Size(1280, 960));
      defaultSizes.add(camera.new Size(1280, 768));
      defaultSizes.add(camera.new Size(1280, 720));
      defaultSizes.add(camera.new Size(1024, 768));
      defaultSizes.add(camera.new Size(960, 720));
      defaultSizes.add(camera.new Size(800, 600));
      defaultSizes.add(camera.new Size(800, 480));
      defaultSizes.add(camera.new Size(640, 480));

      for (Camera.Size s : defaultSizes) {
        if (CameraUtils.isPictureSizeSupported(params, s)) {
          pictureSize = s;
          isUsingFailSafePictureSize = true;
          break;
        }
      }
    }

    // When a fallback size was needed, the screen, preview and picture sizes with their ratios are
    // logged to Crashlytics, along with a non-fatal exception naming the chosen size.
    if (isUsingFailSafePictureSize) {
      Crashlytics.log(String.format(Locale.US, "Screen Size: %sx%s: %s",
          screenSize.width, screenSize.height, screenRatio));
      for (Camera.Size s : previewSizes) {
        Crashlytics.log(String.format(Locale.US, "CameraPreviewSize: %sx%s: %s",
            s.width, s.height, CameraUtils.getAspectRatio(s)));
      }
      for (Camera.Size s : pictureSizes) {
        Crashlytics.log(String.format(Locale.US, "CameraPictureSize: %sx%s: %s",
            s.width, s.height, CameraUtils.getAspectRatio(s)));
      }

      Crashlytics.logException(
          new CameraError(
              String.format(Locale.US, "Using default picture size of %sx%s!",
                  pictureSize.width, pictureSize.height)
          )
      );
    }

    // Both sizes are required; if either is still null, the screen is closed through
    // onCameraUnavailable.
    if (previewSize != null && pictureSize != null) {
      SFLog.i(String.format(Locale.US, "Setting preview size: %s x %s: %s",
          previewSize.width, previewSize.height, CameraUtils.getAspectRatio(previewSize)));
      params.setPreviewSize(previewSize.width, previewSize.height);

      SFLog.i(String.format(Locale.US, "Setting picture size: %s x %s: %s",
          pictureSize.width, pictureSize.height, CameraUtils.getAspectRatio(pictureSize)));
      params.setPictureSize(pictureSize.width, pictureSize.height);
    } else {
      // Cannot capture images without proper preview and picture sizes set.
      onCameraUnavailable();
    }
  }

  private boolean isFocusModeAuto() {
    // True only when initializeCamera managed to select FOCUS_MODE_AUTO.
    return Camera.Parameters.FOCUS_MODE_AUTO.equals(mSelectedFocusMode);
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  private void playFocusComplete() {
    // Use sound effects to notify the user
    // that auto-focus has been completed.
    if (null == mFocusSound) {
      // Created once and reused for later focus completions.
      mFocusSound = new MediaActionSound();
    }
    mFocusSound.play(MediaActionSound.FOCUS_COMPLETE);
  }

  /**
   * Manual focus from a tap or a long press. Requests are dropped when the camera is not ready,
   * auto focus is not selected, or a focus is already running. Otherwise the shutter shows loading
   * until mManualAutoFocusCallback or the failure path below restores it.
   */
  private void startAutoFocus() {
    if (!isCameraReady()) {
      SFLog.i("Skipping new focus request, camera not ready!");
      return;
    }

    if (!isFocusModeAuto()) {
      SFLog.i("Skipping new focus request, auto-focus not supported!");
      return;
    }

    if (mIsFocusing) {
      SFLog.i("Skipping new focus request, auto-focus already in progress!");
      return;
    }

    mIsFocusing = true;
    mIsFocused = false;

    setShutterButtonState(ShutterState.LOADING);

    try {
      mCamera.autoFocus(mManualAutoFocusCallback);
    } catch(RuntimeException e) {
      // A failed autoFocus call never reaches the callback, so the flags and the button are reset
      // here.
      SFLog.w("Failed to start new focus request!", e);

      mIsFocusing = false;
      mIsFocused = false;

      setShutterButtonState(ShutterState.SHUTTER);
    }
  }

  /**
   * Starts a shot from the shutter button or a volume key; callers invoke it only in FRONT or
   * BACK, and any other step throws.
   */
  private void startTakePicture() {
    if (mCaptureState != CaptureState.FRONT && mCaptureState != CaptureState.BACK) {
      throw new IllegalStateException(
          String.format(Locale.US, "Invalid capture state: %s", mCaptureState));
    }

    if (!isCameraReady()) {
      SFLog.i("Skipping new capture request, camera not ready!");
      return;
    }

    if (mIsFocusing) {
      SFLog.i("Skipping new capture request, auto-focus in progress!");
      return;
    }

    setShutterButtonState(ShutterState.LOADING);

    // Focus first when in auto-focus mode and auto-focus not complete.
    if (!isFocusModeAuto() || mIsFocused) {
      takePicture();
    } else {
      try {
        mIsFocusing = true;
        mCamera.autoFocus(mShutterAutoFocusCallback);
      } catch(RuntimeException e) {
        SFLog.w("Failed to start new focus request!", e);

        mIsFocusing = false;

        setShutterButtonState(ShutterState.SHUTTER);
      }
    }
  }

  /**
   * Final step of a capture, reached directly or from mShutterAutoFocusCallback; mIsCapturing
   * blocks a second takePicture until mPictureCallback clears it.
   */
  private void takePicture() {
    if (mIsCapturing) {
      SFLog.i("Skipping new capture request, already in progress!");
      return;
    }

    // Take the picture (async).
    mIsCapturing = true;
    try {
      mCamera.takePicture(mShutterCallback, null, mPictureCallback);
    } catch (RuntimeException e) {
      SFLog.w("Take picture failed!", e);
      // Clearing the flag lets the next shutter press try again.
      mIsCapturing = false;

      Toast.makeText(this, R.string.camera_error_take_picture, Toast.LENGTH_SHORT).show();

      // Restart the camera preview and reset the shutter button.
      mCamera.startPreview();
      setShutterButtonState(ShutterState.SHUTTER);
    }
  }

  /**
   * Decodes the stored JPEG for the current review step into a full bitmap; nothing is shown when
   * no image is stored.
   */
  private void showCapturePreview() {
    byte[] data = null;

    switch (mCaptureState) {
      case FRONT_CONFIRM:
        data = mCheckDeposit.getCheckFront();
        break;
      case BACK_CONFIRM:
        data = mCheckDeposit.getCheckRear();
        break;
    }

    if (null != data) {
      mCapturePreview.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
      mCapturePreview.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Acts only while the preview is shown. The bitmap decoded in showCapturePreview is detached
   * from the view before it is recycled, so the view never draws a recycled bitmap. The cast
   * assumes the image was set with setImageBitmap.
   */
  private void hideCapturePreview() {
    if (mCapturePreview.isShown()) {
      BitmapDrawable drawable = (BitmapDrawable) mCapturePreview.getDrawable();
      if (drawable != null) {
        Bitmap bmp = drawable.getBitmap();
        mCapturePreview.setImageDrawable(null);

        if (null != bmp) {
          bmp.recycle();
        }
      }
      mCapturePreview.setVisibility(View.GONE);
    }
  }

  /**
   * Slides the header to the front prompt if needed. The footer is hidden by moving it down 80% of
   * its height while fading out, then marked invisible when the animation ends; for example, a 200
   * px footer moves 160 px.
   */
  private void showFrontCaptureControls() {
    float hiddenOffsetY;

    if (mCaptureHeaderAnimator.getDisplayedChild() != HEADER_CHILD_FRONT) {
      mCaptureHeaderAnimator.setInAnimation(this, R.anim.slide_in_up);
      mCaptureHeaderAnimator.setOutAnimation(this, R.anim.slide_out_up);
      mCaptureHeaderAnimator.setDisplayedChild(HEADER_CHILD_FRONT);
    }

    if (mCaptureFooter.getVisibility() == View.VISIBLE) {
      hiddenOffsetY = 0.8f * mCaptureFooter.getHeight();

      mCaptureFooter.animate().translationY(hiddenOffsetY).alpha(0.0f).setListener(
          new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
              mCaptureFooter.setVisibility(View.INVISIBLE);
            }
          });
    }
  }

  /**
   * Mirror of the front controls: shows the back prompt and, if the footer is hidden, starts it
   * 80% of its height below its place at zero alpha and animates it up and in.
   */
  private void showBackCaptureControls() {
    float hiddenOffsetY;

    if (mCaptureHeaderAnimator.getDisplayedChild() != HEADER_CHILD_BACK) {
      mCaptureHeaderAnimator.setInAnimation(this, R.anim.slide_in_down);
      mCaptureHeaderAnimator.setOutAnimation(this, R.anim.slide_out_down);
      mCaptureHeaderAnimator.setDisplayedChild(HEADER_CHILD_BACK);
    }

    if (mCaptureFooter.getVisibility() != View.VISIBLE) {
      hiddenOffsetY = 0.8f * mCaptureFooter.getHeight();

      mCaptureFooter.setVisibility(View.VISIBLE);
      mCaptureFooter.setTranslationY(hiddenOffsetY);
      mCaptureFooter.setAlpha(0.0f);

      // setListener(null) clears the hide listener left on the view's shared animator, which would
      // otherwise set the footer invisible when this animation ends.
      mCaptureFooter.animate().translationY(0.0f).alpha(1.0f).setListener(null);
    }
  }

  /**
   * Swaps the shutter controls for the confirm and retake buttons; INVISIBLE keeps their layout
   * space.
   */
  private void showConfirmCaptureControls() {
    mCaptureControls.setVisibility(View.INVISIBLE);
    mConfirmControls.setVisibility(View.VISIBLE);
  }

  private void hideConfirmCaptureControls() {
    mCaptureControls.setVisibility(View.VISIBLE);
    mConfirmControls.setVisibility(View.INVISIBLE);
  }

  /**
   * Steps one state back and returns whether it did; it returns false only in FRONT. Leaving a
   * review step discards that side's image. Going from BACK to FRONT_CONFIRM keeps the front image
   * and shows it again.
   */
  private boolean popCaptureState() {
    boolean success = false;

    switch (mCaptureState) {
      case FRONT:
        break;
      case FRONT_CONFIRM:
        setCaptureState(CaptureState.FRONT);
        mCheckDeposit.setCheckFront(null);
        success = true;
        break;
      case BACK:
        setCaptureState(CaptureState.FRONT_CONFIRM);
        success = true;
        break;
      case BACK_CONFIRM:
        setCaptureState(CaptureState.BACK);
        mCheckDeposit.setCheckRear(null);
        success = true;
        break;
    }

    return success;
  }

  /**
   * The single place that records the step and updates every view for it; the shooting steps also
   * re-enable the shutter, which the review steps leave as is.
   */
  private void setCaptureState(CaptureState state) {
    mCaptureState = state;

    switch (state) {
      case FRONT:
        hideCapturePreview();
        showFrontCaptureControls();
        hideConfirmCaptureControls();
        setShutterButtonState(ShutterState.SHUTTER);
        break;
      case FRONT_CONFIRM:
        showCapturePreview();
        showFrontCaptureControls();
        showConfirmCaptureControls();
        break;
      case BACK:
        hideCapturePreview();
        showBackCaptureControls();
        hideConfirmCaptureControls();
        setShutterButtonState(ShutterState.SHUTTER);
        break;
      case BACK_CONFIRM:
        showCapturePreview();
        showBackCaptureControls();
        showConfirmCaptureControls();
        break;
    }
  }

  private void setShutterButtonState(ShutterState state) {
    switch (state) {
      case SHUTTER:
        mShutterButton.setDisplayedChild(ShutterState.SHUTTER.ordinal());
        mShutterButton.setEnabled(true);
        break;
      case LOADING:
        mShutterButton.setDisplayedChild(ShutterState.LOADING.ordinal());
        mShutterButton.setEnabled(false);
        break;
    }
  }

  /**
   * Accepting the front image moves on to shooting the back.
   */
  private void onConfirmFrontImage() {
    setCaptureState(CaptureState.BACK);
  }

  private void onConfirmBackImage() {
    // Accepting the back image opens DepositConfirmActivity; this screen then finishes in onPause.
    Intent intent = new Intent(this, DepositConfirmActivity.class);
    startActivity(intent);
  }

  private void onCameraPreviewClick() {
    startAutoFocus();
  }

  private boolean onCameraPreviewLongClick() {
    startAutoFocus();
    return true;
  }

  private void onCaptureButtonClick() {
    switch (mCaptureState) {
      case FRONT:
      case BACK:
        startTakePicture();
        break;
    }
  }

  /**
   * A long press on the shutter focuses only in the shooting steps; otherwise it is not consumed.
   */
  private boolean onCaptureButtonLongClick() {
    boolean consumed = false;

    switch (mCaptureState) {
      case FRONT:
      case BACK:
        startAutoFocus();
        consumed = true;
        break;
    }

    return consumed;
  }

  /**
   * The confirm button acts only in the two review steps.
   */
  private void onCaptureConfirmButtonClick() {
    switch (mCaptureState) {
      case FRONT_CONFIRM:
        onConfirmFrontImage();
        break;
      case BACK_CONFIRM:
        onConfirmBackImage();
        break;
    }
  }

  /**
   * Retake steps back the same way as the back key, but never leaves the screen.
   */
  private void onCaptureRetakeButtonClick() {
    popCaptureState();
  }
}
