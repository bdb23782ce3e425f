/*
 * Runs the full Spring flow with the security configuration taken from the project README. An
 * unauthenticated page request must redirect to the stub's SSO URL. A response for the stored
 * request ID is refused from a fresh session or when altered, and accepted from the original
 * session. That session ends signed in with the user service's principal and sorted role
 * authorities.
 */
package com.weldatro.client.spring;

import static com.weldatro.stub.StubIdp.*;
import static org.junit.Assert.*;

import java.nio.file.*;
import java.util.Base64;

import javax.servlet.Filter;
import javax.servlet.http.HttpSession;

import org.junit.Test;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.mock.web.*;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.userdetails.*;
import org.springframework.web.context.support.GenericWebApplicationContext;

public class WeldatroSpringTest {
    public static class UserService implements WeldatroUserDetailsService {
        public UserDetails loadUser(WeldatroUserDetails credential) {
            // Prefixes app- to the name so the test can see that loadUser replaced the principal.
            return new User("app-" + credential.getUsername(), "", credential.getAuthorities());
        }

        public UserDetails loadUserByUsername(String username) {
            return null;
        }
    }

    private Filter chain;

    private MockHttpServletResponse call(String path, HttpSession session, String samlResponse) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest(samlResponse == null ? "GET" : "POST", path);
        request.setServletPath(path);
        request.setSession(session);
        request.setParameter("SAMLResponse", samlResponse);
        MockHttpServletResponse response = new MockHttpServletResponse();
        chain.doFilter(request, response, new MockFilterChain());
        return response;
    }

    @Test
    public void signsInThroughTheIdp() throws Exception {
        String readme = new String(Files.readAllBytes(Paths.get("../README.md")), "UTF-8");
        // 14 is the length of </beans:beans>, so the cut keeps the closing tag.
        String xml = readme.substring(readme.indexOf("<beans:beans"), readme.indexOf("</beans:beans>") + 14);
        GenericWebApplicationContext context = new GenericWebApplicationContext(new MockServletContext());
        new XmlBeanDefinitionReader(context).loadBeanDefinitions(new ByteArrayResource(xml.getBytes("UTF-8")));
        // Registered before refresh so that the loaded definitions can refer to it.
        context.registerBean("userService", UserService.class);
        context.refresh();
        chain = context.getBean("springSecurityFilterChain", Filter.class);

        HttpSession session = new MockHttpSession();
        String location = call("/page", session, null).getRedirectedUrl();
        assertTrue(location, location.startsWith("http://localhost:8089/sso?SAMLRequest="));
        String signed = sign(response((String) session.getAttribute("weldatro_entry_point_auth_request_id"),
                "http://localhost:8080/saml/sp", "alice", "user", "admin"), key("idp"));
        String altered = new String(Base64.getDecoder().decode(signed), "UTF-8").replace("alice", "mallory");

        // A fresh session holds no request ID, so even a correctly signed response gets 401.
        assertEquals(401, call("/weldatro_acs", new MockHttpSession(), signed).getStatus());
        assertEquals(401, call("/weldatro_acs", session, Base64.getEncoder().encodeToString(altered.getBytes())).getStatus());
        // After success the browser is sent back to the page it first asked for, on the mock
        // request's default host localhost.
        assertEquals("http://localhost/page", call("/weldatro_acs", session, signed).getRedirectedUrl());
        WeldatroAuthenticationToken token = (WeldatroAuthenticationToken)
                ((SecurityContext) session.getAttribute("SPRING_SECURITY_CONTEXT")).getAuthentication();
        assertTrue(token.isAuthenticated());
        assertEquals("app-alice", token.getUserDetails().getUsername());
        // Spring's User keeps authorities sorted, so user, admin come back as admin, user.
        assertEquals("[admin, user]", token.getAuthorities().toString());
    }
}
