/*
 * Names the configuration keys read by the frame decoders, with one enum for each parse mode, and
 * lists a description of each key in DECODER_ATTRIBUTES. Several enums repeat the same key string,
 * so those constants refer to one config entry. For example, max_frame_length appears in four
 * enums and strip_delimiter in three. DECODER_ATTRIBUTES is built from each constant's toString,
 * and parse_mode is the only entry whose third argument is true.
 */
package com.bbn.roger.plugin.io.attribute;

import com.bbn.roger.config.AttributeDescription;

/**
 * Describes config attributes that are accessed by the ByteToMessageDecoders in
 * Netty. The list is not necessarily used by all decoders, but it is the
 * centralized list of all attributes supported by any of the decoders
 *
 */
public class ByteToMessageDecoderAttributes
{

    public static enum RequiredArguments
    {
        /**
         * The enums below group keys by parse mode name: line, delimiter, multi-delimiter, length
         * field, fixed length and DFDL.
         */
        PARSEMODE("parse_mode");

        private String name;

        RequiredArguments(String name)
        {
            this.name = name;
        }

        @Override
        public String toString()
        {
            // Returns the key string, for example "parse_mode", rather than the constant name.
            return name;
        }
    }

    public static enum RequiredArgsDFDL
    {
        DFDL_PLUGIN_NAME("dfdl_plugin_name");

        private String name;

        RequiredArgsDFDL(String name)
        {
            this.name = name;
        }

        @Override
        public String toString()
        {
            return name;
        }
    }

    public static enum RequiredArgsLine
    {
        MAX_FRAME_LENGTH("max_frame_length"),
        STRIP_DELIMITER("strip_delimiter");

        private String name;

        RequiredArgsLine(String name)
        {
            this.name = name;
        }

        @Override
        public String toString()
        {
            return name;
        }
    }

    public static enum RequiredArgsDelimiter
    {
        DELIMITER("delimiter"),
        /**
         * The same key string as max_frame_length in the line, multi-delimiter and length-field
         * enums, so all four read one config value.
         */
        MAX_FRAME_LENGTH("max_frame_length"),
        STRIP_DELIMITER("strip_delimiter"),
        /**
         * Its description allows the values 'string' and 'binary'. This key is shared with the
         * multi-delimiter enum.
         */
        DELIMITER_TYPE("delimiter_type");

        private String name;

        RequiredArgsDelimiter(String name)
        {
            this.name = name;
        }

        @Override
        public String toString()
        {
            return name;
        }
    }

    public static enum RequiredArgsMultiDelimiter
    {
        /**
         * The key "delimiters" is distinct from the single "delimiter" key, so configuring one
         * does not set the other.
         */
        DELIMITERS("delimiters"),
        MAX_FRAME_LENGTH("max_frame_length"),
        STRIP_DELIMITER("strip_delimiter"),
        DELIMITER_TYPE("delimiter_type");

        private String name;

        RequiredArgsMultiDelimiter(String name)
        {
            this.name = name;
        }

        @Override
        public String toString()
        {
            return name;
        }
    }

    public static enum RequiredArgsLengthField
    {
        MAX_FRAME_LENGTH("max_frame_length"),
        LEN_FIELD_OFFSET("length_field_offset"),
        LEN_FIELD_LENGTH("length_field_length"),
        /**
         * By its description, body length equals length field plus adjustment. For example, a
         * field value of 10 with an adjustment of -2 means an 8-byte body.
         */
        LEN_ADJUSTMENT("length_adjustment"),
        /**
         * Its key string "initial_bytes_to_strip" differs from the constant name STRIP_BYTES.
         */
        STRIP_BYTES("initial_bytes_to_strip");

        private String name;

        RequiredArgsLengthField(String name)
        {
            this.name = name;
        }

        @Override
        public String toString()
        {
            return name;
        }
    }

    public static enum RequiredArgsFixed
    {
        FIXED_LENGTH("fixed_length");

        private String name;

        RequiredArgsFixed(String name)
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
     * max_frame_length and strip_delimiter each appear twice here, once through the delimiter
     * enums and once through the line enum, each time with different description text. The array
     * therefore has thirteen entries but only eleven distinct keys.
     */
    public static final AttributeDescription[] DECODER_ATTRIBUTES =
    {
        new AttributeDescription(RequiredArguments.PARSEMODE.toString(),
        "The technique used to decode incoming message frames.", true,
        String.class, false), new AttributeDescription(
        RequiredArgsDelimiter.MAX_FRAME_LENGTH.toString(),
        "If a length field is larger than this limit, then an "
        + "exception is thrown", false, Integer.class, false),
        new AttributeDescription(
            RequiredArgsMultiDelimiter.DELIMITERS.toString(),
            "The list of delimiters to use with delimiter parse mode", false,
            String.class, false),
        new AttributeDescription(
        RequiredArgsDelimiter.DELIMITER.toString(),
        "The delimiter to use with delimiter parse mode", false,
        String.class, false),
        new AttributeDescription(
            RequiredArgsDelimiter.DELIMITER_TYPE.toString(),
            "Whether the delimiter is an ASCII string, or binary. "
            + "Options: ['string', 'binary']", false,
            String.class, false),
        new AttributeDescription(
            RequiredArgsDelimiter.STRIP_DELIMITER.toString(),
            "Whether or not the delimiter parser should remove the delimiter "
            + "from the message", false,
            Boolean.class, false),
        new AttributeDescription(
        RequiredArgsLengthField.LEN_FIELD_OFFSET.toString(),
        "Where the length field starts in the message", false,
        Integer.class, false),
        new AttributeDescription(
        RequiredArgsLengthField.LEN_FIELD_LENGTH.toString(),
        "The size of the length field", false, Integer.class,
        false),
        new AttributeDescription(
            RequiredArgsLengthField.LEN_ADJUSTMENT.toString(),
            "Message_body.length == length_field + "
            + "length_adjustment", false, Integer.class, false),
        new AttributeDescription(
        RequiredArgsLengthField.STRIP_BYTES.toString(),
        "The number of bytes to strip from the beginning of the "
        + "message", false, Integer.class, false),
        new AttributeDescription(
            RequiredArgsFixed.FIXED_LENGTH.toString(),
            "The length of a message in fixed length parse mode", false,
            Integer.class, false),
        new AttributeDescription(
            RequiredArgsLine.MAX_FRAME_LENGTH.toString(),
            "Maximum frame length", false,
            Integer.class, false),
        new AttributeDescription(
            RequiredArgsLine.STRIP_DELIMITER.toString(),
            "Whether to strip the line ending", false,
            Boolean.class, false)
    };

}
