/*
 * Loads the source image once and hands it to an inner CropView, which fits the image to the
 * screen and keeps a crop rectangle in view coordinates. Each load and save phase is reported to
 * the CropCallback, and onActivityCreated calls it without a null check, so setCallback must come
 * first. saveCrop maps the view rectangle back to bitmap pixels through the inverse of the fitting
 * matrix, then crops, optionally scales and compresses. flipImage replaces the held bitmap, which
 * also resets the box.
 */
package com.simple.android.cutter;

import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import com.simple.android.cutter.crop.CropSettings;
import com.simple.android.cutter.util.DebugLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shows the source image with a crop box over it. The box is dragged to move it and, in pinch
 * mode, pinched to resize it; saveCrop() writes what it covers, scaled to the output size, as a
 * JPEG to the output Uri (or over the source when there is none).
 */
public class CropFragment extends Fragment {
    private static final String ARG_CROP_SETTINGS = "crop-settings";
    private static final int MAX_SOURCE_SIZE = 2048;

    private CropSettings mCropSettings;
    private CropCallback mCallback;
    private CropView mCropView;
    /**
     * The bitmap outlives view recreation as long as the fragment instance does, so
     * onActivityCreated decodes only while this is null.
     */
    private Bitmap mBitmap;

    public static CropFragment newInstance(CropSettings settings) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_CROP_SETTINGS, settings);

        CropFragment fragment = new CropFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setCallback(CropCallback callback) {
        mCallback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mCropSettings = getArguments().getParcelable(ARG_CROP_SETTINGS);
        mCropView = new CropView(getActivity());
        return mCropView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mBitmap == null) {
            mCallback.onImageLoadStart();
            mBitmap = loadBitmap();
            if (mBitmap == null) {
                mCallback.onImageLoadFailed();
                return;
            }
        }
        mCropView.setBitmap(mBitmap);
        mCallback.onImageLoadDone();
    }

    /**
     * Mirrors the image left to right.
     */
    public void flipImage() {
        Matrix flip = new Matrix();
        flip.setScale(-1, 1);
        // createBitmap with a mirroring matrix returns a new bitmap; passing it to the view also
        // resets the crop box to its default placement.
        mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), flip, true);
        mCropView.setBitmap(mBitmap);
    }

    public void saveCrop() {
        mCallback.onImageSaveStart();
        RectF box = mCropView.getCropInBitmap();
        // Each edge is rounded on its own and each size is floored at 1 pixel: left 10.2 and right
        // 10.4 both round to 10, which gives a width of 0 that becomes 1.
        Bitmap cropped = Bitmap.createBitmap(mBitmap, Math.round(box.left), Math.round(box.top),
                Math.max(1, Math.round(box.right) - Math.round(box.left)),
                Math.max(1, Math.round(box.bottom) - Math.round(box.top)));
        // The crop is scaled only when both output sizes are positive; otherwise it is written at
        // the bitmap's own resolution.
        if (mCropSettings.getOutputX() > 0 && mCropSettings.getOutputY() > 0) {
            cropped = Bitmap.createScaledBitmap(cropped, mCropSettings.getOutputX(), mCropSettings.getOutputY(), true);
        }
        OutputStream out = null;
        try {
            out = getActivity().getContentResolver().openOutputStream(
                    mCropSettings.getOutputUri() != null ? mCropSettings.getOutputUri() : mCropSettings.getSourceUri());
            // A null stream and a failed compress both go down the IOException path, so the
            // callback gets a single failure signal.
            if (out == null || !cropped.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                throw new IOException("Failed to write the crop");
            }
        } catch (IOException e) {
            DebugLog.e("Failed to save crop", e);
            mCallback.onImageSaveFailed();
            return;
        } finally {
            close(out);
        }
        mCallback.onImageSaveDone();
    }

    /**
     * Decodes the source at no more than MAX_SOURCE_SIZE a side; null when it can't be read.
     */
    private Bitmap loadBitmap() {
        ContentResolver resolver = getActivity().getContentResolver();
        InputStream in = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only pass fills outWidth and outHeight without allocating pixels. The
            // stream is then closed and reopened, because the first decode has consumed it.
            options.inJustDecodeBounds = true;
            in = resolver.openInputStream(mCropSettings.getSourceUri());
            BitmapFactory.decodeStream(in, null, options);
            close(in);

            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            // The sample size doubles until the longer side fits: a 5000-pixel side gives 2500 at
            // 2 and 1250 at 4, so inSampleSize ends at 4.
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SOURCE_SIZE) {
                options.inSampleSize *= 2;
            }
            in = resolver.openInputStream(mCropSettings.getSourceUri());
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException | SecurityException e) {
            DebugLog.e("Failed to load image", e);
            return null;
        } finally {
            close(in);
        }
    }

    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                DebugLog.w("Failed to close stream", e);
            }
        }
    }

    /**
     * Draws the bitmap fitted to the view, shades what lies outside the crop box, and moves and
     * resizes the box by touch.
     */
    private class CropView extends View {
        private final Paint mShadePaint = new Paint();
        private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Matrix mMatrix = new Matrix();
        private final RectF mImageRect = new RectF();
        private final RectF mCrop = new RectF();
        private final ScaleGestureDetector mScaleDetector;
        private Bitmap mImage;
        private float mLastX;
        private float mLastY;

        CropView(Context context) {
            super(context);
            mShadePaint.setColor(0x99000000);
            mBorderPaint.setColor(0xFFFFFFFF);
            mBorderPaint.setStyle(Paint.Style.STROKE);
            mBorderPaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
            mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    // In any other resize mode the pinch is consumed but changes nothing.
                    if (mCropSettings.getResizeMode() == CropSettings.RESIZE_PINCH) {
                        float cx = mCrop.centerX();
                        float cy = mCrop.centerY();
                        // The new width is the scaled width, capped so that the box fits the image
                        // across and, at its own aspect ratio, down. For example, a 200x100 box on
                        // a 400x150 image, scaled by 2, is capped at min(400, 150*2) = 300 wide
                        // and 150 high, centred where it was.
                        float half = Math.min(mCrop.width() * detector.getScaleFactor(),
                                Math.min(mImageRect.width(), mImageRect.height() * mCrop.width() / mCrop.height())) / 2;
                        float halfHeight = half * mCrop.height() / mCrop.width();
                        mCrop.set(cx - half, cy - halfHeight, cx + half, cy + halfHeight);
                        // Growing around the old centre can push the box past an image edge;
                        // keepInside shifts it back without resizing it.
                        keepInside();
                        invalidate();
                    }
                    return true;
                }
            });
        }

        void setBitmap(Bitmap bitmap) {
            mImage = bitmap;
            // An empty box makes the next layoutImage refit the matrix and place a new default
            // box; onSizeChanged relies on the same rule.
            mCrop.setEmpty();
            requestLayout();
            invalidate();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            mCrop.setEmpty();
        }

        /**
         * Fits the image to the view and, the first time, centres a box of the output's aspect
         * ratio (square without one) on it.
         */
        private void layoutImage() {
            // A box that is not empty means the fitting is already done; with no image, or before
            // the first layout, there is nothing to fit.
            if (mImage == null || getWidth() == 0 || !mCrop.isEmpty()) {
                return;
            }
            mMatrix.setRectToRect(new RectF(0, 0, mImage.getWidth(), mImage.getHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
            mImageRect.set(0, 0, mImage.getWidth(), mImage.getHeight());
            mMatrix.mapRect(mImageRect);
            // aspect is height over width. An output of 300x200 gives 0.667, so on a 1000x600
            // image area the box is min(1000, 900) * 0.8 = 720 wide and 480 high.
            float aspect = mCropSettings.getAspectX() > 0 && mCropSettings.getAspectY() > 0
                    ? mCropSettings.getAspectY() / (float) mCropSettings.getAspectX() : 1f;
            float width = Math.min(mImageRect.width(), mImageRect.height() / aspect) * 0.8f;
            float height = width * aspect;
            mCrop.set(mImageRect.centerX() - width / 2, mImageRect.centerY() - height / 2,
                    mImageRect.centerX() + width / 2, mImageRect.centerY() + height / 2);
        }

        RectF getCropInBitmap() {
            // layoutImage runs first, so a save made before any draw still has a matrix and a box.
            layoutImage();
            Matrix inverse = new Matrix();
            mMatrix.invert(inverse);
            RectF box = new RectF(mCrop);
            inverse.mapRect(box);
            // The mapped box is clipped to the bitmap's bounds before saveCrop rounds it to
            // pixels.
            box.intersect(0, 0, mImage.getWidth(), mImage.getHeight());
            return box;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (mImage == null) {
                return;
            }
            layoutImage();
            canvas.drawBitmap(mImage, mMatrix, null);
            Path box = new Path();
            if (mCropSettings.getCropIndicator() == CropSettings.INDICATOR_CIRCLE) {
                box.addOval(mCrop, Path.Direction.CW);
            } else {
                box.addRect(mCrop, Path.Direction.CW);
            }
            canvas.save();
            // The DIFFERENCE clip shades only the image area outside the box, whether rectangle or
            // oval; the border is drawn after restore, so it is not clipped.
            canvas.clipPath(box, Region.Op.DIFFERENCE);
            canvas.drawRect(mImageRect, mShadePaint);
            canvas.restore();
            canvas.drawPath(box, mBorderPaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // The scale detector sees every event first so that it can start a pinch; a drag moves
            // the box only while no pinch is running and a single finger is down.
            mScaleDetector.onTouchEvent(event);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mLastX = event.getX();
                    mLastY = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!mScaleDetector.isInProgress() && event.getPointerCount() == 1) {
                        mCrop.offset(event.getX() - mLastX, event.getY() - mLastY);
                        keepInside();
                        invalidate();
                    }
                    // The last position is updated on every move, even during a pinch, so when a
                    // drag resumes it starts from where the finger is.
                    mLastX = event.getX();
                    mLastY = event.getY();
                    break;
                default:
                    break;
            }
            return true;
        }

        private void keepInside() {
            // The box moves by how far each edge overshoots: with its left at 5 on an image
            // starting at 20, it moves right by 15.
            mCrop.offset(Math.max(0, mImageRect.left - mCrop.left) - Math.max(0, mCrop.right - mImageRect.right),
                    Math.max(0, mImageRect.top - mCrop.top) - Math.max(0, mCrop.bottom - mImageRect.bottom));
        }
    }
}
