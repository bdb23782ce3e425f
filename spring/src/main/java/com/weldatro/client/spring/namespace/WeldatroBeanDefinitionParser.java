package com.weldatro.client.spring.namespace;

import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.xml.AbstractBeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

/**
 * Main class for namespace handling.
 * Parses the Weldatro element by handing it to a
 * {@link WeldatroBeanDefinitionParserInstance}.
 */
public class WeldatroBeanDefinitionParser extends AbstractBeanDefinitionParser {

    /**
     * Main parsing function. Always returns <code>null</code>.
     * @see org.springframework.beans.factory.xml.AbstractBeanDefinitionParser#parseInternal(org.w3c.dom.Element,
     *      org.springframework.beans.factory.xml.ParserContext)
     */
    protected AbstractBeanDefinition parseInternal(Element element, ParserContext pc) {
        // The parser instance registers the needed bean definitions itself
        new WeldatroBeanDefinitionParserInstance(element, pc);
        // Returning null is allowed, because AbstractBeanDefinitionParser then registers nothing
        // and skips id handling. The parser instance registers its own beans.
        return null;
    }


}
