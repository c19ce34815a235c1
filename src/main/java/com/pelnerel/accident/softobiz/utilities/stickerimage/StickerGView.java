/*
 * Moves, scales and rotates the sticker through its own translation, scale and rotation
 * properties, so its parent needs no layout changes. Each down is hit-tested against the drawn
 * image rect, not the view bounds. A miss reports onCancel and declines the gesture, so views
 * below can take it. A hit on the delete handle reports onDeleteClick. Any other hit brings the
 * sticker to the front and reports onTop, then onEdit. The gesture math runs on events transformed
 * into the parent's frame.
 */
package com.pelnerel.accident.softobiz.utilities.stickerimage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;

import app.gesture.QuickScaleDetector;
import app.gesture.RotationDetector;
import app.view.bounds.ViewBounds;

/**
 * A sticker on the seat or scene map image. Its view may span the whole editor, but only touches
 * on its image belong to it: one finger moves it, a pinch scales it and a two-finger turn rotates
 * it. While in edit, its background is drawn behind the image only, and the red handle at the
 * image's top-left corner deletes it.
 */
public class StickerGView extends AppCompatImageView implements ScaleGestureDetector.OnScaleGestureListener,
        RotationDetector.RotationListener {
    private static final float MIN_SCALE = 0.3f;
    private static final float MAX_SCALE = 5f;

    /**
     * A reused rect holding the image area in view coordinates, refilled by imageRect() on each
     * draw and each touch down. handleRadius reads its last value, so imageRect() must run first.
     */
    private final RectF imageRect = new RectF();
    private final ViewBounds bounds = ViewBounds.create();
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final QuickScaleDetector scaleDetector;
    private final RotationDetector rotationDetector;
    private OperationListener operationListener;
    private Drawable highlight;
    private boolean inEdit = true;
    private boolean dragging;
    private float lastX;
    private float lastY;

    public interface OperationListener {
        void onDeleteClick();

        void onEdit(StickerGView sticker);

        void onTop(StickerGView sticker);

        void onCancel();
    }

    public StickerGView(Context context) {
        super(context);
        scaleDetector = new QuickScaleDetector(context, this);
        rotationDetector = new RotationDetector(context, this);
        handlePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setOperationListener(OperationListener operationListener) {
        this.operationListener = operationListener;
    }

    public void setInEdit(boolean inEdit) {
        this.inEdit = inEdit;
        invalidate();
    }

    @Override
    public void setBackground(Drawable background) {
        // The drawable is kept here instead of being passed to View, so onDraw can draw it behind
        // the image rect only; the view itself gets no background.
        highlight = background;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A sticker sized to match the whole editor is shown centred at its own size and shrunk
        // only when too large; otherwise, its image is fitted to the view.
        boolean spansEditor = getLayoutParams() != null && getLayoutParams().width == ViewGroup.LayoutParams.MATCH_PARENT;
        setScaleType(spansEditor ? ScaleType.CENTER_INSIDE : ScaleType.FIT_CENTER);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (oldw > 0 && oldh > 0) {
            // Shifts by half the size change so the centre stays in place on screen; for example,
            // shrinking from 400 to 300 wide adds 50 to the translation.
            setTranslationX(getTranslationX() + (oldw - w) / 2f);
            setTranslationY(getTranslationY() + (oldh - h) / 2f);
        }
    }

    private RectF imageRect() {
        imageRect.setEmpty();
        if (getDrawable() != null) {
            ViewBounds.compute(bounds, this);
            // The offset by the view rect's top-left corner puts the image rect relative to this
            // view.
            imageRect.set(bounds.imageRect);
            imageRect.offset(-bounds.viewRect.left, -bounds.viewRect.top);
        }
        return imageRect;
    }

    private float handleRadius() {
        // At most 12 dp, and never more than a third of the image's shorter side; a 30 px wide
        // image gets a radius of 10.
        return Math.min(12 * getResources().getDisplayMetrics().density, Math.min(imageRect.width(), imageRect.height()) / 3);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        RectF rect = imageRect();
        if (inEdit && highlight != null) {
            highlight.setBounds((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);
            highlight.draw(canvas);
        }
        super.onDraw(canvas);
        if (inEdit) {
            float radius = handleRadius();
            float cx = rect.left + radius;
            float cy = rect.top + radius;
            handlePaint.setColor(Color.RED);
            canvas.drawCircle(cx, cy, radius, handlePaint);
            handlePaint.setColor(Color.WHITE);
            // Two white diagonals, each reaching half the radius from the centre, form an X inside
            // the red circle.
            canvas.drawLine(cx - radius / 2, cy - radius / 2, cx + radius / 2, cy + radius / 2, handlePaint);
            canvas.drawLine(cx - radius / 2, cy + radius / 2, cx + radius / 2, cy - radius / 2, handlePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            RectF rect = imageRect();
            if (!rect.contains(event.getX(), event.getY())) {
                if (operationListener != null) {
                    operationListener.onCancel();
                }
                return false;
            }
            float radius = handleRadius();
            // Tests the touch against the handle circle at the image's top-left corner, and only
            // while in edit, so a sticker that is not in edit cannot be deleted by touch.
            if (inEdit && Math.hypot(event.getX() - rect.left - radius, event.getY() - rect.top - radius) <= radius) {
                if (operationListener != null) {
                    operationListener.onDeleteClick();
                }
                return true;
            }
            bringToFront();
            if (operationListener != null) {
                operationListener.onTop(this);
                operationListener.onEdit(this);
            }
        }
        // Using local coordinates would feed the view's own translation, scale and rotation back
        // into the next delta. The copy, transformed by the view's matrix, is in the parent's
        // frame, and it is recycled at the end.
        MotionEvent inParent = MotionEvent.obtain(event);
        inParent.transform(getMatrix());
        scaleDetector.onTouchEvent(inParent);
        rotationDetector.onTouchEvent(inParent);
        int action = inParent.getActionMasked();
        // Only a single-finger move outside a pinch drags. Any other event resets dragging, which
        // is true only right after a down, so the next move starts from a recorded point.
        if (action == MotionEvent.ACTION_MOVE && inParent.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
            if (dragging) {
                setTranslationX(getTranslationX() + inParent.getX() - lastX);
                setTranslationY(getTranslationY() + inParent.getY() - lastY);
            }
            dragging = true;
        } else {
            dragging = action == MotionEvent.ACTION_DOWN;
        }
        lastX = inParent.getX();
        lastY = inParent.getY();
        inParent.recycle();
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Clamps the new scale, not the factor: at scale 4, a factor of 1.5 gives 6, which is set
        // to 5.
        float scale = Math.max(MIN_SCALE, Math.min(getScaleX() * detector.getScaleFactor(), MAX_SCALE));
        setScaleX(scale);
        setScaleY(scale);
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    @Override
    public boolean onRotateBegin(RotationDetector rotationDetector) {
        return true;
    }

    @Override
    public boolean onRotate(RotationDetector rotationDetector) {
        // Adds the detector's reported delta to the current rotation, so turns add up across
        // gestures.
        setRotation(getRotation() + rotationDetector.getRotationDelta());
        return true;
    }

    @Override
    public void onRotateEnd(RotationDetector rotationDetector) {
    }
}
