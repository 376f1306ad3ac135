package org.solvelin.mobile.location.listener;

/**
 * Receives the values that GPSManager passes on from the GPS device. The library's caller
 * implements it and registers it with GPSManager.addGPSRelevantEventsListener.
 */
public interface GPSRelevantEventsListener {

    /** Longitude first, then latitude, both in decimal degrees. */
    public void gpsNewPosition(double longitude, double latitude);

    /**
     * Metres, from GGA's altitude field.
     */
    public void gpsNewAltitude(double altitude);

    public void gpsNewHeading(double heading);

    /**
     * From GGA; 0 when there is no fix.
     */
    public void gpsNewSatsUsed(int satsUsed);

    public void gpsNewPDOP(double pdop);

    /**
     * GGA's fix quality; 0 when there is no fix.
     */
    public void gpsNewQuality(int quality);

    /** @param status the fix dimension */
    public void gpsNewStatus(int status);

    public void gpsNewStarfire(int starfire);

    public void gpsNewRMS(double rms);
}
