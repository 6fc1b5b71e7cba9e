package stub.host;

import com.e1c.g5rt.debugger.core.Protocol;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.DefaultEventLoopGroup;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.local.LocalAddress;
import io.netty.channel.local.LocalServerChannel;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Stand-in for the debug server: binds a local (in-JVM) channel at a name, takes one agent's
 * connection at a time, sends it messages and hands on each message the agent sends.
 */
public final class DebugServer implements AutoCloseable {
    /** One thread, so an agent's disconnect is seen before its next connect. */
    private final EventLoopGroup group = new DefaultEventLoopGroup(1);
    private volatile CompletableFuture<Channel> agent = new CompletableFuture<>();

    public DebugServer(String name, Consumer<Protocol.Message> received) {
        new ServerBootstrap().group(group).channel(LocalServerChannel.class)
                .childHandler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel channel) {
                        channel.pipeline().addLast(new SimpleChannelInboundHandler<Protocol.Message>() {
                            @Override
                            public void channelActive(ChannelHandlerContext context) {
                                agent.complete(context.channel());
                            }

                            @Override
                            public void channelInactive(ChannelHandlerContext context) {
                                agent = new CompletableFuture<>();
                            }

                            @Override
                            protected void channelRead0(ChannelHandlerContext context, Protocol.Message message) {
                                received.accept(message);
                            }
                        });
                    }
                })
                .bind(new LocalAddress(name)).syncUninterruptibly();
    }

    /** Sends a message to the agent, waiting for the agent to connect if none is connected. */
    public void send(Protocol.Message message) {
        agent.join().writeAndFlush(message).syncUninterruptibly();
    }

    /** Unbinds and closes the agent's channel, which ends its session. */
    @Override
    public void close() {
        group.shutdownGracefully(0, 1, TimeUnit.SECONDS).syncUninterruptibly();
    }
}
