/*
 * Answers GET /system/{version}/diagnostic?device_id=... with the diagnostic for one recorder-type
 * device. After existence, deletion, authorization and type checks, it takes the diagnostic from
 * the recorder manager and adds the system id and a self link. On VXS or VXPRO products it also
 * adds the hourly event rate taken from event reporting.
 */
package com.meldavik.vms.serenity.handler.devices;

import static com.meldavik.vms.serenity.validation.SerenityPreconditions.NotAllowed;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.NotFound;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkAuthorization;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkCondition;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkIsPresent;

import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.recordermanager.api.RecorderManager;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.serenity.types.Diagnostic;
import com.meldavik.vms.serenity.types.DiagnosticEvents;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.vxs.db.types.DeviceInfo;

import java.net.URI;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.UriBuilder;

@Component
@Path(DiagnosticHandler.PATH)
@Authorized(ResourceTypeEnum.DIAGNOSTIC)
public class DiagnosticHandler implements RestSingleton {

    public final static String PATH = "/system/{version}/diagnostic";
    private EventReporting eventReporting;
    private DataStore datastore;
    private Authorization auth;
    private RecorderManager recorderManager;
    private ProductInformation productInformation;

    @Inject
    public DiagnosticHandler(Authorization auth,
                             EventReporting eventReporting,
                             DataStore datastore,
                             RecorderManager recorderManager,
                             ProductInformation productInformation) {
        this.auth = auth;
        this.eventReporting = eventReporting;
        this.datastore = datastore;
        this.recorderManager = recorderManager;
        this.productInformation = productInformation;
    }

    /**
     * The device id goes in as a query parameter rather than a path segment, matching
     * getDiagnostic's parameter. Version V and id abc give /system/V/diagnostic?device_id=abc.
     */
    public static URI createUriForDiagnostic(String deviceId) {
        return UriBuilder
                .fromUri(PATH)
                .queryParam("device_id", deviceId)
                .build(RequestContext.getVersion());
    }

    /**
     * Checks run in this order: a missing or deleted device gives NotFound, then READ
     * authorization is checked against the device, then any type other than RECORDER or ALL_IN_ONE
     * gives NotAllowed. The recorder manager is asked for the diagnostic only after all of these
     * pass.
     */
    @GET
    @Produces("application/vnd.meldavik.resource+json")
    public Diagnostic getDiagnostic(@QueryParam("device_id") String deviceId) {
        DeviceInfo deviceInfo = checkIsPresent(datastore.getById(DeviceInfo.class, deviceId), NotFound);
        checkCondition(!deviceInfo.isDeleted(), NotFound, "Device has been deleted");
        checkAuthorization(auth.isPermissible(ResourceTypeEnum.DEVICE, deviceInfo, deviceId, CrudOperationEnum.READ));
        checkCondition(deviceInfo.getType().equals(DeviceTypeEnum.RECORDER) || deviceInfo.getType().equals(DeviceTypeEnum.ALL_IN_ONE), NotAllowed, "Diagnostics available only for Recorder type Devices");
        Diagnostic diagnostic = recorderManager.getDiagnostic(deviceId);
        // The builder starts from the recorder manager's diagnostic, so its fields carry over and
        // only the system id, the self link and possibly the events are set here.
        Diagnostic.Builder diagnosticBuilder = Diagnostic.builder(diagnostic)
                .systemId(SystemIdProvider.getSystemId())
                .addLinks(SerenityRelationEnum.SELF, createUriForDiagnostic(deviceId));

        // Other product types return the diagnostic without an events section.
        if(productInformation.getProductType().equals(ProductInformation.ProductType.VXS) ||
                productInformation.getProductType().equals(ProductInformation.ProductType.VXPRO)) {
            diagnosticBuilder.events(getDiagnosticEvents());
        }

        return diagnosticBuilder.build();
    }

    private DiagnosticEvents getDiagnosticEvents() {
        DiagnosticEvents.Builder diagnosticEventsBuilder = DiagnosticEvents.builder();
        // Math.max turns a negative rate into 0 before the narrowing cast to int.
        diagnosticEventsBuilder.eventRate((int)Math.max(eventReporting.getEventsPerHour(), 0));
        return diagnosticEventsBuilder.build();
    }

}
