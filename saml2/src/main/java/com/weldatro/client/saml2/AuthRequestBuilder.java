/*
 * Builds a signed SAML AuthnRequest for the HTTP-Redirect binding. init loads a private key from
 * the JKS bytes of a SamlConfig. generateSamlAuthRequest writes the request XML, raw-deflates and
 * Base64-encodes it, and signs the resulting query string with that key. init must succeed first,
 * since config and key stay null until then.
 */
package com.weldatro.client.saml2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.time.Instant;
import java.util.Base64;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public class AuthRequestBuilder implements SamlBuilder
{
    private SamlConfig config;
    private PrivateKey key;

    /**
     * An alias that is missing, or that holds only a certificate, gives MissingKeyException.
     * config is stored last, so a failed call leaves the builder unset.
     */
    public void init(SamlConfig config) throws Exception
    {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        keyStore.load(new ByteArrayInputStream(config.keystore), config.keystorePassword.toCharArray());
        if (!keyStore.isKeyEntry(config.keyName))
        {
            throw new MissingKeyException("No key " + config.keyName);
        }
        key = (PrivateKey) keyStore.getKey(config.keyName, config.keyPassword.toCharArray());
        this.config = config;
    }

    /**
     * @return the query string SAMLRequest=...&SigAlg=...&Signature=... to append to the SSO URL
     */
    public String generateSamlAuthRequest(String issuer, String acsUrl, String spNameQualifier, String id)
        throws Exception
    {
        // The text opens with a quote that closes IssueInstant, so a name X yields
        // IssueInstant="…" ProviderName="X". With a null name the attribute is left out.
        String providerName = config.providerName == null ? ""
            : "\" ProviderName=\"" + escape(config.providerName);
        String xml = "<samlp:AuthnRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" ID=\"" + escape(id)
            + "\" Version=\"2.0\" IssueInstant=\"" + Instant.now() + providerName + "\" AssertionConsumerServiceURL=\""
            + escape(acsUrl) + "\"><saml:Issuer xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\">" + escape(issuer)
            + "</saml:Issuer><samlp:NameIDPolicy AllowCreate=\"true\" SPNameQualifier=\"" + escape(spNameQualifier)
            + "\"/></samlp:AuthnRequest>";
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        // Passing true gives raw DEFLATE without a zlib header or checksum, which is the form the
        // redirect binding expects. close finishes the compressed data before toByteArray reads
        // it.
        DeflaterOutputStream out = new DeflaterOutputStream(deflated, new Deflater(Deflater.DEFAULT_COMPRESSION, true));
        out.write(xml.getBytes("UTF-8"));
        out.close();
        // These exact URL-encoded bytes are what gets signed. SHA256withRSA below must match this
        // SigAlg, so the key has to be an RSA key.
        String query = "SAMLRequest=" + encode(deflated.toByteArray())
            + "&SigAlg=" + URLEncoder.encode("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", "UTF-8");
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(query.getBytes("UTF-8"));
        return query + "&Signature=" + encode(signature.sign());
    }

    private static String encode(byte[] data) throws Exception
    {
        return URLEncoder.encode(Base64.getEncoder().encodeToString(data), "UTF-8");
    }

    private static String escape(String value)
    {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
