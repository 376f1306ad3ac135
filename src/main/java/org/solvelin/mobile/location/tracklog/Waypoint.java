/*
 * Value object for one marked point: the constructor fixes all six values, there are no setters,
 * and getTime returns the stored Date itself.
 */
package org.solvelin.mobile.location.tracklog;

import java.util.Date;

/**
 * A point marked by the user: position in decimal degrees, elevation, RMS, starfire and time.
 */
public class Waypoint {

    private double latitude;
    private double longitude;
    private double elevation;
    private double rms;
    private int starfire;
    private Date time;

    /**
     * Takes latitude before longitude, the reverse of the order in gpsNewPosition.
     */
    public Waypoint(double lat, double lon, double ele, double rms, int starfire, Date time) {
        this.latitude = lat;
        this.longitude = lon;
        this.elevation = ele;
        this.rms = rms;
        this.starfire = starfire;
        this.time = time;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getElevation() {
        return elevation;
    }

    public double getRMS() {
        return rms;
    }

    public int getStarfire() {
        return starfire;
    }

    public Date getTime() {
        return time;
    }
}
