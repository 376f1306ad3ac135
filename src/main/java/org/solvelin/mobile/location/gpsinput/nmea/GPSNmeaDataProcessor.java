/*
 * Turns the line stream of a GPSDevice into property change events. open starts a daemon thread
 * that reads lines and passes each raw line to the raw listeners. It drops any line whose checksum
 * fails, splits the rest on commas and fires one named value for each non-empty field it knows.
 * readThread acts as the stop signal: close clears it, interrupts the delay sleep and closes the
 * device to end a blocking read. Events are delivered on the reading thread, and GSV satellites
 * are collected across messages until the group's last message.
 */
package org.solvelin.mobile.location.gpsinput.nmea;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.dinopolis.gpstool.gpsinput.GPSDevice;
import org.dinopolis.gpstool.gpsinput.GPSException;
import org.dinopolis.gpstool.gpsinput.GPSPosition;
import org.dinopolis.gpstool.gpsinput.GPSRawDataListener;
import org.dinopolis.gpstool.gpsinput.SatelliteInfo;
import org.solvelin.mobile.location.gpsinput.GPSDataProcessor;

/**
 * Reads NMEA 0183 sentences from a GPS device on a thread of its own and fires a property change
 * for each value read from the GGA, RMC, GSA, GSV, GST and DBT sentences.
 */
public class GPSNmeaDataProcessor implements GPSDataProcessor {

    private static Logger logger = Logger.getLogger(GPSNmeaDataProcessor.class);

    private GPSDevice gpsDevice;
    private int delayTime = 0;
    /**
     * Replaced by a new object for each GGA that has both coordinates; any other sentence leaves
     * the previous position in place.
     */
    private GPSPosition gpsPosition;
    /** The reading thread. Any other thread that finds itself not here stops reading. */
    private volatile Thread readThread;
    private Vector dataChangeListeners = new Vector();
    private Vector rawDataListeners = new Vector();
    /** Satellites of the GSV messages of the current group. */
    private Vector satellites = new Vector();

    public void setGPSDevice(GPSDevice gpsDevice) {
        this.gpsDevice = gpsDevice;
    }

    /**
     * Sets the time to sleep after each sentence, in milliseconds; 0 reads on at once.
     */
    public void setDelayTime(int delayTime) {
        this.delayTime = delayTime;
    }

    public GPSPosition getGPSPosition() {
        return gpsPosition;
    }

    /**
     * Adds a listener once: adding it again, as on each open, keeps a single registration.
     */
    public void addGPSDataChangeListener(PropertyChangeListener listener) {
        synchronized (dataChangeListeners) {
            if (!dataChangeListeners.contains(listener))
                dataChangeListeners.addElement(listener);
        }
    }

    public void addGPSRawDataListener(GPSRawDataListener listener) {
        rawDataListeners.addElement(listener);
    }

    public void removeGPSRawDataListener(GPSRawDataListener listener) {
        rawDataListeners.remove(listener);
    }

    public void open() throws GPSException {
        gpsDevice.open();
        final BufferedReader reader;
        try {
            reader = new BufferedReader(new InputStreamReader(gpsDevice.getInputStream(), "US-ASCII"));
        } catch (IOException e) {
            throw new GPSException(e.getMessage());
        }
        Thread thread = new Thread("GPSNmeaDataProcessor") {
            public void run() {
                readSentences(reader);
            }
        };
        thread.setDaemon(true);
        // Set before start, so the thread's first check in readSentences finds it current; a
        // thread left from an earlier open now sees it is no longer current and stops.
        readThread = thread;
        thread.start();
    }

    public void close() throws GPSException {
        Thread thread = readThread;
        // Cleared before the interrupt and the device close. The thread, woken from its sleep or
        // from a read ended by the close, then finds itself no longer current and exits without
        // logging an error.
        readThread = null;
        if (thread != null)
            thread.interrupt();
        if (gpsDevice != null)
            gpsDevice.close();
    }

    private void readSentences(BufferedReader reader) {
        try {
            String line;
            // readLine runs first, so a line read after close is dropped by the second check.
            while ((line = reader.readLine()) != null && readThread == Thread.currentThread()) {
                try {
                    processSentence(line.trim());
                } catch (RuntimeException e) {
                    logger.error(new StringBuffer("Cannot process ").append(line).append(": ").append(e).toString());
                }
                if (delayTime > 0)
                    Thread.sleep(delayTime);
            }
        } catch (IOException e) {
            if (readThread == Thread.currentThread())
                logger.error(new StringBuffer("Error reading the GPS device: ").append(e.getMessage()).toString());
        } catch (InterruptedException e) {
            // closed while sleeping
        }
        logger.debug("GPS data processor stopped reading.");
    }

    private void processSentence(String line) {
        char[] data = line.toCharArray();
        // Raw listeners get every line, including lines without $ and lines whose checksum fails
        // below.
        Iterator listeners = ((Vector) rawDataListeners.clone()).iterator();
        while (listeners.hasNext())
            ((GPSRawDataListener) listeners.next()).gpsRawDataReceived(data, 0, data.length);

        if (!line.startsWith("$"))
            return;
        int star = line.indexOf('*');
        String body = line.substring(1, star == -1 ? line.length() : star);
        if (star != -1) {
            int checksum = 0;
            for (int i = 0; i < body.length(); i++)
                checksum ^= body.charAt(i);
            // OR-ing in 0x100 forces three hex digits, and dropping the first digit leaves two
            // lowercase ones: checksum 0x0A gives 10a, then 0a, which equalsIgnoreCase matches
            // against 0A.
            if (!line.substring(star + 1).equalsIgnoreCase(Integer.toHexString(0x100 | checksum).substring(1))) {
                logger.debug(new StringBuffer("Checksum mismatch, sentence ignored: ").append(line).toString());
                return;
            }
        }
        // The -1 limit keeps trailing empty fields, so fixed indices such as f[14] exist when the
        // last fields are blank.
        String[] f = body.split(",", -1);
        // The last three letters of the address pick the handler, so GPGGA and GNGGA both read as
        // GGA, and SDDBT as DBT; other types fire nothing.
        String type = f[0].length() < 3 ? f[0] : f[0].substring(f[0].length() - 3);
        if (type.equals("GGA")) {
            fire("fix_time", f[1]);
            if (f[2].length() > 0 && f[4].length() > 0) {
                gpsPosition = new GPSPosition(degrees(f[2], f[3]), degrees(f[4], f[5]));
                fire("location", gpsPosition);
            }
            fireInteger("fix_quality", f[6]);
            fireInteger("number_satellites", f[7]);
            fireFloat("altitude", f[9]);
            fireInteger("starfire", f[14]);
        } else if (type.equals("RMC")) {
            fire("fix_time", f[1]);
            fire("fix_date", f[9]);
            if (f[7].length() > 0)
                fire("speed", Float.valueOf(Float.parseFloat(f[7]) * 1.852f));
            fireFloat("heading", f[8]);
        } else if (type.equals("GSA")) {
            fireInteger("fix_dimension", f[2]);
            Integer[] ids = new Integer[12];
            for (int i = 0; i < 12; i++)
                ids[i] = f[3 + i].length() > 0 ? Integer.valueOf(f[3 + i]) : null;
            fire("ids_satellites", ids);
            fireDouble("position_dop", f[15]);
            fireDouble("horizontal_dop", f[16]);
            fireDouble("vertical_dop", f[17]);
        } else if (type.equals("GSV")) {
            int total = Integer.parseInt(f[1]);
            int number = Integer.parseInt(f[2]);
            // Until a message numbered 1 arrives, satellites from later messages are added to the
            // existing list.
            if (number == 1)
                satellites.clear();
            // Each satellite takes four fields from index 4 on, and an incomplete block at the end
            // is skipped. In $GPGSV,2,2,05,24,05,100, the kept trailing empty field completes the
            // block, so PRN 24 is added with an SNR of 0.
            for (int i = 4; i + 3 < f.length; i += 4) {
                if (f[i].length() > 0)
                    satellites.addElement(new SatelliteInfo(Integer.parseInt(f[i]), toInt(f[i + 1]), toInt(f[i + 2]), toInt(f[i + 3])));
            }
            if (number == total) {
                SatelliteInfo[] info = new SatelliteInfo[satellites.size()];
                satellites.copyInto(info);
                fire("satellite_info", info);
            }
        } else if (type.equals("GST")) {
            fireFloat("rms", f[2]);
        } else if (type.equals("DBT")) {
            // Field 3 is the depth in metres: $SDDBT,7.5,f,2.3,M,... gives 2.3.
            fireFloat("depth", f[3]);
        }
    }

    /**
     * Converts ddmm.mmmm or dddmm.mmmm with its hemisphere to decimal degrees, negative south and west.
     */
    private static double degrees(String value, String hemisphere) {
        // Dividing by 100 splits the degrees from the minutes: 3345.120 S gives 33 + 45.12/60 =
        // 33.752, so -33.752.
        double v = Double.parseDouble(value);
        int deg = (int) (v / 100);
        double result = deg + (v - deg * 100) / 60;
        return hemisphere.equals("S") || hemisphere.equals("W") ? -result : result;
    }

    private static int toInt(String value) {
        return value.length() == 0 ? 0 : Integer.parseInt(value);
    }

    private void fireInteger(String name, String value) {
        // A non-numeric field throws, which ends the rest of the sentence; 0007 parses as 7.
        if (value.length() > 0)
            fire(name, Integer.valueOf(value));
    }

    private void fireFloat(String name, String value) {
        if (value.length() > 0)
            fire(name, Float.valueOf(value));
    }

    private void fireDouble(String name, String value) {
        if (value.length() > 0)
            fire(name, Double.valueOf(value));
    }

    /**
     * Fires one value to every listener. An empty field fires nothing.
     */
    private void fire(String name, Object value) {
        if (value instanceof String && ((String) value).length() == 0)
            return;
        // The old value is null and the listeners are called directly, so a value equal to the
        // previous one is still delivered.
        PropertyChangeEvent event = new PropertyChangeEvent(this, name, null, value);
        Iterator listeners;
        synchronized (dataChangeListeners) {
            listeners = ((Vector) dataChangeListeners.clone()).iterator();
        }
        while (listeners.hasNext())
            ((PropertyChangeListener) listeners.next()).propertyChange(event);
    }
}
