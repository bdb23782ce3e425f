package com.weldatro.client.saml2;

import java.security.PublicKey;

/**
 * Every failure surfaces as the checked VerificationException, so callers need a catch or a throws
 * clause.
 */
public interface SamlValidator
{
    /**
     * Validates the AuthnResponse identifying a user
     *
     * @param idpPubKey the public key for this IDP
     * @return the validated WeldatroPrincipal
     */
    WeldatroPrincipal validateAuthResponse(PublicKey idpPubKey, String spEntityId, String requestId,
                                            String samlPayload) throws VerificationException;

    /**
     * Validates a LogoutRequest
     *
     * @param idpPubKey the public key for this IDP
     */
    void validateLogoutRequest(PublicKey idpPubKey, String samlPayload) throws VerificationException;
}
