package com.bbn.roger.plugin.io.parsing;

/**
 * toString returns the lowercase configuration string, so LENGTH_FIELD prints "length_field".
 * name() still returns "LENGTH_FIELD".
 */
public enum ParseModeType {
    DELIMITER("delimiter"),
    DELIMITERS("delimiters"),
    LENGTH_FIELD("length_field"),
    SIZE_PREFIX("size_prefix"),
    FIXED_LENGTH("fixed_length"),
    LINE("line"),
    DFDL("dfdl"),
    CUSTOM("custom");

    private String name;

    /**
     * Construct with the string name.
     *
     * @param name string name.
     */
    private ParseModeType(String name) {
        this.name = name;
    }

    /**
     * Get the string of the enum
     *
     * @return the string in the enum
     */
    @Override
    public String toString() {
        return name;
    }
}
