/*
 * Buffers incoming protocol messages in a bounded queue between a network channel and the thread
 * that consumes them. start clears the queue and creates a fresh two-thread event loop group, then
 * asks the subclass for a channel through createChannel. send and stop use the channel and the
 * group that start sets, so start has to run first. Consumers read with take, which blocks, or
 * with poll and isEmpty, which return at once.
 */
package com.e1c.g5rt.debugger.agent.internal;

import com.e1c.g5rt.debugger.agent.AgentLoggerFactory;
import com.e1c.g5rt.debugger.core.Protocol;
import com.e1c.g5rt.utils.common.G5Preconditions;

import io.netty.channel.Channel;
import io.netty.channel.nio.NioEventLoopGroup;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public abstract class Mailbox {
    private static final Logger LOGGER = AgentLoggerFactory.getLogger();

    /**
     * Capacity is 512; when the queue is full, a producer using put blocks until a consumer
     * removes a message, so messages are not dropped.
     */
    protected final BlockingQueue<Protocol.Message> incomingMessages = new ArrayBlockingQueue<>(512);

    private Channel channel;
    private NioEventLoopGroup eventLoopGroup;

    public boolean isEmpty() {
        return incomingMessages.isEmpty();
    }

    public Protocol.Message poll() {
        return incomingMessages.poll();
    }

    public void send(Protocol.Message message) {
        G5Preconditions.checkArgumentNotNull(message, "message should not be null.");
        // A message sent while the channel is inactive is dropped without any notice.
        if (channel.isActive()) {
            channel.writeAndFlush(message);
        }
    }

    public void start() {
        // A SessionClosed queued when an earlier channel closed must not end the new session.
        incomingMessages.clear();
        eventLoopGroup = new NioEventLoopGroup(2);
        channel = createChannel(eventLoopGroup);
    }

    public void stop() {
        try {
            LOGGER.debug("Mailbox.stop started.");
            // Nothing takes from the queue any more. Emptying it lets an event loop thread blocked
            // in put finish, so the group can terminate.
            incomingMessages.clear();
            // The quiet period is 20 ms and the timeout 50 ms; sync blocks the caller until the
            // group has terminated.
            eventLoopGroup.shutdownGracefully(20, 50, TimeUnit.MILLISECONDS).sync();
            LOGGER.debug("Mailbox.stop ended.");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }

    public Protocol.Message take() {
        try {
            return incomingMessages.take();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }

    protected abstract Channel createChannel(NioEventLoopGroup eventLoopGroup);
}
