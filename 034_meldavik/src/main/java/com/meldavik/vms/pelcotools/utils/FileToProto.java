/*
 * Converts stored file records into gRPC FileInfo messages and wraps them in Change messages.
 * Optional record fields are copied only when present, so absent ones keep the protobuf builder
 * defaults.
 */
package com.meldavik.vms.pelcotools.utils;

import com.meldavik.vms.pelcotools.db.types.FileDbObject;
import com.meldavik.vms.pelcotools.grpc.Change;
import com.meldavik.vms.pelcotools.grpc.FileInfo;

public class FileToProto {
  private FileToProto() {
    // Utility class
  }

  /**
   * Filename and ID are always set. The creation time is sent in its toString form, and the single
   * site ID, when present, is added as one decimal-string entry of the repeated site ID field.
   */
  public static FileInfo toProto(FileDbObject file) {
    FileInfo.Builder fileInfoBuilder = FileInfo.newBuilder()
        .setFilename(file.getFilename())
        .setId(file.getId());
    file.getCreationTime().ifPresent(creationTime -> fileInfoBuilder.setCreationTime(creationTime.toString()));
    file.getFileType().ifPresent(fileInfoBuilder::setType);
    file.getSiteId().ifPresent(siteId -> fileInfoBuilder.addSiteId(String.valueOf(siteId)));
    file.getStatus().ifPresent(fileInfoBuilder::setStatus);
    file.getFileType().ifPresent(fileInfoBuilder::setType);
    file.getTitle().ifPresent(fileInfoBuilder::setTitle);
    file.getExportStatus().ifPresent(fileInfoBuilder::setExportStatus);
    file.getFailureReason().ifPresent(fileInfoBuilder::setFailureReason);
    return fileInfoBuilder.build();
  }

  /**
   * The message ID reuses the file's ID, which ties each change to the file it carries.
   */
  public static Change toChangeProto(FileDbObject file, Change.Type operationType) {
    return Change.newBuilder()
        .setMsgId(file.getId())
        .setFileInfo(toProto(file))
        .setType(operationType)
        .build();
  }
}
