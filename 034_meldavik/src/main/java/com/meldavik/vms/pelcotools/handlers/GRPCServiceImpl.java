/*
 * Serves the tool's gRPC API for devices, sites, files, report templates, local user configuration
 * and sessions. Every unary call except login goes through doRequestIfAuthenticated, which checks
 * the request's auth token, runs a handler lambda and turns any exception from that handler into
 * an ABORTED status. Most handlers pass the request and its response observer to an injected
 * request manager, which then writes the response itself. The rest read or write through
 * DataStoreManager or DataStore and send results through the DeviceToProto, SiteToProto and
 * FileToProto converters. Driver state follows the session: a successful login loads local
 * drivers, monitorSite connects a site, and logout unloads all drivers.
 */
package com.meldavik.vms.pelcotools.handlers;

import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.google.protobuf.ByteString;
import com.google.protobuf.StringValue;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Condition;
import com.meldavik.vms.pelcotools.api.ChangeStreamRequestManager;
import com.meldavik.vms.pelcotools.api.DataStoreManager;
import com.meldavik.vms.pelcotools.api.DeviceRequestManager;
import com.meldavik.vms.pelcotools.api.EventsSubscriptionManager;
import com.meldavik.vms.pelcotools.api.ReportRequestManager;
import com.meldavik.vms.pelcotools.api.SiteRequestManager;
import com.meldavik.vms.pelcotools.api.UserAuthenticationManager;
import com.meldavik.vms.pelcotools.authentication.CredentialUnchangedException;
import com.meldavik.vms.pelcotools.authentication.CryptoService;
import com.meldavik.vms.pelcotools.db.types.DeviceDbObject;
import com.meldavik.vms.pelcotools.db.types.FileDbObject;
import com.meldavik.vms.pelcotools.db.types.LocalConfigDbObject;
import com.meldavik.vms.pelcotools.db.types.SiteDbObject;
import com.meldavik.vms.pelcotools.db.types.UserDbObject;
import com.meldavik.vms.pelcotools.devicemanagement.DriverControlbox;
import com.meldavik.vms.pelcotools.grpc.AddDeviceRequest;
import com.meldavik.vms.pelcotools.grpc.AddDeviceResponse;
import com.meldavik.vms.pelcotools.grpc.AddFileRequest;
import com.meldavik.vms.pelcotools.grpc.AddFileResponse;
import com.meldavik.vms.pelcotools.grpc.AddGenericDeviceRequest;
import com.meldavik.vms.pelcotools.grpc.AddReportTemplateRequest;
import com.meldavik.vms.pelcotools.grpc.AddReportTemplateResponse;
import com.meldavik.vms.pelcotools.grpc.AddSiteRequest;
import com.meldavik.vms.pelcotools.grpc.AddSiteResponse;
import com.meldavik.vms.pelcotools.grpc.AnalyticRulesConfigRequest;
import com.meldavik.vms.pelcotools.grpc.AnalyticRulesConfigResponse;
import com.meldavik.vms.pelcotools.grpc.ApplyDeviceCredentialsToSiteRequest;
import com.meldavik.vms.pelcotools.grpc.ApplyDeviceCredentialsToSiteResponse;
import com.meldavik.vms.pelcotools.grpc.Change;
import com.meldavik.vms.pelcotools.grpc.ChangeStreamRequest;
import com.meldavik.vms.pelcotools.grpc.ConfigSetting;
import com.meldavik.vms.pelcotools.grpc.Device;
import com.meldavik.vms.pelcotools.grpc.DiscoverRequest;
import com.meldavik.vms.pelcotools.grpc.DoesDeviceHaveDriverRequest;
import com.meldavik.vms.pelcotools.grpc.DoesDeviceHaveDriverResponse;
import com.meldavik.vms.pelcotools.grpc.FileInfo;
import com.meldavik.vms.pelcotools.grpc.GenerateReportRequest;
import com.meldavik.vms.pelcotools.grpc.GenerateReportResponse;
import com.meldavik.vms.pelcotools.grpc.GetAnalyticRulesRequest;
import com.meldavik.vms.pelcotools.grpc.GetAnalyticRulesResponse;
import com.meldavik.vms.pelcotools.grpc.GetConfigRequest;
import com.meldavik.vms.pelcotools.grpc.GetDeviceCredentialsRequest;
import com.meldavik.vms.pelcotools.grpc.GetDeviceCredentialsResponse;
import com.meldavik.vms.pelcotools.grpc.GetDeviceDriversRequest;
import com.meldavik.vms.pelcotools.grpc.GetDeviceDriversResponse;
import com.meldavik.vms.pelcotools.grpc.GetDevicesRequest;
import com.meldavik.vms.pelcotools.grpc.GetFileInfoRequest;
import com.meldavik.vms.pelcotools.grpc.GetFileRequest;
import com.meldavik.vms.pelcotools.grpc.GetFileResponse;
import com.meldavik.vms.pelcotools.grpc.GetLocalConfigRequest;
import com.meldavik.vms.pelcotools.grpc.GetReportSchemasRequest;
import com.meldavik.vms.pelcotools.grpc.GetReportTemplatesRequest;
import com.meldavik.vms.pelcotools.grpc.GetSitesRequest;
import com.meldavik.vms.pelcotools.grpc.GetSnapshotRequest;
import com.meldavik.vms.pelcotools.grpc.GetSnapshotResponse;
import com.meldavik.vms.pelcotools.grpc.LocalConfig;
import com.meldavik.vms.pelcotools.grpc.LoginRequest;
import com.meldavik.vms.pelcotools.grpc.LoginResponse;
import com.meldavik.vms.pelcotools.grpc.LogoutRequest;
import com.meldavik.vms.pelcotools.grpc.LogoutResponse;
import com.meldavik.vms.pelcotools.grpc.MonitorSiteRequest;
import com.meldavik.vms.pelcotools.grpc.MonitorSiteResponse;
import com.meldavik.vms.pelcotools.grpc.MeldavikToolsServiceGrpc;
import com.meldavik.vms.pelcotools.grpc.RemoveDeviceRequest;
import com.meldavik.vms.pelcotools.grpc.RemoveDeviceResponse;
import com.meldavik.vms.pelcotools.grpc.RemoveFileRequest;
import com.meldavik.vms.pelcotools.grpc.RemoveFileResponse;
import com.meldavik.vms.pelcotools.grpc.RemoveReportTemplateRequest;
import com.meldavik.vms.pelcotools.grpc.RemoveReportTemplateResponse;
import com.meldavik.vms.pelcotools.grpc.RemoveSiteRequest;
import com.meldavik.vms.pelcotools.grpc.RemoveSiteResponse;
import com.meldavik.vms.pelcotools.grpc.ReportSchema;
import com.meldavik.vms.pelcotools.grpc.ReportTemplate;
import com.meldavik.vms.pelcotools.grpc.SetConfigRequest;
import com.meldavik.vms.pelcotools.grpc.SetConfigResponse;
import com.meldavik.vms.pelcotools.grpc.Site;
import com.meldavik.vms.pelcotools.grpc.TriggerRelayOutputRequest;
import com.meldavik.vms.pelcotools.grpc.TriggerRelayOutputResponse;
import com.meldavik.vms.pelcotools.grpc.UpdateAccessPointRequest;
import com.meldavik.vms.pelcotools.grpc.UpdateAccessPointResponse;
import com.meldavik.vms.pelcotools.grpc.UpdateAlarmInputRequest;
import com.meldavik.vms.pelcotools.grpc.UpdateAlarmInputResponse;
import com.meldavik.vms.pelcotools.grpc.UpdateDataSourceRequest;
import com.meldavik.vms.pelcotools.grpc.UpdateDataSourceResponse;
import com.meldavik.vms.pelcotools.grpc.UpdateDeviceRequest;
import com.meldavik.vms.pelcotools.grpc.UpdateDeviceResponse;
import com.meldavik.vms.pelcotools.grpc.UpdateLocalConfigRequest;
import com.meldavik.vms.pelcotools.grpc.UpdateLocalConfigResponse;
import com.meldavik.vms.pelcotools.grpc.UpdateRelayOutputRequest;
import com.meldavik.vms.pelcotools.grpc.UpdateRelayOutputResponse;
import com.meldavik.vms.pelcotools.grpc.UpdateReportTemplateRequest;
import com.meldavik.vms.pelcotools.grpc.UpdateReportTemplateResponse;
import com.meldavik.vms.pelcotools.grpc.UpdateSiteRequest;
import com.meldavik.vms.pelcotools.grpc.UpdateSiteResponse;
import com.meldavik.vms.pelcotools.reporting.ReportTemplateRequestService;
import com.meldavik.vms.pelcotools.utils.DeviceToProto;
import com.meldavik.vms.pelcotools.utils.FileToProto;
import com.meldavik.vms.pelcotools.utils.SiteToProto;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.expressions.LogicalTautology;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.util.osgi.ConfigUtil;
import com.meldavik.vms.util.threading.RunnableWithCatch;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Optional;

import javax.sql.rowset.serial.SerialBlob;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Condition annotation names ConfigUtil.configExists with GrpcConfig.CONFIG_NAME as the check
 * that gates whether this component is set up.
 */
@Component
@Condition(target = ConfigUtil.class, method = "configExists", args = GrpcConfig.CONFIG_NAME)
public class GRPCServiceImpl extends MeldavikToolsServiceGrpc.MeldavikToolsServiceImplBase {

    private static final Logger LOG = LoggerFactory.getLogger(GRPCServiceImpl.class);

    private final DataStoreManager dataStoreMgr;
    private final DeviceRequestManager deviceRequestManager;
    private final SiteRequestManager siteRequestManager;
    private final UserAuthenticationManager userAuthenticationManager;
    private final ChangeStreamRequestManager changeStreamManager;
    private final EventsSubscriptionManager eventsSubscriptionManager;
    private final ReportRequestManager reportRequestManager;
    private final ReportTemplateRequestService reportTemplateRequestManager;
    /**
     * One shared crypto instance, not injected: it encrypts site passwords in addSite and
     * updateSite and decrypts stored device passwords in getDeviceCredentials.
     */
    private final CryptoService cryptoService = CryptoService.INSTANCE;
    private final DriverManager driverManager;
    /**
     * Follows the session lifecycle: loadLocal after a successful login, connectSite in
     * monitorSite, and unloadAll during logout.
     */
    private final DriverControlbox driverControl;
    /**
     * Used directly for the device query in getDevices and the read-write transaction in
     * removeDeviceFromDb; the other persistence calls go through dataStoreMgr.
     */
    private final DataStore dataStore;

    /**
     * All collaborators are injected and stored as given, with no null checks; only cryptoService
     * is taken from its static instance rather than injected.
     */
    @Inject
    public GRPCServiceImpl(DataStoreManager dataStoreMgr, DataStore dataStore,
                           DeviceRequestManager deviceRequestManager, SiteRequestManager siteRequestManager,
                           UserAuthenticationManager userAuthenticationManager,
                           ChangeStreamRequestManager changeStreamManager,
                           EventsSubscriptionManager eventsSubscriptionManager,
                           ReportRequestManager reportRequestManager,
                           ReportTemplateRequestService reportTemplateRequestManager,
                           DriverManager driverManager, DriverControlbox driverControl) {

        this.dataStoreMgr = dataStoreMgr;
        this.dataStore = dataStore;
        this.deviceRequestManager = deviceRequestManager;
        this.siteRequestManager = siteRequestManager;
        this.userAuthenticationManager = userAuthenticationManager;
        this.changeStreamManager = changeStreamManager;
        this.eventsSubscriptionManager = eventsSubscriptionManager;
        this.reportRequestManager = reportRequestManager;
        this.reportTemplateRequestManager = reportTemplateRequestManager;
        this.driverManager = driverManager;
        this.driverControl = driverControl;
    }

    /**
     * Runs requestHandler only if the token is accepted, so no handler runs for a rejected token.
     * Any Throwable that escapes the handler on this thread, including Errors, is logged and sent
     * to the client as ABORTED with the throwable's message. Handlers that catch their own
     * exceptions, such as addSite and getLocalConfig, answer the client themselves instead.
     */
    private void doRequestIfAuthenticated(final String authToken, final StreamObserver<?> responseObserver,
                                          final RunnableWithCatch requestHandler) {

        if (userAuthenticationManager.validateUser(authToken)) {
            try {
                requestHandler.runWithCatch();
            } catch (final Throwable t) {
                LOG.warn("Request failed", t);
                responseObserver.onError(Status.ABORTED.withDescription(t.getMessage()).asException());
            }
        } else {
            // A rejected token never reaches the handler; the client gets UNAUTHENTICATED with a
            // fixed message and nothing else is sent.
            responseObserver
                    .onError(Status.UNAUTHENTICATED.withDescription("Invalid credentials").asException());
        }
    }

    /**
     * Streams every device that matches the optional site and local filters, one message per
     * device, then completes the stream.
     */
    @Override
    public void getDevices(final GetDevicesRequest req,
                           final StreamObserver<Device> responseObserver) {

        doRequestIfAuthenticated(req.getAuthToken(), responseObserver, () -> {
            // The filters are joined with OR, so each added operation widens the result. For
            // example, siteId 7 with local=true returns devices of site 7 plus every local device,
            // not only the local devices of site 7.
            final Query<DeviceDbObject> q = Query.or(new Operation[0]);
            if (req.hasSiteId()) {
                // The site id arrives as a string and is parsed as a long. A non-numeric value
                // throws NumberFormatException, which the wrapper reports as ABORTED.
                q.addOperation(DeviceDbObject.Field.SITE_ID.isEqualTo(Long.parseLong(req.getSiteId().getValue())));
            }

            if (req.hasLocal()) {
                if (req.getLocal().getValue()) {
                    q.addOperation(DeviceDbObject.Field.LOCAL.isEqualTo(Boolean.TRUE));
                } else if (!req.hasSiteId()) {
                    // local=false with no site id is read as "devices that belong to some site",
                    // which is why the clause tests that SITE_ID exists. When a site id is given,
                    // local=false adds nothing and the site filter alone applies.
                    q.addOperation(DeviceDbObject.Field.SITE_ID.exists());
                }
            }

            // A request with neither filter leaves the OR empty, so a tautology is added to make
            // the query match every device.
            if (q.getOperations().isEmpty()) {
                q.addOperation(new LogicalTautology());
            }

            dataStore.readAll(DeviceDbObject.class, q)
                    .forEach(dev -> responseObserver.onNext(DeviceToProto.toProto(dev)));
            responseObserver.onCompleted();
        });
    }

    /**
     * Returns the manager's full driver list as one response message.
     */
    @Override
    public void getDeviceDrivers(final GetDeviceDriversRequest request,
                                 final StreamObserver<GetDeviceDriversResponse> responseObserver) {
        doRequestIfAuthenticated(request.getAuthToken(), responseObserver, () -> {
            LOG.info("Getting device drivers");
            responseObserver.onNext(GetDeviceDriversResponse.newBuilder()
                    .addAllDrivers(deviceRequestManager.getDeviceDrivers())
                    .build());
            responseObserver.onCompleted();
        });
    }

    @Override
    public void doesDeviceHaveDriver(final DoesDeviceHaveDriverRequest request,
                                     final StreamObserver<DoesDeviceHaveDriverResponse> responseObserver) {
        // The answer is only whether the driver manager finds a driver for the device id; the
        // driver itself is not returned.
        doRequestIfAuthenticated(request.getAuthToken(), responseObserver, () -> {
            responseObserver.onNext(DoesDeviceHaveDriverResponse.newBuilder()
                    .setDriverExists(driverManager.getDriverFromDeviceId(request.getDeviceId()).isPresent())
                    .build());
            responseObserver.onCompleted();
        });
    }

    /**
     * Hands the observer to the device manager, which sends the discovered devices; this method
     * does not complete the stream itself.
     */
    @Override
    public void discover(DiscoverRequest req, StreamObserver<Device> responseObserver) {

        doRequestIfAuthenticated(req.getAuthToken(), responseObserver, () -> {
            LOG.info("Discover request called");
            deviceRequestManager.discoverRequest(req, responseObserver);
        });
    }

    /**
     * Removes the device with the given id if one is stored, then sends an empty response. An
     * unknown id still gets the same empty success response, because removeDeviceFromDb does
     * nothing in that case.
     */
    @Override
    public void removeDevice(final RemoveDeviceRequest request,
                             final StreamObserver<RemoveDeviceResponse> responseObserver) {

        doRequestIfAuthenticated(request.getAuthToken(), responseObserver, () -> {
            LOG.info("Remove device called: {}", request.getId());
            String deviceID = request.getId();
            Preconditions.checkNotNull(deviceID);
            removeDeviceFromDb(deviceID);
            RemoveDeviceResponse response = RemoveDeviceResponse.newBuilder().build();
            responseObserver.onNext(response);
            responseObserver.onCompleted();
        });
    }

    /**
     * Synchronized on this service, so concurrent removals run one at a time. The lookup and the
     * removal share one read-write transaction, which is committed only when the device exists.
     * Otherwise try-with-resources closes the transaction without a commit.
     */
    private synchronized void removeDeviceFromDb(final String deviceId) {
        try (
                final DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            DeviceDbObject device = dataStore.getById(DeviceDbObject.class, deviceId).orElse(null);
            if (device != null) {
                dataStoreMgr.removeDevice(device, true);
                tx.commit();
            }
        }
    }

    /**
     * After the null check on the host, the device manager takes over the request and is the one
     * that answers the client.
     */
    @Override
    public void addDevice(final AddDeviceRequest request,
                          final StreamObserver<AddDeviceResponse> responseObserver) {

        doRequestIfAuthenticated(request.getAuthToken(), responseObserver, () -> {
            LOG.info("Add device called: {}", request.getHost());
            Preconditions.checkNotNull(request.getHost());
            deviceRequestManager.addDeviceRequest(request, responseObserver);
        });
    }

    /**
     * Same flow as addDevice, with the name also checked; the device manager builds the device and
     * replies.
     */
    @Override
    public void addGenericDevice(AddGenericDeviceRequest request,
                                 final StreamObserver<AddDeviceResponse> responseObserver) {

        doRequestIfAuthenticated(request.getAuthToken(), responseObserver, () -> {
            LOG.info("Received request to add virtual device '{}' at '{}'", request.getName(), request.getHost());
            Preconditions.checkNotNull(request.getHost());
            Preconditions.checkNotNull(request.getName());
            deviceRequestManager.addGenericDeviceRequest(request, responseObserver);
        });
    }

    /**
     * Not wrapped in doRequestIfAuthenticated, because the caller has no token until this call
     * succeeds. The authentication manager writes the response itself and returns true on success;
     * only then are local drivers loaded. Exceptions from either call are not converted to a
     * status here.
     */
    @Override
    public void login(final LoginRequest req, final StreamObserver<LoginResponse> responseObserver) {
         if(userAuthenticationManager.loginRequest(req, responseObserver)) {
            driverControl.loadLocal();
        }
    }

    /**
     * The token is validated first, so a rejected token gets UNAUTHENTICATED and none of the
     * teardown runs. The steps run in this order: answer the logout, abort site monitoring, drop
     * all event subscriptions, then unload all drivers.
     */
    @Override
    public void logout(final LogoutRequest req, final StreamObserver<LogoutResponse> responseObserver) {

        doRequestIfAuthenticated(req.getAuthToken(), responseObserver, () ->
                Suppressor.start()
                        .doSuppressed(() -> userAuthenticationManager.logoutRequest(req, responseObserver))
                        .doSuppressed(siteRequestManager::abortMonitorSiteRequest)
                        .doSuppressed(eventsSubscriptionManager::unSubscribeAll)
                        .doSuppressed(driverControl::unloadAll)
                        .finish());

    }

    /**
     * Stores a new site built from the request and reports one of three outcomes. A non-empty id
     * means it was added: default report templates are created for it before the reply. An empty
     * id means it was a duplicate. A DataStoreException means it was not added and was not a
     * duplicate.
     */
    @Override
    public void addSite(final AddSiteRequest request, final StreamObserver<AddSiteResponse> responseObserver) {

        doRequestIfAuthenticated(request.getAuthToken(), responseObserver, () -> {

            try {
                String requestHost = request.getHost();
                Preconditions.checkNotNull(requestHost);
                LOG.info("Add site called for {}", request.getHost());

                // The password is stored encrypted, and every new site starts as an ONLINE site of
                // type VX whatever the request says. Host, port, credentials, system id,
                // certificate-warning flag and server version come from the request.
                final String newSiteID = dataStoreMgr.addSite(SiteDbObject.builder()
                        .alias(request.getAlias())
                        .port(request.getPort())
                        .password(cryptoService.getEncryptedPassword(request.getPassword()))
                        .userName(request.getUsername())
                        .state(Site.State.ONLINE)
                        .type(Site.Type.VX)
                        .systemId(request.getSystemId())
                        .host(new Host(requestHost))
                        .warnInvalidCert(request.getInvalidCertWarning())
                        .serverVersion(request.getServerVersion().getValue())
                        .build());

                if (!newSiteID.isEmpty()) {
                    // Templates are created only for a site that was actually added, and before
                    // the response, so they already exist when the client sees added=true.
                    reportTemplateRequestManager.createDefaultTemplatesForSite(newSiteID);
                    responseObserver.onNext(AddSiteResponse.newBuilder()
                            .setId(newSiteID)
                            .setAdded(true)
                            .setDuplicate(false)
                            .build());
                    responseObserver.onCompleted();
                } else {
                    // An empty id means the site was not added because it is a duplicate.
                    responseObserver.onNext(
                            AddSiteResponse.newBuilder()
                                    .setAdded(false)
                                    .setDuplicate(true)
                                    .build());
                    responseObserver.onCompleted();
                }
            } catch (DataStoreException e) {
                // A store failure is reported as a normal response with added=false and
                // duplicate=false, not as a gRPC error. Any other exception still reaches the
                // wrapper and becomes ABORTED.
                responseObserver.onNext(
                        AddSiteResponse.newBuilder()
                                .setAdded(false)
                                .setDuplicate(false)
                                .build());
                responseObserver.onCompleted();
            }
        });
    }

    /**
     * The site manager receives the monitor request and observer first; only after that call
     * returns are the site's drivers connected by id.
     */
    @Override
    public void monitorSite(final MonitorSiteRequest request,
                            final StreamObserver<MonitorSiteResponse> responseObserver) {

        doRequestIfAuthenticated(request.getAuthToken(), responseObserver, () -> {
            siteRequestManager.monitorSiteRequest(request, responseObserver);
            driverControl.connectSite(request.getId());
        });
    }

    @Override
    public void getSites(final GetSitesRequest request, final StreamObserver<Site> responseObserver) {

        doRequestIfAuthenticated(request.getAuthToken(), responseObserver, () -> {
            // Each stored site is converted with the caller's auth token passed into SiteToProto
            // and sent as its own message; the stream completes after the last one.
            dataStoreMgr.getSites().forEach(site -> responseObserver.onNext(SiteToProto
                    .toProto(site, request.getAuthToken())));
            responseObserver.onCompleted();
        });
    }

    @Override
    public void applyDeviceCredentialsToSite(
            final ApplyDeviceCredentialsToSiteRequest request,
            final StreamObserver<ApplyDeviceCredentialsToSiteResponse> responseObserver) {

        // The id is passed straight to the device manager, and an empty response follows once that
        // call returns without throwing.
        doRequestIfAuthenticated(request.getAuthToken(), responseObserver, () -> {
            deviceRequestManager.applyDeviceCredentialsToSite(request.getId());
            responseObserver.onNext(ApplyDeviceCredentialsToSiteResponse.getDefaultInstance());
            responseObserver.onCompleted();
        });
    }

    /**
     * Checks that the device exists before handing over, so an unknown id gets NOT_FOUND here and
     * the device manager is never called. For a known device, the manager writes the response.
     */
    @Override
    public void updateDevice(final UpdateDeviceRequest request,
                             final StreamObserver<UpdateDeviceResponse> responseObserver) {

        doRequestIfAuthenticated(request.getAuthToken(), responseObserver, () -> {
            Optional<DeviceDbObject> deviceObject = dataStoreMgr.getDevice(request.getId());
            if (deviceObject.isPresent()) {
                LOG.info("Updating device with ip {}", deviceObject.get().getIp());
                deviceRequestManager.updateDeviceRequest(request, responseObserver);
            } else {
                responseObserver.onError(Status.NOT_FOUND.withDescription("Device is Not Found in the Db")
                        .asException());
            }
        });
    }

    /**
     * Applies a partial update: it copies the stored site into a builder and overrides only the
     * fields the request sets through its wrapper types. For example, a request with only alias
     * "Lobby" keeps the stored username, password and port and changes just the alias. Host,
     * system id, state and type cannot change through this call.
     */
    @Override
    public void updateSite(final UpdateSiteRequest request,
                           final StreamObserver<UpdateSiteResponse> responseObserver) {

        doRequestIfAuthenticated(request.getAuthToken(), responseObserver, () -> {
            final Optional<SiteDbObject> siteDbObject = dataStoreMgr.getSite(request.getId());
            if (siteDbObject.isPresent()) {
                final SiteDbObject.Builder siteBuilder = SiteDbObject.builder(siteDbObject.get());
                if (request.hasUsername()) {
                    siteBuilder.userName(request.getUsername().getValue());
                }
                if (request.hasPassword()) {
                    // A new password is encrypted before storage, the same way addSite does.
                    siteBuilder.password(cryptoService.getEncryptedPassword(request.getPassword().getValue()));
                }
                if (request.hasAlias()) {
                    siteBuilder.alias(request.getAlias().getValue());
                }
                if (request.hasPort()) {
                    siteBuilder.port(request.getPort().getValue());
                }
                if (request.hasInvalidCertWarning()) {
                    siteBuilder.warnInvalidCert(request.getInvalidCertWarning().getValue());
                }
                if (request.hasServerVersion()) {
                    siteBuilder.serverVersion(request.getServerVersion().getValue());
                }
                // A false result from the update is reported as ABORTED. A site id with no stored
                // site is reported as NOT_FOUND.
                if (dataStoreMgr.updateSiteInfoCache(siteBuilder.build())) {
                    responseObserver.onNext(UpdateSiteResponse.getDefaultInstance());
                    responseObserver.onCompleted();
                } else {
                    responseObserver.onError(Status.ABORTED
                            .withDescription("Failed to Update Site").asException());
                }
            } else {
                responseObserver.onError(Status.NOT_FOUND.withDescription("Site Not Found").asException());
            }
        });
    }

    /**
     * Event subscriptions for the site are dropped before its record is removed, then an empty
     * response is sent. No existence check is made.
     */
    @Override
    public void removeSite(RemoveSiteRequest request, final StreamObserver<RemoveSiteResponse> responseObserver) {

        doRequestIfAuthenticated(request.getAuthToken(), responseObserver, () -> {
            eventsSubscriptionManager.unSubscribe(request.getId());
            dataStoreMgr.removeSite(request.getId());
            responseObserver.onNext(RemoveSiteResponse.getDefaultInstance());
            responseObserver.onCompleted();
        });
    }

    @Override
    public void getSnapshot(final GetSnapshotRequest request,
                            final StreamObserver<GetSnapshotResponse> responseObserver) {

        doRequestIfAuthenticated(request.getAuthToken(), responseObserver, () ->
                deviceRequestManager.getSnapShotRequest(request, responseObserver));
    }

    /**
     * Registers the observer with the change-stream manager under the caller's token. The stream
     * is left open here, so changes are pushed through it by that manager.
     */
    @Override
    public void changeStream(final ChangeStreamRequest request,
                             final StreamObserver<Change> responseObserver) {

        doRequestIfAuthenticated(request.getAuthToken(), responseObserver, () ->
                changeStreamManager.subscribe(request.getAuthToken(), responseObserver)
        );
    }

    @Override
    public void getConfig(final GetConfigRequest request,
                          final StreamObserver<ConfigSetting> responseObserver) {

        doRequestIfAuthenticated(request.getAuthToken(), responseObserver, () -> {
            LOG.info("Fetching config setting for {}", request.getHostId());
            deviceRequestManager.getSettingsRequest(request, responseObserver);
        });
    }

    /**
     * Client-streaming call: it returns the device manager's observer at once, and incoming
     * SetConfigRequest messages go to that observer as they arrive. No handler here runs for them,
     * so doRequestIfAuthenticated is not used.
     */
    @Override
    public StreamObserver<SetConfigRequest> setConfig(final StreamObserver<SetConfigResponse> responseObserver) {
        return deviceRequestManager.setSettingsRequest(responseObserver);
    }

    /**
     * Client-streaming upload: file chunks go to the observer the device manager returns, in the
     * same way as setConfig.
     */
    @Override
    public StreamObserver<AddFileRequest> addFile(final StreamObserver<AddFileResponse> responseObserver) {
        return deviceRequestManager.addFileRequest(responseObserver);
    }

    /**
     * A non-empty id looks up a single file. An unknown id is only logged, so the client gets an
     * empty stream that completes normally. An empty id lists every file of the requested type
     * instead.
     */
    @Override
    public void getFileInfo(GetFileInfoRequest request, StreamObserver<FileInfo> responseObserver) {
        doRequestIfAuthenticated(request.getAuthToken(), responseObserver, () -> {
            if (!request.getId().isEmpty()) {
                Optional<FileDbObject> fileStoreDBObject = dataStoreMgr.getFileFromFileStore(request.getId());
                if (fileStoreDBObject.isPresent()) {
                    responseObserver.onNext(FileToProto.toProto(fileStoreDBObject.get()));
                } else {
                    LOG.info("Invalid file id requested : {}", request.getId());
                }
            } else {
                // The request's type enum is converted by name; a type with no counterpart throws,
                // and the wrapper reports it as ABORTED.
                dataStoreMgr.getFiles(convertToFileInfoType(request.getType()))
                        .forEach(fileDbObject -> responseObserver.onNext(FileToProto.toProto(fileDbObject)));
            }
            responseObserver.onCompleted();
        });
    }

    /**
     * Sends an empty response after the store call returns. Whether the id existed is not checked
     * here.
     */
    @Override
    public void removeFile(RemoveFileRequest request, StreamObserver<RemoveFileResponse> responseObserver) {
        doRequestIfAuthenticated(request.getAuthToken(), responseObserver, () -> {
            dataStoreMgr.removeFileFromFileStore(request.getId());
            responseObserver.onNext(RemoveFileResponse.getDefaultInstance());
            responseObserver.onCompleted();
        });
    }

    /**
     * Finds the user that owns the auth token and returns that user's stored configuration blob as
     * bytes. A missing user raises SecurityException, and a missing configuration gets ABORTED.
     * This method's own catch turns any Exception into ABORTED with the message, so only Errors
     * reach the wrapper's handler.
     */
    @Override
    public void getLocalConfig(GetLocalConfigRequest request, StreamObserver<LocalConfig> responseObserver) {
        doRequestIfAuthenticated(request.getAuthToken(), responseObserver, () -> {
            try {
                UserDbObject userDbObject = userAuthenticationManager.getUser(request.getAuthToken())
                        .orElseThrow(() -> new SecurityException("No user present for the auth token."));
                Optional<LocalConfigDbObject> localConfig = dataStoreMgr.getLocalConfig(userDbObject);
                if (localConfig.isPresent()) {
                    // The blob's binary stream is read fully into a ByteString and closed by
                    // try-with-resources before the stream completes.
                    try (InputStream configStream = localConfig.get().getConfig().getBinaryStream()) {
                        responseObserver.onNext(LocalConfig.newBuilder()
                                .setUsername(userDbObject.getUserName())
                                .setConfig(ByteString.readFrom(configStream))
                                .build());
                    }
                    responseObserver.onCompleted();
                } else {
                    responseObserver.onError(Status.ABORTED
                            .withDescription("Could not find any configuration for this user.").asException());
                }
            } catch (Exception ex) {
                LOG.warn("Exception occurred while getting local configuration.", ex);
                responseObserver.onError(Status.ABORTED.withDescription(ex.getMessage()).asException());
            }
        });
    }

    /**
     * Optionally changes the password and optionally replaces the stored configuration. The reply
     * carries the token the client should use from now on.
     */
    @Override
    public void updateLocalConfig(UpdateLocalConfigRequest request,
                                  StreamObserver<UpdateLocalConfigResponse> responseObserver) {
        doRequestIfAuthenticated(request.getAuthToken(), responseObserver, () -> {
            try {
                String newAuthToken = request.getAuthToken();
                if (request.hasPassword()) {
                    // Changing the password yields a new token. Every later step uses it, so the
                    // config lookup and the reply both refer to the updated credentials. Example:
                    // with a password and a config set, updateUser returns T2, the user is found
                    // by T2, the config is saved and T2 is returned. With only a config set, the
                    // original token is used and returned unchanged.
                    newAuthToken = userAuthenticationManager.updateUser(request);
                }

                if (request.hasConfig()) {
                    UserDbObject userDbObject = userAuthenticationManager.getUser(newAuthToken)
                            .orElseThrow(() -> new SecurityException("No user present for the auth token."));

                    // The new config replaces the user's stored one as a blob made from the
                    // request's raw bytes, tied to the user found by the current token.
                    LocalConfigDbObject localConfig = LocalConfigDbObject.builder()
                            .user(userDbObject)
                            .config(new SerialBlob(request.getConfig().getValue().toByteArray()))
                            .build();

                    dataStoreMgr.updateLocalConfig(localConfig);
                }

                responseObserver.onNext(UpdateLocalConfigResponse.newBuilder()
                        .setAuthToken(newAuthToken)
                        .build());
                responseObserver.onCompleted();
            } catch (CredentialUnchangedException e) {
                responseObserver.onError(Status.ALREADY_EXISTS.withDescription(e.getMessage()).asException());
            }
        });
    }

    /**
     * Returns the stored username and the decrypted stored password for a known device. If either
     * value is missing, the reply is the default instance with neither field set. An unknown
     * device id gets INVALID_ARGUMENT.
     */
    @Override
    public void getDeviceCredentials(final GetDeviceCredentialsRequest request,
            final StreamObserver<GetDeviceCredentialsResponse> responseObserver) {

        doRequestIfAuthenticated(request.getAuthToken(), responseObserver, () -> {
            final Optional<DeviceDbObject> cachedDeviceDbObject = dataStoreMgr.getDevice(request.getId());
            if (cachedDeviceDbObject.isPresent()) {
                if (cachedDeviceDbObject.get().getUsername().isPresent() && cachedDeviceDbObject.get().getPassword()
                        .isPresent()) {
                    GetDeviceCredentialsResponse deviceCredentialResponse = GetDeviceCredentialsResponse.newBuilder()
                            .setUsername(StringValue.newBuilder()
                                    .setValue(cachedDeviceDbObject.get().getUsername().get()).build())
                            .setPassword(StringValue.newBuilder()
                                    .setValue(cryptoService.getDecryptedPassword(
                                            cachedDeviceDbObject.get().getPassword().get())).build()
                            ).build();
                    responseObserver.onNext(deviceCredentialResponse);
                    responseObserver.onCompleted();
                } else {
                    responseObserver.onNext(GetDeviceCredentialsResponse.getDefaultInstance());
                    responseObserver.onCompleted();
                }
            } else {
                responseObserver
                        .onError(Status.INVALID_ARGUMENT.withDescription("Invalid argument").asException());
            }
        });
    }

    /**
     * Report schemas are streamed by the report manager, which also completes the stream.
     */
    @Override
    public void getReportSchemas(GetReportSchemasRequest request, StreamObserver<ReportSchema> responseObserver) {
        doRequestIfAuthenticated(request.getAuthToken(), responseObserver, () ->
                reportRequestManager.getSchemas(request, responseObserver));
    }

    @Override
    public void getFile(GetFileRequest request, StreamObserver<GetFileResponse> responseObserver) {
        // Only the file id is passed on; the device manager sends the file content and completes
        // the response.
        doRequestIfAuthenticated(request.getAuthToken(), responseObserver, () -> {
            String fileId = request.getId();
            deviceRequestManager.getFileRequest(fileId, responseObserver);
        });
    }

    @Override
    public void updateDataSource(UpdateDataSourceRequest request,
                                 StreamObserver<UpdateDataSourceResponse> responseObserver) {
        doRequestIfAuthenticated(request.getAuthToken(), responseObserver, () ->
                deviceRequestManager.updateDataSource(request, responseObserver));
    }

    @Override
    public void generateReport(GenerateReportRequest request,
            StreamObserver<GenerateReportResponse> responseObserver) {
        doRequestIfAuthenticated(request.getAuthToken(), responseObserver, () -> reportRequestManager
                .generateReport(request, responseObserver));
    }

    @Override
    public void addReportTemplate(AddReportTemplateRequest request,
            StreamObserver<AddReportTemplateResponse> responseObserver) {
        doRequestIfAuthenticated(request.getAuthToken(), responseObserver, () -> reportTemplateRequestManager
                .addReportTemplate(request, responseObserver));
    }

    /**
     * Only the observer is passed on, so apart from the token nothing in the request affects which
     * templates are returned.
     */
    @Override
    public void getReportTemplates(GetReportTemplatesRequest request,
                                   StreamObserver<ReportTemplate> responseObserver) {
        doRequestIfAuthenticated(request.getAuthToken(), responseObserver, () ->
                reportTemplateRequestManager.getReportTemplates(responseObserver));
    }

    @Override
    public void updateReportTemplate(UpdateReportTemplateRequest request,
                                     StreamObserver<UpdateReportTemplateResponse> responseObserver) {
        doRequestIfAuthenticated(request.getAuthToken(), responseObserver, () ->
                reportTemplateRequestManager.updateReportTemplate(request, responseObserver));
    }

    @Override
    public void removeReportTemplate(RemoveReportTemplateRequest request,
                                     StreamObserver<RemoveReportTemplateResponse> responseObserver) {
        doRequestIfAuthenticated(request.getAuthToken(), responseObserver, () ->
                reportTemplateRequestManager.removeReportTemplate(request, responseObserver));
    }

    /**
     * Relay output, alarm input and access point requests are all passed with their observer to
     * the device manager, which replies.
     */
    @Override
    public void triggerRelayOutput(TriggerRelayOutputRequest request,
                                   StreamObserver<TriggerRelayOutputResponse> responseObserver) {
        doRequestIfAuthenticated(request.getAuthToken(), responseObserver, () ->
                deviceRequestManager.triggerRelayOutput(request, responseObserver));
    }

    @Override
    public void updateRelayOutput(UpdateRelayOutputRequest request,
                                  StreamObserver<UpdateRelayOutputResponse> responseObserver) {
        doRequestIfAuthenticated(request.getAuthToken(), responseObserver, () ->
                deviceRequestManager.updateRelayOutput(request, responseObserver));
    }

    @Override
    public void updateAlarmInput(final UpdateAlarmInputRequest request,
                                 final StreamObserver<UpdateAlarmInputResponse> responseObserver) {
        doRequestIfAuthenticated(request.getAuthToken(), responseObserver, () ->
                deviceRequestManager.updateAlarmInput(request, responseObserver));
    }

    @Override
    public void updateAccessPoint(final UpdateAccessPointRequest request,
                                 final StreamObserver<UpdateAccessPointResponse> responseObserver) {
        doRequestIfAuthenticated(request.getAuthToken(), responseObserver, () ->
                deviceRequestManager.updateAccessPoint(request, responseObserver));
    }

    /**
     * Reading and saving analytic rules are both handled by the device manager; only the device id
     * is logged here, at debug level.
     */
    @Override
    public void getAnalyticRules(GetAnalyticRulesRequest request,
                                 StreamObserver<GetAnalyticRulesResponse> responseObserver) {
        doRequestIfAuthenticated(request.getAuthToken(), responseObserver, () -> {
            LOG.debug("Fetching analytic rules for {}", request.getDeviceId());
            deviceRequestManager.getAnalyticRules(request, responseObserver);
        });
    }

    @Override
    public void saveAnalyticRules(AnalyticRulesConfigRequest request,
                                  StreamObserver<AnalyticRulesConfigResponse> responseObserver) {
        doRequestIfAuthenticated(request.getAuthToken(), responseObserver, () -> {
            LOG.debug("Saving analytic rules for {}", request.getDeviceId());
            deviceRequestManager.saveAnalyticRules(request, responseObserver);
        });
    }

    /**
     * Maps the request's file type to the FileInfo type whose constant name matches ignoring case.
     * A name with no match throws IllegalArgumentException, which getFileInfo lets the wrapper
     * report as ABORTED.
     */
    private FileInfo.Type convertToFileInfoType(GetFileInfoRequest.Type type) {
        return Arrays.stream(FileInfo.Type.values())
                .filter(fileInfoType -> type.name().equalsIgnoreCase(fileInfoType.name()))
                .findAny()
                .orElseThrow(() -> new IllegalArgumentException("Invalid file type requested"));
    }
}
