/*
 * Stand-in for the gpstool library's GPSException, which no package registry serves.
 */
package org.dinopolis.gpstool.gpsinput;

public class GPSException extends Exception {

    public GPSException(String message) {
        super(message);
    }
}
