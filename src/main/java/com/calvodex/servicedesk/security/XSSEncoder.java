package com.calvodex.servicedesk.security;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Encodes text taken from a request for the replies that show it.
 */
public class XSSEncoder {
    private static XSSEncoder xssEncoder = new XSSEncoder();

    public static XSSEncoder getInstance() {
        return xssEncoder;
    }

    /** The text with the characters that XML gives a meaning escaped. */
    public String encodeXML(String text) {
        return StringEscapeUtils.escapeXml10(text);
    }
}
