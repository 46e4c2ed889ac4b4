/*
 * Looks up texts in the ApplicationResources bundle of the default locale; the request passed in
 * is ignored.
 */
package com.adventnet.servicedesk.utils;

import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 * The texts of ApplicationResources.properties. A missing key throws MissingResourceException.
 */
public class SDResourceBundle {
    /**
     * Fetched each time an instance is built.
     */
    private final ResourceBundle bundle = ResourceBundle.getBundle("ApplicationResources");

    public SDResourceBundle(HttpServletRequest request) {
    }

    public String getString(String key) {
        return bundle.getString(key);
    }
}
