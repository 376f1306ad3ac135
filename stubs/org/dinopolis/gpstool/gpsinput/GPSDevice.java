/*
 * Stand-in for the gpstool library's GPSDevice, which no package registry serves: only the
 * members that this project calls, written from its callers.
 */
package org.dinopolis.gpstool.gpsinput;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * A source of NMEA data. It is initialised with its settings, then opened, read and closed.
 */
public interface GPSDevice {

    public void init(Hashtable environment) throws GPSException;

    public void open() throws GPSException;

    public void close() throws GPSException;

    public InputStream getInputStream() throws IOException;
}
