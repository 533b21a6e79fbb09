/*
 * Describes a network endpoint named by a hostname, built from a protocol, a HostnameSubnet that
 * supplies the hostname, and a port range. The constructor stores these in immutable fields, and
 * the getters expose them through NetworkIdentity, with getPort reading the low end of the range.
 * compareTo sorts hostname identities by protocol, then hostname, then port range, and counts
 * overlapping ranges as a tie. equals and hashCode both key on the protocol, the subnet's CIDR
 * signature and the exact range, so equal identities always hash alike.
 */
package com.bbn.roger.registry;

import java.net.UnknownHostException;

import org.apache.commons.lang3.Range;

public class HostnameNetworkIdentity implements NetworkIdentity {

    private final String protocol;
    private final String hostname;
    private final Subnet subnet;
    private final Range<Integer> ports;
    /**
     * Always true for this type, because the constructor sets it without taking a parameter.
     */
    private final boolean singleHost;
    private final boolean singlePort;

    public HostnameNetworkIdentity(String protocol, HostnameSubnet subnet, Range<Integer> ports,
                                   boolean singlePort) throws UnknownHostException {
        this.protocol = protocol;
        // The hostname is read once here and kept, so getHost and compareTo use this stored value
        // rather than asking the subnet again.
        this.hostname = subnet.getHostname();
        this.ports = ports;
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
        // Returns the low end of the range, for example 8080 for a single-port range of 8080 and
        // 8000 for 8000..8100.
        return ports.getMinimum();
    }

    @Override
    public Range<Integer> getPortRange() {
        return ports;
    }

    @Override
    public int compareTo(NetworkIdentity that) {
        // Orders by protocol, then hostname, then ports. Any other NetworkIdentity type compares
        // as 1, since Ipv4NetworkIdentity puts every other type after itself.
        if (that instanceof HostnameNetworkIdentity) {

            HostnameNetworkIdentity thatHostname = (HostnameNetworkIdentity)that;

            int protocolComparison = protocol.compareTo(thatHostname.protocol);

            int hostnameComparsion = hostname.compareTo(thatHostname.hostname);

            // overlapping port ranges compare as equal
            int portComparison;
            // For example, 80..90 against 85..100 overlap and give 0, and 80..80 against 443..443
            // lies wholly before and gives -1. Any remaining case lies wholly after and gives 1.
            if (ports.isOverlappedBy(that.getPortRange())) {
                portComparison = 0;
            } else if (ports.isBeforeRange(that.getPortRange())) {
                portComparison = -1;
            } else {
                portComparison = 1;
            }

            // The port result only decides the order when both protocol and hostname tie, and a
            // protocol difference is checked first.
            if (protocolComparison == 0) {
                if (hostnameComparsion == 0) {
                    return portComparison;
                } else {
                    return hostnameComparsion;
                }
            } else {
                return protocolComparison;
            }
        }
        return 1;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ":\n" +
               "Protocol: " + protocol +"\n"+
               "Subnet:\n" + subnet.toString() +"\n" +
               "Port range:" + ports.toString();
    }

    @Override
    public int hashCode() {
        int result = 17;
        // Uses the same three fields as equals, and each step multiplies the running total by 37
        // before adding the next field's hash.
        result = 37 * result + protocol.hashCode();
        result = 37 * result + subnet.getCidrSignature().hashCode();
        result = 37 * result + ports.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {

        if (obj == this) {
            return true;
        }

        if (!(obj instanceof HostnameNetworkIdentity)) {
            return false;
        }

        HostnameNetworkIdentity identity = (HostnameNetworkIdentity)obj;

        // Subnets are matched by their CIDR signature strings, so two separately built subnets
        // with the same signature count as equal.
        if (!identity.subnet.getCidrSignature().equals(subnet.getCidrSignature())) {
            return false;
        }

        if (!identity.getPortRange().equals(ports)) {
            return false;
        }

        if (!identity.getProtocol().equals(protocol)) {
            return false;
        }

        return true;

    }

}
