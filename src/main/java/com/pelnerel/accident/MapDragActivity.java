/*
 * Lets the user pick a location with a draggable marker and returns it, with an address, to the
 * caller. The marker starts at a fixed default coordinate with a default address. If coarse
 * location permission is granted, it moves to the fused provider's last location; otherwise
 * permission is requested. Every new position, from the last location or a finished drag, goes
 * through fetchAddressAsync: it geocodes in the background, then updates the marker title,
 * position and camera. Save opens a dialog where the user either keeps the address or types a new
 * one. Both paths end in returnResult, which sends tag, addressUpdated, address and coordinates
 * back and finishes. geocoder is created in onStart and used later from the background task.
 */
package com.pelnerel.accident;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.pelnerel.accident.softobiz.utilities.CommonClass;
import com.pelnerel.accident.softobiz.utilities.FirebasePostException;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class MapDragActivity extends FragmentActivity implements OnMapReadyCallback {
	/**
	 * Set to a fixed default in onCreate and replaced only by the last location or a drag
	 * position; returnResult reads it.
	 */
	private LatLng latLng;
	private GoogleMap map;
	MarkerOptions markerOptions = new MarkerOptions();
	/**
	 * Set in onMapReady; fetchAddressAsync's onPostExecute uses it, so the map must be ready
	 * first.
	 */
	Marker marker;
	CameraUpdate cameraUpdate;
	CameraPosition cameraPosition;
	/**
	 * The default title shown until a geocode succeeds or the user types an address.
	 */
	private String address = "1600 Pennsylvania Ave NW, Washington, DC, United States";
	private Geocoder geocoder;
	private ImageView saveView, cancelView;
	ProgressDialog progressDialog;
	Intent intent;
	private int tag;
	private static final String tagName = "MapDragActivity";
	/**
	 * Static, so the value outlives one activity instance; set to true only when the user saves
	 * typed text, and reset to false on Continue.
	 */
	static boolean addressUpdated = false;
	/**
	 * Provides the entry point to Google Play services.
	 */
	private FusedLocationProviderClient locationClient;

	/**
	 * Fetches the last known location from the FusedLocationProviderClient.
	 */
	private void fetchLastLocation() {
		// getLastLocation completes asynchronously, and the listener is tied to this activity's
		// lifecycle. A successful task with a null result, meaning no cached fix, goes to the
		// failure branch and shows the snackbar.
		locationClient
				.getLastLocation()
				.addOnCompleteListener(this, new OnCompleteListener<Location>() {
					@Override
					public void onComplete(@NonNull Task<Location> task) {
						if (task.isSuccessful() && task.getResult() != null) {
							latLng = new LatLng(
									task.getResult().getLatitude(),
									task.getResult().getLongitude()
							);
							fetchAddressAsync(latLng);
						} else {
							Log.w(tagName, "getLastLocation:exception", task.getException());
							showSnackbar(getString(R.string.no_location_detected));
						}
					}
				});
	}


	/**
	 * Runs on the AsyncTask's background thread. After an IOException, the lookup is tried once
	 * more, and a success on that retry is still used. Both exceptions are reported. The address
	 * format matches the one used on save, and a failed lookup returns the earlier address.
	 */
	private String getAddressFromLatLng(LatLng latLng) {
		List<Address> addressList = null;
		try {
			addressList = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
		} catch(IOException e) {
			try {
				addressList = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
			} catch(IOException ex2) {
				FirebasePostException.POSTEXCEPTION(ex2);
			}
			FirebasePostException.POSTEXCEPTION(e);
		}
		if (addressList != null && !addressList.isEmpty()) {
			address = addressList.get(0).getAddressLine(0) + "  " + addressList.get(0).getLocality() + " " + addressList.get(0).getAdminArea() + " " + addressList.get(0).getCountryName();
		}
		return address;
	}

	/**
	 * The Edit button works in two steps. The first click swaps the text view for the edit field
	 * and relabels the button "Update". A later click with non-empty text stores it as the address
	 * and returns it. Empty text shows a toast and keeps the dialog open.
	 */
	private void updateAddress(EditText editText, TextView textView, Button btnEdit, Dialog dialog, View v) {
		if (editText.getVisibility() == View.GONE) {
			textView.setVisibility(View.GONE);
			editText.setVisibility(View.VISIBLE);
			editText.requestFocus();
			btnEdit.setText("Update");
		} else if (!editText.getText().toString().isEmpty()) {
			addressUpdated = true;
			address = editText.getText().toString();
			returnResult();
			dialog.dismiss();
		} else {
			Toast.makeText(MapDragActivity.this, "Address is required", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Continue returns the geocoded address unchanged, with addressUpdated set to false.
	 */
	private void cancelAddressEdit(Dialog dialog, View view) {
		addressUpdated = false;
		returnResult();
		dialog.dismiss();
	}

	/**
	 * Return the current state of the permissions needed.
	 */
	private boolean hasCoarseLocationPermission() {
		// Only the coarse permission is checked here, although onMapReady enables buildings when
		// either the fine or the coarse permission is granted.
		return ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_COARSE_LOCATION)
				== PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Shows a {@link Snackbar} using {@code text}.
	 *
	 * @param text The Snackbar text.
	 */
	private void showSnackbar(final String text) {
		View container = findViewById(R.id.container);
		// When the layout has no container view, the message is skipped.
		if (container != null) {
			Snackbar.make(container, text, Snackbar.LENGTH_LONG).show();
		}
	}

	/**
	 * Shows a {@link Snackbar}.
	 *
	 * @param mainTextStringId The id for the string resource for the Snackbar text.
	 * @param actionStringId   The text of the action item.
	 * @param listener         The listener associated with the Snackbar action.
	 */
	private void showPermissionSnackbar(int mainTextStringId, int actionStringId,
	                                    View.OnClickListener listener) {
		// LENGTH_INDEFINITE keeps the snackbar on screen until its action is used or it is
		// dismissed.
		Snackbar snackbar = Snackbar.make(
				findViewById(R.id.container),
				getString(mainTextStringId),
				Snackbar.LENGTH_INDEFINITE
		).setAction(getString(actionStringId), listener);
		snackbar.show();
	}

	private void showAddressDialog() {
		Dialog dialog = new Dialog(this);
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_update_address, null, false);
		dialog.setContentView(view);
		// Touching outside the dialog does not close it, so the user must use Edit/Update or
		// Continue.
		dialog.setCanceledOnTouchOutside(false);
		EditText editText = view.findViewById(R.id.et_address);
		TextView textView = view.findViewById(R.id.tv_address);
		editText.setText(address);
		// Both views start with the same address, and updateAddress switches between them.
		textView.setText(address);
		Button btnEdit = view.findViewById(R.id.btn_Edit);
		Button btnContinue = view.findViewById(R.id.btn_Continue);
		btnEdit.setOnClickListener(v -> {updateAddress(editText, textView, btnEdit, dialog, v);});
		btnContinue.setOnClickListener(v -> cancelAddressEdit(dialog, v));
		dialog.show();
	}

	@SuppressLint("StaticFieldLeak")
	public void fetchAddressAsync(LatLng latLng) {
		// Without internet, this returns early: the marker is neither retitled nor moved by this
		// call, and the address is not refreshed. Any latLng the caller already stored remains.
		if (!CommonClass.checkInternet(this)) {
			Toast.makeText(MapDragActivity.this, "Please check your internet connection and try again!", Toast.LENGTH_LONG).show();
			return;
		}

		// onPreExecute shows the progress dialog on the UI thread, doInBackground geocodes off it,
		// and onPostExecute updates the marker and camera back on the UI thread. The background
		// step geocodes the parameter, while the marker moves to the latLng field; the shown
		// callers pass the field, so both hold the same position.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
				marker.setTitle(address);
				marker.setPosition(MapDragActivity.this.latLng);
				marker.showInfoWindow();
				// Centres the camera on the marker at zoom 15 with no tilt.
				cameraPosition = new CameraPosition.Builder().target(MapDragActivity.this.latLng).zoom(15)
						.tilt(0).build();
				cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
				map.moveCamera(cameraUpdate);
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressDialog = new ProgressDialog(MapDragActivity.this);
				progressDialog.setMessage("Please Wait!!");
				progressDialog.show();
			}

			@Override
			protected Void doInBackground(Void... voids) {
				address = getAddressFromLatLng(latLng);
				return null;
			}
		}.execute();
	}

	/**
	 * Coordinates are sent as strings. addressUpdated tells the caller whether address holds text
	 * the user typed rather than a geocoded one.
	 */
	void returnResult() {
		Intent in = new Intent();
		in.putExtra("tag", tag);
		in.putExtra("addressUpdated", addressUpdated);
		in.putExtra("address", address);
		in.putExtra("latitude", String.valueOf(latLng.latitude));
		in.putExtra("longitude", String.valueOf(latLng.longitude));
		setResult(RESULT_OK, in);
		finish();
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_map);
		Button btnCapture = findViewById(R.id.img_Capture);
		btnCapture.setVisibility(View.GONE);
		intent = getIntent();
		if (intent != null)
			tag = intent.getIntExtra("tag", 0);
		// A fixed starting coordinate, so latLng already has a value before any location is known.
		latLng = new LatLng( 38.897676,  -77.036482);
		saveView = findViewById(R.id.save);
		cancelView = findViewById(R.id.cancel);
		// Created here and used by fetchLastLocation.
		locationClient = LocationServices.getFusedLocationProviderClient(this);
		cancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		saveView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (latLng != null) {
					// If building the dialog throws, the current address and coordinates are
					// returned directly, without the addressUpdated extra.
					try {
						showAddressDialog();
					} catch(Exception e) {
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
					Toast.makeText(MapDragActivity.this, "Marker does not set sucessfully", Toast.LENGTH_LONG).show();
					progressDialog.dismiss();
				}
			}
		});
		initMap();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Created here so that getAddressFromLatLng has a geocoder by the time any background
		// lookup runs.
		geocoder = new Geocoder(this, Locale.getDefault());
	}

	public void initMap() {
		// Passes this activity as the callback, so onMapReady below runs once the map is
		// available.
		if (map == null) {
			(((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.location_map)))
					.getMapAsync(this);
		}
	}

	/**
	 * Sets up the map with a draggable marker once it is ready, and asks for the location
	 * permission when it is missing.
	 */
	@Override
	public void onMapReady(GoogleMap googleMap) {
		googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

		// Without either location permission, buildings stay off; the marker and drag listener are
		// still added, and the check below asks for the permission.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
				ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

			googleMap.setBuildingsEnabled(true);
		}

		map = googleMap;
		markerOptions = new MarkerOptions();
		cameraUpdate = CameraUpdateFactory.zoomTo(18);

		markerOptions.position(latLng);
		markerOptions.title(address);

		cameraPosition = new CameraPosition.Builder().target(latLng).zoom(15)
				.tilt(0).build();
		cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
		markerOptions.draggable(true);
		// The marker first appears at the default position with the default title, before any
		// location is known.
		marker = map.addMarker(markerOptions);
		map.moveCamera(cameraUpdate);
		marker.showInfoWindow();

		// Only one branch runs. After a permission request, this method does not fetch the
		// location itself.
		if(!hasCoarseLocationPermission()) {
			checkLocationPermission();
		} else {
			fetchLastLocation();
		}

		map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
			@Override
			public void onMarkerDragEnd(Marker marker) {
				// The field is updated before the lookup, so onPostExecute moves the marker to
				// this same position with the new title.
				latLng = marker.getPosition();
				fetchAddressAsync(latLng);
			}

			@Override
			public void onMarkerDragStart(Marker marker) {
				// Hides the stale title during the drag; onPostExecute shows the new one.
				marker.hideInfoWindow();
			}

			@Override
			public void onMarkerDrag(Marker marker) {
			}
		});
	}

	private void checkLocationPermission() {
		// When the platform advises showing a rationale, the request waits for the OK action on
		// the snackbar; otherwise, permission is requested at once.
		if(ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.ACCESS_COARSE_LOCATION)) {
			showPermissionSnackbar(R.string.permission_rationale,
					android.R.string.ok, new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Request permission
							requestLocationPermission();
						}
					});
		} else {
			Log.i(tagName, "Requesting permission");
			requestLocationPermission();
		}
	}

	private void requestLocationPermission() {
		// Requests only the coarse location permission, with request code 34.
		ActivityCompat.requestPermissions(MapDragActivity.this, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, 34);

	}
}
