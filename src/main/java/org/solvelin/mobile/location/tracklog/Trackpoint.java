package org.solvelin.mobile.location.tracklog;

import java.util.Date;

/**
 * A point stored in the tracklog while it is recording. It holds the same values as a waypoint.
 */
public class Trackpoint extends Waypoint {

    /**
     * Takes the same arguments, in the same order, as Waypoint.
     */
    public Trackpoint(double lat, double lon, double ele, double rms, int starfire, Date time) {
        super(lat, lon, ele, rms, starfire, time);
    }
}
