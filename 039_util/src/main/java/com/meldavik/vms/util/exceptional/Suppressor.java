package com.meldavik.vms.util.exceptional;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The suppressor collects the exceptions thrown by a series of actions.
 * Instead of throwing exceptions straight away, they are all suppressed and added to a list;
 * then later, as a batch, the desired exception type is reported via 'check'.
 * Acceptor type closures let you avoid non type safe casting by giving you a down casted type.
 *
 * Method 'finish' throws a RuntimeException carrying every caught exception as suppressed, if any were caught.
 * Method 'suppress' ends the series instead by logging them, e.g. at shutdown.
 */
public class Suppressor {

    private static final Logger LOG = LoggerFactory.getLogger(Suppressor.class);

    private List<Exception> exceptions;

    private Suppressor() {
        exceptions = new ArrayList<>();
    }

    public static Suppressor start() {
        return new Suppressor();
    }

    /**
     * Each element runs on its own, so one failing element does not stop the rest of the
     * collection.
     */
    public <T, S extends T> Suppressor doSuppressedForEach(Collection<S> things, Acceptor<T> acceptor) {
        for (T thing : things) {
            doSuppressed(thing, acceptor);
        }
        return this;
    }

    public <T, S extends T> Suppressor doSuppressedForEach(Stream<S> things, Acceptor<T> acceptor) {
        things.forEach(thing -> doSuppressed(thing, acceptor));
        return this;
    }

    public <T, S extends T> Suppressor doSuppressed(S thing, Acceptor<T> acceptor) {
        doSuppressed(new AcceptorAction<>(acceptor, thing));
        return this;
    }

    public <T> Suppressor conditionallyDoSuppressed(boolean condition, Action action) {
        if (condition) {
            doSuppressed(action);
        }
        return this;
    }

    public <T> Suppressor doSuppressed(Action action) {
        try {
            action.act();
        } catch (Exception ex) {
            // Logged only at debug level because the exception is reported later by check or
            // finish.
            LOG.debug("Caught ex, supressing:", ex);
            exceptions.add(ex);
        }
        return this;
    }

    /**
     * Runs supplier as doSuppressed runs an action and returns what it gave: empty when it threw
     * (the exception is collected) or gave null.
     */
    public <T> Optional<T> trySuppressed(Callable<T> supplier) {
        try {
            return Optional.ofNullable(supplier.call());
        } catch (Exception ex) {
            LOG.debug("Caught ex, supressing:", ex);
            exceptions.add(ex);
            return Optional.empty();
        }
    }

    /**
     * Throws the first collected exception whose type matches clazz, with all the others attached
     * as suppressed; returns normally if none match, so finish can still report them.
     */
    public <T extends Exception> Suppressor check(Class<T> clazz) throws T {
        for (Exception ex : exceptions) {
            if (clazz.isAssignableFrom(ex.getClass())) {
                for (Exception ex2 : exceptions) {
                    // Skips the exception itself, since a Throwable cannot suppress itself.
                    if (ex2 != ex) {
                        ex.addSuppressed(ex2);
                    }
                }
                throw clazz.cast(ex);
            }
        }
        return this;
    }

    /**
     * Does nothing when no action failed; otherwise throws one RuntimeException wrapping every
     * failure, including any already thrown by check.
     */
    public void finish() {
        if (!exceptions.isEmpty()) {
            RuntimeException ex = new RuntimeException("Caught one or more exceptions while closing all");
            for (Exception ex2 : exceptions) {
                ex.addSuppressed(ex2);
            }
            throw ex;
        }
    }

    /**
     * Ends the series without throwing: each collected exception is handed to log as one line,
     * e.g. suppress(LOG::warn). The stack traces were already logged at debug when caught.
     */
    public void suppress(Consumer<String> log) {
        for (Exception ex : exceptions) {
            log.accept("Suppressed exception: " + ex);
        }
    }

    /**
     * Ends the series without throwing or reporting anything beyond the debug log.
     */
    public void suppress() {
        suppress(message -> {
        });
    }
}
