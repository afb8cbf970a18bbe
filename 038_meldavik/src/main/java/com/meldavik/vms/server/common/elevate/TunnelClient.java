/*
 * Keeps one external tunnel process running while the client is started, this node holds
 * leadership and the current connection is CONNECTED, and stops it otherwise. Every trigger,
 * whether the 30-second scheduled task, start, a leadership change, a config-modified event or the
 * tunnel process exiting, only signals the signal thread, which runs checkTunnelStatus. That check
 * either destroys the process or hands startTunnel to a single-thread executor, which fetches
 * tunnel details from the remote side, launches the process and blocks until it ends. The started
 * flag, leader flag and process handle are shared across these threads.
 */
package com.meldavik.vms.server.common.elevate;

import com.google.common.util.concurrent.Service;
import com.google.inject.Inject;
import com.meldavik.vms.business.api.HttpConfig;
import com.meldavik.vms.business.api.InterfaceConfig;
import com.meldavik.vms.cluster.api.Cluster;
import com.meldavik.vms.cluster.api.ClusterLeaderTask;
import com.meldavik.vms.cluster.api.LeaderAware;
import com.meldavik.vms.configuration.api.ConfigStore;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.serenity.types.ChiselTunnel;
import com.meldavik.vms.serenity.types.ConnectionStatusEnum;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.threading.RunnableWithCatch;
import com.meldavik.vms.util.threading.SignalThread;
import com.meldavik.vms.vxs.api.event.SerenityEventNotifier;
import com.meldavik.vms.vxs.db.types.EventInfo;
import com.meldavik.vms.vxs.db.types.VxConnectionConfigInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class TunnelClient implements SerenityEventNotifier {
    private static final Logger LOG = LoggerFactory.getLogger(TunnelClient.class);
    /**
     * Period of the scheduled task; each run only signals a status check.
     */
    private static final int TASK_INTERVAL = 30;
    private static final TimeUnit TASK_INTERVAL_UNIT = TimeUnit.SECONDS;

    private final ElevateClientFactory elevateClientFactory;
    private final CurrentVxConnectionConfig currentConfig;
    private final InterfaceConfig interfaceConfig;
    private final HttpConfig httpConfig;
    /**
     * Set by start and cleared by stop; both the status check and startTunnel read it to decide
     * whether a tunnel may run.
     */
    private final AtomicBoolean isStarted = new AtomicBoolean(false);
    private final ClusterLeaderTask leaderTask;
    /**
     * Created with the client, so its signal thread is running before start() is called; checks
     * that run earlier stop any tunnel because the started flag is still false.
     */
    private final TunnelStatusCheckTask statusCheckTask = new TunnelStatusCheckTask();
    private final TunnelClientConfig tunnelClientConfig;

    @Inject
    public TunnelClient(Cluster cluster,
                        ElevateClientFactory elevateClientFactory,
                        CurrentVxConnectionConfig currentConfig,
                        InterfaceConfig interfaceConfig,
                        HttpConfig httpConfig,
                        ConfigStore configStore) {
        this.elevateClientFactory = elevateClientFactory;
        this.currentConfig = currentConfig;
        this.interfaceConfig = interfaceConfig;
        this.httpConfig = httpConfig;
        // The same statusCheckTask instance is scheduled here; the leader flag it checks changes
        // only through its LeaderAware callbacks.
        this.leaderTask = cluster.scheduleLeaderTask(TunnelClient.class.getName(), statusCheckTask, TASK_INTERVAL, TASK_INTERVAL_UNIT);

        // Falls back to a default config with an empty bin path and verbose output off.
        this.tunnelClientConfig = configStore.getConfig(TunnelClientConfig.class.getName(),
                TunnelClientConfig.builder().build(), true);
    }

    @Activate
    public void start() {
        // A repeated start only logs and returns.
        if (isStarted.get()) {
            LOG.debug("Tunnel client already started");
            return;
        }

        LOG.info("Starting tunnel client daemon");
        isStarted.set(true);
        // Immediately check the tunnel status
        statusCheckTask.signalThread.signal();
    }

    /**
     * Clears the started flag first, so stopping the check task stops the tunnel. Because the
     * signal thread has already been stopped, the last signal may never run.
     */
    @Deactivate
    public void stop() {
        isStarted.set(false);
        LOG.debug("Stopped tunnel client daemon");
        Suppressor.start()
                .conditionallyDoSuppressed(leaderTask != null, () -> leaderTask.close())
                .doSuppressed(statusCheckTask.stopAsync()::awaitTerminated)
                .suppress();

        statusCheckTask.signalThread.signal();
    }

    /**
     * Only ADMIN_CONFIG_VX_CONNECTION_MODIFIED events, compared by their string form, trigger a
     * status check; all others are ignored.
     */
    public void notify(EventInfo event) {
        if (!event.getSituationType().equals(InternalSituationTypeEnum.ADMIN_CONFIG_VX_CONNECTION_MODIFIED.toString())) {
            return;
        }

        LOG.debug("Got config modified event");
        statusCheckTask.signalThread.signal();
    }

    public void waitForStatusCheck(long time, TimeUnit unit) throws InterruptedException, TimeoutException {
        statusCheckTask.signalThread.waitForCompletion(time, unit);
    }

    /**
     * Its checks run on the signal thread and the tunnel itself on tunnelExecutor, which is why
     * the process handle is volatile and the flags are atomic.
     */
    class TunnelStatusCheckTask implements Runnable, LeaderAware {
        private final SignalThread signalThread = new SignalThread(TunnelStatusCheckTask.class.getName(), this::checkTunnelStatus);
        private final AtomicBoolean isLeader = new AtomicBoolean(false);
        /**
         * One thread means at most one startTunnel runs at a time, and it stays busy for the whole
         * life of a tunnel process.
         */
        private final ExecutorService tunnelExecutor = Executors.newSingleThreadExecutor();
        private volatile Process tunnelProcess;

        TunnelStatusCheckTask() {
            signalThread.startAsync();
        }

        @Override
        public void run() {
            // A scheduled run does no work itself; it only queues a check on the signal thread.
            signalThread.signal();
        }

        @Override
        public void onBecomingLeader() {
            isLeader.set(true);
            signalThread.signal();
        }

        @Override
        public void onLosingLeader() {
            isLeader.set(false);
            signalThread.signal();
        }

        /**
         * Order: signal once more, interrupt the executor thread (a startTunnel blocked in waitFor
         * then throws InterruptedException), destroy the current process, then stop the signal
         * thread and return its Service for the caller to wait on.
         */
        Service stopAsync() {
            signalThread.signal();
            tunnelExecutor.shutdownNow();
            stopTunnel();
            return signalThread.stopAsync();
        }


        private void checkTunnelStatus() {
            LOG.debug("Tunnel status check: started={} leader={} config={}", isStarted.get(), isLeader.get(), currentConfig.getConfig().getStatus());

            // Should the tunnel be running on this node?
            if (!isStarted.get() || !isLeader.get() || currentConfig.getConfig().getStatus() != ConnectionStatusEnum.CONNECTED) {
                stopTunnel();
                return;
            }

            // Start the tunnel unless its process is still alive
            if (tunnelProcess == null || !tunnelProcess.isAlive()) {
                tunnelExecutor.execute((RunnableWithCatch) this::startTunnel);
            }
        }

        private void startTunnel() {
            // A fresh client per start picks up the current host and token.
            ElevateClient elevateClient = elevateClientFactory.get();

            // Null when there is no current config, no remote connection id, or the tunnel request
            // failed; each case only logs and returns, and a later check tries again.
            ChiselTunnel chiselTunnel = currentConfig.get()
                    .flatMap(VxConnectionConfigInfo::getRemoteVxConnectionId)
                    .flatMap(elevateClient::requestTunnel)
                    .orElse(null);

            if (chiselTunnel == null) {
                LOG.warn("Could not find remote tunnel.");
                return;
            }

            final String remote = buildRemoteString(chiselTunnel);
            final ArrayList<String> args = new ArrayList<>();

            LOG.info("Starting tunnel to {} with {}", chiselTunnel.getUrl(), remote);
            // The bin path is prefixed as is, so it must end with a separator; e.g. "/opt/tunnel/"
            // gives "/opt/tunnel/chisel", while the default empty path runs "chisel" looked up on
            // the PATH.
            args.add(tunnelClientConfig.getBinPath() + "chisel"); // path to the process
            args.add("client"); // 'client' mode
            if (tunnelClientConfig.isVerboseOutput()) { // add verbose flag
                args.add("-v");
            }
            chiselTunnel.getFingerprint().ifPresent(fingerprint -> {
                args.add("--fingerprint"); // fingerprint of the remote host
                args.add(fingerprint);
            });
            args.add("--watch-parent"); // use parent process so we can be managed by java
            args.add("--max-retry-count");
            args.add("5");
            args.add(chiselTunnel.getUrl().toString()); // remote host to connect to
            args.add(remote); // setup our local ports to be remote

            ProcessBuilder builder = new ProcessBuilder(args);
            // The client reads its credentials from AUTH when no --auth is given, so they stay out
            // of the process argument list.
            chiselTunnel.getCredential().ifPresent(credential -> builder.environment().put("AUTH", credential.toString()));
            builder.redirectErrorStream(true); // redirect stdout and stderr to same place

            try {
                tunnelProcess = builder.start();
                // stop may have run while the process was starting; destroying it here keeps a
                // stopped client from leaving a tunnel running.
                if (!isStarted.get()) {
                    tunnelProcess.destroy();
                }
                // Signal chiselTunnel is closed so we can start a new one
                tunnelProcess.onExit().thenApply(p -> {
                    signalThread.signal();
                    return p;
                });
                // Reads the merged output until the process closes it, so this thread is held here
                // for the tunnel's lifetime before waitFor is reached.
                writeOutputToLog(tunnelProcess);
                final int result = tunnelProcess.waitFor();
                if (result == 0) {
                    LOG.debug("Process exited normally");
                } else {
                    LOG.warn("Process failed with {}", tunnelProcess.exitValue());
                }

            } catch (InterruptedException e) {
                // The interrupt flag is restored before rethrowing, so the executor thread still
                // sees it.
                LOG.error("Tunnel process was interrupted {}", e.toString());
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Destroys the last started process, if there is one; destroying a process that has
         * already exited does nothing further.
         */
        private void stopTunnel() {
            LOG.debug("Stopping tunnel");
            Suppressor.start()
                    .conditionallyDoSuppressed(tunnelProcess != null, () -> tunnelProcess.destroy())
                    .finish();
        }

        private String buildRemoteString(ChiselTunnel chiselTunnel) {
            StringBuilder builder = new StringBuilder("R:");
            chiselTunnel.getReservedIp().ifPresent(i -> builder.append(i).append(":"));
            builder.append(chiselTunnel.getReservedPort())
                    .append(":")
                    .append(interfaceConfig.getConfiguredOrDefaultAddress())
                    .append(":")
                    .append(httpConfig.getHttpsPort());
            return builder.toString();
        }
    }

    /**
     * Logs each output line at debug level until the stream ends; a null or already exited process
     * is skipped.
     */
    private static void writeOutputToLog(Process process) throws IOException {
        if (process == null || !process.isAlive()) {
            LOG.debug("Not writing output to log file {} {}", process, process == null ? false : process.isAlive());
            return;
        }

        LOG.debug("Watching stdout for {}", process.pid());
        final BufferedReader stdout = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String output;
        while ((output = stdout.readLine()) != null) {
            LOG.debug("Command output: {}", output);
        }
    }
}
