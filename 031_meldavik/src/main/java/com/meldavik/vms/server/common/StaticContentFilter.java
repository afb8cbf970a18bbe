/*
 * Servlet filter that adds security headers to every response it handles: HSTS, frame denial and a
 * content security policy. It then passes the request down the chain unchanged. The servlet
 * objects are cast to their HTTP forms without a check, so the filter expects HTTP traffic only.
 */
package com.meldavik.vms.server.common;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StaticContentFilter implements Filter {

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {

        HttpServletRequest httpServletRequest = (HttpServletRequest) request;
        HttpServletResponse httpServletResponse = (HttpServletResponse) response;

        // The max-age is given in seconds; the header is added to every response, including plain
        // HTTP ones.
        httpServletResponse.addHeader("Strict-Transport-Security", "max-age=1576800000");

        // do not permit any pages to be in an iframe
        httpServletResponse.addHeader("X-Frame-Options", "deny");

        // The policy's connect-src admits secure WebSockets back to whatever host the request's
        // Host header names, including any port given there.
        String websocketUriPrefix = "wss://" + httpServletRequest.getHeader("Host");

        httpServletResponse.addHeader("Content-Security-Policy", "default-src 'self' 'unsafe-inline'; "
                + "img-src data: blob: 'self'; " + "connect-src 'self' " + websocketUriPrefix);
        chain.doFilter(request, response);

    }

    @Override
    public void destroy() {
    }
}
