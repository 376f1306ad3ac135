/*
 * Runs GPSManager against a socat pseudo-terminal pair in place of a serial receiver. startSocat
 * creates links A and B and points RXTX at B. The tests connect the manager to B, and sendPosition
 * writes NMEA into A until the shared Events listener reports the fix. Every test depends on the
 * static socat process started once before them.
 */
package org.solvelin.mobile.location;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;

import org.dinopolis.gpstool.gpsinput.GPSException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The serial port jobs, on a pseudo-terminal pair made by socat that stands in for the receiver:
 * what is written into A arrives at port B.
 */
public class GPSSerialTest {

    private static final File A = new File("target/ttyGPS-A").getAbsoluteFile();
    private static final File B = new File("target/ttyGPS-B").getAbsoluteFile();
    private static Process socat;

    @BeforeClass
    public static void startSocat() throws Exception {
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + A, "pty,raw,echo=0,link=" + B).start();
        // Waits at most 100 × 50 ms = 5 seconds for socat to create both links; if they never
        // appear, the loop simply ends and the tests fail later.
        for (int i = 0; i < 100 && !(A.exists() && B.exists()); i++)
            Thread.sleep(50);
        // Set before any port lookup so that RXTX lists B, which portNamesIncludeThePseudoTerminal
        // checks.
        System.setProperty("gnu.io.rxtx.SerialPorts", B.getPath());
    }

    @AfterClass
    public static void stopSocat() throws Exception {
        socat.destroy();
        socat.waitFor();
    }

    /** Writes a GGA sentence into A until the listener has the position or 5 seconds pass. */
    private static void sendPosition(GPSManagerTest.Events events) throws Exception {
        String sentence = GPSManagerTest.withChecksum("$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,") + "\r\n";
        FileOutputStream out = new FileOutputStream(A);
        // 4807.038,N gives 48 + 7.038/60 = 48.1173 degrees and 01131.000,E gives 11 + 31/60 =
        // 11.5167, the text the listener records; the loop ends after at most 50 writes, about 5
        // seconds.
        for (int i = 0; i < 50 && !events.contains("position 11.5167 48.1173"); i++) {
            out.write(sentence.getBytes("US-ASCII"));
            out.flush();
            Thread.sleep(100);
        }
        out.close();
        assertTrue(events.contains("position 11.5167 48.1173"));
    }

    /** A close that waits for data that never comes fails here instead of hanging. */
    @Test(timeout = 30000)
    public void receivesPositionsFromTheSerialPortAndReconnects() throws Exception {
        GPSManager manager = new GPSManager();
        manager.setDeviceType(GPSManager.SERIAL_PORT_DEVICE);
        manager.setPortName(B.getPath());
        manager.setBaudRate(4800);
        GPSManagerTest.Events events = new GPSManagerTest.Events();
        manager.addGPSRelevantEventsListener(events);
        manager.connectToGPS();
        assertTrue(manager.isConnected());
        sendPosition(events);
        assertEquals(48.1173, manager.lastGPSFix.getLatitude(), 1e-4);

        manager.disconnectFromGPS();
        // Clearing the events makes the second sendPosition show that data flows after
        // reconnecting, rather than finding the first fix still recorded.
        events.clear();
        manager.connectToGPS();
        sendPosition(events);
        manager.disconnectFromGPS();
    }

    @Test
    public void unknownPortIsNotConnected() {
        GPSManager manager = new GPSManager();
        manager.setPortName("/dev/no-such-gps");
        try {
            manager.connectToGPS();
            fail();
        } catch (GPSException expected) {
        }
        assertFalse(manager.isConnected());
    }

    @Test
    public void portNamesIncludeThePseudoTerminal() {
        assertTrue(GPSManager.getPortNames().contains(B.getPath()));
    }
}
