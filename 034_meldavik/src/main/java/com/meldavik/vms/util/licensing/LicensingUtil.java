package com.meldavik.vms.util.licensing;

import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;
import com.meldavik.vms.vxs.db.types.LicenseFeatureInfo;

import java.nio.charset.StandardCharsets;

import org.joda.time.base.BaseDateTime;

/**
 * The checksum kept with each stored licence feature, so a row changed outside the licensing code
 * is seen as tampered. It is a CRC32 over the feature's fields and the local system's id, so a row
 * copied from another system does not match either.
 */
public final class LicensingUtil {

    /**
     * Which fields the checksum covers. V1 covers the feature's identity, count, expiry, name and
     * version; V2 covers the used count as well, so that count can no longer be changed unseen.
     * Stored V1 checksums are rewritten as V2 once (see FeatureChecksumVersionHelper).
     */
    public enum ChecksumVersion {
        V1, V2
    }

    private LicensingUtil() {
    }

    public static int checksum(LicenseFeatureInfo feature, ChecksumVersion version, String systemId) {
        Hasher hasher = Hashing.crc32().newHasher();
        // The order of the fields matters here.
        hasher.putString(feature.getId(), StandardCharsets.UTF_8)
                .putString(feature.getParent().getId(), StandardCharsets.UTF_8)
                .putString(systemId, StandardCharsets.UTF_8)
                .putInt(feature.getCount().orElse(0))
                .putLong(feature.getExpiration().map(BaseDateTime::getMillis).orElse(0L))
                .putString(feature.getName(), StandardCharsets.UTF_8)
                .putString(feature.getVersion(), StandardCharsets.UTF_8);
        if (version == ChecksumVersion.V2) {
            hasher.putInt(feature.getUsed() == null ? 0 : feature.getUsed());
        }
        return hasher.hash().asInt();
    }
}
