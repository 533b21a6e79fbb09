package com.bbn.roger.registry;

import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;

import java.net.URI;
import java.util.Map;
import java.util.Set;

/** Builds network identities. Helper methods are provided to set fields
 * in different formats (e.g., CIDR notation, IP address and mask)
 * 
 */
public interface NetworkIdentityBuilder {
	/**
	 * This throws when no subnet was given in any form.
	 */
	public NetworkIdentity getResult() throws RogerInstantiationException;
	/**
	 * Each setter returns the builder so that calls can be chained.
	 */
	public NetworkIdentityBuilder setProtocol(String protocol);
	/**
	 * The address alone names one host, as a /32.
	 */
	public NetworkIdentityBuilder setIpAddr(String ipAddress);
	public NetworkIdentityBuilder setSubnet(String cidrNotation);
	public NetworkIdentityBuilder setSubnet(String ipAddress, String subnetMask);
	public NetworkIdentityBuilder setSubnet(Subnet subnet);
	/** Helper to set a single port. This will internally be converted
	 * to a port range and is equivalent to a port range of the form (port, port).
	 */
	public NetworkIdentityBuilder setPort(int port);
	/** Method for providing a port range (the closed interval [startPort, endPort]). 
	 * 
	 * @param startPort		the beginning of the port range
	 * @param endPort		the end of the port range (inclusive)
	 */
	public NetworkIdentityBuilder setPortRange(int startPort, int endPort);
	/** Sets the parameters from configuration settings */
	public NetworkIdentityBuilder readAttributesFromConfig(Map<String, Object> configuration,  Set<String> supportedProtocols) throws InsufficientConfigurationException;
	/** Sets the protocol (the scheme), the host and the port from a URI such as tcp://10.0.0.1:9000.
	 * A host name becomes a hostname identity unless host names are resolved to addresses. */
	public NetworkIdentityBuilder readAttributesFromURI(URI uri) throws RogerInstantiationException;
	/** Whether readAttributesFromURI turns host names into IPv4 addresses (default false). */
	public NetworkIdentityBuilder setResolveHostnames(Boolean resolveHostnames);
}
