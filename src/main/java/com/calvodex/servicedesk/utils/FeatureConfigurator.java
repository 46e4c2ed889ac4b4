package com.calvodex.servicedesk.utils;

/**
 * Features switched on in this build.
 */
public class FeatureConfigurator {
    public static final boolean IS_SCAN_NOW_ENABLED = true;
}
