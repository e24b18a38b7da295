/*
 * Draws a signature as one Path that grows with each touch: a down starts a new subpath, and moves
 * and the lift extend it. Every stroke stays for the life of the view. onDraw paints the path over
 * the white background. getSignature replays the same path and paint onto a fresh bitmap, so the
 * exported image matches the screen.
 */
package com.cysarel.appsecurity.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

/**
 * The area SignatureActivity lets the visitor sign on: the finger draws black strokes, and
 * getSignature gives the drawing on white.
 */
public class SignatureView extends View {
    private final Paint mPaint = new Paint();
    private final Path mPath = new Path();

    public SignatureView(Context context) {
        super(context);
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        // The width is in pixels, and getSignature draws with this same paint.
        mPaint.setStrokeWidth(5f);
        setBackgroundColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(mPath, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true for ACTION_DOWN is what makes the view receive the following moves and
        // the lift; any other action is refused.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mPath.moveTo(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                mPath.lineTo(event.getX(), event.getY());
                break;
            default:
                return false;
        }
        // Each accepted event triggers a redraw of the whole path.
        invalidate();
        return true;
    }

    /** The signature as drawn, on a white background the size of the view. */
    public Bitmap getSignature() {
        // Math.max(1, …) keeps createBitmap from throwing when the view has not been laid out yet
        // and reports a zero size.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawPath(mPath, mPaint);
        return bitmap;
    }
}
