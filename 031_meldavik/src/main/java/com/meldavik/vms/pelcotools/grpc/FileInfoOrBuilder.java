/*
 * Getters for a file record's type, id, filename, title, creation time, site ids, status, export
 * status and failure reason, with each string also readable as a ByteString.
 */
package com.meldavik.vms.pelcotools.grpc;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

import java.util.List;

public interface FileInfoOrBuilder extends
    MessageOrBuilder {

  /**
   * Each enum field comes both as its raw int and as the FileInfo enum constant.
   */
  int getTypeValue();
  FileInfo.Type getType();

  String getId();
  ByteString
      getIdBytes();

  String getFilename();
  ByteString
      getFilenameBytes();

  String getTitle();
  ByteString
      getTitleBytes();

  String getCreationTime();
  ByteString
      getCreationTimeBytes();

  List<String>
      getSiteIdList();
  int getSiteIdCount();
  String getSiteId(int index);
  ByteString
      getSiteIdBytes(int index);

  int getStatusValue();
  FileInfo.Status getStatus();

  int getExportStatusValue();
  FileInfo.ExportStatus getExportStatus();

  int getFailureReasonValue();
  FileInfo.FailureReason getFailureReason();
}
