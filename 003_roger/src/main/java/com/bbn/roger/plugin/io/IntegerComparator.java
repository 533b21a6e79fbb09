package com.bbn.roger.plugin.io;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Basic integer comparison to avoid various issue with different integer types
 *
 */
public class IntegerComparator implements Comparator<Integer>, Serializable
{

    @Override
    public int compare(Integer o1, Integer o2)
    {
        // Rely only on the sign of this result, not its size.
        return Integer.compare(o1.intValue(), o2.intValue());
    }

}
