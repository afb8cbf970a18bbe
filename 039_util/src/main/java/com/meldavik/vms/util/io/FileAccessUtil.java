package com.meldavik.vms.util.io;

import com.meldavik.vms.util.platform.SystemUtils;
import com.meldavik.vms.util.smb.LocalOrRemoteFile;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens files and checks directories described by {@link FileAccessParameters}, local or on a
 * network share.
 */
public class FileAccessUtil {

    private static final Logger LOG = LoggerFactory.getLogger(FileAccessUtil.class);

    private FileAccessUtil() {
    }

    /**
     * The file at path, reached with the credentials and settings of parameters.
     */
    public static LocalOrRemoteFile getFile(String path, FileAccessParameters parameters) {
        return getFile(path, parameters, -1);
    }

    /**
     * As {@link #getFile(String, FileAccessParameters)}; a timeout of zero or more replaces the
     * one in parameters, a negative one keeps it.
     */
    public static LocalOrRemoteFile getFile(String path, FileAccessParameters parameters, int timeoutInSeconds) {
        FileAccessParameters.Builder builder = FileAccessParameters.builder(parameters).path(path);
        if (timeoutInSeconds >= 0) {
            builder.timeout(timeoutInSeconds);
        }
        return new LocalOrRemoteFile(builder.build());
    }

    /**
     * Checks that the directory of parameters can be used: it is created when missing, and a test
     * file is created in it and deleted again. A share path given without a user name is tried
     * both through the operating system and through an anonymous SMB session, starting with the
     * way parameters name; the result says which one worked. When neither works the result refers
     * to the directory as parameters name it and carries the first failure. Off Windows such a
     * share is only tried anonymously.
     */
    public static FileAccessProbeResult probeAccess(FileAccessParameters parameters) {
        if (isShareWithoutUser(parameters) && !SystemUtils.IS_WINDOWS) {
            // Only Windows reaches a share through a path of its own; elsewhere "//server/share"
            // would be taken for a local directory, so the share is only tried over SMB.
            return probe(FileAccessParameters.builder(parameters).useSmb4jAnonymously(true).build());
        }
        FileAccessProbeResult result = probe(parameters);
        if (result.isAvailable() || !isShareWithoutUser(parameters)) {
            return result;
        }

        FileAccessParameters other = FileAccessParameters.builder(parameters)
                .useSmb4jAnonymously(!parameters.isUseSmb4jAnonymously())
                .build();
        FileAccessProbeResult otherResult = probe(other);
        if (otherResult.isAvailable()) {
            result.getReference().close();
            return otherResult;
        }
        otherResult.getReference().close();
        return result;
    }

    private static boolean isShareWithoutUser(FileAccessParameters parameters) {
        return parameters.getPath().replace('\\', '/').startsWith("//")
                && parameters.getUsername().orElse("").isBlank();
    }

    private static FileAccessProbeResult probe(FileAccessParameters parameters) {
        LocalOrRemoteFile dir = new LocalOrRemoteFile(parameters);
        boolean anonymous = parameters.isUseSmb4jAnonymously();
        try {
            dir.checkConnection();
            if (!dir.exists() && !dir.mkdirs()) {
                LOG.info("Directory {} does not exist and could not be created", dir.getPath());
                return new FileAccessProbeResult(dir, false, null, anonymous);
            }
            if (!dir.isDirectory()) {
                LOG.info("{} is not a directory", dir.getPath());
                return new FileAccessProbeResult(dir, false, null, anonymous);
            }
            // A unique name, so that probes of the same directory running at once don't meet.
            try (LocalOrRemoteFile testFile = dir.newRelativeInstance("access-probe-" + UUID.randomUUID() + ".tmp")) {
                if (!testFile.createNewFile() || !testFile.delete()) {
                    LOG.info("Could not create and delete a file in {}", dir.getPath());
                    return new FileAccessProbeResult(dir, false, null, anonymous);
                }
            }
            return new FileAccessProbeResult(dir, true, null, anonymous);
        } catch (Exception e) {
            LOG.debug("Probing {} failed", dir.getPath(), e);
            return new FileAccessProbeResult(dir, false, e, anonymous);
        }
    }
}
