package app.view.bounds;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import java.util.regex.Pattern;

/**
 * Screen coordinates of a view: the whole view, its content without padding, its visible part
 * and, for an {@link ImageView}, the estimated bounds of the drawn image.
 */
public class ViewBounds
{
    /**
     * The separator used of the debug string
     */
    private static final Pattern separatorPattern = Pattern.compile("#");

    /**
     * An offset buffer for the screen-relative view position.
     */
    private static final int[] locationBuffer = new int[2];

    /**
     * A projection matrix host for {@link ImageView#getImageMatrix()}.
     */
    private static final Matrix scaleMatrix = new Matrix();

    /**
     * The temporary RectF used to perform projections to and from the {@link #scaleMatrix}.
     */
    private static final RectF tempSrcRect = new RectF();

    /**
     * The temporary RectF used to perform projections to and from the {@link #scaleMatrix}.
     */
    private static final RectF tempDstRect = new RectF();

    /**
     * The temporary Rect used to determine if the bounds have changed.
     */
    private static final Rect previousRect = new Rect();

    /**
     * The bounds of the view on screen.
     */
    public final Rect viewRect = new Rect();

    /**
     * The bounds of the view on screen, minus padding.
     */
    public final Rect contentRect = new Rect();

    /**
     * The portion of the view bounds that is currently visible, in screen coordinates.
     */
    public final Rect visibleRect = new Rect();

    /**
     * The bounds of the image (i.e. drawable dimensions scaled by the projection matrix).
     */
    public final Rect imageRect = new Rect();

    /**
     * Sets all rectangles of the given bounds to a one pixel square at the given point.
     *
     * @param bounds The bounds to update.
     * @param point  The point.
     */
    public static void setPoint(@NonNull ViewBounds bounds, @NonNull Point point)
    {
        // A one pixel square keeps every rectangle non-empty.
        bounds.viewRect.set(point.x, point.y, point.x + 1, point.y + 1);
        bounds.contentRect.set(bounds.viewRect);
        bounds.visibleRect.set(bounds.viewRect);
        bounds.imageRect.set(bounds.viewRect);
    }

    /**
     * Instances come only from create().
     */
    private ViewBounds()
    {
    }

    /**
     * Uses the static buffers and matrix shared by all instances, so it must run on the UI thread.
     * Returns true only when viewRect differs from its previous value.
     */
    private boolean updateRects(@NonNull View view)
    {
        // The rectangles keep their old values and no change is reported.
        if (view.getWindowToken() == null)
        {
            // The view has not been attached.
            return false;
        }

        // Remember the previous bounds, maybe they have not changed.
        previousRect.set(viewRect);

        // Update the view bounds.
        view.getLocationOnScreen(locationBuffer);
        viewRect.set(0, 0, view.getWidth(), view.getHeight());
        // Example: a 100x50 view at screen (10, 20) gives (10, 20, 110, 70).
        viewRect.offset(locationBuffer[0], locationBuffer[1]);

        // Update the content bounds (view bounds without padding).
        contentRect.set(
                view.getPaddingLeft(),
                view.getPaddingTop(),
                view.getWidth() - view.getPaddingRight(),
                view.getHeight() - view.getPaddingBottom());
        // Example: the same view with 5 px padding on each side gives (15, 25, 105, 65).
        contentRect.offset(locationBuffer[0], locationBuffer[1]);

        // Update the visible portion of the view.
        if (!view.getGlobalVisibleRect(visibleRect))
        {
            // Nothing is visible: fall back to a one pixel rectangle at the view's center.
            visibleRect.set(viewRect.centerX(), viewRect.centerY(), viewRect.centerX() + 1, viewRect.centerY() + 1);
        }

        // Update the image bounds.
        if (view instanceof ImageView)
        {
            final ImageView imageView = (ImageView) view;
            final Drawable drawable = imageView.getDrawable();

            if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0)
            {
                // Unavailable information is supplied by the content bounds. A drawable without
                // an intrinsic size fills them, as ImageView draws it.
                imageRect.set(contentRect);
            }
            else
            {
                final int drawableWidth = drawable.getIntrinsicWidth();
                final int drawableHeight = drawable.getIntrinsicHeight();

                // Here we try to simulate the best matrix for the projection.
                // It is possible that we will not get the exact result when using
                // non-standard matrix however in most instances we could get the same result.
                final ImageView.ScaleType scaleType = imageView.getScaleType();
                // ImageView places the drawable inside its padding, so the projection uses the
                // content size, not the view size.
                final int contentWidth = contentRect.width();
                final int contentHeight = contentRect.height();

                // Apply the base scale to the scale matrix.
                ScaleMatrixHelper.applyScale(
                        scaleType,
                        drawableWidth, drawableHeight,
                        contentWidth, contentHeight,
                        imageView.getImageMatrix(),
                        scaleMatrix);

                // Project the rectangle of the drawable to estimate the rendered bounds.
                tempSrcRect.set(0, 0, drawableWidth, drawableHeight);
                // mapRect gives the axis-aligned bounds of the mapped rectangle. The int casts
                // below truncate toward zero, so -50.7 becomes -50.
                scaleMatrix.mapRect(tempDstRect, tempSrcRect);

                // Move the projected rectangle into screen coordinates, relative to the content bounds.
                imageRect.left = contentRect.left + (int) tempDstRect.left;
                imageRect.top = contentRect.top + (int) tempDstRect.top;
                imageRect.right = contentRect.left + (int) tempDstRect.right;
                imageRect.bottom = contentRect.top + (int) tempDstRect.bottom;
            }
        }
        else
        {
            // Unavailable information is supplied by the content bounds.
            imageRect.set(contentRect);
        }

        // Only viewRect is compared. A change in padding, visibility or image alone returns false
        // and is not reported by the listener.
        return !previousRect.equals(viewRect);
    }


    /**
     * Gets the debug string from the bounds.
     *
     * @return An instance of a string.
     */
    public String toDebugString()
    {
        // Joins the four flattened rectangles with "#". The pattern only supplies the separator
        // string.
        return TextUtils.join(separatorPattern.pattern(), new String[]
                {
                        viewRect.flattenToString(),
                        contentRect.flattenToString(),
                        visibleRect.flattenToString(),
                        imageRect.flattenToString(),
                });
    }

    /**
     * Creates a view bounds object with empty rectangles.
     *
     * @return An instance of the view bounds.
     */
    public static ViewBounds create()
    {
        return new ViewBounds();
    }

    /**
     * Computes the view bounds rectangles.
     *
     * @param bounds The view bounds to be filled with the rectangles.
     * @param view   The view to be used as the reference for the rectangles.
     * @return Whether the view bounds have changed.
     */
    public static boolean compute(@NonNull ViewBounds bounds, @NonNull View view)
    {
        return bounds.updateRects(view);
    }
}
