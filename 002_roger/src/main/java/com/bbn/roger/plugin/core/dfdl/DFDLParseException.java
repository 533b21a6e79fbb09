package com.bbn.roger.plugin.core.dfdl;

import com.bbn.roger.plugin.exception.AbstractPluginException;

import java.util.Collections;
import java.util.List;

import org.apache.daffodil.japi.Diagnostic;

/**
 * Indicates that the DFDL Parse threw an exception and provides access to the diagnostics.
 */
public class DFDLParseException extends AbstractPluginException {

    private static final long serialVersionUID = -560459824607064527L;
    private final List<Diagnostic> diagnostics;

    /**
     * This exception contains no diagnostics as there were none to report
     */
    public DFDLParseException(String message) {
        super(message);
        // An empty list rather than null lets getAllDiagnostics callers iterate without a null
        // check.
        diagnostics = Collections.emptyList();
    }


    /**
     * This exception contains no diagnostics as there were none to report
     */
    public DFDLParseException(String message, Throwable cause) {
        super(message, cause);
        diagnostics = Collections.emptyList();
    }

    public DFDLParseException(List<Diagnostic> diagnostics) {
        // The message is built from the list before the list is stored. A null list throws
        // NullPointerException here.
        super(getMessageFromDiagnostics(diagnostics));
        this.diagnostics = diagnostics;
    }


    public DFDLParseException(List<Diagnostic> diagnostics, Throwable cause) {
        super(getMessageFromDiagnostics(diagnostics), cause);
        this.diagnostics = diagnostics;
    }

    /**
     * Only error diagnostics reach the message, while warnings stay available through
     * getAllDiagnostics. With no errors the message is just the header line.
     */
    private static String getMessageFromDiagnostics(List<Diagnostic> diagnostics) {
        StringBuilder messageBuilder = new StringBuilder();
        messageBuilder.append("DFDL Parse Exception. Diagnostics:\n");
        for (Diagnostic info : diagnostics) {
            if (info.isError()) {
                // only show bad messages
                messageBuilder.append('\t').append(info.getMessage()).append('\n');
            }
        }
        return messageBuilder.toString();
    }


    /**
     * @return The diagnostic information about any errors that were evident in the plugin
     */
    public List<Diagnostic> getAllDiagnostics() {
        // The list passed to the constructor is returned as it is.
        return diagnostics;
    }


}
