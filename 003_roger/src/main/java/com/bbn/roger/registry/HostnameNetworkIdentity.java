package com.bbn.roger.registry;

import java.net.UnknownHostException;

import org.apache.commons.lang3.Range;

/**
 * Network identity that retains the host's hostname in addition to the IP,
 * bitmask, etc.
 *
 */
public class HostnameNetworkIdentity implements NetworkIdentity {

  private final String protocol;
  private final String hostname;
  private final Subnet subnet;
  private final Range<Integer> ports;
  private final boolean singleHost;
  private final boolean singlePort;

  /**
   * Instantiate identity for the specified hostname and CIDR combination
   *
   * @param protocol Network protocol (e.g. "tcp")
   * @param subnet HostnameSubnet representing the network we're protecting
   * @param ports Range of ports served
   * @throws UnknownHostException if the given address can't be resolved
   */
  public HostnameNetworkIdentity(String protocol, HostnameSubnet subnet, Range<Integer> ports, boolean singlePort)
    throws UnknownHostException {
    this.protocol = protocol;
    this.hostname = subnet.getHostname();
    this.ports = ports;
    // A hostname always stands for one resolved address, so this is fixed rather than taken as an
    // argument.
    this.singleHost = true;
    this.singlePort = singlePort;
    this.subnet = subnet;
  }

  @Override
  public String getProtocol() {
    return protocol;
  }

  @Override
  public boolean isSingleHost() {
    return singleHost;
  }

  @Override
  public String getHost() {
    return hostname;
  }

  @Override
  public Subnet getSubnet() {
    return subnet;
  }

  @Override
  public boolean isSinglePort() {
    return singlePort;
  }

  @Override
  public Integer getPort() {
    // Lowest port of the range; for [8000, 8010] this is 8000.
    return ports.getMinimum();
  }

  @Override
  public Range<Integer> getPortRange() {
    return ports;
  }

  @Override
  public int compareTo(NetworkIdentity that) {
    if (that instanceof HostnameNetworkIdentity) {
      // Only able to effectively compare hostname stores

      HostnameNetworkIdentity thatHostname = (HostnameNetworkIdentity) that;

      int protocolComparison = protocol.compareTo(
        thatHostname.protocol);
      int hostnameComparsion = hostname.compareTo(
        thatHostname.hostname);
      int portComparison;
      // Any overlap counts as a match, so [80, 90] and [85, 100] compare as 0 even though equals()
      // treats them as different.
      if (ports.isOverlappedBy(that.getPortRange())) {
        portComparison = 0;
      } else if (ports.isBeforeRange(that.getPortRange())) {
        portComparison = -1;
      } else {
        portComparison = 1;
      }

      // The order is protocol first, then hostname (case-sensitive), then ports.
      if (protocolComparison == 0) {
        if (hostnameComparsion == 0) {
          return portComparison;
        } else {
          return hostnameComparsion;
        }
      } else {
        return protocolComparison;
      }
    } else {
      // Other identity types sort first (Ipv4NetworkIdentity puts every other type after itself),
      // so both directions agree
      return 1;
    }
  }

  @Override
  public String toString() {
    return this.getClass().getSimpleName() + ":\nProtocol: " + protocol
      + "\nSubnet:\n" + subnet.toString()
      + "\nPort range:" + ports.toString();
  }

  @Override
  public int hashCode() {
    int result = 17;
    result = 37 * result + protocol.hashCode();
    // Hashes the same three fields that equals() tests. The hostname is left out of both.
    result = 37 * result + subnet.getCidrSignature().hashCode();
    result = 37 * result + ports.hashCode();

    return result;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
      return true;
    }

    if (! (obj instanceof HostnameNetworkIdentity)) {
      return false;
    }

    HostnameNetworkIdentity identity = (HostnameNetworkIdentity) obj;
    // Two hostnames that resolve to the same address are equal here, since only the CIDR
    // signature, ports and protocol are compared.
    if (! identity.subnet.getCidrSignature().equals(subnet.getCidrSignature())) {
      return false;
    }

    if (! identity.getPortRange().equals(ports)) {
      return false;
    }

    if (! identity.getProtocol().equals(protocol)) {
      return false;
    }

    return true;
  }
}
