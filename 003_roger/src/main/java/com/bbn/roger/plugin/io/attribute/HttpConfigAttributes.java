/*
 * Declares the single optional HTTP plugin key, max_frame_length, and its Integer description. Its
 * key string is the same as the decoders' max_frame_length key.
 */
package com.bbn.roger.plugin.io.attribute;

import com.bbn.roger.config.AttributeDescription;

/**
 * Describes configuration attributes common to many HTTP plugins
 *
 */
public class HttpConfigAttributes
{

    public static enum OptionalArguments
    {
        MAX_FRAME_LENGTH("max_frame_length");

        private String name;

        OptionalArguments(String name)
        {
            this.name = name;
        }

        @Override
        public String toString()
        {
            return name;
        }
    }

    /**
     * Per the description text, a frame larger than this limit is answered with a 413 response.
     */
    public static final AttributeDescription[] ATTRIBUTES =
    {

        new AttributeDescription(OptionalArguments.MAX_FRAME_LENGTH.toString(),
        "The maximum allowable frame length. "
        + "Anything large will result in a '413' response", false,
        Integer.class, false)

    };
}
