package com.weldatro.client.spring;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.AbstractAuthenticationProcessingFilter;

/**
 * Filter that will then retrieve a {@link WeldatroAssertionAuthenticationToken}
 * from {@link HttpServletRequest} and then pass the token to the
 * {@link AuthenticationManager}.
 */
public class WeldatroAuthenticationFilter extends AbstractAuthenticationProcessingFilter {
	//~ Constructors ===================================================================================================

	/**
	 * Uses "/weldatro_acs" as the filterProcessesUrl.
	 */
	public WeldatroAuthenticationFilter() {
		// Requests to any other path pass through this filter without an authentication attempt.
		super("/weldatro_acs");
	}

	/**
	 * @param filterProcessesUrl The {@link String} URL that this {@link Filter} should be invoked. Cannot be
	 *            <code>null</code> or empty.
	 */
	public WeldatroAuthenticationFilter(String filterProcessesUrl) {
		super(filterProcessesUrl);
	}

	public Authentication attemptAuthentication(HttpServletRequest request, HttpServletResponse response)
			throws AuthenticationException, IOException, ServletException {
		// getSession() creates a session when none exists, so a request with no session fails as a
		// missing request ID.
		String requestId = (String) request.getSession().getAttribute(
				"weldatro_entry_point_auth_request_id");
		// Null and empty values are rejected alike. Being an AuthenticationException, the throw is
		// handled by the parent filter as a failed login.
		if (requestId == null || requestId.length() < 1) {
			throw new WeldatroResponseException("No SAML request ID could be found in the session");
		}
		String audience = (String) request.getSession().getAttribute(
				"weldatro_entry_point_audience");
		if (audience == null || audience.length() < 1) {
			throw new WeldatroResponseException("No SAML Audience could be found in the session");
		}
		String authResponse = request.getParameter("SAMLResponse");
		if (authResponse == null || authResponse.length() < 1) {
			throw new WeldatroResponseException("No SAML response received from IDP");
		}
		WeldatroAssertionAuthenticationToken token = new WeldatroAssertionAuthenticationToken(audience, requestId, authResponse);
		// Whatever the manager returns or throws becomes the outcome of the parent filter's
		// attempt.
		return this.getAuthenticationManager().authenticate(token);
	}
}
