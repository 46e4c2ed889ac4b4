/*
 * Builds and stores system-log entries. getErrorRow fills an ErrorLog row, and
 * populateSystemLogRetID puts that row in a new data object, adds it through ResourcesUtil and
 * reads back its id, which ADUtil later stores in UserNotification.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHThreadLocal;

/**
 * Rows of the system log (ErrorLog).
 */
public class ErrorLogUtil {
    private static ErrorLogUtil errorLogUtil = new ErrorLogUtil();

    public static ErrorLogUtil getInstance() {
        return errorLogUtil;
    }

    /** A new ErrorLog row of the current helpdesk, logged now. */
    public Row getErrorRow(String module, String subModule, String message, String details, int logLevel, int operationType, Long userId) throws DataAccessException {
        Row row = new Row("ErrorLog");
        row.set("MODULE", module);
        row.set("SUBMODULE", subModule);
        row.set("MESSAGE", message);
        row.set("DETAILS", details);
        row.set("LOGLEVEL", logLevel);
        row.set("OPERATIONTYPE", operationType);
        row.set("USERID", userId);
        // Takes the helpdesk of the current thread from MDHThreadLocal, so the entry belongs to
        // whichever helpdesk that thread is serving.
        row.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
        // Log time is in epoch milliseconds, taken when the row is built rather than when it is
        // added.
        row.set("LOGTIME", System.currentTimeMillis());
        return row;
    }

    /** Writes a system log entry and returns its id. */
    public Long populateSystemLogRetID(String module, String subModule, String message, String details, int logLevel, int operationType, Long userId) throws DataAccessException {
        DataObject errorLog = ResourcesUtil.getInstance().constructDataObject();
        Row row = getErrorRow(module, subModule, message, details, logLevel, operationType, userId);
        errorLog.addRow(row);
        ResourcesUtil.getInstance().add(errorLog);
        // The id is read from the same Row object after the add; a null userId is stored as it is
        // given.
        return (Long) row.get("ERRORLOGID");
    }
}
