package com.meldavik.vms.media.services.wss;

import io.netty.channel.ChannelId;

/**
 * The id of a {@link WebSocketChannel}: a name given by its creator (a random UUID per server
 * session, the endpoint and direction for a client), used as both its short and long text.
 */
public final class WebSocketChanneld implements ChannelId {
    private static final long serialVersionUID = 1L;

    private final String id;

    public WebSocketChanneld(String id) {
        this.id = id;
    }

    @Override
    public String asShortText() {
        return id;
    }

    @Override
    public String asLongText() {
        return id;
    }

    @Override
    public int compareTo(ChannelId other) {
        return id.compareTo(other.asLongText());
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof WebSocketChanneld && id.equals(((WebSocketChanneld) obj).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
