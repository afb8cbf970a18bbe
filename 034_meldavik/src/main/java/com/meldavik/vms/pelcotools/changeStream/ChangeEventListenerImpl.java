package com.meldavik.vms.pelcotools.changeStream;

import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Condition;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.pelcotools.api.ChangeEventListener;
import com.meldavik.vms.pelcotools.api.ChangeStreamRequestManager;
import com.meldavik.vms.pelcotools.grpc.Change;
import com.meldavik.vms.pelcotools.handlers.GrpcConfig;
import com.meldavik.vms.util.osgi.ConfigUtil;
import com.meldavik.vms.util.threading.ParallelKeyValueProcessor;

import io.grpc.stub.StreamObserver;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ChangeEventListenerImpl will maintain the registry for all streams that have subscribed and will send the changes
 * to the respective stream observers.
 */
@Component
@Condition(target = ConfigUtil.class, method = "configExists", args = GrpcConfig.CONFIG_NAME)
public class ChangeEventListenerImpl implements ChangeEventListener, ChangeStreamRequestManager {
    private static final Logger LOG = LoggerFactory.getLogger(ChangeEventListenerImpl.class);
    /**
     * Keyed by the id given to publish; with five workers, changes sharing an id presumably stay
     * in order, while changes with different ids may reach subscribers in any order.
     */
    private ParallelKeyValueProcessor<Supplier<Change>> changeStreamProcessor;
    private Map<String, StreamObserver<Change>> registry = new ConcurrentHashMap<>();

    @Activate
    public void start() {
        // Created on activation, so publish before start or after stop has no processor to submit
        // to.
        changeStreamProcessor = new ParallelKeyValueProcessor(5, (k, v) -> notifyStream((Supplier<Change>)v));
        LOG.info("Change Stream Request Handler started");
    }

    @Deactivate
    public void stop() {
        changeStreamProcessor.shutdown();
        LOG.info("Stopping Change Stream Request Handler");
    }

    @Override
    public void subscribe(String authToken, StreamObserver<Change> responseObserver) {
        // One observer per token; subscribing again with the same token replaces the earlier
        // observer.
        registry.put(authToken, responseObserver);
    }

    @Override
    public void unSubscribe(String authToken) {
        registry.remove(authToken);
    }

    @Override
    public void changeAuthToken(String oldToken, String newToken) {
        // Moves an existing subscription to the new token; if the old token was never registered,
        // nothing is added.
        StreamObserver<Change> responseObserver = registry.remove(oldToken);
        if (responseObserver != null) {
            registry.put(newToken, responseObserver);
        }
    }

    @Override
    public void publish(Supplier<Change> changeFunction) {
        // A random id means this change has no ordering tie to any other published change.
        publish(UUID.randomUUID().toString(), changeFunction);
    }

    /**
     * Publish a Change notification to the existing Streams.
     *
     * @param id an id to manage how the change were processed
     * @param changeFunction supplied with a Proto message to be notified to the existing Streams
     */
    @Override
    public void publish(String id, Supplier<Change> changeFunction) {
        changeStreamProcessor.submit(id, changeFunction);
    }

    /**
     * The supplier runs once per change, not once per subscriber, so every stream gets the same
     * message.
     */
    protected void notifyStream(Supplier<Change> changeFunction) {
        Change change = changeFunction.get();
        // Iterating a ConcurrentHashMap allows the removal in the catch block and concurrent
        // subscribe calls without a ConcurrentModificationException.
        registry.forEach((authToken, changeStreamObserver) -> {
            try {
                // prevent interleaved writes to the stream observers
                synchronized (this) {
                    logChangeMessage(change);
                    changeStreamObserver.onNext(change);
                }
            } catch (RuntimeException e) {
                // A subscriber whose onNext throws is dropped and gets no further changes; it has
                // to subscribe again.
                LOG.error("Error while sending change stream : {}", e);
                // remove the stream from the registry if sending to it fails.
                registry.remove(authToken);
            }
        });
    }

    private void logChangeMessage(Change change) {
        // Site changes are logged with the password cleared so it never reaches the debug log.
        if (change.getMsgChangeCase() == Change.MsgChangeCase.SITE) {
            LOG.debug("Sending a change : {}", change.getSite().toBuilder().clearPassword().build());
        } else {
            LOG.debug("Sending a change : {}", change);
        }
    }
}
