package com.bbn.roger.registry;

import org.apache.commons.lang3.Range;

/**
 * isSingleHost and isSinglePort are derived by the builder from a /31 or /32 subnet and from a
 * range with equal ends.
 */
public interface NetworkIdentity {
	public String getProtocol();
	public boolean isSingleHost();
	public String getHost();
	public Subnet getSubnet();
	public boolean isSinglePort();
	public Integer getPort();
	public Range<Integer> getPortRange();
}
