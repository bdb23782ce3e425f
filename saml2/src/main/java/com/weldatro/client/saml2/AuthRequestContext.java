package com.weldatro.client.saml2;

/**
 * The name the Tomcat valve gives to its {@link SamlConfig}.
 */
public class AuthRequestContext extends SamlConfig
{
}
