/*
 * Stand-in for the gpstool library's SatelliteInfo, which no package registry serves.
 */
package org.dinopolis.gpstool.gpsinput;

/**
 * One satellite in view: PRN, elevation and azimuth in degrees, signal to noise ratio in dB.
 */
public class SatelliteInfo {

    private int prn;
    private int elevation;
    private int azimuth;
    private int snr;

    public SatelliteInfo(int prn, int elevation, int azimuth, int snr) {
        this.prn = prn;
        this.elevation = elevation;
        this.azimuth = azimuth;
        this.snr = snr;
    }

    public int getPRN() {
        return prn;
    }
}
