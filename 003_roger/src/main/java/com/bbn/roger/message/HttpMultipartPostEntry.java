package com.bbn.roger.message;

/**
 * Class modeling an entry in a multipart HTTP POST request. Entries can be file
 * uploads or attributes.
 *
 */
public class HttpMultipartPostEntry {
    /**
     * This field models the name of the entry.
     */
    protected final String name;

    /**
     * Constructs an entry with the given name.
     *
     * @param name Name of the entry.
     */
    public HttpMultipartPostEntry(final String name) {
        // The name is stored as given and may be null; the file upload subclass then leaves out
        // its Content-Disposition line.
        this.name = name;
    }

    /**
     * Returns the name of the entry.
     * @return Name of the entry.
     */
    public String getName() {
        return name;
    }
}
