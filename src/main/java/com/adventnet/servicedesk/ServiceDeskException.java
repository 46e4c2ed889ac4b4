package com.adventnet.servicedesk;

/**
 * Exception of the service desk's own rules. The error code names the failure through
 * ServiceDeskUtil.getAdventNetErrorString.
 */
public class ServiceDeskException extends Exception {
    private int errorCode;

    public ServiceDeskException() {
        super();
    }

    public ServiceDeskException(String message) {
        super(message);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
