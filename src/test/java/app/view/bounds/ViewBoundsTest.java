/*
 * A ColorDrawable has no intrinsic size, so the view's computed image rect must equal its content
 * rect, which is the area inside the padding.
 */
package app.view.bounds;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The image bounds of an ImageView whose drawable has no size of its own. */
@RunWith(RobolectricTestRunner.class)
public class ViewBoundsTest {

    @Test
    public void colourDrawableFillsTheContentBounds() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageView view = new ImageView(activity);
        view.setPadding(5, 5, 5, 5);
        view.setImageDrawable(new ColorDrawable(Color.RED));
        activity.setContentView(view);
        // Running the main looper lets layout happen, so the view has a size before its bounds are
        // computed.
        shadowOf(Looper.getMainLooper()).idle();

        ViewBounds bounds = ViewBounds.create();
        // compute fills the object made by create in place.
        ViewBounds.compute(bounds, view);
        assertEquals(bounds.contentRect, bounds.imageRect);
    }
}
