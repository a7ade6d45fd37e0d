/*
 * An ImageView that hands its measurement to a ViewAspectRatioMeasurer built with ratio 1.0.
 * onMeasure passes the parent's specs in and applies the size the measurer returns.
 */
package pl.melvodex.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import pl.melvodex.android.ui.utils.ViewAspectRatioMeasurer;

/**
 * ImageView that keeps a square shape: vote photos are cropped square, so the view sizes itself
 * with an aspect ratio of 1 inside whatever its parent allows.
 */
public class MelvoDexImageView extends ImageView {

    /**
     * One measurer serves every pass; each onMeasure call measures again before reading its
     * results.
     */
    private ViewAspectRatioMeasurer measurer = new ViewAspectRatioMeasurer(1.0);

    public MelvoDexImageView(Context context) {
        super(context);
    }

    public MelvoDexImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MelvoDexImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measurer.measure(widthMeasureSpec, heightMeasureSpec);
        // onMeasure must end with setMeasuredDimension, or Android throws IllegalStateException;
        // super.onMeasure is not called, so ImageView's own sizing never runs.
        setMeasuredDimension(measurer.getMeasuredWidth(), measurer.getMeasuredHeight());
    }
}
