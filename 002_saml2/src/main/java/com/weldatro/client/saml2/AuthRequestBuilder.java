package com.weldatro.client.saml2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Builds AuthnRequests signed for the HTTP-Redirect binding.
 */
public class AuthRequestBuilder implements SamlBuilder
{
    private static final String SIG_ALG = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";

    private SamlConfig config;
    private PrivateKey key;

    public void init(SamlConfig config) throws Exception
    {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        keyStore.load(new ByteArrayInputStream(config.getKeystore()), config.getKeystorePassword().toCharArray());
        if (!keyStore.isKeyEntry(config.getKeyName()))
        {
            throw new MissingKeyException("No key named " + config.getKeyName() + " in the keystore");
        }
        key = (PrivateKey) keyStore.getKey(config.getKeyName(), config.getKeyPassword().toCharArray());
        this.config = config;
    }

    /**
     * @return the query string SAMLRequest=...&SigAlg=...&Signature=... to append to the SSO URL
     */
    public String generateSamlAuthRequest(String issuer, String acsUrl, String spNameQualifier, String id)
        throws Exception
    {
        SimpleDateFormat instant = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        instant.setTimeZone(TimeZone.getTimeZone("UTC"));
        String providerName = config.getProviderName() == null ? ""
            : " ProviderName=\"" + escape(config.getProviderName()) + "\"";
        String xml = "<samlp:AuthnRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\""
            + " xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"" + escape(id)
            + "\" Version=\"2.0\" IssueInstant=\"" + instant.format(new Date()) + "\"" + providerName
            + " ProtocolBinding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST\" AssertionConsumerServiceURL=\""
            + escape(acsUrl) + "\"><saml:Issuer>" + escape(issuer) + "</saml:Issuer><samlp:NameIDPolicy"
            + " AllowCreate=\"true\" SPNameQualifier=\"" + escape(spNameQualifier) + "\"/></samlp:AuthnRequest>";

        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        DeflaterOutputStream out = new DeflaterOutputStream(deflated, new Deflater(Deflater.DEFAULT_COMPRESSION, true));
        out.write(xml.getBytes("UTF-8"));
        out.close();

        String query = "SAMLRequest=" + URLEncoder.encode(Base64.getEncoder().encodeToString(deflated.toByteArray()), "UTF-8")
            + "&SigAlg=" + URLEncoder.encode(SIG_ALG, "UTF-8");
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(query.getBytes("UTF-8"));
        return query + "&Signature=" + URLEncoder.encode(Base64.getEncoder().encodeToString(signature.sign()), "UTF-8");
    }

    private static String escape(String value)
    {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
