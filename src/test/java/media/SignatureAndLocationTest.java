/*
 * Exercises PreAssessment's signature and driver location rows, and the two map screens. Before
 * each test, location permissions are granted, a GPS fix is simulated, a fresh assessment is
 * prepared and PreAssessment is built. Rows are found by the type of the SupervisorDetails in
 * their tag. sign and pickOnMap start the child activity from the intent the row requested and
 * drive it. They then pass its result code and intent back with receiveResult, because Robolectric
 * does not link the activities. Private MapDragActivity fields are read by reflection.
 */
package media;

import static media.MediaFixture.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.pelnerel.accident.InkInputActivity;
import com.pelnerel.accident.MapActivity;
import com.pelnerel.accident.MapDragActivity;
import com.pelnerel.accident.PreAssessment;
import com.pelnerel.accident.R;
import com.pelnerel.accident.softobiz.model.SupervisorDetails;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Locale;

import testsupport.StandIns;

/** The pre-assessment's ink row (signature) and driver_map row (driver's location). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignatureAndLocationTest {
    /**
     * Built in openPreAssessment; the permission test replaces it with one built after permissions
     * are denied.
     */
    PreAssessment pre;

    @Before
    public void openPreAssessment() throws Exception {
        // Permissions and the simulated fix must be in place before PreAssessment is built, so its
        // location lookup sees them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5034);
        fix.setLongitude(-0.1276);
        // The simulated fix becomes the provider's last known location, which the marker start
        // point and MapActivity's result are expected to match.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        MediaFixture.newAssessment();
        pre = Robolectric.buildActivity(PreAssessment.class).setup().get();
        // Waits for the signature row, since the rows are not in place when setup returns.
        StandIns.await(() -> row("signature") != null);
    }

    View row(String type) {
        // Searches the row container for a view whose tag is a SupervisorDetails of the given
        // type, and returns null if there is none.
        return MediaFixture.find(pre.findViewById(R.id.lyt_container),
                view -> view.getTag() instanceof SupervisorDetails && ((SupervisorDetails) view.getTag()).getType().equals(type));
    }

    /** Opens the ink screen from the signature row, lets the user act on it and returns its result. */
    InkInputActivity sign(float... stroke) {
        row("signature").performClick();
        ShadowActivity.IntentForResult request = shadowOf(pre).getNextStartedActivityForResult();
        InkInputActivity ink = Robolectric.buildActivity(InkInputActivity.class, request.intent).setup().get();
        // With no points no touch is sent, so Save is pressed on an untouched canvas.
        if (stroke.length > 0) MediaFixture.stroke(ink.findViewById(R.id.paintViewInkInput), stroke);
        ink.onOptionsItemSelected(new RoboMenuItem(R.id.itemSave));
        shadowOf(pre).receiveResult(request.intent, shadowOf(ink).getResultCode(), shadowOf(ink).getResultIntent());
        return ink;
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, so the field must be declared there
        // and not inherited, or NoSuchFieldException is thrown.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void signatureDrawnOnTheInkScreenComesBackToItsRowAndReopensThere() {
        // The first segment runs from (20,20) to (120,80), so y = 20 + 0.6(x - 20), giving (70,50)
        // on the line. That point must be dark, while (70,10), off the line, must stay bright.
        sign(20, 20, 120, 80, 200, 30);
        assertTrue(pre.signed);
        Bitmap shown = ((BitmapDrawable) ((ImageView) row("signature")).getDrawable()).getBitmap();
        assertTrue(Color.red(shown.getPixel(70, 50)) < 60);
        assertTrue(Color.red(shown.getPixel(70, 10)) > 200);

        // Opening the ink screen again and saving with no new stroke keeps signed true, unlike the
        // empty case in the next test.
        sign();
        assertTrue(pre.signed);
    }

    @Test
    public void emptySignatureIsRefused() {
        sign();
        assertFalse(pre.signed);
        // Saving an untouched canvas must show this toast and leave the row without a drawable.
        assertEquals("No Sign Image", ShadowToast.getTextOfLatestToast());
        assertEquals(null, ((ImageView) row("signature")).getDrawable());
    }

    /** Picks the point on the map screen the location row opens, with the address the geocoder gives. */
    Dialog pickOnMap(LatLng point, String street) throws Exception {
        row("driver_loc").performClick();
        ShadowActivity.IntentForResult request = shadowOf(pre).getNextStartedActivityForResult();
        // The activity is only created and started here, so the geocoder field exists and can be
        // primed before postCreate and resume run the address lookup.
        ActivityController<MapDragActivity> controller = Robolectric.buildActivity(MapDragActivity.class, request.intent).create().start();
        MapDragActivity drag = controller.get();
        Address address = new Address(Locale.UK);
        address.setAddressLine(0, street);
        address.setLocality("London");
        address.setAdminArea("England");
        address.setCountryName("United Kingdom");
        // From here on, the shadow geocoder answers getFromLocation with this single address.
        shadowOf((Geocoder) field(drag, "geocoder")).setFromLocation(Collections.singletonList(address));
        controller.postCreate(null).resume().visible();
        Marker marker = (Marker) field(drag, "marker");
        // Waits until the lookup has set the marker title. The marker is expected to start at the
        // simulated fix's latitude.
        StandIns.await(() -> marker.getTitle().startsWith(street));
        assertEquals(51.5034, marker.getPosition().latitude, 1e-9);
        // The array captures the map from the callback. The next line reads it at once, so the
        // callback must already have run by then.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) drag.getSupportFragmentManager().findFragmentById(R.id.location_map)).getMapAsync(ready -> map[0] = ready);
        // Moves the marker to the picked point; the saved coordinates must come from this point
        // and not from the initial fix.
        map[0].dragMarker(marker, point);
        idle();
        drag.findViewById(R.id.save).performClick();
        // Save shows a dialog. The result is forwarded only when the dialog is dismissed, so the
        // row updates after Continue or Edit closes it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.setOnDismissListener(closed -> shadowOf(pre).receiveResult(request.intent, shadowOf(drag).getResultCode(), shadowOf(drag).getResultIntent()));
        return dialog;
    }

    @Test
    public void driverLocationPickedOnTheMapFillsTheLocationRow() throws Exception {
        pickOnMap(new LatLng(51.5035, -0.1278), "10 Downing Street").findViewById(R.id.btn_Continue).performClick();
        idle();
        TextView locationRow = (TextView) row("driver_loc");
        // The expected row text joins the address line, locality, admin area and country exactly
        // as written here, spacing included.
        assertEquals("10 Downing Street  London England United Kingdom", locationRow.getText().toString());
        SupervisorDetails details = (SupervisorDetails) locationRow.getTag();
        assertEquals("51.5035", details.getLocation().getLatitute());
        assertEquals("-0.1278", details.getLocation().getLongitute());
        // The saved coordinates are the dragged point. Taking the geocoded address unchanged
        // leaves addressUpdated "False".
        assertEquals("False", details.getAddressUpdated());
    }

    @Test
    public void addressEditedBeforeReturningIsMarkedUpdated() throws Exception {
        Dialog dialog = pickOnMap(new LatLng(51.5035, -0.1278), "10 Downing Street");
        dialog.findViewById(R.id.btn_Edit).performClick();
        ((EditText) dialog.findViewById(R.id.et_address)).setText("");
        // With the address field cleared, Edit must not close the dialog. Only after non-empty
        // text does the third click dismiss it and fill the row.
        dialog.findViewById(R.id.btn_Edit).performClick();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.et_address)).setText("Whitehall, London");
        dialog.findViewById(R.id.btn_Edit).performClick();
        idle();
        TextView locationRow = (TextView) row("driver_loc");
        assertEquals("Whitehall, London", locationRow.getText().toString());
        // The row then shows the typed text and is marked "True" as edited.
        assertEquals("True", ((SupervisorDetails) locationRow.getTag()).getAddressUpdated());
    }

    @Test
    public void withoutLocationPermissionTheLocationRowAsksEachTimeInsteadOfOpeningTheMap() throws Exception {
        // Permissions are denied before a new PreAssessment is built, replacing the one from
        // openPreAssessment.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        pre = Robolectric.buildActivity(PreAssessment.class).setup().get();
        StandIns.await(() -> row("driver_loc") != null);
        // The request made while the screen was starting. Clicking the row must then start a
        // permission request, not the map, and record a new request.
        ShadowActivity.PermissionsRequest asked = shadowOf(pre).getLastRequestedPermission();
        row("driver_loc").performClick();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(pre).getNextStartedActivityForResult().intent.getAction());
        assertNotSame(asked, shadowOf(pre).getLastRequestedPermission());

        asked = shadowOf(pre).getLastRequestedPermission();
        // Even after a denial, the next click asks again rather than opening the map.
        pre.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        row("driver_loc").performClick();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(pre).getNextStartedActivityForResult().intent.getAction());
        assertNotSame(asked, shadowOf(pre).getLastRequestedPermission());
    }

    @Test
    public void mapScreenWithoutLocationPermissionAsksForItAndStillOffersTheMarker() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Built directly with a row tag of 3. The marker must still be created, and coarse
        // location must be the first permission requested.
        MapDragActivity drag = Robolectric.buildActivity(MapDragActivity.class, new Intent().putExtra("tag", 3)).setup().get();
        idle();
        assertNotNull(field(drag, "marker"));
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(drag).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void mapActivityReturnsTheLastKnownPointWithTheRowItWasGiven() {
        // MapActivity must return the row tag it was given (4) and the simulated fix's coordinates
        // as strings.
        MapActivity map = Robolectric.buildActivity(MapActivity.class, new Intent().putExtra("tag", 4)).setup().get();
        map.findViewById(R.id.save).performClick();
        Intent result = shadowOf(map).getResultIntent();
        assertNotNull(result);
        assertEquals(4, result.getIntExtra("tag", 0));
        assertEquals("51.5034", result.getStringExtra("latitude"));
        assertEquals("-0.1276", result.getStringExtra("longitude"));
    }
}
