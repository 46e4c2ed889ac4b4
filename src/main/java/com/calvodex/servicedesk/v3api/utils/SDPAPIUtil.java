package com.calvodex.servicedesk.v3api.utils;

/**
 * Helpers of the v3 API for the rest of the application.
 */
public class SDPAPIUtil {
    /** Logs a file that a request wrote (isWrite) or read: where, how large, by whom and from where. */
    public static void logFileIO(String requestPath, String filePath, long size, String parentDir, Long userId, String operation, String clientIp, boolean isWrite) {
        java.util.logging.Logger.getLogger(SDPAPIUtil.class.getName()).log(java.util.logging.Level.INFO, "{0}: file {1} {2} ({3} bytes, in {4}) for {5} by user {6} from {7}",
            new Object[]{operation, filePath, isWrite ? "written" : "read", size, parentDir, requestPath, userId, clientIp});
    }

    public static String getClientIP(javax.servlet.http.HttpServletRequest request) {
        return request.getRemoteAddr();
    }
}
