package com.bbn.roger.registry;

import com.bbn.roger.plugin.exception.RogerInstantiationException;

public interface SubnetFactory {

  /**
   * Creates a subnet from a CIDR signature; a build failure surfaces as
   * RogerInstantiationException.
   */
  Subnet makeSubnet(String cidrSignature) throws RogerInstantiationException;

  /**
   * Creates a new instance based on the passed in high and low addresses.
   *
   * @param highAddress high address
   * @param lowAddress low address
   * @return new instance of Subnet
   */
  Subnet makeSubnet(final String highAddress, final String lowAddress)
          throws RogerInstantiationException;
}
