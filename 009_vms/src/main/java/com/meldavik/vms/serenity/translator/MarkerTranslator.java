/*
 * Turns stored marker records into API Marker objects placed on drawings. Each marker is offered
 * to the inherited filterItem with its id and, as parent, the id of its drawing when it has one.
 * Accepted markers get position, name, system id, last-modified time, an optional direction and
 * data-source reference, and the links from getFilteredLinks; the stream overload drops rejected
 * ones. Links always cover the marker itself, with extra links to its drawing and data source only
 * when those exist.
 */
package com.meldavik.vms.serenity.translator;

import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.handler.datasources.DataSourcesHandler;
import com.meldavik.vms.serenity.handler.ui.DrawingsHandler;
import com.meldavik.vms.serenity.types.Marker;
import com.meldavik.vms.serenity.types.ResourceRef;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DrawingInfo;
import com.meldavik.vms.vxs.db.types.MarkerInfo;

import java.net.URI;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A translator for zaius MarkerInfo to Serenity Marker.
 *
 */
@Component(service = MarkerTranslator.class)
public class MarkerTranslator extends TranslatorBase {
    private static final Logger LOG = LoggerFactory.getLogger(MarkerTranslator.class);

    /**
     * Injected through bindAuthorization and returned by getAuth for the base class; null until
     * injected.
     */
    private Authorization auth;

    public MarkerTranslator() {
        super(ResourceTypeEnum.MARKER);
    }

    @Inject
    public void bindAuthorization(Authorization auth) {
        this.auth = auth;
    }

    @Override
    protected Authorization getAuth() {
        return this.auth;
    }

    /**
     * translate a stream of MarkerInfo to Marker.
     *
     * @param markerStream - the marker stream from zaius
     * @return the serenity Marker stream
     */
    public Stream<Marker> translate(Stream<MarkerInfo> markerStream) {
        // Markers rejected by filterItem arrive as empty Optionals and are removed here.
        return markerStream
                .map(this::translate)
                .filter(Optional::isPresent)
                .map(Optional::get);
    }

    /**
     * Translate a MarkerInfo to a corresponding serenity Marker.
     *
     * @param marker the zaius MarkerInfo
     * @return the corresponding serenity Marker
     */
    public Optional<Marker> translate(MarkerInfo marker) {

        // build up this object
        if (filterItem(marker, marker.getId(), marker.getDrawing().map(DrawingInfo::getId))) {
            LOG.debug("translating {}", marker);
            // Name is null when missing; the system id comes from SystemIdProvider rather than
            // from the marker.
            Marker.Builder markerBuilder = Marker.builder()
                    .id(marker.getId())
                    .x(marker.getX())
                    .y(marker.getY())
                    .name(marker.getName().orElse(null))
                    .systemId(SystemIdProvider.getSystemId())
                    .lastModified(marker.getLastModified())

                    .addLinks(getFilteredLinks(marker));

            // Direction is set only when present and is left unset on the builder otherwise.
            if (marker.getDirection().isPresent()) {
                markerBuilder.direction(marker.getDirection().get());
            }
            // The data source appears only as a reference made of its id and the DATA_SOURCE type,
            // not as a full object.
            if (marker.getDataSource().isPresent()) {
                ResourceRef resourceRef = new ResourceRef(marker.getDataSource().get().getId(), ResourceTypeEnum.DATA_SOURCE);
                markerBuilder.resourceRef(resourceRef);
            }
            return Optional.of(markerBuilder.build());
        }

        return Optional.empty();
    }

    /* Builds up all the serenity links for the current Marker. */
    public Map<SerenityRelationEnum, URI> getFilteredLinks(MarkerInfo marker) {
        LinkBuilder builder;
        String id = marker.getId();
        Map<SerenityRelationEnum, URI> links;

        // Same parent id as in translate; it is empty for a marker with no drawing.
        builder = new LinkBuilder(marker, id, marker.getDrawing().map(DrawingInfo::getId));
        // Self, edit and delete all point at the same marker URI.
        builder.addOwnLink(SerenityRelationEnum.SELF, DrawingsHandler.createUriForMarker(id))
                .addOwnLink(SerenityRelationEnum.EDIT, DrawingsHandler.createUriForMarker(id))
                .addOwnLink(SerenityRelationEnum.MELDAVIK_REL_DELETE, DrawingsHandler.createUriForMarker(id));

        // The drawing link is added only for markers attached to a drawing.
        if (marker.getDrawing().isPresent()) {
            builder.addOwnLink(SerenityRelationEnum.MELDAVIK_REL_DRAWING, DrawingsHandler.createUriForDrawing(marker.getDrawing().get().getId()));
        }
        // The resource link points at the data source by id, matching the resourceRef set in
        // translate.
        if (marker.getDataSource().isPresent()) {
            builder.addOwnLink(SerenityRelationEnum.MELDAVIK_REL_RESOURCE, DataSourcesHandler.createUriForDataSourceById(marker.getDataSource().get().getId()));
        }
        links = builder.build();
        return links;
    }
}
