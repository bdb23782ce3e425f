/*
 * Checks signed SAML messages from the identity provider. verify decodes and parses the Base64
 * payload and accepts it only when one XML signature covers its root and checks out with the given
 * key. validateResponse then compares InResponseTo and Audience with the expected values and
 * builds a WeldatroPrincipal from NameID and the values of the attribute named role.
 * validateLogoutRequest stops after verify. Every failure, parse errors included, ends as
 * VerificationException.
 */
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

public class AuthResponseValidator implements SamlValidator
{
    private static final String ASSERTION = "urn:oasis:names:tc:SAML:2.0:assertion";

    // the arguments in the order of the Spring assertion token: audience, request ID, SAMLResponse
    public WeldatroPrincipal validateAuthResponse(PublicKey idpPubKey, String spEntityId, String requestId,
                                                   String samlPayload) throws VerificationException
    {
        // Only reorders the arguments into the order validateResponse takes.
        return validateResponse(idpPubKey, samlPayload, requestId, spEntityId);
    }

    public void validateLogoutRequest(PublicKey idpPubKey, String samlPayload) throws VerificationException
    {
        verify(idpPubKey, samlPayload);
    }

    public WeldatroPrincipal validateResponse(PublicKey idpPubKey, String samlResponse, String expectedInResponseTo,
                                              String expectedAudience) throws VerificationException
    {
        Element response = verify(idpPubKey, samlResponse);
        // A missing InResponseTo reads as an empty string, and a null expected value never
        // matches. A response is therefore refused when no request ID is pending.
        if (!response.getAttribute("InResponseTo").equals(expectedInResponseTo)
            || !text(response, "Audience").equals(expectedAudience))
        {
            throw new VerificationException("InResponseTo or Audience does not match");
        }
        List<String> roles = new ArrayList<>();
        // Keeps, in document order, every AttributeValue whose parent has Name="role". Values user
        // then admin give [user, admin].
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
        // Takes the first match anywhere under the root. An absent element yields an empty string
        // rather than null.
        return node == null ? "" : node.getTextContent();
    }

    /**
     * @return the root element, once its one signature, on the root's ID, verifies with the key
     */
    private static Element verify(PublicKey key, String payload) throws VerificationException
    {
        try
        {
            Element root = IdpXmlParser.read(Base64.getMimeDecoder().decode(payload)).getDocumentElement();
            // Declares ID as an XML ID so that the reference #ID can be resolved to the root
            // during validation.
            root.setIdAttribute("ID", true);
            // With no ds:Signature element, item(0) is null and the constructor throws, which the
            // catch turns into VerificationException.
            DOMValidateContext context = new DOMValidateContext(key,
                root.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
            XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
            List<?> references = signature.getSignedInfo().getReferences();
            // Requiring exactly one reference, naming the root's own ID, means the verified bytes
            // are the whole message and not some other signed element inside it.
            if (references.size() == 1 && ("#" + root.getAttribute("ID")).equals(((Reference) references.get(0)).getURI())
                && signature.validate(context))
            {
                return root;
            }
        }
        catch (Exception e)
        {
            throw new VerificationException("Invalid SAML message", e);
        }
        throw new VerificationException("The signature does not verify");
    }
}
