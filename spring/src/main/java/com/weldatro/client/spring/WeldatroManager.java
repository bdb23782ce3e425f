package com.weldatro.client.spring;

import java.security.PublicKey;

public interface WeldatroManager {

    /**
     * The interface sets no rule on the URL's format or on a null result.
     */
    public String getSsoUrl();
    
    /**
     * Returns public key of Weldatro certificate
     * @return public key
     */
    public PublicKey getPublicKey();

    /**
     * Generate AuthnRequest message
     * @return XML representation of AuthnRequest message
     */
    String generateSamlAuthRequest(String issuer, String acsUrl, String spNameQualifier, String id) throws Exception;
}
