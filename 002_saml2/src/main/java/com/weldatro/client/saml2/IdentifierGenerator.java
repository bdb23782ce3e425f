package com.weldatro.client.saml2;

import java.math.BigInteger;
import java.security.SecureRandom;

public class IdentifierGenerator
{
    private final SecureRandom random = new SecureRandom();

    /**
     * @return a fresh random SAML ID; the leading underscore keeps it an NCName
     */
    public String generateIdentifier()
    {
        return "_" + new BigInteger(160, random).toString(16);
    }
}
