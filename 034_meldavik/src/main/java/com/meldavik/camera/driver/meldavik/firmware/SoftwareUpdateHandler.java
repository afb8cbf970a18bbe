package com.meldavik.camera.driver.meldavik.firmware;

import java.io.File;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path(SoftwareUpdateHandler.HANDLER_PATH)
public class SoftwareUpdateHandler {
    public static final String HANDLER_PATH = "Packages";
    private static final Logger LOG = LoggerFactory.getLogger(SoftwareUpdateHandler.class);
    private static final String MODEL_TEMPLATE = "{model}";
    private static final String FILE_TEMPLATE = "{file}";
    private static final String MODEL_NAME = "model";
    private static final String FILE_NAME = "file";
    private static final String SOFTWARE_PACKAGE_PATH = "{model}/{file}";

    /**
     * Handles requests to the software update handler. The model is ignored by this handler.
     * The driver interface uses the provided fileId (uuid) associated with the camera being updated
     * to get the file path information associated with the update package and manifest files that were
     * created based on the update package for the driver's camera model.
     *
     * @param uuid - the fileId associated with the camera being updated.
     * @param fileName - the name of the file requested
     */
    @GET
    @Path(SoftwareUpdateHandler.SOFTWARE_PACKAGE_PATH)
    public Response getFirmwareFile(@PathParam(SoftwareUpdateHandler.MODEL_NAME) String uuid,
                                    @PathParam(SoftwareUpdateHandler.FILE_NAME) String fileName) {
        // The {model} segment holds the uuid built by FirmwareClient, not a model name.
        if (fileName.equalsIgnoreCase("Manifest.xml")) {
            return createResponse(SoftwareUpdateFileInfo.INSTANCE.getManifestFilePath(uuid), fileName);
        } else if (fileName.equalsIgnoreCase("update.ppm")) {
            // stop caching the information associated with the camera being updated after the update package is requested.
            deleteManifestFile(uuid);
            String updateFilePath = SoftwareUpdateFileInfo.INSTANCE.getUpdateFilePath(uuid);
            // After this, the same uuid can no longer be served, so a repeated update.ppm request
            // or a later Manifest.xml request gets 204.
            SoftwareUpdateFileInfo.INSTANCE.remove(uuid);
            return createResponse(updateFilePath, fileName);
        } else {
            LOG.warn("Invalid file requested, {}", fileName);
            // Unknown names get 204 No Content rather than an error status.
            return Response.noContent().build();
        }
    }

    private void deleteManifestFile(String uuid) {
        String manifestFilePath = SoftwareUpdateFileInfo.INSTANCE.getManifestFilePath(uuid);
        if (manifestFilePath != null && !manifestFilePath.isEmpty()) {
            File manifestFile = new File(manifestFilePath);
            if (manifestFile.exists()) {
                manifestFile.delete();
            }
        }
    }

    private Response createResponse(String updateFilePath, String fileName) {
        // A missing cache entry, a missing file and an unreadable file all give the same 204
        // response.
        if (updateFilePath == null) {
            LOG.warn("Unable to access the file specified, {}", fileName);
            return Response.noContent().build();
        }
        File updateFile = new File(updateFilePath);
        if (!updateFile.exists() || !updateFile.canRead()) {
            LOG.warn("Unable to access the file specified, {}", fileName);
            return Response.noContent().build();
        }
        Response.ResponseBuilder response;
        if (fileName.equalsIgnoreCase("Manifest.xml")) {
            response = Response.ok(updateFile, MediaType.TEXT_XML);
        } else {
            response = Response.ok().entity(updateFile).type(MediaType.APPLICATION_OCTET_STREAM);
            // Sets an explicit length so the camera knows the package size in advance.
            response.header(HttpHeaders.CONTENT_LENGTH, updateFile.length());
        }
        return response.build();
    }
}
