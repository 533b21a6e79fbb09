/*
 * Policy error raised while building or checking decision nodes and branch actions. It extends
 * RogerInstantiationException, so a handler for that type also catches it.
 */
package com.bbn.roger.orchestration.ifp;

import com.bbn.roger.plugin.exception.RogerInstantiationException;

public class IFPException extends RogerInstantiationException {

    private static final long serialVersionUID = 1L;

    public IFPException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public IFPException(final Throwable cause) {
        super(cause);
    }

    public IFPException(final String string) {
        super(string);
    }

}
