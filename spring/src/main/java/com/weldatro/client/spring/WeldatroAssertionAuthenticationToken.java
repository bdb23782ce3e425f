/*
 * Carries an unverified SAMLResponse to Spring Security's authentication manager. The request ID
 * is the principal, the response is the credentials, and the expected audience is kept beside
 * them.
 */
package com.weldatro.client.spring;

import org.springframework.security.authentication.AbstractAuthenticationToken;

/**
 * An unauthenticated SAMLResponse, with the request ID (principal) and audience it must match.
 */
public class WeldatroAssertionAuthenticationToken extends AbstractAuthenticationToken {
    private final String audience;
    private final String requestId;
    private final String authResponse;

    public WeldatroAssertionAuthenticationToken(String audience, String requestId, String authResponse) {
        // No authorities are given, and AbstractAuthenticationToken starts out unauthenticated.
        super(null);
        this.audience = audience;
        this.requestId = requestId;
        this.authResponse = authResponse;
    }

    public String getAudience() {
        return audience;
    }

    @Override
    public Object getCredentials() {
        return authResponse;
    }

    @Override
    public Object getPrincipal() {
        return requestId;
    }
}
