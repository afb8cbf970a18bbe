/*
 * Exposes a GET endpoint that says whether the licensing service allows a major version upgrade,
 * throttled by a one-minute timer. A request runs the licensing check and logs PASS or FAIL only
 * when resetIfExpired on the timer returns true. Any other request is rejected with
 * ServiceUnavailableException, so callers must retry later.
 */
package com.meldavik.vms.vxpro.licensing;

import com.google.inject.Inject;
import com.meldavik.vms.business.api.Licensing;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.util.Timer;
import com.meldavik.vms.util.log.AlwaysLogger;

import java.util.concurrent.TimeUnit;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.ServiceUnavailableException;

@Path("/vx/internal/licensing/gate")
@Component
public class LicenseUpgradeGateHandler implements RestSingleton {

    static final String PATH = "/vx/internal/licensing/gate";
    private Licensing licensing;
    private Timer preventDOSTimer = Timer.createExpired(1, TimeUnit.MINUTES);

    @Inject
    public void bindLicensing(Licensing licensing) {
        this.licensing = licensing;
    }

    @GET
    public boolean allowMajorUpgrade() {
        if (preventDOSTimer.resetIfExpired()) {
            boolean passGate = licensing.isMajorUpgradeOk();
            AlwaysLogger.log("Reached gate for major upgrade: {}", (passGate ? "PASS" : "FAIL"));
            return passGate;
        }
        throw new ServiceUnavailableException();
    }
}
