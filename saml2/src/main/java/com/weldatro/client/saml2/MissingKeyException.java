/*
 * Checked exception holding just a caller-supplied message; it wraps no cause.
 */
package com.weldatro.client.saml2;

public class MissingKeyException extends Exception
{
    public MissingKeyException(String msg)
    {
        super(msg);
    }
}
