package com.bbn.roger.plugin.core.io.parsing;

import com.bbn.roger.plugin.exception.InsufficientConfigurationException;

import java.util.Map;

/**
 * ParseModeFactory helps you validate a parse mode and get it back.
 * Turns a string into a ParseMode object.
 *
 */
public class ParseModeFactory {

    /**
     * Checks if parseModeName is a valid parse mode, then instantiates it.
     * @param configurationOptions configuration options for ParseMode construction
     * @return the parse mode object - should not be null.
     * @throws InsufficientConfigurationException - parse mode does not exist
     */
    public static ParseMode validateAndConstruct(Map<String, Object> configurationOptions) throws InsufficientConfigurationException {
        String parseModeName = (String)configurationOptions.get("parse_mode");
        ParseMode parser;
        if (parseModeName == null || parseModeName.equals("")) {
            throw new InsufficientConfigurationException("Unable to instantiate parser: field value is null or empty", new String[] {"parse_mode"});
        }

        switch (parseModeName) {
            case "delimiter": parser = new DelimiterParseMode(configurationOptions); break;
            case "size_prefix": parser = new SizePrefixParseMode(); break;
            case "fixed_length": parser = new FixedLengthParseMode(configurationOptions); break;
            default: throw new InsufficientConfigurationException("Unable to instantiate parser", new String[] {"parse_mode"});
        }

        return parser;
    }
}
