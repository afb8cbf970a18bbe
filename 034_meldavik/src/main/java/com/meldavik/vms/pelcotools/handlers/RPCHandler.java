/*
 * Runs the Toolbox gRPC server for the component's lifetime. On activation, start reads the port
 * from the RPCHandler configuration, wraps the injected service in a call-logging interceptor and
 * starts a Netty server; on deactivation, stop shuts it down. On Windows, unless the
 * remote.dev.mode system property is true, the server listens only on the loopback address and
 * uses TLS with a key and certificate loaded from the classpath. Elsewhere it listens on the port
 * of every interface without TLS.
 */
package com.meldavik.vms.pelcotools.handlers;

import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Condition;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.util.osgi.ConfigUtil;
import com.meldavik.vms.util.platform.SystemUtils;

import io.grpc.Grpc;
import io.grpc.Metadata;
import io.grpc.Server;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.ServerInterceptors;
import io.grpc.ServerServiceDefinition;
import io.grpc.netty.NettyServerBuilder;
import io.netty.handler.ssl.ApplicationProtocolConfig;
import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslProvider;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Condition(target = ConfigUtil.class, method = "configExists", args = GrpcConfig.CONFIG_NAME)
public class RPCHandler {
    private static final Logger LOG = LoggerFactory.getLogger(RPCHandler.class);
    /**
     * Set only once start has built and started the server; it stays null if start never ran or
     * failed before that point, which stop checks.
     */
    private Server server;
    private GRPCServiceImpl grpcService;

    @Inject
    public RPCHandler(GRPCServiceImpl grpcService) {
        this.grpcService = grpcService;
    }

    @Activate
    public void start() throws IOException {
        // getClass().getName() equals GrpcConfig.CONFIG_NAME, the same configuration the component
        // condition checks; the builder's default (port 31457) is passed as the fallback.
        GrpcConfig config = ConfigUtil.readConfig(getClass().getName(), GrpcConfig.class,
                GrpcConfig.builder().build());
        // Logs the full method name and client socket address of each incoming call, then passes
        // the call on unchanged.
        ServerInterceptor interceptor = new ServerInterceptor() {
            @Override
            public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(ServerCall<ReqT, RespT> call, Metadata metadata,
                    ServerCallHandler<ReqT, RespT> handler) {
                SocketAddress clientAddress = call.getAttributes().get(Grpc.TRANSPORT_ATTR_REMOTE_ADDR);
                LOG.info("GRPC {} received from client at {}", call.getMethodDescriptor().getFullMethodName(),
                        clientAddress);
                return handler.startCall(call, metadata);
            }
        };

        ServerServiceDefinition service = ServerInterceptors.intercept(grpcService, interceptor);
        // forPort listens on every interface; the Windows branch below replaces this builder.
        NettyServerBuilder svrBuilder = NettyServerBuilder.forPort(config.getPort());

        // Boolean.getBoolean reads a system property and is true only for the value "true",
        // ignoring case, so on Windows the TLS, loopback-only setup is the default.
        if (SystemUtils.IS_WINDOWS && !Boolean.getBoolean("remote.dev.mode")) {
            Pair<InputStream, InputStream> streamTuple = getGrpcKeyFromBundle();
            // Only TLS 1.2 is enabled, with these cipher suites named in OpenSSL form to suit the
            // OPENSSL provider, and no client certificate is requested.
            List<String> ciphers = Arrays.asList(new String[] { "ECDHE-RSA-AES256-SHA",
                                                                "AES256-SHA",
                                                                "ECDHE-RSA-AES128-GCM-SHA256",
                                                                "ECDHE-RSA-AES128-SHA",
                                                                "AES128-GCM-SHA256",
                                                                "AES128-SHA" });
            // ALPN offers only h2, the protocol gRPC runs on; with the chosen failure behaviours,
            // a client that offers no matching protocol is answered with h2 rather than failing
            // the handshake.
            SslContext sslContext = SslContextBuilder.forServer(streamTuple.getLeft(), streamTuple.getRight())
                    .sslProvider(SslProvider.OPENSSL)
                    .clientAuth(ClientAuth.NONE)
                    .protocols("TLSv1.2")
                    .ciphers(ciphers)
                    .applicationProtocolConfig(new ApplicationProtocolConfig(ApplicationProtocolConfig.Protocol.ALPN,
                            ApplicationProtocolConfig.SelectorFailureBehavior.CHOOSE_MY_LAST_PROTOCOL,
                            ApplicationProtocolConfig.SelectedListenerFailureBehavior.ACCEPT,
                            Arrays.asList("h2")))
                    .build();

            // Rebuilds the builder bound to the loopback address on the same configured port, so
            // only local clients can connect.
            svrBuilder = NettyServerBuilder
                    .forAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), config.getPort()))
                    .sslContext(sslContext);
        }

        // start() binds the port and throws IOException if that fails, and the exception
        // propagates out of activation.
        server = svrBuilder.addService(service).build().start();

        // Replaces the process-wide default handler, so uncaught exceptions on any thread without
        // its own handler are logged with the thread's name.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> {
            LOG.error("Caught unhandled exception from thread {}", thread.getName(), ex);
        });

        LOG.info("GRPC server started, listening on " + config.getPort());
    }

    private Pair<InputStream, InputStream> getGrpcKeyFromBundle() {

        // Both files are read through this class's class loader and returned as open streams; the
        // certificate is checked first, so a missing certificate is reported even when the key is
        // also missing.
        InputStream serverKey = getClass().getClassLoader().getResourceAsStream("crypto/server.key");
        InputStream serverCert = getClass().getClassLoader().getResourceAsStream("crypto/server.crt");

        Preconditions.checkNotNull(serverCert, "Unable to find GRPC certificate");
        Preconditions.checkNotNull(serverKey, "Unable to find GRPC key");
        // Left is the certificate chain and right is the private key, the order in which
        // SslContextBuilder.forServer takes them.
        return Pair.of(serverCert, serverKey);
    }

    @Deactivate
    public void stop() {
        // shutdown() stops new calls and lets running ones finish without waiting here; a null
        // server means start never got it running.
        if (server != null) {
            server.shutdown();
        }
        LOG.info("GRPC server shut down");
    }
}
