package com.meldavik.stargate.media.rtsp.server;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.meldavik.stargate.media.rtsp.netty.RtspRequestDecoder;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.rtsp.RtspEncoder;

import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The RTSP server: a Netty server on the configured address and port whose connections decode
 * RTSP requests (and interleaved data), hand them to the request handler through
 * {@link RtspServerHandler} and encode the responses. Media sent interleaved is written to the
 * connection's channel by the handlers' pipelines.
 */
public class RtspServer {
    private static final Logger LOG = LoggerFactory.getLogger(RtspServer.class);
    private static final long SHUTDOWN_WAIT_SECONDS = 10;

    private final Configuration config;
    private final IRtspRequestHandler handler;
    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;
    private ExecutorService responsePool;
    private Channel serverChannel;

    @Inject
    public RtspServer(Configuration config, IRtspRequestHandler handler) {
        this.config = config.copy();
        this.handler = handler;
    }

    /**
     * Binds the port and starts serving; returns once the server listens.
     */
    public synchronized void start() {
        if (isRunning()) {
            return;
        }
        bossGroup = new NioEventLoopGroup(1, new ThreadFactoryBuilder().setNameFormat("rtsp-accept-%d").build());
        workerGroup = new NioEventLoopGroup(0, new ThreadFactoryBuilder().setNameFormat("rtsp-io-%d").build());
        responsePool = Executors.newCachedThreadPool(new ThreadFactoryBuilder().setNameFormat("rtsp-request-%d").build());
        InetSocketAddress address = config.interfaceAddress() == null
                ? new InetSocketAddress(config.port())
                : new InetSocketAddress(config.interfaceAddress(), config.port());
        ServerBootstrap bootstrap = new ServerBootstrap()
                .group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .option(ChannelOption.SO_REUSEADDR, true)
                .childOption(ChannelOption.TCP_NODELAY, true)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline()
                                .addLast(new RtspRequestDecoder())
                                .addLast(new RtspEncoder())
                                .addLast(new RtspServerHandler(handler, responsePool));
                    }
                });
        try {
            serverChannel = bootstrap.bind(address).sync().channel();
            LOG.info("RTSP server listening on {}", serverChannel.localAddress());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            stopGroups();
            throw new IllegalStateException("Interrupted while binding " + address, e);
        } catch (Exception e) {
            stopGroups();
            throw e;
        }
    }

    /**
     * The port the server listens on (the configured one, or the one picked for port 0).
     */
    public synchronized int getPort() {
        return serverChannel == null ? config.port() : ((InetSocketAddress) serverChannel.localAddress()).getPort();
    }

    public synchronized boolean isRunning() {
        return serverChannel != null && serverChannel.isActive();
    }

    /**
     * Stops listening, closes the connections and tells the handler to release what it holds;
     * waits for the threads to end.
     */
    public synchronized void shutdown() throws InterruptedException {
        if (serverChannel != null) {
            serverChannel.close().await(SHUTDOWN_WAIT_SECONDS, TimeUnit.SECONDS);
            serverChannel = null;
        }
        try {
            handler.shutdown();
        } finally {
            stopGroups();
            if (workerGroup != null) {
                workerGroup.terminationFuture().await(SHUTDOWN_WAIT_SECONDS, TimeUnit.SECONDS);
                bossGroup.terminationFuture().await(SHUTDOWN_WAIT_SECONDS, TimeUnit.SECONDS);
            }
        }
    }

    private void stopGroups() {
        if (bossGroup != null) {
            bossGroup.shutdownGracefully(0, SHUTDOWN_WAIT_SECONDS, TimeUnit.SECONDS);
            workerGroup.shutdownGracefully(0, SHUTDOWN_WAIT_SECONDS, TimeUnit.SECONDS);
            responsePool.shutdownNow();
        }
    }
}
