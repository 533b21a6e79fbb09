/*
 * Lists descriptions of ten HTTP request attributes that a user or remote service may set on
 * request messages. Nine names come from HttpRequestMetadata constants through toString, so those
 * keys follow whatever strings the constants produce. MIME_Type is the only name written as a
 * literal. Every entry passes false as its third argument, and all are typed String except content
 * length, which is Integer.
 */
package com.bbn.roger.plugin.io.attribute;

import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.HttpRequestMetadata;

/**
 * Describes attributes on PostRequest messages. Since all the other Http
 * request attributes can be added by the plugin, only those that need
 * interaction with the user/remote service are listed
 *
 */
public class HttpRequestAttributes
{

    /**
     * Built during class initialization, so loading this class also loads HttpRequestMetadata,
     * whose constants supply the keys.
     */
    public static final AttributeDescription[]
        HTTP_REQUEST_ATTRIBUTES =
        {

            new AttributeDescription(
            HttpRequestMetadata.HTTP_CONTENT_LENGTH.toString(),
            "The length of the http request body in octets.", false,
            Integer.class, false),
            new AttributeDescription(
                "MIME_Type",
                "The MIME type of the request body. Used with POST and PUT requests.",
                false, String.class, false),
            new AttributeDescription(
            HttpRequestMetadata.HTTP_USER_AGENT.toString(),
            "The agent who sends the request on behalf of a user. "
            + "(eg. Mozilla firefox).", false, String.class, false),
            new AttributeDescription(
                HttpRequestMetadata.HTTP_FROM.toString(),
                "The email address of the user making the request.",
                false, String.class, false),
            new AttributeDescription(HttpRequestMetadata.HTTP_ACCEPT.toString(),
            "Content-types that are acceptable for the response", false,
            String.class, false),
            new AttributeDescription(
                HttpRequestMetadata.HTTP_ACCEPT_CHARSET.toString(),
                "Character sets that are acceptable for the response", false,
                String.class, false),
            new AttributeDescription(
                HttpRequestMetadata.HTTP_ACCEPT_ENCODING.toString(),
                "Character encodings that are acceptable for the response",
                false,
                String.class, false),
            new AttributeDescription(
                HttpRequestMetadata.HTTP_ACCEPT_LANGUAGE.toString(),
                "Human languages that are acceptable for the response",
                false, String.class, false),
            new AttributeDescription(HttpRequestMetadata.HTTP_COOKIE.toString(),
            "An http cookie previously sent by the server. "
            + "(Presumably only relevant in proxy mode)", false, String.class,
            false), new AttributeDescription(
            HttpRequestMetadata.HTTP_ORIGIN.toString(),
            "Initiates CORS request.", false,
            String.class, false)

        };

}
