package com.bbn.roger.registry;

import com.bbn.roger.plugin.exception.RogerInstantiationException;

public interface SubnetFactory {

  /**
   * Creates a subnet from a CIDR signature; a build failure surfaces as
   * RogerInstantiationException.
   */
  Subnet makeSubnet(String cidrSignature) throws RogerInstantiationException;

  /**
   * Creates a new instance based on the passed in address and network mask.
   *
   * @param address address
   * @param mask network mask
   * @return new instance of Subnet
   */
  Subnet makeSubnet(final String address, final String mask)
          throws RogerInstantiationException;
}
