package com.adventnet.servicedesk.server.utils;

import java.io.File;

/**
 * Where the server keeps its files.
 */
public class SDDataManager {
    private static SDDataManager sdDataManager = new SDDataManager();

    public static SDDataManager getInstance() {
        return sdDataManager;
    }

    /** The server home, ending in a separator: system property server.home, or else the working directory. */
    public String getRootDir() {
        String home = System.getProperty("server.home", System.getProperty("user.dir"));
        return home.endsWith(File.separator) ? home : home + File.separator;
    }
}
