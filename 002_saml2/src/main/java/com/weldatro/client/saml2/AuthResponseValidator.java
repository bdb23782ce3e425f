package com.weldatro.client.saml2;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Validates the signed messages of the IdP.
 */
public class AuthResponseValidator implements SamlValidator
{
    private static final String ASSERTION = "urn:oasis:names:tc:SAML:2.0:assertion";

    /**
     * Arguments in the order of the Spring assertion token: audience, request ID, SAMLResponse.
     */
    public WeldatroPrincipal validateAuthResponse(PublicKey idpPubKey, String spEntityId, String authResponse,
                                                   String samlPayload) throws VerificationException
    {
        return validateResponse(idpPubKey, samlPayload, authResponse, spEntityId);
    }

    public void validateLogoutRequest(PublicKey idpPubKey, String samlPayload) throws VerificationException
    {
        verify(idpPubKey, samlPayload);
    }

    /**
     * Checks the signature, InResponseTo and Audience of a Base64 Response.
     *
     * @return the user of its NameID, with the values of its role attribute
     */
    public WeldatroPrincipal validateResponse(PublicKey idpPubKey, String samlResponse, String expectedInResponseTo,
                                              String expectedAudience) throws VerificationException
    {
        Element response = verify(idpPubKey, samlResponse);
        if (!response.getAttribute("InResponseTo").equals(expectedInResponseTo))
        {
            throw new VerificationException("InResponseTo does not match the request");
        }
        if (!text(response, "Audience").equals(expectedAudience))
        {
            throw new VerificationException("Audience does not match");
        }
        List<String> roles = new ArrayList<String>();
        NodeList values = response.getElementsByTagNameNS(ASSERTION, "AttributeValue");
        for (int i = 0; i < values.getLength(); i++)
        {
            if ("role".equals(((Element) values.item(i).getParentNode()).getAttribute("Name")))
            {
                roles.add(values.item(i).getTextContent());
            }
        }
        return new WeldatroPrincipal(text(response, "NameID"), roles);
    }

    private static String text(Element element, String name)
    {
        Node node = element.getElementsByTagNameNS(ASSERTION, name).item(0);
        return node == null ? "" : node.getTextContent();
    }

    /**
     * @return the root element, once its enveloped signature verifies with the key
     */
    private static Element verify(PublicKey key, String payload) throws VerificationException
    {
        try
        {
            Element root = IdpXmlParser.read(Base64.getMimeDecoder().decode(payload)).getDocumentElement();
            root.setIdAttribute("ID", true);
            Node signatureNode = root.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
            if (signatureNode == null)
            {
                throw new VerificationException("The message is not signed");
            }
            DOMValidateContext context = new DOMValidateContext(key, signatureNode);
            XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
            List<?> references = signature.getSignedInfo().getReferences();
            if (references.size() != 1 || !("#" + root.getAttribute("ID")).equals(((Reference) references.get(0)).getURI()))
            {
                throw new VerificationException("The signature does not cover the message");
            }
            if (!signature.validate(context))
            {
                throw new VerificationException("The signature does not verify");
            }
            return root;
        }
        catch (VerificationException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new VerificationException("Invalid SAML message", e);
        }
    }
}
