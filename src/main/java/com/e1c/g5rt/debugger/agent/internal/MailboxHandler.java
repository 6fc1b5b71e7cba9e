/*
 * Netty inbound handler that puts each accepted message on a queue shared with a Mailbox. When the
 * channel is unregistered it queues a SessionClosed message, so the consumer learns that the
 * connection has ended. Messages addressed to another agent are logged and dropped. Because put
 * blocks when the queue is full, a slow consumer holds up the event loop thread instead of losing
 * messages.
 */
package com.e1c.g5rt.debugger.agent.internal;

import com.e1c.g5rt.debugger.agent.AgentLoggerFactory;
import com.e1c.g5rt.debugger.core.Protocol;
import com.e1c.g5rt.utils.common.G5Preconditions;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;

final class MailboxHandler extends SimpleChannelInboundHandler<Protocol.Message> {
    private static final Logger LOGGER = AgentLoggerFactory.getLogger();

    private final BlockingQueue<Protocol.Message> queue;
    private final String agentId;

    MailboxHandler(BlockingQueue<Protocol.Message> queue, String agentId) {
        LOGGER.debug("Initializing MailboxHandler with agentId={}", agentId);
        G5Preconditions.checkArgumentNotNull(queue, "queue should not be null.");
        G5Preconditions.checkIsNotNullOrEmpty(agentId, "agentId should not be null or empty.");

        this.queue = queue;
        this.agentId = agentId;
    }

    @Override
    public void channelUnregistered(ChannelHandlerContext context) {
        try {
            LOGGER.debug("channelUnregistered called, agentId={}", agentId);
            // The SessionClosed message has no sender or destination id, so it does not go through
            // isMessageValid.
            final var sessionClosed = Protocol.SessionClosed.newBuilder().build();
            final var sessionClosedMessage = Protocol.Message.newBuilder().setSessionClosed(sessionClosed).build();
            queue.put(sessionClosedMessage);
        } catch (InterruptedException e) {
            LOGGER.error("Interrupted while unregistering channel agentId={}", agentId);
            LOGGER.error("Exception thrown", e);
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void channelRead0(ChannelHandlerContext context, Protocol.Message message) {
        // A message that fails the check is logged at error level and never reaches the queue.
        if (!isMessageValid(message)) {
            LOGGER.error("Wrong incoming message={}, agentId={}", message, agentId);
            return;
        }

        try {
            LOGGER.debug("Incoming message={}, agentId={}", message, agentId);
            queue.put(message);
        } catch (InterruptedException e) {
            LOGGER.info("Mailbox handler was interrupted, agentId={}", agentId);
            LOGGER.info("Exception thrown", e);
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }

    /**
     * An unset destination reads as an empty string and is accepted; any other destination has to
     * equal agentId exactly, so a handler for a2 rejects a message addressed to a1.
     */
    private boolean isMessageValid(Protocol.Message message) {
        final String destination = message.getDestinationId();
        return destination.isEmpty() || destination.equals(agentId);
    }
}
