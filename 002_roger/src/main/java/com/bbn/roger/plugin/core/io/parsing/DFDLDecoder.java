package com.bbn.roger.plugin.core.io.parsing;

import com.bbn.roger.message.JsonPayload;
import com.bbn.roger.plugin.core.dfdl.AppendableSequenceInputStream;
import com.bbn.roger.plugin.core.dfdl.DFDLParseException;
import com.bbn.roger.plugin.core.dfdl.DFDLPlugin;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

import org.apache.daffodil.japi.Diagnostic;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An attempt to implement a daffodil {@link ByteToMessageDecoder}
 */
public class DFDLDecoder extends ByteToMessageDecoder {

    private static final Logger LOGGER = LoggerFactory.getLogger(DFDLDecoder.class);

    private final DFDLPlugin dfdlPlugin;
    private final AppendableSequenceInputStream input;

    /**
     * Starts with an empty stream and gives it to the plugin once. Later reads append to this same
     * stream, so the plugin parses one continuous byte sequence per decoder.
     */
    public DFDLDecoder(DFDLPlugin dfdlPlugin) throws IOException {
        this.dfdlPlugin = dfdlPlugin;
        input = new AppendableSequenceInputStream(new ByteArrayInputStream(new byte[0]));
        dfdlPlugin.setInputStream(input);
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        // All readable bytes are copied out and consumed on every call. Netty therefore keeps
        // nothing buffered, and partial records wait in the appended stream instead.
        byte[] buffer = new byte[in.readableBytes()];
        in.readBytes(buffer);
        input.appendInputStream(new ByteArrayInputStream(buffer));


        boolean extractedMessage;
        DFDLPlugin.Result r;
        // TODO;  infinite loop possibility would be bad
        do {
            extractedMessage = false;

            r = dfdlPlugin.parse();

            if (r.diags != null) {

                // We do not consider validation warnings "processing errors".
                if (!r.isProcessingError && r.isValidationError) {
                    // TODO: log only... but this has to be revisited
                    for (Diagnostic d : r.diags) {
                        LOGGER.warn(d.getMessage());
                    }
                } else if (r.isProcessingError && !r.isEOD) {
                    // we have a proc error and we're not at the end of data
                    for(Diagnostic d: r.diags) {
                        LOGGER.error(d.getMessage());
                    }
                    // TODO what do we do next???
                    LOGGER.error("Not implemented:  restarting connection after irrecoverable error");
                    // Thrown out of decode, so Netty reports it through the pipeline's exception
                    // handling.
                    throw new DFDLParseException(r.diags);
                } else { // it's just a warning
                    for (Diagnostic d : r.diags) {
                        LOGGER.warn(d.getMessage());
                    }
                }

            }
            // Every result without a processing error becomes output, including results that
            // carried validation warnings.
            if (!r.isProcessingError) {
                LOGGER.debug("Read message: " + r.message);
                // Output of this decoder is JsonPayload objects, so:
                try {
                    out.add(new JsonPayload(r.message));
                    extractedMessage = true;
                } catch (IOException e) {
                    // Thrown out of decode, so Netty reports it through the pipeline's exception
                    // handling.
                    throw new DFDLParseException("Unable to create JSONPayload from parsed message: " + r.message, e);
                }
            }
        } while (extractedMessage && !r.isEOD);
    }
}
