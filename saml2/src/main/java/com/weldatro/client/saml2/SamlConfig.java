/*
 * Holds the keystore bytes, passwords, key alias and optional provider name, which
 * AuthRequestBuilder reads through package access. All but providerName must be set before init; a
 * null providerName omits the ProviderName attribute.
 */
package com.weldatro.client.saml2;

public class SamlConfig
{
    byte[] keystore;
    String keystorePassword;
    String keyName;
    String keyPassword;
    String providerName;

    public void setKeystore(byte[] keystore)
    {
        this.keystore = keystore;
    }

    public void setKeystorePassword(String keystorePassword)
    {
        this.keystorePassword = keystorePassword;
    }

    public void setKeyName(String keyName)
    {
        this.keyName = keyName;
    }

    public void setKeyPassword(String keyPassword)
    {
        this.keyPassword = keyPassword;
    }

    public void setProviderName(String providerName)
    {
        this.providerName = providerName;
    }
}
