package com.meldavik.vms.licensing.flexera.processor.api;

import java.net.URI;
import java.util.List;

/**
 * Provides all methods required to generate an activation request and
 * translate the response from Flexera.
 */
public interface FlexeraProcessor {

    /**
     * Creates an activation request to send to the Flexera License Activation Tool
     * @param activationId an id to associate with the activation
     * @param requestedCount the number of licenses to request
     * @return a byte array representing an activation request
     */
    byte[] generateActivationRequest(String activationId, int requestedCount);

    /**
     * Translates the Flexera Response and returns a {@link FlexeraLicense FlexeraLicenses} in an {@link List ArrayList}.
     * @param flexeraResponse The response from Flexera
     * @return a list of FlexeraLicenses
     * @throws InvalidLicenseException License validation fails
     */
    List<FlexeraLicense> translateFlexeraResponse(byte[] flexeraResponse) throws InvalidLicenseException;

    /**
     * Sends the activation request to the FNO License server and translates the response from Flexera
     * @param activationRequest The request to activation a license key using FNO
     * @param licenseServerUri The URI for the license key server
     * @return a list of FlexeraLicenses
     * @throws FnoHostNotFoundException If the FNO host is invalid or could not be found
     * @throws FnoOperationFailedException If the FNO operation did not succeed
     * @throws InvalidLicenseException If the License server responded with an invalid license
     */
    List<FlexeraLicense> autoActivateThroughFno(byte[] activationRequest, URI licenseServerUri)
            throws FnoHostNotFoundException, FnoOperationFailedException, InvalidLicenseException;

}
