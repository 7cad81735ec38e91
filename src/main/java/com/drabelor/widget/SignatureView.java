/*
 * Records touch strokes into one Path and draws it with a round-capped black stroke. It also
 * tracks whether anything has been drawn since the last clear. onTouchEvent extends the path and
 * invalidates, onDraw paints it, and clear resets both the path and the flag. getBitmap renders
 * the same path onto a new white bitmap.
 */
package com.drabelor.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws the path of a finger across it, and gives what was drawn back as a bitmap.
 */
public class SignatureView extends View {
    private final Path mPath = new Path();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mEmpty = true;

    public SignatureView(Context context) {
        this(context, null);
    }

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        // The stroke is 4 dp wide, so on a screen of density 2.0 it is 8 pixels.
        mPaint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mPath.moveTo(x, y);
                // A tap leaves a dot.
                mPath.lineTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Move and up events can carry batched intermediate points; replaying that history
                // keeps fast strokes smooth instead of joining only the last point of each batch.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    mPath.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                mPath.lineTo(x, y);
                break;
            default:
                // Other actions, such as ACTION_CANCEL, leave the path and the empty flag
                // untouched.
                return false;
        }
        mEmpty = false;
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(mPath, mPaint);
    }

    public void clear() {
        mPath.reset();
        mEmpty = true;
        invalidate();
    }

    public boolean isEmpty() {
        return mEmpty;
    }

    /**
     * The signature on a white background, at the view's size.
     */
    public Bitmap getBitmap() {
        // Call this only after layout: createBitmap throws when the width or height is 0.
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawPath(mPath, mPaint);
        return bitmap;
    }
}
