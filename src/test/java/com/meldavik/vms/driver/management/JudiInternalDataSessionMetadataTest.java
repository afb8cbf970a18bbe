package com.meldavik.vms.driver.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.meldavik.camera.driver.api.DataSourceType;
import com.meldavik.camera.driver.api.MetadataDataSource;
import com.meldavik.camera.driver.api.RTPPacket;
import com.meldavik.camera.driver.api.RTPReceiver;
import com.meldavik.stargate.media.MediaTypes;
import com.meldavik.stargate.media.pipeline.Pipeline;
import com.meldavik.stargate.media.pipeline.Sink;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.eventing.api.EventConsumer;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

/**
 * The data session a record session reads a camera's metadata source through: it reports the source's media type,
 * one track, and hands on the source's RTP packets under the payload type of application tracks (99).
 */
class JudiInternalDataSessionMetadataTest {

    @Test
    void metadataSourceIsStreamedForRecording() throws Exception {
        AtomicReference<RTPReceiver> receiver = new AtomicReference<>();
        MetadataDataSource source = proxy(MetadataDataSource.class, (name, args) -> {
            switch (name) {
                case "getType": return DataSourceType.METADATA;
                case "getId": return "camera:metadata";
                case "getMediaType": return MediaTypes.ONVIF_METADATA;
                case "isRTPSupported": return true;
                case "setRTPReceiver": receiver.set((RTPReceiver) args[0]); return null;
                default: return null;
            }
        });
        DriverManager drivers = proxy(DriverManager.class, (name, args) -> source);
        JudiInternalDataSession session = new JudiInternalDataSession("s", "camera", "camera:metadata", drivers, 0,
                proxy(EventConsumer.class, (name, args) -> null));
        session.initIfNecessary();

        assertEquals(MediaTypes.ONVIF_METADATA, session.getMediaType());
        assertEquals(1, session.getTrackCount());
        BlockingQueue<WrappedBuffer> recorded = new LinkedBlockingQueue<>();
        Pipeline.builder().source(session.getTrackSource(1, false)).sink(new Sink() {
            @Override
            public boolean writeBuffer(WrappedBuffer buf) {
                return recorded.add(buf);
            }

            @Override
            public void stop() {
            }
        }).build().start();
        byte[] rtp = {(byte) 0x80, (byte) (0x80 | 107), 0, 1, 0, 0, 0, 0, 1, 2, 3, 4, '<', 'x', '/', '>'};
        assertNotNull(receiver.get(), "no RTP receiver set on the metadata source");
        receiver.get().newRTPPacket(RTPPacket.builder().data(ByteBuffer.wrap(rtp)).dateTime(DateTime.now()).build());

        WrappedBuffer buf = recorded.poll(5, TimeUnit.SECONDS);
        assertNotNull(buf);
        assertEquals(0x80 | 99, buf.getBufferForRead().getUnsignedByte(1));
        session.shutdown();
    }

    private interface Answer {
        Object answer(String method, Object[] args);
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Answer answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (p, m, args) -> answer.answer(m.getName(), args));
    }
}
