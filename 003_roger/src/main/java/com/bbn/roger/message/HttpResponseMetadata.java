package com.bbn.roger.message;

/**
 * HTTP response metadata entries, each associated with its metadata entry name.
 *
 */
public enum HttpResponseMetadata {
    /* Header entry specifies HTTP status code. */
    HTTP_STATUS_CODE("status_code"),

    /* HTTP Header entry */
    HTTP_EXPIRES("expires"),

    /* HTTP Header entry */
    HTTP_SET_COOKIE("set cookie"),

    /* HTTP Header entry */
    HTTP_STRICT_TRANSPORT_SECURITY("strict transport security"),

    /* HTTP Header entry */
    HTTP_ALLOW("allow"),

    /* HTTP Header entry */
    HTTP_CONTENT_LENGTH("content-length"),

    /* HTTP Header entry */
    HTTP_CONTENT_ENCODING("content encoding"),

    /* HTTP Header entry */
    HTTP_CONTENT_LOCATION("content location"),

    /* HTTP Header entry */
    HTTP_CONTENT_RANGE("content range"),

    /* HTTP Header entry */
    HTTP_CONTENT_LANGUAGE("content language"),

    /* HTTP Header entry */
    HTTP_DATE("date"),

    /* HTTP Header entry */
    HTTP_SERVER("server"),

    /* HTTP Header entry */
    HTTP_TRANSFER_ENCODING("transfer encoding"),

    /* HTTP Header entry */
    HTTP_UPGRADE("upgrade"),

    /* HTTP Header entry */
    HTTP_VIA("via"),

    /* HTTP Header entry */
    HTTP_WARNING("warning"),

    /* HTTP(s) Header entry */
    HTTP_TRAILER("trailer"),

    /* HTTP(s) Header entry */
    HTTP_LAST_MODIFIED("last modified"),

    /* HTTP(s) Header entry */
    HTTP_RETRY_AFTER("retry after");

    /**
     * This field holds the metadata entry name.
     */
    private String name;

    /**
     * This constructor sets the name of the enumeration field.
     *
     * @param name Name of the metadata entry.
     */
    private HttpResponseMetadata(final String name) {
        this.name = name;
    }

    /**
     * This method converts the enumeration instance to a String.
     */
    @Override
    public String toString() {
        // Returns the stored name exactly as written. Most names separate words with spaces ("set
        // cookie", "last modified"), but HTTP_CONTENT_LENGTH uses a hyphen, and HTTP_UPGRADE gives
        // "upgrade" like the request enum does. Keys built from these values must match that
        // spelling.
        return name;
    }
}
