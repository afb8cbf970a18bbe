/*
 * Turns a stored monitor cell record into an API MonitorCell, with the cell's data source id,
 * playback time, speed, time anchor and its own links. translateCell first asks the base class's
 * rejectItem whether the current user may read the cell, and gives an empty result if not.
 * translate builds the object with no access check, and the monitor translator calls it for each
 * cell of a monitor it has already checked.
 */
package com.meldavik.vms.serenity.handler.monitors;

import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.translator.TranslatorBase;
import com.meldavik.vms.serenity.types.MonitorCell;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.MonitorCellInfo;

import java.net.URI;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = MonitorCellTranslator.class)
public class MonitorCellTranslator extends TranslatorBase {

    private static final Logger LOG = LoggerFactory.getLogger(MonitorCellTranslator.class);

    /**
     * Set by bindAuth when the object is injected and handed to the base class through getAuth; it
     * stays null until injection runs.
     */
    private Authorization auth;

    public MonitorCellTranslator() {
        super(ResourceTypeEnum.MONITOR_CELL);
    }

    @Inject
    public void bindAuth(Authorization auth) {
        this.auth = auth;
    }

    @Override
    protected Authorization getAuth() {
        return auth;
    }

    public Optional<MonitorCell> translateCell(MonitorCellInfo cellInfo) {
        // A cell has no id of its own, so its index as a string serves as the identifier, scoped
        // by the parent monitor's id; getIndex and getParent must not be null here.
        if (rejectItem(cellInfo, cellInfo.getIndex().toString(), Optional.of(cellInfo.getParent().getId()))) {
            LOG.trace("User unauthorized to access this cell: {}", cellInfo);
            return Optional.empty();
        }

        return Optional.of(translate(cellInfo));
    }

    /**
     * Package-private and with no access check, so callers must have done that check already.
     */
    MonitorCell translate(MonitorCellInfo cellInfo) {
        MonitorCell.Builder builder = MonitorCell.builder();

        // Empty optionals become nulls in the builder, and a present data source gives only its
        // id.
        builder.dataSourceId(cellInfo.getDataSource().map(DataSourceInfo::getId).orElse(null))
               .systemId(SystemIdProvider.getSystemId())
               .index(cellInfo.getIndex())
               .lastModified(cellInfo.getLastModified())
               .time(cellInfo.getTime().orElse(null))
               .speed(cellInfo.getSpeed().orElse(null))
               .timeAnchor(cellInfo.getTimeAnchor());

        String parentId = cellInfo.getParent().getId();
        LinkBuilder linkBuilder = new LinkBuilder(cellInfo, cellInfo.getIndex().toString(), Optional.of(parentId));
        // EDIT and SELF point at the same URI, built from the cell's index and its parent
        // monitor's id.
        URI cellLink = MonitorsHandler.buildCellLink(cellInfo.getIndex(), parentId);
        linkBuilder.addOwnLink(SerenityRelationEnum.EDIT, cellLink)
                   .addOwnLink(SerenityRelationEnum.SELF, cellLink);

        return builder.addLinks(linkBuilder.build()).build();
    }

}
