/*
 * Stand-in for Play services maps' GoogleMap (Google Play services is a host program these
 * machines lack). Plain: it keeps its markers, camera and map type as state, tells the camera
 * listeners of each move at once, and draws itself (and its snapshots) as one solid colour with
 * the markers as dots. No tiles, location dot, buildings or info windows.
 */
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2, 0);
    private int mapType = MAP_TYPE_NORMAL;
    private OnCameraMoveStartedListener moveStartedListener;
    private OnCameraMoveListener moveListener;
    private OnCameraIdleListener idleListener;
    private OnMarkerDragListener markerDragListener;
    View view;

    public interface OnCameraMoveStartedListener {
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraMoveCanceledListener {
        void onCameraMoveCanceled();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    public Marker addMarker(MarkerOptions options) {
        // A marker with no position is kept and simply not drawn; the real addMarker throws
        // IllegalArgumentException when no position is set.
        Marker marker = new Marker(options);
        markers.add(marker);
        redraw();
        return marker;
    }

    public void clear() {
        markers.clear();
        redraw();
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.applyTo(cameraPosition);
        // All three listeners run inside this call, once each, so a listener that moves the camera
        // re-enters moveCamera; the real map reports moves later, on the main thread.
        if (moveStartedListener != null) {
            moveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        }
        if (moveListener != null) {
            moveListener.onCameraMove();
        }
        if (idleListener != null) {
            idleListener.onCameraIdle();
        }
        redraw();
    }

    /** Moves at once: the stand-in does not animate. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setMapType(int type) {
        mapType = type;
        redraw();
    }

    /**
     * Ignored here; the real map throws SecurityException when location permission is missing.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setBuildingsEnabled(boolean enabled) {
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        moveStartedListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        moveListener = listener;
    }

    /** The stand-in's moves are never cancelled. */
    public void setOnCameraMoveCanceledListener(OnCameraMoveCanceledListener listener) {
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    /**
     * The stand-in's form of a user's drag: moves a draggable marker to {@code to}, telling the
     * drag listener of its start, move and end.
     */
    public void dragMarker(Marker marker, LatLng to) {
        if (!marker.isDraggable()) {
            return;
        }
        if (markerDragListener != null) {
            markerDragListener.onMarkerDragStart(marker);
        }
        marker.setPosition(to);
        if (markerDragListener != null) {
            markerDragListener.onMarkerDrag(marker);
            markerDragListener.onMarkerDragEnd(marker);
        }
        redraw();
    }

    /** Draws the map as it is when the main thread gets to it, and hands it on there. */
    public void snapshot(SnapshotReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            int width = view != null && view.getWidth() > 0 ? view.getWidth() : 640;
            int height = view != null && view.getHeight() > 0 ? view.getHeight() : 480;
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            draw(new Canvas(bitmap), width, height);
            callback.onSnapshotReady(bitmap);
        });
    }

    void draw(Canvas canvas, int width, int height) {
        canvas.drawColor(mapType == MAP_TYPE_NORMAL ? Color.rgb(232, 228, 216) : Color.rgb(96, 128, 88));
        Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
        dot.setColor(Color.RED);
        // Tilt is ignored when drawing, where the real map tilts its view.
        double scale = 256 * Math.pow(2, cameraPosition.zoom);
        for (Marker marker : markers) {
            LatLng at = marker.getPosition();
            if (at == null) {
                continue;
            }
            float x = (float) (width / 2f + (at.longitude - cameraPosition.target.longitude) / 360 * scale);
            float y = (float) (height / 2f + (mercatorY(cameraPosition.target.latitude) - mercatorY(at.latitude)) * scale);
            canvas.drawCircle(x, y, 8, dot);
        }
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private void redraw() {
        if (view != null) {
            view.postInvalidate();
        }
    }
}
