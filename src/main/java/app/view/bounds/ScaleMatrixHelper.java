/*
 * Rebuilds the matrix an ImageView would use to place a drawable of a given size inside a content
 * area of a given size. The three CENTER types are computed by hand, the FIT types go through
 * Matrix.setRectToRect, and any other type copies the supplied current matrix.
 */
package app.view.bounds;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.widget.ImageView;

class ScaleMatrixHelper
{
    /**
     * Scratch rectangles for setRectToRect, reused by every call instead of allocated.
     */
    private static final RectF srcRect = new RectF();
    private static final RectF dstRect = new RectF();

    static void applyScale(
            ImageView.ScaleType scaleType,
            int drawableWidth,
            int drawableHeight,
            int viewWidth,
            int viewHeight,
            Matrix currentMatrix,
            Matrix outputMatrix)
    {
        if (ImageView.ScaleType.CENTER == scaleType)
        {
            // No scaling, only centering: a 100x50 drawable in a 200x200 view is shifted by (50,
            // 75).
            outputMatrix.setTranslate(0.5f * (viewWidth - drawableWidth), 0.5f * (viewHeight - drawableHeight));
        }
        else if (ImageView.ScaleType.CENTER_CROP == scaleType)
        {
            final float scale;
            float dx = 0, dy = 0;

            // Compares aspect ratios by cross-multiplying. A 200x100 drawable in a 100x100 view is
            // wider (20000 > 10000), so it scales by height to 1.0 and dx = -50 crops both sides.
            if (drawableWidth * viewHeight > viewWidth * drawableHeight)
            {
                scale = (float) viewHeight / (float) drawableHeight;
                dx = (viewWidth - drawableWidth * scale) * 0.5f;
            }
            else
            {
                scale = (float) viewWidth / (float) drawableWidth;
                dy = (viewHeight - drawableHeight * scale) * 0.5f;
            }

            outputMatrix.setScale(scale, scale);
            outputMatrix.postTranslate(dx, dy);
        }
        else if (ImageView.ScaleType.CENTER_INSIDE == scaleType)
        {
            final float scale;
            final float dx;
            final float dy;

            // Never enlarges: 50x50 in 100x100 keeps scale 1 and is offset by 25; 400x200 shrinks
            // by min(0.25, 0.5) = 0.25 and centers with dy = 25.
            if (drawableWidth <= viewWidth && drawableHeight <= viewHeight)
            {
                scale = 1.0f;
            }
            else
            {
                scale = Math.min((float) viewWidth / (float) drawableWidth, (float) viewHeight / (float) drawableHeight);
            }

            dx = (viewWidth - drawableWidth * scale) * 0.5f;
            dy = (viewHeight - drawableHeight * scale) * 0.5f;

            outputMatrix.setScale(scale, scale);
            outputMatrix.postTranslate(dx, dy);
        }
        else
        {
            final Matrix.ScaleToFit scaleToFit = toScaleToFit(scaleType);

            if (scaleToFit == null)
            {
                // MATRIX, or any type without a ScaleToFit counterpart, keeps the image's own
                // matrix unchanged.
                outputMatrix.set(currentMatrix);
            }
            else
            {
                srcRect.set(0, 0, drawableWidth, drawableHeight);
                dstRect.set(0, 0, viewWidth, viewHeight);
                outputMatrix.setRectToRect(srcRect, dstRect, scaleToFit);
            }
        }
    }


    private static Matrix.ScaleToFit toScaleToFit(ImageView.ScaleType scaleType)
    {
        switch (scaleType)
        {
            case FIT_XY:
                return Matrix.ScaleToFit.FILL;

            case FIT_START:
                return Matrix.ScaleToFit.START;

            case FIT_CENTER:
                return Matrix.ScaleToFit.CENTER;

            case FIT_END:
                return Matrix.ScaleToFit.END;

            default:
                return null;
        }
    }

}
