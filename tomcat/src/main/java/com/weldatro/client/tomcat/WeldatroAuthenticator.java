/*
 * Tomcat authenticator valve that signs users in through SAML browser single sign-on and offers a
 * JSONP logout endpoint. Configuration strings arrive through the setters and are checked in
 * initInternal, which builds the request builder, the response validator, the identity provider
 * metadata parser and the identifier generator. An unauthenticated request to a protected resource
 * is saved, and a fresh ID and audience are stored in the session before the browser is redirected
 * to the identity provider. When the browser returns with a SAMLResponse parameter, the response
 * is validated against those session values and the provider's public key. The saved request is
 * then restored and a GenericPrincipal is registered.
 */
package com.weldatro.client.tomcat;

import com.weldatro.client.filter.ServletConstants;
import com.weldatro.client.saml2.AuthRequestBuilder;
import com.weldatro.client.saml2.AuthRequestContext;
import com.weldatro.client.saml2.AuthResponseValidator;
import com.weldatro.client.saml2.WeldatroPrincipal;
import com.weldatro.client.saml2.IdentifierGenerator;
import com.weldatro.client.saml2.IdpXmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.Session;
import org.apache.catalina.authenticator.FormAuthenticator;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.deploy.LoginConfig;
import org.apache.catalina.realm.GenericPrincipal;
import org.apache.commons.io.IOUtils;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * Authenticator for WeldaTro
 */
public class WeldatroAuthenticator extends FormAuthenticator {

    /**
     * Compared with the web application's login config in invoke, and passed to register as the
     * authentication type of every principal this valve creates.
     */
    public static final String AUTH_METHOD = "WELDATRO";

    /**
     * url used to initiate a single logout 
     */
    private static final String BROWSER_INITIATED_SSO_URL = "/logout.jsonp";
    
    /**
     * session attribute, Id used in the AuthRequest
     */
    private static final String ID 
        = "com.weldatro.client.tomcat.Authenticator.Id";

    /**
     * session attribute, value of the issuer for the AuthRequest
     */
    private static final String AUDIENCE 
        = "com.weldatro.client.tomcat.Authenticator.Audience";

    private static final Log LOG = LogFactory
            .getLog(WeldatroAuthenticator.class);

    /**
     * These four helpers are assigned only in initInternal, so the lifecycle must initialize the
     * valve before it handles any request.
     */
    private IdentifierGenerator idGenerator;
    private AuthRequestBuilder authRequestBuilder;
    private AuthResponseValidator responseValidator;
    private IdpXmlParser idpXmlParser;

    // configuration values, assigned through the setters below
    private String idp;
    /**
     * Resolved by getResource, either from the class path with a "classpath:" prefix or as a web
     * application resource path.
     */
    private String keystore;
    private String keystorePassword;
    private String key;
    private String keyPassword;
    /**
     * Not checked in initInternal, so it may be null when it is handed to the request context as
     * the provider name.
     */
    private String appId;

    public WeldatroAuthenticator() throws Exception {
    	super();
    	// Asks the base authenticator to keep a session once a user is registered, so later
    	// requests find the principal and skip the SAML round trip.
    	setAlwaysUseSession(true);
    }

    /**
     * returns the auth method
     */
    protected String getAuthMethod() {
        return AUTH_METHOD;
    }

    /**
     * Checks the configuration parameters and sets up the request builder,
     * response validator, idp metadata parser and identifier generator.
     */
    protected void initInternal() throws LifecycleException {
    	
    	// The base initialization runs first, then the configuration checks. A missing value stops
    	// startup with a LifecycleException.
    	super.initInternal();
    	
        synchronized (this) {
            LOG.info("Initializing");
            
            checkConfigParam(idp, "idp");
            checkConfigParam(keystore, "keystore");
            checkConfigParam(keystorePassword, "keystorePassword");
            checkConfigParam(key, "key");
            checkConfigParam(keyPassword, "keyPassword");
            
            try {
                AuthRequestContext authRequestContext = new AuthRequestContext();
                authRequestContext.setKeyName(key);
                authRequestContext.setKeyPassword(keyPassword);
                authRequestContext.setKeystore(getResource(keystore));
                authRequestContext.setKeystorePassword(keystorePassword);
                authRequestContext.setProviderName(appId);
                
                authRequestBuilder = new AuthRequestBuilder();
                authRequestBuilder.init(authRequestContext);
                
                responseValidator = new AuthResponseValidator();
                
                idpXmlParser = new IdpXmlParser();
                // The parsed metadata supplies the public key used in processResponse and the SSO
                // URL used in redirectToIdp.
                idpXmlParser.parse(getResource(idp));
                
                idGenerator = new IdentifierGenerator();                
            } catch (Exception e) {
                // Any failure, such as an unreadable keystore or malformed metadata, is wrapped so
                // the valve fails to start rather than failing on its first request.
                throw new LifecycleException("Failed to initialize", e);
            }
        }
    }

    private void checkConfigParam(String param, String paramName) throws LifecycleException {
        // Both null and the empty string are rejected. For example, an idp attribute set to ""
        // fails with "Missing configuration parameter: idp".
        if ((param == null) || (param.length() < 1)) {
            throw new LifecycleException("Missing configuration parameter: " + paramName);
        }
    }
    
    public void invoke(Request request, Response response) throws IOException,
            ServletException {
        LOG.info("invoke()");

        // determine if it is a browser initiated bolt on single sign off using 
        // json/p
        if (request.getRequestURL().toString().endsWith(BROWSER_INITIATED_SSO_URL)) {
            LOG.info("browser initiated single log out");
            // Clears the base authenticator's login state and also the principal attribute that
            // processResponse put in the session.
            logout(request);
            request.getSession().removeAttribute(ServletConstants.WELDATRO_PRINCIPAL);

            String callback = request.getParameter("callback");
            // only accept a plain javascript function name as callback
            if (callback == null || !callback.matches("[A-Za-z_$][A-Za-z0-9_$.]*")) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }
            // For the callback "cb", the body written is cb({"status":"success"}).
            String jsonp = String.format("%s({\"status\":\"success\"})", callback);
            response.getWriter().print(jsonp);
            response.getWriter().flush();
            return;
        }
        
        // Without a login config there is nothing to enforce, so the request goes straight to the
        // next valve.
        if (null != context.getLoginConfig()) {
            String authMethod = context.getLoginConfig().getAuthMethod();
            
            // "NONE" is also handled by the form authenticator logic, so SAML login still applies
            // to a context that declares no auth method.
            if (AUTH_METHOD.equals(authMethod) || 
                "NONE".equals(authMethod)) {
                super.invoke(request, response);
            } else {
                
                // this is another auth method, pass the request on to the
                // next valve
                getNext().invoke(request, response);
            }
        } else {
            getNext().invoke(request, response);
        }
    }
    
    /**
     * Authenticate a user.
     */
    public boolean authenticate(Request request, 
    							 HttpServletResponse response,
    							 LoginConfig config) throws IOException {

        LOG.info("authenticate()");
        
        // A principal is already present, for example one cached in the session, so no SAML
        // exchange is needed.
        if (request.getUserPrincipal() != null) {
            return true;
        }
        
        boolean isAuthenticated;
        // The presence of this parameter decides the branch. When false is returned, the response
        // has already been committed by a redirect or an error.
        String samlResponse = request.getParameter("SAMLResponse");
        
        if (samlResponse != null) {
            isAuthenticated = processResponse(request, response);

        } else {
            redirectToIdp(request, response);
            isAuthenticated = false;
        }
        
        return isAuthenticated;
    }

    boolean processResponse(Request request, HttpServletResponse response) throws IOException {
        // Stays true unless any step below throws, and every failure becomes a 403.
        boolean isAuthenticated = true;

        try {
            // get id value stored in the session which was saved in the request
            Session session = request.getSessionInternal(false);
            
            // getSessionInternal(false) does not create a session. Without one, the ID and
            // audience saved by redirectToIdp cannot be checked.
            if (session == null) {
                throw new Exception("Could not restore original request, no session found");
            }
            
            // Both values were stored by redirectToIdp. They are null if that step never ran in
            // this session, and are passed to the validator as they are.
            String expectedInResponseTo = (String) session.getSession().getAttribute(ID);
            String expectedAudience = (String) session.getSession().getAttribute(AUDIENCE);
            
            // validate the response
            WeldatroPrincipal weldatroPrincipal = responseValidator.validateResponse(
                    idpXmlParser.getIdpPublicKey(), 
                    request.getParameter("SAMLResponse"),
                    expectedInResponseTo, 
                    expectedAudience);
            
            // restore the original Request
            restoreRequest(request, session);
            
            // create GenericPrincipal from WeldatroPrincipal
            List<String> roles = new ArrayList<String>(weldatroPrincipal.getRoles());
            
            // There is no password because SAML supplies none. The roles come from the validated
            // assertion, and the WeldatroPrincipal is kept as the user principal.
            GenericPrincipal principal = new GenericPrincipal(
                    weldatroPrincipal.getUsername(), 
                    null, 
                    roles, 
                    weldatroPrincipal);
            
            // register the authenticated principal
            register(request, response, principal, getAuthMethod(),
                    principal.getName(), principal.getPassword());
            // Stored so other code can read it under this key. The logout branch in invoke removes
            // it.
            request.getSession().setAttribute(ServletConstants.WELDATRO_PRINCIPAL, weldatroPrincipal);
        } catch (Exception e) {
            isAuthenticated = false;
            LOG.error(e.getMessage(), e);
            // Sends the exception message to the browser with status 403.
            sendForbiddenError(response, e.getMessage());
        }
        
        return isAuthenticated;
    }

    void redirectToIdp(Request request,
                       HttpServletResponse response) throws IOException {
        try {
            // entity id of this service provider, sent as the Issuer of the
            // AuthRequest and expected as audience in the response
            String spIssuer = buildSpIssuer(request);
            
            // generate ID to be stored in session. Used to validate InResponseTo
            String id = idGenerator.generateIdentifier();
            
            // The current URL serves as the assertion consumer URL, so the provider posts back to
            // the protected URL itself and authenticate then sees SAMLResponse.
            String acsUrl = buildAcsUrl(request);

            // store ID and audience values in HTTP session. Used to validate
            // authentication response
            request.getSession().setAttribute(ID, id);
            // The audience expected in the response equals the issuer sent in the request.
            request.getSession().setAttribute(AUDIENCE, spIssuer);
            // Saves the original request before redirecting so processResponse can restore it. The
            // redirect target is the SSO URL followed by "?" and the encoded request.
            saveRequest(request, request.getSessionInternal(true));
            
            // generate AuthRequest which will be sent to Weldatro
            String samlAuthRequest = 
                    authRequestBuilder.generateSamlAuthRequest(
                            spIssuer, 
                            acsUrl,
                            spIssuer,
                            id);

            // build authRequest using the idp url plus generated authRequest
            String redirectUrl = idpXmlParser.getSsoUrl() + 
                    "?" + 
                    samlAuthRequest;
            
            // redirect to idp to authenticate
            response.sendRedirect(redirectUrl);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            // Any failure while building the request or redirecting answers with 403 instead of a
            // redirect.
            sendForbiddenError(response, e.getMessage());
        }
    }

    byte[] getResource(String filename) throws IOException {
        ServletContext servletContext = context.getServletContext();
        InputStream is;

        if (filename.startsWith("classpath:")) {
            // For "classpath:keys/sp.jks", the path loaded through the class loader is
            // "keys/sp.jks".
            String path = filename.split(":")[1];
            is = this.getClass().getClassLoader().getResourceAsStream(path);
        } else {
            is = servletContext.getResource(filename).openStream();
        }

        try {
            // Reads the whole stream into memory and always closes it, even when reading fails.
            return IOUtils.toByteArray(is); 
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    String buildSpIssuer(Request request) {
        String host = context.getParent().getName();
        String protocol = "http://";
        if (request.isSecure()) protocol = "https://";
        if (host != null && host.length() > 0) {
        	return protocol + host + "/saml/sp";
        }
        return protocol + "www.mycorp.com" + "/saml/sp";
    }

    String buildAcsUrl(Request request) {
        // getRequestURL omits the query string, so any query parameters are not part of the
        // consumer URL.
        return request.getRequestURL().toString();
    }

    void sendForbiddenError(HttpServletResponse response, String error) throws IOException {
        response.sendError(HttpServletResponse.SC_FORBIDDEN, error);
    }

    //
    // Begin setters 
    //
    public void setIdp(String idp) {
        // Read only by initInternal, so changing any of these values after initialization has no
        // effect.
        this.idp = idp;
    }

    public void setKeystore(String keystore) {
        this.keystore = keystore;
    }

    public void setKeystorePassword(String keystorePassword) {
        this.keystorePassword = keystorePassword;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setKeyPassword(String keyPassword) {
        this.keyPassword = keyPassword;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
