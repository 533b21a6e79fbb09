package com.bbn.roger.registry;

import java.io.Serializable;
import java.util.Comparator;

/** An orderer for Ipv4 subnets. Subnets are ordered by address;
 * overlapping subnets, and any comparison involving the wildcard
 * subnet, are treated as equal. Single hosts (31 and 32 subnets)
 * are evaluated to see how they relate to specific subnets.
 * 
 */
public class Ipv4SubnetComparator implements Comparator<Ipv4Subnet>, Serializable {
	/**
	 * Results are derived from signed address values, and only the sign is meaningful. A
	 * host that lies inside a subnet compares equal to that subnet.
	 */
	@Override
	public int compare(Ipv4Subnet subnet1, Ipv4Subnet subnet2) {
		int result = 0;
		
		if (subnet1.isWildcard() || subnet2.isWildcard()) {
			// can't determine order as neither subnet is more specific
			// than the other
			result = 0;
		} else if (Ipv4Subnet.is31or32Subnet(subnet1) && Ipv4Subnet.is31or32Subnet(subnet2)) {
			// Two single hosts are ordered by their addresses.
			result = Integer.compare(subnet1.getAddressNumber().intValue(), 
				subnet2.getAddressNumber().intValue());
		} else if (Ipv4Subnet.is31or32Subnet(subnet1) && !Ipv4Subnet.is31or32Subnet(subnet2)) {
			if (subnet2.isInRange(subnet1.getAddressNumber().intValue())) {
				result = 0;
			} else {
				// A host outside the subnet is measured against the subnet's low address.
				result = Integer.compare(subnet1.getAddressNumber().intValue(), 
						subnet2.getLowAddressNumber().intValue());
			}
		} else if (!Ipv4Subnet.is31or32Subnet(subnet1) && Ipv4Subnet.is31or32Subnet(subnet2)) {
			if (subnet1.isInRange(subnet2.getAddressNumber().intValue())) {
				result = 0;
			} else {
				result = Integer.compare(subnet1.getHighAddressNumber().intValue(), 
						subnet2.getAddressNumber().intValue()); 
			}
		} else {
			// if neither are 31 or 32 subnets
			if (subnet1.isInRange(subnet2.getLowAddressNumber().intValue()) || 
					subnet1.isInRange(subnet2.getHighAddressNumber().intValue()) ||
					subnet2.isInRange(subnet1.getLowAddressNumber().intValue())) {
				// Overlap is tested by whether subnet2's low or high address lies inside
				// subnet1, or subnet1's low address lies inside subnet2.
				result = 0;
			} else {
				result = Integer.compare(subnet1.getHighAddressNumber().intValue(), 
						subnet2.getHighAddressNumber().intValue());
			}
		}
		
		return result;
	}
	
	
}
