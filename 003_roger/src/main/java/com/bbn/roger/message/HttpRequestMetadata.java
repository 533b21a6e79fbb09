package com.bbn.roger.message;

/**
 * HTTP request metadata entries, each associated with its metadata entry name.
 *
 */
public enum HttpRequestMetadata {
    /* Header specifies the HTTP request method. */
    HTTP_METHOD("method"),

    /* Header specifies the HTTP request URI. */
    HTTP_REQUEST_URI("http_request_uri"),

    /* HTTP Header entry */
    HTTP_ACCEPT("accept"),

    /* HTTP Header entry */
    HTTP_ACCEPT_CHARSET("accept_charset"),

    /* HTTP Header entry */
    HTTP_ACCEPT_ENCODING("accept_encoding"),

    /* HTTP Header entry */
    HTTP_ACCEPT_LANGUAGE("accept_language"),

    /* HTTP Header entry */
    HTTP_CONTENT_LENGTH("content_length"),

    /* HTTP Header entry */
    HTTP_FROM("from"),

    /* HTTP Header entry */
    HTTP_USER_AGENT("user_agent"),

    /* HTTP Header entry */
    HTTP_UPGRADE("upgrade"),

    /* HTTP Header entry */
    HTTP_COOKIE("cookie"),

    /* HTTP Header entry */
    HTTP_ORIGIN("origin"),

    /* HTTP Header entry: the credentials of the request. */
    HTTP_AUTHORIZATION("authorization"),

    /* HTTP Header entry: the media type of the request body. */
    HTTP_CONTENT_TYPE("content-type"),

    /* Specifies whether the HTTP request is a multipart POST request. */
    HTTP_IS_MULTIPART_POST("is_multipart_post");

    /**
     * This field holds the metadata entry name.
     */
    private final String value;

    /**
     * This constructor stores the metadata entry name of the enumeration
     * entry.
     *
     * @param value HTTP metadata entry name.
     */
    private HttpRequestMetadata(final String value) {
        this.value = value;
    }

    /**
     * This method converts the enumeration instance to a String.
     */
    @Override
    public String toString() {
        // Returns the entry name, not the constant name. HTTP_CONTENT_LENGTH gives
        // "content_length" with an underscore, while the response enum uses "content-length", so
        // keys must use the exact spelling of the enum they come from.
        return value;
    }
}
