package com.bbn.roger.registry;

/** Defines Ipv4 subnets
 * 
 */
public class Ipv4Subnet implements Subnet {
	/**
	 * Every string field of the wildcard subnet is set to this address.
	 */
	private static final String DEFAULT_ADDR = "0.0.0.0";
	/**
	 * This is the only instance with isWildcardSubnet true, because both public constructors set
	 * it to false.
	 */
	private static final Ipv4Subnet WILDCARD_SUBNET = new Ipv4Subnet(true);
	private final String cidrNotation, addrString, netmaskString, networkAddrString,
		broadcastAddrString, lowAddrString, highAddrString;
	// note: using ints even though address ranges are unsigned long
	private final int addr, prefixLength, netmask, networkAddr, broadcastAddr, lowAddr, highAddr;
	/**
	 * This counts only usable hosts, leaving out the network and broadcast addresses. For example,
	 * a /23 gives 512 - 2 = 510. It is 0 for /31, /32 and the wildcard.
	 */
	private final int numAddresses;
	private final boolean isWildcardSubnet;
	
	public static Ipv4Subnet getWildcardSubnet() {
		return WILDCARD_SUBNET;
	}
	
	// special case subnet (0.0.0.0/0) that is in range of every address
	private Ipv4Subnet(boolean isWildcardSubnet) {
		// All numeric fields are zero here. The wildcard matches every address only through the
		// flag checked in isInRange, not through these values.
		this.isWildcardSubnet = isWildcardSubnet;
		this.cidrNotation = DEFAULT_ADDR + "/0";
		this.addrString = DEFAULT_ADDR;
		this.netmaskString = DEFAULT_ADDR;
		this.networkAddrString = DEFAULT_ADDR;
		this.broadcastAddrString = DEFAULT_ADDR;
		this.lowAddrString = DEFAULT_ADDR;
		this.highAddrString = DEFAULT_ADDR;
		this.addr = 0;
		this.prefixLength = 0;
		this.netmask = 0;
		this.networkAddr = 0;
		this.broadcastAddr = 0;
		this.lowAddr = 0;
		this.highAddr = 0;
		this.numAddresses = 0;
	}
	
	/**
	 * The input must have the form "a.b.c.d/n". Without a "/", indexing [1] throws
	 * ArrayIndexOutOfBoundsException. A non-numeric prefix throws NumberFormatException. The
	 * prefix length is not range-checked here.
	 */
	public Ipv4Subnet(String cidrNotation) {
		this.isWildcardSubnet = false;
		this.cidrNotation = cidrNotation;
		this.addrString = cidrNotation.split("/")[0];
		this.prefixLength = Integer.parseInt(cidrNotation.split("/")[1]);
		this.addr = Ipv4Subnet.toInteger(addrString);
		int prefix = Integer.parseInt(cidrNotation.split("/")[1]);
		this.netmask = Ipv4Subnet.toNetmask(prefix);
		this.netmaskString = Ipv4Subnet.toAddressString(netmask);
		this.networkAddr = this.addr & this.netmask;
		this.networkAddrString = Ipv4Subnet.toAddressString(this.networkAddr);
		this.broadcastAddr = this.networkAddr | ~this.netmask;
		this.broadcastAddrString = Ipv4Subnet.toAddressString(this.broadcastAddr);
		// 31 and 32 subnets have no addresses
		if (this.prefixLength == 31 || this.prefixLength == 32) {
			this.lowAddr = 0;
			this.lowAddrString = DEFAULT_ADDR;
			this.highAddr = 0;
			this.highAddrString = DEFAULT_ADDR;
			this.numAddresses = 0;
		}
		else {
			this.lowAddr = this.networkAddr + 1;
			this.lowAddrString = Ipv4Subnet.toAddressString(this.lowAddr);
			this.highAddr = this.broadcastAddr - 1;
			this.highAddrString = Ipv4Subnet.toAddressString(this.highAddr);
			this.numAddresses = this.highAddr - this.lowAddr + 1;
		}
	}
	
	/**
	 * The prefix length comes from the mask's leading one bits. The CIDR string is rebuilt from
	 * the address as given, not from the network address, and the mask string is kept verbatim.
	 */
	public Ipv4Subnet(String address, String mask) {
		this.isWildcardSubnet = false;
		this.prefixLength = Ipv4Subnet.toCidr(mask);
		String prefixLengthString = Integer.toString(this.prefixLength);
		this.cidrNotation = String.join("/", address, prefixLengthString);
		this.addrString = address;
		this.addr = Ipv4Subnet.toInteger(address);
		this.netmask = Ipv4Subnet.toInteger(mask);
		this.netmaskString = mask;
		this.networkAddr = this.addr & this.netmask;
		this.networkAddrString = Ipv4Subnet.toAddressString(this.networkAddr);
		this.broadcastAddr = this.networkAddr | ~this.netmask;
		this.broadcastAddrString = Ipv4Subnet.toAddressString(this.broadcastAddr);
		// 31 and 32 subnets have no addresses
		if (prefixLength == 31 || prefixLength == 32) {
			this.lowAddr = 0;
			this.lowAddrString = DEFAULT_ADDR;
			this.highAddr = 0;
			this.highAddrString = DEFAULT_ADDR;
			this.numAddresses = 0;
		}
		else {
			this.lowAddr = this.networkAddr + 1;
			this.lowAddrString = Ipv4Subnet.toAddressString(this.lowAddr);
			this.highAddr = this.broadcastAddr - 1;
			this.highAddrString = Ipv4Subnet.toAddressString(this.highAddr);
			this.numAddresses = this.highAddr - this.lowAddr + 1;
		}
	}
	
	@Override
	public int asInteger(String address) {
		return Ipv4Subnet.toInteger(address);
	}
	
	@Override
	public String getAddress() {
		return this.addrString;
	}
	
	@Override
	public Number getAddressNumber() {
		return this.addr;
	}
	
	@Override
	public long getAddressCount() {
		// The count is widened to long as an unsigned value to match the interface.
		return Integer.toUnsignedLong(this.numAddresses);
	}
	
	@Override
	public String[] getAllAddresses() {
		if (this.numAddresses > 0) {
			// Array slots are indexed by offset from lowAddr, so slot 0 holds the low address.
			String[] addresses = new String[this.numAddresses];
			for (int i = this.lowAddr; i <= this.highAddr; i++) {
				addresses[i-this.lowAddr] = Ipv4Subnet.toAddressString(i);
			}
			return addresses;
		}
		return new String[0];
	}
	
	@Override
	public String getBroadcastAddress() {
		return this.broadcastAddrString;
	}
	
	@Override
	public Number getBroadcastAddressNumber() {
		return this.broadcastAddr;
	}
	
	@Override
	public String getCidrSignature() {
		return this.cidrNotation;
	}
	
	@Override
	public String getHighAddress() {
		return this.highAddrString;
	}
	
	@Override
	public Number getHighAddressNumber() {
		return this.highAddr;
	}
	
	@Override
	public String getLowAddress() {
		return this.lowAddrString;
	}
	
	@Override
	public Number getLowAddressNumber() {
		return this.lowAddr;
	}
	
	@Override
	public String getNetmask() {
		return this.netmaskString;
	}
	
	@Override
	public Number getNetmaskNumber() {
		return this.netmask;
	}
	
	@Override
	public String getNetworkAddress() {
		return this.networkAddrString;
	}
	
	@Override
	public Number getNetworkAddressNumber() {
		return this.networkAddr;
	}
	
	@Override
	public boolean isInRange(int address) {
		if (this.isWildcardSubnet) {
			return true;
		}
		
		boolean inRange = false;
		// Both bounds are strict, so the network and broadcast addresses are not in range. For /31
		// and /32 nothing lies strictly between them, so the result is false. The comparison is
		// unsigned.
		if (Integer.compareUnsigned(address, this.networkAddr) > 0
				&& Integer.compareUnsigned(address, this.broadcastAddr) < 0) {
			inRange = true;
		}
		
		return inRange;
	}
	
	@Override
	public boolean isInRange(String address) {
		if (this.isWildcardSubnet) {
			return true;
		}
		
		boolean inRange = false;
		int addrAsInt = Ipv4Subnet.toInteger(address);
		if (Integer.compareUnsigned(addrAsInt, this.networkAddr) > 0
				&& Integer.compareUnsigned(addrAsInt, this.broadcastAddr) < 0) {
			inRange = true;
		}
		
		return inRange;
	}
	
	@Override 
	public boolean isWildcard() {
		return isWildcardSubnet;
	}
	
	/** Checks if a subnet is a special case (31 or 32). These subnets are special
	 * cases because their low and high addresses are 0 (therefore, inaccurate).
	 */
	static boolean is31or32Subnet(Ipv4Subnet subnet) {
		// The wildcard also has a count of 0, so it is excluded explicitly.
		return subnet.getAddressCount() == 0 && !subnet.isWildcardSubnet; 
	}
	
	private static int toNetmask(int prefix) {
		int netmask = 0;
		
		// number of bits we don't care about since they are masked
		int rest = 32 - prefix;
		
		// create a prefix bitmask 
		for (int i = prefix; i > 0; i--) {
			netmask += 1;
			if (i > 1) {
				netmask <<= 1;
			}
		}
		
		// shift it to its position in the IPv4 address
		netmask <<= rest;
		
		return netmask;
	}
	
	private static int toCidr(String mask) {
		// get integer to make masking logic cleaner, and use long to prevent overflow
		long maskAsLong = Ipv4Subnet.toInteger(mask) & 0xffffffffL;
		// how many bits contribute to the address (prefix length)
		int prefix = 0;
		
		// create array of bitmasks
		long[] bitmasks = new long[32];
		// initialize bitmask to Most Significant Bit set
		long bitmask = 0x80000000l;
		
		// fill in the array (starting with most significant bit)
		//    e.g., {1, 0, 0, 0, ..., 0}
		//          {0, 1, 0, 0, ..., 0}, etc.
		for (int i = 0; i < bitmasks.length; i++) {
			// The entries go from bit 31 down to bit 0, so index i tests the bit for prefix length
			// i + 1.
			bitmasks[i] = bitmask;
			bitmask >>= 1;
		}
		
		int counter = 0;
		
		// check the mask one bit at a time, starting from most significant bit
		while (counter < bitmasks.length) {
			// if unset bit is found, break
			if ((maskAsLong & bitmasks[counter]) == 0) { 
				break;
			}
			else {
				counter++;
			}
		}
		
		// The counter equals the number of consecutive set bits from the top, which is 32 for
		// 255.255.255.255.
		prefix = counter;
		
		return prefix;
	}
	
	/** Converts a string representation of an address into an integer. 
	 * For example 10.1.1.1 would be 0xA010101, or 
	 * 167837953 in base 10. Thus the return type is 
	 * an int.
	 * @param addrString	any string of the form x.y.z.w, where x,y,z,w are decimal integers
	 * @return				an integer representation of the string
	 */
	private static int toInteger(String addrString) {
		String[] octetStrings = addrString.split("\\.");
		int addr = 0;
		
		for (int i = 0; i < octetStrings.length; i++) {
			// Each octet is added and then shifted, except the last. Four octets fill all 32 bits;
			// fewer parts yield a smaller value.
			addr += Integer.parseInt(octetStrings[i]); 
			// don't shift the last addition
			if (i < octetStrings.length - 1) {
				addr <<= 8;
			}
		}
		
		return addr;
	}
	
	/** Converts an integer (either signed or unsigned) into an IPv4 string
	 * representation. Although IPv4 addresses range from 0 to (2^32)-1,
	 * they can range from -(2^31) to (2^31)-1 in 2's complement, so they 
	 * are passed as a Java primitive int.
	 * @param addr			a 32-bit int representation of an address (either signed or unsigned)
	 * @return				string representation
	 */
	private static String toAddressString(int addr) {
		// digit strings to be concatenated
		String[] octetStrings = new String[4];
		// an array of bitmasks used to parse each byte of the address
		int[] bitmasks = {0xff000000, 0x00ff0000, 0x0000ff00, 0x000000ff};
		// counter
		int counter = 0;
		// how many bits to shift to get each octet
		int shift = 24;
		
		// For example, 0x0A0A0161 yields the octets 10, 10, 1, 97, giving 10.10.1.97.
		while (counter < octetStrings.length) {
			// for each bitmask, select that byte from the address, 
			// shift it to the least significant position, and 
			// mask any bits outside the lowest byte (i.e., in case
			// the number was signed by accident)
			int octet = (addr & bitmasks[counter]) >> shift & 0xff;
			octetStrings[counter] = Integer.toString(octet);
			counter++;
			shift -= 8;
		}
		
		return String.join(".", octetStrings);
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder(150);
		builder
			.append("CIDR Signature: ").append(this.cidrNotation)
			.append("\nAddress: ").append(this.addrString)
			.append("\nNetmask: ").append(this.netmaskString)
			.append("\nNetwork Address: ").append(this.networkAddrString)
			.append("\nBroadcast Address: ").append(this.broadcastAddrString)
			.append("\nLow Address: ").append(this.lowAddrString)
			.append("\nHigh Address: ").append(this.highAddrString)
			.append("\nAddress Count: ").append(this.numAddresses)
			.append("\nIs Wildcard: ").append(this.isWildcardSubnet);
		
		return builder.toString();
	}
	
	@Override
	public String printAllAddresses() {
		StringBuilder builder = new StringBuilder(500);
		builder.append("=== Addresses ===");
		String[] addresses = this.getAllAddresses();
		
		for (String addr : addresses) {
			builder.append("\n\t").append(addr);
		}
		
		return builder.toString();
	}
	
	public static void main(String[] args) {
		String addrString = "10.10.1.97"; // 0xa0a0161 = 168427873 (unsigned)
		System.out.println(Integer.toBinaryString(Ipv4Subnet.toInteger(addrString))); // 0b1010000010100000000101100001
		System.out.println(Integer.toHexString(Ipv4Subnet.toInteger(addrString)));
		
		int addr = 0xa0a0161;
		System.out.println(Ipv4Subnet.toAddressString(addr));
		
		int netmask = Ipv4Subnet.toNetmask(23);
		System.out.println(Ipv4Subnet.toAddressString(netmask));
		System.out.println(Integer.toHexString(netmask));
		System.out.println(Integer.toBinaryString(netmask));
		System.out.println(Integer.toBinaryString(1 << 8));
		
		Subnet subnet = new Ipv4Subnet("10.10.1.97/23");
		System.out.println(subnet.toString());
		System.out.println(subnet.printAllAddresses());
		System.out.println(Integer.toBinaryString(1 << 16));
	}
}
