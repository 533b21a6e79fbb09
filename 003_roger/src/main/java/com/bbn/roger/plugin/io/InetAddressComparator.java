/*
 * Sorts IP addresses in numeric order by comparing their raw bytes from first to last as unsigned
 * values. Addresses of different lengths, such as IPv4 against IPv6, are refused with an exception
 * instead of being ordered.
 */
package com.bbn.roger.plugin.io;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.Comparator;

/**
 * Compare two ip addresses byte by byte, treating each byte as unsigned.
 */
public class InetAddressComparator implements Comparator<InetAddress>, Serializable
{

    @Override
    public int compare(InetAddress o1, InetAddress o2)
    {
        byte[] a1 = o1.getAddress();
        byte[] a2 = o2.getAddress();
        if (a1.length != a2.length)
        {
            throw new IllegalArgumentException("Cannot compare IPv4 and IPv6 addresses");
        }

        for (int i = 0; i < a1.length; i++)
        {
            int b1 = (int) a1[i] & 0xFF;
            int b2 = (int) a2[i] & 0xFF;
            if (b1 < b2)
            {
                return -1;
            }
            else if (b1 > b2)
            {
                return 1;
            }
        }
        return 0;

    }

}
