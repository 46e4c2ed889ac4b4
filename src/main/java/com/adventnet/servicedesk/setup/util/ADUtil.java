package com.adventnet.servicedesk.setup.util;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;

/**
 * Notifications of users about operations (UserNotification rows).
 */
public class ADUtil {
    private static ADUtil adUtil = new ADUtil();

    public static ADUtil getInstance() {
        return adUtil;
    }

    /** Notifies the user of the system log entry errorLogId; details is not used here. */
    public void updateUserOpNotify(Long errorLogId, Object details, String notificationType, int userId) throws DataAccessException {
        Row row = new Row("UserNotification");
        row.set("ERRORLOGID", errorLogId);
        row.set("USERID", (long) userId);
        row.set("TYPE", notificationType);
        DataObject notification = ResourcesUtil.getInstance().constructDataObject();
        notification.addRow(row);
        ResourcesUtil.getInstance().add(notification);
    }
}
