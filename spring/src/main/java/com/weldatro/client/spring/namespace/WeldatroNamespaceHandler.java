package com.weldatro.client.spring.namespace;

import org.springframework.beans.factory.xml.NamespaceHandlerSupport;

/**
 * Main Handler class for the Spring Security Namespace that will be used to
 * create and Initialize all relevant beans regarding Weldatro.
 */
public class WeldatroNamespaceHandler extends NamespaceHandlerSupport {

    // Tag used to identify usage of Weldatro SSO
    private static final String SAML_TAG = "sso";

    // Parser for weldatro sso element
    private final WeldatroBeanDefinitionParser samlParser;



    /**
     * Default constructor creates the parser for the sso element.
     */
    public WeldatroNamespaceHandler() {
       // Spring instantiates the handler through this no-argument constructor when it resolves the
       // namespace.
       samlParser = new WeldatroBeanDefinitionParser();
    }

    /**
     * Allows a custom parser to be injected.
     *
     * @param samlParser for SAML
     */
    WeldatroNamespaceHandler(WeldatroBeanDefinitionParser samlParser) {
        // Package-private, so only code in this package can inject a parser. It is registered only
        // when init runs.
        this.samlParser = samlParser;
    }

    /**
     * {@inheritDoc}
     */
    public void init() {
        // Parsing of the SAML tag is done in a separate class
        registerBeanDefinitionParser(SAML_TAG, samlParser);
    }
}
