/*
 * Runs GPSManager on a temporary NMEA file of eleven sentences. setUp builds a new file and
 * manager for each test, and tearDown disconnects and stops the shared static tracklog. The file
 * mixes valid GGA, RMC, GSA, GSV, GST and DBT sentences with one that fails its checksum and one
 * that cannot be parsed. The expected event list therefore checks both what is delivered and what
 * is dropped. Reading runs on another thread, so each test polls until all expected events have
 * arrived before it asserts.
 */
package org.solvelin.mobile.location;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.dinopolis.gpstool.gpsinput.GPSException;
import org.dinopolis.gpstool.gpsinput.GPSRawDataListener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.solvelin.mobile.location.listener.GPSRelevantEventsListener;
import org.solvelin.mobile.location.tracklog.TracklogManager;
import org.solvelin.mobile.location.tracklog.Trackpoint;
import org.solvelin.mobile.location.tracklog.Waypoint;

/**
 * The jobs of GPSManager on the NMEA file simulation, as a caller runs them.
 */
public class GPSManagerTest {

    /** Sentences without their checksum; the bad one keeps its wrong checksum. */
    private static final String[] SENTENCES = {
        "$GPGSV,2,1,05,01,40,083,46,02,17,308,41,12,07,344,39,14,22,228,45",
        "$GPGSV,2,2,05,24,05,100,",
        "$GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1",
        "$GPGST,172814.0,0.006,0.023,0.020,273.6,0.023,0.020,0.031",
        "$GPGGA,123519,3345.120,S,07036.500,W,2,08,0.9,545.4,M,46.9,M,,0007",
        "$GPRMC,123519,A,3345.120,S,07036.500,W,022.4,084.4,230394,003.1,W",
        "$GNGGA,123520,3345.180,S,07036.600,W,2,08,0.9,546.0,M,46.9,M,,0007",
        "$SDDBT,7.5,f,2.3,M,1.2,F",
        "$GPGGA,123521,1000.000,N,01000.000,E,1,05,0.9,10.0,M,46.9,M,,0001*00",
        "$GPGSV,x,1,05",
        "$GPGGA,123522,,,,,0,00,,,M,,M,,",
    };

    /**
     * Traced from the file: GSA gives status and PDOP, and GST gives RMS. Each GGA with a position
     * gives position, quality, satellites, altitude and starfire, RMC gives only heading, and the
     * final empty GGA gives quality and satellites. GSV, DBT and the two bad sentences add
     * nothing.
     */
    private static final List EVENTS = Arrays.asList(new String[] {
        "status 3", "pdop 2.5000", "rms 0.0060",
        "position -70.6083 -33.7520", "quality 2", "sats 8", "altitude 545.4000", "starfire 7",
        "heading 84.4000",
        "position -70.6100 -33.7530", "quality 2", "sats 8", "altitude 546.0000", "starfire 7",
        "quality 0", "sats 0"});

    private File file;
    private GPSManager manager;
    private Events events = new Events();

    @Before
    public void setUp() throws Exception {
        file = File.createTempFile("track", ".nmea");
        FileWriter out = new FileWriter(file);
        for (int i = 0; i < SENTENCES.length; i++)
            out.write(SENTENCES[i].indexOf('*') == -1 ? withChecksum(SENTENCES[i]) + "\r\n" : SENTENCES[i] + "\r\n");
        out.close();
        manager = new GPSManager();
        manager.setDeviceType(GPSManager.FILE_DEVICE);
        manager.setSimFolderName(file.getParent());
        manager.setSimFileName(file.getName());
        manager.setVSim(0);
        manager.addGPSRelevantEventsListener(events);
    }

    @After
    public void tearDown() {
        manager.disconnectFromGPS();
        // The tracklog is static, so it is stopped here; otherwise it would keep recording into
        // the next test.
        TracklogManager.stopTracking();
        file.delete();
    }

    static String withChecksum(String sentence) {
        int checksum = 0;
        // XOR of every character after $, written as two uppercase hex digits; it matches the
        // processor's check because the sentence has no * yet.
        for (int i = 1; i < sentence.length(); i++)
            checksum ^= sentence.charAt(i);
        return sentence + String.format("*%02X", checksum);
    }

    /** Connects and waits for the whole file to be read, which the listener's events tell. */
    private void connectAndRead(Events listener) throws Exception {
        listener.clear();
        manager.connectToGPS();
        // The count is reached only after the final sentence's quality and satellite events, which
        // means the whole file has been read.
        waitUntil(() -> listener.size() == EVENTS.size());
    }

    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times at 10 ms each, about five seconds, then asserts once more so that
        // a timeout fails the test.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
            Thread.sleep(10);
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void simulationFillsTheFixAndNotifiesListenersOnce() throws Exception {
        connectAndRead(events);
        assertTrue(manager.isConnected());
        assertEquals(EVENTS, events);

        GPSFix fix = manager.lastGPSFix;
        // 12:35:22 comes from the last GGA, which updates the time although it carries no
        // position.
        assertEquals(12 * 3600 + 35 * 60 + 22, fix.getHour() * 3600 + fix.getMinute() * 60 + fix.getSecond());
        assertEquals(Arrays.asList(94, 3, 23), Arrays.asList(fix.getYear(), fix.getMonth(), fix.getDay()));
        // From GNGGA: 33 + 45.18/60 = 33.753, negative for S; the later GGA with the bad checksum
        // never changes it.
        assertEquals(-33.753, fix.getLatitude(), 1e-9);
        assertEquals(-70.61, fix.getLongitude(), 1e-9);
        assertEquals(546.0, fix.getAltitude(), 1e-4);
        // The metre field of DBT, not the 7.5 in feet.
        assertEquals(2.3, fix.getDepth(), 1e-4);
        assertEquals(22.4 * 1.852, fix.getSpeed(), 1e-4);
        assertEquals(84.4, fix.getHeading(), 1e-4);
        assertEquals(Arrays.asList(2.5, 1.3, 2.1), Arrays.asList(fix.getPDOP(), fix.getHDOP(), fix.getVDOP()));
        // Quality and satellites drop to 0 from the final GGA, while starfire stays 7 because that
        // sentence's field is empty.
        assertEquals(Arrays.asList(3, 0, 0, 7), Arrays.asList(fix.getDimensions(), fix.getQuality(), fix.getNumberSatUsed(), fix.getStarfire()));
        assertArrayEquals(new int[] {4, 5, 0, 9, 12, 0, 0, 24, 0, 0, 0, 0}, fix.getPRNUsed());
        assertEquals(5, fix.getSatelliteInfo().length);
        assertEquals(24, fix.getSatelliteInfo()[4].getPRN());
        assertEquals(0.006, fix.getRMS(), 1e-6);

        // reconnecting delivers each event once; a removed listener receives nothing more
        manager.disconnectFromGPS();
        // Swapping listeners checks that events reach only the registered listener, once per
        // connection.
        manager.removeGPSRelevantEventsListener(events);
        events.clear();
        Events other = new Events();
        manager.addGPSRelevantEventsListener(other);
        connectAndRead(other);
        assertEquals(EVENTS, other);
        assertTrue(events.isEmpty());

        try {
            manager.addGPSRelevantEventsListener(null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void rawDataListenerReceivesEachSentenceUntilRemoved() throws Exception {
        final Vector lines = new Vector();
        GPSRawDataListener raw = (data, offset, length) -> lines.add(new String(data, offset, length));
        manager.addGPSRawDataListener(raw);
        connectAndRead(events);
        // All eleven lines reach the raw listener, the bad-checksum and unparsable ones included.
        assertEquals(SENTENCES.length, lines.size());
        assertEquals(withChecksum(SENTENCES[0]), lines.get(0));
        assertEquals(SENTENCES[8], lines.get(8));

        manager.disconnectFromGPS();
        manager.removeGPSRawDataListener(raw);
        connectAndRead(events);
        // After removal, the count stays at eleven through a whole second read.
        assertEquals(SENTENCES.length, lines.size());
    }

    @Test
    public void tracklogStoresTrackpointsOnlyWhileRecording() throws Exception {
        TracklogManager.startTracking();
        connectAndRead(events);
        Vector points = TracklogManager.getTrackpoints();
        // One trackpoint for each GGA that fired a position; the bad-checksum GGA and the empty
        // final GGA add none.
        assertEquals(2, points.size());
        // values are those in lastGPSFix when the position arrives, before the rest of its sentence
        Trackpoint first = (Trackpoint) points.get(0);
        assertEquals(-33.752, first.getLatitude(), 1e-9);
        // Elevation and starfire are 0 because the first GGA fires its altitude and starfire after
        // its position; RMS 0.006 came from the earlier GST.
        assertEquals(0.0, first.getElevation(), 0);
        assertEquals(0.006, first.getRMS(), 1e-6);
        assertEquals(0, first.getStarfire());
        Trackpoint second = (Trackpoint) points.get(1);
        assertEquals(-70.61, second.getLongitude(), 1e-9);
        // 545.4 and 7 were set by the first GGA, one sentence before this position.
        assertEquals(545.4, second.getElevation(), 1e-4);
        assertEquals(7, second.getStarfire());

        TracklogManager.stopTracking();
        manager.disconnectFromGPS();
        connectAndRead(events);
        // With tracking stopped and no new startTracking, the same list stays at two points.
        assertEquals(2, TracklogManager.getTrackpoints().size());
    }

    @Test
    public void waypointOnlyWhileConnected() throws Exception {
        // connected, but the first sentences hold no position yet
        manager.setVSim(1000);
        manager.connectToGPS();
        assertNull(manager.createWaypoint());
        manager.disconnectFromGPS();
        manager.setVSim(0);

        connectAndRead(events);
        Waypoint waypoint = manager.createWaypoint();
        assertEquals(-33.753, waypoint.getLatitude(), 1e-9);
        assertEquals(-70.61, waypoint.getLongitude(), 1e-9);
        assertEquals(546.0, waypoint.getElevation(), 1e-4);
        assertEquals(0.006, waypoint.getRMS(), 1e-6);
        assertEquals(7, waypoint.getStarfire());
        assertNotNull(waypoint.getTime());

        manager.disconnectFromGPS();
        assertFalse(manager.isConnected());
        // Returns null once disconnected, although lastGPSFix still holds a position.
        assertNull(manager.createWaypoint());
        connectAndRead(events);
        assertNotNull(manager.createWaypoint());
    }

    @Test
    public void missingSimulationFileIsNotConnected() {
        manager.setSimFileName("missing.nmea");
        try {
            manager.connectToGPS();
            fail();
        } catch (GPSException expected) {
        }
        assertFalse(manager.isConnected());
    }

    @Test
    public void defaultSimulationFolderIsTheLastClassPathEntrysDirectory() {
        String classPath = System.getProperty("java.class.path");
        try {
            System.setProperty("java.class.path", "app.jar");
            // A single entry with no directory gives "."; with several entries, the last entry's
            // directory is used, here app.
            assertEquals(".", new GPSManager().getSimFolderName());
            System.setProperty("java.class.path", "lib/a.jar" + File.pathSeparator + "app/b.jar");
            assertEquals("app", new GPSManager().getSimFolderName());
        } finally {
            // Restored in finally because the system property is shared by the whole JVM.
            System.setProperty("java.class.path", classPath);
        }
    }

    /** Records each event as text, numbers to four places. */
    static class Events extends Vector implements GPSRelevantEventsListener {
        public void gpsNewPosition(double longitude, double latitude) {
            add(String.format("position %.4f %.4f", longitude, latitude));
        }
        public void gpsNewAltitude(double altitude) {
            add(String.format("altitude %.4f", altitude));
        }
        public void gpsNewHeading(double heading) {
            add(String.format("heading %.4f", heading));
        }
        public void gpsNewSatsUsed(int satsUsed) {
            add("sats " + satsUsed);
        }
        public void gpsNewPDOP(double pdop) {
            add(String.format("pdop %.4f", pdop));
        }
        public void gpsNewQuality(int quality) {
            add("quality " + quality);
        }
        public void gpsNewStatus(int status) {
            add("status " + status);
        }
        public void gpsNewStarfire(int starfire) {
            add("starfire " + starfire);
        }
        public void gpsNewRMS(double rms) {
            add(String.format("rms %.4f", rms));
        }
    }
}
