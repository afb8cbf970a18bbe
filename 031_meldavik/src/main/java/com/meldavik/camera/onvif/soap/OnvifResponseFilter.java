/*
 * Wraps a SOAP response stream and, on the first read, buffers its head up to the first match of
 * "Envelope...>" so that missing namespace declarations can be added to the Envelope start tag
 * before the bytes reach the parser. Both read methods call init, hand out the rewritten bytes
 * from buffer until they run out, and then pass straight through to the wrapped stream, so only
 * the head of the response is copied.
 */
package com.meldavik.camera.onvif.soap;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnvifResponseFilter extends FilterInputStream {

    private final static Logger LOG = LoggerFactory.getLogger(OnvifResponseFilter.class);

    private final static int CHUNK_SIZE = 1024;
    /**
     * Group 1 captures the attributes between the element name and the closing angle bracket, so
     * the end of the group is where new declarations are inserted.
     */
    private final static Pattern PATTERN = Pattern.compile("Envelope([^>]*)>");
    /**
     * Keys are attribute prefixes up to the opening quote and values carry the closing quote, so
     * key plus value forms one complete declaration.
     */
    private final static Map<String, String> NAMESPACES = new HashMap<>();

    static {
        NAMESPACES.put("xmlns:wsse=\"", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\"");
        NAMESPACES.put("xmlns:wsu=\"", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\"");
        NAMESPACES.put("xmlns:wsa=\"", "http://www.w3.org/2005/08/addressing\"");
        NAMESPACES.put("xmlns:pa=\"", "urn:schemas-meldavik-com:onvif:analytics:1\"");
    }

    /**
     * Rewritten head of the stream, left null when nothing at all was read; offset is the next
     * byte of it to hand out.
     */
    private byte[] buffer;
    private int offset = 0;
    private boolean initialized = false;

    public OnvifResponseFilter(InputStream in) {
        super(in);
    }

    /**
     * Runs once per stream; a read error or end of stream just ends the scan, and whatever was
     * read up to then is still kept in buffer.
     */
    private void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        StringBuilder sb = new StringBuilder();
        CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
        ByteBuffer pending = ByteBuffer.allocate(2 * CHUNK_SIZE);
        byte[] chunk;
        while (true) {
            chunk = new byte[CHUNK_SIZE];
            int bytesRead = -1;
            try {
                bytesRead = in.read(chunk, 0, CHUNK_SIZE);
            } catch (IOException e) {
                LOG.debug("Exception while parsing soap envelope: {}", e);
                break;
            }
            if (bytesRead <= 0) {
                break;
            }
            // Bytes of a multi-byte UTF-8 character split across chunks are kept in pending
            // until the rest of the character arrives.
            pending.put(chunk, 0, bytesRead);
            pending.flip();
            CharBuffer decoded = CharBuffer.allocate(pending.remaining());
            decoder.decode(pending, decoded, false);
            decoded.flip();
            sb.append(decoded);
            pending.compact();
            Matcher m = PATTERN.matcher(sb);
            if (!m.find()) {
                continue;
            }
            for (Map.Entry<String, String> entry : NAMESPACES.entrySet()) {
                String prefix = entry.getKey();
                if (!m.group(1).contains(prefix)) {
                    // The three inserts go at the same index in reverse order, giving space,
                    // prefix, value; for example, with a group of ' xmlns:s="x"' and no wsa
                    // prefix, ' xmlns:wsa="..."' lands right after it, before the '>'.
                    sb.insert(m.end(1), entry.getValue()).insert(m.end(1), prefix).insert(m.end(1), " ");
                    LOG.debug("Appended namespace: {}", prefix + entry.getValue());
                }
            }
            // Stop after the first matching tag; the rest of the body stays unread in the wrapped
            // stream.
            break;
        }
        // Bytes the decoder could not yet finish are appended raw after the re-encoded text, so no
        // input is lost.
        pending.flip();
        if (sb.length() > 0 || pending.hasRemaining()) {
            byte[] text = sb.toString().getBytes(StandardCharsets.UTF_8);
            buffer = new byte[text.length + pending.remaining()];
            System.arraycopy(text, 0, buffer, 0, text.length);
            pending.get(buffer, text.length, pending.remaining());
            LOG.debug("filter buffer: {}", new String(buffer, StandardCharsets.UTF_8));
        }
    }

    @Override
    public int read() throws IOException {
        init();
        if (buffer != null && offset < buffer.length) {
            return buffer[offset++] & 0xFF;
        }
        return in.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        init();
        if (buffer != null && offset < buffer.length) {
            // May return fewer than len bytes at the end of the buffer; the next call then reads
            // from the wrapped stream.
            int ret = Math.min(buffer.length - offset, len);
            System.arraycopy(buffer, offset, b, off, ret);
            offset += ret;
            return ret;
        }
        return in.read(b, off, len);
    }

}
