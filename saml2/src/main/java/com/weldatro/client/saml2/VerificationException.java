/*
 * Checked exception built from a message, optionally chaining an underlying exception as cause.
 */
package com.weldatro.client.saml2;

public class VerificationException extends Exception
{
    public VerificationException(String msg)
    {
        super(msg);
    }

    public VerificationException(String s, Exception ex)
    {
        super(s, ex);
    }
}
