/*
 * Helpers for Daffodil results: handleDiagnostics logs warnings and turns errors into an
 * exception, and getResource resolves a resource path through Daffodil's Misc.
 */
package com.bbn.roger.plugin.core.dfdl;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.daffodil.japi.Diagnostic;
import org.apache.daffodil.japi.WithDiagnostics;
import org.apache.daffodil.util.Misc;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DfdlUtils {

    private final static Logger log = LoggerFactory.getLogger(DfdlUtils.class);

    public static void handleDiagnostics(WithDiagnostics result) throws DFDLParseException {
        List<Diagnostic> diagnostics = result.getDiagnostics();
        for(Diagnostic info: diagnostics){
            // Error diagnostics are not logged here; they reach the caller only inside the
            // DFDLParseException, which carries the full list, warnings included.
            if (!info.isError()){
                log.warn(info.getMessage());
            }
        }
        if (result.isError()) {
            throw new DFDLParseException(diagnostics);
        }
    }

    public static URI getResource(String resPath) throws URISyntaxException {
        return Misc.getRequiredResource(resPath);
    }

}
