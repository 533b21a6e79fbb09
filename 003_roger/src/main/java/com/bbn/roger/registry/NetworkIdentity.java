package com.bbn.roger.registry;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.lang3.Range;

/**
 * isSingleHost and isSinglePort are derived by the builder from a /31 or /32 subnet and from a
 * range with equal ends.
 */
public interface NetworkIdentity extends Comparable<NetworkIdentity> {
	public String getProtocol();
	public boolean isSingleHost();
	public String getHost();
	public Subnet getSubnet();
	public boolean isSinglePort();
	public Integer getPort();
	public Range<Integer> getPortRange();

	/** The identity as a URI of the form protocol://host:port. */
	default URI getURI() throws URISyntaxException {
		return new URI(getProtocol() + "://" + getHost() + ":" + getPort());
	}

	/** Orders two identities by their port ranges; overlapping ranges compare as 0. */
	static int comparePorts(NetworkIdentity first, NetworkIdentity second) {
		if (first.getPortRange().isOverlappedBy(second.getPortRange())) {
			return 0;
		}
		return first.getPortRange().isBeforeRange(second.getPortRange()) ? -1 : 1;
	}
}
