// Stand-in for the request security library (not available here): gives own code the request
// that SecurityFilter is passing on this thread.
package com.adventnet.iam.security;

import javax.servlet.http.HttpServletRequest;

public final class SecurityUtil {
    static final ThreadLocal<HttpServletRequest> CURRENT_REQUEST = new ThreadLocal<>();

    private SecurityUtil() {
    }

    public static HttpServletRequest getCurrentRequest() {
        return CURRENT_REQUEST.get();
    }

    /** The path of the request within the application. */
    public static String getRequestPath(HttpServletRequest request) {
        return request.getRequestURI().substring(request.getContextPath().length());
    }
}
