package com.weldatro.client.saml2;

public interface SamlBuilder
{
    /**
     * Initialises the builder.
     * @param config the SAML configuration for this endpoint
     */
    void init(SamlConfig config) throws Exception;

    /**
     * Generates an AuthnRequest
     *
     * @return the SAML AuthnRequest
     */
    String generateSamlAuthRequest(String issuer, String acsUrl, String spNameQualifier, String id)
        throws Exception;
}
