/*
 * Starts sign-in for an unauthenticated request. It makes a fresh request ID, stores it and the
 * audience in the HTTP session, and redirects the browser to the identity provider's SSO URL with
 * a signed AuthnRequest. That request's ACS URL points back at this application.
 */
package com.weldatro.client.spring;

import com.weldatro.client.saml2.IdentifierGenerator;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;

public class WeldatroAuthenticationEntryPoint implements AuthenticationEntryPoint {
    private final IdentifierGenerator idGenerator = new IdentifierGenerator();
    private WeldatroManager manager;
    private String audience;

    public void commence(HttpServletRequest request, HttpServletResponse response, AuthenticationException e)
            throws IOException, ServletException {
        String url = request.getRequestURL().toString();
        // Cuts the URI off the full URL, leaving scheme, host and port. For a URL ending in
        // /app/page with context path /app, the ACS URL becomes that prefix plus
        // /app/weldatro_acs.
        String host = url.substring(0, url.length() - request.getRequestURI().length());
        String id = idGenerator.generateIdentifier();
        request.getSession().setAttribute("weldatro_entry_point_auth_request_id", id);
        request.getSession().setAttribute("weldatro_entry_point_audience", audience);
        try {
            // The audience serves as both issuer and SPNameQualifier. The query is appended after
            // ?, so the SSO URL must carry no query of its own.
            response.sendRedirect(manager.getSsoUrl() + "?" + manager.generateSamlAuthRequest(
                    audience, host + request.getContextPath() + "/weldatro_acs", audience, id));
        } catch (Exception ex) {
            throw new ServletException(ex);
        }
    }

    public void setManager(WeldatroManager manager) {
        this.manager = manager;
    }

    public void setAudience(String audience) {
        this.audience = audience;
    }
}
