// Stand-in for the persistence library's exception (not available here). The error code is the
// database's SQLState as a number, or -9999 when it has none.
package com.adventnet.persistence;

public class DataAccessException extends Exception {
    private final int errorCode;

    public DataAccessException(String message) {
        this(message, -9999);
    }

    public DataAccessException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
