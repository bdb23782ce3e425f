/*
 * Carries the NameID and role values of a verified response. getName and getUsername return the
 * same value, and the roles collection is stored and returned as passed in, not copied.
 */
package com.weldatro.client.saml2;

import java.io.Serializable;
import java.security.Principal;
import java.util.Collection;

public class WeldatroPrincipal implements Principal, Serializable
{
    private final String username;
    private final Collection<String> roles;

    public WeldatroPrincipal(String username, Collection<String> roles)
    {
        this.username = username;
        this.roles = roles;
    }

    public String getName()
    {
        return username;
    }

    public String getUsername()
    {
        return username;
    }

    public Collection<String> getRoles()
    {
        return roles;
    }
}
