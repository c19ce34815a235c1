/*
 * Stand-in for Play services maps' OnMapReadyCallback (Google Play services is a host program
 * these machines lack).
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
