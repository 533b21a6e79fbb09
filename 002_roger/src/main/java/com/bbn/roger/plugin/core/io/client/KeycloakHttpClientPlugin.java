/*
 * Extends the HTTP Netty client so each outgoing message carries an OAuth bearer token obtained
 * from a Keycloak server with the client-credentials grant. configure reads four required settings
 * after the parent's own configuration, and initialize builds the Keycloak client from them. start
 * fetches a token before the parent starts, and send puts the authorization header name into the
 * message's header list and its value into the message metadata before delegating to the parent.
 * The lifecycle order matters: configure, then initialize, then start or send, because the
 * keycloak field stays null until initialize runs.
 */
package com.bbn.roger.plugin.core.io.client;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.HttpRequestMetadata;
import com.bbn.roger.message.Message;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.io.SendFailedException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.keycloak.admin.client.Keycloak;
import org.keycloak.admin.client.KeycloakBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Plugin(
		author = "Jane Doe",
		description = "This class wraps calls to HttpNettyClientPlugin by filling in "
				+ "the authorization header using keycloak",
		version = "16.0.0",
		dependencies = {"keycloak-admin-client-16.0.0.jar","keycloak-core-16.0.0.jar","keycloak-common-16.0.0.jar",
				"resteasy-client-3.13.2.Final.jar", "jboss-jaxrs-api_2.1_spec-2.0.1.Final.jar",
				"jboss-jaxb-api_2.3_spec-2.0.0.Final.jar", "jaxb-runtime-2.3.3-b02.jar",
				"txw2-2.3.3-b02.jar", "istack-commons-runtime-3.0.10.jar",
				"reactive-streams-1.0.3.jar", "jakarta.validation-api-2.0.2.jar",
				"jboss-annotations-api_1.3_spec-2.0.1.Final.jar", "jakarta.activation-1.2.1.jar",
				"resteasy-multipart-provider-3.13.2.Final.jar","resteasy-jaxrs-3.13.2.Final.jar",
				"jakarta.mail-1.6.5.jar", "apache-mime4j-0.6.jar","jboss-logging-3.3.2.Final.jar",
				"resteasy-jackson2-provider-3.13.2.Final.jar", "jackson-jaxrs-json-provider-2.10.5.jar",
				"jackson-jaxrs-base-2.10.5.jar", "jackson-module-jaxb-annotations-2.10.5.jar",
				"jakarta.activation-api-1.2.1.jar","json-patch-1.9.jar", "jackson-coreutils-1.6.jar",
				"msg-simple-1.1.jar", "btf-1.2.jar","guava-28.2-android.jar",
				"resteasy-jaxb-provider-3.13.2.Final.jar"
		}
)
public class KeycloakHttpClientPlugin extends HttpNettyClientPlugin {
	private static final Logger LOGGER = LoggerFactory.getLogger(HttpNettyClientPlugin.class);

	private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES = new HashSet<>();
	private static final Set<AttributeDescription> ATTRIBUTES_READ_FROM_MESSAGE = new HashSet<>();
	private static final Set<AttributeDescription> ATTRIBUTES_WRITTEN_TO_MESSAGE = new HashSet<>();

	private static final String AUTH_SERVER_URL_ATTRIBUTE = "authServerURL";
	private static final String REALM_ATTRIBUTE = "realm";
	private static final String CLIENT_ID_ATTRIBUTE = "clientId";
	private static final String CLIENT_SECRET_ATTRIBUTE = "clientSecret";

	private String authServerURL;
	private String realm;
	private String clientId;
	private String clientSecret;

	// Token client shared by start and send; it is null until initialize has built it.
	private Keycloak keycloak;

	static {
		// Each setting is described as a String attribute, and its name matches the key that
		// configure looks up.
		CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(AUTH_SERVER_URL_ATTRIBUTE, "Keycloak server host", true, String.class, false));
		CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(REALM_ATTRIBUTE, "Keycloak realm", true, String.class, false));
		CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(CLIENT_ID_ATTRIBUTE, "Keycloak client id to use for authentication", true, String.class, false));
		CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(CLIENT_SECRET_ATTRIBUTE, "Keycloak client secret to use for authentication", true, String.class, false));
	}

	@Override
	public void configure(Map<String, Object> configuration, PluginContext context) throws InsufficientConfigurationException {
		// The parent is configured first, so its own missing settings are reported before these
		// four.
		super.configure(configuration,context);

		// Only the key's presence is checked: a key mapped to null passes and leaves the field
		// null, and a non-String value fails at the cast with ClassCastException.
		if (!configuration.containsKey(AUTH_SERVER_URL_ATTRIBUTE)) {
			throw new InsufficientConfigurationException("Missing authServerURL", new String[0]);
		}
		authServerURL = (String)configuration.get(AUTH_SERVER_URL_ATTRIBUTE);

		if (!configuration.containsKey(REALM_ATTRIBUTE)) {
			throw new InsufficientConfigurationException("Missing realm", new String[0]);
		}
		realm = (String)configuration.get(REALM_ATTRIBUTE);

		if (!configuration.containsKey(CLIENT_ID_ATTRIBUTE)) {
			throw new InsufficientConfigurationException("Missing clientId", new String[0]);
		}
		clientId = (String)configuration.get(CLIENT_ID_ATTRIBUTE);

		if (!configuration.containsKey(CLIENT_SECRET_ATTRIBUTE)) {
			throw new InsufficientConfigurationException("Missing clientSecret", new String[0]);
		}
		clientSecret = (String)configuration.get(CLIENT_SECRET_ATTRIBUTE);
	}

	@Override
	public void initialize() throws RogerInstantiationException {
		super.initialize();
		// The client_credentials grant requests tokens for the client itself from clientId and
		// clientSecret, with no user name or password.
		keycloak = KeycloakBuilder
				.builder()
				.serverUrl(authServerURL)
				.realm(realm)
				.clientId(clientId)
				.clientSecret(clientSecret)
				.grantType("client_credentials")
				.build();
	}

	@Override
	public void start() {
		// Fetching a token eagerly means a wrong server URL, realm or credential fails at start
		// instead of on the first send.
		keycloak.tokenManager().getAccessToken();
		super.start();
	}

	@Override
	public void send(Message message) throws SendFailedException {
		//get http headers from message
		String authKey = HttpRequestMetadata.HTTP_AUTHORIZATION.toString();
		// http_headers lists header names, and each name's value is stored as metadata under that
		// same key, as done below for the authorization entry.
		String[] headers = (String[]) message.getMetadata("http_headers");
		if (headers == null) {
			headers = new String[0];
		}
		boolean foundHeader = false;
		// The search is an exact, case-sensitive match, and it keeps the authorization name from
		// being listed twice when a message is resent.
		for (int i = 0; i < headers.length; i++) {
			if (authKey.equals(headers[i])) {
				foundHeader = true;
				break;
			}
		}
		if (!foundHeader) {
			//add authKey to headers
			List<String> newHeaders = new ArrayList(Arrays.asList(headers));
			newHeaders.add(authKey);
			headers = newHeaders.toArray(new String[newHeaders.size()]);
			message.setMetadataValue("http_headers", headers);
		}
		//add authorization bearer token for Keycloak
		message.setMetadataValue(authKey,
				"Bearer " + keycloak.tokenManager().getAccessTokenString());

		//finally send message
		super.send(message);
	}
	
}
