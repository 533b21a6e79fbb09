/*
 * Holds a Netty channel together with a keep-alive flag; both are set once in the constructor and
 * never reassigned. Equality and hash code combine both fields, so two instances match only when
 * they wrap equal channels and carry the same flag.
 */
package com.bbn.roger.plugin.core.io.server;

import io.netty.channel.Channel;

/**
 * Pairs a channel with its keep-alive flag.
 */
public class HttpAnnotatedChannel {
    private Channel channel;
    private boolean keepAlive;

    public HttpAnnotatedChannel(Channel channel, boolean keepAlive) {
        this.channel = channel;
        this.keepAlive = keepAlive;
    }

    public Channel getChannel() {
        return channel;
    }

    public boolean isKeepAlive() {
        return keepAlive;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Channel: '");
        sb.append(channel.toString());
        sb.append("',\n");
        sb.append("Keep-alive: '");
        sb.append(keepAlive);
        sb.append("'");
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HttpAnnotatedChannel that = (HttpAnnotatedChannel) o;

        if (keepAlive != that.keepAlive) return false;
        // A null channel equals only another null channel; otherwise the channel's own equals
        // decides.
        return channel != null ? channel.equals(that.channel) : that.channel == null;

    }

    @Override
    public int hashCode() {
        int result = channel != null ? channel.hashCode() : 0;
        // Example: a channel hash of 5 with keep-alive true gives 31 * 5 + 1 = 156, and with false
        // gives 155.
        result = 31 * result + (keepAlive ? 1 : 0);
        return result;
    }
}
