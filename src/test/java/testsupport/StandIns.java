package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.pelnerel.accident.MainActivity;
import com.pelnerel.accident.R;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import s3.S3StandIn;
import webservice.WebServiceStandIn;

/**
 * Starts the web-service and S3 stand-ins once per test run, on a copy of the web service's data
 * that tests may edit, and points the app's address settings at them.
 */
public final class StandIns {
    /**
     * These fields are shared by every test in the JVM. Tests that edit files under data must
     * restore them, as AutoUpdateTest does after each test.
     */
    public static WebServiceStandIn web;
    public static S3StandIn s3;
    public static File data;

    private StandIns() {
    }

    /**
     * synchronized so that two concurrent first calls cannot both see web as null and start two
     * sets of servers. The properties after the if are rewritten with the same values on every
     * call, so a property a test changed is put back.
     */
    public static synchronized void start() throws Exception {
        if (web == null) {
            data = Files.createTempDirectory("webservice").toFile();
            copy(new File("stubs/data/webservice").toPath(), data.toPath());
            web = WebServiceStandIn.start(0, data);
            s3 = S3StandIn.start(0);
        }
        for (String portal : new String[]{"fleetportal", "fleetportal2", "portal", "portal2", "portal-one", "portal-two"}) {
            System.setProperty("accident." + portal + ".url", web.url());
        }
        System.setProperty("accident.probe.host", "127.0.0.1");
        System.setProperty("accident.probe.port", String.valueOf(web.port()));
        System.setProperty("accident.s3.endpoint", s3.endpoint());
    }

    /** Logs in through the launcher's company-code dialog, as a user does. */
    public static void login(MainActivity activity, String company, String pno, String password) throws InterruptedException {
        // After setup the dialog may not be attached yet, so this waits for the fragment tag
        // first. await never fails on timeout, so a dialog that never appears shows up as a null
        // error on the next line.
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("firstDialog") != null);
        View dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("firstDialog")).getView();
        ((EditText) dialog.findViewById(R.id.et_company)).setText(company);
        ((EditText) dialog.findViewById(R.id.username)).setText(pno);
        // The first click submits the company and user number, and the password row only becomes
        // visible after that. The second click submits the password, and login counts as finished
        // once the "login" preference turns true.
        dialog.findViewById(R.id.login).performClick();
        await(() -> dialog.findViewById(R.id.lyt_password).getVisibility() == View.VISIBLE);
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        dialog.findViewById(R.id.login).performClick();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        await(() -> preferences.getBoolean("login", false));
    }

    /** Runs the main looper until the condition holds, for at most about ten seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is tested before each pass. A pass is one idle plus 50 ms of sleep, so 200
        // passes give about 10 s of sleep plus idle time. On timeout the loop simply ends without
        // throwing.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // This idle runs even when the condition already held, so main-thread tasks posted by the
        // step that made it true are still flushed.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Files.walk yields a directory before its contents, so each directory is created before any
     * file inside it. The first path is from itself, which relativizes to an empty path and so
     * resolves to the existing to directory.
     */
    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            // The stream is adapted to an Iterable so it can be consumed inside
            // try-with-resources, which closes the directory handles the walk holds open.
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
