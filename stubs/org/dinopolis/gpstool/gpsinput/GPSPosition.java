/*
 * Stand-in for the gpstool library's GPSPosition, which no package registry serves.
 */
package org.dinopolis.gpstool.gpsinput;

/**
 * A position in decimal degrees, negative south and west.
 */
public class GPSPosition {

    private double latitude;
    private double longitude;

    public GPSPosition(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
