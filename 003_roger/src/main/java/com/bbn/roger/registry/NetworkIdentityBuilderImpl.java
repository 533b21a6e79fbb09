/*
 * Collects a protocol, a subnet and a port range from setters, a configuration map or a URI, and
 * turns them into a network identity in getResult. The subnet comes from a Subnet object set
 * directly, which takes precedence, or else from an address and mask, or else from a CIDR string.
 * The string setters clear each other's fields, so the last style set is the one used. getResult
 * checks that the ports lie in 0 to 65535, then builds an IPv4 or hostname identity depending on
 * the subnet's type. A port or port range must be set before getResult is called.
 */
package com.bbn.roger.registry;

import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.io.IntegerComparator;
import com.bbn.roger.plugin.io.attribute.BasicClientConfigAttributes;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.Range;

public class NetworkIdentityBuilderImpl implements NetworkIdentityBuilder {
	private String protocol;
	private String addr;
	private String mask;
	private String cidrNotation; 
	/**
	 * Built with Range.between, so setPort(8080) stores [8080, 8080] and setPortRange stores both
	 * ends inclusive.
	 */
	private Range<Integer> portRange;	// an integer range including both endpoints
	private static final int MIN_PORT = 0; // valid ports start at 0
	private static final int MAX_PORT = 65535; // 2^16 - 1; ports are unsigned
	/**
	 * Both flags are recomputed on each getResult call that builds an IPv4 identity.
	 */
	private boolean isSingleHost = false;
	private boolean isSinglePort = false;
	/**
	 * When non-null, getResult uses this subnet as it is and ignores addr, mask and cidrNotation;
	 * the string setters do not clear it.
	 */
	private Subnet subnet = null;
	private boolean resolveHostnames = false;
	private static final String IPV4_ADDRESS = "\\d{1,3}(\\.\\d{1,3}){3}";
	
	@Override
	public NetworkIdentity getResult() throws RogerInstantiationException {
		// build the subnet from the configured fields if it was not set directly
		Subnet subnet = this.subnet;
		if (subnet == null) {
			
			// The built subnet is kept local, so each call rebuilds it from the current
			// fields.
			SubnetFactory factory = new SubnetFactoryImpl();
			// Address plus mask is tested before CIDR, so if both were somehow set, the pair wins.
			if (this.addr != null && this.mask != null) {
				subnet = factory.makeSubnet(this.addr, this.mask);
			} else if (this.cidrNotation != null) {
				subnet = factory.makeSubnet(this.cidrNotation);
			} else {
				throw new RogerInstantiationException("Subnet not specified");
			}
		}
		
		// Runs after the subnet is settled, so a missing subnet is reported before a bad port; a
		// maximum of 70000 throws here.
		this.checkValidPortRange();
		
		if (subnet instanceof Ipv4Subnet) {
			this.isSingleHost = Ipv4Subnet.is31or32Subnet((Ipv4Subnet) subnet);
			this.isSinglePort = this.portRange.getMinimum().intValue() == this.portRange.getMaximum().intValue();
			
			return new Ipv4NetworkIdentity(this.protocol, (Ipv4Subnet) subnet,
					this.portRange, this.isSingleHost, this.isSinglePort);
		} else if (subnet instanceof HostnameSubnet) {
			try {
				// Only the hostname branch passes a single-port flag computed inline; the
				// UnknownHostException from the constructor is wrapped so callers see one
				// exception type.
				return new HostnameNetworkIdentity(this.protocol, (HostnameSubnet) subnet, this.portRange,
						this.portRange.getMinimum().intValue() == this.portRange.getMaximum().intValue());
			} catch (UnknownHostException e) {
				throw new RogerInstantiationException(e);
			}
		} else {
			throw new RogerInstantiationException("Network Identity subnet is not an Ipv4 subnet");
		}
	}
	
	@Override
	public NetworkIdentityBuilder setProtocol(String protocol) {
		this.protocol = protocol;
		return this;
	}
	
	@Override
	public NetworkIdentityBuilder setIpAddr(String ipAddress) {
		// Clearing addr and mask matters because getResult checks them before cidrNotation; left
		// set, they would override the /32 built below.
		if (this.addr != null) {
			this.addr = null;
		}
		if (this.mask != null) {
			this.mask = null;
		}
		
		this.cidrNotation = ipAddress + "/32";
		return this;
	}
	
	@Override
	public NetworkIdentityBuilder setSubnet(String cidrNotation) {
		if (this.addr != null) {
			this.addr = null;
		}
		if (this.mask != null) {
			this.mask = null;
		}
		
		this.cidrNotation = cidrNotation;
		return this;
	}
	
	@Override
	public NetworkIdentityBuilder setSubnet(String ipAddress, String subnetMask) {
		// Clears the CIDR string so that only the address and mask describe the subnet.
		if (this.cidrNotation != null) {
			this.cidrNotation = null;
		}
		
		this.addr = ipAddress;
		this.mask = subnetMask;
		return this;
	}
	
	@Override 
	public NetworkIdentityBuilder setSubnet(Subnet subnet) {
		this.subnet = subnet;
		return this;
	}

	@Override
	public NetworkIdentityBuilder setPort(int port) {
		this.portRange = Range.between(port, port, new IntegerComparator());
		return this;
	}
	
	@Override
	public NetworkIdentityBuilder setPortRange(int startPort, int endPort) {
		// Range.between accepts the ends in either order, so (9000, 8000) gives the range [8000,
		// 9000].
		this.portRange = Range.between(startPort, endPort, new IntegerComparator());
		return this;
	}

	@Override
	public NetworkIdentityBuilder readAttributesFromURI(URI uri) throws RogerInstantiationException {
		if (uri.getScheme() == null || uri.getHost() == null) {
			throw new RogerInstantiationException("URI '" + uri + "' has no protocol or no host");
		}
		this.protocol = uri.getScheme();
		String host = uri.getHost();
		try {
			// A lookup happens only for hosts that are not already dotted IPv4 and only when
			// resolution is on. If the lookup yields a non-IPv4 string, the host still falls
			// through to the hostname branch.
			if (!host.matches(IPV4_ADDRESS) && this.resolveHostnames) {
				host = InetAddress.getByName(host).getHostAddress();
			}
			if (host.matches(IPV4_ADDRESS)) {
				this.setIpAddr(host);
			} else {
				this.setSubnet(new HostnameSubnet(host));
			}
		} catch (UnknownHostException e) {
			throw new RogerInstantiationException("Unable to resolve host of URI '" + uri + "'", e);
		}
		// URI.getPort returns -1 when the URI has no port, which getResult's port check later
		// rejects.
		this.setPort(uri.getPort());
		return this;
	}

	@Override
	public NetworkIdentityBuilder setResolveHostnames(Boolean resolveHostnames) {
		// A null argument leaves resolution off.
		this.resolveHostnames = Boolean.TRUE.equals(resolveHostnames);
		return this;
	}

	@Override
	public NetworkIdentityBuilder readAttributesFromConfig(
			Map<String, Object> map, Set<String> supportedProtocols) throws InsufficientConfigurationException {
		
		
		// These three consistency checks run before any field is written, so a conflicting map
		// fails without changing the builder.
		this.checkConfusingSubnetConfig(map);
		this.checkConfusingPortConfig(map);
		this.checkUnclosedPortRange(map);
		
		this.protocol = this.readAndCheckForSupportedProtocol(map, supportedProtocols);
			
		// configure subnet
		if (map.containsKey(BasicClientConfigAttributes.OptionalArguments.REMOTE_CIDR_SIGNATURE_ATTR.toString())) {
			this.cidrNotation = (String) map.get(
					BasicClientConfigAttributes.OptionalArguments.REMOTE_CIDR_SIGNATURE_ATTR.toString());
		} else if (map.containsKey(BasicClientConfigAttributes.
				OptionalArguments.REMOTE_IP_ADDRESS_ATTR.toString()) 
				&& map.containsKey(BasicClientConfigAttributes.
						OptionalArguments.REMOTE_NETWORK_MASK_ATTR.toString())) {
			this.addr = (String) map.get(BasicClientConfigAttributes.
					OptionalArguments.REMOTE_IP_ADDRESS_ATTR.toString());
			this.mask = (String) map.get(BasicClientConfigAttributes.
					OptionalArguments.REMOTE_NETWORK_MASK_ATTR.toString());
		} else if (map.containsKey(BasicClientConfigAttributes.
				OptionalArguments.REMOTE_IP_ADDRESS_ATTR.toString())) {
			// if no mask, then it's a single host
			
			this.setIpAddr((String)map.get(BasicClientConfigAttributes.
					OptionalArguments.REMOTE_IP_ADDRESS_ATTR.toString()));
		} else {
			throw new InsufficientConfigurationException("Missing ip address/subnet field");
		}
		
		// configure ports
		if (map.containsKey(BasicClientConfigAttributes.
				OptionalArguments.REMOTE_MIN_PORT_ATTR.toString())
				&& map.containsKey(BasicClientConfigAttributes.
						OptionalArguments.REMOTE_MAX_PORT_ATTR.toString())) {
			// The cast unboxes an Integer; a value stored as any other type raises
			// ClassCastException rather than a configuration error.
			int minPort = (int) map.get(BasicClientConfigAttributes.
					OptionalArguments.REMOTE_MIN_PORT_ATTR.toString());
			int maxPort = (int) map.get(BasicClientConfigAttributes.
					OptionalArguments.REMOTE_MAX_PORT_ATTR.toString());
			
			this.setPortRange(minPort, maxPort);
		} else if (map.containsKey(BasicClientConfigAttributes.
				OptionalArguments.REMOTE_PORT_ATTR.toString())) {
			int port = (int) map.get(BasicClientConfigAttributes.
					OptionalArguments.REMOTE_PORT_ATTR.toString());
			
			this.setPort(port);
		} else {
			// Ports are mandatory here, unlike readAttributesFromURI, which accepts a missing
			// port.
			throw new InsufficientConfigurationException("Missing port field");
		}
		
		return this;
	}
	
	/** Checks the configuration attributes map. It will read the 
	 * protocol if it exists in the map, check if it is one of the supported
	 * protocols, and throw if either check fails.
	 * 
	 * @throws InsufficientConfigurationException 
	 */
	private String readAndCheckForSupportedProtocol(Map<String, Object> config, Set<String> supportedProtocols) 
			throws InsufficientConfigurationException {
		String protocol;
		
		// does it contain the required protocol field?
		if (!config.containsKey(BasicClientConfigAttributes.RequiredArguments.PROTOCOL_ATTR.toString())) {
				// The protocol is read only after this presence check; a null value under the key
				// would fail the supported-protocol test below.
				throw new InsufficientConfigurationException("Missing protocol field");
		}
		
		protocol = (String) config.get(BasicClientConfigAttributes.
				RequiredArguments.PROTOCOL_ATTR.toString());
		
		// is it a protocol that we have a plugin for?
		if (!supportedProtocols.contains(protocol)) {
			throw new InsufficientConfigurationException("Protocol " + protocol + " is not supported");
		}
		
		return protocol;
	}
	
	/** Checks that there is a valid port range.
	 * Ports range from 0 to 2^16-1 (inclusive).
	 * 
	 * @throws RogerInstantiationException 
	 */
	private void checkValidPortRange() throws RogerInstantiationException {
		// Both ends are tested against 0 and 65535, so [0, 65535] passes and [-1, 80] throws.
		if (!(this.portRange.getMinimum() >= MIN_PORT)
				|| !(this.portRange.getMinimum() <= MAX_PORT)
				|| !(this.portRange.getMaximum() >= MIN_PORT)
				|| !(this.portRange.getMaximum() <= MAX_PORT)) {
			throw new RogerInstantiationException("Invalid port range: min: " + 
					this.portRange.getMinimum() + ", max: " +
					this.portRange.getMaximum());
		}
	}
	
	private void checkConfusingSubnetConfig(Map<String, Object> config) throws InsufficientConfigurationException {
		// A CIDR signature combined with either a mask or an address is rejected, since the two
		// styles would describe the subnet twice.
		boolean confusingSubnetConfig = (config.containsKey(BasicClientConfigAttributes.
				OptionalArguments.REMOTE_CIDR_SIGNATURE_ATTR.toString())
			&& config.containsKey(BasicClientConfigAttributes.
					OptionalArguments.REMOTE_NETWORK_MASK_ATTR.toString())) ||
			(config.containsKey(BasicClientConfigAttributes.
				OptionalArguments.REMOTE_CIDR_SIGNATURE_ATTR.toString())
			&& config.containsKey(BasicClientConfigAttributes.
					OptionalArguments.REMOTE_IP_ADDRESS_ATTR.toString()));
		
		if (confusingSubnetConfig) {
			throw new InsufficientConfigurationException("Subnet configuration is confusing."
					+ " Did you specify the same field twice?");
		}
	}
	
	private void checkConfusingPortConfig(Map<String, Object> config) throws InsufficientConfigurationException {
		// A single port combined with either end of a port range is rejected.
		boolean confusingPortConfig = (config.containsKey(BasicClientConfigAttributes.
				OptionalArguments.REMOTE_PORT_ATTR.toString())
			&& config.containsKey(BasicClientConfigAttributes.
					OptionalArguments.REMOTE_MIN_PORT_ATTR.toString())) ||
			(config.containsKey(BasicClientConfigAttributes.
				OptionalArguments.REMOTE_PORT_ATTR.toString())
			&& config.containsKey(BasicClientConfigAttributes.
					OptionalArguments.REMOTE_MAX_PORT_ATTR.toString()));
		
		if (confusingPortConfig) {
			throw new InsufficientConfigurationException("Port configuration is confusing."
					+ " Did you specify the same field twice?");
		}
	}
	
	private void checkUnclosedPortRange(Map<String, Object> config) throws InsufficientConfigurationException {
		// True when exactly one of the minimum and maximum port keys is present.
		boolean unclosedPortRange = (config.containsKey(BasicClientConfigAttributes.
				OptionalArguments.REMOTE_MIN_PORT_ATTR.toString())
				&& !config.containsKey(BasicClientConfigAttributes.
						OptionalArguments.REMOTE_MAX_PORT_ATTR.toString())) ||
				(config.containsKey(BasicClientConfigAttributes.
						OptionalArguments.REMOTE_MAX_PORT_ATTR.toString())
				&& !config.containsKey(BasicClientConfigAttributes.
						OptionalArguments.REMOTE_MIN_PORT_ATTR.toString()));
				
		if (unclosedPortRange) {
			throw new InsufficientConfigurationException("If one end of the port range is "
					+ "specified, then the other end must be specified as well");
		}
	}
}
