package com.calvodex.common.util;

/**
 * Constants of custom modules.
 */
public class CustomModuleConstants {
    /** How a custom module appears: a hidden one serves a custom widget only. */
    public static enum CustomEntityType {
        HIDDEN
    }
}
