// Stand-in for the Weldatro IdP (a sign-in service), for tests and local tries only; never shipped.
package com.weldatro.stub;

import java.io.*;
import java.net.*;
import java.security.*;
import java.util.*;
import java.util.zip.*;
import javax.xml.crypto.dsig.*;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.spec.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Element;
import com.sun.net.httpserver.*;

/**
 * Serves the SSO URL of idp-metadata.xml on localhost. A GET with a SAMLRequest (HTTP-Redirect binding)
 * asks for a user name and roles unless the parameters user and roles (comma separated) are given, then
 * answers with a form that POSTs a Response signed with the IdP key to the request's ACS URL.
 */
public class StubIdp {
	public static final String PASSWORD = "weldatro";

	public static void main(String[] args) throws Exception {
		URL sso = new URL(((Element) read(StubIdp.class.getResourceAsStream("/idp-metadata.xml")).getElementsByTagNameNS("*",
				"SingleSignOnService").item(0)).getAttribute("Location"));
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", sso.getPort()), 0);
		server.createContext(sso.getPath(), StubIdp::handle);
		server.start();
	}

	static void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", "UTF-8"));
		}
		String page, user = query.get("user"), roles = query.getOrDefault("roles", "");
		try {
			Element request = readRequest(query.get("SAMLRequest"));
			page = user == null ? "<form>User <input name=user> Roles <input name=roles value=user><input"
					+ " type=hidden name=SAMLRequest value=\"" + escape(query.get("SAMLRequest")) + "\"><button>Sign in</button>"
					: "<form method=post action=\"" + escape(request.getAttribute("AssertionConsumerServiceURL"))
					+ "\"><input type=hidden name=SAMLResponse value=\"" + sign(response(request.getAttribute("ID"),
					request.getFirstChild().getTextContent(), user, roles.isEmpty() ? new String[0] : roles.split(",")),
					key("idp")) + "\"></form><script>document.forms[0].submit()</script>";
		} catch (Exception e) {
			page = "No SAML AuthnRequest: " + escape(e.toString());
		}
		byte[] body = page.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	/** The AuthnRequest of a URL-decoded SAMLRequest parameter (HTTP-Redirect binding); its Issuer comes first. */
	public static Element readRequest(String samlRequest) throws Exception {
		return read(new InflaterInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(samlRequest)),
				new Inflater(true))).getDocumentElement();
	}

	/** An unsigned Response to the request inResponseTo, for the user with these roles. */
	public static String response(String inResponseTo, String audience, String user, String... roles) {
		String values = "";
		for (String role : roles) {
			values += "<saml:AttributeValue>" + escape(role) + "</saml:AttributeValue>";
		}
		return "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"urn:oasis:names:tc:"
				+ "SAML:2.0:assertion\" ID=\"_" + UUID.randomUUID() + "\" Version=\"2.0\" IssueInstant=\""
				+ java.time.Instant.now() + "\" InResponseTo=\"" + escape(inResponseTo) + "\"><saml:Issuer>stub"
				+ "</saml:Issuer><saml:Assertion><saml:Subject><saml:NameID>" + escape(user) + "</saml:NameID>"
				+ "</saml:Subject><saml:Conditions><saml:AudienceRestriction><saml:Audience>" + escape(audience)
				+ "</saml:Audience></saml:AudienceRestriction></saml:Conditions><saml:AttributeStatement>"
				+ "<saml:Attribute Name=\"role\">" + values + "</saml:Attribute></saml:AttributeStatement>"
				+ "</saml:Assertion></samlp:Response>";
	}

	/**
	 * Signs the root element of xml (enveloped, reference = its ID), placing the Signature after its first
	 * child, the Issuer, and returns the result in Base64.
	 */
	public static String sign(String xml, PrivateKey key) throws Exception {
		Element root = read(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
		root.setIdAttribute("ID", true);
		XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
		Reference reference = factory.newReference("#" + root.getAttribute("ID"),
				factory.newDigestMethod(DigestMethod.SHA256, null),
				Arrays.asList(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
						factory.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)),
				null, null);
		factory.newXMLSignature(factory.newSignedInfo(
				factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
				factory.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null),
				Collections.singletonList(reference)), null)
				.sign(new DOMSignContext(key, root, root.getFirstChild().getNextSibling()));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(root), new StreamResult(out));
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}

	/** The keystore name.jks beside this class, "idp" or "sp"; its key has the alias name. */
	public static KeyStore store(String name) throws Exception {
		KeyStore store = KeyStore.getInstance("JKS");
		store.load(StubIdp.class.getResourceAsStream("/" + name + ".jks"), PASSWORD.toCharArray());
		return store;
	}

	public static PrivateKey key(String name) throws Exception {
		return (PrivateKey) store(name).getKey(name, PASSWORD.toCharArray());
	}

	public static byte[] resource(String name) throws IOException {
		InputStream in = StubIdp.class.getResourceAsStream("/" + name);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0; ) {
			out.write(b);
		}
		return out.toByteArray();
	}

	static org.w3c.dom.Document read(InputStream xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(xml);
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}
}
