/*
 * Turns stored drawing records into API Drawing objects with a set of action links. translate
 * first asks the inherited filterItem about the drawing by its id, with no parent. Accepted
 * drawings get id, name, system id, last-modified time and the links from getFilteredLinks;
 * rejected ones come back empty and the stream overload drops them. The link set follows the
 * drawing's state: image, binary-data and lock links are added only when the matching data is
 * present.
 */
package com.meldavik.vms.serenity.translator;

import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.handler.ui.DrawingsHandler;
import com.meldavik.vms.serenity.types.Drawing;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.vxs.db.types.DrawingInfo;

import java.net.URI;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A translator for zaius DrawingInfo to Serenity Drawing.
 *
 */
@Component(service = DrawingTranslator.class)
public class DrawingTranslator extends TranslatorBase {
    private static final Logger LOG = LoggerFactory.getLogger(DrawingTranslator.class);

    /**
     * Injected through bindAuthorization and handed to the base class by getAuth; null before
     * injection.
     */
    private Authorization auth;

    public DrawingTranslator() {
        super(ResourceTypeEnum.DRAWING);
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
     * translate a stream of DrawingInfo to Drawing.
     *
     * @param drawingStream - the drawing stream from zaius
     * @return the serenity Drawing stream
     */
    public Stream<Drawing> translate(Stream<DrawingInfo> drawingStream) {
        // Rejected drawings become empty Optionals and are removed, so only accepted drawings
        // reach the caller.
        return drawingStream
                .map(this::translate)
                .filter(Optional::isPresent)
                .map(Optional::get);
    }

    /**
     * Translate a DrawingInfo to a corresponding serenity Drawing.
     *
     * @param drawing the zaius DrawingInfo
     * @return the corresponding serenity Drawing
     */
    public Optional<Drawing> translate(DrawingInfo drawing) {

        // build up this object
        if (filterItem(drawing, drawing.getId(), Optional.empty())) {
            LOG.debug("translating {}", drawing);
            // Name is null when the drawing has none; the system id comes from SystemIdProvider,
            // not from the drawing record.
            Drawing.Builder drawingBuilder = Drawing.builder()
                    .id(drawing.getId())
                    .name(drawing.getName().orElse(null))
                    .systemId(SystemIdProvider.getSystemId())
                    .lastModified(drawing.getLastModified())

                    .addLinks(getFilteredLinks(drawing));

            return Optional.of(drawingBuilder.build());
        }

        return Optional.empty();
    }

    /* Builds up all the serenity links for the current Drawing. */
    public Map<SerenityRelationEnum, URI> getFilteredLinks(DrawingInfo drawing) {
        LinkBuilder builder;
        String id = drawing.getId();
        Map<SerenityRelationEnum, URI> links;

        // No parent id is given, so a drawing is handled as a top-level resource, unlike a marker,
        // which carries its drawing id.
        builder = new LinkBuilder(drawing, id, Optional.empty());
        // Links offered for every drawing: self, edit and delete on the drawing URI, the set-image
        // and set-binary-data URIs, a markers collection link, and a set-lock link added under the
        // RESOURCE_LOCK type with the drawing's id instead of under the drawing type.
        builder.addOwnLink(SerenityRelationEnum.SELF, DrawingsHandler.createUriForDrawing(id))
                .addOwnLink(SerenityRelationEnum.EDIT, DrawingsHandler.createUriForDrawing(id))
                .addOwnLink(SerenityRelationEnum.MELDAVIK_REL_SET_IMAGE, DrawingsHandler.createUriForImage(id))
                .addOwnLink(SerenityRelationEnum.MELDAVIK_REL_DELETE, DrawingsHandler.createUriForDrawing(id))
                .addOwnLink(SerenityRelationEnum.MELDAVIK_REL_SET_HEOB, DrawingsHandler.createUriForBinaryData(id))
                .addCollectionLink(ResourceTypeEnum.MARKERS, SerenityRelationEnum.MELDAVIK_REL_MARKERS, DrawingsHandler.createUriForMarkers(id))
                .addOtherLink(ResourceTypeEnum.RESOURCE_LOCK, drawing,
                        drawing.getId(),
                        Optional.empty(),
                        SerenityRelationEnum.MELDAVIK_REL_SET_LOCK,
                        DrawingsHandler.createUriForDrawingLock(id));

        // Reading and deleting the image are offered only when an image exists; setting it is
        // always offered above.
        if (drawing.getImage().isPresent()) {
            builder.addOwnLink(SerenityRelationEnum.MELDAVIK_REL_IMAGE, DrawingsHandler.createUriForImage(id))
                    .addOwnLink(SerenityRelationEnum.MELDAVIK_REL_DELETE_IMAGE, DrawingsHandler.createUriForImage(id));
        }
        // Binary data follows the same rule: read and delete links appear only when data is
        // stored.
        if (drawing.getBinaryData().isPresent()) {
            builder.addOwnLink(SerenityRelationEnum.MELDAVIK_REL_HEOB, DrawingsHandler.createUriForBinaryData(id))
                    .addOwnLink(SerenityRelationEnum.MELDAVIK_REL_DELETE_HEOB, DrawingsHandler.createUriForBinaryData(id));
        }
        // A lock link appears only when the drawing has an owner name; without one, only the
        // set-lock link is offered.
        if (drawing.getOwnerName().isPresent()) {
            builder.addOwnLink(SerenityRelationEnum.MELDAVIK_REL_LOCK, DrawingsHandler.createUriForDrawingLock(id));
        }
        // build runs last, after every conditional link has been added to the builder.
        links = builder.build();

        return links;
    }
}
