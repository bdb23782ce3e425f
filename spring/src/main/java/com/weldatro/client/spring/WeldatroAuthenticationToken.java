/*
 * Wraps a WeldatroUserDetails as a Spring Security authentication, using the one object as both
 * principal and details, with its authorities fixed by the parent constructor and no credentials.
 */
package com.weldatro.client.spring;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.userdetails.UserDetails;

@SuppressWarnings({"deprecation"})
public class WeldatroAuthenticationToken extends AbstractAuthenticationToken {
    private UserDetails userDetails;

    public WeldatroAuthenticationToken(WeldatroUserDetails userDetails) {
        super(userDetails.getAuthorities());
        this.userDetails = userDetails;
        setPrincipal(userDetails);
        setDetails(userDetails);
    }

    @Override
    public Object getCredentials() {
        return null;
    }

    @Override
    public Object getPrincipal() {
        return userDetails;
    }

    UserDetails getUserDetails() {
        return userDetails;
    }

    // Swaps the object that getPrincipal and getUserDetails return, but leaves the authorities and
    // details set in the constructor unchanged.
    void setPrincipal(UserDetails details) {
        this.userDetails = details;
    }
}
