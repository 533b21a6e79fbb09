package org.jboss.security.xacml.factories;

import java.io.IOException;

import org.jboss.security.xacml.core.model.context.RequestType;
import org.jboss.security.xacml.interfaces.RequestContext;

/**
 * Stand-in for JBoss XACML's request/response context factory (outside code that no registry
 * serves).
 */
public class RequestResponseContextFactory {

    private RequestResponseContextFactory() {
    }

    /** @return an empty request context to set a request into */
    public static RequestContext createRequestCtx() {
        return new RequestContext() {
            private RequestType request;

            @Override
            public void setRequest(RequestType request) throws IOException {
                if (request == null) {
                    throw new IOException("No XACML request given");
                }
                this.request = request;
            }

            @Override
            public RequestType getRequest() {
                return request;
            }
        };
    }
}
