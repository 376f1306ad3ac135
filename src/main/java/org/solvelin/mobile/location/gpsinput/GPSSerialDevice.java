package org.solvelin.mobile.location.gpsinput;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import org.dinopolis.gpstool.gpsinput.GPSDevice;
import org.dinopolis.gpstool.gpsinput.GPSException;

/**
 * A GPS receiver on a serial port, read through the RXTX API (gnu.io). The environment holds the
 * port's name under port_name (String) and its speed under port_speed (Integer).
 */
public class GPSSerialDevice implements GPSDevice {

    /**
     * Milliseconds open waits while another application holds the port.
     */
    private static final int OPEN_TIMEOUT = 2000;
    /** Reads return at least this often, so that close need not wait for data to arrive. */
    private static final int RECEIVE_TIMEOUT = 200;

    private String portName;
    private int portSpeed;
    private volatile SerialPort serialPort;

    public void init(Hashtable environment) throws GPSException {
        // Checked before the casts; a port_speed that is not an Integer still fails with
        // ClassCastException.
        if (environment.get("port_name") == null || environment.get("port_speed") == null)
            throw new GPSException("The environment must hold port_name and port_speed.");
        portName = (String) environment.get("port_name");
        portSpeed = ((Integer) environment.get("port_speed")).intValue();
    }

    /**
     * Opens the port with 8 data bits, 1 stop bit and no parity.
     */
    public void open() throws GPSException {
        try {
            CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(portName);
            // The owner name that other applications see while this holds the port.
            serialPort = (SerialPort) portId.open("GPSManager", OPEN_TIMEOUT);
            serialPort.setSerialPortParams(portSpeed, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
            serialPort.enableReceiveTimeout(RECEIVE_TIMEOUT);
        } catch (Exception e) {
            // Releases the port if it opened but the parameters were refused; close also copes
            // with a port that never opened.
            close();
            throw new GPSException(new StringBuffer("Cannot open port ").append(portName).append(": ").append(e).toString());
        }
    }

    public void close() {
        // The field is read once and cleared before closing. The read loop then sees null and ends
        // the stream, and a second close does nothing.
        SerialPort port = serialPort;
        serialPort = null;
        if (port != null)
            port.close();
    }

    /**
     * The port's stream. A read waits until data arrives, and ends the stream once the port is
     * closed.
     */
    public InputStream getInputStream() throws IOException {
        if (serialPort == null)
            throw new IOException("The port is not open.");
        return new FilterInputStream(serialPort.getInputStream()) {
            public int read() throws IOException {
                // Goes through the retrying read below, so single-byte reads also wait through
                // receive timeouts.
                byte[] b = new byte[1];
                return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
            }

            public int read(byte[] b, int off, int len) throws IOException {
                int n;
                // With the receive timeout, a read returns no bytes every 200 ms when nothing has
                // arrived. The loop keeps waiting until data comes or the port is closed.
                while ((n = in.read(b, off, len)) <= 0) {
                    if (serialPort == null)
                        return -1;
                }
                return n;
            }
        };
    }
}
