/*
 * Lets the user pick a location on a map and hands it back to the calling screen as an activity
 * result. onCreate checks for an internet connection and, only if it finds one, calls initMap,
 * whose map callback stores the map in gmap and calls refreshLocation. refreshLocation places a
 * draggable marker at the device's last known location, titled with a reverse-geocoded address.
 * Dragging the marker replaces it at the new spot with a new address. Save geocodes latLng once
 * more and returns tag, address, latitude and longitude. The latLng, geocoder and address fields
 * are shared by all of these steps, and getAddressFromLatLng needs geocoder and latLng set before
 * it runs.
 */
package com.pelnerel.accident;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelnerel.accident.softobiz.utilities.CommonClass;
import com.pelnerel.accident.softobiz.utilities.FirebasePostException;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class MapActivity extends FragmentActivity implements OnMapReadyCallback {

    /**
     * Null until initMap's map callback assigns it; while it is null, moveToLastKnownLocation does
     * nothing.
     */
    private GoogleMap gmap;
    private Context context = this;
    private ProgressDialog progressDialog;
    /**
     * The position of the current marker, set from the last known location or a finished drag;
     * save reads it, and it stays null until one of those happens.
     */
    private LatLng latLng;
    private Geocoder geocoder;
    /**
     * The last geocoded address; a failed or empty lookup leaves the earlier value, so this can be
     * stale or still null.
     */
    private String address;
    /**
     * Copied from the launching intent's "tag" extra and sent back unchanged in the result.
     */
    private int tag;
    private Intent intent;

    public void refreshLocation() {
        moveToLastKnownLocation();
    }

    private void moveToLastKnownLocation() {
        try {
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            // getBestProvider with an empty Criteria and false may name a disabled provider, and
            // getLastKnownLocation returns null when there is no cached fix; any exception thrown
            // here is reported by the catch below.
            Location lastLocation = locationManager.getLastKnownLocation(locationManager.getBestProvider(new Criteria(), false));
            if (gmap != null && lastLocation != null) {
                // Removes any earlier marker so that only one marker is on the map.
                gmap.clear();
                // geocoder and latLng must be assigned before getAddressFromLatLng runs on the
                // next line, because it reads both fields.
                geocoder = new Geocoder(context, Locale.getDefault());
                latLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                Marker myMarker = gmap.addMarker(new MarkerOptions().position(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude())).title(getAddressFromLatLng()).draggable(true));
                CameraUpdate center = CameraUpdateFactory.newLatLng(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
                // The camera jumps to the position first and then animates to zoom level 12 around
                // it.
                CameraUpdate zoom = CameraUpdateFactory.zoomTo(12);
                gmap.moveCamera(center);
                myMarker.showInfoWindow();
                gmap.animateCamera(zoom);
            }
        } catch (Exception e) {
            FirebasePostException.POSTEXCEPTION(e);
        }
    }

    /**
     * Asks for at most one result and joins its first address line, two spaces, then locality,
     * admin area and country with single spaces, e.g. "12 Main St  Springfield State Country". Any
     * part that is null is written as "null". After an IOException, the earlier value of address
     * is returned.
     */
    private String getAddressFromLatLng() {
        List<Address> addressList = null;
        try {
            addressList = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
        } catch(IOException e) {
            FirebasePostException.POSTEXCEPTION(e);
        }
        if (addressList != null && !addressList.isEmpty()) {
            address = addressList.get(0).getAddressLine(0) + "  " + addressList.get(0).getLocality() + " " + addressList.get(0).getAdminArea() + " " + addressList.get(0).getCountryName();
        }
        return address;
    }

    /**
     * Requests the map only once; a later call after gmap is set does nothing.
     */
    public void initMap() {
        if (gmap == null) {
            (((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.location_map)))
                    .getMapAsync(new OnMapReadyCallback() {
                        @SuppressLint("MissingPermission")
                        @Override
                        public void onMapReady(GoogleMap map) {
                            if (map != null) {
                                gmap = map;
                                gmap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                                // The my-location layer is enabled without a permission check
                                // here; the lint warning is suppressed above.
                                gmap.setMyLocationEnabled(true);
                                // gmap must be assigned first, otherwise refreshLocation places no
                                // marker.
                                refreshLocation();
                                gmap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
                                    @Override
                                    public void onMarkerDragEnd(Marker marker) {
                                        // latLng is updated before the title is built, because
                                        // getAddressFromLatLng reads the field and not the marker.
                                        latLng = marker.getPosition();
                                        double lat = latLng.latitude;
                                        double longi = latLng.longitude;
                                        // The dragged marker is cleared and a new draggable marker
                                        // is added, so the map still holds exactly one marker.
                                        gmap.clear();
                                        Marker movedMarker = gmap.addMarker(new MarkerOptions().position(new LatLng(lat, longi)).title(getAddressFromLatLng()).draggable(true));
                                        movedMarker.showInfoWindow();
                                    }

                                    @Override
                                    public void onMarkerDragStart(Marker marker) {
                                        // Hides the stale address while the marker moves;
                                        // onMarkerDragEnd shows the new one.
                                        marker.hideInfoWindow();
                                    }

                                    @Override
                                    public void onMarkerDrag(Marker marker) {
                                    }
                                });
                            }
                        }
                    });
        }
    }

    /**
     * Map ready callback; when no map is given, the map is requested from the fragment.
     */
    @Override
    public void onMapReady(GoogleMap map) {

        // Does work only when a null map is passed; a non-null map is ignored. The map found in
        // the fragment is set up locally and is not stored in gmap.
        if (map == null) {
            (((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.location_map)))
                    .getMapAsync(new OnMapReadyCallback() {
                        @SuppressLint("MissingPermission")
                        @Override
                        public void onMapReady(GoogleMap map) {
                            if (map != null) {
                                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                                map.setMyLocationEnabled(true);
                                refreshLocation();
                                map.clear();

                                map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
                                    @Override
                                    public void onMarkerDragEnd(Marker marker) {
                                        latLng = marker.getPosition();
                                        double lat = latLng.latitude;
                                        double longi = latLng.longitude;
                                        // Replaces the marker with a new one at the dropped
                                        // position, titled with the freshly geocoded address.
                                        map.clear();
                                        map.addMarker(new MarkerOptions().position(new LatLng(lat, longi)).title(getAddressFromLatLng()).draggable(true)).showInfoWindow();
                                    }

                                    @Override
                                    public void onMarkerDragStart(Marker marker) {
                                    }

                                    @Override
                                    public void onMarkerDrag(Marker marker) {

                                    }
                                });
                            }
                        }
                    });
        }
    }

    @Override
    public void onBackPressed() {
        // Dismisses a progress dialog that is still showing before the activity goes away.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_map);
        Button btnCapture = findViewById(R.id.img_Capture);
        // The capture button in the shared layout is hidden on this screen.
        btnCapture.setVisibility(View.GONE);
        ImageView save = findViewById(R.id.save);
        ImageView cancel = findViewById(R.id.cancel);
        intent = getIntent();
        if (intent != null)
            tag = intent.getIntExtra("tag", 0);

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                progressDialog = ProgressDialog.show(context, null, "Fetching Your Location...");
                progressDialog.show();
                // latLng is null when no location was found and no drag has happened, so there is
                // nothing to save.
                if (latLng != null) {
                    try {
                        geocoder = new Geocoder(context, Locale.getDefault());

                        // The position is geocoded again at save time; an empty result leaves the
                        // earlier address in place.
                        List<Address> addressList = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);

                        if (addressList != null && addressList.size() > 0) {
                            address = addressList.get(0).getAddressLine(0) + "  " + addressList.get(0).getLocality() + " " + addressList.get(0).getAdminArea() + " " + addressList.get(0).getCountryName();
                        }

                        Log.e("lat", String.valueOf(latLng.latitude));
                        Log.e("long", String.valueOf(latLng.longitude));
                        Intent in = new Intent();
                        in.putExtra("tag", tag);
                        in.putExtra("address", address);
                        // Coordinates are sent as strings, e.g. 30.5 becomes "30.5".
                        in.putExtra("latitude", String.valueOf(latLng.latitude));
                        in.putExtra("longitude", String.valueOf(latLng.longitude));
                        setResult(RESULT_OK, in);
                        progressDialog.dismiss();
                        finish();
                    } catch (IOException e) {
                        // Even when the geocoder fails, the result is RESULT_OK with the
                        // coordinates; String.valueOf turns a null address into "null".
                        progressDialog.dismiss();
                        Toast.makeText(context, "Problem while fetching address", Toast.LENGTH_LONG).show();
                        Intent in = new Intent();
                        in.putExtra("tag", tag);
                        in.putExtra("address", String.valueOf(address));
                        in.putExtra("latitude", String.valueOf(latLng.latitude));
                        in.putExtra("longitude", String.valueOf(latLng.longitude));
                        setResult(RESULT_OK, in);
                        finish();
                        FirebasePostException.POSTEXCEPTION(e);
                    }
                } else {
                    Toast.makeText(context, "Marker does not set sucessfully", Toast.LENGTH_LONG).show();
                    progressDialog.dismiss();
                }

            }

        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Without a connection, the settings alert is shown and the map is never requested.
        CommonClass commonClass = new CommonClass(this);
        boolean checkInternet = commonClass.checkInternetConnection();
        if (checkInternet) {
            initMap();
        } else {

            commonClass.showSettingsAlert();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
