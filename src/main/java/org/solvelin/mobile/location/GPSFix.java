/*
 * Plain holder of the latest GPS values: one field per quantity, each with a getter and a setter,
 * and no checks, locking or derived values. Fields that were never set keep Java's defaults, 0 or
 * null. A fix read before any data arrives therefore shows time 00:00:00, position 0,0 and a null
 * satellite array. Time and date are set as triples, so all three parts are written by one call.
 */
package org.solvelin.mobile.location;

import org.dinopolis.gpstool.gpsinput.SatelliteInfo;

/**
 * The latest values received from the GPS device, as GPSManager keeps them in lastGPSFix.
 */
public class GPSFix {

    private int hour, minute, second;
    private int year, month, day;
    /**
     * Latitude and longitude are decimal degrees, negative to the south and west; the test reads
     * 3345.180 S as -33.753.
     */
    private double latitude, longitude, altitude, depth;
    private double speed, heading;
    private double pdop, hdop, vdop;
    /**
     * dimensions is the GSA fix dimension, quality the GGA fix quality and numberSatUsed the GGA
     * satellite count; the test's final GGA sets the last two to 0.
     */
    private int dimensions, quality, numberSatUsed;
    private int[] prnUsed;
    private SatelliteInfo[] satelliteInfo;
    /**
     * The test's GGA field 0007 arrives here as 7.
     */
    private int starfire;
    /**
     * The test's GST value 0.006, the field after the time, arrives here.
     */
    private double rms;

    public void setTime(int hour, int minute, int second) {
        this.hour = hour;
        this.minute = minute;
        this.second = second;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public int getSecond() {
        return second;
    }

    /**
     * @param year the two-digit year, as the GPS sends it
     */
    public void setDate(int year, int month, int day) {
        // The test's RMC date field 230394 arrives as year 94, month 3, day 23.
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    /** @return the depth below the transducer in metres */
    public double getDepth() {
        return depth;
    }

    public void setDepth(double depth) {
        this.depth = depth;
    }

    /** @return the speed in km/h */
    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public double getHeading() {
        return heading;
    }

    public void setHeading(double heading) {
        this.heading = heading;
    }

    public double getPDOP() {
        return pdop;
    }

    public void setPDOP(double pdop) {
        this.pdop = pdop;
    }

    public double getHDOP() {
        return hdop;
    }

    public void setHDOP(double hdop) {
        this.hdop = hdop;
    }

    public double getVDOP() {
        return vdop;
    }

    public void setVDOP(double vdop) {
        this.vdop = vdop;
    }

    public int getDimensions() {
        return dimensions;
    }

    public void setDimensions(int dimensions) {
        this.dimensions = dimensions;
    }

    public int getQuality() {
        return quality;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public int getNumberSatUsed() {
        return numberSatUsed;
    }

    public void setNumberSatUsed(int numberSatUsed) {
        this.numberSatUsed = numberSatUsed;
    }

    /** @return the PRNs of the satellites used, twelve slots, 0 for an empty one */
    public int[] getPRNUsed() {
        return prnUsed;
    }

    public void setPRNUsed(int[] prnUsed) {
        // Stores the caller's array itself, not a copy, so later writes to that array show through
        // this fix; setSatelliteInfo does the same.
        this.prnUsed = prnUsed;
    }

    public SatelliteInfo[] getSatelliteInfo() {
        return satelliteInfo;
    }

    public void setSatelliteInfo(SatelliteInfo[] satelliteInfo) {
        this.satelliteInfo = satelliteInfo;
    }

    public int getStarfire() {
        return starfire;
    }

    public void setStarfire(int starfire) {
        this.starfire = starfire;
    }

    public double getRMS() {
        return rms;
    }

    public void setRMS(double rms) {
        this.rms = rms;
    }
}
