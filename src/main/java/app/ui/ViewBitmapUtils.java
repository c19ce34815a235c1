package app.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public class ViewBitmapUtils {

    public static Bitmap createBitmapFromView(View view,int width,int height)
    {
        Bitmap b = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);

        // Sets the view's bounds to the bitmap size before drawing into it.
        view.layout(0, 0, width, height);
        view.draw(c);

        return b;
    }
}
