/*
 * Takes a client-streamed gRPC file upload, buffering chunk bytes in memory and feeding them to a
 * SHA-256 digest as they arrive. When the stream completes, it writes the file under a random name
 * in a storage directory and records it in the data store, keyed by the base64 hash. addFile gives
 * gRPC a fresh per-call observer. Its onNext checks each chunk's auth token and accumulates data,
 * and its onCompleted hands everything to processAddFileRequest, which answers once with the id or
 * an error status.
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
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddFileRequestHandler {
    private static final Logger LOG = LoggerFactory.getLogger(AddFileRequestHandler.class);
    /**
     * Resolved as the sibling "files/external" of the static config directory, so it sits beside
     * that directory rather than inside it.
     */
    private static final Path STORAGE_PATH = ConfigUtil.STATIC_CONFIG_DIRECTORY.resolveSibling("files/external");

    private DataStoreManager dataStore;
    private UserAuthenticationManager userAuthenticationManager;
    private StreamObserver<AddFileResponse> responseObserver;

    public AddFileRequestHandler(DataStoreManager dataStore, UserAuthenticationManager userAuthenticationManager, StreamObserver<AddFileResponse> responseObserver){
        this.dataStore = dataStore;
        this.userAuthenticationManager = userAuthenticationManager;
        this.responseObserver = responseObserver;
        // mkdirs creates any missing parent directories and does nothing when the directory
        // already exists, so building many handlers is harmless.
        STORAGE_PATH.toFile().mkdirs();
    }

    /**
     * Each call gets its own observer with its own buffer, digest and filename, so concurrent
     * uploads never mix their bytes.
     */
    public StreamObserver<AddFileRequest> addFile() {
        return new AddFileRequestStreamObserver(responseObserver);
    }

    /**
     * Checks run in this order: empty content, then an existing record with the same hash, then
     * the disk write, then the insert. Duplicates are detected by content alone, so identical
     * bytes under a different filename are still rejected.
     */
    protected void processAddFileRequest(StreamObserver<AddFileResponse> responseObserver, byte[] fileBytes, String shaIdgenerated, String fileName) {
        try {
            if(fileBytes.length > 0) {
                if (!dataStore.getFileFromFileStore(shaIdgenerated).isPresent()) {
                    // The on-disk name is a random UUID, not the client's filename, so names with
                    // path separators never reach the file system.
                    Path filePath = STORAGE_PATH.resolve(UUID.randomUUID().toString());
                    Files.write(filePath, fileBytes, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);

                    FileDbObject fileDbObject = FileDbObject.builder()
                            .id(shaIdgenerated)
                            .path(filePath)
                            .filename(fileName)
                            .build();
                    // The record is inserted only after the write succeeds, so an IOException
                    // leaves no database entry pointing at a missing file.
                    dataStore.insertFileToFileStore(fileDbObject);
                    responseObserver.onNext(AddFileResponse.newBuilder().setId(shaIdgenerated).build());
                    responseObserver.onCompleted();
                } else {
                    responseObserver.onError(Status.ABORTED.withDescription("File already exists in the cache").asException());
                }
            } else {
                responseObserver.onError(Status.ABORTED.withDescription("Uploaded file is empty").asException());
            }
        } catch (IOException ex) {
            responseObserver.onError(Status.ABORTED.withDescription("Error occured while writing contents to file").asException());
            LOG.warn("Unable to write contents to file",ex);
        }
    }

    private class AddFileRequestStreamObserver implements StreamObserver<AddFileRequest> {

        /**
         * The whole upload is kept in memory until completion, so its size is bounded only by the
         * heap.
         */
        private ByteArrayOutputStream filesBytes = new ByteArrayOutputStream();
        private StreamObserver<AddFileResponse> responseObserver;
        private MessageDigest messageDigest;
        /**
         * The last non-empty filename seen in any chunk wins; it stays empty if no chunk sets one.
         */
        private String fileName = "";
        /**
         * Set once an error has been sent, so later onNext and onCompleted calls do nothing
         * instead of responding on a finished call.
         */
        private boolean closed = false;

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
            if (closed) {
                return;
            }
            // The file id is the base64 SHA-256 of the file contents
            String shaIdgenerated = Base64.getEncoder().encodeToString(messageDigest.digest());
            processAddFileRequest(responseObserver, filesBytes.toByteArray(), shaIdgenerated, fileName);
        }
    
        @Override
        public void onError(Throwable throwable) {
            LOG.warn("Failed to add file", throwable);
            // Called when the client cancels or the transport fails; the cause is logged and the
            // client sees only a generic ABORTED.
            responseObserver.onError(Status.ABORTED.withDescription("Exception occurred while adding the file").asException());
        }

        @Override
        public void onNext(AddFileRequest request) {
            if (closed) {
                return;
            }
            // The token is checked on every chunk, so a single invalid chunk ends the whole upload
            // with UNAUTHENTICATED.
            if(userAuthenticationManager.validateUser(request.getAuthToken())){
                try {
                    byte[] fileDataReceived = request.getData().toByteArray();
                    // Digest and buffer take the same bytes in the same order, so the id always
                    // matches what gets stored.
                    messageDigest.update(fileDataReceived);
                    filesBytes.write(fileDataReceived);
                    if(!request.getFilename().isEmpty()) {
                        fileName = request.getFilename();
                    }
                } catch (IOException e) {
                    closed = true;
                    responseObserver.onError(Status.ABORTED.withDescription("Exception occurred while reading the file bytes").asException());
                } catch (Exception e){
                    LOG.error("Exception while making addfile request !!!");
                }
            }
            else{
                closed = true;
                responseObserver.onError(Status.UNAUTHENTICATED.withDescription("Invalid credentials").asException());
            }
        }
    }
}
