/*
 * Fetches the WeldatroPrincipal stored in the current HTTP session.
 */
package com.weldatro.client.filter;

import com.weldatro.client.saml2.WeldatroPrincipal;

import javax.servlet.http.HttpServletRequest;

public class WeldatroUtils {
	public static WeldatroPrincipal getPrincipal(HttpServletRequest req) {
		// getSession() creates a session if absent; yields null when no principal attribute is
		// set.
		return (WeldatroPrincipal) req.getSession().getAttribute(
				ServletConstants.WELDATRO_PRINCIPAL);
	}

}
