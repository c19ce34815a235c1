/*
 * Serializable holder for one location fix: device and user ids, coordinates, a long time value,
 * speed, an internet flag and the app name. Only getters and setters are shown. Coordinates and
 * time start at zero, and appName is "Accident" unless set.
 */
package com.pelnerel.accident.LiveTracking;

import java.io.Serializable;

public class LocationModel implements Serializable {
    private String Device_Id ;
    private double Latitude =0.0d;
    private double Longitude =0.0d;
    private String UserId ;
    private long Time = 0l;
    /**
     * Has no initializer, so it is 0.0f until set.
     */
    private float Speed;
    /**
     * Its getter is isInternet() and its setter setInternet(), so JavaBean-style mapping sees the
     * property as internet, not isInternet.
     */
    private boolean isInternet=false;
    private String appName ="Accident";


    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getDevice_Id() {
        return Device_Id;
    }

    public void setDevice_Id(String device_Id) {
        Device_Id = device_Id;
    }

    public double getLatitude() {
        return Latitude;
    }

    public void setLatitude(double latitude) {
        Latitude = latitude;
    }

    public double getLongitude() {
        return Longitude;
    }

    public void setLongitude(double longitude) {
        Longitude = longitude;
    }

    public String getUserId() {
        return UserId;
    }

    public void setUserId(String userId) {
        UserId = userId;
    }

    public long getTime() {
        return Time;
    }

    public void setTime(long time) {
        Time = time;
    }

    public float getSpeed() {
        return Speed;
    }

    public void setSpeed(float speed) {
        Speed = speed;
    }

    public boolean isInternet() {
        return isInternet;
    }

    public void setInternet(boolean internet) {
        isInternet = internet;
    }
}
