/*
 * Runs PostgreSQL command-line tools (dropdb, createdb, pg_dump, psql, pg_ctl, pg_basebackup,
 * initdb, pg_rewind) as child processes and edits the server's postgresql.conf, pg_hba.conf and
 * ssl.conf files. Tool location, port, database, credentials and data directory all come from the
 * DbToolsConfig given to the constructor. Most tools run through invoke, which passes the password
 * through the environment and turns the exit code into a boolean. pg_ctl and Windows service
 * commands run through RuntimeExecUtil and may throw RuntimeExecException instead. Configuration
 * edits that append lines trigger a pg_ctl reload only when a line was actually added.
 */
package com.meldavik.vms.db.jpa.pgsql;

import com.google.common.base.Preconditions;
import com.meldavik.vms.util.SleepUtil;
import com.meldavik.vms.util.services.ServiceException;
import com.meldavik.vms.util.services.ServiceStatusEnum;
import com.meldavik.vms.util.services.WindowsServicesUtil;
import com.meldavik.vms.util.threading.RuntimeExecException;
import com.meldavik.vms.util.threading.RuntimeExecUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper around various dbcommands.
 *
 */
public class DbCommands {
    private static final Logger LOG = LoggerFactory.getLogger(DbCommands.class);


    private DbToolsConfig cfg;
    /**
     * Role used by dropdb, createdb, the psql restore and pg_rewind; pg_dump runs as the
     * configured application user instead.
     */
    private String superuser = "postgres";
    private final String utilsPath;
    private WindowsServicesUtil servicesUtil;

    public DbCommands(DbToolsConfig cfg) {
        this.cfg = cfg;
        // Points at a "utils" directory beside the working directory, with a trailing slash so
        // script names can be appended; a working directory of /opt/app/bin gives /opt/app/utils/.
        this.utilsPath = Paths.get(System.getProperty("user.dir")).resolveSibling("utils").toString()
                + "/";
        // Only consulted on non-Linux hosts, to read the service status after a stop.
        this.servicesUtil = new WindowsServicesUtil("");
    }

    public boolean dropDb() {
        LOG.debug("Dropping db");
        return invoke(cfg.getBinPath() + "dropdb",
                "-U", superuser,
                "-p", cfg.getPort(),
                cfg.getDatabase());
    }

    public boolean dumpDb(Path outputLocation) {
        LOG.debug("Dumping db");
        Preconditions.checkArgument(outputLocation.getParent().toFile().exists(), "Parent directory must exist");
        // --no-password keeps pg_dump from prompting, so bad credentials fail the command instead
        // of waiting for input.
        return invoke(cfg.getBinPath() + "pg_dump", "--no-password",
                "-U", cfg.getUser(),
                "-p", cfg.getPort(),
                "-f", outputLocation, cfg.getDatabase());
    }

    public boolean createDb() {
        LOG.debug("Creating db");
        // Creates the database as the superuser but makes the configured application user its
        // owner.
        return invoke(cfg.getBinPath() + "createdb",
                "-U", superuser,
                "-O", cfg.getUser(),
                "-p", cfg.getPort(),
                cfg.getDatabase());
    }

    public boolean restoreDumpFile(Path backupLocation) {
        LOG.debug("Restoring DB");
        // Both checks throw IllegalArgumentException before any process starts: the file must
        // exist and its name must end in ".sql".
        Preconditions.checkArgument(backupLocation.toFile().exists(), "Backup file %s does not exist", backupLocation);
        Preconditions.checkArgument(backupLocation.toString().endsWith(".sql"), "Backup must be a sql file!");
        return invoke(cfg.getBinPath() + "psql",
                "-U", superuser,
                "-p", cfg.getPort(),
                "-d", cfg.getDatabase(),
                "-f", backupLocation);
    }

    /**
     * Constant names are lower case so that name() yields the pg_ctl subcommand verbatim, e.g.
     * stop gives "pg_ctl stop".
     */
    private enum PgCtlCommand {
        reload, promote, start, stop
    }
    /**
     * Unlike invoke, this sets up no password file or SSL variables; pg_ctl acts only on the data
     * directory given by -D.
     */
    private void pgControl(PgCtlCommand command) throws RuntimeExecException {
        String output = RuntimeExecUtil.execute(Arrays.asList(
                cfg.getBinPath() + "pg_ctl",
                command.name(),
                "-D", cfg.getDataPath()
        ), false);
        LOG.info("Ouput of pg_ctl {} was {}", command, output);
    }

    public void stopService() throws RuntimeExecException, ServiceException {
        if (SystemUtils.IS_OS_LINUX) {
            pgControl(PgCtlCommand.stop);
        } else {
            List<String> cmd = Arrays.asList("net", "stop", cfg.getServiceName());
            LOG.info("Stop service output {}", RuntimeExecUtil.execute(cmd, true));
            // Retries once: if the service is not reported stopped after the first "net stop", the
            // method waits 5 seconds, repeats the command and returns without checking again.
            if (servicesUtil.getStatus(cfg.getServiceName()) != ServiceStatusEnum.stopped) {
                LOG.warn("Service still running... waiting 5 seconds to try again");
                SleepUtil.sleepForSeconds(5);
                LOG.info("Stop service output {}", RuntimeExecUtil.execute(cmd, true));
            }
        }
    }

    public void startService() throws RuntimeExecException {
        if (SystemUtils.IS_OS_LINUX) {
            pgControl(PgCtlCommand.start);
        } else {
            List<String> cmd = Arrays.asList("net", "start", cfg.getServiceName());
            LOG.info("Start service output {}", RuntimeExecUtil.execute(cmd, false));
        }
    }

    public void promote() throws RuntimeExecException {
        pgControl(PgCtlCommand.promote);
    }

    public boolean isSlave() {
        // A recovery.conf file in the data directory marks this node as a standby; its absence
        // makes isMaster true.
        return Paths.get(cfg.getDataPath()).resolve("recovery.conf").toFile().exists();
    }

    public boolean isMaster() {
        return !isSlave();
    }

    public boolean baseBackup(String currentPrimary, Path directoryToBaseInto) {
        // Copies the cluster from currentPrimary into the given directory as the repl role on this
        // node's port, streaming WAL alongside; -w forbids prompting, so the password comes from
        // PGPASSWORD set in invoke.
        return invoke(
                cfg.getBinPath() + "pg_basebackup",
                "--wal-method=stream",
                "-w",
                "-D", directoryToBaseInto,
                "-U", "repl",
                "-p", cfg.getPort(),
                "-h", currentPrimary);
    }

    public boolean reinitDatabase() {
        LOG.warn("Reinitializing database!");
        if (SystemUtils.IS_OS_LINUX) {
            // Recreates the cluster with data checksums (-k), superuser postgres and trust
            // authentication.
            boolean ret = invoke(
                    cfg.getBinPath() + "initdb",
                    "-D", cfg.getDataPath(),
                    "-k",
                    "-U", "postgres",
                    "-A", "trust");
            // True only when initdb succeeded and at least one line was newly appended; if
            // postgresql.conf already holds both lines exactly, the result is false.
            return ret && appendMissingOptionsToConf(
                    Paths.get(cfg.getDataPath(), "postgresql.conf"),
                    String.format("port = %d", cfg.getPort()),
                    "unix_socket_directories = '/tmp'");
        } else {
            // On other systems a batch script from the utils directory does the work; the phrase
            // is passed to it as a single argument.
            return invoke(utilsPath + "reinitDb.bat", "yes we really want to");
        }
    }

    /**
     * Appends each given line that is not already present as an exact whole line. Returns true
     * only when something was written; returns false when every line exists or when any exception
     * occurs, since all are swallowed. Callers use the result to decide whether to reload.
     */
    private boolean appendMissingOptionsToConf(Path confFile, String...lines) {
        try {
            List<String> existing = Files.readAllLines(confFile, StandardCharsets.UTF_8);
            // Matching is exact string equality, so a line differing only in spacing, or a
            // commented-out copy, still counts as missing.
            Set<String> linesToAdd = Arrays.stream(lines)
                    .filter(l -> !existing.contains(l))
                    .collect(Collectors.toSet());
            if (linesToAdd.isEmpty()) {
                return false;
            }
            Files.write(confFile, linesToAdd, StandardCharsets.UTF_8,
                    StandardOpenOption.WRITE,
                    StandardOpenOption.APPEND);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Runs a command given as objects (each turned into a string, so Paths and ints can be passed
     * directly) and returns true only on exit code 0. Interrupts and I/O errors become
     * RuntimeException, not false.
     */
    protected boolean invoke(Object... command) {
        List<String> args = Stream.of(command)
                .map(Object::toString)
                .collect(Collectors.toList());
        // The password file gets a random UUID name inside the backup directory, which must exist
        // for the write to succeed.
        Path pgpass = cfg.getBackupPath().resolve(UUID.randomUUID().toString());
        try {
            LOG.debug("Invoking command : {}", args);

            ProcessBuilder pbuilder = new ProcessBuilder(args).redirectErrorStream(true);

            // Authenticate using legacy username/password or SSL depending on command
            Map<String, String> environment = pbuilder.environment();
            // The test looks at the executable path in the first element, so pg_basebackup
            // receives the password as PGPASSWORD and no file is written.
            if (command[0].toString().contains("pg_basebackup")) {

                environment.put("PGPASSWORD", cfg.getPassword());

            } else {

                // escape the password for the pgpass file format
                String passEscaped = cfg.getPassword().replace("\\", "\\\\").replace(":", "\\:");
                // Backslashes are escaped before colons; the other order would double the
                // backslash just added before each colon. A password a:b\c becomes a\:b\\c, giving
                // *:*:*:*:a\:b\\c, which matches any host, port, database and user.
                String pgpassContents = String.format("*:*:*:*:%s", passEscaped);

                Files.write(pgpass, pgpassContents.getBytes(StandardCharsets.UTF_8));
                if (SystemUtils.IS_OS_LINUX) {
                    // Linux postgres ignores the password file unless its permissions are locked down.
                    Files.setPosixFilePermissions(pgpass, Collections.singleton(PosixFilePermission.OWNER_READ));
                }
                environment.put("PGPASSFILE", pgpass.toString());
            }

            // With SSL configured, every tool checks the server certificate against the root
            // certificate and presents the client certificate and key.
            cfg.getSslConfig().ifPresent(ssl -> {
                environment.put("PGSSLMODE", "verify-ca");
                environment.put("PGSSLCERT", ssl.getClientCert().toString());
                environment.put("PGSSLKEY", ssl.getClientKey().toString());
                environment.put("PGSSLROOTCERT", ssl.getRootCert().toString());
            });

            Process p = pbuilder.start();

            // Read the output of the process
            BufferedReader stdout =
                    new BufferedReader(new InputStreamReader(p.getInputStream()));
            StringBuilder totalOutput = new StringBuilder();
            String output;
            // stderr is merged into this stream, and it is read to the end before waitFor so a
            // full output pipe cannot leave the child blocked.
            while ((output = stdout.readLine()) != null) {
                LOG.debug("Command output: {}", output);
                totalOutput.append('\n').append(output);
            }

            if (p.waitFor() == 0) {
                return true;
            } else {
                LOG.warn("Process failed with {}: {}", p.exitValue(), totalOutput.toString());
                return false;
            }
        } catch (InterruptedException e) {
            LOG.error("Command invocation {} was interrupted {}", args, e.toString());
            // Restores the interrupt flag before rethrowing so callers can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            // Runs on success and failure alike, so the password file does not outlive the call;
            // it is harmless when no file was written.
            FileUtils.deleteQuietly(pgpass.toFile());
        }
    }

    /**
     * Replaces pg_hba.conf entirely with md5 password logins over local sockets (Linux only) and
     * loopback addresses, plus SSL-only entries that require a client certificate for the repl
     * replication role, the postgres superuser and the application user on its database.
     */
    private void allowSslConnectionsWithTrustedCert() throws Exception {

        Path hbaConf = Paths.get(cfg.getDataPath(), "pg_hba.conf");

        StringWriter stringWriter = new StringWriter();
        PrintWriter writer = new PrintWriter(stringWriter);
        // <connection-type> <database> <user> <address> <authentication-method> <options>
        writer.println("# TYPE   DATABASE   USER   ADDRESS   METHOD");
        // allow normal IPC connections on linux
        if (SystemUtils.IS_OS_LINUX) {
            writer.println("local all all md5");
        }
        // allow normal connections to localhost
        writer.println("host all all 127.0.0.1/32 md5");
        // allow normal connections to v6 localhost
        writer.println("host all all ::1/128 md5");
        // allow ssl clients to connect for different purposes
        writer.println("hostssl replication repl all md5 clientcert=1"); // repl for replication
        writer.println("hostssl all postgres all md5 clientcert=1"); // postgres for pg_rewind
        // Built from the configuration, e.g. database db1 and user app1 give "hostssl db1 app1 all
        // md5 clientcert=1".
        writer.printf("hostssl %s %s all md5 clientcert=1%n", cfg.getDatabase(), cfg.getUser()); // user for application connection
        String newContent = stringWriter.toString();

        // replace the existing file content with the new content
        Files.write(hbaConf, newContent.getBytes(StandardCharsets.UTF_8));
    }

    public void ensurePgRewindHasAccess() throws Exception {
        // Adds the superuser SSL entry used by pg_rewind and reloads only when the line was
        // missing, so repeated calls cause no reload.
        if (appendMissingOptionsToConf(
                Paths.get(cfg.getDataPath(), "pg_hba.conf"),
                "hostssl all postgres all md5 clientcert=1")) {
            pgControl(PgCtlCommand.reload);
        }
    }

    public void ensureDbLogsOutsideDataDirectory() {
        if (SystemUtils.IS_OS_LINUX) {
            return;
        }
        Path desiredLogPath = com.meldavik.vms.util.platform.SystemUtils.getApplicationDataPath()
                .toAbsolutePath()
                .resolve("logs");
        // Backslashes become forward slashes inside the quoted value, so C:\data\logs is written
        // as log_directory = 'C:/data/logs'.
        if (appendMissingOptionsToConf(
                Paths.get(cfg.getDataPath(), "postgresql.conf"),
                String.format("log_directory = '%s'", desiredLogPath.toString().replace('\\', '/'))
            )) {
            try {
                // A failed reload is only logged; the appended setting stays in the file for a
                // later reload or restart.
                pgControl(PgCtlCommand.reload);
            } catch (Exception ex) {
                LOG.warn("Failed to reload after configuring postgres to log to {}", desiredLogPath);
            }
        }
    }





    /**
     * Enables SSL in three steps: include ssl.conf from postgresql.conf, rewrite pg_hba.conf, then
     * write ssl.conf. Any failure is logged and swallowed, earlier steps stay in place, and no
     * reload is issued here.
     */
    public void enableSslConfiguration(Path rootCert, Path serverCert, Path serverKey) {
        try {

            // include_if_exists lets postgresql.conf load even before ssl.conf has been written.
            appendMissingOptionsToConf(
                    Paths.get(cfg.getDataPath(), "postgresql.conf"),
                    "include_if_exists = 'ssl.conf'");

            allowSslConnectionsWithTrustedCert();

            Path sslConf = Paths.get(cfg.getDataPath()).resolve("ssl.conf");
            // newBufferedWriter truncates an existing ssl.conf, so these settings replace earlier
            // ones instead of accumulating.
            try (BufferedWriter writer = Files.newBufferedWriter(sslConf, StandardCharsets.UTF_8);
                    PrintWriter printer = new PrintWriter(writer)) {
                // enable ssl on this server with the supplied root cert, server cert and private key
                printer.println("ssl = on");
                // replaceAll takes a regex, so "\\\\" matches a single backslash; each path is
                // written absolute with forward slashes.
                printer.printf("ssl_ca_file = '%s'%n", rootCert.toAbsolutePath().toString().replaceAll("\\\\", "/"));
                printer.printf("ssl_cert_file = '%s'%n", serverCert.toAbsolutePath().toString().replaceAll("\\\\", "/"));
                printer.printf("ssl_key_file = '%s'%n", serverKey.toAbsolutePath().toString().replaceAll("\\\\", "/"));
            }
        } catch (Exception ex) {
            LOG.warn("Failed to write SSL configuration", ex);
        }
    }

    /**
     * Windows only: when postmaster.pid remains in the data directory, force-kills the process
     * whose id is on its first line, then deletes the file.
     */
    public void killRunawayPostmasterIfNecessary() throws IOException, RuntimeExecException {
        if (SystemUtils.IS_OS_LINUX) {
            return;
        }

        // only applies to Windows
        Path postmasterPidPath = Paths.get(cfg.getDataPath()).resolve("postmaster.pid");
        if (!Files.exists(postmasterPidPath)) {
            return;
        }
        // extract the pid
        final String postmasterPid;
        try (Stream<String> lines = Files.lines(postmasterPidPath)) {
            // An empty pid file yields null, handled just below.
            postmasterPid = lines.findFirst().orElse(null);
        }
        if (postmasterPid == null) {
            LOG.warn("Postmaster pid file {} unexpectedly contains no PID", postmasterPidPath);
            return;
        }
        LOG.info("Killing runaway postmaster process {}", postmasterPid);
        try {
            // /F forces termination; a failure is only logged and the pid file is still deleted.
            List<String> cmd = Arrays.asList("taskkill", "/F", "/PID", postmasterPid);
            RuntimeExecUtil.execute(cmd, false);
            LOG.info("Runaway postmaster process killed");
        } catch (Exception ex) {
            LOG.warn("Failed to kill postmaster", ex);
        }

        // regardless of whether we succesfully killed the process or not, nuke the pid file
        // if it is still there
        Files.deleteIfExists(postmasterPidPath);
    }


    public boolean rewind(String leader) {

        // Resyncs the local data directory from the leader, connecting as the superuser on this
        // node's port; the password comes from the file invoke writes.
        return invoke(
                cfg.getBinPath() + "pg_rewind",
                "-D", cfg.getDataPath(),
                String.format("--source-server=host=%s port=%d user=%s",
                        leader, cfg.getPort(), superuser)
        );
    }
}
