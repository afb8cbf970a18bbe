/*
 * Serves the REST API for drawings, their markers, one uploaded image and one binary-data file per
 * drawing, and a per-drawing lock. Collection reads go through two paging factories that start
 * builds from the static filter factories, the translators and the finalizers. Most single-item
 * operations open a datastore block or transaction, load the record, check permission and, for
 * changes, the lock through checkLock, then commit and report an event. Uploads are streamed by
 * writeStream to size-capped files named after the drawing id, and their bytes are also copied
 * into the stored resource record. Static helpers build the URIs of these routes for links and
 * Location headers.
 */
package com.meldavik.vms.serenity.handler.ui;

import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.business.api.LicensingGuard;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.http.api.PATCH;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.filters.PatchReader;
import com.meldavik.vms.serenity.handler.common.ErrorResponse;
import com.meldavik.vms.serenity.handler.common.Preconditions;
import com.meldavik.vms.serenity.handler.common.ReversePatchBuilder;
import com.meldavik.vms.serenity.handler.common.SystemLink;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.handler.paging.AdvancedPagingSessionFactory;
import com.meldavik.vms.serenity.handler.paging.PagingHandler;
import com.meldavik.vms.serenity.handler.user.UsersHandler;
import com.meldavik.vms.serenity.queryfilter.UltraFilter;
import com.meldavik.vms.serenity.queryfilter.enums.DrawingQueryEnum;
import com.meldavik.vms.serenity.queryfilter.enums.MarkerQueryEnum;
import com.meldavik.vms.serenity.translator.DrawingTranslator;
import com.meldavik.vms.serenity.translator.MarkerTranslator;
import com.meldavik.vms.serenity.types.CollectionHeader;
import com.meldavik.vms.serenity.types.Drawing;
import com.meldavik.vms.serenity.types.DrawingProviderEnum;
import com.meldavik.vms.serenity.types.Drawings;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.Marker;
import com.meldavik.vms.serenity.types.Markers;
import com.meldavik.vms.serenity.types.NewDrawing;
import com.meldavik.vms.serenity.types.NewMarker;
import com.meldavik.vms.serenity.types.ResourceLock;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.Resources;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.io.LimitedOutputStream;
import com.meldavik.vms.vxs.api.config.JudiConfiguration;
import com.meldavik.vms.vxs.db.types.BinaryResourceInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DrawingInfo;
import com.meldavik.vms.vxs.db.types.MarkerInfo;
import com.meldavik.vms.vxs.db.types.TagInfo;
import com.meldavik.vms.vxs.db.types.UserInfo;
import com.meldavik.vms.vxs.db.types.UserUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST Handler for Drawings request.
 */
//@formatter:off
@Path(DrawingsHandler.PATH)
@Authorized({ ResourceTypeEnum.DRAWING, ResourceTypeEnum.MARKER })
@SystemLink(value = SerenityRelationEnum.MELDAVIK_REL_DRAWINGS, modes = ProductInformation.ProductType.VXPRO)
@Component
public class DrawingsHandler implements RestSingleton {
    // Root of every route of this handler and of every URI the static helpers build, e.g.
    // createUriForDrawing("42") gives "/system/drawings/42".
    public static final String PATH = "/system/drawings";
    private static final Logger LOG = LoggerFactory.getLogger(DrawingsHandler.class);
    // Path segments of the two create endpoints. Drawings are added at "add_drawing" directly
    // under PATH, while markers are added under a drawing as "/{drawing_id}/add_marker".
    private static final String ADD_DRAWING = "add_drawing", ADD_MARKER = "add_marker";
    private static final String IMAGE = "image";
    private static final String BINARY_DATA = "binary_data";
    private static final String LOCK = "lock";
    private static final String MARKERS = "markers";
    // Caps handed to writeStream: 16 * 1024 * 1024 = 16,777,216 bytes for binary data and 128 *
    // 1024 * 1024 = 134,217,728 bytes for images. A larger request body makes the PUT answer 413.
    private static final int MAX_BINARY_DATA_SIZE = 16 * 1024 * 1024;
    private static final int MAX_IMAGE_SIZE = 128 * 1024 * 1024;
    // Direction stored when a marker patch sets direction but carries no value.
    private static final Double DEFAULT_MARKER_COORDINATE = Double.valueOf(0.0);
    //@formatter:on
    private static final String IMAGE_PATH = "/{drawing_id}/" + IMAGE;
    // Sub-routes of one drawing. Each begins with the {drawing_id} template that the resource
    // methods read through @PathParam.
    private static final String LOCK_PATH = "/{drawing_id}/" + LOCK;
    private static final String BINARY_DATA_PATH = "/{drawing_id}/" + BINARY_DATA;
    // This route has no drawing id: a single marker is addressed as "markers/{marker_id}" under
    // PATH, and its drawing is found from the marker record.
    private static final String MARKER_PATH = MARKERS + "/{marker_id}";
    private static final String MARKERS_PATH = "/{drawing_id}/" + MARKERS;
    private static final String ADD_MARKER_PATH = "/{drawing_id}/" + ADD_MARKER;
    // Template whose {tag_id} is filled by JAX-RS for getAllDrawingsNotTagged and by
    // createUriForNotTagged.
    private static final String NOT_TAGGED = "/not_tagged/{tag_id}";
    // Consider extentions from mime types or a library for file writing
    private static final String IMAGE_EXTENSION = ".img";
    // Each upload is stored as the drawing id plus one of these suffixes. A drawing therefore has
    // at most one image file and one binary file, and a new upload replaces the old one.
    private static final String BINARY_DATA_EXTENSION = ".bin";
    // Static, shared factories. Each request calls newInstance to get its own filter, which turns
    // the query parameters and the context user into a query over DrawingInfo or MarkerInfo
    // records.
    private final static UltraFilter<Drawing, DrawingInfo> filterFactory = UltraFilter.create(Drawing.FieldEnum.class, DrawingQueryEnum.class);
    private final static UltraFilter<Marker, MarkerInfo> markerFilterFactory = UltraFilter.create(Marker.FieldEnum.class, MarkerQueryEnum.class);
    private DataStore datastore;
    private Authorization auth;
    private DrawingTranslator drawingTranslator;
    private MarkerTranslator markerTranslator;
    private JudiConfiguration judiConfig;
    private EventReporting eventReporting;
    private PagingHandler pagingHandler;
    // Built in start and null until it has run. Every collection GET pages through one of these.
    private AdvancedPagingSessionFactory<Drawing, DrawingInfo> drawingsPagingFactory;
    private AdvancedPagingSessionFactory<Marker, MarkerInfo> markersPagingFactory;

    // Setter injection fills the collaborators below. start reads datastore, pagingHandler and
    // both translators, so all of them must be bound before activation.
    @Inject
    public void bindAuth(Authorization auth) {
        this.auth = auth;
    }

    @Inject
    public void bindDataStore(DataStore datastore) {
        this.datastore = datastore;
    }

    @Inject
    public void bindEventReporting(EventReporting eventReporting) {
        this.eventReporting = eventReporting;
    }

    @Inject
    public void setJudiConfig(JudiConfiguration config) {
        this.judiConfig = config;
    }

    @Inject
    public void bindDrawingTranslator(DrawingTranslator translator) {
        this.drawingTranslator = translator;
    }

    @Inject
    public void bindMarkerTranslator(MarkerTranslator translator) {
        this.markerTranslator = translator;
    }

    @Inject
    public void bindPagingHandler(final PagingHandler pagingHandler) {
        this.pagingHandler = pagingHandler;
    }

    // Paging finalizer for drawing lists. The third argument is the context object the caller gave
    // getFirstPage. getAllDrawings passes Boolean.TRUE and gets a typed Drawings collection, with
    // an add_drawing link when the caller may create drawings. getAllDrawingsNotTagged passes
    // Boolean.FALSE and gets a generic Resources collection with no links. The test is an identity
    // comparison against Boolean.TRUE.
    private SerenityResource finalizeDrawings(List<Drawing> drawings, CollectionHeader header, Object normal) {
        if (normal == Boolean.TRUE) {
            Drawings.Builder builder = Drawings.builder().addDrawings(drawings).collectionHeader(header);

            if (auth.isPermissible(ResourceTypeEnum.DRAWING, CrudOperationEnum.CREATE)) {
                builder.addLinks(SerenityRelationEnum.MELDAVIK_REL_ADD_DRAWING, createUriForDrawing());
            }

            return builder.build();
        } else {
            Resources.Builder builder = Resources.builder().collectionHeader(header);
            drawings.forEach(builder::addResources);
            return builder.build();
        }
    }

    // Paging finalizer for marker lists. The context object is the parent DrawingInfo passed by
    // getAllMarkers. It is cast back here so that the add-marker link points at that drawing and
    // is offered only with MARKER CREATE permission on it.
    private Markers finalizeMarkers(List<Marker> markers, CollectionHeader header, Object result) {
        DrawingInfo drawing = (DrawingInfo) result;

        Markers.Builder builder = Markers.builder().addMarkers(markers).collectionHeader(header);

        if (auth.isPermissible(ResourceTypeEnum.MARKER, drawing.getId(), CrudOperationEnum.CREATE)) {
            builder.addLinks(SerenityRelationEnum.MELDAVIK_REL_ADD_MARKER, createUriForAddMarker(drawing.getId()));
        }

        return builder.build();
    }

    // Runs after injection. Each factory keys its pages on the record id field, translates records
    // with the matching translator, reads its record class from the datastore, keeps its sessions
    // in pagingHandler and shapes the page with the finalizer above.
    @Activate
    public void start() {

        // Pages of drawings are finalized by finalizeDrawings, which receives the Boolean context
        // object from each getFirstPage call.
        drawingsPagingFactory = AdvancedPagingSessionFactory.builder(DrawingInfo.Field.ID, drawingTranslator::translate)
                .withDataStore(datastore, DrawingInfo.class)
                .withSessionManager(pagingHandler)
                .withFinalizer(this::finalizeDrawings)
                .build();

        //@formatter:off
        markersPagingFactory = AdvancedPagingSessionFactory.builder(MarkerInfo.Field.MARKER_ID, markerTranslator::translate)
                .withDataStore(datastore, MarkerInfo.class)
                .withFinalizer(this::finalizeMarkers)
                .withSessionManager(pagingHandler)
                .build();
        //@formatter:on
    }

    // Returns the first page of drawings matching the request's query parameters, as seen by the
    // context user. Boolean.TRUE selects the typed Drawings result in finalizeDrawings.
    @GET
    @Produces("application/vnd.meldavik.resource+json")
    public SerenityResource getAllDrawings(@Context UriInfo requestCtx) {
        //@formatter:off
        UltraFilter<Drawing, DrawingInfo>.Instance filter = filterFactory.newInstance(requestCtx, auth.getContextUser());
        //@formatter:on
        return drawingsPagingFactory.getFirstPage(filter, Boolean.TRUE);
    }

    @GET
    @Path(NOT_TAGGED)
    @Produces("application/vnd.meldavik.resource+json")
    public SerenityResource getAllDrawingsNotTagged(@Context UriInfo requestCtx, @PathParam("tag_id") String tagId) {
        UltraFilter<Drawing, DrawingInfo>.Instance filter = filterFactory.newInstance(requestCtx, auth.getContextUser());
        // Narrows the filter to drawings whose tags do not contain the given tag. If no tag has
        // that id, the extra condition is skipped and the page lists every drawing the filter
        // allows, rather than failing.
        datastore.getById(TagInfo.class, tagId)
                .ifPresent(tag -> filter.getQuery().addOperation(DrawingInfo.Field.TAGS.doesNotContain(tag)));
        return drawingsPagingFactory.getFirstPage(filter, Boolean.FALSE);
    }

    @GET
    @Path(IMAGE_PATH)
    @Produces("image/*")
    public Response getImage(@PathParam("drawing_id") String id, @Context UriInfo requestCtx) {
        // Checks run in order: drawing exists, READ permission, image record, content type, file
        // on disk. Any missing one answers NotFound. The image record is loaded lazily, inside the
        // read block.
        try (Resource rx = datastore.beginReadOnlyBlock()) {
            DrawingInfo drawing = Preconditions.checkIsPresent(datastore.getById(DrawingInfo.class, id), Preconditions.NotFound);
            Preconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.DRAWING, drawing, drawing.getId(),
                    CrudOperationEnum.READ));
            BinaryResourceInfo imageResource = Preconditions.checkIsPresent(drawing.getImage(), Preconditions.NotFound);
            String contentType = Preconditions.checkIsPresent(imageResource.getContentType(), Preconditions.NotFound);
            Preconditions.checkCondition(Files.exists(Paths.get(imageResource.getFilename()), LinkOption.NOFOLLOW_LINKS), Preconditions.NotFound,
                    "Image File Not Found");
            // readFile only wraps the path. The bytes are read when JAX-RS writes the response,
            // after this read block has closed, and the event is reported before any byte is sent.
            // The content-disposition filename is the stored path as it stands.
            StreamingOutput fileStream = readFile(imageResource.getFilename());
            //@formatter:off
            eventReporting.report(InternalSituationTypeEnum.ADMIN_DRAWING_IMAGE_RETRIEVED,
                    ImmutableMap.of(EventPropertyKey.DRAWING_ID, drawing.getId(),
                                    EventPropertyKey.DRAWING_NAME, drawing.getName().orElse("")));
            //@formatter:on
            return Response.ok(fileStream, contentType).header("content-disposition", "attachment; filename = " + imageResource.getFilename()).build();
        }
    }

    // Needs DELETE permission and passing the lock. A drawing without an image answers 404.
    @DELETE
    @Path(IMAGE_PATH)
    @Produces("application/vnd.meldavik.resource+json")
    public Response deleteImage(@PathParam("drawing_id") String id, @Context UriInfo requestCtx) {
        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            DrawingInfo drawing = Preconditions.checkIsPresent(datastore.getById(DrawingInfo.class, id), Preconditions.NotFound);
            Preconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.DRAWING, drawing, drawing.getId(), CrudOperationEnum.DELETE));
            checkLock(drawing);
            BinaryResourceInfo imageResource = Preconditions.checkIsPresent(drawing.getImage(), Preconditions.NotFound);
            LOG.info("Deleting image info {}", imageResource.getFilename());
            // The file is deleted from disk before the record is removed. If deleteIfExists
            // throws, the record stays, nothing is committed, no event is reported, and the
            // request still answers 204 No Content.
            try {
                Files.deleteIfExists(Paths.get(imageResource.getFilename()));
                datastore.remove(imageResource);
                drawing.setImage(null);
                // The commit comes before the event, so a removal is only reported once it has
                // been stored.
                tx.commitAndClose();

                Map<EventPropertyKey, Object> props = new HashMap<>();
                props.put(EventPropertyKey.DRAWING_ID, drawing.getId());
                drawing.getName().ifPresent(name -> props.put(EventPropertyKey.DRAWING_NAME, name));
                eventReporting.report(InternalSituationTypeEnum.ADMIN_DRAWING_IMAGE_REMOVED, props);
            } catch (IOException ioException) {
                LOG.warn("Failed to delete file: {}", imageResource.getFilename(), ioException);
            }
        }
        return Response.noContent().build();
    }

    // Needs UPDATE permission and passing the lock. It answers 204 on success, 413 when the body
    // exceeds MAX_IMAGE_SIZE, and rethrows any other IOException.
    @PUT
    @Path(IMAGE_PATH)
    @Consumes("image/*")
    //@formatter:off
    public Response setImage(@PathParam("drawing_id") String id,
            @HeaderParam(HttpHeaders.CONTENT_TYPE) String contentType,
            InputStream inputStream) throws IOException {
    //@formatter:on
        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            DrawingInfo drawing = Preconditions.checkIsPresent(datastore.getById(DrawingInfo.class, id), Preconditions.NotFound);
            Preconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.DRAWING, drawing, drawing.getId(), CrudOperationEnum.UPDATE));
            checkLock(drawing);

            // For example, drawing id "d1" is written to "<binary resource location>/d1.img". The
            // directory is created on first use.
            String file = id + IMAGE_EXTENSION;
            File destination = judiConfig.getBinaryResourceLocation().toFile();
            if (!destination.exists()) {
                destination.mkdirs();
            }

            java.nio.file.Path filename = Paths.get(destination.getPath()).resolve(file);
            try {
                // When the cap is exceeded, writeStream drains the input, deletes the partial file
                // and throws LimitExceededException. That becomes the 413 below, and the
                // transaction is left without a commit.
                writeStream(inputStream, filename, MAX_IMAGE_SIZE);

                // The written file is read back, so the record holds a copy of the bytes as well
                // as the path. An existing record is updated in place; otherwise a new one is
                // inserted and attached to the drawing.
                BinaryResourceInfo imageResource = drawing.getImage().orElse(null);
                if (imageResource == null) {
                    //@formatter:off
                    imageResource = BinaryResourceInfo.builder()
                            .contentType(contentType)
                            .filename(filename.toString())
                            .data(Files.readAllBytes(filename))
                            .build();
                    //@formatter:on
                    datastore.insert(imageResource);
                    drawing.setImage(imageResource);
                } else {
                    imageResource.setFilename(filename.toString());
                    imageResource.setContentType(contentType);
                    imageResource.setData(Files.readAllBytes(filename));
                }

            } catch (LimitedOutputStream.LimitExceededException ex) {
                return Response.status(Response.Status.REQUEST_ENTITY_TOO_LARGE).build();
            } catch (IOException ex) {
                // On any other write failure the resource record is not touched, and the error is
                // rethrown so nothing is committed.
                LOG.warn("Could not write to file {}", file, ex);
                throw ex;
            }
            // Reached only after a successful write and record update. The event follows the
            // commit.
            drawing.setLastModified(DateTime.now());
            tx.commitAndClose();
            //@formatter:off
            eventReporting.report(InternalSituationTypeEnum.ADMIN_DRAWING_IMAGE_MODIFIED,
                    ImmutableMap.of(EventPropertyKey.DRAWING_ID, drawing.getId(),
                                EventPropertyKey.DRAWING_NAME, drawing.getName().orElse("")));
            //@formatter:on
        }
        return Response.noContent().build();
    }

    // Makes the same checks as getImage, except that no content type is required. The response
    // type is always octet-stream, and no event is reported.
    @GET
    @Path(BINARY_DATA_PATH)
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response getBinaryData(@PathParam("drawing_id") String id, @Context UriInfo requestCtx) {
        try (Resource rx = datastore.beginReadOnlyBlock()) {
            DrawingInfo drawing = Preconditions.checkIsPresent(datastore.getById(DrawingInfo.class, id), Preconditions.NotFound);
            Preconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.DRAWING, drawing, drawing.getId(), CrudOperationEnum.READ));

            BinaryResourceInfo binaryResource = Preconditions.checkIsPresent(drawing.getBinaryData(), Preconditions.NotFound);
            Preconditions.checkCondition(Files.exists(Paths.get(binaryResource.getFilename()), LinkOption.NOFOLLOW_LINKS), Preconditions.NotFound,
                    "Binary File Not Found");
            StreamingOutput fileStream =  readFile(binaryResource.getFilename());

            return Response.ok(fileStream, MediaType.APPLICATION_OCTET_STREAM).header("content-disposition", "attachment; filename = " + binaryResource.getFilename()).build();
        }
    }

    // Defers all file access until JAX-RS calls write. That call loads the whole file into memory
    // with Files.readAllBytes and writes it in one piece. If the file is removed after the
    // existence check, write throws while the response is being sent.
    private StreamingOutput readFile(String filePath) {
        StreamingOutput fileStream = new StreamingOutput() {
            @Override
            public void write(OutputStream output) throws IOException {
                java.nio.file.Path path = Paths.get(filePath);
                byte[] data = Files.readAllBytes(path);
                output.write(data);
                output.flush();
            }
        };
        return fileStream;
    }

    @DELETE
    @Path(BINARY_DATA_PATH)
    @Produces("application/vnd.meldavik.resource+json")
    public Response deleteBinaryData(@PathParam("drawing_id") String id, @Context UriInfo requestCtx) {
        // Follows the same sequence as deleteImage, but commits with commit rather than
        // commitAndClose and reports no event. If the file delete throws, the error is logged,
        // nothing is committed and 204 is still returned.
        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            DrawingInfo drawing = Preconditions.checkIsPresent(datastore.getById(DrawingInfo.class, id), Preconditions.NotFound);
            Preconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.DRAWING, drawing, drawing.getId(), CrudOperationEnum.DELETE));
            checkLock(drawing);

            BinaryResourceInfo binaryResource = Preconditions.checkIsPresent(drawing.getBinaryData(), Preconditions.NotFound);
            LOG.info("Deleting image info {}", binaryResource.getFilename());
            try {
                Files.deleteIfExists(Paths.get(binaryResource.getFilename()));
                datastore.remove(binaryResource);
                drawing.setBinaryData(null);
                tx.commit();
            } catch (IOException ioException) {
                LOG.warn("Failed to delete file: {}", binaryResource.getFilename(), ioException);
            }
        }
        return Response.noContent().build();
    }

    // Needs UPDATE permission and passing the lock. It answers 204 on success and 413 when the
    // body exceeds MAX_BINARY_DATA_SIZE.
    @PUT
    @Path(BINARY_DATA_PATH)
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    //@formatter:off
    public Response setBinaryData(@PathParam("drawing_id") String id,
            @HeaderParam(HttpHeaders.CONTENT_TYPE) String contentType,
            InputStream inputStream) throws IOException {
    //@formatter:on
        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            DrawingInfo drawing = Preconditions.checkIsPresent(datastore.getById(DrawingInfo.class, id), Preconditions.NotFound);
            Preconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.DRAWING, drawing, drawing.getId(), CrudOperationEnum.UPDATE));
            checkLock(drawing);

            // For example, drawing "d1" is written to "<binary resource location>/d1.bin". The
            // record built below stores no content type, and getBinaryData always answers with
            // application/octet-stream.
            String file = id + BINARY_DATA_EXTENSION;
            File destination = judiConfig.getBinaryResourceLocation().toFile();
            if (!destination.exists()) {
                destination.mkdirs();
            }

            java.nio.file.Path filename = Paths.get(destination.getPath()).resolve(file);
            try {
                writeStream(inputStream, filename, MAX_BINARY_DATA_SIZE);

                BinaryResourceInfo binaryResource = drawing.getBinaryData().orElse(null);
                if (binaryResource == null) {
                    //@formatter:off
                    binaryResource = BinaryResourceInfo.builder()
                            .filename(filename.toString())
                            .data(Files.readAllBytes(filename))
                            .build();
                    //@formatter:on
                    datastore.insert(binaryResource);
                    drawing.setBinaryData(binaryResource);
                } else {
                    binaryResource.setFilename(filename.toString());
                    binaryResource.setData(Files.readAllBytes(filename));
                }
                // Unlike setImage, lastModified is set and the commit made only after a successful
                // write. An IOException leaves the transaction uncommitted and is rethrown.
                drawing.setLastModified(DateTime.now());
                tx.commit();

            } catch (LimitedOutputStream.LimitExceededException ex) {
                return Response.status(Response.Status.REQUEST_ENTITY_TOO_LARGE).build();
            } catch (IOException ex) {
                LOG.warn("Could not write to file {}", file, ex);
                throw ex;
            }
        }
        return Response.noContent().build();
    }

    // Creating the FileOutputStream creates or truncates the target at once, so an earlier file of
    // the same name is gone even if the new upload later fails. Both streams are closed before the
    // catch runs, so the partial file is already closed when it is deleted.
    private void writeStream(InputStream inputStream, java.nio.file.Path filename, int limit) throws IOException {
        try (
            OutputStream outputStream = new FileOutputStream(new File(filename.toString()));
            LimitedOutputStream limitedOutputStream = new LimitedOutputStream(outputStream, limit);
        ) {
            IOUtils.copy(inputStream, limitedOutputStream);
        } catch (LimitedOutputStream.LimitExceededException ex) { // limit the client streaming
            IOUtils.copy(inputStream, new NullOutputStream()); // need to read the complete input stream to return a Response
            // clean up the leftover file
            Files.deleteIfExists(filename);
            throw ex;
        }
    }

    @POST
    @Path(ADD_DRAWING)
    //@formatter:off
    @Consumes("application/vnd.meldavik.resource+json")
    public Response addDrawing(NewDrawing drawing) {
        // A null body answers BadRequest. Only the name is taken from the body, and the Location
        // header is built from the generated id.
        Preconditions.checkNotNull(drawing, Preconditions.BadRequest, "Must provide a NewDrawing");
        String id = createNewDrawing(drawing, Optional.empty());
        return Response.created(createUriForDrawing(id)).build();
    }

    // Permission and license are checked before any id is made or any record is written. Each
    // drawing gets a random UUID id and a fixed provider value. The insert is committed before
    // restrictions are updated and the event is reported.
    private String createNewDrawing(NewDrawing drawing, Optional<UserInfo> ownerOpt) {
        Preconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.DRAWING, CrudOperationEnum.CREATE));
        Preconditions.checkLicense(LicensingGuard.check(ProductInformation.ProductType.VXPRO));

        String id = UUID.randomUUID().toString();
        DrawingInfo toAdd = DrawingInfo.builder()
                .id(id)
                .name(drawing.getName())
                .provider(DrawingProviderEnum.SERENITY)
                .build();

        LOG.info("building drawing with following properties: {}", toAdd);

        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            LOG.info("Added drawing {}", toAdd);
            DrawingInfo added = datastore.insert(toAdd);
            tx.commitAndClose();

            // Runs after the commit, using the stored record returned by insert, so that the
            // authorization layer learns of the new drawing.
            auth.updateRestrictions(ResourceTypeEnum.DRAWING, added);

            //@formatter:off
            eventReporting.report(InternalSituationTypeEnum.ADMIN_DRAWING_ADDED,
                    ImmutableMap.of(EventPropertyKey.DRAWING_ID, id, EventPropertyKey.DRAWING_NAME, drawing.getName()));
            //@formatter:on
        }
        return id;
    }

    // Makes no explicit permission check and opens no read block. A missing record answers
    // NotFound, and an empty translation is reported as UNAUTHORIZED.
    @GET
    @Path("/{drawing_id}")
    @Produces("application/vnd.meldavik.resource+json")
    public Drawing getThisDrawing(@Context UriInfo requestCtx, @PathParam("drawing_id") String id) {
        DrawingInfo drawingInfo = Preconditions.checkIsPresent(datastore.getById(DrawingInfo.class, id), Preconditions.NotFound);
        return Preconditions.checkIsPresent(drawingTranslator.translate(drawingInfo), Preconditions.serenityErrorThrower(SerenityCode.UNAUTHORIZED));
    }

    @DELETE
    @Path("/{drawing_id}")
    public Response deleteDrawing(@PathParam("drawing_id") String id) throws IOException {

        // Image and binary data, both files and records, are removed before the drawing itself,
        // all within one transaction. Files already deleted from disk are not restored if a later
        // step fails.
        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            DrawingInfo drawing = Preconditions.checkIsPresent(datastore.getById(DrawingInfo.class, id), Preconditions.NotFound);
            Preconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.DRAWING, drawing, drawing.getId(), CrudOperationEnum.DELETE));
            checkLock(drawing);

            removeBinaryResource(drawing.getImage().orElse(null));
            removeBinaryResource(drawing.getBinaryData().orElse(null));

            // removeById returning false raises DataStoreException, so the transaction ends
            // without a commit and no event is reported.
            boolean isDeleted = datastore.removeById(DrawingInfo.class, id);
            
            if (!isDeleted) {
                throw new DataStoreException("Unable to delete drawing " + drawing);
            }

            LOG.info("Successfully deleted drawing {}", drawing);
            tx.commitAndClose();

            Map<EventPropertyKey, Object> props = new HashMap<>();
            props.put(EventPropertyKey.DRAWING_ID, drawing.getId());
            drawing.getName().ifPresent(name -> props.put(EventPropertyKey.DRAWING_NAME, name));
            eventReporting.report(InternalSituationTypeEnum.ADMIN_DRAWING_REMOVED, props);
        }

        return Response.noContent().build();
    }

    // Accepts null so that deleteDrawing can pass an absent image or binary data straight from
    // orElse(null). An IOException from the file delete propagates before the record is removed.
    private void removeBinaryResource(BinaryResourceInfo binaryResource) throws IOException {
        if (binaryResource != null) {
            LOG.info("Deleting binary resource {}",  binaryResource.getFilename());
            Files.deleteIfExists(Paths.get(binaryResource.getFilename()));
            datastore.remove(binaryResource);
        }
    }

    /**
     * A PATCH request modifies an resource by adding, replacing or deleting parts of a collection This is not intended to provide the mechanisim for
     * updating parts of a drawing, but instead the base drawing definition Currently this should only support patching name of the drawing
     *
     * @param id
     * @param patch A draft json patch object
     * @return an empty response
     */
    @PATCH
    @Path("/{drawing_id}")
    @Consumes("application/vnd.meldavik.patch+json")
    public Response editDrawing(@PathParam("drawing_id") String id, @PatchReader.Validate(Drawing.FieldEnum.class) Drawing.Patch patch) {
        Preconditions.checkNotNull(patch, Preconditions.BadRequest, "Must provide a valid patch");

        Map<EventPropertyKey, Object> props = new HashMap<>();

        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            DrawingInfo drawing = Preconditions.checkIsPresent(datastore.getById(DrawingInfo.class, id), Preconditions.NotFound);
            Preconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.DRAWING, drawing, drawing.getId(), CrudOperationEnum.UPDATE));
            checkLock(drawing);

            // The reverse patch is built from the record before any change is applied.
            // MOD_ORIGINAL therefore holds the old values and MOD_CHANGES the requested ones.
            ReversePatchBuilder<DrawingInfo, Drawing> rpb = ReversePatchBuilder.create(Drawing.FieldEnum.class, drawingTranslator::translate);
            props.put(EventPropertyKey.MOD_ORIGINAL, rpb.buildReversePatch(drawing, patch));
            props.put(EventPropertyKey.MOD_CHANGES, patch.toMap());

            // Only the name is stored. Other fields in the patch appear in the event maps but
            // leave the record unchanged.
            if (patch.isNameSet()) {
                drawing.setName(patch.getName().get());
            }
            drawing.setLastModified(DateTime.now());
            tx.commitAndClose();

            drawing.getName().ifPresent(name -> props.put(EventPropertyKey.DRAWING_NAME, name));
            props.put(EventPropertyKey.DRAWING_ID, id);
            eventReporting.report(InternalSituationTypeEnum.ADMIN_DRAWING_MODIFIED, props);
        }

        return Response.noContent().build();
    }

    @GET
    @Path(MARKERS_PATH)
    @Produces("application/vnd.meldavik.resource+json")
    public SerenityResource getAllMarkers(@Context UriInfo requestCtx, @PathParam("drawing_id") String id) {
        // Drawing READ is checked first, and the filter is pinned to this drawing, so query
        // parameters can only narrow the list within it. The drawing is passed as the paging
        // context that finalizeMarkers casts back.
        DrawingInfo drawing = Preconditions.checkIsPresent(datastore.getById(DrawingInfo.class, id), Preconditions.NotFound);
        Preconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.DRAWING, drawing, drawing.getId(), CrudOperationEnum.READ));
        UltraFilter<Marker, MarkerInfo>.Instance filter = markerFilterFactory.newInstance(requestCtx, auth.getContextUser());
        filter.getQuery().addOperation(MarkerInfo.Field.DRAWING.isEqualTo(drawing));
        return markersPagingFactory.getFirstPage(filter, drawing);
    }

    @GET
    @Path(MARKER_PATH)
    @Produces("application/vnd.meldavik.resource+json")
    public Marker getThisMarker(@Context UriInfo requestCtx, @PathParam("marker_id") String markerId) {
        // Permission is checked for the marker within its drawing. A marker with no drawing
        // answers 404, and an empty translation answers UNAUTHORIZED.
        MarkerInfo marker = Preconditions.checkIsPresent(datastore.getById(MarkerInfo.class, markerId), Preconditions.NotFound);
        DrawingInfo drawing = Preconditions.checkIsPresent(marker.getDrawing(), Preconditions.NotFound);
        Preconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.MARKER, marker, marker.getId(), drawing.getId(),
                CrudOperationEnum.READ));
        return Preconditions.checkIsPresent(markerTranslator.translate(marker), Preconditions.serenityErrorThrower(SerenityCode.UNAUTHORIZED));
    }

    @PATCH
    @Path(MARKER_PATH)
    @Consumes("application/vnd.meldavik.patch+json")
    //@formatter:off
    public void editMarker(@PathParam("marker_id") String id,
            @PatchReader.Validate(Marker.FieldEnum.class) Marker.Patch patch) {
    //@formatter:on
        Preconditions.checkNotNull(patch, Preconditions.BadRequest, "Must provide a valid patch");

        // The lock is checked on the parent drawing, since markers have no lock of their own. The
        // method returns void, so a successful patch answers 204 No Content.
        Map<EventPropertyKey, Object> props = new HashMap<>();
        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            MarkerInfo marker = Preconditions.checkIsPresent(datastore.getById(MarkerInfo.class, id), Preconditions.NotFound);
            DrawingInfo drawing = Preconditions.checkIsPresent(marker.getDrawing(), Preconditions.NotFound);
            Preconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.MARKER, marker, marker.getId(), drawing.getId(),
                    CrudOperationEnum.UPDATE));
            checkLock(drawing);

            ReversePatchBuilder<MarkerInfo, Marker> rpb = ReversePatchBuilder.create(Marker.FieldEnum.class, markerTranslator::translate);
            props.put(EventPropertyKey.MOD_ORIGINAL, rpb.buildReversePatch(marker, patch));
            props.put(EventPropertyKey.MOD_CHANGES, patch.toMap());

            // Cleared fields are handled differently: a cleared name becomes "", a cleared
            // direction becomes 0.0, a cleared x or y is ignored and keeps its old value, and a
            // cleared resource ref detaches the data source. For example, {"x": null, "direction":
            // null} leaves x unchanged and sets direction to 0.0.
            if (patch.isNameSet()) {
                marker.setName(patch.getName().orElse(""));
            }
            if (patch.isDirectionSet()) {
                marker.setDirection(patch.getDirection().orElse(DEFAULT_MARKER_COORDINATE));
            }
            if (patch.isXSet() && patch.getX().isPresent()) {
                marker.setX(patch.getX().get());
            }
            if (patch.isYSet() && patch.getY().isPresent()) {
                marker.setY(patch.getY().get());
            }
            if (patch.isResourceRefSet()) {
                DataSourceInfo dataSource = null;
                // A referenced data source must exist. If it does not, the whole patch answers 404
                // and nothing is committed.
                if (patch.getResourceRef().isPresent()) {
                    dataSource = Preconditions.checkIsPresent(datastore
                            .getById(DataSourceInfo.class, patch.getResourceRef().get().getResourceRefId()), Preconditions.NotFound);
                }
                marker.setDataSource(dataSource);
            }
            marker.setLastModified(DateTime.now());
            tx.commitAndClose();

            props.put(EventPropertyKey.DRAWING_ID, drawing.getId());
            drawing.getName().ifPresent(name -> props.put(EventPropertyKey.DRAWING_NAME, name));
            props.put(EventPropertyKey.MARKER_ID, marker.getId());
            marker.getName().ifPresent(name -> props.put(EventPropertyKey.MARKER_NAME, name));
            eventReporting.report(InternalSituationTypeEnum.ADMIN_DRAWING_MARKER_MODIFIED, props);
        }
    }

    @DELETE
    @Path(MARKER_PATH)
    @Produces("application/vnd.meldavik.resource+json")
    public void deleteMarker(@Context UriInfo requestCtx, @PathParam("marker_id") String markerId) {
        // The lock is checked on the marker's drawing. The event is built after the commit, from
        // the marker and drawing values already loaded.
        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            MarkerInfo marker = Preconditions.checkIsPresent(datastore.getById(MarkerInfo.class, markerId), Preconditions.NotFound);
            DrawingInfo drawing = Preconditions.checkIsPresent(marker.getDrawing(), Preconditions.NotFound);
            Preconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.MARKER, marker, marker.getId(), drawing.getId(),
                    CrudOperationEnum.DELETE));
            checkLock(drawing);
            datastore.remove(marker);
            LOG.debug("Successfully deleted marker{}", markerId);
            tx.commitAndClose();

            Map<EventPropertyKey, Object> props = new HashMap<>();
            props.put(EventPropertyKey.DRAWING_ID, drawing.getId());
            drawing.getName().ifPresent(name -> props.put(EventPropertyKey.DRAWING_NAME, name));
            props.put(EventPropertyKey.MARKER_ID, marker.getId());
            marker.getName().ifPresent(name -> props.put(EventPropertyKey.MARKER_NAME, name));
            eventReporting.report(InternalSituationTypeEnum.ADMIN_DRAWING_MARKER_REMOVED, props);
        }
    }

    @POST
    @Path(ADD_MARKER_PATH)
    //@formatter:off
    @Consumes("application/vnd.meldavik.resource+json")
    public Response addMarker(@PathParam("drawing_id") String drawingId, NewMarker marker) {
        Preconditions.checkNotNull(marker, Preconditions.BadRequest, "Must provide a NewMarker");

        // The Location header is the id-only marker URI, "/system/drawings/markers/<id>", which
        // getThisMarker serves.
        String id = createNewMarker(drawingId, marker);
        return Response.created(createUriForMarker(id)).build();
    }

    // A missing drawing answers 404. CREATE permission is checked for markers on this drawing, and
    // the drawing's lock applies.
    private String createNewMarker(String drawingId, NewMarker marker) {
        DrawingInfo drawing = Preconditions.checkIsPresent(datastore.getById(DrawingInfo.class, drawingId),
                Preconditions.NotFound);
        Preconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.MARKER, drawing.getId(), CrudOperationEnum.CREATE));
        checkLock(drawing);
        
        // x and y are always copied from the body, and a missing name is stored as null. Direction
        // is set only when present.
        String id = UUID.randomUUID().toString();
        //@formatter:off
        MarkerInfo.Builder toAdd = MarkerInfo.builder()
                .id(id)
                .x(marker.getX())
                .y(marker.getY())
                .drawing(drawing)
                .name(marker.getName().orElse(null));
        //@formatter:on
        if (marker.getResourceRef().isPresent()) {
            // The referenced data source must exist, otherwise the request answers 404 before
            // anything is inserted.
            DataSourceInfo dataSource = Preconditions.checkIsPresent(datastore.getById(DataSourceInfo.class,
                    marker.getResourceRef().get().getResourceRefId()), Preconditions.NotFound);
            toAdd.dataSource(dataSource);
        }
        if (marker.getDirection().isPresent()) {
            toAdd.direction(marker.getDirection().get());
        }
        // The event uses "" for a missing drawing or marker name.
        datastore.insert(toAdd.build());

        //@formatter:off
        eventReporting.report(InternalSituationTypeEnum.ADMIN_DRAWING_MARKER_ADDED,
                ImmutableMap.of(EventPropertyKey.DRAWING_ID, drawing.getId(),
                                EventPropertyKey.DRAWING_NAME, drawing.getName().orElse(""),
                                EventPropertyKey.MARKER_ID, id,
                                EventPropertyKey.MARKER_NAME, marker.getName().orElse("")));
        //@formatter:on

        return id;
    }

    @GET
    @Path(LOCK_PATH)
    @Produces("application/vnd.meldavik.resource+json")
    public ResourceLock getDrawingLock(@Context UriInfo requestCtx, @PathParam("drawing_id") String drawingId) {
        // Needs RESOURCE_LOCK READ on the drawing id before the drawing is loaded.
        Preconditions.checkAuthorization(
                auth.isPermissible(ResourceTypeEnum.RESOURCE_LOCK, drawingId, CrudOperationEnum.READ));

        DrawingInfo drawingInfo = Preconditions
                .checkIsPresent(datastore.getById(DrawingInfo.class, drawingId), Preconditions.NotFound);

        // A drawing with no owner name is unlocked, and that case answers 404. The lock id is the
        // drawing id plus "-drawing", e.g. "d1-drawing".
        String owner = Preconditions.checkIsPresent(drawingInfo.getOwnerName(), Preconditions.NotFound);
        Optional<UserInfo> ownerUserOpt = drawingInfo.getOwner();

        //@formatter:off
        ResourceLock.Builder resourceLock = ResourceLock.builder()
                .id(drawingInfo.getId() + "-drawing")
                .owner(owner);
        //@formatter:on

        if (ownerUserOpt.isPresent()) {
            // A lock holding an owner user record was set by a caller who was not running as
            // another user. The delete link goes to that user or to holders of RESOURCE_LOCK
            // DELETE. A lock holding only a name was set under run-as, and the link goes to the
            // run-as caller with that exact name or to those holders.
            String ownerId = ownerUserOpt.get().getId();

            resourceLock.addLinks(SerenityRelationEnum.MELDAVIK_REL_USER, UsersHandler.createUriForSingleUser(ownerId));

            if ((auth.getContextUser().isPresent() && auth.getContextUser().get().getId().equals(ownerId))
                    || auth.isPermissible(ResourceTypeEnum.RESOURCE_LOCK, drawingId, CrudOperationEnum.DELETE)) {
                resourceLock.addLinks(SerenityRelationEnum.MELDAVIK_REL_DELETE, createUriForDrawingLock(drawingId));
            }
        } else if (owner.equals(auth.getRunAsUser().orElse(null))
                || auth.isPermissible(ResourceTypeEnum.RESOURCE_LOCK, drawingId, CrudOperationEnum.DELETE)) {
            resourceLock.addLinks(SerenityRelationEnum.MELDAVIK_REL_DELETE, createUriForDrawingLock(drawingId));
        }

        return resourceLock.build();
    }

    @DELETE
    @Path(LOCK_PATH)
    @Produces("application/vnd.meldavik.resource+json")
    public void deleteDrawingLock(@Context UriInfo requestCtx, @PathParam("drawing_id") String drawingId) {
        // Needs RESOURCE_LOCK DELETE on the drawing id before the drawing is loaded. A drawing
        // with no owner name answers 404.
        Preconditions.checkAuthorization(
                auth.isPermissible(ResourceTypeEnum.RESOURCE_LOCK, drawingId, CrudOperationEnum.DELETE));

        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            DrawingInfo drawing = Preconditions.checkIsPresent(datastore.getById(DrawingInfo.class, drawingId),
                    Preconditions.NotFound);

            String owner = Preconditions.checkIsPresent(drawing.getOwnerName(), Preconditions.NotFound);
            Optional<UserInfo> ownerUserOpt = drawing.getOwner();
            // When an owner user record is stored, a caller without a context user answers
            // NotAllowed. Otherwise the caller must be that user or hold RESOURCE_LOCK DELETE. A
            // name-only lock is compared against the run-as user instead.
            if (ownerUserOpt.isPresent()) {
                UserInfo user = Preconditions.checkIsPresent(auth.getContextUser(), Preconditions.NotAllowed);
                String ownerId = ownerUserOpt.get().getId();
                Preconditions.checkAuthorization(user.getId().equals(ownerId) || auth.isPermissible(
                        ResourceTypeEnum.RESOURCE_LOCK, drawingId, CrudOperationEnum.DELETE));
            } else {
                Preconditions.checkAuthorization(owner.equals(auth.getRunAsUser().orElse(null))
                        || auth.isPermissible(ResourceTypeEnum.RESOURCE_LOCK, drawingId, CrudOperationEnum.DELETE));
            }

            // Clearing both the owner and the owner name unlocks the drawing, after which
            // checkLock lets any caller through.
            drawing.setOwner(null).setOwnerName(null);

            tx.commit();
        }
    }

    @POST
    @Path(LOCK_PATH)
    @Produces("application/vnd.meldavik.resource+json")
    public Response setDrawingLock(@Context UriInfo requestCtx, @PathParam("drawing_id") String drawingId) {

        // Needs RESOURCE_LOCK CREATE on the drawing id, and the drawing must exist.
        Preconditions.checkAuthorization(
                auth.isPermissible(ResourceTypeEnum.RESOURCE_LOCK, drawingId, CrudOperationEnum.CREATE));

        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            DrawingInfo drawing = Preconditions.checkIsPresent(datastore.getById(DrawingInfo.class, drawingId),
                    Preconditions.NotFound);

            // The current owner can lock the drawing again, while any other caller gets
            // RESOURCE_LOCKED.
            checkLock(drawing);

            // Under run-as, only the run-as name is stored, with no user record. Otherwise the
            // context user is stored together with its UPN from UserUtil.makeUpn, which is the
            // value checkLock later compares. The request answers 201 with the lock URI.
            Optional<String> runAsUser = auth.getRunAsUser();
            if (runAsUser.isPresent()) {
                drawing.setOwnerName(runAsUser.get());
            } else {
                UserInfo owner = auth.getContextUser().get();
                drawing.setOwner(owner).setOwnerName(UserUtil.makeUpn(owner));
            }

            tx.commit();
        }

        return Response.created(createUriForDrawingLock(drawingId)).build();
    }

    // Does nothing when the drawing has no owner name. Otherwise a run-as caller must match the
    // stored name exactly, and any other caller must have a context user, or gets NotAllowed,
    // whose UPN equals it. For example, with owner name "u1", a caller whose UPN is "u2" gets
    // RESOURCE_LOCKED and one whose UPN is "u1" passes. Callers run it before making their
    // changes, so a throw leaves their transaction uncommitted.
    private void checkLock(DrawingInfo drawing) {
        drawing.getOwnerName().ifPresent(upn -> {
            Optional<String> runAs = auth.getRunAsUser();
            if (runAs.isPresent()) {
                if (!runAs.get().equals(upn)) {
                    throw new WebApplicationException(ErrorResponse.buildErrorResponse(SerenityCode.RESOURCE_LOCKED));
                }
            } else {
                UserInfo user = Preconditions.checkIsPresent(auth.getContextUser(), Preconditions.NotAllowed);

                if (!UserUtil.makeUpn(user).equals(upn)) {
                    throw new WebApplicationException(ErrorResponse.buildErrorResponse(SerenityCode.RESOURCE_LOCKED));
                }
            }
        });
    }

    // Helpers that take a drawing id reject null with NullPointerException. For example, "d1"
    // gives "/system/drawings/d1/lock".
    public static URI createUriForDrawingLock(final String id) {
        Objects.requireNonNull(id);
        return UriBuilder.fromUri(PATH).path(id).path(LOCK).build();
    }

    public static URI createUriForDrawing(final String id) {
        Objects.requireNonNull(id);
        return UriBuilder.fromUri(PATH).path(id).build();
    }

    // For example, "d1" gives "/system/drawings/d1/image" here and
    // "/system/drawings/d1/binary_data" from createUriForBinaryData.
    public static URI createUriForImage(final String id) {
        Objects.requireNonNull(id);
        return UriBuilder.fromUri(PATH).path(id).path(IMAGE).build();
    }

    public static URI createUriForBinaryData(final String id) {
        Objects.requireNonNull(id);
        return UriBuilder.fromUri(PATH).path(id).path(BINARY_DATA).build();
    }

    // The marker helpers make no null check. createUriForMarker("m1") gives
    // "/system/drawings/markers/m1", and createUriForMarkers("d1") gives
    // "/system/drawings/d1/markers".
    public static URI createUriForMarker(final String id) {
        return UriBuilder.fromPath(PATH).path(MARKERS).path(id).build();
    }

    public static URI createUriForMarkers(final String id) {
        return UriBuilder.fromPath(PATH).path(id).path(MARKERS).build();
    }

    // Target of the add_drawing POST, offered as a link by finalizeDrawings.
    public static URI createUriForDrawing() {
        return UriBuilder.fromPath(PATH).path(ADD_DRAWING).build();
    }

    // For example, "d1" gives "/system/drawings/d1/add_marker". finalizeMarkers offers this as a
    // link.
    public static URI createUriForAddMarker(final String id) {
        return UriBuilder.fromPath(PATH).path(id).path(ADD_MARKER).build();
    }

    // Fills the {tag_id} of the NOT_TAGGED template: "t1" gives "/system/drawings/not_tagged/t1".
    public static URI createUriForNotTagged(final String tagId) {
        return UriBuilder.fromPath(PATH).path(NOT_TAGGED).build(tagId);
    }
}
