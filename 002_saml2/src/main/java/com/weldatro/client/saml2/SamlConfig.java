package com.weldatro.client.saml2;

/**
 * Settings of a {@link SamlBuilder}: the keystore holding the signing key, and the provider name.
 */
public class SamlConfig
{
    private byte[] keystore;
    private String keystorePassword;
    private String keyName;
    private String keyPassword;
    private String providerName;

    public byte[] getKeystore()
    {
        return keystore;
    }

    public void setKeystore(byte[] keystore)
    {
        this.keystore = keystore;
    }

    public String getKeystorePassword()
    {
        return keystorePassword;
    }

    public void setKeystorePassword(String keystorePassword)
    {
        this.keystorePassword = keystorePassword;
    }

    public String getKeyName()
    {
        return keyName;
    }

    public void setKeyName(String keyName)
    {
        this.keyName = keyName;
    }

    public String getKeyPassword()
    {
        return keyPassword;
    }

    public void setKeyPassword(String keyPassword)
    {
        this.keyPassword = keyPassword;
    }

    public String getProviderName()
    {
        return providerName;
    }

    public void setProviderName(String providerName)
    {
        this.providerName = providerName;
    }
}
