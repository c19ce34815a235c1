/*
 * Runs the app from its launcher entry inside Robolectric after StandIns.start and saves PNG
 * pictures of what is on screen. start loads the launch intent's activity class by reflection,
 * builds it through setup and calls shot. When the login property is set, it logs in through that
 * activity, which must then be a MainActivity because of the cast. runStartedServices then drains
 * the services the app queued, and shot draws the screen again. shot idles the main looper first,
 * then stacks every window by type onto one bitmap.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import com.pelnerel.accident.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import testsupport.StandIns;

/**
 * The start command: runs the app from the launcher the manifest declares, with the stand-ins
 * running, and draws its screen to target/start-1-first-screen.png. With -Dlogin=COMPANY/USER/PASSWORD
 * it logs in through that screen, runs the services the app starts, and draws the form list to
 * target/start-2-after-login.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-hdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        StandIns.start();
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent names the activity the manifest marks as launcher, so the test follows
        // the manifest rather than a fixed class.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup drives create, start, resume and visible, so the activity's window exists and has
        // a size when shot draws it.
        Activity first = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        shot("target/start-1-first-screen.png");
        System.out.println("START: first screen " + first.getClass().getName() + " in target/start-1-first-screen.png");

        // With no property the default is empty, and the whole login branch is skipped.
        String login = System.getProperty("login", "");
        if (!login.isEmpty()) {
            // The split limit of 3 keeps any further slashes inside the password: "C/U/p/q" gives
            // "C", "U" and "p/q".
            String[] user = login.split("/", 3);
            StandIns.login((MainActivity) first, user[0], user[1], user[2]);
            // Robolectric only records the services login starts; running them here lets their
            // work land before the second picture.
            runStartedServices(app);
            shot("target/start-2-after-login.png");
            System.out.println("START: logged in as " + user[1] + "; screen in target/start-2-after-login.png");
        }
    }

    /** Runs each service the app has started, one after another, as the system would. */
    @SuppressWarnings("unchecked")
    static void runStartedServices(Application app) throws Exception {
        // Capped at 40 intents, so services that keep starting one another cannot loop forever.
        for (int i = 0; i < 40; i++) {
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                // An empty queue may still be filled by work that finishes later, so the method
                // waits once; if none arrives, it returns.
                StandIns.await(() -> shadowOf(app).peekNextStartedService() != null);
                intent = shadowOf(app).getNextStartedService();
                if (intent == null) {
                    return;
                }
            }
            // Only explicit intents aimed at this app's package are run; others are taken off the
            // queue and dropped.
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                System.out.println("START: running " + type.getName());
                // Each service gets its own controller; start id 1 mimics the first start the
                // system would send.
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
            }
        }
    }

    /** Draws every window, the activity's and the dialogs over it, into one picture. */
    static void shot(String file) throws IOException {
        // Idling runs posted layout passes and dialog shows, so window sizes and visibility are
        // current.
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap picture = null;
        Canvas canvas = null;
        List<View> windows = new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
        // Sorting by window type draws the activity's base window first and dialogs over it; the
        // sort is stable, so windows of equal type keep their registration order.
        windows.sort(Comparator.comparingInt(window -> ((WindowManager.LayoutParams) window.getLayoutParams()).type));
        for (View window : windows) {
            if (window.getVisibility() != View.VISIBLE || window.getWidth() == 0) {
                continue;
            }
            // The first visible, laid-out window sets the picture size, and a white ground stands
            // under transparent areas.
            if (picture == null) {
                picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
                canvas = new Canvas(picture);
                canvas.drawColor(Color.WHITE);
            } else if ((((WindowManager.LayoutParams) window.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                // A window asking to dim what is behind it gets a translucent black layer drawn
                // under it first.
                canvas.drawColor(Color.argb(150, 0, 0, 0));
            }
            canvas.save();
            // Smaller windows are centred: a 400-pixel-wide dialog on a 480-pixel picture is
            // shifted 40 pixels right.
            canvas.translate((picture.getWidth() - window.getWidth()) / 2f, (picture.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument does not change the output.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
