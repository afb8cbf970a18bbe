package com.meldavik.vms.pelcotools.discovery;

import com.google.protobuf.ByteString;
import com.meldavik.vms.pelcotools.api.DataStoreManager;
import com.meldavik.vms.pelcotools.db.types.FileDbObject;
import com.meldavik.vms.pelcotools.grpc.GetFileResponse;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance serves a single request. handleRequest ends the stream exactly once, with either
 * onCompleted or onError.
 */
public class GetFileRequestHandler {

    private static final Logger LOG = LoggerFactory.getLogger( GetFileRequestHandler.class );

    /**
     * Data store manager created by the parent service
     */
    private DataStoreManager dataStore;

    /**
     * Response object to call back to the gRPC service
     */
    private StreamObserver<GetFileResponse> responseObserver;

    /**
     * The firmware image file name to find in the data store
     */
    private String fileId;

    /**
     * The GetFileRequestHandler handles the actual logic of looking
     * up the file in the data store, reading the file contents and
     * building the response data chunks to return to the caller.
     *
     * @param dataStore         The data store manager to lookup the file
     * @param responseObserver  The response object to provide the file data asynchronously
     * @param fileId            The name or id of the file in the data store
     *
     */
    public GetFileRequestHandler(DataStoreManager dataStore, StreamObserver<GetFileResponse> responseObserver, String fileId) {
        this.dataStore = dataStore;
        this.responseObserver = responseObserver;
        this.fileId = fileId;
    }

    /**
     * Read the firmware image contents from the data store and
     * add the values to the result. This call handles exceptions
     * and cancels gRPC operation if any, by calling onError.
     */
    public void handleRequest() {

        // An absent file, an absent path and a read failure all end with ABORTED, told apart only
        // by the description text.
        Optional<FileDbObject> firmwareImage = dataStore.getFileFromFileStore( fileId );
        if (firmwareImage.isPresent()) {
            Optional<Path> filePath = firmwareImage.get().getPath();
            if (filePath.isPresent()) {
                try (InputStream binaryStream = Files.newInputStream(filePath.get(), StandardOpenOption.READ)) {
                    // Reads in 1 MiB (1048576 byte) pieces. A 2.5 MiB file becomes three messages
                    // of 1 MiB, 1 MiB and 0.5 MiB.
                    byte[] chunk = new byte[1048576];
                    int bytesRead = 0;
                    while ((bytesRead = binaryStream.read(chunk)) != -1) {
                        // copyFrom copies only bytesRead bytes, so the buffer can be reused on the
                        // next read. A short final read does not resend stale bytes.
                        responseObserver.onNext( GetFileResponse.newBuilder().setData(ByteString.copyFrom(chunk, 0, bytesRead)).build() );
                    }
                    responseObserver.onCompleted();
                } catch (Exception e) {
                    // If the failure happens after some chunks were sent, the caller has already
                    // received partial data before the error.
                    LOG.warn("Got an exception while reading firmware file : {}", e );
                    responseObserver.onError( Status.ABORTED.withDescription("Exception occurred while reading the file bytes").asException() );
                }
            } else {
                // This branch is taken when the record has no path, not when the file has zero
                // length. A zero-length file completes with no data messages.
                responseObserver.onError( Status.ABORTED.withDescription("File is empty").asException() );
            }
        } else {
            responseObserver.onError( Status.ABORTED.withDescription("Unable to find file").asException() );
        }
    }
}
