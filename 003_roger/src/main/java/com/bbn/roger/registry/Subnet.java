package com.bbn.roger.registry;

/**
 * Network address indicating a grouping of ip addresses. Depending on the underlying implementation, this
 * interface will support different address types (IPv4, IPv6, etc...).
 */
public interface Subnet {

  /**
   * Returns the network address for this subnet.
   *
   * @return String network address
   */
  String getAddress();

  /**
   * Returns the network address for this subnet as a number.
   *
   * @return Number underlying address number
   */
  Number getAddressNumber();

  /**
   * Returns total number of available ip addresses.
   *
   * @return long number of ip addresses
   */
  long getAddressCount();

  /**
   * Returns all ip addresses associated with this address.
   *
   * @return array of ip addresses
   */
  String[] getAllAddresses();

  /**
   * Returns the broadcast address for this subnet.
   *
   * @return String broadcast address
   */
  String getBroadcastAddress();

  /**
   * Returns the broadcast address for this subnet as a number.
   *
   * @return Number broadcast address
   */
  Number getBroadcastAddressNumber();

  /**
   * Returns the cidr signature of this network.
   *
   * @return String CIDR signature
   */
  String getCidrSignature();

  /**
   * Returns the highest ip address in the block.
   *
   * @return String high ip address
   */
  String getHighAddress();

  /**
   * Returns the highest ip address in the block as Number.
   *
   * @return Number high ip address
   */
  Number getHighAddressNumber();

  /**
   * Returns the lowest address in the block.
   *
   * @return String low ip address
   */
  String getLowAddress();

  /**
   * Returns the lowest address in the block as Number.
   *
   * @return Number low ip address
   */
  Number getLowAddressNumber();

  /**
   * Returns the network mask of the address (i.e., 255.255.255.252).
   *
   * @return String netmask of the address
   */
  String getNetmask();

  /**
   * Returns the network mask of the address as Number.
   *
   * @return Number network mask
   */
  Number getNetmaskNumber();

  /**
   * Returns the network address for this subnet.
   *
   * @return String network address
   */
  String getNetworkAddress();

  /**
   * Returns the network address for this subnet as a number.
   *
   * @return Number network address
   */
  Number getNetworkAddressNumber();

  /**
   * Determines if a specific IP address is in range of this subnet.  This method works with regular
   * IP addresses (e.g. "192.168.10.1") and IP address numbers (e.g. "3232238081").
   *
   * @param address IP address in form that can be passed to asInteger() method
   * @return true if address is in range, false otherwise
   */
  boolean isInRange(String address);

  /**
   * Determines if a specific IP address is in range of this subnet.
   *
   * @param address IP address represented as integer
   * @return true if address is in range, false otherwise
   */
  boolean isInRange(int address);

  /**
   * Converts the ip address into an integer format for address matching. This will work for normal
   * ip addresses, and addresses in integer form.
   *
   * @param addr address to convert
   * @return int representation of address
   */
  int asInteger(String addr);

  /**
   * Prints all addresses associated with this subnet. This is to avoid overriding the toString
   * method.
   */
  String printAllAddresses();

  /**
   * Determines if this address is a wildcard address (i.e. all ip addresses).
   *
   * @return boolean true if this is a wildcard address
   */
  boolean isWildcard();
}
