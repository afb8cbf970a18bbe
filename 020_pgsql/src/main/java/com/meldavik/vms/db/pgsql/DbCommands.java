/*
 * Wraps the PostgreSQL command-line tools and a reinit script as boolean calls, building each
 * command line from DbToolsConfig and running it through invoke. invoke writes a throwaway
 * password file that the tool finds through PGPASSFILE, logs the merged output, and reports
 * success as exit code 0. Drop, create and restore run as the postgres superuser, while dump
 * connects as the configured user.
 */
package com.meldavik.vms.db.pgsql;

import com.google.common.base.Preconditions;
import com.google.common.io.Files;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbCommands {

    private final static Logger LOG = LoggerFactory.getLogger(DbCommands.class);
    private DbToolsConfig cfg;
    private String superuser = "postgres";
    private final String utilsPath;

    public DbCommands(DbToolsConfig cfg) {
        this.cfg = cfg;
        // Resolves a utils directory beside the working directory, so a process started in
        // /opt/app/bin uses /opt/app/utils/, with a trailing slash for appending script names.
        utilsPath = Paths.get(System.getProperty("user.dir")).resolveSibling("utils").toString()+ "/";
    }

    public boolean dropDb() {
        LOG.debug("Dropping db");
        // getBinPath is concatenated directly with the tool name, so it must end with a separator.
        return invoke(cfg.getBinPath() + "dropdb",  "-U", superuser, "-p", cfg.getPort(), cfg.getDatabase());
    }

    public boolean dumpDb(Path outputLocation) {
        LOG.debug("Dumping db");
        // outputLocation needs a parent directory that already exists; pg_dump is not asked to
        // create it.
        Preconditions.checkArgument(outputLocation.getParent().toFile().exists(), "Parent directory must exist");
        return invoke(cfg.getBinPath() + "pg_dump", "--no-password",
            "-U", cfg.getUser(),
            "-p", cfg.getPort(),
            "-f", outputLocation, cfg.getDatabase());
    }

    public boolean createDb() {
        LOG.debug("Creating db");
        // The database is created by the superuser but owned by the configured user, the same user
        // pg_dump connects as.
        return invoke(cfg.getBinPath() + "createdb",
                "-U", superuser,
                "-O", cfg.getUser(),
                "-p", cfg.getPort(),
                cfg.getDatabase());
    }

    public boolean restoreDumpFile(Path backupLocation) {
        LOG.debug("Restoring DB");
        // Only existing files ending in .sql pass, matching names from getNewBackupFilename; a
        // failed check throws IllegalArgumentException before any process starts.
        Preconditions.checkArgument(backupLocation.toFile().exists(), "Backup file %s does not exist", backupLocation);
        Preconditions.checkArgument(backupLocation.toString().endsWith(".sql"), "Backup must be a sql file!");

        return invoke(cfg.getBinPath() + "psql",
                "-U", superuser,
                "-p", cfg.getPort(),
                "-d", cfg.getDatabase(),
                "-f", backupLocation);
    }

    public boolean reinitDatabase() {
        LOG.warn("Reinitializing database!");
        // Passes a fixed confirmation argument to the script; the password file handling in invoke
        // still applies.
        return invoke(utilsPath + "reinitDb.bat", "yes we really want to");
    }

    private boolean invoke(Object... command) {
        // Each argument is converted with toString, so Path and int values can be passed directly.
        List<String> args = Stream.of(command).map(Object::toString).collect(Collectors.toList());
        // A fresh random name in the backup directory gives each call its own password file.
        Path pgpass = cfg.getBackupPath().resolve(UUID.randomUUID().toString());
        File pgpassFile = pgpass.toFile();

        try {
            // according to the postgres doc, colons and backslashes have to be escaped in a pgpass file
            String passEscaped = cfg.getPassword().replace("\\","\\\\").replace(":","\\:");
            // Wildcards for host, port, database and user make the single line match any
            // connection the tool makes.
            String pgpassContents = String.format("*:*:*:*:%s", passEscaped);

            // On POSIX file systems the file is created owner-only before the password is written;
            // elsewhere Files.write creates it with default permissions.
            if (pgpass.getFileSystem().supportedFileAttributeViews().contains("posix")) {
                java.nio.file.Files.createFile(pgpass,
                        PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
            }
            Files.write(pgpassContents.getBytes(StandardCharsets.UTF_8), pgpassFile);

            LOG.debug("Invoking command : {}", args);
            // Merging stderr into stdout lets one reader drain all output, so the child cannot
            // block on a full pipe before waitFor.
            ProcessBuilder pbuilder = new ProcessBuilder(args).redirectErrorStream(true);
            pbuilder.environment().put("PGPASSFILE", pgpass.toString());
            Process p = pbuilder.start();

            BufferedReader stdout = new BufferedReader(new InputStreamReader(p.getInputStream()));

            String output;
            while ((output = stdout.readLine()) != null) {
                LOG.debug("Command output: {}", output);
            }

            // The loop above reads until end of output, so waitFor here mostly just collects the
            // exit status.
            if (p.waitFor() == 0) {
                return true;
            }
            LOG.warn("Process failed with {}: {}", p.exitValue(), IOUtils.toString(p.getErrorStream(), StandardCharsets.UTF_8));
        } catch (InterruptedException e) {
            LOG.error("Command invocation {} was interrupted {}", args, e.toString());
            // Restores the interrupt flag before rethrowing unchecked, since callers only expect a
            // boolean.
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            // Runs on every exit path, including exceptions, so the password file is removed after
            // each command.
            FileUtils.deleteQuietly(pgpassFile);
        }

        return false;
    }
}
