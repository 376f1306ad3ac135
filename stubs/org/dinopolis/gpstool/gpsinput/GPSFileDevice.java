/*
 * Stand-in for the gpstool library's GPSFileDevice, which no package registry serves: reads the
 * NMEA file named by the environment key path_name.
 */
package org.dinopolis.gpstool.gpsinput;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class GPSFileDevice implements GPSDevice {

    private String pathName;
    private InputStream in;

    public void init(Hashtable environment) throws GPSException {
        pathName = (String) environment.get("path_name");
        if (pathName == null)
            throw new GPSException("The environment must hold path_name.");
    }

    public void open() throws GPSException {
        try {
            in = new FileInputStream(pathName);
        } catch (IOException e) {
            throw new GPSException(new StringBuffer("Cannot open ").append(pathName).append(": ").append(e.getMessage()).toString());
        }
    }

    public void close() throws GPSException {
        try {
            if (in != null)
                in.close();
        } catch (IOException e) {
            throw new GPSException(e.getMessage());
        }
    }

    public InputStream getInputStream() throws IOException {
        if (in == null)
            throw new IOException("The device is not open.");
        return in;
    }
}
