/*
 * Turns a WeldatroPrincipal into a Spring User with an empty password and one authority per role.
 * User rejects the empty name that a response without NameID yields.
 */
package com.weldatro.client.spring;

import com.weldatro.client.saml2.WeldatroPrincipal;

import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.userdetails.User;

public class WeldatroUserDetails extends User {

    public WeldatroUserDetails(WeldatroPrincipal principal) {
        super(principal.getUsername(), "",
                AuthorityUtils.createAuthorityList(principal.getRoles().toArray(new String[0])));
    }
}
