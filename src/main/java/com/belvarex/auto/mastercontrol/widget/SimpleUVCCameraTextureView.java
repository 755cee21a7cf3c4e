/*
 * TextureView that, once given a positive aspect ratio, shrinks its measured size to that ratio
 * inside the space the parent offers, with padding excluded from the fit. setAspectRatio stores
 * the ratio and requests a layout, onMeasure does the fitting, and the pause and resume hooks do
 * nothing.
 */
package com.belvarex.auto.mastercontrol.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class SimpleUVCCameraTextureView extends TextureView implements AspectRatioViewInterface {

    /**
     * -1 means no ratio was requested, and onMeasure then measures like a plain TextureView.
     */
    private double mRequestedAspect = -1 ;

    public SimpleUVCCameraTextureView(final Context context) {
        this(context, null, 0);
    }

    public SimpleUVCCameraTextureView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleUVCCameraTextureView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAspectRatio(double aspectRatio) {
        // Negative ratios are rejected; zero is stored but, like -1, turns fitting off in
        // onMeasure. A new layout is requested only when the value changes.
        if (aspectRatio < 0) {
            throw new IllegalArgumentException();
        }
        if (mRequestedAspect != aspectRatio) {
            mRequestedAspect = aspectRatio;
            requestLayout();
        }
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mRequestedAspect > 0) {
            int initialWidth = MeasureSpec.getSize(widthMeasureSpec);
            int initialHeight = MeasureSpec.getSize(heightMeasureSpec);

            final int horizontalPadding = getPaddingLeft() + getPaddingRight();
            final int verticalPadding = getPaddingTop() + getPaddingBottom();

            initialWidth -= horizontalPadding;
            initialHeight -= verticalPadding;

            final double viewAspectRatio = (double)initialWidth / initialHeight;
            final double aspectDifference = mRequestedAspect / viewAspectRatio - 1;

            // Within 1% the parent's size is kept. Example: 16:9 requested in 1000x1000 gives a
            // difference of about 0.78, so height becomes 1000/1.78 = 562; 1:1 requested in
            // 1600x900 gives about -0.44, so width becomes 900.
            if (Math.abs(aspectDifference) > 0.01) {
                if (aspectDifference > 0) {
                    initialHeight = (int) (initialWidth / mRequestedAspect);
                } else {
                    initialWidth = (int) (initialHeight * mRequestedAspect);
                }

                // Padding is added back and both sizes are forced EXACTLY, so super measures to
                // the fitted box.
                initialWidth += horizontalPadding;
                initialHeight += verticalPadding;

                widthMeasureSpec = MeasureSpec.makeMeasureSpec(initialWidth, MeasureSpec.EXACTLY);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(initialHeight, MeasureSpec.EXACTLY);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
