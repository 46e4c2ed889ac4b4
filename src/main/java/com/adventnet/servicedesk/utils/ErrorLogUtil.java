package com.adventnet.servicedesk.utils;

import com.adventnet.persistence.Row;

/**
 * Rows of the system log (ErrorLog).
 */
public class ErrorLogUtil {
    private static ErrorLogUtil errorLogUtil = new ErrorLogUtil();

    public static ErrorLogUtil getInstance() {
        return errorLogUtil;
    }

    /** A new ErrorLog row, logged now. */
    public Row getErrorRow(String module, String subModule, String message, String details, int logLevel, int operationType, Long userId) {
        Row row = new Row("ErrorLog");
        row.set("MODULE", module);
        row.set("SUBMODULE", subModule);
        row.set("MESSAGE", message);
        row.set("DETAILS", details);
        row.set("LOGLEVEL", logLevel);
        row.set("OPERATIONTYPE", operationType);
        row.set("USERID", userId);
        row.set("LOGTIME", System.currentTimeMillis());
        return row;
    }
}
