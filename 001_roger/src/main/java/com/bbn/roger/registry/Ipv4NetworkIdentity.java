/*
 * Describes a network endpoint given by an IPv4 address or subnet, a protocol and a port range,
 * with caller-supplied flags saying whether it is a single host and a single port. Getters expose
 * these immutable fields through NetworkIdentity, where getHost asks the subnet for its address
 * and getPort takes the low end of the range. compareTo orders IPv4 identities by protocol, then
 * by subnet through Ipv4SubnetComparator, then by port range with overlap as a tie, and it places
 * every other identity type after itself. equals and hashCode both use the protocol, the CIDR
 * signature and the exact range.
 */
package com.bbn.roger.registry;

import org.apache.commons.lang3.Range;

public class Ipv4NetworkIdentity implements NetworkIdentity {

    //ip address or ip address subnet (ip address/prefix)
    //port (range or single)
    private final String protocol;
    private final Ipv4Subnet subnet;
    private final Range<Integer> ports;
    /**
     * Unlike the hostname form, both flags come from the caller, and nothing here checks them
     * against the subnet or the range.
     */
    private final boolean singleHost;
    private final boolean singlePort;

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
        return singleHost;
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

    @Override
    public Integer getPort() {
        // Gives the low end of the range, for example 8000 from 8000..8100.
        return ports.getMinimum();
    }

    @Override
    public Range<Integer> getPortRange() {
        return ports;
    }

    @Override
    public int compareTo(NetworkIdentity that) {
        if (that instanceof Ipv4NetworkIdentity) {

            Ipv4NetworkIdentity thatIpv4 = (Ipv4NetworkIdentity)that;

            int protocolComparison = protocol.compareTo(thatIpv4.protocol);

            // A new comparator is built on each call, and the subnet order itself is delegated to
            // Ipv4SubnetComparator.
            Ipv4SubnetComparator subnetComparator = new Ipv4SubnetComparator();
            int subnetComparison = subnetComparator.compare(subnet, thatIpv4.subnet);

            // overlapping port ranges compare as equal
            int portComparison;
            // For example, 1000..2000 against 3000..3000 gives -1, 5000..6000 against 3000..3000
            // gives 1, and 1000..2000 against 1500..2500 gives 0.
            if (ports.isOverlappedBy(that.getPortRange())) {
                portComparison = 0;
            } else {
                if(ports.isBeforeRange(that.getPortRange())) {
                    portComparison = -1;
                } else {
                    portComparison = 1;
                }
            }

            if (protocolComparison == 0) {
               // The port result decides only when both protocol and subnet tie.
               if(subnetComparison == 0) {
                   return portComparison;
               } else {
                   return subnetComparison;
               }
            } else {
                return protocolComparison;
            }
        }
        // Every non-IPv4 identity sorts after this one, and HostnameNetworkIdentity returns 1 in
        // the reverse comparison, so the two types order consistently.
        return -1;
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
        result = 37 * result + protocol.hashCode();
        // Hashes the same three fields that equals checks, so equal identities produce equal
        // hashes.
        result = 37 * result + subnet.getCidrSignature().hashCode();
        result = 37 * result + ports.hashCode();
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

        Ipv4NetworkIdentity identity = (Ipv4NetworkIdentity)obj;

        // The subnets are compared by their CIDR signature strings rather than by the subnet
        // objects themselves.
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
