package com.adventnet.servicedesk.kbase.util;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;

/**
 * Attachments of the service desk.
 */
public class AttachmentUtil {
    private static AttachmentUtil attachmentUtil = new AttachmentUtil();

    public static AttachmentUtil getInstance() {
        return attachmentUtil;
    }

    /** The text of an upload's error code (key sdp.attachment.error.<code>). */
    public String getErrorMessage(int errorCode) {
        return new SDResourceBundle(SecurityUtil.getCurrentRequest()).getString("sdp.attachment.error." + errorCode);
    }
}
