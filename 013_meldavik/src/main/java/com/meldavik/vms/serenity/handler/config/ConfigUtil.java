package com.meldavik.vms.serenity.handler.config;

import com.meldavik.vms.serenity.types.NetworkStorageInfo;
import com.meldavik.vms.serenity.types.ResourceBoolean;
import com.meldavik.vms.serenity.types.Upn;
import com.meldavik.vms.util.smb.LocalOrRemoteFile;

import java.nio.file.Paths;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration helper utilities.
 */
public class ConfigUtil {

    private static final Logger LOG = LoggerFactory.getLogger(ConfigUtil.class);

    private ConfigUtil() {
    }

    /**
     * Validate if a path exists and RW permission from specified credentials
     * @param networkStorageInfo network storage info
     * @param enforceRemote check if remote is enforced
     * @return success true if success otherwise false
     */
    public static ResourceBoolean validatePath(NetworkStorageInfo networkStorageInfo, boolean enforceRemote) {
        ResourceBoolean.Builder result = ResourceBoolean.builder().value(false);
        // A missing path gives false rather than an error, like every other failure in this
        // method.
        if (!networkStorageInfo.getPath().isPresent()) {
            return result.build();
        }

        Optional<Upn> upn = networkStorageInfo.getUsername().map(Upn::parseUpn);

        // Random file name under the path, used to test create and delete
        String filePath = Paths.get(networkStorageInfo.getPath().get(), UUID.randomUUID().toString()).toString();
        // A username without a domain gives a null domain; with no username, both the domain and
        // the user name are null.
        try (LocalOrRemoteFile path = new LocalOrRemoteFile(filePath,
                        upn.flatMap(Upn::getDomain).orElse(null),
                        upn.map(Upn::getUserName).orElse(null),
                        networkStorageInfo.getPassword().orElse(null));) {

            // Remote storage required but the path is local
            if (enforceRemote && path.isLocal()) {
                return result.build();
            }

            // test for read write
            if (!path.createNewFile()) {
                return result.build();
            } else if (!path.deleteFile()) {
                return result.build();
            }
            result.value(true);
        } catch (Exception e) {
            // Failures are reported as false, not thrown
            LOG.warn("validate patch check failed", e);
        }

        return result.build();
    }
}
