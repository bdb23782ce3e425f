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

/** Serves the SSO URL of idp-metadata.xml: asks for user and roles, then POSTs a signed Response to the ACS. */
public class StubIdp {
	public static final String PASSWORD = "weldatro";

	public static void main(String[] args) throws Exception {
		URL sso = new URL(((Element) read(StubIdp.class.getResourceAsStream("/idp-metadata.xml"))
				.getElementsByTagNameNS("*", "SingleSignOnService").item(0)).getAttribute("Location"));
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", sso.getPort()), 0);
		server.createContext(sso.getPath(), StubIdp::handle);
		server.start();
	}

	static void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
			query.put(pair.split("=")[0], URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
		}
		String page, user = query.get("user"), roles = query.getOrDefault("roles", "");
		try {
			Element request = readRequest(query.get("SAMLRequest"));
			page = user == null ? "<form>User <input name=user> Roles <input name=roles value=user><input type=hidden"
					+ " name=SAMLRequest value=\"" + escape(query.get("SAMLRequest")) + "\"><button>Sign in</button>"
					: "<form method=post action=\"" + escape(request.getAttribute("AssertionConsumerServiceURL"))
					+ "\"><input type=hidden name=SAMLResponse value=\"" + sign(response(request.getAttribute("ID"),
					request.getFirstChild().getTextContent(), user, roles.isEmpty() ? new String[0] : roles.split(",")),
					key("idp")) + "\"></form><script>document.forms[0].submit()</script>";
		} catch (Exception e) {
			page = "No SAMLRequest";
		}
		byte[] body = page.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	/** The AuthnRequest of a URL-decoded SAMLRequest. */
	public static Element readRequest(String samlRequest) throws Exception {
		return read(new InflaterInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(samlRequest)),
				new Inflater(true))).getDocumentElement();
	}

	public static String response(String inResponseTo, String audience, String user, String... roles) {
		String values = "";
		for (String role : roles) {
			values += "<AttributeValue>" + escape(role) + "</AttributeValue>";
		}
		return "<p:Response xmlns:p=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns=\"urn:oasis:names:tc:SAML:2.0:"
				+ "assertion\" ID=\"_" + UUID.randomUUID() + "\" InResponseTo=\"" + escape(inResponseTo) + "\"><Issuer>stub</Issuer><Assertion><Subject><NameID>"
				+ escape(user) + "</NameID></Subject><Conditions><AudienceRestriction><Audience>" + escape(audience)
				+ "</Audience></AudienceRestriction></Conditions><AttributeStatement><Attribute Name=\"role\">" + values
				+ "</Attribute></AttributeStatement></Assertion></p:Response>";
	}

	/** Signs the root of xml (enveloped, Signature after the Issuer); returns Base64. */
	public static String sign(String xml, PrivateKey key) throws Exception {
		Element root = read(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
		root.setIdAttribute("ID", true);
		XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
		Reference reference = factory.newReference("#" + root.getAttribute("ID"), factory.newDigestMethod(
				DigestMethod.SHA256, null), Arrays.asList(factory.newTransform(Transform.ENVELOPED,
				(TransformParameterSpec) null)), null, null);
		String method = "http://www.w3.org/2001/04/xmldsig-more#" + key.getAlgorithm().replace("EC", "ecdsa") + "-sha256";
		factory.newXMLSignature(factory.newSignedInfo(factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE,
				(C14NMethodParameterSpec) null), factory.newSignatureMethod(method.toLowerCase(), null),
				Arrays.asList(reference)), null).sign(new DOMSignContext(key, root, root.getFirstChild().getNextSibling()));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(root), new StreamResult(out));
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}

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
