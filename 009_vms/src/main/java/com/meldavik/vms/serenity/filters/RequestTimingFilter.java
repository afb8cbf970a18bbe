/*
 * Times each JAX-RS request on its thread and logs the duration at a level chosen by how many step
 * sizes it took. The request filter starts a per-thread stopwatch, and the response filter reads
 * the elapsed time, logs it and clears the thread-local. start registers the stepsize shell
 * command and stop runs the returned handle.
 */
package com.meldavik.vms.serenity.filters;

import com.google.common.base.Stopwatch;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.util.shell.CommandHandlerUtil;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.TimeUnit;

import javax.annotation.Priority;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;

import org.apache.felix.service.command.Descriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Priority(10)
@Component(service = RestSingleton.class)
public class RequestTimingFilter implements RestSingleton, ContainerRequestFilter, ContainerResponseFilter {

    private static final Logger LOG = LoggerFactory.getLogger(RequestTimingFilter.class);
    /**
     * Calling get starts a new stopwatch when the thread holds none, so a request's timing begins
     * at the first get on its thread.
     */
    private static final ThreadLocal<Stopwatch> tlLog = ThreadLocal.withInitial(Stopwatch::createStarted);

    /**
     * Milliseconds per log-level band, changeable at runtime through the stepsize command.
     */
    private int stepSize = 400;
    private Runnable cmds;

    @Activate
    public void start() {
        // The returned Runnable is kept so stop can run it.
        cmds = CommandHandlerUtil.registerHandler(this, "log", "stepsize");
    }

    @Deactivate
    public void stop() {
        cmds.run();
    }

    @Override
    public void filter(ContainerRequestContext req, ContainerResponseContext resp) throws IOException {
        long elapsed = tlLog.get().elapsed(TimeUnit.MILLISECONDS);
        //not pretty but this handles the step size
        getLogger((int)elapsed).log("{} [{}] took {}ms on {}",
                req.getMethod(), resp.getStatus(), elapsed, req.getUriInfo().getRequestUri());
        // Removing the stopwatch lets the next request on this thread start a fresh one instead of
        // adding to this request's time.
        tlLog.remove();
    }

    @FunctionalInterface
    private interface LogFn {
        void log(String format, String method, int status, long elapsed, URI uri);
    }

    private LogFn getLogger(int elapsed) {
        // Integer division picks the band; with the step size of 400, 1300ms gives 3 and logs at
        // info, while 4000ms gives 10 and logs at error.
        switch(elapsed/stepSize) {
            case 0:
                return LOG::trace;
            case 1:
            case 2:
                return LOG::debug;
            case 3:
            case 4:
            case 5:
                return LOG::info;
            case 6:
            case 7:
            case 8:
            case 9:
                return LOG::warn;
            default:
                return LOG::error;
        }
    }

    @Override
    public void filter(ContainerRequestContext requestCtx) throws IOException {
        // Only creates and starts this thread's stopwatch; the value is not needed here.
        tlLog.get();
    }

    @Descriptor("Changes the step size for the request timing filter")
    public void stepsize(int stepsize) {
        this.stepSize = stepsize;
    }
}
