package com.weldatro.client.saml2;

import static com.weldatro.stub.StubIdp.key;
import static com.weldatro.stub.StubIdp.sign;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URLDecoder;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;

import org.junit.Test;
import org.w3c.dom.Element;

import com.weldatro.stub.StubIdp;

public class Saml2Test
{
    private static final String ID = "_request1";
    private static final String AUDIENCE = "http://sp.localhost/saml/sp";

    private final AuthResponseValidator validator = new AuthResponseValidator();

    private static AuthRequestBuilder builder(String keyName) throws Exception
    {
        AuthRequestContext config = new AuthRequestContext();
        config.setKeystore(StubIdp.resource("sp.jks"));
        config.setKeystorePassword(StubIdp.PASSWORD);
        config.setKeyName(keyName);
        config.setKeyPassword(StubIdp.PASSWORD);
        AuthRequestBuilder builder = new AuthRequestBuilder();
        builder.init(config);
        return builder;
    }

    private static IdpXmlParser metadata() throws Exception
    {
        IdpXmlParser parser = new IdpXmlParser();
        parser.parse(StubIdp.resource("idp-metadata.xml"));
        return parser;
    }

    private static String alter(String signed) throws Exception
    {
        String xml = new String(Base64.getDecoder().decode(signed), "UTF-8");
        return Base64.getEncoder().encodeToString(xml.replace("alice", "mallory").getBytes("UTF-8"));
    }

    private void assertRefused(String response, String inResponseTo, String audience) throws Exception
    {
        try
        {
            validator.validateResponse(metadata().getIdpPublicKey(), response, inResponseTo, audience);
            fail("accepted");
        }
        catch (VerificationException expected)
        {
        }
    }

    @Test
    public void requestIsSignedForTheRedirectBinding() throws Exception
    {
        String query = builder("sp").generateSamlAuthRequest(AUDIENCE, "http://sp.localhost/acs", AUDIENCE, ID);
        String[] signed = query.split("&Signature=");
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(StubIdp.store("sp").getCertificate("sp"));
        signature.update(signed[0].getBytes("UTF-8"));
        assertTrue(signature.verify(Base64.getDecoder().decode(URLDecoder.decode(signed[1], "UTF-8"))));
        Element request = StubIdp.readRequest(URLDecoder.decode(signed[0].split("[=&]")[1], "UTF-8"));
        assertEquals(ID, request.getAttribute("ID"));
        assertEquals("http://sp.localhost/acs", request.getAttribute("AssertionConsumerServiceURL"));
        assertEquals(AUDIENCE, request.getFirstChild().getTextContent());
    }

    @Test(expected = MissingKeyException.class)
    public void unknownKeyNameIsRefused() throws Exception
    {
        builder("nobody");
    }

    @Test
    public void metadataGivesSsoUrlAndKey() throws Exception
    {
        PublicKey idpKey = StubIdp.store("idp").getCertificate("idp").getPublicKey();
        assertEquals("http://localhost:8089/sso", metadata().getSsoUrl());
        assertEquals(idpKey, metadata().getIdpPublicKey());
    }

    @Test
    public void responseOfTheIdpGivesUserAndRoles() throws Exception
    {
        String response = sign(StubIdp.response(ID, AUDIENCE, "alice", "user", "admin"), key("idp"));
        WeldatroPrincipal principal = validator.validateResponse(metadata().getIdpPublicKey(), response, ID, AUDIENCE);
        assertEquals("alice", principal.getUsername());
        assertEquals(Arrays.asList("user", "admin"), principal.getRoles());
    }

    @Test
    public void otherSignerAlteredContentAndMismatchesAreRefused() throws Exception
    {
        String xml = StubIdp.response(ID, AUDIENCE, "alice", "user");
        String signed = sign(xml, key("idp"));
        assertRefused(sign(xml, key("sp")), ID, AUDIENCE);
        assertRefused(alter(signed), ID, AUDIENCE);
        assertRefused(signed, "_other", AUDIENCE);
        assertRefused(signed, ID, "http://other.localhost/saml/sp");
    }

    @Test
    public void logoutRequestMustVerify() throws Exception
    {
        String signed = sign("<samlp:LogoutRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" ID=\"_l1\""
            + " Version=\"2.0\" xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\"><saml:Issuer>weldatro-stub</saml:Issuer>"
            + "<saml:NameID>alice</saml:NameID>"
            + "</samlp:LogoutRequest>", key("idp"));
        PublicKey idpKey = metadata().getIdpPublicKey();
        validator.validateLogoutRequest(idpKey, signed);
        try
        {
            validator.validateLogoutRequest(idpKey, alter(signed));
            fail("accepted");
        }
        catch (VerificationException expected)
        {
        }
    }
}
