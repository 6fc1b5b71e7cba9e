package com.e1c.g5rt.debugger.agent.internal;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.local.LocalAddress;
import io.netty.channel.local.LocalChannel;
import io.netty.channel.nio.NioEventLoopGroup;

/**
 * A mailbox on a local (in-JVM) channel to the debug server bound at the given address.
 */
public final class LocalChannelMailbox extends Mailbox {
    private final String debugServerAddress;
    private final String agentId;

    public LocalChannelMailbox(String debugServerAddress, String agentId) {
        this.debugServerAddress = debugServerAddress;
        this.agentId = agentId;
    }

    /**
     * Connects to the debug server and returns the connected channel.
     */
    @Override
    protected Channel createChannel(NioEventLoopGroup eventLoopGroup) {
        return new Bootstrap()
                .group(eventLoopGroup)
                .channel(LocalChannel.class)
                .handler(new MailboxHandler(incomingMessages, agentId))
                .connect(new LocalAddress(debugServerAddress))
                .syncUninterruptibly()
                .channel();
    }
}
