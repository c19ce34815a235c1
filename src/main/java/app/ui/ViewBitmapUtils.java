/*
 * Renders a view into a new ARGB_8888 bitmap of the given size, laying the view out at that size
 * first so it draws within those bounds.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public class ViewBitmapUtils {

    public static Bitmap createBitmapFromView(View view,int width,int height)
    {
        Bitmap bitmap = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        view.layout(0, 0, width, height);
        view.draw(canvas);

        return bitmap;
    }
}
