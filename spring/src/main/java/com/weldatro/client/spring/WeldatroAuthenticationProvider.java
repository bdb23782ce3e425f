/*
 * Verifies a WeldatroAssertionAuthenticationToken against the manager's identity provider key, its
 * request ID and its audience. The response's roles become authorities of a WeldatroUserDetails.
 * An optional user details service may swap the principal before an authenticated
 * WeldatroAuthenticationToken is returned.
 */
package com.weldatro.client.spring;

import com.weldatro.client.saml2.AuthResponseValidator;
import com.weldatro.client.saml2.SamlValidator;
import com.weldatro.client.saml2.VerificationException;

import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.Authentication;

public class WeldatroAuthenticationProvider implements AuthenticationProvider {
    private final SamlValidator validator = new AuthResponseValidator();
    private WeldatroManager manager;
    private WeldatroUserDetailsService userDetailsService;

    public Authentication authenticate(Authentication authentication) {
        WeldatroAssertionAuthenticationToken assertion = (WeldatroAssertionAuthenticationToken) authentication;
        WeldatroUserDetails details;
        try {
            details = new WeldatroUserDetails(validator.validateAuthResponse(manager.getPublicKey(),
                    assertion.getAudience(), (String) assertion.getPrincipal(), (String) assertion.getCredentials()));
        } catch (VerificationException e) {
            // Only the message is kept; the cause of the VerificationException is dropped.
            throw new WeldatroResponseException(e.getMessage());
        }
        WeldatroAuthenticationToken token = new WeldatroAuthenticationToken(details);
        if (userDetailsService != null) {
            // Runs only when a service was configured, and its result becomes the token's
            // principal.
            token.setPrincipal(userDetailsService.loadUser(details));
        }
        token.setAuthenticated(true);
        return token;
    }

    public boolean supports(Class<?> authentication) {
        // Spring's ProviderManager asks this first, so authenticate only receives assertion tokens
        // and its cast holds.
        return WeldatroAssertionAuthenticationToken.class.isAssignableFrom(authentication);
    }

    public void setManager(WeldatroManager manager) {
        this.manager = manager;
    }

    public void setUserDetailsService(WeldatroUserDetailsService userDetailsService) {
        this.userDetailsService = userDetailsService;
    }
}
