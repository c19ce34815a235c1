/*
 * Reuses the horizontal seek bar's layout, drawing and progress logic by swapping width and
 * height, then rotates the canvas so the bar stands upright. Touch handling is replaced entirely:
 * the height of a touch sets the progress. Because the parent's touch code is bypassed, the start
 * and stop tracking callbacks are sent from here to the listener stored here.
 */
package com.pelnerel.accident.softobiz.utilities;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * A seek bar turned upright: the bottom is 0 and the top is the maximum. It draws the horizontal
 * bar rotated by -90 degrees and maps a touch's height to the progress.
 */
public class VerticalSeekBar extends AppCompatSeekBar {
    /**
     * Kept so that onTouchEvent can send the start and stop tracking events itself.
     */
    private OnSeekBarChangeListener listener;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Passes the height as the width, so the parent lays its track along the view's vertical
        // side.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // The parent measured with the specs swapped; swapping its result back makes the view take
        // its upright space.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Rotating by -90 about the origin moves the drawing above the view; shifting by minus the
        // height brings it back, with the bar's start at the bottom.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.listener = listener;
        super.setOnSeekBarChangeListener(listener);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // Calling onSizeChanged again makes the parent recompute the thumb position for the new
        // progress under the swapped axes.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A zero height would divide by zero in progressAt.
        if (!isEnabled() || getHeight() == 0) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                setProgress(progressAt(event.getY()));
                break;
            case MotionEvent.ACTION_MOVE:
                setProgress(progressAt(event.getY()));
                break;
            case MotionEvent.ACTION_UP:
                setProgress(progressAt(event.getY()));
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                break;
        }
        return true;
    }

    private int progressAt(float y) {
        // With max 100 and height 400, y 100 gives 100 - 25 = 75; y 0 gives the maximum and y 400
        // gives 0. Touches outside the view go beyond that range, and setProgress clamps them.
        return getMax() - (int) (getMax() * y / getHeight());
    }
}
