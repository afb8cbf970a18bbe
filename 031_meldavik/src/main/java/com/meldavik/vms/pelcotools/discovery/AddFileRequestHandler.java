/*
 * Receives a client-streamed file upload over gRPC, checks the auth token on every chunk, and
 * gathers the bytes and a SHA-256 digest of them. When the stream ends, processAddFileRequest
 * writes the bytes under a random name in a storage directory and records a store entry keyed by
 * the Base64 digest. The client gets back that id, or an ABORTED or UNAUTHENTICATED error. Each
 * call to addFile builds a fresh observer with its own buffer, digest and failure flag, and wires
 * it to the response observer given at construction.
 */
package com.meldavik.vms.pelcotools.discovery;

import com.meldavik.vms.pelcotools.api.DataStoreManager;
import com.meldavik.vms.pelcotools.api.UserAuthenticationManager;
import com.meldavik.vms.pelcotools.db.types.FileDbObject;
import com.meldavik.vms.pelcotools.grpc.AddFileRequest;
import com.meldavik.vms.pelcotools.grpc.AddFileResponse;
import com.meldavik.vms.util.osgi.ConfigUtil;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddFileRequestHandler {

    private static final Logger LOG = LoggerFactory.getLogger(AddFileRequestHandler.class);

    /**
     * The directory is "files/external" resolved against the parent of the static config
     * directory.
     */
    private static final Path STORAGE_PATH = ConfigUtil.STATIC_CONFIG_DIRECTORY.resolveSibling("files/external");

    private DataStoreManager dataStore;

    private UserAuthenticationManager userAuthenticationManager;

    private StreamObserver<AddFileResponse> responseObserver;

    public AddFileRequestHandler(DataStoreManager dataStore, UserAuthenticationManager userAuthenticationManager, StreamObserver<AddFileResponse> responseObserver) {

        this.dataStore = dataStore;
        this.userAuthenticationManager = userAuthenticationManager;
        this.responseObserver = responseObserver;
        // Creates the directory and any missing parents up front, so that later writes into it do
        // not fail on a missing path.
        STORAGE_PATH.toFile().mkdirs();

    }

    public StreamObserver<AddFileRequest> addFile() {
        return new AddFileRequestStreamObserver(responseObserver);
    }

    /**
     * Writes the uploaded contents to the filesystem and adds an entry for them to the file store.
     * Fails if an entry with the same id exists and its file is still present; an entry whose
     * file is missing is removed and replaced.
     */
    protected void processAddFileRequest(StreamObserver<AddFileResponse> responseObserver, byte[] fileBytes, String shaIdgenerated, String fileName) {
        try {
            // An upload with no chunks, or with only zero-length data, is rejected here with
            // ABORTED.
            if(fileBytes.length > 0) {
                Optional<FileDbObject> fileEntry = dataStore.getFileFromFileStore(shaIdgenerated);
                if(fileEntry.isPresent()) {
                    // Only an entry that has a path whose file exists counts as a duplicate; an
                    // entry with no path, or with a deleted file, falls through and is removed
                    // before the new one is written.
                    if(fileEntry.get().getPath().map(p -> p.toFile().exists()).orElse(false)) {
                        responseObserver.onError(Status.ABORTED.withDescription("File already exists in the cache").asException());
                        return;
                    }
                    dataStore.removeFileFromFileStore(fileEntry.get().getId());
                }
                // The stored name is a random UUID, so it does not depend on the client's file
                // name or on the digest id.
                Path filePath = STORAGE_PATH.resolve(UUID.randomUUID().toString());
                Files.write(filePath, fileBytes, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);

                FileDbObject fileDbObject = FileDbObject.builder()
                        .id(shaIdgenerated)
                        .path(filePath)
                        .filename(fileName)
                        .build();
                // The entry is inserted only after the write succeeded, so an IOException from the
                // write leaves no new entry behind.
                dataStore.insertFileToFileStore(fileDbObject);

                responseObserver.onNext(AddFileResponse.newBuilder()
                        .setId(shaIdgenerated)
                        .build());
                responseObserver.onCompleted();

            }else {
                responseObserver.onError(Status.ABORTED.withDescription("Uploaded file is empty").asException());
            }
        } catch (IOException ex) {
            // The I/O failure goes to the client as ABORTED, and the exception is only logged.
            responseObserver.onError(Status.ABORTED.withDescription("Error occured while writing contents to file").asException());
            LOG.warn("Unable to write contents to file", ex);
        }
    }

    private class AddFileRequestStreamObserver implements StreamObserver<AddFileRequest> {

        /**
         * The whole upload is held in memory until the stream completes.
         */
        private ByteArrayOutputStream filesBytes = new ByteArrayOutputStream();
        private StreamObserver<AddFileResponse> responseObserver;
        private MessageDigest messageDigest;
        /**
         * Stays an empty string when no chunk carries a file name.
         */
        private String fileName = "";
        /**
         * Set only when authentication fails; after that, later chunks and onCompleted are
         * ignored, so no second terminal call follows the UNAUTHENTICATED error.
         */
        private boolean failed = false;

        public AddFileRequestStreamObserver(StreamObserver<AddFileResponse> responseObserver) {
            this.responseObserver = responseObserver;
            try {
                messageDigest = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException e) {
                responseObserver.onError(Status.ABORTED.withDescription("Unable to create message digest").asException());
                LOG.warn("Unable to create message digest", e);
            }
        }

        @Override
        public void onCompleted() {
            if (failed) {
                return;
            }
            // digest() covers every accepted chunk in arrival order. Its 32-byte SHA-256 result
            // encodes to a 44-character Base64 string ending in one '='.
            String shaIdgenerated = Base64.getEncoder().encodeToString(messageDigest.digest());
            processAddFileRequest(responseObserver, filesBytes.toByteArray(), shaIdgenerated, fileName);
        }

        @Override
        public void onError(Throwable error) {
            LOG.warn("Failed to add file", error);
            // The cause is only logged; the client receives a generic ABORTED status.
            responseObserver.onError(Status.ABORTED.withDescription("Exception occurred while adding the file").asException());
        }

        @Override
        public void onNext(AddFileRequest request) {
            if (failed) {
                return;
            }
            // The token is checked on every chunk, not only the first, so one bad token fails the
            // whole upload.
            if (userAuthenticationManager.validateUser(request.getAuthToken())) {
                try {
                    byte[] fileDataReceived = request.getData().toByteArray();
                    // The digest and the buffer are fed the same array, so the id always matches
                    // the stored contents.
                    messageDigest.update(fileDataReceived);
                    filesBytes.write(fileDataReceived);
                    // The last non-empty file name sent among the chunks wins.
                    if (!request.getFilename().isEmpty()) {
                        fileName = request.getFilename();
                    }                    
                } catch (IOException e) {
                    responseObserver.onError(Status.ABORTED.withDescription("Exception occurred while reading the file bytes").asException());
                }catch (Exception e) {
                    LOG.error("Exception while making addfile request !!!");
                }
            } else {
                failed = true;
                responseObserver.onError(Status.UNAUTHENTICATED.withDescription("Invalid credentials").asException());
            }
        }
    }
}
