/*
 * Checks the map question of an assessment: with a location fix present, the capture button opens
 * EditMapImageFragment, which loads one static map image from a local HTTP server; the user picks
 * an icon and draws free hand, and Save stores the drawing as the question's answer. staticMaps()
 * serves the map and points the app at it through a system property, menu() fires options items,
 * and the test samples pixels of the saved image to tell line, icon and map apart.
 */
package media;

import static media.MediaFixture.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.pelnerel.accident.AssessmentActivity;
import com.pelnerel.accident.EditMapImageFragment;
import com.pelnerel.accident.R;
import com.pelnerel.accident.softobiz.model.Option;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import testsupport.StandIns;

/** The map question: the snapshot of the scene, drawn on over the static map and saved. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest {

    /** A static-map server on this machine that answers every request with a yellow map. */
    static HttpServer staticMaps(List<String> requests) throws Exception {
        // The map is built once as an 800x800 solid yellow PNG, so any map pixel not drawn over
        // reads as yellow.
        Bitmap map = Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888);
        map.eraseColor(Color.YELLOW);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        map.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system pick a free port on the loopback address; the real port is read
        // back for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/staticmap", exchange -> {
            // Each query string is recorded so the test can count requests and check the centre
            // and zoom asked for.
            requests.add(exchange.getRequestURI().getQuery());
            // The declared length is the exact PNG size, and try-with-resources closes the body,
            // which ends the exchange.
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png.toByteArray());
            }
        });
        server.start();
        // Callers must stop the server and clear this property, as the test does in finally.
        System.setProperty("accident.staticmap.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/staticmap");
        return server;
    }

    static void menu(AssessmentActivity activity, int id, String title) {
        // Builds a menu item with the given id and title and hands it to the activity as an
        // options-menu selection.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(id).setTitle(title));
        idle();
    }

    @Test
    public void savedDrawingOnTheSceneMapBecomesTheMapAnswer() throws Exception {
        // Both location permissions are granted before the assessment opens, so the map question
        // can read the simulated fix.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        List<String> requests = new ArrayList<>();
        HttpServer server = staticMaps(requests);
        try {
            MediaFixture.newAssessment();
            AssessmentActivity activity = MediaFixture.openGroup(0).get();
            activity.showQuestion(3, false, false);
            idle();
            // Fix at latitude 51.5, longitude -0.12; the map request formats these to five
            // decimals as 51.50000,-0.12000.
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(51.5);
            fix.setLongitude(-0.12);
            shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
            idle();
            activity.findViewById(R.id.img_Capture).performClick();
            StandIns.await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.item_detail_container) instanceof EditMapImageFragment);
            View progress = activity.findViewById(R.id.progressMapImage);
            // progressMapImage turning GONE marks the map image as loaded; by then exactly one
            // request has reached the server.
            StandIns.await(() -> progress.getVisibility() == View.GONE);
            assertEquals(1, requests.size());
            assertTrue(requests.get(0).startsWith("center=51.50000,-0.12000&zoom=19"));

            ((ViewGroup) activity.findViewById(R.id.icons_layout)).getChildAt(3).performClick();
            View map = activity.findViewById(R.id.accidentMapView);
            MediaFixture.stroke(map, 50, 50);
            menu(activity, R.id.actionPencil, "Free Hand");
            // In free hand mode a stroke from 10,10 to 200,200 passes through 100,100, the pixel
            // later expected to be red.
            MediaFixture.stroke(map, 10, 10, 200, 200);
            menu(activity, R.id.actionSave, "Save");

            Option answer = MediaFixture.answer(activity, "OPS-1-4").getMformOption().iterator().next();
            // The option holds two images, and the first is decoded as the saved drawing.
            assertEquals(2, answer.getImages().size());
            Bitmap drawing = MediaFixture.decode(answer.getImages().get(0));
            // Three samples: (100,100) on the drawn line, the centre where the icon is expected,
            // and (30,150) away from both, which should still show the map.
            int line = drawing.getPixel(100, 100), sticker = drawing.getPixel(drawing.getWidth() / 2, drawing.getHeight() / 2), ground = drawing.getPixel(30, 150);
            assertTrue(Color.red(line) > 200 && Color.green(line) < 80);
            assertTrue(Color.blue(sticker) > Color.red(sticker));
            // Yellow means high red and green with low blue.
            assertTrue(Color.red(ground) > 200 && Color.green(ground) > 200 && Color.blue(ground) < 80);
        } finally {
            // Stopping with no delay and clearing the property in finally keeps later tests from
            // reaching a stopped server.
            server.stop(0);
            System.clearProperty("accident.staticmap.url");
        }
    }
}
