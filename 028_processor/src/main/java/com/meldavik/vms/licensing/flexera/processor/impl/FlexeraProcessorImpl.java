/*
 * Wraps the FlexNet licensing client to build capability (activation) requests, turn capability
 * responses into licenses grouped by activation id, and send a request to a license server over
 * HTTP. On Windows, a static initialiser first tries to load the bundled native library from the
 * JAR; if that fails, it logs a warning instead of failing. Each generate or translate call opens
 * a fresh ILicensing through getILicensing and, if one was obtained, closes it in a finally block.
 * autoActivateThroughFno posts the request and passes the raw reply to translateFlexeraResponse.
 * The public methods are synchronized on the instance, so calls on one processor run one at a
 * time.
 */
package com.meldavik.vms.licensing.flexera.processor.impl;

import com.flexnet.licensing.client.ICapabilityRequestOptions;
import com.flexnet.licensing.client.ICapabilityResponseData;
import com.flexnet.licensing.client.IFeature;
import com.flexnet.licensing.client.ILicenseManager;
import com.flexnet.licensing.client.ILicensing;
import com.flexnet.licensing.client.LicensingFactory;
import com.flexnet.lm.FlxException;
import com.flexnet.lm.net.Comm;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.meldavik.vms.licensing.flexera.processor.api.FlexeraFeature;
import com.meldavik.vms.licensing.flexera.processor.api.FlexeraLicense;
import com.meldavik.vms.licensing.flexera.processor.api.FlexeraProcessor;
import com.meldavik.vms.licensing.flexera.processor.api.FnoHostNotFoundException;
import com.meldavik.vms.licensing.flexera.processor.api.FnoOperationFailedException;
import com.meldavik.vms.licensing.flexera.processor.api.InvalidLicenseException;
import com.meldavik.vms.licensing.flexera.processor.api.UniqueSystemIdSupplier;
import com.meldavik.vms.nativeutil.NativeUtils;
import com.meldavik.vms.util.platform.SystemUtils;

import java.net.URI;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The actual implementation of {@link FlexeraProcessor}. It provides all methods required to generate an activation request and
 * translate the response from Flexera. Additionally provides the extraction and loading of the Flexera License
 * native dependencies.
 */
public class FlexeraProcessorImpl implements FlexeraProcessor {

    private static final Logger log = LoggerFactory.getLogger(FlexeraProcessorImpl.class);

    private static final String NATIVE_LIBRARY_EXTENSION = ".dll";
    private static final String NATIVE_LIBRARY_PATH_IN_JAR = "/native-libs/FlxCore64-2014.03.0" + NATIVE_LIBRARY_EXTENSION;

    static {
        // Load the Flexera native library on Windows unless auto-loading has been disabled.
        if (SystemUtils.IS_WINDOWS && !Boolean.getBoolean("flexera.auto.load.disabled")) {
            try {
                // Throwable is caught so that link errors, not just exceptions, only produce a
                // warning and class initialisation still completes.
                NativeUtils.loadLibraryFromJar(NATIVE_LIBRARY_PATH_IN_JAR, FlexeraProcessorImpl.class);
            } catch (Throwable ex) {
                log.warn("Caught exception while attempting to load native library [{}] from JAR. [{}].", NATIVE_LIBRARY_PATH_IN_JAR, ex.getMessage());
            }
        }
    }

    /**
     * Read on every getILicensing call, so each licensing session asks the supplier again rather
     * than caching its value.
     */
    private final UniqueSystemIdSupplier uniqueSystemIdentifier;

    /**
     * Creates a processor using the given unique system id supplier.
     */
    public FlexeraProcessorImpl(UniqueSystemIdSupplier uniqueSystemIdentifier) {
        this.uniqueSystemIdentifier = uniqueSystemIdentifier;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized byte[] generateActivationRequest(String activationId, int requestedCount) {
        // Starts null so the finally block closes the session only when getILicensing actually
        // returned one.
        ILicensing licensing = null;
        try {
            licensing = getILicensing();
            ILicenseManager licenseManager = licensing.getLicenseManager();
            ICapabilityRequestOptions options = licenseManager.createCapabilityRequestOptions();
            // Requests requestedCount units of the rights identified by activationId in this
            // single capability request.
            options.addRightsId(activationId, requestedCount);
            byte[] capabilityRequest = licenseManager.generateCapabilityRequest(options);
            return capabilityRequest;
        } catch (FlxException e) {
            // FlxException is checked, but the interface method declares no exceptions, so it is
            // rethrown unchecked.
            throw new RuntimeException(e);
        } finally {
            if (licensing != null) {
                licensing.close();
            }
        }
    }

    /**
     * {@inheritDoc}
     * @throws InvalidLicenseException If the argued license is invalid
     */
    @Override
    public synchronized List<FlexeraLicense> translateFlexeraResponse(byte[] flexeraResponse) throws InvalidLicenseException {
        ILicensing licensing = null;
        try {
            licensing = getILicensing();
            ILicenseManager licenseManager = licensing.getLicenseManager();
            ICapabilityResponseData responseData = licenseManager.processCapabilityResponse(flexeraResponse);

            // A null response is reported as an invalid license rather than treated as an empty
            // list.
            if (responseData == null) {
                throw new InvalidLicenseException("Flexera Capability Response contained no response data");
            }

            // Features that share an activation id collect under one key in the order they appear,
            // so one license can carry several features.
            ListMultimap<String, FlexeraFeature> multimap = ArrayListMultimap.create();
            List<IFeature> iFeatureList = responseData.getFeatures();

            for (IFeature iFeature : iFeatureList) {
                String activationId = null;
                String vendorString = iFeature.getVendorString();
                // For a vendor string such as "ACTIVATION_ID=ab-12,X=1", the tokens are
                // "ACTIVATION_ID=ab-12" and "X=1", and the first yields "ab-12". Tokens without
                // "=" have length 1 and are skipped, a later ACTIVATION_ID token overwrites an
                // earlier one, and the key itself is compared untrimmed.
                String[] tokens = vendorString.split(",");
                for (String token : tokens) {
                    String[] keyValuePair = token.split("=");
                    if (keyValuePair[0].equals("ACTIVATION_ID") && keyValuePair.length > 1) {
                        activationId = keyValuePair[1].trim();
                    }
                }

                ZonedDateTime expiration = null;
                // Perpetual features keep a null expiration; others are converted into the JVM's
                // default time zone.
                if (!iFeature.isPerpetual()) {
                    expiration = ZonedDateTime.ofInstant(iFeature.getExpiration().toInstant(), ZoneId.systemDefault());
                }

                // The available acquisition count is narrowed to int, and a missing issue date is
                // passed through as null.
                FlexeraFeature feature = new FlexeraFeatureImpl(iFeature.getName(),
                        (int) iFeature.getAvailableAcquisitionCount(), iFeature.getVersion(), expiration,
                        iFeature.getIssued() == null ? null : iFeature.getIssued().toInstant());

                if (activationId != null) {
                    multimap.put(activationId, feature);
                } else {
                    // A feature without an activation id is only logged and does not appear in any
                    // returned license.
                    log.warn("Feature did not contain activation id [{}]", vendorString);
                }
            }
            return multimap.keySet().stream()
                    .map(activationId -> {
                        // The vendor is always passed as null, and every license in the list holds
                        // the same complete response bytes.
                        FlexeraLicense license = new FlexeraLicenseImpl(activationId, null, multimap.get(activationId), flexeraResponse);
                        return license;
                    })
                    .collect(Collectors.toList());
        } catch (FlxException e) {
            throw new RuntimeException(e);
        } finally {
            if (licensing != null) {
                licensing.close();
            }
        }
    }

    /**
     * Gets an instance of {@link ILicensing} used by this implementation
     * @return ILicensing implementation used by FlexeraProcessorImpl
     * @throws FlxException native exit code
     */
    protected ILicensing getILicensing() throws FlxException {
        // A new random UUID is supplied on each call, so every session gets a distinct value
        // alongside the fixed identity data and the current system id.
        ILicensing licensing = LicensingFactory.getLicensing(Constants.IDENTITY_DATA, null, uniqueSystemIdentifier.get(),
                UUID.randomUUID().toString());
        return licensing;
    }

    /**
     * {@inheritDoc}
     * @throws FnoHostNotFoundException If the FNO host is invalid or could not be found
     * @throws FnoOperationFailedException If the auto activation operation did not succeed
     * @throws InvalidLicenseException If the License server responded with an invalid license
     */
    @Override
    public synchronized List<FlexeraLicense> autoActivateThroughFno(byte[] activationRequest, URI licenseServerUri)
            throws FnoHostNotFoundException, FnoOperationFailedException, InvalidLicenseException {
        try {
            String licenseServer = licenseServerUri.toString();
            Comm conn = Comm.getHttpInstance(licenseServer);
            // The request bytes are sent unchanged, and the binary reply goes straight to
            // translation, so an InvalidLicenseException from there propagates as is.
            byte[] capabilityResponse = conn.sendBinaryMessage(activationRequest);
            return translateFlexeraResponse(capabilityResponse);
        } catch (FlxException e) {
            String exceptionMessage = e.getMessage();
            // Only a message equal to "Http error: Unknown host", ignoring case, becomes
            // FnoHostNotFoundException; any other FlxException, including one with a null message,
            // becomes FnoOperationFailedException.
            if (exceptionMessage != null && FnoHostNotFoundException.EXCEPTION_MESSAGE.equalsIgnoreCase(exceptionMessage)) {

                String message = String.format("The license_server specified [%s] could not be reached.", licenseServerUri.toString());
                throw new FnoHostNotFoundException(message, e);
            } else {
                throw new FnoOperationFailedException("Could not create a capability response for the auto_activation request.", e);
            }
        }
    }
}
