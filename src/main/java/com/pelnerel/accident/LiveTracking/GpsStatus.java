/*
 * Serializable record of one GPS on/off change, holding the time as a string, the location mode
 * name and whether GPS is on, which GpsStatusReceiver pushes to Firebase.
 */
package com.pelnerel.accident.LiveTracking;

import java.io.Serializable;

public class GpsStatus implements Serializable {
    private  String time;
    /**
     * Defaults to the high-accuracy name, the same value getLocationMode returns for unknown
     * modes; the no-argument constructor keeps this default.
     */
    private  String location_mode ="LOCATION_MODE_HIGH_ACCURACY";
    private boolean gpsStatus = false;

    public GpsStatus() {
    }

    GpsStatus(String time, String modeUsed, boolean gpsStatus) {
        this.time = time;
        location_mode = modeUsed;
        this.gpsStatus = gpsStatus;

    }

    public String getLocation_mode() {
        return location_mode;
    }

    public String getTime() {
        return time;
    }

    public boolean isGpsStatus() {
        return gpsStatus;
    }


    public void setGpsStatus(boolean gpsStatus) {
        this.gpsStatus = gpsStatus;
    }

    public void setLocation_mode(String location_mode) {
        this.location_mode = location_mode;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
