/*
 * Sends JSON requests over a blocking TCP socket and turns each reply into a typed object. The
 * constructor connects at once, so each instance holds one socket until close is called.
 * sendRequest serializes the request with the instance's mapper, writes it, then feeds received
 * bytes through a Netty JsonObjectDecoder in an embedded channel until one complete JSON object is
 * framed. A reply whose Response.Success is false becomes an error; otherwise the Response node is
 * bound to the caller's class.
 */
package com.meldavik.vms.integrations.accesscontrol.client;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.meldavik.vms.integrations.client.requests.IntegrationRequest;
import com.meldavik.vms.util.serialization.ObjectMapperFactory;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.json.JsonObjectDecoder;
import io.netty.util.CharsetUtil;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SocketChannel;
import java.rmi.ServerException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IntegrationClient implements Closeable {

    private static final Logger LOG = LoggerFactory.getLogger(IntegrationClient.class);
    private ObjectMapper mapper;
    private InetAddress address;
    private int port;
    private SocketChannel client;

    /**
     * Connection failure throws IntegrationClientException out of the constructor, so a
     * constructed instance has always opened its socket.
     */
    public IntegrationClient(InetAddress address, int port) {
        this.mapper = ObjectMapperFactory.createDefaultMapper();
        this.address = address;
        this.port = port;
        connect();
    }

    @Override
    public void close() throws IOException {
        client.close();

    }

    private void connect() {
        InetSocketAddress socket = new InetSocketAddress(address, port);
        try {
            client = SocketChannel.open(socket);
            // SO_TIMEOUT applies to reads through the socket's input stream.
            client.socket().setSoTimeout((int) TimeUnit.SECONDS.toMillis(5));
            client.configureBlocking(true);


        } catch (IOException e) {
            String message = "Cannot connect to host:" + address.getHostAddress() + "and port:" + port;
            LOG.debug(message);
            throw new IntegrationClientException(message, e);
        }
        LOG.info("connected to host [{}] at port [{}]", address.getHostAddress(), port);
    }

    public <T> T sendRequest(IntegrationRequest request, Class<T> responseClass) {
        if (!client.isConnected()) {
            String msg = "Unable to send request. Client not connected to " + address.getHostAddress();
            LOG.warn(msg);
            throw new IntegrationClientException(msg);
        }

        try {
            String requestJson = this.mapper.writeValueAsString(request);

            // write it to buffer and send it
            ByteBuffer buffer = ByteBuffer.wrap(requestJson.getBytes());
            client.write(buffer);

            ByteBuffer buf = ByteBuffer.allocate(2048);
            EmbeddedChannel channel =
                    new EmbeddedChannel(new ChannelHandler[]{new JsonObjectDecoder()});
            JsonNode jsonNode = null;
            // Reading through the socket's input stream rather than the channel itself is what
            // lets the five-second SO_TIMEOUT apply; a timeout raises an IOException that is
            // wrapped below.
            ReadableByteChannel in = Channels.newChannel(client.socket().getInputStream());
            // The loop ends at the first complete object, or when read returns 0 or -1. If no
            // object ever completes, jsonNode stays null and an IOException is thrown.
            while (in.read(buf) > 0) {
                buf.flip();
                // writeInbound returns true only once the decoder has emitted a whole object; a
                // partial object stays buffered inside the decoder across iterations.
                if (channel.writeInbound(Unpooled.copiedBuffer(buf))) {
                    ByteBuf res = (ByteBuf) channel.readInbound();
                    // The framed bytes are parsed into a tree first so Success can be checked
                    // before binding to the target class.
                    jsonNode = this.mapper.readTree(res.toString(CharsetUtil.UTF_8));
                    break;
                }
            }
            if (jsonNode == null) {
                throw new IOException("Connection closed before a complete response arrived");
            }
            // check if the request is successful or not
            Boolean responseSuccess = this.mapper.treeToValue(jsonNode.get("Response").get("Success"), Boolean.class);
            // ServerException is an IOException subtype, so it is caught below and reaches the
            // caller wrapped in IntegrationClientException, with the server's message as its
            // cause.
            if (!responseSuccess) {
                String responseMessage = this.mapper.treeToValue(jsonNode.get("Response").get("Message"), String.class);
                throw new ServerException(responseMessage);
            }
            //deserialize Response
            this.mapper.disable(DeserializationFeature.FAIL_ON_NUMBERS_FOR_ENUMS);
            return this.mapper.treeToValue(jsonNode.get("Response"), responseClass);

        } catch (IOException ex) {
            String message = "Recevied an error while receiving the response";
            throw new IntegrationClientException(message, ex);
        }
    }
}
