package com.bbn.roger.registry;

import com.bbn.roger.plugin.exception.RogerInstantiationException;

/**
 * Makes IPv4 subnets from CIDR notation or from an address and a network mask. A malformed
 * address becomes a RogerInstantiationException.
 */
public class SubnetFactoryImpl implements SubnetFactory {

  @Override
  public Subnet makeSubnet(String cidrSignature) throws RogerInstantiationException {
    try {
      return new Ipv4Subnet(cidrSignature);
    } catch (RuntimeException e) {
      throw new RogerInstantiationException("Invalid subnet '" + cidrSignature + "'", e);
    }
  }

  /** The builder passes an address and its network mask. */
  @Override
  public Subnet makeSubnet(final String address, final String mask)
      throws RogerInstantiationException {
    try {
      return new Ipv4Subnet(address, mask);
    } catch (RuntimeException e) {
      throw new RogerInstantiationException("Invalid subnet '" + address + "' mask '" + mask + "'", e);
    }
  }
}
