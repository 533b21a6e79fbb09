package com.bbn.roger.registry;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Network representation. Representation of a network, subnet, bitmask, or a
 * single host.
 *
 */
public class HostnameSubnet implements Subnet {

  private static final String DEFAULT_ADDR = "0.0.0.0";

  private final String hostname;
  private final String cidrNotation;
  private final String addrString;
  private final String netmaskString;
  private final String networkAddrString;
  private final String broadcastAddrString;
  private final String lowAddrString;
  private final String highAddrString;

  private final int addr;
  private final int netmask;
  private final int networkAddr;
  private final int broadcastAddr;
  private final int lowAddr;
  private final int highAddr;
  private final int numAddresses;

  private final boolean isWildcardSubnet;

  /**
   * Instantiate with hostname
   *
   * @throws UnknownHostException if the given address can't be resolved
   */
  public HostnameSubnet(String hostname)
    throws UnknownHostException {
    this.hostname = hostname;

    // Start by resolving hostname to IP address

    InetAddress address = InetAddress.getByName(hostname);
    // getByName does a name lookup and throws UnknownHostException if it fails; a literal address
    // string is parsed without a lookup.
    addrString = address.getHostAddress();

    // Reject addresses that do not look like IPv4 (IPv6 is not handled yet)
    boolean isIpv4 = addrString.matches(".*\\..*\\..*\\..*");
    // Java writes IPv6 host addresses in full form with seven colons, which this pattern requires.
    boolean isIpv6 = addrString.matches(".*:.*:.*:.*:.*:.*:.*:.*");

    if (! isIpv4) {
      throw new UnknownHostException("Not handling IPv6 yet!");
    }

    final int prefixLength;
    if (isIpv4) {
      // IPv4 addresses are 32 bits
      prefixLength = 32;
    } else {
      // IPv6 addresses are 128 bits
      prefixLength = 128;
    }

    isWildcardSubnet = false;
    cidrNotation = addrString + "/" + prefixLength;

    // Hostnames (currently) only are for specific IPs
    addr = toInteger(addrString);

    // Convert the CIDR bitmask to a literal bitmask
    int prefix = Integer.parseInt(cidrNotation.split("/")[1]);
    // For a /32 this is 0xFFFFFFFF, so the network and broadcast addresses below both equal the
    // address itself.
    netmask = toNetmask(prefix);
    netmaskString = toAddressString(netmask);

    // Put it all together
    networkAddr = addr & netmask;
    networkAddrString = toAddressString(networkAddr);

    broadcastAddr = networkAddr | ~netmask;
    broadcastAddrString = toAddressString(broadcastAddr);

    if (prefixLength != 31 && prefixLength != 32) {
      lowAddr = networkAddr + 1;
      lowAddrString = toAddressString(lowAddr);

      highAddr = broadcastAddr - 1;
      highAddrString = toAddressString(highAddr);

      numAddresses = highAddr - lowAddr + 1;
    } else {
      lowAddr = 0;
      lowAddrString = DEFAULT_ADDR;

      highAddr = 0;
      highAddrString = DEFAULT_ADDR;

      numAddresses = 0;
    }
  }

  public String getHostname() {
    return hostname;
  }

  @Override
  public int asInteger(String address) {
    return toInteger(address);
  }

  @Override
  public String getAddress() {
    return addrString;
  }

  @Override
  public Number getAddressNumber() {
    return addr;
  }

  @Override
  public long getAddressCount() {
    return numAddresses;
  }

  @Override
  public String[] getAllAddresses() {
    if (numAddresses > 0) {
      // The array index is the offset from lowAddr, so lowAddr lands in slot 0.
      String[] addresses = new String[numAddresses];

      for (int i = lowAddr; i <= highAddr; i++) {
        addresses[i - lowAddr] = toAddressString(i);
      }

      return addresses;
    } else {
      return new String[0];
    }
  }

  @Override
  public String getBroadcastAddress() {
    return broadcastAddrString;
  }

  @Override
  public Number getBroadcastAddressNumber() {
    return broadcastAddr;
  }

  @Override
  public String getCidrSignature() {
    return cidrNotation;
  }

  @Override
  public String getHighAddress() {
    return highAddrString;
  }

  @Override
  public Number getHighAddressNumber() {
    return highAddr;
  }

  @Override
  public String getLowAddress() {
    return lowAddrString;
  }

  @Override
  public Number getLowAddressNumber() {
    return lowAddr;
  }

  @Override
  public String getNetmask() {
    return netmaskString;
  }

  @Override
  public Number getNetmaskNumber() {
    return netmask;
  }

  @Override
  public String getNetworkAddress() {
    return networkAddrString;
  }

  @Override
  public Number getNetworkAddressNumber() {
    return networkAddr;
  }

  @Override
  public boolean isInRange(int address) {
    if (isWildcardSubnet) {
      // 0.0.0.0/0 includes everything

      return true;
    }

    // Don't allow the network or broadcast addresses -- this prevents someone
    // from getting registered twice if they use the broadcast (or network)
    // address instead of the real address.

    return (address > networkAddr) && (address < broadcastAddr);
  }

  @Override
  public boolean isInRange(String address) {
    if (isWildcardSubnet) {
      return true;
    }

    int addrAsInt = toInteger(address);

    return (addrAsInt > networkAddr) && (addrAsInt < broadcastAddr);
  }

  @Override
  public boolean isWildcard() {
    return isWildcardSubnet;
  }

  /**
   * Convenience function: Is the supplied subnet a /31 or /32 subnet?
   *
   * @param subnet Subnet to test
   * @return True if the subnet is a /31 or /32; false otherwise
   */
  static boolean is31or32Subnet(HostnameSubnet subnet) {
    return subnet.getAddressCount() == 0L && ! subnet.isWildcardSubnet;
  }

  /**
   * Convert a CIDR prefix to a netmask integer
   *
   * @param prefix CIDR prefix
   * @return Netmask represented as a decimal-encoded integer (e.g.
   * 0xFF000000)
   */
  private static int toNetmask(int prefix) {
    // Set the netmask bits to 1 (starting from the left-most bit)

    int netmask = 0;
    int rest = 32 - prefix;

    // Worked example: prefix 24 builds 24 one bits (0x00FFFFFF), and shifting by the remaining 8
    // gives 0xFFFFFF00. Prefix 0 leaves the mask at 0.
    for (int i = prefix; i > 0; i--) {
      netmask++;
      // The last bit is not shifted, or the mask would end up one place too far left.
      if (i > 1) {
        netmask = netmask << 1;
      }
    }

    // Shift to the correct bit
    netmask = netmask << rest;

    return netmask;
  }

  /**
   * Convert a subnet mask string to a CIDR notation prefix
   *
   * @param mask Subnet mask (e.g. "255.255.255.0")
   * @return CIDR prefix (e.g. 24 for the example subnet mask)
   */
  public static int toCidr(String mask) {
    // Need to be able to do unsigned math

    long maskAsLong = (long) toInteger(mask) & 0xFFFFFFFFL;

    long bitmask = 0x80000000L;
    long[] bitmasks = new long[32];

    // A big-endian one bit, followed by up to 31 zeros
    for (int i = 0; i < bitmasks.length; i++) {
      bitmasks[i] = bitmask;
      bitmask = bitmask >> 1;
    }

    // Count the one bits until we find a zero. If the input is valid, once we
    // start getting zeroes they won't stop.

    int counter = 0;
    for (; counter < bitmasks.length; counter++) {
      if ((maskAsLong & bitmasks[counter]) == 0) {
        break;
      }
    }

    return counter;
  }

  /**
   * Convert a standard IP address (IPv4) into a 32-bit integer
   *
   * @param addrString Address
   * @return 32-bit integer representing addrString
   */
  private static int toInteger(String addrString) {
    String[] octetStrings = addrString.split("\\.");

    int addr = 0;

    for (int i = 0; i < octetStrings.length; i++) {
      addr += Integer.parseInt(octetStrings[i]);

      // Skip the last iteration
      if (i < (octetStrings.length - 1)) {
        // Make room for the next octet
        addr = addr << 8;
      }
    }

    return addr;
  }

  /**
   * Convert an IPv4 address as an integer into standard mask notation
   *
   * @param addr Address as an integer
   * @return Address in mask notation
   */
  private static String toAddressString(int addr) {
    String[] octetStrings = new String[4];

    int[] bitmasks = new int[]{0xff000000, 0x00ff0000, 0x0000ff00, 0x000000ff};

    for (int i = 0, shift = 24; i < octetStrings.length; i++, shift -= 8) {
      int octet = (addr & bitmasks[i]) >> shift;
      // The >> operator keeps the sign, so the top octet of a negative address carries extra one
      // bits; masking with 0xff strips them.
      octet = octet & 0xff;

      octetStrings[i] = Integer.toString(octet);
    }

    return String.join(".", octetStrings);
  }

  /**
   * Represent subnet as a string
   *
   * @return String representation of the Subnet
   */
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder(150);

    builder.append("CIDR Signature: ").append(cidrNotation).append("\n")
      .append("Address: ").append(addrString).append("\n")
      .append("Netmask: ").append(netmaskString).append("\n")
      .append("Network Address: ").append(networkAddrString).append("\n")
      .append("Broadcast Address: ").append(broadcastAddrString).append("\n")
      .append("Low Address: ").append(lowAddrString).append("\n")
      .append("High Address: ").append(highAddrString).append("\n")
      .append("Address Count: ").append(numAddresses).append("\n")
      .append("Is Wildcard: ").append(isWildcardSubnet);

    return builder.toString();
  }

  @Override
  public String printAllAddresses() {
    StringBuilder builder = new StringBuilder(500);
    builder.append("=== Addresses ===");

    for (String addr : getAllAddresses()) {
      builder.append("\n\t").append(addr);
    }

    return builder.toString();
  }
}
