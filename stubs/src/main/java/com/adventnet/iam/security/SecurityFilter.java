// Stand-in for the request security filter that the code expects in front of it (not available
// here): it keeps the current request in a ThreadLocal for SecurityUtil.
package com.adventnet.iam.security;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class SecurityFilter implements Filter {
    public void init(FilterConfig config) {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        SecurityUtil.CURRENT_REQUEST.set(httpRequest);
        try {
            chain.doFilter(httpRequest, response);
        } finally {
            SecurityUtil.CURRENT_REQUEST.remove();
        }
    }

    public void destroy() {
    }
}
