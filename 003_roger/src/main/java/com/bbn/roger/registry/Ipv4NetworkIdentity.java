package com.bbn.roger.registry;

import org.apache.commons.lang3.Range;

/**
 * <p>Class Ipv4NetworkIdentity implements the {@link NetworkIdentity} interface.
 * It represents a single IPv4 network identity, and is described in terms of three pieces of
 * information:
 * <ol>
 * <li> The network protocol associated with the entity.</li>
 * <li> The Ipv4 subnet of the network identity.</li>
 * <li> The port range of the network identity.</li>
 * </ol>
 * </p>
 * 
 */
// TODO handle ipv6 as well
public class Ipv4NetworkIdentity implements NetworkIdentity {

	private final String protocol;
	private final Ipv4Subnet subnet;
	private final Range<Integer> ports;
	private final boolean singleHost;
	private final boolean singlePort;

	/**
	 * Stores the arguments as given; nothing checks that singleHost or singlePort agree with
	 * subnet or ports.
	 */
	public Ipv4NetworkIdentity(String protocol, Ipv4Subnet subnet, 
			Range<Integer> ports, boolean singleHost, boolean singlePort) {

		this.protocol = protocol;
		this.subnet = subnet;
		this.ports = ports;
		this.singleHost = singleHost;
		this.singlePort = singlePort;
	}

	@Override
	public String getProtocol() {
		return protocol;
	}

	@Override
	public boolean isSingleHost() {
		return this.singleHost;
	}

	@Override
	public String getHost() {
		return subnet.getAddress();
	}

	@Override
	public Subnet getSubnet() {
		return subnet;
	}

	@Override
	public boolean isSinglePort() {
		return singlePort;
	}

	/**
	 * Note: if port range is all ports, this method returns port 0
	 */
	@Override
	public Integer getPort() {

		// Lowest port of the range: 8000 for 8000..8010, and 0 for 0..65535.
		return ports.getMinimum();
	}

	@Override
	public Range<Integer> getPortRange() {

		return ports;
	}

	/**
	 * Orders by protocol, then subnet, then ports. Overlapping port ranges compare as 0, so
	 * 0..65535 matches port 8080. Because equals needs identical ranges, compareTo can return 0
	 * for unequal objects.
	 */
	@Override
	public int compareTo(NetworkIdentity other) {
		// Any other NetworkIdentity type compares as -1.
		if (!(other instanceof Ipv4NetworkIdentity)) {
			return -1;
		}
		Ipv4NetworkIdentity that = (Ipv4NetworkIdentity) other;

		// protocol must be non-null on both sides, or this throws NullPointerException.
		int protocolComparison = this.protocol.compareTo(that.protocol);

		Ipv4SubnetComparator ipv4SubnetComparator = new Ipv4SubnetComparator();
		int subnetComparison = ipv4SubnetComparator.compare(this.subnet, that.subnet);

		// Overlapping port ranges compare as equal
		int portComparison;
		if (ports.isOverlappedBy(that.getPortRange())) {
			portComparison = 0;
		} else if (ports.isBeforeRange(that.getPortRange())) {
			portComparison = -1;
		} else {
			portComparison = 1;
		}

		if (protocolComparison==0) {
			if (subnetComparison == 0) {
				return portComparison;
			} else {
				return subnetComparison;
			}
		} else {
			return protocolComparison;
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + ":\n" +
				"Protocol: " + this.protocol + "\n" +
				"Subnet:\n" + this.subnet.toString() + "\n" +
				"Port range:" + this.ports.toString();
	}

	/**
	 * Built from the same fields that equals checks, with the subnet taken by CIDR signature.
	 * singleHost and singlePort take part in neither.
	 */
	@Override
	public int hashCode() {
		int result = 17;
		result = 37*result + this.protocol.hashCode();
		result = 37*result + this.subnet.getCidrSignature().hashCode();
		result = 37*result + this.ports.hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj) {

		if (obj == this) {
			return true;
		}

		if (!(obj instanceof Ipv4NetworkIdentity)) {
			return false;
		}

		Ipv4NetworkIdentity id = (Ipv4NetworkIdentity) obj;

		if (!id.subnet.getCidrSignature().equals(this.subnet.getCidrSignature())) {
			return false;
		}

		if (!id.getPortRange().equals(this.ports)) {
			return false;
		}

		if (!id.getProtocol().equals(this.protocol)) {
			return false;
		}

		return true;
	}
}
