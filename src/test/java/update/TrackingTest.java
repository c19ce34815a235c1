/*
 * Exercises live tracking with Robolectric's location shadow and the Firebase database. The
 * @Before step signs in, turns tracking on, grants location permissions, enables GPS and clears
 * the ACME node, so the list sizes start from zero. The tests follow location fixes into
 * userLocations, check job 7002 and the restart broadcast, cover the boot and job restart paths,
 * and record GPS on and off changes.
 */
package update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.google.firebase.database.FirebaseDatabase;
import com.pelnerel.accident.LiveTracking.BootReceiver;
import com.pelnerel.accident.LiveTracking.CheckStopServiceReciever;
import com.pelnerel.accident.LiveTracking.GpsStatus;
import com.pelnerel.accident.LiveTracking.GpsStatusReceiver;
import com.pelnerel.accident.LiveTracking.LocationModel;
import com.pelnerel.accident.LiveTracking.TrackerJobService;
import com.pelnerel.accident.LiveTracking.TrackerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    Application app;
    SharedPreferences preferences;
    LocationManager locations;

    @Before
    public void trackingOn() {
        app = RuntimeEnvironment.getApplication();
        preferences = PreferenceManager.getDefaultSharedPreferences(app);
        preferences.edit().putString("WebSiteURL", "http://www.fleetportal.example/ACME/Website").putString("supervisorId", "S100")
                .putBoolean("login", true).putBoolean("liveTracking", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // This static flag outlives a single test, so it is reset here.
        GpsStatusReceiver.GPS_STATUS = true;
        FirebaseDatabase.getInstance().getReference("accident/ACME").setValue(null);
    }

    @Test
    public void trackingOnSendsTheLocationToTheTrackingPathAndOffStops() {
        ServiceController<TrackerService> tracker = Robolectric.buildService(TrackerService.class).create().startCommand(0, 1);
        fix(40.5, -74.25);
        // The stored value reads back as a list of LocationModel, one element per fix sent.
        List<?> sent = (List<?>) FirebaseDatabase.getInstance().getReference("accident/ACME/userLocations/S100").getValue();
        assertEquals(1, sent.size());
        assertEquals(40.5, ((LocationModel) sent.get(0)).getLatitude(), 0);
        assertEquals("S100", ((LocationModel) sent.get(0)).getUserId());
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        assertNotNull(jobs.getPendingJob(7002));

        // Tracking is turned off before the service is destroyed. The destroy then cancels job
        // 7002 and sends no restart broadcast, and a later fix is not stored, so the count stays
        // 1.
        preferences.edit().putBoolean("liveTracking", false).commit();
        tracker.destroy();
        assertNull(jobs.getPendingJob(7002));
        fix(41.5, -74.25);
        assertEquals(1, ((List<?>) FirebaseDatabase.getInstance().getReference("accident/ACME/userLocations/S100").getValue()).size());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    @Test
    public void trackingStartsAgainWhileOnAfterAStopABootOrTheCheckJob() {
        // Destroying the service while tracking is on broadcasts an explicit intent to
        // CheckStopServiceReciever. The test delivers that intent by calling onReceive directly.
        Robolectric.buildService(TrackerService.class).create().destroy();
        Intent stopped = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(CheckStopServiceReciever.class.getName(), stopped.getComponent().getClassName());
        new CheckStopServiceReciever().onReceive(app, stopped);
        assertStarted(TrackerService.class);

        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertStarted(TrackerService.class);

        // onStartJob returns false, so the job keeps no work running, yet it still starts
        // TrackerService.
        assertFalse(Robolectric.buildService(TrackerJobService.class).create().get().onStartJob(null));
        assertStarted(TrackerService.class);

        // With tracking off, neither a boot nor the job starts anything. The queue is empty
        // because assertStarted already consumed each earlier start.
        preferences.edit().putBoolean("liveTracking", false).commit();
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Robolectric.buildService(TrackerJobService.class).create().get().onStartJob(null);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void gpsTurnedOffAndOnIsRecordedOncePerChange() {
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        // The extra PROVIDERS_CHANGED broadcast comes while GPS is still off. Exactly two entries
        // mean a repeated off state is not written again.
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(Looper.getMainLooper()).idle();
        List<?> changes = (List<?>) FirebaseDatabase.getInstance().getReference("accident/ACME/allUserGpsStatus/S100").getValue();
        assertEquals(2, changes.size());
        assertFalse(((GpsStatus) changes.get(0)).isGpsStatus());
        assertTrue(((GpsStatus) changes.get(1)).isGpsStatus());
    }

    void fix(double latitude, double longitude) {
        // Moves the main looper clock on two minutes before each fix. The fix carries the current
        // wall time and elapsed realtime, and the idle after it delivers listener callbacks and
        // database writes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void assertStarted(Class<?> service) {
        // Consumes the next started intent, so each call checks a new start.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(service.getName(), started.getComponent().getClassName());
    }
}
