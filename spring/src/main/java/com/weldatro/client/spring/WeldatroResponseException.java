/*
 * AuthenticationException carrying only a message; the filter throws it when session data or
 * SAMLResponse is missing.
 */
package com.weldatro.client.spring;

import org.springframework.security.core.AuthenticationException;

/**
 * General {@link AuthenticationException}.
 * 
 */
public class WeldatroResponseException extends AuthenticationException {
    
    public WeldatroResponseException(String msg) {
        super(msg);
    }
}
