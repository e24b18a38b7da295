package com.cysarel.appsecurity.ui.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * The camera2 preview: a TextureView that keeps the aspect ratio of the camera's preview size.
 */
public class AutoFitTextureView extends TextureView {
    private int mRatioWidth = 0;
    private int mRatioHeight = 0;

    public AutoFitTextureView(Context context) {
        this(context, null);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Width and height are a ratio (e.g. 3 x 4); zero or negative values are refused. */
    public void setAspectRatio(int width, int height) {
        // A zero here would also reach the divisions in onMeasure.
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Size cannot be zero or negative.");
        }
        mRatioWidth = width;
        mRatioHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // With no ratio set yet, the view takes all the space given.
        if (mRatioWidth == 0 || mRatioHeight == 0) {
            setMeasuredDimension(width, height);
        } else if (width < height * mRatioWidth / mRatioHeight) {
            setMeasuredDimension(width, width * mRatioHeight / mRatioWidth);
        } else {
            // Height is the limit, so the height is kept and the width derived. The integer
            // division rounds down, so the view may be a pixel short.
            setMeasuredDimension(height * mRatioWidth / mRatioHeight, height);
        }
    }
}
