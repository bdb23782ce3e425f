/*
 * Drives an embedded Tomcat whose root context guards every path with role user and signs users in
 * through the WeldatroAuthenticator valve. One test walks the redirect, a response refused for the
 * wrong key, sign-in, session reuse, JSONP logout with a bad and a good callback, and the redirect
 * after it. The other shows that a missing key alias keeps the context unavailable.
 */
package com.weldatro.client.tomcat;

import static com.weldatro.stub.StubIdp.*;
import static org.junit.Assert.*;

import java.io.IOException;
import java.net.*;
import java.util.Scanner;

import javax.servlet.http.*;

import org.apache.catalina.Context;
import org.apache.catalina.deploy.*;
import org.apache.catalina.startup.Tomcat;
import org.junit.*;
import org.w3c.dom.Element;

import com.weldatro.client.filter.WeldatroUtils;

public class WeldatroAuthenticatorTest {
    private final Tomcat tomcat = new Tomcat();

    private Context start(String key) throws Exception {
        // The default cookie manager carries the session cookie from one call to the next. The
        // later signed-in and logged-out checks depend on it.
        CookieHandler.setDefault(new CookieManager());
        tomcat.setPort(0);
        tomcat.setBaseDir("target");
        Context context = tomcat.addContext("", null);
        Tomcat.addServlet(context, "page", new HttpServlet() {
            protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                // Prints method, remote user, the admin-role check and the roles, so one line
                // shows what the valve set up.
                resp.getWriter().print(req.getMethod() + " " + req.getRemoteUser() + " " + req.isUserInRole("admin")
                        + " " + WeldatroUtils.getPrincipal(req).getRoles());
            }
        });
        context.addServletMapping("/*", "page");
        SecurityConstraint constraint = new SecurityConstraint();
        constraint.addCollection(new SecurityCollection());
        constraint.findCollections()[0].addPattern("/*");
        constraint.addAuthRole("user");
        context.addConstraint(constraint);
        context.addSecurityRole("user");
        context.setLoginConfig(new LoginConfig(WeldatroAuthenticator.AUTH_METHOD, null, null, null));
        WeldatroAuthenticator valve = new WeldatroAuthenticator();
        valve.setIdp("classpath:idp-metadata.xml");
        valve.setKeystore("classpath:sp.jks");
        valve.setKeystorePassword(PASSWORD);
        valve.setKey(key);
        valve.setKeyPassword(PASSWORD);
        context.getPipeline().addValve(valve);
        // Start failures are swallowed so the second test can inspect the context state instead.
        try {
            tomcat.start();
        } catch (Exception ignored) {
        }
        return context;
    }

    @After
    public void stop() throws Exception {
        tomcat.stop();
    }

    private HttpURLConnection call(String path, String samlResponse) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:"
                + tomcat.getConnector().getLocalPort() + path).openConnection();
        // Redirects are not followed, so the test can read the 302 and its Location header.
        connection.setInstanceFollowRedirects(false);
        if (samlResponse != null) {
            // Writing a body makes the connection a POST carrying SAMLResponse as a form field.
            connection.setDoOutput(true);
            connection.getOutputStream().write(("SAMLResponse=" + URLEncoder.encode(samlResponse, "UTF-8")).getBytes());
        }
        return connection;
    }

    private String body(String path, String samlResponse) throws IOException {
        return new Scanner(call(path, samlResponse).getInputStream()).useDelimiter("\\A").next();
    }

    @Test
    public void signsInThroughTheIdpAndOut() throws Exception {
        start("sp");
        String location = call("/page", null).getHeaderField("Location");
        assertTrue(location, location.startsWith("http://localhost:8089/sso?SAMLRequest="));
        Element request = readRequest(URLDecoder.decode(location.split("[=&]")[1], "UTF-8"));
        String id = request.getAttribute("ID"), audience = "http://localhost/saml/sp";

        // A response signed with the service provider key instead of the identity provider key
        // gets 403.
        assertEquals(403, call("/page", sign(response(id, audience, "alice"), key("sp"))).getResponseCode());
        String signedIn = "GET alice true [user, admin]";
        // The call POSTs, yet the expected body starts with GET, so the page sees the request
        // saved before the redirect.
        assertEquals(signedIn, body("/page", sign(response(id, audience, "alice", "user", "admin"), key("idp"))));
        assertEquals(signedIn, body("/page", null));
        // A callback that is not a plain name gets 400. The name done is wrapped around the JSON
        // status.
        assertEquals(400, call("/logout.jsonp?callback=alert(1)", null).getResponseCode());
        assertEquals("done({\"status\":\"success\"})", body("/logout.jsonp?callback=done", null));
        assertEquals(302, call("/page", null).getResponseCode());
    }

    @Test
    public void missingParameterKeepsTheContextFromStarting() throws Exception {
        assertFalse(start(null).getState().isAvailable());
    }
}
