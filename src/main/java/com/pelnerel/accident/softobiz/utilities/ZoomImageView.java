/*
 * Draws the image and the drawn lines through one shared matrix, so zooming and panning move both
 * together. In drawing mode, each touch is mapped back through the inverse matrix into image
 * coordinates and extends the current Path. Otherwise, the scale detector and a one-finger pan
 * update the matrix. When drawing, zoom and both pans are all off, touches go to the plain
 * ImageView.
 */
package com.pelnerel.accident.softobiz.utilities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.ArrayList;
import java.util.List;

import app.gesture.QuickScaleDetector;

/**
 * The image of the seat and scene map editors. In drawing mode a finger draws red free-hand lines
 * on the image. Otherwise, where enabled, a pinch zooms and one finger pans the image together
 * with its lines. {@link #clearAll()} removes the lines.
 */
public class ZoomImageView extends AppCompatImageView implements ScaleGestureDetector.OnScaleGestureListener {
    /**
     * Upper bound on the matrix scale; onScale sets the lower bound at 1, so the image never
     * shrinks below its fitted size.
     */
    private static final float MAX_ZOOM = 5f;

    private final Matrix zoomMatrix = new Matrix();
    private final Matrix inverse = new Matrix();
    private final float[] values = new float[9];
    /**
     * Stored in image coordinates, so the lines keep their place on the image under any zoom or
     * pan.
     */
    private final List<Path> lines = new ArrayList<>();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final QuickScaleDetector scaleDetector;
    private boolean zoomEnabled;
    private boolean horizontalPanEnabled;
    private boolean verticalPanEnabled;
    private boolean drawingEnable;
    /**
     * True once a down or a move has recorded lastX and lastY, so the next move can pan by the
     * difference. It is cleared during a pinch, so the first move afterwards does not jump.
     */
    private boolean panning;
    private float lastX;
    private float lastY;

    public ZoomImageView(Context context) {
        this(context, null);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new QuickScaleDetector(context, this);
        linePaint.setColor(Color.RED);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    public void setZoomEnabled(boolean zoomEnabled) {
        this.zoomEnabled = zoomEnabled;
    }

    public void setHorizontalPanEnabled(boolean horizontalPanEnabled) {
        this.horizontalPanEnabled = horizontalPanEnabled;
    }

    public void setVerticalPanEnabled(boolean verticalPanEnabled) {
        this.verticalPanEnabled = verticalPanEnabled;
    }

    public boolean isDrawingEnable() {
        return drawingEnable;
    }

    public void setDrawingEnable(boolean drawingEnable) {
        this.drawingEnable = drawingEnable;
    }

    public void clearAll() {
        lines.clear();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (drawingEnable) {
            return draw(event);
        }
        if (!zoomEnabled && !horizontalPanEnabled && !verticalPanEnabled) {
            return super.onTouchEvent(event);
        }
        if (zoomEnabled) {
            // The detector sees every event, including those that go on to pan, so that it tracks
            // pointers from the first down.
            scaleDetector.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                panning = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // While two fingers are down or a scale is running, lastX and lastY are not
                // updated. Clearing panning makes the next single-finger move only record its
                // position.
                if (event.getPointerCount() > 1 || scaleDetector.isInProgress()) {
                    panning = false;
                    return true;
                }
                if (panning) {
                    // An axis that is disabled gets a zero shift; for example, a horizontal-only
                    // pan ignores vertical finger travel.
                    zoomMatrix.postTranslate(horizontalPanEnabled ? event.getX() - lastX : 0,
                            verticalPanEnabled ? event.getY() - lastY : 0);
                    invalidate();
                }
                panning = true;
                break;
            default:
                panning = false;
                return true;
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }

    private boolean draw(MotionEvent event) {
        float[] point = {event.getX(), event.getY()};
        // At zoom 2 with no pan, a touch at (200, 100) maps to (100, 50) on the image.
        zoomMatrix.invert(inverse);
        inverse.mapPoints(point);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                Path line = new Path();
                line.moveTo(point[0], point[1]);
                lines.add(line);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // A move or up with no line started has no Path to extend, so the event is
                // declined.
                if (lines.isEmpty()) {
                    return false;
                }
                lines.get(lines.size() - 1).lineTo(point[0], point[1]);
                break;
            default:
                return true;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // The zoom and pan are added on top of the canvas's own transform for both the bitmap and
        // the lines; restore removes them afterwards.
        canvas.concat(zoomMatrix);
        super.onDraw(canvas);
        for (Path line : lines) {
            canvas.drawPath(line, linePaint);
        }
        canvas.restore();
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        zoomMatrix.getValues(values);
        float zoom = values[Matrix.MSCALE_X];
        // Clamps the resulting zoom to 1..MAX_ZOOM and turns it back into a relative factor. At
        // zoom 4 with a pinch factor of 1.5, the result 6 is clamped to 5, so the factor applied
        // is 1.25.
        float factor = Math.max(1f, Math.min(zoom * detector.getScaleFactor(), MAX_ZOOM)) / zoom;
        zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
        invalidate();
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }
}
