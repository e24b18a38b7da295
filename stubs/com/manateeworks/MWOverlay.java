// Stand-in for the com.manateeworks scanning overlay (MWOverlay), which no registry serves.
package com.manateeworks;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

/**
 * A plain overlay drawn over the preview: the viewport frame and, while not paused, a line
 * across its middle; showLocation outlines a found barcode.
 */
public class MWOverlay {
    public enum PauseMode { PM_NONE, PM_PAUSE, PM_STOP_BLINKING }

    public static int viewportLineColor = Color.WHITE;
    public static float viewportLineWidth = 1.0f;
    public static float viewportLineAlpha = 1.0f;
    public static float blinkingLineWidth = 1.0f;
    public static PauseMode pauseMode = PauseMode.PM_PAUSE;
    public static boolean isAttached = false;

    private static OverlayView sOverlay;
    private static boolean sPaused;

    private static class OverlayView extends View {
        private final Paint mPaint = new Paint();
        private PointF[] mLocation;
        private float mScaleX = 1, mScaleY = 1;

        OverlayView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(viewportLineColor);
            mPaint.setAlpha((int) (viewportLineAlpha * 255));
            mPaint.setStrokeWidth(viewportLineWidth);
            // The red line is drawn steadily in this stub and never blinks, so PM_STOP_BLINKING
            // acts as PM_PAUSE does here: while paused, any mode but PM_NONE hides the line.
            canvas.drawRect(w * 0.1f, h * 0.1f, w * 0.9f, h * 0.9f, mPaint);
            if (!sPaused || pauseMode == PauseMode.PM_NONE) {
                mPaint.setColor(Color.RED);
                mPaint.setStrokeWidth(blinkingLineWidth);
                canvas.drawLine(w * 0.1f, h / 2, w * 0.9f, h / 2, mPaint);
            }
            if (mLocation != null) {
                mPaint.setColor(Color.GREEN);
                for (int i = 0; i < mLocation.length; i++) {
                    PointF a = mLocation[i], b = mLocation[(i + 1) % mLocation.length];
                    canvas.drawLine(a.x * mScaleX, a.y * mScaleY, b.x * mScaleX, b.y * mScaleY, mPaint);
                }
            }
        }
    }

    public static void addOverlay(Context context, SurfaceView surfaceView) {
        removeOverlay();
        if (!(surfaceView.getParent() instanceof ViewGroup)) return;
        sOverlay = new OverlayView(context);
        ((ViewGroup) surfaceView.getParent()).addView(sOverlay, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        isAttached = true;
    }

    public static void removeOverlay() {
        if (sOverlay != null && sOverlay.getParent() instanceof ViewGroup) {
            ((ViewGroup) sOverlay.getParent()).removeView(sOverlay);
        }
        sOverlay = null;
        isAttached = false;
    }

    public static void setPaused(Context context, boolean paused) {
        sPaused = paused;
        if (sOverlay != null) sOverlay.postInvalidate();
    }

    public static void showLocation(PointF[] points, int imageWidth, int imageHeight) {
        OverlayView overlay = sOverlay;
        if (overlay == null) return;
        overlay.mLocation = points;
        overlay.mScaleX = imageWidth > 0 ? (float) overlay.getWidth() / imageWidth : 1;
        overlay.mScaleY = imageHeight > 0 ? (float) overlay.getHeight() / imageHeight : 1;
        overlay.postInvalidate();
    }
}
