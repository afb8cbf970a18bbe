/*
 * Turns a stored monitor record into an API Monitor, with its cells, fields and links, after
 * checking that the user may read it. The access check goes through rejectItem in the base class,
 * using the monitor id and its parent device id, and a refused monitor gives an empty result.
 * Cells are sorted by index and converted by the injected cell translator without their own access
 * checks. The links point to the monitor itself for self, edit and delete, and to its parent
 * device.
 */
package com.meldavik.vms.serenity.handler.monitors;

import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.handler.devices.DevicesHandler;
import com.meldavik.vms.serenity.translator.TranslatorBase;
import com.meldavik.vms.serenity.types.Monitor;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.util.collections.ImmutableListCollector;
import com.meldavik.vms.vxs.db.types.MonitorInfo;

import java.net.URI;
import java.util.Optional;

import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = MonitorTranslator.class)
public class MonitorTranslator extends TranslatorBase {

    private static final Logger LOG = LoggerFactory.getLogger(MonitorTranslator.class);

    private Authorization auth;

    /**
     * Injected through bindCellTranslator, and it must be set before translate runs or the cell
     * mapping fails.
     */
    private MonitorCellTranslator cellTranslator;

    public MonitorTranslator() {
        super(ResourceTypeEnum.MONITOR);
    }

    @Inject
    public void bindAuth(Authorization auth) {
        this.auth = auth;
    }

    @Inject
    public void bindCellTranslator(MonitorCellTranslator cellTranslator) {
        this.cellTranslator = cellTranslator;
    }

    @Override
    protected Authorization getAuth() {
        return auth;
    }

    public Optional<Monitor> translate(UriInfo uri, MonitorInfo monitorInfo) {
        String parentId = monitorInfo.getParent().getId();
        if (rejectItem(monitorInfo, monitorInfo.getId(), Optional.of(parentId))) {
            LOG.trace("User not authorized to READ monitor {}", monitorInfo);
            return Optional.empty();
        }
        Monitor.Builder builder = Monitor.builder();

        // Cells are sorted by index, so stored indices 2, 0, 1 come out as 0, 1, 2 whatever the
        // stored order. Each cell goes through the cell translator's unchecked translate, so once
        // the monitor may be read, all of its cells are included.
        builder.cells(monitorInfo.getCells().stream()
                                 .sorted((one, two) -> one.getIndex().compareTo(two.getIndex()))
                                 .map(cellTranslator::translate)
                                 .collect(ImmutableListCollector.create()))
               .id(monitorInfo.getId())
               .systemId(SystemIdProvider.getSystemId())
               .lastModified(monitorInfo.getLastModified())
               .layout(monitorInfo.getLayout())
               .name(monitorInfo.getName().orElse(null))
               .number(monitorInfo.getNumber().orElse(null));

        LinkBuilder linkBuilder = new LinkBuilder(monitorInfo, monitorInfo.getId(), Optional.of(parentId));
        URI monitorLink = MonitorsHandler.buildMonitorLink(monitorInfo.getId());
        // SELF, EDIT and the delete relation all share one URI built from the monitor id alone.
        linkBuilder.addOwnLink(SerenityRelationEnum.SELF, monitorLink)
                   .addOwnLink(SerenityRelationEnum.EDIT, monitorLink)
                   .addOwnLink(SerenityRelationEnum.MELDAVIK_REL_DELETE, monitorLink)
                   .addOtherLink(ResourceTypeEnum.DEVICE, monitorInfo.getParent(),
                                 parentId, Optional.empty(), SerenityRelationEnum.MELDAVIK_REL_DEVICE,
                                 DevicesHandler.createUriForSingleDevice(parentId));
        builder.addLinks(linkBuilder.build());
        return Optional.of(builder.build());
    }

}
