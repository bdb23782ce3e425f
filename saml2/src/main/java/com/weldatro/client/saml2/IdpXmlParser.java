/*
 * parse reads identity provider metadata and keeps the first SSO Location and the public key of
 * the first X509Certificate; the getters give null before parse. read is also used by
 * AuthResponseValidator.
 */
package com.weldatro.client.saml2;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.util.Base64;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class IdpXmlParser
{
    private String ssoUrl;
    private PublicKey idpPublicKey;

    public void parse(byte[] metadata) throws Exception
    {
        Document doc = read(metadata);
        // A missing element makes item(0) null and throws. ssoUrl is assigned before the
        // certificate is read, so a later failure leaves the new URL with the old key.
        ssoUrl = doc.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:metadata", "SingleSignOnService")
            .item(0).getAttributes().getNamedItem("Location").getNodeValue();
        String cert = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "X509Certificate").item(0).getTextContent();
        idpPublicKey = java.security.cert.CertificateFactory.getInstance("X.509").generateCertificate(
            new ByteArrayInputStream(Base64.getMimeDecoder().decode(cert))).getPublicKey();
    }

    // refuses a document type declaration
    static Document read(byte[] xml) throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for the getElementsByTagNameNS lookups here and in the
        // validator.
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    public String getSsoUrl()
    {
        return ssoUrl;
    }

    public PublicKey getIdpPublicKey()
    {
        return idpPublicKey;
    }
}
