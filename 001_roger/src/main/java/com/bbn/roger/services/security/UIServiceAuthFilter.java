package com.bbn.roger.services.security;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A filter that checks a client's SSL cert against a white listed array.
 */
public class UIServiceAuthFilter implements Filter {
    /**
     * Stays null until init runs.
     */
    private List<String> authorizedDNs = null;
    private static final Logger LOGGER = LoggerFactory.getLogger(UIServiceAuthFilter.class);

    /**
     * Load the white list of authorized subject DNs, one per line.
     *
     * @param filterConfig the filter configuration
     * @throws ServletException never thrown here
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        String fileContents = filterConfig.getInitParameter("certWhiteListFileContents");
        // Entries are split on the platform line separator, and each must equal the client DN
        // string exactly. A line ending in a stray "\r" will never match.
        this.authorizedDNs = Arrays.asList(fileContents.split(System.lineSeparator()));
    }

    /**
     * Filter client requests by checking the client certificate's subject DN against the white list. Send 403 on any
     * DN that is not white listed.
     *
     * @param request  HTTP request object
     * @param response HTTP response object
     * @param chain    Filter chain object.
     * @throws IOException      If the response could not be sent
     * @throws ServletException If the rest of the filter chain fails
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws
            IOException, ServletException {
        // This is the standard servlet attribute that holds the client certificate chain.
        X509Certificate[] certs = (X509Certificate[]) request.getAttribute("javax.servlet.request.X509Certificate");

        // no client certificate means the client cannot be on the white list
        if (certs == null || certs.length == 0) {
            HttpServletResponse res = (HttpServletResponse) response;
            res.setStatus(HttpServletResponse.SC_FORBIDDEN);
            res.getWriter().println("User not authorized");
            return;
        }

        // The whitelist dump is only built when debug logging is on.
        if (LOGGER.isDebugEnabled()) {
            StringBuilder builder = new StringBuilder();
            builder.append("Checking " + certs[0].getSubjectDN() + " against the whitelist of:\n");
            for (String authorizedDN : this.authorizedDNs) {
                builder.append('\t').append(authorizedDN);
            }

            LOGGER.debug(builder.toString());
        }

        // Only the first certificate, the client's own, is checked, and it is matched by the exact
        // toString form of its subject DN.
        String clientDN = certs[0].getSubjectDN().toString();
        if (!this.authorizedDNs.contains(clientDN)) {
            HttpServletResponse res = (HttpServletResponse) response;
            res.setStatus(HttpServletResponse.SC_FORBIDDEN);
            res.getWriter().println("User not authorized");
        } else {
            // Only a matching DN reaches the rest of the chain.
            chain.doFilter(request, response);
        }
    }

    /**
     * Cleanup
     */
    @Override
    public void destroy() {
        // not needed.
    }
}
