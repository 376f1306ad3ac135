/*
 * Runs GPSManager end to end from the command line. The listeners and the tracklog are set up
 * before connectToGPS, so no early position is missed. The waypoint is taken before
 * disconnectFromGPS, because a disconnected manager gives none. The raw-data counter is the only
 * state that main shares with the manager's callbacks: in file mode, main polls it against the
 * file's line count to know when the replay is over. Ports mode returns before any manager exists,
 * and a wrong argument count exits with status 2.
 */
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

import org.solvelin.mobile.location.GPSFix;
import org.solvelin.mobile.location.GPSManager;
import org.solvelin.mobile.location.listener.GPSRelevantEventsListener;
import org.solvelin.mobile.location.tracklog.TracklogManager;
import org.solvelin.mobile.location.tracklog.Waypoint;

/**
 * The library's example, run with Java's source launcher (see README).
 * <pre>
 *   GPSExample FILE              plays an NMEA file back as a simulation
 *   GPSExample serial PORT BAUD  reads a receiver on a serial port until Enter is pressed
 *   GPSExample ports             lists the machine's ports
 * </pre>
 * It prints each listener event, records a tracklog, makes a waypoint at the end, disconnects
 * and prints the trackpoint count and the last fix.
 */
public class GPSExample implements GPSRelevantEventsListener {

    /**
     * The raw-data callback increments this while main sleeps in its polling loop, so the two run
     * on different threads; it is atomic so that main sees each increment.
     */
    private static final AtomicInteger rawLines = new AtomicInteger();

    public static void main(String[] args) throws Exception {
        if (args.length == 1 && args[0].equals("ports")) {
            System.out.println("Ports: " + GPSManager.getPortNames());
            return;
        }
        GPSManager manager = GPSManager.getGPSManager();
        manager.addGPSRelevantEventsListener(new GPSExample());
        manager.addGPSRawDataListener((data, offset, length) -> rawLines.incrementAndGet());
        // Started before connecting, so the new empty tracklog also catches the first position.
        TracklogManager.startTracking();
        if (args.length == 3 && args[0].equals("serial")) {
            manager.setDeviceType(GPSManager.SERIAL_PORT_DEVICE);
            manager.setPortName(args[1]);
            manager.setBaudRate(Integer.parseInt(args[2]));
            manager.connectToGPS();
            System.out.println("Reading " + args[1] + ", press Enter to stop.");
            // Blocks main until a byte arrives on standard input, which on a line-buffered console
            // happens when Enter is pressed; the callbacks keep printing meanwhile.
            System.in.read();
        } else if (args.length == 1) {
            // Made absolute so that getParent has a folder even for a bare name: track.nmea gives
            // the current directory rather than null.
            Path file = Paths.get(args[0]).toAbsolutePath();
            manager.setDeviceType(GPSManager.FILE_DEVICE);
            manager.setSimFolderName(file.getParent().toString());
            manager.setSimFileName(file.getFileName().toString());
            manager.setVSim(100);
            manager.connectToGPS();
            // the simulation has ended when every line of the file has been read
            int lines = Files.readAllLines(file).size();
            while (rawLines.get() < lines)
                Thread.sleep(50);
            // The processor hands a line to the raw listeners before it handles that line's
            // values, so one more pause of getVSim() lets the events of the last line finish.
            Thread.sleep(manager.getVSim());
        } else {
            System.err.println("Usage: GPSExample FILE | serial PORT BAUD | ports");
            System.exit(2);
        }
        // Taken before disconnecting, because a disconnected manager returns null, which describe
        // prints as none.
        System.out.println("Waypoint: " + describe(manager.createWaypoint()));
        manager.disconnectFromGPS();
        TracklogManager.stopTracking();
        System.out.println("Trackpoints: " + TracklogManager.getTrackpoints().size());
        // Still holds the last values after disconnecting. Fields that were never set read as 0
        // and the satellite array as null, hence the null check below.
        GPSFix fix = manager.lastGPSFix;
        // The year is the receiver's two-digit value, so %02d prints a year of 3 as 03.
        System.out.printf("Last fix: %02d:%02d:%02d %02d/%02d/%02d lat %.6f lon %.6f alt %.1f m speed %.1f km/h heading %.1f%n",
            fix.getHour(), fix.getMinute(), fix.getSecond(), fix.getDay(), fix.getMonth(), fix.getYear(),
            fix.getLatitude(), fix.getLongitude(), fix.getAltitude(), fix.getSpeed(), fix.getHeading());
        System.out.printf("          quality %d, %dD, %d satellites used of %d in view, PDOP %.1f HDOP %.1f VDOP %.1f, RMS %.2f, starfire %d%n",
            fix.getQuality(), fix.getDimensions(), fix.getNumberSatUsed(),
            fix.getSatelliteInfo() == null ? 0 : fix.getSatelliteInfo().length,
            fix.getPDOP(), fix.getHDOP(), fix.getVDOP(), fix.getRMS(), fix.getStarfire());
    }

    private static String describe(Waypoint w) {
        return w == null ? "none" : String.format("lat %.6f lon %.6f ele %.1f rms %.2f starfire %d at %s",
            w.getLatitude(), w.getLongitude(), w.getElevation(), w.getRMS(), w.getStarfire(), w.getTime());
    }

    public void gpsNewPosition(double longitude, double latitude) {
        System.out.printf("position  lon %.6f lat %.6f%n", longitude, latitude);
    }

    public void gpsNewAltitude(double altitude) {
        System.out.printf("altitude  %.1f m%n", altitude);
    }

    public void gpsNewHeading(double heading) {
        System.out.printf("heading   %.1f%n", heading);
    }

    public void gpsNewSatsUsed(int satsUsed) {
        System.out.println("sats used " + satsUsed);
    }

    public void gpsNewPDOP(double pdop) {
        System.out.println("PDOP      " + pdop);
    }

    public void gpsNewQuality(int quality) {
        System.out.println("quality   " + quality);
    }

    public void gpsNewStatus(int status) {
        // The status is the fix dimension, so 3 prints as 3D.
        System.out.println("status    " + status + "D");
    }

    public void gpsNewStarfire(int starfire) {
        System.out.println("starfire  " + starfire);
    }

    public void gpsNewRMS(double rms) {
        System.out.printf("RMS       %.2f%n", rms);
    }
}
