/*
 * Tests the saml2 classes against keys and metadata from StubIdp. A built request must verify with
 * the service provider certificate and carry its ID, ACS URL and issuer. An unknown key alias must
 * fail at init. Responses and logout requests must be refused when signed with the wrong key,
 * altered, or aimed at another request ID or audience.
 */
package com.weldatro.client.saml2;

import static com.weldatro.stub.StubIdp.*;
import static org.junit.Assert.*;

import java.net.URLDecoder;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;

import org.junit.Test;
import org.w3c.dom.Element;

public class Saml2Test
{
    private static final String ID = "_r1", AUDIENCE = "http://sp/saml/sp";
    private final AuthResponseValidator validator = new AuthResponseValidator();

    /**
     * Loads sp.jks with the same password for keystore and key, using the given alias.
     */
    private static AuthRequestBuilder builder(String keyName) throws Exception
    {
        AuthRequestContext config = new AuthRequestContext();
        config.setKeystore(resource("sp.jks"));
        config.setKeystorePassword(PASSWORD);
        config.setKeyName(keyName);
        config.setKeyPassword(PASSWORD);
        AuthRequestBuilder builder = new AuthRequestBuilder();
        builder.init(config);
        return builder;
    }

    private static PublicKey idpKey() throws Exception
    {
        IdpXmlParser parser = new IdpXmlParser();
        parser.parse(resource("idp-metadata.xml"));
        return parser.getIdpPublicKey();
    }

    /**
     * Only VerificationException counts as a refusal; any other exception propagates and fails the
     * test.
     */
    private void assertRefused(String message, String inResponseTo, String audience) throws Exception
    {
        try
        {
            validator.validateResponse(idpKey(), message, inResponseTo, audience);
            fail("accepted");
        }
        catch (VerificationException expected)
        {
        }
    }

    @Test
    public void requestIsSignedForTheRedirectBinding() throws Exception
    {
        // Splitting on &Signature= leaves the signed query in query[0] and the URL-encoded Base64
        // signature in query[1].
        String[] query = builder("sp").generateSamlAuthRequest(AUDIENCE, "http://sp/acs", AUDIENCE, ID)
            .split("&Signature=");
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(store("sp").getCertificate("sp"));
        signature.update(query[0].getBytes("UTF-8"));
        assertTrue(signature.verify(Base64.getDecoder().decode(URLDecoder.decode(query[1], "UTF-8"))));
        // URLEncoder escapes any = and & inside the Base64, so the split yields SAMLRequest, its
        // value, SigAlg and its value. Index 1 is therefore the encoded request.
        Element request = readRequest(URLDecoder.decode(query[0].split("[=&]")[1], "UTF-8"));
        assertEquals(ID, request.getAttribute("ID"));
        assertEquals("http://sp/acs", request.getAttribute("AssertionConsumerServiceURL"));
        // The built XML has no whitespace between tags, so the first child of the request is
        // Issuer.
        assertEquals(AUDIENCE, request.getFirstChild().getTextContent());
    }

    @Test(expected = MissingKeyException.class)
    public void unknownKeyNameIsRefused() throws Exception
    {
        builder("nobody");
    }

    @Test
    public void responseOfTheIdpGivesUserAndRoles() throws Exception
    {
        String xml = response(ID, AUDIENCE, "alice", "user", "admin"), signed = sign(xml, key("idp"));
        WeldatroPrincipal principal = validator.validateResponse(idpKey(), signed, ID, AUDIENCE);
        assertEquals("alice", principal.getUsername());
        assertEquals(Arrays.asList("user", "admin"), principal.getRoles());
        // The same XML, signed with the service provider key instead of the identity provider key.
        assertRefused(sign(xml, key("sp")), ID, AUDIENCE);
        assertRefused(signed, "_other", AUDIENCE);
        assertRefused(signed, ID, "http://x/saml/sp");
    }

    @Test
    public void logoutRequestMustVerify() throws Exception
    {
        String signed = sign("<samlp:LogoutRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" ID=\"_l1\">"
            + "<Issuer>stub</Issuer><NameID>alice</NameID></samlp:LogoutRequest>", key("idp"));
        validator.validateLogoutRequest(idpKey(), signed);
        // Changing the user name after signing breaks the digest, so verify must fail.
        String altered = new String(Base64.getDecoder().decode(signed), "UTF-8").replace("alice", "mallory");
        try
        {
            validator.validateLogoutRequest(idpKey(), Base64.getEncoder().encodeToString(altered.getBytes("UTF-8")));
            fail("accepted");
        }
        catch (VerificationException expected)
        {
        }
    }
}
