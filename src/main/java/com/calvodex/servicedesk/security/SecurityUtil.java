package com.calvodex.servicedesk.security;

/**
 * Checks of names that come from users or stored data.
 */
public class SecurityUtil {
    private static SecurityUtil securityUtil = new SecurityUtil();

    public static SecurityUtil getInstance() {
        return securityUtil;
    }

    /** The file name less "..", "/" and "\", so that it cannot lead out of its directory. */
    public String removeDirectoryTraversalChars(String fileName) {
        return fileName.replace("..", "").replace("/", "").replace("\\", "");
    }
}
