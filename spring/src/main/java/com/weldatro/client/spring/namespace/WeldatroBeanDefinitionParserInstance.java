/*
 * Turns one sso element into bean definitions. A WeldatroManagerImpl is fed from the element's
 * attributes, and a provider and an entry point both reference it by name. A filter is bound to
 * the security namespace's authentication manager.
 */
package com.weldatro.client.spring.namespace;

import com.weldatro.client.spring.WeldatroAuthenticationEntryPoint;
import com.weldatro.client.spring.WeldatroAuthenticationFilter;
import com.weldatro.client.spring.WeldatroAuthenticationProvider;
import com.weldatro.client.spring.WeldatroManagerImpl;

import static org.springframework.beans.factory.support.BeanDefinitionBuilder.genericBeanDefinition;

import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.security.config.BeanIds;
import org.w3c.dom.Element;

/**
 * Registers the beans of an sso element under fixed names; the filter uses the namespace's authentication manager.
 */
public class WeldatroBeanDefinitionParserInstance {
    private static final String MANAGER = "weldatroManager";

    public WeldatroBeanDefinitionParserInstance(Element element, ParserContext pc) {
        BeanDefinitionBuilder manager = genericBeanDefinition(WeldatroManagerImpl.class);
        // Absent attributes are not set at all. idp and keystore arrive as strings that Spring
        // converts to Resource, for example from a classpath: location.
        for (String name : new String[] {"idp", "keystore", "keystorePassword", "key", "keyPassword", "appId"}) {
            if (element.hasAttribute(name)) {
                manager.addPropertyValue(name, element.getAttribute(name));
            }
        }
        // Fixed bean names let the references below resolve by name. A second sso element would
        // register under the same names.
        register(pc, MANAGER, manager);
        BeanDefinitionBuilder provider = genericBeanDefinition(WeldatroAuthenticationProvider.class)
                .addPropertyReference("manager", MANAGER);
        if (element.hasAttribute("userDetailsService")) {
            // Takes the id of another bean; without this attribute the provider skips the loadUser
            // step.
            provider.addPropertyReference("userDetailsService", element.getAttribute("userDetailsService"));
        }
        register(pc, "weldatroAuthenticationProvider", provider);
        register(pc, "weldatroEntryPoint", genericBeanDefinition(WeldatroAuthenticationEntryPoint.class)
                .addPropertyReference("manager", MANAGER).addPropertyValue("audience", element.getAttribute("audience")));
        register(pc, "weldatroFilter", genericBeanDefinition(WeldatroAuthenticationFilter.class)
                .addPropertyReference("authenticationManager", BeanIds.AUTHENTICATION_MANAGER));
    }

    private static void register(ParserContext pc, String name, BeanDefinitionBuilder builder) {
        pc.getRegistry().registerBeanDefinition(name, builder.getBeanDefinition());
    }
}
