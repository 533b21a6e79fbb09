/*
 * Collects the settings for a TcpServerInitializer through chained setters, each of which returns
 * the builder, and passes them to its constructor in build(). The plugin, orchestrator and decoder
 * factory must be set before build(). The SSL context and read timeout may stay unset, in which
 * case null, 0 and a null unit are passed through unchanged.
 */
package com.bbn.roger.plugin.core.io.initializer;

import com.bbn.roger.orchestration.Orchestrator;
import com.bbn.roger.plugin.core.io.parsing.ByteToMessageDecoderFactory;
import com.bbn.roger.plugin.core.io.server.TcpNettyServerPlugin;

import io.netty.handler.ssl.SslContext;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class TcpServerInitializerBuilder {
    private TcpNettyServerPlugin plugin = null;
    private Orchestrator orchestrator = null;
    private ByteToMessageDecoderFactory decoderFactory = null;
    private SslContext sslContext = null;
    private long readTimeout = 0;
    private TimeUnit readTimeoutUnit = null;

    public TcpServerInitializerBuilder() {

    }

    /**
     * A missing plugin, orchestrator or decoder factory throws NullPointerException naming the
     * missing part. sslContext and the timeout pair are not checked here, so their defaults reach
     * the initializer as they are.
     */
    public TcpServerInitializer build() {
        Objects.requireNonNull(plugin, "Plugin cannot be null");
        Objects.requireNonNull(orchestrator, "Orchestrator cannot be null");
        Objects.requireNonNull(decoderFactory, "Decoder factory cannot be null");

        return new TcpServerInitializer(
                plugin,
                orchestrator,
                decoderFactory,
                sslContext,
                readTimeout, readTimeoutUnit);
    }

    public TcpServerInitializerBuilder setPlugin(TcpNettyServerPlugin plugin) {
        this.plugin = plugin;
        return this;
    }

    public TcpServerInitializerBuilder setOrchestrator(Orchestrator orchestrator) {
        this.orchestrator = orchestrator;
        return this;
    }

    public TcpServerInitializerBuilder setDecoderFactory(ByteToMessageDecoderFactory decoderFactory) {
        this.decoderFactory = decoderFactory;
        return this;
    }

    public TcpServerInitializerBuilder setSslContext(SslContext sslContext) {
        this.sslContext = sslContext;
        return this;
    }

    /**
     * The value and its unit are stored in the same call, so one can't be set without the other.
     */
    public TcpServerInitializerBuilder setReadTimeout(long readTimeout, TimeUnit readTimeoutUnit) {
        this.readTimeout = readTimeout;
        this.readTimeoutUnit = readTimeoutUnit;
        return this;
    }

}
