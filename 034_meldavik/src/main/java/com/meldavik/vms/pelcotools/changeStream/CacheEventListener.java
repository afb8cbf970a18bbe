/*
 * Sends each published change to every subscribed change stream, using a pool of five worker
 * threads. publish queues a task, and notifyStream then walks the registry's token-to-observer
 * map. For each token it builds that token's Change with the supplied function, logs it and sends
 * it. The registry is the shared enum singleton unless setRegistry replaces it. start must run
 * before publish, because the pool is only created there.
 */
package com.meldavik.vms.pelcotools.changeStream;

import com.meldavik.vms.pelcotools.api.CacheEventListenerManager;
import com.meldavik.vms.pelcotools.grpc.Change;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(immediate = true)
public class CacheEventListener implements CacheEventListenerManager {

    private static final Logger LOG = LoggerFactory.getLogger(CacheEventListener.class);

    private ExecutorService changeStreamProcessor;

    private ChangeStreamRegistry registry = ChangeStreamRegistry.registry;

    @Activate
    public void start() {
        // After stop, shutdown lets queued tasks finish, but further publish calls are rejected by
        // the default policy with RejectedExecutionException.
        changeStreamProcessor = Executors.newFixedThreadPool(5);
        LOG.info("Change Stream Request Handler started");
    }

    @Deactivate
    public void stop() {
        changeStreamProcessor.shutdown();
        LOG.info("Stopping Change Stream Request Handler");
    }
    
    protected void setRegistry(ChangeStreamRegistry registry) {
        this.registry = registry;
    }

    @Override
    public void publish(Function<String,Change> changeFunction) {
        changeStreamProcessor.execute(() -> {
            notifyStream(changeFunction);
        });
    }

    protected void notifyStream(Function<String,Change> changeFunction) {
        // Iterates the live concurrent map, so subscribers added or removed during the loop may or
        // may not be reached.
        registry.getContents().forEach((authToken, changeStreamObserver) -> {
            try {
                // Locking on the listener keeps worker threads from calling onNext at the same
                // time.
                synchronized (this) {
                    Change change = changeFunction.apply(authToken);
                    logChangeMessage(change);
                    changeStreamObserver.onNext(change);
                }
            } catch(RuntimeException e) {
                LOG.error("Error while sending change stream : {}", e);
                // A failure from the change function or the send drops only this token; the loop
                // goes on with the other subscribers.
                registry.remove(authToken);
            }
        });
    }

    private void logChangeMessage(Change change) {
        // Site changes are logged from a copy with the password cleared; the change that is sent
        // keeps it.
        if (change.getMsgChangeCase() == Change.MsgChangeCase.SITE) {
            LOG.info("Sending a change : {}", change.getSite().toBuilder().clearPassword().build());
        }else {
            LOG.info("Sending a change : {}", change);
        }
    }
}
