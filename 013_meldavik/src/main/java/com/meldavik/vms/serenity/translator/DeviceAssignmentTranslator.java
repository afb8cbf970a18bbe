package com.meldavik.vms.serenity.translator;

import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.common.EmbedUtil;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.handler.config.AssignmentsHandler;
import com.meldavik.vms.serenity.handler.config.DataStoragesHandler;
import com.meldavik.vms.serenity.handler.config.DriversHandler;
import com.meldavik.vms.serenity.handler.datasources.DataSourcesHandler;
import com.meldavik.vms.serenity.handler.devices.DevicesHandler;
import com.meldavik.vms.serenity.types.DataSources;
import com.meldavik.vms.serenity.types.DataStorageTypeEnum;
import com.meldavik.vms.serenity.types.Device;
import com.meldavik.vms.serenity.types.DeviceAssignment;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.util.crypto.CryptoUtil;
import com.meldavik.vms.vxs.db.types.DataSourceAssignmentInfo;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.DeviceAssignmentInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.VolumeGroupInfo;

import java.net.URI;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Translates a camera-to-recorder assignment into a DeviceAssignment resource, with links to the
 * device, its data sources, the recorder and, when present, the driver, plus optional embeds.
 */
@Component
public class DeviceAssignmentTranslator extends TranslatorBase {

    private static final Logger LOG = LoggerFactory.getLogger(DeviceAssignmentTranslator.class);

    private Authorization auth;
    private DataSourceTranslator dataSourceTranslator;
    private DeviceTranslator deviceTranslator;

    @Inject
    public DeviceAssignmentTranslator(Authorization authorization,
                                      DataSourceTranslator dataSourceTranslator,
                                      DeviceTranslator deviceTranslator) {
        super(ResourceTypeEnum.DEVICE_ASSIGNMENT);
        this.auth = authorization;
        this.dataSourceTranslator = dataSourceTranslator;
        this.deviceTranslator = deviceTranslator;
    }

    @Activate
    public void start() {
        LOG.info("Starting DeviceAssignmentTranslator");
    }

    /**
     * The camera, data storage and data source assignments are used without null checks, so the
     * record must carry all three.
     */
    public DeviceAssignment translate(DeviceAssignmentInfo assignment) {

        DeviceInfo camera = assignment.getCamera();
        DataStorageInfo recorder = assignment.getDataStorage();
        Collection<DataSourceAssignmentInfo> dataSourceAssignments = assignment.getDataSourceAssignments();

        DeviceAssignment.Builder builder = DeviceAssignment.builder()
                .id(assignment.getId())
                .systemId(SystemIdProvider.getSystemId(assignment))
                .lastModified(assignment.getLastModified());

        // Volume groups apply only to VXS recorders
        if (recorder.getType() == DataStorageTypeEnum.VXS) {
            // For a VXS recorder without a record volume group, volumeGroupId is set to null. For
            // other recorder types it is never set.
            builder.volumeGroupId(camera.getRecordVolumeGroup().map(VolumeGroupInfo::getId).orElse(null));
        }

        builder.addLinks(buildDeviceAssignmentLinks(assignment, recorder, camera));



        // One data source id is added per data source assignment, in the collection's order.
        dataSourceAssignments.stream()
                .map(dsa -> dsa.getDataSource().getId())
                .forEach(builder::addDataSourceIds);

        if (EmbedUtil.isSimpleEmbedRequested(SerenityRelationEnum.MELDAVIK_REL_DATA_SOURCES)) {
            // The embed covers every data source on the camera, not only the assigned ones.
            // Sources for which translateForEmbed returns empty are dropped without notice.
            DataSources.Builder dss = DataSources.builder();
            camera.getDataSources()
                    .forEach(ds -> dataSourceTranslator.translateForEmbed(ds).ifPresent(dss::addDataSources));
            builder.addEmbedded(SerenityRelationEnum.MELDAVIK_REL_DATA_SOURCES, dss.build());
        }

        // The device is embedded for a plain embed request, or when the embed request carries the
        // named parameter set to true; with the parameter (a failover monitor's sync, which takes
        // the camera over) it carries the camera's password, for a caller that may delete the
        // system, as for export passwords. If translateForEmbed yields nothing, no device is
        // embedded.
        boolean withPassword = EmbedUtil.isEmbedWithParamRequested(SerenityRelationEnum.MELDAVIK_REL_DEVICE,
                "theHaxxAreInsane",
                Boolean.TRUE);
        if (EmbedUtil.isSimpleEmbedRequested(SerenityRelationEnum.MELDAVIK_REL_DEVICE) || withPassword) {
            deviceTranslator.translateForEmbed(camera)
                    .map(dev -> withPassword && auth.isPermissible(ResourceTypeEnum.SYSTEM, CrudOperationEnum.DELETE) ? Device.builder(dev)
                            .password(camera.getPassword().map(CryptoUtil::decryptString).orElse(null)).build() : dev)
                    .ifPresent(dev -> builder.addEmbedded(SerenityRelationEnum.MELDAVIK_REL_DEVICE, dev));
        }

        return builder.build();
    }

    @Override
    protected Authorization getAuth() {
        return auth;
    }

    private Map<SerenityRelationEnum, URI> buildDeviceAssignmentLinks(DeviceAssignmentInfo assignment, DataStorageInfo recorder, DeviceInfo camera) {
        // The camera id is the parent id here; ofNullable lets a camera without an id produce an
        // empty parent instead of failing.
        LinkBuilder builder = new LinkBuilder(assignment, assignment.getId(), Optional.ofNullable(camera.getId()));

        String recorderId = recorder.getId();
        String deviceId = camera.getId();
        // Aggregated assignments are read-only through this resource, so they get no edit link.
        if (!assignment.isAggregated()) {
            builder.addOwnLink(SerenityRelationEnum.EDIT, AssignmentsHandler.createUriForSingleAssignment(recorderId, deviceId));
        }

        // The self and edit links are keyed by the recorder and device ids, not by the assignment
        // id. Two assignments with the same pair would share the same URI.
        builder.addOtherLink(ResourceTypeEnum.DEVICE, camera, camera.getId(),
                        Optional.empty(), SerenityRelationEnum.MELDAVIK_REL_DEVICE, DevicesHandler.createUriForSingleDevice(deviceId))
                .addCollectionLink(ResourceTypeEnum.DATA_SOURCES, SerenityRelationEnum.MELDAVIK_REL_DATA_SOURCES, DataSourcesHandler.createUriForDataSourcesByDevice(deviceId))
                .addOtherLink(ResourceTypeEnum.DATA_STORAGE, recorder, recorderId, Optional.empty(),
                        SerenityRelationEnum.MELDAVIK_REL_DATA_STORAGE, DataStoragesHandler.createUriForSingleDataStorage(recorderId))
                .addOwnLink(SerenityRelationEnum.SELF, AssignmentsHandler.createUriForSingleAssignment(recorderId, deviceId));

        // No driver link for devices using the placeholder driver
        camera.getDriver().filter(driver -> !driver.equals(DriverManager.PLACEHOLDER_DRIVER_ID)).ifPresent(driver ->
                builder.addChildLink(ResourceTypeEnum.DRIVER, SerenityRelationEnum.MELDAVIK_REL_DRIVER,
                        DriversHandler.createUriForSingleDriver(driver)));

        return builder.build();
    }
}
