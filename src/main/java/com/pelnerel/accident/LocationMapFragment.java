/*
 * Lets the user choose a place on a map and captures two images of it for the next assessment
 * step. onCreate reads the question data from the arguments and builds a high-accuracy location
 * request. When online, the view loads the map asynchronously, and onMapReady checks permission
 * and location settings before asking for one location fix that recenters the camera. Every time
 * the camera stops, its target is copied into currentLatLng. The capture button zooms in if needed
 * and snapshots the plain map; openNextStep then zooms to 17, adds a marker, snapshots again after
 * one second and swaps in the map editor, passing both bitmaps and the location through static
 * fields of AssessmentActivity.
 */
package com.pelnerel.accident;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.pelnerel.accident.softobiz.model.AssessmentSession;
import com.pelnerel.accident.softobiz.model.Option;
import com.pelnerel.accident.softobiz.model.Question;
import com.pelnerel.accident.softobiz.utilities.CommonClass;

import java.io.Serializable;
import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;

/**
 * {@link Fragment} subclass to show the location picker.
 * <p/>
 * The map camera follows the device location; the capture button takes a snapshot of the
 * map at the current camera target and opens the next step with it.
 */
public class LocationMapFragment extends Fragment implements
        OnMapReadyCallback,
        GoogleMap.OnCameraMoveStartedListener,
        GoogleMap.OnCameraMoveListener,
        GoogleMap.OnCameraMoveCanceledListener,
        GoogleMap.OnCameraIdleListener {
    private static final String TAG = "MAP_TAG";
    /**
     * Question data read from the arguments in onCreate and passed unchanged to
     * EditMapImageFragment.
     */
    Collection<Question> questions;
    Question question;
    Option option;
    AssessmentSession session;
    private View rootView;
    ImageView markerPin;
    LinearLayout saveFragmentLayout;
    /**
     * Sampled once in onCreateView; when false, the map is never loaded and the capture button
     * stays hidden.
     */
    boolean internetAvailable;
    CommonClass commonUtils;
    TextView placeTextView;
    Button captureButton;

    /**
     * Request code for location permission request.
     *
     * @see #onRequestPermissionsResult(int, String[], int[])
     */
    private static final int REQUEST_LOCATION_PERMISSIONS = 101;
    /**
     * Coarse location permission.
     */
    private static final String PERMISSION_COARSE_LOCATION =
            Manifest.permission.ACCESS_COARSE_LOCATION;
    /**
     * Set in onAttach and cleared in onDetach; nothing else in this class reads it.
     */
    private FragmentInteractionListener listener;
    /**
     * Null until onMapReady; the capture click skips both the zoom and the snapshot while it is
     * null.
     */
    private GoogleMap map;
    private FusedLocationProviderClient locationClient;
    private LocationCallback locationCallback;
    private LocationRequest locationRequest;
    /**
     * Place used for the snapshots and the marker. It is written by the default in onCreate, the
     * first location fix and every camera idle, and the last of these wins.
     */
    private LatLng currentLatLng;
    AssessmentActivity activity;
    /**
     * Holds the last position this code asked for, not the live camera. User pans and zooms do not
     * update it, so the capture check against zoom 19 reads the zoom of the last programmatic
     * move.
     */
    CameraPosition cameraPosition;
    CameraUpdate cameraUpdate;
    /**
     * Kept so that a cancelled resolution dialog can be shown again from onActivityResult.
     */
    Exception lastLocationException;


    /**
     * Captures the map as it stands after the capture zoom and stores it with the current location
     * in AssessmentActivity. Only then does it call openNextStep, so the unmarked image is stored
     * before the marker is added.
     */
    private void takeSnapshot() {
        GoogleMap.SnapshotReadyCallback mapSnapShot = new GoogleMap.SnapshotReadyCallback() {
            Bitmap bitmap = null;

            @Override
            public void onSnapshotReady(Bitmap bitmap) {
                this.bitmap = bitmap;
                AssessmentActivity.location = getCurrentLatLng();
                AssessmentActivity.decodedImage = bitmap;

                openNextStep();

            }
        };

        map.snapshot(mapSnapShot);
    }

    /**
     * Second half of the capture: reframes at zoom 17 with a marker and snapshots again to get the
     * marked image. Because that snapshot is delayed, the move and the marker stay visible on
     * screen for a second before the fragment is replaced.
     */
    private void openNextStep() {
        // Zoom to the current location and mark it before taking the second snapshot.
        cameraPosition = new CameraPosition.Builder()
                .target(currentLatLng)
                .zoom(17f)
                .tilt(0f)
                .build();
        cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
        map.moveCamera(cameraUpdate);

        map.addMarker(new MarkerOptions()
                .position(currentLatLng));
        final GoogleMap.SnapshotReadyCallback mapSnapShot = new GoogleMap.SnapshotReadyCallback() {
            Bitmap bitmap = null;

            @Override
            public void onSnapshotReady(Bitmap bitmap) {
                this.bitmap = bitmap;

                // The marked image goes into a different static field than decodedImage, so the
                // editor receives both images.
                AssessmentActivity.markedMapBitmap = bitmap;

                // Needs getActivity() to be an AssessmentActivity that is still attached when the
                // delayed snapshot returns. The new fragment replaces this one in
                // item_detail_container.
                AssessmentActivity.mapEditorFragment = new EditMapImageFragment(((AssessmentActivity) getActivity()), questions, question, option, session);
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction
                        .setCustomAnimations(R.anim.enter_frm_right, R.anim.exit_to_left)
                        .replace(R.id.item_detail_container, AssessmentActivity.mapEditorFragment)
                        .commit();
            }
        };
        // The task runs once, one second later, and hands the snapshot to the main thread. A new
        // Timer is created on each capture.
        Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // A TimerTask runs on the timer's background thread, while GoogleMap must be used
                // on the main thread, so the snapshot call is posted to rootView.
                rootView.post(() -> getMap().snapshot(mapSnapShot));
            }
        };

        // Give the camera and marker a second to render before the snapshot.
        timer.schedule(timerTask, 1 * 1000);
    }

    /**
     * Asks for updates every 1000 ms, accepts them as often as every 500 ms, and uses high
     * accuracy. The settings check in onMapReady uses this same request, so it has to be built
     * before the map is ready.
     */
    private void configureLocationRequest() {
        locationRequest = new LocationRequest();
        locationRequest.setInterval(1000);
        locationRequest.setFastestInterval(500);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    public LocationMapFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the inputs as Serializable extras. The question collection is cast, so its runtime
     * class must be Serializable or the cast throws ClassCastException.
     */
    public static LocationMapFragment newInstance(Collection<Question> questions, Question question, Option option, AssessmentSession session) {
        LocationMapFragment fragment = new LocationMapFragment();
        Bundle args = new Bundle();

        args.putSerializable("QuesList", (Serializable) questions);
        args.putSerializable("Question", question);
        args.putSerializable("Option", option);
        args.putSerializable("Session", session);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Called from onMapReady when coarse permission is missing. Both branches end in
     * requestCoarsePermission; the rationale branch gets there only after the user taps OK.
     */
    private void requestLocationPermission() {
        // Check whether a rationale for the location permission should be shown.
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                PERMISSION_COARSE_LOCATION)) {
            // Provide an additional rationale to the user. This would happen if the user denied the
            // request previously, but didn't check the "Don't ask again" checkbox.
            showSnackbar(R.string.permission_rationale, android.R.string.ok, new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Request the permission.
                    requestCoarsePermission();
                }
            });

        } else {
            // Location permission has not been granted yet, request it.
            Log.i("Requesting", "Requesting permission");

            requestCoarsePermission();
        }
    }

    private boolean hasCoarseLocationPermission() {
        return ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED;
    }

    /**
     * An indefinite snackbar stays until its action is tapped or it is dismissed. getView() must
     * already exist for Snackbar.make, so this only works once the view has been created.
     */
    private void showSnackbar(int mainTextStringId, int actionStringId,
                              View.OnClickListener listener) {
        Snackbar.make(getView(),
                getString(mainTextStringId),
                Snackbar.LENGTH_INDEFINITE)
                .setAction(getString(actionStringId), listener).show();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.setOnCameraIdleListener(this);
        map.setOnCameraMoveListener(this);
        map.setOnCameraMoveCanceledListener(this);
        map.setOnCameraMoveStartedListener(this);

        // Starts at zoom 15 over currentLatLng, which at this point is normally the onCreate
        // default; a later location fix moves the camera to zoom 17.
        cameraPosition = new CameraPosition.Builder()
                .target(currentLatLng)
                .zoom(15f)
                .tilt(0f)
                .build();
        cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
        map.moveCamera(cameraUpdate);

        if (hasCoarseLocationPermission()) {

            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                    .addLocationRequest(locationRequest)
                    .setAlwaysShow(true);
            // The check is asynchronous, and either the success listener or the failure listener
            // below runs once it completes.
            Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(getActivity()).checkLocationSettings(builder.build());

            task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
                @SuppressLint("MissingPermission")
                @Override
                public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                    final LocationSettingsStates states = locationSettingsResponse.getLocationSettingsStates();

                    // Updates start only when location is both present and usable. Otherwise the
                    // camera stays where onMapReady put it and the user only sees a toast.
                    if (states.isLocationPresent() && states.isLocationUsable()) {
                        // Location settings are satisfied. The client can initialize location
                        // requests here.
                        locationClient.requestLocationUpdates(locationRequest, createLocationCallback(), Looper.myLooper());
                    } else {

                        Toast.makeText(getActivity(), "Location settings are not satisfied.", Toast.LENGTH_LONG).show();
                    }
                }
            });

            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    int statusCode = ((ApiException) e).getStatusCode();
                    switch (statusCode) {
                        // Only RESOLUTION_REQUIRED and SETTINGS_CHANGE_UNAVAILABLE are handled;
                        // any other status code passes through the switch with no action.
                        case CommonStatusCodes.RESOLUTION_REQUIRED:
                            Log.i(TAG, "Location settings are not satisfied. Attempting to upgrade " +
                                    "location settings ");
                            try {
                                // Show the dialog by calling startResolutionForResult(), and check the
                                // result in onActivityResult().
                                lastLocationException = e;
                                ResolvableApiException rae = (ResolvableApiException) e;
                                // Request code 103 is the one onActivityResult matches.
                                rae.startResolutionForResult(getActivity(), 103);
                            } catch (IntentSender.SendIntentException sie) {
                                Log.i(TAG, "PendingIntent unable to execute request.");
                            }
                            break;
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            String errorMessage = "Location settings are inadequate, and cannot be " +
                                    "fixed here. Fix in Settings.";
                            Log.e(TAG, errorMessage);
                            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {

            requestLocationPermission();
        }
    }

    /**
     * On RESULT_OK, updates start the same way as in the success branch of onMapReady. Other
     * request and result codes are ignored.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the location settings resolution dialog.
        if (requestCode == 103) {

            switch (resultCode) {
                case Activity.RESULT_OK:
                    locationClient.requestLocationUpdates(locationRequest, createLocationCallback(), Looper.myLooper());
                    break;
                case Activity.RESULT_CANCELED:
                    // The user was asked to change settings, but chose not to; ask again.
                    try {
                        // Reuses the exception saved by the failure listener, so the dialog keeps
                        // coming back for as long as the user cancels it.
                        ResolvableApiException rae = (ResolvableApiException) lastLocationException;
                        rae.startResolutionForResult(getActivity(), 103);
                    } catch (IntentSender.SendIntentException sie) {
                        Log.i(TAG, "PendingIntent unable to execute request.");
                    }
                    break;
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The activity must implement the empty FragmentInteractionListener; if it does not,
            // attaching throws ClassCastException naming the activity.
            listener = (FragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All setup happens only when arguments are present, including commonUtils, which
        // onCreateView uses, and locationClient, which the location code uses. The fragment is
        // therefore meant to be built through newInstance.
        if (getArguments() != null) {

            questions = (Collection) getArguments().get("QuesList");
            question = (Question) getArguments().get("Question");
            option = (Option) getArguments().get("Option");
            session = (AssessmentSession) getArguments().get("Session");
            commonUtils =
                    new CommonClass(getActivity());
            locationClient = LocationServices.getFusedLocationProviderClient(getActivity());
            // Starting camera target, used until a location fix or a camera idle replaces it.
            currentLatLng = new LatLng(38.897676, -77.036482);
            configureLocationRequest();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_map, container, false);

        markerPin = rootView.findViewById(R.id.markerPin);

        markerPin.setVisibility(View.VISIBLE);

        saveFragmentLayout = rootView.findViewById(R.id.savefragment);
        saveFragmentLayout.setVisibility(View.GONE);

        // Checked once each time the view is created; going online later neither shows the button
        // nor loads the map until the view is recreated.
        internetAvailable = commonUtils.checkInternetConnection();

        placeTextView = rootView.findViewById(R.id.placeTextView);
        placeTextView.setVisibility(View.VISIBLE);

        captureButton = rootView.findViewById(R.id.img_Capture);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Once a capture starts, the pin stays hidden; only onCreateView makes it visible
                // again.
                markerPin.setVisibility(View.GONE);

                // Example: after the first fix, cameraPosition.zoom is 17, so the first capture
                // moves to zoom 19 over the last idle target, while a zoom already at 19 or more
                // is left as it is. A null map short-circuits the test before cameraPosition is
                // read.
                if (getMap() != null && cameraPosition.zoom < 19) {
                    cameraPosition = new CameraPosition.Builder()
                            .target(getCurrentLatLng())
                            .zoom(19f)
                            .tilt(0f)
                            .build();
                    cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
                    getMap().moveCamera(cameraUpdate);
                }

                if (getMap() != null) {
                    takeSnapshot();
                }
            }
        });

        if (!internetAvailable) {
            captureButton.setVisibility(View.GONE);
            commonUtils.alertDialog("Offline Mode", "No internet connection, please skip this question and mark NA.");
        } else {
            captureButton.setVisibility(View.VISIBLE);
            initMapFragment();
        }
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Handles only code 101 from initMapFragment. A grant does not restart the location setup,
        // so the user has to act again, as the toast says.
        if (requestCode == REQUEST_LOCATION_PERMISSIONS) {
            // Check if the only required permission has been granted
            if (grantResults.length > 0 && grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED) {
                // Location permission has been granted
                Toast.makeText(getActivity(), "Permission granted. Please try again",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Runs only while no map is held, so recreating the view after onMapReady does not request a
     * map again. The layout must contain a SupportMapFragment with id location_map. Fine
     * permission is requested with code 101 only when neither location permission is held.
     */
    public void initMapFragment() {
        if (map == null) {
            SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.location_map);
            mapFragment.getMapAsync(this);

            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSIONS);

            }

        }

    }

    private void requestCoarsePermission() {

        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 34);

    }

    /**
     * The move-started, move and move-canceled callbacks do nothing. They exist because onMapReady
     * registers this fragment for all four camera events.
     */
    @Override
    public void onCameraMoveStarted(int reason) {

    }

    @Override
    public void onCameraMove() {

    }

    @Override
    public void onCameraMoveCanceled() {

    }

    @Override
    public void onCameraIdle() {
        // Each time the camera settles, its target becomes the place to capture, so the user picks
        // the location by panning the map.
        currentLatLng = map.getCameraPosition().target;
    }

    /**
     * Builds a new callback each time updates are requested and keeps the latest one in
     * locationCallback.
     */
    private LocationCallback createLocationCallback() {
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);

                // Only the first location fix is needed.
                locationClient.removeLocationUpdates(this);
                // Uses the last location in the delivered result.
                setCurrentLatLng(new LatLng(locationResult.getLastLocation().getLatitude(), locationResult.getLastLocation().getLongitude()));

                cameraPosition = new CameraPosition.Builder()
                        .target(getCurrentLatLng())
                        .zoom(17f)
                        .tilt(0f)
                        .build();
                cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
                getMap().moveCamera(cameraUpdate);
            }
        };
        return locationCallback;
    }

    LatLng getCurrentLatLng() {
        return this.currentLatLng;
    }

    GoogleMap getMap() {
        return this.map;
    }

    void setCurrentLatLng(LatLng currentLatLng) {
        this.currentLatLng = currentLatLng;
    }

    /**
     * Has no methods; onAttach only checks that the host activity implements it.
     */
    interface FragmentInteractionListener {
    }

    /**
     * Both lifecycle overrides only call super, so location updates are neither paused nor resumed
     * here.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
