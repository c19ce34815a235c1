/*
 * Records touch strokes as paths and draws them over an optional earlier bitmap that is scaled to
 * fit. Touch events build the list of paths, and onDraw paints the bitmap first, then the paths.
 * getBitmap replays onDraw onto a white bitmap the size of the view, so the exported image matches
 * the screen. clear drops both the strokes and the bitmap.
 */
package view.generator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The signature pad of the ink screen: every finger stroke is kept as a path and drawn in black,
 * over the signature given before, if any. {@link #getBitmap()} gives them on white, or null while
 * there is nothing to give.
 */
public class TouchPaintView extends View {
    private final List<Path> strokes = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF frame = new RectF();
    private final Matrix fit = new Matrix();
    private Bitmap signature;

    public TouchPaintView(Context context) {
        this(context, null);
    }

    public TouchPaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // The width is four density-independent pixels, so on a density 2 screen the line is 8 px
        // wide.
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returning true for the down event is what keeps the rest of the gesture coming
                // to this view.
                Path stroke = new Path();
                stroke.moveTo(event.getX(), event.getY());
                strokes.add(stroke);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // A move or up event with no stroke begun is refused.
                if (strokes.isEmpty()) {
                    return false;
                }
                Path current = strokes.get(strokes.size() - 1);
                // Batched samples since the last event are added first, so a fast stroke keeps its
                // curve instead of cutting straight to the newest point.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    current.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                current.lineTo(event.getX(), event.getY());
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    /** The signature given before, drawn fitted to the pad until {@link #clear()}. */
    public void setBitmap(Bitmap signature) {
        this.signature = signature;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (signature != null) {
            frame.set(0, 0, getWidth(), getHeight());
            // CENTER keeps the aspect ratio: a 400x100 bitmap in an 800x400 pad scales by 2 to
            // 800x200, with 100 px left above and below.
            fit.setRectToRect(new RectF(0, 0, signature.getWidth(), signature.getHeight()), frame, Matrix.ScaleToFit.CENTER);
            canvas.drawBitmap(signature, fit, null);
        }
        for (Path stroke : strokes) {
            canvas.drawPath(stroke, paint);
        }
    }

    public Bitmap getBitmap() {
        // A view that has not been laid out yet has zero size, and createBitmap rejects a zero
        // dimension.
        if ((strokes.isEmpty() && signature == null) || getWidth() == 0 || getHeight() == 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A new ARGB_8888 bitmap starts transparent, so white is painted before the strokes.
        canvas.drawColor(Color.WHITE);
        onDraw(canvas);
        return bitmap;
    }

    public void clear() {
        strokes.clear();
        signature = null;
        invalidate();
    }
}
