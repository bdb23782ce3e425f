/*
 * Spring bean that wires the saml2 classes together. setIdp parses identity provider metadata at
 * once, and the key setters fill a SamlConfig. afterPropertiesSet, which Spring calls after all
 * properties are set, then hands that config to AuthRequestBuilder. The SSO URL, public key and
 * signed requests are served from here.
 */
package com.weldatro.client.spring;

import com.weldatro.client.saml2.AuthRequestBuilder;
import com.weldatro.client.saml2.IdpXmlParser;
import com.weldatro.client.saml2.SamlConfig;

import java.security.PublicKey;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.Resource;
import org.springframework.util.StreamUtils;

public class WeldatroManagerImpl implements WeldatroManager, InitializingBean {
    private final SamlConfig config = new SamlConfig();
    private final AuthRequestBuilder authRequestBuilder = new AuthRequestBuilder();
    private final IdpXmlParser idpXmlParser = new IdpXmlParser();

    public void afterPropertiesSet() throws Exception {
        // A missing keystore or an unknown key alias makes this throw, so the bean, and with it
        // the context, fails to start.
        authRequestBuilder.init(config);
    }

    public String getSsoUrl() {
        return idpXmlParser.getSsoUrl();
    }

    public PublicKey getPublicKey() {
        return idpXmlParser.getIdpPublicKey();
    }

    public String generateSamlAuthRequest(String issuer, String acsUrl, String spNameQualifier,
            String id) throws Exception {
        return authRequestBuilder.generateSamlAuthRequest(issuer, acsUrl, spNameQualifier, id);
    }

    public void setIdp(Resource idp) throws Exception {
        // Parsing at set time makes bad metadata fail while properties are applied. If idp is
        // never set, the getters return null.
        idpXmlParser.parse(StreamUtils.copyToByteArray(idp.getInputStream()));
    }

    public void setKeystore(Resource keystore) throws Exception {
        config.setKeystore(StreamUtils.copyToByteArray(keystore.getInputStream()));
    }

    public void setKeystorePassword(String keystorePassword) {
        config.setKeystorePassword(keystorePassword);
    }

    public void setKey(String key) {
        config.setKeyName(key);
    }

    public void setKeyPassword(String keyPassword) {
        config.setKeyPassword(keyPassword);
    }

    public void setAppId(String appId) {
        config.setProviderName(appId);
    }
}
