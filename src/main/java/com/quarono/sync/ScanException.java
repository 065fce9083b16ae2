/*
 * A checked exception for scan failures that carries an integer type code along with its message,
 * so callers can tell a Bluetooth-off failure from other failures.
 */
package com.quarono.sync;

/**
 * Contains a description of the error occurred on a scan.
 *
 */
public class ScanException extends Exception {

    public static final int BLUETOOTH_OFF_EXCEPTION = 1;
    public static final int UNKNOWN_EXCEPTION = 9;
    private int exceptionType;

    /**
     * When no code is given, the type falls back to UNKNOWN_EXCEPTION.
     */
    public ScanException(String message) {
        super(message);
        exceptionType = UNKNOWN_EXCEPTION;
    }

    public ScanException(int type, String message) {
        super(message);
        exceptionType = type;
    }

    public int getExceptionType() {
        return exceptionType;
    }
}
