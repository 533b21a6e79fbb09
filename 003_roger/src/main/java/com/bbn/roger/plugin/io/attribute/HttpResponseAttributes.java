package com.bbn.roger.plugin.io.attribute;

import com.bbn.roger.config.AttributeDescription;

/**
 * HttpResponse are produced by core applications, so it must be robust to the
 * attributes it gets. Therefore, we leave this blank- all applications must
 * correctly produce valid responses.
 *
 */
public class HttpResponseAttributes
{
    /**
     * Empty, so no response attribute is declared here and any set the application produces
     * passes.
     */
    public static final AttributeDescription[]
        HTTP_RESPONSE_ATTRIBUTES =
        {
        };
}
