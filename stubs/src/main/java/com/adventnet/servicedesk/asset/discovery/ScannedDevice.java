// Stand-in for the workstation that "Scan Now" reaches (a device, not available here): a scan
// of any host name answers with this machine's own OS, processor count and memory, read from the
// JVM. It reaches no network address.
package com.adventnet.servicedesk.asset.discovery;

import java.lang.management.ManagementFactory;

public final class ScannedDevice {
    private final String osName;
    private final int processorCount;
    private final long ramInMB;

    private ScannedDevice(String osName, int processorCount, long ramInMB) {
        this.osName = osName;
        this.processorCount = processorCount;
        this.ramInMB = ramInMB;
    }

    public static ScannedDevice scan(String hostName) {
        com.sun.management.OperatingSystemMXBean os = (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        return new ScannedDevice(os.getName() + " " + os.getVersion(), os.getAvailableProcessors(), os.getTotalMemorySize() / (1024 * 1024));
    }

    public String getOsName() {
        return osName;
    }

    public int getProcessorCount() {
        return processorCount;
    }

    public long getRamInMB() {
        return ramInMB;
    }
}
