package com.meldavik.camera.driver.meldavik;

import com.meldavik.camera.driver.api.exception.DriverException;
import com.meldavik.camera.driver.meldavik.util.MeldavikCapabilities;
import com.meldavik.camera.driver.meldavik.util.SoapService;
import com.meldavik.camera.onvif.soap.OnvifService;
import com.meldavik.camera.onvif.soap.OnvifUtil;
import com.meldavik.schemas.service.softwareupdate._1.GetModules;
import com.meldavik.schemas.service.softwareupdate._1.GetModulesResponse;
import com.meldavik.vms.soap.Soap12FaultException;
import com.meldavik.vms.soap.SoapUnauthorizedException;
import com.meldavik.vms.util.debug.DiagnosticContext;
import com.meldavik.vms.util.network.Host;

import java.util.Optional;

import org.onvif.ver10.device.wsdl.GetUsers;
import org.onvif.ver10.device.wsdl.GetUsersResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decides whether the current credentials give administrator access. With ONVIF this is decided by
 * ONVIF GetUsers; without it, by Meldavik API GetModules.
 */
public class MeldavikAuthHelper {
    private static final Logger LOG = LoggerFactory.getLogger(MeldavikAuthHelper.class);

    private final Optional<OnvifService> onvifDeviceService;
    private final Host host;
    private boolean isMeldavikApiOpenAuth;
    private boolean isAuthorized;

    private DiagnosticContext diagnosticContext;

    private SoapService credentialedClient;
    private SoapService noCredentialsClient;

    public MeldavikAuthHelper(final Host host,
                           final MeldavikCapabilities capabilities,
                           final String softwareUpdateControlUrl,
                           final Optional<OnvifService> onvifDeviceService,
                           final DiagnosticContext diagnosticContext) {
        this.host = host;
        this.onvifDeviceService = onvifDeviceService;
        this.diagnosticContext = diagnosticContext;

        // Both clients come from the same URL. They must be distinct objects, or clearing
        // credentials below would also strip them from credentialedClient.
        this.credentialedClient = capabilities.getService(softwareUpdateControlUrl);
        this.noCredentialsClient = capabilities.getService(softwareUpdateControlUrl);
        // The credential-free client lets GetModules probe whether the Meldavik API answers without
        // any login.
        this.noCredentialsClient.clearCredentials();
    }

    public void updateAuthenticationStatus() {
        // Open auth is probed and recorded even when ONVIF decides authorization, so "open.auth"
        // is always present in the diagnostic context.
        updateMeldavikApiOpenAuth();
        this.diagnosticContext.put("open.auth", isMeldavikApiOpenAuth);

        if (!onvifDeviceService.isPresent()) {
            // No ONVIF support for this device, we'll just use our Meldavik API
            // open-auth and/or Meldavik API authentication to determine our
            // "authorized" status.
            this.isAuthorized = isMeldavikApiOpenAuth || isAuthorizedForMeldavikAPI();
            LOG.debug("Device {} doesn't support ONVIF, authorized {}",
                    this.host, this.isAuthorized);
            this.diagnosticContext.put("authorized", isAuthorized);
            return;
        }

        // With ONVIF present, the Meldavik API results play no part in isAuthorized.
        checkOnvifAuthorization();
        this.diagnosticContext.put("authorized", isAuthorized);
    }

    private void checkOnvifAuthorization() {
        try {
            // Run a request that requires administrator access, and see if it works.
            // An unauthorized response means the user isn't an admin; any other
            // failure is an error.
            onvifDeviceService.get()
                    .invoker(new GetUsers(), GetUsersResponse.class)
                    .invoke();
            LOG.debug("GetUsers succeeded on device {}, user is administrator", this.host);
            this.isAuthorized = true; // Authorized!
        } catch (SoapUnauthorizedException ex) {
            LOG.debug("GetUsers unauthorized on device {}, not an administrator", this.host);
            this.isAuthorized = false; // Not authorized!
        } catch (Soap12FaultException ex) {
            if (OnvifUtil.isUnauthorizedFault(ex)) {
                LOG.debug("GetUsers unauthorized on device {}, not an administrator", this.host);
                this.isAuthorized = false; // Not authorized!
            } else {
                // A non-authorization fault leaves isAuthorized at its previous value. The
                // "authorized" diagnostic entry is also not updated.
                throw new DriverException(ex, "Failed to update authentication status on device %s", this.host);
            }
        }
    }

    public void updateMeldavikApiOpenAuth() {
        isMeldavikApiOpenAuth = isAuthorizedForGetModules(noCredentialsClient);
    }

    /**
     * Only SoapUnauthorizedException maps to false. Any other failure propagates to the caller.
     */
    public static boolean isAuthorizedForGetModules(final SoapService soapService) {
        try {
            soapService.execute(new GetModules(), GetModulesResponse.class);
            return true;
        } catch (SoapUnauthorizedException ex) {
            return false;
        }
    }

    private boolean isAuthorizedForMeldavikAPI() {
        return isAuthorizedForGetModules(credentialedClient);
    }

    public boolean isMeldavikApiOpenAuth() {
        return isMeldavikApiOpenAuth;
    }

    public boolean isAuthorized() {
        return isAuthorized;
    }
}
