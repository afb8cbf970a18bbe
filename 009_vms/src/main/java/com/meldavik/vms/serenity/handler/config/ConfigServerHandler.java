/*
 * Serves the HTTP, HTTPS and RTSP port settings and the web server certificate at
 * /system/config/server. GET reports the current ports with limits and links. PATCH rejects
 * duplicate ports, then hands the set fields to the servers manager. Other sub-paths export,
 * replace or reset the certificate through the content host; replacing or resetting restarts the
 * servers asynchronously. A certificate-expiry check runs on activation and reschedules itself on
 * a one-thread scheduler until the certificate has expired, reporting an event when it has. Manual
 * restarts are throttled by a static timer.
 */
package com.meldavik.vms.serenity.handler.config;

import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.business.api.LicensingGuard;
import com.meldavik.vms.business.api.PortConfigurationException;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.business.api.ServersManager;
import com.meldavik.vms.http.api.HttpContentHost;
import com.meldavik.vms.http.api.PATCH;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.filters.PatchReader;
import com.meldavik.vms.serenity.handler.common.Preconditions;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.types.CertRequest;
import com.meldavik.vms.serenity.types.ConfigServer;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.LimitInteger;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.util.SleepUtil;
import com.meldavik.vms.util.Timer;
import com.meldavik.vms.util.crypto.CertificateAndKey;
import com.meldavik.vms.util.crypto.PublicKeyInfrastructureUtil;
import com.meldavik.vms.util.log.AlwaysLogger;
import com.meldavik.vms.util.threading.ParallelUtil;

import java.io.InputStream;
import java.net.URI;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.ServerErrorException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.glassfish.jersey.media.multipart.BodyPart;
import org.glassfish.jersey.media.multipart.MultiPart;
import org.joda.time.DateTime;
import org.joda.time.Minutes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles HTTP requests for server configuration.
 */
@Path(ConfigServerHandler.PATH)
@Authorized(ResourceTypeEnum.CONFIG_SERVER)
@Component
public class ConfigServerHandler implements RestSingleton {

    /**
     * Root path; the restart, cert and reset_cert segments are appended to it.
     */
    public static final String PATH = "/system/config/server";

    private static final Logger LOG = LoggerFactory.getLogger(ConfigServerHandler.class);
    /**
     * Default HTTP port.
     */
    private static final int DEFAULT_HTTP = 9091;
    /**
     * Default RTSP port.
     */
    private static final int DEFAULT_RTSP = 5544;
    /**
     * Maximum port value.
     */
    private static final int MAX_PORT = 65535;
    
    /** Path to restart servers. */
    private static final String RESTART = "restart";
    /** Path to get/set certificates. */
    private static final String CERT = "cert";
    /** Path to reset to self signed certificates. */
    private static final String RESET_CERT = "reset_cert";

    // limits how often users can restart the servers
    private static Timer restartTimer = Timer.createExpired(60, TimeUnit.SECONDS);

    private ProductInformation product;
    private ServersManager serversMgr;
    private HttpContentHost httpContentHost;
    private EventReporting eventReporting;
    
    /**
     * Runs only the certificate-expiry check.
     */
    private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * Holds the pending expiry check so a later scheduling can cancel it, keeping at most one
     * queued.
     */
    private Optional<ScheduledFuture<?>> certificateExpiration = Optional.empty();
    
    @Inject
    public void bindProductInformation(ProductInformation product) {
        this.product = product;
    }

    @Inject
    public void bindServersManager(ServersManager manager) {
        serversMgr = manager;
    }

    @Inject
    public void bindHttpContentHost(HttpContentHost httpContentHost) {
        this.httpContentHost = httpContentHost;
    }

    @Inject
    public void bindEventReporting(EventReporting eventReporting) {
        this.eventReporting = eventReporting;
    }
    
    /**
     * Starts the expiry-check cycle when the component is activated.
     */
    @Activate
    protected void start() {
        checkForCertificateExpiration();
    }
    
    /** Check when certificate is going to expire. */
    protected synchronized void checkForCertificateExpiration() {
        // The method is synchronized because both the scheduler thread and setCert call it, and
        // both read and replace certificateExpiration.
        DateTime expirationTime = httpContentHost.getCertificateExpiration();
        DateTime now = DateTime.now();

        // Once the certificate has expired, the event is reported and no further check is
        // scheduled. Only start or a new certificate through setCert run the check again.
        if (expirationTime.isBefore(now)) {
            eventReporting.report(InternalSituationTypeEnum.ADMIN_CERT_EXPIRED);
        } else {
            // The earlier pending check is cancelled without interrupting it if it is already
            // running.
            certificateExpiration.ifPresent(task -> {
                task.cancel(false);
            });

            // Waits out the whole remaining time, but at least one minute. For example, 30 seconds
            // left truncates to 0 minutes, which is raised to 1; the rerun then finds the
            // certificate expired and reports it.
            Minutes minutes = Minutes.minutesBetween(now, expirationTime);
            int minutesToWait = Math.max(1, minutes.getMinutes());

            certificateExpiration = Optional.of(scheduler.schedule((Runnable) this::checkForCertificateExpiration, minutesToWait,
                    TimeUnit.MINUTES));
        }
    }
    
    /**
     * Base for the other URI builders. For example, createUriForRestart yields
     * "/system/config/server/restart".
     */
    protected static URI createUriForServerConfig() {
        return URI.create(PATH);
    }

    private static URI createUriForRestart() {
        return UriBuilder.fromUri(createUriForServerConfig()).path(RESTART).build();
    }

    private static URI createUriForCert() {
        return UriBuilder.fromUri(createUriForServerConfig()).path(CERT).build();
    }

    private static URI createUriForResetCert() {
        return UriBuilder.fromUri(createUriForServerConfig()).path(RESET_CERT).build();
    }

    @GET
    @Produces("application/vnd.meldavik.resource+json")
    public ConfigServer getServerConfig() {
        // Each port carries limits of 1 to 65535 and a default. The HTTPS default comes from the
        // product type.
        ConfigServer.Builder builder = ConfigServer.builder()
                .httpPort(serversMgr.getHttpPort())
                .addLimits("http_port", LimitInteger.builder()
                        .fieldName("http_port")
                        .min(1)
                        .max(MAX_PORT)
                        .defaultValue(DEFAULT_HTTP)
                        .build())
                .httpsPort(serversMgr.getHttpsPort())
                .addLimits("https_port", LimitInteger.builder()
                        .fieldName("https_port")
                        .min(1)
                        .max(MAX_PORT)
                        .defaultValue(getDefaultHttpsPort())
                        .build())
                .rtspPort(serversMgr.getRtspPort())
                .addLimits("rtsp_port", LimitInteger.builder()
                        .fieldName("rtsp_port")
                        .min(1)
                        .max(MAX_PORT)
                        .defaultValue(DEFAULT_RTSP)
                        .build())
                .addLinks(SerenityRelationEnum.SELF, createUriForServerConfig())
                .addLinks(SerenityRelationEnum.EDIT, createUriForServerConfig())
                .addLinks(SerenityRelationEnum.MELDAVIK_REL_RESTART, createUriForRestart())
                .addLinks(SerenityRelationEnum.MELDAVIK_REL_CERT, createUriForCert())
                .addLinks(SerenityRelationEnum.MELDAVIK_REL_SET_CERT, createUriForCert());
        
        // The reset link is offered only while a user certificate is installed, because resetting
        // reverts to a self-signed one.
        if (httpContentHost.containsUserCertificate()) {
            builder.addLinks(SerenityRelationEnum.MELDAVIK_REL_RESET_CERT, createUriForResetCert());
        }
        
        return builder.build();
    }

    @PATCH
    @Consumes("application/vnd.meldavik.patch+json")
    @PatchReader.Validate(ConfigServer.FieldEnum.class)
    public synchronized void modifyConfig(ConfigServer.Patch patch) {
        // Requires a VXPRO licence. The duplicate check then runs before any port is touched, so a
        // conflicting patch changes nothing.
        Preconditions.checkLicense(LicensingGuard.check(ProductInformation.ProductType.VXPRO));
        Preconditions.checkCondition(!containsPortConflicts(patch),
                Preconditions.serenityErrorThrower(SerenityCode.CONFLICT), "Duplicate ports provided");
        try {
            AlwaysLogger.log("Updating Servers configuration [{}]", patch);

            // Unset fields pass Optional.empty(). Set fields pass the patch value's asOptional().
            serversMgr.updatePorts(patch.isHttpPortSet()
                    ? patch.getHttpPort().asOptional()
                    : Optional.empty(), patch.isHttpsPortSet() ? patch
                    .getHttpsPort().asOptional() : Optional.empty(), patch
                    .isRtspPortSet() ? patch.getRtspPort().asOptional()
                    : Optional.empty());
        }
        catch (PortConfigurationException e) {
            // throwSerenityError turns known failure codes into client errors. For any other code
            // it returns without throwing, and the request completes normally.
            LOG.error("Failed to update port '{}', reason: {}", e.getPortType(),
                    e.getMessage());
            throwSerenityError(e);
        }
    }

    @POST
    @Path(RESTART)
    public Response restartServers() {
        Preconditions.checkLicense(LicensingGuard.check(ProductInformation.ProductType.VXPRO));

        // resetIfExpired both tests the 60-second window and restarts it. The timer starts
        // expired, so the first request passes; a second one within 60 s gets 429 with the
        // remaining seconds in Retry-After. The timer is static, so the limit spans all instances.
        if (restartTimer.resetIfExpired()) {
            restartServersAsync();
            return Response.noContent().build();
        }
        else {
            LOG.info("Refusing this request to prevent users from restarting the servers too often");
            return Response.status(429)
                    .header("Retry-After", restartTimer.remaining().getStandardSeconds())
                    .build();
        }
    }

    @POST
    @Path(CERT)
    @Produces("application/x-pkcs12")
    public Response getCert(CertRequest certRequest) {
        try {
            CertificateAndKey certAndKey = httpContentHost.getCertificate();
            // Exports the current certificate and key as PKCS#12 bytes locked with the requested
            // password. Any failure becomes a 500.
            byte[] bytes = PublicKeyInfrastructureUtil.getCertAsPkcs12(certAndKey, certRequest.getPassword());

            return Response.ok(bytes, "application/x-pkcs12").build();
        } catch (Exception e) {
            LOG.warn("Exception in getCert", e);
            throw new ServerErrorException(500);
        }
    }

    @POST
    @Path(RESET_CERT)
    public Response resetCert() {
        try {
            // The event and restart happen only when the reset reports true. Otherwise the request
            // returns 204 with nothing else done.
            if (httpContentHost.resetToSelfSignedCert()) {
                eventReporting.report(InternalSituationTypeEnum.ADMIN_CERT_MODIFIED);
                restartServersAsync();
            }
            return Response.noContent().build();
        } catch (Exception e) {
            LOG.warn("Exception in getCert", e);
            throw new ServerErrorException(500);
        }
    }


    @PUT
    @Path(ConfigServerHandler.CERT)
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public Response setCert(MultiPart certificateAndPassword) {
        LOG.info("User attempting to set certificate");

        // Parts are picked by media type: the PKCS#12 part is the keystore and the text/plain part
        // is the password. If a type repeats, the last part wins. Without a password part, "" is
        // used.
        List<BodyPart> parts = certificateAndPassword.getBodyParts();
        InputStream inputStream = null;
        String password = "";

        try {
            for (BodyPart part : parts) {
                MediaType mediaType = part.getMediaType();
                if (mediaType.toString().equals("application/x-pkcs12")) {
                    inputStream = part.getEntityAs(InputStream.class);
                } else if (mediaType.toString().equals(MediaType.TEXT_PLAIN)) {
                    password = part.getEntityAs(String.class);
                }
            }

            // A request with no PKCS#12 part ends with a 400 status.
            Preconditions.checkNotNull(inputStream, Preconditions.BadRequest, "Failed to find certifcate in PUT");

            // The same password opens both the keystore and the private key inside it.
            KeyStore keyStore = PublicKeyInfrastructureUtil.getKeyStoreFromStream(inputStream, "pkcs12", password);
            Optional<CertificateAndKey> certAndKey = PublicKeyInfrastructureUtil.getCertificateAndKey(keyStore, password);

            // After replacement, the expiry check is rescheduled against the new certificate and
            // the servers restart. If no key was found or anything threw, the method falls through
            // to 400.
            if (certAndKey.isPresent()) {
                httpContentHost.replaceCertificate(certAndKey.get());
                eventReporting.report(InternalSituationTypeEnum.ADMIN_CERT_MODIFIED);
                checkForCertificateExpiration();
                restartServersAsync();
                return Response.noContent().build();
            }
        } catch (Exception e) {
            LOG.warn("Caught exception attempting to load PKCS12 file", e);
        }

        return Response.status(400).build();
    }

    /**
     * Each known code becomes a Serenity error tagged with the port type. The default case leaves
     * without throwing.
     */
    private void throwSerenityError(PortConfigurationException ex) {
        switch (ex.getCode()) {
            case IN_USE:
                Preconditions.serenityErrorThrower(SerenityCode.PORT_IN_USE,
                        ex.getPortType().toString()).doThrow(ex.getMessage());
                break;
            case OUT_OF_RANGE:
                Preconditions.serenityErrorThrower(SerenityCode.INVALID_VALUE,
                        ex.getPortType().toString()).doThrow(ex.getMessage());
                break;
            case FAILED_TO_PERSIST:
                Preconditions.serenityErrorThrower(SerenityCode.OPERATION_FAILED,
                        ex.getPortType().toString()).doThrow(ex.getMessage());
                break;
            default:
                break;
        }
    }

    /**
     * Check the ports set in the patch (unset values count as their defaults)
     * for duplicates.
     *
     * @param patch
     *           server config patch
     * @return true if duplicates exist.
     */
    private boolean containsPortConflicts(ConfigServer.Patch patch) {
        // Only fields marked set are compared, and a set-but-empty value counts as that port's
        // default. For example, http set empty (9091) plus rtsp 9091 gives 1 distinct value
        // against a size of 2, which is a conflict. Ports absent from the patch are not compared
        // with their current values.
        List<Integer> ports = new ArrayList<>(3);
        if (patch.isHttpPortSet()) {
            ports.add(patch.getHttpPort().orElse(DEFAULT_HTTP));
        }
        if (patch.isHttpsPortSet()) {
            ports.add(patch.getHttpsPort().orElse(getDefaultHttpsPort()));
        }
        if (patch.isRtspPortSet()) {
            ports.add(patch.getRtspPort().orElse(DEFAULT_RTSP));
        }

        long distinctCount = ports.stream().distinct().count();

        return distinctCount != ports.size();
    }

    private Integer getDefaultHttpsPort() {
        // VXPRO uses 443; other products use 9443.
        int defaultHttpsPort = (product.getProductType() == ProductInformation.ProductType.VXPRO)
                ? 443
                : 9443;

        return defaultHttpsPort;
    }

    private void restartServersAsync() {
        AlwaysLogger.log("User requested to restart all servers");
        // The caller returns at once, and the restart begins about 150 ms later on another thread.
        ParallelUtil.doAsynchronous(() -> {
            SleepUtil.sleepForMillis(150L);
            serversMgr.restartServers();
        });
    }
}
