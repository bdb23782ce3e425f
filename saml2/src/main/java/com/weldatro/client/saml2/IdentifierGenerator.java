/*
 * Makes request IDs of 160 random bits in hexadecimal, at most 40 digits, behind an underscore.
 */
package com.weldatro.client.saml2;

import java.math.BigInteger;
import java.security.SecureRandom;

public class IdentifierGenerator
{
    private final SecureRandom random = new SecureRandom();

    // the underscore keeps the ID an NCName
    public String generateIdentifier()
    {
        return "_" + new BigInteger(160, random).toString(16);
    }
}
