package org.solvelin.mobile.location.tracklog;

import java.util.Vector;

/**
 * The tracklog: while it is recording, GPSManager stores a trackpoint for each position. The
 * points are kept in memory.
 */
public class TracklogManager {

    private static boolean tracking = false;
    /**
     * Replaced, not cleared, on each start, so a Vector returned earlier keeps the old tracklog.
     */
    private static Vector trackpoints = new Vector();

    /**
     * Starts recording a new, empty tracklog.
     */
    public static synchronized void startTracking() {
        trackpoints = new Vector();
        tracking = true;
    }

    public static synchronized void stopTracking() {
        tracking = false;
    }

    public static synchronized boolean isTracking() {
        return tracking;
    }

    /**
     * Adds whether or not tracking is on.
     */
    public static synchronized void storeTrackpoint(Trackpoint trackpoint) {
        trackpoints.addElement(trackpoint);
    }

    /**
     * @return the trackpoints of the last tracklog started
     */
    public static synchronized Vector getTrackpoints() {
        // The live Vector itself: points stored later appear in it.
        return trackpoints;
    }
}
