package com.weldatro.client.tomcat;

import static com.weldatro.stub.StubIdp.key;
import static com.weldatro.stub.StubIdp.response;
import static com.weldatro.stub.StubIdp.sign;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Scanner;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.deploy.LoginConfig;
import org.apache.catalina.deploy.SecurityCollection;
import org.apache.catalina.deploy.SecurityConstraint;
import org.apache.catalina.startup.Tomcat;
import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Element;

import com.weldatro.client.filter.WeldatroUtils;
import com.weldatro.stub.StubIdp;

public class WeldatroAuthenticatorTest {
    private final Tomcat tomcat = new Tomcat();
    private String cookie;

    private Context start(String key) throws Exception {
        tomcat.setPort(0);
        tomcat.setBaseDir(new File("target/tomcat").getAbsolutePath());
        Context context = tomcat.addContext("", new File("target").getAbsolutePath());
        Tomcat.addServlet(context, "page", new HttpServlet() {
            protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                resp.getWriter().print(req.getMethod() + " " + req.getRemoteUser() + " " + req.isUserInRole("admin") + " "
                        + WeldatroUtils.getPrincipal(req).getRoles());
            }
        });
        context.addServletMapping("/*", "page");
        SecurityCollection collection = new SecurityCollection();
        collection.addPattern("/*");
        SecurityConstraint constraint = new SecurityConstraint();
        constraint.addCollection(collection);
        constraint.addAuthRole("user");
        context.addConstraint(constraint);
        context.addSecurityRole("user");
        LoginConfig login = new LoginConfig();
        login.setAuthMethod(WeldatroAuthenticator.AUTH_METHOD);
        context.setLoginConfig(login);
        WeldatroAuthenticator valve = new WeldatroAuthenticator();
        valve.setIdp("classpath:idp-metadata.xml");
        valve.setKeystore("classpath:sp.jks");
        valve.setKeystorePassword(StubIdp.PASSWORD);
        valve.setKey(key);
        valve.setKeyPassword(StubIdp.PASSWORD);
        context.getPipeline().addValve(valve);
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
        URL url = new URL("http://localhost:" + tomcat.getConnector().getLocalPort() + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setInstanceFollowRedirects(false);
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        if (samlResponse != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(("SAMLResponse=" + URLEncoder.encode(samlResponse, "UTF-8")).getBytes());
        }
        if (connection.getHeaderField("Set-Cookie") != null) {
            cookie = connection.getHeaderField("Set-Cookie").split(";")[0];
        }
        return connection;
    }

    private static String body(HttpURLConnection connection) throws IOException {
        return new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    @Test
    public void signsInThroughTheIdpAndOut() throws Exception {
        start("sp");
        String location = call("/page", null).getHeaderField("Location");
        assertTrue(location, location.startsWith("http://localhost:8089/sso?SAMLRequest="));
        Element request = StubIdp.readRequest(URLDecoder.decode(location.split("[=&]")[1], "UTF-8"));
        String id = request.getAttribute("ID"), audience = request.getFirstChild().getTextContent();

        assertEquals(403, call("/page", sign(response("_other", audience, "alice", "user"), key("idp"))).getResponseCode());
        assertEquals(403, call("/page", sign(response(id, audience, "alice", "user"), key("sp"))).getResponseCode());
        assertEquals("GET alice true [user, admin]", body(call("/page", sign(response(id, audience, "alice", "user", "admin"), key("idp")))));
        assertEquals("GET alice true [user, admin]", body(call("/page", null)));

        assertEquals(400, call("/logout.jsonp?callback=alert(1)", null).getResponseCode());
        assertEquals("done({\"status\":\"success\"})", body(call("/logout.jsonp?callback=done", null)));
        assertEquals(302, call("/page", null).getResponseCode());
    }

    @Test
    public void missingParameterKeepsTheContextFromStarting() throws Exception {
        assertFalse(start(null).getState().isAvailable());
    }
}
