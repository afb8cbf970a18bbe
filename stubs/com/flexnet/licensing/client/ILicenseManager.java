// Stand-in for the FlexNet licence client (com.flexnet), which no registry serves: only the
// members the project calls (see shared deps.md and README.md, stubs/). Its server side always
// refuses: no activation succeeds, no licence is made, nothing passes a licence check.

package com.flexnet.licensing.client;

import com.flexnet.lm.FlxException;

/**
 * Builds capability requests and processes the licence server's capability responses.
 */
public interface ILicenseManager {

    ICapabilityRequestOptions createCapabilityRequestOptions();

    byte[] generateCapabilityRequest(ICapabilityRequestOptions options) throws FlxException;

    ICapabilityResponseData processCapabilityResponse(byte[] response) throws FlxException;
}
