// Stand-in for the FlexNet licence client (com.flexnet), which no registry serves: only the
// members the project calls (see shared deps.md and README.md, stubs/). Its server side always
// refuses: no activation succeeds, no licence is made, nothing passes a licence check.

package com.flexnet.licensing.client;

import com.flexnet.lm.FlxException;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Opens the licence client for one host. The client side works: it writes capability requests
 * naming the host and the rights asked for. Every capability response is refused, since the
 * stand-in trusts no licence server, so no feature is ever granted.
 */
public class LicensingFactory {

    private LicensingFactory() {
    }

    /**
     * @param identityData the publisher's identity
     * @param storagePath where trusted storage is kept, or null for the default
     * @param hostId the id of this host, written into capability requests
     * @param instanceId the id of this client instance
     */
    public static ILicensing getLicensing(byte[] identityData, String storagePath, String hostId, String instanceId)
            throws FlxException {
        if (hostId == null) {
            throw new FlxException("No host id given");
        }
        return new Licensing(hostId, instanceId);
    }

    private static class Licensing implements ILicensing, ILicenseManager {
        private final String hostId;
        private final String instanceId;

        Licensing(String hostId, String instanceId) {
            this.hostId = hostId;
            this.instanceId = instanceId;
        }

        @Override
        public ILicenseManager getLicenseManager() {
            return this;
        }

        @Override
        public void close() {
        }

        @Override
        public ICapabilityRequestOptions createCapabilityRequestOptions() {
            return new RequestOptions();
        }

        /**
         * The request as text lines: the host, the instance and one "rights" line per rights id.
         */
        @Override
        public byte[] generateCapabilityRequest(ICapabilityRequestOptions options) throws FlxException {
            Map<String, Long> rights = ((RequestOptions) options).rights;
            if (rights.isEmpty()) {
                throw new FlxException("Capability request names no rights id");
            }
            StringBuilder request = new StringBuilder("capability-request\n")
                    .append("host=").append(hostId).append('\n')
                    .append("instance=").append(instanceId).append('\n');
            rights.forEach((id, count) -> request.append("rights=").append(id).append(',').append(count).append('\n'));
            return request.toString().getBytes(StandardCharsets.UTF_8);
        }

        @Override
        public ICapabilityResponseData processCapabilityResponse(byte[] response) throws FlxException {
            throw new FlxException("Capability response refused: it is not signed by a trusted licence server");
        }
    }

    private static class RequestOptions implements ICapabilityRequestOptions {
        private final Map<String, Long> rights = new LinkedHashMap<>();

        @Override
        public void addRightsId(String rightsId, long count) {
            rights.merge(rightsId, count, Long::sum);
        }
    }
}
