package org.solvelin.mobile.location.gpsinput;

import java.beans.PropertyChangeListener;

import org.dinopolis.gpstool.gpsinput.GPSDevice;
import org.dinopolis.gpstool.gpsinput.GPSException;
import org.dinopolis.gpstool.gpsinput.GPSPosition;
import org.dinopolis.gpstool.gpsinput.GPSRawDataListener;

/**
 * Reads the data of a GPS device and passes each value read to its listeners as a property change.
 */
public interface GPSDataProcessor {

    /**
     * Must be set before open, which opens this device.
     */
    public void setGPSDevice(GPSDevice gpsDevice);

    /**
     * Opens the device and starts reading from it.
     */
    public void open() throws GPSException;

    /**
     * Stops reading and closes the device.
     */
    public void close() throws GPSException;

    /**
     * Each value arrives as a PropertyChangeEvent named after the value.
     */
    public void addGPSDataChangeListener(PropertyChangeListener listener);

    /**
     * @return the last position read, or null before any
     */
    public GPSPosition getGPSPosition();

    /**
     * Raw listeners receive every line as read, before it is parsed.
     */
    public void addGPSRawDataListener(GPSRawDataListener listener);

    public void removeGPSRawDataListener(GPSRawDataListener listener);
}
