/*
 * Stand-in for Play services maps' Marker: a marker kept by the stand-in map.
 */
package com.google.android.gms.maps.model;

public final class Marker {
    private LatLng position;
    private String title;
    private final boolean draggable;

    public Marker(MarkerOptions options) {
        position = options.getPosition();
        title = options.getTitle();
        draggable = options.isDraggable();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isDraggable() {
        return draggable;
    }

    /** The stand-in map draws no info windows. */
    public void showInfoWindow() {
    }

    public void hideInfoWindow() {
    }
}
