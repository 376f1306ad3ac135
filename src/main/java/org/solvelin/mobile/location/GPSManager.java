package org.solvelin.mobile.location;

import gnu.io.CommPortIdentifier;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.dinopolis.gpstool.gpsinput.GPSDevice;
import org.dinopolis.gpstool.gpsinput.GPSException;
import org.dinopolis.gpstool.gpsinput.GPSFileDevice;
import org.dinopolis.gpstool.gpsinput.GPSPosition;
import org.dinopolis.gpstool.gpsinput.GPSRawDataListener;
import org.dinopolis.gpstool.gpsinput.SatelliteInfo;
import org.solvelin.mobile.location.gpsinput.GPSDataProcessor;
import org.solvelin.mobile.location.gpsinput.GPSSerialDevice;
import org.solvelin.mobile.location.gpsinput.nmea.GPSNmeaDataProcessor;
import org.solvelin.mobile.location.listener.GPSRelevantEventsListener;
import org.solvelin.mobile.location.tracklog.TracklogManager;
import org.solvelin.mobile.location.tracklog.Trackpoint;
import org.solvelin.mobile.location.tracklog.Waypoint;

/**
 * Singleton facade over one GPS device and one NMEA data processor. It receives property changes
 * from the processor, keeps them in lastGPSFix and passes selected values on to the registered
 * relevant-events listeners.
 */
public class GPSManager implements PropertyChangeListener{
    
    private static final int DEFAULT_GPS_VSIM = 100;
    private static final int DEFAULT_BAUD_RATE = 4800;
    private static final String DEFAULT_PORT_NAME_LINUX = "/dev/ttyS1";
    private static final String DEFAULT_PORT_NAME_WIN = "COM1";
    private static final String DEFAULT_PORT_NAME_PPC = "COM0";
    private static final char SEPARATOR_CHAR = File.separatorChar;
    private static final char PATH_SEPARATOR_CHAR = File.pathSeparatorChar;
    
    /**
     * Only SERIAL_PORT_DEVICE is tested for. Any other device type value is treated as the file
     * simulation in connectToGPS and openGPS.
     */
    public static final int SERIAL_PORT_DEVICE = 0;
    public static final int FILE_DEVICE = 1;
    
    public final static double TOLERANCE_X = 0;
    public final static double TOLERANCE_Y = 0;
    
    private double toleranceX = TOLERANCE_X;
    private double toleranceY = TOLERANCE_Y;
    
    private int deviceType = SERIAL_PORT_DEVICE;
    private String portName;
    private int baudRate = DEFAULT_BAUD_RATE;
    private String simFileName;
    private String simFolderName;
    /**
     * Simulation delay in milliseconds, passed to the NMEA processor when a file device is opened.
     */
    private int gpsVSim = DEFAULT_GPS_VSIM;
    private boolean connected = false;
    private boolean showIcon = true;
    private boolean recenter = true;
   
    public GPSFix lastGPSFix;
    
    //objecte per obrir el dispositiu GPS i obtenir les dades de posició
    private GPSDevice gpsDevice;
    
    //procesador de les dades rebudes del GPS
    private GPSDataProcessor gpsDataProcessor;
    
    /** Registered listeners of any change in the values of a GPS device (periodical) */

    private Vector relevant_events_listeners;
    private Vector management_events_listeners;
    
    private static Logger logger = Logger.getLogger(GPSManager.class);
    /**
     * Created eagerly when the class loads, so the constructor's system property reads run then.
     * The constructor is public, so other instances can still be made.
     */
    private static GPSManager gpsManager = new GPSManager();

	/**
	 * Devuelve una instancia del patrón singleton
	 */
    public static GPSManager getGPSManager(){
        return gpsManager;
    }
    
    public GPSManager() {
    	
        //get default port name
        if (System.getProperty("os.name").toLowerCase().startsWith("windows"))
            portName = DEFAULT_PORT_NAME_WIN;
        else if (System.getProperty("os.name").toLowerCase().startsWith("linux"))	
            portName = DEFAULT_PORT_NAME_LINUX;
        else 
        	portName = DEFAULT_PORT_NAME_PPC;
        
        // The default simulation folder is the directory of the last class path entry. For
        // example, "lib/a.jar:app/solvelin.jar" on Linux gives "app/solvelin.jar", then "app".
        simFolderName = System.getProperty("java.class.path");
        int last_semi = simFolderName.lastIndexOf(PATH_SEPARATOR_CHAR);
        if (last_semi != -1){
            simFolderName = simFolderName.substring(last_semi+1, simFolderName.length());
        }
        // An entry with no file separator, such as "app.jar" or ".", lies in the current
        // directory, so the folder is ".".
        int last_sep = simFolderName.lastIndexOf(SEPARATOR_CHAR);
        simFolderName = (last_sep != -1) ? simFolderName.substring(0, last_sep) : ".";
        
        lastGPSFix = new GPSFix();
        //se crea un el procesador de datos del GPS para NMEA 
        this.gpsDataProcessor = new GPSNmeaDataProcessor();
    }

    //metodo para conectar con el GPS
    public void connectToGPS() throws GPSException {
        String url = null;
        
        //si el dispositivo es el puerto serie
        if (deviceType == SERIAL_PORT_DEVICE){
            // This url is only written to the debug log. openGPS builds its own environment from
            // the same fields.
            url = new StringBuffer("comm:").append(portName).append(";baudrate=").append(baudRate).toString();
        //si el dispositivo es la simulación
        } else {
            url = new StringBuffer("file:").append(simFolderName).append(SEPARATOR_CHAR).append(simFileName).append(";sim_delay=").append(gpsVSim).toString();
        }
        logger.debug(new StringBuffer("Trying to connect to ").append(url).toString());
        openGPS();
        // Set only after openGPS returns. A GPSException leaves connected unchanged and propagates
        // to the caller.
        connected = true;
        if (deviceType == SERIAL_PORT_DEVICE){
            logger.debug(new StringBuffer("GPS open in port: ").append(portName).toString());
        }else{
            logger.debug(new StringBuffer("GPS simulation started with file ").append(simFileName).append(" and simulation delay of ").append(gpsVSim).append(" ms").toString());
        }
    }

    public double getToleranceX() {
        return toleranceX;
    }

    public void setToleranceX(double toleranceX) {
        this.toleranceX = toleranceX;
    }

    public double getToleranceY() {
        return toleranceY;
    }

    public void setToleranceY(double toleranceY) {
        this.toleranceY = toleranceY;
    }

    //metodo para desconectar con el GPS
    public void disconnectFromGPS() {
        // Any Throwable from close is logged and swallowed, so connected always ends up false.
        if (gpsDataProcessor != null) {
            try {
                gpsDataProcessor.close();
            } catch (Throwable gpse) { 
                logger.error(new StringBuffer("Error: ").append(gpse.getMessage()).toString());
            }
        }
        connected = false;
    }
    
    
    
    public boolean isConnected() {
        return connected;
    }

    /**
         * Sets the baud rate to use when reading from the serial port.
         *
         * @param baudRate the baud rate
         */
    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }
    
    /**
         * Gets the baud rate used when reading from the serial port.
         *
         * @return the baud rate
         */
    public int getBaudRate() {
        return baudRate;
    }
    
    /**
         * Sets the port on which the GPS is connected.
         *
         */
    public void setPortName(String portName) {
        this.portName = portName;
    }
    
    /**
         * Gets the port on which the GPS is connected.
         *
         * @return the port name
         */
    public String getPortName() {
        return portName;
    }

    /**
         * Sets the device type used to read NMEA data.
         * Either {@link #SERIAL_PORT_DEVICE}.
         * or {@link #FILE_DEVICE}.
         */
    public void setDeviceType(int _deviceType) {
        this.deviceType = _deviceType;
    }
    
    /**
         * Gets the device type used to read NMEA data.
         * Either {@link #SERIAL_PORT_DEVICE}.
         * or {@link #FILE_DEVICE}.
         */
    public int getDeviceType() {
        return deviceType;
    }
    
    public String getSimFolderName() {
        return simFolderName;
    }
    
    public void setSimFolderName(String _simFolderName) {
        this.simFolderName = _simFolderName;
    }
    
    public String getSimFileName() {
        return simFileName;
    }
    
    public void setSimFileName(String _simFileName) {
        this.simFileName = _simFileName;
    }
    
    public int getVSim(){
    	return gpsVSim;
    }

    public void setVSim(int VSim){
        gpsVSim = VSim;
    }
    
    
    /**
     * Adds a GPS relevant events listener to this manager.
     *
     * @param listener the new listener
     */
    public void addGPSRelevantEventsListener (GPSRelevantEventsListener listener)
    throws IllegalArgumentException
    {
        if (listener == null)
            throw (new IllegalArgumentException ("The listener must not be <null>."));

        // create the vector if necessary
        if (relevant_events_listeners == null)
            relevant_events_listeners = new Vector();
            // Add and remove lock the vector. The fire methods take a clone under the same lock
            // and then iterate outside it. A listener can therefore add or remove listeners while
            // being notified, and the change applies from the next event.
            synchronized (relevant_events_listeners)
            {
                relevant_events_listeners.addElement (listener);
            }
    }

    /**
     * Removes an GPS relevant events listener from this manager.
     *
     * @param listener the listener to remove from the list of
     *        registered listeners
     */
    public void removeGPSRelevantEventsListener (GPSRelevantEventsListener listener)
    throws IllegalArgumentException
    {
        if (listener == null)
            throw (new IllegalArgumentException ("The listener must not be <null>."));

        if (relevant_events_listeners == null)
            return;
            synchronized (relevant_events_listeners)
            {
                relevant_events_listeners.remove (listener);
            }
    }
    
    
    /**
     * Adds a GPS management events listener to this manager.
     *
     * @param listener the new listener
     */
    public void addGPSManagementEventsListener (GPSRelevantEventsListener listener)
    throws IllegalArgumentException
    {
        if (listener == null)
            throw (new IllegalArgumentException ("The listener must not be <null>."));

        // create the vector if necessary
        if (management_events_listeners == null)
            management_events_listeners = new Vector();
            synchronized (management_events_listeners)
            {
                management_events_listeners.addElement (listener);
            }
    }

    /**
     * Removes an GPS management events listener from this manager.
     *
     * @param listener the listener to remove from the list of
     *        registered listeners
     */
    public void removeGPSManagementEventsListener (GPSRelevantEventsListener listener)
    throws IllegalArgumentException
    {
        if (listener == null)
        throw (new IllegalArgumentException ("The listener must not be <null>."));

        if (management_events_listeners == null)
            return;
            synchronized (management_events_listeners)
            {
                management_events_listeners.remove (listener);
            }
    }

    /**
     * Adds a GPS Raw Data Listener to this GPS tool.
     * The listener will be notified with each NMEA sentence
     * when received.
     *
     * @param listener the new GPSRawDataListener
     */
    public void addGPSRawDataListener(GPSRawDataListener listener)
    {
      //se le añade el listener al gps data processor(NMEA)
      gpsDataProcessor.addGPSRawDataListener(listener);
    }

    /**
    * Removes a GPSRawDataListener from this GPS tool.
    *
    * @param listener the GPSRawDataListener that is to be removed
    */
    public void removeGPSRawDataListener(GPSRawDataListener listener)
    {
      gpsDataProcessor.removeGPSRawDataListener(listener);
    }
     
      
    
    /**
     * Opens the GPS device. The gpsDevice and gpsDataProcessor
     * are initialized and enabled.
     *
     */
    private void openGPS() throws GPSException {
        // Keys read by the device's init: port_name and port_speed for serial, path_name for the
        // file device.
        Hashtable environment = new Hashtable();
        if (deviceType == SERIAL_PORT_DEVICE){
            environment.put("port_name", portName);
            environment.put("port_speed", new Integer(baudRate));
            gpsDevice = new GPSSerialDevice();
            
        } else {
            // String.valueOf turns a null folder into the text "null" instead of throwing. Folder
            // "app" and file "track.nmea" give "app/track.nmea" on Linux.
            environment.put("path_name", new StringBuffer(String.valueOf(simFolderName)).append(SEPARATOR_CHAR).append(simFileName).toString());
            gpsDevice = new GPSFileDevice();
            ((GPSNmeaDataProcessor) gpsDataProcessor).setDelayTime(getVSim());
        }
        
        //se inicializa el GPS
        logger.debug("Initiating GPS device...");
        // The device must be initialised before it is handed to the processor and the processor is
        // opened.
        gpsDevice.init(environment);

        //se le pasa al procesador de datos de NMEA el GPSDevice
        gpsDataProcessor.setGPSDevice(gpsDevice);
      
        //se le pasa al procesador de datos de NMEA el PropertyChangeListener
        logger.debug("Adding GPS data change listener...");
        gpsDataProcessor.addGPSDataChangeListener(this);
        
        //se abre el GPS
        logger.debug("Opening GPS data processor...");
        gpsDataProcessor.open();
    }

    //cuando cambia alguno de los datos de los eventos GPS se obtiene el nuevo valor y
    //se procesa por medio de los métodos fire
    public void propertyChange(PropertyChangeEvent event) {
        // String.valueOf maps a null property name to "null", which matches no branch, so the
        // event is ignored.
        String name = String.valueOf(event.getPropertyName());
        Object value = event.getNewValue();
        
        if (name.equals("fix_time")){
            int h = 0, m = 0, s = 0;
            String v = (String) value;
            // Expects at least six characters in hhmmss form: "123519" gives 12, 35, 19. A shorter
            // string throws StringIndexOutOfBoundsException and non-digits throw
            // NumberFormatException, back into the processor.
            h = Integer.parseInt(v.substring(0,2));
            m = Integer.parseInt(v.substring(2,4));
            s = Integer.parseInt(v.substring(4,6));
            lastGPSFix.setTime(h,m,s);
        }else if (name.equals("fix_date")){
            int y=0, m=0, d=0;
            String v = (String) value;
            // Expects ddmmyy: "230394" gives d=23, m=3, y=94. The two-digit year is passed on
            // unchanged.
            d = Integer.parseInt(v.substring(0,2));
            m = Integer.parseInt(v.substring(2,4));
            y = Integer.parseInt(v.substring(4,6));
            lastGPSFix.setDate(y,m,d);
        } else if (name.equals("location")){
            double latitude = ((GPSPosition)value).getLatitude();
            double longitude = ((GPSPosition)value).getLongitude();
            lastGPSFix.setLatitude(latitude);
            lastGPSFix.setLongitude(longitude);
            // Listeners receive longitude first, then latitude.
            fireGPSNewPosition(longitude, latitude);
            // Elevation, starfire and RMS come from earlier events kept in lastGPSFix, not from
            // this sentence. The trackpoint time is the local clock, not the GPS fix time.
            if (TracklogManager.isTracking()){
                double ele = lastGPSFix.getAltitude();
                int starfire = lastGPSFix.getStarfire();
                double rms = lastGPSFix.getRMS();
                Date now = new Date(System.currentTimeMillis());
                TracklogManager.storeTrackpoint(new Trackpoint(latitude,longitude,ele,rms,starfire,now));
            }
        } else if (name.equals("altitude")){
            // Altitude, depth, speed, heading and RMS must arrive as Float, and the DOP values as
            // Double. Any other boxed type throws ClassCastException.
            double altitude = ((Float)value).doubleValue();
            lastGPSFix.setAltitude(altitude);
            fireGPSNewAltitude(altitude);
        } else if (name.equals("depth")){
            double depth = ((Float)value).doubleValue();
            lastGPSFix.setDepth(depth);
        } else if (name.equals("speed")){
            double speed = ((Float)value).doubleValue();
            lastGPSFix.setSpeed(speed);
        } else if (name.equals("heading")){
            double heading = ((Float)value).doubleValue();
            lastGPSFix.setHeading(heading);
            fireGPSNewHeading(heading);
        } else if (name.equals("position_dop")){
            double pdop = ((Double)value).doubleValue();
            lastGPSFix.setPDOP(pdop);
            fireGPSNewPDOP(pdop);
        } else if (name.equals("horizontal_dop")){
            double hdop = ((Double)value).doubleValue();
            lastGPSFix.setHDOP(hdop);
        } else if (name.equals("vertical_dop")){
            double vdop = ((Double)value).doubleValue();
            lastGPSFix.setVDOP(vdop);
        } else if (name.equals("fix_dimension")){
            int fix_d = ((Integer)value).intValue();
            lastGPSFix.setDimensions(fix_d);
            fireGPSNewStatus(fix_d);
        } else if (name.equals("fix_quality")){
            int fix_q = ((Integer)value).intValue();
            lastGPSFix.setQuality(fix_q);
            fireGPSNewQuality(fix_q);
        } else if (name.equals("number_satellites")){
            int n_sat = ((Integer)value).intValue();
            lastGPSFix.setNumberSatUsed(n_sat);
            fireGPSNewSatsUsed(n_sat);
        } else if (name.equals("ids_satellites")){
            Integer ids_satellites[];
            ids_satellites = (Integer [])value;
            // Always twelve slots. The incoming array needs at least twelve elements or indexing
            // throws ArrayIndexOutOfBoundsException. Extra elements are ignored and null entries
            // become 0.
            int[] ids = new int[12];

            for (int i = 0; i < 12; i++){
                if (ids_satellites[i]!= null)
                    ids[i] = ids_satellites[i].intValue();
                else
                    ids[i] = 0;
            }
            lastGPSFix.setPRNUsed(ids);
        } else if (name.equals("satellite_info")){
            SatelliteInfo[] sat_info = (SatelliteInfo[])value;
            lastGPSFix.setSatelliteInfo(sat_info);
        } else if (name.equals("starfire")){
            int starfire = ((Integer)value).intValue();
            lastGPSFix.setStarfire(starfire);
            fireGPSNewStarfire(starfire);
        } else if (name.equals("rms")){
            double rms = ((Float)value).doubleValue();
            lastGPSFix.setRMS(rms);
            fireGPSNewRMS(rms);
        }
            
    }
    
    /**
     * Each fire method returns at once when no relevant listener was ever added. All of them
     * notify in registration order, on the thread that delivered the property change.
     */
    private void fireGPSNewPosition(double longitude, double latitude){
        if (relevant_events_listeners == null)
            return;

        Iterator listeners;
        synchronized (relevant_events_listeners)
        {
            // The clone is iterated so that the lock is not held while listener code runs.
            listeners = ((Vector) relevant_events_listeners.clone()).iterator();
        }

        while (listeners.hasNext())
            ((GPSRelevantEventsListener) listeners.next()).gpsNewPosition(longitude, latitude);
        
    }
    
    private void fireGPSNewAltitude(double altitude){
        if (relevant_events_listeners == null)
            return;

        Iterator listeners;
        synchronized (relevant_events_listeners)
        {
            listeners = ((Vector) relevant_events_listeners.clone()).iterator();
        }

        while (listeners.hasNext())
            ((GPSRelevantEventsListener) listeners.next()).gpsNewAltitude(altitude);
    }

    private void  fireGPSNewHeading(double heading){
        if (relevant_events_listeners == null)
            return;

        Iterator listeners;
        synchronized (relevant_events_listeners)
        {
            listeners = ((Vector) relevant_events_listeners.clone()).iterator();
        }

        while (listeners.hasNext())
            ((GPSRelevantEventsListener) listeners.next()).gpsNewHeading(heading);
    }
    
    private void fireGPSNewSatsUsed(int satUsed)
    {
        if (relevant_events_listeners == null)
            return;

        Iterator listeners;
        synchronized (relevant_events_listeners)
        {
            listeners = ((Vector) relevant_events_listeners.clone()).iterator();
        }

        while (listeners.hasNext())
            ((GPSRelevantEventsListener) listeners.next()).gpsNewSatsUsed(satUsed);
    }
    
    private void fireGPSNewPDOP(double pdop)
    {
        if (relevant_events_listeners == null)
            return;

        Iterator listeners;
        synchronized (relevant_events_listeners)
        {
            listeners = ((Vector) relevant_events_listeners.clone()).iterator();
        }

        while (listeners.hasNext())
            ((GPSRelevantEventsListener) listeners.next()).gpsNewPDOP(pdop);
    }
    
    private void fireGPSNewQuality(int quality)
    {
        if (relevant_events_listeners == null)
            return;

        Iterator listeners;
        synchronized (relevant_events_listeners)
        {
            listeners = ((Vector) relevant_events_listeners.clone()).iterator();
        }

        while (listeners.hasNext())
            ((GPSRelevantEventsListener) listeners.next()).gpsNewQuality(quality);
    }
    
    private void fireGPSNewStatus(int status)
    {
        if (relevant_events_listeners == null)
            return;

        Iterator listeners;
        synchronized (relevant_events_listeners)
        {
            listeners = ((Vector) relevant_events_listeners.clone()).iterator();
        }

        while (listeners.hasNext())
            ((GPSRelevantEventsListener) listeners.next()).gpsNewStatus(status);
    }
    
    private void fireGPSNewStarfire(int starfire){
      
        if (relevant_events_listeners == null)
            return;

        Iterator listeners;
        synchronized (relevant_events_listeners)
        {
            listeners = ((Vector) relevant_events_listeners.clone()).iterator();
        }

        while (listeners.hasNext())
            ((GPSRelevantEventsListener) listeners.next()).gpsNewStarfire(starfire);
        
    }
    
    private void fireGPSNewRMS(double rms){

        if (relevant_events_listeners == null)
            return;

        Iterator listeners;
        synchronized (relevant_events_listeners)
        {
            listeners = ((Vector) relevant_events_listeners.clone()).iterator();
        }

        while (listeners.hasNext())
            ((GPSRelevantEventsListener) listeners.next()).gpsNewRMS(rms);
        
    }
    
    //Método para la creación de waypoints
    public Waypoint createWaypoint(){
        
        // Callers must handle null, which is returned whenever no connection has been made since
        // the last disconnect, or no position has been read yet.
        if (!connected){
            logger.debug("GPSManager - GPS disconnected, no waypoint can be created");
            return null;
        }
        
        // Latitude and longitude are read from the processor's current position, while the other
        // fields come from lastGPSFix. The waypoint time is the local clock.
        GPSPosition currPosition = gpsDataProcessor.getGPSPosition();
        if (currPosition == null)
            return null;
        
        double lat = currPosition.getLatitude();
        double lon = currPosition.getLongitude();
        double ele = lastGPSFix.getAltitude();
        Date time = new Date();
        int starfire = lastGPSFix.getStarfire();
        double rms = lastGPSFix.getRMS();
        
        logger.debug(new StringBuffer("GPSManager - new waypoint(").append(lat).append(",").append(lon).append(",").append(ele).append(",").append(starfire).append(",").append(rms).append(",").append(time).append(")").toString());
        
        return new Waypoint(lat,lon,ele,rms,starfire,time);
    }

    public boolean isRecenter() {
        return recenter;
    }

    public void setRecenter(boolean recenter) {
        this.recenter = recenter;
    }

    public boolean isShowIcon() {
        return showIcon;
    }

    public void setShowIcon(boolean showIcon) {
        this.showIcon = showIcon;
    }
    
    /**
     * Enumerates the ports known to the comm library each time it is called.
     */
    public static java.util.Vector getPortNames() {
         logger.debug("GPSManager - Discovering ports...");
         java.util.Enumeration portIdentifiers = CommPortIdentifier.getPortIdentifiers();
         java.util.Vector  portNames = new java.util.Vector();
         
         if (!portIdentifiers.hasMoreElements())
             logger.debug("GPSManager - No ports discovered.");
         
         while (portIdentifiers.hasMoreElements()) {
                CommPortIdentifier pid = (CommPortIdentifier) portIdentifiers.nextElement();
                if (pid.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                    logger.debug(new StringBuffer("GPSManager - detected port ").append(pid.getName()).toString());
                }
                // Every port name is returned whatever its type. Only serial ports are logged as
                // detected.
                portNames.add(pid.getName());
         }
         return portNames;
        }
    }
