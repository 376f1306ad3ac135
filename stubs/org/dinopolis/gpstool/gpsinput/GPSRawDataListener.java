/*
 * Stand-in for the gpstool library's GPSRawDataListener, which no package registry serves.
 */
package org.dinopolis.gpstool.gpsinput;

/**
 * Receives each sentence read from a GPS device, as it was read.
 */
public interface GPSRawDataListener {

    public void gpsRawDataReceived(char[] data, int offset, int length);
}
