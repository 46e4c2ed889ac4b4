package com.calvodex.servicedesk.v3api.utils;

/**
 * Helpers of the v3 API for the rest of the application.
 */
public class SDPAPIUtil {
}
